// Stand-in for the performance base services' kinds of cooperator change on a task.
package kd.opmc.pbs.business.domain.workflow.enums;

public enum FlowCooperatorEnum {
    ADD_COOPERATOR
}
