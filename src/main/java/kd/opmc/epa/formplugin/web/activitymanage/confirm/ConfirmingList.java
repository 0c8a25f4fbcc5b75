/*
 * Serves the list of evaluation objects awaiting result confirmation for one activity and node
 * index, and handles its urge, update-result, reconfirm, end-confirm and flow-chart operations.
 * setFilter limits rows to the activity and node index passed in as custom parameters.
 * beforePackageData loads activity records and approver names for the current page into instance
 * maps, and packageData reads those maps for each cell it formats. Urge and update-result take two
 * passes through beforeDoOperation. The first pass cancels the operation and opens a confirm box
 * or a modal form. Its callback then sets a page-cache flag and invokes the same operation again,
 * and the second pass finds the flag, does the work and removes the flag.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.util.TypeUtils;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.api.BizProcessStatus;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.utils.DateUtils;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * @Description 我待确认-待确认列表插件
 */

public class ConfirmingList extends EvalObjBaseList {
    private static final Log log = LogFactory.getLog(ConfirmingList.class);
    /**
     * Each of these four keys is an operation key. CONFIRM_URGE and CONFIRM_UPDATERESULT are also
     * used as callback ids and as page-cache flag keys, so the flag's value matches its key.
     */
    private static final String CONFIRM_URGE = "confirm_urge";
    private static final String CONFIRM_UPDATERESULT = "confirm_updateresult";
    private static final String CONFIRM_RECONFIRM = "confirm_reconfirm";
    private static final String CONFIRM_ENDCONFIRM = "confirm_endconfirm";
    /**
     * Form ids of the modal forms opened by showConfirmUpdateResultPage and showEndConfirmPage.
     */
    private static final String EPA_CONFIRMUPTRESTPL = "epa_confirmuptrestpl";
    private static final String EPA_CONFIRMENDSINGLETPL = "epa_confirmendsingletpl";
    private static final String EPA_CONFIRMENDMULTITPL = "epa_confirmendmultitpl";
    private static final String OPERATION = "operation";
    /**
     * Passed as the first argument of ListUtils.sendMessageWithUrl when urging persons whose
     * evaluation object has no running workflow execution.
     */
    private static final Long EPA_CONFIRM_URGE = 1802962625622061056L;
    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();
    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    /**
     * 考核对象id对应的活动记录
     */
    private Map<Long, List<DynamicObject>> activityRecordMap = new HashMap<>(16);
    /**
     * Maps an evaluation object id, as a string, to the comma-joined approver names shown in the
     * currenthandler column. beforePackageData fills it and setApproverFormatValue reads it;
     * entries are overwritten rather than cleared between pages.
     */
    private Map<String, String> approverMap = new HashMap<>(16);
    /**
     * Keyed by page id and holding the reason returned by the update-result form. It is kept
     * outside the JSON copy of the return map and is read in dealPartEvalBackResultData.
     */
    private Map<String, Object> reasonCache = new HashMap<>(16);

    /**
     * 初始化过滤条件面板
     *
     * @param args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Runs after the parent's setup, so ListUtils can adjust the filter fields the parent has
        // already prepared.
        ListUtils.filterContainerInit(this.getView(), args);
    }

    /**
     * 设置过滤条件
     *
     * @param filterEvent
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        List<QFilter> qFilters = filterEvent.getQFilters();
        // The shared filter list is changed in place, and the filters added here are combined with
        // the ones already in it.
        ListUtils.specialFilterHandle(this.getView(), qFilters, AssessScoreAbbrEnum.CFLOP.getCode());
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // The nodeindex parameter must be present, because casting a missing value to int throws a
        // NullPointerException.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        // Rows must be in progress and in one of the four statuses from confirming to terminated.
        // Confirmed rows leave this list.
        QFilter filter = new QFilter("activity", "=", activityId)
                .and("nodestatus", "in", new Object[]{AssessNodeStatusEnum.CONFIRMING.getStatus(), AssessNodeStatusEnum.TO_BE_APPEAL.getStatus(), AssessNodeStatusEnum.APPEALING.getStatus(), AssessNodeStatusEnum.TERMINATE.getStatus()}).and("assessstaus", "=", AssessStausEnum.HAVE_IN_HAND.getStatus())
                .and("nodeindex", "=", nodeIndex);
        qFilters.add(filter);
        // Most recently modified rows come first, and ties are ordered by performance-file bill
        // number.
        filterEvent.setOrderBy("modifytime desc,perffile.billno  asc");
    }

    /**
     * 数据打包前提取当前页数据，根据不同类型分别进行数据提取
     *
     * @param dataEvent
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // Evaluation object ids serve as workflow business keys, so the same id list is used to
        // look up both records and approvers.
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        activityRecordMap = EVALUATION_OBJECT_APPLICATION_SERVICE.queryActRecordByActObjIds(actObjIds);
        String[] businessKeys = actObjIds.stream().map(String::valueOf).collect(Collectors.toList()).toArray(new String[0]);
        //根据业务主键查询审批人id
        Map<String, List<Long>> businessKeyUserIdsMap = WorkflowServiceHelper.getApproversMapByBusinessKeys(businessKeys);
        // Only the first status in each list is checked. When it is "2", that key's approvers are
        // dropped, and the key may then be filled with the person below.
        Map<String, List<BizProcessStatus>> bizProcessStatusMap = WorkflowServiceHelper.getBizProcessStatus(businessKeys);
        //流程状态为2时移除对应审批人数据
        bizProcessStatusMap.forEach((key, value) -> {
            if (CollectionUtils.isNotEmpty(value)) {
                BizProcessStatus bizProcessStatus = value.get(0);
                if ("2".equals(bizProcessStatus.getProcessStatus())) {
                    businessKeyUserIdsMap.remove(key);
                }
            }
        });
        // For rows still confirming that have no approver entry and no running process, the person
        // being evaluated is treated as the current handler. For example, row 100 for person 9
        // with no workflow maps 100 to 9.
        Map<Long, Long> businessKeyPersonIdMap = pageData.stream()
                .filter(actObj -> AssessNodeStatusEnum.CONFIRMING.getStatus().equals(actObj.getString("nodestatus")))
                .filter(actObj -> !businessKeyUserIdsMap.containsKey(String.valueOf(actObj.getLong("id")))).filter(actObj -> !WorkflowServiceHelper.inProcess(String.valueOf(actObj.getLong("id"))))
                .collect(Collectors.toMap(actObj -> actObj.getLong("id"), actObj -> actObj.getLong("person.id")));
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(new ArrayList<>(businessKeyPersonIdMap.values()));
        businessKeyPersonIdMap.forEach(
                (businessKey, personId) -> {
                    // Replaces any list for the key with a single-element list holding the
                    // person's user id. That id may be absent from the lookup.
                    List list = businessKeyUserIdsMap.put(businessKey.toString(), Collections.singletonList(personIdUserIdMap.get(personId)));
                }
        );

        // All user ids across keys are gathered so that names are fetched in one call.
        List<Long> userIds = new ArrayList<>(10);
        for (List<Long> userIdList : businessKeyUserIdsMap.values()) {
            userIds.addAll(userIdList);
        }
        Map<Long, String> userInfoMap = ListUtils.getUserIdNameNumberMapByID(userIds);
        for (Map.Entry<String, List<Long>> entry : businessKeyUserIdsMap.entrySet()) {
            String businessKey = entry.getKey();
            List<Long> userIdList = entry.getValue();
            String approverStr = "";
            StringBuilder approver = new StringBuilder();
            for (int i = 0; i < userIdList.size(); i++) {
                Long userId = userIdList.get(i);
                String userNameUserNumber = userInfoMap.get(userId);
                // Users with no name entry are skipped, so a key can end up with an empty string.
                if (HRStringUtils.isNotEmpty(userNameUserNumber)) {
                    approver.append(userNameUserNumber).append("，");
                }
            }
            // The trailing full-width comma is removed. For example, names A and B build "A，B，"
            // and give "A，B"; if no name was found the builder is empty and stays "".
            if (approver.indexOf("，") != -1) {
                approverStr = approver.substring(0, approver.length() - 1);
            } else {
                approverStr = approver.toString();
            }
            approverMap.put(businessKey, approverStr);
        }

    }

    /**
     * 数据打包结构设置数据
     *
     * @param evt
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) source;
        // Only these four columns get custom text; all other columns keep the value the framework
        // already formatted.
        switch (columnDesc.getKey()) {
            case "assessstarttime":
                setActRecordFormatValue(evt);
                break;
            case "currenthandler":
                setApproverFormatValue(evt);
                break;
            case "nodestatus":
                setNodeStatusFormatValue(evt);
                break;
            case OPERATION:
                setOperationFormatValue(evt);
                break;
            default:
        }
    }

    /**
     * 封装查询条件
     *
     * @param args
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Passes the score and level field codes and the level id field so that ListUtils can
        // adapt the data provider to how grades are shown.
        ListUtils.listGradeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.CFSOP.getCode(), AssessScoreAbbrEnum.CFLOP.getCode(), "cfloplevel.id");
    }

    /**
     * 不同计量方式字段处理评分-精度得分
     *
     * @param args
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Sets the decimal display of the score column (CFSOP) before the columns are created,
        // then lets ListUtils adjust them for the cycle type.
        ListUtils.decimalDisplayeFormatHandle(args, this.getView(), AssessScoreAbbrEnum.CFSOP.getCode());
        ListUtils.cycleTypeHandle(args, this.getView());
    }

    /**
     * 设置开始确认时间值
     *
     * @param dataEvent
     */
    private void setActRecordFormatValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        // Uses activityRecordMap as filled by beforePackageData for the current page. A row
        // without records leaves the cell unformatted.
        List<DynamicObject> actRecords = activityRecordMap.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)) {
            return;
        } else {
            // Among records for the confirming node with confirming status, the one with the
            // latest createtime is taken. For example, records created at 09:00 and 10:30 give
            // 10:30 as the confirmation start time.
            DynamicObject recordDyn = actRecords.stream().filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.CONFIRMING.getNodeId())
                    .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.CONFIRMING.getStatus()))
                    .max(Comparator.comparing(obj -> obj.getDate("createtime"))).orElse(null);
            if (recordDyn != null) {
                dataEvent.setFormatValue(DateUtils.formatTimeUser(recordDyn.getDate("createtime")));
            }
        }
    }

    /**
     * 设置当前处理人值
     *
     * @param dataEvent
     */
    private void setApproverFormatValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        String businessKey = String.valueOf(actEvalObj.getLong("id"));
        String approver = approverMap.get(businessKey);
        // Only confirming rows show a handler. Other statuses such as terminated leave the cell
        // unformatted even when approverMap has an entry.
        if (AssessNodeStatusEnum.CONFIRMING.getStatus().equals(actEvalObj.getString("nodestatus"))) {
            dataEvent.setFormatValue(approver);
        }
    }

    /**
     * 设置考核结果状态值
     *
     * @param dataEvent
     */
    private void setNodeStatusFormatValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        // The status text is looked up against the confirming node id combined with the row's own
        // status.
        AssessNodeStatusEnum assessNodeStatusEnum = AssessNodeStatusEnum.getEnumByIdAndStatus(AssessNodeStatusEnum.CONFIRMING.getNodeId(), actEvalObj.getString("nodestatus"));
        dataEvent.setFormatValue(assessNodeStatusEnum.getText());
    }

    /**
     * 设置操作列值
     *
     * @param dataEvent
     */
    private void setOperationFormatValue(PackageDataEvent dataEvent) {
        // Every row gets the same link text, and clicking it is handled through
        // billListHyperLinkClick.
        dataEvent.setFormatValue(ResManager.loadKDString("查看确认记录", "ConfirmingList_0", "opmc-epa-formplugin"));
    }

    /**
     * 通过对选中行的状态判断是否可以执行操作
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check runs before any operation-specific logic. A non-empty message
        // cancels whatever operation was requested.
        String resultMsg = ListUtils.permCheck();
        if (!HRStringUtils.isEmpty(resultMsg)) {
            this.getView().showErrorNotification(resultMsg);
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "viewflowchart":
                viewFlowChartHandle(args);
                break;
            case CONFIRM_URGE:
                // With no flag set, this is the user's first click: a confirm box is shown and the
                // operation is cancelled. confirmCallBack then sets the flag and invokes the
                // operation again, which reaches confirmUrge.
                String flag = this.getPageCache().get(CONFIRM_URGE);
                if (HRStringUtils.equals(CONFIRM_URGE, flag)) {
                    confirmUrge();
                    // The flag is removed after urging, so the next click starts with the confirm
                    // box again.
                    getPageCache().remove(CONFIRM_URGE);
                } else {
                    handleUrgingTpl();
                    args.setCancel(true);
                }
                break;
            case CONFIRM_UPDATERESULT:
                String updateFlag = this.getPageCache().get(CONFIRM_UPDATERESULT);
                if (HRStringUtils.equals(CONFIRM_UPDATERESULT, updateFlag)) {
                    // The return map was stored as JSON by closedCallBack, so numbers come back as
                    // JSON types rather than the form's original objects.
                    String returnMapStr = this.getPageCache().get("returnMap");
                    Map<String, Object> returnMap = JSON.parseObject(returnMapStr, HashMap.class);
                    confirmUpdateResultBack(returnMap, args);
                    // Both cache entries are removed so that a later click opens the form again
                    // instead of reusing old results.
                    getPageCache().remove(CONFIRM_UPDATERESULT);
                    getPageCache().remove("returnMap");
                } else {
                    showConfirmUpdateResultPage();
                    args.setCancel(true);
                }
                break;
            case CONFIRM_RECONFIRM:
                reconfirmHandler();
                break;
            case CONFIRM_ENDCONFIRM:
                showEndConfirmPage();
                break;
            default:

        }
    }

    /**
     * 查看流程图处理
     *
     * @param args
     */
    private void viewFlowChartHandle(BeforeDoOperationEventArgs args) {
        // The flow chart is only available for a single row, and selecting several cancels the
        // operation.
        if (getSelectedRows().size() > 1) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("仅可查看单条数据流程图。", "ConfirmingList_1", "opmc-epa-formplugin"));
            return;
        }
        DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(getSelectedRows());
        DynamicObject evalObj = evalObjs[0];
        // Only confirming rows without a running process are blocked. Rows in other statuses pass
        // to the framework's default handling.
        if (AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus")) && !WorkflowServiceHelper.inProcess(String.valueOf(evalObj.getLong("id")))) {
            args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("单据不在流程中，无法查看流程图。", "ConfirmingList_2", "opmc-epa-formplugin"));
        }
    }

    /**
     * 执行操作后对返回结果进行处理
     *
     * @param evt
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        switch (operateKey) {
            case "refresh":
                //刷新待确认待办个数
                ActManageUtils.refreshConfirmCount(this.getView());
                break;
            default:
        }
    }

    /**
     * 发起催办弹窗提示
     */
    private void handleUrgingTpl() {
        int size = this.getSelectedRows().size();
        // With no rows selected, no dialog appears and the operation, already cancelled by the
        // caller, does nothing. With 3 rows selected the message reports 3 persons.
        if (size > 0) {
            String msg = MessageFormat.format(ResManager.loadKDString("已选择{0}人，发起催办后，对应人员将收到通知。", "ConfirmingList_3", "opmc-epa-formplugin"), size);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRM_URGE, this));
        }
    }

    /**
     * 催办弹窗确认回调处理
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes ends here, so the flag is never set and urging does not run.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (HRStringUtils.equals(CONFIRM_URGE, callBackId)) {
            // The flag must be stored before invokeOperation, because the re-entered
            // beforeDoOperation reads it to choose the urging branch.
            this.getPageCache().put(CONFIRM_URGE, CONFIRM_URGE);
            this.getView().invokeOperation(CONFIRM_URGE);
        }
    }

    /**
     * 结果确认催办
     */
    private void confirmUrge() {
        DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(getSelectedRows());
        Map<Long, String> validateMap = new HashMap<>(16);
        // Rows are processed in batches of 50. The second callback marks every row of a batch that
        // throws as an unknown error, while other batches go on.
        ListUtils.splitBatchHandle(Arrays.asList(evalObjs), 50, subList -> {
            Map<Long, DynamicObject> evalObjMap = new HashMap<>(16);
            Set<Long> bussinessKeys = new HashSet<>(16);
            for (DynamicObject evalObj : subList) {
                long evaObjId = evalObj.getLong("id");
                // Confirmed rows and rows not in confirming status only collect a message. Only
                // confirming rows become business keys that are urged.
                if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
                    validateMap.put(evaObjId, ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4", "opmc-epa-formplugin"));
                } else if (!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.get("nodestatus"))) {
                    validateMap.put(evaObjId, ResManager.loadKDString("仅支持对状态为“确认中”的绩效结果进行催办。", "ConfirmingList_5", "opmc-epa-formplugin"));
                } else {
                    bussinessKeys.add(evaObjId);
                }
                // Every row is mapped, including rejected ones, but only business-key rows are
                // looked up later.
                evalObjMap.put(evaObjId, evalObj);
            }
            if (!ObjectUtils.isEmpty(bussinessKeys)) {
                // Running workflow executions are read straight from the workflow database for the
                // batch's business keys.
                DataSet wfExecutionSet = HRDBUtil.queryDataSet("ConfirmingList", DBRoute.workflow, generateWFLSQL(bussinessKeys), null);
                Set<Long> processInstanceIdSet = new HashSet<>(16);
                Map<Long, Long> insIdEvaIdMap = new HashMap<>(16);
                while (wfExecutionSet.hasNext()) {
                    Row row = wfExecutionSet.next();
                    // Several execution rows of the same instance collapse into one id, so each
                    // instance is reminded once.
                    processInstanceIdSet.add(row.getLong("FPROCINSTID"));
                    if (bussinessKeys.contains(row.getLong("FBUSINESSKEY"))) {
                        // Keys that have an execution are removed. What remains in bussinessKeys
                        // are confirming rows with no running workflow, and those get a direct
                        // message below.
                        bussinessKeys.remove(row.getLong("FBUSINESSKEY"));
                    }
                    insIdEvaIdMap.put(row.getLong("FPROCINSTID"), row.getLong("FBUSINESSKEY"));
                }
                List<Long> processInstanceIdList = new ArrayList<>(processInstanceIdSet);
                if (!ObjectUtils.isEmpty(processInstanceIdList)) {
                    for (Long processInstanceId : processInstanceIdList) {
                        Long evaObjId = insIdEvaIdMap.get(processInstanceId);
                        DynamicObject evalObjDyn = evalObjMap.get(evaObjId);
                        String reminderMsgStr = ResManager.loadKDString("{0}中{1}（工号：{2}）的结果请尽快处理。", "ConfirmingList_6", "opmc-epa-formplugin");
                        String activityName = evalObjDyn.getDynamicObject("activity").getLocaleString("name").getLocaleValue();
                        String personName = evalObjDyn.getLocaleString("perffile.name").getLocaleValue();
                        String personNumber = evalObjDyn.getString("perffile.billno");
                        String reminderMsg = MessageFormat.format(reminderMsgStr, activityName, personName, personNumber);
                        // A workflow task reminder is sent for each process instance, with text
                        // naming the activity, the person and the person's bill number.
                        Map<String, Object> result = WorkflowServiceHelper.taskReminders(processInstanceId, new LocaleString(reminderMsg));
                        String showMsg = (String) result.get("showMsg");
                        String successMsg = ResManager.loadKDString("成功", "ConfirmingList_7", "opmc-epa-formplugin");
                        // A reply whose showMsg lacks the localized success word is stored as that
                        // row's failure message, while a null showMsg counts as success.
                        if (showMsg != null && !showMsg.contains(successMsg)) {
                            validateMap.put(evaObjId, showMsg);
                        }
                    }
                }
            }
            //发送消息
            if (!ObjectUtils.isEmpty(bussinessKeys)) {
                List<Long> personIds = new ArrayList<>(10);
                for (Long bussinessKey : bussinessKeys) {
                    DynamicObject evalObj = evalObjMap.get(bussinessKey);
                    long personId = evalObj.getLong("person.id");
                    personIds.add(personId);
                }
                Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(personIds);
                for (Long bussinessKey : bussinessKeys) {
                    DynamicObject evalObj = evalObjMap.get(bussinessKey);
                    long personId = evalObj.getLong("person.id");
                    // The user id comes from one batch lookup of all remaining persons and is sent
                    // as the single recipient.
                    Long userId = personIdUserIdMap.get(personId);
                    ListUtils.sendMessageWithUrl(EPA_CONFIRM_URGE, evalObj, Collections.singletonList(userId), ResManager.loadKDString("结果确认-催办", "ConfirmingList_8", "opmc-epa-formplugin"));
                }
            }
        }, subList -> {
            subList.stream().forEach(evalObj -> validateMap.put(evalObj.getLong("id"), ResManager.loadKDString("未知异常，请联系管理员。", "ConfirmingList_9", "opmc-epa-formplugin")));
        });

        // Reports the collected per-row messages, or the success text, for the whole selection.
        ListUtils.batchResponseHandle(this.getView(), validateMap, CONFIRM_URGE, ResManager.loadKDString("催办消息发送成功。", "ConfirmingList_10", "opmc-epa-formplugin"));

    }

    /**
     * 生成查询工作流运行实例的sql语句
     *
     * @param businessKeys
     * @return
     */
    private String generateWFLSQL(Set<Long> businessKeys) {
        // The ids are written into the SQL text as quoted literals, and no parameters are bound.
        StringBuilder businessKeysBuffer = new StringBuilder("SELECT FPROCINSTID,FBUSINESSKEY FROM T_WF_EXECUTION WHERE FBUSINESSKEY IN (");
        for (Long businessKey : businessKeys) {
            businessKeysBuffer.append("'").append(String.valueOf(businessKey)).append("'").append(",");
        }
        // Removes the trailing comma. This requires a non-empty set, which confirmUrge checks,
        // otherwise the opening parenthesis would be removed. For example, {5, 7} gives IN
        // ('5','7'), in whatever order the set iterates.
        businessKeysBuffer.deleteCharAt(businessKeysBuffer.length() - 1);
        businessKeysBuffer.append(")");
        return businessKeysBuffer.toString();
    }

    /**
     * 结果确认-修改结果弹窗显示
     */
    private void showConfirmUpdateResultPage() {
        int size = getSelectedRows().size();
        // Only one row can be edited at a time, and selecting more shows a tip without opening the
        // form.
        if (size > 1) {
            this.getView().showTipNotification(ResManager.loadKDString("不支持批量修改结果，请重新选择单条数据。", "ConfirmingList_11", "opmc-epa-formplugin"));
            return;
        }
        DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(getSelectedRows());
        DynamicObject evalObj = evalObjs[0];
        // A confirmed row gets the refresh hint, and any other status except disagreed is
        // rejected.
        if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4", "opmc-epa-formplugin"));
            return;
        }
        if (!AssessNodeStatusEnum.TO_BE_APPEAL.getStatus().equals(evalObj.get("nodestatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("仅支持修改状态为“不认同”绩效结果。", "ConfirmingList_12", "opmc-epa-formplugin"));
            return;
        }
        Long personId = evalObj.getLong("person.id");
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        // A disabled platform user blocks the edit unless ListUtils reports workflow mode.
        if (!ListUtils.queryUserIsEnable(userId) && !ListUtils.isWorkFlow()) {
            this.getView().showTipNotification(ResManager.loadKDString("员工已在平台禁用。", "ConfirmingList_13", "opmc-epa-formplugin"));
            return;
        }
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_CONFIRMUPTRESTPL);
        // The form opens modally with the current score, level, level id, score system id and
        // score source, and its close is routed to closedCallBack under CONFIRM_UPDATERESULT.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalobj", evalObj.getLong("id"));
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("sscore", evalObj.get("cfsop"));
        showParameter.setCustomParam("levelSeq", evalObj.get("cflop"));
        showParameter.setCloseCallBack(new CloseCallBack(this, CONFIRM_UPDATERESULT));
        showParameter.setCustomParam("cfloplevel.id", String.valueOf(evalObj.getLong("cfloplevel.id")));
        showParameter.setCustomParam("cfsopscoresystem.id", String.valueOf(evalObj.getLong("cfsopscoresystem.id")));
        showParameter.setCustomParam("cfsopsource", evalObj.getString("cfsopsource"));
        this.getView().showForm(showParameter);
    }

    /**
     * 界面关闭弹窗的回调事件
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, Object> returnMap = getReturnMap(returnData);
        // A form closed without a map, such as a cancel, returns an empty map, and nothing
        // happens.
        if (ObjectUtils.isEmpty(returnMap)) {
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), CONFIRM_UPDATERESULT)) {
            this.getPageCache().put(CONFIRM_UPDATERESULT, CONFIRM_UPDATERESULT);
            this.getPageCache().put("returnMap", JSON.toJSONString(returnMap));
            // The reason is stored under the page id before the operation is invoked again, so
            // dealPartEvalBackResultData can read it on the second pass.
            reasonCache.put(getView().getPageId(), returnMap.get("reason"));
            this.getView().invokeOperation(CONFIRM_UPDATERESULT);
        }
    }

    /**
     * 获取子窗口返回值
     *
     * @param returnData
     * @return Map
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return Collections.emptyMap();
        }
        // Any return value that is not a Map is treated like no return value.
        if (returnData instanceof Map) {
            return (Map<String, Object>) returnData;
        }
        return Collections.emptyMap();
    }

    /**
     * 确认结果修改结果弹窗回调
     *
     * @param returnMap
     * @param args
     */
    private void confirmUpdateResultBack(Map<String, Object> returnMap, BeforeDoOperationEventArgs args) {
        // The selected row is reloaded with scores on the second pass, and an empty selection ends
        // the handling quietly.
        DynamicObject[] evaluationObjects = ListUtils.getEvalObjsWithScore(getSelectedRows());
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        DynamicObject evalObj = evaluationObjects[0];
        Long personId = evalObj.getLong("person.id");
        Map<Long, Long> personIdUserIdMap = ListUtils.getBosUserIdsByPersonIds(Collections.singletonList(personId));
        Long userId = personIdUserIdMap.get(personId);
        boolean isWorkFlow = ListUtils.isWorkFlow();
        // The disabled-user check is repeated here, and this time it cancels the operation as
        // well.
        if (!ListUtils.queryUserIsEnable(userId) && !isWorkFlow) {
            this.getView().showErrorNotification(ResManager.loadKDString("员工已在平台禁用。", "ConfirmingList_13", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        try {
            //考核结果分数信息回填处理
            dealPartEvalBackResultData(evaluationObjects, returnMap);
            //对数据进行业务校验并启动流程
            OperationResult operationResult = ListUtils.doStartConfirm(evalObj, isWorkFlow, userId);
            // A failed start is turned into a KDBizException so that its message reaches the user
            // through the same handler as business errors.
            if (!operationResult.isSuccess()) {
                String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
                throw new KDBizException(operationResultErrorMes);
            }
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("启动确认成功。", "ConfirmingList_14", "opmc-epa-formplugin"));
        } catch (KDBizException e) {
            log.error(e);
            this.getView().showErrorNotification(e.getMessage());
            args.setCancel(true);
        } catch (Exception e) {
            log.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("启动确认失败", "ConfirmingList_15", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
    }

    /**
     * 考核结果分数信息回填处理
     *
     * @param evaluationObjects
     * @param returnMap
     */
    private void dealPartEvalBackResultData(DynamicObject[] evaluationObjects, Map<String, Object> returnMap) {
        // The map comes back from its JSON copy in the page cache, where a whole-number score is
        // read as an integer, so the score is converted to BigDecimal. The level must be a String.
        BigDecimal score = TypeUtils.castToBigDecimal(returnMap.get("score"));
        String level = (String) returnMap.get("level");
        // The reason was stored by closedCallBack for this page. It can be null if that step did
        // not run on this page.
        Object reason = reasonCache.get(getView().getPageId());
        DynamicObject evalObj = evaluationObjects[0];
        // Writes the returned score and level onto the object and sets its node status back to
        // confirming.
        ListUtils.updateEvalObj(evalObj, score, level, AssessNodeStatusEnum.CONFIRMING);
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        dyColl.add(evalObj);
        // A score record is saved for the confirming node before the evaluation object itself is
        // saved.
        OBJSET_SCORERECORD_ENTITY_SERVICE.saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.CONFIRMING.getNodeId());
        //更新考核对象
        ListUtils.saveEvaluationObject(new DynamicObject[]{evalObj});
    }

    /**
     * 设置超链接事件
     *
     * @param args
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        ListUtils.billListHyperLinkClick(args, this.getView());
    }

    /**
     * 再次发起确认操作
     */
    public void reconfirmHandler() {
        DynamicObject[] evaluationObjects = ListUtils.getEvalObjsWithScore(getSelectedRows());
        // The validator returns an empty string to pass a row and a message to reject it. The
        // updater runs only for rows that pass.
        Map<Long, String> validateMap = ListUtils.doStartConfirm(
                evaluationObjects,
                evalObj -> {
                    // Only rows on the result-confirmation node with disagreed status can be
                    // confirmed again.
                    if (evalObj.getLong("assessnode.id") != NodeTabMapEnum.RESULT_CONFIRM.getNodeId() || !HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TO_BE_APPEAL.getStatus())) {
                        return ResManager.loadKDString("仅支持状态为“不认同”的绩效结果，再次发起确认。", "ConfirmingList_16", "opmc-epa-formplugin");
                    }
                    return "";
                },
                evalObj -> {
                    // The existing score and level are kept, and only the status returns to
                    // confirming.
                    ListUtils.updateEvalObj(evalObj, evalObj.getBigDecimal(AssessScoreAbbrEnum.CFSOP.getCode()), evalObj.getString(AssessScoreAbbrEnum.CFLOP.getCode()), AssessNodeStatusEnum.CONFIRMING);
                });
        ListUtils.batchResponseHandle(this.getView(), validateMap, CONFIRM_RECONFIRM, ResManager.loadKDString("再次发起成功", "ConfirmingList_17", "opmc-epa-formplugin"));
        // The list is refreshed even when some rows failed, so statuses that changed are shown.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 结束确认弹窗显示
     */
    private void showEndConfirmPage() {
        int size = getSelectedRows().size();
        // A single row is checked and opens the single end-confirm form. Several rows open the
        // multi-row form with their ids and no status check here, and no selection does nothing.
        if (size == 1) {
            DynamicObject[] evalObjs = ListUtils.getEvalObjsWithScore(getSelectedRows());
            DynamicObject evalObj = evalObjs[0];
            if (AssessNodeStatusEnum.CONFIRMED.getStatus().equals(evalObj.get("nodestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("结果确认已完成，请刷新列表。", "ConfirmingList_4", "opmc-epa-formplugin"));
                return;
            }
            // Only terminated rows can be ended, and any other status gets a tip.
            if (!AssessNodeStatusEnum.TERMINATE.getStatus().equals(evalObj.get("nodestatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("仅可结束确认状态为“已终止”的绩效结果。", "ConfirmingList_19", "opmc-epa-formplugin"));
                return;
            }
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_CONFIRMENDSINGLETPL);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("actevalobj", evalObj.getLong("id"));
            showParameter.setCustomParam("activity", activityId);
            showParameter.setCustomParam("sscore", evalObj.get("cfsop"));
            showParameter.setCustomParam("levelSeq", evalObj.get("cflop"));
            showParameter.setCustomParam("cfloplevel.id", String.valueOf(evalObj.getLong("cfloplevel.id")));
            showParameter.setCustomParam("cfsopscoresystem.id", String.valueOf(evalObj.getLong("cfsopscoresystem.id")));
            showParameter.setCustomParam("cfsopsource", evalObj.getString("cfsopsource"));
            this.getView().showForm(showParameter);
        } else if (size > 1) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            // Primary keys are converted to Long through their string form before being passed as
            // the actevalobj parameter.
            Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(EPA_CONFIRMENDMULTITPL);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCustomParam("actevalobj", evalObjectIdList);
            showParameter.setCustomParam("activity", activityId);
            // The multi-row form opens in edit status, while the single-row form keeps the default
            // status.
            showParameter.setStatus(OperationStatus.EDIT);
            this.getView().showForm(showParameter);
        }
    }
}
