/*
 * Default implementation of the area-indicator extension point: it never skips area permission
 * handling and returns false for every view.
 */
package kd.opmc.epa.formplugin.web.activity.extpoint.impl;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;

public class AreaIndicatorPermissionServiceImpl implements AreaIndicatorPermissionService {

    @Override
    public Boolean skipAreaIndicatorPermission(IFormView view) {
        return Boolean.FALSE;
    }
}
