/*
 * Starts a task class as a realtime schedule job run by the current user and shows its progress
 * form on the calling plugin's view; closing that form calls the plugin back with actionId.
 */
package kd.opmc.epa.common.utils;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;

/**
 * 后台任务派发：以实时任务运行任务类，进度界面关闭后回调插件（actionId）
 */
public class DispatchUtil {

    private DispatchUtil() {
    }

    /**
     * params are handed to the task through the job info; taskClassname names the class the
     * schedule job runs.
     */
    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname,
                                String caption, boolean canBackground, String actionId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // Each dispatch gets its own random job id, so repeated calls do not collide.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setParams(params);
        jobInfo.setTaskClassname(taskClassname);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // caption is the default text for one fixed resource id, so every caption passed here
        // shares that id.
        jobFormInfo.setCaption(ResManager.loadKDString(caption, "DispatchUtil_1", "opmc-epa-common"));
        jobFormInfo.setCloseCallBack(new CloseCallBack(plugin, actionId));
        jobFormInfo.setCanBackground(canBackground);
        // The progress form offers no stop, so a started task runs to its end; canBackground
        // decides whether the user may send it to the background.
        jobFormInfo.setCanStop(false);

        JobForm.dispatch(jobFormInfo, plugin.getView());
    }
}
