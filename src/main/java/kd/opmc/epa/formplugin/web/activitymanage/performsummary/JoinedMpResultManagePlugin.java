/*
 * Hosts the "tabap" tab container and opens the list for a tab inside that tab the first time it
 * is selected. registerListener must attach this plugin as tab select listener so that tabSelected
 * runs, and afterBindData activates the "planingresult" tab by default. tabSelected keeps the
 * opened list's page id in the page cache under the tab key, so later selections refresh that list
 * instead of opening a new one.
 */
package kd.opmc.epa.formplugin.web.activitymanage.performsummary;

import java.util.EventObject;

import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

public class JoinedMpResultManagePlugin extends HRDynamicFormBasePlugin implements TabSelectListener, ClickListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Tab tab = this.getView().getControl("tabap");
		tab.addTabSelectListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		showDefaultTab();
	}



	private static final String[] LABEL_KEY_STR = {"activityname",
			"activitystatus","interviewform","interviewflow","relatedactivity"
	};

	// 默认打开参与汇总结果页签
	private void showDefaultTab() {
		Tab tab = (Tab)getControl("tabap");
		tab.activeTab("planingresult");
	}



	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String tabKey = tabSelectEvent.getTabKey();

		// Nothing is cached on the first selection of a tab, so no view is found and a new list is
		// built below.
		String tabViewPageId = this.getView().getPageCache().get(tabKey);
		IFormView rightListView = this.getView().getView(tabViewPageId);
		if (rightListView != null) {
			rightListView.invokeOperation("refresh");
			this.getView().sendFormAction(rightListView);
			return;
		}

		ListShowParameter parameter = new ListShowParameter();
		Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
		parameter.setCustomParam("activity", activityId);
		parameter.setFormId("bos_list");

		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		// Showing in container with the tab key as target places the list inside that tab's own
		// panel.
		parameter.getOpenStyle().setTargetKey(tabKey);
		switch (tabKey){
			case "planingresult" :

				parameter.setBillFormId("epa_mpcalcitemquery");
				parameter.setCaption(null);

				this.getView().showForm(parameter);break;
			default:break;
		}

		this.getView().getPageCache().put(tabKey, parameter.getPageId());

	}
}
