// Stand-in for the performance base services' running-task service: tasks of running workflows (pbs_flowrutask) in the store.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class FlowRuSecondDomainService {
    private static final FlowRuSecondDomainService INSTANCE = new FlowRuSecondDomainService();

    public static FlowRuSecondDomainService getInstance() {
        return INSTANCE;
    }

    public DynamicObject queryTaskByPkValue(Long taskId) {
        return FlowRuStore.task(taskId);
    }

    /** Task id -> its status. */
    public Map<Long, String> queryTasksStatusByIds(List<Long> taskIds) {
        Map<Long, String> statuses = new LinkedHashMap<>();
        for (DynamicObject task : FlowRuStore.tasks(new QFilter("id", "in", taskIds))) {
            statuses.put(task.getLong("id"), task.getString("taskstatus"));
        }
        return statuses;
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FlowRuStore.tasks(new QFilter("id", "in", taskIds));
    }

    public void saveTask(DynamicObject task) {
        FlowRuStore.TASKS.saveOne(task);
    }

    /** Whether the user has a task of that node that is to be handled ("20") or being handled ("30"). */
    public boolean queryEffectiveTask(long ruNodeId, Long userId) {
        for (DynamicObject task : FlowRuStore.tasks(new QFilter("flowrunode", "=", ruNodeId), new QFilter("handler", "=", userId))) {
            if (FlowRuStore.isOpen(task)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns each task that is open ("20"/"30") and not on the first node: it becomes "80" with the reason, and the
     * previous node of its instance becomes the current node with its handled ("40") tasks open again. Code "1" when
     * all were returned, else "0" with the reason per task that was not.
     */
    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        Map<Long, String> failed = new LinkedHashMap<>();
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuStore.task(taskId);
            if (task == null) {
                failed.put(taskId, "任务不存在。");
                continue;
            }
            if (!FlowRuStore.isOpen(task)) {
                FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
                failed.put(taskId, "任务状态为“" + (status == null ? task.getString("taskstatus") : status.getText()) + "”，不能退回。");
                continue;
            }
            int index = task.getInt("flowrunode.index");
            if (index <= 1) {
                failed.put(taskId, "第一个节点不能退回。");
                continue;
            }
            task.set("reason", reason);
            FlowRuStore.setStatus(task, FlowRuTaskStatusEnum.RETURNED);
            FlowRuStore.moveTo(task.getLong("flowruproc"), index - 1, FlowRuTaskStatusEnum.PROCESSED);
        }
        return new FlowValidateResultBo(failed.isEmpty() ? "1" : "0", failed);
    }
}
