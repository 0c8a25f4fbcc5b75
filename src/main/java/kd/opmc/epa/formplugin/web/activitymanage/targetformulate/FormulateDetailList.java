/*
 * Drives a list of target-formulating tasks for one assessment activity and flow node. It narrows
 * the list query from the form's custom parameters, fills computed columns, and routes toolbar
 * operations through confirm boxes or modal dialogs. Most operations run in two passes. The user's
 * first call is cancelled in beforeDoOperation while a prompt is shown, and the matching callback
 * re-invokes the same operation with systeminvoke set to "true" so it passes straight through.
 * Return-to-formulate carries a reason option instead, and afterDoOperation refreshes the list
 * once any of these operations succeeds.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @Description 任务列表
 */
public class FormulateDetailList extends FormulateBaseList {

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    /**
     * Field key of the role-name column; filterContainerBeforeF7Select narrows its F7 lookup only
     * when this key is the field being filtered.
     */
    private static final String ROLE_NAME = "flowrurole.flowdefrole.rolename";

    /**
     * Maps task id to cooperator display text for the rows on the current page. It is replaced in
     * beforePackageData whenever the page has rows, and read cell by cell in packageData, so
     * packaging must follow that load.
     */
    private Map<Long, String> COOPERATOR_MAP = new HashMap<>(16);


    /**
     * Every filter below is added to the query, so a row must pass all of them; rows come back
     * sorted by task status in descending order.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        //过滤列表默认数据
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");
        // The nodeseq custom parameter is cast to Integer, so the caller must pass it as an
        // Integer or this cast throws.
        QFilter nodeIndexFilter = new QFilter("flowrunode.index", QCP.equals, nodeIndex);

        // Keeps only tasks whose iscotask flag is "0", which excludes cooperator tasks from this
        // list.
        QFilter isCooperatorTask = new QFilter("iscotask", "=", "0");

        // Activity and formulateflow are cast to Long, so the opener must pass them as Long
        // values.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("activity", QCP.equals, activityId);
        //任务节点
        QFilter nodeStatusFilter =
            new QFilter("epa_actevalobj.nodestatus", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                .and("epa_actevalobj.assessnode", QCP.equals,
                    Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()))
                .and("epa_actevalobj.nodeindex", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId())
                .or(new QFilter("epa_actevalobj.nodestatus", QCP.equals,
                    AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()).and("epa_actevalobj.assessnode", QCP.equals,
                    Long.valueOf(ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
                    .and("epa_actevalobj.nodeindex", QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId()));
        Long evalFlowId = (Long)this.getView().getFormShowParameter().getCustomParam("formulateflow");
        QFilter evalFlowFilter = new QFilter("epa_actevalobj.formulateflow", QCP.equals, evalFlowId);
        event.getQFilters().add(isCooperatorTask);
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(nodeStatusFilter);
        event.getQFilters().add(evalFlowFilter);
        event.setOrderBy("taskstatus desc");
    }



    /**
     * Loads cooperators for the whole page in one service call, so packageData can look them up
     * per cell without further queries.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        if (!pageData.isEmpty()) {
            // Collects the id of every row on the page; the returned map is keyed by these same
            // ids.
            List<Long> taskIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            COOPERATOR_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getTasksCooperator(taskIds);
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        // Runs once per cell; only the duration and cohandler columns get a computed display
        // value, and all other columns keep their default.
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc)evt.getSource();
        String fieldKey = source.getFieldKey();
        // Shows how many days have passed since updatestatustime, with a "d" suffix. For example,
        // a status update three days ago displays as "3d".
        if (HRStringUtils.equals(fieldKey, "duration")) {
            Date date = rowData.getDate("updatestatustime");
            int intervalDays = DateUtils.getIntervalDays(date, new Date());
            evt.setFormatValue(intervalDays + "d");
        }
        if (HRStringUtils.equals(fieldKey, "cohandler")) {
            // Blanked first, so a cell still shows an empty string when the map is missing, empty,
            // or has no entry for this task.
            evt.setFormatValue("");
            if (COOPERATOR_MAP == null || COOPERATOR_MAP.isEmpty()) {
                return;
            }
            Long taskId = rowData.getLong("id");
            evt.setFormatValue(COOPERATOR_MAP.get(taskId) == null ? "" : COOPERATOR_MAP.get(taskId));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // When the base class reports the parent view is closing, no operation-specific handling
        // runs.
        if (super.isCloseParentView()) {
            return;
        }
        FormOperate formOperate = (FormOperate)args.getSource();
        String operateKey = formOperate.getOperateKey();
        // Each handler either cancels the operation to show a prompt, or lets it run when it is
        // re-invoked internally. Unknown keys, including the refresh, pass through untouched.
        switch (operateKey) {
            case "urging":
                handleUrging(args);
                break;
            case "sendprocessingtask":
                handleSendHandlerTask(args);
                break;
            case "addhandler":
                //新增制定人
                handleSetFormulator(args, "addhandler");
                break;
            case "adjusthandler":
                //调整制定人
                handleSetFormulator(args, "adjusthandler");
                break;
            case "delhandler":
                //删除制定人
                delHandlerBeforeOp(args);
                break;
            case "returnformulate":
                //退回制定
                returnFormulateOp(args);
                break;
            case "adjcooperator":
                //调整协办人
                cooperatorSetFormulator(args, "adjcooperator");
                break;
            case "delcooperator":
                //删除协办人
                delCooperatorBeforeOp(args);
                break;
            case "setcooperator":
                //设置协办人
                cooperatorSetFormulator(args, "setcooperator");
                break;
            default:
                break;
        }
    }

    private void returnFormulateOp(BeforeDoOperationEventArgs args){
        // The selected primary keys are checked as a batch. Every message returned is shown, and
        // any message at all cancels the operation.
        List<Object> taskIdList = getSelectIdList();
        List<String> validateList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.validateTaskOfReturnFormulate(taskIdList);
        if(!ObjectUtils.isEmpty(validateList)){
            args.setCancel(true);
            for (String validate : validateList) {
                getView().showTipNotification(validate);
            }
            return;
        }
        AbstractOperate source = (AbstractOperate)args.getSource();
        // An empty reason means this is the user's first click. A call re-invoked from
        // closedCallBack carries the reason, passes the validation again, and then proceeds.
        String reason = source.getOption().getVariableValue("reason", "");
        if(HRStringUtils.isEmpty(reason)){
            args.setCancel(true);
            // Opens the reason dialog with the number of selected rows. Its close callback id
            // matches the operation key, so closedCallBack can re-invoke returnformulate.
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_returntaskdialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("dataCount", this.getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "returnformulate"));
            parameter.setHasRight(true);
            getView().showForm(parameter);
        }

    }

    /**
     * Returns the primary key of each selected row, in selection order.
     */
    private List<Object> getSelectIdList(){
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    private void delCooperatorBeforeOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        // A missing systeminvoke option defaults to "false", so only the internal re-invocation
        // from confirmCallBack skips the confirm box.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            String msg =
                CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                    ResManager.loadKDString("确定删除该任务的协办人吗？", "IndicatorSetterPlugin_8", "opmc-epa-formplugin"));
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delcooperator", this));
            // Cancelled so that nothing is deleted until the user confirms; confirmCallBack runs
            // the real delete.
            args.setCancel(true);
        }
    }

    private void delHandlerBeforeOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            // The prompt embeds the count of selected rows, so deleting two tasks reports 2 in the
            // message.
            String msg =
                CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString(
                    "删除制定人是以任务为维度，删除选中的{0}条任务后，任务状态变更为“失效”，确定要删除吗？", "IndicatorSetterPlugin_2",
                    "opmc-epa-formplugin", new Object[] {this.getSelectedRows().size()}));
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delhandler", this));
            args.setCancel(true);
        }
    }

    private void handleSetFormulator(BeforeDoOperationEventArgs args, String operateKey) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        // Opens the shared formulator dialog for both adding and adjusting. The operation key
        // chooses the caption and is also the close callback id.
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setformulator");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            String addCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                .getCusTerminology(ResManager.getLocaleString("新增制定人", "IndicatorSetterPlugin_0", "opmc-epa-formplugin")
                    .getLocaleValue());
            String adjustCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                .getCusTerminology(ResManager.getLocaleString("调整制定人", "IndicatorSetterPlugin_1", "opmc-epa-formplugin")
                    .getLocaleValue());
            baseShowParameter
                .setCaption(HRStringUtils.equals(operateKey, "addhandler") ? addCaption : adjustCaption);
            // Passes the selected task ids together with their count. The same key array feeds
            // both values, so SELECTED_ROW always equals the length of ROW_DATA.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
            baseShowParameter.setCustomParam("operateKey", operateKey);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            getView().showForm(baseShowParameter);
            // The user-triggered operation is dropped here; closedCallBack re-invokes it with the
            // dialog's result.
            args.setCancel(true);
        }
    }

    /**
     * Follows the same flow as handleSetFormulator, but opens the cooperator dialog. The
     * setcooperator key selects the "set" caption, and any other key selects "adjust".
     */
    private void cooperatorSetFormulator(BeforeDoOperationEventArgs args, String operateKey) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_setcooperator");
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            String addCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                .getCusTerminology(ResManager.getLocaleString("设置协办人", "IndicatorSetterPlugin_6", "opmc-epa-formplugin")
                    .getLocaleValue());
            String adjustCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE
                .getCusTerminology(ResManager.getLocaleString("调整协办人", "IndicatorSetterPlugin_7", "opmc-epa-formplugin")
                    .getLocaleValue());
            baseShowParameter.setCaption(HRStringUtils.equals(operateKey, "setcooperator") ? addCaption : adjustCaption);
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
            baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
            baseShowParameter.setCustomParam("operateKey", operateKey);
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
            getView().showForm(baseShowParameter);
            args.setCancel(true);
        }
    }

    private void handleSendHandlerTask(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            // With no rows selected there is no prompt and no cancel, so the operation continues
            // as it was invoked.
            if (size > 0) {
                // The prompt states the number of selected people, for example 5, before the
                // waiting tasks are activated and sent.
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager
                    .loadKDString("您已选择{0}人，点击“发送制定任务”会将处理状态为“等待中”的任务激活发送给制定人，确认是否继续操作？",
                        "FormulateTaskList_2", "opmc-epa-formplugin", new Object[] {size}));
                getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("sendprocessingtask", this));
                args.setCancel(true);
            }
        }
    }

    private void handleUrging(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            if (size > 0) {
                // The localized text is formatted with MessageFormat, which fills {0} with the
                // selected row count.
                String msg = MessageFormat
                    .format(ResManager.loadKDString(
                        "你已经选择{0}人，点击”催办“将发送消息给对应执行中的处理人。确认是否继续催办？",
                        "FormulateTaskList_1", "opmc-epa-formplugin"), this.getSelectedRows().size(), size);
                getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("urging", this));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // The closeView answer is handled apart from the others. On Yes, the parent view is closed
        // and sendFormAction pushes that close to the parent's client.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                getView().sendFormAction(this.getView().getParentView());
            }
            return;
        }
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes abandons the pending operation, because the first pass was
        // already cancelled.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }

        switch (callBackId) {
            case "urging":
                // Permission is checked only after the user confirms. On failure an error is shown
                // and the operation is never re-invoked.
                if (!checkActivityPermission()) {
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                // systeminvoke "true" makes beforeDoOperation skip the confirm box on this second
                // pass, and OP_SOURCE tags the call as coming from formulation.
                operateOption.setVariableValue("systeminvoke", "true");
                operateOption.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("urging", operateOption);
                break;
            case "sendprocessingtask":
                if (!checkActivityPermission()) {
                    return;
                }
                OperateOption sendOp = OperateOption.create();
                sendOp.setVariableValue("systeminvoke", "true");
                sendOp.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("sendprocessingtask", sendOp);
                break;
            case "delhandler":
                if (!checkActivityPermission()) {
                    return;
                }
                OperateOption delOp = OperateOption.create();
                delOp.setVariableValue("systeminvoke", "true");
                delOp.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("delhandler", delOp);
                break;
            case "delcooperator":
                if (!checkActivityPermission()) {
                    return;
                }
                OperateOption delCoOp = OperateOption.create();
                delCoOp.setVariableValue("systeminvoke", "true");
                delCoOp.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("delcooperator", delCoOp);
                break;
            default:
                break;
        }
    }


    /**
     * 校验是否有考核活动的执行过程管理权限
     */
    private boolean checkActivityPermission() {
        // Checks a fixed permission item on the epa_activity entity. On failure it shows the error
        // itself, so callers only need to return.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("无考核活动的执行过程管理权限。", "FormulateTaskList_3", "opmc-epa-formplugin"));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object childMap = event.getReturnData();

        // An empty return value means the dialog closed without a result, so nothing is
        // re-invoked.
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        String reason;
        switch (actionId) {
            case "returnformulate":
                // The return dialog hands back the reason as a plain string. A non-empty reason
                // re-invokes returnformulate, which then passes the reason check in
                // beforeDoOperation.
                reason = (String)event.getReturnData();
                if(!HRStringUtils.isEmpty(reason)){
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    getView().invokeOperation("returnformulate", operateOption);
                }
                break;
            case "adjusthandler":
            case "addhandler":
                // The formulator dialog returns a map whose "handlers" entry lists the chosen user
                // ids; each id is validated first.
                Map<String, List<Long>> handlers = (Map)childMap;
                // 校验所选人员是否有效，校验通过后继续执行下面的操作
                List<Long> userIds = handlers.get("handlers");
                List<FlowCommonResultBo> flowCommonResultBos = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.verifyUserIsValid(userIds);
                for (FlowCommonResultBo flowCommonResultBo : flowCommonResultBos) {
                    // The first result with code "-1" shows its message and stops, so the
                    // operation is not re-invoked.
                    if ("-1".equals(flowCommonResultBo.getCode())) {
                        getView().showErrorNotification(flowCommonResultBo.getMessage());
                        return ;
                    }
                }
            // Handler cases that pass validation fall through to here and share the cooperator
            // path. The whole returned map is serialized to Base64 and re-invoked under the same
            // action id.
            case "setcooperator":
            case "adjcooperator":
                OperateOption option = OperateOption.create();
                String returnStr = SerializationUtils.serializeToBase64(childMap);
                option.setVariableValue("return_str", returnStr);
                // The selection count is sent as a string together with systeminvoke "true", so
                // the dialog step in beforeDoOperation is skipped.
                option.setVariableValue("select_size", String.valueOf(getSelectedRows().size()));
                option.setVariableValue("systeminvoke", "true");
                option.setVariableValue("OP_SOURCE", "epa_formulatedetailview");
                getView().invokeOperation(actionId, option);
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
        // Failed or missing results leave the list as it is.
        if (HRObjectUtils.isEmpty(operationResult) || !operationResult.isSuccess()) {
            return;
        }
        // Refreshes after any successful task-changing operation, so that status, handler and
        // cooperator columns reload, along with the cooperator map.
        if ("adjusthandler".equals(key) || "sendprocessingtask".equals(key) || "addhandler".equals(key)
                || "delhandler".equals(key) || "returnformulate".equals(key) || "setcooperator".equals(key)
                || "adjcooperator".equals(key) || "delcooperator".equals(key)) {
            OperateOption operateOption = OperateOption.create();
            // The refresh key hits the default branch of beforeDoOperation, so the option only
            // marks the call as internal.
            operateOption.setVariableValue("systeminvoke", "true");
            getView().invokeOperation("refresh", operateOption);
        }
    }

    /**
     * 角色名称F7按当前流程节点过滤
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        final String fieldName = args.getFieldName();
        // Only the role-name field is narrowed, to roles defined on the node given by the flownode
        // custom parameter. Other fields keep the base class filters.
        if (ROLE_NAME.equals(fieldName)) {
            Object nodeId = this.getView().getFormShowParameter().getCustomParam("flownode");
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("defnode", "=", nodeId));
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // These person and performance-file columns are pinned when present. A column missing from
        // this list's layout is skipped, because getListColumn returns null for it.
        List<String> fixedColumnList =
            Arrays.asList("epa_actevalobj.person.headsculpture", "epa_actevalobj.perffile.name", "epa_actevalobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }





}
