/*
 * Drives the list of interview activities. It fills per-activity object count columns, checks
 * permission and state before the start, delete and end operations, and opens the
 * execution-process page from the name link. Counts are fetched once per page in beforePackageData
 * into INTER_OBJ_STATUS_MAP and read cell by cell in packageData. Ending takes two passes through
 * beforeDoOperation: the first validates and asks for confirmation, then the confirm callback sets
 * a page-cache flag and invokes the operation again, and afterDoOperation ends the activity while
 * the flag is set. Starting either opens a startup dialog or updates the status directly, and may
 * dispatch a background task whose result arrives in closedCallBack.
 */
package kd.opmc.epa.formplugin.web.intactivity;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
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
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.mutex.DataMutex;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.intactivity.enums.InterviewActivityStatus;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.task.StartIntActivityTask;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.IntActivityUtils;

/**
 * 面谈活动列表
 *
 */
public class IntActivityConfList extends HRDataBaseList {

    /**
     * One application-service instance is held statically and used for every query and status
     * update in this list, so all list instances share it.
     */
    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION =
            InterviewActivityConfApplication.getInstance();
    /**
     * Operation key handled twice: beforeDoOperation validates it and afterDoOperation runs the
     * follow-up, which is the startup dialog or a quick start.
     */
    private static final String START_UP_ACTIVITY = "startupactivity";
    /**
     * Serves both as the operation key and as the confirm callback id. The same string routes the
     * operation in beforeDoOperation and afterDoOperation, and the user's answer in
     * confirmCallBack.
     */
    private static final String END_ACTIVITY = "endactivity";
    //全部对象
    private static final String ALL = "all";
    //参与面谈人员（未开始）
    private static final String JOINED = "joined";
    //面谈中（待反馈）
    private static final String HAVE_IN_HAND = "haveinhand";
    //已完成面谈
    private static final String COMPLETED = "completed";
    /**
     * Delete operation key. Delete is refused when an affected activity already has interview
     * objects.
     */
    private static final String DELETE = "delete";
    /**
     * Page-cache key that marks the second, confirmed pass of the end operation. While it is
     * empty, the end request only validates and asks first.
     */
    private static final String END_ACTIVITY_EXECUTE = "end_activity_execute";
    /**
     * Counts keyed first by activity id, then by count name ("all", "not_started", "have_in_hand",
     * "completed"). The map is replaced on each page load and read by packageData for the count
     * columns.
     */
    private Map<Long, Map<String, Integer>> INTER_OBJ_STATUS_MAP = new HashMap<>();

    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        // Only activities not in the TO_BE status are queried. Rows still waiting to start get no
        // entry, so packageData leaves their count cells unformatted.
        List<Long> longList = pageData.stream()
                .filter(dyc -> !InterActStatusEnum.TO_BE.getCode().equals(dyc.getString("activitystatus")))
                .map(dyc -> dyc.getLong("id"))
                .collect(Collectors.toList());

        // One batched query per page rather than one per row. The result overwrites the previous
        // page's map.
        INTER_OBJ_STATUS_MAP = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryCountByInteractId(longList);
    }

    @Override
    public void packageData(PackageDataEvent event) {
        Object source = event.getSource();
        // 面谈活动-对象数统计
        if (source instanceof TextColumnDesc && !ObjectUtils.isEmpty(INTER_OBJ_STATUS_MAP)) {
            TextColumnDesc columnDesc = (TextColumnDesc) source;
            Map<String, Integer> resultMap =
                    INTER_OBJ_STATUS_MAP.get(event.getRowData().getLong("id"));
            // Rows without an entry, such as not-yet-started activities, fall through and keep the
            // cell's default value.
            if (!ObjectUtils.isEmpty(resultMap)) {
                switch (columnDesc.getKey()) {
                    case ALL:
                        event.setFormatValue(resultMap.get(ALL));
                        break;
                    case JOINED:
                        // The "joined" column shows the map's "not_started" count, and the
                        // "haveinhand" column below reads "have_in_hand". Column keys and map keys
                        // differ for these two.
                        event.setFormatValue(resultMap.get("not_started"));
                        break;
                    case HAVE_IN_HAND:
                        event.setFormatValue(resultMap.get("have_in_hand"));
                        break;
                    case COMPLETED:
                        event.setFormatValue(resultMap.get(COMPLETED));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "name":
                // The default hyperlink action is always cancelled. The process page opens only if
                // no other user holds the edit lock and the process permission check passes.
                args.setCancel(true);
                if (checkMutex()){
                    return;
                }
                if(!InterViewObjUtils.checkInterViewProcessPermission(this.getView())){
                    return;
                }
                showProcessManagePage();
                break;
            default:
                break;
        }

    }


    private void showProcessManagePage() {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_interviewprocess");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("interact", (Long) this.getFocusRowPkId());
        // The page id joins this list's page id, its app id and the activity id. The same activity
        // from the same list therefore always yields the same page id, while different activities
        // get separate tabs.
        formShowParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId()
                + this.getFocusRowPkId());
        // The caption uses the name of the row currently selected in billlistap.
        String activityName = ((BillList) this.getControl("billlistap")).getCurrentSelectedRowInfo().getName();
        String caption = String.format(
                ResManager.loadKDString("执行过程管理-%s", "IntActivityConfList_0", "opmc-epa-formplugin", new Object[0]),
                activityName);
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Parent checks run first. Each case below then cancels the operation itself when its own
        // permission check fails.
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        switch (operateKey) {
            case START_UP_ACTIVITY:
                if(!InterViewObjUtils.checkInterViewStartPermission(this.getView())){
                    args.setCancel(true);
                    return;
                }
                // 启动面谈
                startUpActivity(args);
                break;
            case DELETE:
                if(!InterViewObjUtils.checkInterViewDelPermission(this.getView())){
                    args.setCancel(true);
                    return;
                }
                ListSelectedRowCollection col = getSelectedRows();
                if (col.size() == 0) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据", "IntActivityConfList_1", "opmc-epa-formplugin",
                                    new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // Loads the selected activities to read their status, and fetches object counts
                // for the same ids in a separate query.
                DynamicObject[] dynamicObjects =
                        INTERVIEW_ACTIVITY_CONF_APPLICATION.queryInterviewByPkValue(col.getPrimaryKeyValues());
                // Keys are turned into longs through toString, so any numeric key type parses the
                // same way.
                List<Long> longList = Arrays.stream(col.getPrimaryKeyValues())
                        .map(row -> Long.parseLong(row.toString()))
                        .collect(Collectors.toList());
                Map<Long, Map<String, Integer>> countByInteractId =
                        INTERVIEW_ACTIVITY_CONF_APPLICATION.queryCountByInteractId(longList);
                for (DynamicObject dynamicObject : dynamicObjects) {
                    String activityStatus = dynamicObject.getString("activitystatus");
                    // Activities in the JOINED status may be deleted whatever their counts. Any
                    // other activity blocks deletion once its "all" count is above zero: a count
                    // of 3 cancels, while a missing map or a count of 0 lets it through. Each
                    // blocking activity shows its own error.
                    if (!HRStringUtils.equals(activityStatus, InterviewActivityStatus.JOINED.getStatus())
                            && countByInteractId != null) {
                        Map<String,Integer> integerMap = countByInteractId.get(dynamicObject.getLong("id"));
                        if (integerMap != null && integerMap.get(ALL) != null && integerMap.get(ALL) > 0){
                            this.getView()
                                    .showErrorNotification(
                                            ResManager.loadKDString("当前面谈活动中已有参与人，不支持删除", "IntActivityConfList_2",
                                                    "opmc-epa-formplugin",
                                                    new Object[0]));
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case END_ACTIVITY:
                if(!InterViewObjUtils.checkInterViewEndPermission(this.getView())){
                    args.setCancel(true);
                    return;
                }
                // 结束面谈
                beforeEndActivity(args);
                break;
                default:
                    break;
        }
    }

    /**
     * Only validates here. The start follow-up runs in afterDoOperation once the operation
     * succeeds.
     */
    private void startUpActivity(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection col = this.getSelectedRows();
        // 校验选择数据是否符合要求
        boolean cont = isNotOnlyOneSelect(col);
        // A wrong selection cancels the operation too, so the tip is not shown again after it.
        if (cont){
            args.setCancel(true);
            return;
        }
        // Exactly one row is selected at this point, so the first key is the activity. The key is
        // cast to Long.
        DynamicObject interActivity = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryOne((Long) col.getPrimaryKeyValues()[0]);
        // A row deleted since the list loaded comes back empty and cancels with an error. A found
        // activity must have the TO_BE status code, or the start is cancelled.
        if (HRObjectUtils.isEmpty(interActivity)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("面谈活动已删除", "IntActivityConfList_3", "opmc-epa-formplugin",
                            new Object[0]));
            args.setCancel(true);
        } else if (!HRStringUtils.equals(interActivity.getString("activitystatus"),
                InterActStatusEnum.TO_BE.getCode())) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("只允许启动状态为“待执行”的数据", "IntActivityConfList_4", "opmc-epa-formplugin",
                            new Object[0]));
            args.setCancel(true);
        }
    }

    private void beforeEndActivity(BeforeDoOperationEventArgs args) {
        this.getSelectedRows();
        // On the first pass the flag is absent: the checks run, may open a confirm box, and the
        // operation is always cancelled. When confirmCallBack invokes the operation again with the
        // flag set, nothing is cancelled here and the operation goes on to afterDoOperation.
        if (HRStringUtils.isEmpty(this.getPageCache().get(END_ACTIVITY_EXECUTE))) {
            endActivityCheck();
            args.setCancel(true);
        }
    }

    /**
     * Shows at most one message. A status other than "20" gives a tip and pending interviews give
     * an error. Otherwise a confirm box opens, and both confirm texts answer to END_ACTIVITY in
     * confirmCallBack.
     */
    private void endActivityCheck() {
        ListSelectedRowCollection col = getSelectedRows();
        if (isNotOnlyOneSelect(col)) {
            return;
        }
        DynamicObject assessActivity =
                INTERVIEW_ACTIVITY_CONF_APPLICATION.queryOne((Long) col.getPrimaryKeyValues()[0]);
        // If the activity no longer exists, no message is shown and the request ends silently.
        if (!HRObjectUtils.isEmpty(assessActivity)) {
            if (!HRStringUtils.equals(assessActivity.getString("activitystatus"),
                    "20")) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("只允许结束状态为“执行中”的面谈活动", "IntActivityConfList_5",
                                "opmc-epa-formplugin",
                                new Object[0]));
                refreshActivityList();
                // 校验是否存在未完成的面谈
            } else if (INTERVIEW_ACTIVITY_CONF_APPLICATION.checkEndIntStatus((Long) col.getPrimaryKeyValues()[0])) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("当前活动中还有未完成的面谈任务，暂不支持结束面谈，请稍后重试。",
                                "IntActivityConfList_6", "opmc-epa-formplugin",
                                new Object[0]));
                refreshActivityList();
            } else if (!INTERVIEW_ACTIVITY_CONF_APPLICATION.isExistsIntObj((Long) col.getPrimaryKeyValues()[0])) {
                this.getView().showConfirm(ResManager.loadKDString("面谈活动中无参与面谈的评估对象，是否继续结束？", "IntActivityConfList_7",
                        "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(END_ACTIVITY, this));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("面谈活动将结束，继续结束吗？", "IntActivityConfList_8",
                        "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(END_ACTIVITY, this));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The selection is read before the switch because endActivity needs the activity key.
        ListSelectedRowCollection col = this.getSelectedRows();
        // A null operation result counts as failure, so neither follow-up runs.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        if (isSuccess) {
            switch (operateKey) {
                case START_UP_ACTIVITY:
                    // 启动后的弹窗
                    showStartUpConfirmBox();
                    break;
                case END_ACTIVITY:
                    // 点击确定结束面谈
                    endActivity(col, isSuccess);
                    break;
                default:
                    break;
            }
        }

    }

    private void endActivity(ListSelectedRowCollection col, boolean isSuccess) {
        // The activity is ended only during the confirmed pass. Without the flag, this guard keeps
        // a direct run of the operation from ending it.
        if (isSuccess && HRStringUtils.isNotEmpty(this.getPageCache().get(END_ACTIVITY_EXECUTE))) {
            INTERVIEW_ACTIVITY_CONF_APPLICATION.endActivity((Long) col.getPrimaryKeyValues()[0]);
            this.getView().showSuccessNotification(ResManager.loadKDString("结束成功", "IntActivityConfList_9",
                    "opmc-epa-formplugin", new Object[0]));
            refreshActivityList();
            // Clears the flag so the next end request starts again with validation.
            // confirmCallBack also removes it once invokeOperation returns.
            this.getPageCache().remove(END_ACTIVITY_EXECUTE);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = (MessageBoxResult) messageBoxClosedEvent.getResult();
        // Only a Yes answer continues. Cancel leaves the activity running and the flag unset.
        if (MessageBoxResult.Yes.equals(resultValue)) {
            switch (actionId) {
                case END_ACTIVITY:
                    // The flag must be set before invokeOperation so that the re-entered
                    // beforeDoOperation lets the operation pass instead of asking again.
                    this.getPageCache().put(END_ACTIVITY_EXECUTE, Boolean.TRUE.toString());
                    this.getView().invokeOperation(END_ACTIVITY);
                    this.getPageCache().remove(END_ACTIVITY_EXECUTE);
                    // Pushes the queued view updates, such as notifications and the refresh, to
                    // the client.
                    this.getView().sendFormAction(this.getView());
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnDataObj = closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "int_activity_startup":
                // A dialog closed without returning data leaves the activity untouched.
                if (returnDataObj == null) {
                    return;
                }
                // Return data is read as a map holding the activity id under "int_activity_id" and
                // a "data" string. The status is updated before deciding what else to do.
                Map<String, Object> result = (Map<String, Object>) returnDataObj;
                Long intActivityId = (Long) result.get("int_activity_id");
                INTERVIEW_ACTIVITY_CONF_APPLICATION.updateIntActivityStatus(intActivityId);
                // When "data" equals "1", objects are added by a background task and the message
                // comes later through the auto_add_evaluation_objects callback. Any other value
                // finishes the start here.
                if (HRStringUtils.equals((String) result.get("data"), "1")) {
                    // 启动并添加面谈对象，异步执行
                    startUpAddEvaluationObjects(intActivityId);
                } else {
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("启动成功。", "IntActivityConfList_11", "opmc-epa-formplugin",
                                    new Object[0]));
                    refreshActivityList();
                }
                break;
            case "auto_add_evaluation_objects":
                // Handles the background task's result by counting the objects of the first
                // selected activity: 12 objects gives 添加面谈对象成功12条.
                ListSelectedRowCollection col = getSelectedRows();
                List<Long> longList = col.stream().map(selectedRow -> (Long) selectedRow.getPrimaryKeyValue())
                        .collect(Collectors.toList());
                // -1 marks an empty selection. In that case the message shows 0 and adds the text
                // from this list's "errorMessage" custom parameter.
                int count = -1;
                if (longList.size() > 0) {
                    count = INTERVIEW_ACTIVITY_CONF_APPLICATION.countIntActObjByIntActivityIds(longList.get(0));
                }
                String title = null;
                if (count > -1) {
                    title = ResManager.loadKDString("添加面谈对象成功{0}条", "IntActivityConfList_10",
                            "opmc-epa-formplugin",
                            new Object[] {count});
                    this.getView().showSuccessNotification(title);
                } else {
                    title = ResManager.loadKDString("添加面谈对象成功{0}条", "IntActivityConfList_10",
                            "opmc-epa-formplugin",
                            new Object[] {0});
                    this.getView().showMessage(title,
                            (String) this.getView().getFormShowParameter().getCustomParam("errorMessage"),
                            MessageTypes.Default);
                }
                refreshActivityList();
                break;
            default:
                break;
        }
    }

    private void refreshActivityList() {
        // Runs the list's refresh operation, then pushes the resulting view actions to the client.
        this.getView().invokeOperation("refresh");
        this.getView().sendFormAction(this.getView());
    }

    // startUpActivity执行后弹出此弹窗
    private void showStartUpConfirmBox() {
        // Reads the selection again after the operation. With anything other than one row, a tip
        // shows and no start follow-up runs.
        ListSelectedRowCollection col = this.getSelectedRows();
        // 校验选择数据是否符合要求
        boolean cont = isNotOnlyOneSelect(col);
        if (cont){
            return;
        }
        Long intActId = (Long) col.getPrimaryKeyValues()[0];
        // 查询面谈活动
        DynamicObject intAct = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryOne(intActId);
        // 从外部传递的标识参数
        boolean isDialog = IntActivityUtils.isNeedDialogFromOut();
        // 是否参与面评
        boolean isAct = intAct.getBoolean("isevaluteavtivity");
        // With the dialog flag set the dialog opens whether or not the activity takes part in
        // evaluation, as on the bill (InterviewAcitivityEdit).
        if (isDialog) {
            // 显示弹出窗口
            FormShowParameter showParameter = new FormShowParameter();
            // The startup dialog receives the activity id, and its return data is handled under
            // int_activity_startup in closedCallBack.
            showParameter.setFormId("epa_intactivitystartup");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // 带入要启动的活动
            showParameter.setCustomParam("int_activity_id", intActId);
            showParameter.setCloseCallBack(new CloseCallBack(this,"int_activity_startup"));
            this.getView().showForm(showParameter);
        } else if (!isDialog && isAct) {// 不需要弹窗，纯快速启动，启动并选新增评估对象
            // 启动并选对象
            startUpAndAddIntObj();
        } else if (!isDialog && !isAct) {// 不需要弹窗，不参与面评，纯快速启动，启动
            // 只是启动
            onlyStartUp();
        }
    }

    // 面评配置禁用，纯快速启动，启动
    private void onlyStartUp() {
        // Marks the activity as started and reports success without adding any interview objects.
        ListSelectedRowCollection col = getSelectedRows();
        Long intActivityId = (Long) col.getPrimaryKeyValues()[0];
        INTERVIEW_ACTIVITY_CONF_APPLICATION.updateIntActivityStatus(intActivityId);
        this.getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "IntActivityConfList_11",
                "opmc-epa-formplugin", new Object[0]));
        refreshActivityList();
    }

    // 面评配置启用，纯快速启动，启动+新增评估对象
    private void startUpAndAddIntObj() {
        ListSelectedRowCollection col = getSelectedRows();
        Long intActivityId = (Long) col.getPrimaryKeyValues()[0];
        // The status is updated first, then object creation runs asynchronously. The user is
        // notified through the auto_add_evaluation_objects callback.
        INTERVIEW_ACTIVITY_CONF_APPLICATION.updateIntActivityStatus(intActivityId);
        startUpAddEvaluationObjects(intActivityId);
    }

    // 启动后通过后台任务添加面谈对象
    private void startUpAddEvaluationObjects(Long activityId) {
        Map<String, Object> params = new HashMap<>(16);
        params.put("int_activity_id", activityId);
        // 异步任务，根据面谈活动配置ID增加面谈对象
        ActivityDispatchUtils.dispatch(this, params, StartIntActivityTask.class.getName(),
                ResManager.loadKDString("启动活动", "IntActivityConfList_12", "opmc-epa-formplugin", new Object[0]),
                true, "auto_add_evaluation_objects");
    }

    /**
     * Returns true, after showing a tip, when the selection is empty or holds more than one row.
     * Callers stop on true, so each action here works on exactly one activity.
     */
    private boolean isNotOnlyOneSelect(ListSelectedRowCollection col) {
        if (col.size() == 0) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("请选择要执行的数据", "IntActivityConfList_1",
                                    "opmc-epa-formplugin",
                                    new Object[0]));
            return true;
        }
        if (col.size() > 1) {
            this.getView()
                    .showTipNotification(
                            ResManager.loadKDString("只允许执行1条数据", "IntActivityConfList_13",
                                    "opmc-epa-formplugin",
                                    new Object[0]));
            return true;
        }
        return false;
    }


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the number and name columns as fixed list columns. A column missing from the list
        // is skipped.
        List<String> fixedColumnList = Arrays.asList("number", "name");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }


    /**
     * 执行过程管理与PC端互斥编辑，记录被其他用户锁定时提示
     */
    private boolean checkMutex() {
        DataMutex dataMutex = DataMutex.create();
        // The lock id is the focused activity's key as text, looked up under the process_netctrl
        // lock of epa_interviewprocess.
        String lockId = getFocusRowPkId() + "";
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "process_netctrl", "epa_interviewprocess");
        long currUserId = RequestContext.get().getCurrUserId();
        // A lock held by the current user does not block; only another user's lock does.
        if (lockInfo != null && lockInfo.size() > 0
                && !HRStringUtils.equals(String.valueOf(currUserId), lockInfo.get("userid"))) {
            // 查询加锁用户的名称
            MainEntityType dt = EntityMetadataCache.getDataEntityType("bos_user");
            long userId = Long.parseLong(lockInfo.get("userid"));
            // The locking user's name comes from cached bos_user data. If the user is not found,
            // the message shows an empty name.
            Map<Object, DynamicObject> cacheUserObjs = BusinessDataReader.loadFromCache(new Object[] {userId}, dt);
            DynamicObject userObj = cacheUserObjs.get(userId);
            String personName = "";
            if (userObj != null) {
                personName = userObj.getString("name");
            }
            String errMsg = ResManager.loadKDString("{0}正在PC端编辑该记录，请稍后再试或联系系统管理员。",
                    "IntActivityConfList_14", "opmc-epa-formplugin", new Object[] {personName});
            this.getView().showErrorNotification(errMsg);
            return true;
        }
        return false;
    }

}
