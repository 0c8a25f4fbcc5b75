/*
 * Launches a background realtime job for the epa app and shows its progress form on a plugin's
 * view. The job runs as the current user under a fresh random id. When the progress form closes,
 * it calls back into the same plugin with the given action id.
 */
package kd.opmc.epa.formplugin.web.utils;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.opmc.epa.formplugin.web.activitymanage.process.ActivityJobForm;

public class ActivityDispatchUtils {
    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname,
                                String caption) {
        // Short form with two defaults: the job cannot be sent to the background, and the close
        // callback uses action id "unifieddist".
        dispatch(plugin, params, taskClassname, caption, false, "unifieddist");
    }

    public static void dispatch(AbstractFormPlugin plugin, Map<String, Object> params, String taskClassname,
                                String caption, boolean canBackground, String actionId) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        // The job runs with the identity of the user in the current request context.
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());
        // A random UUID gives every dispatch its own job id, so repeated calls never reuse an
        // earlier job.
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setParams(params);
        jobInfo.setTaskClassname(taskClassname);

        // The plugin receives this action id in its closed-callback handler when the progress form
        // closes, so it can tell which dispatch finished.
        CloseCallBack closeCallBack = new CloseCallBack(plugin, actionId);

        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        // The given caption is the default text for the shared resource key DispatchUtil_1.
        jobFormInfo.setCaption(ResManager.loadKDString(caption, "DispatchUtil_1", "opmc-epa-common"));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(canBackground);
        // The user cannot stop a job once it has started.
        jobFormInfo.setCanStop(false);

        ActivityJobForm.dispatch(jobFormInfo, plugin.getView());
    }
}
