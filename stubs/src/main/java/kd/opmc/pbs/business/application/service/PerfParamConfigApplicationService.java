// Stand-in for the performance base services' parameter configuration (rows of pbs_perfparamconfig).
package kd.opmc.pbs.business.application.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerfParamConfigApplicationService {
    private static final PerfParamConfigApplicationService INSTANCE = new PerfParamConfigApplicationService();

    public static PerfParamConfigApplicationService getInstance() {
        return INSTANCE;
    }

    /** Whether the result-summary (汇总) function is switched on. */
    public boolean isOpenPerfSum() {
        for (DynamicObject row : new HRBaseServiceHelper("pbs_perfparamconfig").query(new QFilter[0])) {
            if (row.getBoolean("isopenperfsum")) {
                return true;
            }
        }
        return false;
    }
}
