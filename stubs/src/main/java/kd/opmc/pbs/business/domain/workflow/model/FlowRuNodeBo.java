// Stand-in for the performance base services' running workflow node (a pbs_flowrunode row with its roles).
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class FlowRuNodeBo {
    private final List<FlowRuRoleBo> flowRuRoleBoList;
    private final DynamicObject flowRuNode;
    private final DynamicObject flowDefNode;

    /** Stand-in constructor: the running node (pbs_flowrunode), its roles and its node definition (pbs_flowdefnode). */
    public FlowRuNodeBo(DynamicObject flowRuNode, List<FlowRuRoleBo> flowRuRoleBoList, DynamicObject flowDefNode) {
        this.flowRuNode = flowRuNode;
        this.flowRuRoleBoList = flowRuRoleBoList;
        this.flowDefNode = flowDefNode;
    }

    /** The running node. */
    public DynamicObject getFlowRuNode() {
        return flowRuNode;
    }

    /** The node definition the running node was made from, or null. */
    public DynamicObject getFlowDefNode() {
        return flowDefNode;
    }

    public List<FlowRuRoleBo> getFlowRuRoleBoList() {
        return flowRuRoleBoList;
    }
}
