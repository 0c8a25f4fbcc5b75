/*
 * Backs the interview-process detail list, whose rows are flow tasks at one node of an interview
 * flow. setFilter narrows the rows using the activity, flow and node index that the opening form
 * passes in. Most actions run in two passes. On the first pass beforeDoOperation cancels the
 * action and opens a confirm box or a modal form. confirmCallBack or closedCallBack then runs the
 * action again with "systeminvoke" set to "true", or with a "reason", so the second pass goes
 * through. afterDoOperation refreshes the list once handler changes, returns or urging have run.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

public class InterviewDetailList extends InterViewBaseList {
    /**
     * Shared service singletons used by every instance of this plugin: task and handler checks,
     * interview object lookup, and replacement of standard wording with the customer's own terms.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService
            .getInstance();

    @Override
    public void setFilter(SetFilterEvent event) {
        // The node sequence, activity id and flow id come from the custom params of the show
        // parameter, so this list only filters correctly when the opener sets "nodeseq",
        // "interact" and "interflow".
        Integer nodeIndex =
                (Integer) getView().getFormShowParameter().getCustomParam("nodeseq");
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("interact");
        Long evalFlowId = (Long) getView().getFormShowParameter().getCustomParam("interflow");
        HRBaseServiceHelper baseServiceHelper =
                new HRBaseServiceHelper("epa_interobj");
        // First step of a three-step lookup: interview objects of this activity and flow, leaving
        // out objects whose interstatus is "10" or "50".
        QFilter resultFilter = new QFilter("interact", "=", activityId)
                .and("interstatus", "not in", new String[] {"10","50"})
                .and(new QFilter("interflow", "=", evalFlowId));

        DynamicObject[] dynamicObjects = baseServiceHelper.queryOriginalArray("interflowins",new QFilter[] {resultFilter});
        // Objects with no flow instance hold 0 in interflowins and are dropped. For example, query
        // results [0, 101, 102] give [101, 102].
        List<Long> interflowins =
                Stream.of(dynamicObjects).filter(dynamicObject -> 0 != dynamicObject.getLong("interflowins"))
                        .map(dynamicObject -> dynamicObject.getLong("interflowins"))
                        .collect(Collectors.toList());
        HRBaseServiceHelper nodeHelper = new HRBaseServiceHelper("pbs_flowrunode");
        // Second step: the run-time nodes at the requested sequence index that belong to those
        // flow instances. This gives one node id per flow instance that has such a node.
        QFilter nodeFilter = new QFilter("index", "=", nodeIndex)
                .and("flowruproc.id", "in", interflowins);
        DynamicObject[] ids = nodeHelper.queryOriginalArray("id", new QFilter[] {nodeFilter});
        List<Long> nodeids = Stream.of(ids).filter(dynamicObject -> 0 != dynamicObject.getLong("id"))
                .map(dynamicObject -> dynamicObject.getLong("id")).collect(Collectors.toList());

        // Third step: rows must match both a found node and a found flow instance, so tasks of
        // other nodes in the same instances are excluded.
        QFilter nodeIndexFilter = new QFilter("flowrunode.id", "in", nodeids);
        QFilter evalFlowFilter = new QFilter("flowruproc.id", "in", interflowins);
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(evalFlowFilter);
        // The task whose status changed most recently is listed first.
        event.setOrderBy("updatestatustime desc");
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc)evt.getSource();
        String fieldKey = source.getFieldKey();
        if(HRStringUtils.equals(fieldKey,"duration")){
            Date date = rowData.getDate("updatestatustime");
            // Whole days from the last status change up to now, shown with a "d" suffix. A task
            // whose status changed three days ago shows "3d".
            int intervalDays = DateUtils.getIntervalDays(date, new Date());
            evt.setFormatValue(intervalDays+"d");
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // When the base class reports that the parent view is closing, none of the checks or
        // dialogs below run.
        if (super.isCloseParentView()) {
            return;
        }
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // closeinterview skips the permission check so a user can always leave the page. Any other
        // key, including the "refresh" sent from afterDoOperation, is cancelled when the check
        // fails.
        if (!HRStringUtils.equals(operateKey, "closeinterview")
                && !InterViewObjUtils.checkInterViewProcessPermission(getView())) {
            args.setCancel(true);
            return;
        }
        switch (operateKey) {
            case "urging":
                handleUrging(args);
                break;
            case "adjusthandler":
                handleSetFormulator(args, "adjusthandler");
                break;
            case "returnformulate":
                // The status check runs on both passes of a return, so a task whose status changes
                // while the reason form is open is still stopped.
                if (!validateTaskStatus()) {
                    args.setCancel(true);
                    return;
                }
                returnFormulateOp(args);
                break;
            case "closeinterview":
                // Closes this view and its parent. sendFormAction then pushes the parent's close
                // to the client.
                getView().close();
                getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
                break;
            case "delhandler":
                delHandlerBeforeOp(args);
                break;
            default:
                break;
        }

    }

    /**
     * First pass of delete handler: builds a confirm message containing the number of selected
     * tasks, then cancels the action. A Yes in confirmCallBack runs it again with systeminvoke
     * "true", and this branch is then skipped.
     */
    private void delHandlerBeforeOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");

        if (!HRStringUtils.equals(systemInvoke, "true")) {
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                    .getCusTerminology(ResManager.loadKDString("删除处理人是以任务为维度，删除选中的{0}条任务后，任务状态变更为“已失效”，确定要删除吗？",
                            "InterviewDetailList_0",  "opmc-epa-formplugin", new Object[] {getSelectedRows().size()}));
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delhandler", this));
            args.setCancel(true);
        }
    }

    private boolean validateTaskStatus() {
        // Checks run only when exactly one row is selected. With no rows or several rows the
        // method returns true and the return is allowed.
        List<Object> selectIdList = getSelectIdList();
        if (selectIdList.size() == 1) {
            DynamicObject[] tasks = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskById(selectIdList);
            // Takes the first queried task for the single selected id, and reads the interview
            // object it belongs to through the task's flow instance.
            DynamicObject task = tasks[0];
            String taskStatus = task.getString("taskstatus");
            Long objId = task.getLong("flowruproc.actevalobj");
            String handlerName = task.getString("handler.name");
            Map<Long, DynamicObject> objMap =
                    INTERVIEW_OBJ_APPLICATION.queryEvalObjById(Collections.singletonList(objId));
            DynamicObject objDy = objMap.get(objId);
            // The employee label used in every message below: file name and file bill number
            // joined by a space.
            String desc = objDy.getString("perffile.name") + " " + objDy.getString("perffile.billno");
            String activityStatus = objDy.getString("interstatus");
            // The interview object must still be in the TO_BE_EXECUTE activity status before any
            // task status is looked at.
            if (!HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), activityStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0} {1}：面谈对象当前活动状态已不在“面谈中”，不能退回。", "InterviewDetailList_1",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            }
            // A task in any of the seven statuses below is rejected with its own message. Any
            // other task status falls through and the method returns true.
            if (FlowRuTaskStatusEnum.PENDING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0}：{1}任务状态处于“已挂起”不能退回。", "InterviewDetailList_2",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            } else if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0}：{1}任务状态处于“已失效”不能退回。", "InterviewDetailList_3",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0}：{1}任务状态处于“已退回”不能退回。", "InterviewDetailList_4",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            } else if (FlowRuTaskStatusEnum.PROCESSING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0}：{1}任务状态处于“处理中”不能退回。", "InterviewDetailList_5",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            } else if (FlowRuTaskStatusEnum.NOT_ACTIVE.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0}：{1}任务状态处于“未激活”不能退回。", "InterviewDetailList_6",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            } else if (FlowRuTaskStatusEnum.BE_WAITTING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0}：{1}任务状态处于“等待中”不能退回。", "InterviewDetailList_7",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            } else if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus)) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("{0}：{1}任务状态处于“待处理”不能退回。", "InterviewDetailList_8",
                                "opmc-epa-formplugin", new Object[] {desc, handlerName}));
                return false;
            }
        }
        return true;
    }

    /**
     * First pass of return: with no reason in the option, the action is cancelled and the modal
     * reason form opens, receiving the selected row count as "dataCount". closedCallBack then runs
     * "returnformulate" again with the reason filled in, and this branch is skipped.
     */
    private void returnFormulateOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String reason = source.getOption().getVariableValue("reason", "");
        if (HRStringUtils.isEmpty(reason)) {
            args.setCancel(true);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_interviewreturn");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("dataCount",
                    getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "returnformulate"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }

    /**
     * Primary keys of the selected rows, in the order of the selection.
     */
    private List<Object> getSelectIdList() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    /**
     * First pass of add or adjust handler: opens the modal handler-setup form in edit mode and
     * cancels the action. The form's close callback uses the operation key as its id, so
     * closedCallBack knows which action to run again.
     */
    private void handleSetFormulator(BeforeDoOperationEventArgs args, String operateKey) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setupinterviewer");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            String addCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                    .getCusTerminology(ResManager.getLocaleString("新增处理人", "InterviewDetailList_9", "opmc-epa-formplugin").getLocaleValue());
            String adjustCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                    .getCusTerminology(ResManager.getLocaleString("调整处理人", "InterviewDetailList_10", "opmc-epa-formplugin").getLocaleValue());
            // Any key other than "addhandler" gets the adjust caption. In this class the method is
            // only called with "adjusthandler".
            baseShowParameter.setCaption(HRStringUtils.equals(operateKey, "addhandler") ? addCaption : adjustCaption);
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            // The setup form receives both the number of selected rows and their primary keys.
            baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
            baseShowParameter.setCustomParam("operateKey", operateKey);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            this.getView().showForm(baseShowParameter);
            args.setCancel(true);
        }
    }


    /**
     * First pass of urging: asks for confirmation and cancels the action. With nothing selected,
     * no confirm is shown and the action is not cancelled here.
     */
    private void handleUrging(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            if (size > 0) {
                String msg = MessageFormat.format(
                        ResManager.loadKDString("将发送消息给未完成任务的处理人，请确认是否催办。", "InterviewDetailList_11",  "opmc-epa-formplugin", new Object[0]),
                        this.getSelectedRows().size(), size);
                this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("urging", this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 确认弹窗回调方法
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // "closeView" is handled before the Yes-only check. On Yes the parent view closes; any
        // other answer leaves both views open.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
            return;
        }
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }

        switch (callBackId) {
            case "urging":
                if (!InterViewObjUtils.checkInterViewProcessPermission(getView())) {
                    break;
                }
                // 催办
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                operateOption.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("urging", operateOption);
                break;
            case "sendprocessingtask":
                if (!InterViewObjUtils.checkInterViewProcessPermission(getView())) {
                    break;
                }
                // 下发任务
                OperateOption sendOp = OperateOption.create();
                sendOp.setVariableValue("systeminvoke", "true");
                sendOp.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("sendprocessingtask", sendOp);
                break;
            case "delhandler":
                if (!InterViewObjUtils.checkInterViewProcessPermission(getView())) {
                    break;
                }
                // 点击删除处理人按钮 提示弹窗回调方法
                OperateOption delOp = OperateOption.create();
                delOp.setVariableValue("systeminvoke", "true");
                delOp.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("delhandler", delOp);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object childMap = event.getReturnData();
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        switch (actionId) {
            case "returnformulate":
                // For a return, the data is the reason string. Passing it as "reason" lets
                // returnFormulateOp accept the second pass.
                String reason = (String)event.getReturnData();
                if (!HRStringUtils.isEmpty(reason)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    getView().invokeOperation("returnformulate", operateOption);
                }
                break;
            case "adjusthandler":
            case "addhandler":
                // For add or adjust handler, the setup form returns a map whose "handlers" entry
                // lists the chosen user ids.
                Map<String, List<Long>> handlers = (Map<String, List<Long>>)childMap;
                List<Long> userIds = (List)handlers.get("handlers");
                List<FlowCommonResultBo> flowCommonResultBos =
                        ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                // Any check result with code "-1" shows its message and stops here, so no handler
                // change runs while even one chosen user fails the check.
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        this.getView().showErrorNotification(flowCommonResultBo.getMessage());
                        return;
                    }
                }
                OperateOption option = OperateOption.create();
                // The whole returned map goes to the operation as a Base64 string, together with
                // the selection size. It is marked as a system call so handleSetFormulator does
                // not reopen the form.
                String returnStr = SerializationUtils.serializeToBase64(childMap);
                option.setVariableValue("return_str", returnStr);
                option.setVariableValue("select_size", String.valueOf(this.getSelectedRows().size()));
                option.setVariableValue("systeminvoke", "true");
                option.setVariableValue("OP_SOURCE", "epa_interprocess");
                this.getView().invokeOperation(actionId, option);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if (!HRObjectUtils.isEmpty(operationResult) && operationResult.isSuccess() && ("adjusthandler".equals(key)
                || "sendprocessingtask".equals(key) || "addhandler".equals(key) || "delhandler".equals(key)
                || "returnformulate".equals(key))) {
            // 下发任务、调整、新增、删除处理人或退回成功后刷新界面
            OperateOption operateOption = OperateOption.create();
            // The refresh is marked as a system call. It still passes through beforeDoOperation
            // and its permission check.
            operateOption.setVariableValue("systeminvoke", "true");
            getView().invokeOperation("refresh", operateOption);
        }
        if ("urging".equals(key)) {
            // 催办后刷新页面
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            getView().invokeOperation("refresh", operateOption);
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixedColumnList = Arrays.asList("epa_interobj.person.headsculpture",
                "epa_interobj.perffile.name", "epa_interobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The interview scheme search filter is applied to the F7 lookup before the base class
        // handles the event.
        InterviewSchemeSearchUtils.filterF7Select(getView(), args);
        super.filterContainerBeforeF7Select(args);
    }
}
