/*
 * Computes and stores an evaluation object's summary score (mpsop) and level (mplop) from the
 * scores of its calculation items. calByRule finds the effective rule, matches each rule period to
 * a used item and applies the rule's handling of missing periods; ruleCalPerfSumData instead takes
 * items and weights from a PerfSumRuleCalBo. Both end in save, which averages or weights the
 * scores, rounds them by the activity settings, maps the score to a level when it can and writes
 * the object marked as rule-calculated. batchCalPerfSumData reruns calByRule for objects that are
 * already in the summary node.
 */
package kd.opmc.epa.business.domain.perfsumcal.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.opmc.epa.business.domain.mp.enums.MpSopGenWayEnum;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumRuleCalBo;
import kd.opmc.epa.business.utils.DynamicObjectRefUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.ErDealRuleEnum;
import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;
import kd.opmc.epa.common.enums.activitymanage.PerfSumTaskTypeEnum;

/**
 * 绩效结果汇总的计算领域服务：按汇总规则由评估对象的计算项（参与汇总的各期结果）算出汇总得分与汇总等级
 */
public class PerfSumCalDomainService {

    /**
     * Eagerly built singleton; the two helpers below are shared by all callers.
     */
    private static final PerfSumCalDomainService INSTANCE = new PerfSumCalDomainService();

    private final HRBaseServiceHelper evalObjHelper = new HRBaseServiceHelper("epa_actevalobj");

    private final HRBaseServiceHelper calcItemHelper = new HRBaseServiceHelper("epa_mpcalcitem");

    private PerfSumCalDomainService() {
    }

    public static PerfSumCalDomainService getInstance() {
        return INSTANCE;
    }

    /**
     * 汇总规则变更后（如分组规则修改）重新计算：只算已在结果汇总节点、已有计算项的评估对象，其余不变
     *
     * @return 重新计算成功的评估对象数
     */
    public int batchCalPerfSumData(List<Long> evalObjIds, PerfSumTaskTypeEnum taskType) {
        int count = 0;
        // Only objects at the summary node with MPING status are loaded; ids in any other state
        // are dropped and not counted.
        DynamicObject[] evalObjs = evalObjHelper.query(new QFilter[]{new QFilter("id", "in", evalObjIds),
                new QFilter("assessnode", "=", PerfSumResultDomainService.PERF_SUM_NODE),
                new QFilter("nodestatus", "=", AssessNodeStatusEnum.MPING.getStatus())});
        for (DynamicObject evalObj : evalObjs) {
            // Objects without any calculation item are skipped before calByRule; count grows only
            // when calByRule returns null, meaning success.
            if (calcItemHelper.isExists(new QFilter("evaobj", "=", evalObj.getLong("id"))) && calByRule(evalObj) == null) {
                count++;
            }
        }
        return count;
    }

    /**
     * 按评估对象手工修改的规则重新计算汇总结果
     *
     * @return 失败原因，成功时为空串
     */
    public String ruleCalPerfSumData(PerfSumRuleCalBo calBo) {
        DynamicObject evalObj = evalObjHelper.loadSingle(calBo.getEvalObjId());
        List<BigDecimal[]> parts = new ArrayList<>(calBo.getCalcItemInfos().size());
        for (PerfSumRuleCalBo.CalcItemInfo info : calBo.getCalcItemInfos()) {
            DynamicObject calcItem = calcItemHelper.loadSingle(info.calcItemId());
            // Item ids that no longer load are skipped silently; if none load, save reports that
            // no results take part.
            if (calcItem != null) {
                // The weight comes from the BO rather than the stored item, and it counts only
                // under CUSTOM_PROPORTION.
                parts.add(new BigDecimal[]{calcItem.getBigDecimal("sop"), info.weight()});
            }
        }
        String error = save(evalObj, calBo.getMpModeEnum(), parts);
        // Maps save's null on success to an empty string.
        return error == null ? "" : error;
    }

    /**
     * 按评估对象的汇总规则（自己的或分组的 mprealrule，否则活动的 mprule，记为其实际规则）计算并保存汇总结果：规则的每期取评估对象
     * 在用的计算项（规则指定的计算项，否则同时间标签的），缺期按规则的缺期处理规则
     *
     * @return 失败原因，成功时为空
     */
    String calByRule(DynamicObject evalObj) {
        // An id of 0 means the object has no rule of its own, so the activity's mprule is used.
        long ruleId = DynamicObjectRefUtils.toId(evalObj.get("mprealrule"));
        if (ruleId == 0L) {
            DynamicObject activity = new HRBaseServiceHelper("epa_activity").loadSingle(DynamicObjectRefUtils.toId(evalObj.get("activity")));
            ruleId = activity == null ? 0L : DynamicObjectRefUtils.toId(activity.get("mprule"));
        }
        DynamicObject rule = ruleId == 0L ? null : new HRBaseServiceHelper("epa_mprule").loadSingle(ruleId);
        // A rule found through the activity is recorded as the object's mprealrule, but it is
        // persisted only when save updates the object, so a failing calculation leaves it unsaved.
        if (rule != null && DynamicObjectRefUtils.toId(evalObj.get("mprealrule")) == 0L) {
            evalObj.set("mprealrule", PerfSumResultDomainService.ref("epa_mprule", ruleId));
        }
        if (rule == null) {
            return ResManager.loadKDString("{0} {1}：未设置汇总规则。", "PerfSumCalDomainService_0", "opmc-epa-business",
                    evalObj.getString("perffile.name"), evalObj.getString("perffile.billno"));
        }
        DynamicObject[] usedItems = calcItemHelper.query(new QFilter[]{new QFilter("evaobj", "=", evalObj.getLong("id")),
                new QFilter("isused", "=", Boolean.TRUE)});
        // For a missing period, ZERO adds a zero score with the period's weight, NOT_CALC aborts
        // after every missing tag is collected, and any other rule simply drops the period.
        ErDealRuleEnum erDealRule = ErDealRuleEnum.getRuleByCode(rule.getString("erdealrule"));
        List<BigDecimal[]> parts = new ArrayList<>(usedItems.length);
        List<String> missing = new ArrayList<>(4);
        for (DynamicObject entry : rule.getDynamicObjectCollection("entryentity")) {
            DynamicObject calcItem = itemOf(entry, usedItems);
            BigDecimal weight = entry.getBigDecimal("weight");
            if (calcItem != null) {
                parts.add(new BigDecimal[]{calcItem.getBigDecimal("sop"), weight});
            } else {
                missing.add(entry.getString("timetag"));
                if (erDealRule == ErDealRuleEnum.ZERO) {
                    parts.add(new BigDecimal[]{BigDecimal.ZERO, weight});
                }
            }
        }
        // All missing tags are gathered before this check, so the message names each of them, for
        // example "Q1、Q3".
        if (!missing.isEmpty() && erDealRule == ErDealRuleEnum.NOT_CALC) {
            return ResManager.loadKDString("{0} {1}：缺少{2}的考核结果，不计算汇总结果。", "PerfSumCalDomainService_1", "opmc-epa-business",
                    evalObj.getString("perffile.name"), evalObj.getString("perffile.billno"), String.join("、", missing));
        }
        // Any mpmode other than the custom-proportion code is treated as a plain average.
        MpModeEnum mpMode = MpModeEnum.CUSTOM_PROPORTION.getCode().equals(rule.getString("mpmode"))
                ? MpModeEnum.CUSTOM_PROPORTION : MpModeEnum.AVG_WEIGHT;
        return save(evalObj, mpMode, parts);
    }

    /**
     * 规则的一期对应的在用计算项：规则指定了计算项时取它，否则取同时间标签的
     */
    private static DynamicObject itemOf(DynamicObject ruleEntry, DynamicObject[] usedItems) {
        long calcItemId = DynamicObjectRefUtils.toId(ruleEntry.get("calcitem"));
        for (DynamicObject calcItem : usedItems) {
            // When the entry names a calculation item, time tags are ignored; otherwise the first
            // used item whose timetag equals the entry's wins.
            if (calcItemId != 0L ? calcItem.getLong("id") == calcItemId
                    : calcItem.getString("timetag").equals(ruleEntry.getString("timetag"))) {
                return calcItem;
            }
        }
        return null;
    }

    /**
     * 由各期（得分、权重）算出汇总得分：各期平均为得分之和除以期数，按权重为得分乘权重之和除以权重之和；
     * 按活动的小数位取位，能按分数得出等级时一并给出汇总等级（等级序号），保存为规则计算的结果
     *
     * @return 失败原因，成功时为空
     */
    private String save(DynamicObject evalObj, MpModeEnum mpMode, List<BigDecimal[]> parts) {
        // Example: scores 80 with weight 30 and 90 with weight 70 give (2400 + 6300) / 100 = 87
        // under CUSTOM_PROPORTION, and (80 + 90) / 2 = 85 under the average mode.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal weights = BigDecimal.ZERO;
        for (BigDecimal[] part : parts) {
            BigDecimal weight = mpMode == MpModeEnum.CUSTOM_PROPORTION ? part[1] : BigDecimal.ONE;
            total = total.add(part[0].multiply(weight));
            weights = weights.add(weight);
        }
        // An empty list, or weights that sum to zero such as all weights 0, is reported as a
        // failure instead of dividing by zero.
        if (parts.isEmpty() || weights.signum() == 0) {
            return ResManager.loadKDString("{0} {1}：无参与汇总的考核结果。", "PerfSumCalDomainService_2", "opmc-epa-business",
                    evalObj.getString("perffile.name"), evalObj.getString("perffile.billno"));
        }
        PerfSumResultSetBo setBo = PerfSumResultDomainService.getInstance()
                .getPerfSumDataDealSetByActivityId(DynamicObjectRefUtils.toId(evalObj.get("activity")), false);
        // The division keeps 10 places with HALF_UP before scale applies the activity's decimal
        // places and rounding type.
        BigDecimal mpSop = PerfSumResultDomainService.scale(total.divide(weights, 10, RoundingMode.HALF_UP), setBo);
        String mpLop = null;
        // A level is derived only when a level set exists and the score system maps scores to it;
        // otherwise mplop is set to null, replacing any earlier level.
        if (setBo.getPerfLevelId() != null
                && PerfSumResultDomainService.getInstance().isScoreMappingLeval(setBo.getScoreSystemId(), setBo.getPerfLevelId())) {
            DynamicObject level = PerfSumResultDomainService.getInstance().levelOfScore(setBo.getPerfLevelId(), mpSop);
            // The level's seq is stored, the same key that PerfSumResultSetBo's level name map
            // uses.
            mpLop = level == null ? null : level.getString("seq");
        }
        evalObj.set("mpsop", mpSop);
        evalObj.set("mplop", mpLop);
        // Marks the result as rule-calculated, replacing a manual or imported origin.
        evalObj.set("mpsopgenway", MpSopGenWayEnum.RULE_CALC.getCode());
        evalObj.set("modifier", RequestContext.get().getCurrUserId());
        evalObj.set("modifytime", new Date());
        // This update also persists any mprealrule that calByRule set on the object.
        evalObjHelper.updateOne(evalObj);
        return null;
    }
}
