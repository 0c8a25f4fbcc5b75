// Stand-in for the performance base services' configured tips of a form: tip rows (hrcs_fieldtips) in the store, grouped by control.
package kd.opmc.pbs.business.tips;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class ShowConfigTipsUtils {

    /** Control key -> the tip texts configured for it on the form. */
    public static Map<String, Set<String>> getTipsByFormId(String formId) {
        Map<String, Set<String>> tips = new LinkedHashMap<>();
        QFilter byForm = new QFilter("entitynumber", "=", formId);
        for (DynamicObject row : new HRBaseServiceHelper("hrcs_fieldtips").query(new QFilter[]{byForm})) {
            tips.computeIfAbsent(row.getString("fieldkey"), k -> new LinkedHashSet<>()).add(row.getString("content"));
        }
        return tips;
    }
}
