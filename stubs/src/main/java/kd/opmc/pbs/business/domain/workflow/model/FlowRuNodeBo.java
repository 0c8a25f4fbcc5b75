// Stand-in for the performance base services' running workflow node (a pbs_flowrunode row with its roles).
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class FlowRuNodeBo {
    private final List<FlowRuRoleBo> flowRuRoleBoList;

    public FlowRuNodeBo(List<FlowRuRoleBo> flowRuRoleBoList) {
        this.flowRuRoleBoList = flowRuRoleBoList;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }
}
