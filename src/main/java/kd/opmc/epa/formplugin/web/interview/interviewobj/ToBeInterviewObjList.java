/*
 * Drives the list of interview objects still waiting to be interviewed for a single interview
 * activity, whose id arrives as the form custom parameter "interact". setFilter limits the rows to
 * that activity and the joined status, and beforePackageData loads flow-progress text per page
 * that packageData then writes into the "ruflowinfo" column. beforeDoOperation checks permission
 * and checks that the selection still matches stored data before change-process, add, delete and
 * start-up go ahead. afterDoOperation opens the follow-up forms or dispatches background tasks.
 * closedCallBack routes each returned form or task result by its callback id. Deletion takes two
 * passes, linked by a page-cache flag that the confirm dialog sets.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.interview.enums.InterActStatusEnum;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewActivityConfDomainService;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.task.AddInterObjTask;
import kd.opmc.epa.business.task.StartInterviewTask;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;

/**
 * @Description 待面谈对象列表界面标识
 */
public class ToBeInterviewObjList extends InterviewObjBaseList {
    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();
    private static final InterviewActivityConfDomainService ACTIVITY_CONF_DOMAIN_SERVICE = InterviewActivityConfDomainService.getInstance();
    private final InterviewObjDomainService interviewObjDomainService = InterviewObjDomainService.getInstance();
    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService.getInstance();
    private static final InterviewActivityConfEntityService INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE = InterviewActivityConfEntityService.getInstance();
    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication.getInstance();
    /**
     * Per-page cache from object id to flow-progress text. beforePackageData fills it and
     * setRuFlowInfoValue reads it row by row. Because it is an instance field, an empty page or a
     * select-all render leaves the previous page's map in place.
     */
    private Map<Long, String> OBJ_FLOWINFO_MAP = new HashMap<>(16);
    private final String[] NAMES = {"epa_actins", "epa_interins", "epa_signatureins"};
    private final Long[] IDS = {12L, 13L, 14L};
    /**
     * One key serves as the operation key in beforeDoOperation and afterDoOperation, the dispatch
     * callback id, and the closedCallBack action id, so all three stay in step.
     */
    private final static String START_UP = "startup";

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // A select-all packaging pass skips the flow lookup, as does an empty page, so no query
        // runs for those passes.
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        if (pageData.isEmpty() || selectedAllRows) {
            return;
        }
        // Only ids of rows on the current page are sent, which keeps the lookup bounded by the
        // page size.
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        // 根据评价对象获取对应的流程id和最新的流程进展
        OBJ_FLOWINFO_MAP = INTERVIEW_OBJ_APPLICATION.getFlowInfoByObjIds(actObjIds);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // The event also fires for other column types, and only dynamic text columns can hold the
        // computed flow text.
        if (!(source instanceof DynamicTextColumnDesc)) {
            return;
        }
        DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
        if ("ruflowinfo".equals(columnDesc.getKey())) {
            setRuFlowInfoValue(evt);
        }
    }

    /**
     * Reads the row id and looks it up in OBJ_FLOWINFO_MAP. An id that the last lookup did not
     * return gets a null format value, so the cell shows nothing.
     */
    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = (DynamicObject) dataEvent.getRowData();
        if (actEvalObj == null) {
            return;
        }
        long objId = actEvalObj.getLong("id");
        // A row whose id reads as 0 is left unformatted, because the map is keyed by real object
        // ids.
        if (objId == 0) {
            return;
        }
        String ruFlowInfo = OBJ_FLOWINFO_MAP.get(objId);
        dataEvent.setFormatValue(ruFlowInfo);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The permission check runs before the operation key is read, so a failed check cancels
        // every operation this list offers.
        if (!InterViewObjUtils.checkInterViewProcessPermission(getView())){
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The activity id is read once here but used only by the add branch. The cast assumes the
        // caller put a Long under "interact".
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("interact");
        switch (operateKey) {
            // Cancels when the selected rows load as nothing, when any selected id is missing from
            // the loaded data, or when any selected object's activity status equals the ENDED
            // code. In each case the first failing check stops the loop.
            case("changeprocess") : {
                DynamicObject[] evaluationObjects = getEvaluationObjects();
                if(ObjectUtils.isEmpty(evaluationObjects)) {
                    args.setCancel(true);
                    return;
                }
                if(!validateDateChange(evaluationObjects)){
                    args.setCancel(true);
                    return;
                }
                for(DynamicObject evaluationObj : evaluationObjects) {
                    // The dotted path reads the status of the activity that the interview object
                    // references, not a field of the object itself.
                    String activityStatus = evaluationObj.getString("interact.activitystatus");
                    if (HRStringUtils.equals(activityStatus, InterActStatusEnum.ENDED.getCode())) {
                        String errMsg = ResManager.loadKDString("面谈活动已结束，该功能不可用", "ToBeInterviewObjList_0", "opmc-epa-formplugin", new Object[0]);
                        getView().showTipNotification(errMsg);
                        args.setCancel(true);
                        return;
                    }
                }
                 break;
             }
             case ("addinterobj") : {
                 // Loads the activity configuration. The two status checks below show an error and
                 // return before any picker is built, so the add form only opens for other
                 // statuses.
                 DynamicObject dynamicObject = ACTIVITY_CONF_DOMAIN_SERVICE.queryOne(activityId);
                 if("10".equals(dynamicObject.get("activitystatus"))){
                     getView().showErrorNotification(ResManager.loadKDString("面谈活动状态为待执行，不支持添加面谈对象，如需添加请回到列表启动面谈活动。", "ToBeInterviewObjList_1", "opmc-epa-formplugin", new Object[0]));
                     return;
                 }
                 if("30".equals(dynamicObject.get("activitystatus"))){
                     getView().showErrorNotification(ResManager.loadKDString("面谈活动状态为已完成，不支持添加面谈对象，如需添加请重新发起面谈活动。", "ToBeInterviewObjList_2", "opmc-epa-formplugin", new Object[0]));
                     return;
                 }
                 String caption = ResManager.loadKDString("添加", "ToBeInterviewObjList_3", "opmc-epa-formplugin", new Object[0]);
                 // The picker gets three extra filters: candidates must belong to one of the
                 // activities listed in the configuration's "activityids" collection, must not
                 // already be attached to this activity, and must not have assessstaus "40".
                 ListShowParameter listShowParameter = openNormalF7("epa_addinterviewobj", caption);
                 DynamicObjectCollection activitys = dynamicObject.getDynamicObjectCollection("activityids");
                 Long[] activityIds = activitys.stream()
                         .map(dy -> dy.getLong("fbasedataid_id"))
                         .toArray(Long[]::new);
                 listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("activity", "in", activityIds));
                 // Example: if the activity already holds interview objects whose evalobj ids are
                 // 5 and 8, then ids 5 and 8 are excluded through the "not in" filter below.
                 Long[] evalobj = getCurInterActEval(activityId);
                 listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", evalobj));
                 listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("assessstaus", "!=", "40"));
                 // Replaces the "addinterobj" callback that openNormalF7 set, so the picker's
                 // selected rows come back to closedCallBack under "add". The task dispatched from
                 // there later reports back under "addinterobj".
                 CloseCallBack closeCallBack = new CloseCallBack(this, "add");
                 listShowParameter.setCloseCallBack(closeCallBack);
                 getView().showForm(listShowParameter);
                 break;
             }
            case "delinerobj" :
                // Either cancels the operation or lets it run after confirmation; see
                // validateForDelInterObj.
                validateForDelInterObj(args);
                break;
            case START_UP:
                // Start-up only checks that the selection is still current. The actual work is
                // dispatched in afterDoOperation.
                if (!validateDateChange()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * A Yes answer to the delete prompt sets the "delinerobj" page-cache flag and then invokes the
     * operation again. On that second pass validateForDelInterObj finds the flag and lets deletion
     * proceed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if (MessageBoxResult.Yes.equals(result) && "delinerobj".equals(callBackId)) {
            getPageCache().put("delinerobj", "true");
            getView().invokeOperation("delinerobj");
        }
    }

    /**
     * On the first pass the flag is empty, so the method cancels and asks for confirmation. Once
     * the user confirms, the flag is "true" and nothing is cancelled. The stale-data check runs
     * first on both passes, so a changed page refreshes instead of prompting.
     */
    private void validateForDelInterObj(BeforeDoOperationEventArgs args) {
        if (!validateDateChange()) {
            args.setCancel(true);
            return;
        }
        // 判断是否已发送确认
        if (HRStringUtils.isEmpty(getPageCache().get("delinerobj"))) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("所选中的面谈对象将不参与面谈活动，确定删除吗？", "ToBeInterviewObjList_4", "opmc-epa-formplugin", new Object[0]);
            getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delinerobj", this));
        }
    }

    /**
     * Reloads the selected objects and compares their ids with the selected primary keys. Example:
     * if rows 101 and 102 are selected but only 101 still loads, this shows a tip, triggers
     * "refresh" and returns false.
     */
    private boolean validateDateChange() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        DynamicObject[] evaluationObjects = getEvaluationObjects();

        Set<Long> interIds = Arrays.stream(evaluationObjects).map(row -> row.getLong("id")).collect(Collectors.toSet());

        for (Long id : evalObjectIdList) {
            if (!interIds.contains(id)) {
                String msg = ResManager.loadKDString("页面数据已变更，将为您刷新页面。请在页面刷新后重新操作", "ToBeInterviewObjList_5", "opmc-epa-formplugin", new Object[0]);
                getView().showTipNotification(msg);
                getView().invokeOperation("refresh");
                return false;
            }
        }
        return true;
    }

    /**
     * Performs the same comparison as the no-argument overload, but uses objects the caller has
     * already loaded, so the change-process check queries once instead of twice.
     */
    private boolean validateDateChange(DynamicObject[] evaluationObjects) {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);

        Set<Long> interIds = Arrays.stream(evaluationObjects).map(row -> row.getLong("id")).collect(Collectors.toSet());

        for (Long id : evalObjectIdList) {
            if (!interIds.contains(id)) {
                String msg = ResManager.loadKDString("页面数据已变更，将为您刷新页面。请在页面刷新后重新操作", "ToBeInterviewObjList_5", "opmc-epa-formplugin", new Object[0]);
                getView().showTipNotification(msg);
                getView().invokeOperation("refresh");
                return false;
            }
        }
        return true;
    }

    /**
     * Each selected primary key is turned into a long through its string form, so a non-numeric
     * key would throw NumberFormatException. The field list covers what delete, change-process and
     * the flow switch read and write back, including modifier and modifytime.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        String selectFile = "interact, perffile, interflow, interflowins, person, perforg, adminorg, perfworkflow, interstatus, interact.adminorg, interact.perfworkflow, empposrel, modifier, modifytime";
        return INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById(selectFile,
                Arrays.asList(evalObjectIdList));
    }

    /**
     * Builds a modal 960x580 lookup list over the given bill form, with a default close callback
     * of "addinterobj". It adds an org filter when the user lacks permission on all orgs, and a
     * data-rule filter when the rule service returns one.
     */
    private ListShowParameter openNormalF7(String formId,String caption) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setFormId("bos_listf7");
        listShowParameter.setBillFormId(formId);
        listShowParameter.setCaption(caption);
        //隐藏标题
        listShowParameter.setShowTitle(false);
        // 设置弹窗显示
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss inlineStyleCss = new StyleCss();
        //设置弹窗大小
        inlineStyleCss.setHeight("580");
        inlineStyleCss.setWidth("960");

        listShowParameter.setCloseCallBack(new CloseCallBack(this , "addinterobj"));
        listShowParameter.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        listShowParameter.setLookUp(true);

        String appId = DataValidateServiceHelper.getBizAppId("epa_actevalobj");
        // Queries which perforg values the current user may see on the entity within the business
        // app that DataValidateServiceHelper resolves for it.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(Long.valueOf(RequestContext.get().getCurrUserId()), appId, "epa_actevalobj", "47150e89000000ac");
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        // No org filter is added only when the user has permission on all orgs.
        if (!result.hasAllOrgPerm()) {
            listFilterParameter.setFilter(new QFilter("perforg", "in", result.getHasPermOrgs()));
        }
        // The remote data-rule call can return null, in which case no rule filter is added. A
        // returned rule is re-pointed at the "affiliateadminorg" property before it joins the list
        // filters.
        QFilter activityFliter = (QFilter)HRMServiceHelper.invokeHRMPService("hrcs", "IHRCSDataPermissionService", "getDataRule", new Object[]{RequestContext.get().getCurrUserId(), "24E05ECYZ6K0", "epa_actevalobj", "47150e89000000ac", new HashMap<String,Object>()});
        if (activityFliter != null) {
            activityFliter.__setProperty("affiliateadminorg");
            listFilterParameter.getQFilters().add(activityFliter);
        }
        return listShowParameter;
    }

    /**
     * Returns the evalobj ids of every interview object already in the activity, or an empty array
     * when there are none. This feeds the picker's "not in" filter.
     */
    private Long[] getCurInterActEval(Long activityId) {
        DynamicObject[] dynamicObjects = interviewObjDomainService.queryInterObj(activityId);
        List<Long> evalobj = Arrays.stream(dynamicObjects).map(dy -> dy.getLong("evalobj.id")).collect(Collectors.toList());
        return evalobj.toArray(new Long[0]);
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        List<QFilter> qFilters = filterEvent.getQFilters();
        // 方案搜索页签过滤条件组装
        InterviewSchemeSearchUtils.assembleSchemeSearchFilter(qFilters);
        super.setFilter(filterEvent);
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("interact");
        // Rows must belong to this activity and have the JOINED status; other statuses do not
        // appear here.
        QFilter statusFilter = new QFilter("interact", "=", activityId)
                .and("interstatus", "=", InterStatusEnum.JOINED.getStatus());
        qFilters.add(statusFilter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case("changeprocess"): {
                DynamicObject[] evaluationObjectList = getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjectList)) {
                    return;
                }
                // The flow-change form is opened with the workflow of the first selected object's
                // activity.
                DynamicObject activityDy = evaluationObjectList[0].getDynamicObject("interact");
                long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
                showAssFlowPage(perfWorkFlowId);
                break;
            }
            case (START_UP):{
                Map<String, Object> params = new HashMap<>(16);
                ListSelectedRowCollection selectedRows = getSelectedRows();
                // A selection with no primary keys shows a tip and dispatches nothing.
                if(selectedRows.getPrimaryKeyValues().length <= 0){
                    getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。","ToBeInterviewObjList_6","opmc-epa-business",new Object[0]));
                    return;
                }
                // The selected keys are passed to StartInterviewTask as a Base64 serialized array
                // under "inteObjs". The task result returns to closedCallBack under START_UP.
                params.put("inteObjs", SerializationUtils.serializeToBase64(selectedRows.getPrimaryKeyValues()));
                DispatchUtil.dispatch(this, params, StartInterviewTask.class.getName(), ResManager.loadKDString("启动面谈", "ToBeInterviewObjList_7", "opmc-epa-formplugin", new Object[0]), true, START_UP);
                break;
            }
            case ("setinterviewer"):
                showSetInterviewPage();
                break;
            case ("delinerobj") : {
                delInterObj();
                // Clearing the flag after deletion makes the next delete ask for confirmation
                // again.
                getView().getPageCache().remove("delinerobj");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Splits the freshly loaded objects by status: only JOINED ones are deleted, and each of the
     * others adds an error line. Example: with three selected and one already started, two are
     * deleted and the summary reads 3 total, 2 succeeded, 1 failed.
     */
    private void delInterObj() {

        DynamicObject[] evaluationObjects = getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        List<String> errorMsg = new ArrayList<>(16);
        List<DynamicObject> statusSuccessObj = Lists.newArrayList();
        for (DynamicObject evaluationObj : evaluationObjects) {
            String interStatus = evaluationObj.getString("interstatus");
            if (!HRStringUtils.equals(InterStatusEnum.JOINED.getStatus(), interStatus)) {
                errorMsg.add(ResManager.loadKDString("{0} {1}：面谈对象已开始面谈，删除失败。您可以在【面谈中】列表进行相关操作。", "ToBeInterviewObjList_8", "opmc-epa-formplugin", new Object[]{evaluationObj.getString("perffile.name"), evaluationObj.getString("perffile.billno")}));
            }else{
                statusSuccessObj.add(evaluationObj);
            }
        }
        // Skips the delete call when no object qualifies.
        if(statusSuccessObj.size()>0){
            INTERVIEW_OBJ_APPLICATION.deleteInterObj(statusSuccessObj.toArray(new DynamicObject[0]));
        }
        // With one selected object, that object is either in the success list or has produced the
        // single error, so one notification is shown. Several objects produce a summary dialog
        // instead.
        if (evaluationObjects.length == 1) {
            if (statusSuccessObj.size() == 1) {
                getView().showSuccessNotification(ResManager.loadKDString("删除成功。","ToBeInterviewObjList_9","opmc-epa-formplugin",new Object[0]));
            }else if(errorMsg.size() == 1){
                getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            String title = ResManager.loadKDString("共{0}条数据，删除面谈对象成功{1}条，失败{2}条", "ToBeInterviewObjList_10", "opmc-epa-formplugin", new Object[]{evaluationObjects.length, statusSuccessObj.size(), errorMsg.size()});
            String msg = String.join("\n", errorMsg);
            getView().showMessage(title, msg, MessageTypes.Default);
        }
        // Refreshes even when nothing was deleted, so failed rows reflect their current status.
        getView().invokeOperation("refresh");
    }

    /**
     * Opens the interviewer-setting form in a new main tab in edit mode. Its page id combines the
     * form id with the activity id, so each activity gets its own page id.
     */
    private void showSetInterviewPage() {
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("interact");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_intersethandler");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPageId("epa_intersethandler" + activityId.toString());
        baseShowParameter.setCustomParam("interact", activityId);
        getView().showForm(baseShowParameter);
    }

    /**
     * Passes the workflow id to the flow-change form. Its result comes back to closedCallBack as
     * "epa_changeassgroupflow".
     */
    private void showAssFlowPage(long perfWorkFlowId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_changeinterview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("perfWorkFlowId", perfWorkFlowId);
        parameter.setCloseCallBack(new CloseCallBack(this, "epa_changeassgroupflow"));
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return, for example a dialog closed without choosing, ends the callback before
        // any branch runs.
        if (returnData == null) {
            return;
        }
        // Non-map returns, such as the row collection from the add picker, become an empty map
        // here. That is why the "add" branch reads returnData directly.
        Map<String, Object> returnMap = getReturnMap(returnData);
        // Permission is checked again here, because each follow-up step below writes data or
        // dispatches tasks.
        if (!InterViewObjUtils.checkInterViewProcessPermission(getView())){
            return;
        }
        switch (actionId) {
            case "epa_changeassgroupflow":
                changeAssessGroupFLow(returnMap);
                break;
            case (START_UP): {
                if (!returnMap.containsKey("taskinfo")) {
                    return;
                }
                // The task info is JSON whose "data" field is itself a JSON string carrying
                // msgList, success, fail and total, which is why it is parsed twice.
                JSONObject taskInfo = JSONObject.parseObject(String.valueOf(returnMap.get("taskinfo")));
                JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
                List<String> msGs = (List<String>) resultDate.get("msgList");
                Integer success = (Integer) resultDate.get("success");
                Integer fail = (Integer) resultDate.get("fail");
                Integer total = (Integer) resultDate.get("total");
                IFormView view = this.getView();
                String text = ResManager.loadKDString("共{0}条数据，启动成功{1}条，失败{2}条", "ToBeInterviewObjList_17", "opmc-epa-formplugin", new Object[]{total, success, fail});
                view.showMessage(text, ObjectUtils.isEmpty(msGs) ? "" : String.join("\n", msGs), MessageTypes.Default);
                view.invokeOperation("refresh");
                // After refreshing, the view pushes its pending actions to the client so the
                // message and the reloaded list appear together.
                view.sendFormAction(view);
                break;
            }
            case ("add") : {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection)returnData;
                Map<String, Object> params = new HashMap<>(16);
                // The picker's selected primary keys go to AddInterObjTask under "evalobjlist",
                // together with this activity's id. Its callback id "addinterobj" leads to the
                // next case.
                params.put("evalobjlist", listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray(Long[]::new));
                Long activityId = (Long)getView().getFormShowParameter().getCustomParam("interact");
                params.put("activity", activityId);
                DispatchUtil.dispatch(this, params, AddInterObjTask.class.getName(), ResManager.loadKDString("添加面谈对象", "ToBeInterviewObjList_12", "opmc-epa-formplugin", new Object[0]), true, "addinterobj");
                break;
            }
            case ("addinterobj") : {
                taskCallBack(returnMap, "unifieddist");
                break;
            }
            default:
                break;
        }
    }

    /**
     * Returns silently at each missing piece: no "taskinfo" key, a blank string, an unfinished
     * task, empty data, or an empty parsed object. Only a finished task with data reaches the
     * status switch and the refresh.
     */
    private void taskCallBack(Map<String, Object> returnMap,String type) {
        if (!returnMap.containsKey("taskinfo")) {
            return;
        }
        String taskInfoStr = (String)returnMap.get("taskinfo");
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
        if (!taskInfo.isTaskEnd()) {
            return;
        }
        String data = taskInfo.getData();
        if (HRStringUtils.isEmpty(data)) {
            return;
        }
        JSONObject resultDate = JSONObject.parseObject(data);
        if (ObjectUtils.isEmpty(resultDate)) {
            return;
        }
        String issuccess = (String) resultDate.get("issuccess");
        // "0" shows a success notification, "1" shows a message built from "title" and "errinfo",
        // and "2" opens the check form with the task's "downloadurl". Any other value only
        // refreshes.
        if ("0".equals(issuccess)){
            getView().showSuccessNotification(ResManager.loadKDString("全部成功","ToBeInterviewObjList_13", "opmc-epa-business",new Object[0]));
        }else if ("1".equals(issuccess)){
            getView().showMessage(resultDate.getString("title"),resultDate.getString("errinfo"), MessageTypes.Default);
        }else if ("2".equals(issuccess)){
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_check_show");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String exporturl = (String)resultDate.get("downloadurl");
            showParameter.setCustomParam("downloadurl",exporturl);
            showParameter.setCustomParam("opKey", "addinterobj");
            getView().showForm(showParameter);
        }
        getView().invokeOperation("refresh");
    }

    /**
     * The unchecked cast trusts that map returns use string keys.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData instanceof Map) {
            return (Map<String, Object>) returnData;
        }
        return new HashMap<>(16);
    }

    /**
     * Applies the flow version chosen in the flow-change form to each selected object that is
     * still JOINED. Objects that changed status count as failures. A JOINED object is updated and
     * saved only when a process instance was pre-created for it.
     */
    private void changeAssessGroupFLow(Map<String, Object> returnMap) {
        DynamicObject[] evaluationObjects = getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        // The chosen flow version is taken as the first value in the returned map, so that map's
        // first value must be a Long.
        Long flowVid = (Long)returnMap.values().toArray()[0];
        List<String> errorMsg = new ArrayList<>(16);
        List<DynamicObject> statusSuccessObj = Lists.newArrayList();
        for (DynamicObject evaluationObj : evaluationObjects) {
            String interStatus = evaluationObj.getString("interstatus");
            if (!HRStringUtils.equals(interStatus, InterStatusEnum.JOINED.getStatus())) {
                errorMsg.add(ResManager.loadKDString("{0} {1}：面谈对象当前面谈状态已不在“待面谈”，不能切换面谈流程", "ToBeInterviewObjList_14", "opmc-epa-formplugin", new Object[]{evaluationObj.getString("perffile.name"), evaluationObj.getString("perffile.billno")}));
            } else {
                statusSuccessObj.add(evaluationObj);
            }
        }
        // Process instances are pre-created before any field is set. Each result is keyed by
        // object id, and objects without an instance are left unchanged and are not counted as a
        // success or as a failure.
        Map<Long, Long> objRefProInstMap = InterViewObjUtils.preCreateProcessInstance(statusSuccessObj.toArray(new DynamicObject[0]), flowVid);
        List<DynamicObject> successObj = new ArrayList<>(16);
        // All saved objects share one timestamp and the current user as modifier.
        Date date =  new Date();
        long userId = UserServiceHelper.getCurrentUserId();
        for (DynamicObject evaluationObj : statusSuccessObj) {
            Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
            if (!ObjectUtils.isEmpty(formulateFlowId)) {
                evaluationObj.set("interflow", flowVid);
                evaluationObj.set("interflowins", formulateFlowId);
                evaluationObj.set("modifier", userId);
                evaluationObj.set("modifytime", date);
                successObj.add(evaluationObj);
            }
        }
        if(successObj.size() >0){
            INTERVIEW_OBJ_ENTITY_SERVICE.save(successObj.toArray(new DynamicObject[0]));
        }
        // For a single selection, at most one of the two notifications applies.
        if (evaluationObjects.length == 1) {
            if (successObj.size() == 1) {
                getView().showSuccessNotification(ResManager.loadKDString("切换成功","ToBeInterviewObjList_15","opmc-epa-formplugin",new Object[0]));
            }
            if (errorMsg.size() == 1) {
                getView().showErrorNotification(errorMsg.get(0));
            }
        } else{
            String title = ResManager.loadKDString("共{0}条数据，切换流程成功{1}条，失败{2}条", "ToBeInterviewObjList_16", "opmc-epa-formplugin", new Object[]{evaluationObjects.length, successObj.size(), errorMsg.size()});
            String msg = String.join("\n", errorMsg);
            getView().showMessage(title,msg,MessageTypes.Default);
        }
        // Refreshes this list, then exchanges form actions with the parent view so that both pages
        // show the updated flows.
        IFormView parentView = this.getView().getParentView();
        this.getView().invokeOperation("refresh");
        parentView.sendFormAction(this.getView());
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // 方案搜索页签过滤条件组装
        InterviewSchemeSearchUtils.filterF7Select(getView(), args);
        super.filterContainerBeforeF7Select(args);
    }
}
