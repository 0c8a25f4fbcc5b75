// Stand-in for the performance base services' entity service of running tasks (pbs_flowrutask) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuStore;

public class FlowRuTaskEntityService {
    private static final FlowRuTaskEntityService INSTANCE = new FlowRuTaskEntityService();

    public static FlowRuTaskEntityService getInstance() {
        return INSTANCE;
    }

    /** The tasks passing the filters (whole rows), with their node, role and instance as stored now. */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return FlowRuStore.tasks(filters);
    }

    /** The first task passing the filters, or null. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] tasks = query(selectFields, filters);
        return tasks.length == 0 ? null : tasks[0];
    }
}
