/*
 * Declares a check that receives the parameters a form is about to be shown with and returns a
 * Boolean verdict on them.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall.extpoint;

import kd.bos.form.FormShowParameter;

/**
 * @Description:活动综合评估展开录入界面之前的校验
 */
public interface IEvaluateOverallPreOpenService {
    Boolean verifyPreOpenForm(FormShowParameter formShowParameter);
}
