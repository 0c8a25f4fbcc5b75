/*
 * Runs the result-summary node of an assessment activity for evaluation objects: summary
 * calculation, ending the summary, resetting it, and clearing summary groups after a rule sync.
 * Each of the three deal methods loops over the objects it is given and first checks each one
 * against the to-be-summarized list from PerfSumResultDomainService. It appends one error line per
 * failed object to the caller's StringBuilder and returns the number of failures. dealSumCal
 * builds calculation items from final results of related activities, sets the node fields and then
 * hands off to PerfSumCalDomainService.calByRule. Ending the summary here, and notSummary in the
 * result service, both finish through completeSummaryNode, which saves the object and writes a
 * node record that a later reset deletes.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.mp.enums.MpSopEndWayEnum;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;

/**
 * 绩效结果汇总领域服务
 */
public class PerfSumDomainService {

    /**
     * Singleton; the private constructor below keeps this the only instance.
     */
    private static final PerfSumDomainService INSTANCE = new PerfSumDomainService();

    /**
     * Shared result service, used for the to-be-summarized check, its failure message and the
     * summary node id.
     */
    private static final PerfSumResultDomainService RESULT_SERVICE = PerfSumResultDomainService.getInstance();

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private final HRBaseServiceHelper activityHelper = new HRBaseServiceHelper("epa_activity");

    private final HRBaseServiceHelper calcItemHelper = new HRBaseServiceHelper("epa_mpcalcitem");

    /**
     * Node records of evaluation objects; completeSummaryNode adds one per completion and
     * dealResetEvalSum deletes them.
     */
    private final HRBaseServiceHelper recordHelper = new HRBaseServiceHelper("epa_actobjrecord");

    private PerfSumDomainService() {
    }

    public static PerfSumDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 考核活动按考核计划同步汇总规则后，清除按原规则建立的汇总数据：删除活动的汇总分组，评估对象不再属于任何汇总分组
     */
    public void clearPerfSumDataSyncScheme(long activityId) {
        // Groups are loaded by activity and deleted one at a time by primary key.
        HRBaseServiceHelper groupHelper = new HRBaseServiceHelper("epa_mpgroup");
        for (DynamicObject group : groupHelper.query(new QFilter[]{new QFilter("activity", "=", activityId)})) {
            groupHelper.deleteOne(group.getPkValue());
        }
        // Only objects that still point at a group are loaded; each one is cleared and updated on
        // its own, so objects without a group are not touched.
        for (DynamicObject evalObj : evalObjHelper.query(new QFilter[]{new QFilter("activity", "=", activityId),
                new QFilter("mpgroup", "is not null", null)})) {
            evalObj.set("mpgroup", null);
            evalObjHelper.updateOne(evalObj);
        }
    }

    /**
     * 汇总计算：待汇总的评估对象进入结果汇总节点，按汇总规则由计算项算出汇总得分与等级。评估对象还没有计算项时，
     * 先取同一考核方案、同一年度各考核活动中该绩效档案已有的最终结果（fsop/flop）作为计算项，规则中有其时间标签的在用
     *
     * @param message 失败原因，每条一行
     * @return 失败数
     */
    public int dealSumCal(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        int failures = 0;
        for (DynamicObject evalObj : evalObjs) {
            // An object that fails the to-be-summarized check gets its failure message and skips
            // all of the steps below.
            String error = RESULT_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalObj)
                    ? PerfSumResultDomainService.notInToBeMessage(evalObj) : null;
            if (error == null) {
                // Runs before the node fields are set and returns early if the object already has
                // calculation items, so a repeated calculation does not add duplicate items.
                createCalcItems(evalObj);
                evalObj.set("assessnode", PerfSumResultDomainService.PERF_SUM_NODE);
                evalObj.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
                evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
                evalObj.set("nodeindex", nodeIndex);
                // calByRule returns an error text or null, so a rule failure is counted the same
                // way as a failed check.
                error = PerfSumCalDomainService.getInstance().calByRule(evalObj);
            }
            if (error != null) {
                // A newline is added only before the second and later messages, so two failures
                // give "a\nb" with no leading break.
                message.append(message.length() == 0 ? "" : "\n").append(error);
                failures++;
            }
        }
        return failures;
    }

    /**
     * 结束汇总：已有汇总结果（计算、修改或引入）的待汇总对象完成结果汇总节点
     *
     * @return 失败数
     */
    public int dealEndEvalSum(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        int failures = 0;
        for (DynamicObject evalObj : evalObjs) {
            String error = null;
            if (RESULT_SERVICE.checkEvaObjNotInToBeMP(nodeIndex, evalObj)) {
                error = PerfSumResultDomainService.notInToBeMessage(evalObj);
            } else if (HRStringUtils.isEmpty(evalObj.getString("mpsopgenway"))) {
                error = ResManager.loadKDString("{0} {1}：尚无汇总结果，请先汇总计算。", "PerfSumDomainService_0", "opmc-epa-business",
                        evalObj.getString("perffile.name"), evalObj.getString("perffile.billno"));
            }
            if (error != null) {
                message.append(message.length() == 0 ? "" : "\n").append(error);
                failures++;
                continue;
            }
            // The end way is set here but is saved by the update inside completeSummaryNode.
            evalObj.set("mpsopendway", MpSopEndWayEnum.END_SUMMARY.getCode());
            completeSummaryNode(evalObj, nodeIndex);
        }
        return failures;
    }

    /**
     * 重置汇总结果：已完成结果汇总、还未进入下一节点的对象回到待汇总，汇总结果保留
     *
     * @return 失败数
     */
    public int dealResetEvalSum(StringBuilder message, DynamicObject[] evalObjs, int nodeIndex, Long activityId) {
        int failures = 0;
        for (DynamicObject evalObj : evalObjs) {
            // Only objects still at the summary node with status MPED can be reset; anything else
            // has moved on and is reported as a failure.
            if (evalObj.getLong("assessnode") != PerfSumResultDomainService.PERF_SUM_NODE
                    || !AssessNodeStatusEnum.MPED.getStatus().equals(evalObj.getString("nodestatus"))) {
                message.append(message.length() == 0 ? "" : "\n").append(ResManager.loadKDString("{0} {1}：评估对象已进入下一节点，不能重置汇总结果。",
                        "PerfSumDomainService_1", "opmc-epa-business", evalObj.getString("perffile.name"), evalObj.getString("perffile.billno")));
                failures++;
                continue;
            }
            // Removes the completion records written by completeSummaryNode, so that completing
            // the node again does not leave two records for it.
            for (DynamicObject record : recordHelper.query(new QFilter[]{new QFilter("actevalobj", "=", evalObj.getLong("id")),
                    new QFilter("assessnode", "=", PerfSumResultDomainService.PERF_SUM_NODE),
                    new QFilter("nodestatus", "=", AssessNodeStatusEnum.MPED.getStatus())})) {
                recordHelper.deleteOne(record.getPkValue());
            }
            // Returning to MPING puts the object back in the to-be-summarized list, because
            // checkEvaObjNotInToBeMP accepts it at this node; mpsop and mplop are left alone, so
            // the result is kept.
            evalObj.set("nodestatus", AssessNodeStatusEnum.MPING.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("mpsopendway", null);
            evalObj.set("modifier", RequestContext.get().getCurrUserId());
            evalObj.set("modifytime", new Date());
            evalObjHelper.updateOne(evalObj);
        }
        return failures;
    }

    /**
     * 评估对象完成结果汇总节点：节点状态为已汇总，记下绩效活动记录；结果汇总是活动的最后一个节点时考核完成
     */
    void completeSummaryNode(DynamicObject evalObj, int nodeIndex) {
        // One timestamp and one user are shared by the object update and the new record.
        Date now = new Date();
        long userId = RequestContext.get().getCurrUserId();
        evalObj.set("assessnode", PerfSumResultDomainService.PERF_SUM_NODE);
        evalObj.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
        evalObj.set("nodeindex", nodeIndex);
        evalObj.set("modifier", userId);
        evalObj.set("modifytime", now);
        DynamicObject activity = activityHelper.loadSingle(DynamicObjectRefUtils.toId(evalObj.get("activity")));
        // The activity counts as completed when its time plan has exactly nodeIndex rows; for
        // example, 4 rows with nodeIndex 4 marks it COMPLETED, while nodeIndex 3 leaves
        // assessstaus unchanged.
        if (activity != null && activity.getDynamicObjectCollection("timeplanentry").size() == nodeIndex) {
            evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
        }
        // The object is saved before the record is created, and the record takes its id.
        evalObjHelper.updateOne(evalObj);
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        record.set("actevalobj", evalObj.getLong("id"));
        record.set("activity", DynamicObjectRefUtils.toId(evalObj.get("activity")));
        record.set("assessnode", PerfSumResultDomainService.PERF_SUM_NODE);
        record.set("nodestatus", AssessNodeStatusEnum.MPED.getStatus());
        record.set("nodeindex", nodeIndex);
        record.set("endtime", now);
        record.set("creator", userId);
        record.set("createtime", now);
        recordHelper.saveOne(record);
    }

    /**
     * 评估对象还没有计算项时，按同一考核方案、同一年度考核活动中该绩效档案已有最终结果的评估对象建立计算项
     */
    private void createCalcItems(DynamicObject evalObj) {
        long evalObjId = evalObj.getLong("id");
        // If any calculation item exists for this object, nothing is created.
        if (calcItemHelper.isExists(new QFilter("evaobj", "=", evalObjId))) {
            return;
        }
        DynamicObject activity = activityHelper.loadSingle(DynamicObjectRefUtils.toId(evalObj.get("activity")));
        Set<String> ruleTags = ruleTimeTags(evalObj, activity);
        long perffileId = DynamicObjectRefUtils.toId(evalObj.get("perffile"));
        // Activities are matched by the calendar year of their year date, so two activities from
        // the same year but different periods both qualify.
        int year = yearOf(activity.getDate("year"));
        List<DynamicObject> calcItems = new ArrayList<>(4);
        // Sources share the perf file and the activity scheme and have not exited; the object
        // itself can be among them, and it is then filtered like any other source.
        for (DynamicObject source : evalObjHelper.query(new QFilter[]{new QFilter("perffile", "=", perffileId),
                new QFilter("activity.scheme", "=", DynamicObjectRefUtils.toId(activity.get("scheme"))),
                new QFilter("assessstaus", "!=", AssessStausEnum.Exited.getStatus())})) {
            DynamicObject sourceActivity = activityHelper.loadSingle(DynamicObjectRefUtils.toId(source.get("activity")));
            // A source without a final score, or from a different year, is skipped.
            if (source.get("fsop") == null || yearOf(sourceActivity.getDate("year")) != year) {
                continue;
            }
            // The time tag is reached through the source activity's execute scheme; if either
            // reference is missing, the item's timetag stays null.
            DynamicObject executeScheme = load("epa_executescheme", sourceActivity.get("executescheme"));
            DynamicObject timeTag = executeScheme == null ? null : load("hbss_timestamp", executeScheme.get("timetag"));
            DynamicObject assessForm = load("epa_assessform", sourceActivity.get("assessform"));
            DynamicObject calcItem = calcItemHelper.generateEmptyDynamicObject();
            calcItem.set("evaobj", PerfSumResultDomainService.ref("epa_actevalobj", evalObjId));
            calcItem.set("activity", PerfSumResultDomainService.ref("epa_activity", sourceActivity.getLong("id")));
            calcItem.set("perffile", PerfSumResultDomainService.ref("pmd_perffile", perffileId));
            calcItem.set("number", sourceActivity.getString("number"));
            calcItem.set("period", sourceActivity.getString("period"));
            calcItem.set("timetag", timeTag == null ? null : timeTag.getString("name"));
            calcItem.set("sop", source.getBigDecimal("fsop"));
            calcItem.set("lop", source.getString("flop"));
            // The level comes from the source assess form's sumperflevel; an id of 0 is stored as
            // no level.
            long perfLevelId = assessForm == null ? 0L : DynamicObjectRefUtils.toId(assessForm.get("sumperflevel"));
            calcItem.set("perfleve", perfLevelId == 0L ? null : PerfSumResultDomainService.ref("hbss_perflevel", perfLevelId));
            // The item is marked used only when its time tag name appears among the tags of the
            // applicable rule's entries.
            calcItem.set("isused", ruleTags.contains(calcItem.getString("timetag")));
            calcItem.set("createtime", new Date());
            calcItems.add(calcItem);
        }
        // All items are saved in one batch; if no source qualifies, the array is empty.
        calcItemHelper.save(calcItems.toArray(new DynamicObject[0]));
    }

    /**
     * 评估对象汇总规则（自己的或分组的，否则活动的）中的时间标签
     */
    private static Set<String> ruleTimeTags(DynamicObject evalObj, DynamicObject activity) {
        // The object's own real rule takes precedence; an id of 0 falls back to the activity's
        // mprule, and if neither exists the set stays empty.
        long ruleId = DynamicObjectRefUtils.toId(evalObj.get("mprealrule"));
        DynamicObject rule = load("epa_mprule", ruleId != 0L ? ruleId : activity.get("mprule"));
        Set<String> tags = new HashSet<>(8);
        if (rule != null) {
            rule.getDynamicObjectCollection("entryentity").forEach(entry -> tags.add(entry.getString("timetag")));
        }
        return tags;
    }

    /**
     * A zero id means no reference, so null is returned without a query.
     */
    private static DynamicObject load(String entity, Object ref) {
        long id = DynamicObjectRefUtils.toId(ref);
        return id == 0L ? null : new HRBaseServiceHelper(entity).loadSingle(id);
    }

    /**
     * Uses the default time zone of Calendar.getInstance().
     */
    private static int yearOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }
}
