/*
 * Answers the evaluation pages' questions about flow tasks: status checks and transitions,
 * submission and rollback, permission and anonymity settings, and lookups of evaluation records by
 * task, object or indicator across the normal, plus-minus, attachment, sum and custom areas. Task
 * order comes from order(), which combines the node index and the role turnover sort once
 * withNodeAndRole has replaced the node and role references with loaded rows. getTasksBefore and
 * getPreRoleLastTask build on that order to find the preceding role's latest processed task. Many
 * methods simply forward to the area and task domain services or to the overall service, which
 * also calls back into this class.
 */
package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.util.Pair;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.assignindicator.service.AssignIndicatorDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentAreaEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.domain.evaluating.service.EvalAreaDomainService;
import kd.opmc.epa.business.domain.evaluating.service.EvalTaskDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FLowOpEnum;

/**
 * 评估对象评估详情应用服务：流程任务（pbs_flowrutask）及各区域的评估记录。
 * <p>
 * 一个评估对象的评估流程实例（flowruproc）下有多个任务，每个任务属于一个运行节点（flowrunode，序号 index）
 * 和节点中的一个角色（flowrurole，顺序号 turnoversort）；按（节点序号，角色顺序号）排出先后。
 * 某任务的“前序角色最后任务”是排在它前面、最靠近它的角色中最后处理完成的任务。
 * </p>
 */
public class ActEvalObjDetailApplicationService {

    /**
     * Eager singleton. The three helper fields below are created once with it and shared by every
     * call.
     */
    private static final ActEvalObjDetailApplicationService INSTANCE = new ActEvalObjDetailApplicationService();

    private static final String ENTITY_TASK = "pbs_flowrutask";

    /**
     * 合计区评估记录、自定义区域评估记录
     */
    private static final String ENTITY_SUM_RECORD = "epa_sumevalrecord";

    private static final String ENTITY_CUSTOM_RECORD = "epa_objcustomareains";

    /**
     * 流程实例状态（procstatus）：废弃、暂停、挂起
     */
    private static final String PROC_DEPRECATED = "60";

    private static final String PROC_STOPPED = "70";

    private static final String PROC_PENDING = "90";

    /**
     * Used by task loads, status checks and ordering. The node and role helpers serve
     * withNodeAndRole.
     */
    private final HRBaseServiceHelper taskHelper = new HRBaseServiceHelper(ENTITY_TASK);

    private final HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");

    private final HRBaseServiceHelper roleHelper = new HRBaseServiceHelper("pbs_flowrurole");

    private ActEvalObjDetailApplicationService() {
    }

    public static ActEvalObjDetailApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 任务信息（含运行节点、角色）
     */
    public DynamicObject queryTaskInfo(Long taskId) {
        // Node and role are resolved so that callers can read paths such as flowrunode.index,
        // flowrunode.iscrossnode and flowrurole.turnoversort.
        DynamicObject task = taskHelper.loadSingle(taskId);
        return task == null ? null : withNodeAndRole(task);
    }

    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
        // Loads all tasks in one query, then resolves each task's node and role, which costs two
        // more loads per task.
        DynamicObject[] tasks = taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds)});
        for (DynamicObject task : tasks) {
            withNodeAndRole(task);
        }
        return tasks;
    }

    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return queryTaskInfos(taskIds);
    }

    /**
     * 任务权重：任务自身的权重（任务数据没有单独的权重，为1）；区域页面再乘节点权重%、角色权重%。任务不存在时为null
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        return taskId == null || taskHelper.loadSingle(taskId) == null ? null : BigDecimal.ONE;
    }

    /**
     * 任务要评估的指标：任务id -> 指标id（任务的 indentry 分录）
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIds) {
        Map<Long, List<Long>> result = new HashMap<>(16);
        // Tasks that are not found are absent from the map. A task with no indentry rows maps to
        // an empty list.
        for (DynamicObject task : taskHelper.query(new QFilter[]{new QFilter("id", "in", taskIds)})) {
            List<Long> indicatorIds = new ArrayList<>(10);
            for (DynamicObject entry : task.getDynamicObjectCollection("indentry")) {
                indicatorIds.add(DynamicObjectRefUtils.toId(entry.get("indicator")));
            }
            result.put(task.getLong("id"), indicatorIds);
        }
        return result;
    }

    /**
     * 任务是否在流程的第一个节点的第一个角色（前面没有任何任务）
     */
    public boolean isFirstNodeAndRole(Long taskId) {
        // A missing task also counts as first. Any task with a lower order, whatever its status,
        // makes this false.
        DynamicObject task = queryTaskInfo(taskId);
        return task == null || getTasksBefore(task, false, false).isEmpty();
    }

    /**
     * 紧邻的前序角色所在节点是否为跨节点（交叉评估）节点
     */
    public boolean isCrossNodeOfPreRole(Long taskId) {
        DynamicObject task = queryTaskInfo(taskId);
        if (task == null) {
            return false;
        }
        List<DynamicObject> before = getTasksBefore(task, false, false);
        // After sorting, the last element is the nearest preceding task, and its node's
        // iscrossnode decides the answer. The result is false when nothing precedes the task.
        return !before.isEmpty() && before.get(before.size() - 1).getBoolean("flowrunode.iscrossnode");
    }

    /**
     * These four variants differ in only two ways: whether cross nodes are skipped when finding
     * the preceding task, and whether records without a score soe are dropped.
     */
    public Map<Long, DynamicObject> queryIndicatorEvalRecordOfPreRoleLastTask(Long taskId, AreaRegEnum area) {
        return recordsByIndicator(getPreRoleLastTask(taskId, false), area, false);
    }

    public Map<Long, DynamicObject> queryIndicatorEvalScoreRecordOfPreRoleLastTask(Long taskId, AreaRegEnum area) {
        return recordsByIndicator(getPreRoleLastTask(taskId, false), area, true);
    }

    /**
     * 同上，前序角色只在非跨节点中找
     */
    public Map<Long, DynamicObject> queryIndEvalRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum area) {
        return recordsByIndicator(getPreRoleLastTask(taskId, true), area, false);
    }

    public Map<Long, DynamicObject> queryIndEvalScoreRecordOfPreRoleLastTaskNotCross(Long taskId, AreaRegEnum area) {
        return recordsByIndicator(getPreRoleLastTask(taskId, true), area, true);
    }

    /**
     * 合并评估（跨节点）时，各任务的前序角色最后任务对指定指标的评估记录
     *
     * @param taskMap 任务id -> 指标id
     */
    public IndicatorEvalRecordBo queryPreTaskCrossEvalRecord(Map<Long, List<Long>> taskMap, AreaRegEnum area) {
        IndicatorEvalRecordBo recordBo = new IndicatorEvalRecordBo();
        // The raw-map cast and the toId conversions accept keys and values that arrive as other
        // number types. Each map entry is handled as one task with its own indicator list.
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) taskMap).entrySet()) {
            List<Long> indicatorIds = new ArrayList<>(10);
            for (Object indicatorId : (List<?>) entry.getValue()) {
                indicatorIds.add(DynamicObjectRefUtils.toId(indicatorId));
            }
            DynamicObject preTask = getPreRoleLastTask(DynamicObjectRefUtils.toId(entry.getKey()), false);
            // Only indicators assigned to the task are kept. When two tasks report the same
            // indicator, the later map entry overwrites the earlier one. A record goes into the
            // score map only when soe is set, so scoreEvalRecordMap is always a subset of
            // finishEvalRecordMap.
            recordsByIndicator(preTask, area, false).forEach((indicatorId, record) -> {
                if (indicatorIds.contains(indicatorId)) {
                    recordBo.getFinishEvalRecordMap().put(indicatorId, record);
                    if (record.get("soe") != null) {
                        recordBo.getScoreEvalRecordMap().put(indicatorId, record);
                    }
                }
            });
        }
        return recordBo;
    }

    /**
     * 汇总区域配置（epa_sumconf）
     */
    public DynamicObject querySumConfInfoById(long sumConfId) {
        return new HRBaseServiceHelper("epa_sumconf").loadSingle(sumConfId);
    }

    /**
     * 前序角色最后任务的合计区评估记录（ole、eval），没有时为null
     */
    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        // Returns null straight away when no processed task precedes this one.
        DynamicObject preTask = getPreRoleLastTask(taskId, false);
        if (preTask == null) {
            return null;
        }
        DynamicObject[] records = new HRBaseServiceHelper(ENTITY_SUM_RECORD)
                .query(new QFilter[]{new QFilter("flowrutask", "=", preTask.getLong("id"))});
        // If the preceding task has several sum records, the last one in query order is returned.
        return records.length == 0 ? null : records[records.length - 1];
    }

    /**
     * 指标的评估记录，按修改时间倒序：指标id -> 记录（记录含节点、角色，评价人 modifier 为用户那一行）
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum area) {
        // Records are sorted newest first before grouping. Each indicator's list therefore stays
        // newest first, and the map's key order follows each indicator's newest record.
        DynamicObject[] records = DynamicObjectRefUtils.sort(new HRBaseServiceHelper(recordEntity(area))
                .query(new QFilter[]{new QFilter("indicator", "in", indicatorIds)}), "modifytime desc");
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject record : records) {
            withNodeAndRole(record);
            // Replaces the modifier reference with the loaded user row.
            DynamicObjectRefUtils.resolve(record, "modifier", "bos_user");
            result.computeIfAbsent(DynamicObjectRefUtils.toId(record.get("indicator")), k -> new ArrayList<>(10)).add(record);
        }
        return result;
    }

    /**
     * 当前任务查看其他评价的权限：角色顺序号 turnoversort、运行角色 flowruroleId、节点序号 flowrunodeIndex，
     * 以及活动的动态权限在任务节点定义上的评估范围（评分内容编码 -> 展示范围编码，如 sum -> show_all）
     */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        Map<String, Object> config = new HashMap<>(8);
        DynamicObject task = taskId == null ? null : queryTaskInfo(taskId);
        // Without a task, both order values default to 0 and flowruroleId is left out.
        config.put("turnoversort", task == null ? 0 : task.getInt("flowrurole.turnoversort"));
        config.put("flowrunodeIndex", task == null ? 0 : task.getInt("flowrunode.index"));
        if (task != null) {
            config.put("flowruroleId", DynamicObjectRefUtils.toId(task.get("flowrurole")));
            DynamicObject activity = queryActivityById(activityIdOfTask(task));
            long nodeDefId = DynamicObjectRefUtils.toId(task.get("flowrunode.flownodedef"));
            // The scope entries are merged only when both the activity and a non-zero node
            // definition id are found. They sit in the same map as the order values.
            if (activity != null && nodeDefId != 0L) {
                config.putAll(queryProcessPermSettingScopeNew(DynamicObjectRefUtils.toId(activity.get("dynamicpermission")), nodeDefId));
            }
        }
        return config;
    }

    /**
     * 任务的考核活动：任务上的 activity，没有时为其流程实例的评估对象的活动
     */
    private long activityIdOfTask(DynamicObject task) {
        long activityId = DynamicObjectRefUtils.toId(task.get("activity"));
        // A zero activity on the task triggers the fallback through the process's evaluated
        // object. If that is missing too, the result is 0.
        if (activityId == 0L) {
            DynamicObject evalObj = queryActEvalObjByFlowInsId(DynamicObjectRefUtils.toId(task.get("flowruproc")));
            activityId = evalObj == null ? 0L : DynamicObjectRefUtils.toId(evalObj.get("activity"));
        }
        return activityId;
    }

    /**
     * 任务所在节点定义的匿名设置：节点定义id -> {anonymous: anonymous | not_anonymous}
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        Map<Long, Object> result = new HashMap<>(16);
        for (DynamicObject task : queryTaskInfos(taskIds)) {
            // Tasks that share a node definition produce a single entry. Tasks whose node has no
            // definition are skipped.
            DynamicObject nodeDef = nodeDef(task);
            if (nodeDef != null) {
                Map<String, Object> anonymousConfig = new HashMap<>(2);
                anonymousConfig.put("anonymous", nodeDef.getBoolean("anonymous") ? "anonymous" : "not_anonymous");
                result.put(nodeDef.getLong("id"), anonymousConfig);
            }
        }
        return result;
    }

    /**
     * 等级下拉项：ruleId 是评估表单时取它的总评绩效等级（sumperflevel），否则为绩效等级本身
     */
    public List<ComboItem> queryPerfLevelItemByRule(Long ruleId) {
        DynamicObject assessForm = ruleId == null ? null : new HRBaseServiceHelper("epa_assessform").loadSingle(ruleId);
        // Example: an id that loads as an assessment form with sumperflevel 88 yields the items of
        // rule 88. An id that loads no form is passed through unchanged as a perf level id.
        return queryPerfLevelItemByLevel(assessForm == null ? ruleId : DynamicObjectRefUtils.toId(assessForm.get("sumperflevel")));
    }

    /**
     * 绩效等级（hbss_perflevel）的等级下拉项
     */
    public List<ComboItem> queryPerfLevelItemByLevel(Long perfLevelId) {
        return ActEvalObjOverallApplicationService.getInstance().queryPerfLevelItemByRule(perfLevelId);
    }

    /**
     * 评估对象的批量调整评分记录
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long actEvalObjId) {
        DynamicObject[] records = new HRBaseServiceHelper("epa_evaladjrecord")
                .query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId)});
        for (DynamicObject record : records) {
            // Replaces each record's task reference with the loaded task row.
            DynamicObjectRefUtils.resolve(record, "flowrutask", ENTITY_TASK);
        }
        return records;
    }

    /**
     * 评估对象在评估流程实例中的常规指标区评估记录
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(long actEvalObjId, long evalFlowInsId) {
        // Both filters apply, so only records of this object within this one process instance are
        // returned.
        DynamicObject[] records = new HRBaseServiceHelper(recordEntity(AreaRegEnum.NORM_INDCTR_AREA)).query(new QFilter[]{
                new QFilter("actevalobj", "=", actEvalObjId), new QFilter("flowruproc", "=", evalFlowInsId)});
        for (DynamicObject record : records) {
            withNodeAndRole(record);
        }
        return records;
    }

    // ---------- 评估页面（被评估人评估详情）用到的查询 ----------

    /**
     * 打开评估页面时的状态：任务待处理或处理中可编辑，否则查看
     */
    public OperationStatus getViewStatusOfTask(Long taskId) {
        DynamicObject task = taskHelper.loadSingle(taskId);
        // Only waiting or processing tasks open for edit. A missing task or any other status opens
        // read-only.
        return task != null && isOpen(task.getString("taskstatus")) ? OperationStatus.EDIT : OperationStatus.VIEW;
    }

    /**
     * 打开任务：待处理的任务变为处理中
     */
    public void processTask(Long taskId) {
        DynamicObject task = FlowRuSecondDomainService.getInstance().queryTaskByPkValue(taskId);
        // Only a waiting task changes; its update time is set at the same time and it is saved
        // through the flow domain service. Repeated calls on a task already processing do nothing.
        if (task != null && FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
            task.set("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode());
            task.set("updatestatustime", new Date());
            FlowRuSecondDomainService.getInstance().saveTask(task);
        }
    }

    /**
     * 任务的状态，任务不存在时为null
     */
    public FlowRuTaskStatusEnum getTaskStatus(String taskId) {
        DynamicObject task = taskHelper.loadSingle(Long.parseLong(taskId));
        return task == null ? null : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
    }

    /**
     * 保存前检查用的状态：有任务已退回、已失效或已评估时为该状态（按此顺序），否则为第一个任务的状态
     */
    public FlowRuTaskStatusEnum getTaskStatusForCheck(List<Long> taskIds) {
        Map<Long, String> statuses = FlowRuSecondDomainService.getInstance().queryTasksStatusByIds(toIds(taskIds));
        // Blocking statuses are checked in priority order: returned, then expired, then processed.
        // For example, a mix of expired and processed tasks reports expired.
        for (FlowRuTaskStatusEnum blocking : new FlowRuTaskStatusEnum[]{FlowRuTaskStatusEnum.RETURNED,
                FlowRuTaskStatusEnum.EXPIRED, FlowRuTaskStatusEnum.PROCESSED}) {
            if (statuses.containsValue(blocking.getCode())) {
                return blocking;
            }
        }
        // With no blocking status, the result is whichever status the returned map iterates first,
        // or null when there are no tasks.
        return statuses.isEmpty() ? null : FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(statuses.values().iterator().next());
    }

    /**
     * 清除任务的“被退回过”标记
     */
    public void resetRollBackedMark(List<Long> taskIds) {
        for (DynamicObject task : FlowRuSecondDomainService.getInstance().queryTaskByIds(toIds(taskIds))) {
            // Only flagged tasks are saved, one save per task.
            if (task.getBoolean("isrollbacked")) {
                task.set("isrollbacked", Boolean.FALSE);
                FlowRuSecondDomainService.getInstance().saveTask(task);
            }
        }
    }

    /**
     * 提交前检查：每个任务须存在、待处理或处理中，所在流程实例未挂起；否则抛出业务异常（提示原因）
     */
    public void checkEvalTaskAndProcStatus(List<Long> taskIds) {
        // Checks run task by task in a fixed order: existence, suspended process, then open
        // status. The first failure throws, and later tasks are not checked.
        for (Long taskId : toIds(taskIds)) {
            DynamicObject task = FlowRuSecondDomainService.getInstance().queryTaskByPkValue(taskId);
            if (task == null) {
                throw new KDBizException(ResManager.loadKDString("任务已失效。", "ActEvalObjDetailApplicationService_0",
                        "opmc-epa-business"));
            }
            if (isEvalTaskProcStatusPending(taskId)) {
                throw new KDBizException(ResManager.loadKDString("评估流程已挂起，请联系绩效管理员。",
                        "ActEvalObjDetailApplicationService_1", "opmc-epa-business"));
            }
            String status = task.getString("taskstatus");
            if (!isOpen(status)) {
                // The message shows the status text when the code maps to an enum value, and the
                // raw code otherwise.
                FlowRuTaskStatusEnum statusEnum = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(status);
                throw new KDBizException(ResManager.loadKDString("任务状态为“{0}”，不能提交。",
                        "ActEvalObjDetailApplicationService_2", "opmc-epa-business",
                        statusEnum == null ? status : statusEnum.getText()));
            }
        }
    }

    /**
     * 任务所在流程实例是否已挂起（流程实例状态 procstatus 为挂起 90）
     */
    public boolean isEvalTaskProcStatusPending(Long taskId) {
        // The constant is on the left, so a missing task or process (null status) simply compares
        // false.
        return PROC_PENDING.equals(procStatusOfTask(taskId));
    }

    /**
     * 任务所在流程实例是否已暂停（procstatus 为暂停 70）
     */
    public boolean isEvalTaskProcStatusStop(Long taskId) {
        return PROC_STOPPED.equals(procStatusOfTask(taskId));
    }

    /**
     * 任务所在流程实例是否已废弃（procstatus 为废弃 60）
     */
    public boolean isEvalTaskProcStatusDeprecated(Long taskId) {
        return PROC_DEPRECATED.equals(procStatusOfTask(taskId));
    }

    /**
     * 指标制定等任务打开前的检查（opName 为操作名，如“制定”）
     */
    public Pair<Boolean, String> checkTaskInfo(long taskId, String opName) {
        return AssignIndicatorDomainService.getInstance().checkTaskInfo(taskId, opName);
    }

    public DynamicObject processTaskAndGetTask(long taskId) {
        return AssignIndicatorDomainService.getInstance().processTaskAndGetTask(taskId);
    }

    public Long queryNodeId(Long taskId) {
        return AssignIndicatorDomainService.getInstance().queryNodeId(taskId);
    }

    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        return AssessActivityApplicationService.getInstance().queryGenInstance(areaInstanceIds);
    }

    /**
     * 消息打开任务前的检查：任务存在、属于当前用户且未失效
     */
    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        DynamicObject task = taskHelper.loadSingle(taskId);
        // Expiry is checked before ownership, so an expired task belonging to another user reports
        // expiry.
        if (task == null || FlowRuTaskStatusEnum.EXPIRED.getCode().equals(task.getString("taskstatus"))) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务已失效。", "ActEvalObjDetailApplicationService_3",
                    "opmc-epa-business"));
        }
        // Compares the handler id with the current user id as primitive longs.
        if (DynamicObjectRefUtils.toId(task.get("handler")) != RequestContext.get().getCurrUserId()) {
            return new Pair<>(Boolean.FALSE, ResManager.loadKDString("该任务不属于当前处理人。",
                    "ActEvalObjDetailApplicationService_4", "opmc-epa-business"));
        }
        return new Pair<>(Boolean.TRUE, "");
    }

    /**
     * 批量消息（batchTaskId）下满足条件的任务明细
     */
    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter filter) {
        return FlowRuSecondDomainService.getInstance().getBatchTaskDetails(batchTaskId, filter);
    }

    /**
     * 提交评估任务：任务须待处理或处理中，提交后流程往下走
     */
    public boolean submitEvalTask(String taskId) {
        // A task id that is not numeric makes Long.parseLong throw NumberFormatException before
        // anything is submitted.
        return submit(Long.parseLong(taskId));
    }

    /**
     * 提交任务，提交成功时把任务的区域记录写成各指标的评估记录（下一角色、历史、合计区据此读）
     */
    private boolean submit(Long taskId) {
        boolean submitted = FlowRuProcApplicationService.getInstance().submitTask(taskId);
        // Records are written only after the flow accepts the submission. A refused submit leaves
        // the records untouched and returns false.
        if (submitted) {
            area().saveEvalRecordOfTask(taskId);
        }
        return submitted;
    }

    /**
     * 合并评估的任务一起提交：submitSuccess 全部提交成功，successTaskIds 提交成功的任务
     */
    public Map<String, Object> submitEvalTask(String taskId, List<Long> mergeTaskIds) {
        List<Long> taskIds = toIds(mergeTaskIds);
        // The opened task is put first when it is not in the merge list, so it is always
        // submitted. It is not added twice when already present.
        if (!taskIds.contains(Long.parseLong(taskId))) {
            taskIds.add(0, Long.parseLong(taskId));
        }
        List<Long> successTaskIds = new ArrayList<>(taskIds.size());
        // Each task submits independently, and a failure does not stop the rest. Example: three
        // tasks with two accepted give submitSuccess false and a list of two ids.
        for (Long id : taskIds) {
            if (submit(id)) {
                successTaskIds.add(id);
            }
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("submitSuccess", successTaskIds.size() == taskIds.size());
        result.put("successTaskIds", successTaskIds);
        return result;
    }

    public void updateGenIndRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Both the per-indicator record entity and the area record entity of the normal area get
        // the flag, keeping the two in step.
        updateCanEdit(recordEntity(AreaRegEnum.NORM_INDCTR_AREA), taskIds, canEdit);
        updateCanEdit("epa_genarearecord", taskIds, canEdit);
    }

    public void updateAddSubIndRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Same pairing for the plus-minus area: indicator records and area records both get the
        // flag.
        updateCanEdit(recordEntity(AreaRegEnum.PLUS_MINUS_AREA), taskIds, canEdit);
        updateCanEdit("epa_addsubarearecord", taskIds, canEdit);
    }

    public void updateAttachIndRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Same pairing for the attachment area.
        updateCanEdit(recordEntity(AreaRegEnum.ATTACH_AREA), taskIds, canEdit);
        updateCanEdit("epa_attacharearecord", taskIds, canEdit);
    }

    public void updateCustomRecordCanEditByTask(List<Long> taskIds, boolean canEdit) {
        // Custom areas have a single record entity, and it holds the flag on the record itself.
        updateCanEdit(ENTITY_CUSTOM_RECORD, taskIds, canEdit);
    }

    /**
     * 退回到上一节点（批量）：每个参数的任务（合并任务时为其全部任务）退回，退回原因相同；code 为 "1" 时全部退回成功
     */
    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> params) {
        // Failures from all parameters accumulate in one ordered map, keyed by task id with the
        // reason text.
        Map<Long, String> failed = new LinkedHashMap<>(16);
        for (RollbackParamBo param : params) {
            // A merge task rolls back all of its merged tasks together. Otherwise a mutable
            // one-element list holds the single task.
            List<Long> taskIds = param.isMergeTask() ? toIds(param.getMergeTaskIds())
                    : new ArrayList<>(Collections.singletonList(param.getRuTaskId()));
            FlowValidateResultBo result = FlowRuSecondDomainService.getInstance().batchRollbackTasks(taskIds, param.getReason());
            if (result.getValidateMap() != null) {
                failed.putAll(result.getValidateMap());
            }
            // Only tasks not in the accumulated failures mark reopened tasks. Because failed is
            // shared across parameters, a task that failed earlier stays excluded later.
            for (Long taskId : taskIds) {
                if (!failed.containsKey(taskId)) {
                    markReopenedTasksRollBacked(taskId);
                }
            }
        }
        // The code is "1" only when no task in any parameter failed; otherwise it is "-1" and
        // carries the failure map.
        return new FlowValidateResultBo(failed.isEmpty() ? "1" : "-1", failed);
    }

    public DynamicObject queryActivityById(Long activityId) {
        return new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
    }

    /**
     * 评估表单（分数体系为库里的那一行）
     */
    public DynamicObject queryExecuteAssessForm(Long assessFormId) {
        DynamicObject form = new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
        if (form != null) {
            // Replaces the form's scoresystem reference with the loaded score system row.
            DynamicObjectRefUtils.resolve(form, "scoresystem", "hbss_scoresystem");
        }
        return form;
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return ActEvalObjOverallApplicationService.getInstance().queryAssessFormByTaskId(taskId);
    }

    public Long queryExecuteSchemeByActivityID(Long activityId) {
        DynamicObject activity = queryActivityById(activityId);
        // A missing activity yields null instead of an id.
        return activity == null ? null : DynamicObjectRefUtils.toId(activity.get("executescheme"));
    }

    /**
     * 执行计划（考核范围为库里的那一行）
     */
    public DynamicObject queryExecuteScheme(Long executeSchemeId) {
        DynamicObject scheme = new HRBaseServiceHelper("epa_executescheme").loadSingle(executeSchemeId);
        if (scheme != null) {
            // Replaces the scheme's assessscope reference with the loaded scope row.
            DynamicObjectRefUtils.resolve(scheme, "assessscope", "epa_objectscope");
        }
        return scheme;
    }

    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new HRBaseServiceHelper("hbss_scoresystem").loadSingle(scoreSystemId);
    }

    /**
     * 运行节点（节点定义 flownodedef 为其id）
     */
    public DynamicObject queryFlowDefNodeIdByruNodeId(Long ruNodeId) {
        return nodeHelper.loadSingle(ruNodeId);
    }

    /**
     * 评估对象的附件数
     */
    public int queryAttachmentCount(Long actEvalObjId) {
        // Counts matching attachment rows by loading them. The bill type is fixed to the
        // evaluated-object entity.
        return new HRBaseServiceHelper("bos_attachment").query(new QFilter[]{
                new QFilter("finterid", "=", actEvalObjId), new QFilter("fbilltype", "=", "epa_actevalobj")}).length;
    }

    /**
     * 任务在各区域的评估记录：键为 任务id 与 区域实例id 连写，值为评估记录id
     */
    public Map<String, Object> queryAreaEvalRecord(Long taskId) {
        Map<String, Object> result = new HashMap<>(8);
        // Walks the evaluation page entity of every area type. The key joins the two ids with no
        // separator, e.g. task 12 and area 345 give "12345". A later record with the same key
        // replaces the earlier id.
        for (AreaRegEnum area : AreaRegEnum.values()) {
            for (DynamicObject record : new HRBaseServiceHelper(area.getEvalObjAreaPageIdOfEval())
                    .query(new QFilter[]{new QFilter("flowrutask", "=", taskId)})) {
                result.put(taskId + "" + DynamicObjectRefUtils.toId(record.get("area")), record.getPkValue());
            }
        }
        return result;
    }

    /**
     * 区域实例是否有指标；跨节点评估时只看任务分到的指标（区域实例id -> 指标id）
     */
    public boolean queryObjIndicatorAreaEntry(Long areaRegId, Long areaInsId, Boolean isCrossEvaluate,
                                              Map<Long, List<Long>> areaIndicatorMap) {
        AreaRegEnum area = AreaRegEnum.get(areaRegId);
        if (area == null) {
            // An unknown area registration id gives false without any query.
            return false;
        }
        DynamicObject[] indicators = new HRBaseServiceHelper(indicatorEntity(area))
                .query(new QFilter[]{new QFilter("instanceid", "=", areaInsId)});
        // Outside cross evaluation, or when there is no assignment map, any indicator in the
        // instance is enough.
        if (!Boolean.TRUE.equals(isCrossEvaluate) || areaIndicatorMap == null || areaIndicatorMap.isEmpty()) {
            return indicators.length > 0;
        }
        Object assigned = ((Map<?, ?>) areaIndicatorMap).get(areaInsId);
        // A missing or non-list assignment for this instance means no indicator qualifies, so the
        // result is false.
        List<Long> assignedIds = assigned instanceof List ? toIds((List<?>) assigned) : Collections.emptyList();
        for (DynamicObject indicator : indicators) {
            if (assignedIds.contains(indicator.getLong("id"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 任务在自定义区域（区域配置 confId）的评估记录，没有时为null
     */
    public DynamicObject queryCustomAreaEvalRecordByConfId(Long taskId, Long confId) {
        DynamicObject[] records = new HRBaseServiceHelper(ENTITY_CUSTOM_RECORD).query(new QFilter[]{
                new QFilter("flowrutask", "=", taskId), new QFilter("areaconf", "=", confId)});
        // If several records match, the first one in query order is returned.
        return records.length == 0 ? null : records[0];
    }

    /**
     * 任务的自定义区域评估记录（第一条），没有时为null
     */
    public DynamicObject queryCustomAreaEvalRecord(Long taskId) {
        DynamicObject[] records = new HRBaseServiceHelper(ENTITY_CUSTOM_RECORD).query(new QFilter[]{new QFilter("flowrutask", "=", taskId)});
        return records.length == 0 ? null : records[0];
    }

    /**
     * 评估对象各自定义区域配置最新的评估记录：区域配置id（没有时为0）-> 记录
     */
    public Map<Long, DynamicObject> queryLastestCustomAreaRecordByEvalObjId(Long actEvalObjId) {
        Map<Long, DynamicObject> latest = new HashMap<>(16);
        // Records are sorted ascending by modifytime and then id, so each later put overwrites and
        // the newest record per configuration remains. Ties in modifytime go to the higher id.
        for (DynamicObject record : DynamicObjectRefUtils.sort(new HRBaseServiceHelper(ENTITY_CUSTOM_RECORD)
                .query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId)}), "modifytime,id")) {
            latest.put(DynamicObjectRefUtils.toId(record.get("areaconf")), record);
        }
        return latest;
    }

    /**
     * 前序（非跨节点）角色最后处理完成的任务id，没有时为null
     */
    public Long queryPreRoleLastTask(Long taskId) {
        // A null id returns null without calling the task domain service.
        return taskId == null ? null : task().queryPreRoleOfNoCrossLastTask(taskId);
    }

    /**
     * 评估对象的合计区评估记录，按修改时间倒序（任务为库里的那一行）
     */
    public DynamicObject[] querySumAreaEvalRecordDesc(long actEvalObjId) {
        // Re-sorts the resolved records newest first by modifytime.
        return DynamicObjectRefUtils.sort(querySumRecordByActEvalObjId(actEvalObjId), "modifytime desc");
    }

    /**
     * 评估对象的合计区评估记录（任务为库里的那一行）
     */
    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        return sumRecords(new QFilter("actevalobj", "=", actEvalObjId));
    }

    /**
     * 这些任务的合计区评估记录（任务为库里的那一行）
     */
    public DynamicObject[] querySumAreaEvalRecordByTaskIds(List<Long> taskIds) {
        return sumRecords(new QFilter("flowrutask", "in", toIds(taskIds)));
    }

    /**
     * 评估对象的调整记录（任务为库里的那一行）
     */
    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        return queryBatchAdjScoreRecord(actEvalObjId);
    }

    /**
     * 评估对象各运行节点的得分记录（flowrunode、sont）
     */
    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return new HRBaseServiceHelper("epa_objnoderesrecord").query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId)});
    }

    /**
     * 评估对象的常规指标区评估记录
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        return new HRBaseServiceHelper(recordEntity(AreaRegEnum.NORM_INDCTR_AREA))
                .query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId)});
    }

    /**
     * 评估流程实例对应的评估对象，没有时为null
     */
    public DynamicObject queryActEvalObjByFlowInsId(Long evalFlowInsId) {
        DynamicObject[] evalObjs = new HRBaseServiceHelper("epa_actevalobj")
                .query(new QFilter[]{new QFilter("evalflowins", "=", evalFlowInsId)});
        // When several objects share the process id, the first in query order is returned.
        return evalObjs.length == 0 ? null : evalObjs[0];
    }

    /**
     * 人员对应的用户（启用的 bos_user：person 为该人员）：人员id -> 用户id
     */
    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        Map<Long, Long> result = new HashMap<>(16);
        for (DynamicObject user : new HRBaseServiceHelper("bos_user").query(new QFilter[]{new QFilter("person", "in", toIds(personIds))})) {
            // Users whose enable is "0" are skipped; any other value, null included, counts as
            // enabled. If a person has several enabled users, the last one in query order wins.
            if (!"0".equals(user.getString("enable"))) {
                result.put(DynamicObjectRefUtils.toId(user.get("person")), user.getLong("id"));
            }
        }
        return result;
    }

    /**
     * 节点定义的匿名设置：节点定义id -> {anonymous: anonymous | not_anonymous}
     */
    public Map<Long, Object> queryNodeAnonymity(Long dynPermissionId, List<Long> flowDefNodeIds) {
        Map<Long, Object> result = new HashMap<>(16);
        // Keyed by node definition id, and every definition found gets an entry whether or not it
        // is anonymous.
        for (DynamicObject nodeDef : new HRBaseServiceHelper("pbs_flowdefnode").query(new QFilter[]{new QFilter("id", "in", toIds(flowDefNodeIds))})) {
            Map<String, Object> anonymousConfig = new HashMap<>(2);
            anonymousConfig.put("anonymous", nodeDef.getBoolean("anonymous") ? "anonymous" : "not_anonymous");
            result.put(nodeDef.getLong("id"), anonymousConfig);
        }
        return result;
    }

    /**
     * 动态权限中节点定义（flowNodeDefId）的内容区域权限：区域可见、可改及字段权限
     */
    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyFieldNew(Long dynPermissionId, long flowNodeDefId) {
        List<ContentAreaEntryEvaDto> result = new ArrayList<>(10);
        // The one-element list asks only about this node definition. A null config gives an empty
        // list.
        DynamicPermissionConfigVO config = new DynPermissionConfigService().getDynamicPermissions(dynPermissionId,
                Collections.singletonList(flowNodeDefId));
        if (config == null) {
            return result;
        }
        // A node with no content-area entries yields an empty list. Each area and its fields are
        // copied one to one into the evaluation DTOs.
        for (ContentAreaEntry area : config.getContentAreaEntriesMap().getOrDefault(flowNodeDefId, Collections.emptyList())) {
            ContentAreaEntryEvaDto dto = new ContentAreaEntryEvaDto();
            dto.setAreaPageInsId(area.getAreapageInsId());
            dto.setAreaPageId(area.getAreapageId());
            dto.setAreaDisplayItem(area.getAreaDisplay());
            dto.setAreaModifyItem(area.getAreaModify());
            List<ContentFieldEntryEvaDto> fields = new ArrayList<>(10);
            for (ContentFieldEntry field : area.getFieldEntries()) {
                ContentFieldEntryEvaDto fieldDto = new ContentFieldEntryEvaDto();
                fieldDto.setAreaFieldId(field.getAreaFieldId());
                fieldDto.setFieldDisplayItem(field.getFieldDisplay());
                fieldDto.setFieldModifyItem(field.getFieldModify());
                fieldDto.setFieldMustInputItem(field.getFieldMustInput());
                fields.add(fieldDto);
            }
            dto.setContentfieldentry(fields);
            result.add(dto);
        }
        return result;
    }

    public List<ContentAreaEntryEvaDto> queryProcessPermSettingByKeyField(Long dynPermissionId, long flowNodeDefId) {
        return queryProcessPermSettingByKeyFieldNew(dynPermissionId, flowNodeDefId);
    }

    /**
     * 任务节点上合计区（评估表单的 sumconf）字段的可见权限：字段编码（如 ose、ole）-> {fielddisplayitem: 是否可见}
     */
    public Map<String, Object> querySumFieldPermMap(Long taskId) {
        Map<String, Object> result = new HashMap<>(8);
        DynamicObject task = queryTaskInfo(taskId);
        DynamicObject activity = task == null ? null : queryActivityById(activityIdOfTask(task));
        // Follows task to activity to assessment form. Any missing link returns an empty map.
        DynamicObject assessForm = activity == null ? null : queryExecuteAssessForm(DynamicObjectRefUtils.toId(activity.get("assessform")));
        if (assessForm == null) {
            return result;
        }
        long sumConfId = DynamicObjectRefUtils.toId(assessForm.get("sumconf"));
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("epa_areafieldreg");
        for (ContentAreaEntryEvaDto area : queryProcessPermSettingByKeyFieldNew(DynamicObjectRefUtils.toId(activity.get("dynamicpermission")),
                DynamicObjectRefUtils.toId(task.get("flowrunode.flownodedef")))) {
            // Only the content area whose page instance is the form's sum configuration counts.
            // The null check comes first because comparing a null Long with the long id would
            // throw on unboxing.
            if (area.getAreaPageInsId() == null || area.getAreaPageInsId() != sumConfId) {
                continue;
            }
            for (ContentFieldEntryEvaDto field : area.getContentfieldentry()) {
                // Field ids that load nothing are skipped. Two entries with the same field number
                // leave the later one.
                DynamicObject areaField = fieldHelper.loadSingle(field.getAreaFieldId());
                if (areaField != null) {
                    Map<String, Object> perm = new HashMap<>(2);
                    // Display is true only for an explicit TRUE; null and false both hide the
                    // field. querySumPermMap in the overall service reads this value.
                    perm.put("fielddisplayitem", Boolean.TRUE.equals(field.getFieldDisplayItem()));
                    result.put(areaField.getString("number"), perm);
                }
            }
        }
        return result;
    }

    /**
     * 动态权限中节点定义的评估范围：评分内容编码 -> 展示范围编码（如 weight -> display，sum -> show_all）
     */
    public Map<String, Object> queryProcessPermSettingScopeNew(Long dynPermissionId, long flowNodeDefId) {
        Map<String, Object> result = new HashMap<>(8);
        // Asks the dynamic permission service only for this node definition. A null config gives
        // an empty map.
        DynamicPermissionConfigVO config = new DynPermissionConfigService().getDynamicPermissions(dynPermissionId,
                Collections.singletonList(flowNodeDefId));
        if (config == null) {
            return result;
        }
        HRBaseServiceHelper contentHelper = new HRBaseServiceHelper("epa_scorecontent");
        HRBaseServiceHelper showAreaHelper = new HRBaseServiceHelper("epa_scoreshowarea");
        // Entries whose content or show area cannot be loaded are skipped. A later entry with the
        // same content code replaces the earlier one.
        for (ScopeAreaEntry scope : config.getScopeAreaEntriesMap().getOrDefault(flowNodeDefId, Collections.emptyList())) {
            DynamicObject content = contentHelper.loadSingle(scope.getScoreContentId());
            DynamicObject showArea = showAreaHelper.loadSingle(scope.getScoreShowAreaId());
            if (content != null && showArea != null) {
                result.put(content.getString("number"), showArea.getString("number"));
            }
        }
        return result;
    }

    // ---------- 评估区域页面（ev1 的 EvalAreaDomainService / EvalTaskDomainService）----------

    public String calculateLevel(Long ruleId, BigDecimal ose) { return area().calculateLevel(ruleId, ose); }

    /**
     * This method, calculateLevel above it, and the one-line methods after it forward their
     * arguments unchanged to the area or task domain service.
     */
    public void deleteAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaRegId) { area().deleteAreaRecordByTaskAndAreaId(taskId, areaId, areaRegId); }

    public void deleteSumAreaRecordByTaskId(Long taskId) { area().deleteSumAreaRecordByTaskId(taskId); }

    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) { return area().getScoreRangeMap(actEvalObjId); }

    public boolean isExistsAreaRecordByTaskAndAreaId(Long taskId, Long areaId, Long areaRegId) { return area().isExistsAreaRecordByTaskAndAreaId(taskId, areaId, areaRegId); }

    public boolean isExistsSumAreaRecordByTaskId(Long taskId) { return area().isExistsSumAreaRecordByTaskId(taskId); }

    public boolean judgeTaskIsExitTargetFlowOp(Long taskId, FLowOpEnum flowOp) { return task().judgeTaskIsExitTargetFlowOp(taskId, flowOp); }

    public DynamicObject queryAssessForm(Long assessFormId) { return queryExecuteAssessForm(assessFormId); }

    public Map<String, Object> queryCustomAreaPerm(Long taskId, Long confId) { return area().queryCustomAreaPerm(taskId, confId); }

    public Map<Long, List<Long>> queryEvalRecord(AreaRegEnum area, Long areaId, Map<Long, List<Long>> taskIndMap) { return area().queryEvalRecord(area, areaId, taskIndMap); }

    public DynamicObject[] queryEvalRecordByIndicator(Long indicatorId, AreaRegEnum area) { return area().queryEvalRecordByIndicator(indicatorId, area); }

    public Map<Long, DynamicObject> queryEvalRecordByTaskIdsAndIndIds(AreaRegEnum area, List<Long> taskIds, List<Long> indicatorIds) { return area().queryEvalRecordByTaskIdsAndIndIds(area, taskIds, indicatorIds); }

    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum area) { return area().queryIndicator(areaId, area); }

    public DynamicObject[] queryIndicator(Long areaId, AreaRegEnum area, boolean isCross, List<Long> crossIndicatorIds) { return area().queryIndicator(areaId, area, isCross, crossIndicatorIds); }

    public DynamicObject queryIndicatorById(Long indicatorId, AreaRegEnum area) { return area().queryIndicatorById(indicatorId, area); }

    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHis(List<Long> indicatorIds, AreaRegEnum area) { return area().queryIndicatorEvalRecordHis(indicatorIds, area); }

    public DynamicObject[] queryIndicatorForGen(Long areaId) { return area().queryIndicatorForGen(areaId); }

    public DynamicObject queryLastCustomAreaRecordByObj(Long actEvalObjId, long confId) { return area().queryLastCustomAreaRecordByObj(actEvalObjId, confId); }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) { return task().queryNodeRoleConfigByTask(taskId); }

    public Long queryPreRoleLastTaskOfNextEval(Long taskId) { return task().queryPreRoleLastTaskOfNextEval(taskId); }

    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) { return task().queryPreRoleLastTaskOfNextGrade(taskId); }

    public Long queryPreRoleOfNoCrossLastTask(Long taskId) { return task().queryPreRoleOfNoCrossLastTask(taskId); }

    public DynamicObject querySumAreaEvalRecord(Long actEvalObjId, Long taskId) { return area().querySumAreaEvalRecord(actEvalObjId, taskId); }

    public DynamicObject[] querySumAreaEvalRecord(long actEvalObjId) { return area().querySumAreaEvalRecord(actEvalObjId); }

    public Map<Long, Map<String, Object>> queryTaskMap(List<Long> taskIds) { return task().queryTaskMap(taskIds); }

    public void saveAreaRecord(DynamicObject record, Long areaRegId) { area().saveAreaRecord(record, areaRegId); }

    public void saveMergeAddSubAreaRecord(DynamicObject record) { area().saveMergeAddSubAreaRecord(record); }

    public void saveMergeGenAreaRecord(DynamicObject record, String scoreCalcWay) { area().saveMergeGenAreaRecord(record, scoreCalcWay); }

    public void saveSumAreaRecord(DynamicObject record) { area().saveSumAreaRecord(record); }

    public void saveUpdateCustomArea(DynamicObject record) { area().saveUpdateCustomArea(record); }

    public void syncIndicatorInfo(DynamicObjectCollection rows, AreaRegEnum area, List<Long> importIndicatorIds) { area().syncIndicatorInfo(rows, area, importIndicatorIds); }

    private static EvalAreaDomainService area() {
        return EvalAreaDomainService.getInstance();
    }

    private static EvalTaskDomainService task() {
        return EvalTaskDomainService.getInstance();
    }

    /**
     * 退回后上一节点重新打开（待处理）的任务记下“被退回过”
     */
    private void markReopenedTasksRollBacked(Long returnedTaskId) {
        DynamicObject returned = queryTaskInfo(returnedTaskId);
        // The previous node is taken as index minus one. For example, a task returned at node
        // index 3 flags the waiting tasks at index 2 in the same process.
        int previousIndex = returned.getInt("flowrunode.index") - 1;
        for (DynamicObject task : taskHelper.query(new QFilter[]{
                new QFilter("flowruproc", "=", DynamicObjectRefUtils.toId(returned.get("flowruproc")))})) {
            withNodeAndRole(task);
            // Only tasks that are waiting again after the rollback are flagged, and each flagged
            // task is saved on its own.
            if (task.getInt("flowrunode.index") == previousIndex && FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
                task.set("isrollbacked", Boolean.TRUE);
                FlowRuSecondDomainService.getInstance().saveTask(task);
            }
        }
    }

    private static boolean isOpen(String taskStatus) {
        // Open means waiting or processing. getViewStatusOfTask and checkEvalTaskAndProcStatus
        // both use this test.
        return FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) || FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus);
    }

    /**
     * id列表（元素可能是解析JSON得到的整数）转为Long列表
     */
    private static List<Long> toIds(List<?> ids) {
        // A null list yields an empty list. The result is always a new ArrayList, so callers such
        // as submitEvalTask can add to it.
        List<Long> result = new ArrayList<>(ids == null ? 0 : ids.size());
        if (ids != null) {
            for (Object id : ids) {
                result.add(DynamicObjectRefUtils.toId(id));
            }
        }
        return result;
    }

    /**
     * 任务所在流程实例的状态，任务或实例不存在时为null
     */
    private String procStatusOfTask(Long taskId) {
        DynamicObject task = taskHelper.loadSingle(taskId);
        // A task that is missing, or whose process cannot be loaded, gives null.
        DynamicObject proc = task == null ? null : new HRBaseServiceHelper("pbs_flowruproc").loadSingle(DynamicObjectRefUtils.toId(task.get("flowruproc")));
        return proc == null ? null : proc.getString("procstatus");
    }

    /**
     * 任务的评估记录（区域记录时为其分录各指标行）是否可编辑
     */
    private static void updateCanEdit(String entity, List<Long> taskIds, boolean canEdit) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entity);
        for (DynamicObject record : helper.query(new QFilter[]{new QFilter("flowrutask", "in", toIds(taskIds))})) {
            boolean changed = false;
            // Entities whose names end in arearecord keep the flag on each entryentity row; other
            // entities keep it on the record itself.
            List<DynamicObject> rows = entity.endsWith("arearecord") ? record.getDynamicObjectCollection("entryentity")
                    : Collections.singletonList(record);
            for (DynamicObject row : rows) {
                // Only changed records are saved, so a second call with the same flag writes
                // nothing.
                if (row.getBoolean("iscanedit") != canEdit) {
                    row.set("iscanedit", canEdit);
                    changed = true;
                }
            }
            if (changed) {
                helper.saveOne(record);
            }
        }
    }

    /**
     * 合计区评估记录，任务换成库里的那一行
     */
    private DynamicObject[] sumRecords(QFilter filter) {
        DynamicObject[] records = new HRBaseServiceHelper(ENTITY_SUM_RECORD).query(new QFilter[]{filter});
        for (DynamicObject record : records) {
            // Replaces each sum record's task reference with the loaded task row.
            DynamicObjectRefUtils.resolve(record, "flowrutask", ENTITY_TASK);
        }
        return records;
    }

    /**
     * 区域实例的指标实体
     */
    private static String indicatorEntity(AreaRegEnum area) {
        // The normal indicator area, and any area type not listed, falls to the default entity.
        switch (area) {
            case PLUS_MINUS_AREA:
                return "epa_addsubareaind";
            case ATTACH_AREA:
                return "epa_attachareaind";
            default:
                return "epa_genareaindicator";
        }
    }

    /**
     * 区域的指标评估记录实体
     */
    private static String recordEntity(AreaRegEnum area) {
        // Same mapping rule as indicatorEntity: plus-minus and attachment have their own entities,
        // and everything else uses the normal area's.
        switch (area) {
            case PLUS_MINUS_AREA:
                return "epa_addsubevalrecord";
            case ATTACH_AREA:
                return "epa_attachevalrecord";
            default:
                return "epa_genevalrecord";
        }
    }

    /**
     * 任务的评估记录：指标id -> 记录；onlyScore 时只取有得分（soe）的
     */
    private Map<Long, DynamicObject> recordsByIndicator(DynamicObject task, AreaRegEnum area, boolean onlyScore) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        // A null task, for example when no preceding task exists, gives an empty map.
        if (task == null) {
            return result;
        }
        DynamicObject[] records = new HRBaseServiceHelper(recordEntity(area))
                .query(new QFilter[]{new QFilter("flowrutask", "=", task.getLong("id"))});
        for (DynamicObject record : records) {
            // With onlyScore, rows whose soe is null are dropped. Two records for the same
            // indicator leave the later one in query order.
            if (!onlyScore || record.get("soe") != null) {
                result.put(DynamicObjectRefUtils.toId(record.get("indicator")), record);
            }
        }
        return result;
    }

    /**
     * 前序角色中最后处理完成的任务，没有时为null
     *
     * @param notCross 为true时不在跨节点中找
     */
    private DynamicObject getPreRoleLastTask(Long taskId, boolean notCross) {
        DynamicObject task = queryTaskInfo(taskId);
        if (task == null) {
            return null;
        }
        // Only processed tasks before this one count, and cross nodes are excluded when notCross
        // is set.
        List<DynamicObject> before = getTasksBefore(task, true, notCross);
        if (before.isEmpty()) {
            return null;
        }
        // The nearest preceding role is the one with the highest order, and among its tasks the
        // highest id is taken as the last processed. Example: processed tasks with orders 1001,
        // 2001 and 2001 and ids 7, 9 and 8 give id 9.
        DynamicObject nearest = before.get(before.size() - 1);
        DynamicObject last = nearest;
        for (DynamicObject candidate : before) {
            if (order(candidate) == order(nearest) && candidate.getLong("id") > last.getLong("id")) {
                last = candidate;
            }
        }
        return last;
    }

    /**
     * 同一流程实例中排在任务前面的任务，按先后排列
     */
    private List<DynamicObject> getTasksBefore(DynamicObject task, boolean onlyProcessed, boolean notCross) {
        DynamicObject[] tasks = taskHelper.query(new QFilter[]{
                new QFilter("flowruproc", "=", DynamicObjectRefUtils.toId(task.get("flowruproc")))});
        // Tasks with the same order as this one, meaning the same node index and turnover sort, do
        // not count as before it; neither does the task itself.
        long current = order(task);
        List<DynamicObject> before = new ArrayList<>(tasks.length);
        for (DynamicObject other : tasks) {
            // Each task's node and role must be resolved before order() and the iscrossnode read
            // can use them.
            withNodeAndRole(other);
            if (order(other) >= current) {
                continue;
            }
            if (onlyProcessed && !FlowRuTaskStatusEnum.PROCESSED.getCode().equals(other.getString("taskstatus"))) {
                continue;
            }
            if (notCross && other.getBoolean("flowrunode.iscrossnode")) {
                continue;
            }
            before.add(other);
        }
        // Sorted ascending, so the last element is always the closest preceding task.
        before.sort(Comparator.comparingLong(ActEvalObjDetailApplicationService::order));
        return before;
    }

    /**
     * 先后顺序：节点序号在前，角色顺序号在后
     */
    private static long order(DynamicObject task) {
        // Example: node index 2 and turnover sort 3 give 2003, which comes before any task at node
        // 3 (3000 and up). The ordering holds while turnover sort stays below 1000. Both values
        // are read through the resolved node and role.
        return task.getLong("flowrunode.index") * 1000L + task.getLong("flowrurole.turnoversort");
    }

    /**
     * 把任务（或记录）的运行节点、角色换成库里的完整数据
     */
    private DynamicObject withNodeAndRole(DynamicObject row) {
        // Changes the row in place and returns it for chaining. order() and the flowrunode.* reads
        // depend on this having run.
        reload(row, "flowrunode", nodeHelper);
        reload(row, "flowrurole", roleHelper);
        return row;
    }

    private static void reload(DynamicObject row, String field, HRBaseServiceHelper helper) {
        long id = DynamicObjectRefUtils.toId(row.get(field));
        // A zero id, or a row not found in storage, leaves the field as it was.
        if (id != 0L) {
            DynamicObject stored = helper.loadSingle(id);
            if (stored != null) {
                row.set(field, stored);
            }
        }
    }

    private static DynamicObject nodeDef(DynamicObject task) {
        // A zero node definition id gives null without a query.
        long nodeDefId = DynamicObjectRefUtils.toId(task.get("flowrunode.flownodedef"));
        return nodeDefId == 0L ? null : new HRBaseServiceHelper("pbs_flowdefnode").loadSingle(nodeDefId);
    }
}
