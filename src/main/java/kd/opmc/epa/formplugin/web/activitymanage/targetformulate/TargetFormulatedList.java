/*
 * Lists the evaluation objects of one assessment activity that have finished target formulation,
 * taking the activity id from the custom parameter "activity". Before each page is packaged,
 * beforePackageData fills instance maps with activity records and formulate-flow info, and
 * packageData reads those maps to fill the start date, end date and flow info text columns. For
 * "indicatorprint", 1 to 100 rows are checked before the operation and the PDF preview is opened
 * after it succeeds. For "reset", the user must confirm first; the confirm callback then runs
 * reset again with "systeminvoke" set so the check lets it through. For "rollbacknode" and
 * "rollbackhandler", the selection is checked after the operation, then a modal form opens whose
 * close callback shows the result and refreshes the list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportShowParameter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjPrintPaintDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * title：指标制定-已经指标制定的-指标制定环节展示列表
 */
public class  TargetFormulatedList extends EvalObjBaseList {

    /**
     * Shared activity domain service. It loads the activity for the rollback checks and fetches
     * activity records for each page in beforePackageData.
     */
    private static final AssessActivityDomainService ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();

    private static final ActEvalObjPrintPaintDomainService EVAL_OBJ_PRINT_PAINT_DOMAIN_SERVICE = ActEvalObjPrintPaintDomainService.getInstance();

    /**
     * Form id of the single-indicator page opened when the evaluated person's name link is
     * clicked.
     */
    private static final String EPA_INDICATOR_SINGLE = "epa_indicator_single";

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    private static final ActivityEvaluationObjectDomainService OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final ActEvalObjAdjApplicationService ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE = ActEvalObjAdjApplicationService.getInstance();

    /**
     * Page cache of activity records keyed by evaluation object id. beforePackageData replaces it
     * and setFormatValue reads it for the date columns; it is kept as is when the page is empty or
     * all rows are selected.
     */
    Map<Long, List<DynamicObject>> ACT_RECORD_MAP = new HashMap<>(16);

    /**
     * Key of the dynamic text column that shows the formulate flow circulation info.
     */
    private static final String FORMULATE_FLOW_INFO = "formulateflowinfo";

    /**
     * Maps a formulate flow instance id to the display text returned by getFlowInfo. It is
     * replaced only when the current page has at least one object with a formulate flow.
     */
    private Map<Long, String> EVALUATOR_MAP = new HashMap<>(16);

    /**
     * Maps an evaluation object id to its formulateflowins.id. It is rebuilt at the start of each
     * page packaging.
     */
    private Map<Long, Long> EVAL_FLOW_MAP = new HashMap<>(16);

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     *目标制定流转信息回填
     */
    public void setFormulateLowInfo(PackageDataEvent evt) {
        // The column key is checked here as well as in packageData, so calling this method
        // directly is harmless for other columns.
        Object source = evt.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            if (FORMULATE_FLOW_INFO.equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                // No row, or no flow info loaded for the page, leaves the cell unchanged.
                if (rowData == null || EVALUATOR_MAP.isEmpty()) {
                    return;
                }

                //实体Id
                Long id = rowData.getLong("id");

                //按制定流程实例Id取流转信息
                String formulator = EVALUATOR_MAP.get(EVAL_FLOW_MAP.get(id));
                // Two-step lookup: object id gives the flow instance id through EVAL_FLOW_MAP,
                // then the text through EVALUATOR_MAP. An object missing from either map sets a
                // null format value.
                evt.setFormatValue(formulator);
            }
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent){
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // When the list model reports all rows selected, the lookups are skipped and the maps from
        // the previous packaging stay in place.
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        if (pageData.isEmpty()||selectedAllRows) {
            return;
        }
        // A fresh map keeps ids from an earlier page from leaking into this page's lookups.
        EVAL_FLOW_MAP = new HashMap<>(16);
        List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        // One batch query for all ids on the page; the result is grouped per object id for
        // setFormatValue.
        ACT_RECORD_MAP = ACTIVITY_DOMAIN_SERVICE.queryActRecordByActId(actObjIds);

        // Loads the full evaluation objects so their formulate flow and flow instance can be read.
        Map<Long, DynamicObject> objectMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(actObjIds);
        List<Long> flowInsIds = new ArrayList<>(16);
        for(DynamicObject  datum : pageData){
            DynamicObject dynamicObject = objectMap.get(datum.getLong("id"));
            // Rows whose object was not returned get no flow mapping, so their flow info cell
            // stays empty.
            if(HRObjectUtils.isEmpty(dynamicObject)){
                continue;
            }
            // The mapping is recorded even without a formulate flow; the instance id read then may
            // be 0.
            EVAL_FLOW_MAP.put(datum.getLong("id"),dynamicObject.getLong("formulateflowins.id"));
            // Only objects that have a formulate flow add their instance id to the batch. For
            // example, a page of 3 objects where one has no flow queries 2 instance ids.
            if(dynamicObject.getLong("formulateflow.id")!=0){
                flowInsIds.add(dynamicObject.getLong("formulateflowins.id"));
            }

        }
        // Skips the flow info query when no object on the page has a formulate flow.
        if(!flowInsIds.isEmpty()) {
            EVALUATOR_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getFlowInfo(flowInsIds);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The indicator group picker only offers groups that belong to the current activity.
        if ("indigroup.name".equals(fieldName)) {
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("activity", "=", activityId));
        } else if ("formulateflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long activityId = (Long) customParams.get("activity");
            // The activity is loaded only to read its performance workflow id.
            DynamicObject activityDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            List<Long> ids = PERF_WORK_FLOW_DOMAIN_SERVICE.queryFlowById(activityDy.getLong("perfworkflow.id"), "1");
            // With no matching ids, no filter is added and the picker keeps its default filters.
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            qFilters.add(new QFilter("id", "in", ids));
        }

    }

    @Override
    public void packageData(PackageDataEvent dataEvent) {

        Object source = dataEvent.getSource();
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            // Routes each dynamic text column. Start date comes from the record's createtime, end
            // date from its endTime, and flow info from the maps; other columns are left as they
            // are.
            switch (columnDesc.getKey()) {
                case "formulatestartdate":
                    this.setFormatValue("createtime", dataEvent);
                    break;
                case "formulateenddate":
                    this.setFormatValue("endTime", dataEvent);
                    break;
                case FORMULATE_FLOW_INFO:
                    setFormulateLowInfo(dataEvent);
                    break;
                default:
                    break;
            }
        }
    }

    private void setFormatValue(String fieldKey, PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        // Rows with no cached activity records keep their default cell value.
        List<DynamicObject> actRecords = this.ACT_RECORD_MAP.get(actEvalObj.getLong("id"));
        if (ObjectUtils.isEmpty(actRecords)) {
            return;
        }
        // Takes the first record whose node id, node index and node status all equal the
        // target-formulated values, so both date columns come from the target formulation record.
        DynamicObject record = actRecords.stream()
                .filter(actRecord -> actRecord.getLong("assessnode") == AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId())
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodeindex"), ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
                .filter(actRecord -> HRStringUtils.equals(actRecord.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus()))
                .findFirst().orElse(null);
        if (record==null) {
            return;
        }
        // The raw field value, for example a date, is passed straight through as the display
        // value.
        dataEvent.setFormatValue(record.get(fieldKey));
    }

    @Override
    public void setFilter(SetFilterEvent filterEvent) {

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // The list is restricted to objects already formulated in this activity; the id list comes
        // from the adjustment service.
        List<Long> objIds=ACT_EVAL_OBJ_ADJ_APPLICATION_SERVICE.queryFormulatedObjIdByActivityId(activityId);
        QFilter filter = new QFilter("id", "in", objIds);

        List<QFilter> qFilters = filterEvent.getQFilters();
        //制定流程
        QFilter flowFilter = null;
        // Looks for a user filter on formulateflow.id and swaps in the same comparison on
        // formulateflow.boid, so picking a flow matches objects whose flow shares its boid. The
        // loop breaks right after the removal because indexes shift, so only the first such filter
        // is converted.
        for (int index = 0; index < qFilters.size(); index++) {
            QFilter qfiter = qFilters.get(index);
            if (HRStringUtils.equals(qfiter.getProperty(), "formulateflow.id")) {
                flowFilter = new QFilter("formulateflow.boid", qfiter.getCP(), qfiter.getValue());
                qFilters.remove(index);
                break;
            }
        }
        //增加筛选条件：制定流程
        if (!Objects.isNull(flowFilter)) {
            filterEvent.getQFilters().add(flowFilter);
        }
        filterEvent.getQFilters().add(filter);
        // Newest modified objects are shown first.
        filterEvent.setOrderBy("modifytime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Printing needs between 1 and 100 selected rows. Anything outside that range cancels the
        // operation, so afterDoOperation never builds the PDF.
        if ("indicatorprint".equals(operateKey)) {
            Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
            if (selectedRows.length<=0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择打印的评估对象", "TargetFormulatedList_0", "opmc-epa-business"));
                args.setCancel(true);
                return;
            }
            // For example, 101 selected rows are rejected with an error and the operation is
            // cancelled.
            if(selectedRows.length>100){
                this.getView().showErrorNotification(ResManager.loadKDString("一次最多打印100份考核表，请重新选择。", "TargetFormulatedList_1", "opmc-epa-business"));
                args.setCancel(true);
            }
        } else if ("reset".equals(operateKey)) {
            // Reset gets its own pre-check, which may turn the click into a confirmation dialog.
            beforeResetOp(args);
        }
    }

    private void beforeResetOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        OperateOption option = source.getOption();
        // "systeminvoke" defaults to "false". Only the run started from confirmCallBack sets it to
        // "true", which lets the reset through without asking again.
        String systemInvoke = option.getVariableValue("systeminvoke","false");
        if(HRStringUtils.equals(systemInvoke,"true")){
            return;
        }
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        int size = selectedRows.size();
        // With nothing selected the operation is not cancelled here and goes on without a
        // confirmation.
        if (size > 0) {
            // The message carries the selected count and goes through the terminology service so
            // custom terms replace the default wording.
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology( ResManager.loadKDString("选中的{0}个制定对象将退回至指标制定环节“待制定”状态，同时通过制定流程制定的指标将被保留，确定要“重置”吗？", "TargetFormulatedList_3", "opmc-epa-formplugin", size));
            this.getView().showConfirm (msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
            // The user's run is cancelled; the reset itself only runs after the user confirms in
            // the dialog.
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Refresh recounts the formulated objects for the activity through ActManageUtils.
            case "refresh":
                Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
                ActManageUtils.refreshFormulatedCount(getView(), activityId);
                break;
            case "indicatorprint":
                // The PDF is only built when the print operation itself reports success.
                if(afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                    handleIndicatorPrint();
                }
                break;
            case "reset":
                // After reset, the list is refreshed by calling the "refresh" operation, which
                // also passes through the refresh case above and updates the count.
                getView().invokeOperation("refresh");
                break;
            // Both rollback operations only lead to checks here; the rollback itself happens in
            // the modal form opened afterwards.
            case "rollbacknode":
                showRollBackNodeConfirm();
                break;
            case "rollbackhandler":
                showRollBackHandlerConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * 退回指定考核节点
     */
    private void showRollBackNodeConfirm() {
        // At least one selected object is required before any lookups.
        Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
        if (selectedRows.length<=0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择退回的评估对象", "TargetFormulatedList_3", "opmc-epa-business"));
            return;
        }
        //校验活动状态、节点状态、流程信息
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activity");
        // An activity parameter that is missing or not a Long is treated as 0 and stops with a
        // system error tip.
        Long activityId = 0L;
        if(activityIdObj instanceof  Long){
            activityId = (Long)activityIdObj;
        }
        if(activityId ==0){
            this.getView().showTipNotification(ResManager.loadKDString("系统错误，请联系管理员。", "TargetFormulatedList_4", "opmc-epa-business"));
            return;
        }

        // If the activity cannot be loaded, the node name map stays empty and the checks below
        // still run.
        DynamicObject activityDy = ACTIVITY_DOMAIN_SERVICE.loadSingle(activityId);
        //查询考核评估对象详情
        DynamicObject[] dynamicObjects = OBJECT_DOMAIN_SERVICE.queryActevalObjs(selectedRows);
        List<Long> flowIds = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        //节点id、节点名称映射关系
        Map<Long, String> nodeNameMap = new HashMap<>(16);
        //查询节点关系
        if(activityDy != null){
            //考核流程
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
            if(workFlowDynObj !=null){
                DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
                if(workEntryEntity!=null){
                    // Maps each workflow node id to its custom name for the error text. If a node
                    // id repeats, the later entry wins.
                    nodeNameMap = workEntryEntity.stream().collect(Collectors.toMap(data ->
                                    data.getDynamicObject("node").getLong("id"),
                            data -> data.getString("customname"), (key1, key2) -> key2));
                }
            }
        }

        // Each object either stops everything, adds an error, or passes. Each of the last two also
        // adds its flow id, or 0 when there is none.
        for(DynamicObject dynamicObject:dynamicObjects){
            DynamicObject formulateFlow = dynamicObject.getDynamicObject("formulateflow");
            Long accessNode = dynamicObject.getLong("assessnode.id");
            String nodeStatus = dynamicObject.getString("nodestatus");
            // An object with no node or status aborts the whole check with a tip naming that
            // object; errors already gathered are not shown.
            if(accessNode == null || accessNode == 0 || HRStringUtils.isEmpty(nodeStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("{0} {1}：当前不在指标制定的完成阶段，不可退回制定。", "TargetFormulatedList_5",
                        "opmc-epa-business",
                        dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno")));
                return;
            }
            //判断考核阶段
            if(AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().equals(accessNode) && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(nodeStatus)){
                if(HRObjectUtils.isEmpty(formulateFlow)){
                    errorMsg.add(ResManager.loadKDString("{0} {1}：该员工通过“统一派发”形式制定指标，无法退回，可通过“重置制定流程”回到“待制定”环节编辑。","TargetFormulatedList_7", "opmc-epa-business",
                            dynamicObject.getString("perffile.name"),dynamicObject.getString("perffile.billno")));
                    flowIds.add(0L);
                }else {
                    //节点制定流程符合条件
                    flowIds.add(formulateFlow.getLong("id"));
                }
            }else{
                // Objects at another stage get an error naming the workflow node's custom name and
                // the status text from AssessNodeStatusEnum.
                String nodeErrMsg = ResManager.loadKDString("{0} {1}：当前在{2}的{3}阶段，不可退回制定。", "TargetFormulatedList_6",
                        "opmc-epa-business",
                        dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"),
                        nodeNameMap.get(accessNode), AssessNodeStatusEnum.getEnumByIdAndStatus(accessNode, nodeStatus).getText());
                errorMsg.add(nodeErrMsg);
                if(formulateFlow != null){
                    flowIds.add(formulateFlow.getLong("id"));
                }else{
                    flowIds.add(0L);
                }
            }
        }
        // All selected objects must share one flow, and the 0 placeholder counts as a flow. For
        // example, flows [101, 0] or [101, 102] give 2 distinct ids, and this error takes
        // precedence over the per-object messages.
        List<Long> collect = flowIds.stream().distinct().collect(Collectors.toList());
        if(collect.size() >1){
            this.getView().showErrorNotification(ResManager.loadKDString(" 需要选择同一流程下的制定对象，请重新选择。", "TargetFormulatedList_8", "opmc-epa-business"));
            return;
        }

        // One error is shown as a notification. Several are shown as a summary that reports every
        // selected row as failed and zero as succeeded, with the reasons joined one per line.
        if (!errorMsg.isEmpty()) {
            if(errorMsg.size()>1){
                getView().showMessage(ResManager.loadKDString("共{0}条数据，退回成功{1}条，失败{2}条", "TargetFormulatedList_9", "opmc-epa-business",selectedRows.length,0,selectedRows.length),String.join("\n",errorMsg), MessageTypes.Default);
            }else {
                getView().showErrorNotification(errorMsg.get(0));
            }
            return;
        }

        List<Long> evalIds = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());

        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalobj",evalIds);
        // "type" tells the rollback form whether it got a single object ("0") or a batch ("1").
        showParameter.setCustomParam("type",evalIds.size() == 1 ? "0" : "1");
        // Activity and flow instance are taken from the first object; the single-flow check above
        // makes it stand for the whole selection.
        showParameter.setCustomParam("activityId",dynamicObjects[0].getLong("activity.id"));
        showParameter.setCustomParam("PROC_RU_ID",dynamicObjects[0].getLong("formulateflowins.id"));
        showParameter.setFormId("epa_rollbacknode");
        // The "rollbacknode" action id is matched in closedCallBack to show the result and
        // refresh.
        showParameter.setCloseCallBack(new CloseCallBack(this, "rollbacknode"));
        this.getView().showForm(showParameter);
    }

    /**
     * 退回指定制定人
     */
    private void showRollBackHandlerConfirm() {

        // Rolling back to a chosen formulator needs exactly one selected object.
        Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
        if (selectedRows.length<=0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择退回的评估对象", "TargetFormulatedList_3", "opmc-epa-business"));
            return;
        }
        if(selectedRows.length > 1){
            this.getView().showTipNotification(ResManager.loadKDString("退回指定制定人，只能选择一个制定对象，请重新选择。", "TargetFormulatedList_10", "opmc-epa-business"));
            return;
        }
        //校验活动状态、节点状态、流程信息
        Object activityIdObj = this.getView().getFormShowParameter().getCustomParam("activity");
        // Same activity id rule as the node rollback: a missing or non-Long value becomes 0 and
        // stops with a system error tip.
        Long activityId = 0L;
        if(activityIdObj instanceof  Long){
            activityId = (Long)activityIdObj;
        }
        if(activityId ==0){
            this.getView().showTipNotification(ResManager.loadKDString("系统错误，请联系管理员。", "TargetFormulatedList_4", "opmc-epa-business"));
            return;
        }

        DynamicObject activityDy = ACTIVITY_DOMAIN_SERVICE.loadSingle(activityId);
        //节点id、节点名称映射关系
        Map<Long, String> nodeNameMap = new HashMap<>(16);
        if(activityDy != null){
            //考核流程
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
            if(workFlowDynObj !=null){
                DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
                if(workEntryEntity!=null){
                    // Builds the same node id to custom name map, used only for error text.
                    nodeNameMap = workEntryEntity.stream().collect(Collectors.toMap(data ->
                                    data.getDynamicObject("node").getLong("id"),
                            data -> data.getString("customname"), (key1, key2) -> key2));
                }
            }
        }
        //查询考核评估对象详情
        DynamicObject[] dynamicObjects = OBJECT_DOMAIN_SERVICE.queryActevalObjs(selectedRows);
        List<Long> flowIds = new ArrayList<>(16);
        List<String> errorMsg = new ArrayList<>(16);
        // Each object is classified the same way as in the node rollback: missing node or status
        // aborts, completed target formulation with a flow passes, and anything else adds an
        // error.
        for(DynamicObject dynamicObject:dynamicObjects){
            DynamicObject formulateFlow = dynamicObject.getDynamicObject("formulateflow");
            Long accessNode = dynamicObject.getLong("assessnode.id");
            String nodeStatus = dynamicObject.getString("nodestatus");
            if(accessNode == null || accessNode == 0 || HRStringUtils.isEmpty(nodeStatus)){
                this.getView().showTipNotification(ResManager.loadKDString("{0} {1}：当前不在指标制定的完成阶段，不可退回制定。", "TargetFormulatedList_5",
                        "opmc-epa-business",
                        dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno")));
                return;
            }
            //判断考核阶段
            if(AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId().equals(accessNode) && AssessNodeStatusEnum.TARGET_FORMULATED.getStatus().equals(nodeStatus)){
                if(HRObjectUtils.isEmpty(formulateFlow)){
                    errorMsg.add(ResManager.loadKDString("{0} {1}：该员工通过“统一派发”形式制定指标，无法退回，可通过“重置制定流程”回到“待制定”环节编辑。","TargetFormulatedList_7", "opmc-epa-business",
                            dynamicObject.getString("perffile.name"),dynamicObject.getString("perffile.billno")));
                    flowIds.add(0L);
                }else {
                    //节点制定流程符合条件
                    flowIds.add(formulateFlow.getLong("id"));
                }
            }else{
                String nodeErrMsg = ResManager.loadKDString("{0} {1}：当前在{2}的{3}阶段，不可退回制定。", "TargetFormulatedList_6",
                        "opmc-epa-business",
                        dynamicObject.getString("perffile.name"), dynamicObject.getString("perffile.billno"),
                        nodeNameMap.get(accessNode), AssessNodeStatusEnum.getEnumByIdAndStatus(accessNode, nodeStatus).getText());
                errorMsg.add(nodeErrMsg);
                if(formulateFlow != null){
                    flowIds.add(formulateFlow.getLong("id"));
                }else{
                    flowIds.add(0L);
                }
            }
        }
        List<Long> collect = flowIds.stream().distinct().collect(Collectors.toList());
        if(collect.size() >1){
            this.getView().showErrorNotification(ResManager.loadKDString(" 需要选择同一流程下的制定对象，请重新选择。", "TargetFormulatedList_8", "opmc-epa-business"));
            return;
        }

        // Errors are reported the same way as in the node rollback, and nothing is opened.
        if (!errorMsg.isEmpty()) {
            if(errorMsg.size()>1){
                getView().showMessage(ResManager.loadKDString("共{0}条数据，退回成功{1}条，失败{2}条", "TargetFormulatedList_9", "opmc-epa-business",selectedRows.length,0,selectedRows.length),String.join("\n",errorMsg), MessageTypes.Default);
            }else {
                getView().showErrorNotification(errorMsg.get(0));
            }
            return;
        }

        List<Long> evalIds = Arrays.stream(dynamicObjects).map(dyc -> dyc.getLong("id")).collect(Collectors.toList());

        // Unlike the node rollback form, no "type" parameter is passed.
        ReportShowParameter showParameter = new ReportShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("actevalobj",evalIds);
        showParameter.setCustomParam("activityId",dynamicObjects[0].getLong("activity.id"));
        showParameter.setCustomParam("PROC_RU_ID",dynamicObjects[0].getLong("formulateflowins.id"));
        showParameter.setFormId("epa_rollbackhandler");
        // The "rollbackhandler" action id is matched in closedCallBack.
        showParameter.setCloseCallBack(new CloseCallBack(this, "rollbackhandler"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent){
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // The rollback form returns a map with "title" and "detail". It is shown as a message and
        // the list is refreshed; a null or non-map return does nothing.
        if(HRStringUtils.equals("rollbackhandler",actionId)){
            if(returnData == null){
                return;
            }
            if(returnData instanceof Map){
                Map<String,String> resultMap = (Map<String, String>) returnData;
                getView().showMessage(resultMap.get("title"), resultMap.get("detail"), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
            }
        }
        // Handles the node rollback form's return the same way as the handler rollback above.
        if(HRStringUtils.equals("rollbacknode",actionId)){
            if(returnData == null){
                return;
            }
            if(returnData instanceof Map){
                Map<String,String> resultMap = (Map<String, String>) returnData;
                getView().showMessage(resultMap.get("title"), resultMap.get("detail"), MessageTypes.Default);
                this.getView().invokeOperation("refresh");
            }
        }
    }

    /**
     * 指标打印
     */
    private void handleIndicatorPrint() {
        Object[] selectedRows = this.getSelectedRows().getPrimaryKeyValues();
        // Builds one PDF for all selected object ids and returns its preview URL. An empty URL
        // means the upload failed, and only a tip is shown.
        String previewUrl = EVAL_OBJ_PRINT_PAINT_DOMAIN_SERVICE.buildIndicatorPrintPdf(selectedRows);
        if (HRStringUtils.isEmpty(previewUrl)) {
            this.getView().showTipNotification(ResManager.loadKDString("上传文件出错，请联系管理员", "TargetFormulatedList_11", "opmc-epa-business"));
            return;
        }
        FormShowParameter para = new FormShowParameter();
        para.setFormId("epa_printpreview");
        // The preview opens in a new main tab; the custom open-style parameter "reservedSpace" is
        // set to "true".
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String,String> reservedSpace = Maps.newHashMap();
        reservedSpace.put("reservedSpace","true");
        para.getOpenStyle().setCustParam(reservedSpace);
        // The preview form reads the PDF location from the "src" parameter.
        para.setCustomParam("src", previewUrl);
        this.getView().showForm(para);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();

        String fieldName = event.getFieldName();
        // Clicking the evaluated person's name cancels the default link action and opens that
        // object's indicator page in view mode.
        if(HRStringUtils.equals(fieldName,"perffile_name")){
            args.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(getFocusRowPkId());
            baseShowParameter.setFormId(EPA_INDICATOR_SINGLE);
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // "is_batch" and "from" tell the indicator page it was opened from this
            // target-formulated list.
            baseShowParameter.setCustomParam("is_batch","true");
            baseShowParameter.setCustomParam("from","epa_targetformulated");
            baseShowParameter.setStatus(OperationStatus.VIEW);
            // The page id joins a fixed prefix and the focused row's key, so each object gets its
            // own page id.
            String pageId = "epa_targetformulated" +"_"+getFocusRowPkId();
            baseShowParameter.setPageId(pageId);
            this.getView().showForm(baseShowParameter);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer other than Yes, such as Cancel, leaves the reset undone.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (callBackId) {
            case "reset":
                // The activity execution permission is checked only after the user confirms;
                // without it an error is shown and reset does not run.
                if(!checkActivityPermission()) return;
                OperateOption resetOp = OperateOption.create();
                // "systeminvoke" = "true" makes beforeResetOp pass this run without another
                // confirmation. OP_SOURCE names the target-formulated form as the origin of the
                // reset.
                resetOp.setVariableValue("systeminvoke","true");
                resetOp.setVariableValue("OP_SOURCE", ProcessManageApEnum.TARGET_FORMULATED.getFormId());

                this.getView().invokeOperation("reset",resetOp);
                break;
            default:
                break;
        }

    }

    /**
     * 考核活动执行过程的权限：同考核活动维护-执行过程管理
     */
    private boolean checkActivityPermission() {
        // Checks the current user against the fixed identifiers given as they stand and the
        // "epa_activity" entity. A failure shows an error and returns false.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0","epa_activity","37LTQSOQE94P");
        if(!isPass){
            this.getView().showErrorNotification( ResManager.loadKDString("无考核活动的执行过程管理权限", "TargetFormulatedList_12", "opmc-epa-formplugin"));
        }
        return isPass;
    }


}
