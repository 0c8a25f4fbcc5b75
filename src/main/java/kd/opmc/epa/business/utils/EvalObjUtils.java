package kd.opmc.epa.business.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 评估对象工具
 */
public final class EvalObjUtils {

    private EvalObjUtils() {
    }

    /**
     * 当前用户是否有考核活动的执行过程管理权限；没有时提示并返回false
     */
    public static boolean checkActivityPermission(IFormView view) {
        boolean permitted = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "24E05ECYZ6K0",
                "epa_activity", "37LTQSOQE94P");
        if (!permitted) {
            view.showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限", "EvalObjUtils_0", "opmc-epa-business"));
        }
        return permitted;
    }
}
