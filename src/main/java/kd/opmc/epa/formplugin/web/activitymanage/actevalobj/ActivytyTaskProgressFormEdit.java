/*
 * Drives a progress dialog for one schedule task by listening to its own progress bar. The caller
 * passes a serialized JobFormInfo as a custom parameter, and can also pass a task id to reopen a
 * task that is already running. Without a task id, the first progress tick dispatches the job and
 * caches the new id. Later ticks poll ScheduleServiceHelper to update the bar, label and
 * description. A finished task takes two ticks: the first shows the final message, the next
 * returns the TaskInfo to the parent and closes. Stop, minimize and early-close requests go
 * through confirm dialogs whose callbacks stop the task or move it to the background.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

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
import kd.bos.form.IFormView;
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
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @desc: 任务进度窗口
 */
public class ActivytyTaskProgressFormEdit extends AbstractFormPlugin implements ProgresssListener {

    public static final String FORMID_TASKPROGRESS = "sch_taskprogress";
    /**
     * Custom parameter holding the JobFormInfo as a JSON string; getJobFormInfo reads it lazily.
     */
    public static final String CUSTPARAM_CLIENTJOBINFO = "sch_clientjobinfo";
    /**
     * Custom parameter naming a task that is already running. When present it takes precedence
     * over the id cached after dispatch, so the form follows that task instead of starting a new
     * one.
     */
    public static final String CUSTPARAM_TASKID = "sch_taskid";

    /**
     * Page-cache keys for booleans stored as strings; a missing value reads as false.
     */
    private static final String CACHEKEY_ISSTART = "isstart";
    private static final String CACHEKEY_ISFINISHED = "isfinished";

    private static final String KEY_PROGRESSBAR = "progressbarap";
    private static final String KEY_LBLPROGRESS = "lblprogress";
    private static final String KEY_STOP = "btnstop";
    private static final String KEY_MIN = "btnmin";

    /**
     * Callback ids let confirmCallBack tell the two dialogs apart; any id other than the
     * background one is treated as stop.
     */
    private static final String CONFIRMACTIONID_STOP = "continue_stop";
    private static final String CONFIRMACTIONID_BACKGROUND = "continue_background";

    /**
     * Set only by closeForm, so beforeClosed lets that programmatic close through instead of
     * cancelling it.
     */
    private boolean canClose = false;

    /**
     * Deserialized lazily from the custom parameter. It stays null when the parameter is blank,
     * and then dispatch, button display and close handling are all skipped.
     */
    private JobFormInfo jobFormInfo;

    private JobInfo getJobInfo() {
        if (jobFormInfo == null) {
            jobFormInfo = getJobFormInfo();
        }
        return jobFormInfo == null ? null : jobFormInfo.getJobInfo();
    }

    private JobFormInfo getJobFormInfo() {
        if (jobFormInfo == null) {
            // A blank parameter returns null without caching anything, so each call reads the
            // parameter again.
            String str = (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_CLIENTJOBINFO);
            if (StringUtils.isBlank(str)) {
                return null;
            }
            this.jobFormInfo = (JobFormInfo) SerializationUtils.fromJsonString(str, JobFormInfo.class);
        }
        return jobFormInfo;
    }

    private String getTaskId() {
        // Prefers the task id passed by the opener, otherwise falls back to the id dispatchTask
        // stored in the page cache; it is blank before dispatch.
        return this.getView().getFormShowParameter().getCustomParams().containsKey(CUSTPARAM_TASKID) ? (String) this.getView().getFormShowParameter().getCustomParam(CUSTPARAM_TASKID) : this.getPageCache().get(CUSTPARAM_TASKID);
    }

    private void setTaskId(String taskId) {
        this.getPageCache().put(CUSTPARAM_TASKID, taskId);
    }

    private boolean isStart() {
        String start = this.getPageCache().get(CACHEKEY_ISSTART);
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

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // As a progress listener this plugin gets onProgress on each poll while the bar runs;
        // startBar and stopBar switch that polling on and off.
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.addProgressListener(this);

        addClickListeners(new String[]{KEY_STOP, KEY_MIN});
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.startBar();

        // Both buttons start hidden. setButtonVisible shows them only once a task exists and the
        // job allows stopping or backgrounding.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_STOP, KEY_MIN});

        String taskId = getTaskId();
        //没有任务id则说明是开始
        if (StringUtils.isBlank(taskId)) {
            //如果是上一页选中人员对象多人，则隐藏当前任务进度
            if (isParentActEvalObjMulti()) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
                setProgressDesc(ResManager.loadKDString("任务提交中", "ActivytyTaskProgressFormEdit_0", "opmc-epa-formplugin", new Object[0]));
            } else {
                setProgressDesc(ResManager.loadKDString("准备启动任务", "ActivytyTaskProgressFormEdit_1", "opmc-epa-formplugin", new Object[0]));
            }

        } else {
            // Reopening an existing task: its current state is shown at once instead of waiting
            // for the first poll.
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            int progress = taskInfo.getProgress();
            //纠正超过100的情况
            if (progress >= 100) {
                progress = 99;
            }
            ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
            bar.setPercent(progress);
            this.setProgressDesc(taskInfo.getDesc());
            this.setLabVal(taskInfo);
            JobFormInfo jobFormInfo = getJobFormInfo();
            if (jobFormInfo != null) {
                this.setButtonVisible(jobFormInfo);
            }
        }
    }


    /**
     * 判断上一个页面是否为多人员绩效评价
     */
    private boolean isParentActEvalObjMulti() {
        boolean flag = false;
        // Compares the opener's entity id; a missing parent view counts as not multi-person.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String parentViewId = parentView.getEntityId();
            if (HRStringUtils.equals(parentViewId, "epa_actevalobj_eval_multi")) {
                flag = true;
            }
        }
        return flag;
    }

    @Override
    public void click(EventObject e) {
        Control source = (Control) e.getSource();
        if (StringUtils.equals(source.getKey(), KEY_STOP)) {
            stop();
        } else if (StringUtils.equals(source.getKey(), KEY_MIN)) {
            tranBackground();
        }
    }


    /**
     * Called on each bar poll. The start flag is read before it is set to true, so only the first
     * call, and only when no task id was passed, dispatches the job. If dispatch produced no id,
     * later calls return early.
     */
    public void onProgress(ProgressEvent e) {
        String taskId = getTaskId();
        boolean start = isStart();
        // 只进入一次创建任务
        setStart(true);
        if (!start && StringUtils.isBlank(taskId)) {
            // 第一次进来，分发任务
            dispatchTask();
        } else if (StringUtils.isBlank(taskId)) {
            //未启动不需要再查询了，任务id是空的时候，直接返回了
            return;
        } else {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // An ended task goes to complete(), which needs two end polls before the form closes.
            if (taskInfo.isTaskEnd()) {
                // 任务完成，这里可能有两次，因为轮训机制
                this.complete(taskInfo, e);
            } else {
                int progress = taskInfo.getProgress();
                //纠正超过100的情况
                if (progress >= 100) {
                    progress = 99;
                }
                //获取进度描述
                String desc = taskInfo.getDesc();
                // Setting the event progress is what moves the bar, while setLabVal writes the
                // unclamped value into the label.
                e.setProgress(progress);
                //设置端上右侧百分比值
                this.setLabVal(taskInfo);
                if (StringUtils.isNotBlank(desc)) {
                    this.setProgressDesc(desc);
                }
            }
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Before the first poll there is no task to act on, so closing is refused.
        if (!isStart()) {
            // 还没开始前，不允许进行关闭操作
            e.setCancel(true);
        } else {
            // While a dispatched task still runs, a close becomes the stop dialog if the job can
            // stop, otherwise the background dialog, otherwise a plain refusal. The close is
            // cancelled in all three cases; a later closeForm does the actual close.
            if (!this.canClose && !isFinished()) {
                JobFormInfo jobFormInfo = this.getJobFormInfo();
                if (jobFormInfo != null) {
                    String taskId = this.getTaskId();
                    if (!StringUtils.isBlank(taskId)) {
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
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any answer other than Yes keeps the task running, so the bar that stop() or
        // tranBackground() paused is restarted.
        if (evt.getResult() != MessageBoxResult.Yes) {
            this.startBar();
        } else {
            if (StringUtils.equals(evt.getCallBackId(), CONFIRMACTIONID_BACKGROUND)) {
                this.doTranBackground();
            } else {
                this.doStop();
            }
        }
    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.start();
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(KEY_PROGRESSBAR);
        bar.stop();
    }

    private void closeForm() {
        // Must be set before close() so that beforeClosed does not cancel this close.
        this.canClose = true;
        // Detaches this dialog from the task in TaskClientProxy by clearing its progress page id.
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    private void dispatchTask() {
        JobFormInfo jobFormInfo = this.getJobFormInfo();
        if (jobFormInfo != null) {
            // A job without an app id runs under the service app of the form that opened this
            // dialog.
            if (StringUtils.isBlank(jobFormInfo.getJobInfo().getAppId())) {
                jobFormInfo.getJobInfo().setAppId(this.getView().getFormShowParameter().getServiceAppId());
            }

            // Caching the id turns later onProgress calls into status polls.
            String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
            this.setTaskId(taskId);
            this.setButtonVisible(jobFormInfo);
        }
    }

    private void complete(TaskInfo taskInfo, ProgressEvent e) {
        // The flag is read before it is set, so end polls run in two steps. Example for a
        // COMPLETED task: the first end poll shows the finished message at 99; the second sets
        // 100, returns its TaskInfo and closes.
        boolean isFinished = this.isFinished();
        this.setFinished(true);
        // A failed task is handled on every end poll regardless of the flag. It shows an error and
        // stops the bar, so the form stays open and nothing is returned to the parent.
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            // The full failure reason appears only when stack traces are enabled by the system
            // property or the public parameter; otherwise a generic message is shown.
            if (isShowStackTrace()) {
                this.getView().showErrMessage(taskInfo.getFailureReason(), "");
            } else {
                String msg = ResManager.loadKDString("任务执行出错，详情请查阅日志", "ActivytyTaskProgressFormEdit_2", "opmc-epa-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
            }
            this.stopBar();
        } else if (!isFinished) {
            String msg;
            if (StringUtils.equalsIgnoreCase("ABORTED", taskInfo.getStatus())) {
                msg = ResManager.loadKDString("任务已终止", "ActivytyTaskProgressFormEdit_3", "opmc-epa-formplugin", new Object[0]);
            } else {
                msg = ResManager.loadKDString("任务执行完毕", "ActivytyTaskProgressFormEdit_4", "opmc-epa-formplugin", new Object[0]);
            }

            this.setProgressDesc(msg);
            e.setProgress(99);
            setLabVal(taskInfo);
        } else {
            //任务结束时将任务信息返回给父页面
            this.returnResult((TaskInfo) null);
            // Only a COMPLETED task returns its TaskInfo; an ABORTED task closes without returning
            // data.
            if (StringUtils.equalsIgnoreCase("COMPLETED", taskInfo.getStatus())) {
                this.returnResult(taskInfo);
            }

            this.stopBar();
            e.setProgress(100);
            setLabVal(taskInfo);
            this.closeForm();
        }

    }

    /**
     * @Description:进度条
     */
    private void setLabVal(TaskInfo taskInfo) {

        Label totalnumlap3 = getControl("progressnum1211");
        // Shows the raw task progress, so the label can read 100% while the bar is still held at
        // 99.
        totalnumlap3.setText(taskInfo.getProgress() + "%");
    }

    /**
     * @Description: 对象转字符串
     */
    private String transferObj2Str(Object obj) {
        if (Objects.isNull(obj)) {
            return "0";
        }
        if (obj instanceof Integer) {
            return Integer.toString((Integer) obj);
        }

        return "0";
    }

    private void stop() {
        // Yes confirms stopping and Cancel keeps the task running; the answer arrives in
        // confirmCallBack under CONFIRMACTIONID_STOP.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_STOP, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("继续执行", "ActivytyTaskProgressFormEdit_5", "opmc-epa-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("终止执行", "ActivytyTaskProgressFormEdit_6", "opmc-epa-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要终止执行？", "ActivytyTaskProgressFormEdit_7", "opmc-epa-formplugin", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        // The bar is paused while the dialog is open, which stops polling; confirmCallBack
        // restarts it on cancel, and doStop restarts it on Yes.
        this.stopBar();
    }

    private void doStop() {
        // Polling resumes so the dialog can see the stopped task end and close through complete().
        this.startBar();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            // Asks the scheduler to stop the task, then tells TaskClientProxy to suspend it for
            // this job.
            ScheduleServiceHelper.stopTask(taskId);
            TaskClientProxy.suspend(this.getJobFormInfo(), taskId);
        }

    }

    private void tranBackground() {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CONFIRMACTIONID_BACKGROUND, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "ActivytyTaskProgressFormEdit_8", "opmc-epa-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("后台执行", "ActivytyTaskProgressFormEdit_9", "opmc-epa-formplugin", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg = ResManager.loadKDString("任务还没有执行完毕，您是否确认要转入后台执行？", "ActivytyTaskProgressFormEdit_10", "opmc-epa-formplugin", new Object[0]);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        this.stopBar();
    }

    private void doTranBackground() {
        // The dialog closes first while the task keeps running. If TaskClientProxy does not
        // already track the task, it is registered there and a BackgroundTaskSubscriber is started
        // once on a thread pool to follow it.
        this.closeForm();
        String taskId = this.getTaskId();
        if (!StringUtils.isBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            // The existence check keeps a task from being added or monitored twice.
            if (!TaskClientProxy.isExistTask(taskId)) {
                TaskClientProxy.addTask(this.getView(), this.getJobFormInfo(), taskInfo);
                BackgroundTaskSubscriber subscriber = new BackgroundTaskSubscriber(RequestContext.get(), this.getJobFormInfo(), taskId);
                ThreadPools.executeOnce("BOSSchedule-task-background-monitor", subscriber);
            }
        }

    }

    private void setProgressDesc(String desc) {
        Label lblDesc = this.getControl(KEY_LBLPROGRESS);
        lblDesc.setText(desc);
    }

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
        // A null TaskInfo produces no map, so nothing is sent to the parent.
        if (result != null) {
            this.getView().returnDataToParent(result);
        }

    }

    /**
     * Builds the map returned to the parent: "taskinfo" holds the TaskInfo as JSON and "taskend"
     * its end flag as "true" or "false". A null TaskInfo gives null.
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
        // The system property wins when it is exactly "true". Otherwise the cached public
        // parameter "showstacktrace" decides, cast to Boolean, and false is the default when
        // neither is set.
        String showStackTrace = System.getProperty("exception_showstacktrace");
        if (showStackTrace != null && "true".equals(showStackTrace)) {
            return true;
        } else {
            Map<String, Object> cache = SystemParamServiceHelper.loadPublicParametersFromCache();
            if (cache != null && cache.size() > 0) {
                Object isShowStackTrace = cache.get("showstacktrace");
                if (isShowStackTrace != null) {
                    return (Boolean) isShowStackTrace;
                }
            }

            return false;
        }
    }
}
