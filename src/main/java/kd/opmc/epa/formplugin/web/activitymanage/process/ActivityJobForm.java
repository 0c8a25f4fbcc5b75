package kd.opmc.epa.formplugin.web.activitymanage.process;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.schedule.form.JobFormInfo;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.ActivytyTaskProgressFormEdit;

/**
 * 考核活动后台任务的进度界面
 * <p>
 * Opens the task progress form on top of the given view, bound to ActivytyTaskProgressFormEdit, with the
 * JobFormInfo (task class, params, caption, stop/background options) as JSON. The progress plugin dispatches
 * the job on its first tick and polls it; when the form closes, the plugin that owns the JobFormInfo's close
 * callback receives {taskinfo, taskend} under the callback's action id.
 * </p>
 */
public class ActivityJobForm {

    private ActivityJobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        showProgressForm(jobFormInfo, parentView, ActivytyTaskProgressFormEdit.class.getName());
    }

    /**
     * 打开任务进度窗口（sch_taskprogress），由给定的进度插件分发并跟踪任务
     */
    public static void showProgressForm(JobFormInfo jobFormInfo, IFormView parentView, String progressPlugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(ActivytyTaskProgressFormEdit.FORMID_TASKPROGRESS);
        parameter.setCaption(jobFormInfo.getCaption());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(ActivytyTaskProgressFormEdit.CUSTPARAM_CLIENTJOBINFO, SerializationUtils.toJsonString(jobFormInfo));
        parameter.setCloseCallBack(jobFormInfo.getCloseCallBack());
        parameter.addCustPlugin(progressPlugin);
        parentView.showForm(parameter);
    }
}
