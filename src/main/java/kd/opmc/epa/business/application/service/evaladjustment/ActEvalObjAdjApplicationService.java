/*
 * Serves the performance-adjustment pages. Most methods hand off to the overall-evaluation service
 * or other domain services. This class builds the adjustment columns and field permissions itself,
 * and reads and writes adjustment records keyed by workflow task. queryAdjPermMap derives the
 * permissions from the node's summary-area permissions, and querySumAdjConf and
 * querySumMustInputMap build on it. saveEvalAdjObj upserts one record per task.
 * updateActEvalObjInfo then copies the adjusted score and level from the records onto the
 * evaluation objects, so rows must be saved before it runs.
 */
package kd.opmc.epa.business.application.service.evaladjustment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.evalmanage.service.EvalManageDomainService;
import kd.opmc.epa.business.domain.targetformulate.service.TargetFormulateDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * 评估对象调整应用服务：绩效调整（epa_evaladjrecord：batcs/batcl 调整前得分与等级、atv 调整分、atcs/atcl 调整后得分与等级、
 * ins 调整说明）的任务、记录与配置；与总评相同的部分同总评应用服务
 */
public class ActEvalObjAdjApplicationService {

    private static final ActEvalObjAdjApplicationService INSTANCE = new ActEvalObjAdjApplicationService();

    private static final String ADJ_RECORD = "epa_evaladjrecord";

    private ActEvalObjAdjApplicationService() {
    }

    public static ActEvalObjAdjApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * Each delegating method fetches the overall-evaluation singleton through this accessor.
     */
    private static ActEvalObjOverallApplicationService overall() {
        return ActEvalObjOverallApplicationService.getInstance();
    }

    /**
     * 考核活动中已完成指标制定的评估对象id
     */
    public List<Long> queryFormulatedObjIdByActivityId(Long activityId) {
        return TargetFormulateDomainService.getInstance().queryFormulatedObjIdByActivityId(activityId);
    }

    /**
     * 考核活动中已完成结果汇总的评估对象id
     */
    public List<Long> queryPerfSummaryedObjIdByActivityId(Long activityId) {
        return ActivityObjRecordEntityService.getInstance().queryPerfSummaryedObjIdByActivityId(activityId);
    }

    /**
     * 考核活动中已完成评估的评估对象id
     */
    public List<Long> queryEvaluatedObjIdByActivityId(Long activityId) {
        return EvalManageDomainService.getInstance().queryEvaluatedObjIdByActivityId(activityId);
    }

    // ---------------------------------------------------------------- 与总评相同

    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        return overall().checkTaskInfo(taskId);
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter filter) {
        return overall().getBatchTaskList(batchTaskId, filter);
    }

    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        return overall().getBatchTaskDetails(batchTaskId);
    }

    public DynamicObject queryTaskInfo(Long taskId) {
        return overall().queryTaskInfo(taskId);
    }

    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return overall().queryTaskById(taskIds);
    }

    public Map<Long, String> queryTaskStatusMap(List<Long> taskIds) {
        return overall().queryTaskStatusMap(taskIds);
    }

    public void processTask(List<Long> taskIds) {
        overall().processTask(taskIds);
    }

    public List<Long> submitTask(List<Long> taskIds) {
        return overall().submitTask(taskIds);
    }

    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> params) {
        return overall().rollbackToLastNodeOrRole(params);
    }

    public boolean isFirstNodeAndRole(Long taskId) {
        return overall().isFirstNodeAndRole(taskId);
    }

    /**
     * Unlike its neighbours, this check goes to the detail-evaluation service.
     */
    public boolean isCrossNodeOfPreRole(Long taskId) {
        return ActEvalObjDetailApplicationService.getInstance().isCrossNodeOfPreRole(taskId);
    }

    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        return overall().queryPreRoleLastTaskOfNextEval(taskId);
    }

    public Map<String, Object> queryPermissionConfig(Long taskId) {
        return overall().queryPermissionConfig(taskId);
    }

    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        return overall().queryBatchProcessPermSettingScope(taskIds);
    }

    public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
        return overall().queryFlowRuProcByTaskId(taskId);
    }

    public WorkflowRuProcBo getRuProcInstance(Long flowRuProcId) {
        return overall().getRuProcInstance(flowRuProcId);
    }

    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        return overall().queryActEvalObjById(actEvalObjId);
    }

    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIds) {
        return overall().queryEvalObjById(actEvalObjIds);
    }

    public DynamicObject queryActEvalObjByFlowInsId(Long evalFlowInsId) {
        return overall().queryActEvalObjByFlowInsId(evalFlowInsId);
    }

    public DynamicObject[] queryPerffileById(List<Long> perffileIds) {
        return overall().queryPerffileById(perffileIds);
    }

    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        return overall().getUserIdsByPersonIds(personIds);
    }

    public DynamicObject queryActivityByTaskId(Long taskId) {
        return overall().queryActivityByTaskId(taskId);
    }

    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        return overall().queryAssessFormByTaskId(taskId);
    }

    public List<ComboItem> queryPerfLevelItemByRule(Long ruleId) {
        return overall().queryPerfLevelItemByRule(ruleId);
    }

    /**
     * Reads the level directly by id rather than through the overall service.
     */
    public DynamicObject queryPerfLevelById(Long perfLevelId) {
        return new HRBaseServiceHelper("hbss_perflevel").loadSingle(perfLevelId);
    }

    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        return overall().getScoreRangeMap(actEvalObjId);
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return overall().calculateLevel(assessFormId, score);
    }

    /**
     * 调整字段是否必录：atv、atcl、ins（取调整权限的 fieldmustinputitem）
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        Map<String, Object> perm = queryAdjPermMap(taskId);
        Map<String, Boolean> result = new HashMap<>(4);
        // Each pair links a column key to the permission key it reads. Since queryAdjPermMap sets
        // must-input only for adjustscore, the result is atv true, atcl false and ins false.
        String[][] fields = {{"atv", "adjustscore"}, {"atcl", "adjustrank"}, {"ins", "adjustdesc"}};
        for (String[] field : fields) {
            // The cast holds because queryAdjPermMap puts a Map under each of the three keys.
            result.put(field[0], Boolean.TRUE.equals(((Map<?, ?>) perm.get(field[1])).get("fieldmustinputitem")));
        }
        return result;
    }

    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        return overall().querySumAreaEvalRecord(taskId);
    }

    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return overall().querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        return overall().querySumRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject[] querySumRecordByActEvalObjIds(List<Long> actEvalObjIds) {
        List<DynamicObject> records = new ArrayList<>(16);
        // One query per id; the records are concatenated in the order of the ids.
        actEvalObjIds.forEach(id -> records.addAll(List.of(querySumRecordByActEvalObjId(id))));
        return records.toArray(new DynamicObject[0]);
    }

    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        return overall().queryAdjRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        return overall().queryGenRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return overall().queryNdrRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject queryGenAreaConf(Long confId) {
        return overall().queryGenAreaConf(confId);
    }

    public DynamicObject queryAddSubAreaConf(Long confId) {
        return overall().queryAddSubAreaConf(confId);
    }

    // ---------------------------------------------------------------- 调整

    /**
     * 员工信息列：姓名、工号（只读）
     */
    public List<Map<String, Object>> queryAdjPersonInfoFields(Long taskId) {
        return overall().queryOverallPersonInfoFields(taskId);
    }

    /**
     * 调整表格中的列：调整前得分 batcs、调整分 atv（可改、必录）、调整后得分 atcs，显示等级时调整前后等级 batcl、atcl，调整说明 ins
     */
    public List<Map<String, Object>> querySumAdjConf(Long taskId) {
        DynamicObject assessForm = queryAssessFormByTaskId(taskId);
        // The scale defaults to 2 without a form, otherwise it comes from numaccuracy and is
        // applied to every column.
        int scale = assessForm == null ? 2 : assessForm.getInt("numaccuracy");
        // Level items come from the form's sumperflevel, or from id 0 when there is no form.
        List<?> levels = overall().queryLevelColumnItems(assessForm == null ? 0L : DynamicObjectRefUtils.toId(assessForm.get("sumperflevel")));
        Map<String, Object> perm = queryAdjPermMap(taskId);
        List<Map<String, Object>> fields = new ArrayList<>(6);
        fields.add(adjColumn("batcs", "调整前得分", FieldTypeEnum.Decimal, true, false, scale, null));
        fields.add(adjColumn("atv", "调整分", FieldTypeEnum.Decimal, false, true, scale, null));
        fields.add(adjColumn("atcs", "调整后得分", FieldTypeEnum.Decimal, true, false, scale, null));
        // The level pair appears only when levels exist and adjustrank is displayed, which is the
        // default unless the summary permission sets false. The result therefore has 4 or 6
        // columns.
        if (!levels.isEmpty() && Boolean.TRUE.equals(((Map<?, ?>) perm.get("adjustrank")).get("fielddisplayitem"))) {
            fields.add(adjColumn("batcl", "调整前等级", FieldTypeEnum.Combo, true, false, scale, levels));
            fields.add(adjColumn("atcl", "调整后等级", FieldTypeEnum.Combo, false, false, scale, levels));
        }
        fields.add(adjColumn("ins", "调整说明", FieldTypeEnum.TextAreaProp, false, false, scale, null));
        return fields;
    }

    /**
     * Both id and key get the same value, every column is visible, and comboitem stays null for
     * columns that are not levels.
     */
    private static Map<String, Object> adjColumn(String key, String name, FieldTypeEnum type, boolean lock, boolean mustInput,
                                                 int scale, List<?> levels) {
        Map<String, Object> field = new HashMap<>(10);
        field.put("id", key);
        field.put("key", key);
        field.put("name", name);
        field.put("proptype", type);
        field.put("visible", true);
        field.put("lock", lock);
        field.put("mustinput", mustInput);
        field.put("scale", scale);
        field.put("comboitem", levels);
        return field;
    }

    /**
     * 任务节点上调整字段的权限：adjustscore、adjustrank、adjustdesc -> {fielddisplayitem, fieldmustinputitem, fieldmodifyitem}；
     * 显示取节点的合计区字段权限（没有设置时显示），调整分必录
     */
    public Map<String, Object> queryAdjPermMap(Long taskId) {
        Map<String, Object> sumPerm = overall().querySumPermMap(taskId);
        Map<String, Object> result = new HashMap<>(4);
        for (String key : new String[]{"adjustscore", "adjustrank", "adjustdesc"}) {
            // A missing entry, or one that is not a Map, gives a null display value.
            Object display = sumPerm.get(key) instanceof Map<?, ?> map ? map.get("fielddisplayitem") : null;
            Map<String, Boolean> perm = new HashMap<>(4);
            // Only an explicit Boolean.FALSE hides a field; null or true shows it. For example, a
            // node without summary permissions shows all three fields.
            perm.put("fielddisplayitem", !Boolean.FALSE.equals(display));
            // Must-input is true only for adjustscore, and modify is always true.
            perm.put("fieldmustinputitem", "adjustscore".equals(key));
            perm.put("fieldmodifyitem", Boolean.TRUE);
            result.put(key, perm);
        }
        return result;
    }

    /**
     * 任务所在节点定义的调整分上下限（adjusetscorelowerlimit、adjustscoreuplimit）
     */
    public DynamicObject queryAdjustScoreByTaskId(Long taskId) {
        DynamicObject task = queryTaskInfo(taskId);
        // Walks task, then runtime node, then node definition; a missing link gives null.
        DynamicObject node = task == null ? null : new HRBaseServiceHelper("pbs_flowrunode").loadSingle(DynamicObjectRefUtils.toId(task.get("flowrunode")));
        return node == null ? null : new HRBaseServiceHelper("pbs_flowdefnode").loadSingle(DynamicObjectRefUtils.toId(node.get("flownodedef")));
    }

    /**
     * 这些任务的调整记录（任务为库里的那一行）
     */
    public DynamicObject[] queryEvalObjAdjRecordByTaskId(List<Long> taskIds) {
        // Resolving flowrutask lets callers read the task as a loaded row instead of an id.
        DynamicObject[] records = new HRBaseServiceHelper(ADJ_RECORD).query(new QFilter[]{new QFilter("flowrutask", "in", taskIds)});
        for (DynamicObject record : records) {
            DynamicObjectRefUtils.resolve(record, "flowrutask", "pbs_flowrutask");
        }
        return records;
    }

    /**
     * 任务的调整记录，没有时为null
     */
    public DynamicObject queryAdjEvalRecord(Long taskId) {
        DynamicObject[] records = queryEvalObjAdjRecordByTaskId(List.of(taskId));
        // Takes the last element of the returned array, the same choice saveEvalAdjObj makes, so
        // reads and writes land on the same record.
        return records.length == 0 ? null : records[records.length - 1];
    }

    /**
     * 保存调整表格的行到各自任务的调整记录
     */
    public void saveEvalAdjRecord(DynamicObjectCollection rows) {
        rows.forEach(this::saveEvalAdjObj);
    }

    /**
     * 保存一行调整（actevalobj、flowrutask、batcs、batcl、atv、atcs、atcl、ins）到任务的调整记录
     */
    public void saveEvalAdjObj(DynamicObject adj) {
        long taskId = DynamicObjectRefUtils.toId(adj.get("flowrutask"));
        HRBaseServiceHelper helper = new HRBaseServiceHelper(ADJ_RECORD);
        DynamicObject[] saved = helper.query(new QFilter[]{new QFilter("flowrutask", "=", taskId)});
        DynamicObject record = saved.length == 0 ? null : saved[saved.length - 1];
        // A new record gets actevalobj and flowrutask once; an existing record keeps its
        // actevalobj even if the row carries another.
        if (record == null) {
            record = helper.generateEmptyDynamicObject();
            record.set("actevalobj", DynamicObjectRefUtils.toId(adj.get("actevalobj")));
            record.set("flowrutask", taskId);
        }
        // All six values are copied as they are, nulls included.
        for (String key : new String[]{"batcs", "batcl", "atv", "atcs", "atcl", "ins"}) {
            record.set(key, adj.get(key));
        }
        record.set("modifier", RequestContext.get().getCurrUserId());
        record.set("modifytime", new Date());
        helper.saveOne(record);
    }

    /**
     * 提交的调整生效：任务所属评估对象的得分与等级（atcs、atcl）改为调整后的
     */
    public void updateActEvalObjInfo(List<Long> taskIds) {
        HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");
        // A record whose evaluation object is missing is skipped. If a task has several records,
        // each is applied in turn and the last one wins.
        for (DynamicObject record : queryEvalObjAdjRecordByTaskId(taskIds)) {
            DynamicObject evalObj = evalObjHelper.loadSingle(DynamicObjectRefUtils.toId(record.get("actevalobj")));
            if (evalObj != null) {
                // Only the adjusted score and level are copied; atv and ins stay on the record.
                evalObj.set("atcs", record.get("atcs"));
                evalObj.set("atcl", record.get("atcl"));
                evalObjHelper.saveOne(evalObj);
            }
        }
    }
}
