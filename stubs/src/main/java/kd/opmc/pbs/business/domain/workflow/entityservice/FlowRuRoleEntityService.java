// Stand-in for the performance base services' entity service of running roles (pbs_flowrurole) in the store.
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowRuRoleEntityService {
    private static final FlowRuRoleEntityService INSTANCE = new FlowRuRoleEntityService();

    public static FlowRuRoleEntityService getInstance() {
        return INSTANCE;
    }

    /** The roles passing the filters (whole rows). */
    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return new HRBaseServiceHelper("pbs_flowrurole").query(filters);
    }
}
