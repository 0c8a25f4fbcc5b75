package kd.opmc.epa.formplugin.web.activitymanage.indicator.extpoint;

/**
 * @description: excel导入权限判断
 */
public interface IndicatorImportPermissionService {
    /**
     * 权限判断
     *
     * @param formId 来源页面标识
     * @return 无权限时返回提示信息，否则返回空串
     */
    String checkActivityPermission(String formId);
}
