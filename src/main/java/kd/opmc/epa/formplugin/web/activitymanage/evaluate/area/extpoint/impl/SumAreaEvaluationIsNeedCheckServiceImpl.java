/*
 * Implementation of the Ose check decision that returns a constant and never reads the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;

public class SumAreaEvaluationIsNeedCheckServiceImpl implements ISumAreaEvaluationIsNeedCheckOseService {
    @Override
    public Boolean isNeedCheckOse(IFormView view) {
        // This autoboxes to Boolean.TRUE, so the result is never null even though the return type
        // allows null.
        return true;
    }
}
