/*
 * Requires both permission items on epa_actevalobj to pass. checkPermission reports a refusal on
 * the form view, with the epa_activity form caption put into the message, while
 * checkPermissionNotMsg returns the same combined result without any message.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class ProcessExecutePermissionUtils {

    public static boolean checkPermission(IFormView formView) {
        // The caption is read from the form metadata cache on every call, even when both checks
        // pass.
        String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
        boolean permItemView = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "47150e89000000ac");
        boolean permItemModify = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "4715a0df000000ac");
        String message = String.format(ResManager.loadKDString("无“%s”的“查询”和“执行过程管理”权限，请联系管理员。", "ProcessExecutePermissionUtils_0", "opmc-epa-formplugin"), caption);
        if(permItemView&&permItemModify){
            return true;
        }
        formView.showErrorNotification(message);
        return false;
    }

    public static boolean checkPermissionNotMsg() {
        boolean permItemView = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "47150e89000000ac");
        boolean permItemModify = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_actevalobj", "4715a0df000000ac");
        // Either item missing yields false, with no partial access.
        return permItemView && permItemModify;
    }

}
