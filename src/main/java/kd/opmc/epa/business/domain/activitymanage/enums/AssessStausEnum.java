/*
 * String codes for the assessment status stored on an evaluation object.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

/**
 * 评估对象的考核状态（epa_actevalobj.assessstaus）
 */
public enum AssessStausEnum {

    // 已加入
    JOINED("10"),
    // 进行中
    HAVE_IN_HAND("20"),
    // 已完成
    COMPLETED("30"),
    // 已退出
    Exited("40");

    private final String status;

    AssessStausEnum(String status) {
        this.status = status;
    }

    /**
     * Returns the stored code, for example "30" for COMPLETED. There is no reverse lookup here, so
     * callers compare codes as strings.
     */
    public String getStatus() {
        return status;
    }
}
