/*
 * Summary calculation modes: "1" average weighting, "2" custom proportions by weight; getCode
 * gives the stored value.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 结果汇总方式（汇总规则字段 mpmode）
 */
public enum MpModeEnum {

    // 平均加权
    AVG_WEIGHT("1"),
    // 自定义比例（按权重）
    CUSTOM_PROPORTION("2");

    private final String code;

    MpModeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
