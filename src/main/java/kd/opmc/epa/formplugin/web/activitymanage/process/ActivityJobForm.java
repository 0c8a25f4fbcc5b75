package kd.opmc.epa.formplugin.web.activitymanage.process;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 考核活动后台任务的进度界面
 * <p>
 * Runs the job of a JobFormInfo (task class, params, caption, stop/background options) through the
 * platform's job form on top of the given view. When the job form closes, the plugin that owns the
 * JobFormInfo's close callback receives the task result under the callback's action id.
 * </p>
 */
public class ActivityJobForm {

    private ActivityJobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        JobForm.dispatch(jobFormInfo, parentView);
    }
}
