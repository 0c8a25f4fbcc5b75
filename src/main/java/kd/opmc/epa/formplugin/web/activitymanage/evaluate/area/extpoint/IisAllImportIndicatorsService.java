/*
 * Interface with a single boolean query that takes a form view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import kd.bos.form.IFormView;

public interface IisAllImportIndicatorsService {
    boolean isAllImportIndicators(IFormView view);
}
