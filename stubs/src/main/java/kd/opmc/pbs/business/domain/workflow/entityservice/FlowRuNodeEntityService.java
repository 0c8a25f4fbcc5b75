// Stand-in for the performance base services' entity service of running nodes (pbs_flowrunode) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowRuNodeEntityService {
    private static final FlowRuNodeEntityService INSTANCE = new FlowRuNodeEntityService();

    public static FlowRuNodeEntityService getInstance() {
        return INSTANCE;
    }

    /** The first node passing the filters (whole row), or null. */
    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper("pbs_flowrunode").queryOne(selectFields, filters);
    }
}
