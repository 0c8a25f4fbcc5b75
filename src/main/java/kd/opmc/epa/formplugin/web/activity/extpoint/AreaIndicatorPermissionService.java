/*
 * Extension point deciding whether area indicators skip area permission handling for a view.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint;

import kd.bos.form.IFormView;

public interface AreaIndicatorPermissionService {

    /**
     * 是否跳过地区指标中处理地区权限
     */
    public Boolean skipAreaIndicatorPermission(IFormView view);



}
