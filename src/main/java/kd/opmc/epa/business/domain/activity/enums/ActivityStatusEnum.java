package kd.opmc.epa.business.domain.activity.enums;

/**
 * 考核活动状态
 */
public enum ActivityStatusEnum {

    /**
     * 暂存
     */
    STAGING("10");

    private final String value;

    ActivityStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
