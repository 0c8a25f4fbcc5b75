// Stand-in for the host platform's job progress form: runs the job's task class at once, in this process, then
// hands {taskinfo, taskend} to the close callback of the JobFormInfo, as the closing progress form would.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.mvc.ActionLog;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {
    public static void dispatch(JobFormInfo jobFormInfo, IFormView parentView) {
        TaskInfo taskInfo = run(jobFormInfo.getJobInfo());
        String formId = parentView.getFormShowParameter().getFormId();
        ActionLog.add(formId, "job " + jobFormInfo.getCaption() + " " + taskInfo.getStatus()
                + (taskInfo.getData() == null ? "" : " " + taskInfo.getData()));
        Map<String, Object> result = new HashMap<>();
        result.put("taskinfo", JSON.toJSONString(taskInfo));
        result.put("taskend", true);
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parentView, callBack.getActionId(), result));
        }
    }

    /** Stand-in member: runs the job's task class now; the ended task's state (data = custom data JSON, or the error). */
    public static TaskInfo run(JobInfo job) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(job.getId());
        taskInfo.setTaskEnd(true);
        try {
            AbstractTask task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), job.getParams() == null ? new HashMap<>() : job.getParams());
            taskInfo.setStatus("COMPLETED");
            taskInfo.setProgress(100);
            taskInfo.setData(task.getCustomData() == null ? null : JSON.toJSONString(task.getCustomData()));
        } catch (ReflectiveOperationException | RuntimeException e) {
            taskInfo.setStatus("FAILED");
            taskInfo.setData(String.valueOf(e));
            taskInfo.setFailureReason(String.valueOf(e));
        }
        return taskInfo;
    }
}
