/*
 * Describes how per-period results are combined: the mode, the missing-period rule, the periods,
 * and a summary formula that is either set or built from the periods. The formula setter is
 * skipped on JSON deserialization while the getter still serializes. So a JSON round trip rebuilds
 * the formula from the periods each time it is read.
 */
package kd.opmc.epa.business.domain.scheme.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

/**
 * 结果汇总（多期绩效）规则VO
 */
public class MpRuleSetVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 汇总方式：1 各期平均，2 按权重
     */
    private int mpmode;

    /**
     * 缺期处理规则
     */
    private int erdealrule;

    /**
     * 参与汇总的周期
     */
    private List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);

    /**
     * 页面上给定的汇总公式，未给定时按周期生成
     */
    private String mpformula;

    public int getMpmode() {
        return mpmode;
    }

    public void setMpmode(int mpmode) {
        this.mpmode = mpmode;
    }

    public int getErdealrule() {
        return erdealrule;
    }

    public void setErdealrule(int erdealrule) {
        this.erdealrule = erdealrule;
    }

    public List<MpRuleSetEntryVO> getEntryentities() {
        return entryentities;
    }

    public void setEntryentities(List<MpRuleSetEntryVO> entryentities) {
        this.entryentities = entryentities;
    }

    /**
     * 汇总公式：按权重时如 "Q1*40%+Q2*60%"，各期平均时如 "(Q1+Q2)/2"；没有周期时为空串
     */
    public String getMpformula() {
        // A formula that was set wins over the generated one, even when it is an empty string.
        if (mpformula != null) {
            return mpformula;
        }
        if (entryentities == null || entryentities.isEmpty()) {
            return "";
        }
        StringBuilder formula = new StringBuilder();
        for (MpRuleSetEntryVO entry : entryentities) {
            if (formula.length() > 0) {
                formula.append('+');
            }
            formula.append(entry.getTimetag());
            // Only mode 2 writes weights, and a null weight is written as 0. stripTrailingZeros
            // plus toPlainString turns 40.00 into "40" and 12.50 into "12.5".
            if (mpmode == 2) {
                BigDecimal weight = entry.getWeight() == null ? BigDecimal.ZERO : entry.getWeight();
                formula.append('*').append(weight.stripTrailingZeros().toPlainString()).append('%');
            }
        }
        if (mpmode == 2) {
            return formula.toString();
        }
        // Any other mode, including the default 0, averages. Q1 alone gives "Q1", while Q1, Q2 and
        // Q3 give "(Q1+Q2+Q3)/3".
        return entryentities.size() == 1 ? formula.toString() : "(" + formula + ")/" + entryentities.size();
    }

    @JSONField(deserialize = false)
    public void setMpformula(String mpformula) {
        this.mpformula = mpformula;
    }
}
