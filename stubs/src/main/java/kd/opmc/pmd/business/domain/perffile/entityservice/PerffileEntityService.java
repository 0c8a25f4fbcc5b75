// Stand-in for the performance file app's entity service of performance files ("pmd_perffile" rows of the run's store).
package kd.opmc.pmd.business.domain.perffile.entityservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class PerffileEntityService {
    private static final PerffileEntityService INSTANCE = new PerffileEntityService();

    private final HRBaseServiceHelper perffileHelper = new HRBaseServiceHelper("pmd_perffile");

    public static PerffileEntityService getInstance() {
        return INSTANCE;
    }

    /** The performance files passing the filters (whole rows), in the given order. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return BusinessDataServiceHelper.load("pmd_perffile", selectFields, filters, orderBy);
    }

    /** The performance files (all versions) of the person with that number and name. */
    public DynamicObject[] queryPerffileByDepempNumberAndName(String personNumber, String personName) {
        return perffileHelper.query(new QFilter[]{new QFilter("person.number", "=", personNumber),
                new QFilter("person.name", "=", personName)});
    }
}
