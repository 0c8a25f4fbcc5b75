/*
 * Maintains evaluation objects' assessment tables and the tasks of the indicator formulation flow.
 * Table work follows one pattern: walk an object's areaentry rows, map each row's area
 * registration through AREA_ENTITIES to its instance and indicator entities, then load indicators
 * by instanceid, sorted by entryseq. Generation and copying write instances, indicators and the
 * object, while the check methods only read and return localized messages. Task methods read tasks
 * through FlowRuSecondDomainService. The area lookups at the bottom are shared by all of these.
 */
package kd.opmc.epa.business.domain.assignindicator.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.util.Pair;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

/**
 * 指标分配与指标制定任务：评估对象（epa_actevalobj）的考核表及其指标、指标制定流程的任务。
 * <p>
 * 考核表为对象的 areaentry 分录（areareg 区域注册、areaconf 区域配置、areains 区域实例id）。区域实例与其指标：
 * 常规指标区 epa_genareainstance（areascore、areaweight）/ epa_genareaindicator（instanceid、entryseq、indctrname、
 * weight、indctrscore、realweight、addnodeindex），加减分项区 epa_addsubareains / epa_addsubareaind，附加区
 * epa_attachareains / epa_attachareaind（名称为 keyactname）。考核活动的评估表单（epa_assessform）的 areaconfentry
 * 给出考核表应有的区域。指标分配人为对象的 assigner，indicatortype 为分配状态（20 已保存，30 已提交）。
 * 指标制定任务为 pbs_flowrutask（handler、taskstatus、flowrunode；协办任务 iscotask 为 "1"，maintask 为主任务）。
 * </p>
 */
public class AssignIndicatorDomainService {

    private static final AssignIndicatorDomainService INSTANCE = new AssignIndicatorDomainService();

    /**
     * 已提交的分配状态
     */
    private static final String SUBMITTED = "30";

    /**
     * 区域注册主键 -> 区域实例实体、指标实体、指标名称字段
     */
    private static final Map<Long, String[]> AREA_ENTITIES = Map.of(
            AssessRuleConstants.NORM_INDCTR_AREA_PK, new String[]{"epa_genareainstance", "epa_genareaindicator", "indctrname"},
            AssessRuleConstants.PLUS_MINUS_AREA_PK, new String[]{"epa_addsubareains", "epa_addsubareaind", "indctrname"},
            AssessRuleConstants.ATTACH_AREA_PK, new String[]{"epa_attachareains", "epa_attachareaind", "keyactname"});

    /**
     * 区域注册主键 -> 区域配置实体
     */
    private static final Map<Long, String> CONF_ENTITIES = Map.of(
            AssessRuleConstants.NORM_INDCTR_AREA_PK, "epa_normalconf",
            AssessRuleConstants.PLUS_MINUS_AREA_PK, "epa_plusminusconf",
            AssessRuleConstants.ATTACH_AREA_PK, "epa_attachconf");

    /**
     * Divisor that turns a percentage area weight into a factor.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private AssignIndicatorDomainService() {
    }

    public static AssignIndicatorDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 当前用户在考核活动中待分配指标的评估对象：分配人为当前用户且分配状态不是已提交
     */
    public DynamicObject[] queryEvaluationObjectOfAssigner(long activityId) {
        // Filters by the current request user, so the result differs per logged-in user.
        return evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assigner", "=", RequestContext.get().getCurrUserId()), new QFilter("indicatortype", "!=", SUBMITTED)});
    }

    /**
     * 考核活动（名称、方案、期间、考核组分录、评估表单）
     */
    public DynamicObject queryActivityAbstractInfo(Long activityId) {
        return new HRBaseServiceHelper("epa_activity").loadSingle(activityId);
    }

    public DynamicObject queryAssessForm(long assessFormId) {
        return new HRBaseServiceHelper("epa_assessform").loadSingle(assessFormId);
    }

    /**
     * 按考核活动评估表单的区域为评估对象生成考核表：对象还没有的区域各新建一个区域实例
     */
    public void initEvalObjAssessTableInfo(Long[] evalObjIds) {
        // Each object is handled on its own: its activity leads to the evaluation form, and
        // objects without an activity or a form are skipped untouched.
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", Arrays.asList(evalObjIds))})) {
            DynamicObject activity = queryActivityAbstractInfo(DynamicObjectRefUtils.toId(evalObj.get("activity")));
            DynamicObject assessForm = activity == null ? null : queryAssessForm(DynamicObjectRefUtils.toId(activity.get("assessform")));
            if (assessForm == null) {
                continue;
            }
            DynamicObjectCollection areas = evalObj.getDynamicObjectCollection("areaentry");
            for (DynamicObject formArea : assessForm.getDynamicObjectCollection("areaconfentry")) {
                DynamicObject areaReg = new HRBaseServiceHelper("epa_areareg").loadSingle(DynamicObjectRefUtils.toId(formArea.get("areareg")));
                long confId = formArea.getLong("areaconf");
                // Areas are matched by areaconf, so a second run adds nothing; unregistered areas
                // are never created.
                if (areaReg == null || !AREA_ENTITIES.containsKey(areaReg.getLong("id")) || findArea(evalObj, confId) != null) {
                    continue;
                }
                DynamicObject area = areas.addNew();
                area.set("areareg", areaReg);
                area.set("areaconf", confId);
                // initIndicatorArea builds the instance, and its return value is stored as the
                // row's areains.
                area.set("areains", IndicatorGroupApplicationService.getInstance().initIndicatorArea(areaReg, confId));
            }
            // One save per object, after all its new rows have been added.
            evalObjHelper.saveOne(evalObj);
        }
    }

    /**
     * 公共考核表：评估对象考核表各区域的实例内容（分值、权重）与指标复制到其他评估对象考核表的同一区域
     * （没有该区域时新建），其他对象该区域原有的指标被替换
     */
    public void copyAssessTableInfoOfCommon(long evalObjId, List<Long> toEvalObjIds) {
        // A missing source object means nothing is copied.
        DynamicObject source = evalObjHelper.loadSingle(evalObjId);
        if (source == null) {
            return;
        }
        for (DynamicObject target : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", toEvalObjIds)})) {
            for (DynamicObject sourceArea : source.getDynamicObjectCollection("areaentry")) {
                // Source rows with an unregistered area, or whose instance no longer loads, are
                // skipped for every target.
                String[] entities = AREA_ENTITIES.get(DynamicObjectRefUtils.toId(sourceArea.get("areareg")));
                if (entities == null) {
                    continue;
                }
                HRBaseServiceHelper instanceHelper = new HRBaseServiceHelper(entities[0]);
                DynamicObject sourceInstance = instanceHelper.loadSingle(sourceArea.getLong("areains"));
                if (sourceInstance == null) {
                    continue;
                }
                DynamicObject targetArea = findArea(target, sourceArea.getLong("areaconf"));
                DynamicObject instance = sourceInstance.copy();
                // If the target already has this area, the copy takes the target's instance id and
                // overwrites that instance. Otherwise the id is cleared and the instance id is
                // read back after saving. Saving before adding the row is needed because the new
                // row stores that id.
                instance.set("id", targetArea == null ? null : targetArea.getLong("areains"));
                instanceHelper.saveOne(instance);
                if (targetArea == null) {
                    targetArea = target.getDynamicObjectCollection("areaentry").addNew();
                    targetArea.set("areareg", sourceArea.get("areareg"));
                    targetArea.set("areaconf", sourceArea.getLong("areaconf"));
                    targetArea.set("areains", instance.getLong("id"));
                }
                HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper(entities[1]);
                // Old indicators of the target instance are deleted first, so repeated copies
                // replace rather than append.
                for (DynamicObject old : indicators(entities[1], targetArea.getLong("areains"))) {
                    indicatorHelper.deleteOne(old.getPkValue());
                }
                for (DynamicObject indicator : indicators(entities[1], sourceInstance.getLong("id"))) {
                    DynamicObject copy = indicator.copy();
                    // Each copied indicator loses its id and is rebound to the target instance.
                    copy.set("id", null);
                    copy.set("instanceid", instance.getLong("id"));
                    indicatorHelper.saveOne(copy);
                }
            }
            // The target is saved once, after all areas, which persists the rows added for missing
            // areas.
            evalObjHelper.saveOne(target);
        }
    }

    /**
     * 区域的配置（常规指标区 epa_normalconf、加减分项区 epa_plusminusconf、附加区 epa_attachconf），没有时为null
     */
    public DynamicObject queryAreaConf(long areaRegId, long confId) {
        String confEntity = CONF_ENTITIES.get(areaRegId);
        // An unknown registration returns null without any query.
        return confEntity == null ? null : new HRBaseServiceHelper(confEntity).loadSingle(confId);
    }

    /**
     * 常规指标区实例，其 entryentity 为实例的指标（按 entryseq）
     */
    public DynamicObject loadObjGenAreaIns(long areaInsId) {
        return loadInstance(AssessRuleConstants.NORM_INDCTR_AREA_PK, areaInsId);
    }

    /**
     * 加减分项区实例，其 entryentity 为实例的指标（按 entryseq）
     */
    public DynamicObject loadObjAddSubAreaIns(long areaInsId) {
        return loadInstance(AssessRuleConstants.PLUS_MINUS_AREA_PK, areaInsId);
    }

    /**
     * 重算评估对象常规指标区指标的实际权重（指标权重 × 区域权重 / 100，区域未设权重时为指标权重），
     * 并汇总到对象的 totalweight（实际权重合计）与 totalscore（指标分值合计）
     */
    public void updateWeightAndIndctrScore(Long evalObjId) {
        // A null or missing object leaves everything unchanged.
        DynamicObject evalObj = evalObjId == null ? null : evalObjHelper.loadSingle(evalObjId);
        if (evalObj == null) {
            return;
        }
        HRBaseServiceHelper indicatorHelper = new HRBaseServiceHelper("epa_genareaindicator");
        BigDecimal totalWeight = BigDecimal.ZERO;
        BigDecimal totalScore = BigDecimal.ZERO;
        for (DynamicObject area : areasOf(evalObj, AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
            DynamicObject instance = new HRBaseServiceHelper("epa_genareainstance").loadSingle(area.getLong("areains"));
            // A missing instance counts as zero weight, which makes each indicator's real weight
            // equal to its own weight.
            BigDecimal areaWeight = instance == null ? BigDecimal.ZERO : instance.getBigDecimal("areaweight");
            for (DynamicObject indicator : indicators("epa_genareaindicator", area.getLong("areains"))) {
                BigDecimal weight = indicator.getBigDecimal("weight");
                // Example: weight 40 with area weight 50 gives 40 × 50 / 100 = 20.0000, at four
                // decimals, rounded half-up; with area weight 0 the real weight is 40.
                BigDecimal realWeight = areaWeight.signum() == 0 ? weight : weight.multiply(areaWeight).divide(HUNDRED, 4, RoundingMode.HALF_UP);
                // compareTo ignores scale, so 20 and 20.0000 count as equal and the indicator is
                // not saved again.
                if (realWeight.compareTo(indicator.getBigDecimal("realweight")) != 0) {
                    indicator.set("realweight", realWeight);
                    indicatorHelper.saveOne(indicator);
                }
                totalWeight = totalWeight.add(realWeight);
                // The score total adds raw indctrscore values; the area weight affects only the
                // weight total.
                totalScore = totalScore.add(indicator.getBigDecimal("indctrscore"));
            }
        }
        // Totals cover normal indicator areas only and are written even when no indicator changed.
        evalObj.set("totalweight", totalWeight);
        evalObj.set("totalscore", totalScore);
        evalObjHelper.saveOne(evalObj);
    }

    /**
     * 考核表的区域与考核活动评估表单的区域是否一致：评估表单中有而考核表中没有的区域各一条提示
     */
    public List<String> checkAreaEqual(List<Long> evalObjIds) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            DynamicObject activity = queryActivityAbstractInfo(DynamicObjectRefUtils.toId(evalObj.get("activity")));
            DynamicObject assessForm = activity == null ? null : queryAssessForm(DynamicObjectRefUtils.toId(activity.get("assessform")));
            if (assessForm == null) {
                continue;
            }
            for (DynamicObject formArea : assessForm.getDynamicObjectCollection("areaconfentry")) {
                long areaRegId = DynamicObjectRefUtils.toId(formArea.get("areareg"));
                // One message per form area missing from the object, so an object can produce
                // several; unregistered form areas are never reported.
                if (AREA_ENTITIES.containsKey(areaRegId) && findArea(evalObj, formArea.getLong("areaconf")) == null) {
                    messages.add(ResManager.loadKDString("{0}：考核表缺少评估表单的区域“{1}”，请重新生成考核表。",
                            "AssignIndicatorDomainService_0", "opmc-epa-business", personOf(evalObj), areaName(areaRegId, formArea.getLong("areaconf"))));
                }
            }
        }
        return messages;
    }

    /**
     * 非最后节点的提交：常规指标区的指标权重（加权计分）或分值（求和计分）合计不能超过区域权重或区域分值
     */
    public List<String> checkSurpassSubmitIndicator(List<Long> evalObjIds) {
        return checkAreaTotals(evalObjIds, false);
    }

    /**
     * 最后节点的提交：常规指标区的指标权重或分值合计须等于区域权重或区域分值，且区域不能没有指标
     */
    public List<String> checkSubmitIndicator(List<Long> evalObjIds) {
        return checkAreaTotals(evalObjIds, true);
    }

    /**
     * 评估对象考核表中有重名指标（只看节点序号不大于 nodeIndex 的节点加的指标）的区域名称，没有时为空串；
     * attachAreaConfId 区域的指标名称为 keyactname
     */
    public String checkIndicatorNameInArea(List<Long> evalObjIds, long attachAreaConfId, int nodeIndex) {
        // Stops at the first duplicate found and returns that area's name; objects and areas later
        // in the scan are not checked.
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
                long areaRegId = DynamicObjectRefUtils.toId(area.get("areareg"));
                String[] entities = AREA_ENTITIES.get(areaRegId);
                if (entities == null) {
                    continue;
                }
                // An area whose configuration equals attachAreaConfId reads keyactname, whatever
                // its registration says.
                String nameField = area.getLong("areaconf") == attachAreaConfId ? "keyactname" : entities[2];
                Set<String> names = new HashSet<>();
                for (DynamicObject indicator : indicators(entities[1], area.getLong("areains"))) {
                    // Indicators added at a later node than nodeIndex are ignored. Example: with
                    // nodeIndex 2, A at 1, B at 2 and A at 3 give no duplicate; if the second A
                    // were at 2, the area name would be returned.
                    if (indicator.getInt("addnodeindex") <= nodeIndex && !names.add(indicator.getString(nameField))) {
                        return areaName(areaRegId, area.getLong("areaconf"));
                    }
                }
            }
        }
        return "";
    }

    /**
     * 任务能否由当前用户打开处理：任务须存在、已激活（不是未激活、等待中、已挂起）且处理人是当前用户；
     * 不能时为 false 与提示
     */
    public Pair<Boolean, String> checkTaskInfo(long taskId, String opName) {
        DynamicObject task = getTask(taskId);
        if (task == null) {
            return new Pair<>(false, ResManager.loadKDString("该{0}任务不存在。", "AssignIndicatorDomainService_1", "opmc-epa-business", opName));
        }
        FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
        // Checks run in order (existence, status, handler), and the first failing one decides the
        // message. A status code the enum does not know is rejected too and shown as the raw code.
        if (status == null || status == FlowRuTaskStatusEnum.NOT_ACTIVE || status == FlowRuTaskStatusEnum.BE_WAITTING
                || status == FlowRuTaskStatusEnum.PENDING) {
            return new Pair<>(false, ResManager.loadKDString("该{0}任务当前为“{1}”，暂不能处理。", "AssignIndicatorDomainService_2",
                    "opmc-epa-business", opName, status == null ? task.getString("taskstatus") : status.getText()));
        }
        // Compared against the current request user.
        if (DynamicObjectRefUtils.toId(task.get("handler")) != RequestContext.get().getCurrUserId()) {
            return new Pair<>(false, ResManager.loadKDString("该{0}任务不属于当前处理人。", "AssignIndicatorDomainService_3", "opmc-epa-business", opName));
        }
        return new Pair<>(true, "");
    }

    /**
     * 接单：待处理的任务成为处理中；返回任务（含其节点）
     */
    public DynamicObject processTaskAndGetTask(long taskId) {
        DynamicObject task = getTask(taskId);
        // Only a task in the waiting status moves to processing. Any other task is returned as
        // read, and a missing one gives null.
        if (task != null && FlowRuTaskStatusEnum.WAITING.getCode().equals(task.getString("taskstatus"))) {
            // The task is loaded plainly from pbs_flowrutask to be saved, then read again through
            // getTask so the returned object carries the new status.
            DynamicObject stored = new HRBaseServiceHelper("pbs_flowrutask").loadSingle(taskId);
            stored.set("taskstatus", FlowRuTaskStatusEnum.PROCESSING.getCode());
            FlowRuSecondDomainService.getInstance().saveTask(stored);
            task = getTask(taskId);
        }
        return task;
    }

    /**
     * 任务（含其节点、角色、流程实例），不存在时为null
     */
    public DynamicObject getTask(Long taskId) {
        return FlowRuSecondDomainService.getInstance().queryTaskByPkValue(taskId);
    }

    /**
     * 任务所在流程节点的id，任务不存在时为0
     */
    public Long queryNodeId(Long taskId) {
        DynamicObject task = getTask(taskId);
        // Returns 0 instead of null when the task is missing.
        return task == null ? 0L : DynamicObjectRefUtils.toId(task.get("flowrunode"));
    }

    /**
     * 流程运行节点（含流程定义节点 flownodedef）
     */
    public DynamicObject queryRuNode(Long ruNodeId) {
        return new HRBaseServiceHelper("pbs_flowrunode").loadSingle(ruNodeId);
    }

    /**
     * 评估对象指标制定流程实例当前节点的序号，没有时为0
     */
    public int getCurrentNodeIndex(Long evalObjId) {
        DynamicObject evalObj = evalObjHelper.loadSingle(evalObjId);
        // Follows object, then formulation flow instance, then its current node, then the node
        // index; a zero id or any missing record along the way gives 0.
        long procId = evalObj == null ? 0L : DynamicObjectRefUtils.toId(evalObj.get("formulateflowins"));
        DynamicObject proc = procId == 0L ? null : new HRBaseServiceHelper("pbs_flowruproc").loadSingle(procId);
        DynamicObject node = proc == null ? null : queryRuNode(DynamicObjectRefUtils.toId(proc.get("currentnode")));
        return node == null ? 0 : node.getInt("index");
    }

    /**
     * 任务的协办人：主任务id -> 其未失效协办任务（iscotask "1"）的处理人id
     */
    public Map<Long, List<Long>> getTaskCooperatorIds(List<Long> taskIds) {
        Map<Long, List<Long>> cooperators = new LinkedHashMap<>();
        // Expired co-tasks are left out. Main tasks with no remaining co-task get no key at all
        // rather than an empty list, and a handler with two co-tasks on the same main task appears
        // twice.
        for (DynamicObject task : new HRBaseServiceHelper("pbs_flowrutask").query(new QFilter[]{new QFilter("maintask", "in", taskIds),
                new QFilter("iscotask", "=", "1"), new QFilter("taskstatus", "!=", FlowRuTaskStatusEnum.EXPIRED.getCode())})) {
            cooperators.computeIfAbsent(DynamicObjectRefUtils.toId(task.get("maintask")), k -> new ArrayList<>())
                    .add(DynamicObjectRefUtils.toId(task.get("handler")));
        }
        return cooperators;
    }

    /**
     * 常规指标区的指标合计与区域值比较：complete 时须相等（且有指标），否则不能超过
     */
    private List<String> checkAreaTotals(List<Long> evalObjIds, boolean complete) {
        List<String> messages = new ArrayList<>();
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds)})) {
            DynamicObject activity = queryActivityAbstractInfo(DynamicObjectRefUtils.toId(evalObj.get("activity")));
            DynamicObject assessForm = activity == null ? null : queryAssessForm(DynamicObjectRefUtils.toId(activity.get("assessform")));
            // Forms set to weight-based scoring compare indicator weight with areaweight; any
            // other setting, or no form, compares indctrscore with areascore.
            boolean byWeight = assessForm != null && ScoreCalcWayEnum.WEIGHT.getValue().equals(assessForm.getString("scorecalcway"));
            String field = byWeight ? "weight" : "indctrscore";
            String what = byWeight ? ResManager.loadKDString("权重", "AssignIndicatorDomainService_4", "opmc-epa-business")
                    : ResManager.loadKDString("分值", "AssignIndicatorDomainService_5", "opmc-epa-business");
            for (DynamicObject area : areasOf(evalObj, AssessRuleConstants.NORM_INDCTR_AREA_PK)) {
                DynamicObject instance = new HRBaseServiceHelper("epa_genareainstance").loadSingle(area.getLong("areains"));
                // Areas whose instance no longer loads are skipped without a message.
                if (instance == null) {
                    continue;
                }
                BigDecimal areaValue = instance.getBigDecimal(byWeight ? "areaweight" : "areascore");
                List<DynamicObject> indicators = indicators("epa_genareaindicator", area.getLong("areains"));
                BigDecimal total = indicators.stream().map(i -> i.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
                String areaName = areaName(AssessRuleConstants.NORM_INDCTR_AREA_PK, area.getLong("areaconf"));
                // With complete set, an empty area gets its own message instead of the total
                // check.
                if (complete && indicators.isEmpty()) {
                    messages.add(ResManager.loadKDString("{0}：“{1}”还没有指标。", "AssignIndicatorDomainService_6",
                            "opmc-epa-business", personOf(evalObj), areaName));
                } else if (complete ? total.compareTo(areaValue) != 0 : total.compareTo(areaValue) > 0) {
                    // {2} appears twice so the same word, weight or score, names both the
                    // indicator total and the area value.
                    String text = complete ? "{0}：“{1}”的指标{2}合计{3}需等于区域{2}{4}。" : "{0}：“{1}”的指标{2}合计{3}超过了区域{2}{4}。";
                    messages.add(ResManager.loadKDString(text, complete ? "AssignIndicatorDomainService_7" : "AssignIndicatorDomainService_8",
                            "opmc-epa-business", personOf(evalObj), areaName, what, plain(total), plain(areaValue)));
                }
            }
        }
        return messages;
    }

    /**
     * 区域实例，其 entryentity 为实例的指标（按 entryseq）；实例不存在时为null
     */
    private DynamicObject loadInstance(Long areaRegId, long areaInsId) {
        String[] entities = AREA_ENTITIES.get(areaRegId);
        // areaRegId must be a registered key; both callers pass one of the map's constants.
        DynamicObject instance = new HRBaseServiceHelper(entities[0]).loadSingle(areaInsId);
        if (instance != null) {
            DynamicObjectCollection rows = instance.getDynamicObjectCollection("entryentity");
            // The entry rows are replaced by the separately queried indicators, so they come back
            // sorted by entryseq.
            rows.clear();
            rows.addAll(indicators(entities[1], areaInsId));
        }
        return instance;
    }

    /**
     * 区域实例的指标（按 entryseq）；未注册的区域为空
     */
    public List<DynamicObject> queryAreaIndicators(long areaRegId, long instanceId) {
        String[] entities = AREA_ENTITIES.get(areaRegId);
        // Returns a fresh empty list for unregistered areas, so callers can iterate without a null
        // check.
        return entities == null ? new ArrayList<>() : indicators(entities[1], instanceId);
    }

    /**
     * 区域指标的名称字段：附加区为 keyactname，其他为 indctrname
     */
    public String indicatorNameField(long areaRegId) {
        String[] entities = AREA_ENTITIES.get(areaRegId);
        return entities == null ? "indctrname" : entities[2];
    }

    /**
     * 实例的指标，按 entryseq
     */
    private static List<DynamicObject> indicators(String indicatorEntity, long instanceId) {
        // Copied into an ArrayList so the result can be sorted, and changed by callers,
        // independently of the query array.
        List<DynamicObject> rows = new ArrayList<>(Arrays.asList(new HRBaseServiceHelper(indicatorEntity)
                .query(new QFilter[]{new QFilter("instanceid", "=", instanceId)})));
        rows.sort(Comparator.comparingInt(row -> row.getInt("entryseq")));
        return rows;
    }

    private static List<DynamicObject> areasOf(DynamicObject evalObj, Long areaRegId) {
        List<DynamicObject> areas = new ArrayList<>();
        for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
            // Keeps areaentry order; an object can have several rows for the same registration.
            if (DynamicObjectRefUtils.toId(area.get("areareg")) == areaRegId) {
                areas.add(area);
            }
        }
        return areas;
    }

    private static DynamicObject findArea(DynamicObject evalObj, long confId) {
        for (DynamicObject area : evalObj.getDynamicObjectCollection("areaentry")) {
            // Rows are matched on areaconf alone, and the first match wins.
            if (area.getLong("areaconf") == confId) {
                return area;
            }
        }
        return null;
    }

    /**
     * 区域的显示名称：区域配置的自定义名称，没有时为区域注册的名称
     */
    private static String areaName(long areaRegId, long confId) {
        DynamicObject conf = getInstance().queryAreaConf(areaRegId, confId);
        // A custom name on the configuration wins. Otherwise the registration name is used, or an
        // empty string when neither is found.
        if (conf != null && conf.getString("areacustname") != null) {
            return conf.getString("areacustname");
        }
        DynamicObject areaReg = new HRBaseServiceHelper("epa_areareg").loadSingle(areaRegId);
        return areaReg == null ? "" : areaReg.getString("name");
    }

    /**
     * 评估对象显示为“姓名 工号”
     */
    private static String personOf(DynamicObject evalObj) {
        // Uses the performance file's name and billno, joined by one space.
        return evalObj.getString("perffile.name") + " " + evalObj.getString("perffile.billno");
    }

    private static String plain(BigDecimal value) {
        // Trailing zeros are dropped and no exponent is used, so 90.00 prints as 90 and 1E+2 as
        // 100.
        return value.stripTrailingZeros().toPlainString();
    }
}
