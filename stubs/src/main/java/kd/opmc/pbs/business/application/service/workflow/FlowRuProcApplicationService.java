// Stand-in for the performance base services' running-workflow service: instances, nodes, roles and tasks of running
// workflows in the store (see FlowRuStore).
package kd.opmc.pbs.business.application.service.workflow;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuNodeBo;
import kd.opmc.pbs.business.domain.workflow.model.FlowRuRoleBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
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
     * node and its roles become "40" and the next node of the instance becomes current (node, roles and instance "20")
     * with its not yet active ("10") tasks to be handled, or, when there is no next node, the instance finished ("30").
     * False when the task is not open.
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
        FlowRuStore.setNodeStatus(FlowRuStore.node(nodeId), FlowRuRoleStatusEnum.FINISHED);
        if (!FlowRuStore.moveTo(task.getLong("flowruproc"), task.getInt("flowrunode.index") + 1, FlowRuTaskStatusEnum.NOT_ACTIVE)) {
            for (DynamicObject proc : FlowRuStore.procs(List.of(task.getLong("flowruproc")))) {
                proc.set("procstatus", FlowRuProcStatusEnum.FINISHED.getCode());
                new HRBaseServiceHelper("pbs_flowruproc").saveOne(proc);
            }
        }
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

    /** Task id -> its status. */
    public Map<Long, String> getSubmitTaskStatus(List<Long> taskIds) {
        return FlowRuSecondDomainService.getInstance().queryTasksStatusByIds(taskIds);
    }

    public DynamicObject getTaskById(Long taskId) {
        return FlowRuStore.task(taskId);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FlowRuStore.tasks(new QFilter("id", "in", taskIds));
    }

    /** The running node with its roles and the node definition it was made from ("flownodedef"). */
    public FlowRuNodeBo getRuNodeInstance(long ruNodeId) {
        DynamicObject node = FlowRuStore.node(ruNodeId);
        List<FlowRuRoleBo> roles = new ArrayList<>();
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query(new QFilter[]{new QFilter("flowrunode", "=", ruNodeId)})) {
            roles.add(new FlowRuRoleBo(role));
        }
        DynamicObject defNode = node == null ? null : new HRBaseServiceHelper("pbs_flowdefnode").queryOne(node.getLong("flownodedef"));
        return new FlowRuNodeBo(node, roles, defNode);
    }

    /** Whether the task's node is the last node (highest index) of its instance. */
    public boolean isFormulateLastTask(Long taskId) {
        DynamicObject task = FlowRuStore.task(taskId);
        if (task == null) {
            return false;
        }
        int last = 0;
        for (DynamicObject node : new HRBaseServiceHelper("pbs_flowrunode").query(new QFilter[]{new QFilter("flowruproc", "=", task.getLong("flowruproc"))})) {
            last = Math.max(last, node.getInt("index"));
        }
        return task.getInt("flowrunode.index") == last;
    }

    /** Task id -> the index of its node. */
    public Map<Long, Integer> getTaskIdIndexMap(List<Long> taskIds) {
        Map<Long, Integer> indexes = new LinkedHashMap<>();
        for (DynamicObject task : queryTaskByIds(taskIds)) {
            indexes.put(task.getLong("id"), task.getInt("flowrunode.index"));
        }
        return indexes;
    }

    /** Task id -> the node type id of its node (as queryDefNodeByTaskId). */
    public Map<Long, Long> queryDefNodeByTaskIds(List<Long> taskIds) {
        Map<Long, Long> types = new LinkedHashMap<>();
        taskIds.forEach(id -> types.put(id, queryDefNodeByTaskId(id)));
        return types;
    }

    /** The instances of these evaluation objects ("actevalobj"), each with its current node as stored now. */
    public DynamicObject[] queryProcByEvaObjIds(List<Long> evalObjIds) {
        List<Long> procIds = new ArrayList<>();
        for (DynamicObject proc : new HRBaseServiceHelper("pbs_flowruproc").query(new QFilter[]{new QFilter("actevalobj", "in", evalObjIds)})) {
            procIds.add(proc.getLong("id"));
        }
        return queryProcByProcIds(procIds);
    }

    public FlowValidateResultBo batchRollbackTasks(List<Long> taskIds, String reason) {
        return FlowRuSecondDomainService.getInstance().batchRollbackTasks(taskIds, reason);
    }

    /** The instance's nodes by index, each with its node definition ("flownodedef") as the stored pbs_flowdefnode row. */
    public DynamicObject[] queryAllNodeByProcId(Long procId) {
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowrunode").query(new QFilter[]{new QFilter("flowruproc", "=", procId)});
        Arrays.sort(nodes, Comparator.comparingInt(n -> n.getInt("index")));
        HRBaseServiceHelper defNodes = new HRBaseServiceHelper("pbs_flowdefnode");
        for (DynamicObject node : nodes) {
            DynamicObject defNode = defNodes.queryOne(node.getLong("flownodedef"));
            if (defNode != null) {
                node.set("flownodedef", defNode);
            }
        }
        return nodes;
    }

    /** The roles of the instance's nodes. */
    public DynamicObject[] queryAllRoleByProcId(Long procId) {
        List<Long> nodeIds = new ArrayList<>();
        for (DynamicObject node : queryAllNodeByProcId(procId)) {
            nodeIds.add(node.getLong("id"));
        }
        return new HRBaseServiceHelper("pbs_flowrurole").query(new QFilter[]{new QFilter("flowrunode", "in", nodeIds)});
    }

    /** The instance's tasks. */
    public DynamicObject[] queryAllTaskByProcId(Long procId) {
        return FlowRuStore.tasks(new QFilter("flowruproc", "=", procId));
    }

    /** The instance's "procstatus", or null. */
    public String queryProcStatus(Long procId) {
        List<DynamicObject> procs = FlowRuStore.procs(List.of(procId));
        return procs.isEmpty() ? null : procs.get(0).getString("procstatus");
    }

    /** The tasks among these that can no longer be acted on (not "20"/"30"); empty when all are open. */
    public DynamicObject[] queryNoOperateTasksById(List<Long> taskIds) {
        List<DynamicObject> closed = new ArrayList<>();
        for (DynamicObject task : queryTaskByIds(taskIds)) {
            if (!FlowRuStore.isOpen(task)) {
                closed.add(task);
            }
        }
        return closed.toArray(new DynamicObject[0]);
    }
}
