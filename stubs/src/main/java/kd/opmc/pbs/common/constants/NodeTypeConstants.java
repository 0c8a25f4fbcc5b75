// Stand-in for the performance base services' node type ids (rows of pbs_nodetype).
package kd.opmc.pbs.common.constants;

public interface NodeTypeConstants {
    Long INDICATOR_FORMULATE = 1L;
    Long INDICATOR_AUDIT = 2L;
    Long INDICATOR_CONFIRM = 3L;
    Long EVALUATE_SCORE = 4L;
    Long BATCH_EVALUSUMSCORE = 5L;
    Long EVALUATE_AUDIT = 6L;
    Long BATCH_ADJUSTSUMSCORE = 7L;
    Long INTERVIEW_WRITE = 8L;
    Long INTERVIEW_AUDIT = 9L;
}
