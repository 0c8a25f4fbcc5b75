/*
 * Drives a list of evaluation objects that are in the evaluating stage of one activity and node
 * index, both read from the view's custom parameters "activity" and "nodeindex". setFilter limits
 * the query to those rows and turns the waittingsend filter into an id filter. beforePackageData
 * loads per-page maps and the waiting id list in batch, and packageData then reads them for each
 * cell to fill the computed columns. Clicks, hyperlinks and operation keys open related forms or
 * send reminders. Ending evaluation runs in two steps: showEndEvalPage opens a modal, and
 * closedCallBack passes its score, level and reason to endEvalBack, which stops the flow
 * instances, writes the results and saves.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListColumn;
import kd.bos.list.ListColumn;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ActRecordStartTypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.ShowConfigTipsUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entity.FlowCommonResultBo;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuProcEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuProcDomainService;
import kd.opmc.pbs.common.utils.OpmcDateUtils;

/**
 * 评估--进行中
 */
public class EvaluateEvaluatingList extends EvalObjBaseList {

    /**
     * The service singletons sit in static fields shared by every instance of this plugin. Only
     * the non-static maps and list below hold state for a single view.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
        ActEvalObjManageApplicationService.getInstance();

    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY =
        ActivityEvaluationObjectEntityService.getInstance();

    private static final FlowRuProcEntityService FLOW_RU_PROC_ENTITY_SERVICE =
        FlowRuProcEntityService.getInstance();

    private static final FlowRuProcDomainService FLOW_RU_PROC_DOMAIN_SERVICE =
            FlowRuProcDomainService.getInstance();

    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE =
        AssessActivityEntityService.getInstance();

    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE =
        ObjsetScoreRecordDomainService.getInstance();

    private static final AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE =
        AssessActivityApplicationService.getInstance();

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE =
        PerfWorkFlowDomainService.getInstance();

    /**
     * Maps an evaluation object id to its activity records. beforePackageData refills it for the
     * current page and setActRecordFormatValue reads it. It starts empty, so the record columns
     * stay blank until the first load.
     */
    private Map<Long, List<DynamicObject>> ACT_RECORD_MAP = new HashMap<>(16);

    /**
     * 评估对象id、当前所属环节
     */
    private Map<Long, Map<String, String>> CUR_NODE_MAP = new HashMap<>(16);

    /**
     * 流程实例id、流程实例信息
     */
    private Map<Long, String> RUFLOW_FLOWINFO_MAP = new HashMap<>(16);

    /**
     * Used by beforePackageData to load the record, current-node and flow-info maps in batch.
     */
    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE =
        ActivityEvaluationObjectApplicationService.getInstance();

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE =
        ActivityEvaluationObjectDomainService.getInstance();

    /**
     * 评估流程监控操作
     */
    private static final String EVAL_SCH_MONITOR_OP = "evalschmonitor";
    /**
     * 评估监控按钮节点
     */
    private static final String EVAL_MONITOR_AP = "evalmonitorap";
    /**
     * 评估监控label名称
     */
    private static final String EVAL_MONITOR_LAB = "evalmonitorlab";

    /**
     * 发送评估任务按钮节点
     */
    private static final String SEND_EVAL_TASK_AP = "sendevaltaskap";
    /**
     * 发送评估任务label名称
     */
    private static final String SEND_EVAL_TASK_LAB = "sendevaltasklab";

    /**
     * Form id of the modal that showEndEvalPage opens to collect the closing score, level and
     * reason.
     */
    private static final String EPA_NOTPARTICIPATEEVAL = "epa_notparticipateeval";

    /**
     * Action id tied to the end-evaluation modal. closedCallBack matches on it before calling
     * endEvalBack.
     */
    private static final String END_EVAL_CLOSE_BACK_BYMODEL = "endEvalCloseBackByModel";

    /**
     * 人员姓名
     */
    private static final String PERASON_NAME = "person_name";
    /**
     * 评估流程名称
     */
    private static final String EVALFLOW_NAME = "evalflow_name";
    /**
     * 绩效档案
     */
    private static final String PERFILE_NAME = "perffile_name";
    /**
     * 待下发
     */
    private static final String WAITTING_SEND = "waittingsend";

    /**
     * 待下发ids
     */
    private static final String WAITTING_IDS = "waittingIds";

    /**
     * 存放待下发评估对象ids，用于列表待下发列显示
     */
    private List<Long> ACTOBJ_IDS = new ArrayList<>(10);

    @Override
    public void initialize() {
        // The base list registers its own listeners first. Each button and its label are
        // registered separately, so clicking either one reaches the same branch in click.
        super.initialize();
        // 评估监控、评估监控label、发送评估任务、发送评估任务label
        addClickListeners(EVAL_MONITOR_AP,EVAL_MONITOR_LAB,SEND_EVAL_TASK_AP,SEND_EVAL_TASK_LAB);
    }

    /**
     * 过滤器f7过滤
     * @param args 过滤器f7选择事件对象
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // The base class handles its own fields first. Only the evaluation flow name field is
        // narrowed further below.
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("evalflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Map<String, Object> customParams = this.getView().getFormShowParameter()
                .getCustomParams();
            // The cast requires the "activity" parameter to be a Long. If it is absent, queryOne
            // receives null.
            Long activityId = (Long)customParams.get("activity");
            // 查询活动 绩效工作流id
            DynamicObject activityDy = ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            // If the activity has no workflow of its own (id 0), the workflow of its execute
            // scheme is used instead.
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            if (perfWorkFlowId == 0) {
                perfWorkFlowId= activityDy.getLong("executescheme.perfworkflow.id");
            }
            // 查询绩效工作流对应的评估流程
            List<Long> ids = PERF_WORK_FLOW_DOMAIN_SERVICE.queryFlowById(perfWorkFlowId, "2");
            // An empty result adds no condition, so the F7 stays unfiltered instead of getting an
            // "in" filter with no ids.
            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            qFilters.add(new QFilter("id","in",ids));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The key of the clicked control picks the action. Button and label pairs fall through to
        // the same branch.
        Control source = (Control)evt.getSource();
        switch (source.getKey()) {
            case EVAL_MONITOR_AP:
            case EVAL_MONITOR_LAB:
                // The monitor is started as an operation instead of opened directly. That way
                // beforeDoOperation can cancel it when there are no flows, and afterDoOperation
                // opens the monitor form.
                this.getView().invokeOperation(EVAL_SCH_MONITOR_OP);
                break;
            case SEND_EVAL_TASK_AP:
            case SEND_EVAL_TASK_LAB:
                showSendEvalTaskView();
                break;
            default:
                break;
        }
    }

    /**
     * 展示发送评估任务界面
     */
    private void showSendEvalTaskView() {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        // Takes the flow ids from the keys of the evaluating-flows map and loads those flows, only
        // to check that at least one exists.
        Map<Object, Long> flowMap =
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatingFlowsMap(activityId);
        DynamicObject[] flows =
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        // A null or empty flow array shows a "no data" tip and opens nothing.
        if (Objects.isNull(flows) || flows.length <= 0) {
            this.getView().showTipNotification(ResManager.loadKDString("暂无数据", "EvaluateEvaluatingList_0", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // 同时传入当前环节序号
        int nodeIndex = (int)this.getView().getFormShowParameter().getCustomParam("nodeindex");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_evaltaskmanage");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id joins the form id, the activity id and the node index, so one activity and
        // node reuse a single tab. For example, activity 100 with node 2 gives
        // "epa_evaltaskmanage1002".
        baseShowParameter.setPageId(
            "epa_evaltaskmanage" + (Objects.isNull(activityId) ? "" : activityId.toString()) + nodeIndex);
        baseShowParameter.setCustomParam("activity",activityId);
        baseShowParameter.setCustomParam("nodeindex",nodeIndex);
        this.getView().showForm(baseShowParameter);

    }

    /**
     * 超链接
     * @param args 超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The base handler runs first. The field name of the clicked link then picks which form to
        // open.
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent event =
            (BillListHyperLinkClickEvent)args.getHyperLinkClickEvent();
        String fieldName = event.getFieldName();
        switch (fieldName) {
            // 绩效档案
            case PERFILE_NAME:
                showEvalDetailForm();
                break;
            //评估流程
            case EVALFLOW_NAME:
                ShowWorkflowForm();
                break;
            default:
                break;
        }
        // The default hyperlink action is cancelled for every field, including the ones not
        // handled here, so only the forms opened in this method appear.
        args.setCancel(true);
    }

    /**
     * 设置列表过滤条件：当前活动、评估中环节及待下发筛选
     * @param filterEvent 过滤事件
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        // Both casts require the parameters to be present and of the right type. A missing
        // nodeindex fails when it is unboxed.
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        int nodeIndex = (int)this.getView().getFormShowParameter().getCustomParam("nodeindex");
        // Keeps only rows of this activity and node index whose node status is evaluating and
        // whose assessment status is in hand. For example, activity 100 and node 2 match only the
        // in-progress objects of that node.
        QFilter qFilter = new QFilter("activity","=",activityId)
            .and("nodestatus","=", AssessNodeStatusEnum.EVALUATING.getStatus())
            .and("assessstaus","=", AssessStausEnum.HAVE_IN_HAND.getStatus())
            .and("nodeindex","=", nodeIndex);
        List<QFilter> filterList = filterEvent.getQFilters();
        filterList.add(qFilter);

        // Holds the id filter built from the waittingsend condition. If several such conditions
        // are present, the last one wins.
        QFilter actIdFilter = null;
        // 处理待下发过滤
        for (QFilter filter : filterList) {
            // waittingsend is a list-only filter field. Value "1" keeps the objects waiting to be
            // sent, and any other string keeps the rest. It is turned into an id filter using the
            // ids cached in beforePackageData, or queried when none are cached.
            if (WAITTING_SEND.equals(filter.getProperty())) {
                Object value = filter.getValue();
                if (value instanceof String) {
                    String qcp = "1".equals(value) ? "in" : "not in";
                    // The page cache holds the text form of a Long list, for example "[11, 12]",
                    // written by beforePackageData. fastjson parses it back into ids.
                    String ids = this.getView().getPageCache().get(WAITTING_IDS);
                    List<Long> idList = ids == null
                        ? ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getWaittingSendByActivityId(activityId)
                        : JSONObject.parseArray(ids, Long.class);
                    actIdFilter = new QFilter("id", qcp, idList);
                }
            }
        }
        // The raw waittingsend conditions are removed after the loop, so the query never sees that
        // field. Only the derived id filter takes their place.
        filterList.removeIf(filter -> WAITTING_SEND.equals(filter.getProperty()));
        // The filter is null when no waittingsend condition exists or its value is not a String.
        // In that case the list is left without a waiting-state condition.
        if (actIdFilter != null) {
            filterList.add(actIdFilter);
        }
    }
    /**
     * 点击绩效档案名称，展示评估详情页面
     */
    private void showEvalDetailForm(){
        // Opens the result form of the focused evaluation object read-only in a new main tab.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_actevalobj_evalres");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        baseShowParameter.setPkId(getFocusRowPkId());
        // The page id appends the row's primary key to this view's page id, so each object gets
        // its own tab. The focused row must exist, or toString fails on null.
        baseShowParameter.setPageId(this.getView().getPageId() + getFocusRowPkId().toString());
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 点击评估流程名称，进入流程跟踪界面
     */
    private void ShowWorkflowForm(){
        // Loads the focused object again to reach its evalflow reference. The lookup requires one
        // row to come back and the reference to be set.
        Object focusRowPkId = getFocusRowPkId();
        DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValues(new Object[] {focusRowPkId});
        Object flowId = objects[0].getDynamicObject("evalflow").getPkValue();
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.VIEW);
        // Passes an assessment rule id of 0 together with flow type "2". The workflow form reads
        // both from its custom parameters.
        baseShowParameter.setCustomParam("assessruleid", 0L);
        baseShowParameter.setPkId(flowId);
        // The page id includes the flow id, so opening the same flow from this list reuses one
        // tab.
        baseShowParameter.setPageId("epa_assessworkflowEvaluateEvaluatingList" + flowId);
        baseShowParameter.setCustomParam("flowType","2");
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 添加列
     * @param args 待创建列
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Scans every column, but tips are added only to the process status and assessment
        // progress columns, and only when they are ListColumn instances.
        List<IListColumn> columns = args.getListColumns();
        for (IListColumn listColumn : columns) {
            // The list model's data entity is fetched on each pass and handed to the tip helper
            // along with the column.
            DynamicObject dy =  getModel().getDataEntity();
            if (StringUtils.equals("evalflowins.procstatus" , listColumn.getListFieldKey())
                &&  listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn)listColumn,"procstatus","pbs_flowruproc", dy);
            }
            else if (StringUtils.equals("assessprocess" , listColumn.getListFieldKey())
                &&  listColumn instanceof ListColumn) {
                ShowConfigTipsUtils.showListColumnTips((ListColumn)listColumn,"assessprocess","epa_actevalobj", dy);
            }
        }

    }

    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        // The page data holds the rows about to be rendered. The maps below are keyed by their
        // ids.
        DynamicObjectCollection pageData = dataEvent.getPageData();
        ListModel model  =(ListModel) dataEvent.getSource();
        // 全选标识
        boolean selectedAllRows = model.isSelectedAllRows();
        // When the page is empty or all rows are selected, nothing is reloaded. The maps and the
        // waiting ids keep what the last load put in them.
        if (!pageData.isEmpty() && !selectedAllRows) {
            List<Long> actObjIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());;
            // The queries run once per page with every row id, so packageData can fill each cell
            // from a map lookup instead of querying row by row.
            ACT_RECORD_MAP = EVALUATION_OBJECT_APPLICATION_SERVICE.queryActRecordByActObjIds(actObjIds);
            CUR_NODE_MAP = EVALUATION_OBJECT_APPLICATION_SERVICE.queryEvaluatingCurNodeByObjIds(actObjIds, AssessNodeStatusEnum.EVALUATING.getNodeId());
            // Flow instance ids can be null or 0 for rows without a running flow.
            // setRuFlowInfoValue skips those rows.
            List<Long> flowInsIds = pageData.stream().map(actObj -> actObj.getLong("evalflowins.id")).collect(Collectors.toList());;
            RUFLOW_FLOWINFO_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getFlowInfo(flowInsIds);
            // 查询当前活动待下发的评估对象id
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
            // Fills ACTOBJ_IDS, which packageData reads for the waittingsend column.
            ACTOBJ_IDS = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getWaittingSendByActivityId(activityId);
            // 缓存待下发ids
            this.getView().getPageCache().put(WAITTING_IDS, ACTOBJ_IDS.toString());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read its key. Only the flow monitor operation
        // is checked here.
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        if (HRStringUtils.equals(operateKey, EVAL_SCH_MONITOR_OP)){
            // 评估流程监控前先提示是否存在评估流程
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
            Map<Object, Long> flowMap =
                ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatingFlowsMap(activityId);
            // With no evaluating flows, the operation is cancelled, so afterDoOperation never
            // opens an empty monitor.
            if (ObjectUtils.isEmpty(flowMap)){
                this.getView().showTipNotification(ResManager.loadKDString("暂无数据", "EvaluateEvaluatingList_0", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
        }
    }

    /**
     * 操作后处理事件
     * @param evt 操作后事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        // Routes each finished operation key to its follow-up action. Keys not listed do nothing.
        switch (operateKey) {
            case EVAL_SCH_MONITOR_OP:
                FormShowParameter parameter = new FormShowParameter();
                parameter.setFormId("epa_evalflowmonitor");
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
                parameter.setCustomParam("activity", activityId);
                // Passes on this view's object scope unchanged, so the monitor shows the same set
                // of objects.
                parameter.setCustomParam("objectscope",
                    this.getView().getFormShowParameter().getCustomParam("objectscope"));
                // The page id is based on this list's page id, so each list opens at most one
                // monitor tab.
                parameter.setPageId("epa_evalflowmonitor" + this.getView().getPageId());
                parameter.setHasRight(true);
                this.getView().showForm(parameter);
                break;
            case "refresh":
                // After a refresh, the evaluation counts shown with the list are refreshed too.
                ActManageUtils.refreshEvaluateCount(this.getView());
                break;
            case "donothing_endeval":
                showEndEvalPage();
                break;
            case "reseteval":
                // A reset is followed by a refresh operation, so the list reloads after the reset
                // changes.
                this.getView().invokeOperation("refresh");
                break;
            case "donothing_evalprocessview":
                // Despite the donothing prefix, this key opens the flow monitor list.
                transferFlowMonitor();
                break;
            case "push":
                evalObjPush();
                break;
            default:
                break;
        }

    }

    /**
     * 评估对象催办
     */
    private void evalObjPush() {
        // Sends reminders for the selected rows of the given activity. The service returns counts
        // and failure details.
        List<Long> objIds = getEvaluationObjectIds();
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        PushResultBo pushResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.pushByObjIds(objIds,activityId);
        // Any failure shows the counts with the failure details. No tasks at all
        // shows a failure tip. Everything else, including a failure count of 0, is treated as full
        // success. For example, 3 objects, 5 tasks, 4 sent and 1 failed gives the detailed
        // message.
        if (pushResultBo.getFailCount() > 0) {
            // The placeholders are filled in this order: selected object count, task count,
            // successes and failures.
            String title = ResManager.loadKDString("共勾选{0}个评估对象，可催办评估任务共{1}条，催办成功{2}条，失败{3}条", "EvaluateEvaluatingList_1",
                "opmc-epa-formplugin", new Object[] {pushResultBo.getObjCount(), pushResultBo.getTaskCount(),
                        pushResultBo.getSuccessCount(), pushResultBo.getFailCount()});
            this.getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString(
                "共勾选{0}个评估对象，可催办评估任务共0条，催办失败", "EvaluateEvaluatingList_2", "opmc-epa-formplugin",
                new Object[] {pushResultBo.getObjCount()}));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString(
                "共勾选{0}个评估对象，可催办评估任务共{1}条，全部催办成功", "EvaluateEvaluatingList_3", "opmc-epa-formplugin",
                new Object[] {pushResultBo.getObjCount(), pushResultBo.getTaskCount()}));
        }
    }

    private List<Long> getEvaluationObjectIds() {
        // Each selected primary key is parsed through its string form, so every key must be a
        // numeric id.
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        return Arrays
            .stream(selectedRows.getPrimaryKeyValues())
            .map(row -> Long.parseLong(row.toString()))
            .collect(Collectors.toList());
    }

    /**
     * 查看评估流程进展时，进入流程监控列表
     */
    private void transferFlowMonitor(){
        // Opens the generic list page bos_list bound to the flow monitor entity.
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pbs_flowrumonitor");
        ListFilterParameter list = new ListFilterParameter();
        // Limits the monitor list to this activity and to flows with workflow type "2".
        list.getQFilters().add(new QFilter("activity", "=", activityId));
        list.getQFilters().add(new QFilter("workflowtype", "=", "2"));
        parameter.setListFilterParameter(list);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The tab id is tied to this list's page id, so repeated clicks reuse the tab.
        parameter.setPageId("pbs_flowrumonitor"+ this.getView().getPageId());
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
    }

    /**
     * 结束评估弹出结束评估页面
     */
    private void showEndEvalPage() {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_NOTPARTICIPATEEVAL);
        // The form is modal, and the callback registered below sends its result to closedCallBack.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        // The modal receives operation type "1" and the selected row count as text. For example,
        // three selected rows send "3".
        showParameter.setCustomParam("operationType", "1");
        showParameter.setCustomParam("evalCount",Integer.toString(getSelectedRows().size()));
        showParameter.setCloseCallBack(new CloseCallBack(this, END_EVAL_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // Cells of dynamic text columns are filled from the current-node map, the activity records
        // or the flow info. Other columns are handled in the else branch.
        if (source instanceof DynamicTextColumnDesc) {
            //处理文本列
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc)source;
            // The map is null when the object has no entry for the evaluating node.
            // setNodeFormatValue then leaves the cell unchanged.
            Map<String, String> map = CUR_NODE_MAP.get(evt.getRowData().getLong("id"));
            switch (columnDesc.getKey()) {
                case "currentnode":
                    setNodeFormatValue(evt, map,"currentnode");
                    break;
                case "duration":
                    setNodeFormatValue(evt, map,"duration");
                    break;
                case "currenthandler":
                    setNodeFormatValue(evt, map,"currenthandler");
                    break;
                case "starttype":
                    setActRecordFormatValue("starttype",evt);
                    break;
                case "assessstarttime":
                    // The assessment start time column shows the createtime of the matching
                    // activity record.
                    setActRecordFormatValue("createtime",evt);
                    break;
                case "ruflowinfo":
                    setRuFlowInfoValue(evt);
                    break;
                default:
                    break;
            }
        }
        else {
            // The cast requires every non-text column source to be an AbstractColumnDesc.
            String key = ((AbstractColumnDesc) evt.getSource()).getKey();
            if ("assessprocess".equals(key)) {
                Map<String, String> map = CUR_NODE_MAP.get(evt.getRowData().getLong("id"));
                setNodeFormatValue(evt, map,"assessprocess");
            }
            else if (WAITTING_SEND.equals(key)) {
                // 是否下发
                Long id = evt.getRowData().getLong("id");
                // Shows 1 when the row id is in the waiting list loaded by beforePackageData,
                // otherwise 0.
                Integer value = ACTOBJ_IDS.contains(id) ? 1 : 0;
                evt.setFormatValue(value);
            }
        }
    }

    /**
     * 设置节点字段值
     * @param evt PackageDataEvent
     * @param map 当前节点map
     * @param fieldKey 字段标识
     */
    private void setNodeFormatValue(PackageDataEvent evt,Map<String, String> map,String fieldKey) {
        // A missing map or an empty value leaves the platform's default value in the cell.
        if (map == null || ObjectUtils.isEmpty(map.get(fieldKey))) {
            return;
        }
        evt.setFormatValue(map.get(fieldKey));
    }

    /**
     * 设置评估记录字段值
     * @param key 评估记录字段标识
     * @param dataEvent 数据包装事件
     */
    private void setActRecordFormatValue(String key,PackageDataEvent dataEvent) {
        DynamicObject actEvalObj =dataEvent.getRowData();
        // Rows with no loaded records return early and keep their default value.
        List<DynamicObject> actRecords = ACT_RECORD_MAP.get(actEvalObj.getLong("id"));
        if (CollectionUtils.isEmpty(actRecords)){
            return;
        }
        // Picks the first record that is on the evaluating node, has node index "2" as a string
        // and has evaluating status. If none matches, the cell is left unset.
        DynamicObject record = actRecords
            .stream()
            .filter(actRecord ->
                actRecord.getLong("assessnode") == AssessNodeStatusEnum.EVALUATING.getNodeId()
            )
            .filter(actRecord ->
                HRStringUtils.equals(actRecord.getString("nodeindex"), "2")
            )
            .filter(actRecord ->
                HRStringUtils.equals(actRecord.getString("nodestatus"),
                    AssessNodeStatusEnum.EVALUATING.getStatus())
            )
            .findFirst()
            .orElse(null);
        if (record != null) {
            String curValue = record.getString(key);
            // The stored start type code becomes its display text through the enum lookup.
            // createtime is formatted as a user date-time, and any other key is shown as stored.
            if ("starttype".equals(key)) {
                ActRecordStartTypeEnum startType = ActRecordStartTypeEnum.getEnum(curValue);
                curValue = startType.getText();
            }
            else if (HRStringUtils.equals("createtime",key)) {
                curValue =  OpmcDateUtils.formatTimeUser(record.getDate(key));
            }
            dataEvent.setFormatValue(curValue);
        }
    }

    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj =dataEvent.getRowData();
        if (actEvalObj == null ) {
            return;
        }
        // An instance id of 0 means the row has no flow instance, so no flow info is looked up.
        Long ruFlowId = actEvalObj.getLong("evalflowins.id");
        if (ruFlowId == null || ruFlowId == 0){
            return;
        }
        String ruFlowInfo = RUFLOW_FLOWINFO_MAP.get(ruFlowId);
        // An empty or missing flow info string leaves the cell unchanged.
        if (!HRStringUtils.isEmpty(ruFlowInfo)){
            dataEvent.setFormatValue(ruFlowInfo);
        }
    }

    /**
     * 弹窗页面回调参数
     * @param closedCallBackEvent 弹窗关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        Object returnData = closedCallBackEvent.getReturnData();
        // getReturnMap yields null for null or non-Map data, and handling stops there.
        Map<String,Object> returnMap = getReturnMap(returnData);
        if (returnMap == null) {
            return;
        }
        // Only the end-evaluation modal is handled. Other action ids are ignored.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), END_EVAL_CLOSE_BACK_BYMODEL)) {
            endEvalBack(returnMap);
        }
    }

    /**
     * 结束评估后更新数据
     * @param returnMap 弹窗返回值
     */
    private void endEvalBack(Map<String, Object> returnMap) {
        // Reloads the selected objects together with their score fields. If none come back, the
        // method returns without a message.
        DynamicObject[] evaluationObjects = getEvalObjsWithScore();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        List<String> failMessage = new ArrayList<>(16);
        // Returns the number of failed objects and adds one line per failure to failMessage.
        int notSuitCount = dealPartEvalBackResultData(evaluationObjects, returnMap, failMessage);
        if (notSuitCount== 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("结束评估成功", "EvaluateEvaluatingList_4", "opmc-epa-formplugin", new Object[] {}));
        }
        else {
            // The template is loaded with no arguments, and MessageFormat fills it afterwards. For
            // example, 5 objects with 2 failures reads "共5条数据，成功3条，失败2条".
            String title = MessageFormat.format(
                ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条",
                    "EvaluateEvaluatingList_5", "opmc-epa-business", new Object[] {}),
                evaluationObjects.length, evaluationObjects.length - notSuitCount, notSuitCount);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            this.getView()
                .showMessage(String.valueOf(message.item1),
                    String.valueOf(message.item2),
                    MessageTypes.Default);
        }
        // The list and its counts refresh after both the success and the failure message.
        this.getView().invokeOperation("refresh");
        ActManageUtils.refreshEvaluateCount(this.getView());
    }

    /**
     * 获取弹窗返回值
     * @param returnData 回调数据
     * @return Map<String,Object> 返回结果对象
     */
    private Map<String,Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return null;
        }
        // Any Map is accepted and cast unchecked to String keys. Other types return null.
        if (returnData instanceof Map<?, ?>) {
            @SuppressWarnings("unchecked")
            Map<String, Object> result = (Map<String, Object>)returnData;
            return result;
        }
        return null;
    }

    /**
     * 获取评估对象动态对象集合
     * @return 评估对象动态对象集合
     */
    private DynamicObject[] getEvalObjsWithScore() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Keys are parsed through their string form, as in getEvaluationObjectIds, before querying
        // objects with their scores.
        Long[] evalObjectIdList =
            Arrays
                .stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString()))
                .toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }

    /**
     * First collects the flow instances of objects still in the evaluation process, evaluating and
     * in hand, and stops them. Then it writes the returned score and level to each object whose
     * flow stopped and records a failure for every other object. It saves the results and returns
     * the failure count. For example, 4 objects, one no longer evaluating and one failed stop,
     * give successSize 2 and return 2.
     */
    private int dealPartEvalBackResultData(DynamicObject[] evaluationObjects, Map<String, Object> returnMap, List<String> failMessage) {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        // 根据活动查询评估方案和评估环节
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        // Gives the score system and the summary performance level that are written to the final
        // score fields.
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);
        int allSize = evaluationObjects.length;
        int successSize = allSize;
        // The casts expect the modal to return score as BigDecimal, level as String and reason as
        // OrmLocaleValue. Any of them may be null.
        BigDecimal score = (BigDecimal)returnMap.get("score");
        String level = (String)returnMap.get("level");
        OrmLocaleValue reason = (OrmLocaleValue)returnMap.get("reason");


        // 设置修改人和修改日期
        Date date = new Date();
		DynamicObjectCollection dyColl = new DynamicObjectCollection();
		// The same user and timestamp are written to every updated object and to the saved
		// records.
		long userId = UserServiceHelper.getCurrentUserId();
		
	    //需要终止的流程实例Id
		List<Long> ruProcIdList = new ArrayList<>(10);
		// This pass uses the same three conditions as the update pass below, so every object
		// updated there has a stop result.
		for (int index = 0 ; index < evaluationObjects.length ; index++) {
            DynamicObject evalObj = evaluationObjects[index];
			if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId() && HRStringUtils.equals(evalObj.getString("nodestatus"),AssessNodeStatusEnum.EVALUATING.getStatus()) &&
					HRStringUtils.equals(evalObj.getString("assessstaus"),AssessStausEnum.HAVE_IN_HAND.getStatus())) {
				ruProcIdList.add(evalObj.getLong("evalflowins.id"));
			}
		}

        List<FlowCommonResultBo> resultList = new ArrayList<>(10);
		if(!ruProcIdList.isEmpty()) {
			 // Flows are stopped only when at least one object qualifies. A null reason is sent as
			 // an empty string.
			 resultList = stopProcess(ruProcIdList,null == reason ? "" : reason.getLocaleValue());
		}
		Map<Long , Boolean> ruProcResultMap = new HashMap<>(16);
		
		for(FlowCommonResultBo commonResultBo : resultList) {
			// Result code "1" counts as a successful stop. The result is keyed by the data id that
			// the flow service returns.
			ruProcResultMap.put(commonResultBo.getDataId(), commonResultBo.getCode().equals("1"));
		}
		
		int evaObjSize = evaluationObjects.length;
		for (int index = 0 ; index < evaObjSize ; index++) {
            DynamicObject evalObj = evaluationObjects[index];
			//只处理仍在评估中的评估对象
			if (evalObj.getLong("assessnode.id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId() && HRStringUtils.equals(evalObj.getString("nodestatus"),AssessNodeStatusEnum.EVALUATING.getStatus()) &&
					HRStringUtils.equals(evalObj.getString("assessstaus"),AssessStausEnum.HAVE_IN_HAND.getStatus())) {
				//流程实例终止失败的不做处理
				if(!ruProcResultMap.get(evalObj.getLong("evalflowins.id"))) {
					// The failure line shows the person's name and number, and the object is
					// skipped so its fields stay unchanged.
					failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 流程处理失败", "EvaluateEvaluatingList_7", "opmc-epa-business",
							new Object[0]), evalObj.getString("person.name"), evalObj.getString("person.number")));
					successSize--;
					continue;
				}
				// The same score and level are copied into every result stage. Each *source field
				// names the stage its value came from: soat from satcs, sop from soac and fsop
				// from sop.
				evalObj.set(AssessScoreAbbrEnum.SATCS.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.SATCL.getCode(), level);
				evalObj.set(AssessScoreAbbrEnum.SOAT.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(), level);
				evalObj.set("soatsource", AssessScoreAbbrEnum.SATCS.getCode());
				evalObj.set(AssessScoreAbbrEnum.SOAC.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.LOAC.getCode(), level);

				evalObj.set(AssessScoreAbbrEnum.SOP.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.LOP.getCode(), level);
				evalObj.set("sopsource", AssessScoreAbbrEnum.SOAC.getCode());

				evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(), score);
				evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(), level);
				evalObj.set("fsopsource", AssessScoreAbbrEnum.SOP.getCode());

				evalObj.set("fsopscoresystem", scoreAndLevelMap.get("scoreSystem"));
				evalObj.set("floplevel", scoreAndLevelMap.get("sumPerfLevel"));

				DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
				// The node counts as the last one when the number of time plan rows equals the
				// object's node index. For example, 3 rows and nodeindex 3 make it last.
				boolean isLastNode = timeplanEntry.size() == evalObj.getInt("nodeindex");
				
				//修改人
				evalObj.set("modifier", userId);
				//修改时间
				evalObj.set("modifytime", date);
				evalObj.set("perffilev", evalObj.get("perffile.sourcevid"));
				evalObj.set("evalfinishtype", EvalfinishtypeEnum.FINISH_EVAL.getType());
				// A last node clears the node status. Any earlier node marks it evaluated, and the
				// object waits for its next node.
				evalObj.set("nodestatus", isLastNode ? null : AssessNodeStatusEnum.EVALUATED.getStatus());
				// On the last node, the object becomes completed, its node and index are cleared
				// and the completion time is set.
				if (isLastNode) {
					evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
					evalObj.set("assessnode", null);
					evalObj.set("nodeindex", null);
					evalObj.set("completetime",date);
				}
				// Only objects updated here go into dyColl, which feeds the score records and the
				// activity records below.
				dyColl.add(evalObj);
			}
			else {
				// Objects that left the evaluating state since the list was shown are reported by
				// name and number and counted as failures.
				failMessage
					.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 评估对象已不在评估中", "EvaluateEvaluatingList_6", "opmc-epa-business",
									new Object[0]), evalObj.getString("person.name"), evalObj.getString("person.number")));
				successSize--;
			}
		}

        // Score records are written only for the updated objects, under the evaluated node id.
        OBJSET_SCORERECORD_ENTITY_SERVICE.saveEntityByEval(dyColl, score, level, reason, AssessNodeStatusEnum.EVALUATED.getNodeId());
        // Saves the whole array, including objects that were skipped and still hold their loaded
        // values.
        ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
        EvalObjUtils.saveRecord(dyColl,activityId,date,userId);
        // allSize minus successSize is the failure count that endEvalBack reports.
        return allSize - successSize;
    }
    
    /**
     * 评估对象结束评估时，需要终止流程
     * @param ruProcIdList 流程实例ID列表
     * @param reason 终止原因
     * @return 流程处理结果
     */
    public List<FlowCommonResultBo> stopProcess(List<Long> ruProcIdList,String reason){
    	// Delegates the stop to the flow domain service. Each result carries a data id and a code
    	// that dealPartEvalBackResultData reads.
    	return FLOW_RU_PROC_DOMAIN_SERVICE.stopProcess(ruProcIdList,reason);
    }
}
