// Stand-in for the performance base services' workflow application service.
package kd.opmc.pbs.business.application.service.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkFlowApplicationService {
    private static final WorkFlowApplicationService INSTANCE = new WorkFlowApplicationService();

    public static WorkFlowApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject getWorkflowById(long workflowId) {
        return new HRBaseServiceHelper("pbs_workflow").queryOne(workflowId);
    }
}
