/*
 * Adjustment modes of the regular indicator area: "1" normal adjustment within upper and lower
 * bounds, "2" custom; read via getValue.
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * 常规指标区调整方式（字段 adjusttype）
 */
public enum AdjustTypeEnum {

    // 正常调整（包含加分、扣分）：调整分上限与下限
    NORMAL("1"),
    // 自定义调整
    CUSTOM("2");

    private final String value;

    AdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
