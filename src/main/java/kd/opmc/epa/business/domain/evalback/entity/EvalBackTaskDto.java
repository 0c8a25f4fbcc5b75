/*
 * Mutable holder of one flow run task id and an indicator id list. EvalBackDomainService loads
 * each task by this id, checks that it belongs to the chosen run node, then sets it back to
 * pending.
 */
package kd.opmc.epa.business.domain.evalback.entity;

import java.util.List;

/**
 * 退回评估对象时要重新处理的流程任务，及任务中要退回的指标
 */
public class EvalBackTaskDto {

    private Long taskId;

    private List<Long> indicatorIdList;

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public List<Long> getIndicatorIdList() {
        return indicatorIdList;
    }

    public void setIndicatorIdList(List<Long> indicatorIdList) {
        this.indicatorIdList = indicatorIdList;
    }
}
