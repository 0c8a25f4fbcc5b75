// Stand-in for the performance base services' permission utility: checks the current user's function permission.
package kd.opmc.pbs.common.utils;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class OpmcPermissionUtils {

    public static boolean checkPermission(String appId, String entity, String permItem) {
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, entity, permItem);
    }
}
