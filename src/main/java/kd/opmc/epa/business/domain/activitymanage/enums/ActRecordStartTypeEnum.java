/*
 * Maps the stored start-type code of an activity record to a constant with a display text, and
 * looks up constants by code.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 评估对象活动记录的启动方式（epa_actobjrecord.starttype）
 */
public enum ActRecordStartTypeEnum {

    MANUAL("10", "手动启动"),
    AUTO("20", "自动启动");

    private final String type;

    private final String text;

    ActRecordStartTypeEnum(String type, String text) {
        this.type = type;
        this.text = text;
    }

    public String getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * 该启动方式，没有时为null
     */
    public static ActRecordStartTypeEnum getEnum(String type) {
        // Linear scan over the two constants. For example, getEnum("20") returns AUTO. Because
        // equals is called on the constant's code, a null argument returns null instead of
        // throwing.
        for (ActRecordStartTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
