/*
 * Mutable request for rolling back one evaluation object, filled through setters and read by
 * EvalBackDomainService. The activity id must match the object's own activity, or the request is
 * refused as "not found".
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.util.List;

/**
 * 退回一个评估对象：考核活动、评估对象、退回原因、退回到的流程运行节点（业务环节）及其流程实例、要重新处理的任务
 */
public class EvalBatchBackDto {

    private Long activityId;

    private Long evalObjId;

    /**
     * Written onto the evaluation object and, for flow rollbacks, onto every reopened task.
     */
    private String backReason;

    /**
     * For nodes 1 and 4 this must be a nonzero run node id inside the object's own flow instance;
     * null or 0 is refused as "no node chosen".
     */
    private Long ruNodeId;

    private Long ruProcId;

    /**
     * Each task listed here must belong to the run node above; one task that does not makes the
     * whole request fail.
     */
    private List<EvalBackTaskDto> taskList;

    public Long getActivityId() {
        return activityId;
    }

    public void setActivityId(Long activityId) {
        this.activityId = activityId;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public String getBackReason() {
        return backReason;
    }

    public void setBackReason(String backReason) {
        this.backReason = backReason;
    }

    public Long getRuNodeId() {
        return ruNodeId;
    }

    public void setRuNodeId(Long ruNodeId) {
        this.ruNodeId = ruNodeId;
    }

    public Long getRuProcId() {
        return ruProcId;
    }

    public void setRuProcId(Long ruProcId) {
        this.ruProcId = ruProcId;
    }

    public List<EvalBackTaskDto> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<EvalBackTaskDto> taskList) {
        this.taskList = taskList;
    }
}
