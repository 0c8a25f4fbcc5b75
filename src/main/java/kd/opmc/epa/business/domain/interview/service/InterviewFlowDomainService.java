/*
 * Copies an interview flow definition into a runtime instance per interview object and moves it
 * through its states. createInstance builds the instance with one inactive node per definition
 * node in sequence order and one inactive role per definition role; startInstance activates the
 * first node once each of its roles has a non-expired handler task; endInstance stops it and
 * expires open tasks; resetInstance returns it to not started; deleteInstance removes its rows. No
 * method here creates handler tasks, so they must exist before startInstance succeeds. Runtime
 * helpers are shared fields of the singleton, while definition entities get a new helper per call.
 */
package kd.opmc.epa.business.domain.interview.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuProcStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 面谈流程的定义与运行实例：流程版本（pbs_workflow）的节点定义（pbs_flowdefnode，序号 entryseq），
 * 面谈对象的流程实例（pbs_flowruproc，actevalobj 为面谈对象id）及其节点（pbs_flowrunode，index 为节点序号）、
 * 角色（pbs_flowrurole）和处理人任务（pbs_flowrutask）。
 */
public class InterviewFlowDomainService {

    /**
     * Created eagerly; the four runtime helpers below belong to this one instance.
     */
    private static final InterviewFlowDomainService INSTANCE = new InterviewFlowDomainService();

    private final HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");

    private final HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");

    private final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowrurole");

    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");

    private InterviewFlowDomainService() {
    }

    public static InterviewFlowDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 流程版本，不存在时为null
     */
    public DynamicObject queryFlow(long flowVid) {
        return new HRBaseServiceHelper("pbs_workflow").queryOne(flowVid);
    }

    /**
     * 流程定义（pbs_flowdefproc），其节点按序号放在 nodeentry 中；不存在时为null
     */
    public DynamicObject queryFlowProc(Long flowProcId) {
        DynamicObject proc = new HRBaseServiceHelper("pbs_flowdefproc").queryOne(flowProcId);
        if (proc != null) {
            // The definition nodes are added to the loaded object in memory only; nothing is
            // saved.
            proc.getDynamicObjectCollection("nodeentry").addAll(Arrays.asList(queryDefNodes(flowProcId)));
        }
        return proc;
    }

    /**
     * 流程版本的节点定义，按节点序号；流程没有定义时为空
     */
    public DynamicObject[] queryFlowNodes(long flowVid) {
        DynamicObject flow = queryFlow(flowVid);
        if (flow == null || flow.getDynamicObjectCollection("entryentity").isEmpty()) {
            return new DynamicObject[0];
        }
        // Only the first row of the version's entryentity is used, and its flowdefproc reference
        // is reduced to an id.
        return queryDefNodes(DynamicObjectRefUtils.toId(flow.getDynamicObjectCollection("entryentity").get(0).get("flowdefproc")));
    }

    private DynamicObject[] queryDefNodes(long flowProcId) {
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowdefnode")
                .query(new QFilter[]{new QFilter("defproc", "=", flowProcId)});
        // Sorted by entryseq in memory; Arrays.sort on objects is stable, so equal sequence
        // numbers keep their query order.
        Arrays.sort(nodes, Comparator.comparingInt(node -> node.getInt("entryseq")));
        return nodes;
    }

    /**
     * 为面谈对象建流程实例（各节点及其角色，尚未启动：实例未开始、节点和角色未激活），返回实例id；
     * 实例记下所依的流程定义（flowdefproc，即流程版本第一行的流程定义）。流程没有节点时不建，为null
     */
    public Long createInstance(long interObjId, long flowVid) {
        DynamicObject[] defNodes = queryFlowNodes(flowVid);
        if (defNodes.length == 0) {
            return null;
        }
        DynamicObject proc = procHelper.generateEmptyDynamicObject();
        proc.set("actevalobj", interObjId);
        proc.set("flow", flowVid);
        DynamicObjectRefUtils.resolve(proc, "flow", "pbs_workflow");
        // Every definition node was queried by the same defproc, so the first node's defproc is
        // the definition for the whole instance.
        proc.set("flowdefproc", ref("pbs_flowdefproc", DynamicObjectRefUtils.toId(defNodes[0].get("defproc"))));
        proc.set("procstatus", FlowRuProcStatusEnum.NOT_STARTED.getCode());
        // The instance is saved first because its id, read back on the next line, is what each
        // node and role points to.
        procHelper.saveOne(proc);
        long procId = proc.getLong("id");
        HRBaseServiceHelper defRoleHelper = new HRBaseServiceHelper("pbs_flowdefrole");
        for (DynamicObject defNode : defNodes) {
            DynamicObject node = nodeHelper.generateEmptyDynamicObject();
            node.set("flowruproc", ref("pbs_flowruproc", procId));
            node.set("index", defNode.getInt("entryseq"));
            node.set("name", defNode.getString("name"));
            node.set("nodetype", defNode.get("nodetype"));
            node.set("flownodedef", ref("pbs_flowdefnode", defNode.getLong("id")));
            node.set("nodestatus", EvaluatingProcessStatusEnum.NOT_ACTIVE.getCode());
            // Each node is saved before its roles so that node.getLong("id") gives the id the
            // roles reference.
            nodeHelper.saveOne(node);
            // Only the definition roles of this node are copied, so a node with two definition
            // roles yields two inactive runtime roles.
            for (DynamicObject defRole : defRoleHelper.query(new QFilter[]{new QFilter("defnode", "=", defNode.getLong("id"))})) {
                DynamicObject role = roleHelper.generateEmptyDynamicObject();
                role.set("flowruproc", ref("pbs_flowruproc", procId));
                role.set("flowrunode", ref("pbs_flowrunode", node.getLong("id")));
                role.set("rolename", defRole.getString("rolename"));
                role.set("roletype", defRole.get("roletype"));
                role.set("reviewercanedit", defRole.getBoolean("reviewercanedit"));
                role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
                roleHelper.saveOne(role);
            }
        }
        return procId;
    }

    /**
     * 基础资料字段存的引用（只带主键）
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }

    /**
     * 删除流程实例及其节点、角色、任务
     */
    public void deleteInstance(long procId) {
        QFilter[] byProc = {new QFilter("flowruproc", "=", procId)};
        // Tasks, roles and nodes are deleted before the instance row, so no child row is left
        // pointing to a deleted instance.
        for (HRBaseServiceHelper helper : Arrays.asList(taskHelper, roleHelper, nodeHelper)) {
            for (DynamicObject row : helper.query(byProc)) {
                helper.deleteOne(row.getLong("id"));
            }
        }
        procHelper.deleteOne(procId);
    }

    /**
     * 实例的节点，按序号
     */
    public DynamicObject[] queryNodes(long procId) {
        DynamicObject[] nodes = nodeHelper.query(new QFilter[]{new QFilter("flowruproc", "=", procId)});
        // Ascending index, so nodes[0] in startInstance is the node with the lowest index.
        Arrays.sort(nodes, Comparator.comparingInt(node -> node.getInt("index")));
        return nodes;
    }

    /**
     * 实例当前节点，未启动时为null
     */
    public DynamicObject queryCurrentNode(long procId) {
        DynamicObject proc = procHelper.queryOne(procId);
        // A missing instance counts as id 0, and a current-node reference that toId reads as 0
        // also gives null without a node query.
        long nodeId = proc == null ? 0L : DynamicObjectRefUtils.toId(proc.get("currentnode"));
        return nodeId == 0L ? null : nodeHelper.queryOne(nodeId);
    }

    /**
     * 启动实例：实例进行中，第一个节点成为当前节点，它和它的角色进行中，其未激活的任务变为待处理。
     * 第一个节点有角色还没有处理人时不启动，返回这些角色的名称（启动了则为空）。
     */
    public List<String> startInstance(long procId) {
        DynamicObject[] nodes = queryNodes(procId);
        List<String> rolesWithoutHandler = new ArrayList<>();
        // An instance without nodes returns an empty list and changes nothing.
        if (nodes.length == 0) {
            return rolesWithoutHandler;
        }
        DynamicObject first = nodes[0];
        // Expired tasks are excluded, so a role whose handlers have all expired counts as having
        // no handler.
        DynamicObject[] tasks = taskHelper.query(new QFilter[]{new QFilter("flowrunode", "=", first.getLong("id")),
                new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())});
        DynamicObject[] roles = roleHelper.query(new QFilter[]{new QFilter("flowrunode", "=", first.getLong("id"))});
        for (DynamicObject role : roles) {
            // The task's flowrurole id is compared with the role id; with roles A and B and tasks
            // only for A, the method returns ["B"] and saves nothing.
            if (Arrays.stream(tasks).noneMatch(task -> DynamicObjectRefUtils.toId(task.get("flowrurole")) == role.getLong("id"))) {
                rolesWithoutHandler.add(role.getString("rolename"));
            }
        }
        if (!rolesWithoutHandler.isEmpty()) {
            return rolesWithoutHandler;
        }
        // One timestamp serves as the node start time and as every task's update time.
        Date now = new Date();
        first.set("starttime", now);
        first.set("nodestatus", EvaluatingProcessStatusEnum.RUNNING.getCode());
        nodeHelper.saveOne(first);
        for (DynamicObject role : roles) {
            role.set("rolestatus", FlowRuRoleStatusEnum.RUNNING.getCode());
            roleHelper.saveOne(role);
        }
        DynamicObject proc = procHelper.queryOne(procId);
        // The current node is set to the first node's row itself.
        proc.set("currentnode", first);
        proc.set("procstatus", FlowRuProcStatusEnum.RUNNING.getCode());
        procHelper.saveOne(proc);
        for (DynamicObject task : tasks) {
            // Only inactive tasks move to waiting; tasks already in another state keep that state.
            if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(task.getString("taskstatus"))) {
                task.set("taskstatus", FlowRuTaskStatusEnum.WAITING.getCode());
                task.set("updatestatustime", now);
                taskHelper.saveOne(task);
            }
        }
        return rolesWithoutHandler;
    }

    /**
     * 终止实例：实例已终止，未完成的任务（未激活、待处理、处理中、等待中、已挂起）失效
     */
    public void endInstance(long procId) {
        // Only the instance and its tasks change here; node and role statuses are left as they
        // are.
        DynamicObject proc = procHelper.queryOne(procId);
        proc.set("procstatus", FlowRuProcStatusEnum.STOPPED.getCode());
        procHelper.saveOne(proc);
        // Completed and already expired tasks are not in this list and keep their status.
        List<String> open = Arrays.asList(FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.WAITING.getCode(),
                FlowRuTaskStatusEnum.PROCESSING.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                FlowRuTaskStatusEnum.PENDING.getCode());
        Date now = new Date();
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowruproc", "=", procId),
                new QFilter("taskstatus", "in", open)})) {
            task.set("taskstatus", FlowRuTaskStatusEnum.EXPIRED.getCode());
            task.set("updatestatustime", now);
            taskHelper.saveOne(task);
        }
    }

    /**
     * 实例回到未启动：实例未开始、没有当前节点，节点和角色未激活，未失效的任务变为未激活（处理人不变）
     */
    public void resetInstance(long procId) {
        DynamicObject proc = procHelper.queryOne(procId);
        // A missing instance row is skipped, but its nodes, roles and tasks are still reset.
        if (proc != null) {
            proc.set("currentnode", null);
            proc.set("procstatus", FlowRuProcStatusEnum.NOT_STARTED.getCode());
            procHelper.saveOne(proc);
        }
        QFilter[] byProc = {new QFilter("flowruproc", "=", procId)};
        // Node start times are not cleared.
        for (DynamicObject node : nodeHelper.query(byProc)) {
            node.set("nodestatus", EvaluatingProcessStatusEnum.NOT_ACTIVE.getCode());
            nodeHelper.saveOne(node);
        }
        for (DynamicObject role : roleHelper.query(byProc)) {
            role.set("rolestatus", FlowRuRoleStatusEnum.NOT_ACTIVE.getCode());
            roleHelper.saveOne(role);
        }
        Date now = new Date();
        // Every non-expired task, including completed ones, goes back to inactive, so a later
        // startInstance finds its handlers again.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowruproc", "=", procId),
                new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())})) {
            task.set("taskstatus", FlowRuTaskStatusEnum.NOT_ACTIVE.getCode());
            task.set("updatestatustime", now);
            taskHelper.saveOne(task);
        }
    }

    /**
     * 角色的处理人任务（不含已失效的）
     */
    public DynamicObject[] queryRoleTasks(List<Long> roleIds) {
        return taskHelper.query(new QFilter[]{new QFilter("flowrurole", "in", roleIds),
                new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())});
    }

    public DynamicObject[] queryRoles(Object[] roleIds) {
        return roleHelper.query(new QFilter[]{new QFilter("id", "in", roleIds)});
    }

    /**
     * 实例中某序号节点的角色
     */
    public DynamicObject[] queryRolesAtIndex(List<Long> procIds, Object index) {
        List<Long> nodeIds = new ArrayList<>();
        // Takes the nodes whose index equals the given value in each listed instance; index 2 over
        // three instances gives the second-step nodes of all three.
        for (DynamicObject node : nodeHelper.query(new QFilter[]{new QFilter("flowruproc", "in", procIds), new QFilter("index", "=", index)})) {
            nodeIds.add(node.getLong("id"));
        }
        // The roles of all those nodes are then fetched in one query by node id.
        return roleHelper.query(new QFilter[]{new QFilter("flowrunode", "in", nodeIds)});
    }
}
