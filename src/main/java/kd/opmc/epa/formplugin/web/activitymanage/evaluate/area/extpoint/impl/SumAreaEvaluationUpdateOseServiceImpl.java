/*
 * Implementation that returns the given score unchanged, except that a missing score becomes zero.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import java.math.BigDecimal;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;

public class SumAreaEvaluationUpdateOseServiceImpl implements ISumAreaEvaluationUpdateOseService {

    @Override
    public BigDecimal updateOse(IFormView view, BigDecimal beforeScore) {
        // A null prior score becomes zero, so the result is never null: null gives 0, and 85.5
        // gives 85.5.
        if( beforeScore == null){
            beforeScore = BigDecimal.ZERO;
        }
        return  beforeScore;
    }
}
