/*
 * Drives a progress dialog for one scheduled job. The job arrives as JSON in a custom show
 * parameter and is dispatched on the first progress-bar tick. Each later tick polls
 * ScheduleServiceHelper.queryTask to update the bar, the description label and four counter
 * labels. The task id and the started and finished flags live in the page cache rather than in
 * fields. The stop and background buttons, and attempts to close the dialog, all go through
 * confirmations that confirmCallBack resolves. A finished task closes the form and, when it
 * completed, returns its serialized TaskInfo to the parent view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.BackgroundTaskSubscriber;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * Implements ProgresssListener so the progress bar's periodic ticks reach onProgress, which does
 * all the polling.
 */
public class OpmcTaskProgressFormEdit extends AbstractFormPlugin implements ProgresssListener {
    public static final String FORMID_TASKPROGRESS = "sch_taskprogress";
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";
    public static final String CUSTPARAM_TASKID = "sch_taskid";
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";
    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_LBLPROGRESS = "lblprogress";
    private static final String KEY_STOP = "btnstop";
    private static final String KEY_MIN = "btnmin";
    private static final String CONFIRMACTIONID_STOP = "continue_stop";
    private static final String CONFIRMACTIONID_BACKGROUND = "continue_background";
    /**
     * Set only by closeForm, just before the view closes, so that beforeClosed lets that close
     * through; unlike the flags below, it is a plain field and is not kept in the page cache.
     */
    private boolean canClose = false;
    /**
     * Lazily filled from the custom parameter by getJobFormInfo; it stays null when that parameter
     * is blank.
     */
    private JobFormInfo jobFormInfo;

    public OpmcTaskProgressFormEdit() {
    }

    private JobInfo getJobInfo() {
        if (this.jobFormInfo == null) {
            this.jobFormInfo = this.getJobFormInfo();
        }

        return this.jobFormInfo == null ? null : this.jobFormInfo.getJobInfo();
    }

    private JobFormInfo getJobFormInfo() {
        if (this.jobFormInfo == null) {
            // Blank parameter yields null without setting the field, so the lookup is retried on
            // the next call.
            String str = (String)this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_CLIENTJOBINFO);
            if (StringUtils.isBlank(str)) {
                return null;
            }

            this.jobFormInfo = (JobFormInfo)SerializationUtils.fromJsonString(str, JobFormInfo.class);
        }

        return this.jobFormInfo;
    }

    private String getTaskId() {
        // A task id passed in by the opener wins whenever its key is present; otherwise the id
        // saved by dispatchTask in the page cache is used, or null if neither exists.
        return this.getView().getFormShowParameter().getCustomParams().containsKey(CUSTPARAM_TASKID) ? (String)this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_TASKID) : this.getPageCache().get(CUSTPARAM_TASKID);
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put(CUSTPARAM_TASKID, taskId);
    }

    private boolean isStart() {
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
        // A missing or blank entry counts as false, and Boolean.parseBoolean gives false for
        // anything but "true" in any case.
        return StringUtils.isBlank(start) ? false : Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put(CACHEKEY_ISSTART, String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = this.getPageCache().get(CACHEKEY_ISFINISHED);
        return StringUtils.isBlank(finished) ? false : Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put(CACHEKEY_ISFINISHED, String.valueOf(finished));
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar bar = (ProgressBar)this.getView().getControl(KEY_PROGRESSBAR);
        // Without this listener onProgress is never called, so no task would be dispatched or
        // polled.
        bar.addProgressListener(this);
        this.addClickListeners(new String[]{KEY_STOP, KEY_MIN});
    }

    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.startBar();
        // Stop and minimise stay hidden until a task id exists; setButtonVisible later reveals
        // only those the job allows.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_STOP, KEY_MIN});
        this.getView().setVisible(Boolean.FALSE, new String[]{"showexp"});
        String taskId = this.getTaskId();
        // No task id means a fresh dialog: dispatch waits for the first onProgress tick.
        if (StringUtils.isBlank(taskId)) {
            this.setProgressDesc(ResManager.loadKDString("准备启动任务", "OpmcTaskProgressFormEdit_0", "opmc-epa-formplugin", new Object[0]));
        } else {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            // Capped so the bar cannot show 100 while the task still runs; for example a reported
            // 100 that is not yet isTaskEnd displays as 99. Only the closing branch of complete
            // sets 100.
            if (progress >= 100) {
                progress = 99;
            }

            ProgressBar bar = (ProgressBar)this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            this.setProgressDesc(taskInfo.getDesc());
            setLabVal(taskInfo);

            JobFormInfo jobFormInfo = this.getJobFormInfo();
            if (jobFormInfo != null) {
                this.setButtonVisible(jobFormInfo);
            }
        }
    }

    public void click(EventObject e) {
        Control source = (Control)e.getSource();
        if (StringUtils.equals(source.getKey(), KEY_STOP)) {
            this.stop();
        } else if (StringUtils.equals(source.getKey(), KEY_MIN)) {
            this.tranBackground();
        }
    }

    public void onProgress(ProgressEvent e) {
        String taskId = this.getTaskId();
        // The previous flag is read before being set, so only the first tick with no task id
        // dispatches; later ticks with a blank id, such as when the job parameter is missing, do
        // nothing.
        boolean start = this.isStart();
        this.setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            this.dispatchTask();
        } else if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // Ended tasks go to complete, which needs two ticks to close a successful or aborted
            // task.
            if (taskInfo.isTaskEnd()) {
                this.complete(taskInfo, e);
            } else {
                int progress = taskInfo.getProgress();
                if (progress >= 100) {
                    progress = 99;
                }

                String desc = taskInfo.getDesc();
                e.setProgress(progress);
                setLabVal(taskInfo);
                if (StringUtils.isNotBlank(desc)) {
                    this.setProgressDesc(desc);
                }

            }
        }
    }

    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Closing is refused until the first tick has marked the dialog as started.
        if (!this.isStart()) {
            e.setCancel(true);
        } else if (!this.canClose && !this.isFinished()) {
            JobFormInfo jobFormInfo = this.getJobFormInfo();
            if (jobFormInfo != null) {
                String taskId = this.getTaskId();
                if (!StringUtils.isBlank(taskId)) {
                    // Stop is offered in preference to background; when the job allows neither,
                    // the close is simply refused.
                    if (jobFormInfo.isCanStop()) {
                        this.stop();
                        e.setCancel(true);
                    } else if (jobFormInfo.isCanBackground()) {
                        this.tranBackground();
                        e.setCancel(true);
                    } else {
                        e.setCancel(true);
                    }

                }
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes restarts the bar that stop or tranBackground paused, so
        // polling resumes and the task keeps running.
        if (evt.getResult() != MessageBoxResult.Yes) {
            this.startBar();
        } else if (StringUtils.equals(evt.getCallBackId(), CONFIRMACTIONID_BACKGROUND)) {
            this.doTranBackground();
        } else {
            // Yes on any callback id other than the background one is treated as confirming the
            // stop.
            this.doStop();
        }

    }

    private void startBar() {
        ProgressBar bar = (ProgressBar)this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = (ProgressBar)this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    private void closeForm() {
        // Must be set before close so the beforeClosed triggered by the close does not cancel it.
        this.canClose = true;
        // Clears the progress page id recorded for this task by passing an empty string.
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    private void dispatchTask() {
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo != null) {
            // A job without an app id takes the service app id of this form's show parameter.
            if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
                jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
            }

            // The returned id is cached so that every later tick polls this task instead of
            // dispatching again.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            this.setTaskId(taskId);
            this.setButtonVisible(jobFormInfo);
        }
    }

    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // The old value decides the branch. For a non-failed task, the first ended tick shows the
        // final message at 99 percent and sets the flag; the next tick returns the result and
        // closes.
        boolean isFinished = this.isFinished();
        this.setFinished(true);
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // The full failure reason is shown only when stack-trace display is enabled; otherwise
            // a generic notification appears.
            if (isShowStackTrace()) {
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                String msg = ResManager.loadKDString("任务执行出错，详情请查阅日志", "OpmcTaskProgressFormEdit_1", "opmc-epa-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
            }

            // A failed task leaves the form open with the bar stopped; the finished flag now lets
            // the user close it.
            this.stopBar();
        } else if (!isFinished) {
            String msg;
            if (StringUtils.equalsIgnoreCase("ABORTED", taskInfo.getStatus())) {
                msg = ResManager.loadKDString("任务已终止", "OpmcTaskProgressFormEdit_2", "opmc-epa-formplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("任务执行完毕", "OpmcTaskProgressFormEdit_3", "opmc-epa-formplugin", new Object[0]);
            }

            this.setProgressDesc(msg);
            e.setProgress(99);
            setLabVal(taskInfo);

        } else {
            this.returnResult((TaskInfo)null);
            // Only a COMPLETED task sends data back to the parent; an ABORTED one closes with
            // nothing returned, since packageReturnResult gives null for a null argument.
            if (StringUtils.equalsIgnoreCase("COMPLETED", taskInfo.getStatus())) {
                this.returnResult(taskInfo);
            }

            this.stopBar();
            e.setProgress(100);
            setLabVal(taskInfo);
            this.closeForm();
        }

    }

    private void setLabVal(TaskInfo taskInfo) {
        // Task data is a JSON map of counters. Blank data or an empty map leaves the labels
        // unchanged. For example {"valTotalNum":10} sets valtotalnum to "10" and the other three
        // labels to "0".
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)) {
            return;
        }
        Map<String, Object> map = (Map<String, Object>)SerializationUtils.fromJsonString(data, Map.class);
        if (HRObjectUtils.isEmpty(map)) {
            return;
        }
        Label totalnumlap = (Label)this.getControl("valtotalnum");
        totalnumlap.setText(transferObj2Str(map.get("valTotalNum")));
        Label totalnumlap1 = (Label)this.getControl("startTotalNum");
        totalnumlap1.setText(transferObj2Str(map.get("startTotalNum")));
        Label totalnumlap2 = (Label)this.getControl("valdealnum");
        totalnumlap2.setText(transferObj2Str(map.get("valDealNum")));
        Label totalnumlap3 = (Label)this.getControl("startdealnum");
        totalnumlap3.setText(transferObj2Str(map.get("startDealNum")));
    }

    /**
     * Whole numbers (Integer or Long, as the parsed task data holds them) are printed. Null or any
     * other type is shown as "0".
     */
    private String transferObj2Str(Object obj) {
        if (Objects.isNull(obj)) {
            return "0";
        }
        if (obj instanceof Integer || obj instanceof Long) {
            return String.valueOf(obj);
        }
        return "0";
    }

    /**
     * Only asks; the real stop happens in doStop once confirmCallBack sees Yes. Cancel is labelled
     * to continue and Yes to terminate.
     */
    private void stop() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_STOP, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("继续执行", "OpmcTaskProgressFormEdit_4", "opmc-epa-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("终止执行", "OpmcTaskProgressFormEdit_5", "opmc-epa-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？", "OpmcTaskProgressFormEdit_6", "opmc-epa-formplugin", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        // The bar is paused while the dialog is open so no tick closes the form under the
        // confirmation.
        this.stopBar();
    }

    private void doStop() {
        // Restarting the bar lets later ticks see the ABORTED status and finish through complete.
        this.startBar();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            ScheduleServiceHelper.stopTask(taskId);
            // The task is both stopped in the scheduler and suspended in the client proxy's record
            // of it.
            TaskClientProxy.suspend(this.jobFormInfo, taskId);
        }

    }

    private void tranBackground() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_BACKGROUND, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "OpmcTaskProgressFormEdit_7", "opmc-epa-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("后台执行", "OpmcTaskProgressFormEdit_8", "opmc-epa-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要转入后台执行？", "OpmcTaskProgressFormEdit_9", "opmc-epa-formplugin", new Object[0]);
        // As in stop, ticks pause until the user answers.
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        this.stopBar();
    }

    private void doTranBackground() {
        // The form is closed first, and a background monitor thread is started only if the client
        // proxy does not already track this task, so repeated requests do not start a second
        // monitor.
        this.closeForm();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (!TaskClientProxy.isExistTask(taskId)) {
                TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), this.getJobFormInfo(), taskId);
                ThreadPools.executeOnce("BOSSchedule-task-background-monitor", subscriber);
            }

        }
    }

    private void setProgressDesc(String desc) {
        Label lblDesc = (Label)this.getControl(KEY_LBLPROGRESS);
        lblDesc.setText(desc);
    }

    /**
     * Only reveals buttons and never hides them; afterBindData does the hiding.
     */
    private void setButtonVisible(JobFormInfo jobFormInfo) {
        if (jobFormInfo.isCanStop()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_STOP});
        }

        if (jobFormInfo.isCanBackground()) {
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_MIN});
        }

    }

    private void returnResult(TaskInfo taskInfo) {
        Map<String, String> result = packageReturnResult(taskInfo);
        if (result != null) {
            this.getView().returnDataToParent(result);
        }

    }

    /**
     * Null input returns null; otherwise the map has two entries, "taskinfo" holding the TaskInfo
     * as JSON and "taskend" holding "true" or "false".
     */
    public static Map<String, String> packageReturnResult(TaskInfo taskInfo) {
        if (taskInfo == null) {
            return null;
        } else {
            Map<String, String> result = new HashMap();
            if (taskInfo != null) {
                String taskInfoStr = SerializationUtils.toJsonString(taskInfo);
                result.put("taskinfo", taskInfoStr);
                result.put("taskend", String.valueOf(taskInfo.isTaskEnd()));
            }

            return result;
        }
    }

    private static boolean isShowStackTrace() {
        // The system property set to "true" forces the detailed error. Otherwise the cached public
        // parameter "showstacktrace", read as a Boolean, decides. With neither set, the answer is
        // false.
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        } else {
            Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
            if (cache != null && cache.size() > 0) {
                Object isShowStackTrace = cache.get("showstacktrace");
                if (isShowStackTrace != null) {
                    return (Boolean)isShowStackTrace;
                }
            }

            return false;
        }
    }
}
