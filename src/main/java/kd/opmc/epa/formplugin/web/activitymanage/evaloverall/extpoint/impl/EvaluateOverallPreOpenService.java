/*
 * Default implementation of the pre-open check: it ignores the show parameters and always returns
 * false, for whatever form is being opened.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.impl;

import kd.bos.form.FormShowParameter;
import kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint.IEvaluateOverallPreOpenService;

/**
 * @Description:活动综合评估前端校验默认实现
 */
public class EvaluateOverallPreOpenService implements IEvaluateOverallPreOpenService {
    @Override
    public Boolean verifyPreOpenForm(FormShowParameter formShowParameter) {
        return false;
    }

}
