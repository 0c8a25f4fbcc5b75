/*
 * Puts a localized notice into the "grouptips" field when new data is created: objects are
 * recalculated by the group's summary rule, falling back to the activity's rule, and current
 * results are cleared.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;

public class GroupTipsPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		String tips = ResManager.loadKDString(
				"评估对象将按指定后分组的汇总计算规则自动重新计算（如分组上无汇总规则，则自动按考核活动上的汇总规则计算），当前汇总计算出的结果将被清除。",
				"GroupTipsPlugin_0", "opmc-epa-formplugin", new Object[0]);
		this.getView().getModel().setValue("grouptips", tips);
	}
}
