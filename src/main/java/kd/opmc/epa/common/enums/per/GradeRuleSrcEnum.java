/*
 * Sources of summary grade rules: "1" keeps the evaluation form's grades, "2" uses its own
 * settings; read via getValue.
 */
package kd.opmc.epa.common.enums.per;

/**
 * 汇总等级来源（考核流程字段 mplevelset）
 */
public enum GradeRuleSrcEnum {

    // 与评估表单一致
    KEEPSAME("1"),
    // 自行设置
    SETTINGSELF("2");

    private final String value;

    GradeRuleSrcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
