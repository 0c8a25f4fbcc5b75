package kd.opmc.epa.common.enums.assessrule;

/**
 * 评估表单评估方式（字段 evalway）
 */
public enum EvalWayEnum {

    // 评分
    SCORE("1"),
    // 评等级
    LEVEL("2");

    private final String value;

    EvalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The way with this value, or null. */
    public static EvalWayEnum getEvalWay(String value) {
        for (EvalWayEnum way : values()) {
            if (way.value.equals(value)) {
                return way;
            }
        }
        return null;
    }
}
