// Stand-in for the performance base services' workflow domain service: workflows (pbs_workflow) in the store.
package kd.opmc.pbs.business.domain.workflow.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkFlowDomainService {
    private static final WorkFlowDomainService INSTANCE = new WorkFlowDomainService();

    public static WorkFlowDomainService getInstance() {
        return INSTANCE;
    }

    /** Every version of the given workflows: the rows whose boid is one of the ids. */
    public DynamicObject[] getAllHisWorkFlowByBoids(List<Long> boids) {
        return new HRBaseServiceHelper("pbs_workflow").query(new QFilter[]{new QFilter("boid", "in", boids)});
    }
}
