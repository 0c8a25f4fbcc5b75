// Stand-in for the performance base services' status of a running workflow instance (procstatus of pbs_flowruproc).
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuProcStatusEnum {
    NOT_STARTED("10", "未开始", "#999999"),
    RUNNING("20", "进行中", "#276FF5"),
    FINISHED("30", "已完成", "#1BA854"),
    STOPPED("40", "已终止", "#FB2323");

    private final String code;
    private final String text;
    private final String colour;

    FlowRuProcStatusEnum(String code, String text, String colour) {
        this.code = code;
        this.text = text;
        this.colour = colour;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    public String getColour() {
        return colour;
    }

    /** The status with that code, or null. */
    public static FlowRuProcStatusEnum getFlowRuProcStatusByCode(String code) {
        for (FlowRuProcStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
