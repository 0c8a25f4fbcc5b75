/*
 * Reads and updates assessment activities (epa_activity) and the records around them: schemes,
 * execution schemes, groups, flows, levels, time tags and area configurations. Reads mostly wrap
 * HRBaseServiceHelper queries by id or filter; two of them filter by year in memory. Writes to
 * activities go through saveActivity, which first resolves reference fields through
 * DynamicObjectRefUtils, so endActivity and updateActivityDynObj share that path. fileActivity
 * archives the evaluation objects of one activity in a single save. The singleton keeps one helper
 * for epa_activity and creates other helpers per call.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.Arrays;
import java.util.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.evaluat.ResSyncStatusEnum;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * 考核活动应用服务
 */
public class AssessActivityApplicationService {

    private static final AssessActivityApplicationService INSTANCE = new AssessActivityApplicationService();

    /**
     * Shared helper for epa_activity, reused by the activity reads and by saveActivity.
     */
    private final HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");

    private AssessActivityApplicationService() {
    }

    public static AssessActivityApplicationService getInstance() {
        return INSTANCE;
    }

    /**
     * 表单字段的提示语，没有配置时为null
     */
    public String getTips(String formId, String key, DynamicObject data) {
        // isEmpty is called on the service result directly, so the service must return a list, not
        // null; only the first tip is used.
        List<String> tips = IHRCSTipService.getInstance().getTips(formId, key, data);
        return tips.isEmpty() ? null : tips.get(0);
    }

    public DynamicObject queryOne(Object activityId) {
        return activityHelper.loadSingle(activityId);
    }

    /**
     * 考核活动是否已有结果汇总的记录（绩效活动记录 epa_actobjrecord 中结果汇总节点的行）
     */
    public boolean checkSumRecord(Long activityId) {
        return new HRBaseServiceHelper("epa_actobjrecord").isExists(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("assessnode", "=", AssessNodeStatusEnum.MPED.getNodeId())});
    }

    /**
     * 考核流程的节点（epa_passessnode：defproc 考核流程、node 考核节点、customname、isshow）
     */
    public DynamicObject[] queryNode(List<Long> passNodeIds) {
        return new HRBaseServiceHelper("epa_passessnode").query(new QFilter[]{new QFilter("id", "in", passNodeIds)});
    }

    /**
     * 考核活动评估表单的计分方式（epa_assessform.scorecalcway）：活动上的表单，没有时取其执行计划的；没有表单时为null
     */
    public String queryAssFormatByActId(Long activityId) {
        // A null id returns null without any load.
        DynamicObject activity = activityId == null ? null : activityHelper.loadSingle(activityId);
        if (activity == null) {
            return null;
        }
        Object form = activity.get("assessform");
        // Falls back to the execution scheme's form only when the activity itself has none.
        if (form == null && activity.getDynamicObject("executescheme") != null) {
            form = activity.getDynamicObject("executescheme").get("assessform");
        }
        // toId converts the form value into the key given to loadSingle; no form at either level
        // gives null.
        DynamicObject assessForm = form == null ? null : new HRBaseServiceHelper("epa_assessform").loadSingle(DynamicObjectRefUtils.toId(form));
        return assessForm == null ? null : assessForm.getString("scorecalcway");
    }

    public DynamicObject[] queryByIds(List<Long> activityIds) {
        return activityHelper.query(new QFilter[]{new QFilter("id", "in", activityIds)});
    }

    /**
     * 保存考核活动（基础资料字段给的是id时换成数据行）
     */
    public void updateActivityDynObj(DynamicObject activity) {
        saveActivity(new DynamicObject[]{activity});
    }

    public void saveActivity(DynamicObject[] activities) {
        // Each activity is changed in place before the batch save: the scheme, execution scheme
        // and permission setting on the header, then the group of every assgroupentry row and the
        // node of every timeplanentry row.
        for (DynamicObject activity : activities) {
            DynamicObjectRefUtils.resolve(activity, "scheme", "epa_scheme");
            DynamicObjectRefUtils.resolve(activity, "executescheme", "epa_executescheme");
            DynamicObjectRefUtils.resolve(activity, "processpermsetting", "epa_processpermsetting");
            for (DynamicObject group : activity.getDynamicObjectCollection("assgroupentry")) {
                DynamicObjectRefUtils.resolve(group, "assgroup", "epa_assessgroup");
            }
            for (DynamicObject timePlan : activity.getDynamicObjectCollection("timeplanentry")) {
                DynamicObjectRefUtils.resolve(timePlan, "activity", "pbs_assessnode");
            }
        }
        // One save call covers the whole array, after every reference has been resolved.
        activityHelper.save(activities);
    }

    /**
     * 结束考核活动：状态为已完成，记录结束日期
     */
    public void endActivity(Long activityId) {
        // set is called on the loaded activity directly, so the activity must exist.
        DynamicObject activity = queryOne(activityId);
        activity.set("activitystatus", ActivityStatusEnum.COMPLETED.getValue());
        // The end date is the current server time.
        activity.set("enddate", new Date());
        updateActivityDynObj(activity);
    }

    /**
     * 考核活动中是否有未完成考核的评估对象（已加入或进行中；已完成、已退出的不算）
     */
    public boolean checkEndAssessStatus(Long activityId) {
        return new HRBaseServiceHelper("epa_actevalobj").isExists(new QFilter[]{
                new QFilter("activity", "=", activityId), new QFilter("assessstaus", "in", Arrays.asList("10", "20"))});
    }

    /**
     * 空的考核活动
     */
    public DynamicObject genEmptyAssessActivityDynObj() {
        return activityHelper.generateEmptyDynamicObject();
    }

    /**
     * 批量取考核活动编号（编码规则）
     */
    public String[] getBatchNumber(int count) {
        // Asks the code rule of epa_activity for count numbers, passing null for the data and org
        // arguments.
        return CodeRuleServiceHelper.getBatchNumber("epa_activity", null, null, count);
    }

    /**
     * 年度内可用的考核执行计划：所属考核计划在该年度生效（开始年度不晚于该年，结束年度为空或不早于该年），
     * 每行一个执行计划（executescheme.id）
     */
    public DynamicObjectCollection queryExecuteSchemeByPeriod(String year) {
        // A year that is not a plain integer makes parseInt throw NumberFormatException.
        int yearInt = Integer.parseInt(year);
        DynamicObjectCollection result = new DynamicObjectCollection();
        // Every execution scheme is loaded with an empty filter array; the year test then runs in
        // memory.
        for (DynamicObject executeScheme : new HRBaseServiceHelper("epa_executescheme").query(new QFilter[0])) {
            Date startYear = executeScheme.getDate("scheme.startyear");
            Date endYear = executeScheme.getDate("scheme.endyear");
            // With requested year Y, a scheme starting in Y-1 with no end year is kept, one whose
            // end year is Y-1 is dropped, and one without a start year is always dropped.
            if (startYear != null && HRDateTimeUtils.getYear(startYear) <= yearInt
                    && (endYear == null || HRDateTimeUtils.getYear(endYear) >= yearInt)) {
                // Each result row carries only the execution scheme id, under executescheme.id.
                DynamicObject row = new DynamicObject("epa_executescheme");
                row.set("executescheme.id", executeScheme.getLong("id"));
                result.add(row);
            }
        }
        return result;
    }

    /**
     * 按主键查询考核执行计划（含其考核计划）
     */
    public DynamicObject[] queryAssessSchemeArr(List<Long> executeSchemeIds) {
        return new HRBaseServiceHelper("epa_executescheme").query(new QFilter[]{new QFilter("id", "in", executeSchemeIds)});
    }

    /**
     * 执行计划在该年度的考核活动（没有年度时为空）
     */
    public DynamicObject[] queryActivityByExecuteSchemeIdList(List<Long> executeSchemeIds, Date year) {
        // Loads every activity of the given schemes, then keeps those whose year field falls in
        // the same calendar year as the argument; a null argument or a null activity year drops
        // the activity.
        return Arrays.stream(activityHelper.query(new QFilter[]{new QFilter("executescheme", "in", executeSchemeIds)}))
                .filter(activity -> year != null && activity.getDate("year") != null
                        && HRDateTimeUtils.getYear(activity.getDate("year")) == HRDateTimeUtils.getYear(year))
                .toArray(DynamicObject[]::new);
    }

    /**
     * 考核计划下某考核范围的考核活动
     */
    public DynamicObject[] queryActivityArrBySchemeId(long schemeId, long assessScopeId) {
        return activityHelper.query(new QFilter[]{new QFilter("scheme", "=", schemeId),
                new QFilter("executescheme.assessscope", "=", assessScopeId)});
    }

    public DynamicObject querySchemeById(long schemeId) {
        return new HRBaseServiceHelper("epa_scheme").loadSingle(schemeId);
    }

    /**
     * 考核范围下的考核组
     */
    public DynamicObject[] queryListByScopeIdList(List<Long> scopeIds) {
        return new HRBaseServiceHelper("epa_assessgroup").query(new QFilter[]{new QFilter("objectscope", "in", scopeIds)});
    }

    public DynamicObject[] queryTimeTagArr(List<Long> timeTagIds) {
        return new HRBaseServiceHelper("hbss_timestamp").query(new QFilter[]{new QFilter("id", "in", timeTagIds)});
    }

    public DynamicObject[] queryWorkFlowArr(List<Long> workFlowIds) {
        return new HRBaseServiceHelper("epa_perfworkflow").query(new QFilter[]{new QFilter("id", "in", workFlowIds)});
    }

    /**
     * 考核计划下的考核活动
     */
    public DynamicObject[] queryActivityBySchemeId(Long schemeId) {
        return activityHelper.query("id,name,scheme,executescheme,activitystatus",
                new QFilter[]{new QFilter("scheme", "=", schemeId)});
    }

    /**
     * 考核计划的默认考核组，没有时为null
     */
    public DynamicObject queryDefaultGroup(Long schemeId) {
        DynamicObject[] groups = new HRBaseServiceHelper("epa_assessgroup").query(new QFilter[]{
                new QFilter("scheme", "=", schemeId), new QFilter("isdefault", "=", Boolean.TRUE)});
        // If several default groups match, the first one returned is used.
        return groups.length == 0 ? null : groups[0];
    }

    /**
     * 评估表单的常规指标区配置
     */
    public DynamicObject queryNormalConfigByPk(Long confId) {
        return new HRBaseServiceHelper("epa_normalconf").loadSingle(confId);
    }

    /**
     * 评估表单的加减分区配置
     */
    public DynamicObject queryPlusMinusConfigByPk(Long confId) {
        return new HRBaseServiceHelper("epa_plusminusconf").loadSingle(confId);
    }

    /**
     * 评估表单的附加区配置
     */
    public DynamicObject queryAttachConfigByPk(Long confId) {
        return new HRBaseServiceHelper("epa_attachconf").loadSingle(confId);
    }

    /**
     * 评估表单的自定义区配置
     */
    public DynamicObject queryCustomConfigByPk(Long confId) {
        return new HRBaseServiceHelper("epa_customareaconf").loadSingle(confId);
    }

    /**
     * 常规指标区实例
     */
    public DynamicObject[] queryGenInstance(Set<Long> areaInstanceIds) {
        return new HRBaseServiceHelper("epa_genareainstance").query(new QFilter[]{new QFilter("id", "in", new ArrayList<>(areaInstanceIds))});
    }

    /**
     * 校验区域实例的指标类型要求：没有选指标类型或指标类型已禁用时为提示语，否则为null
     */
    public String validateAssessTableIndicatorReq(Long instanceId, DynamicObject indicatorType) {
        if (indicatorType == null) {
            return ResManager.loadKDString("请选择指标类型。", "AssessActivityApplicationService_0", "opmc-epa-business");
        }
        // Only the text "0" in enable counts as disabled; any other value passes.
        if ("0".equals(indicatorType.getString("enable"))) {
            return ResManager.loadKDString("指标类型“{0}”已禁用，请重新选择。", "AssessActivityApplicationService_1", "opmc-epa-business",
                    indicatorType.getString("name"));
        }
        return null;
    }

    /**
     * 考核活动的考核流程：活动上的，没有时取其执行计划的；考核活动不存在时为null
     */
    public DynamicObject queryPerfWorkFlow(long activityId) {
        DynamicObject activity = activityHelper.loadSingle(activityId);
        if (activity == null) {
            return null;
        }
        DynamicObject flow = activity.getDynamicObject("perfworkflow");
        // The activity's own flow wins; the execution scheme's flow is used only when the activity
        // has none.
        if (flow == null && activity.getDynamicObject("executescheme") != null) {
            flow = activity.getDynamicObject("executescheme").getDynamicObject("perfworkflow");
        }
        // Reloads by primary key, so the caller gets the full flow record rather than the
        // reference row.
        return flow == null ? null : new HRBaseServiceHelper("epa_perfworkflow").loadSingle(flow.getPkValue());
    }

    /**
     * 分数制等级
     */
    public DynamicObject queryPerfLevelById(long perfLevelId) {
        return new HRBaseServiceHelper("hbss_perflevel").loadSingle(perfLevelId);
    }

    /**
     * 分数体系
     */
    public DynamicObject queryScoreSystemById(Long scoreSystemId) {
        return new HRBaseServiceHelper("hbss_scoresystem").loadSingle(scoreSystemId);
    }

    /**
     * 周期方案（考核计划的 cyclescheme）
     */
    public DynamicObject queryCycleScheme(long cycleSchemeId) {
        return new HRBaseServiceHelper("hbss_cyclescheme").loadSingle(cycleSchemeId);
    }

    /**
     * 时间标签
     */
    public DynamicObject queryTimmTag(long timeTagId) {
        return new HRBaseServiceHelper("hbss_timestamp").loadSingle(timeTagId);
    }

    /**
     * 归档考核活动中这些评估对象的评估结果：同步状态改为已归档（ressyncstatus "20"），记归档时间；其它活动的对象不动
     */
    public void fileActivity(DynamicObject[] evalObjs, Long activityId) {
        // One timestamp is shared by all objects archived in this call.
        Date now = new Date();
        List<DynamicObject> filed = new ArrayList<>(evalObjs.length);
        for (DynamicObject evalObj : evalObjs) {
            // Only objects whose activity matches activityId are changed; objects of other
            // activities are neither modified nor saved.
            if (DynamicObjectRefUtils.toId(evalObj.get("activity")) == DynamicObjectRefUtils.toId(activityId)) {
                evalObj.set("ressyncstatus", ResSyncStatusEnum.ARCHIVED.getCode());
                evalObj.set("filetime", now);
                filed.add(evalObj);
            }
        }
        // Saves the matched objects in one call, even when none matched.
        new HRBaseServiceHelper("epa_actevalobj").save(filed.toArray(new DynamicObject[0]));
    }
}
