/*
 * Score calculation modes of an evaluation form, each with its stored code and display name;
 * getScoreCalcWay turns a stored code into its mode.
 */
package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估表单计分方式（字段 scorecalcway）
 */
public enum ScoreCalcWayEnum {

    // 求和计分法（整单求和制）
    SUM("1", "求和计分法"),
    // 加权计分法
    WEIGHT("2", "加权计分法");

    private final String value;

    private final String text;

    ScoreCalcWayEnum(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    /** 计分方式的显示名称 */
    public String getText() {
        return text;
    }

    /** The way with this value, or null. */
    public static ScoreCalcWayEnum getScoreCalcWay(String value) {
        // A null or unknown value returns null; "2" gives WEIGHT, whose text is the
        // weighted-method label.
        for (ScoreCalcWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }
}
