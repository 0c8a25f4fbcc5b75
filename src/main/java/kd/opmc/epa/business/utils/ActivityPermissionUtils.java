/*
 * Prepares activities from their execute schemes before they are saved. An activity with an empty
 * assessment form or workflow takes the scheme's value. The first dynamic permission bound to the
 * scheme is copied, rebound to the activity, saved and attached to it. Activities whose execute
 * scheme cannot be loaded are left as they are.
 */
package kd.opmc.epa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;

/**
 * 考核活动的权限工具
 */
public final class ActivityPermissionUtils {

    /**
     * 绑定到执行计划的动态权限
     */
    private static final String BIND_TYPE_EXECUTE_SCHEME = "1";

    /**
     * 绑定到考核活动的动态权限
     */
    private static final String BIND_TYPE_ACTIVITY = "2";

    private ActivityPermissionUtils() {
    }

    /**
     * 考核活动沿用执行计划的评估表单与考核流程（活动上还没有时），并复制执行计划的动态权限作为活动自己的权限
     * （执行计划没有动态权限时活动也没有）。活动还没有id时先给它id，复制的权限记下所属活动。
     */
    public static void setActivityAndCopyFlow(DynamicObject[] activities) {
        HRBaseServiceHelper permissionHelper = new HRBaseServiceHelper("epa_dynamicpermission");
        for (DynamicObject activity : activities) {
            DynamicObject executeScheme = new HRBaseServiceHelper("epa_executescheme")
                    .loadSingle(DynamicObjectRefUtils.toId(activity.get("executescheme")));
            if (executeScheme == null) {
                continue;
            }
            if (activity.get("assessform") == null) {
                activity.set("assessform", executeScheme.get("assessform"));
            }
            if (activity.get("perfworkflow") == null) {
                activity.set("perfworkflow", executeScheme.get("perfworkflow"));
            }
            // The copied permission must carry the activity's id. An unsaved activity (pk 0)
            // therefore gets a global id here, before the permission is saved with a reference to
            // it.
            if (DynamicObjectRefUtils.toId(activity.getPkValue()) == 0L) {
                activity.set("id", DB.genGlobalLongId());
            }
            DynamicObject[] schemePermissions = permissionHelper.query(new QFilter[]{
                    new QFilter("excutescheme", "=", executeScheme.getPkValue()),
                    new QFilter("bindtype", "=", BIND_TYPE_EXECUTE_SCHEME)});
            if (schemePermissions.length == 0) {
                continue;
            }
            // Only the first scheme permission returned is copied. The copy is saved at once,
            // apart from the activity, and is then set on the activity's dynamicpermission field.
            DynamicObject permission = permissionHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(schemePermissions[0], permission);
            // bindtype and activity are set after the copy so that they replace the values copied
            // from the scheme's permission.
            permission.set("bindtype", BIND_TYPE_ACTIVITY);
            permission.set("activity", activity.getPkValue());
            permissionHelper.saveOne(permission);
            activity.set("dynamicpermission", permission);
        }
    }
}
