// Stand-in for the performance base services' parameters of returning one task: the task, the reason, the kind of return.
package kd.opmc.pbs.business.domain.workflow.model;

public class RollbackParamBo {
    private String reason;
    private long ruTaskId;
    private String rollbackType;

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public long getRuTaskId() {
        return ruTaskId;
    }

    public void setRuTaskId(long ruTaskId) {
        this.ruTaskId = ruTaskId;
    }

    public String getRollbackType() {
        return rollbackType;
    }

    public void setRollbackType(String rollbackType) {
        this.rollbackType = rollbackType;
    }
}
