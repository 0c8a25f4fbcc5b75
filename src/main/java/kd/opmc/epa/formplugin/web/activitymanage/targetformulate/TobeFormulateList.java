/*
 * Drives the list of evaluation objects awaiting indicator formulation inside one assessment
 * activity, whose id arrives as the custom parameter "activity" and filters every query. The
 * flow-info column is filled in two phases: beforePackageData loads the flow instances and their
 * formulators for the current page into two maps, and packageData reads them for each cell.
 * Toolbar operations run in three steps: beforeDoOperation checks or cancels, then a confirm
 * dialog or popup opens, then confirmCallBack or closedCallBack re-invokes the operation.
 * Page-cache flags such as "systeminvoke", "groupdelete" and "indicatorGroupId" tell the
 * re-invoked pass to skip its prompt or pass along the chosen group. Long-running work (unified
 * dispatch, starting flows, copying history indicators) goes to background tasks through
 * DispatchUtil, and their results return through closedCallBack.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.indicator.entityservice.IndicatorGroupEntityService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.task.CopyHisIndicatorTask;
import kd.opmc.epa.business.task.StartFormulateTask;
import kd.opmc.epa.business.task.UnifiedDistTask;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.utils.DispatchUtil;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;

/**
 * @Desc 制定列表
 */
public class TobeFormulateList extends EvalObjBaseList {

    /**
     * Shared domain service that loads evaluation objects by id (getEvaluationObjects) and deletes
     * preset indicators for the group-delete operation.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    /**
     * Domain service handle used only by groupSetting to build each object's assessment table from
     * the chosen indicator group.
     */
    private static final ActivityEvaluationObjectDomainService OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    /**
     * Created with new instead of getInstance; groupSetting uses it to load the indicator group
     * whose id is held in the page cache.
     */
    private static final IndicatorGroupEntityService INDICATOR_GROUP_ENTITY_SERVICE = new IndicatorGroupEntityService();
    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    /**
     * Control keys registered in initialize; each AP/AB pair triggers the same operation, so
     * either control of a pair behaves identically.
     */
    private static final String SET_FORMULATOR_AP = "setformulatorap";
    private static final String SET_FORMULATOR_AB = "setformulatorab";
    private static final String GROUP_FORMULATE_AP = "groupformulateap";
    private static final String GROUP_FORMULATE_AB = "groupformulateab";
    /**
     * Key of the dynamic text column that packageData fills with the formulator name looked up
     * from EVALUATOR_MAP.
     */
    private static final String FORMULATE_FLOW_INFO = "formulateflowinfo";
    /**
     * <流程实例ID,制定人>
     */
    private Map<Long, String> EVALUATOR_MAP = new HashMap<>(16);
    /**
     * Maps evaluation object id to formulate flow instance id; beforePackageData writes it and
     * packageData reads it as the first step of the two-step lookup into EVALUATOR_MAP.
     */
    private final Map<Long, Long> EVAL_FLOW_MAP = new HashMap<>(16);

    //复制历史指标的活动选择列表
    private static final String EPA_COPYHISINDECATOLISTF7 = "epa_copyhisindecatolistf7";

    //复制历史活动
    private static final String EPA_COPYHISACTIVITY = "epa_copyhisactivity";

    /**
     * Runs before the page rows are formatted and fetches all flow data for the page in two batch
     * calls, so packageData needs no query per cell.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection pageData = evt.getPageData();
        ListModel listModel = (ListModel) evt.getSource();
        boolean isSelectedAllRows = listModel.isSelectedAllRows();
        // An empty page or an all-rows selection skips the lookup, and EVALUATOR_MAP keeps
        // whatever an earlier page left in it.
        if (pageData.isEmpty() || isSelectedAllRows) {
            return;
        }
        List<Long> objIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        // A single batch query by the page's ids gives the stored objects, whose
        // "formulateflowins" reference carries the flow instance id.
        Map<Long, DynamicObject> objectMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);
        List<Long> flowInsIds = new ArrayList<>(16);
        for (DynamicObject datum : pageData) {
            DynamicObject dynamicObject = objectMap.get(datum.getLong("id"));
            // A row with no stored object gets no map entry, so its flow-info cell is left
            // unformatted later.
            if (!HRObjectUtils.isEmpty(dynamicObject)) {
                EVAL_FLOW_MAP.put(datum.getLong("id"), dynamicObject.getLong("formulateflowins.id"));
                flowInsIds.add(dynamicObject.getLong("formulateflowins.id"));
            }
        }
        // getFlowInfo is called only with a non-empty id list, and the result replaces the whole
        // map instead of merging into it.
        if (!flowInsIds.isEmpty()) {
            EVALUATOR_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getFlowInfo(flowInsIds);
        }
    }

    /**
     * Fills only the FORMULATE_FLOW_INFO dynamic column and leaves every other column to the
     * superclass.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if (FORMULATE_FLOW_INFO.equals(columnDesc.getKey())
            ) {
                DynamicObject rowData = evt.getRowData();
                // Two-step lookup: for row id 1001 mapped to instance 55, the cell shows
                // EVALUATOR_MAP.get(55); a row missing from EVAL_FLOW_MAP makes the HashMap look
                // up a null key, which yields null.
                if (rowData != null && !EVALUATOR_MAP.isEmpty()) {
                    Long id = rowData.getLong("id");
                    String formulator = EVALUATOR_MAP.get(EVAL_FLOW_MAP.get(id));
                    evt.setFormatValue(formulator);
                }
            }
        }
    }

    @Override
    public void initialize() {
        super.initialize();
        // Registering the toolbar controls is required for click to receive their events.
        this.addClickListeners(SET_FORMULATOR_AP, SET_FORMULATOR_AB, GROUP_FORMULATE_AP, GROUP_FORMULATE_AB);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // Button clicks are turned into operation invocations, so the beforeDoOperation and
        // afterDoOperation checks also run for "sethandler" and "indicatorgroupset".
        if (SET_FORMULATOR_AP.equals(source.getKey()) || SET_FORMULATOR_AB.equals(source.getKey())) {
            this.getView().invokeOperation("sethandler");
        } else if (GROUP_FORMULATE_AP.equals(source.getKey()) || GROUP_FORMULATE_AB.equals(source.getKey())) {
            this.getView().invokeOperation("indicatorgroupset");
        }
    }

    /**
     * Narrows the filter-panel F7 lookups so that only choices belonging to the current activity
     * are offered.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("indigroup.name".equals(fieldName)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            List<QFilter> qFilters = args.getQfilters();
            // Indicator groups are tied to an activity, so only groups of the activity held in the
            // form's custom parameter are listed.
            qFilters.add(new QFilter("activity", "=", activityId));
        } else if ("formulateflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long activityId = (Long) customParams.get("activity");
            // The flow choices come from the activity's performance workflow, which is resolved to
            // a list of flow ids.
            DynamicObject activityDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            List<Long> ids = PERF_WORK_FLOW_DOMAIN_SERVICE.queryFlowById(activityDy.getLong("perfworkflow.id"), "1");
            // When no flow ids come back the lookup is left unfiltered rather than given an empty
            // "in" list.
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Clicking the person name cancels the default hyperlink behaviour and opens that evaluation
     * object's indicator form in a new main tab in edit mode.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        if (HRStringUtils.equals(fieldName, "perffile_name")) {
            args.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(this.getFocusRowPkId());
            baseShowParameter.setFormId("epa_indicator_single");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setCustomParam("is_batch", "true");
            baseShowParameter.setCustomParam("from", "epa_tobetargetformulate");
            baseShowParameter.setStatus(OperationStatus.EDIT);
            // The page id contains the focused row's primary key, so each evaluation object gets
            // its own page id.
            String pageId = "epa_tobetargetformulate_" + this.getFocusRowPkId();
            baseShowParameter.setPageId(pageId);
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * Builds the list filter without calling the superclass: the rows must belong to this activity
     * and have assessment status JOINED.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter f = new QFilter("activity", "=", activityId).and("assessstaus", "=", AssessStausEnum.JOINED.getStatus());
        List<QFilter> qFilters = filterEvent.getQFilters();
        QFilter filterObj = null;
        // A user filter on "formulateflow.id" is rewritten to compare "formulateflow.boid" with
        // the same operator and value; only the first such filter is replaced, and the loop stops
        // right after the removal so the shifted indexes are never read.
        for (int i = 0; i < qFilters.size(); i++) {
            QFilter qfiter = qFilters.get(i);
            if (HRStringUtils.equals(qfiter.getProperty(), "formulateflow.id")) {
                filterObj = new QFilter("formulateflow.boid", qfiter.getCP(), qfiter.getValue());
                qFilters.remove(i);
                break;
            }
        }
        if (!Objects.isNull(filterObj)) {
            filterEvent.getQFilters().add(filterObj);
        }
        // The activity and status condition is always appended, whatever filters the user chose.
        filterEvent.getQFilters().add(f);
    }

    /**
     * Validates or intercepts operations before they run; setting cancel stops the operation and
     * also skips afterDoOperation for it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        switch(operateKey) {
            case "groupsetting":
                String isSystemInvoke = this.getView().getPageCache().get("systeminvoke");
                // Without the "true" flag the call came from the user, so the operation is
                // cancelled and the group picker opens; closedCallBack then sets the flag and
                // invokes the operation again.
                if (HRStringUtils.isEmpty(isSystemInvoke) || !HRStringUtils.equals(isSystemInvoke, "true")) {
                    args.setCancel(true);
                    showGroupSettingPage();
                } else {
                    DynamicObject[] evalObjs = this.getEvaluationObjects();
                    // Counts the selected objects that already have an indicator group, because
                    // reassigning a group replaces their formulated indicators.
                    long count = Arrays.stream(evalObjs).filter(evalObj -> !ObjectUtils.isEmpty(evalObj.getDynamicObject("indigroup"))).count();
                    if (count > 0L) {
                        // For example, with 5 rows selected and 2 already grouped, the confirm
                        // message shows 5 and 2, and a Yes answer calls groupSetting directly
                        // through confirmCallBack.
                        String msg = ResManager.loadKDString("所选中的{0}个制定对象，其中{1}个对象已有{2}，如果变更，原有已制定指标将更新为新{3}的指标，确定重新指定{4}吗？", "TobeFormulateList_0", "opmc-epa-formplugin", new Object[]{this.getSelectedRows().size(), count, groupName, groupName, groupName});
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
                        args.setCancel(true);
                    }

                    // The flag is reset on both paths, confirm shown or not, so the next user
                    // click opens the picker again.
                    this.getView().getPageCache().put("systeminvoke", "false");
                    source.getOption().setVariableValue("batchop_batchsize", "0");
                }
                break;
            case "groupdelete":
                // The first pass has no "groupdelete" cache flag, so it asks for confirmation;
                // confirmCallBack sets the flag and invokes again, and this time the operation
                // proceeds.
                if (HRStringUtils.isEmpty(this.getPageCache().get("groupdelete"))) {
                    args.setCancel(true);
                    String msg = ResManager.loadKDString("您已勾选{0}个制定对象，通过{1}的指标派发的指标将被删除，确定操作吗？", "TobeFormulateList_4", "opmc-epa-formplugin", new Object[]{this.getSelectedRows().size(), groupName});
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("groupdelete", this));
                }
                break;
            case "sethandler":
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                // The check covers all objects of the activity that are waiting to be formulated,
                // not only the selected rows.
                DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryToBeFormulateObjs(activityId);
                if (ObjectUtils.isEmpty(objects)) {
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据", "TobeFormulateList_2", "opmc-epa-formplugin"));
                    args.setCancel(true);
                } else {
                    // Setting formulators is refused only when none of those objects has a
                    // formulate flow; one object with a flow is enough to continue.
                    boolean allMatch = Arrays.stream(objects).allMatch(obj -> ObjectUtils.isEmpty(obj.getDynamicObject("formulateflow")));
                    if (allMatch) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前列表制定对象均无指标制定流程，无法设置制定人。", "TobeFormulateList_3", "opmc-epa-formplugin"));
                        args.setCancel(true);
                    }
                }
                break;
            case "changeprocess":
                DynamicObject[] evaluationObjects = this.getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    return;
                }

                // If any selected object's activity status equals the Exited value, the whole
                // operation is cancelled after a single tip.
                for (DynamicObject evaluationObj : evaluationObjects) {
                    String activityStatus = evaluationObj.getString("activity.activitystatus");
                    if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
                        String errMsg = ResManager.loadKDString("考核活动已结束，该功能不可用", "TobeFormulateList_1", "opmc-epa-formplugin");
                        this.getView().showTipNotification(errMsg);
                        args.setCancel(true);
                        return;
                    }
                }
            // When changeprocess passes its checks it falls through to these empty cases, so
            // nothing else happens here and afterDoOperation opens the flow picker.
            case "copyhisindicator":
            default:
        }
    }

    /**
     * Acts on an operation after it has completed; every case uses the selected ids and the
     * "nodeindex" parameter gathered first.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        Map<String, Object> params = new HashMap(16);
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Primary keys are parsed from their string form, so each selected key must print as a
        // whole number.
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map((row) -> {
            return Long.parseLong(row.toString());
        }).toArray(Long[]::new);
        params.put("evalObjectIds", evalObjectIdList);
        int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        params.put("nodeindex", nodeIndex);
        switch(operateKey) {
            case "unifieddist":
                // The task callback ids "unifieddist" and "startprocess" come back through
                // closedCallBack, where both reach taskCallBack.
                DispatchUtil.dispatch(this, params, UnifiedDistTask.class.getName(), ResManager.loadKDString("统一派发", "TobeFormulateList_5", "opmc-epa-formplugin"), false, "unifieddist");
                break;
            case "startprocess":
                DispatchUtil.dispatch(this, params, StartFormulateTask.class.getName(), ResManager.loadKDString("启动制定流程", "TobeFormulateList_6", "opmc-epa-formplugin"), true, "startprocess");
                break;
            case "sethandler":
                this.showSetHandlerPage();
                break;
            case "refresh":
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                ActManageUtils.refreshFormulatedCount(this.getView(), activityId);
                break;
            case "changeprocess":
                DynamicObject[] evaluationObjectList = this.getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjectList)) {
                    return;
                }
                // The first selected object's activity supplies the performance workflow;
                // setFilter limits the list to one activity, so this activity is the same for
                // every row.
                DynamicObject activityDy = evaluationObjectList[0].getDynamicObject("activity");
                long perfworkflow = activityDy.getLong("perfworkflow.id");
                this.showAssFlowPage(perfworkflow);
                break;
            case "indicatorgroupset":
                this.showIndicatorGroupSetPage();
                break;
            case "groupsetting":
                this.groupSetting();
                break;
            case "groupdelete":
                // The "groupdelete" flag is removed after the deletion, so the next delete asks
                // for confirmation again.
                this.deleteIndicator();
                this.getView().getPageCache().remove("groupdelete");
                break;
            case "copyhisindicator":
                showCopyHisIndicate();
                break;
            default:
        }
    }

    /**
     * Opens a lookup of other activities under the same scheme, from which the user picks a source
     * for copying indicators.
     */
    private void showCopyHisIndicate() {
        // Clears the flag that confirmCallBack set before it invoked the copy operation.
        this.getPageCache().remove("copyhisindicator");
        DynamicObject[] evaluationObjects = this.getEvaluationObjects();
        if (HRArrayUtils.isEmpty(evaluationObjects)) {
            return;
        }
        DynamicObject dynamicObject = evaluationObjects[0];
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(dynamicObject.getLong("activity.id"));
        if (HRObjectUtils.isEmpty(activity)) {
            return;
        }
        // Candidate activities share the current activity's scheme but exclude the current
        // activity itself.
        QFilter qFilter = new QFilter("scheme", "=", activity.getLong("scheme.id"));
        qFilter.and("id", "!=", activity.getLong("id"));
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.getListFilterParameter().setFilter(qFilter);
        listShowParameter.setBillFormId(EPA_COPYHISACTIVITY);
        listShowParameter.setFormId(EPA_COPYHISINDECATOLISTF7);
        // The selected evaluation object keys go to the lookup as a JSON string.
        listShowParameter.setCustomParam("selectIds", JSON.toJSONString(this.getSelectedRows().getPrimaryKeyValues()));
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960");
        styleCss.setHeight("580");
        listShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
        // Closing the lookup returns the selected rows to closedCallBack under the action id
        // "copyhisindicator".
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "copyhisindicator"));
        listShowParameter.setLookUp(true);
        listShowParameter.setShowTitle(false);
        this.getView().showForm(listShowParameter);
    }

    /**
     * Deletes the indicators preset from an indicator group for the selected objects that qualify
     * and reports each one that does not.
     */
    private void deleteIndicator() {
        DynamicObject[] evaluationObjectList = this.getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjectList)) {
            return;
        }
        List<DynamicObject> successObj = new ArrayList(16);
        List<String> errorMsg = new ArrayList(16);
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        // The missing-group check runs first, so an object that has no group and is also not
        // JOINED is reported only as lacking a group.
        for (DynamicObject dynamicObject : evaluationObjectList) {
            if (HRObjectUtils.isEmpty(dynamicObject.getDynamicObject("indigroup"))) {
                errorMsg.add(ResManager.loadKDString("{0} {1}：该制定对象无{2}，不可删除。", "TobeFormulateList_7", "opmc-epa-formplugin", new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"), groupName}));
            } else if (!HRStringUtils.equals(dynamicObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                errorMsg.add(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“待制定”，不能删除{2}。", "TobeFormulateList_8", "opmc-epa-formplugin", new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"), groupName}));
            } else {
                successObj.add(dynamicObject);
            }
        }

        // Every qualifying object is deleted in one batch call by id; when none qualify, nothing
        // is deleted.
        if (successObj.size() > 0) {
            EVALUATION_OBJECT_DOMAIN_SERVICE.deletePreinstallIndicator(successObj.stream().map((evalObj) -> {
                return evalObj.getLong("id");
            }).collect(Collectors.toList()));
        }

        // A single selection gets a toast; several selections get one summary, for example 3 rows
        // with 1 success give "3 total, 1 succeeded, 2 failed" plus the two error lines.
        if (evaluationObjectList.length == 1) {
            if (successObj.size() == 1) {
                this.getView().showSuccessNotification(ResManager.loadKDString("删除{0}成功。", "TobeFormulateList_9", "opmc-epa-formplugin", new Object[]{groupName}));
            }

            if (errorMsg.size() == 1) {
                this.getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            String title = ResManager.loadKDString("共{0}条数据，删除{1}成功{2}条，失败{3}条", "TobeFormulateList_10", "opmc-epa-formplugin", new Object[]{evaluationObjectList.length, groupName, successObj.size(), errorMsg.size()});
            String msg = String.join("\n", errorMsg);
            this.getView().showMessage(title, msg, MessageTypes.Default);
        }

        // Refreshes this list and sends the pending actions of this view and its parent view, so
        // changes shown in both reach the client.
        IFormView parentView = this.getView().getParentView();
        this.getView().invokeOperation("refresh");
        parentView.sendFormAction(this.getView());
        this.getView().sendFormAction(parentView);
    }

    /**
     * Assigns the indicator group picked earlier to the selected objects still in JOINED status
     * and reports the result the same way as deleteIndicator.
     */
    private void groupSetting() {
        DynamicObject[] evaluationObjectList = this.getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjectList)) {
            return;
        } else {
            List<DynamicObject> successObj = new ArrayList(16);
            List<String> errorMsg = new ArrayList(16);
            String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();

            for (DynamicObject dynamicObject : evaluationObjectList) {
                if (!HRStringUtils.equals(dynamicObject.getString("assessstaus"), AssessStausEnum.JOINED.getStatus())) {
                    errorMsg.add(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“待制定”，不能指定{2}。", "TobeFormulateList_11", "opmc-epa-formplugin", new Object[]{dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"), groupName}));
                } else {
                    successObj.add(dynamicObject);
                }
            }

            if (successObj.size() > 0) {
                // The group id was put into the page cache by closedCallBack before it invoked
                // "groupsetting"; this call depends on that order.
                String indicatorGroupId = this.getView().getPageCache().get("indicatorGroupId");
                DynamicObject indiGroup = INDICATOR_GROUP_ENTITY_SERVICE.queryOne(indicatorGroupId);
                OBJECT_DOMAIN_SERVICE.initEvalObjAssessTableFromIndicatorGroup(indiGroup, successObj.toArray(new DynamicObject[0]));
            }

            // A single selection shows a success or error toast, while a batch shows a summary
            // with total, success and failure counts.
            if (evaluationObjectList.length == 1) {
                if (successObj.size() == 1) {
                    this.getView().showSuccessNotification(ResManager.loadKDString("指定{0}成功", "TobeFormulateList_12", "opmc-epa-formplugin", new Object[]{groupName}));
                }

                if (errorMsg.size() == 1) {
                    this.getView().showErrorNotification(errorMsg.get(0));
                }
            } else {
                String title = ResManager.loadKDString("共{0}条数据，指定{1}成功{2}条，失败{3}条", "TobeFormulateList_13", "opmc-epa-formplugin", new Object[]{evaluationObjectList.length, groupName, successObj.size(), errorMsg.size()});
                String msg = String.join("\n", errorMsg);
                this.getView().showMessage(title, msg, MessageTypes.Default);
            }

            IFormView parentView = this.getView().getParentView();
            this.getView().invokeOperation("refresh");
            parentView.sendFormAction(this.getView());
            this.getView().sendFormAction(parentView);
        }
    }

    /**
     * Opens the formulator-setting page for the whole activity in a new main tab.
     */
    private void showSetHandlerPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_sethandler");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        // The page id is this list's page id with a prefix, so each list page opens its own
        // setting page.
        baseShowParameter.setPageId("epa_sethandler" + this.getView().getPageId());
        baseShowParameter.setCustomParam("activity", activityId);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Opens the flow-switch dialog scoped to the activity's performance workflow; the chosen flow
     * returns to closedCallBack under "epa_changeassgroupflow".
     */
    private void showAssFlowPage(long perfWorkFlowId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_changeassgroupflow");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("perfWorkFlowId", perfWorkFlowId);
        parameter.setCloseCallBack(new CloseCallBack(this, "epa_changeassgroupflow"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens indicator group maintenance for this activity; it is reached both from its toolbar
     * button and from the "addgroup" reply of the group picker.
     */
    private void showIndicatorGroupSetPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId("indicatorgroup_page_id" + this.getView().getPageId());
        parameter.setFormId("epa_indicatorgroupset");
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setCustomParam("activityid", activityId);
        parameter.setCloseCallBack(new CloseCallBack(this, "indicatorgroupset"));
        this.getView().showForm(parameter);
    }

    /**
     * Acts only on a Yes answer; for delete and copy it sets a cache flag before invoking again,
     * so the second beforeDoOperation pass does not prompt again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        if (MessageBoxResult.Yes.equals(result)) {
            switch(callBackId) {
                case "groupsetting":
                    this.groupSetting();
                    break;
                case "groupdelete":
                    this.getPageCache().put("groupdelete", "true");
                    this.getView().invokeOperation("groupdelete");
                    break;
                case "copyhisindicator":
                    this.getPageCache().put("copyhisindicator", "true");
                    this.getView().invokeOperation("copyhisindicator");
            }
        }

    }

    /**
     * Routes data returned from closed dialogs and background tasks; a closed dialog with no
     * return data is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        if (returnData == null) {
            return;
        }

        String actionId = closedCallBackEvent.getActionId();
        // The copy-source lookup returns a row collection instead of a Map, so it is handled
        // before the Map conversion and the permission check.
        if("copyhisindicator".equals(actionId) && returnData instanceof ListSelectedRowCollection){
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
            Object[] primaryKeyValues = listSelectedRowCollection.getPrimaryKeyValues();
            if(HRArrayUtils.isNotEmpty(primaryKeyValues)){
                //获取选中的历史活动ID
                Long copyActId= (Long) primaryKeyValues[0];
                Map<String, Object> params = new HashMap(16);
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // The task parameters are serialized to Base64, including the selected object ids,
                // the source activity and the current activity.
                params.put("evalObjectIds", SerializationUtils.serializeToBase64(selectedRows.getPrimaryKeyValues()));
                //存入选中的历史活动ID
                params.put("copyActId", SerializationUtils.serializeToBase64(copyActId));
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                //当前活动ID
                params.put("fromActId", SerializationUtils.serializeToBase64(activityId));
                DispatchUtil.dispatch(this, params, CopyHisIndicatorTask.class.getName(), ResManager.loadKDString("复制历史指标", "TobeFormulateList_14", "opmc-epa-formplugin"), true, "copyhisindicatorback");
            }
            return;
        }
        // Any other non-Map return value ends here.
        Map<String, Object> returnMap = this.getReturnMap(returnData);
        if (returnMap == null) {
            return;
        }

        // Every Map-based callback below requires process-execution permission on this view.
        boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        if (!permission) {
            return;
        }

        switch(actionId) {
            case "epa_changeassgroupflow":
                this.changeAssessGroupFLow(returnMap);
                break;
            case "unifieddist":
            case "startprocess":
                this.taskCallBack(returnMap, "unifieddist");
                break;
            case "groupsetting":
                // The picker's reply holds one entry: the key "addgroup" means a new group should
                // be created, and any other key carries the chosen group id as its value.
                String opKey = (String) returnMap.keySet().toArray()[0];
                if (opKey.equals("addgroup")) {
                    this.showIndicatorGroupSetPage();
                } else {
                    IPageCache pageCache = this.getView().getPageCache();
                    // Sets the flag and the group id before invoking the operation again, so
                    // beforeDoOperation skips the picker and groupSetting can read the id.
                    pageCache.put("systeminvoke", "true");
                    Long indicatorGroupId = (Long) returnMap.values().toArray()[0];
                    pageCache.put("indicatorGroupId", String.valueOf(indicatorGroupId));
                    this.getView().invokeOperation("groupsetting");
                }
                break;
            case "copyhisindicatorback":
                showCopyHisIndicator(returnMap);
                break;
            default:
        }
    }

    /**
     * Summarizes the copy task result from the task's JSON "data" string, opens a result dialog
     * and refreshes the list.
     */
    private void showCopyHisIndicator(Map<String, Object> resultMap) {
        if (!resultMap.containsKey("taskinfo")) {
            return;
        }
        // "taskinfo" is itself JSON whose "data" field is a JSON string holding counts and
        // "msgList".
        JSONObject taskInfo = JSONObject.parseObject(String.valueOf(resultMap.get("taskinfo")));
        JSONObject resultDate = JSONObject.parseObject((String) taskInfo.get("data"));
        List<String> msGs = (List<String>) resultDate.get("msgList");
        Integer success=(Integer)resultDate.get("success");
        Integer halfSuccess=(Integer)resultDate.get("halfsuccess");
        Integer fail=(Integer)resultDate.get("fail");
        Integer total=(Integer)resultDate.get("total");
        IFormView view = this.getView();
        String text;
        // A non-zero "halfsuccess" count selects the four-count message, for example total 5,
        // success 3, partial 1, failed 1; otherwise the three-count message is used.
        if(halfSuccess!=null&&halfSuccess!=0){
            text =ResManager.loadKDString("共{0}条数据，复制成功{1}条，部分成功部分失败{2}条，失败{3}条","TobeFormulateList_16", "opmc-epa-formplugin" ,new Object[]{total, success, halfSuccess,fail});
        }else{
            text =ResManager.loadKDString("共{0}条数据，复制成功{1}条，失败{2}条" ,"TobeFormulateList_15", "opmc-epa-formplugin" ,new Object[]{total, success, fail});
        }
        FormShowParameter formShowParameter=new FormShowParameter();
        formShowParameter.setFormId("epa_indicatorcopyresult");
        formShowParameter.setCustomParam("title",text);
        formShowParameter.setCustomParam("msgs", JSON.toJSONString(msGs));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setHasRight(true);
        this.getView().showForm(formShowParameter);
        // Records the copy, refreshes the list and sends this view's pending actions to the
        // client.
        view.invokeOperation("copyhisindicator_record");
        //调用刷新当前列表
        view.invokeOperation("refresh");
        view.sendFormAction(view);
    }

    /**
     * Switches the selected objects to the formulate flow version picked in the dialog and creates
     * a flow instance for each one.
     */
    private void changeAssessGroupFLow(Map<String, Object> returnMap) {
        DynamicObject[] evaluationObjects = this.getEvaluationObjects();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        // The dialog returns a single-entry map whose value is the chosen flow version id.
        Long flowVid = (Long) returnMap.values().toArray()[0];
        List<String> errorMsg = new ArrayList(16);
        List<DynamicObject> statusSuccessObj = Lists.newArrayList();
        for (DynamicObject evaluationObj : evaluationObjects) {
            String activityStatus = evaluationObj.getString("activity.activitystatus");
            String assessStatus = evaluationObj.getString("assessstaus");
            // An object qualifies only if its activity is EXECUTING and its own status is JOINED;
            // failing either condition reports it as no longer waiting for formulation.
            if (!HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus) || !HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(), assessStatus)) {
                errorMsg.add(ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“待制定”，不能切换制定流程", "TobeFormulateList_17", "opmc-epa-formplugin", new Object[]{evaluationObj.getString("perffile.name"), evaluationObj.getString("perffile.billno")}));
            } else {
                statusSuccessObj.add(evaluationObj);
            }
        }

        // Creates flow instances in one batch for the qualifying objects and returns a map from
        // object id to instance id.
        Map<Long, Long> objRefProInstMap = EvalObjUtils.preCreateProcessInstance(statusSuccessObj.toArray(new DynamicObject[0]), flowVid, "1");
        List<DynamicObject> successObj = new ArrayList(16);
        for (DynamicObject evaluationObj : statusSuccessObj) {
            // Flow and instance fields are set only where an instance id came back; every
            // qualifying object is still added to the saved list and counted as a success.
            Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
            if (!ObjectUtils.isEmpty(formulateFlowId)) {
                evaluationObj.set("formulateflow", flowVid);
                evaluationObj.set("formulateflowins", formulateFlowId);
            }

            successObj.add(evaluationObj);
        }

        if (successObj.size() > 0) {
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(successObj.toArray(new DynamicObject[0]));
        }

        // Reports the result the same way as deleteIndicator and groupSetting, with counts from
        // the full selection.
        if (evaluationObjects.length == 1) {
            if (successObj.size() == 1) {
                this.getView().showSuccessNotification(ResManager.loadKDString("切换成功", "TobeFormulateList_18", "opmc-epa-formplugin"));
            }

            if (errorMsg.size() == 1) {
                this.getView().showErrorNotification(errorMsg.get(0));
            }
        } else {
            String title = ResManager.loadKDString("共{0}条数据，切换流程成功{1}条，失败{2}条", "TobeFormulateList_19", "opmc-epa-formplugin", new Object[]{evaluationObjects.length, successObj.size(), errorMsg.size()});
            String msg = String.join("\n", errorMsg);
            this.getView().showMessage(title, msg, MessageTypes.Default);
        }

        IFormView parentView = this.getView().getParentView();
        this.getView().invokeOperation("refresh");
        parentView.sendFormAction(this.getView());
        this.getView().sendFormAction(parentView);
    }

    /**
     * Sets the flow version and instance on objects whose activity is EXECUTING and whose status
     * is JOINED and that have an instance in the map; it only changes the objects in memory and
     * saves nothing.
     */
    private static void updateEvalObjFlowInfo(Long flowVid, DynamicObject[] evalObjs, Map<Long, Long> objRefProInstMap) {
        for (DynamicObject evaluationObj : evalObjs) {
            String activityStatus = evaluationObj.getString("activity.activitystatus");
            String assessStatus = evaluationObj.getString("assessstaus");
            if (HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus) && HRStringUtils.equals(AssessStausEnum.JOINED.getStatus(), assessStatus)) {
                Object formulateFlowId = objRefProInstMap.get(evaluationObj.getLong("id"));
                if (!ObjectUtils.isEmpty(formulateFlowId)) {
                    evaluationObj.set("formulateflow", flowVid);
                    evaluationObj.set("formulateflowins", formulateFlowId);
                }
            }
        }

    }

    /**
     * Reloads the selected rows as full evaluation objects by id, so fields such as activity
     * status and person name are current.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map((row) -> {
            return Long.parseLong(row.toString());
        }).toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * Reads a finished background task's result and shows it; unfinished tasks and empty results
     * are ignored.
     */
    private void taskCallBack(Map<String, Object> returnMap, String type) {
        if (!returnMap.containsKey("taskinfo")) {
            return;
        }

        String taskInfoStr = (String) returnMap.get("taskinfo");
        if (StringUtils.isBlank(taskInfoStr)) {
            return;
        }
        // The task info arrives as a JSON string and is handled only after isTaskEnd is true.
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
        JSONObject message = (JSONObject) resultDate.get("data");
        String issuccess = (String) resultDate.get("issuccess");
        // An "issuccess" value of "0" shows the all-success toast, "1" shows a message box with
        // item1 as title and item2 as body, and "2" opens a dialog that receives the "downloadurl"
        // and "opKey" values.
        if ("0".equals(issuccess)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("全部成功", "TobeFormulateList_20", "opmc-epa-business"));
        } else if ("1".equals(issuccess)) {
            this.getView().showMessage(String.valueOf(message.get("item1")), String.valueOf(message.get("item2")), MessageTypes.Default);
        } else if ("2".equals(issuccess)) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_check_show");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            String exporturl = (String) resultDate.get("downloadurl");
            showParameter.setCustomParam("downloadurl", exporturl);
            showParameter.setCustomParam("opKey", resultDate.get("opKey"));
            this.getView().showForm(showParameter);
        }
        // After any finished task the list is refreshed and the formulated count for the activity
        // is recomputed.
        this.getView().invokeOperation("refresh");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ActManageUtils.refreshFormulatedCount(this.getView(), activityId);
    }

    /**
     * Returns the data as a map when the dialog sent one; any other type gives null, which
     * closedCallBack treats as nothing to do.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData instanceof Map) {
            return (Map) returnData;
        } else {
            return null;
        }
    }

    /**
     * Hides one list column depending on the activity's assessment format: WEIGHTING removes
     * "assscore" and ADD_NEWER removes "assweight"; any other format keeps both.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String assFormat = this.getAssFormat();
        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            args.getListColumns().removeIf(column -> {
                return HRStringUtils.equals(column.getListFieldKey(), "assscore");
            });
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            args.getListColumns().removeIf(column -> {
                return HRStringUtils.equals(column.getListFieldKey(), "assweight");
            });
        }

    }

    /**
     * Looks up the assessment format of the current activity; beforeCreateListColumns and
     * filterContainerInit each call it separately.
     */
    private String getAssFormat() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssFormatByActId(activityId);
    }

    /**
     * Opens a single-select indicator group lookup limited to this activity; the choice returns to
     * closedCallBack under "groupsetting".
     */
    private void showGroupSettingPage() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId("epa_indicatorgroup_base");
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        // The caption reuses the resource key of the group-set success message, filled in with the
        // group's display name.
        String caption = ResManager.loadKDString("指定{0}", "TobeFormulateList_12", "opmc-epa-formplugin", new Object[]{groupName});
        showParameter.setCaption(caption);
        showParameter.setFormId("epa_indicatorf7");
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setShowTitle(false);
        showParameter.setMultiSelect(false);
        showParameter.setCloseCallBack(new CloseCallBack(this, "groupsetting"));
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        showParameter.setCustomParam("activityid", activityId);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        // Lists only the groups of the current activity, matching the filter that
        // filterContainerBeforeF7Select uses for indicator groups.
        listFilterParameter.setFilter(new QFilter("activity", "=", activityId));
        showParameter.setListFilterParameter(listFilterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Applies the same format rule as beforeCreateListColumns to the filter panel, so a hidden
     * column is never offered as a filter.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        String assFormat = this.getAssFormat();
        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            args.getSchemeFilterColumns().removeIf(schemeFilter -> {
                return HRStringUtils.equals(schemeFilter.getFieldName(), "assscore");
            });
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            args.getSchemeFilterColumns().removeIf(schemeFilter -> {
                return HRStringUtils.equals(schemeFilter.getFieldName(), "assweight");
            });
        }

    }
}
