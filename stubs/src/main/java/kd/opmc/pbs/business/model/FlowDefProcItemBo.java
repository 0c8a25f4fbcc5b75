// Stand-in for the performance base services' flow definition as it is saved: a pbs_flowdefproc row with its nodes (kept as JSON).
package kd.opmc.pbs.business.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

public class FlowDefProcItemBo implements Serializable {
    private long id;
    private String flowName;
    private int flowSeq;
    private boolean majorProc;
    private boolean matrixProc;
    private String workflowtype;
    private List<FlowNodeItemBo> nodes = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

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

    public String getWorkflowtype() {
        return workflowtype;
    }

    public void setWorkflowtype(String workflowtype) {
        this.workflowtype = workflowtype;
    }

    public List<FlowNodeItemBo> getNodes() {
        return nodes;
    }

    public void setNodes(List<FlowNodeItemBo> nodes) {
        this.nodes = nodes;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
