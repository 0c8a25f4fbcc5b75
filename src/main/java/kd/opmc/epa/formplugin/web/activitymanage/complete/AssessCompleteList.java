/*
 * List plugin for the completed-assessment view of one assessment activity, whose id each handler
 * reads from the form's custom parameter "activity". setFilter limits rows to that activity's
 * evaluation objects in completed status, and the data provider reformats the score and grade
 * columns on every page load. The "complete" operation runs a chain of status checks and then asks
 * for confirmation, and confirmCallBack ends the activity after a permission check. The "file"
 * operation archives eligible selected rows and reports failures per person, and clicking a file
 * name opens the evaluation detail form.
 */
package kd.opmc.epa.formplugin.web.activitymanage.complete;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ScalaTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfsumcal.entity.PerfSumResultSetBo;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ListUtils;
import kd.opmc.epa.formplugin.web.activitymanage.performsummary.utils.ListUtil;

/**
 * <h1>考核活动-执行过程管理</h1>
 */
public class AssessCompleteList extends EvalObjBaseList {
    private DynamicObject assessForm;
    /**
     * The service singletons are fetched once at class load and shared by every instance of this
     * plugin.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ActivityEvaluationObjectDomainService ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ActivityEvaluationObjectApplicationService ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = ProcessExecuteApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static Log LOGGER = LogFactory.getLog(AssessCompleteList.class);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Lets the base list set up its filter container first, then applies the shared ListUtils
        // adjustments for this view.
        ListUtils.filterContainerInit(this.getView(), args);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        //活动业务数据过滤
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        List<QFilter> qFilters = evt.getQFilters();
        // One filter joins both conditions with AND and is added to whatever the base class put in
        // the list; e.g. for activity 1001 only rows with activity = 1001 and assessstaus equal to
        // the completed status are listed.
        QFilter qFilter = new QFilter("assessstaus", "=", AssessStausEnum.COMPLETED.getStatus());
        qFilter.and(new QFilter("activity", "=", activityId));
        qFilters.add(qFilter);
    }


    /**
     * 操作按钮
     *
     * @param args 事件参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Checks run in a fixed order and stop at the first one that applies: the activity must be
        // in executing status, then checkEndAssessStatus must return false, because a true result
        // is reported as unfinished evaluation objects. Only after both pass is a confirmation
        // shown. The confirm branches do not cancel the operation; the ending itself happens in
        // confirmCallBack under the "complete" callback id.
        if ("complete".equals(operateKey)) {
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            // This is evaluated before the status check, so the service is called even when the
            // status check then rejects the operation.
            boolean ref = ASSESS_ACTIVITY_APPLICATION_SERVICE.checkEndAssessStatus(activityId);
            if (!ActivityStatusEnum.EXECUTING.getValue().equals(activity.getString("activitystatus"))) {
                this.getView().showTipNotification(ResManager.loadKDString("只允许结束状态为“执行中”的考核活动",
                        "AssessCompleteList_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (ref) {
                this.getView().showTipNotification(ResManager.loadKDString("考核活动中存在评估对象未完成考核，不可结束。",
                        "AssessCompleteList_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            } else if (!ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.isExistsEvalObj((Long) this.getView().getFormShowParameter().getCustomParam("activity"))) {
                this.getView().showConfirm(ResManager.loadKDString("考核活动中无参与考核的评估对象，是否继续结束？", "AssessCompleteList_2", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("complete", this));
            } else {
                this.getView().showConfirm(ResManager.loadKDString("考核活动将结束，继续结束吗？", "AssessCompleteList_3", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("complete", this));
            }
        }
        if ("file".equals(operateKey)) {
            // fileActObj validates and archives the selected rows itself and never cancels the
            // operation.
            this.fileActObj(args);
        }
    }

    /**
     * 结束按钮二次确认
     *
     * @param messageBoxClosedEvent 提示框关闭事件
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // 获取回调的标识
        String actionId = messageBoxClosedEvent.getCallBackId();
        // 获取回调的结果
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        // The permission check comes before the callback id and the button are examined. A user
        // without the permission therefore sees the error for any confirm callback, including one
        // closed with Cancel, and nothing is ended.
        long currUserId = RequestContext.get().getCurrUserId();
        // Checks the current user against a permission item of the epa_activity entity in the epa
        // app.
        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "AssessCompleteList_4", "opmc-epa-formplugin", new Object[0]));
        } else if (HRStringUtils.equals(actionId, "complete") && MessageBoxResult.Yes.equals(resultValue)) {
            // Order matters. complete_confirm runs first, with the systeminvoke option variable
            // set to "true". Only if it succeeds is the activity ended next, and the list is
            // refreshed last so it shows the new state.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            OperationResult confirmResult = this.getView().invokeOperation("complete_confirm", operateOption);
            // A null result counts as success, so the activity is still ended. Only an explicit
            // failure stops here and leaves the activity unchanged.
            if (confirmResult != null && !confirmResult.isSuccess()) {
                return;
            }
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            ASSESS_ACTIVITY_APPLICATION_SERVICE.endActivity(activityId);
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("结束成功", "AssessCompleteList_5", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * 创建列表数据提供者前处理
     *
     * @param args 加载数据参数
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // The scale is fetched once when the provider is built and captured by the anonymous
        // class, so every page loaded later uses these two settings.
        PerfSumResultSetBo scale = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getScale(activityId);
        String numAccuracy = scale.getNumAccuracy();
        String scaleType = scale.getScaleType();
        args.setListDataProvider(new ListDataProvider() {
            /**
             * 数据初始化
             *
             * @param start   开始数
             * @param limit   每页数
             * @return 处理完的数据
             */
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                DynamicObjectCollection rows = super.getData(start, limit);
                if (rows.isEmpty()) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    BigDecimal fsop = row.getBigDecimal("fsop");
                    // Rounding applies only when both settings are present. For example, with
                    // numAccuracy "2", an fsop of 87.456 is set to scale 2 using the rounding mode
                    // that ScalaTypeEnum maps scaleType to. Otherwise fsop keeps its stored scale.
                    if (StringUtils.isNotBlank(numAccuracy) && StringUtils.isNotBlank(scaleType)) {
                        fsop = fsop.setScale(Integer.parseInt(numAccuracy), ScalaTypeEnum.get(scaleType).getType());
                        row.set("fsop", fsop);
                    }
                    // 初始化字段绩效成绩的基础信息
                    String flop = row.getString("flop");
                    DynamicObject floplevel = row.getDynamicObject("floplevel");
                    if (StringUtils.isNotBlank(flop) && floplevel != null) {
                        DynamicObjectCollection cols = floplevel.getDynamicObjectCollection("entryentity");
                        int seq = Integer.parseInt(flop);
                        if (cols.size() >= seq) {
                            String levelname = cols.get(seq - 1).getString("levelname");
                            row.set("flop", levelname);
                        }
                    } else {
                        // A blank flop or a missing grade scheme clears the displayed grade.
                        row.set("flop", null);
                    }
                }
                return rows;
            }
        });
    }


    /**
     * 加载表头列之前
     *
     * @param args 事件参数
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // The shared cycle-type column handling runs before the fsop decimal format is applied.
        ListUtils.cycleTypeHandle(args, getView());
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // fsop 列的小数显示格式
        ListUtil.decimalDisplayeFormatHandle(args, activityId, "fsop");
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        IFormView formView = this.getView();
        // Only the perffile_name link in a list view is intercepted and cancelled here; other
        // hyperlinks are left uncancelled.
        if (formView instanceof IListView && HRStringUtils.equals(args.getFieldName(), "perffile_name")) {
            args.setCancel(true);
            IListView listView = (IListView) formView;
            Object actEvalObjId = listView.getFocusRowPkId();
            // The focused row's primary key is the activity evaluation object id. The detail form
            // opens only when checkEvalFinishType, called with false, reports that the object took
            // part in the evaluation flow.
            boolean isShow = PROCESS_EXECUTE_APPLICATION_SERVICE.checkEvalFinishType(actEvalObjId, false);
            if (!isShow) {
                getView().showTipNotification(ResManager.loadKDString("评估对象未参与评估流程，无评估详情记录", "AssessCompleteList_6", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            // Opens epa_complete_evalinfo read-only in a new main tab for that object. The page id
            // joins the list's page id, "complete" and the object id, so it differs per object and
            // per list page.
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_complete_evalinfo");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(actEvalObjId);
            showParameter.setPageId(listView.getPageId() + "complete" + actEvalObjId);
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
        }
    }

    /**
     * 归档评估对象
     */
    private void fileActObj(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection listSelectedData = args.getListSelectedData();
        // Each selected row's primary key is converted to a Long through its string form, and all
        // objects are then loaded in a single call.
        List<Long> idList = listSelectedData.stream().map(row -> Long.valueOf(row.getPrimaryKeyValue().toString()))
                .collect(Collectors.toList());
        DynamicObject[] dynamicObjects = ACTIVITY_EVALUATION_OBJECT_DOMAIN_SERVICE
                .loadDynamicObjectArray(idList.toArray(new Long[0]));
        StringBuilder errStringList = new StringBuilder();
        int errCount = 0;
        List<DynamicObject> toFileList = new ArrayList<>();
        // Each loaded object gets exactly one outcome: not completed, already filed, or queued for
        // filing. The first two outcomes add a line with the person's name and number to the error
        // text.
        for (DynamicObject dynObj : dynamicObjects) {
            String assessStatus = dynObj.getString("assessstaus");
            String ressyncStatus = dynObj.getString("ressyncstatus");
            String personInfo = dynObj.getString("person.name") + " " + dynObj.getString("person.number");
            if (!AssessStausEnum.COMPLETED.getStatus().equals(assessStatus)) {
                appendErrorMessage(errStringList, personInfo,
                        ResManager.loadKDString("评估对象“%s”：已不在考核完成状态", "AssessCompleteList_7", "opmc-epa-formplugin", new Object[0]));
                errCount++;
            } else if ("20".equals(ressyncStatus)) {
                appendErrorMessage(errStringList, personInfo,
                        ResManager.loadKDString("评估对象“%s”：结果已归档", "AssessCompleteList_8", "opmc-epa-formplugin", new Object[0]));
                errCount++;
            } else {
                toFileList.add(dynObj);
            }
        }
        // All eligible objects are filed in a single service call with the activity id. When none
        // is eligible the service is skipped, but the result message and refresh still follow.
        if (!toFileList.isEmpty()) {
            Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
            ASSESS_ACTIVITY_APPLICATION_SERVICE.fileActivity(toFileList.toArray(new DynamicObject[0]), activityId);
        }
        // The counts come from the selection size. With 5 selected, 1 not completed and 1 already
        // filed, the message reads 5 total, 3 succeeded and 2 failed.
        displayResultMessage(listSelectedData.size(), errCount, errStringList);
    }

    /**
     * 追加错误信息到错误字符串构建器中
     */
    private void appendErrorMessage(StringBuilder errStringBuilder, String personInfo, String messageKey) {
        // messageKey is the loaded text with a %s slot, which is filled with the person info. Each
        // error ends with a newline, so the detail text lists one person per line.
        errStringBuilder.append(String.format(messageKey, personInfo)).append("\n");
    }

    /**
     * 显示结果信息
     */
    private void displayResultMessage(int totalSize, int errCount, StringBuilder errStringList) {
        // Any failure switches to a message box that shows the counts as the summary and the
        // per-person lines as details. With no failures, a short success notification is shown
        // instead.
        if (errCount > 0) {
            String message = MessageFormat.format(
                    ResManager.loadKDString("归档成功，共{0}条数据，成功{1}条，失败{2}条", "AssessCompleteList_10", "opmc-epa-business", new Object[0]),
                    totalSize, totalSize - errCount, errCount);
            this.getView().showMessage(message, errStringList.toString(), MessageTypes.Default);
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("归档成功", "AssessCompleteList_11", "opmc-epa-business", new Object[0]));
        }
        // The list is refreshed in both cases so it reflects the filing just done.
        this.getView().invokeOperation("refresh");
    }

}
