/*
 * Form plugin whose afterBindData only calls the parent implementation and adds no behaviour.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class CustomAreaTipsEdit extends AbstractFormPlugin {

	@Override
	public void afterBindData(final EventObject e) {
		super.afterBindData(e);
	}	
}
