/*
 * Import permission check that applies to one source form id only. Any other form passes with an
 * empty string. That form needs a fixed permission on the activity entity, or it gets a localized
 * denial text.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint.IndicatorImportPermissionService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @description: excel导入权限判断
 */
public class IndicatorImportPermissionServiceImpl implements IndicatorImportPermissionService {
    @Override
    public String checkActivityPermission(String formId) {
        if (!"epa_tobetargetformulate".equals(formId)) {
            // An empty string means allowed, so callers treat any non-empty result as the message
            // to show.
            return "";
        }
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            return ResManager.loadKDString("无考核活动的执行过程管理权限", "IndicatorImportPermissionServiceImpl_0", "opmc-epa-formplugin");
        }

        return "";
    }
}
