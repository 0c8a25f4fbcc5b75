// Stand-in for the HR base app's micro-service gateway: answers the services the project calls from the run's store.
package kd.hr.hbp.business.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class HRMServiceHelper {
    /**
     * hrpi IHRPIPersonService.getUserIdByPersonInfo({"person": [personIds]}) -> {"success": true, "data": {personId:
     * {"user": userId}}} from the "bos_user" rows' "person" (persons without a user are left out);
     * hrcs IHRCSDataPermissionService.getDataRule -> null (a run configures no data rule).
     */
    @SuppressWarnings("unchecked")
    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        String call = app + "." + service + "." + method;
        switch (call) {
            case "hrpi.IHRPIPersonService.getUserIdByPersonInfo":
                List<Long> personIds = ((Map<String, List<Long>>) args[0]).get("person");
                Map<Long, Map<String, Object>> data = new LinkedHashMap<>();
                for (DynamicObject user : BusinessDataServiceHelper.load("bos_user", "id,person",
                        new QFilter[]{new QFilter("person", "in", personIds)})) {
                    Map<String, Object> userInfo = new LinkedHashMap<>();
                    userInfo.put("user", user.getLong("id"));
                    data.putIfAbsent(user.getLong("person"), userInfo);
                }
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("success", true);
                result.put("data", data);
                return result;
            case "hrcs.IHRCSDataPermissionService.getDataRule":
                return null;
            default:
                throw new IllegalArgumentException("service not in the stand-in: " + call);
        }
    }
}
