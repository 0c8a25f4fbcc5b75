/*
 * Serves the activity management pages with queries and actions on evaluation objects
 * (epa_actevalobj), interview objects and flow runtime records. It inserts hand-entered results as
 * evaluation objects, counts objects by status, resolves flow nodes, roles, handlers and tasks,
 * checks platform user accounts and urges open tasks. Many methods only forward to
 * TargetFormulateDomainService (FORMULATE), EvalManageDomainService (EVAL) or other domain
 * services. The singleton holds one epa_actevalobj helper and the two domain-service references.
 * Interview lookups share startedInterObjs, and role lookups share openRoleTasks.
 */
package kd.opmc.epa.business.application.service.activitymanage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.assignindicator.service.AssignIndicatorDomainService;
import kd.opmc.epa.business.domain.evalmanage.service.EvalManageDomainService;
import kd.opmc.epa.business.domain.evaluating.service.IndScoreImportDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumResultDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 考核活动评估对象管理应用服务
 */
public class ActEvalObjManageApplicationService {

    private static final ActEvalObjManageApplicationService INSTANCE = new ActEvalObjManageApplicationService();

    /**
     * Shared helper for epa_actevalobj, used by the evaluation-object reads and writes in this
     * class.
     */
    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private ActEvalObjManageApplicationService() {
    }

    public static ActEvalObjManageApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动的评估对象
     */
    public DynamicObject[] queryEvaObjByActivityId(Long activityId) {
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 录入评估结果的评估对象加入考核活动：每行一个评估对象，带录入的得分（scorefield）与等级（levelfield，汇总等级项的主键），
     * 如不参与评估的对象一样直接评估结束：得分与等级（记等级项的序号）为评估结果与最终结果，评估完成方式为手工录入结果，
     * 并记一条“评估结束”的活动记录；绩效评估为流程安排的最后一个节点时对象考核完成
     *
     * @param view     录入页面
     * @param activity 考核活动
     * @param rows     录入行：perffile、group、scorefield、levelfield
     */
    public void saveAssessObjectWithInput(IFormView view, DynamicObject activity, DynamicObjectCollection rows) {
        // The result supplies the score system and summary performance level ids, under the keys
        // scoreSystem and sumPerfLevel.
        Map<String, Long> scoreAndLevel = EvalObjUtils.reqFormScoreAndLevel(activity);
        // Maps each level item key to its seq, so entered level keys can be stored as seqs.
        Map<String, String> levelSeqs = levelSeqByPk(scoreAndLevel.get("sumPerfLevel"));
        DynamicObjectCollection timePlan = activity.getDynamicObjectCollection("timeplanentry");
        // Finds the time-plan row for the evaluation node; if several match, the last one wins,
        // and 0 remains when none does.
        int nodeIndex = 0;
        for (DynamicObject row : timePlan) {
            if (DynamicObjectRefUtils.toId(row.get("activity")) == AssessNodeStatusEnum.EVALUATED.getNodeId()) {
                nodeIndex = row.getInt("seq");
            }
        }
        // The evaluation is the final node when its seq equals the row count: with 4 rows and
        // evaluation at seq 4 the objects finish, while at seq 3 they stay in progress at the
        // evaluation node. An empty plan gives 0 == 0 and also counts as last.
        boolean isLastNode = nodeIndex == timePlan.size();
        Date now = new Date();
        // The current user is stamped as modifier on each object and passed to each activity
        // record.
        long userId = RequestContext.get().getCurrUserId();
        // Ids for all rows are generated in one batch, so ids[i] pairs with rows.get(i).
        long[] ids = ORM.create().genLongIds("epa_actevalobj", rows.size());
        List<DynamicObject> evalObjs = new ArrayList<>(rows.size());
        DynamicObjectCollection records = new DynamicObjectCollection();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            DynamicObject evalObj = evalObjHelper.generateEmptyDynamicObject();
            DynamicObject perfFile = row.getDynamicObject("perffile");
            Object score = row.get("scorefield");
            // levelfield holds the level item key as text; it becomes that item's seq, or null
            // when the key is not in the summary level.
            String level = levelSeqs.get(row.getString("levelfield"));
            evalObj.set("id", ids[i]);
            evalObj.set("activity", activity);
            evalObj.set("perffile", perfFile);
            evalObj.set("person", perfFile == null ? null : perfFile.get("person"));
            evalObj.set("assgroup", row.get("group"));
            evalObj.set("ose", score);
            evalObj.set("ole", level);
            // The same score and level fill both the evaluation result and the final result
            // columns, and the final score is marked as sourced from the evaluation score.
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
            evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());
            evalObj.set("fsopscoresystem", scoreAndLevel.get("scoreSystem"));
            evalObj.set("floplevel", scoreAndLevel.get("sumPerfLevel"));
            evalObj.set("isinput", Boolean.TRUE);
            evalObj.set("evalfinishtype", EvalfinishtypeEnum.HANDWORK_INPUT.getType());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", AssessNodeStatusEnum.EVALUATED.getNodeId());
            evalObj.set("nodeindex", nodeIndex);
            evalObj.set("nodestatus", AssessNodeStatusEnum.EVALUATED.getStatus());
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", now);
            // The record is built before the final-node branch clears the node fields, so it keeps
            // the evaluation node index.
            records.add(EvalObjUtils.addActivityRecord(nodeIndex, evalObj, now, userId));
            if (isLastNode) {
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("nodestatus", null);
                evalObj.set("completetime", now);
            } else {
                // When the object stays at the node, the node field is resolved against
                // pbs_assessnode before saving.
                DynamicObjectRefUtils.resolve(evalObj, "assessnode", "pbs_assessnode");
            }
            evalObjs.add(evalObj);
        }
        // Evaluation objects are saved before their activity records.
        evalObjHelper.save(evalObjs.toArray(new DynamicObject[0]));
        EvalObjUtils.saveRecordEntityColl(records);
    }

    /**
     * 汇总等级的等级项：主键（文本） -> 序号
     */
    private static Map<String, String> levelSeqByPk(Long perfLevelId) {
        Map<String, String> seqs = new HashMap<>(16);
        DynamicObject perfLevel = perfLevelId == null ? null : new HRBaseServiceHelper("hbss_perflevel").loadSingle(perfLevelId);
        if (perfLevel != null) {
            for (DynamicObject entry : perfLevel.getDynamicObjectCollection("entryentity")) {
                // Keys are the pk as text so they match the string read from levelfield; a null or
                // missing level yields an empty map, and every entered level then becomes null.
                seqs.put(String.valueOf(entry.getPkValue()), entry.getString("seq"));
            }
        }
        return seqs;
    }

    /**
     * 流程运行节点的节点类型：运行节点id -> 节点类型id
     */
    public Map<Long, Long> queryNodeDefById(Set<Long> flowRuNodeIds) {
        // Run nodes that are not found are simply absent from the map; repeated ids collapse to
        // one key.
        Map<Long, Long> nodeTypeMap = new HashMap<>(16);
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowrunode")
                .query(new QFilter[]{new QFilter("id", "in", new ArrayList<>(flowRuNodeIds))});
        for (DynamicObject node : nodes) {
            nodeTypeMap.put(node.getLong("id"), node.getLong("nodetype"));
        }
        return nodeTypeMap;
    }

    /**
     * 考核活动的评估对象按考核状态（assessstaus：10已加入、20进行中、30已完成）统计；每个活动都有统计，没有评估对象时为0
     */
    public Map<Long, ActObjStatBo> countActObjStatusByActivityIds(List<Long> activityIds) {
        Map<Long, ActObjStatBo> stats = new HashMap<>(16);
        // One query loads the objects of all the activities; each activity then scans that whole
        // array, so the cost grows with activities times objects.
        DynamicObject[] evalObjs = evalObjHelper.query("id,activity,assessstaus",
                new QFilter[]{new QFilter("activity", "in", activityIds)});
        for (Long activityId : activityIds) {
            int all = 0;
            int[] counts = new int[3];
            for (DynamicObject evalObj : evalObjs) {
                if (DynamicObjectRefUtils.toId(evalObj.get("activity")) != activityId) {
                    continue;
                }
                all++;
                // Example: an activity with objects in statuses 10, 30 and 40 gets all 3, joined
                // 1, in progress 0, completed 1; unknown statuses count only toward the total.
                int index = List.of("10", "20", "30").indexOf(evalObj.getString("assessstaus"));
                if (index >= 0) {
                    counts[index]++;
                }
            }
            // Every requested activity gets an entry, with zeros when it has no objects.
            stats.put(activityId, new ActObjStatBo(all, counts[0], counts[1], counts[2]));
        }
        return stats;
    }

    /**
     * 考核活动是否有评估对象
     */
    public boolean isExitActivityObjByActivity(Long activityId) {
        return evalObjHelper.isExists(new QFilter[]{new QFilter("activity", "=", activityId)});
    }

    /**
     * 考核活动中该考核组是否有评估对象用着该评估流程版本（evalflow）
     */
    public boolean queryAssFlowExistsByActivityId(Long activityId, long assGroupId, long flowVid) {
        return evalObjHelper.isExists(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assgroup", "=", assGroupId), new QFilter("evalflow", "=", flowVid)});
    }

    /**
     * These static fields are initialized after INSTANCE, which is harmless because the private
     * constructor reads neither.
     */
    private static final TargetFormulateDomainService FORMULATE = TargetFormulateDomainService.getInstance();

    private static final EvalManageDomainService EVAL = EvalManageDomainService.getInstance();

    /**
     * 面谈对象状态：待面谈、已终止以外的对象已启动面谈流程
     */
    private static final String[] NOT_STARTED_INTER_STATUS = {"10", "50"};

    /**
     * 流程任务状态：已失效
     */
    private static final String TASK_EXPIRED = "60";

    /**
     * 流程任务状态：可催办（待处理、处理中）
     */
    private static final String[] TASK_OPEN = {"20", "30"};

    /**
     * 面谈活动已启动流程的面谈对象数，按面谈流程分组
     */
    public Map<Object, Long> queryInterViewMonitorFlowsMap(Long interActId) {
        // LinkedHashMap keeps flows in first-seen order, and each started object adds 1: three
        // objects on flow A and one on flow B give A=3, B=1.
        Map<Object, Long> flows = new LinkedHashMap<>(16);
        for (DynamicObject obj : startedInterObjs(interActId, null)) {
            flows.merge(obj.getLong("interflow.id"), 1L, Long::sum);
        }
        return flows;
    }

    /**
     * Selects the interview objects of the activity whose status is outside
     * NOT_STARTED_INTER_STATUS; a non-null flowVid narrows them to that interview flow.
     */
    private DynamicObject[] startedInterObjs(Long interActId, Long flowVid) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("interact", "=", interActId));
        filters.add(new QFilter("interstatus", "not in", NOT_STARTED_INTER_STATUS));
        if (flowVid != null) {
            filters.add(new QFilter("interflow", "=", flowVid));
        }
        return new HRBaseServiceHelper("epa_interobj").query(filters.toArray(new QFilter[0]));
    }

    /**
     * 流程（pbs_workflow）
     */
    public DynamicObject[] queryFlowByPkValue(Set<Object> flowIds) {
        return new HRBaseServiceHelper("pbs_workflow").query(new QFilter[]{new QFilter("id", "in", flowIds)});
    }

    /**
     * 流程定义，nodeentry为其节点（按nodeseq）
     */
    public DynamicObject queryFlowProcPkValue(Long flowProcId) {
        DynamicObject proc = new HRBaseServiceHelper("pbs_flowdefproc").queryOne(flowProcId);
        if (proc == null) {
            return null;
        }
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowdefnode").query(new QFilter[]{new QFilter("defproc", "=", flowProcId)});
        // Nodes are sorted by nodeseq before being appended to the loaded definition's nodeentry;
        // only the returned object changes, nothing is saved.
        Arrays.sort(nodes, Comparator.comparingInt(node -> node.getInt("nodeseq")));
        proc.getDynamicObjectCollection("nodeentry").addAll(Arrays.asList(nodes));
        return proc;
    }

    /**
     * 面谈活动在该流程上已启动的面谈对象，按当前所在的流程定义节点分组
     */
    public Map<Long, List<DynamicObject>> queryFormulateEvaObjByFlow(long flowVid, Long interActId) {
        // 考核活动的目标制定监控对象（面谈活动时为空）
        Map<Long, List<DynamicObject>> byNode = new HashMap<>(FORMULATE.queryFormulateEvaObjByFlow(flowVid, interActId));
        // The domain result was copied into a new HashMap so interview objects can be added
        // without touching the domain's map; a missing flow, or one with no entries, returns just
        // that copy.
        DynamicObject flow = new HRBaseServiceHelper("pbs_workflow").queryOne(flowVid);
        if (flow == null || flow.getDynamicObjectCollection("entryentity").isEmpty()) {
            return byNode;
        }
        // Only the first entry's flow definition is used; it may be a data row or a bare id, and
        // procId is the key either way.
        Object proc = flow.getDynamicObjectCollection("entryentity").get(0).get("flowdefproc");
        Object procId = proc instanceof DynamicObject procObj ? procObj.getPkValue() : proc;
        Map<Integer, Long> nodeBySeq = new HashMap<>(16);
        // Definition nodes are keyed by entryseq so the run process's current node index can be
        // looked up; duplicate seqs keep the last node read.
        for (DynamicObject node : new HRBaseServiceHelper("pbs_flowdefnode").query(new QFilter[]{new QFilter("defproc", "=", procId)})) {
            nodeBySeq.put(node.getInt("entryseq"), node.getLong("id"));
        }
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        for (DynamicObject obj : startedInterObjs(interActId, flowVid)) {
            // One run-process query per object; objects with no run process, or whose current
            // index matches no definition node, are left out.
            DynamicObject runProc = procHelper.queryOne(obj.getLong("interflowins.id"));
            Long nodeId = runProc == null ? null : nodeBySeq.get(runProc.getInt("currentnode.index"));
            if (nodeId != null) {
                byNode.computeIfAbsent(nodeId, k -> new ArrayList<>()).add(obj);
            }
        }
        return byNode;
    }

    /**
     * 流程任务
     */
    public DynamicObject[] queryTaskById(List<Object> taskIds) {
        return new HRBaseServiceHelper("pbs_flowrutask").query(new QFilter[]{new QFilter("id", "in", taskIds)});
    }

    /**
     * 每个用户一个结果：平台账号不存在或已禁用时为"-1"及提示，否则为"1"
     */
    public List<FlowCommonResultBo> verifyUserIsValid(List<Long> userIds) {
        // Results line up one-to-one with userIds; the message names the user when found, and
        // otherwise shows the id.
        List<FlowCommonResultBo> results = new ArrayList<>(userIds.size());
        HRBaseServiceHelper userHelper = new HRBaseServiceHelper("bos_user");
        for (Long userId : userIds) {
            DynamicObject user = userHelper.queryOne(userId);
            if (!isEnabledUser(user)) {
                results.add(new FlowCommonResultBo("-1", ResManager.loadKDString("处理人{0}的平台账号不存在或已禁用，请重新选择。",
                        "ActEvalObjManageApplicationService_0", "opmc-epa-business", user == null ? userId : user.getString("name"))));
            } else {
                results.add(new FlowCommonResultBo("1", ""));
            }
        }
        return results;
    }

    private static boolean isEnabledUser(DynamicObject user) {
        // A user counts as usable only when present, enable is "1" and isforbidden is false.
        return user != null && "1".equals(user.getString("enable")) && !user.getBoolean("isforbidden");
    }

    /**
     * 任职经历的人员的平台用户，按给定顺序；没有账号的人员跳过
     */
    public List<Long> getUserIdsByDepempIds(List<Long> depempIds) {
        List<Long> personIds = new ArrayList<>(depempIds.size());
        HRBaseServiceHelper depempHelper = new HRBaseServiceHelper("hrpi_depemp");
        for (Long depempId : depempIds) {
            DynamicObject depemp = depempHelper.queryOne(depempId);
            if (depemp != null) {
                personIds.add(depemp.getLong("person.id"));
            }
        }
        Map<Long, Long> users = FlowDefProcApplicationService.getInstance().getUserIdsByPersonIds(personIds);
        // Keeps the depemp order, including duplicates, and drops persons with no user. Example:
        // d1, d2 (not found), d3 (person without a user) gives only d1's user.
        return personIds.stream().filter(users::containsKey).map(users::get).collect(Collectors.toList());
    }

    /**
     * 流程角色未失效任务的处理人（平台用户）
     */
    public List<DynamicObject> getEvaluatoies(Long flowRuRoleId) {
        // Tasks are deduplicated by handler id, keeping first-seen order.
        Map<Long, DynamicObject> users = new LinkedHashMap<>(16);
        for (DynamicObject task : openRoleTasks(List.of(flowRuRoleId))) {
            users.putIfAbsent(task.getLong("handler.id"), task.getDynamicObject("handler"));
        }
        return new ArrayList<>(users.values());
    }

    private DynamicObject[] openRoleTasks(List<Long> flowRuRoleIds) {
        // Every task of these roles counts unless its status equals TASK_EXPIRED.
        return new HRBaseServiceHelper("pbs_flowrutask").query(new QFilter[]{new QFilter("flowrurole", "in", flowRuRoleIds),
                new QFilter("taskstatus", "!=", TASK_EXPIRED)});
    }

    /**
     * 催办面谈对象流程实例中待处理的任务：处理人账号可用的任务催办次数加一，否则记为失败
     */
    public PushResultBo pushByInterObjIds(List<Long> interObjIds, Long interActId) {
        HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");
        long taskCount = 0;
        long successCount = 0;
        List<String> failMessages = new ArrayList<>();
        // Only objects of interActId are read; unknown ids and objects of other activities still
        // count toward the total that PushResultBo receives.
        for (DynamicObject obj : new HRBaseServiceHelper("epa_interobj").query(new QFilter[]{new QFilter("id", "in", interObjIds),
                new QFilter("interact", "=", interActId)})) {
            // Open tasks are those of the object's flow instance whose status is in TASK_OPEN.
            for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowruproc", "=", obj.getLong("interflowins.id")),
                    new QFilter("taskstatus", "in", TASK_OPEN)})) {
                taskCount++;
                DynamicObject handler = task.getDynamicObject("handler");
                // The handler's account is reloaded from bos_user for each task; a task with no
                // handler counts as a failure.
                if (isEnabledUser(handler == null ? null : new HRBaseServiceHelper("bos_user").queryOne(handler.getPkValue()))) {
                    task.set("urgecount", task.getInt("urgecount") + 1);
                    task.set("urgetime", new Date());
                    // Each urged task is saved on its own, with urgecount raised by one and the
                    // urge time stamped.
                    taskHelper.saveOne(task);
                    successCount++;
                } else {
                    failMessages.add(ResManager.loadKDString("{0}：处理人{1}的平台账号已禁用，催办失败。", "ActEvalObjManageApplicationService_1",
                            "opmc-epa-business", obj.getString("perffile.name"), handler == null ? "" : handler.getString("name")));
                }
            }
        }
        // The object total is the input size; failures are joined with newlines into one message.
        return new PushResultBo(interObjIds.size(), taskCount, successCount, failMessages.size(), String.join("\n", failMessages));
    }

    /**
     * 流程角色未失效任务的处理人：姓名 -> 角色，工号 -> 角色
     */
    public Map<String, Set<Long>> queryNameOrNumRoleSetMap(List<Long> flowRuRoleIds) {
        Map<String, Set<Long>> roles = new HashMap<>(16);
        for (DynamicObject task : openRoleTasks(flowRuRoleIds)) {
            DynamicObject handler = task.getDynamicObject("handler");
            if (handler == null) {
                continue;
            }
            long roleId = task.getLong("flowrurole.id");
            // Name and number keys share one map, so a name equal to another handler's number
            // merges their role sets; a handler with several roles collects every role id.
            roles.computeIfAbsent(handler.getString("name"), k -> new LinkedHashSet<>()).add(roleId);
            roles.computeIfAbsent(handler.getString("number"), k -> new LinkedHashSet<>()).add(roleId);
        }
        return roles;
    }

    /**
     * 考核活动流程安排中序号为nodeIndex的节点（pbs_assessnode），没有时为null
     */
    public Long getNodeIdByActIdAndIndex(Long activityId, Integer nodeIndex) {
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        // The activity is loaded before nodeIndex is checked; null is returned when either is
        // missing.
        if (activity == null || nodeIndex == null) {
            return null;
        }
        for (DynamicObject row : activity.getDynamicObjectCollection("timeplanentry")) {
            // Matches on row seq; the first row with that seq decides.
            if (row.getInt("seq") == nodeIndex) {
                return row.getLong("activity.id");
            }
        }
        return null;
    }

    /**
     * 考核活动中处于该节点该状态的评估对象；isComplete时加上已过该节点的
     */
    public DynamicObject[] getActObjIds(Long activityId, Integer nodeIndex, Long nodeId, String nodeStatus, boolean isComplete) {
        List<DynamicObject> result = new ArrayList<>(16);
        for (DynamicObject evalObj : queryEvaObjByActivityId(activityId)) {
            // nodeIndex and nodeId are unboxed, so both must be non-null, and a null nodeStatus
            // becomes the text "null". With nodeIndex 2 and isComplete set, the result is the
            // objects at index 2 on the matching node and status, plus every object at index 3 or
            // later whatever its status.
            int index = evalObj.getInt("nodeindex");
            boolean atNode = index == nodeIndex && evalObj.getLong("assessnode") == nodeId
                    && String.valueOf(nodeStatus).equals(evalObj.getString("nodestatus"));
            if (atNode || isComplete && index > nodeIndex) {
                result.add(evalObj);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    /**
     * 考核活动中这些评估对象改为该考核组
     */
    public void updateAssessObjGroup(Long activityId, long groupId, Object[] evalObjIds) {
        // The group is loaded once and set on every matching object; ids outside the activity are
        // not touched.
        DynamicObject group = new HRBaseServiceHelper("epa_assessgroup").loadSingle(groupId);
        DynamicObject[] evalObjs = evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("id", "in", evalObjIds)});
        for (DynamicObject evalObj : evalObjs) {
            evalObj.set("assgroup", group);
        }
        evalObjHelper.save(evalObjs);
    }

    public DynamicObject queryByPkValue(Long evalObjId) {
        return evalObjHelper.loadSingle(evalObjId);
    }

    public DynamicObject queryMpRuleByPkValue(Object ruleId) {
        return new HRBaseServiceHelper("epa_mprule").loadSingle(ruleId);
    }

    /**
     * 评估对象启用的汇总计算项
     */
    public DynamicObject[] queryMpResultByObjId(long evalObjId) {
        return new HRBaseServiceHelper("epa_mpcalcitem").query(new QFilter[]{new QFilter("evaobj", "=", evalObjId),
                new QFilter("isused", "=", Boolean.TRUE)});
    }

    public String mplopMapping(long perfWorkFlowId, long assessFormId, String mplop) {
        return PerfSumResultDomainService.getInstance().getMpLevelName(perfWorkFlowId, assessFormId, mplop);
    }

    public String getMappingResultByMplop(long perfLevelId, String lop) {
        return PerfSumResultDomainService.getInstance().getLevelName(perfLevelId, lop);
    }

    public PerfSumResultSetBo getScale(long activityId) {
        return PerfSumResultDomainService.getInstance().getPerfSumDataDealSetByActivityId(activityId, true);
    }

    public Map<Long, DynamicObject> queryEvalObjById(List<Long> ids) {
        return FORMULATE.queryEvalObjById(ids);
    }

    public Map<Long, String> getFlowInfo(List<Long> flowInsIds) {
        return FORMULATE.getFlowInfo(flowInsIds);
    }

    /**
     * 待启动评估的评估对象：仍在上一节点（序号 nodeIndex - 1）且处于该节点的最后状态
     */
    public DynamicObject[] queryToBeEvalObjs(Long activityId, Object nodeIndex) {
        // nodeIndex may be any object whose text is an integer: for example 3 gives lastIndex 2,
        // the node at seq 2, and that node's final status from AssessNodeStatusEnum.
        int lastIndex = Integer.parseInt(String.valueOf(nodeIndex)) - 1;
        Long lastNodeId = getNodeIdByActIdAndIndex(activityId, lastIndex);
        AssessNodeStatusEnum last = lastNodeId == null ? null : AssessNodeStatusEnum.getLastNodeStatus(lastNodeId);
        // No previous node, or no final status for it, gives an empty array; otherwise only the id
        // field is selected.
        return last == null ? new DynamicObject[0] : evalObjHelper.query("id", new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", lastNodeId), new QFilter("nodestatus", "=", last.getStatus()),
                new QFilter("nodeindex", "=", lastIndex)});
    }

    public DynamicObject[] queryToBeFormulateObjs(Long activityId) {
        return FORMULATE.queryToBeFormulateObjs(activityId);
    }

    public Map<Object, Long> queryTobeFormulateFlowsMap(Long activityId) {
        return FORMULATE.queryTobeFormulateFlowsMap(activityId);
    }

    public Map<Object, Long> queryFormulatingFlowsMap(Long activityId) {
        return FORMULATE.queryFormulatingFlowsMap(activityId);
    }

    public Map<Object, Long> queryFormulateMonitorFlowsMap(Long activityId) {
        return FORMULATE.queryFormulateMonitorFlowsMap(activityId);
    }

    public boolean isExistsFormulateMonitorEvaObjByActivityId(Long activityId) {
        return FORMULATE.isExistsFormulateMonitorEvaObjByActivityId(activityId);
    }

    /**
     * 等待下发（制定中或评估中，任务在等待中）的评估对象
     */
    public List<Long> getWaittingSendByActivityId(Long activityId) {
        // Formulation ids come first, then evaluation ids; duplicates are not removed.
        List<Long> ids = new ArrayList<>(FORMULATE.getWaittingSendByActivityId(activityId));
        ids.addAll(EVAL.getWaittingSendByActivityId(activityId));
        return ids;
    }

    public Map<Long, String> getTasksCooperator(List<Long> taskIds) {
        return FORMULATE.getTasksCooperator(taskIds);
    }

    public List<String> validateTaskOfReturnFormulate(List<Object> taskIds) {
        return FORMULATE.validateTaskOfReturnFormulate(taskIds);
    }

    public Map<Long, String> queryEvaluator(List<Long> roleIds) {
        return FORMULATE.queryEvaluator(roleIds);
    }

    public List<Long> queryFormulatorByListDefaultFilter(Long activityId, Object nodeIndex, long flowVid) {
        return FORMULATE.queryFormulatorByListDefaultFilter(activityId, nodeIndex, flowVid);
    }

    public void dealWithAfterBaskFormulate(List<Long> evalObjIds) {
        FORMULATE.dealWithAfterBaskFormulate(evalObjIds);
    }

    public List<FormulatorRoleListDataBO> getFormulatorRoleListData(Long activityId) {
        return FORMULATE.getFormulatorRoleListData(activityId);
    }

    /**
     * 任务的协办人：任务 -> 协办人
     */
    public Map<Long, List<Long>> getTaskCooperatorIds(List<Long> taskIds) {
        return AssignIndicatorDomainService.getInstance().getTaskCooperatorIds(taskIds);
    }

    /**
     * 评估对象已引入的考核指标成绩条数
     */
    public int queryIndicatorCount(List<Long> evalObjIds) {
        return IndScoreImportDomainService.getInstance().queryIndicatorCount(evalObjIds);
    }

    /**
     * 该编码的考核活动的评估表单
     */
    public DynamicObject queryAssessFormByActivityNumber(String number) {
        return IndScoreImportDomainService.getInstance().queryAssessFormByActivityNumber(number);
    }

    /**
     * 考核流程（含节点分录），不存在时为null
     */
    public DynamicObject queryFlowById(long perfWorkFlowId) {
        return PerfWorkFlowDomainService.getInstance().loadSingleWorkFlow(perfWorkFlowId);
    }

    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        return EVAL.getEvaluatingFlowsMap(activityId);
    }

    public PushResultBo pushByObjIds(List<Long> evalObjIds, Long activityId) {
        return EVAL.pushByObjIds(evalObjIds, activityId);
    }

    public DynamicObject[] queryByPkValues(Object[] evalObjIds) {
        return EVAL.queryByPkValues(evalObjIds);
    }

    public Map<Long, String> getObjFlowInfo(List<Long> evalObjIds) {
        return EVAL.getObjFlowInfo(evalObjIds);
    }

    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(long flowVid, Long activityId) {
        return EVAL.queryEvaObjByFlow(flowVid, activityId);
    }

    public Map<Long, String> queryEvalObjRoleInfo(List<Long> evalObjIds) {
        return EVAL.queryEvalObjRoleInfo(evalObjIds);
    }

    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        return EVAL.queryEvaluatedObj(activityId);
    }

    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return EVAL.queryTaskByIds(taskIds);
    }

    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        return EVAL.queryRoleByNodeDefId(nodeDefId);
    }

    public List<String> validateTaskOfReturnEval(List<Object> taskIds) {
        return EVAL.validateTaskOfReturnEval(taskIds);
    }

    public Map<Object, Long> getEvalObjMap(List<Long> flowRuRoleIds) {
        return EVAL.getEvalObjMap(flowRuRoleIds);
    }

    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> params) {
        return EVAL.addEvalPerson(params);
    }

    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> params) {
        return EVAL.addEvalPersonCross(params);
    }

    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperators, FlowCooperatorEnum operate) {
        return EVAL.setCooperator(cooperators, operate);
    }

    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return EVAL.loadTaskEntryDy(taskEntryIds);
    }

    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        return EVAL.loadTaskByEntryId(taskEntryIds);
    }

    public DynamicObject[] queryRelationById(List<Object> taskEntryIds) {
        return EVAL.queryRelationById(taskEntryIds);
    }

    public Map<Object, DynamicObject> getRoleMap(List<Long> flowRuRoleIds) {
        return EVAL.getRoleMap(flowRuRoleIds);
    }

    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicatorIds) {
        return EVAL.getIndicatorIdNameMap(indicatorIds);
    }

    public boolean checkCommonSort(Set<Long> flowRuRoleIds) {
        return EVAL.checkCommonSort(flowRuRoleIds);
    }

    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        return EVAL.queryIndicatorByObject(filters);
    }

    public Collection<DynamicObject> getIndicatorTask(Object[] taskEntryIds) {
        return EVAL.getIndicatorTask(taskEntryIds);
    }

    public Map<Long, DynamicObject> queryActObjByIndicatorId(Set<Long> indicatorIds) {
        return EVAL.queryActObjByIndicatorId(indicatorIds);
    }

    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> taskEntryIds) {
        return EVAL.queryTaskCrossInfo(taskEntryIds);
    }

    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodeIndex) {
        return EVAL.getEvalFlowsMap(activityId, nodeIndex);
    }

    public List<Long> queryByListDefaultFilter(Long activityId, Object nodeSeq, long flowVid, String lastNodeStatus, Long lastNodeId, int lastIndex) {
        return EVAL.queryByListDefaultFilter(activityId, nodeSeq, flowVid, lastNodeStatus, lastNodeId, lastIndex);
    }

    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
        return EVAL.getEvaluatorListData(activityId, nodeIndex);
    }

    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        return EVAL.getAcrossEvaluatorListData(activityId, nodeIndex);
    }

    public DynamicObject[] queryActObjByCrossId(Object[] crossIds) {
        return EVAL.queryActObjByCrossId(crossIds);
    }

    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        return EVAL.getIdsByIsSetted(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex, nodeDefId);
    }

    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] crossIds) {
        return EVAL.getEvaluatorMap(nodeDefId, crossIds);
    }

    public Map<String, Set<Long>> getAcrossIds(QFilter defaultFilter, Long nodeDefId) {
        return EVAL.getAcrossIds(defaultFilter, nodeDefId);
    }

    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeDefId, List<Long> indicatorIds) {
        return EVAL.getEvaluatiesByIndicatorId(nodeDefId, indicatorIds);
    }

    public DynamicObject[] getDefRoleByDefNodeId(Long nodeDefId) {
        return EVAL.getDefRoleByDefNodeId(nodeDefId);
    }

    public boolean setCrossEvaluaties(CrossScoreParamsBo params) {
        return EVAL.setCrossEvaluaties(params);
    }
}
