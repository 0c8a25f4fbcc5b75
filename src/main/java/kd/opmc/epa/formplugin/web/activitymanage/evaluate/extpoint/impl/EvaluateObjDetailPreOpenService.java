/*
 * Implements the pre-open check with a fixed answer: every call returns false, whatever show
 * parameter is passed in, including null, since it is never read.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.impl;

import kd.bos.form.FormShowParameter;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.extpoint.IEvaluateObjDetailPreOpenService;

public class EvaluateObjDetailPreOpenService implements IEvaluateObjDetailPreOpenService {
    @Override
    public Boolean verifyPreOpenForm(FormShowParameter formShowParameter) {
        return false;
    }
}
