// Stand-in for the performance base services' running-workflow service: instances, nodes, roles and tasks of running
// workflows in the store (see FlowRuStore).
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuStore;

public class FlowRuProcApplicationService {
    private static final FlowRuProcApplicationService INSTANCE = new FlowRuProcApplicationService();

    public static FlowRuProcApplicationService getInstance() {
        return INSTANCE;
    }

    /** The instances, each with its current node read as it is stored now. */
    public DynamicObject[] queryProcByProcIds(List<Long> procIds) {
        List<DynamicObject> procs = new ArrayList<>(FlowRuStore.procs(procIds));
        for (DynamicObject proc : procs) {
            DynamicObject node = FlowRuStore.node(proc.getLong("currentnode"));
            if (node != null) {
                proc.set("currentnode", node);
            }
        }
        return procs.toArray(new DynamicObject[0]);
    }

    /** Node id -> the node's tasks (with their roles). */
    public Map<Long, List<DynamicObject>> queryTaskByNodeIds(List<Long> nodeIds) {
        Map<Long, List<DynamicObject>> tasks = new HashMap<>();
        for (DynamicObject task : FlowRuStore.tasks(new QFilter("flowrunode", "in", nodeIds))) {
            tasks.computeIfAbsent(task.getLong("flowrunode"), k -> new ArrayList<>()).add(task);
        }
        return tasks;
    }

    /** The role of the task, or null. */
    public DynamicObject queryNodeRoleByTask(Long taskId) {
        DynamicObject task = FlowRuStore.task(taskId);
        return task == null ? null : FlowRuStore.role(task.getLong("flowrurole"));
    }

    /** The node type id of the task's node, or null. */
    public Long queryDefNodeByTaskId(Long taskId) {
        DynamicObject task = FlowRuStore.task(taskId);
        DynamicObject node = task == null ? null : FlowRuStore.node(task.getLong("flowrunode"));
        return node == null || node.getLong("nodetype") == 0L ? null : node.getLong("nodetype");
    }

    /**
     * Handles an open ("20"/"30") task: it becomes "40"; when its node then has no task left in "10"/"20"/"30", the
     * next node of the instance becomes current with its not yet active ("10") tasks to be handled. False when the
     * task is not open.
     */
    public boolean submitTask(Long taskId) {
        DynamicObject task = FlowRuStore.task(taskId);
        if (task == null || !FlowRuStore.isOpen(task)) {
            return false;
        }
        FlowRuStore.setStatus(task, FlowRuTaskStatusEnum.PROCESSED);
        long nodeId = task.getLong("flowrunode");
        for (DynamicObject other : FlowRuStore.tasks(new QFilter("flowrunode", "=", nodeId))) {
            if (FlowRuStore.isOpen(other) || FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(other.getString("taskstatus"))) {
                return true;
            }
        }
        FlowRuStore.moveTo(task.getLong("flowruproc"), task.getInt("flowrunode.index") + 1, FlowRuTaskStatusEnum.NOT_ACTIVE);
        return true;
    }

    /** One row per node and role of the instance with a handled ("40") task: runodebasedata, rurolebasedata, nodename. */
    public DataSet queryFlowNodeReportDataSet(Long procId) {
        List<Row> rows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DynamicObject task : handledTasks(procId)) {
            if (seen.add(task.getLong("flowrunode") + "/" + task.getLong("flowrurole"))) {
                rows.add(new Row(reportRow(task, false)));
            }
        }
        return new DataSet(rows);
    }

    /** One row per handled ("40") task of the instance: runodebasedata, rurolebasedata, rutaskbasedata, nodename. */
    public DataSet queryFlowTaskReportDataSet(Long procId) {
        List<Row> rows = new ArrayList<>();
        handledTasks(procId).forEach(task -> rows.add(new Row(reportRow(task, true))));
        return new DataSet(rows);
    }

    private static List<DynamicObject> handledTasks(Long procId) {
        List<DynamicObject> tasks = new ArrayList<>();
        for (DynamicObject task : FlowRuStore.tasks(new QFilter("flowruproc", "=", procId))) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                tasks.add(task);
            }
        }
        tasks.sort(Comparator.comparingInt((DynamicObject t) -> t.getInt("flowrunode.index")).thenComparingLong(t -> t.getLong("id")));
        return tasks;
    }

    private static Map<String, Object> reportRow(DynamicObject task, boolean withTask) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("runodebasedata", task.getLong("flowrunode"));
        row.put("rurolebasedata", task.getLong("flowrurole"));
        if (withTask) {
            row.put("rutaskbasedata", task.getLong("id"));
        }
        row.put("nodename", task.getString("flowrunode.name"));
        return row;
    }
}
