/*
 * Interface with one boolean check that takes a form view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint;

import kd.bos.form.IFormView;

/**
 *<p>
 * 设置分数不能为空
 *</p>
 */
public interface IsValidateScoreService {


    boolean isValidateScore(IFormView view);
}
