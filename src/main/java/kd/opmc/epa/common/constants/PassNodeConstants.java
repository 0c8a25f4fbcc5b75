package kd.opmc.epa.common.constants;

/**
 * 考核节点（pbs 考核节点 id，流程分录 passnode）
 */
public interface PassNodeConstants {

    /**
     * 目标制定（指标设置流程）
     */
    Long SET_INDICATOR = 1L;

    /**
     * 绩效评估（绩效评估流程）
     */
    Long EVALUATE_PERF = 4L;

    /**
     * 绩效面谈（面谈绩效流程）
     */
    Long INTERVIEW_PERFORMANCE = 7L;
}
