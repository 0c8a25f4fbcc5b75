// Stand-in for the performance base services' workflow task status codes (taskstatus of pbs_flowrutask) and their texts.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {
    NOT_ACTIVE("10", "未激活"),
    WAITING("20", "待处理"),
    PROCESSING("30", "处理中"),
    PROCESSED("40", "已处理"),
    BE_WAITTING("50", "等待中"),
    EXPIRED("60", "已失效"),
    RETURNED("80", "已退回"),
    PENDING("90", "已挂起");

    private final String code;
    private final String text;

    FlowRuTaskStatusEnum(String code, String text) {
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
    public static FlowRuTaskStatusEnum getFlowRuTaskStatusByCode(String code) {
        for (FlowRuTaskStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
