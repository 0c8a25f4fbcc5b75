/*
 * Drives the list of evaluation objects at the target-formulating stage of one assessment
 * activity, whose id is read from the "activity" custom parameter of the view's show parameter.
 * setFilter limits the rows to that activity and stage and rewrites two filter fields.
 * beforePackageData loads lookup maps for the current page into instance fields, and packageData
 * reads them cell by cell, so each page load must run the former first. Buttons route either to
 * operations or to new tabs. Reset and urging first show a confirm dialog, and its callback
 * re-invokes the operation marked with systeminvoke=true so it is not intercepted again.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONObject;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssFormatEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 目标制定列表
 */
public class TargetFormulatingList extends EvalObjBaseList {

    /**
     * Service singletons are fetched once when the class loads and are shared by every instance of
     * this plugin.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
        AssessActivityApplicationService.getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
        ActEvalObjManageApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE =
        ExecuteSchemeEntityService.getInstance();

    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE =
        ActivityEvaluationObjectApplicationService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE =
        CustomTerminologyDomainService.getInstance();
    /**
     * Keyed by evaluation object id, each value holds node details read by the keys "duration" and
     * "currenthandler". It is replaced in beforePackageData for each non-empty, not-select-all
     * page and read in packageData; until then it is empty and those cells keep their default.
     */
    private Map<Long, Map<String, String>> CUR_NODE_MAP = new HashMap<>(16);

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE =
        PerfWorkFlowDomainService.getInstance();

    /**
     * Each "ap"/"ab" pair of control keys triggers the same action in click; the flowrumonitor key
     * is also an operation key handled in beforeDoOperation.
     */
    private static final String FORMULATE_PROCESS_AP = "formulateprocessap";
    private static final String FORMULATEP_ROCESS_AB = "formulateprocessab";
    private static final String FLOWRU_MONITOR = "flowrumonitor";
    private static final String PBS_FLOWRUMONITOR = "pbs_flowrumonitor";
    private static final String SEND_FORMULATETASK_AP = "sendformulatetaskap";
    private static final String SEND_FORMULATETASK_AB = "sendformulatetaskab";

    /**
     * Key of the dynamic text column whose cell shows the formulator text of the row's formulate
     * flow instance.
     */
    private static final String FORMULATE_FLOW_INFO = "formulateflowinfo";

    /**
     * Maps a flow instance id to the text returned by getFlowInfo. It is only replaced when a page
     * has at least one flow instance, so a page without any keeps the values loaded for the
     * previous page.
     */
    private Map<Long, String> EVALUATOR_MAP = new HashMap<>(16);

    /**
     * Maps an evaluation object id to its formulateflowins.id; it is rebuilt from scratch on every
     * page load that passes the guard in beforePackageData.
     */
    private Map<Long, Long> EVAL_FLOW_MAP = new HashMap<>(16);

    /**
     * WAITTING_SEND is both a filter property and a list column key; WAITTING_IDS is the page
     * cache key under which the waiting-to-send id list is kept as text.
     */
    private static final String WAITTING_SEND = "waittingsend";
    private static final String WAITTING_IDS = "waittingIds";

    /**
     * Ids of all objects of the activity that are waiting to be sent, not only those on the page;
     * packageData marks each row 1 or 0 by membership here.
     */
    private List<Long> ACTOBJ_IDS = new ArrayList<>(10);

    /**
     * Resolves the cell in two steps: row id to flow instance id through EVAL_FLOW_MAP, then flow
     * instance id to text through EVALUATOR_MAP. For example, row 1001 mapped to instance 77 and
     * EVALUATOR_MAP {77: "A"} gives "A". When EVALUATOR_MAP is empty the cell is left unformatted.
     */
    public void setFormulateLowInfo(PackageDataEvent evt) {
        Object source = evt.getSource();
        if ((source instanceof DynamicTextColumnDesc)) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            if (FORMULATE_FLOW_INFO.equals(columnDesc.getKey())) {
                DynamicObject rowData = evt.getRowData();
                if (rowData != null && (!EVALUATOR_MAP.isEmpty())) {
                    Long id = rowData.getLong("id");
                    String formulator = EVALUATOR_MAP.get(EVAL_FLOW_MAP.get(id));
                    evt.setFormatValue(formulator);
                }
            }
        }
    }

    @Override
    public void initialize() {
        // The flowrumonitor control is registered here but has no branch in click; its list is
        // opened from beforeDoOperation when an operation with that key runs.
        super.initialize();
        addClickListeners(FORMULATE_PROCESS_AP, FORMULATEP_ROCESS_AB, SEND_FORMULATETASK_AP, SEND_FORMULATETASK_AB,
            FLOWRU_MONITOR);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Formulator-group choices are limited to groups belonging to the current activity.
        if ("indigroup.name".equals(fieldName)) {
            Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("activity", "=", activityId));
        } else if ("formulateflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
            Long activityId = (Long)customParams.get("activity");
            DynamicObject activityDy = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            // Looks up the activity to get its perf workflow id, then collects the flow ids of
            // that workflow queried with the literal "1".
            List<Long> ids = PERF_WORK_FLOW_DOMAIN_SERVICE.queryFlowById(activityDy.getLong("perfworkflow.id"), "1");
            // With no flow ids no filter is added, so the F7 lists flows without this restriction.
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        // Both formulate-process buttons invoke the same operation, so beforeDoOperation and
        // afterDoOperation handle it; both send-task buttons open the task management tab
        // directly.
        switch (source.getKey()) {
            case FORMULATE_PROCESS_AP:
            case FORMULATEP_ROCESS_AB:
                getView().invokeOperation("formulateprocess");
                break;
            case SEND_FORMULATETASK_AP:
            case SEND_FORMULATETASK_AB:
                showSendFormulateTaskView();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the flow monitor list in a new main tab, scoped by activity id and by flowType
     * "targetformulate".
     */
    private void jump2FlowrumonitorList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(PBS_FLOWRUMONITOR);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Long activityId = (Long)customParams.get("activity");
        parameter.setCustomParam("activityid", activityId);
        parameter.setHasRight(true);
        parameter.setCustomParam("flowType", "targetformulate");

        // The page id is derived from this list's page id, so every open from the same list uses
        // the same monitor page id.
        parameter.setPageId(PBS_FLOWRUMONITOR + getView().getPageId());

        getView().showForm(parameter);
    }

    /**
     * Opens the formulate task management tab only when the activity has formulating flows. The
     * flow map keys are used as flow primary keys; if the query returns null or an empty array, a
     * tip is shown and nothing opens.
     */
    private void showSendFormulateTaskView() {
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
        Map<Object, Long> flowMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFormulatingFlowsMap(activityId);
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        if (Objects.isNull(flows) || flows.length <= 0) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据", "TargetFormulatingList_0",
                "opmc-epa-formplugin", new Object[0]));
            return;
        }

        // The nodeindex custom parameter is cast to Integer and unboxed, so it must be present on
        // the show parameter when this runs.
        int nodeIndex = (Integer)getView().getFormShowParameter().getCustomParam("nodeindex");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_evaltaskmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPageId("epa_evaltaskmanage" + getView().getPageId());
        baseShowParameter.setCustomParam("activity", activityId);
        baseShowParameter.setCustomParam("nodeindex", nodeIndex);
        // The caption loaded under resource id _1 is then passed to getLocaleString under id _6,
        // and that locale value becomes the tab caption.
        String caption = ResManager
            .loadKDString("制定任务管理", "TargetFormulatingList_1", "opmc-epa-formplugin", new Object[0]);
        String caption2 = ResManager
            .getLocaleString(caption, "TargetFormulatingList_6", "opmc-epa-formplugin").getLocaleValue();

        baseShowParameter.setCaption(caption2);
        getView().showForm(baseShowParameter);

    }

    /**
     * Does not call super; it appends a fixed filter for activity, node status, assess node and
     * node index at the target-formulating stage, then replaces the waittingsend and
     * formulateflow.id conditions with real field conditions.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
        QFilter filter =
            new QFilter("activity", "=", activityId)
                .and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                .and("assessnode", "=", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()))
                .and("nodeindex", "=", AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());

        List<QFilter> qFilters = filterEvent.getQFilters();
        qFilters.add(filter);

        QFilter flowFilter = null;
        QFilter actIdFilter = null;
        // The loop only builds the replacement filters; the originals are removed after it,
        // because removing from qFilters while iterating it would throw
        // ConcurrentModificationException.
        for (QFilter qFilter : qFilters) {
            if (WAITTING_SEND.equals(qFilter.getProperty())) {
                Object value = qFilter.getValue();
                if (value instanceof String) {
                    // A value of "1" keeps the waiting-to-send ids; any other string keeps all
                    // other ids. For example, cached ids [5, 9] with "1" gives id in (5, 9).
                    String qcp = "1".equals(value) ? "in" : "not in";
                    // The id list is the one stored in the page cache by the last
                    // beforePackageData run, or is queried when none is stored.
                    String ids = getView().getPageCache().get(WAITTING_IDS);
                    // The cache holds the text written by beforePackageData, such as "[5, 9]",
                    // which parseArray turns back into a Long list; with nothing cached the list
                    // is queried directly.
                    List<Long> idList = ids == null
                        ? ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getWaittingSendByActivityId(activityId)
                        : JSONObject.parseArray(ids, Long.class);
                    actIdFilter = new QFilter("id", qcp, idList);
                }
            } else if (HRStringUtils.equals(qFilter.getProperty(), "formulateflow.id")) {
                // The user's chosen flow condition is rebuilt against formulateflow.boid, keeping
                // the same compare operator and value.
                flowFilter = new QFilter("formulateflow.boid", qFilter.getCP(), qFilter.getValue());
            }
        }
        // The original pseudo conditions are dropped so they are not applied as raw properties of
        // the list entity.
        qFilters.removeIf(xf -> "formulateflow.id".equals(xf.getProperty()));
        qFilters.removeIf(xf -> WAITTING_SEND.equals(xf.getProperty()));
        if (!Objects.isNull(flowFilter)) {
            filterEvent.getQFilters().add(flowFilter);
        }
        if (!Objects.isNull(actIdFilter)) {
            qFilters.add(actIdFilter);
        }

    }

    /**
     * Prepares per-page lookups before cells are formatted. It is skipped when the page is empty
     * or all rows are selected, and in those cases the fields keep the previous page's values.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        DynamicObjectCollection pageData = dataEvent.getPageData();
        boolean selectedAllRows = ((ListModel)dataEvent.getSource()).isSelectedAllRows();
        if (!pageData.isEmpty() && !selectedAllRows) {
            EVAL_FLOW_MAP = new HashMap<>(16);
            // For example, page ids [1001, 1002] with objectMap containing only 1001 with flow
            // instance 77 give EVAL_FLOW_MAP {1001: 77} and flowInsIds [77]; 1002 gets no
            // formulator.
            List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
            CUR_NODE_MAP = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluatingCurNodeByObjIds(actObjIds,
                AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId());
            Map<Long, DynamicObject> objectMap =
                ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(actObjIds);
            List<Long> flowInsIds = new ArrayList<>(16);
            for (DynamicObject datum : pageData) {
                DynamicObject dynamicObject = objectMap.get(datum.getLong("id"));
                if (!HRObjectUtils.isEmpty(dynamicObject)) {
                    EVAL_FLOW_MAP.put(datum.getLong("id"), dynamicObject.getLong("formulateflowins.id"));
                    flowInsIds.add(dynamicObject.getLong("formulateflowins.id"));
                }
            }
            if (!flowInsIds.isEmpty()) {
                EVALUATOR_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getFlowInfo(flowInsIds);
            }
            Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
            // The waiting-to-send ids are queried for the whole activity on each page load and
            // cached as List.toString text, for example "[5, 9]", for setFilter to parse back.
            ACTOBJ_IDS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getWaittingSendByActivityId(activityId);
            /** 待发送筛选待发送值 **/
            getView().getPageCache().put(WAITTING_IDS, ACTOBJ_IDS.toString());
        }
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        String assFormat = getAssFormat();
        // Under the weighting format the score column is hidden, and under the add-newer format
        // the weight column is hidden; any other format keeps both columns.
        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assscore"));
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            args.getListColumns().removeIf(column -> HRStringUtils.equals(column.getListFieldKey(), "assweight"));
        }
    }

    /**
     * Does not call super. Formulate-process is cancelled when the activity has no objects for the
     * formulate monitor. Reset and urging may be turned into a confirm dialog. The flowrumonitor
     * operation opens the monitor list and is not cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if ("formulateprocess".equals(operateKey)) {
            Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
            boolean exists =
                ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.isExistsFormulateMonitorEvaObjByActivityId(activityId);
            if (!exists) {
                getView().showTipNotification(ResManager.loadKDString("暂无数据。", "TargetFormulatingList_2",
                    "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }

        } else if ("reset".equals(operateKey)) {
            beforeResetOp(args);
        } else if ("urging".equals(operateKey)) {
            handleUrging(args);
        } else if (FLOWRU_MONITOR.equals(operateKey)) {
            jump2FlowrumonitorList();
        }
    }

    /**
     * A user-started urge with selected rows is cancelled and replaced by a confirm dialog; when
     * the confirm callback re-invokes it with systeminvoke "true", it passes through. With no rows
     * selected, no dialog is shown and the operation continues.
     */
    private void handleUrging(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            int size = selectedRows.size();
            if (size > 0) {
                // Placeholder {0} is filled with the selected row count; for example, three
                // selected rows give "你已经选择3人…".
                String msg = MessageFormat.format(ResManager.loadKDString(
                    "你已经选择{0}人，点击”催办“将发送消息给对应执行中的处理人。确认是否继续催办？", "TargetFormulatingList_3",
                    "opmc-epa-formplugin", new Object[0]), getSelectedRows().size(), size);
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("urging", this));
                args.setCancel(true);
            }
        }

    }

    /**
     * Works like handleUrging for reset, but the count goes through loadKDString's arguments and
     * the text passes through getCusTerminology before it is shown.
     */
    private void beforeResetOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate)args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            ListSelectedRowCollection selectedRows = getSelectedRows();
            int size = selectedRows.size();
            if (size > 0) {
                String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString(
                    "您已选择{0}人，重置后，制定对象将退回至待制定，通过制定流程制定的指标及手动设置的制定人将被保留，确定是否重置？",
                    "TargetFormulatingList_4", "opmc-epa-formplugin", new Object[] {size}));
                getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reset", this));
                args.setCancel(true);
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After formulate-process succeeds its page opens. Refresh recounts the formulated objects
        // for the activity. Reset triggers a refresh so the list and counts reflect objects
        // returned to waiting.
        switch (operateKey) {
            case "formulateprocess":
                showFormulateProcessPage();
                break;
            case "refresh":
                Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
                ActManageUtils.refreshFormulatedCount(getView(), activityId);
                break;
            case "reset":
                getView().invokeOperation("refresh");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the formulate process form in edit status in a new main tab, passing on the activity
     * id and the objectscope parameter this list received.
     */
    private void showFormulateProcessPage() {
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_formulateprocess");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPageId("epa_formulateprocess" + getView().getPageId());
        baseShowParameter.setCustomParam("activity", activityId);
        baseShowParameter.setCustomParam("objectscope", getView().getFormShowParameter().getCustomParam("objectscope"));
        getView().showForm(baseShowParameter);
    }

    /**
     * Dynamic text columns take duration and current handler from CUR_NODE_MAP and the formulator
     * through setFormulateLowInfo. Every other column is cast to AbstractColumnDesc, and only the
     * waittingsend column is set there.
     */
    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        if ((source instanceof DynamicTextColumnDesc)) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            // Objects without an entry, such as ones not currently in progress at this node, give
            // a null map and their cells stay unformatted.
            Map<String, String> map = CUR_NODE_MAP.get(evt.getRowData().getLong("id"));
            // CUR_NODE_MAP获取评估对象的制定任务的节点信息，包括当前处理人等信息，并且得到正在进行中的评估对象集合
            switch (columnDesc.getKey()) {
                case "duration":
                    if (map != null) {
                        evt.setFormatValue(map.get("duration"));
                    }
                    break;
                case "currenthandler":
                    if (map != null) {
                        evt.setFormatValue(map.get("currenthandler"));
                    }
                    break;
                case FORMULATE_FLOW_INFO:
                    setFormulateLowInfo(evt);
                    break;
                default:
                    break;
            }
        } else {
            String key = ((AbstractColumnDesc)evt.getSource()).getKey();
            if (WAITTING_SEND.equals(key)) {
                Long id = evt.getRowData().getLong("id");
                // For example, with ACTOBJ_IDS [1001], row 1001 shows 1 and row 1002 shows 0.
                Integer value = ACTOBJ_IDS.contains(id) ? 1 : 0;
                evt.setFormatValue(value);
            }

        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        // Clicking the performance file name cancels the default link behaviour and opens the
        // indicator form for the focused row in view mode.
        if (HRStringUtils.equals(fieldName, "perffile_name")) {
            args.setCancel(true);
            BaseShowParameter baseShowParameter = new BaseShowParameter();
            baseShowParameter.setPkId(getFocusRowPkId());
            baseShowParameter.setFormId("epa_indicator_single");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setCustomParam("is_batch", "true");
            baseShowParameter.setCustomParam("from", "epa_targetformulating");
            baseShowParameter.setStatus(OperationStatus.VIEW);
            // The page id includes the row's primary key, so each object gets its own page id.
            String pageId = "epa_targetformulating_" + getFocusRowPkId();
            baseShowParameter.setPageId(pageId);
            getView().showForm(baseShowParameter);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Mirrors beforeCreateListColumns so the filter panel hides the same field the list hides
        // for the activity's assessment format.
        String assFormat = getAssFormat();

        if (HRStringUtils.equals(assFormat, AssFormatEnum.WEIGHTING.getCode())) {
            args.getSchemeFilterColumns()
                .removeIf(schemeFilter -> HRStringUtils.equals(schemeFilter.getFieldName(), "assscore"));
        } else if (HRStringUtils.equals(assFormat, AssFormatEnum.ADD_NEWER.getCode())) {
            args.getSchemeFilterColumns()
                .removeIf(schemeFilter -> HRStringUtils.equals(schemeFilter.getFieldName(), "assweight"));
        }
    }

    /**
     * Queries the format for the current activity on every call; both column creation and filter
     * initialisation call it.
     */
    private String getAssFormat() {
        Long activityId = (Long)getView().getFormShowParameter().getCustomParam("activity");
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.queryAssFormatByActId(activityId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes answer continues; any other result leaves the operation cancelled as set in
        // beforeDoOperation.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        switch (callBackId) {
            case "reset":
                // Permission is checked only after confirmation and just before re-invoking; on
                // failure an error is shown and nothing runs.
                if (!checkActivityPermission()) {
                    return;
                }
                OperateOption resetOp = OperateOption.create();
                // The systeminvoke flag lets the re-invoked operation skip the confirm branch in
                // beforeDoOperation and avoid showing the dialog again.
                resetOp.setVariableValue("systeminvoke", "true");
                resetOp.setVariableValue("OP_SOURCE", ProcessManageApEnum.TARGET_FORMULATING.getFormId()); // 设置重置操作的来源
                getView().invokeOperation("reset", resetOp);
                break;
            case "urging":
                if (!checkActivityPermission()) {
                    return;
                }

                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                getView().invokeOperation("urging", operateOption);
                break;

            default:
                break;
        }
    }

    /**
     * Checks the current user against fixed permission ids for the epa_activity entity and shows
     * an error notification when the check fails.
     */
    private boolean checkActivityPermission() {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            getView().showErrorNotification(
                ResManager.loadKDString("无考核活动的执行过程管理权限", "TargetFormulatingList_5", "opmc-epa-formplugin",
                    new Object[0]));
        }
        return isPass;
    }

}
