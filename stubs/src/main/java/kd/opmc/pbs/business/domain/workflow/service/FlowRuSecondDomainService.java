// Stand-in for the performance base services' running-task service: tasks of running workflows (pbs_flowrutask) in the store.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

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

    /** Deletes the running instances (ids null or 0 skipped) with their nodes, roles and tasks. */
    public void deleteRunProc(List<Long> procIds) {
        for (Long procId : procIds) {
            if (procId == null || procId == 0L) {
                continue;
            }
            for (DynamicObject task : FlowRuStore.TASKS.query(new QFilter[]{new QFilter("flowruproc", "=", procId)})) {
                FlowRuStore.TASKS.deleteOne(task.getPkValue());
            }
            for (DynamicObject node : FlowRuStore.NODES.query(new QFilter[]{new QFilter("flowruproc", "=", procId)})) {
                for (DynamicObject role : FlowRuStore.ROLES.query(new QFilter[]{new QFilter("flowrunode", "=", node.getPkValue())})) {
                    FlowRuStore.ROLES.deleteOne(role.getPkValue());
                }
                FlowRuStore.NODES.deleteOne(node.getPkValue());
            }
            FlowRuStore.PROCS.deleteOne(procId);
        }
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
     * Returns each task that is open ("20"/"30") and not on the first node: it becomes "80" with the reason, its node
     * and the node's roles "80", and the previous node of its instance becomes the current node (FlowRuStore.moveTo:
     * node, roles and instance "20") with its handled ("40") tasks open again. Code "1" when all were returned, else
     * "-1" with the reason per task that was not.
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
            FlowRuStore.setNodeStatus(FlowRuStore.node(task.getLong("flowrunode")), FlowRuRoleStatusEnum.RETURNED);
            FlowRuStore.moveTo(task.getLong("flowruproc"), index - 1, FlowRuTaskStatusEnum.PROCESSED);
        }
        return new FlowValidateResultBo(failed.isEmpty() ? "1" : "-1", failed);
    }

    /**
     * For each evaluation object ("actevalobj") its instance (formulateflowins for workflowType "1", else evalflowins)
     * goes back to the node made from the node definition "nodeDefId": that node is current again (node, roles and
     * instance "20") with its handled tasks to be handled, the later nodes' open or handled tasks are returned with the
     * "reason" (their nodes and roles "80"). Code "1" when all went back, else "-1" with the reason per object that did not.
     */
    @SuppressWarnings("unchecked")
    public FlowValidateResultBo rollbackToSpecifiedNode(Map<String, Object> params) {
        String instanceField = "1".equals(params.get("workflowType")) ? "formulateflowins" : "evalflowins";
        long nodeDefId = ((Number) params.get("nodeDefId")).longValue();
        Map<Long, String> failed = new LinkedHashMap<>();
        for (Long evalObjId : (List<Long>) params.get("actevalobj")) {
            DynamicObject evalObj = new HRBaseServiceHelper("epa_actevalobj").queryOne(evalObjId);
            long procId = evalObj == null ? 0L : evalObj.getLong(instanceField);
            if (procId == 0L) {
                failed.put(evalObjId, "评估对象没有流程实例。");
                continue;
            }
            DynamicObject[] nodes = FlowRuStore.NODES.query(new QFilter[]{new QFilter("flowruproc", "=", procId),
                    new QFilter("flownodedef", "=", nodeDefId)});
            if (nodes.length == 0) {
                failed.put(evalObjId, "流程实例中没有该节点。");
                continue;
            }
            int index = nodes[0].getInt("index");
            FlowRuStore.moveTo(procId, index, FlowRuTaskStatusEnum.PROCESSED);
            FlowRuStore.returnLater(procId, index, (String) params.get("reason"));
        }
        return new FlowValidateResultBo(failed.isEmpty() ? "1" : "-1", failed);
    }

    /**
     * Each task (handled, "40") is to be handled again with the reason, its node becomes current (node, roles and
     * instance "20") and the later nodes' open or handled tasks are returned (their nodes and roles "80"). Code "1"
     * when all went back, else "-1" with the reason per evaluation object
     * (the task's instance's actevalobj; the task id when the task is missing).
     */
    public FlowValidateResultBo rollbackToSpecifiedTask(List<RollbackParamBo> params) {
        Map<Long, String> failed = new LinkedHashMap<>();
        for (RollbackParamBo param : params) {
            DynamicObject task = FlowRuStore.task(param.getRuTaskId());
            if (task == null) {
                failed.put(param.getRuTaskId(), "任务不存在。");
                continue;
            }
            if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                failed.put(task.getLong("flowruproc.actevalobj"), "任务不是已处理状态，不能退回。");
                continue;
            }
            task.set("reason", param.getReason());
            FlowRuStore.setStatus(task, FlowRuTaskStatusEnum.WAITING);
            DynamicObject node = FlowRuStore.node(task.getLong("flowrunode"));
            if (node != null) {
                FlowRuStore.makeCurrent(node);
            }
            FlowRuStore.returnLater(task.getLong("flowruproc"), task.getInt("flowrunode.index"), param.getReason());
        }
        return new FlowValidateResultBo(failed.isEmpty() ? "1" : "-1", failed);
    }

    /**
     * The tasks of the batch message (pbs_flowrutask with "batchtask" = the id) that pass the filter: one map each with
     * "taskId", "actEvaObjId" (its instance's actevalobj), "taskStatus", "taskUnicode" (its taskunicode, else its id
     * as text), "iscrossevaluate" (its node's iscrossnode), "activity" (its own, else its evaluation object's),
     * "isrollbacked" and, when its "indentry" has rows, "indicatorColl" (rows with indicatorid and arearegid = the entry's indicator and areains).
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId, QFilter filter) {
        List<Map<String, Object>> details = new ArrayList<>();
        HRBaseServiceHelper evalObjs = new HRBaseServiceHelper("epa_actevalobj");
        for (DynamicObject task : FlowRuStore.tasks(new QFilter("batchtask", "=", batchTaskId), filter)) {
            Map<String, Object> detail = new LinkedHashMap<>();
            long evalObjId = task.getLong("flowruproc.actevalobj");
            detail.put("taskId", task.getLong("id"));
            detail.put("actEvaObjId", evalObjId);
            detail.put("taskStatus", task.getString("taskstatus"));
            String unicode = task.getString("taskunicode");
            detail.put("taskUnicode", unicode == null || unicode.isEmpty() ? task.getString("id") : unicode);
            detail.put("iscrossevaluate", task.getBoolean("flowrunode.iscrossnode"));
            DynamicObject evalObj = task.getLong("activity") != 0L ? null : evalObjs.queryOne(evalObjId);
            detail.put("activity", evalObj == null ? task.getLong("activity") : evalObj.getLong("activity"));
            detail.put("isrollbacked", task.getBoolean("isrollbacked"));
            DynamicObjectCollection entries = task.getDynamicObjectCollection("indentry");
            if (!entries.isEmpty()) {
                DynamicObjectCollection indicators = new DynamicObjectCollection(new DynamicObjectType("indicatorColl"), null);
                for (DynamicObject entry : entries) {
                    DynamicObject indicator = indicators.addNew();
                    indicator.set("indicatorid", entry.getLong("indicator"));
                    indicator.set("arearegid", entry.getLong("areains"));
                }
                detail.put("indicatorColl", indicators);
            }
            details.add(detail);
        }
        return details;
    }
}
