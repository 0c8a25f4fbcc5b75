/*
 * Implementation of the score check that returns a fixed result without reading the form view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IsValidateScoreService;

/**
 *<p>
 * 设置分数不能为空
 *</p>
 */
public class IsValidateScoreServiceImpl  implements IsValidateScoreService {

    @Override
    public boolean isValidateScore(IFormView view) {
        // The result is always true, so callers see true for every view, a null one included.
        return true;
    }
}
