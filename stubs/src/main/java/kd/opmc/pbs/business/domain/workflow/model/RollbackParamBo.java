// Stand-in for the performance base services' parameters of returning one task: the task, the reason, the kind of return.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class RollbackParamBo {
    private String reason;
    private long ruTaskId;
    private String rollbackType;
    private Long ruProcId;
    private Long ruNodeId;
    private boolean mergeTask;
    private List<Long> mergeTaskIds;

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

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public boolean isMergeTask() {
        return mergeTask;
    }

    public void setMergeTask(boolean mergeTask) {
        this.mergeTask = mergeTask;
    }

    public List<Long> getMergeTaskIds() {
        return mergeTaskIds;
    }

    public void setMergeTaskIds(List<Long> mergeTaskIds) {
        this.mergeTaskIds = mergeTaskIds;
    }
}
