/*
 * Reads and updates evaluation objects at the indicator formulation node, and reads the workflow
 * instances that drive them. Object sets are picked by activity and status: joined, formulating,
 * or formulating/formulated with an instance. They are then counted per workflow version, grouped
 * by the current node's definition node, or expanded into instance nodes, roles and handler tasks
 * for display text. The write side moves objects into the node, logs node records, and undoes a
 * finished formulation when it is sent back. Handlers are shown through userText, and references
 * are built through ref, which FormulateIndicatorDomainService also uses.
 */
package kd.opmc.epa.business.domain.targetformulate.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.interview.service.InterviewFlowDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 指标制定（目标制定）：评估对象在“指标制定”节点（assessnode 1）的状态，及其制定流程实例的查询。
 * <p>
 * 评估对象（epa_actevalobj）：assessstaus 10 待制定（已加入），nodestatus 为 AssessNodeStatusEnum 的制定中、已制定；formulateflow 为制定流程版本
 * （pbs_workflow），formulateflowins 为其流程实例（pbs_flowruproc，actevalobj 为评估对象id，currentnode 为当前节点）。
 * 实例的节点（pbs_flowrunode：index 序号、name、flownodedef 流程定义节点、starttime）、角色（pbs_flowrurole）和处理人任务
 * （pbs_flowrutask：handler、taskstatus、updatestatustime；iscotask "1" 为协办任务，其 maintask 为主任务）。
 * </p>
 */
public class TargetFormulateDomainService {

    private static final TargetFormulateDomainService INSTANCE = new TargetFormulateDomainService();

    /** 指标制定节点 */
    public static final long FORMULATE_NODE = 1L;

    /** 考核状态：已加入（待制定） */
    public static final String JOINED = "10";

    /** 考核状态：进行中 */
    public static final String HAVE_IN_HAND = "20";

    /** 节点状态：制定中 */
    public static final String FORMULATING = AssessNodeStatusEnum.TARGET_FORMULATING.getStatus();

    /** 节点状态：已制定 */
    public static final String FORMULATED = AssessNodeStatusEnum.TARGET_FORMULATED.getStatus();

    /** 任务状态：待处理、处理中 */
    private static final List<String> TASK_OPEN = Arrays.asList("20", "30");

    /** 任务状态：等待中 */
    private static final String TASK_WAITING = "50";

    /** 任务状态：已失效 */
    private static final String TASK_EXPIRED = "60";

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private final HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");

    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");

    private TargetFormulateDomainService() {
    }

    public static TargetFormulateDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 评估对象：id -> 评估对象
     */
    public Map<Long, DynamicObject> queryEvalObjById(List<Long> evalObjIds) {
        Map<Long, DynamicObject> evalObjs = new LinkedHashMap<>(16);
        // The linked map keeps the query's order. Ids repeated in the list give one entry, and ids
        // with no row are absent.
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            evalObjs.put(evalObj.getLong("id"), evalObj);
        }
        return evalObjs;
    }

    /**
     * 考核活动中待制定（已加入）的评估对象
     */
    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        // Only the assessment status is tested, not the node, so every joined object of the
        // activity is returned.
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId), new QFilter("assessstaus", "=", JOINED)});
    }

    /**
     * 考核活动中制定中的评估对象
     */
    private DynamicObject[] queryFormulatingObjs(Long activityId) {
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", FORMULATE_NODE), new QFilter("nodestatus", "=", FORMULATING)});
    }

    /**
     * 考核活动中可监控的评估对象：在指标制定节点制定中或已制定、有制定流程实例的
     */
    private List<DynamicObject> queryMonitorObjs(Long activityId) {
        List<DynamicObject> objs = new ArrayList<>();
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", FORMULATE_NODE), new QFilter("nodestatus", "in", Arrays.asList(FORMULATING, FORMULATED))})) {
            // The instance test runs in memory after the query; objects without an instance are
            // dropped.
            if (DynamicObjectRefUtils.toId(evalObj.get("formulateflowins")) != 0L) {
                objs.add(evalObj);
            }
        }
        return objs;
    }

    /**
     * 待制定的评估对象按制定流程计数：流程版本id -> 对象数（没有制定流程的不计）
     */
    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        return countByFlow(Arrays.asList(queryToBeFormulateObjs(activityId)));
    }

    /**
     * 制定中的评估对象按制定流程计数
     */
    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        return countByFlow(Arrays.asList(queryFormulatingObjs(activityId)));
    }

    /**
     * 可监控的评估对象按制定流程计数
     */
    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        return countByFlow(queryMonitorObjs(activityId));
    }

    /**
     * Loads the whole monitor list only to test whether it is empty.
     */
    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return !queryMonitorObjs(activityId).isEmpty();
    }

    private static Map<Object, Long> countByFlow(List<DynamicObject> evalObjs) {
        Map<Object, Long> flows = new LinkedHashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            long flowVid = DynamicObjectRefUtils.toId(evalObj.get("formulateflow"));
            if (flowVid != 0L) {
                // Counts objects per workflow version in first-seen order. Objects on flows A, A
                // and B give {A=2, B=1}, and objects without a workflow are not counted.
                flows.merge(flowVid, 1L, Long::sum);
            }
        }
        return flows;
    }

    /**
     * 用该制定流程的可监控评估对象，按其实例当前节点的流程定义节点（pbs_flowdefnode）分组；
     * 运行节点没有记流程定义节点时，取流程中序号（entryseq）与其序号相同的定义节点
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(long flowVid, Long activityId) {
        Map<Long, List<DynamicObject>> byNode = new HashMap<>(16);
        Map<Integer, Long> defNodeBySeq = new HashMap<>(16);
        for (DynamicObject defNode : InterviewFlowDomainService.getInstance().queryFlowNodes(flowVid)) {
            // Maps a definition node's entryseq to its id; if two nodes share an entryseq, the
            // later one wins.
            defNodeBySeq.put(defNode.getInt("entryseq"), defNode.getLong("id"));
        }
        for (DynamicObject evalObj : queryMonitorObjs(activityId)) {
            // Objects on other workflow versions are skipped after the full monitor list is
            // loaded.
            if (DynamicObjectRefUtils.toId(evalObj.get("formulateflow")) != flowVid) {
                continue;
            }
            DynamicObject current = currentNode(DynamicObjectRefUtils.toId(evalObj.get("formulateflowins")));
            long defNodeId = current == null ? 0L : DynamicObjectRefUtils.toId(current.get("flownodedef"));
            if (current != null && defNodeId == 0L) {
                // Fallback: a run node at index 2 with no definition node is grouped under the
                // definition node whose entryseq is 2.
                defNodeId = defNodeBySeq.getOrDefault(current.getInt("index"), 0L);
            }
            // Objects with no current node, or whose definition node cannot be resolved, are left
            // out of every group.
            if (defNodeId != 0L) {
                byNode.computeIfAbsent(defNodeId, k -> new ArrayList<>()).add(evalObj);
            }
        }
        return byNode;
    }

    /**
     * 制定中的评估对象中，其实例有“等待中”任务的
     */
    public List<Long> getWaittingSendByActivityId(Long activityId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject evalObj : queryFormulatingObjs(activityId)) {
            long procId = DynamicObjectRefUtils.toId(evalObj.get("formulateflowins"));
            // One existence query runs per formulating object; objects without an instance are
            // never queried.
            if (procId != 0L && taskHelper.isExists(new QFilter[]{new QFilter("flowruproc", "=", procId),
                    new QFilter("taskstatus", "=", TASK_WAITING)})) {
                ids.add(evalObj.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 流程实例的制定人：实例id -> 各节点（按序号）的处理人，如“自评：张三（E001）；上级评：李四（E002）”；
     * 协办和已失效的任务不算，没有处理人的节点不列
     */
    public Map<Long, String> getFlowInfo(List<Long> flowInsIds) {
        Map<Long, String> flowInfo = new HashMap<>(16);
        for (Long procId : flowInsIds) {
            // Null and zero ids are skipped. Every other id gets an entry, which is an empty
            // string when no node has a handler.
            if (procId == null || procId == 0L) {
                continue;
            }
            List<String> parts = new ArrayList<>();
            for (DynamicObject node : queryNodes(procId)) {
                List<String> handlers = new ArrayList<>();
                for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id")),
                        new QFilter("taskstatus", "!=", TASK_EXPIRED)})) {
                    // Co-handler tasks are left out, so a node whose only live tasks are co-tasks
                    // is not listed.
                    if (!"1".equals(task.getString("iscotask"))) {
                        handlers.add(userText(task.get("handler")));
                    }
                }
                if (!handlers.isEmpty()) {
                    parts.add(node.getString("name") + "：" + String.join("、", handlers));
                }
            }
            flowInfo.put(procId, String.join("；", parts));
        }
        return flowInfo;
    }

    /**
     * 评估对象在某节点（1 指标制定：formulateflowins；其它：evalflowins）的流程实例当前进展：
     * 对象id -> {"duration": 当前节点已进行天数如“3d”, "currenthandler": 当前节点未完成主任务的处理人}；没有当前节点的不在结果中
     */
    public Map<Long, Map<String, String>> queryEvaluatingCurNodeByObjIds(List<Long> evalObjIds, Long nodeId) {
        // Node 1 reads the formulation instance; any other node, including a null one, reads the
        // evaluation instance.
        String insField = Long.valueOf(FORMULATE_NODE).equals(nodeId) ? "formulateflowins" : "evalflowins";
        Map<Long, Map<String, String>> result = new HashMap<>(16);
        for (DynamicObject evalObj : queryEvalObjById(evalObjIds).values()) {
            DynamicObject current = currentNode(DynamicObjectRefUtils.toId(evalObj.get(insField)));
            if (current == null) {
                continue;
            }
            Map<String, String> info = new HashMap<>(4);
            Date start = current.getDate("starttime");
            // Counts whole elapsed days, rounded down. A node started 3.5 days ago gives "3d", and
            // a missing start time gives "0d".
            long days = start == null ? 0L : TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - start.getTime());
            info.put("duration", days + "d");
            // The current node's name is also returned, under the "currentnode" key.
            info.put("currentnode", current.getString("name"));
            List<String> handlers = new ArrayList<>();
            for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowrunode", "=", current.getLong("id"))})) {
                if (!"1".equals(task.getString("iscotask"))
                        && (TASK_OPEN.contains(task.getString("taskstatus")) || TASK_WAITING.equals(task.getString("taskstatus")))) {
                    // Reached for a main task that is pending, in progress or waiting; with none,
                    // currenthandler is an empty string.
                    handlers.add(userText(task.get("handler")));
                }
            }
            info.put("currenthandler", String.join("，", handlers));
            result.put(evalObj.getLong("id"), info);
        }
        return result;
    }

    /**
     * 任务的协办人：主任务id -> 其未失效协办任务（iscotask "1"，maintask 为主任务）的处理人，如“张三（E001），李四”
     */
    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        Map<Long, List<String>> names = new LinkedHashMap<>(16);
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("maintask", "in", taskIds),
                new QFilter("iscotask", "=", "1"), new QFilter("taskstatus", "!=", TASK_EXPIRED)})) {
            // Names are grouped by main task id; a main task with no live co-task has no entry.
            names.computeIfAbsent(DynamicObjectRefUtils.toId(task.get("maintask")), k -> new ArrayList<>()).add(userText(task.get("handler")));
        }
        Map<Long, String> cooperators = new HashMap<>(16);
        names.forEach((taskId, list) -> cooperators.put(taskId, String.join("，", list)));
        return cooperators;
    }

    /**
     * 角色的制定人：角色id -> 其未失效主任务的处理人，如“张三（E001），李四（E002）”
     */
    public Map<Long, String> queryEvaluator(List<Long> roleIds) {
        Map<Long, List<String>> names = new LinkedHashMap<>(16);
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowrurole", "in", roleIds),
                new QFilter("taskstatus", "!=", TASK_EXPIRED)})) {
            if (!"1".equals(task.getString("iscotask"))) {
                // Only main tasks count. A role with no live main task is absent, so callers read
                // it with a default.
                names.computeIfAbsent(DynamicObjectRefUtils.toId(task.get("flowrurole")), k -> new ArrayList<>())
                        .add(userText(task.get("handler")));
            }
        }
        Map<Long, String> evaluators = new HashMap<>(16);
        names.forEach((roleId, list) -> evaluators.put(roleId, String.join("，", list)));
        return evaluators;
    }

    /**
     * 考核活动中待制定、用该制定流程的评估对象，其流程实例中该序号节点的角色id
     */
    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object nodeIndex, long flowVid) {
        List<Long> procIds = new ArrayList<>();
        for (DynamicObject evalObj : queryToBeFormulateObjs(activityId)) {
            long procId = DynamicObjectRefUtils.toId(evalObj.get("formulateflowins"));
            // Objects on another workflow version, or without an instance, are dropped before
            // nodes are queried.
            if (DynamicObjectRefUtils.toId(evalObj.get("formulateflow")) == flowVid && procId != 0L) {
                procIds.add(procId);
            }
        }
        List<Long> nodeIds = new ArrayList<>();
        // Nodes are matched by their index within the instance, so nodeIndex is a position such as
        // 2, not a node id.
        for (DynamicObject node : nodeHelper.query(new QFilter[]{new QFilter("flowruproc", "in", procIds), new QFilter("index", "=", nodeIndex)})) {
            nodeIds.add(node.getLong("id"));
        }
        List<Long> roleIds = new ArrayList<>();
        // The result is flat, one id per role of each matched node, and does not say which object
        // a role belongs to.
        for (DynamicObject role : new HRBaseServiceHelper("pbs_flowrurole").query(new QFilter[]{new QFilter("flowrunode", "in", nodeIds)})) {
            roleIds.add(role.getLong("id"));
        }
        return roleIds;
    }

    /**
     * 待制定评估对象的制定人：每个有制定流程实例的对象、其实例每个节点（按序号）的每个角色一行；
     * 手动设置为角色的 issethandler（“是”/“否”），岗位、挂靠行政组织、所属公司取自绩效档案
     */
    public List<FormulatorRoleListDataBO> getFormulatorRoleListData(Long activityId) {
        List<FormulatorRoleListDataBO> rows = new ArrayList<>();
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowrurole");
        for (DynamicObject evalObj : queryToBeFormulateObjs(activityId)) {
            long procId = DynamicObjectRefUtils.toId(evalObj.get("formulateflowins"));
            DynamicObject flow = new HRBaseServiceHelper("pbs_workflow").queryOne(DynamicObjectRefUtils.toId(evalObj.get("formulateflow")));
            // Objects without an instance, or whose workflow version cannot be loaded, produce no
            // rows.
            if (procId == 0L || flow == null) {
                continue;
            }
            // The performance file may be missing; text then gives empty strings for its fields.
            DynamicObject perfFile = new HRBaseServiceHelper("pmd_perffile").queryOne(DynamicObjectRefUtils.toId(evalObj.get("perffile")));
            for (DynamicObject node : queryNodes(procId)) {
                DynamicObject[] roles = roleHelper.query(new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))});
                // Handlers are looked up once per node for all of its roles; a role without
                // handlers gets an empty string.
                Map<Long, String> handlers = queryEvaluator(Arrays.stream(roles).map(role -> role.getLong("id")).toList());
                for (DynamicObject role : roles) {
                    // Rows follow the object query order, then node index, then role query order.
                    // Values are passed in this order: file number, person name and number,
                    // workflow name, node name, handlers, the 是/否 text, role name, job,
                    // organization and company.
                    rows.add(new FormulatorRoleListDataBO(text(perfFile, "billno"), evalObj.getString("person.name"),
                            evalObj.getString("person.number"), flow.getString("name"), node.getString("name"),
                            handlers.getOrDefault(role.getLong("id"), ""),
                            role.getBoolean("issethandler") ? ResManager.loadKDString("是", "TargetFormulateDomainService_3", "opmc-epa-business")
                                    : ResManager.loadKDString("否", "TargetFormulateDomainService_4", "opmc-epa-business"),
                            role.getString("rolename"), text(perfFile, "job.name"), text(perfFile, "affiliateadminorg.name"),
                            text(perfFile, "company.name")));
                }
            }
        }
        return rows;
    }

    private static String text(DynamicObject row, String field) {
        // Gives "" for a missing row or a null value, so the row constructor gets no null from
        // these fields.
        return row == null || row.getString(field) == null ? "" : row.getString(field);
    }

    /**
     * 退回制定前校验所选任务：评估对象须在“制定中”，任务须待处理或处理中，且不在第一个节点；每个不行的任务一条提示
     */
    public List<String> validateTaskOfReturnFormulate(List<Object> taskIds) {
        List<String> messages = new ArrayList<>();
        // Ids with no task row produce no message. Each task yields at most one message, from the
        // first check it fails in the order below.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            DynamicObject proc = new HRBaseServiceHelper("pbs_flowruproc").queryOne(DynamicObjectRefUtils.toId(task.get("flowruproc")));
            // A task whose instance or object cannot be loaded fails the first check, with an
            // empty person text.
            DynamicObject evalObj = proc == null ? null : evalObjHelper.queryOne(DynamicObjectRefUtils.toId(proc.get("actevalobj")));
            String person = evalObj == null ? "" : evalObj.getString("person.name") + " " + evalObj.getString("person.number");
            DynamicObject node = nodeHelper.queryOne(DynamicObjectRefUtils.toId(task.get("flowrunode")));
            if (evalObj == null || DynamicObjectRefUtils.toId(evalObj.get("assessnode")) != FORMULATE_NODE
                    || !FORMULATING.equals(evalObj.getString("nodestatus"))) {
                messages.add(ResManager.loadKDString("{0}：制定对象当前活动状态已不在“制定中”，不能退回制定。",
                        "TargetFormulateDomainService_0", "opmc-epa-business", person));
            } else if (!TASK_OPEN.contains(task.getString("taskstatus"))) {
                messages.add(ResManager.loadKDString("{0}：{1}的制定任务不是待处理或处理中，不能退回制定。",
                        "TargetFormulateDomainService_1", "opmc-epa-business", person, userText(task.get("handler"))));
            } else if (node == null || node.getInt("index") <= 1) {
                // Also reached when the run node is missing, which counts as the first node.
                messages.add(ResManager.loadKDString("{0}：{1}的制定任务在第一个节点，不能退回制定。",
                        "TargetFormulateDomainService_2", "opmc-epa-business", person, userText(task.get("handler"))));
            }
        }
        return messages;
    }

    /**
     * 退回到之前的节点或制定人后：评估对象回到“制定中”，其“已制定”的活动记录删除
     */
    public void dealWithAfterBaskFormulate(List<Long> evalObjIds) {
        // Returns before any query when there is nothing to reset.
        if (evalObjIds.isEmpty()) {
            return;
        }
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            // Sets the status to in progress and the node status back to formulating; the
            // assessment node field is left as it is.
            evalObj.set("assessstaus", HAVE_IN_HAND);
            evalObj.set("nodestatus", FORMULATING);
            evalObjHelper.saveOne(evalObj);
        }
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");
        // Only formulation-node records marked formulated are deleted. This removes these objects
        // from queryFormulatedObjIdByActivityId.
        for (DynamicObject record : recordHelper.query(new QFilter[]{new QFilter("actevalobj", "in", evalObjIds),
                new QFilter("assessnode", "=", FORMULATE_NODE), new QFilter("nodestatus", "=", FORMULATED)})) {
            recordHelper.deleteOne(record.getLong("id"));
        }
    }

    /**
     * 考核活动中已完成指标制定的评估对象：有“已制定”的活动记录、且没有重置回待制定的
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        Set<Long> recorded = new LinkedHashSet<>();
        for (DynamicObject record : new HRBaseServiceHelper("epa_actobjrecord").query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", FORMULATE_NODE), new QFilter("nodestatus", "=", FORMULATED)})) {
            // The set collapses several records of one object into one id and keeps first-seen
            // order.
            recorded.add(DynamicObjectRefUtils.toId(record.get("actevalobj")));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject evalObj : queryEvalObjById(new ArrayList<>(recorded)).values()) {
            // Objects reset to joined are excluded. With records for A and B and B now at "10",
            // the result is [A]. Objects whose row no longer exists are also absent.
            if (!JOINED.equals(evalObj.getString("assessstaus"))) {
                ids.add(evalObj.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 记一条评估对象在指标制定节点的活动记录（epa_actobjrecord）
     */
    public void addFormulateRecord(DynamicObject evalObj, int nodeIndex, String nodeStatus, Date start, Date end) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        // The object and activity are stored as id-only references built by ref, and the node
        // index is stored as text.
        record.set("actevalobj", ref("epa_actevalobj", evalObj.getLong("id")));
        record.set("activity", ref("epa_activity", DynamicObjectRefUtils.toId(evalObj.get("activity"))));
        record.set("assessnode", FORMULATE_NODE);
        record.set("nodeindex", String.valueOf(nodeIndex));
        record.set("nodestatus", nodeStatus);
        record.set("createtime", start);
        record.set("endTime", end);
        recordHelper.saveOne(record);
    }

    /**
     * 评估对象进入指标制定节点的某状态（制定中/已制定）
     */
    public void moveToFormulateNode(DynamicObject evalObj, int nodeIndex, String nodeStatus) {
        evalObj.set("assessstaus", HAVE_IN_HAND);
        // Unlike addFormulateRecord, the node is set as a pbs_assessnode reference, and the object
        // is saved immediately.
        evalObj.set("assessnode", ref("pbs_assessnode", FORMULATE_NODE));
        evalObj.set("nodeindex", nodeIndex);
        evalObj.set("nodestatus", nodeStatus);
        evalObjHelper.saveOne(evalObj);
    }

    /**
     * 实例的节点，按序号
     */
    private DynamicObject[] queryNodes(long procId) {
        DynamicObject[] nodes = nodeHelper.query(new QFilter[]{new QFilter("flowruproc", "=", procId)});
        // Sorted in memory by index, ascending, so callers see nodes in index order.
        Arrays.sort(nodes, Comparator.comparingInt(node -> node.getInt("index")));
        return nodes;
    }

    /**
     * 实例当前节点；没有实例或未启动时为null
     */
    private DynamicObject currentNode(long procId) {
        // Returns null without querying when there is no instance. It also returns null when the
        // instance row is missing or has no current node.
        DynamicObject proc = procId == 0L ? null : new HRBaseServiceHelper("pbs_flowruproc").queryOne(procId);
        long nodeId = proc == null ? 0L : DynamicObjectRefUtils.toId(proc.get("currentnode"));
        return nodeId == 0L ? null : nodeHelper.queryOne(nodeId);
    }

    /**
     * 用户显示为“姓名（工号）”，没有工号时只有姓名；字段可存用户行或其id
     */
    private static String userText(Object handler) {
        // A handler already held as a row with a name is used directly. An id, or a row without a
        // name, is loaded from bos_user by id.
        DynamicObject user = handler instanceof DynamicObject d && d.getString("name") != null ? d
                : new HRBaseServiceHelper("bos_user").queryOne(DynamicObjectRefUtils.toId(handler));
        if (user == null) {
            return "";
        }
        String number = user.getString("number");
        // A user with name N and number E001 gives "N（E001）". A null or empty number gives the
        // name alone, and an unknown user gives "".
        return number == null || number.isEmpty() ? user.getString("name") : user.getString("name") + "（" + number + "）";
    }

    /**
     * 基础资料字段存的引用（只带主键）
     */
    public static DynamicObject ref(String entity, long id) {
        // Only id is set; both domain services use this when assigning reference fields.
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
