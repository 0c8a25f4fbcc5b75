// Stand-in for the performance base services' workflow task status codes (taskstatus of pbs_flowrutask).
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowRuTaskStatusEnum {
    WAITING("20"),
    PROCESSING("30"),
    PROCESSED("40"),
    EXPIRED("60"),
    RETURNED("80"),
    PENDING("90");

    private final String code;

    FlowRuTaskStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
