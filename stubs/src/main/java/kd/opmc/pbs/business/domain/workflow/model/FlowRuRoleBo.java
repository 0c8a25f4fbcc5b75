// Stand-in for the performance base services' running workflow role (a pbs_flowrurole row) with its definition and tasks.
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuRoleBo {
    private final DynamicObject flowRuRole;
    private final DynamicObject flowDefRole;
    private final List<DynamicObject> flowRuTaskList;

    public FlowRuRoleBo(DynamicObject flowRuRole) {
        this(flowRuRole, null, List.of());
    }

    /** Stand-in constructor: the running role, its role definition (pbs_flowdefrole) and its tasks. */
    public FlowRuRoleBo(DynamicObject flowRuRole, DynamicObject flowDefRole, List<DynamicObject> flowRuTaskList) {
        this.flowRuRole = flowRuRole;
        this.flowDefRole = flowDefRole;
        this.flowRuTaskList = flowRuTaskList;
    }

    public DynamicObject getFlowRuRole() {
        return flowRuRole;
    }

    /** The role definition the running role was made from ("flowdefrole"), or null. */
    public DynamicObject getFlowDefRole() {
        return flowDefRole;
    }

    /** The role's tasks, each with its handler as the stored bos_user row. */
    public List<DynamicObject> getFlowRuTaskList() {
        return flowRuTaskList;
    }
}
