/*
 * Serves the overall-evaluation screen. It follows a flow task to its process instance, evaluated
 * object, activity and assessment form. From these it builds grid columns for employee info, node
 * scores and the sum-area fields, and it reads or writes the sum-area record that holds total
 * score ose, level ole and comment eval. Most task, record and flow lookups are forwarded to the
 * detail service singleton, which in turn calls back into this class for level combo items and for
 * a task's assessment form. Each public call reloads its data from storage, and no state is kept
 * between calls.
 */
package kd.opmc.epa.business.application.service.evaloverall;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.service.EvalAreaDomainService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AreaRegEnum;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;
import kd.opmc.pbs.business.domain.workflow.model.WorkflowRuProcBo;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;
import kd.opmc.pbs.common.enums.FieldTypeEnum;

/**
 * 评估总览应用服务：总评（合计区 epa_sumevalrecord 的 ose 总分、ole 等级、eval 评语）的任务、记录与配置
 */
public class ActEvalObjOverallApplicationService {

    /**
     * Eager singleton. The private constructor makes getInstance the only entry point, and the
     * instance has no mutable fields.
     */
    private static final ActEvalObjOverallApplicationService INSTANCE = new ActEvalObjOverallApplicationService();

    /**
     * Entity used by saveSum to find and create sum-area records. The detail service reads the
     * same entity through its own constant.
     */
    private static final String SUM_RECORD = "epa_sumevalrecord";

    private ActEvalObjOverallApplicationService() {
    }

    public static ActEvalObjOverallApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * Each call fetches the detail singleton. That service also calls back into this class, and
     * neither class keeps a field pointing at the other.
     */
    private static ActEvalObjDetailApplicationService detail() {
        return ActEvalObjDetailApplicationService.getInstance();
    }

    private static EvalAreaDomainService area() {
        return EvalAreaDomainService.getInstance();
    }

    /**
     * 流程任务所属评估对象的考核活动使用的评估表单，找不到时为null
     */
    public DynamicObject queryAssessFormByTaskId(Long taskId) {
        // Follows task to process instance to evaluated object to activity through
        // queryActivityByTaskId. A null at any step gives null here. Otherwise the form is loaded
        // from the activity's assessform reference.
        DynamicObject activity = queryActivityByTaskId(taskId);
        return activity == null ? null : new HRBaseServiceHelper("epa_assessform").loadSingle(DynamicObjectRefUtils.toId(activity.get("assessform")));
    }

    /**
     * 绩效等级规则的等级下拉项：值为等级序号（seq），标题为等级名称（levelname，没有时为name），按序号排列
     */
    public List<ComboItem> queryPerfLevelItemByRule(Long ruleId) {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject rule = new HRBaseServiceHelper("hbss_perflevel").loadSingle(ruleId);
        // An unknown rule returns the empty list, not null, so callers can iterate without a null
        // check.
        if (rule == null) {
            return items;
        }
        // Sorting by seq fixes the combo order. Each item's value is the seq string, so a saved
        // ole holds the level's sequence number, not its name.
        DynamicObject[] levels = DynamicObjectRefUtils.sort(
                rule.getDynamicObjectCollection("entryentity").toArray(new DynamicObject[0]), "seq");
        for (DynamicObject level : levels) {
            String name = level.getString("levelname");
            // A null or empty levelname falls back to name. For example, levelname "" and name "A"
            // at seq 1 give caption A with value "1".
            items.add(new ComboItem(new LocaleString(name == null || name.isEmpty() ? level.getString("name") : name), level.getString("seq")));
        }
        return items;
    }

    /**
     * 动态表格等级列的下拉项（列元数据的下拉项），同 {@link #queryPerfLevelItemByRule(Long)}
     */
    public List<kd.bos.metadata.entity.commonfield.ComboItem> queryLevelColumnItems(Long ruleId) {
        // Copies caption and value from the form combo items into the metadata combo type that
        // dynamic grid columns take. Order and contents stay the same.
        List<kd.bos.metadata.entity.commonfield.ComboItem> items = new ArrayList<>(10);
        for (ComboItem level : queryPerfLevelItemByRule(ruleId)) {
            kd.bos.metadata.entity.commonfield.ComboItem item = new kd.bos.metadata.entity.commonfield.ComboItem();
            item.setCaption(level.getCaption());
            item.setValue(level.getValue());
            items.add(item);
        }
        return items;
    }

    /**
     * 流程任务的当前状态：任务 -> 任务状态
     */
    public Map<Long, String> queryTaskStatusMap(List<Long> taskIds) {
        return FlowRuSecondDomainService.getInstance().queryTasksStatusByIds(taskIds);
    }

    /**
     * 评估表单合计区字段（ose、ole、eval）在任务节点上的权限：字段 -> {fielddisplayitem, fieldmustinputitem, fieldmodifyitem}；
     * 显示取节点的字段权限（没有设置时显示），必录取合计区配置，可改为显示
     */
    public Map<String, Object> querySumPermMap(Long taskId) {
        // fieldPerm comes from the node's dynamic permission and carries only fielddisplayitem for
        // the sum-area fields.
        Map<String, Object> fieldPerm = detail().querySumFieldPermMap(taskId);
        Map<String, Object> result = new HashMap<>(8);
        // Each configured sum field gets display and modify set to true unless the node explicitly
        // sets display to false. A field missing from fieldPerm, or with a non-map entry, counts
        // as visible. Example: ose with {fielddisplayitem:false} and mustinput true gives display
        // false, mustinput true and modify false.
        querySumConfigByTaskId(taskId).forEach((key, row) -> {
            Object display = fieldPerm.get(key) instanceof Map<?, ?> map ? map.get("fielddisplayitem") : null;
            Map<String, Boolean> perm = new HashMap<>(4);
            perm.put("fielddisplayitem", !Boolean.FALSE.equals(display));
            perm.put("fieldmustinputitem", row.getBoolean("mustinput"));
            perm.put("fieldmodifyitem", !Boolean.FALSE.equals(display));
            result.put(key, perm);
        });
        // Permission entries for fields that are not in the sum configuration are added unchanged.
        // Configured fields keep the merged entry built above.
        fieldPerm.forEach(result::putIfAbsent);
        return result;
    }

    // ---------------------------------------------------------------- 任务

    public Pair<Boolean, String> checkTaskInfo(Long taskId) {
        return detail().checkTaskInfo(taskId);
    }

    public List<Map<String, Object>> getBatchTaskList(Long batchTaskId, QFilter filter) {
        return detail().getBatchTaskList(batchTaskId, filter);
    }

    /**
     * 批量消息中当前用户的任务明细
     */
    public List<Map<String, Object>> getBatchTaskDetails(Long batchTaskId) {
        // Restricts the batch list to tasks whose handler is the current user.
        return getBatchTaskList(batchTaskId, new QFilter("handler", "=", RequestContext.get().getCurrUserId()));
    }

    public DynamicObject queryTaskInfo(Long taskId) {
        // A null id returns null without touching storage.
        return taskId == null ? null : detail().queryTaskInfo(taskId);
    }

    public DynamicObject queryTaskInfoById(Long taskId) {
        return queryTaskInfo(taskId);
    }

    public DynamicObject[] queryTaskById(List<Long> taskIds) {
        return detail().queryTaskById(taskIds);
    }

    /**
     * 待处理的任务变为处理中
     */
    public void processTask(List<Long> taskIds) {
        // Each task is handled on its own. The detail service moves only waiting tasks to
        // processing, so tasks in any other status are left as they are.
        taskIds.forEach(taskId -> detail().processTask(taskId));
    }

    /**
     * 提交任务，流程往下走；返回提交成功的任务
     */
    public List<Long> submitTask(List<Long> taskIds) {
        // Tasks whose flow submission returns false are left out of the result, no exception is
        // raised, and the loop goes on with the rest. This calls the flow service directly,
        // without the record-saving step that the detail service's submitEvalTask adds after a
        // successful submit.
        List<Long> submitted = new ArrayList<>(taskIds.size());
        for (Long taskId : taskIds) {
            if (FlowRuProcApplicationService.getInstance().submitTask(taskId)) {
                submitted.add(taskId);
            }
        }
        return submitted;
    }

    public FlowValidateResultBo rollbackToLastNodeOrRole(List<RollbackParamBo> params) {
        return detail().rollbackToLastNodeOrRole(params);
    }

    public boolean isFirstNodeAndRole(Long taskId) {
        return detail().isFirstNodeAndRole(taskId);
    }

    public NodeRoleConfigBo queryNodeRoleConfigByTask(Long taskId) {
        return detail().queryNodeRoleConfigByTask(taskId);
    }

    public Long queryPreRoleLastTaskOfNextEval(Long taskId) {
        return detail().queryPreRoleLastTaskOfNextEval(taskId);
    }

    public Long queryPreRoleLastTaskOfNextGrade(Long taskId) {
        return detail().queryPreRoleLastTaskOfNextGrade(taskId);
    }

    public Map<String, Object> queryPermissionConfig(Long taskId) {
        return detail().queryPermissionConfig(taskId);
    }

    public Map<Long, Object> queryBatchProcessPermSettingScope(List<Long> taskIds) {
        return detail().queryBatchProcessPermSettingScope(taskIds);
    }

    /**
     * 任务所在的流程实例
     */
    public DynamicObject queryFlowRuProcByTaskId(Long taskId) {
        // Loads the task with its node and role resolved, then loads the process instance from its
        // flowruproc reference. Returns null when the task is missing.
        DynamicObject task = queryTaskInfo(taskId);
        return task == null ? null : new HRBaseServiceHelper("pbs_flowruproc").loadSingle(DynamicObjectRefUtils.toId(task.get("flowruproc")));
    }

    public WorkflowRuProcBo getRuProcInstance(Long flowRuProcId) {
        return FlowRunSupDomainService.getInstance().getRuProcInstance(flowRuProcId);
    }

    // ---------------------------------------------------------------- 评估对象、活动

    public DynamicObject queryActEvalObjById(Long actEvalObjId) {
        return new HRBaseServiceHelper("epa_actevalobj").loadSingle(actEvalObjId);
    }

    public DynamicObject[] queryEvalObjById(List<Long> actEvalObjIds) {
        return new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("id", "in", actEvalObjIds)});
    }

    public DynamicObject queryActEvalObjByFlowInsId(Long evalFlowInsId) {
        return detail().queryActEvalObjByFlowInsId(evalFlowInsId);
    }

    public DynamicObject[] queryPerffileById(List<Long> perffileIds) {
        return new HRBaseServiceHelper("pmd_perffile").query(new QFilter[]{new QFilter("id", "in", perffileIds)});
    }

    public Map<Long, Long> getUserIdsByPersonIds(List<Long> personIds) {
        return detail().getUserIdsByPersonIds(personIds);
    }

    public DynamicObject queryActivityById(long activityId) {
        return detail().queryActivityById(activityId);
    }

    /**
     * 任务所属评估对象的考核活动，找不到时为null
     */
    public DynamicObject queryActivityByTaskId(Long taskId) {
        // Each step returns null when its input is missing. The process id is matched against
        // evalflowins to find the evaluated object.
        DynamicObject proc = queryFlowRuProcByTaskId(taskId);
        DynamicObject evalObj = proc == null ? null : queryActEvalObjByFlowInsId(proc.getLong("id"));
        return evalObj == null ? null : queryActivityById(DynamicObjectRefUtils.toId(evalObj.get("activity")));
    }

    /**
     * 考核活动的执行计划
     */
    public DynamicObject queryExecuteSchemeByActivityID(Long activityId) {
        // Two lookups: first the activity's executescheme id, then the scheme itself with its
        // assessscope resolved.
        return detail().queryExecuteScheme(detail().queryExecuteSchemeByActivityID(activityId));
    }

    public DynamicObject queryAssessForm(Long assessFormId) {
        return detail().queryAssessForm(assessFormId);
    }

    // ---------------------------------------------------------------- 合计区配置与记录

    /**
     * 任务所用评估表单的合计区配置行（epa_sumconf 的 entryentity）：字段编码（areafield.number，如 ose、ole、eval）-> 配置行
     */
    public Map<String, DynamicObject> querySumConfigByTaskId(Long taskId) {
        // The LinkedHashMap keeps the configuration row order, and querySumConf turns that order
        // into column order.
        Map<String, DynamicObject> rows = new LinkedHashMap<>(8);
        DynamicObject assessForm = queryAssessFormByTaskId(taskId);
        DynamicObject sumConf = assessForm == null ? null
                : new HRBaseServiceHelper("epa_sumconf").loadSingle(DynamicObjectRefUtils.toId(assessForm.get("sumconf")));
        if (sumConf == null) {
            return rows;
        }
        HRBaseServiceHelper fieldHelper = new HRBaseServiceHelper("epa_areafieldreg");
        for (DynamicObject row : sumConf.getDynamicObjectCollection("entryentity")) {
            // Rows whose registered field cannot be loaded are dropped. If two rows share a field
            // number, only the later one remains.
            DynamicObject field = fieldHelper.loadSingle(DynamicObjectRefUtils.toId(row.get("areafield")));
            if (field != null) {
                // A blank custom name is filled with the registered field's name on the loaded row
                // itself. querySumCustNameMap and querySumConf then get that name instead of a
                // blank caption.
                if (row.getString("fieldcustname") == null || row.getString("fieldcustname").isEmpty()) {
                    row.set("fieldcustname", field.getString("name"));
                }
                rows.put(field.getString("number"), row);
            }
        }
        return rows;
    }

    /**
     * 合计区字段是否必录：字段编码 -> mustinput
     */
    public Map<String, Boolean> querySumMustInputMap(Long taskId) {
        Map<String, Boolean> result = new HashMap<>(8);
        // Reflects only the configured mustinput value; node permissions are not applied here.
        querySumConfigByTaskId(taskId).forEach((key, row) -> result.put(key, row.getBoolean("mustinput")));
        return result;
    }

    /**
     * 合计区字段显示名：字段编码 -> 名称（fieldcustname，没有时为字段名）
     */
    public Map<String, String> querySumCustNameMap(Long taskId) {
        Map<String, String> result = new HashMap<>(8);
        querySumConfigByTaskId(taskId).forEach((key, row) -> result.put(key, row.getString("fieldcustname")));
        return result;
    }

    /**
     * 总评表格中合计区显示的列（isshow 不为否）：ose 为小数（精度为表单的 numaccuracy），ole 为等级下拉，其余为多行文本
     */
    public List<Map<String, Object>> querySumConf(Long taskId) {
        List<Map<String, Object>> fields = new ArrayList<>(4);
        // The form is loaded here for scale and level rule; querySumConfigByTaskId loads it again
        // internally.
        DynamicObject assessForm = queryAssessFormByTaskId(taskId);
        querySumConfigByTaskId(taskId).forEach((key, row) -> {
            // An unset isshow counts as shown. Only an explicit false hides the field.
            if (row.get("isshow") != null && !row.getBoolean("isshow")) {
                return;
            }
            Map<String, Object> field = column(key, row.getString("fieldcustname"), false);
            field.put("mustinput", row.getBoolean("mustinput"));
            if ("ose".equals(key)) {
                field.put("proptype", FieldTypeEnum.Decimal);
                // With no form the score uses two decimals; otherwise it uses the form's
                // numaccuracy.
                field.put("scale", assessForm == null ? 2 : assessForm.getInt("numaccuracy"));
            } else if ("ole".equals(key)) {
                field.put("proptype", FieldTypeEnum.Combo);
                // Level choices come from the form's sumperflevel rule. With no form, the rule id
                // falls back to 0.
                field.put("comboitem", queryLevelColumnItems(assessForm == null ? 0L : DynamicObjectRefUtils.toId(assessForm.get("sumperflevel"))));
            } else {
                // Every other configured field, such as eval, becomes a multi-line text column.
                field.put("proptype", FieldTypeEnum.TextAreaProp);
            }
            fields.add(field);
        });
        return fields;
    }

    /**
     * 任务所用评估表单的员工信息列：姓名、工号（只读）
     */
    public List<Map<String, Object>> queryOverallPersonInfoFields(Long taskId) {
        List<Map<String, Object>> fields = new ArrayList<>(2);
        // Both columns are locked and do not depend on the task passed in.
        for (String[] person : new String[][]{{"name", "姓名"}, {"number", "工号"}}) {
            Map<String, Object> field = column(person[0], person[1], true);
            field.put("proptype", FieldTypeEnum.Text);
            fields.add(field);
        }
        return fields;
    }

    /**
     * 评估流程节点得分列 node1..nodeN（第一个任务所在流程实例的节点，按序号；只读小数）
     */
    public List<Map<String, Object>> queryEvalObjNodes(List<Map<String, Object>> taskList) {
        List<Map<String, Object>> fields = new ArrayList<>(4);
        // Only the first task's process instance supplies the nodes, and no columns are built for
        // other tasks' processes. An empty list or a missing first task yields no columns.
        DynamicObject task = taskList.isEmpty() ? null : queryTaskInfo((Long) taskList.get(0).get("taskId"));
        if (task == null) {
            return fields;
        }
        for (DynamicObject node : nodes(DynamicObjectRefUtils.toId(task.get("flowruproc")))) {
            // Keys are numbered from the current list size. After the nodes are sorted by index,
            // the first node is node1 and the second node2, matching positions 0 and 1 of the
            // score lists from queryObjNodeResRecordByTaskIdList.
            Map<String, Object> field = column("node" + (fields.size() + 1), node.getString("name"), true);
            field.put("proptype", FieldTypeEnum.Decimal);
            field.put("scale", 2);
            fields.add(field);
        }
        return fields;
    }

    /**
     * Common column shape for the dynamic grid. id and key both hold the field code, columns start
     * visible and not required, and lock marks a read-only column.
     */
    private static Map<String, Object> column(String key, String name, boolean lock) {
        Map<String, Object> field = new HashMap<>(8);
        field.put("id", key);
        field.put("key", key);
        field.put("name", name);
        field.put("visible", true);
        field.put("lock", lock);
        field.put("mustinput", false);
        return field;
    }

    private static DynamicObject[] nodes(long procId) {
        // Sorting ascending by index lines up the column numbering with the positions in the score
        // lists.
        DynamicObject[] nodes = new HRBaseServiceHelper("pbs_flowrunode").query(new QFilter[]{new QFilter("flowruproc", "=", procId)});
        Arrays.sort(nodes, Comparator.comparingInt(node -> node.getInt("index")));
        return nodes;
    }

    /**
     * 任务所在流程实例的节点得分（epa_objnoderesrecord 的 sont，按节点序号）：流程实例 -> 得分
     */
    public Map<Long, List<BigDecimal>> queryObjNodeResRecordByTaskIdList(List<Long> taskIds) {
        Map<Long, List<BigDecimal>> result = new HashMap<>(16);
        for (DynamicObject task : queryTaskById(taskIds)) {
            long procId = DynamicObjectRefUtils.toId(task.get("flowruproc"));
            DynamicObject evalObj = queryActEvalObjByFlowInsId(procId);
            // Tasks of the same process share one entry: the first task seen computes it and later
            // ones are skipped. Tasks whose process has no evaluated object are also skipped.
            if (evalObj == null || result.containsKey(procId)) {
                continue;
            }
            Map<Long, BigDecimal> scores = new HashMap<>(8);
            for (DynamicObject record : queryNdrRecordByActEvalObjId(evalObj.getLong("id"))) {
                // Scores are keyed by running node id. A second record for the same node replaces
                // the first.
                scores.put(DynamicObjectRefUtils.toId(record.get("flowrunode")), record.getBigDecimal("sont"));
            }
            List<BigDecimal> sonts = new ArrayList<>(4);
            for (DynamicObject node : nodes(procId)) {
                // Adds one entry per node in index order. A node without a score record
                // contributes null, which keeps positions aligned with node1..nodeN. Example:
                // nodes at index 1 and 2 with a score of 85 only for index 2 give [null, 85].
                sonts.add(scores.get(node.getLong("id")));
            }
            result.put(procId, sonts);
        }
        return result;
    }

    public DynamicObject[] queryEvalObjSumRecordByTaskId(List<Long> taskIds) {
        return detail().querySumAreaEvalRecordByTaskIds(taskIds);
    }

    /**
     * 任务的合计区记录，没有时为null
     */
    public DynamicObject querySumAreaEvalRecord(Long taskId) {
        DynamicObject[] records = queryEvalObjSumRecordByTaskId(List.of(taskId));
        // When the task has several records, the last one in query order is used, the same choice
        // saveSum makes when it updates.
        return records.length == 0 ? null : records[records.length - 1];
    }

    public DynamicObject querySumAreaEvalRecordOfPreRoleLastTask(Long taskId) {
        return detail().querySumAreaEvalRecordOfPreRoleLastTask(taskId);
    }

    public DynamicObject[] querySumRecordByActEvalObjId(Long actEvalObjId) {
        return detail().querySumRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject[] queryAdjRecordByActEvalObjId(Long actEvalObjId) {
        return detail().queryAdjRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject[] queryNdrRecordByActEvalObjId(Long actEvalObjId) {
        return detail().queryNdrRecordByActEvalObjId(actEvalObjId);
    }

    public DynamicObject[] queryGenRecordByActEvalObjId(Long actEvalObjId) {
        return detail().queryGenRecordByActEvalObjId(actEvalObjId);
    }

    /**
     * 保存总评表格的行（actevalobj、flowrutask、ose、ole、eval）到各自任务的合计区记录
     */
    public void saveSumRecord(DynamicObjectCollection rows) {
        for (DynamicObject row : rows) {
            // Each grid row is saved separately. The row's actevalobj and flowrutask decide which
            // record it updates or creates.
            saveSum(DynamicObjectRefUtils.toId(row.get("actevalobj")), DynamicObjectRefUtils.toId(row.get("flowrutask")), row);
        }
    }

    /**
     * 保存总评详情页的数据（参数中的任务与评估对象在其 flowrutask、actevalobj 中）
     */
    public void saveSumObj(DynamicObject sumObj) {
        saveSum(DynamicObjectRefUtils.toId(sumObj.get("actevalobj")), DynamicObjectRefUtils.toId(sumObj.get("flowrutask")), sumObj);
    }

    private void saveSum(long actEvalObjId, long taskId, DynamicObject values) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(SUM_RECORD);
        DynamicObject[] saved = helper.query(new QFilter[]{new QFilter("flowrutask", "=", taskId)});
        // An existing record for the task is reused, the last one if there are several, so
        // repeated saves update it instead of adding rows.
        DynamicObject record = saved.length == 0 ? null : saved[saved.length - 1];
        if (record == null) {
            // A new record copies the running node and role from the task. If the task is missing,
            // both are set to 0.
            DynamicObject task = queryTaskInfo(taskId);
            record = helper.generateEmptyDynamicObject();
            record.set("actevalobj", actEvalObjId);
            record.set("flowrutask", taskId);
            record.set("flowrunode", task == null ? 0L : DynamicObjectRefUtils.toId(task.get("flowrunode")));
            record.set("flowrurole", task == null ? 0L : DynamicObjectRefUtils.toId(task.get("flowrurole")));
        }
        // The three sum fields are always overwritten with the passed values, nulls included, so a
        // caller must supply all three.
        record.set("ose", values.get("ose"));
        record.set("ole", values.get("ole"));
        record.set("eval", values.get("eval"));
        record.set("modifier", RequestContext.get().getCurrUserId());
        // Modifier and modify time are stamped on every save, for new and existing records alike.
        record.set("modifytime", new Date());
        helper.saveOne(record);
    }

    // ---------------------------------------------------------------- 评分

    public Map<String, BigDecimal> getScoreRangeMap(Long actEvalObjId) {
        return area().getScoreRangeMap(actEvalObjId);
    }

    public String calculateLevel(Long assessFormId, BigDecimal score) {
        return area().calculateLevel(assessFormId, score);
    }

    // ---------------------------------------------------------------- 指标区

    public DynamicObject queryGenAreaConf(Long confId) {
        return new HRBaseServiceHelper("epa_genareaconf").loadSingle(confId);
    }

    public DynamicObject queryAddSubAreaConf(Long confId) {
        return new HRBaseServiceHelper("epa_addsubareaconf").loadSingle(confId);
    }

    public DynamicObject queryGenIndObj(Long indicatorId) {
        // Both indicator lookups go through the area domain service, and the area type selects the
        // indicator entity.
        return area().queryIndicatorById(indicatorId, AreaRegEnum.NORM_INDCTR_AREA);
    }

    public DynamicObject queryAddSubIndObj(Long indicatorId) {
        return area().queryIndicatorById(indicatorId, AreaRegEnum.PLUS_MINUS_AREA);
    }

    public Map<String, Object> getGenEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId, String scoreCalcWay) {
        return evalNodeSon(actEvalObjId, areaInsId, AreaRegEnum.NORM_INDCTR_AREA);
    }

    public Map<String, Object> getAddSubEvalNodeSon(Long actEvalObjId, Long taskId, Long areaInsId, Long confId) {
        return evalNodeSon(actEvalObjId, areaInsId, AreaRegEnum.PLUS_MINUS_AREA);
    }

    /**
     * 区域实例的指标及各任务（按评估先后为 son1..sonN）给的分：{"columns": 列键 -> 列名, "dataSource": 每个指标一行}
     */
    private Map<String, Object> evalNodeSon(Long actEvalObjId, Long areaInsId, AreaRegEnum areaReg) {
        LinkedHashMap<String, String> columns = new LinkedHashMap<>(8);
        columns.put("indctrname", "指标名称");
        Map<Long, String> taskColumns = new LinkedHashMap<>(8);
        // Each sum-area record of the object adds one column, son1, son2 and so on, in query
        // order, captioned with its task's role name. taskColumns lets an indicator record find
        // its column by task id.
        for (DynamicObject sum : querySumRecordByActEvalObjId(actEvalObjId)) {
            long taskId = DynamicObjectRefUtils.toId(sum.get("flowrutask"));
            String key = "son" + (taskColumns.size() + 1);
            taskColumns.put(taskId, key);
            columns.put(key, sum.getString("flowrurole.rolename"));
        }
        List<LinkedHashMap<String, Object>> dataSource = new ArrayList<>(8);
        // The record entity is chosen by area type, so the same code serves the normal and
        // plus-minus areas.
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(areaReg.getEvalObjAreaPageIdOfEval());
        for (DynamicObject indicator : area().queryIndicator(areaInsId, areaReg)) {
            LinkedHashMap<String, Object> row = new LinkedHashMap<>(8);
            row.put("indctrname", indicator.getString("name"));
            // All records for the indicator are scanned. Records whose task has no sum record are
            // skipped, and if a task has several records for one indicator, the last score stays.
            for (DynamicObject record : recordHelper.query(new QFilter[]{new QFilter("indicator", "=", indicator.getLong("id"))})) {
                String key = taskColumns.get(DynamicObjectRefUtils.toId(record.get("flowrutask")));
                if (key != null) {
                    row.put(key, record.get("score"));
                }
            }
            // A task that gave no score leaves its son key absent from the row rather than set to
            // null.
            dataSource.add(row);
        }
        Map<String, Object> result = new HashMap<>(4);
        result.put("columns", columns);
        result.put("dataSource", dataSource);
        return result;
    }
}
