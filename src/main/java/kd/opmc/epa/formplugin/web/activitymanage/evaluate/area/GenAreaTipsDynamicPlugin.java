/*
 * Passes afterBindData to the base plugin and adds no behaviour of its own.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 创建评价单的提示
 */
@Deprecated
public class GenAreaTipsDynamicPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
}
