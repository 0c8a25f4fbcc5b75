/*
 * Lists the assessment objects that have not yet joined the activity whose id the parent form
 * passes as the "activity" custom parameter, and adds the selected ones to it. setFilter narrows
 * the rows with ActivityManageUtils.generatorFilter. The joinactivity operation goes one of two
 * ways. If the activity is still to be executed, a startup dialog opens, and its close callback
 * starts the activity and may then add the selection. Otherwise syncAddActObject validates the
 * selected rows and dispatches a background task. It also writes the result counts to the parent
 * view's page cache, and closedCallBack reads them back when the task dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.actevalobj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.task.ActivityAddNotJoinTask;
import kd.opmc.epa.business.utils.ActivityManageUtils;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;

/**
 * @describe: 暂未加入考核的考核对象
 */
public class EvalObjNotLoinList extends EvalObjBaseList {
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE = AssessGroupApplicationService.getInstance();
    private final static AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE=AssessSchemeApplicationService.getInstance();
    private final static ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();

    /**
     * Page-cache keys under which syncAddActObject stores the success and failure counts for
     * closedCallBack to read; the total goes under the literal key "all".
     */
    private static final String SUCCESS_LIST = "notjoin_success_list";
    private static final String FAILED_LIST = "notjoin_faild_list";
    private static final String ALL_LIST = "notjoin_all_list";

    /**
     * Operation key that triggers the join flow in beforeDoOperation and afterDoOperation.
     */
    private static final String OPERATE_JOIN_ACTIVITY = "joinactivity";

    /**
     * Parameter key under which the validated object ids are handed to ActivityAddNotJoinTask.
     */
    private static final String NOT_JOIN_ACTOBJ = "notJoinIds";

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Columns are pinned only when they exist in this list's layout; a missing key gives null
        // and is skipped.
        List<String> fixedColumnList = Arrays.asList("fseq","person.headsculpture", "perffile.name", "perffile.number",  "person.name", "person.number");
        fixedColumnList.forEach(column -> {
            if(args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        DynamicObject activity = getCurActivity();
        // The scheme id comes from the activity's "scheme" reference, while getScopeGroupsByAct
        // reads "executescheme" instead.
        long schemeId = activity.getDynamicObject("scheme").getLong("id");
        List<QFilter> qFilters = evt.getQFilters();
        //过滤条件
        ActivityManageUtils.generatorFilter(activity, schemeId, qFilters);
    }

    /**
     * Collects the ids of the assessment groups that belong to the assessment scope of the
     * activity's execute scheme.
     */
    private Set<Long> getScopeGroupsByAct(DynamicObject activity) {
        DynamicObject executeScheme = activity.getDynamicObject("executescheme");
        Long assessScopeId = executeScheme.getDynamicObject("assessscope").getLong("id");
        DynamicObject[] assessGroups = ASSESS_GROUP_APPLICATION_SERVICE.queryListByScopeId(true, assessScopeId);
        return Arrays.stream(assessGroups).map(group -> group.getLong("id")).collect(Collectors.toSet());
    }



    /**
     * Queries the activity again on every call, so a status check sees the stored state at that
     * moment and not a value cached in the plugin.
     */
    private DynamicObject getCurActivity() {
        Object customParam = this.getView().getFormShowParameter().getCustomParam("activity");
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(customParam);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (OPERATE_JOIN_ACTIVITY.equals(source.getOperateKey())) {
            DynamicObject curActivity = getCurActivity();

            // 待执行的活动需先启动，已完成的活动不能执行考核对象加入动作
            String activityStatus = curActivity.getString("activitystatus");
            // A to-be-executed activity is not joined directly. A modal startup form opens
            // instead, with the activity id and the period dates as yyyy-MM-dd, and the join
            // resumes only from closedCallBack under action id "epa_activity".
            if (ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(activityStatus)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_activitystartup");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                Long id = (Long) getView().getFormShowParameter().getCustomParam("activity");
                DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(id);
                showParameter.setCustomParam("activity_id", id);
                // The period dates are passed only when the activity is found; the id and the
                // confirmupdate flag are sent either way.
                if(assessActivity != null) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    showParameter.setCustomParam("periodstartdate", sdf.format(assessActivity.getDate("periodstartdate")));
                    showParameter.setCustomParam("periodenddate", sdf.format(assessActivity.getDate("periodenddate")));
                }
                showParameter.setCustomParam("confirmupdate", Boolean.TRUE);
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
                this.getView().showForm(showParameter);
                // Cancelling stops the operation itself from running while the startup dialog is
                // open.
                args.setCancel(true);
                return;
            }

            // This check comes after the startup branch, so a to-be-executed activity opens the
            // startup dialog even when no row is selected.
            if (CollectionUtils.isEmpty(getSelectedRows())) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "EvalObjNotLoinList_0", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            if (ActivityStatusEnum.COMPLETED.getValue().equals(activityStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("考核活动已结束，该功能不可用", "EvalObjNotLoinList_1", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // The operation receives the activity id as a string variable and "0" as its batch
            // size variable.
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("activity",Long.toString(activityId));
            operateOption.setVariableValue("batchop_batchsize","0");
            source.setOption(operateOption);
            //添加评估对象
            syncAddActObject(activityId);
        }
    }

    /**
     * Validates the selected primary keys against the activity, and only the ids that pass go to
     * the background task. Example: 5 rows are selected and 2 fail validation; the cache then
     * holds all=5, success=3 and failed=2, and the task receives 3 ids.
     */
    private void syncAddActObject(Long activityId) {
        List<Long> sucessList = new ArrayList<>();
        List<Long> failedList = new ArrayList<>();
        StringBuilder errorMessage = new StringBuilder();
        Object[] objIds = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).toArray();
        // valid fills the two lists and the error text, which are passed in as out-parameters.
        ActivityManageUtils.valid(sucessList, failedList, errorMessage, objIds,
                activityId);

        // 执行后台任务，添加评估对象
        Map<String, Object> params = new HashMap<>(16);
        // 添加参数
        Map<String, String> result = new HashMap<>(16);
        params.put("activity_id", activityId);
        params.put(NOT_JOIN_ACTOBJ, sucessList);
        result.put(SUCCESS_LIST, String.valueOf(sucessList.size()));
        result.put(FAILED_LIST, String.valueOf(failedList.size()));
        result.put("all", String.valueOf(getSelectedRows().size()));
        result.put("errorMessage", errorMessage.toString());
        // The counts are kept as strings in the parent view's cache, because closedCallBack reads
        // them from there and parses the failure count with Long.parseLong.
        this.getView().getParentView().getPageCache().put(result);

        // 执行后台任务
        ActivityDispatchUtils.dispatch(this, params, ActivityAddNotJoinTask.class.getName(),
                ResManager.loadKDString("添加评估对象", "EvalObjNotLoinList_2", "opmc-epa-formplugin"), true, "auto_add_evaluation_objects");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (OPERATE_JOIN_ACTIVITY.equals(source.getOperateKey())) {
            // Reloads the list so that objects which have joined drop out of it.
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (OPERATE_JOIN_ACTIVITY.equals(callBackId)) {
            if (event.getResult().equals(MessageBoxResult.Yes)) {

            }
        }
    }


    /**
     * 关闭弹窗触发
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A close without return data ends handling for both action ids.
        if (returnData == null) {
            return;
        }

        if ("auto_add_evaluation_objects".equals(closedCallBackEvent.getActionId())) {
            IFormView parentView = this.getView().getParentView();
            // The failure count decides the message. With failed=2, all=5 and success=3, the title
            // reports 5 rows, 3 added and 2 failed; with failed=0, only the total and the added
            // count appear. The collected error text is shown as the message detail.
            Long failedCount = Long.parseLong(parentView.getPageCache().get(FAILED_LIST));
            String title = null;
            if (failedCount > 0) {
                title = ResManager.loadKDString("共{0}条单据，添加成功{1}条，失败{2}条。", "EvalObjNotLoinList_3", "opmc-epa-formplugin", parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST), parentView.getPageCache().get(FAILED_LIST));
            } else {
                title =ResManager.loadKDString( "共{0}条单据，成功添加{1}条。", "EvalObjNotLoinList_4", "opmc-epa-formplugin", parentView.getPageCache().get("all"), parentView.getPageCache().get(SUCCESS_LIST));
            }
            this.getView().showMessage(title, parentView.getPageCache().get("errorMessage"), MessageTypes.Default);
            this.getView().invokeOperation("refresh");
        }

        // The startup dialog returned data, so the activity is set to executing and stamped with
        // the current start date before any objects are added. Its id comes from the parent form's
        // pkId, not from the custom parameter.
        if ("epa_activity".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (result == null) {
                return;
            }
            BaseShowParameter showParameter = (BaseShowParameter) this.getView().getParentView().getFormShowParameter();
            Object pkId = showParameter.getPkId();
            DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkId);
            activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
            activityDynObj.set("startupdate", new Date());
            ASSESS_ACTIVITY_APPLICATION_SERVICE.updateActivityDynObj(activityDynObj);
            // 是否同步添加考核对象
            if (HRStringUtils.equals((String) result.get("data"), "1")) {
                String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
                long currUserId = RequestContext.get().getCurrUserId();
                boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "1//K7E3YE3D6");
                if (!hasPermission) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“启动”权限，请联系管理员。", "EvalObjNotLoinList_5", "opmc-epa-formplugin"), caption));
                    return;
                }

                syncAddActObject((Long) pkId);
            } else {
                // 只修改状态
                this.getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "EvalObjNotLoinList_6", "opmc-epa-formplugin"));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * Fills each selected row's name with the person name of its assessment object. It does this
     * for the event's rows and again for the rows returned by billlistap's
     * sortListSelectedRowsByKeys. Primary keys are cast to Long.
     */
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
        ListSelectedRowCollection listSelectedRows = evt.getListSelectedRowCollection();
        // An empty selection returns before any objects are loaded.
        if(listSelectedRows.size() ==  0){
            return;
        }
        List<Long> selectIds = listSelectedRows.stream().map(data -> (Long) data.getPrimaryKeyValue()).collect(Collectors.toList());
        // String forms of the same keys, in selection order, for sortListSelectedRowsByKeys.
        List<String> sortIds = listSelectedRows.stream().map(data -> data.getPrimaryKeyValue() + "").collect(Collectors.toList());
        DynamicObject[] datas = ASSESS_OBJECT_APPLICATION_SERVICE.loadDynamicObjectArrayByIds(selectIds.toArray());
        Map<Long, String> map = Arrays.stream(datas).collect(Collectors.toMap(data -> data.getLong("id"), data -> data.getString("person.name")));
        for (ListSelectedRow row : listSelectedRows) {
            // Rows whose id is not in the loaded map get a null name.
            row.setName(map.get(row.getPrimaryKeyValue()));
        }
        BillList list = (BillList)this.getControl("billlistap");
        // The sorted collection is a separate result, so its rows are named as well.
        ListSelectedRowCollection all = list.sortListSelectedRowsByKeys(sortIds);
        for (ListSelectedRow row : all) {
            row.setName(map.get(row.getPrimaryKeyValue()));
        }

    }
}
