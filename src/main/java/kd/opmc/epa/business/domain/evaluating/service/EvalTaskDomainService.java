/*
 * Answers questions about the tasks of one evaluation flow run. It loads a task and replaces its
 * node, role and handler references with the stored rows, builds id summaries, and reads a role's
 * switches from the JSON config of its role definition. The three pre-role lookups share
 * lastTaskBefore, which scans every task of the same run and ranks them by order(). order() reads
 * nested node and role fields, so a row must go through withRefs before it is ranked. Each config
 * read loads the role definition again; nothing is cached between calls.
 */
package kd.opmc.epa.business.domain.evaluating.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * 评估流程任务（pbs_flowrutask）领域服务：任务的先后、前序角色的任务、角色配置。
 * <p>
 * 一个评估流程实例（flowruproc）的任务属于运行节点（flowrunode，序号 index）和节点中的角色（flowrurole，顺序号
 * turnoversort），按（节点序号，角色顺序号）排先后；角色的配置（是否计算等级、评语是否带到下一角色等）在其角色定义
 * （flowrurole.flowdefrole，pbs_flowdefrole 的 confjson）中。
 * </p>
 */
public class EvalTaskDomainService {

    /**
     * Single shared instance; the only field is the task helper, so calls share no per-call state.
     */
    private static final EvalTaskDomainService INSTANCE = new EvalTaskDomainService();

    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper("pbs_flowrutask");

    private EvalTaskDomainService() {
    }

    public static EvalTaskDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 任务（运行节点、角色、处理人换成库里的数据行），不存在时为null
     */
    public DynamicObject queryTask(Long taskId) {
        // A null id returns null without a database read; a missing row also gives null.
        DynamicObject task = taskId == null ? null : taskHelper.loadSingle(taskId);
        // withRefs changes the loaded row in place and returns that same row.
        return task == null ? null : withRefs(task);
    }

    /**
     * 任务id -> {flowrutask, flowrunode, flowrurole, flowruproc}（各为id）
     */
    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // ids() turns a null list into an empty one and each id into a Long before the IN filter;
        // ids with no stored task get no entry in the result.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", ids(taskIds))})) {
            Map<String, Object> info = new HashMap<>(8);
            info.put("flowrutask", task.getLong("id"));
            // Unlike queryTask, the references are reduced to plain ids here, so no referenced
            // rows are loaded.
            info.put("flowrunode", DynamicObjectRefUtils.toId(task.get("flowrunode")));
            info.put("flowrurole", DynamicObjectRefUtils.toId(task.get("flowrurole")));
            info.put("flowruproc", DynamicObjectRefUtils.toId(task.get("flowruproc")));
            result.put(task.getLong("id"), info);
        }
        return result;
    }

    /**
     * 任务所在角色的配置（角色定义 confjson 中的 isscorenext、isgradecompute、isevaluate，没有的为false）；任务不存在时为null
     */
    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        DynamicObject task = queryTask(taskId);
        if (task == null) {
            return null;
        }
        // roleConf gives an empty JSONObject when there is no role definition or its JSON is
        // blank, so getBooleanValue returns false for every absent key.
        JSONObject conf = roleConf(task);
        NodeRoleConfigBo config = new NodeRoleConfigBo();
        config.setIsscorenext(conf.getBooleanValue("isscorenext"));
        config.setIsgradecompute(conf.getBooleanValue("isgradecompute"));
        config.setIsevaluate(conf.getBooleanValue("isevaluate"));
        return config;
    }

    /**
     * 排在任务前面、离它最近的、角色配置了总分与等级带到下一角色（isgradenext）的已处理任务的id，没有时为null
     */
    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        return lastTaskBefore(taskId, t -> roleConf(t).getBooleanValue("isgradenext"));
    }

    /**
     * 排在任务前面、离它最近的、角色配置了评语带到下一角色（isevaluatenext）的已处理任务的id，没有时为null
     */
    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        return lastTaskBefore(taskId, t -> roleConf(t).getBooleanValue("isevaluatenext"));
    }

    /**
     * 前序角色（不在跨节点中找）最后处理完成的任务的id，没有时为null
     */
    public Long queryPreRoleOfNoCrossLastTask(Long taskId) {
        // The condition is tested on each earlier candidate, not on taskId itself: a candidate
        // qualifies when its own node is not a cross node.
        return lastTaskBefore(taskId, t -> !t.getBoolean("flowrunode.iscrossnode"));
    }

    /**
     * 任务是否经过了该流程操作：退回（ROLLBACK）看任务是否被退回过（isrollbacked）
     */
    public boolean judgeTaskIsExitTargetFlowOp(Long taskId, FLowOpEnum flowOp) {
        DynamicObject task = queryTask(taskId);
        // Only ROLLBACK is recognised; any other operation, or a missing task, gives false.
        return task != null && flowOp == FLowOpEnum.ROLLBACK && task.getBoolean("isrollbacked");
    }

    /**
     * 同一流程实例中排在任务前面、满足条件的已处理任务里最后的一个（先后最靠后，同一角色中id最大）的id
     */
    private Long lastTaskBefore(Long taskId, Predicate<DynamicObject> condition) {
        // A missing task yields null before any scan.
        DynamicObject task = queryTask(taskId);
        if (task == null) {
            return null;
        }
        DynamicObject last = null;
        for (DynamicObject other : taskHelper.query(new QFilter[]{
                new QFilter("flowruproc", "=", DynamicObjectRefUtils.toId(task.get("flowruproc")))})) {
            // Each candidate needs its node and role rows loaded so that order() and the
            // conditions can read paths such as flowrunode.index; this costs three loads per task
            // of the run.
            withRefs(other);
            // Skips candidates at the same or a later position, which includes the task itself,
            // and those not PROCESSED. The condition runs last, so roleConf is only loaded for the
            // survivors.
            if (order(other) >= order(task)
                    || !FlowRuTaskStatusEnum.PROCESSED.getCode().equals(other.getString("taskstatus")) || !condition.test(other)) {
                continue;
            }
            // Keeps the greatest position and breaks ties in the same node and role by the larger
            // id. Example: candidates (2001, id 7), (2001, id 9) and (1003, id 4) give id 9.
            if (last == null || order(other) > order(last) || order(other) == order(last) && other.getLong("id") > last.getLong("id")) {
                last = other;
            }
        }
        return last == null ? null : last.getLong("id");
    }

    /**
     * 先后顺序：节点序号在前，角色顺序号在后
     */
    public static long order(DynamicObject task) {
        // Node index weighs 1000 per step: node 2 with role 3 gives 2003, which sorts after node 1
        // with role 999 at 1999.
        return task.getLong("flowrunode.index") * 1000L + task.getLong("flowrurole.turnoversort");
    }

    private static JSONObject roleConf(DynamicObject task) {
        // A zero id is treated as no role definition.
        long defRoleId = DynamicObjectRefUtils.toId(task.get("flowrurole.flowdefrole"));
        DynamicObject defRole = defRoleId == 0L ? null : new HRBaseServiceHelper("pbs_flowdefrole").loadSingle(defRoleId);
        String confJson = defRole == null ? null : defRole.getString("confjson");
        // A blank or missing JSON gives an empty object, so callers read false instead of handling
        // null.
        return confJson == null || confJson.trim().isEmpty() ? new JSONObject() : JSON.parseObject(confJson);
    }

    /**
     * Callers that read nested node or role paths rely on this having run first.
     */
    private static DynamicObject withRefs(DynamicObject row) {
        ref(row, "flowrunode", "pbs_flowrunode");
        ref(row, "flowrurole", "pbs_flowrurole");
        ref(row, "handler", "bos_user");
        return row;
    }

    /**
     * 把字段里的引用（id，或只带id的数据行）换成库里的那一行
     */
    static void ref(DynamicObject row, String field, String entity) {
        // When the id is zero or no stored row is found, the field keeps its previous value.
        long id = DynamicObjectRefUtils.toId(row.get(field));
        DynamicObject stored = id == 0L ? null : new HRBaseServiceHelper(entity).loadSingle(id);
        if (stored != null) {
            row.set(field, stored);
        }
    }

    /**
     * 列表中的id（JSON解析出的Integer、Long等）统一为Long
     */
    static List<Long> ids(List<?> values) {
        List<Long> result = new ArrayList<>(10);
        if (values != null) {
            for (Object value : values) {
                // Every element goes through toId, so a mix of Integer and Long values parsed from
                // JSON ends up as Long.
                result.add(DynamicObjectRefUtils.toId(value));
            }
        }
        return result;
    }
}
