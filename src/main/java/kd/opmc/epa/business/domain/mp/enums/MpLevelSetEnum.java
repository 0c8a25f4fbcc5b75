/*
 * Codes for where the summary level comes from: "1" follows the assessment form and "2" is custom.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 汇总等级的来源（考核流程 mplevelset）
 */
public enum MpLevelSetEnum {

    // 与评估表单一致
    SAME_AS_ASSESSFORM("1"),
    // 自定义
    CUSTOM("2");

    private final String code;

    MpLevelSetEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
