/*
 * Drives the interview-activity startup dialog. Clicking either of the two option panels writes a
 * fixed code into the radio field "radiogroupfield" and refreshes it. The OK button first runs the
 * interview start permission check and stops there if it fails. When the check passes, it returns
 * the caller's "int_activity_id" custom parameter and the chosen radio value to the parent view,
 * then closes.
 */
package kd.opmc.epa.formplugin.web.intactivity;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.utils.InterViewObjUtils;

public class IntActivityStartUpPlugin extends AbstractFormPlugin implements ClickListener, ItemClickListener {
	public static final String BTNOK = "btnok";

	private static final String STARTUP_ONLY = "flexpanelap31";
	private static final String STARTUP_AND_ADD = "flexpanelap3";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(BTNOK, STARTUP_ONLY, STARTUP_AND_ADD);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// Both panels are hidden before data binding, so the dialog opens without them.
		this.getView().setVisible(false, "flexpanelap1");
		this.getView().setVisible(false, "flexpanelap11");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		final Control source = (Control) evt.getSource();
		if (HRStringUtils.equalsIgnoreCase(STARTUP_ONLY, source.getKey())) {
			// STARTUP_ONLY maps to radio value 2 and STARTUP_AND_ADD to 1, and the parent receives
			// exactly that value.
			this.getModel().setValue("radiogroupfield", 2);
			this.getView().updateView("radiogroupfield");
		} else if (HRStringUtils.equalsIgnoreCase(STARTUP_AND_ADD, source.getKey())) {
			this.getModel().setValue("radiogroupfield", 1);
			this.getView().updateView("radiogroupfield");
		} else if (HRStringUtils.equalsIgnoreCase(BTNOK, source.getKey())) {
			//校验面试启动权限，不通过则不返回
			if(!InterViewObjUtils.checkInterViewStartPermission(getView())){
				return;
			}
			// The activity id is echoed back from the show parameter so the parent can tell which
			// activity the choice applies to.
			Map<String, Object> result = new HashMap<>();
			result.put("int_activity_id",this.getView().getFormShowParameter().getCustomParam("int_activity_id"));
			result.put("data",this.getModel().getValue("radiogroupfield"));
			this.getView().returnDataToParent(result);
			this.getView().close();
		}
	}
}
