/*
 * Checks permission items on the epa_activity entity through OpmcPermissionUtils; when a check
 * fails, each method shows a localized error notification on the given form view and returns
 * false.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class AssActivityPermissionUtils {

    public static boolean checkNewPermission(IFormView formView) {

        boolean permItemNEW = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "47156aff000000ac");
        // The message is loaded whether or not the check passes, but only a false result shows it.
        String message = ResManager.loadKDString("无“考核活动”的“新增”权限，请联系管理员。", "AssActivityPermissionUtils_0", "opmc-epa-formplugin");
        if (!permItemNEW) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;
    }

    public static boolean checkActivityPerfWorkflowPermission(IFormView formView){
        // Same pattern as checkNewPermission, with a different permission item and a
        // data-permission-changed message.
        boolean permitem = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "41QGVNN=M9PQ");
        String message = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "AssActivityPermissionUtils_1", "opmc-epa-formplugin");
        if (!permitem) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;
    }
}
