// Stand-in for the performance base services' node type ids (rows of pbs_nodetype).
package kd.opmc.pbs.common.constants;

public interface NodeTypeConstants {
    Long INDICATOR_FORMULATE = 1L;
    Long INDICATOR_AUDIT = 2L;
    Long INDICATOR_CONFIRM = 3L;
}
