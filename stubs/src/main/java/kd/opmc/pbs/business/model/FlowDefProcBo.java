// Stand-in for the performance base services' flow as the flow control draws it: a flow with its nodes (kept as JSON).
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class FlowDefProcBo implements Serializable {
    private String flowName;
    private int flowSeq;
    private boolean majorProc;
    private boolean matrixProc;
    private String workflowType;
    private List<FlowNodeBo> nodes = new ArrayList<>();

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public int getFlowSeq() {
        return flowSeq;
    }

    public void setFlowSeq(int flowSeq) {
        this.flowSeq = flowSeq;
    }

    @JSONField(name = "isMajorProc")
    public boolean isMajorProc() {
        return majorProc;
    }

    @JSONField(name = "isMajorProc")
    public void setIsMajorProc(boolean majorProc) {
        this.majorProc = majorProc;
    }

    @JSONField(name = "isMatrixProc")
    public boolean isMatrixProc() {
        return matrixProc;
    }

    @JSONField(name = "isMatrixProc")
    public void setIsMatrixProc(boolean matrixProc) {
        this.matrixProc = matrixProc;
    }

    public String getWorkflowType() {
        return workflowType;
    }

    public void setWorkflowType(String workflowType) {
        this.workflowType = workflowType;
    }

    public List<FlowNodeBo> getNodes() {
        return nodes;
    }

    public void setNodes(List<FlowNodeBo> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
