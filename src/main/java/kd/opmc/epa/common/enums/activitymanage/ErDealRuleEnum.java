/*
 * Holds the missing-period handling rules of a summary rule, each paired with the key of the
 * explanation field shown for it on the rule page; getRuleByCode turns a stored code back into its
 * rule.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 缺期处理规则（汇总规则字段 erdealrule）及其在汇总规则页（epa_mpruleset）上的说明字段
 */
public enum ErDealRuleEnum {

    // 缺期时按已有周期折算
    PROPORTION("1", "textfield"),
    // 缺期按0分计算
    ZERO("2", "textfield1"),
    // 缺期不计算汇总结果
    NOT_CALC("3", "textfield2");

    private final String code;

    private final String field;

    ErDealRuleEnum(String code, String field) {
        this.code = code;
        this.field = field;
    }

    public String getCode() {
        return code;
    }

    public String getField() {
        return field;
    }

    /**
     * 规则值对应的枚举；未知时为null
     */
    public static ErDealRuleEnum getRuleByCode(String code) {
        // A null or unknown code returns null; for example "3" gives NOT_CALC.
        for (ErDealRuleEnum rule : values()) {
            if (rule.code.equals(code)) {
                return rule;
            }
        }
        return null;
    }
}
