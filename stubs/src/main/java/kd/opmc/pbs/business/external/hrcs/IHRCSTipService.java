// Stand-in for the HR common services' field tips, as seen by the performance base services: tip rows (hrcs_fieldtips) in the store.
package kd.opmc.pbs.business.external.hrcs;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IHRCSTipService {

    static IHRCSTipService getInstance() {
        return new IHRCSTipService() {
        };
    }

    /** The tip texts configured for a field of an entity. */
    default List<String> getTips(String entityNumber, String fieldKey, DynamicObject data) {
        List<String> tips = new ArrayList<>();
        QFilter[] filters = {new QFilter("entitynumber", "=", entityNumber), new QFilter("fieldkey", "=", fieldKey)};
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_fieldtips").query(filters)) {
            tips.add(row.getString("content"));
        }
        return tips;
    }
}
