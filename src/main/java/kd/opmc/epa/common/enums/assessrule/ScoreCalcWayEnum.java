package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估表单计分方式（字段 scorecalcway）
 */
public enum ScoreCalcWayEnum {

    // 分数
    SUM("1"),
    // 权重
    WEIGHT("2");

    private final String value;

    ScoreCalcWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
