// Stand-in for the performance base services' message between a workflow page and its flow control (sent and received as JSON).
package kd.opmc.pbs.business.model;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class SendFlowControlBo {
    private int type;
    private String operate;
    private String checked;
    private List<FlowDefProcBo> data;
    private long timeStamp;
    private boolean flag;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public String getChecked() {
        return checked;
    }

    public void setChecked(String checked) {
        this.checked = checked;
    }

    public List<FlowDefProcBo> getData() {
        return data;
    }

    public void setData(List<FlowDefProcBo> data) {
        this.data = data;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
