// Stand-in for the project's evaluation-object service as seen by the performance base services: epa_actevalobj rows in the store.
package kd.opmc.pbs.business.external.epa;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IEPAActevalobjService {

    static IEPAActevalobjService getInstance() {
        return new IEPAActevalobjService() {
        };
    }

    default DynamicObject[] getActevalobjArrayById(List<Long> ids) {
        return new HRBaseServiceHelper("epa_actevalobj").query(new QFilter[]{new QFilter("id", "in", ids)});
    }
}
