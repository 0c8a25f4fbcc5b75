// Stand-in for the performance base services' cross-node indicators of running tasks ("pbs_flowrutaskindentry": rutask, indicator).
package kd.opmc.pbs.business.domain.workflow.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class FlowRuTaskIndEntryService {
    private static final FlowRuTaskIndEntryService INSTANCE = new FlowRuTaskIndEntryService();

    public static FlowRuTaskIndEntryService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] loadDynamicObjectArray(Long[] ids) {
        return new HRBaseServiceHelper("pbs_flowrutaskindentry").loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
