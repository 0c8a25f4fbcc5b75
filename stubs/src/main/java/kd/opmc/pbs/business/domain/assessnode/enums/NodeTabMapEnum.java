// Stand-in for the performance base services' map of assessment nodes (pbs_assessnode ids and numbers) to the tab pages that show them.
package kd.opmc.pbs.business.domain.assessnode.enums;

public enum NodeTabMapEnum {
    TARGET_FORMU_LATE(1L, "targetformulate", "TARGET"),
    EVAL_PROCESS(4L, "evalprocess", "EVAL"),
    PERF_SUM(5L, "perfsum", "SUM"),
    PERF_CALIBRATION(6L, "perfcalibration", "CALIB"),
    PERF_INTERVIEW(7L, "perfinterview", "TALK"),
    RESULT_CONFIRM(8L, "resultconfirm", "CONFIRM");

    private final Long nodeId;
    private final String tabName;
    private final String nodeNumber;

    NodeTabMapEnum(Long nodeId, String tabName, String nodeNumber) {
        this.nodeId = nodeId;
        this.tabName = tabName;
        this.nodeNumber = nodeNumber;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getTabName() {
        return tabName;
    }

    public String getNodeNumber() {
        return nodeNumber;
    }
}
