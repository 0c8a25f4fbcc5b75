// Stand-in for the performance base services' role type ids (rows of pbs_roletype) that pick who handles a node or role.
package kd.opmc.pbs.common.constants;

public interface RoleTypeConstants {
    Long EVAPLAN_CREATOR = 1L;
    Long APPOINTOR = 2L;
    Long APPOINT_POSITION = 3L;
    Long APPOINT_DEPHEADER = 4L;
}
