/*
 * Handles a form where the user sends back one indicator task or a comma-separated batch of them,
 * along with a typed reason. Before any operation, beforeDoOperation checks the single task named
 * by the "taskId" parameter and cancels the operation if that task has expired. confirmCallBack
 * then refreshes the calling views. After a successful "confirm", afterDoOperation takes one of
 * two paths. With no "batchTaskIds" it calls the flow service directly in rollbackEvaTask;
 * otherwise batchRollback builds object and task maps and dispatches a background task. The result
 * of that task returns through closedCallBack.
 */
package kd.opmc.epa.formplugin.web.activitymanage.indicator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.task.RollbackBatchIndicatorTask;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 指标退回界面插件（单个及批量退回）
 *
 */
public class IndicatorRollBackEdit extends AbstractFormPlugin {

    /**
     * Callback key handed to the dispatched batch task; closedCallBack does not check it and
     * reacts to any returned map with a "taskinfo" key.
     */
    private static final String ROLLBACK_TASK_CLOSE_BACK = "rollback_task_close_back";

    /**
     * 流程服务
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();

    private static final ActEvalObjDetailApplicationService ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    /**
     * Callback id of the expired-task message; confirmCallBack acts only when the closed message
     * box carries this id.
     */
    private static final String CHECK_EXPIRED = "checkExpired";

    /**
     * Runs before every operation on this form, not only confirm. In batch mode there is no
     * "taskId", so nothing is checked.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taskIdStr = (String) formShowParameter.getCustomParam("taskId");
        if (HRStringUtils.isEmpty(taskIdStr)) {
            return;
        }

        // Long.parseLong throws NumberFormatException on non-numeric text; an id of 0 skips the
        // expiry check.
        Long taskId = Long.parseLong(taskIdStr);
        if (null != taskId && taskId != 0L) {
            //  查询任务
            DynamicObject task = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE.getTask(taskId);
            int taskStatus = task.getInt("taskstatus");
            // The enum code is a string, so it is parsed to int before being compared with the
            // stored task status.
            if (Integer.parseInt(FlowRuTaskStatusEnum.EXPIRED.getCode()) == taskStatus) {
                String text = ResManager.loadKDString("该任务处理失败\r\n失败原因可能有以下2点：\r\n1、该任务已被同一处理角色处理人处理，提交失效\r\n2、您当前任务处理权限已被修改",
                        "IndicatorRollBackEdit_0", "opmc-epa-formplugin");
                this.getView().showMessage(text, "", MessageTypes.Default, new ConfirmCallBackListener(CHECK_EXPIRED, this));
                // Cancelling here stops the operation, so afterDoOperation never sends back an
                // expired task.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // Only a successful "confirm" leads to a rollback; a missing or empty result counts as
        // failure.
        boolean isOperationSuccess = HRStringUtils.equals(operateKey, "confirm") && !HRObjectUtils.isEmpty(operationResult)
                && operationResult.isSuccess();
        if (isOperationSuccess) {
            FormShowParameter parameter = this.getView().getFormShowParameter();
            String batchTaskIds = (String) parameter.getCustomParam("batchTaskIds");
            if (HRStringUtils.isEmpty(batchTaskIds)) {
                this.rollbackEvaTask();
            } else {
                this.batchRollback(args);
            }
        }
    }

    /**
     * Wraps the single id in a list for batchRollbackTasks. Code "-1" shows the service message.
     * Code "1" shows a per-task validation message if one exists for this id, and otherwise counts
     * as success. No other code and no null result changes the view, so the form stays open.
     */
    private void rollbackEvaTask() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        String taskId = (String) formShowParameter.getCustomParam("taskId");
        if (HRStringUtils.isBlank(taskId)) {
            return;
        }
        // 退回任务
        Long taskIdLong = Long.parseLong(taskId);
        List<Long> taskList = new ArrayList<>(10);
        taskList.add(taskIdLong);
        String reason = this.getView().getModel().getDataEntity().getString("reason");
        FlowValidateResultBo resultBo = FLOW_RU_PROC_APPLICATION_SERVICE.batchRollbackTasks(taskList, reason);
        if (resultBo != null) {
            String resultBoCode = resultBo.getCode();
            if ("-1".equals(resultBoCode)) {
                // When the parent form was opened from epa_indicatorworkbench, the error goes to
                // the workbench two levels up instead of this form.
                if (HRStringUtils.equals(this.getView().getParentView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                    final IFormView parentView = this.getView().getParentView();
                    parentView.getParentView().showErrorNotification(resultBo.getMessage());
                } else {
                    getView().showTipNotification(resultBo.getMessage());
                }
            } else if ("1".equals(resultBoCode)) {
                Map<Long, String> validateMap = resultBo.getValidateMap();
                // A non-blank message stored under this task id means the task itself was refused,
                // even though the overall code is "1".
                if (null != validateMap && !validateMap.isEmpty() && !HRStringUtils.isBlank(validateMap.get(taskIdLong))) {
                    String msg = validateMap.get(taskIdLong);
                    getView().showTipNotification(msg);
                } else {
                    // The opener must pass "objId" as a Long; the cast fails on any other type.
                    // Weights and indicator scores of that object are recomputed after the
                    // rollback.
                    Long objId = (Long) formShowParameter.getCustomParam("objId");
                    APP_SERVICE.updateWeightAndIndctrScore(objId);
                    String tips = ResManager.loadKDString("退回成功", "IndicatorRollBackEdit_1",
                            "opmc-epa-formplugin");
                    this.getView().getParentView().showSuccessNotification(tips);
                    // The parent is switched to view mode and refreshed; sendFormAction pushes
                    // these queued actions to the parent's client.
                    this.getView().getParentView().setStatus(OperationStatus.VIEW);
                    this.getView().getParentView().invokeOperation("refresh");
                    this.getView().sendFormAction(this.getView().getParentView());
                    // In the workbench case the workbench also gets the success notice, and its
                    // entry is refreshed by a separate send.
                    if (HRStringUtils.equals(this.getView().getParentView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                        final IFormView parentView = this.getView().getParentView();
                        parentView.getParentView().showSuccessNotification(ResManager.loadKDString("退回成功", "IndicatorRollBackEdit_1",
                                "opmc-epa-formplugin"));
                        parentView.getParentView().invokeOperation("refresh_entry");
                        this.getView().sendFormAction(this.getView().getParentView().getParentView());
                    }
                    // This form closes last, after the actions for the other views have been sent.
                    this.getView().close();
                }
            }
        }
    }

    /**
     * Example: "101,102" gives ids [101, 102]. Each queried task row gives its evaluation object
     * through "flowruproc.actevalobj". taskMap maps object to task id and objMap maps task id to
     * object. Collectors.toMap throws IllegalStateException when two rows share a key, for
     * instance two tasks of one object in taskMap.
     */
    private void batchRollback(AfterDoOperationEventArgs args) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String taskIdsStr = (String) formShowParameter.getCustomParam("batchTaskIds");

        // 批量退回任务
        String[] taskIds = taskIdsStr.split(",");
        List<Long> taskList = Arrays.stream(taskIds).map(taskIdStr -> Long.parseLong(taskIdStr)).collect(Collectors.toList());
        DynamicObject[] taskDys = ACT_EVAL_OBJ_DETAIL_APPLICATION_SERVICE.queryTaskInfos(taskList);
        List<Long> objIds = Arrays.stream(taskDys).map(dyc -> dyc.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, Long> taskMap = Arrays.stream(taskDys).collect(Collectors.toMap(dyc -> dyc.getLong("flowruproc.actevalobj"), dyc -> dyc.getLong("id")));
        Map<Long, Long> objMap = Arrays.stream(taskDys).collect(Collectors.toMap(dyc -> dyc.getLong("id"), dyc -> dyc.getLong("flowruproc.actevalobj")));
        String reason = this.getView().getModel().getDataEntity().getString("reason");

        this.validateDispatch(objIds, taskMap, objMap, reason);
    }

    /**
     * 调度批量退回任务
     */
    private void validateDispatch(List<Long> objIds, Map<Long, Long> taskMap, Map<Long, Long> objMap, String reason) {
        // The id list and both maps are serialized to Base64 strings so they can travel as
        // dispatch parameters; the reason is passed as plain text.
        Map<String, Object> params = new HashMap<>(16);
        params.put("evaluationObjectIds", SerializationUtils.serializeToBase64(objIds));
        params.put("taskMap", SerializationUtils.serializeToBase64(taskMap));
        params.put("objMap", SerializationUtils.serializeToBase64(objMap));
        params.put("reason", reason);
        String kdString = ResManager.loadKDString("指标制定", "IndicatorRollBackEdit_2", "opmc-epa-formplugin");
        // The background job is named by the RollbackBatchIndicatorTask class name and titled with
        // the localized text above.
        DispatchUtil.dispatch(this, params, RollbackBatchIndicatorTask.class.getName(), kdString, false, ROLLBACK_TASK_CLOSE_BACK);
    }

    /**
     * Expects a Map whose "taskinfo" value is JSON with a "data" field, itself a JSON string
     * holding msgList, success, fail and total. For example, total 3, success 2 and fail 1 give a
     * summary of 3 records, 2 returned and 1 failed, with the failure messages joined by newlines
     * as the detail.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 获取动作ID
        closedCallBackEvent.getActionId();
        //获取return的值
        Object returnData = closedCallBackEvent.getReturnData();
        // A child form that closes without returning a Map is ignored here.
        if (ObjectUtils.isEmpty(returnData) || !(returnData instanceof Map)) {
            return;
        }
        Map<String, Object> resultMap = (Map<String, Object>) returnData;
        if (!resultMap.containsKey("taskinfo")) {
            return;
        }

        // "taskinfo" is turned into text and parsed, then its "data" string is parsed a second
        // time.
        JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
        JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
        // These casts assume fastjson yields a List for msgList and Integer values for the three
        // counts.
        List<String> msGs = (List<String>) resultDate.get("msgList");
        Integer success = (Integer) resultDate.get("success");
        Integer fail = (Integer) resultDate.get("fail");
        Integer total = (Integer) resultDate.get("total");
        IFormView view = this.getView();
        view.showMessage(ResManager.loadKDString("共{0}条数据，退回成功{1}条，失败{2}条",
                "IndicatorRollBackEdit_3", "opmc-epa-formplugin", total, success, fail), String.join("\n", msGs), MessageTypes.Default);
        // Refreshes the parent list, then closes this form and sends the queued actions for both
        // views.
        this.getView().getParentView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView().getParentView());
        view.close();
        view.sendFormAction(view);
    }

    /**
     * For the expired-task message: in the workbench case only the workbench entry is refreshed
     * and this form stays open; otherwise the parent is set to view mode and refreshed, and this
     * form is closed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();

        if (HRStringUtils.equals(CHECK_EXPIRED, callBackId)) {
            if (HRStringUtils.equals(this.getView().getParentView().getFormShowParameter().getParentFormId(), "epa_indicatorworkbench")) {
                this.getView().getParentView().getParentView().invokeOperation("refresh_entry");
                this.getView().sendFormAction(this.getView().getParentView().getParentView());
            } else {
                this.getView().getParentView().setStatus(OperationStatus.VIEW);
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
                this.getView().close();
            }

        }
    }

}
