/*
 * Maps each workflow type code to the assessment node id for that flow, with the ids taken from
 * PassNodeConstants; getNodeIdByWorkFlowType scans the three constants and returns the first
 * match's node id.
 */
package kd.opmc.epa.common.enums.activitymanage;

import kd.opmc.epa.common.constants.PassNodeConstants;

/**
 * 流程类型（workflowtype）与其考核节点
 */
public enum AssessNodeWorkFlowTypeEnum {

    // 指标设置流程：目标制定
    INDICATOR("1", PassNodeConstants.SET_INDICATOR),
    // 绩效评估流程：绩效评估
    PERFORMANCE("2", PassNodeConstants.EVALUATE_PERF),
    // 面谈流程：绩效面谈
    INTERVIEW("3", PassNodeConstants.INTERVIEW_PERFORMANCE);

    private final String workflowType;

    private final Long nodeId;

    AssessNodeWorkFlowTypeEnum(String workflowType, Long nodeId) {
        this.workflowType = workflowType;
        this.nodeId = nodeId;
    }

    /**
     * 流程类型对应的考核节点id；未知类型返回null
     */
    public static Long getNodeIdByWorkFlowType(String workflowType) {
        // The constant's code calls equals on the argument, so a null or unlisted type such as "4"
        // yields null, while "2" yields the performance-evaluation node id.
        for (AssessNodeWorkFlowTypeEnum type : values()) {
            if (type.workflowType.equals(workflowType)) {
                return type.nodeId;
            }
        }
        return null;
    }
}
