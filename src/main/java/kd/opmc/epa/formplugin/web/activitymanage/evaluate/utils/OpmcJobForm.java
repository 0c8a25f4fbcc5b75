/*
 * Opens the background task progress window over a parent view. It reuses ActivityJobForm's form
 * setup but binds OpmcTaskProgressFormEdit as the plugin that runs and tracks the job.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.JobFormInfo;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;

/**
 * 后台任务的进度界面（任务进度窗口绑定 OpmcTaskProgressFormEdit，显示校验、启动的数量）
 */
public class OpmcJobForm {

    private OpmcJobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        ActivityJobForm.showProgressForm(jobFormInfo, parentView, OpmcTaskProgressFormEdit.class.getName());
    }
}
