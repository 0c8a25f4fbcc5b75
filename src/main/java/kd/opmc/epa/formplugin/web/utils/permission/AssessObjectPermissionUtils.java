/*
 * Runs permission checks on assessment-object entities through OpmcPermissionUtils.
 * checkModifyCyclePermission reports a refusal on the form view, while the NotMsg variants only
 * return the boolean, so callers decide how to react.
 */
package kd.opmc.epa.formplugin.web.utils.permission;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

public class AssessObjectPermissionUtils {

    public static boolean checkModifyCyclePermission(IFormView formView) {
        boolean permItemNEW = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject", "2XPMN4HKMLB9");
        String message = ResManager.loadKDString("无“已加入评估对象”的“修改参与考核周期”权限，请联系管理员。", "AssessObjectPermissionUtils_0", "opmc-epa-formplugin");
        if (!permItemNEW) {
            formView.showErrorNotification(message);
            return false;
        }
        return true;
    }

    public static boolean checkAddPermissionNotMsg(){
       return OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject", "0=KX5+RHU1BB");
    }

    public static boolean checkJoinInPermissionNotMsg(){
        // Unlike the other two methods, this one checks the epa_assessobject_perffile entity
        // rather than epa_assessobject.
        return OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_assessobject_perffile", "2XPMO/UT+21Y");
     }
}
