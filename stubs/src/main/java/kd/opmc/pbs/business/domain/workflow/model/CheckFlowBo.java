// Stand-in for the performance base services' one finding of a workflow check (shown in the check list).
package kd.opmc.pbs.business.domain.workflow.model;

public class CheckFlowBo {
    private String flowName;
    private String checkType;
    private String checkObject;
    private String checkClassify;
    private String checkInfo;

    public CheckFlowBo() {
    }

    public CheckFlowBo(String flowName, String checkType, String checkObject, String checkClassify, String checkInfo) {
        this.flowName = flowName;
        this.checkType = checkType;
        this.checkObject = checkObject;
        this.checkClassify = checkClassify;
        this.checkInfo = checkInfo;
    }

    public String getFlowName() {
        return flowName;
    }

    public void setFlowName(String flowName) {
        this.flowName = flowName;
    }

    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    public String getCheckObject() {
        return checkObject;
    }

    public void setCheckObject(String checkObject) {
        this.checkObject = checkObject;
    }

    public String getCheckClassify() {
        return checkClassify;
    }

    public void setCheckClassify(String checkClassify) {
        this.checkClassify = checkClassify;
    }

    public String getCheckInfo() {
        return checkInfo;
    }

    public void setCheckInfo(String checkInfo) {
        this.checkInfo = checkInfo;
    }
}
