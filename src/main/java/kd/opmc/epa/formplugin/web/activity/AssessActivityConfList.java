/*
 * Backs the assessment activity list: it blocks opening while an upgrade is pending, checks list
 * operations and either cancels them or lets them run, opens dialogs and tabs, and fills per-row
 * evaluation object counts. beforeDoOperation and beforeItemClick check each operation first and
 * cancel on failure. After a successful run, afterDoOperation opens a follow-up form or changes
 * the activity status. confirmCallBack and closedCallBack then finish the multi-step flows (end,
 * start up, summary rule sync, permission update). The instance field actObjStatusMap and the page
 * cache keys END_ACTIVITY_EXECUTE and ACTIVITY_LIST_EMP_PAGE carry state between these events.
 * When the parent page is scheme management, the manager assignment for the scheme and user
 * further limits rows and actions.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.application.service.upgradeparam.UpgradeParamApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entity.ActObjStatBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityObjRecordEntityService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.perfsumcal.service.PerfSumDomainService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.task.AtivityPermUpdateTask;
import kd.opmc.epa.business.task.StartUpActivityAddActObjectTask;
import kd.opmc.epa.formplugin.web.utils.ActivityDispatchUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;

/**
 * 考核活动配置列表
 *
 */
public class AssessActivityConfList extends HRDataBaseList {
    private static final Log LOG = LogFactory.getLog(AssessActivityConfList.class);
    /**
     * Application and entity services are read into static finals once, when the class
     * initialises, and every instance of this list plugin shares them.
     */
    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = AssignManagerApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final ActivityEvaluationObjectApplicationService ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY = AssessActivityEntityService.getInstance();
    private static final ActivityObjRecordEntityService ACTIVITY_OBJ_RECORD = ActivityObjRecordEntityService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACT_EVAL_OBJ_ENTITY_SERVICE = ActivityEvaluationObjectEntityService.getInstance();
    private static final UpgradeParamApplicationService UPGRADE_PARAM_APPLICATION_SERVICE = UpgradeParamApplicationService.getInstance();
    private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();
    private static final PerfSumDomainService PERF_SUM_DOMAIN_SERVICE = PerfSumDomainService.getInstance();
    private static final TimeTagEntityService TIME_TAG_ENTITY_SERVICE = TimeTagEntityService.getInstance();
    /**
     * Operation keys matched against the operate key in beforeDoOperation and afterDoOperation.
     * Several of them are also used as confirm or close callback ids.
     */
    private static final String BATCH_NEW = "batchnew";
    private static final String START_UP_ACTIVITY = "startupactivity";
    private static final String END_ACTIVITY = "endactivity";
    private static final String DELETE = "delete";
    /**
     * Column keys for the four count columns filled in packageData. JOINED, HAVE_IN_HAND and
     * COMPLETED are also the hyperlink field names handled in billListHyperLinkClick.
     */
    private static final String ALL = "all";
    private static final String JOINED = "joined";
    private static final String HAVE_IN_HAND = "haveinhand";
    private static final String COMPLETED = "completed";
    private static final String DO_NOTHING_ADD = "donothing_add";
    /**
     * Maps activity id to its evaluation object counts for the rows of the page being packaged.
     * beforePackageData replaces it for each page and packageData reads it per cell, so the two
     * must run on the same plugin instance and in that order.
     */
    private Map<Long, ActObjStatBo> actObjStatusMap = new HashMap<>();
    /**
     * Page cache key holding the page id of the embedded empty-data page, so processEmptyDataPage
     * can close that page later once activities exist.
     */
    private static final String ACTIVITY_LIST_EMP_PAGE = "activitylistemppage";
    /**
     * Page cache flag set to "true" by confirmCallBack after the user confirms ending.
     * beforeDoOperation lets the end operation run only when the flag is present, and endActivity
     * removes it afterwards.
     */
    private static final String END_ACTIVITY_EXECUTE = "end_activity_execute";
    private static final String CANCEL_START_UP = "cancel_start_up";
    private static final String CANCEL_END = "cancel_end";
    private static final String ACTIVITY_UPDATE = "activity_update";
    private static final String SYNC_MPRULE = "sync_mprule";
    /**
     * Compared with the scheme's cycle type id in checkCanUpdate. When they match and the scheme
     * is not a period assessment, summary rule sync is refused.
     */
    private static final Long CYCLE_YEAR = 1363179570613844992L;

    @Override
    public void preOpenForm(PreOpenFormEventArgs args) {
        super.preOpenForm(args);
        // The key is scoped per tenant, for example "isUpdateActivity" followed by the current
        // tenant id, inside the shared "customRegion" cache. Only the exact value "1" blocks.
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        String key = "isUpdateActivity" + RequestContext.get().getTenantId();
        // A failing cache read is logged and ignored, so the method still reaches the
        // upgrade-parameter check instead of blocking or failing the open.
        try {
            if ("1".equals(cache.get(key))) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。", "AssessActivityConfList_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
        } catch (Exception e) {
            String errorMsg = "cache error, read error: " + e.getMessage();
            LOG.error(errorMsg, e);
        }

        DynamicObject upgradeParamObj = UPGRADE_PARAM_APPLICATION_SERVICE.getUpgradeParam();
        boolean isupgrade = upgradeParamObj.getBoolean("isupgrade");
        if (isupgrade) {
            // This check runs only while isupgrade is true. The open is blocked if any activity
            // still has dynamicpermission equal to 0L.
            QFilter activityQFilter = new QFilter("dynamicpermission", "=", 0L);
            if (ACTIVITY_ENTITY.isExists(activityQFilter)) {
                args.setCancel(true);
                args.setCancelMessage(ResManager.loadKDString("功能实施部署中，请前往“目标绩效云>个人绩效考核>基础配置>系统升级管理”升级功能，数据升级完成后，提示将不再出现。如无”升级功能“权限，请联系系统管理员。", "AssessActivityConfList_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        List<String> fixedColumnList = Arrays.asList("fseq", "number", "name");
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        ListSelectedRowCollection col = getSelectedRows();
        // A missing operation result counts as a failure, so no follow-up action runs for it.
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        switch (operateKey) {
            case BATCH_NEW:
                showBatchAddEvalActivity(isSuccess);
                break;
            case START_UP_ACTIVITY:
                showStartUpConfirmBox(isSuccess);
                break;
            case END_ACTIVITY:
                endActivity(col, isSuccess);
                break;
            case DO_NOTHING_ADD:
                showAddEvalActivity(isSuccess);
                break;
            case CANCEL_START_UP:
                if (isSuccess) {
                    // Cancelling start-up moves the first selected activity back to
                    // to-be-executed, and updataActivityStatus then clears its startupdate.
                    // Cancelling end in the next branch moves it back to executing and clears
                    // enddate.
                    this.updataActivityStatus((Long) col.getPrimaryKeyValues()[0], ActivityStatusEnum.TO_BE_EXECUTE.getValue());
                    getView().invokeOperation("refresh");
                }
                break;
            case CANCEL_END:
                if (isSuccess) {
                    this.updataActivityStatus((Long) col.getPrimaryKeyValues()[0], ActivityStatusEnum.EXECUTING.getValue());
                    getView().invokeOperation("refresh");
                }
                break;
            case SYNC_MPRULE:
                if (isSuccess) {
                    // Nothing is synced here. The sync itself runs in confirmCallBack under the
                    // SYNC_MPRULE id, and only after the user answers Yes and passes a second
                    // permission check.
                    getView().showConfirm(ResManager.loadKDString("将依据考核计划的汇总规则同步至当前考核活动，同步之后考核活动上原汇总规则不可恢复，确定继续吗？", "AssessActivityConfList_1", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(SYNC_MPRULE, this));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 仅仅更新状态
     *
     * @param activityId
     * @param status
     */
    private void updataActivityStatus(Long activityId, String status) {
        // Loads the activity and clears the date of the state being rolled back. Moving to
        // to-be-executed clears startupdate, and moving to executing clears enddate. Any other
        // status only has activitystatus overwritten. The result is saved through
        // updateActivityDynObj, not the full saveActivity path.
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

        if (HRStringUtils.equals(ActivityStatusEnum.TO_BE_EXECUTE.getValue(), status)) {
            activityDynObj.set("startupdate", null);
        } else if (HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), status)) {
            activityDynObj.set("enddate", null);
        }

        activityDynObj.set("activitystatus", status);
        ASSESS_ACTIVITY_APPLICATION_SERVICE.updateActivityDynObj(activityDynObj);
    }

    private void endActivity(ListSelectedRowCollection col, boolean isSuccess) {
        //如果通过结束校验
        if (isSuccess && HRStringUtils.isNotEmpty(getPageCache().get(END_ACTIVITY_EXECUTE))) {
            ASSESS_ACTIVITY_APPLICATION_SERVICE.endActivity((Long) col.getPrimaryKeyValues()[0]);
            getView().showSuccessNotification(ResManager.loadKDString("结束成功", "AssessActivityConfList_2", "opmc-epa-formplugin", new Object[0]));
            refreshActivityList();
        }
        // The flag is removed after each pass, so the next end click goes through the checks and
        // the confirm box again.
        getPageCache().remove(END_ACTIVITY_EXECUTE);
    }

    private void showStartUpConfirmBox(boolean isSuccess) {
        // Opens the start-up dialog only after startUpActivity has let the operation through. On
        // close, its "epa_activity" callback sets the activity to executing and may dispatch the
        // task that adds evaluation objects.
        if (!isSuccess) {
            return;
        }
        ListSelectedRowCollection col = getSelectedRows();
        if (isNotOnlyOneSelect(col)) {
            return;
        }
        // A new formatter is made on each call and never shared. It turns the period start and end
        // dates into year-month-day text for the dialog's custom parameters.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(col.getPrimaryKeyValues()[0]);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activitystartup");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity_id", col.getPrimaryKeyValues()[0]);
        showParameter.setCustomParam("periodstartdate", sdf.format(assessActivity.getDate("periodstartdate")));
        showParameter.setCustomParam("periodenddate", sdf.format(assessActivity.getDate("periodenddate")));
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_activity"));
        getView().showForm(showParameter);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "name":
                // Cancelling stops the platform's default hyperlink action, so only the page
                // opened below is shown.
                args.setCancel(true);
                // 校验互斥
                if (checkMutex()) {
                    return;
                }
                if (!hasProcessManagePermission()) {
                    return;
                }
                showProcessManagePage(args);
                break;

            case JOINED:
            case HAVE_IN_HAND:
            case COMPLETED:
                args.setCancel(true);
                if (!hasProcessManagePermission()) {
                    return;
                }
                // Maps the clicked column to the status value passed to the page. joined gives
                // "10", haveinhand gives "20" and completed gives "30"; for example, clicking a
                // completed count passes "30".
                String assessstaus = "10";
                if (HRStringUtils.equals(fieldName, HAVE_IN_HAND)) {
                    assessstaus = "20";
                } else if (HRStringUtils.equals(fieldName, COMPLETED)) {
                    assessstaus = "30";
                }
                showJoinPage("joinedap", "-6", assessstaus);

                break;
            default:
                break;
        }
    }

    private boolean hasProcessManagePermission() {
        // Checks one permission item on epa_activity in the epa app for the current user. On
        // failure it shows an error that names the form's localised caption and returns false, and
        // callers then stop. The caption is read first only for that message.
        String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
        if (!hasPermission) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“执行过程管理”权限，请联系管理员。", "AssessActivityConfList_3", "opmc-epa-formplugin", new Object[0]), caption));
            return false;
        }
        return true;
    }

    /**
     * 校验数据是否被占用
     *
     * @return
     */
    private boolean checkMutex() {
        // Returns true, after showing an error, when the focused row's network-control lock
        // ("default_netctrl" on epa_activity) is held by someone else. A lock held by the current
        // user in the same global session returns false, so the user's own open editor does not
        // block them.
        DataMutex dataMutex = DataMutex.create();
        Map<String, String> lockInfo = dataMutex.getLockInfo(String.valueOf((Object) getFocusRowPkId()), "default_netctrl",
                "epa_activity");
        if (lockInfo != null && lockInfo.size() > 0) {
            StringBuilder builder = new StringBuilder();
            Long userId = Long.valueOf(lockInfo.get("userid"));
            String client = lockInfo.get("client");
            String sessionId = lockInfo.get("GLOBALSESSION");
            // A lock user id of -1 is shown as "guest". Otherwise the user's name comes from the
            // cached bos_user record and is left out if that record is not found.
            if (userId == -1) {
                builder.append("guest");
            } else {
                DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user");
                if (userObj != null) {
                    builder.append(userObj.getString("name"));
                }
            }
            // A non-blank client value picks the "editing on PC" wording. Otherwise the generic
            // "editing this record" wording is used.
            if (StringUtils.isNotBlank(client)) {
                builder.append(ResManager.loadKDString("正在PC端编辑该记录，", "AssessActivityConfList_4", "opmc-epa-formplugin", new Object[0]));
            } else {
                builder.append(ResManager.loadKDString("正在编辑该记录，", "AssessActivityConfList_5", "opmc-epa-formplugin", new Object[0]));
            }
            // 判断是否为当前用户/session
            if (HRStringUtils.equals(lockInfo.get("userid"), String.valueOf(RequestContext.get().getCurrUserId()))
                    && HRStringUtils.equals(sessionId, RequestContext.get().getGlobalSessionId())) {
                return false;
            }
            builder.append(ResManager.loadKDString("请稍后再试或联系系统管理员。", "AssessActivityConfList_6", "opmc-epa-formplugin", new Object[0]));
            getView().showErrorNotification(builder.toString());
            return true;
        }
        return false;
    }

    private void showBatchAddEvalActivity(boolean isSuccess) {
        // Forwards this list's own schemeId custom parameter to the batch generation dialog. Its
        // close callback shows a success message when the returned map holds genActivitySuccess
        // "true", and refreshes the list in every case.
        if (!isSuccess) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_batchaddactivity");
        showParameter.setCustomParam("schemeId", getView().getFormShowParameter().getCustomParam("schemeId"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_batchaddactivity"));
        getView().showForm(showParameter);
    }

    /**
     * 无需弹出批量生成考核活动界面
     *
     * @param isSuccess
     */
    private void showAddEvalActivity(boolean isSuccess) {
        // Opens the add dialog. On close, the returned map is passed to showEvaluationActivity,
        // which opens a new activity bill.
        if (!isSuccess) {
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_addevalactivity");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_addevalactivity"));
        getView().showForm(showParameter);
    }

    private void startUpActivity(BeforeDoOperationEventArgs args) {
        // Checks done before start-up runs, cancelling at the first failure. Exactly one row must
        // be selected, the activity must still exist, the manager scope check must pass, and the
        // status must be to-be-executed. Only when all pass does afterDoOperation open the
        // start-up dialog.
        ListSelectedRowCollection col = getSelectedRows();
        if (isNotOnlyOneSelect(col)) {
            args.setCancel(true);
            return;
        }
        DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(col.getPrimaryKeyValues()[0]);
        if (HRObjectUtils.isEmpty(assessActivity)) {
            getView().showErrorNotification(ResManager.loadKDString("考核活动已删除", "AssessActivityConfList_7", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (checkPermission(new DynamicObject[]{assessActivity})) {
            getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessActivityConfList_8", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        if (!HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.TO_BE_EXECUTE.getValue())) {
            getView().showErrorNotification(ResManager.loadKDString("仅支持启动“待执行”的数据。", "AssessActivityConfList_9", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

    }

    /**
     * 校验分管人员的评估范围是否未覆盖所选考核活动
     *
     * @param dys
     * @return true 无权限，false 有权限
     */
    private boolean checkPermission(DynamicObject[] dys) {
        // Applies only when the parent page id contains "epa_schememanagement". Otherwise it
        // always returns false. It collects each activity's executescheme.assessscope id and
        // returns true when the manager assignment has isscopecheck off and its objectscope ids do
        // not contain all of them. For example, scopes [11, 12] with activities in [11, 13] give
        // true. No manager record, or isscopecheck on, gives false.
        String pageId = this.getView().getParentView() == null ? "" : this.getView().getParentView().getPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            List<Long> ids = Arrays.stream(dys).map(obj -> (Long) obj.getDynamicObject("executescheme.assessscope").getPkValue()).collect(Collectors.toList());

            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean scopeCheck = manager.getBoolean("isscopecheck");
                if (!scopeCheck) {
                    DynamicObjectCollection scopes = manager.getDynamicObjectCollection("objectscope");
                    List<Long> scopeIds = scopes.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    return !scopeIds.containsAll(ids);
                }
            }

        }

        return false;
    }

    private void endActivityCheck() {
        // First pass of ending. The activity must be executing, and the service check for
        // unfinished assessments must return false; either failure shows a tip and refreshes.
        // Otherwise a confirm box is shown, worded by whether any evaluation object exists. Both
        // boxes use the END_ACTIVITY callback id.
        ListSelectedRowCollection col = getSelectedRows();
        if (isNotOnlyOneSelect(col)) {
            return;
        }
        DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(col.getPrimaryKeyValues()[0]);
        if (HRObjectUtils.isEmpty(assessActivity)) {
            return;
        }
        if (!HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.EXECUTING.getValue())) {
            getView().showTipNotification(ResManager.loadKDString("只允许结束状态为“执行中”的考核活动", "AssessActivityConfList_10", "opmc-epa-formplugin", new Object[0]));
            refreshActivityList();
        } else if (ASSESS_ACTIVITY_APPLICATION_SERVICE.checkEndAssessStatus((Long) col.getPrimaryKeyValues()[0])) {
            getView().showTipNotification(ResManager.loadKDString("考核活动中存在评估对象未完成考核，不可结束。", "AssessActivityConfList_11", "opmc-epa-formplugin", new Object[0]));
            refreshActivityList();
        } else if (ACTIVITY_EVALUATION_OBJECT_APPLICATION_SERVICE.isExistsEvalObj((Long) col.getPrimaryKeyValues()[0])) {
            getView().showConfirm(ResManager.loadKDString("考核活动将结束，继续结束吗？", "AssessActivityConfList_13", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(END_ACTIVITY, this));
        } else {
            //无参与考核的评估对象
            getView().showConfirm(ResManager.loadKDString("考核活动中无参与考核的评估对象，是否继续结束？", "AssessActivityConfList_12", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(END_ACTIVITY, this));
        }
    }

    private boolean isNotOnlyOneSelect(ListSelectedRowCollection col) {
        // Returns true and shows a tip when the selection is not exactly one row. For example, no
        // rows gives "please select" and three rows gives "only 1 allowed". Callers cancel on
        // true.
        if (col.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AssessActivityConfList_14", "opmc-epa-formplugin", new Object[0]));
            return true;
        }
        if (col.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("只允许执行1条数据", "AssessActivityConfList_15", "opmc-epa-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        if (!checkItemPermission()) {
            getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessActivityConfList_8", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }

        switch (operateKey) {
            case START_UP_ACTIVITY:
                startUpActivity(args);
                break;
            case END_ACTIVITY:
                ListSelectedRowCollection rows = getSelectedRows();
                // An empty selection gives null here, and the scope check below is skipped.
                DynamicObject assessActivity = rows.isEmpty() ? null : ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(rows.getPrimaryKeyValues()[0]);
                if (!HRObjectUtils.isEmpty(assessActivity)) {
                    if (checkPermission(new DynamicObject[]{assessActivity})) {
                        getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessActivityConfList_8", "opmc-epa-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                }

                // Ending runs in two passes. On the first click the END_ACTIVITY_EXECUTE
                // page-cache flag is empty, so the checks and confirm box run here and the
                // operation is cancelled. Confirming sets the flag and invokes "endactivity"
                // again. That second pass goes past this point and is carried out in
                // afterDoOperation. An operation already cancelled above only clears the flag.
                if (args.isCancel()) {
                    getPageCache().remove(END_ACTIVITY_EXECUTE);
                } else if (HRStringUtils.isEmpty(getPageCache().get(END_ACTIVITY_EXECUTE))) {
                    // endActivityCheck shows its messages or confirm box, and the cancel makes
                    // sure the first click never carries out the end operation itself.
                    endActivityCheck();
                    args.setCancel(true);
                }
                break;
            case DELETE:
                //批量删除需要校验，权限
                ListSelectedRowCollection col = getSelectedRows();
                // Collects the ids of all selected rows, so a multi-row delete is scope-checked
                // for every activity at once.
                List<Long> ids = col.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
                DynamicObject[] activitys = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryByIds(ids);

                if (checkPermission(activitys)) {
                    getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessActivityConfList_8", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                }

                break;
            case CANCEL_START_UP:
                cancelStartUpActivity(args);
                break;
            case ACTIVITY_UPDATE:
                // An operation already cancelled by the item permission check dispatches nothing.
                if (args.isCancel()) {
                    break;
                }
                // Dispatches AtivityPermUpdateTask through ActivityDispatchUtils with the first
                // selected activity id under "activity_id". Its ACTIVITY_UPDATE close callback
                // then checks whether dynamicpermission was filled.
                Map<String, Object> params = new HashMap<>(16);
                params.put("activity_id", getSelectedRows().getPrimaryKeyValues()[0]);
                ActivityDispatchUtils.dispatch(this, params, AtivityPermUpdateTask.class.getName(), ResManager.loadKDString("启动活动", "AssessActivityConfList_16", "opmc-epa-formplugin", new Object[0]), true, ACTIVITY_UPDATE);
                break;
            case SYNC_MPRULE:
                checkCanUpdate(args);
                break;
            default:
                break;
        }
    }


    /**
     * Checks before summary rule sync, in order, cancelling with a message at the first failure.
     * The activity must not be completed. Its execution scheme's time tag must be the right one. A
     * yearly cycle needs isperiodassess. No object may already be summarised. No evaluation object
     * may have ressyncstatus "20".
     */
    private void checkCanUpdate(BeforeDoOperationEventArgs args) {
        ListSelectedRowCollection rows = getSelectedRows();
        Long activityId = (Long) rows.getPrimaryKeyValues()[0];
        DynamicObject assessActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObject scheme = assessActivity.getDynamicObject("scheme");
        DynamicObject cycleType = scheme.getDynamicObject("cycleType");
        boolean isEnd = HRStringUtils.equals(assessActivity.getString("activitystatus"), ActivityStatusEnum.COMPLETED.getValue());
        if (isEnd) {
            getView().showErrorNotification(ResManager.loadKDString("考核活动已结束，无法使用本功能。", "AssessActivityConfList_17", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        boolean isneedmpgenway = scheme.getBoolean("isneedmpgenway");
        boolean isPeriodAssess = scheme.getBoolean("isperiodassess");
        // Counts as having a rule only when the scheme has an mprule and also needs mpgenway. A
        // scheme with an mprule but isneedmpgenway off takes the else branch.
        boolean hasMpRule = scheme.get("mprule") != null && isneedmpgenway;
        DynamicObject excutescheme = assessActivity.getDynamicObject("executescheme");
        if (hasMpRule) {
            if (scheme.getDynamicObject("mpsoptimetag") == null) {
                getView().showErrorNotification(ResManager.loadKDString("考核计划尚未配置本考核周期“年度需汇总”或“生成年度结果”，同步汇总规则失败。", "AssessActivityConfList_18", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // With a rule, the execution scheme's time tag must equal the scheme's mpsoptimetag. A
            // missing mpsoptimetag is refused just above, before this comparison.
            boolean isMpExcuteScheme = excutescheme.getDynamicObject("timetag").getLong("id") == scheme.getDynamicObject("mpsoptimetag").getLong("ID");
            if (!isMpExcuteScheme) {
                getView().showErrorNotification(ResManager.loadKDString("考核计划尚未配置本考核周期“年度需汇总”或“生成年度结果”，同步汇总规则失败。", "AssessActivityConfList_18", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        } else {
            // Without a rule, the execution scheme's time tag must equal the last element of the
            // time tags the service returns for the scheme's cycle type.
            DynamicObject[] timeTags = TIME_TAG_ENTITY_SERVICE.queryListByCycleType(cycleType.getLong("ID"));
            DynamicObject timeTagsDyn = timeTags[timeTags.length - 1];
            boolean isMpExcuteScheme = excutescheme.getDynamicObject("timetag").getLong("id") == timeTagsDyn.getLong("ID");
            if (!isMpExcuteScheme) {
                getView().showErrorNotification(ResManager.loadKDString("考核计划尚未配置本考核周期“年度需汇总”或“生成年度结果”，同步汇总规则失败。", "AssessActivityConfList_18", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }

        // This applies after either time tag branch has passed. It compares the cycle type id with
        // CYCLE_YEAR and refuses when they match and the scheme is not a period assessment.
        if (CYCLE_YEAR.longValue() == cycleType.getLong("id") && !isPeriodAssess) {
            getView().showErrorNotification(ResManager.loadKDString("考核计划尚未配置本考核周期“年度需汇总”或“生成年度结果”，同步汇总规则失败。", "AssessActivityConfList_18", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // Any object id already summarised for this activity blocks the sync, since syncing would
        // change the rules behind existing summary results.
        boolean completed = ACTIVITY_OBJ_RECORD.queryPerfSummaryedObjIdByActivityId(activityId).size() > 0;
        if (completed) {
            getView().showErrorNotification(ResManager.loadKDString("考核活动中存在评估对象已完成结果汇总，同步汇总规则失败。", "AssessActivityConfList_19", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }

        // The filter is ressyncstatus "20" together with this activity's id. The message shown for
        // a match reports archived results.
        QFilter qFilter = new QFilter("ressyncstatus", "=", "20");
        qFilter.and(new QFilter("activity", "=", activityId));
        boolean isResyncStatus = ACT_EVAL_OBJ_ENTITY_SERVICE.isExists(new QFilter[]{qFilter});
        if (isResyncStatus) {
            getView().showErrorNotification(ResManager.loadKDString("考核活动中存在评估对象已归档结果，同步汇总规则失败。", "AssessActivityConfList_20", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
    }


    private void cancelStartUpActivity(BeforeDoOperationEventArgs args) {
        // Cancel start-up is refused while any evaluation object exists for the first selected
        // activity. Otherwise the operation runs and afterDoOperation moves the status back to
        // to-be-executed.
        ListSelectedRowCollection rows = getSelectedRows();
        if (ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.isExitActivityObjByActivity((Long) rows.getPrimaryKeyValues()[0])) {
            getView().showErrorNotification(ResManager.loadKDString("考核活动中已存在评估对象，可删除评估对象后再撤销启动", "AssessActivityConfList_21", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        if (!checkItemPermission()) {
            getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessActivityConfList_8", "opmc-epa-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if (DELETE.equals(evt.getOperationKey())) {
            ListSelectedRowCollection col = getSelectedRows();
            if (isNotOnlyOneSelect(col)) {
                evt.setCancel(true);
            }

            List<Long> ids = col.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] activityDynObjArr = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryByIds(ids);

            if (checkPermission(activityDynObjArr)) {
                getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessActivityConfList_8", "opmc-epa-formplugin", new Object[0]));
                evt.setCancel(true);
            } else {
                for (DynamicObject activity : activityDynObjArr) {
                    if (HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.EXECUTING.getValue()) || HRStringUtils.equals(activity.getString("activitystatus"), ActivityStatusEnum.COMPLETED.getValue())) {
                        getView().showErrorNotification(ResManager.loadKDString("只可删除状态为待执行的数据", "AssessActivityConfList_22", "opmc-epa-formplugin", new Object[0]));
                        evt.setCancel(true);
                    }
                }
            }
        }

    }

    private void showProcessManagePage(HyperLinkClickArgs args) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(getFocusRowPkId());
        // The page id combines this list's page id, the app id and the activity pk, so each
        // activity gets its own page id per list page. The caption adds the selected row's name.
        baseShowParameter.setPageId(getView().getPageId() + getView().getFormShowParameter().getAppId() + getFocusRowPkId());
        String activityName = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo().getName();
        String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "AssessActivityConfList_23", "opmc-epa-formplugin", new Object[0]), activityName);
        baseShowParameter.setCaption(caption);
        getView().showForm(baseShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (actionId) {
            //安排考核活动回调
            case "epa_batchaddactivity":
                // A success message appears only when the returned map says "true". The list is
                // refreshed either way, so rows the dialog created before failing still show.
                if (returnData instanceof Map) {
                    Map<String, String> returnDataMap = (Map<String, String>) returnData;
                    if (Boolean.TRUE.toString().equals(returnDataMap.get("genActivitySuccess"))) {
                        getView().showSuccessNotification(ResManager.loadKDString("生成成功。", "AssessActivityConfList_24", "opmc-epa-formplugin", new Object[0]));
                    }
                }
                refreshActivityList();
                break;
            //新增考核活动回调
            case "epa_addevalactivity":
                showEvaluationActivity(closedCallBackEvent);
                break;
            //考核活动单据关闭回调
            case "epa_evalactivity":
                refreshActivityList();
                break;
            //启动活动自动生成评估对象回调
            case "auto_add_evaluation_objects":
                // Each missing piece returns early without refreshing: no data, no "taskinfo" key,
                // blank text, a task still running, or empty task data.
                if (returnData == null) {
                    return;
                }
                if (returnData instanceof Map) {
                    Map<String, Object> returnMap = getReturnMap(returnData);
                    if (!returnMap.containsKey("taskinfo")) {
                        return;
                    }
                    String taskInfoStr = (String) returnMap.get("taskinfo");
                    if (StringUtils.isBlank(taskInfoStr)) {
                        return;
                    }
                    // The task info arrives as JSON text in the returned map and is turned back
                    // into a TaskInfo. Its own data field is JSON parsed again below.
                    TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                    if (!taskInfo.isTaskEnd()) {
                        return;
                    }
                    String data = taskInfo.getData();
                    if (HRStringUtils.isEmpty(data)) {
                        return;
                    }
                    JSONObject resultDate = JSONObject.parseObject(data);
                    if (!ObjectUtils.isEmpty(resultDate)) {
                        // The value under the key "sucess" in the task result fills the message
                        // placeholders. The detail text comes from this list's "errorMessage"
                        // custom parameter.
                        String success = resultDate.get("sucess") + "";
                        String title = ResManager.loadKDString("共{0}条单据，成功添加{1}条。", "AssessActivityConfList_25", "opmc-epa-formplugin", success, success);
                        getView().showMessage(title, (String) this.getView().getFormShowParameter().getCustomParam("errorMessage"), MessageTypes.Default);
                    }
                }
                refreshActivityList();
                break;

            case "epa_activity":
                // A null map means the start-up dialog closed without confirming, so nothing
                // changes. Otherwise the returned activity becomes executing with the current time
                // as startupdate, before any evaluation objects are added.
                Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (result == null) {
                    return;
                }
                Long activityId = (Long) result.get("activityId");
                DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
                activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
                activityDynObj.set("startupdate", new Date());
                ASSESS_ACTIVITY_APPLICATION_SERVICE.updateActivityDynObj(activityDynObj);
                // When the dialog returns data "1", evaluation objects are added by a background
                // task. Its "auto_add_evaluation_objects" callback later reports the count and
                // refreshes. Any other value finishes right away with a success message.
                if (HRStringUtils.equals((String) result.get("data"), "1")) {
                    this.startUpAddEvaluationObjects(activityId);
                } else {
                    getView().showSuccessNotification(ResManager.loadKDString("启动成功。", "AssessActivityConfList_26", "opmc-epa-formplugin", new Object[0]));
                    refreshActivityList();
                }
                break;
            case ACTIVITY_UPDATE:
                // Reloads the first selected activity after the permission update task. A
                // still-empty dynamicpermission means the update did not take effect and an error
                // is shown.
                DynamicObject updateActivityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(getSelectedRows().get(0).getPrimaryKeyValue());
                if (updateActivityDynObj.getDynamicObject("dynamicpermission") == null) {
                    getView().showErrorNotification(ResManager.loadKDString("升级失败，请先联系管理员先升级旧权限数据。", "AssessActivityConfList_27", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
                getView().showSuccessNotification(ResManager.loadKDString("升级成功。", "AssessActivityConfList_28", "opmc-epa-formplugin", new Object[0]));

                break;

            default:
                break;
        }
    }

    private Map<String, Object> getReturnMap(Object returnData) {
        // Non-map data yields an empty map, so callers can test keys without casting again.
        if (returnData instanceof Map) {
            return (Map<String, Object>) returnData;
        }
        return new HashMap<>(16);
    }

    //打开新增考核活动单据
    private void showEvaluationActivity(ClosedCallBackEvent closedCallBackEvent) {
        // Opens a new activity bill in add-new status, pre-filled with the executescheme and year
        // from the add dialog's returned map. Non-map data, for example from a dialog that was
        // cancelled, opens nothing. Closing the bill refreshes this list.
        Object viewReturnData = closedCallBackEvent.getReturnData();
        if (viewReturnData instanceof Map) {
            Map closeCallBackPara = (Map) viewReturnData;
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_evalactivity");
            showParameter.setCustomParam("executescheme", closeCallBackPara.get("executescheme"));
            showParameter.setCustomParam("year", closeCallBackPara.get("year"));
            showParameter.setBillStatus(BillOperationStatus.ADDNEW);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalactivity"));
            getView().showForm(showParameter);
        }
    }

    //刷新考核活动列表
    private void refreshActivityList() {
        // Besides invoking refresh, sendFormAction is called on this view. This is the pattern
        // used after callbacks and confirmations elsewhere in the class.
        getView().invokeOperation("refresh");
        getView().sendFormAction(getView());
    }

    /**
     * 确认回调时触发
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only a Yes answer does anything. END_ACTIVITY sets the page cache flag and invokes the
        // end operation again, so beforeDoOperation lets it through and afterDoOperation ends the
        // activity. SYNC_MPRULE checks its own permission item before syncing and then invokes
        // "confirm".
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(resultValue)) {
            switch (actionId) {
                case END_ACTIVITY:
                    getPageCache().put(END_ACTIVITY_EXECUTE, Boolean.TRUE.toString());
                    getView().invokeOperation(END_ACTIVITY);
                    getView().sendFormAction(getView());
                    break;
                case "auto_add_evaluation_objects":
                    ListSelectedRowCollection col = getSelectedRows();
                    long assessActivityPkId = (Long) col.getPrimaryKeyValues()[0];
                    DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(assessActivityPkId);
                    activityDynObj.set("activitystatus", ActivityStatusEnum.EXECUTING.getValue());
                    activityDynObj.set("startupdate", new Date());
                    ASSESS_ACTIVITY_APPLICATION_SERVICE.updateActivityDynObj(activityDynObj);
                    break;
                case SYNC_MPRULE:
                    String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
                    long currUserId = RequestContext.get().getCurrUserId();
                    boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "485L670VPK5Z");
                    if (!hasPermission) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("无“%s”的“同步汇总规则”权限，请联系管理员。", "AssessActivityConfList_29", "opmc-epa-formplugin", new Object[0]), caption));
                        return;
                    }
                    // The rule is rewritten before the "confirm" operation is invoked. A failed
                    // permission check returns earlier and invokes neither.
                    this.updateMPRule();
                    getView().invokeOperation("confirm");
                    break;
                default:
                    break;
            }

        }
    }

    private void updateMPRule() {
        // Copies the scheme's summary settings onto the first selected activity. When the scheme
        // needs mpgenway and the copied mpgenway is "1", it clones the scheme's rule into a new
        // rule and links it. Otherwise the activity's mprule is cleared. For example,
        // isneedmpgenway true with mpgenway "2" leaves mprule null.
        ListSelectedRowCollection rows = getSelectedRows();
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(rows.get(0).getPrimaryKeyValue());

        DynamicObject scheme = activityDynObj.getDynamicObject("scheme");
        //更新汇总属性
        activityDynObj.set("isgenextmpsop", scheme.get("isgenextmpsop"));
        activityDynObj.set("mpsopcategory", scheme.get("mpsopcategory"));
        activityDynObj.set("mpgenway", scheme.get("mpgenway"));
        activityDynObj.set("isneedmpgenway", scheme.get("isneedmpgenway"));
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList<>(10);
        mpRuleSetVO.setEntryentities(entryentities);

        // mpgenway is read from the activity after the copy above, so it already holds the
        // scheme's value.
        if (scheme.getBoolean("isneedmpgenway") && "1".equals(activityDynObj.getString("mpgenway"))) {
            //获取考核计划的汇总规则
            Long ruleId = activityDynObj.getDynamicObject("scheme").getDynamicObject("mprule").getLong("id");
            DynamicObject mpRuleDyn = MP_RULE_ENTITY_SERVICE.queryOne(ruleId);
            MpRuleUtils.buildVoByMpRule(mpRuleDyn, mpRuleSetVO, entryentities);
            // The scheme's rule is rebuilt into a fresh VO and saved as a new rule, so the
            // activity gets its own copy rather than a shared reference to the scheme's rule.
            DynamicObject rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO, 0L);
            activityDynObj.set("mprule", rule);
        } else {

            activityDynObj.set("mprule", null);
        }

        // Clears the activity's summary data tied to the old rules first, then saves the activity
        // with the new settings.
        PERF_SUM_DOMAIN_SERVICE.clearPerfSumDataSyncScheme(activityDynObj.getLong("id"));
        ASSESS_ACTIVITY_APPLICATION_SERVICE.saveActivity(new DynamicObject[]{activityDynObj});
        getView().showSuccessNotification(ResManager.loadKDString("同步汇总规则成功。", "AssessActivityConfList_30", "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        String pageId = parentView.getPageId();

        if (pageId.contains("epa_schememanagement")) {
            List<QFilter> qFilters = evt.getQFilters();

            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean scopeCheck = manager.getBoolean("isscopecheck");
                if (!scopeCheck) {

                    DynamicObjectCollection scopes = manager.getDynamicObjectCollection("objectscope");
                    List<Long> scopeIds = scopes.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());

                    QFilter qFilter = new QFilter("executescheme.assessscope", "in", scopeIds);
                    qFilters.add(qFilter);
                }
            }

        }

        //根据管控组织过滤数据
        HasPermOrgResult result = PermissionServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId());
        //无全部组织权限时，仅能查看有权限组织的数据
        if (!result.hasAllOrgPerm()) {
            QFilter qFilter = new QFilter("scheme.org", "in", result.getHasPermOrgs());
            evt.getQFilters().add(qFilter);
        }
    }

    /**
     * 统计展示
     *
     * @param event
     */
    @Override
    public void packageData(PackageDataEvent event) {
        // Fills only the four count columns, from the map built in beforePackageData. Rows with no
        // entry in the map, and other columns, keep their packaged value.
        Object source = event.getSource();
        if (source instanceof TextColumnDesc && !ObjectUtils.isEmpty(actObjStatusMap)) {
            TextColumnDesc columnDesc = (TextColumnDesc) source;
            ActObjStatBo actObjStatBo = actObjStatusMap.get(event.getRowData().getLong("id"));
            if (!ObjectUtils.isEmpty(actObjStatBo)) {
                switch (columnDesc.getKey()) {
                    case ALL: {
                        event.setFormatValue(actObjStatBo.getAll());
                        break;
                    }
                    case JOINED: {
                        event.setFormatValue(actObjStatBo.getJoined());
                        break;
                    }
                    case HAVE_IN_HAND: {
                        event.setFormatValue(actObjStatBo.getHaveInHand());
                        break;
                    }
                    case COMPLETED: {
                        event.setFormatValue(actObjStatBo.getCompleted());
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The empty-data handling runs only when this list is embedded in the epa_scheme form,
        // whose show parameter supplies the schemeId it needs.
        super.afterBindData(e);
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return;
        }
        if (StringUtils.equals(parentView.getFormShowParameter().getFormId(), "epa_scheme")) {
            processEmptyDataPage();
        }
    }

    private void processEmptyDataPage() {
        // With no activity for the scheme, it hides the list and shows the empty-data page inside
        // flexpanelap1, caching that page's id. Once activities exist, it closes the cached page
        // if it is still open and shows the list again.
        long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject[] activityDys = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryActivityBySchemeId(schemeId);
        if (ObjectUtils.isEmpty(activityDys)) {
            getView().setVisible(Boolean.FALSE, "billlistap");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_activitylistemppage");
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("flexpanelap1");
            showParameter.setHasRight(true);
            getView().showForm(showParameter);
            getView().getPageCache().put(ACTIVITY_LIST_EMP_PAGE, showParameter.getPageId());
        } else {
            String empPageId = getView().getPageCache().get(ACTIVITY_LIST_EMP_PAGE);
            if (!StringUtils.isEmpty(empPageId)) {
                IFormView view = getView().getView(empPageId);
                if (view != null) {
                    view.close();
                    getView().sendFormAction(view);
                }
            }
            getView().setVisible(Boolean.TRUE, "billlistap");
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //设置背景色
        BosListUtil.setListBgColor(this.getView(), "#f2f2f2");
    }

    /**
     * true 有权限 false 无权限
     *
     * @return
     */
    private boolean checkItemPermission() {
        // Returns true, meaning permitted, unless the parent page is scheme management and a
        // manager assignment exists for the scheme and user. In that case it is permitted only
        // when the assignment's manageitems text contains "2".
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            return true;
        }
        String pageId = parentView.getPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                String manageItems = manager.getString("manageitems");
                return manageItems.contains("2");
            }
        }
        return true;
    }

    /**
     * 获取分配管理员的数据
     *
     * @return
     */
    private DynamicObject getManagerData() {
        // Needs a schemeId custom parameter on this list. It looks up the manager assignment for
        // that scheme and the current user, and callers check the result for emptiness.
        long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        long sysUserId = RequestContext.get().getCurrUserId();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }


    private void showJoinPage(String tabkey, String labid, String assessstaus) {
        // Opens process management like showProcessManagePage, but also passes the tab key, label
        // id and assessment status for the clicked count. The later setPageId call sets the final
        // page id.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(getFocusRowPkId());
        baseShowParameter.setPageId(getFocusRowPkId().toString());
        baseShowParameter.setCustomParam("tabkey",tabkey);
        baseShowParameter.setCustomParam("labid",labid);
        baseShowParameter.setCustomParam("assessstaus",assessstaus);
        baseShowParameter.setPageId(getView().getPageId() + getView().getFormShowParameter().getAppId() + getFocusRowPkId());
        String activityName = ((BillList) getControl("billlistap")).getCurrentSelectedRowInfo().getName();
        String caption = String.format(ResManager.loadKDString("执行过程管理-%s", "AssessActivityConfList_23", "opmc-epa-formplugin", new Object[0]), activityName);
        baseShowParameter.setCaption(caption);
        getView().showForm(baseShowParameter);
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent event) {
        DynamicObjectCollection pageData = event.getPageData();
        List<Long> longList = pageData.stream().map(dyc -> dyc.getLong("id")).collect(Collectors.toList());
        this.actObjStatusMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.countActObjStatusByActivityIds(longList);
    }

    /**
     * 启动活动时，添加评估对象
     *
     * @param activityId
     */
    private void startUpAddEvaluationObjects(Long activityId) {
        // Dispatches StartUpActivityAddActObjectTask for the activity under "activity_id". Its
        // result returns through closedCallBack under "auto_add_evaluation_objects".
        Map<String, Object> params = new HashMap<>(16);
        params.put("activity_id", activityId);
        ActivityDispatchUtils.dispatch(this, params, StartUpActivityAddActObjectTask.class.getName(), ResManager.loadKDString("启动活动", "AssessActivityConfList_16", "opmc-epa-formplugin", new Object[0]), true, "auto_add_evaluation_objects");
    }
}
