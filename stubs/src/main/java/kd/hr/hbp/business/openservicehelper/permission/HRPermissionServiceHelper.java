// Stand-in for the HR base app's permission service: the organisations come from what the run grants.
package kd.hr.hbp.business.openservicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.model.AuthorizedOrgResult;

public class HRPermissionServiceHelper {
    /** All organisations when the item is granted without organisations, else the organisations granted for it. */
    public static AuthorizedOrgResult getAuthorizedAdminOrgSet(long userId, String appId, String entity, String permItem,
            String propKey) {
        HasPermOrgResult orgs = PermissionServiceHelper.getAllPermOrgs(userId, appId, entity, permItem);
        return new AuthorizedOrgResult(orgs.hasAllOrgPerm(), orgs.getHasPermOrgs());
    }
}
