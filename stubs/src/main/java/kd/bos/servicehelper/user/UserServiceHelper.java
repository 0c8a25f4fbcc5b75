// Stand-in for the host platform's user service: the current user of the run.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /**
     * One map per stored bos_user with one of the ids: the asked fields, "id" as Long, "isforbidden" as Boolean (false
     * when not stored), others as stored ("enable" as text).
     */
    public static List<Map<String, Object>> get(List<Long> userIds, String[] fields, String orderBy) {
        List<Map<String, Object>> users = new ArrayList<>();
        for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", String.join(",", fields),
                new QFilter[]{new QFilter("id", "in", userIds)}, orderBy)) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (String field : fields) {
                values.put(field, "id".equals(field) ? (Object) user.getLong("id")
                        : "isforbidden".equals(field) ? (Object) user.getBoolean("isforbidden") : user.getString(field));
            }
            users.add(values);
        }
        return users;
    }
}
