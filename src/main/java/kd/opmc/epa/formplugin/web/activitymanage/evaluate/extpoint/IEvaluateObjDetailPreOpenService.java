/*
 * Declares one hook that judges a form's show parameters before it opens and answers with a
 * Boolean.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint;

import kd.bos.form.FormShowParameter;

public interface IEvaluateObjDetailPreOpenService {
    Boolean verifyPreOpenForm(FormShowParameter formShowParameter);
}
