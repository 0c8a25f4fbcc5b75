/*
 * Interface that maps a form view and a prior score to an updated BigDecimal score.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import java.math.BigDecimal;

import kd.bos.form.IFormView;

public interface ISumAreaEvaluationUpdateOseService {
    BigDecimal updateOse(IFormView view, BigDecimal beforeScore);

}
