// Stand-in for the performance base services' status codes of a running role (rolestatus of pbs_flowrurole) and their texts.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuRoleStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    RUNNING("20", "进行中"),
    FINISHED("40", "已完成"),
    EXPIRED("60", "已失效"),
    RETURNED("80", "已退回"),
    PENDING("90", "已挂起");

    private final String code;
    private final String text;

    FlowRuRoleStatusEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /** The status with that code, or null. */
    public static FlowRuRoleStatusEnum getFlowRuRoleStatusByCode(String code) {
        for (FlowRuRoleStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
