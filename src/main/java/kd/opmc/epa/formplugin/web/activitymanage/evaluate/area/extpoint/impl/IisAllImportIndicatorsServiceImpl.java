/*
 * Implementation that answers the query with a constant and never reads the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl;

import kd.bos.form.IFormView;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.IisAllImportIndicatorsService;

public class IisAllImportIndicatorsServiceImpl implements IisAllImportIndicatorsService {
    @Override
    public boolean isAllImportIndicators(IFormView view) {
        // The result is always false for any view, a null one included.
        return false;
    }
}
