package kd.opmc.epa.common.enums.activitymanage;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 考核节点状态
 * <p>
 * nodeId is the assessment node ("assessnode": 1 目标制定, 4 绩效评估, 5 结果汇总, 8 结果确认), status is the
 * value kept in an evaluation object's "nodestatus" - unique only within its node: "10" waiting, "20" in progress,
 * "30" done (the codes of the object's assessstaus, which the plugins compare with, e.g. TobePerformSummaryList's
 * previous-node filter and EvaluateEvaluatedList's assessstaus check), others for the confirmation node's appeal
 * steps - labelName is the key under which the
 * node counts of the execute page are returned, and text is the status name shown to users.
 * </p>
 */
public enum AssessNodeStatusEnum {

    // 制定中
    TARGET_FORMULATING(1L, "20", "formulating", "制定中"),
    // 已制定
    TARGET_FORMULATED(1L, "30", "formulated", "已制定"),
    // 待启动
    TO_BE_EVALUATED(4L, "10", "tobeevaluated", "待启动"),
    // 评估中
    EVALUATING(4L, "20", "evaluating", "评估中"),
    // 评估结束
    EVALUATED(4L, "30", "evaluated", "评估结束"),
    // 待汇总
    MPING(5L, "20", "mping", "待汇总"),
    // 已汇总
    MPED(5L, "30", "mped", "已汇总"),
    // 待确认
    TO_BE_CONFIRMED(8L, "10", "tobeconfirmed", "待确认"),
    // 确认中
    CONFIRMING(8L, "20", "confirming", "确认中"),
    // 待申诉
    TO_BE_APPEAL(8L, "40", "tobeappeal", "待申诉"),
    // 申诉中
    APPEALING(8L, "50", "appealing", "申诉中"),
    // 已终止
    TERMINATE(8L, "60", "terminate", "已终止"),
    // 结束确认
    END_CONFIRM(8L, "70", "endconfirm", "结束确认"),
    // 已确认
    CONFIRMED(8L, "30", "confirmed", "已确认");

    private final Long nodeId;

    private final String status;

    private final String labelName;

    private final String text;

    AssessNodeStatusEnum(Long nodeId, String status, String labelName, String text) {
        this.nodeId = nodeId;
        this.status = status;
        this.labelName = labelName;
        this.text = text;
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

    public String getText() {
        return text;
    }

    /**
     * 节点与状态对应的枚举；没有时为null
     */
    public static AssessNodeStatusEnum getEnumByIdAndStatus(Long nodeId, String status) {
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId.equals(nodeId) && value.status.equals(status)) {
                return value;
            }
        }
        return null;
    }

    /**
     * 名称与输入相符的状态值：过滤条件为 like 时名称包含输入即可，否则名称须等于输入
     */
    public static List<String> getNodeIdByName(String name, QFilter filter) {
        boolean like = "like".equals(filter.getCP());
        List<String> statuses = new ArrayList<>();
        for (AssessNodeStatusEnum value : values()) {
            if (like ? value.text.contains(name) : value.text.equals(name)) {
                statuses.add(value.status);
            }
        }
        return statuses;
    }

    /**
     * 节点的最后一个状态（该节点已完成）；未知节点为null
     */
    public static AssessNodeStatusEnum getLastNodeStatus(Long nodeId) {
        AssessNodeStatusEnum last = null;
        for (AssessNodeStatusEnum value : values()) {
            if (value.nodeId.equals(nodeId)) {
                last = value;
            }
        }
        return last;
    }
}
