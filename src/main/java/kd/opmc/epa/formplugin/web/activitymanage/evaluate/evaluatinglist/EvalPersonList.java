/*
 * Drives a list of main evaluation tasks for one node of an assessment activity's
 * process-management view. The opener's custom params (nodeseq, activity, evalflow, nodeId) narrow
 * the query, the filter pickers and the filter combos. Cooperator names are loaded once per page
 * into COOPERATOR_MAP by beforePackageData, then read for each cell in packageData. Most
 * operations run in two passes: beforeDoOperation cancels the first pass and opens a dialog or
 * confirm box, then closedCallBack or confirmCallBack re-invokes the same operation with an option
 * variable (reason, evaluaties, evalPersonList or systeminvoke) so the second pass goes through.
 * afterDoOperation then asks for a refresh marked systeminvoke=true, which the refresh branch lets
 * run in this list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 执行过程管理--待办界面-执行过程管理
 */
public class EvalPersonList extends QueryListPlugin {

    /**
     * Used only to log the result returned when cooperators are set.
     */
    private static final Log LOG = LogFactory.getLog(EvalPersonList.class);
    /**
     * Shared service singletons; every query and update below goes through these three static
     * instances.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();


    /**
     * 退回评估
     */
    private static final String RETURN_EVAL = "returneval";
    /**
     * 新增评估人
     */
    private static final String ADD_EVAL_PERSON = "addevalperson";
    /**
     * 调整评估人
     */
    private static final String MODIFY_EVAL_PERSON = "modifyevalperson";
    /**
     * 删除评估任务
     */
    private static final String DELETE_EVAL_TASK = "deleteevaltask";
    /**
     * 下发评估任务
     */
    private static final String SEND_EVAL_TASK = "sendevaltask";
    /**
     * 协办人Map
     */

    private Map<Long, String> COOPERATOR_MAP = new HashMap<>(16);

    /**
     * Adds five AND-ed filters built from the opener's custom params. The casts assume nodeseq is
     * an Integer and activity and evalflow are Longs. For example, nodeseq=2 keeps only tasks
     * whose run node has index 2.
     */
    @Override
    public void setFilter(SetFilterEvent event) {
        super.setFilter(event);
        //获取节点序列值
        Integer nodeIndex = (Integer) getView().getFormShowParameter().getCustomParam("nodeseq");
        // Matches the run node's position in the flow against the nodeseq passed in by the opener.
        QFilter nodeIndexFilter = new QFilter("pbs_flowrunode.index", "=", nodeIndex);

        //获取活动id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        //获取评估流程id
        Long evalFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("evalflow");
        QFilter evalFlowFilter = new QFilter("epa_actevalobj.evalflow", "=", evalFlowId);
        //获取评估对象中的有效评估对象Id集合
        DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaluatedObj(activityId);
        List<Object> objIds = Arrays.stream(objects)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toList());
        QFilter objFilter = new QFilter("epa_actevalobj.id", "in", objIds);
        //主任务
        QFilter isCooperatorTask = new QFilter("iscotask", "=", "0");
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(objFilter);
        event.getQFilters().add(isCooperatorTask);

        // 默认排序：1.修改时间 2.评估任务状态 3.正向流程实例
        event.setOrderBy("epa_actevalobj.modifytime desc,taskstatus desc,evalflowins asc");

    }

    /**
     * Runs once per page before the per-cell packageData calls. It loads the cooperator names for
     * all task ids on the page in a single service call. When the page is empty, the map is left
     * as it was.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        if (!pageData.isEmpty()) {
            List<Long> taskIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            // Replaces the whole map so that packageData only ever looks up tasks of the page
            // being packaged.
            COOPERATOR_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getTasksCooperator(taskIds);
        }
    }

    /**
     * Called for each cell. Only the evalwaittime and cohandler columns get a computed display
     * value; every other column keeps its default.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();

        String fieldKey = source.getFieldKey();

        if (HRStringUtils.equals(fieldKey, "evalwaittime")) {

            // The wait is measured from updatestatustime to now through DateUtils.getIntervalDays,
            // and the count gets a "d" suffix, so a result of 3 shows as "3d".
            Date date = rowData.getDate("updatestatustime");
            int intervalDays = DateUtils.getIntervalDays(date, new Date());
            evt.setFormatValue(intervalDays + "d");
        }
        if (HRStringUtils.equals(fieldKey, "cohandler")) {
            // Blanks the cell first so rows with no cooperator, or a page without a map, show
            // nothing.
            evt.setFormatValue("");
            if (COOPERATOR_MAP == null || COOPERATOR_MAP.isEmpty()) {
                return;
            }
            Long taskId = rowData.getLong("id");
            // Looks up the cooperator text by the row's task id; a missing entry shows as an empty
            // string.
            evt.setFormatValue(COOPERATOR_MAP.get(taskId) == null ? "" : COOPERATOR_MAP.get(taskId));
        }
    }

    /**
     * Adjusts the list grip margin through BosListUtil before data is bound to the view.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }

    /**
     * Gatekeeper for the list's operations. Each branch either cancels the operation and opens a
     * dialog or confirm, or lets a second, system-marked pass go through.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate op = (AbstractOperate) args.getSource();
        final String operateKey = op.getOperateKey();
        // 若父界面的父界面不存在，则表示执行过程管理界面已经刷新，其子界面的界面全部不可操作
        if (getView().getParentView().getParentView() == null) {
            args.setCancel(true);
            getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "EvalPersonList_0",
                            "opmc-epa-formplugin"),
                    MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
            return;
        }

        // Return, modify and add evaluator each check an option variable that is set only on their
        // second pass, so the same branch both opens the dialog and lets the real operation
        // proceed.
        switch (operateKey) {
            // 退回评估
            case RETURN_EVAL:
                returnEvalOpBeforeProcess(args);
                break;
            // 调整评估人
            case MODIFY_EVAL_PERSON:
                beforeModifyEvaluator(args);
                break;
            //新增评估人
            case ADD_EVAL_PERSON:
                beforeAddEvaluator(args);
                break;
            // A refresh raised by afterDoOperation or closedCallBack carries systeminvoke=true and
            // runs here. A refresh started by the user is cancelled and forwarded to the parent
            // view, and sendFormAction pushes the parent's pending actions to the client.
            case "refresh":
                FormOperate source = (FormOperate) args.getSource();
                String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    return;
                }
                args.setCancel(true);
                getView().getParentView().invokeOperation("refresh");
                getView().sendFormAction(getView().getParentView());
                break;
            // Adjusting and setting cooperators share one pre-check and one dialog; only the
            // caption and callback id differ.
            case "adjcooperator":
                cooperatorSetEval(args, "adjcooperator");
                break;
            case "delcooperator":
                delCooperatorBeforeOp(args);
                break;
            case "setcooperator":
                cooperatorSetEval(args, "setcooperator");
                break;
            default:
                break;
        }
    }

    /**
     * 删除协办人
     */
    private void delCooperatorBeforeOp(BeforeDoOperationEventArgs args) {

        // First pass of deleting cooperators: it shows a count confirm and cancels. When the user
        // confirms, confirmCallBack re-invokes with systeminvoke=true, which this check lets pass.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }

        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // A null selection counts as 0, so the confirm still shows with "0" selected rows.
        int count = primaryKeyValues == null ? 0 : primaryKeyValues.length;
        String msgTxt = ResManager.loadKDString("已选择{0}条数据，删除后其协办人评估任务将全部失效，确定继续吗？", "EvalPersonList_1", "opmc-epa-formplugin", count);
        // The localized text is passed through the custom-terminology service so tenant-specific
        // wording replaces the default terms.
        String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(msgTxt);
        getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("delcooperator", this));
        // Cancelled after the confirm is shown, so nothing is deleted until the confirmed second
        // pass.
        args.setCancel(true);
    }

    /**
     * 设置协办人
     *
     */
    private void cooperatorSetEval(BeforeDoOperationEventArgs args, String operateKey) {

        // Pre-check for setting or adjusting cooperators. Selected main tasks must not be in any
        // of five blocked statuses. If they pass, the epa_evalsetcooperator dialog opens, and its
        // result is handled in closedCallBack under the same operate key.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }

        //所选主任务
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        // Primary keys are parsed through their string form into Longs for the task query.
        List<Long> idLongs = Arrays.stream(primaryKeyValues).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        //查询所选主任务
        DynamicObject[] taskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(idLongs);

        // Status codes that block cooperator changes. Tasks in the remaining statuses (the comment
        // below names them as waiting to evaluate, evaluating and suspended) may proceed.
        String[] noPassStatus = {
                FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode(),
                // 五个状态： 未激活，等待中，已处理，已失效，已退回
                FlowRuTaskStatusEnum.RETURNED.getCode()};
        List<String> noPassStatusList = Arrays.stream(noPassStatus).collect(Collectors.toList());
        List<String> selectedNoPassStatusList = new ArrayList<>(5);

        // Collects each blocked status once, in the order it is first met, so the error lists
        // every distinct offending status a single time.
        for (DynamicObject taskDy : taskDys) {
            String taskStatus = taskDy.getString("taskstatus");
            if (noPassStatusList.contains(taskStatus)
                    && !selectedNoPassStatusList.contains(taskStatus)) {
                selectedNoPassStatusList.add(taskStatus);
            }
        }
        // 设置协办人，所选主任务状态只能为 待评估、评估中、已挂起
        if (selectedNoPassStatusList.size() > 0) {
            // Status texts are joined with "、" and the trailing separator is cut. For example, two
            // hits give "A、B" rather than "A、B、".
            StringBuilder statusStb = new StringBuilder();
            for (String statusCode : selectedNoPassStatusList) {
                String statusText = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(statusCode).getText();
                statusStb.append(statusText).append("、");
            }
            String statusStr = "";
            if (statusStb.length() > 0) {
                statusStr = statusStb.substring(0, statusStb.length() - 1);
            }
            String errMsg = ResManager.loadKDString("检测到存在处于“{0}”状态的评估任务数据，请重新选择。",
                    "EvalPersonList_2", "opmc-epa-formplugin", statusStr);
            getView().showErrorNotification(errMsg);
            args.setCancel(true);
            return;
        }
        // Modal edit dialog. The selected keys travel as ROW_DATA and their count as SELECTED_ROW,
        // and the operate key is used as the close-callback id.
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_evalsetcooperator");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        String addCaptionTxt = ResManager.loadKDString("新增协办人", "EvalPersonList_19", "opmc-epa-formplugin");
        String addCaption = ResManager.getLocaleString(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(addCaptionTxt),
                "IndicatorSetterPlugin_6", "opmc-epa-formplugin").getLocaleValue();
        String adjustCaptionTxt = ResManager.loadKDString("调整协办人", "EvalPersonList_20", "opmc-epa-formplugin");
        String adjustCaption = ResManager.getLocaleString(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(adjustCaptionTxt),
                "IndicatorSetterPlugin_7", "opmc-epa-formplugin").getLocaleValue();
        // "setcooperator" gets the add caption; any other key, here only "adjcooperator", gets the
        // adjust caption.
        baseShowParameter.setCaption(HRStringUtils.equals(operateKey, "setcooperator") ? addCaption : adjustCaption);
        baseShowParameter.setCustomParam("SELECTED_ROW", primaryKeyValues.length);
        baseShowParameter.setCustomParam("ROW_DATA", primaryKeyValues);
        baseShowParameter.setCustomParam("operateKey", operateKey);
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
        getView().showForm(baseShowParameter);
        // Always cancelled. The actual change happens in setCooperator once the dialog returns
        // data.
        args.setCancel(true);
    }

    /**
     * Handles answers to the confirms raised above. The closeView check runs first and does not
     * stop the switch, which matches only "delcooperator".
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")
                && MessageBoxResult.Yes == event.getResult()) {
            // Closes the stale parent opened by the rebuilt process-management page, then pushes
            // that action to the client.
            getView().getParentView().close();
            getView().sendFormAction(getView().getParentView());
        }
        switch (callBackId) {
            case "delcooperator":
                // Deletion goes ahead only on a Yes answer and a passed activity permission check;
                // otherwise nothing is invoked.
                if (MessageBoxResult.Yes != event.getResult() || !checkActivityPermission()) {
                    break;
                }
                OperateOption delCoOp = OperateOption.create();
                // systeminvoke=true lets delCooperatorBeforeOp skip its confirm on this second
                // pass. OP_SOURCE is passed on to the operation as-is.
                delCoOp.setVariableValue("systeminvoke", "true");
                delCoOp.setVariableValue("OP_SOURCE", "formulate");
                getView().invokeOperation("delcooperator", delCoOp);
                break;

            default:
                break;
        }
    }

    /**
     * Checks a fixed permission on the epa_activity entity through OpmcPermissionUtils. It shows
     * an error notification when denied and returns the result so callers can stop.
     */
    private boolean checkActivityPermission() {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            getView().showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限",
                    "EvalPersonList_5", "opmc-epa-formplugin"));

        }
        return isPass;
    }

    /**
     * 获取所选行的主键
     */
    private List<Object> getSelectIdList() {
        // Selected rows mapped to their primary keys, in selection order; these are the task ids
        // used by the pre-checks.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    /**
     * After any operation that changes tasks or cooperators, re-runs refresh with
     * systeminvoke=true. The refresh branch in beforeDoOperation then refreshes this list instead
     * of redirecting to the parent.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        switch (args.getOperateKey()) {
            //退回评估、新增评估人、删除评估任务、调整评估人、下发评估任务、删除协办人
            case RETURN_EVAL:
            case ADD_EVAL_PERSON:
            case DELETE_EVAL_TASK:
            case MODIFY_EVAL_PERSON:
            case SEND_EVAL_TASK:
            case "delcooperator":
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                this.getView().invokeOperation("refresh", operateOption);
                break;
            default:
                break;
        }
    }

    /**
     * 退回评估
     */
    private void returnEvalOpBeforeProcess(BeforeDoOperationEventArgs args) {
        //所选任务Ids
        List<Object> taskIdList = getSelectIdList();
        //校验任务数据是否可以退回评估
        List<String> validateList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.validateTaskOfReturnEval(taskIdList);

        // Service validation returns one message per rejected task. Any message cancels the
        // operation and shows each message as its own tip.
        if (!ObjectUtils.isEmpty(validateList)) {
            args.setCancel(true);
            for (String validate : validateList) {
                getView().showTipNotification(validate);
            }
        } else {

            AbstractOperate source = (AbstractOperate) args.getSource();
            // An empty reason means the first pass: the reason dialog opens and the operation is
            // cancelled. closedCallBack re-invokes RETURN_EVAL with the entered reason, so the
            // second pass skips this block and runs.
            String reason = source.getOption().getVariableValue("reason", "");
            // 退回评估需要弹窗
            if (HRStringUtils.isEmpty(reason)) {
                args.setCancel(true);
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("epa_returntaskdialog");
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                // The dialog receives only the selected row count so it can display it; the task
                // ids are read again from the selection on the second pass.
                parameter.setCustomParam("dataCount", getSelectedRows().size());
                parameter.setCloseCallBack(new CloseCallBack(this, "epa_returntaskdialog"));
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * 弹窗关闭后按回调标识继续执行对应操作
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Empty return data means the dialog was closed without a result, so no operation is
        // re-invoked.
        super.closedCallBack(event);
        String actionId = event.getActionId();
        Object returnStr = event.getReturnData();
        if (HRObjectUtils.isEmpty(returnStr)) {
            return;
        }
        // Each dialog's result is placed into the option variable that the matching pre-check
        // reads, which makes the re-invoked operation skip its dialog.
        switch (actionId) {
            case "epa_returntaskdialog":
                String reason = (String) event.getReturnData();
                if (!HRStringUtils.isEmpty(reason)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    this.getView().invokeOperation(RETURN_EVAL, operateOption);
                }
                break;
            case "epa_modifyevaldialog":
                Object returnData = event.getReturnData();
                if (!ObjectUtils.isEmpty(returnData)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("evaluaties", returnData.toString());
                    this.getView().invokeOperation(MODIFY_EVAL_PERSON, operateOption);
                }
                break;
            case "epa_addevaldialog":
                Object data = event.getReturnData();
                if (!ObjectUtils.isEmpty(data)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("evalPersonList", data.toString());
                    this.getView().invokeOperation(ADD_EVAL_PERSON, operateOption);
                }
                break;
            case "setcooperator":
            case "adjcooperator":
                // The cooperator dialog's result object is serialized to Base64 here and
                // deserialized again inside setCooperator as a map holding a "handlers" list.
                String returnStr1 = SerializationUtils.serializeToBase64(returnStr);
                // Uses the selection as it is when the dialog closes, not the keys passed to the
                // dialog.
                Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
                List<Long> idLongs = Arrays.stream(primaryKeyValues).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
                Long[] taskIdArr = idLongs.toArray(new Long[0]);
                setCooperator(returnStr1, taskIdArr);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                // Refreshes the list afterwards, marked as a system call so this list is the one
                // refreshed.
                this.getView().invokeOperation("refresh", operateOption);
                break;
            default:
                break;
        }
    }

    /**
     * Checks each selected main task, submits the passing tasks to the service with the chosen
     * handlers, then reports the outcome. Counting is per task×handler pair. For example, 3 tasks
     * and 2 handlers make 6 pairs, and each failure adds to coFailCount.
     */
    private void setCooperator(String returnStr, Long[] taskIdArr) {
        List<Long> taskIds = Arrays.stream(taskIdArr).collect(Collectors.toList());
        DynamicObject[] ruTaskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);
        // Task-to-object links come from flowruproc.actevalobj, and one batch query loads the
        // objects keyed by id.
        List<Long> objIds = Arrays.stream(ruTaskDys)
                .map(dy -> dy.getLong("flowruproc.actevalobj"))
                .collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);


        String returnState = returnStr;
        // Restores the dialog's map. A null map ends the method without any service call or
        // notification.
        Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnState);

        if (handlerInfo == null) {
            return;
        }
        List<Long> handlers = handlerInfo.get("handlers");
        Set<Long> passIds = new HashSet<>();
        Map<Long, String> taskIdDescMap = new HashMap<>(16);
        Map<Long, String> taskIdFailMsgMap = new HashMap<>(16);
        // Counts failed task×handler pairs. A task rejected before the service call adds
        // handlers.size(); for example, 2 handlers add 2.
        int coFailCount = 0;
        for (DynamicObject task : ruTaskDys) {
            long objId = task.getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getString("flowrurole.rolestatus");
            String handlerNameStr = task.getString("handler.name");
            Long.valueOf(task.getLong("handler.id"));
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // "name number" label of the evaluation object, used as the prefix of each failure
            // line in the final message.
            String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
            taskIdDescMap.put(task.getLong("id"), desc);
            // 选中评估对象评估节点已经不在评估中(当前评估对象且当前节点非“评估中”)
            // 选中评估任务状态对应角色状态为 "已完成"，"已失效"，"已退回"
            if (!(HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus()) &&
                    HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId()))) {
                String failMsgTxt = ResManager.loadKDString("{0} {1}：评估对象当前活动状态已不在“评估中”，不能新增协办人。", "EvalPersonList_6", "opmc-epa-formplugin", objDy.getString("person.name"), objDy.getString("person.number"));
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount = coFailCount + handlers.size();
                continue;
            }
            // Finished, expired and returned role statuses each reject the task with their own
            // message; any other role status lets the task pass.
            if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                String failMsgTxt = ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已完成”不能新增协办人。", "EvalPersonList_7", "opmc-epa-formplugin", desc, handlerName);
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount = coFailCount + handlers.size();
            } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                String failMsgTxt = ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已失效”不能新增协办人。", "EvalPersonList_8", "opmc-epa-formplugin", desc, handlerName);
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount = coFailCount + handlers.size();
            } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                String failMsgTxt = ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已退回”不能新增协办人。", "EvalPersonList_9", "opmc-epa-formplugin", desc, handlerName);
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount = coFailCount + handlers.size();
            } else {
                passIds.add(task.getLong("id"));
            }
        }
        // Every passing main task gets the same handlers list as its cooperators.
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        for (Long mainTaskId : passIds) {
            cooperatorMap.put(mainTaskId, handlers);
        }
        CommonResultBo commonResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.setCooperator(cooperatorMap, FlowCooperatorEnum.ADD_COOPERATOR);
        LOG.info("commonResultBo: {}", commonResultBo);
        if (commonResultBo != null) {
            // Code 1 means the call ran. Per-cooperator failures then come in getErroMsgMap, keyed
            // by task id and then by cooperator id. Any other code is treated as failure of every
            // passing task.
            if (commonResultBo.getCode() == 1) {
                Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                if (handlers != null) {
                    // Handler users are loaded from the bos_user cache to prefix error lines with
                    // "name number:".
                    idUserMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
                }
                Map<Long, Map<Long, String>> errorMsgMap = commonResultBo.getErroMsgMap();
                for (Long taskId : passIds) {
                    // Tasks without an error entry count as fully successful and add nothing to
                    // coFailCount.
                    if (errorMsgMap == null || cooperatorMap.get(taskId) == null || errorMsgMap.get(taskId) == null) {
                        continue;
                    }
                    Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                    List<Long> cooperator = cooperatorMap.get(taskId);
                    String msgDesc = "";
                    String errMsg = "";
                    StringBuilder errMsgStrB = new StringBuilder();
                    // Error texts are joined with "、" and the trailing separator is trimmed below.
                    for (Long cooperatorId : cooperator) {
                        if (idUserMap != null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))) {
                            DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                            msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"), dynamicObject.getString("number"));
                        }
                        if (cooperatorMsg.get(cooperatorId) != null) {
                            errMsgStrB.append(msgDesc).append(cooperatorMsg.get(cooperatorId));
                            errMsgStrB.append("、");
                        }
                    }
                    if (errMsgStrB.length() > 0) {
                        errMsg = errMsgStrB.substring(0, errMsgStrB.length() - 1);
                    }
                    // A task that has an error entry counts all its cooperators as failed, not
                    // only the ones that have a message.
                    coFailCount = coFailCount + cooperator.size();
                    taskIdFailMsgMap.put(taskId, errMsg);
                }
            } else {
                // 通过校验的任务全部失败
                for (Long taskId : passIds) {
                    taskIdFailMsgMap.put(taskId, commonResultBo.getSumResult());
                }
                // For example, 2 passing tasks with 3 handlers add 6 failed pairs, and each of
                // those tasks shows the service's summary text.
                coFailCount = coFailCount + passIds.size() * handlers.size();
            }
            StringBuilder failMessageStb = new StringBuilder();
            String failReasonMessage = "";
            // Walks the original selection order so failure lines follow the rows as selected,
            // each line prefixed with the object label.
            for (Long taskId : taskIds) {
                if (taskIdFailMsgMap.get(taskId) != null) {
                    failMessageStb.append(taskIdDescMap.get(taskId)).append(" : ");
                    failMessageStb.append(taskIdFailMsgMap.get(taskId));
                    failMessageStb.append("\r\n");
                }
            }
            if (failMessageStb.length() > 0) {
                failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
            }
            // Zero failures shows success, and all pairs failed shows a plain failure. Otherwise a
            // summary is shown: for example, 3 tasks×2 handlers with 2 failures reports 6 pairs, 4
            // succeeded and 2 failed, with the reasons as detail.
            if (coFailCount == 0) {
                getView().showSuccessNotification(ResManager.loadKDString("设置成功", "EvalPersonList_10", "opmc-epa-formplugin"));
            } else if (coFailCount == taskIds.size() * handlers.size()) {
                getView().showTipNotification(ResManager.loadKDString("设置失败", "EvalPersonList_11", "opmc-epa-formplugin"));
            } else {

                String title = ResManager.loadKDString("共{0}条数据，涉及需新增{1}条协办人数据，成功{2}条，失败{3}条", "EvalPersonList_12", "opmc-epa-formplugin",
                        taskIds.size(), taskIds.size() * handlers.size(), taskIds.size() * handlers.size() - coFailCount, coFailCount);
                getView().showMessage(title, failReasonMessage, MessageTypes.Default);
            }
        }
    }

    /**
     * Restricts filter F7 pickers. Group pickers list only the groups in the activity's
     * assgroupentry, and role pickers list only the flow definition roles of the node given by the
     * nodeId param.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);

        String fieldName = args.getFieldName();
        if (HRStringUtils.equals("epa_actevalobj.assgroup.name", fieldName) ||
                "epa_actevalobj.assgroup.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            // Entries without a group are dropped before their ids are collected.
            List<Long> ids = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).filter(group -> group != null)
                    .map(group -> group.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        } else if (HRStringUtils.equals("flowrurole.flowdefrole.rolename", fieldName) ||
                HRStringUtils.equals("flowrurole.flowdefrole.id", fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
            DynamicObject[] roles = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryRoleByNodeDefId(nodeDefId);
            List<Long> ids = Arrays.stream(roles).map(obj -> obj.getLong("flowdefrole.id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Both the scheme filter and the common filter get the same group and role combo lists for
     * their name fields, so both filter panels offer identical choices.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // Each list is built once here, with one service query each, and reused for every matching
        // column.
        List<ComboItem> groupCombos = buildAssGroupComboItems();
        List<ComboItem> roleCombos = buildRoleComboItems();

        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
                .map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
                schemeFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, "flowrurole.flowdefrole.rolename")) {
                schemeFilterColumn.setComboItems(roleCombos);
            }
        }

        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
                .map(commonFilterCol -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobj.assgroup.name")) {
                commonFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, "flowrurole.flowdefrole.rolename")) {
                commonFilterColumn.setComboItems(roleCombos);
            }

        }

    }

    /**
     * Turns the node's flow definition roles into combo items whose id and value are the role's
     * primary key and whose caption is its rolename. Collecting into a Set drops equal role
     * objects, and null roles are skipped.
     */
    private List<ComboItem> buildRoleComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        DynamicObject[] roles = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryRoleByNodeDefId(nodeDefId);
        Set<DynamicObject> defRoles = Arrays.stream(roles).map(role -> role.getDynamicObject("flowdefrole"))
                .collect(Collectors.toSet());

        for (DynamicObject role : defRoles) {
            if (role == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(role.getPkValue()));
            item.setCaption(new LocaleString(role.getString("rolename")));
            item.setValue(String.valueOf(role.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    /**
     * Builds one combo item per evaluation group of the activity, in assgroupentry order, with the
     * group's primary key as id and value and its name as caption; rows without a group are
     * skipped.
     */
    private List<ComboItem> buildAssGroupComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        // 评估组
        Long activityId = (Long) this.getView()
                .getFormShowParameter().getCustomParam("activity");
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        DynamicObject[] groups = assgroupentry
                .stream()
                .map(dy -> dy.getDynamicObject("assgroup"))
                .toArray(DynamicObject[]::new);
        for (DynamicObject group : groups) {
            if (group == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(group.getPkValue()));
            item.setCaption(new LocaleString(group.getString("name")));
            item.setValue(String.valueOf(group.getPkValue()));
            combos.add(item);
        }

        return combos;
    }

    /**
     * 新增评估人前置处理
     */
    private void beforeAddEvaluator(BeforeDoOperationEventArgs args) {
        // An empty evalPersonList marks the first pass. Objects no longer being evaluated cancel
        // the operation. Otherwise the add-evaluator dialog opens with the eligible role ids, and
        // closedCallBack re-invokes with the dialog's result.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String addPersonListStr = op.getOption().getVariableValue("evalPersonList", "");

        if (StringUtils.isBlank(addPersonListStr)) {
            List<Object> taskIdList = getSelectIdList();
            DynamicObject[] taskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskById(taskIdList);
            if (checkActObj(taskDys)) {
                args.setCancel(true);
                return;
            }
            // Only roles in pending, running or not-active status are passed to the dialog. Tasks
            // in other role statuses are left out of roleIds rather than rejected.
            List<Long> roleIds = Arrays.stream(taskDys)
                    .filter(task -> {
                        String roleStatus = task.getDynamicObject("flowrurole").getString("rolestatus");
                        return FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus)
                                || FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus)
                                || FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(roleStatus);
                    })
                    .map(task -> task.getLong("flowrurole.id"))
                    .collect(Collectors.toList());
            // Cancelled so nothing runs until the dialog returns its evaluator list.
            args.setCancel(true);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_addevaldialog");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCustomParam("roleIds", roleIds);
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_addevaldialog"));
            getView().showForm(showParameter);
        }
    }

    /**
     * Returns true, and shows one line per object, when any selected task's evaluation object is
     * no longer in the evaluation node with the evaluating status; returns false when all are
     * still evaluating.
     */
    private boolean checkActObj(DynamicObject[] taskDys) {
        Object[] pKvalues = Arrays.stream(taskDys)
                .map(dy -> dy.getLong("flowruproc.actevalobj"))
                .toArray();
        DynamicObject[] actObjs = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValues(pKvalues);
        // 校验所选评估对象是否仍处于评估节点且节点状态为评估中
        StringBuilder message = new StringBuilder();
        for (DynamicObject objDy : actObjs) {
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                    && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (!inEval) {
                // A newline separator is added only between lines, so the message never starts
                // with a blank line.
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("评估对象-%1$s（%2$s）：已不在评估中，不可添加评估人。",
                        "EvalPersonList_13", "opmc-epa-formplugin",
                        objDy.getString("person.name"), objDy.getString("person.number")));

            }
        }
        if (StringUtils.isNotBlank(message)) {
            String title = ResManager.loadKDString("存在数据不符合本操作的条件",
                    "EvalPersonList_14", "opmc-epa-formplugin");
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    /**
     * 调整评估人前置处理
     */
    private void beforeModifyEvaluator(BeforeDoOperationEventArgs args) {

        // An empty evaluaties option marks the first pass. The status check and the per-object
        // checks run first, and the modify dialog opens only if both pass.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String evaluator = source.getOption().getVariableValue("evaluaties", "");

        if (HRStringUtils.isEmpty(evaluator)) {

            List<Object> taskIdList = getSelectIdList();
            DynamicObject[] taskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskById(taskIdList);
            // Allowed task statuses are not active, waiting, waiting to evaluate, evaluating and
            // suspended. A single other status in the selection blocks the whole operation.
            boolean failStatus = Arrays.stream(taskDys).anyMatch(
                    task -> !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()) &&
                            !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.BE_WAITTING.getCode()) &&
                            !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.WAITING.getCode()) &&
                            !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PROCESSING.getCode()) &&
                            !HRStringUtils.equals(task.getString("taskstatus"), FlowRuTaskStatusEnum.PENDING.getCode()));
            // Cancelled before any check so that a failing check can simply return.
            args.setCancel(true);
            if (failStatus) {
                getView().showTipNotification(ResManager.loadKDString("评估状态为“未激活/等待中/待评估/评估中/已挂起”的数据才可调整评估人，请重新选择。",
                        "EvalPersonList_15", "opmc-epa-formplugin"));
                return;
            }
            boolean isCheck = checkSelectRows(taskDys);
            if (!isCheck) {
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_modifyevaldialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog receives only the selected row count; closedCallBack passes its result as
            // evaluaties.
            parameter.setCustomParam("count", getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "epa_modifyevaldialog"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Groups the tasks by evaluation object and then by run role. An object fails if it left the
     * evaluating node, or if more than one selected task shares one of its roles. Returns true
     * only when no message was produced.
     */
    private boolean checkSelectRows(DynamicObject[] taskDys) {

        Map<Long, List<DynamicObject>> taskByObjMap = Arrays.stream(taskDys)
                .collect(Collectors.groupingBy(task -> task.getLong("flowruproc.actevalobj")));
        // The object map is keyed by the grouped object ids, so each object is loaded once however
        // many of its tasks were selected.
        Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(new ArrayList<>(taskByObjMap.keySet()));


        StringBuilder message = new StringBuilder();
        for (Map.Entry<Long, List<DynamicObject>> set : taskByObjMap.entrySet()) {
            DynamicObject objDy = objMap.get(set.getKey());
            // 校验评估对象是否仍处于评估节点且节点状态为评估中
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id"))
                    && AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (!inEval) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("评估对象-%1$s（%2$s）：已不在评估中，不可调整评估人。",
                        "EvalPersonList_16", "opmc-epa-formplugin",
                        objDy.getString("person.name"), objDy.getString("person.number")));
            }

            // Two tasks of the same object under the same role would be moved to one evaluator,
            // which the message below forbids, so any group larger than one is reported.
            Map<Long, List<DynamicObject>> roleMap = set.getValue().stream().collect(Collectors.groupingBy(dy -> dy.getLong("flowrurole.id")));
            // 同一评估对象同一角色下勾选了多条数据时给出提示
            for (Map.Entry<Long, List<DynamicObject>> roleSet : roleMap.entrySet()) {
                List<DynamicObject> value = roleSet.getValue();
                if (value.size() > 1) {
                    DynamicObject roleDy = value.get(0);
                    if (StringUtils.isNotBlank(message)) {
                        message.append("\n");
                    }
                    message.append(ResManager.loadKDString("评估对象-%1$s（%2$s）：在角色-“%3$s”下勾选了多条数据，不可将同一评估对象同一角色的多个评估人调整为同一评估人。",
                            "EvalPersonList_3", "opmc-epa-formplugin",
                            objDy.getString("person.name"), objDy.getString("person.number"),
                            roleDy.getString("flowrurole.flowdefrole.rolename")));
                }
            }
        }
        if (StringUtils.isNotBlank(message)) {
            String title = ResManager.loadKDString("所选数据不可调整评估人，请重新选择",
                    "EvalPersonList_18", "opmc-epa-formplugin");
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    /**
     * Pins the row number, avatar and performance-file columns in place; columns not present in
     * this list are skipped.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        List<String> fixedColumnList = Arrays.asList("fseq", "epa_actevalobj.person.headsculpture",
                "epa_actevalobj.perffile.name", "epa_actevalobj.perffile.billno");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }
}
