/*
 * Activity status codes 10, 20 and 30 with their localized names; getEnum maps a stored code back
 * to its constant.
 */
package kd.opmc.epa.business.domain.interview.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 面谈活动状态（epa_interactconf.activitystatus）
 */
public enum InterActStatusEnum {

    TO_BE("10", "待执行"),
    EXECUTING("20", "执行中"),
    ENDED("30", "已结束");

    private final String code;

    private final String text;

    InterActStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        // The Chinese text is the default for the resource key "InterActStatusEnum_" plus the
        // code, such as "InterActStatusEnum_20".
        return ResManager.loadKDString(text, "InterActStatusEnum_" + code, "opmc-epa-business");
    }

    /**
     * 按状态编码取枚举，未知编码为null
     */
    public static InterActStatusEnum getEnum(String code) {
        // Linear scan of the three constants; a null code matches none of them.
        for (InterActStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
