// Stand-in for the HR person info app's work roles, as seen by the performance base services: reporting lines (hrpi_workrole) in the store.
package kd.opmc.pbs.business.external.hrpi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IHRPIWorkRoleService {

    static IHRPIWorkRoleService getInstance() {
        return new IHRPIWorkRoleService() {
        };
    }

    /** Job id (depemp) -> its direct superiors, each as {"superior.name", "superior.headsculpture"}. */
    default Map<Long, List<Map<String, Object>>> getDirectSuperiorByDepempId(List<Long> depEmpIds) {
        return superiors("depemp", depEmpIds);
    }

    /** Person id -> the person's direct superiors, each as {"superior.name", "superior.headsculpture"}. */
    default Map<Long, List<Map<String, Object>>> getDirectSuperior(List<Long> personIds) {
        return superiors("person", personIds);
    }

    private Map<Long, List<Map<String, Object>>> superiors(String keyField, List<Long> ids) {
        Map<Long, List<Map<String, Object>>> result = new HashMap<>();
        QFilter filter = new QFilter(keyField, "in", ids);
        for (DynamicObject row : new HRBaseServiceHelper("hrpi_workrole").query(new QFilter[]{filter})) {
            Map<String, Object> superior = new HashMap<>();
            superior.put("superior.name", row.getString("superior.name"));
            superior.put("superior.headsculpture", row.getString("superior.headsculpture"));
            result.computeIfAbsent(row.getLong(keyField), k -> new ArrayList<>()).add(superior);
        }
        return result;
    }
}
