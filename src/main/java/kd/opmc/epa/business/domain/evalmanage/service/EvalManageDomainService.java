/*
 * Manages the evaluation stage of an assessment activity. It finds evaluation objects at the
 * evaluation node, reads and edits the nodes, roles and tasks of their evaluation flow instances,
 * and stores per-indicator cross-score evaluator settings before evaluation starts. Most writes
 * load rows through the per-entity helper fields, change them and save one row at a time. New
 * tasks are built by saveTask, which newTask, copyTask and setCooperator all call, so every task
 * gets the same reference and list-query columns. The methods that look up a handler's existing
 * main task or a task's cooperators filter out expired tasks, so expiring a task is how a handler
 * or cooperator is removed.
 */
package kd.opmc.epa.business.domain.evalmanage.service;

import java.math.BigDecimal;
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.activitymanage.entity.AcrossEvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.EvaluatorListDataBO;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entity.TaskCrossBo;
import kd.opmc.epa.business.domain.interview.service.InterviewFlowDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.dto.AssignHandlerParamDTO;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreParamsBo;
import kd.opmc.pbs.business.domain.workflow.model.CrossScoreRoleBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuStore;
import kd.opmc.pbs.business.domain.workflow.vo.AssignHandlerVO;
import kd.opmc.pbs.common.utils.CommonResultBo;

/**
 * 绩效评估的执行过程管理：评估中的评估对象、其评估流程实例的任务（评估人、协办人、退回、催办）、评估前设置评估人
 * <p>
 * 评估对象（epa_actevalobj）在绩效评估节点（assessnode 4）：nodestatus 10 待启动、20 评估中、30 评估结束；evalflow 为评估流程版本
 * （pbs_workflow），evalflowins 为其流程实例（pbs_flowruproc：actevalobj、currentnode）。实例的节点（pbs_flowrunode：index、name、
 * flownodedef）、角色（pbs_flowrurole：flowrunode、flowdefrole、rolestatus、turnoversort、issethandler）与任务（pbs_flowrutask：
 * flowrurole、handler、taskstatus；iscotask "1" 为协办任务，maintask 为其主任务）。执行过程的任务列表按任务行上的 activity、
 * epa_actevalobj、pbs_flowrunode（其 index）查询，新建的任务也带上这些列。
 * 交叉评分节点（流程定义节点 crossscore）按指标评估：评估对象的交叉指标（epa_actevalobjind：actevalobj、activity、person、
 * indicator、indctrname、area），任务的指标分录（pbs_flowrutaskindentry：rutask、indicator，及列表查询用的 epa_evalflowrutask、
 * epa_actevalobjind），评估前为指标设置的角色评估人（epa_crossevaluator：nodedef、actevalobj、indicator、area、defroleid、
 * roleweight、turnoversort、entryentity.handlerid）。
 * 评估对象的活动记录（epa_actobjrecord）与管理员设置结果的记录（epa_objsetscorerecord）。
 * </p>
 */
public class EvalManageDomainService {

    /**
     * Eager single instance behind a private constructor, returned by getInstance.
     */
    private static final EvalManageDomainService INSTANCE = new EvalManageDomainService();

    /** 绩效评估节点 */
    private static final long EVAL_NODE = AssessNodeStatusEnum.EVALUATING.getNodeId();

    /**
     * Status code of an object that is being evaluated; combined with EVAL_NODE in every
     * "evaluating" query.
     */
    private static final String EVALUATING = AssessNodeStatusEnum.EVALUATING.getStatus();

    /**
     * Status code of finished evaluation, used to read activity records and to tell a finished
     * object from one that came back.
     */
    private static final String EVALUATED = AssessNodeStatusEnum.EVALUATED.getStatus();

    /**
     * Only tasks in the waiting or processing state can be urged; pushByObjIds and urgeTasks both
     * filter on this list.
     */
    private static final List<String> TASK_OPEN = Arrays.asList(FlowRuTaskStatusEnum.WAITING.getCode(),
            FlowRuTaskStatusEnum.PROCESSING.getCode());

    /**
     * Helpers bound to one entity each and shared by all calls; other entities get a new helper
     * created inline.
     */
    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");

    private final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowrurole");

    private final HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");

    private final HRBaseServiceHelper entryHelper = new HRBaseServiceHelper("pbs_flowrutaskindentry");

    private final HRBaseServiceHelper objIndHelper = new HRBaseServiceHelper("epa_actevalobjind");

    private final HRBaseServiceHelper crossHelper = new HRBaseServiceHelper("epa_crossevaluator");

    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");

    private EvalManageDomainService() {
    }

    public static EvalManageDomainService getInstance() {
        return INSTANCE;
    }

    // ---------------------------------------------------------------- 评估中的评估对象

    /**
     * 考核活动中评估中的评估对象
     */
    private DynamicObject[] queryEvaluatingObjs(Long activityId) {
        // The three filters are combined, so an object returned to an earlier node or already
        // finished with evaluation is not included.
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", EVAL_NODE), new QFilter("nodestatus", "=", EVALUATING)});
    }

    /**
     * 评估中的评估对象按评估流程计数：流程版本id -> 对象数（没有评估流程的不计）
     */
    public Map<Object, Long> getEvaluatingFlowsMap(Long activityId) {
        return countByFlow(queryEvaluatingObjs(activityId));
    }

    /**
     * LinkedHashMap keeps the first-seen order of flows. For example, objects with flows A, B, A
     * and none give {A=2, B=1}. Keys are boxed Long values, so lookups must use Long keys.
     */
    private static Map<Object, Long> countByFlow(DynamicObject[] evalObjs) {
        Map<Object, Long> flows = new LinkedHashMap<>(16);
        for (DynamicObject evalObj : evalObjs) {
            long flowVid = DynamicObjectRefUtils.toId(evalObj.get("evalflow"));
            if (flowVid != 0L) {
                flows.merge(flowVid, 1L, Long::sum);
            }
        }
        return flows;
    }

    /**
     * 用该评估流程的评估中对象，按其实例当前节点的流程定义节点分组；运行节点没有记定义节点时，取流程中序号与其相同的定义节点
     */
    public Map<Long, List<DynamicObject>> queryEvaObjByFlow(long flowVid, Long activityId) {
        // Maps entryseq to definition node id for this flow version; if two nodes share an
        // entryseq, the later one wins. It serves only as the fallback below.
        Map<Integer, Long> defNodeBySeq = new HashMap<>(16);
        for (DynamicObject defNode : InterviewFlowDomainService.getInstance().queryFlowNodes(flowVid)) {
            defNodeBySeq.put(defNode.getInt("entryseq"), defNode.getLong("id"));
        }
        Map<Long, List<DynamicObject>> byNode = new HashMap<>(16);
        for (DynamicObject evalObj : queryEvaluatingObjs(activityId)) {
            // Objects of other flow versions are filtered out in memory, since the query covers
            // the whole activity.
            if (DynamicObjectRefUtils.toId(evalObj.get("evalflow")) != flowVid) {
                continue;
            }
            // With no instance or no current node, defNodeId stays 0 and the object is dropped
            // from the result.
            DynamicObject current = currentNode(DynamicObjectRefUtils.toId(evalObj.get("evalflowins")));
            long defNodeId = current == null ? 0L : DynamicObjectRefUtils.toId(current.get("flownodedef"));
            // Fallback by position. For example, a current run node at index 2 with an empty
            // flownodedef is grouped under the definition node whose entryseq is 2.
            if (current != null && defNodeId == 0L) {
                defNodeId = defNodeBySeq.getOrDefault(current.getInt("index"), 0L);
            }
            if (defNodeId != 0L) {
                byNode.computeIfAbsent(defNodeId, k -> new ArrayList<>()).add(evalObj);
            }
        }
        return byNode;
    }

    /**
     * 评估中的评估对象中，其实例有“等待中”任务的
     */
    public List<Long> getWaittingSendByActivityId(Long activityId) {
        // Runs one existence query per evaluating object. Objects without an instance are skipped,
        // and each object id is added at most once.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject evalObj : queryEvaluatingObjs(activityId)) {
            long procId = DynamicObjectRefUtils.toId(evalObj.get("evalflowins"));
            if (procId != 0L && taskHelper.isExists(new QFilter[]{new QFilter("flowruproc", "=", procId),
                    new QFilter("taskstatus", "=", FlowRuTaskStatusEnum.BE_WAITTING.getCode())})) {
                ids.add(evalObj.getLong("id"));
            }
        }
        return ids;
    }

    public DynamicObject[] queryByPkValues(Object[] evalObjIds) {
        // Ids that match no row are simply missing from the result; the order follows the query,
        // not the input.
        return evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)});
    }

    /**
     * 考核活动中有效的评估对象：评估中且有评估流程实例的
     */
    public DynamicObject[] queryEvaluatedObj(Long activityId) {
        // Keeps the evaluating objects whose evalflowins id is nonzero.
        return Arrays.stream(queryEvaluatingObjs(activityId))
                .filter(evalObj -> DynamicObjectRefUtils.toId(evalObj.get("evalflowins")) != 0L).toArray(DynamicObject[]::new);
    }

    /**
     * 评估对象的评估流程信息：对象id -> 各节点（按序号）的评估人，如“自评：张三（E001）；上级评：李四（E002）”
     */
    public Map<Long, String> getObjFlowInfo(List<Long> evalObjIds) {
        // Object id to instance id, with 0 for objects without an instance. All instance ids go to
        // getFlowInfo in one batch call.
        Map<Long, Long> procByObj = new LinkedHashMap<>(16);
        for (DynamicObject evalObj : queryByPkValues(evalObjIds.toArray())) {
            procByObj.put(evalObj.getLong("id"), DynamicObjectRefUtils.toId(evalObj.get("evalflowins")));
        }
        Map<Long, String> procInfo = TargetFormulateDomainService.getInstance().getFlowInfo(new ArrayList<>(procByObj.values()));
        Map<Long, String> info = new HashMap<>(16);
        // Objects whose instance has no flow text are left out of the result.
        procByObj.forEach((objId, procId) -> {
            if (procInfo.get(procId) != null) {
                info.put(objId, procInfo.get(procId));
            }
        });
        return info;
    }

    /**
     * 评估对象实例当前节点的角色及其状态：对象id -> “自评（已完成）、上级评（进行中）”
     */
    public Map<Long, String> queryEvalObjRoleInfo(List<Long> evalObjIds) {
        Map<Long, String> info = new HashMap<>(16);
        for (DynamicObject evalObj : queryByPkValues(evalObjIds.toArray())) {
            // Objects without an instance or current node are skipped. A current node with no
            // roles still gives an empty string entry.
            DynamicObject current = currentNode(DynamicObjectRefUtils.toId(evalObj.get("evalflowins")));
            if (current == null) {
                continue;
            }
            List<String> roles = new ArrayList<>();
            for (DynamicObject role : sortedRoles(current.getLong("id"))) {
                roles.add(roleName(role) + "（" + roleStatusText(role.getString("rolestatus")) + "）");
            }
            info.put(evalObj.getLong("id"), String.join("、", roles));
        }
        return info;
    }

    /**
     * 催办评估对象评估流程实例中待处理、处理中的任务：处理人账号可用的任务催办次数加一，否则记为失败
     */
    public PushResultBo pushByObjIds(List<Long> evalObjIds, Long activityId) {
        // Only objects that are both in the id list and in the activity are visited. The first
        // count in the result is the size of the requested list, however many matched.
        long taskCount = 0;
        long successCount = 0;
        List<String> failMessages = new ArrayList<>();
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds),
                new QFilter("activity", "=", activityId)})) {
            // Each object's open tasks are counted, and every task counts once whether or not the
            // urge succeeds. For example, 2 matched objects with 2 and 1 open tasks, one with a
            // disabled handler, give counts 3 tasks, 2 successes, 1 failure.
            for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowruproc", "=",
                    DynamicObjectRefUtils.toId(evalObj.get("evalflowins"))), new QFilter("taskstatus", "in", TASK_OPEN)})) {
                taskCount++;
                if (urge(task)) {
                    successCount++;
                } else {
                    failMessages.add(ResManager.loadKDString("{0}：评估人{1}的平台账号已禁用，催办失败。", "EvalManageDomainService_0",
                            "opmc-epa-business", personText(evalObj), userText(task.get("handler"))));
                }
            }
        }
        // Failure messages are joined with newlines into one string.
        return new PushResultBo(evalObjIds.size(), taskCount, successCount, failMessages.size(), String.join("\n", failMessages));
    }

    // ---------------------------------------------------------------- 评估任务

    /**
     * 任务（带其节点、角色、实例）
     */
    public DynamicObject[] queryTaskByIds(List<Long> taskIds) {
        return FlowRuStore.tasks(new QFilter("id", "in", taskIds));
    }

    /**
     * 运行中实例里属于该流程定义节点的角色，每个流程定义角色一行，flowdefrole 为定义角色
     */
    public DynamicObject[] queryRoleByNodeDefId(Long nodeDefId) {
        // Keeps only the first run role seen for each definition role, taking it from whichever
        // instance the query returns first. Roles without a definition role are skipped.
        Map<Long, DynamicObject> byDefRole = new LinkedHashMap<>(16);
        for (DynamicObject role : roleHelper.query(new QFilter[]{new QFilter("flowrunode.flownodedef", "=", nodeDefId)})) {
            long defRoleId = DynamicObjectRefUtils.toId(role.get("flowdefrole"));
            if (defRoleId != 0L && !byDefRole.containsKey(defRoleId)) {
                // The definition-role reference is replaced in memory by the fully loaded row;
                // this role is not saved.
                role.set("flowdefrole", new HRBaseServiceHelper("pbs_flowdefrole").loadSingle(defRoleId));
                byDefRole.put(defRoleId, role);
            }
        }
        return byDefRole.values().toArray(new DynamicObject[0]);
    }

    /**
     * 退回评估前校验所选任务：评估对象须在“评估中”，任务须已评估（已处理）；每个不行的任务一条提示
     */
    public List<String> validateTaskOfReturnEval(List<Object> taskIds) {
        List<String> messages = new ArrayList<>();
        // Each task gives at most one message: an object not evaluating is checked first, and only
        // then the task status. Ids that match no task give no message.
        for (DynamicObject task : FlowRuStore.tasks(new QFilter("id", "in", taskIds))) {
            // The object id is read through the task's instance (flowruproc.actevalobj); a missing
            // object counts as not evaluating.
            DynamicObject evalObj = evalObjHelper.queryOne(task.getLong("flowruproc.actevalobj"));
            if (!isEvaluating(evalObj)) {
                messages.add(ResManager.loadKDString("{0}：评估对象当前活动状态已不在“评估中”，不能退回评估。", "EvalManageDomainService_1",
                        "opmc-epa-business", personText(evalObj)));
            } else if (!FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                messages.add(ResManager.loadKDString("{0}：{1}的评估任务不是“已评估”，不能退回评估。", "EvalManageDomainService_2",
                        "opmc-epa-business", personText(evalObj), userText(task.get("handler"))));
            }
        }
        return messages;
    }

    /**
     * 角色所在实例的评估对象：角色id -> 评估对象id，按给定顺序
     */
    public Map<Object, Long> getEvalObjMap(List<Long> flowRuRoleIds) {
        Map<Object, Long> objByRole = new LinkedHashMap<>(16);
        HRBaseServiceHelper procHelper = new HRBaseServiceHelper("pbs_flowruproc");
        for (Long roleId : flowRuRoleIds) {
            // Roles that are not found, or whose instance cannot be resolved through procIdOf, are
            // left out. The value can be 0 when the instance has no object.
            DynamicObject role = roleHelper.queryOne(roleId);
            DynamicObject proc = role == null ? null : procHelper.queryOne(procIdOf(role));
            if (proc != null) {
                objByRole.put(roleId, DynamicObjectRefUtils.toId(proc.get("actevalobj")));
            }
        }
        return objByRole;
    }

    /**
     * 给角色添加评估人：每个处理人一条该角色的主任务（状态随角色：进行中为待处理，未激活为未激活，已挂起为已挂起）；
     * 处理人已是该角色的评估人时该行失败。每行一个结果
     */
    public List<AssignHandlerVO> addEvalPerson(List<AssignHandlerParamDTO> params) {
        // Results are one per parameter row, in input order. Handlers without a main task are
        // still added even when others in the same row fail, so a failed row may be partly
        // applied.
        List<AssignHandlerVO> results = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject role = roleHelper.queryOne(param.getRoleId());
            List<String> errors = new ArrayList<>();
            for (Long handlerId : param.getHandlerIds()) {
                // Only a non-expired main task in this same role counts as a duplicate. A
                // cooperator task or an expired task does not stop the add.
                if (roleTaskOf(param.getRoleId(), handlerId) != null) {
                    errors.add(ResManager.loadKDString("{0}已是角色“{1}”的评估人。", "EvalManageDomainService_3", "opmc-epa-business",
                            userText(handlerId), roleName(role)));
                } else {
                    newTask(role, param.getActevaObj(), handlerId);
                }
            }
            results.add(new AssignHandlerVO(errors.isEmpty(), String.join("\n", errors)));
        }
        return results;
    }

    /**
     * 给交叉评分节点的角色按指标添加评估人：处理人在该角色没有任务时新建主任务，再给任务加上该指标的分录；
     * 处理人在该角色已评该指标时该行失败
     */
    public List<AssignHandlerVO> addEvalPersonCross(List<AssignHandlerParamDTO> params) {
        List<AssignHandlerVO> results = new ArrayList<>(params.size());
        for (AssignHandlerParamDTO param : params) {
            DynamicObject role = roleHelper.queryOne(param.getRoleId());
            // The object's cross indicator rows for this indicator; the first one supplies the
            // name in messages and the link on new entries.
            DynamicObject[] objInds = objIndHelper.query(new QFilter[]{new QFilter("indicator", "=", param.getIndicatorId()),
                    new QFilter("actevalobj", "=", param.getActevaObj())});
            List<String> errors = new ArrayList<>();
            for (Long handlerId : param.getHandlerIds()) {
                DynamicObject task = roleTaskOf(param.getRoleId(), handlerId);
                // The duplicate check is per indicator: a handler who already has a main task in
                // the role can still gain further indicators on that same task.
                if (task != null && entryHelper.isExists(new QFilter[]{new QFilter("rutask", "=", task.getLong("id")),
                        new QFilter("indicator", "=", param.getIndicatorId())})) {
                    errors.add(ResManager.loadKDString("{0}已是角色“{1}”中指标“{2}”的评估人。", "EvalManageDomainService_4",
                            "opmc-epa-business", userText(handlerId), roleName(role),
                            objInds.length == 0 ? "" : objInds[0].getString("indctrname")));
                    continue;
                }
                // Reuses the handler's main task in this role, or creates one whose status follows
                // the role.
                long taskId = task != null ? task.getLong("id") : newTask(role, param.getActevaObj(), handlerId);
                DynamicObject entry = entryHelper.generateEmptyDynamicObject();
                // rutask and epa_evalflowrutask both point at the same task; the second is the
                // column the list query reads.
                entry.set("rutask", ref("pbs_flowrutask", taskId));
                entry.set("indicator", param.getIndicatorId());
                entry.set("epa_evalflowrutask", ref("pbs_flowrutask", taskId));
                if (objInds.length > 0) {
                    entry.set("epa_actevalobjind", ref("epa_actevalobjind", objInds[0].getLong("id")));
                }
                entryHelper.saveOne(entry);
            }
            results.add(new AssignHandlerVO(errors.isEmpty(), String.join("\n", errors)));
        }
        return results;
    }

    /**
     * 角色中该处理人未失效的主任务
     */
    private DynamicObject roleTaskOf(Long roleId, Long handlerId) {
        // Cooperator tasks share the role and handler but are skipped, so only a main task is
        // returned. When none is found the result is null.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowrurole", "=", roleId),
                new QFilter("handler", "=", handlerId), new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())})) {
            if (!"1".equals(task.getString("iscotask"))) {
                return task;
            }
        }
        return null;
    }

    /**
     * 新建角色的主任务；返回任务id
     */
    private long newTask(DynamicObject role, Long evalObjId, Long handlerId) {
        String roleStatus = role.getString("rolestatus");
        // Role RUNNING gives WAITING, role PENDING gives task PENDING, and any other role status,
        // including null, gives NOT_ACTIVE.
        String taskStatus = FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus) ? FlowRuTaskStatusEnum.WAITING.getCode()
                : FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus) ? FlowRuTaskStatusEnum.PENDING.getCode()
                : FlowRuTaskStatusEnum.NOT_ACTIVE.getCode();
        // The instance comes from procIdOf, so a role without its own flowruproc still resolves
        // through its node.
        return saveTask(procIdOf(role), DynamicObjectRefUtils.toId(role.get("flowrunode")), role.getLong("id"), evalObjId, handlerId,
                taskStatus, null);
    }

    /**
     * 保存一条任务（mainTaskId 不为空时为其协办任务），节点引用带其序号，并带执行过程列表查询的列；返回任务id
     */
    private long saveTask(long procId, long nodeId, long roleId, Long evalObjId, Long handlerId, String taskStatus, Long mainTaskId) {
        // All references are bare id objects built by ref. The row is saved once at the end, and
        // its id is read back from the saved object.
        DynamicObject task = taskHelper.generateEmptyDynamicObject();
        task.set("flowruproc", ref("pbs_flowruproc", procId));
        // The node is loaded only to copy its index onto the reference; if the node is missing,
        // the index is null.
        DynamicObject node = nodeHelper.queryOne(nodeId);
        DynamicObject nodeRef = ref("pbs_flowrunode", nodeId);
        nodeRef.set("index", node == null ? null : node.getInt("index"));
        task.set("flowrunode", nodeRef);
        task.set("flowrurole", ref("pbs_flowrurole", roleId));
        task.set("handler", ref("bos_user", handlerId));
        task.set("taskstatus", taskStatus);
        task.set("iscotask", mainTaskId == null ? "0" : "1");
        if (mainTaskId != null) {
            task.set("maintask", ref("pbs_flowrutask", mainTaskId));
        }
        // The status time is the creation time, like the one setTaskStatus writes on later
        // changes.
        task.set("updatestatustime", new Date());
        // If the evaluation object is not found, both activity and epa_actevalobj are left null.
        DynamicObject evalObj = evalObjHelper.queryOne(evalObjId);
        task.set("activity", evalObj == null ? null : DynamicObjectRefUtils.toId(evalObj.get("activity")));
        task.set("epa_actevalobj", evalObj == null ? null : ref("epa_actevalobj", evalObj.getLong("id")));
        // A separate pbs_flowrunode value holding only the index fills the pbs_flowrunode column
        // that the execution list sorts and filters on.
        DynamicObject listNode = new DynamicObject("pbs_flowrunode");
        listNode.set("index", node == null ? null : node.getInt("index"));
        task.set("pbs_flowrunode", listNode);
        return DynamicObjectRefUtils.toId(taskHelper.saveOne(task));
    }

    /**
     * 给主任务设置协办人：每个处理人一条协办任务（iscotask "1"，maintask 为主任务，状态同主任务）。一个主任务的处理人中有人是评估人本人、
     * 已是协办人或平台账号不可用时，该任务一个也不加，失败原因记在主任务下该人名下
     */
    public CommonResultBo setCooperator(Map<Long, List<Long>> cooperators, FlowCooperatorEnum operate) {
        // An empty map returns code 0 with a message and an empty error map, and nothing is saved.
        if (cooperators.isEmpty()) {
            return new CommonResultBo(0, ResManager.loadKDString("没有可设置协办人的评估任务。", "EvalManageDomainService_5",
                    "opmc-epa-business"), new HashMap<>(0));
        }
        Map<Long, Map<Long, String>> errors = new HashMap<>(16);
        FlowHandlerDomainService handlers = FlowHandlerDomainService.getInstance();
        // Each main task is all or nothing: every user is checked before any cooperator task is
        // added. A failure on one task does not stop the next task. For example, main task 10 with
        // handler 7 and users [7, 8] gets an error for 7, so 8 is not added either.
        for (Map.Entry<Long, List<Long>> entry : cooperators.entrySet()) {
            DynamicObject main = taskHelper.queryOne(entry.getKey());
            Map<Long, String> taskErrors = new HashMap<>(4);
            // For each user only the first failing check is recorded: being the handler, then
            // already being a non-expired cooperator, then having a disabled account.
            for (Long userId : entry.getValue()) {
                if (userId.equals(DynamicObjectRefUtils.toId(main.get("handler")))) {
                    taskErrors.put(userId, ResManager.loadKDString("不能设置评估人本人为协办人。", "EvalManageDomainService_6", "opmc-epa-business"));
                } else if (taskHelper.isExists(new QFilter[]{new QFilter("maintask", "=", entry.getKey()), new QFilter("handler", "=", userId),
                        new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())})) {
                    taskErrors.put(userId, ResManager.loadKDString("已是该任务的协办人。", "EvalManageDomainService_7", "opmc-epa-business"));
                } else if (!handlers.queryUserIsEnable(userId)) {
                    taskErrors.put(userId, ResManager.loadKDString("平台账号不存在或已禁用。", "EvalManageDomainService_8", "opmc-epa-business"));
                }
            }
            if (!taskErrors.isEmpty()) {
                errors.put(entry.getKey(), taskErrors);
                continue;
            }
            // Cooperator tasks copy the main task's instance, node, role, object and current
            // status, and point maintask at it.
            for (Long userId : entry.getValue()) {
                saveTask(DynamicObjectRefUtils.toId(main.get("flowruproc")), DynamicObjectRefUtils.toId(main.get("flowrunode")),
                        DynamicObjectRefUtils.toId(main.get("flowrurole")), DynamicObjectRefUtils.toId(main.get("flowruproc.actevalobj")),
                        userId, main.getString("taskstatus"), entry.getKey());
            }
        }
        // Code 1 is returned even when some tasks failed; the map goes from main task id to user
        // id to message.
        return new CommonResultBo(1, "", errors);
    }

    // ---------------------------------------------------------------- 执行过程中按用户的选择改任务（评估、制定、面谈的流程实例）

    /**
     * 角色的处理人设为所给用户：其余处理人的主任务失效，还没有主任务的用户各新建一条（状态随角色），角色记为已手动设置
     */
    public void setRoleHandlers(List<Long> roleIds, List<Long> userIds) {
        // For each role, cooperator tasks are left alone. Main tasks whose handler is not in the
        // list are expired, and main tasks whose handler is in it are kept. An empty user list
        // expires every main task and adds none.
        for (DynamicObject role : roleHelper.query(new QFilter[]{new QFilter("id", "in", roleIds)})) {
            Set<Long> kept = new LinkedHashSet<>();
            for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowrurole", "=", role.getLong("id")),
                    new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())})) {
                if ("1".equals(task.getString("iscotask"))) {
                    continue;
                }
                long handlerId = DynamicObjectRefUtils.toId(task.get("handler"));
                if (userIds.contains(handlerId)) {
                    kept.add(handlerId);
                } else {
                    setTaskStatus(task, FlowRuTaskStatusEnum.EXPIRED);
                }
            }
            // Users without a kept main task get a new one, with status following the role and the
            // object read from the role's instance.
            for (Long userId : userIds) {
                if (!kept.contains(userId)) {
                    newTask(role, evalObjIdOf(procIdOf(role)), userId);
                }
            }
            // The role is marked as set by hand even when its handler list did not change.
            role.set("issethandler", true);
            roleHelper.saveOne(role);
        }
    }

    /**
     * 任务的处理人改为所给的第一个用户；其余用户在任务的角色中还没有主任务的，各加一条与该任务同状态的主任务
     */
    public void adjustHandler(List<Long> taskIds, List<Long> userIds) {
        // Returns early on an empty list, which leaves the tasks unchanged and avoids get(0).
        if (userIds.isEmpty()) {
            return;
        }
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            // The first user takes over the task without a duplicate check, and the task is saved
            // before the other users are handled.
            task.set("handler", ref("bos_user", userIds.get(0)));
            taskHelper.saveOne(task);
            long roleId = DynamicObjectRefUtils.toId(task.get("flowrurole"));
            // For example, users [5, 6, 7] on a task handled by 3 set the handler to 5 and copy
            // the task for 6 and 7, unless they already hold a main task in that role.
            for (Long userId : userIds.subList(1, userIds.size())) {
                if (roleTaskOf(roleId, userId) == null) {
                    copyTask(task, userId);
                }
            }
        }
    }

    /**
     * 给任务所在的角色添加处理人（每个角色一次，同 addEvalPerson）；返回失败原因
     */
    public List<String> addRoleHandlers(List<Long> taskIds, List<Long> userIds) {
        Map<Long, AssignHandlerParamDTO> params = new LinkedHashMap<>(16);
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            // One parameter per distinct role. The object comes from the first task seen for that
            // role, and every role gets the full user list.
            params.computeIfAbsent(DynamicObjectRefUtils.toId(task.get("flowrurole")), roleId -> {
                AssignHandlerParamDTO param = new AssignHandlerParamDTO();
                param.setRoleId(roleId);
                param.setActevaObj(evalObjIdOf(DynamicObjectRefUtils.toId(task.get("flowruproc"))));
                param.setHandlerIds(userIds);
                return param;
            });
        }
        List<String> failed = new ArrayList<>();
        // Only the failed rows' messages are returned; there is one message string per role that
        // had any failure.
        for (AssignHandlerVO result : addEvalPerson(new ArrayList<>(params.values()))) {
            if (!result.isSucess()) {
                failed.add(result.getErrorMessage());
            }
        }
        return failed;
    }

    /**
     * 任务失效
     */
    public void expireTasks(List<Long> taskIds) {
        // Each task is saved on its own, with a new status time.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            setTaskStatus(task, FlowRuTaskStatusEnum.EXPIRED);
        }
    }

    /**
     * 给主任务加协办人（同 setCooperator：一个任务要么都加上，要么一个不加）；adjust 时协办人调整为所给用户：只加还不是其协办人的，
     * 加上了的任务其余协办任务失效。返回失败原因
     */
    public List<String> assignCooperators(List<Long> mainTaskIds, List<Long> userIds, boolean adjust) {
        Map<Long, List<Long>> cooperators = new LinkedHashMap<>(16);
        Map<Long, List<DynamicObject>> dropped = new HashMap<>(16);
        for (Long mainTaskId : mainTaskIds) {
            // Starts from the full user list. When adjusting, existing cooperators are taken out
            // of it so they are not added twice.
            List<Long> added = new ArrayList<>(userIds);
            for (DynamicObject coTask : adjust ? cooperatorTasks(mainTaskId) : new DynamicObject[0]) {
                // Boxing selects List.remove(Object), which removes one matching value and reports
                // whether it was there. Cooperators whose handler is not in the list are set aside
                // to drop.
                if (!added.remove(Long.valueOf(DynamicObjectRefUtils.toId(coTask.get("handler"))))) {
                    dropped.computeIfAbsent(mainTaskId, k -> new ArrayList<>()).add(coTask);
                }
            }
            // Every main task gets an entry, even an empty one, so setCooperator only returns its
            // "nothing to set" code when mainTaskIds is empty.
            cooperators.put(mainTaskId, added);
        }
        // Errors come back as main task id to user id to message, and are flattened into "user:
        // message" strings.
        Map<Long, Map<Long, String>> errors = setCooperator(cooperators, FlowCooperatorEnum.ADD_COOPERATOR).getErroMsgMap();
        List<String> failed = new ArrayList<>();
        errors.forEach((taskId, messages) -> messages.forEach((userId, message) -> failed.add(userText(userId) + "：" + message)));
        // Dropped cooperators are expired only for main tasks that added cleanly. For example,
        // users [8, 9] with existing cooperators 8 and 6 add 9 and then expire 6, but expire
        // nothing if 9 fails.
        dropped.forEach((taskId, coTasks) -> {
            if (!errors.containsKey(taskId)) {
                coTasks.forEach(coTask -> setTaskStatus(coTask, FlowRuTaskStatusEnum.EXPIRED));
            }
        });
        return failed;
    }

    /**
     * 主任务的协办任务全部失效
     */
    public void deleteCooperators(List<Long> mainTaskIds) {
        for (Long mainTaskId : mainTaskIds) {
            for (DynamicObject coTask : cooperatorTasks(mainTaskId)) {
                setTaskStatus(coTask, FlowRuTaskStatusEnum.EXPIRED);
            }
        }
    }

    private DynamicObject[] cooperatorTasks(Long mainTaskId) {
        // Matches non-expired rows that are flagged as cooperator and point at the main task.
        return taskHelper.query(new QFilter[]{new QFilter("maintask", "=", mainTaskId), new QFilter("iscotask", "=", "1"),
                new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())});
    }

    /**
     * 退回任务，原因记在任务上：已处理的任务回到其处理人重新处理（其节点成为当前节点，之后节点的任务退回），待处理或处理中的任务
     * 退回到上一节点；返回失败原因
     */
    public List<String> returnTasks(List<Long> taskIds, String reason) {
        List<RollbackParamBo> handled = new ArrayList<>();
        List<Long> open = new ArrayList<>();
        // Tasks are split by status: PROCESSED goes to rollbackToSpecifiedTask, and every other
        // status goes to batchRollbackTasks. Ids that match no task are ignored.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(task.getString("taskstatus"))) {
                RollbackParamBo param = new RollbackParamBo();
                param.setRuTaskId(task.getLong("id"));
                param.setReason(reason);
                handled.add(param);
            } else {
                open.add(task.getLong("id"));
            }
        }
        List<String> failed = new ArrayList<>();
        FlowRuSecondDomainService flows = FlowRuSecondDomainService.getInstance();
        if (!handled.isEmpty()) {
            // Each service is called only when it has tasks, and the values of its validation map
            // are taken as failure messages.
            failed.addAll(flows.rollbackToSpecifiedTask(handled).getValidateMap().values());
        }
        if (!open.isEmpty()) {
            failed.addAll(flows.batchRollbackTasks(open, reason).getValidateMap().values());
        }
        return failed;
    }

    /**
     * 催办任务中待处理、处理中的；处理人账号不可用的记为失败，返回失败原因
     */
    public List<String> urgeTasks(List<Long> taskIds) {
        List<String> failed = new ArrayList<>();
        // Tasks that are not waiting or processing, and unknown ids, are skipped without a
        // message.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds),
                new QFilter("taskstatus", "in", TASK_OPEN)})) {
            if (!urge(task)) {
                failed.add(ResManager.loadKDString("处理人{0}的平台账号已禁用，催办失败。", "EvalManageDomainService_11",
                        "opmc-epa-business", userText(task.get("handler"))));
            }
        }
        return failed;
    }

    /**
     * 催办流程实例中待处理、处理中的任务；返回失败原因
     */
    public List<String> urgeInstances(List<Long> procIds) {
        List<Long> taskIds = new ArrayList<>();
        // Collects every task of the instances whatever its status; urgeTasks then keeps only the
        // open ones.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("flowruproc", "in", procIds)})) {
            taskIds.add(task.getLong("id"));
        }
        return urgeTasks(taskIds);
    }

    /**
     * 处理人账号可用时任务的催办次数加一
     */
    private boolean urge(DynamicObject task) {
        // A disabled handler returns false and nothing is saved.
        if (!FlowHandlerDomainService.getInstance().queryUserIsEnable(DynamicObjectRefUtils.toId(task.get("handler")))) {
            return false;
        }
        // Count and time are saved together, one task per save.
        task.set("urgecount", task.getInt("urgecount") + 1);
        task.set("urgetime", new Date());
        taskHelper.saveOne(task);
        return true;
    }

    /**
     * Status and status time change together and are saved at once.
     */
    private void setTaskStatus(DynamicObject task, FlowRuTaskStatusEnum status) {
        task.set("taskstatus", status.getCode());
        task.set("updatestatustime", new Date());
        taskHelper.saveOne(task);
    }

    /**
     * 同一实例、节点、角色中给该用户加一条与所给任务同状态的主任务；返回任务id
     */
    private long copyTask(DynamicObject task, Long userId) {
        // The object id comes from the task's instance, not from the task's own object column.
        long procId = DynamicObjectRefUtils.toId(task.get("flowruproc"));
        return saveTask(procId, DynamicObjectRefUtils.toId(task.get("flowrunode")), DynamicObjectRefUtils.toId(task.get("flowrurole")),
                evalObjIdOf(procId), userId, task.getString("taskstatus"), null);
    }

    /**
     * 流程实例所属的对象（评估对象）id，没有实例时为0
     */
    private long evalObjIdOf(long procId) {
        // An id of 0 skips the query; a missing instance also gives 0.
        DynamicObject proc = procId == 0L ? null : new HRBaseServiceHelper("pbs_flowruproc").queryOne(procId);
        return proc == null ? 0L : DynamicObjectRefUtils.toId(proc.get("actevalobj"));
    }

    /**
     * 交叉评分任务的指标分录改由所给用户评估：分录移到该用户在同一角色的主任务（没有时新建一条与原任务同状态的），原任务没有分录了则失效
     */
    public void changeCrossEvaluator(List<Long> taskEntryIds, Long userId) {
        // Entries are moved one at a time, so the check after each move already sees the earlier
        // moves. Entries whose task is not found are skipped.
        for (DynamicObject entry : loadTaskEntryDy(taskEntryIds.toArray(new Long[0]))) {
            DynamicObject task = taskHelper.queryOne(DynamicObjectRefUtils.toId(entry.get("rutask")));
            if (task == null) {
                continue;
            }
            // If the user already holds a main task in the role, which can be this same task, the
            // entry moves there. Otherwise the task is copied with its current status.
            DynamicObject target = roleTaskOf(DynamicObjectRefUtils.toId(task.get("flowrurole")), userId);
            long targetId = target != null ? target.getLong("id") : copyTask(task, userId);
            entry.set("rutask", ref("pbs_flowrutask", targetId));
            entry.set("epa_evalflowrutask", ref("pbs_flowrutask", targetId));
            entryHelper.saveOne(entry);
            // The source task expires only once no entry points at it. For example, task 20 with
            // entries A and B stays after A moves and expires after B moves too. When the entry
            // moved onto the same task, the task is kept.
            if (!entryHelper.isExists(new QFilter[]{new QFilter("rutask", "=", task.getLong("id"))})) {
                setTaskStatus(task, FlowRuTaskStatusEnum.EXPIRED);
            }
        }
    }

    // ---------------------------------------------------------------- 交叉评分节点的任务指标

    /**
     * 任务的指标分录（带任务）
     */
    public DynamicObject[] loadTaskEntryDy(Long[] taskEntryIds) {
        return entryHelper.query(new QFilter[]{new QFilter("id", "in", taskEntryIds)});
    }

    /**
     * 指标分录所属的任务（带其节点、角色、实例），每个任务一次
     */
    public DynamicObject[] loadTaskByEntryId(Long[] taskEntryIds) {
        // Duplicate task ids are removed in first-seen order before the single task query.
        Set<Long> taskIds = new LinkedHashSet<>();
        for (DynamicObject entry : loadTaskEntryDy(taskEntryIds)) {
            taskIds.add(DynamicObjectRefUtils.toId(entry.get("rutask")));
        }
        return queryTaskByIds(new ArrayList<>(taskIds));
    }

    /**
     * 评估关系：任务的指标分录（rutask 为任务，indicator 为指标）
     */
    public DynamicObject[] queryRelationById(List<Object> taskEntryIds) {
        return entryHelper.query(new QFilter[]{new QFilter("id", "in", taskEntryIds)});
    }

    public Collection<DynamicObject> getIndicatorTask(Object[] taskEntryIds) {
        // Arrays.asList gives a fixed-size list, so calling add or remove on the result throws
        // UnsupportedOperationException.
        return Arrays.asList(entryHelper.query(new QFilter[]{new QFilter("id", "in", taskEntryIds)}));
    }

    /**
     * 角色：角色id -> 角色（flowdefrole 为定义角色）
     */
    public Map<Object, DynamicObject> getRoleMap(List<Long> flowRuRoleIds) {
        // Definition roles are loaded one by one and put on the role in memory only when found.
        // Ids that match no role are not in the map.
        Map<Object, DynamicObject> roles = new HashMap<>(16);
        for (DynamicObject role : roleHelper.query(new QFilter[]{new QFilter("id", "in", flowRuRoleIds)})) {
            long defRoleId = DynamicObjectRefUtils.toId(role.get("flowdefrole"));
            DynamicObject defRole = new HRBaseServiceHelper("pbs_flowdefrole").loadSingle(defRoleId);
            if (defRole != null) {
                role.set("flowdefrole", defRole);
            }
            roles.put(role.getLong("id"), role);
        }
        return roles;
    }

    /**
     * 指标名称：指标id -> 评估对象交叉指标的名称
     */
    public Map<Object, String> getIndicatorIdNameMap(List<Long> indicatorIds) {
        Map<Object, String> names = new HashMap<>(16);
        // If several objects' rows share an indicator, the name from the last row returned wins.
        for (DynamicObject objInd : objIndHelper.query(new QFilter[]{new QFilter("indicator", "in", indicatorIds)})) {
            names.put(objInd.getLong("indicator"), objInd.getString("indctrname"));
        }
        return names;
    }

    /**
     * 角色的流转顺序是否相同
     */
    public boolean checkCommonSort(Set<Long> flowRuRoleIds) {
        // True when every role found has the same turnoversort, and also when no role is found.
        // For example, sorts 1, 1 give true and 1, 2 give false.
        Set<Integer> sorts = new LinkedHashSet<>();
        for (DynamicObject role : roleHelper.query(new QFilter[]{new QFilter("id", "in", flowRuRoleIds)})) {
            sorts.add(role.getInt("turnoversort"));
        }
        return sorts.size() <= 1;
    }

    /**
     * 满足条件的评估对象交叉指标的指标id
     */
    public List<Long> queryIndicatorByObject(List<QFilter> filters) {
        // One id per matching row, so an indicator shared by several objects appears several
        // times.
        List<Long> ids = new ArrayList<>();
        for (DynamicObject objInd : objIndHelper.query(DynamicObjectRefUtils.filters(filters))) {
            ids.add(objInd.getLong("indicator"));
        }
        return ids;
    }

    /**
     * 评估对象交叉指标：指标id -> 交叉指标行
     */
    public Map<Long, DynamicObject> queryActObjByIndicatorId(Set<Long> indicatorIds) {
        // If several rows share an indicator, the last row returned is kept.
        Map<Long, DynamicObject> rows = new HashMap<>(16);
        for (DynamicObject objInd : objIndHelper.query(new QFilter[]{new QFilter("indicator", "in", indicatorIds)})) {
            rows.put(objInd.getLong("indicator"), objInd);
        }
        return rows;
    }

    /**
     * 指标分录的区域、指标名称、任务角色状态与流转顺序：分录id -> 信息
     */
    public Map<Long, TaskCrossBo> queryTaskCrossInfo(List<Object> taskEntryIds) {
        Map<Long, TaskCrossBo> info = new HashMap<>(16);
        for (DynamicObject entry : queryRelationById(taskEntryIds)) {
            // A missing task makes the object filter 0 and the role null, so those fields come out
            // null.
            DynamicObject task = FlowRuStore.task(DynamicObjectRefUtils.toId(entry.get("rutask")));
            DynamicObject[] objInds = objIndHelper.query(new QFilter[]{new QFilter("indicator", "=", entry.getLong("indicator")),
                    new QFilter("actevalobj", "=", task == null ? 0L : task.getLong("flowruproc.actevalobj"))});
            // The role is read from the task as FlowRuStore loaded it, giving its status text and
            // turnoversort.
            DynamicObject role = task == null ? null : task.getDynamicObject("flowrurole");
            info.put(entry.getLong("id"), new TaskCrossBo(objInds.length == 0 ? null : objInds[0].getString("area.name"),
                    objInds.length == 0 ? null : objInds[0].getString("indctrname"),
                    role == null ? null : roleStatusText(role.getString("rolestatus")), role == null ? null : role.getInt("turnoversort")));
        }
        return info;
    }

    // ---------------------------------------------------------------- 评估前设置评估人

    /**
     * 等待进入该序号评估节点的评估对象：在上一个节点（考核活动流程安排中序号 nodeIndex-1 的节点）处于其最后状态
     */
    private DynamicObject[] queryWaitingObjs(Long activityId, int nodeIndex) {
        // For example, nodeIndex 3 looks at plan sequence 2, takes that node's last status, and
        // matches objects in that node and status with nodeindex 2. If the plan has no such row,
        // or the node has no last status, the result is empty.
        int lastIndex = nodeIndex - 1;
        Long lastNodeId = nodeIdOf(activityId, lastIndex);
        AssessNodeStatusEnum lastStatus = lastNodeId == null ? null : AssessNodeStatusEnum.getLastNodeStatus(lastNodeId);
        if (lastStatus == null) {
            return new DynamicObject[0];
        }
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId), new QFilter("assessnode", "=", lastNodeId),
                new QFilter("nodestatus", "=", lastStatus.getStatus()), new QFilter("nodeindex", "=", lastIndex)});
    }

    /**
     * Returns the node id held in the activity column of the first plan row with this seq; a
     * missing activity or seq gives null.
     */
    private static Long nodeIdOf(Long activityId, int seq) {
        DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
        if (activity != null) {
            for (DynamicObject row : activity.getDynamicObjectCollection("timeplanentry")) {
                if (row.getInt("seq") == seq) {
                    return DynamicObjectRefUtils.toId(row.get("activity"));
                }
            }
        }
        return null;
    }

    /**
     * 等待进入评估节点的评估对象按评估流程计数
     */
    public Map<Object, Long> getEvalFlowsMap(Long activityId, Object nodeIndex) {
        // nodeIndex may be any value DynamicObjectRefUtils.toId accepts; it is narrowed to int.
        return countByFlow(queryWaitingObjs(activityId, (int) DynamicObjectRefUtils.toId(nodeIndex)));
    }

    /**
     * Same match as queryWaitingObjs, but the caller supplies the previous-node data. A null flow
     * id leaves out the flow filter.
     */
    private DynamicObject[] waitingObjs(Long activityId, Object flowVid, String lastNodeStatus, Long lastNodeId, int lastIndex) {
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("activity", "=", activityId));
        filters.add(new QFilter("nodestatus", "=", lastNodeStatus));
        filters.add(new QFilter("assessnode", "=", lastNodeId));
        filters.add(new QFilter("nodeindex", "=", lastIndex));
        if (flowVid != null) {
            filters.add(new QFilter("evalflow", "=", DynamicObjectRefUtils.toId(flowVid)));
        }
        return evalObjHelper.query(filters.toArray(new QFilter[0]));
    }

    /**
     * 用该评估流程、在上一节点等待的评估对象，其评估流程实例中该序号节点的角色id
     */
    public List<Long> queryByListDefaultFilter(Long activityId, Object nodeSeq, long flowVid, String lastNodeStatus, Long lastNodeId, int lastIndex) {
        // For each waiting object, takes every role of the run nodes whose index equals nodeSeq in
        // that object's instance.
        List<Long> roleIds = new ArrayList<>();
        for (DynamicObject evalObj : waitingObjs(activityId, flowVid, lastNodeStatus, lastNodeId, lastIndex)) {
            for (DynamicObject node : nodeHelper.query(new QFilter[]{new QFilter("flowruproc", "=",
                    DynamicObjectRefUtils.toId(evalObj.get("evalflowins"))), new QFilter("index", "=", nodeSeq)})) {
                for (DynamicObject role : roleHelper.query(new QFilter[]{new QFilter("flowrunode", "=", node.getLong("id"))})) {
                    roleIds.add(role.getLong("id"));
                }
            }
        }
        return roleIds;
    }

    /**
     * 导出“设置评估人_整单节点”：等待进入评估的对象，其评估流程实例中非交叉评分节点（按序号）的每个角色一行
     */
    public List<EvaluatorListDataBO> getEvaluatorListData(Long activityId, Object nodeIndex) {
        List<EvaluatorListDataBO> rows = new ArrayList<>();
        // The flow and performance file are loaded before the skip check; a missing file still
        // yields rows with empty file texts.
        for (DynamicObject evalObj : queryWaitingObjs(activityId, (int) DynamicObjectRefUtils.toId(nodeIndex))) {
            long procId = DynamicObjectRefUtils.toId(evalObj.get("evalflowins"));
            DynamicObject flow = new HRBaseServiceHelper("pbs_workflow").queryOne(DynamicObjectRefUtils.toId(evalObj.get("evalflow")));
            DynamicObject perfFile = new HRBaseServiceHelper("pmd_perffile").queryOne(DynamicObjectRefUtils.toId(evalObj.get("perffile")));
            if (procId == 0L || flow == null) {
                continue;
            }
            // Run nodes in index order, skipping cross-score nodes. Evaluator texts for all roles
            // of a node come from one batch call.
            for (DynamicObject node : sortedNodes(procId)) {
                if (isCrossNode(node)) {
                    continue;
                }
                DynamicObject[] roles = sortedRoles(node.getLong("id"));
                Map<Long, String> evaluators = TargetFormulateDomainService.getInstance()
                        .queryEvaluator(Arrays.stream(roles).map(role -> role.getLong("id")).toList());
                // One row per role in turnoversort order; a role with no evaluator text gets an
                // empty string.
                for (DynamicObject role : roles) {
                    rows.add(new EvaluatorListDataBO(text(perfFile, "billno"), evalObj.getString("person.name"),
                            evalObj.getString("person.number"), flow.getString("name"), node.getString("name"),
                            evaluators.getOrDefault(role.getLong("id"), ""), yesNo(role.getBoolean("issethandler")), roleName(role),
                            role.getInt("turnoversort"), text(perfFile, "job.name"), text(perfFile, "affiliateadminorg.name"),
                            text(perfFile, "company.name")));
                }
            }
        }
        return rows;
    }

    /**
     * 导出“设置评估人_交叉节点”：等待进入评估的对象，其每个交叉指标在评估流程每个交叉评分节点一行，评估人为其各角色的评估人
     */
    public List<AcrossEvaluatorListDataBO> getAcrossEvaluatorListData(Long activityId, Object nodeIndex) {
        List<AcrossEvaluatorListDataBO> rows = new ArrayList<>();
        for (DynamicObject evalObj : queryWaitingObjs(activityId, (int) DynamicObjectRefUtils.toId(nodeIndex))) {
            long flowVid = DynamicObjectRefUtils.toId(evalObj.get("evalflow"));
            DynamicObject flow = new HRBaseServiceHelper("pbs_workflow").queryOne(flowVid);
            DynamicObject perfFile = new HRBaseServiceHelper("pmd_perffile").queryOne(DynamicObjectRefUtils.toId(evalObj.get("perffile")));
            if (flow == null) {
                continue;
            }
            // Rows per object are the object's cross indicators times the cross-score definition
            // nodes of its flow. Objects whose flow is not found give no rows.
            DynamicObject[] objInds = objIndHelper.query(new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id"))});
            for (DynamicObject defNode : InterviewFlowDomainService.getInstance().queryFlowNodes(flowVid)) {
                if (!defNode.getBoolean("crossscore")) {
                    continue;
                }
                for (DynamicObject objInd : objInds) {
                    // Settings are looked up by node definition and indicator. The "set" flag is
                    // yes exactly when some evaluator text was built.
                    String evaluators = crossEvaluatorText(defNode.getLong("id"), objInd.getLong("indicator"));
                    rows.add(new AcrossEvaluatorListDataBO(text(perfFile, "billno"), evalObj.getString("person.name"),
                            evalObj.getString("person.number"), text(perfFile, "affiliateadminorg.name"), objInd.getString("indctrname"),
                            flow.getString("name"), defNode.getString("name"), evaluators, yesNo(!evaluators.isEmpty()),
                            text(perfFile, "job.name"), text(perfFile, "company.name")));
                }
            }
        }
        return rows;
    }

    /**
     * 评估对象交叉指标（带评估对象）
     */
    public DynamicObject[] queryActObjByCrossId(Object[] crossIds) {
        return objIndHelper.query(new QFilter[]{new QFilter("id", "in", crossIds)});
    }

    /**
     * 在上一节点等待的评估对象中，已为该交叉评分节点设置了评估人的交叉指标的指标id
     */
    public List<Long> getIdsByIsSetted(Long activityId, Object flowId, String lastNodeStatus, Long lastNodeId, int lastIndex, Long nodeDefId) {
        List<Long> ids = new ArrayList<>();
        // One indicator id is added for each waiting object's cross indicator row that has any
        // setting for this node, so ids can repeat across objects.
        for (DynamicObject evalObj : waitingObjs(activityId, flowId, lastNodeStatus, lastNodeId, lastIndex)) {
            for (DynamicObject objInd : objIndHelper.query(new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id"))})) {
                if (crossHelper.isExists(new QFilter[]{new QFilter("nodedef", "=", nodeDefId),
                        new QFilter("indicator", "=", objInd.getLong("indicator"))})) {
                    ids.add(objInd.getLong("indicator"));
                }
            }
        }
        return ids;
    }

    /**
     * 交叉指标在该节点的评估人：交叉指标行id -> “上级评：张三（U2001）；同事评：李四（U2002）”（没有设置时不在结果中）
     */
    public Map<Long, String> getEvaluatorMap(Long nodeDefId, Object[] crossIds) {
        // Keyed by cross indicator row id; rows with no setting for the node are left out.
        Map<Long, String> evaluators = new HashMap<>(16);
        for (DynamicObject objInd : queryActObjByCrossId(crossIds)) {
            String text = crossEvaluatorText(nodeDefId, objInd.getLong("indicator"));
            if (!text.isEmpty()) {
                evaluators.put(objInd.getLong("id"), text);
            }
        }
        return evaluators;
    }

    /**
     * 满足条件的交叉指标中，其在该节点的评估人：姓名 -> 交叉指标行id，工号 -> 交叉指标行id
     */
    public Map<String, Set<Long>> getAcrossIds(QFilter defaultFilter, Long nodeDefId) {
        Map<String, Set<Long>> ids = new HashMap<>(16);
        // Each evaluator user is indexed under both their name and their number, so a search term
        // matching either finds the rows. Users that are not found are skipped.
        for (DynamicObject objInd : objIndHelper.query(new QFilter[]{defaultFilter})) {
            for (DynamicObject setting : crossSettings(nodeDefId, objInd.getLong("indicator"))) {
                for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                    DynamicObject user = new HRBaseServiceHelper("bos_user").queryOne(DynamicObjectRefUtils.toId(row.get("handlerid")));
                    if (user != null) {
                        ids.computeIfAbsent(user.getString("name"), k -> new LinkedHashSet<>()).add(objInd.getLong("id"));
                        ids.computeIfAbsent(user.getString("number"), k -> new LinkedHashSet<>()).add(objInd.getLong("id"));
                    }
                }
            }
        }
        return ids;
    }

    /**
     * 只选了一个指标时，该指标在该节点已设置的角色评估人（按流转顺序；defroleid 为定义角色，entryentity.handlerid 为用户），
     * 否则为空
     */
    public List<DynamicObject> getEvaluatiesByIndicatorId(Long nodeDefId, List<Long> indicatorIds) {
        // Any list size other than one returns an empty mutable list.
        if (indicatorIds.size() != 1) {
            return new ArrayList<>(0);
        }
        List<DynamicObject> settings = crossSettings(nodeDefId, indicatorIds.get(0));
        HRBaseServiceHelper users = new HRBaseServiceHelper("bos_user");
        HRBaseServiceHelper defRoles = new HRBaseServiceHelper("pbs_flowdefrole");
        // The definition-role and handler references are replaced in memory by full rows for
        // display; nothing is saved.
        for (DynamicObject setting : settings) {
            setting.set("defroleid", defRoles.loadSingle(DynamicObjectRefUtils.toId(setting.get("defroleid"))));
            for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                row.set("handlerid", users.loadSingle(DynamicObjectRefUtils.toId(row.get("handlerid"))));
            }
        }
        return settings;
    }

    public DynamicObject[] getDefRoleByDefNodeId(Long nodeDefId) {
        return FlowDefRoleEntityService.getInstance().getDefRoleByDefNodeId(nodeDefId);
    }

    /**
     * 保存交叉评分节点中指标的角色评估人：每个对象的每个指标，原设置删除后每个启用的角色一行；有保存时为true
     */
    public boolean setCrossEvaluaties(CrossScoreParamsBo params) {
        // Parameters map object id to indicator id to area. For example, 2 objects with 3
        // indicators and 2 role rows save 12 settings. The result is false when there are no pairs
        // or no role rows, even if old settings were deleted.
        boolean saved = false;
        for (Map.Entry<Long, Map<Long, Long>> obj : params.getActEvaObjIndMap().entrySet()) {
            for (Map.Entry<Long, Long> indicator : obj.getValue().entrySet()) {
                // Old settings for this node and indicator are deleted only when they belong to
                // this object, so saving again replaces rows rather than adding duplicates.
                for (DynamicObject old : crossSettings(params.getNodeDefId(), indicator.getKey())) {
                    if (DynamicObjectRefUtils.toId(old.get("actevalobj")) == obj.getKey()) {
                        crossHelper.deleteOne(old.getLong("id"));
                    }
                }
                // One setting per role row in the parameters, with one entry row for each user in
                // that role.
                for (CrossScoreRoleBo roleBo : params.getCrossScoreRoleBo()) {
                    DynamicObject setting = crossHelper.generateEmptyDynamicObject();
                    setting.set("nodedef", params.getNodeDefId());
                    setting.set("actevalobj", obj.getKey());
                    setting.set("indicator", indicator.getKey());
                    setting.set("area", indicator.getValue());
                    setting.set("defroleid", ref("pbs_flowdefrole", roleBo.getRoleDef()));
                    setting.set("roleweight", BigDecimal.valueOf(roleBo.getRoleWeight()));
                    setting.set("turnoversort", roleBo.getTurnoverSort());
                    DynamicObjectCollection handlers = setting.getDynamicObjectCollection("entryentity");
                    for (Long userId : roleBo.getRoleHandlerList()) {
                        handlers.addNew().set("handlerid", ref("bos_user", userId));
                    }
                    crossHelper.saveOne(setting);
                    saved = true;
                }
            }
        }
        return saved;
    }

    private List<DynamicObject> crossSettings(Long nodeDefId, long indicatorId) {
        // Copied into an ArrayList and sorted ascending by turnoversort, so callers show roles in
        // flow order.
        List<DynamicObject> settings = new ArrayList<>(Arrays.asList(crossHelper.query(new QFilter[]{
                new QFilter("nodedef", "=", nodeDefId), new QFilter("indicator", "=", indicatorId)})));
        settings.sort(Comparator.comparingInt(setting -> setting.getInt("turnoversort")));
        return settings;
    }

    /**
     * Each setting becomes "role：user，user", and settings are joined with "；" in turnoversort
     * order. No settings gives an empty string, which callers treat as "not set".
     */
    private String crossEvaluatorText(Long nodeDefId, long indicatorId) {
        List<String> parts = new ArrayList<>();
        for (DynamicObject setting : crossSettings(nodeDefId, indicatorId)) {
            DynamicObject defRole = new HRBaseServiceHelper("pbs_flowdefrole").queryOne(DynamicObjectRefUtils.toId(setting.get("defroleid")));
            List<String> users = new ArrayList<>();
            for (DynamicObject row : setting.getDynamicObjectCollection("entryentity")) {
                users.add(userText(row.get("handlerid")));
            }
            parts.add((defRole == null ? "" : defRole.getString("rolename")) + "：" + String.join("，", users));
        }
        return String.join("；", parts);
    }

    // ---------------------------------------------------------------- 评估结果与记录

    /**
     * 考核活动中评估结束的评估对象：有“评估结束”的活动记录、且没有回到绩效评估节点的待启动或评估中的
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        // Object ids come from evaluation-node records whose status is finished evaluation;
        // objects with several records count once.
        Set<Long> recorded = new LinkedHashSet<>();
        for (DynamicObject record : recordHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", EVAL_NODE), new QFilter("nodestatus", "=", EVALUATED)})) {
            recorded.add(DynamicObjectRefUtils.toId(record.get("actevalobj")));
        }
        List<Long> ids = new ArrayList<>();
        for (DynamicObject evalObj : queryByPkValues(recorded.toArray())) {
            // An object now at the evaluation node in any status other than finished is excluded.
            // So is any object whose assessstaus is the literal "10". For example, a recorded
            // object now at node 5 is kept.
            boolean backAtEval = DynamicObjectRefUtils.toId(evalObj.get("assessnode")) == EVAL_NODE
                    && !EVALUATED.equals(evalObj.getString("nodestatus"));
            if (!backAtEval && !"10".equals(evalObj.getString("assessstaus"))) {
                ids.add(evalObj.getLong("id"));
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- 公共

    private static boolean isEvaluating(DynamicObject evalObj) {
        // A null object is not evaluating.
        return evalObj != null && DynamicObjectRefUtils.toId(evalObj.get("assessnode")) == EVAL_NODE
                && EVALUATING.equals(evalObj.getString("nodestatus"));
    }

    /**
     * Uses the role's own instance, falling back to its node's instance; with neither the result
     * is 0.
     */
    private long procIdOf(DynamicObject role) {
        long procId = DynamicObjectRefUtils.toId(role.get("flowruproc"));
        if (procId == 0L) {
            DynamicObject node = nodeHelper.queryOne(DynamicObjectRefUtils.toId(role.get("flowrunode")));
            procId = node == null ? 0L : DynamicObjectRefUtils.toId(node.get("flowruproc"));
        }
        return procId;
    }

    /**
     * Returns null when the instance id is 0, the instance is missing, or it has no current node.
     */
    private DynamicObject currentNode(long procId) {
        DynamicObject proc = procId == 0L ? null : new HRBaseServiceHelper("pbs_flowruproc").queryOne(procId);
        long nodeId = proc == null ? 0L : DynamicObjectRefUtils.toId(proc.get("currentnode"));
        return nodeId == 0L ? null : nodeHelper.queryOne(nodeId);
    }

    private DynamicObject[] sortedNodes(long procId) {
        DynamicObject[] nodes = nodeHelper.query(new QFilter[]{new QFilter("flowruproc", "=", procId)});
        // Sorted in place, ascending by index.
        Arrays.sort(nodes, Comparator.comparingInt(node -> node.getInt("index")));
        return nodes;
    }

    private DynamicObject[] sortedRoles(long nodeId) {
        DynamicObject[] roles = roleHelper.query(new QFilter[]{new QFilter("flowrunode", "=", nodeId)});
        // Sorted in place, ascending by turnoversort.
        Arrays.sort(roles, Comparator.comparingInt(role -> role.getInt("turnoversort")));
        return roles;
    }

    /**
     * A node whose definition is not found is treated as not cross-score.
     */
    private static boolean isCrossNode(DynamicObject node) {
        DynamicObject defNode = new HRBaseServiceHelper("pbs_flowdefnode").queryOne(DynamicObjectRefUtils.toId(node.get("flownodedef")));
        return defNode != null && defNode.getBoolean("crossscore");
    }

    /**
     * 角色名：角色上的，没有时取其定义角色的
     */
    private static String roleName(DynamicObject role) {
        if (role == null) {
            return "";
        }
        if (role.getString("rolename") != null) {
            return role.getString("rolename");
        }
        DynamicObject defRole = new HRBaseServiceHelper("pbs_flowdefrole").queryOne(DynamicObjectRefUtils.toId(role.get("flowdefrole")));
        return defRole == null ? "" : defRole.getString("rolename");
    }

    private static String roleStatusText(String code) {
        // An unknown or null code gives an empty string.
        FlowRuRoleStatusEnum status = FlowRuRoleStatusEnum.getFlowRuRoleStatusByCode(code);
        return status == null ? "" : status.getText();
    }

    private static String personText(DynamicObject evalObj) {
        // The name and number are separated by a space; a null object gives an empty string.
        return evalObj == null ? "" : evalObj.getString("person.name") + " " + evalObj.getString("person.number");
    }

    /**
     * 用户显示为“姓名（工号）”，没有工号时只有姓名；可给用户行或其id
     */
    private static String userText(Object user) {
        // A DynamicObject with a loaded name is used directly. Anything else, including a bare
        // reference from ref, is treated as an id and loaded from bos_user. For example, name "Li"
        // with number "U1" gives "Li（U1）".
        DynamicObject row = user instanceof DynamicObject d && d.getString("name") != null ? d
                : new HRBaseServiceHelper("bos_user").queryOne(DynamicObjectRefUtils.toId(user));
        if (row == null) {
            return "";
        }
        String number = row.getString("number");
        return number == null || number.isEmpty() ? row.getString("name") : row.getString("name") + "（" + number + "）";
    }

    private static String yesNo(boolean yes) {
        return yes ? ResManager.loadKDString("是", "EvalManageDomainService_9", "opmc-epa-business")
                : ResManager.loadKDString("否", "EvalManageDomainService_10", "opmc-epa-business");
    }

    /**
     * A null row or null field gives an empty string, so export rows never hold null texts.
     */
    private static String text(DynamicObject row, String field) {
        return row == null || row.getString(field) == null ? "" : row.getString(field);
    }

    /**
     * Builds a reference value that carries only the id, used when a reference field is set before
     * saving.
     */
    private static DynamicObject ref(String entity, long id) {
        DynamicObject ref = new DynamicObject(entity);
        ref.set("id", id);
        return ref;
    }
}
