// Stand-in for the performance base services' workflow entity service: workflow rows (pbs_workflow) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkFlowEntityService {
    private static final WorkFlowEntityService INSTANCE = new WorkFlowEntityService();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("pbs_workflow");

    public static WorkFlowEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject getWorkflowById(long workflowId) {
        return helper.queryOne(workflowId);
    }

    public DynamicObject loadSingle(Object workflowId) {
        return helper.loadSingle(workflowId);
    }

    public DynamicObject generateEmptyDynamicObject() {
        return helper.generateEmptyDynamicObject();
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return helper.loadDynamicObjectArray(filters);
    }

    public void save(DynamicObject[] workflows) {
        helper.save(workflows);
    }

    /** The stored workflow rows (any version, with their entries) with these ids. */
    public DynamicObject[] getCopyTempWorkflow(List<Long> workflowIds) {
        return helper.query(new QFilter[]{new QFilter("id", "in", workflowIds)});
    }
}
