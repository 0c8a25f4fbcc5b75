// Stand-in for the performance base services' running workflow role (a pbs_flowrurole row).
package kd.opmc.pbs.business.domain.workflow.model;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuRoleBo {
    private final DynamicObject flowRuRole;

    public FlowRuRoleBo(DynamicObject flowRuRole) {
        this.flowRuRole = flowRuRole;
    }

    public DynamicObject getFlowRuRole() {
        return flowRuRole;
    }
}
