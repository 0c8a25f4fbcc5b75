/*
 * Input for recalculating one evaluation object's summary from a hand-edited rule: the object, its
 * activity, the summary mode and an ordered list of calculation items with weights.
 * PerfSumCalDomainService.ruleCalPerfSumData loads each listed item and uses the weights only when
 * the mode is CUSTOM_PROPORTION.
 */
package kd.opmc.epa.business.domain.perfsumcal.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.opmc.epa.common.enums.activitymanage.MpModeEnum;

/**
 * 按手工修改的规则重新计算一个评估对象的汇总结果：汇总方式和参与汇总的计算项及其权重
 */
public class PerfSumRuleCalBo {

    private Long evalObjId;

    private long acticityId;

    /**
     * Defaults to AVG_WEIGHT, under which save gives every item weight 1 and ignores the weights
     * given here.
     */
    private MpModeEnum mpModeEnum = MpModeEnum.AVG_WEIGHT;

    /**
     * 参与汇总的计算项：计算项id、时间标签、权重（%）
     */
    private final List<CalcItemInfo> calcItemInfos = new ArrayList<>(10);

    public Long getEvalObjId() {
        return evalObjId;
    }

    public void setEvalObjId(Long evalObjId) {
        this.evalObjId = evalObjId;
    }

    public long getActicityId() {
        return acticityId;
    }

    public void setActicityId(long acticityId) {
        this.acticityId = acticityId;
    }

    public MpModeEnum getMpModeEnum() {
        return mpModeEnum;
    }

    public void setMpModeEnum(MpModeEnum mpModeEnum) {
        this.mpModeEnum = mpModeEnum;
    }

    /**
     * Appends without checking; the same calculation item added twice is counted twice in the
     * summary.
     */
    public void addMpCalcItemInfo(Long calcItemId, String timetag, BigDecimal weight) {
        calcItemInfos.add(new CalcItemInfo(calcItemId, timetag, weight));
    }

    /**
     * Returns the live list, so additions made through it also take part in the calculation.
     */
    public List<CalcItemInfo> getCalcItemInfos() {
        return calcItemInfos;
    }

    /**
     * 一个参与汇总的计算项
     */
    public record CalcItemInfo(Long calcItemId, String timetag, BigDecimal weight) {
    }
}
