// Stand-in internal: the running workflows of a run in the store - instances (pbs_flowruproc: currentnode, procstatus),
// nodes (pbs_flowrunode: flowruproc, index, nodetype, starttime, nodestatus), roles (pbs_flowrurole: flowrunode,
// rolestatus; a node and its roles share the codes of FlowRuRoleStatusEnum) and tasks
// (pbs_flowrutask: flowruproc, flowrunode, flowrurole, handler, taskstatus, updatestatustime, reason).
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public final class FlowRuStore {
    static final HRBaseServiceHelper PROCS = new HRBaseServiceHelper("pbs_flowruproc");
    static final HRBaseServiceHelper NODES = new HRBaseServiceHelper("pbs_flowrunode");
    static final HRBaseServiceHelper ROLES = new HRBaseServiceHelper("pbs_flowrurole");
    static final HRBaseServiceHelper TASKS = new HRBaseServiceHelper("pbs_flowrutask");

    private FlowRuStore() {
    }

    /** The stored task with its node, role and instance read as they are stored now; null if none. */
    public static DynamicObject task(Long taskId) {
        DynamicObject task = taskId == null ? null : TASKS.queryOne(taskId);
        return task == null ? null : withRefs(task);
    }

    /** The stored tasks passing the filters, with their node, role and instance as stored now. */
    public static DynamicObject[] tasks(QFilter... filters) {
        DynamicObject[] tasks = TASKS.query(filters);
        for (DynamicObject task : tasks) {
            withRefs(task);
        }
        return tasks;
    }

    public static DynamicObject node(long nodeId) {
        return NODES.queryOne(nodeId);
    }

    public static DynamicObject role(long roleId) {
        return ROLES.queryOne(roleId);
    }

    public static List<DynamicObject> procs(List<Long> procIds) {
        return List.of(PROCS.query(new QFilter[]{new QFilter("id", "in", procIds)}));
    }

    public static boolean isOpen(DynamicObject task) {
        String status = task.getString("taskstatus");
        return FlowRuTaskStatusEnum.WAITING.getCode().equals(status) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(status);
    }

    public static void setStatus(DynamicObject task, FlowRuTaskStatusEnum status) {
        task.set("taskstatus", status.getCode());
        task.set("updatestatustime", new Date());
        TASKS.saveOne(task);
    }

    /**
     * Makes the node of the instance with that index its current node (as makeCurrent) and sets the node's tasks in
     * status "from" to "20"; false when the instance has no such node.
     */
    public static boolean moveTo(long procId, int index, FlowRuTaskStatusEnum from) {
        DynamicObject[] nodes = NODES.query(new QFilter[]{new QFilter("flowruproc", "=", procId), new QFilter("index", "=", index)});
        if (nodes.length == 0 || !makeCurrent(nodes[0])) {
            return false;
        }
        for (DynamicObject task : TASKS.query(new QFilter[]{new QFilter("flowrunode", "=", nodes[0].getLong("id")),
                new QFilter("taskstatus", "=", from.getCode())})) {
            setStatus(task, FlowRuTaskStatusEnum.WAITING);
        }
        return true;
    }

    /**
     * The node becomes its instance's current node (start time now), the node and its roles running ("20") and the
     * instance running ("20"); false when the instance is not stored.
     */
    public static boolean makeCurrent(DynamicObject node) {
        DynamicObject proc = PROCS.queryOne(node.getLong("flowruproc"));
        if (proc == null) {
            return false;
        }
        node.set("starttime", new Date());
        setNodeStatus(node, FlowRuRoleStatusEnum.RUNNING);
        proc.set("currentnode", node);
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        PROCS.saveOne(proc);
        return true;
    }

    /** The node (nodestatus) and its roles (rolestatus) get the status and are saved. */
    public static void setNodeStatus(DynamicObject node, FlowRuRoleStatusEnum status) {
        node.set("nodestatus", status.getCode());
        NODES.saveOne(node);
        for (DynamicObject role : ROLES.query(new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))})) {
            role.set("rolestatus", status.getCode());
            ROLES.saveOne(role);
        }
    }

    /**
     * The open or handled tasks ("20"/"30"/"40") of the instance's nodes after that index become "80" with the reason,
     * and the nodes of these tasks with their roles "80".
     */
    public static void returnLater(long procId, int index, String reason) {
        Set<Long> nodeIds = new LinkedHashSet<>();
        for (DynamicObject task : tasks(new QFilter("flowruproc", "=", procId))) {
            String status = task.getString("taskstatus");
            if (task.getInt("flowrunode.index") > index && (isOpen(task) || FlowRuTaskStatusEnum.PROCESSED.getCode().equals(status))) {
                task.set("reason", reason);
                setStatus(task, FlowRuTaskStatusEnum.RETURNED);
                nodeIds.add(task.getLong("flowrunode"));
            }
        }
        nodeIds.forEach(nodeId -> setNodeStatus(node(nodeId), FlowRuRoleStatusEnum.RETURNED));
    }

    private static DynamicObject withRefs(DynamicObject task) {
        DynamicObject node = NODES.queryOne(task.getLong("flowrunode"));
        if (node != null) {
            task.set("flowrunode", node);
        }
        DynamicObject role = ROLES.queryOne(task.getLong("flowrurole"));
        if (role != null) {
            task.set("flowrurole", role);
        }
        DynamicObject proc = PROCS.queryOne(task.getLong("flowruproc"));
        if (proc != null) {
            task.set("flowruproc", proc);
        }
        return task;
    }
}
