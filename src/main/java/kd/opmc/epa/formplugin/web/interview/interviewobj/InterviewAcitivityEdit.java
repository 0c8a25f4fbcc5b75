/*
 * Runs the edit form of an interview activity. It keeps the "activityentry" grid in step with the
 * multi-select "activityids" field, narrows the F7 pickers by data rules and org permissions, and
 * drives the save and save-and-start flow. The two button operations ("donothing_save",
 * "donothing_savestartup") only write intent flags into the page cache and then invoke "save". The
 * "save" branch of afterDoOperation reads those flags to choose between opening the startup
 * dialog, dispatching the background task, or only updating the status. Dialog results come back
 * through closedCallBack, keyed by action id, which chains the startup form, the dispatch result,
 * the prompt form and the process-management tab.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.task.StartIntActivityTask;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.IntActivityUtils;

/**
 * @see 面谈活动 添加面谈对象页面
 */
public class InterviewAcitivityEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener {

    private static final Log LOG = LogFactory.getLog(InterviewAcitivityEdit.class);

    /**
     * Shared application service used throughout for reading the activity, updating its status,
     * building grid rows and counting interview objects.
     */
    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication.getInstance();
    /**
     * 考核活动字段、面谈活动字段、从表
     */
    private static final String ACTIVITYIDS = "activityids";

    /**
     * Key of the entry grid; addActEntry always rebuilds it from the "activityids" field instead
     * of editing rows in place.
     */
    private static final String ACTIVITYENTRY = "activityentry";

    /**
     * Inline operation key that opens the activity picker; it is gated by the same add-permission
     * check as DELETEENTRY in beforeDoOperation.
     */
    private static final String NEWACTENTRY = "newactentry";

    private static final String DELETEENTRY = "deleteentry";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObjectCollection actDyColl = (DynamicObjectCollection) this.getModel().getValue(ACTIVITYIDS);
        // Rebuilding the grid writes into the model, so the data-changed flag is cleared right
        // after; a freshly opened form then does not count as modified.
        this.addActEntry(actDyColl);
        this.getModel().setDataChanged(false);

        // 基本信息容器，默认不折叠
        Container baseInfo = this.getView().getControl("fs_baseinfo");
        baseInfo.setCollapse(false);

        // 考核活动容器，默认不折叠
        Container activityInfo = this.getView().getControl("activityinfo");
        activityInfo.setCollapse(false);

        // flexpanelap容器，默认不折叠
        Container flexPanelAp = this.getView().getControl("flexpanelap");
        flexPanelAp.setCollapse(false);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "activityids" gets both listeners, because afterF7Select handles only that field;
        // "perfworkflow" and "perforg" get just the before-select hook.
        BasedataEdit activity = this.getControl(ACTIVITYIDS);
        activity.addBeforeF7SelectListener(this);
        activity.addAfterF7SelectListener(this);
        BasedataEdit perfworkflow = this.getControl("perfworkflow");
        perfworkflow.addBeforeF7SelectListener(this);

        BasedataEdit perforg = this.getControl("perforg");
        perforg.addBeforeF7SelectListener(this);
    }

    /**
     * @Description 字段过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // The key of the control that raised the event selects which filters are added. No branch
        // below matches "perforg", so it gets no custom filter here.
        String f7 = ((Control) event.getSource()).getKey();
        if (HRStringUtils.equals(f7, ACTIVITYIDS)) {
            // 考核活动的数据规则控制
            QFilter filter = DataValidateServiceHelper.
                    getDataRule("epa_activity", "47150e89000000ac", new HashMap<>());
            event.getCustomQFilters().add(filter);
            // 从考核活动获取考核方案的数据权限控制
            QFilter activityFliter = (QFilter) HRMServiceHelper
                    .invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule",
                            new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "epa_scheme", "47150e89000000ac", new HashMap<>()});
            // The rule is built against the scheme entity, so its property is redirected only when
            // a rule was actually returned.
            if (activityFliter != null) {
                // 数据权限qfilter属性指向考核方案的行政组织
                activityFliter.__setProperty("scheme.adminorg");
            }
            // 考核方案的组织权限过滤
            String appId = DataValidateServiceHelper.getBizAppId("epa_scheme");
            // Permitted orgs for the current user are looked up on the scheme entity under the
            // scheme's business app.
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()),
                    appId, "epa_scheme", "47150e89000000ac");
            event.getCustomQFilters().add(activityFliter);
            // No org filter is added only when the user has permission on all orgs.
            if(!result.hasAllOrgPerm()){
                // Restricts the activity's scheme org to the permitted set. Example: the user may
                // act on orgs 101 and 102 only, so only activities whose scheme.org is 101 or 102
                // are listed.
                event.getCustomQFilters().add(new QFilter("scheme.org", "in", result.getHasPermOrgs()));
            }
        }  // 流程
        else if ("perfworkflow".equals(f7)) {
            String appId = DataValidateServiceHelper.getBizAppId("epa_perfworkflow");
            LOG.info("InterviewAcitivityEdit 平台组织控制查询开始");
            HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()),
                    appId, "epa_perfworkflow", "47150e89000000ac");
            // The org list goes through the base-data control filter for workflows, not a plain
            // "in" filter, and the filter is added even when the user holds all orgs.
            QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter("epa_perfworkflow", result.getHasPermOrgs(), true);
            event.getCustomQFilters().add(orgFilter);
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The status is reloaded from storage, not taken from the form. A start done in another
        // session is therefore still caught before the save runs.
        if ("donothing_savestartup".equals(operateKey)) {
            long intActivityId = this.getView().getModel().getDataEntity().getLong("id");
            // An id of 0 means a new, unsaved record, which has no stored status to check.
            if (intActivityId != 0) {
                DynamicObject intActivity = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryOne(intActivityId);
                // 状态不是 待启动时进行校验
                if (!HRStringUtils.equals(intActivity.getString("activitystatus"), InterActStatusEnum.TO_BE.getCode())) {
                    String message = "";
                    // Only codes "20" and "30" get a specific text; any other code that is not "to
                    // be started" leaves the message empty.
                    switch (intActivity.getString("activitystatus")) {
                        case "20":
                            message = ResManager.loadKDString("面谈活动状态为“执行中”，不可再次启动", "InterviewAcitivityEdit_0", "opmc-epa-formplugin");
                            break;
                        case "30":
                            message = ResManager.loadKDString("面谈活动状态为“已结束”，不可再次启动", "InterviewAcitivityEdit_1", "opmc-epa-formplugin");
                            break;
                        default:
                            break;
                    }
                    this.getView().showErrorNotification(message);
                    // Cancelling stops the save, and the refresh reloads the form so it shows the
                    // stored status.
                    args.setCancel(true);
                    this.getView().invokeOperation("refresh");
                }
            }
        }
        // 判断当前用户是否有操作权限
        else if (HRStringUtils.equals(operateKey, NEWACTENTRY) || HRStringUtils.equals(operateKey, DELETEENTRY)) {
            //调用新增权限校验方法
            if (!InterViewObjUtils.checkInterViewAddPermission(this.getView())) {
                // Cancelling here keeps the afterDoOperation branch for this key from opening the
                // picker or rewriting the field.
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Computed for every operation, but only the save-and-start branch uses it.
        boolean isDialog = IntActivityUtils.isNeedDialogFromOut();
        //面谈活动是否是考核活动：false->否，true->是
        boolean isAct = (boolean) this.getModel().getValue("isevaluteavtivity");
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        /** 保存 */
        if ("donothing_save".equals(operateKey) && operationResult.isSuccess()) {
            // The "donothing" operations persist nothing themselves. They record the intent and
            // then invoke the real "save", and that save's own afterDoOperation call reads the
            // flag back.
            this.getView().getPageCache().put("savestartup", "false");
            this.getView().invokeOperation("save");
        }
        /** 保存并启动 */
        else if ("donothing_savestartup".equals(operateKey) && operationResult.isSuccess()) {
            // Example: save-and-start with a dialog needed caches savestartup=true and
            // isNeedDialog=true. The following save then opens the startup form instead of
            // starting directly.
            this.getView().getPageCache().put("savestartup", "true");
            // 是否需要弹出启动确认页面
            if (isDialog) {
                this.getView().getPageCache().put("isNeedDialog", "true");
            } else {
                this.getView().getPageCache().put("isNeedDialog", "false");
            }
            this.getView().invokeOperation("save");
        }
        /** 保存成功后处理启动并刷新明细行 */
        else if ("save".equals(operateKey) && operationResult.isSuccess()) {
            // 是否由保存并启动按钮触发
            String savestartup = this.getView().getPageCache().get("savestartup");
            // 是否需要打开启动确认页面
            String isNeedDialog = this.getView().getPageCache().get("isNeedDialog");
            // Flag combinations: true/true opens the startup dialog; true/false starts directly. A
            // plain save (savestartup=false) only rebuilds the grid below.
            if ("true".equals(savestartup) && "true".equals(isNeedDialog)) {
                // 先关闭原来保存的成功提醒
                operationResult.setShowMessage(Boolean.FALSE);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_intactivitystartup");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The activity id goes to the dialog. Its return map, handled under
                // "int_activity_startup" in closedCallBack, carries "int_activity_id" and "data".
                showParameter.setCustomParam("int_activity_id", this.getView().getModel().getDataEntity().getLong("id"));
                showParameter.setCloseCallBack(new CloseCallBack(this, "int_activity_startup"));
                this.getView().showForm(showParameter);
            } else if ("true".equals(savestartup) && "false".equals(isNeedDialog)) {
                // For an evaluation-linked activity, the status update is followed by the
                // background task that adds interview objects. Otherwise only the status changes,
                // a success notice replaces the save message and the start button is hidden.
                if (isAct) {
                    startUpAndAddIntObj();
                } else {
                    Long intActivityId = this.getView().getModel().getDataEntity().getLong("id");
                    INTERVIEW_ACTIVITY_CONF_APPLICATION.updateIntActivityStatus(intActivityId);
                    operationResult.setShowMessage(Boolean.FALSE);
                    String title = ResManager.loadKDString("启动成功", "InterviewAcitivityEdit_2", "opmc-epa-formplugin");
                    this.getView().showSuccessNotification(title);
                    this.getView().setVisible(Boolean.FALSE, "buttonsavestart");
                }
            }

            // The grid is rebuilt after every successful save, whatever the flags were.
            DynamicObjectCollection actDyColl = (DynamicObjectCollection) this.getModel().getValue(ACTIVITYIDS);
            this.addActEntry(actDyColl);
            this.getModel().setDataChanged(false);
        }
        /** 行内.新增关联考核活动 */
        else if (HRStringUtils.equals(operateKey, NEWACTENTRY)) {
            BasedataEdit orgF7 = this.getControl(ACTIVITYIDS);
            // Clicking the field opens its picker; the selection returns through afterF7Select.
            orgF7.click();
        }
        /** 行内.删除关联考核活动 */
        else if (DELETEENTRY.equals(operateKey)) {
            // By now the framework has removed the selected rows, so the remaining rows define the
            // field. Example: rows A, B, C with B deleted write [A, C] back to "activityids".
            DynamicObjectCollection activityEntrys = this.getModel().getEntryEntity(ACTIVITYENTRY);
            if (activityEntrys != null) {
                Long[] ids = activityEntrys.stream().map(activity -> activity.getLong("activity_id")).toArray(Long[]::new);
                // Setting the field raises propertyChanged, which redraws the field.
                this.getModel().setValue(ACTIVITYIDS, ids);
                String deleteMsg = ResManager.loadKDString("删除成功", "InterviewAcitivityEdit_3", "opmc-epa-formplugin");
                this.getView().showSuccessNotification(deleteMsg);
            }

        }

    }

    /** 选择考核活动后的回调方法
     * @param evt
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Only the "activityids" picker registered this listener, but the key is still checked.
        String fieldKey = ((Control) evt.getSource()).getKey();
        // 选择考核活动
        if (HRStringUtils.equals(ACTIVITYIDS, fieldKey)) {
            // 调用新增权限校验方法
            if (!InterViewObjUtils.checkInterViewAddPermission(this.getView())) {
                // When permission is refused, the grid is only redrawn; it is not rebuilt from the
                // new field value.
                this.getView().updateView(ACTIVITYENTRY);
                return;
            }
            DynamicObjectCollection actDyColl = (DynamicObjectCollection) this.getModel().getValue(ACTIVITYIDS);
            this.addActEntry(actDyColl);
        }
    }

    /**
     * Replaces the whole grid with one row per activity returned by getActivityEntry for the given
     * selection. Each row holds the activity id, its execution scheme's assessment scope id and
     * its scheme id. The writes run between beginInit and endInit, and the client grid is
     * refreshed explicitly at the end.
     */
    private void addActEntry(DynamicObjectCollection actDyColl) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.deleteEntryData(ACTIVITYENTRY);
        TableValueSetter vs = new TableValueSetter();
        vs.addField("activity");
        vs.addField("objectscope");
        vs.addField("scheme");
        DynamicObject[] activityEntryArr = INTERVIEW_ACTIVITY_CONF_APPLICATION.getActivityEntry(actDyColl);
        for (DynamicObject actDy : activityEntryArr) {
            // The order of values must match the addField order above.
            vs.addRow(new Object[]{actDy.getLong("id"), actDy.getLong("executescheme.assessscope.id"), actDy.getLong("scheme.id")});
        }
        model.batchCreateNewEntryRow(ACTIVITYENTRY, vs);
        model.endInit();
        this.getView().updateView(ACTIVITYENTRY);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 获取当前面谈活动的id和名称

        long actId = this.getView().getModel().getDataEntity().getLong("id");
        String actName = this.getView().getModel().getDataEntity().getString("name");
        switch (actionId) {
            // 启动活动
            case "int_activity_startup":
                Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // A null result means the startup dialog closed without returning data, so the
                // status stays unchanged.
                if (result == null) {
                    return;
                }
                // The id is taken from the dialog's return map, not from the form.
                Long intActivityId = (Long) result.get("int_activity_id");
                // 更新面谈活动状态
                INTERVIEW_ACTIVITY_CONF_APPLICATION.updateIntActivityStatus(intActivityId);
                if (HRStringUtils.equals((String) result.get("data"), "1")) {
                    startUpAddEvaluationObjects(intActivityId);
                }
                // 未点击启动按钮直接显示保存提示
                else {
                    this.getView().invokeOperation("refresh");
                    FormShowParameter showParameter = new FormShowParameter();
                    showParameter.setFormId("epa_intactsaveandstart");
                    showParameter.getCustomParams().put("intActivityId", actId);
                    showParameter.getCustomParams().put("intActivityName", actName);
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    showParameter.setCaption(ResManager.loadKDString("业务提示", "InterviewAcitivityEdit_4", "opmc-epa-formplugin"));
                    showParameter.setHasRight(true);
                    showParameter.setCloseCallBack(new CloseCallBack(this, "epa_intactsaveandstart"));
                    this.getView().showForm(showParameter);
                }
                break;
            case "auto_add_evaluation_objects":
                //判断groupTask是否调度成功的返回接口
                Map<String, Object> resultMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // Reached when the dispatched task reports back; a null map ends handling without
                // refresh or prompt.
                if (resultMap == null) {
                    return;
                }

                // -1 marks "not counted" and is used only when the form's id is 0. Example: id 42
                // with 5 stored objects shows a success notice with count 5; id 0 shows count 0
                // together with the "errorMessage" custom parameter of this form.
                int count = -1;
                if (actId != 0) {
                    count = INTERVIEW_ACTIVITY_CONF_APPLICATION.countIntActObjByIntActivityIds(actId);
                }
                String title = null;
                if (count > -1) {
                    title = ResManager.loadKDString("添加面谈对象成功{0}条", "InterviewAcitivityEdit_5", "opmc-epa-formplugin", count);
                    this.getView().showSuccessNotification(title);
                } else {
                    title = ResManager.loadKDString("添加面谈对象成功{0}条", "InterviewAcitivityEdit_5", "opmc-epa-formplugin", 0);
                    this.getView().showMessage(title, (String) this.getView().getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
                }
                this.getView().invokeOperation("refresh");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_intactsaveandstart");
                // The count message is passed on as the prompt's title, which the prompt opened
                // from "int_activity_startup" does not receive.
                showParameter.getCustomParams().put("title", title);
                showParameter.getCustomParams().put("intActivityId", actId);
                showParameter.getCustomParams().put("intActivityName", actName);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCaption(ResManager.loadKDString("业务提示", "InterviewAcitivityEdit_4", "opmc-epa-formplugin"));
                showParameter.setHasRight(true);
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_intactsaveandstart"));
                this.getView().showForm(showParameter);
                break;
            // 面谈执行过程管理
            case "epa_intactsaveandstart":
                Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
                // An empty return means the prompt closed without choosing to go to process
                // management.
                if (HRObjectUtils.isEmpty(returnData)) {
                    return;
                }
                Long intActivityId1 = (Long) returnData.get("intActivityId");
                // The id comes from the prompt's return data, while the caption uses this form's
                // current name.
                showProcessManagePage(intActivityId1, actName);
                break;

            default:
                break;
        }
    }

    /**
     * 更新面谈活动状态并启动添加面谈对象
     */
    private void startUpAndAddIntObj() {
        // Used only on the no-dialog path for evaluation-linked activities, where the form's own
        // saved id is the activity to start.
        Long intActivityId = this.getView().getModel().getDataEntity().getLong("id");
        // 更新面谈活动状态
        INTERVIEW_ACTIVITY_CONF_APPLICATION.updateIntActivityStatus(intActivityId);
        startUpAddEvaluationObjects(intActivityId);
    }


    /**
     * 打开面谈执行过程管理页面
     * @param intActId
     * @param activityName
     */
    private void showProcessManagePage(Long intActId,String activityName){
        // Opens the process-management page in view mode in a new main tab, passing the activity
        // id as "interact".
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("epa_interviewprocess");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setStatus(OperationStatus.VIEW);
        formShowParameter.setCustomParam("interact", intActId);
        // 显示在tab卡
        formShowParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + intActId);
        String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "InterviewAcitivityEdit_6", "opmc-epa-formplugin"),activityName);
        formShowParameter.setCaption(caption);
        this.getView().showForm(formShowParameter);
    }

    /**
     * 自动添加面谈对象启动groupTask后台调度
     * @param activityId
     */
    private void startUpAddEvaluationObjects(Long activityId){
        // The id travels under "int_activity_id". The dispatch registers
        // "auto_add_evaluation_objects" as the callback action, which closedCallBack handles.
        Map<String, Object> params = new HashMap<>(16);
        params.put("int_activity_id", activityId);
        ActivityDispatchUtils.dispatch(this, params, StartIntActivityTask.class.getName(), ResManager.loadKDString("启动活动", "InterviewAcitivityEdit_7", "opmc-epa-formplugin"), true, "auto_add_evaluation_objects");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String dateField = e.getProperty().getName();
        if (ACTIVITYIDS.equals(dateField)) {
            // The change set's new value is the field's selection. More than 20 entries triggers
            // the revert below.
            int size = ((DynamicObjectCollection) e.getChangeSet()[0].getNewValue()).size();
            // Example: 18 activities selected plus 3 more gives 21, so a tip is shown and the
            // collection is refilled in place with the previous 18.
            if(size > 20){
                this.getView().showTipNotification(ResManager.loadKDString("最多关联20个考核活动", "InterviewAcitivityEdit_8", "opmc-epa-formplugin"));
                ((DynamicObjectCollection) e.getChangeSet()[0].getNewValue()).clear();
                ((DynamicObjectCollection)e.getChangeSet()[0].getNewValue()).addAll((DynamicObjectCollection)e.getChangeSet()[0].getOldValue());
            }
            // The field is redrawn in every case, so a reverted selection also shows on the
            // client.
            this.getView().updateView(dateField);

        }
    }

}
