/*
 * The assessment form's two score-calculation codes: "1" for summed and "2" for weighted. getCode
 * exposes each code for comparison with stored values.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 评估表单计分方式（epa_assessform.scorecalcway），用于决定列表显示分值列还是权重列
 * （取值同 kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum）
 */
public enum AssFormatEnum {

    // 求和计分：不显示权重列
    ADD_NEWER("1"),
    // 加权计分：不显示分值列
    WEIGHTING("2");

    private final String code;

    AssFormatEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
