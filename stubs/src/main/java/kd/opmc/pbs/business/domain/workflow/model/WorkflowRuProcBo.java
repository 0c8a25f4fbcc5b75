// Stand-in for the performance base services' running workflow instance (a pbs_flowruproc row with its nodes).
package kd.opmc.pbs.business.domain.workflow.model;

import java.util.List;

public class WorkflowRuProcBo {
    private final List<FlowRuNodeBo> flowRuNodeBoList;

    public WorkflowRuProcBo(List<FlowRuNodeBo> flowRuNodeBoList) {
        this.flowRuNodeBoList = flowRuNodeBoList;
    }

    public List<FlowRuNodeBo> getFlowRuNodeBoList() {
        return flowRuNodeBoList;
    }
}
