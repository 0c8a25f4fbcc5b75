package kd.opmc.epa.business.application.service.evaluating;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.IndicatorEvalRecordBo;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 评估对象评估详情应用服务：流程任务（pbs_flowrutask）及各区域的评估记录。
 * <p>
 * 一个评估对象的评估流程实例（flowruproc）下有多个任务，每个任务属于一个运行节点（flowrunode，序号 index）
 * 和节点中的一个角色（flowrurole，顺序号 turnoversort）；按（节点序号，角色顺序号）排出先后。
 * 某任务的“前序角色最后任务”是排在它前面、最靠近它的角色中最后处理完成的任务。
 * </p>
 */
public class ActEvalObjDetailApplicationService {

    private static final ActEvalObjDetailApplicationService INSTANCE = new ActEvalObjDetailApplicationService();

    private static final String ENTITY_TASK = "pbs_flowrutask";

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
        DynamicObject task = taskHelper.loadSingle(taskId);
        return task == null ? null : withNodeAndRole(task);
    }

    public DynamicObject[] queryTaskInfos(List<Long> taskIds) {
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
     * 任务权重：节点权重 × 角色权重 / 100
     */
    public BigDecimal queryTaskWeight(Long taskId) {
        DynamicObject task = queryTaskInfo(taskId);
        if (task == null) {
            return null;
        }
        return task.getBigDecimal("flowrunode.nodeweight").multiply(task.getBigDecimal("flowrurole.roleweight"))
                .divide(BigDecimal.valueOf(100), 4, RoundingMode.HALF_UP);
    }

    /**
     * 任务要评估的指标：任务id -> 指标id（任务的 indentry 分录）
     */
    public Map<Long, List<Long>> queryTaskIndicators(List<Long> taskIds) {
        Map<Long, List<Long>> result = new HashMap<>(16);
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
        return !before.isEmpty() && before.get(before.size() - 1).getBoolean("flowrunode.iscrossnode");
    }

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
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) taskMap).entrySet()) {
            List<Long> indicatorIds = new ArrayList<>(10);
            for (Object indicatorId : (List<?>) entry.getValue()) {
                indicatorIds.add(DynamicObjectRefUtils.toId(indicatorId));
            }
            DynamicObject preTask = getPreRoleLastTask(DynamicObjectRefUtils.toId(entry.getKey()), false);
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
        DynamicObject preTask = getPreRoleLastTask(taskId, false);
        if (preTask == null) {
            return null;
        }
        DynamicObject[] records = new HRBaseServiceHelper("epa_sumevalrecord")
                .query(new QFilter[]{new QFilter("flowrutask", "=", preTask.getLong("id"))});
        return records.length == 0 ? null : records[records.length - 1];
    }

    /**
     * 指标的评估记录，按修改时间倒序：指标id -> 记录（记录含任务、节点、角色、评价人）
     */
    public Map<Long, List<DynamicObject>> queryIndicatorEvalRecordHisDesc(List<Long> indicatorIds, AreaRegEnum area) {
        DynamicObject[] records = DynamicObjectRefUtils.sort(new HRBaseServiceHelper(recordEntity(area))
                .query(new QFilter[]{new QFilter("indicator", "in", indicatorIds)}), "modifytime desc");
        Map<Long, List<DynamicObject>> result = new LinkedHashMap<>(16);
        for (DynamicObject record : records) {
            withNodeAndRole(record);
            result.computeIfAbsent(DynamicObjectRefUtils.toId(record.get("indicator")), k -> new ArrayList<>(10)).add(record);
        }
        return result;
    }

    /**
     * 当前任务查看其他评价的权限：角色顺序号 turnoversort、节点序号 flowrunodeIndex，
     * 得分可见范围 scope、评价描述可见范围 description（取节点定义的 soescope、descscope）
     */
    public Map<String, Object> queryPermissionConfig(Long taskId) {
        Map<String, Object> config = new HashMap<>(8);
        DynamicObject task = taskId == null ? null : queryTaskInfo(taskId);
        config.put("turnoversort", task == null ? 0 : task.getInt("flowrurole.turnoversort"));
        config.put("flowrunodeIndex", task == null ? 0 : task.getInt("flowrunode.index"));
        DynamicObject nodeDef = task == null ? null : nodeDef(task);
        if (nodeDef != null) {
            config.put("scope", nodeDef.getString("soescope"));
            config.put("description", nodeDef.getString("descscope"));
        }
        return config;
    }

    /**
     * 任务所在节点定义的匿名设置：节点定义id -> {anonymous: anonymous | not_anonymous}
     */
    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        Map<Long, Object> result = new HashMap<>(16);
        for (DynamicObject task : queryTaskInfos(taskIds)) {
            DynamicObject nodeDef = nodeDef(task);
            if (nodeDef != null) {
                Map<String, Object> anonymousConfig = new HashMap<>(2);
                anonymousConfig.put("anonymous", nodeDef.getBoolean("anonymous") ? "anonymous" : "not_anonymous");
                result.put(nodeDef.getLong("id"), anonymousConfig);
            }
        }
        return result;
    }

    public List<ComboItem> queryPerfLevelItemByRule(Long ruleId) {
        return ActEvalObjOverallApplicationService.getInstance().queryPerfLevelItemByRule(ruleId);
    }

    /**
     * 评估对象的批量调整评分记录
     */
    public DynamicObject[] queryBatchAdjScoreRecord(long actEvalObjId) {
        DynamicObject[] records = new HRBaseServiceHelper("epa_evaladjrecord")
                .query(new QFilter[]{new QFilter("actevalobj", "=", actEvalObjId)});
        for (DynamicObject record : records) {
            DynamicObjectRefUtils.resolve(record, "flowrutask", ENTITY_TASK);
        }
        return records;
    }

    /**
     * 评估对象在评估流程实例中的常规指标区评估记录
     */
    public DynamicObject[] queryGenRecordByActEvalObjId(long actEvalObjId, long evalFlowInsId) {
        DynamicObject[] records = new HRBaseServiceHelper(recordEntity(AreaRegEnum.NORM_INDCTR_AREA)).query(new QFilter[]{
                new QFilter("actevalobj", "=", actEvalObjId), new QFilter("flowruproc", "=", evalFlowInsId)});
        for (DynamicObject record : records) {
            withNodeAndRole(record);
        }
        return records;
    }

    /**
     * 区域的指标评估记录实体
     */
    private static String recordEntity(AreaRegEnum area) {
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
        if (task == null) {
            return result;
        }
        DynamicObject[] records = new HRBaseServiceHelper(recordEntity(area))
                .query(new QFilter[]{new QFilter("flowrutask", "=", task.getLong("id"))});
        for (DynamicObject record : records) {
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
        List<DynamicObject> before = getTasksBefore(task, true, notCross);
        if (before.isEmpty()) {
            return null;
        }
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
        long current = order(task);
        List<DynamicObject> before = new ArrayList<>(tasks.length);
        for (DynamicObject other : tasks) {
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
        before.sort(Comparator.comparingLong(ActEvalObjDetailApplicationService::order));
        return before;
    }

    /**
     * 先后顺序：节点序号在前，角色顺序号在后
     */
    private static long order(DynamicObject task) {
        return task.getLong("flowrunode.index") * 1000L + task.getLong("flowrurole.turnoversort");
    }

    /**
     * 把任务（或记录）的运行节点、角色换成库里的完整数据
     */
    private DynamicObject withNodeAndRole(DynamicObject row) {
        reload(row, "flowrunode", nodeHelper);
        reload(row, "flowrurole", roleHelper);
        return row;
    }

    private static void reload(DynamicObject row, String field, HRBaseServiceHelper helper) {
        long id = DynamicObjectRefUtils.toId(row.get(field));
        if (id != 0L) {
            DynamicObject stored = helper.loadSingle(id);
            if (stored != null) {
                row.set(field, stored);
            }
        }
    }

    private static DynamicObject nodeDef(DynamicObject task) {
        long nodeDefId = DynamicObjectRefUtils.toId(task.get("flowrunode.flownodedef"));
        return nodeDefId == 0L ? null : new HRBaseServiceHelper("pbs_flownodedef").loadSingle(nodeDefId);
    }
}
