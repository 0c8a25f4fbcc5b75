package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;

/**
 * 后台任务的进度界面（与 ActivityJobForm 相同）
 */
public class OpmcJobForm {

    private OpmcJobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        ActivityJobForm.dispatch(jobFormInfo, parentView);
    }
}
