// Stand-in for the HR common services' data permission check, as seen by the performance base services.
package kd.opmc.pbs.business.external.hrcs;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public interface IHRCSDataPermissionService {

    static IHRCSDataPermissionService getInstance() {
        return new IHRCSDataPermissionService() {
        };
    }

    /** For each stored row of the entity that passes the filters: its id -> whether the user holds the permission item on it. */
    default Map<Object, Boolean> matchDataRule(long userId, String appId, String entityNumber, String permItem,
            QFilter[] filters, Map<String, Object> params) {
        Map<Object, Boolean> result = new HashMap<>();
        boolean granted = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItem);
        for (DynamicObject row : new HRBaseServiceHelper(entityNumber).query(filters)) {
            result.put(row.getPkValue(), granted);
        }
        return result;
    }
}
