// Stand-in for the performance file app's application service of performance files ("pmd_perffile" rows of the run's store).
package kd.opmc.pmd.business.application.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerffileApplicationService {
    private static final PerffileApplicationService INSTANCE = new PerffileApplicationService();

    public static PerffileApplicationService getInstance() {
        return INSTANCE;
    }

    public DynamicObject[] getPerffileListByIds(String selectFields, List<Long> ids) {
        return new HRBaseServiceHelper("pmd_perffile").query(selectFields, new QFilter[]{new QFilter("id", "in", ids)});
    }
}
