package kd.opmc.epa.common.enums.activitymanage;

/**
 * 考核节点状态
 * <p>
 * nodeId is the assessment node ("assessnode": 1 目标制定, 4 绩效评估, 5 结果汇总, 8 结果确认), status is the
 * value kept in an evaluation object's "nodestatus", and labelName is the key under which the
 * node counts of the execute page are returned.
 * </p>
 */
public enum AssessNodeStatusEnum {

    // 制定中
    TARGET_FORMULATING(1L, "11", "formulating"),
    // 已制定
    TARGET_FORMULATED(1L, "12", "formulated"),
    // 待启动
    TO_BE_EVALUATED(4L, "40", "tobeevaluated"),
    // 评估中
    EVALUATING(4L, "41", "evaluating"),
    // 评估结束
    EVALUATED(4L, "42", "evaluated"),
    // 待汇总
    MPING(5L, "50", "mping"),
    // 已汇总
    MPED(5L, "51", "mped"),
    // 待确认
    TO_BE_CONFIRMED(8L, "80", "tobeconfirmed"),
    // 确认中
    CONFIRMING(8L, "81", "confirming"),
    // 待申诉
    TO_BE_APPEAL(8L, "82", "tobeappeal"),
    // 申诉中
    APPEALING(8L, "83", "appealing"),
    // 已终止
    TERMINATE(8L, "84", "terminate"),
    // 已确认
    CONFIRMED(8L, "85", "confirmed");

    private final Long nodeId;

    private final String status;

    private final String labelName;

    AssessNodeStatusEnum(Long nodeId, String status, String labelName) {
        this.nodeId = nodeId;
        this.status = status;
        this.labelName = labelName;
    }

    public Long getNodeId() {
        return nodeId;
    }

    public String getStatus() {
        return status;
    }

    public String getLabelName() {
        return labelName;
    }
}
