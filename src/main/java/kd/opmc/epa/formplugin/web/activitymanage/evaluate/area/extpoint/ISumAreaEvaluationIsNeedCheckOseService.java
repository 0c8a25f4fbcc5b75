/*
 * Interface with one method that takes a form view and returns a Boolean deciding whether the Ose
 * check applies.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import kd.bos.form.IFormView;

public interface ISumAreaEvaluationIsNeedCheckOseService {

    Boolean isNeedCheckOse(IFormView view);
}
