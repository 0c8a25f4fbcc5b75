/*
 * Gives edit pages of the target-formulation area access to the page cache of the view that opened
 * them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.RowClickEventListener;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * Description: 绩效目标基础编辑页面父类
 *
 *
 */
public class FormulateBaseEdit extends HRDataBaseEdit implements RowClickEventListener {

	protected IPageCache getParentViewPageCache() {
		IFormView parentView = getView().getParentView();
		// With no parent view, the user is asked to close and reopen the page, and the answer goes
		// to the closeView callback. isShowProcessTip is set in this page's cache and null is
		// returned, so callers must handle null.
		if (parentView == null) {
			getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "FormulateBaseEdit_0", "opmc-epa-formplugin"),
					MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
			getView().getPageCache().put("isShowProcessTip", "true");
			return null;
		}
		return parentView.getPageCache();
	}

}
