// Stand-in for the performance base services' handler service: platform users (bos_user) in the store.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class FlowHandlerDomainService {
    private static final FlowHandlerDomainService INSTANCE = new FlowHandlerDomainService();
    private final HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");

    public static FlowHandlerDomainService getInstance() {
        return INSTANCE;
    }

    /** Whether the user exists and is not disabled ("enable" absent or true). */
    public boolean queryUserIsEnable(Long userId) {
        DynamicObject user = userId == null ? null : users.queryOne(userId);
        return user != null && (user.get("enable") == null || user.getBoolean("enable"));
    }

    public Map<Long, Boolean> batchQueryUserIsEnable(List<Long> userIds) {
        Map<Long, Boolean> enabled = new LinkedHashMap<>();
        userIds.forEach(id -> enabled.put(id, queryUserIsEnable(id)));
        return enabled;
    }

    /**
     * Activates waiting tasks: a task in "50" (等待中) becomes "20" (待处理) and its node the current node of its
     * instance (when it is not yet) -> true; any other task (or a missing one) -> false.
     */
    public Map<Long, Boolean> startProcessAfterWaiting(List<Long> taskIds) {
        Map<Long, Boolean> started = new LinkedHashMap<>();
        for (Long taskId : taskIds) {
            DynamicObject task = FlowRuStore.task(taskId);
            boolean waiting = task != null && FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(task.getString("taskstatus"));
            if (waiting) {
                FlowRuStore.setStatus(task, FlowRuTaskStatusEnum.WAITING);
                DynamicObject node = FlowRuStore.node(task.getLong("flowrunode"));
                if (node != null && task.getLong("flowruproc.currentnode") != node.getLong("id")) {
                    FlowRuStore.makeCurrent(node);
                }
            }
            started.put(taskId, waiting);
        }
        return started;
    }

    /** Task id -> the stored task (with its node, role and instance as stored now). */
    public Map<Long, DynamicObject> queryEvalIdsByTaskIds(List<Long> taskIds) {
        Map<Long, DynamicObject> tasks = new LinkedHashMap<>();
        for (DynamicObject task : FlowRuStore.tasks(new QFilter("id", "in", taskIds))) {
            tasks.put(task.getLong("id"), task);
        }
        return tasks;
    }
}
