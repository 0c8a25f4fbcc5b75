/*
 * Form plugin whose only hook calls the base afterBindData and adds no behaviour.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class AddSubAreaTipsEdit extends AbstractFormPlugin {
	/**
	 * 绑定内数据 重入接口
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}
}
