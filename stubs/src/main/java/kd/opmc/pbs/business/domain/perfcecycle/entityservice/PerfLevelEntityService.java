// Stand-in for the performance base services' performance level entity service: levels (hbss_perflevel) in the store.
package kd.opmc.pbs.business.domain.perfcecycle.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerfLevelEntityService {
    private static final PerfLevelEntityService INSTANCE = new PerfLevelEntityService();
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("hbss_perflevel");

    public static PerfLevelEntityService getInstance() {
        return INSTANCE;
    }

    public DynamicObject loadSingle(Object id) {
        return helper.loadSingle(id);
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        return helper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
