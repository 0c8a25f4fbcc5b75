// Stand-in for the HR person info app's employee service, as seen by the performance base services: employees (hrpi_employee) in the store.
package kd.opmc.pbs.business.external.hrpi;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IEmployeeService {

    static IEmployeeService getInstance() {
        return new IEmployeeService() {
        };
    }

    /**
     * {"sign": "employee", "signList": [employee ids], "dateTime": Date} -> {"success": true, "data": {employee id:
     * {"companyWorkAge": years from the employee's entrydate to dateTime, one decimal}}} (employees without an
     * entrydate are left out).
     */
    @SuppressWarnings("unchecked")
    default Map<String, Object> listPersonServiceAgeWithIds(Map<String, Object> params) {
        Date at = (Date) params.get("dateTime");
        List<Object> ids = (List<Object>) params.get("signList");
        Map<Long, Map<String, Object>> data = new HashMap<>();
        for (DynamicObject employee : new HRBaseServiceHelper("hrpi_employee").query(new QFilter[]{new QFilter("id", "in", ids)})) {
            Date entry = employee.getDate("entrydate");
            if (entry != null) {
                long days = TimeUnit.MILLISECONDS.toDays(at.getTime() - entry.getTime());
                Map<String, Object> age = new HashMap<>();
                age.put("companyWorkAge", BigDecimal.valueOf(days).divide(BigDecimal.valueOf(365), 1, RoundingMode.HALF_UP));
                data.put(employee.getLong("id"), age);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }

    /**
     * {"success": true, "data": {employee id as text: [{"joblevel": job level name}, ...]}} from the hrpi_empjobrel rows
     * (employee, joblevel) of the employees that pass the filter, in stored order.
     */
    default Map<String, Object> listEmpJobRel(List<Long> employeeIds, QFilter filter) {
        Map<String, List<Map<String, Object>>> data = new HashMap<>();
        for (DynamicObject rel : new HRBaseServiceHelper("hrpi_empjobrel").query(new QFilter[]{new QFilter("employee", "in", employeeIds), filter})) {
            Map<String, Object> item = new HashMap<>();
            item.put("joblevel", rel.get("joblevel") instanceof DynamicObject level ? level.getString("name") : rel.getString("joblevel"));
            data.computeIfAbsent(String.valueOf(rel.getLong("employee")), k -> new ArrayList<>()).add(item);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        result.put("data", data);
        return result;
    }
}
