/*
 * Checks epa_perfworkflow permission items according to the form's operation status, showing one
 * shared localized error and returning false on refusal.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class CheckWorkFlowPermissionUtils {

    public static boolean checkPermission(IFormView formView, OperationStatus status) {
        boolean permitemNew = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_perfworkflow", "47156aff000000ac");
        String message = ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新打开页面。", "CheckWorkFlowPermissionUtils_0", "opmc-epa-formplugin");
        // ADDNEW needs the first item and EDIT needs the second. A failing ADDNEW returns before
        // the second lookup runs, and any other status passes once both lookups are done.
        if (OperationStatus.ADDNEW == status && !permitemNew) {
            formView.showErrorNotification(message);
            return false;
        }
        boolean permitemModify = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_perfworkflow", "4715a0df000000ac");
        if (OperationStatus.EDIT == status && !permitemModify) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;
    }
}
