/*
 * Fills the person card of an indicator-assignment page from the data entity of the parent view's
 * model, so it must open inside a parent form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

import java.util.EventObject;

import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.formplugin.web.utils.PersonInfoUtils;

public class EvaluationObjectPersonCardPlugin extends HRDynamicFormBasePlugin {
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// The person card is filled only after binding, using the parent's data instead of this
		// form's own model.
		PersonInfoUtils.setPersonCardInfoOfIndicatorAssign(this.getView(), this.getView().getParentView().getModel().getDataEntity());
	}
}
