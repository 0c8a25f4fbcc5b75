// Stand-in for the performance base services' map of assessment nodes (pbs assess node ids) to activity tabs.
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L),
    EVAL_PROCESS(4L),
    PERF_SUM(5L),
    PERF_CALIBRATION(6L),
    PERF_INTERVIEW(7L),
    RESULT_CONFIRM(8L);

    private final Long nodeId;

    NodeTabMapEnum(Long nodeId) {
        this.nodeId = nodeId;
    }

    public Long getNodeId() {
        return nodeId;
    }
}
