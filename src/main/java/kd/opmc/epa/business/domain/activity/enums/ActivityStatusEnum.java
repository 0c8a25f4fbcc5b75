/*
 * Lists the four activity states, each bound to a fixed string code, with a reverse lookup from
 * code to state.
 */
package kd.opmc.epa.business.domain.activity.enums;

/**
 * 考核活动状态
 */
public enum ActivityStatusEnum {

    /**
     * 暂存
     */
    STAGING("10"),

    /**
     * 待执行
     */
    TO_BE_EXECUTE("20"),

    /**
     * 执行中
     */
    EXECUTING("30"),

    /**
     * 已完成
     */
    COMPLETED("40");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * 状态值对应的枚举，没有时为null
     */
    public static ActivityStatusEnum getActivityStatusEnum(String value) {
        for (ActivityStatusEnum status : values()) {
            // The comparison is status.value.equals(value), so a null code matches nothing and
            // returns null instead of throwing; "30" gives EXECUTING.
            if (status.value.equals(value)) {
                return status;
            }
        }
        return null;
    }
}
