// Stand-in for the HR person info app's person service, as seen by the performance base services: platform users (bos_user) in the store.
package kd.opmc.pbs.business.external.hrpi;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public interface IHRPIPersonService {

    static IHRPIPersonService getInstance() {
        return new IHRPIPersonService() {
        };
    }

    /** {"person": [person ids]} -> {"success": true, "data": {person id: {"user": user id}}} (persons without a user left out). */
    @SuppressWarnings("unchecked")
    default Map<String, Object> getUserIdByPersonInfo(Map<String, List<Long>> params) {
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("hrpi", "IHRPIPersonService", "getUserIdByPersonInfo",
                new Object[]{params});
    }
}
