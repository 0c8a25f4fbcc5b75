/*
 * Backs the list of an assessment activity's evaluation objects that are waiting at the
 * target-formulated node, and drives starting their evaluation, switching their evaluation flow,
 * opening the set-evaluator page and marking them as not taking part in evaluation. Operations
 * pass through beforeDoOperation for checks, then afterDoOperation, which opens a modal form or
 * dispatches a background job. Each modal's close returns through closedCallBack, keyed by action
 * id, and ends in a list refresh. Every path reads the activity id and node index from the custom
 * parameters "activity" and "nodeindex". State shared across calls lives in the page cache
 * ("datachange", "startType", "setdealter", "goquery") and in the flow-info map, which
 * beforePackageData fills and packageData reads.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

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
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.AssessStausEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.domain.activitymanage.service.ObjsetScoreRecordDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessScoreAbbrEnum;
import kd.opmc.epa.common.enums.evaluat.EvalStartBoxEnum;
import kd.opmc.epa.formplugin.web.activitymanage.actevalobj.EvalObjBaseList;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.utils.OpmcJobForm;
import kd.opmc.epa.formplugin.web.utils.ActManageUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRuSecondDomainService;

import org.apache.commons.collections.MapUtils;

/**
 * The handlers that dispatch jobs or switch flows unbox the "nodeindex" custom parameter to int,
 * so the list must be opened with that parameter set.
 */
public class TobeEvaluatedList extends EvalObjBaseList {
    /**
     * Each service is fetched once through its getInstance call when the class loads and is held
     * in a static field that every instance of the list shares.
     */
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    private static final AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final FlowRuSecondDomainService FLOW_RUSECOND_DOMAIN_SERVICE = FlowRuSecondDomainService.getInstance();
    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final ObjsetScoreRecordDomainService OBJSET_SCORERECORD_ENTITY_SERVICE = ObjsetScoreRecordDomainService.getInstance();

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();


    /**
     * This form id serves both as the flow-switch modal's form and as its close callback action
     * id, and closedCallBack matches on that action id.
     */
    private static final String EPA_ACTIVITY_GROUP_FLOW_SINGLE = "epa_addassgroupflowsingle";
    private static final String SET_EVALUATOR_AP = "setevaluatorap";
    private static final String SET_EVALUATOR_LAP = "setevaluatorlab";
    private static final String TASK_CLOSE_BACK = "taskcloseback";
    private static final String VALIDATE_TASK_CLOSE_BACK = "validateTaskcloseback";
    /**
     * Task class run by dispatch; the background job framework loads it by this name.
     */
    private static final String CLASSNAME_START_EVALUATED_TASK = "kd.opmc.epa.business.task.StartEvaluatedTask";
    private static final String CLASSNAME_START_EVALUATED_CHECK_TASK = "kd.opmc.epa.business.task.StartEvaluatedCheckTask";

    private static final String VALIDATE_TASK_COMFIRM_BACK = "validateTaskComfirmback";
    private static final String VALIDATE_TASK_CLOSE_BACK_BYMODEL = "validateTaskclosebackByModel";

    /**
     * Action id for closing the result dialog of a start run; closedCallBack refreshes the list on
     * every such close.
     */
    private static final String START_TASK_CLOSE_BACK_BYMODEL = "startTaskclosebackByModel";

    /**
     * Action id for closing the not-participate modal; its returned map carries "score", "level"
     * and "reason".
     */
    private static final String NO_PARTEVAL_CLOSE_BACK_BYMODEL = "noPartEvalCloseBackByModel";

    private static final String EVALUATION_OBJECTS = "evaluationObjects";
    private static final String EPA_PERFWORKFLOW = "epa_perfworkflow";

    private static final String EPA_ASSESSWORKFLOW = "epa_assessworkflow";
    private static final String EPA_EVALUATING="epa_evaluating";
    private static final String EPA_DIALOGTPL_MIDDLE = "epa_dialogtpl_middle";
    private static final String EPA_NOTPARTICIPATEEVAL="epa_notparticipateeval";

    private static final String VALIDATE_TASK = "validatetask";
    private static final String TASK_INFO = "taskinfo";

    private static final String EVALOBJECTIDLIST = "evalObjectIdList";

    /**
     * Operation key of the not-participate button; afterDoOperation opens the modal when it runs.
     */
    private static final String NOPARTEVAL = "donothing_noparteval";


    /**
     * Maps an evaluation object id to its running-flow text for the rows now shown. It is replaced
     * on each page load in beforePackageData and read by setRuFlowInfoValue. When a load is
     * skipped (empty page or select-all), the map from the previous page stays in place.
     */
    private Map<Long, String> OBJ_FLOWINFO_MAP = new HashMap<>(16);

    /**
     * Narrows the evaluation-flow F7 to the flows that queryFlowById returns for the activity's
     * performance workflow with type "2". When that lookup returns nothing, no filter is added and
     * the F7 stays unrestricted.
     */
    @Override
    public void filterContainerBeforeF7Select(final BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        if ("evalflow.name".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            // The activity must resolve to a record, because the next line reads fields from it
            // without a null check.
            Long activityId = (Long) customParams.get("activity");
            DynamicObject activityDy = ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            long perfWorkFlowId = activityDy.getLong("perfworkflow.id");
            // fall back to the workflow of the execute scheme
            if (perfWorkFlowId == 0) {
                perfWorkFlowId = activityDy.getLong("executescheme.perfworkflow.id");
            }
            List<Long> ids = PERF_WORK_FLOW_DOMAIN_SERVICE.queryFlowById(perfWorkFlowId, "2");

            if (CollectionUtils.isEmpty(ids)) {
                return;
            }
            // Adds to the same filter list the F7 uses, so the restriction applies to this
            // selection only.
            qFilters.add(new QFilter("id", "in", ids));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{SET_EVALUATOR_AP,SET_EVALUATOR_LAP});
    }

    /**
     * Restricts the list to the form's activity and to objects whose node status, assess node and
     * node index all match the target-formulated stage. A user filter on a flow is rewritten so it
     * matches every version of that flow.
     */
    @Override
    public void setFilter(SetFilterEvent filterEvent) {
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        QFilter filter= new QFilter("activity","=",activityId)
                .and("nodestatus", "=", AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())
                .and("assessnode","=", Long.valueOf(ProcessManageApEnum.TARGET_FORMULATED.getLabId()))
                .and("nodeindex","=",AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId());
        List<QFilter> qFilters = filterEvent.getQFilters();
        QFilter evalFlowFilter = null;
        // replace the filter on the flow version id with one on the flow's base id
        for(int index=0;index<qFilters.size();index++){
            QFilter qfiter = qFilters.get(index);
            if(HRStringUtils.equals(qfiter.getProperty(),"evalflow.id")){
                // Keeps the user's compare operator and value and changes only the property, so
                // "evalflow.id = 5" becomes "evalflow.boid = 5".
                evalFlowFilter = new QFilter("evalflow.boid", qfiter.getCP(),qfiter.getValue());
                // Removes the element and breaks out at once, so the index shift caused by the
                // removal never affects the loop; only the first such filter is rewritten.
                qFilters.remove(index);
                break;
            }
        }
        if(!Objects.isNull(evalFlowFilter)){
            // Added after the loop rather than inside it, so the list is not grown while it is
            // being scanned.
            filterEvent.getQFilters().add(evalFlowFilter);
        }
        filterEvent.getQFilters().add(filter);
    }

    /**
     * The set-evaluator panel and its label both run the same "setevaluator" operation. That
     * operation is first checked in beforeDoOperation and then opens the page in afterDoOperation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (SET_EVALUATOR_AP.equals(source.getKey()) || SET_EVALUATOR_LAP.equals(source.getKey())) {
            this.getView().invokeOperation("setevaluator");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();

        switch (operateKey) {
            // Reloads the selected objects and cancels the edit as soon as any of them belongs to
            // an activity in Exited status. The error is shown once, and the remaining objects are
            // not checked.
            case "editevaluated":
                DynamicObject[] evaluationObjects = this.getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    return;
                }
                for (DynamicObject evaluationObj : evaluationObjects) {
                    String activityStatus = evaluationObj.getString("activity.activitystatus");
                    if (HRStringUtils.equals(activityStatus, AssessStausEnum.Exited.getStatus())) {
                        String errMsg = ResManager.loadKDString("考核活动已结束，该功能不可用", "TobeEvaluatedList_0", "opmc-epa-formplugin",
                                new Object[]{});
                       this.getView().showErrorNotification(errMsg);
                        args.setCancel(true);
                        return;
                    }
                }
                break;
            // Checks the whole activity at the form's node, not the selection, and cancels with a
            // tip when no object is waiting to be evaluated there.
            case "setevaluator":
                Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
                Object nodeIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
                DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryToBeEvalObjs(activityId,nodeIndex);
                if(ObjectUtils.isEmpty(objects)){
                    this.getView().showTipNotification(ResManager.loadKDString("暂无数据", "TobeEvaluatedList_1",
                            "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
                break;
            default:
        }
    }

    /**
     * Second half of each operation: reacts to the operation key by starting jobs or opening the
     * follow-up form. An empty selection makes the start and edit branches return without doing
     * anything.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "startevaluated":
                // Objects are reloaded by the selected ids, so the job works on stored values
                // rather than on the row values the list shows.
                DynamicObject[] evaluationObjects = this.getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjects)) {
                    return;
                }
                this.startEvalBussiness(evaluationObjects);
                break;
            case "editevaluated":
                DynamicObject[] evaluationObjectList = this.getEvaluationObjects();
                if (ObjectUtils.isEmpty(evaluationObjectList)) {
                    return;
                }
                // The first selected object supplies the activity id for the flow-switch modal;
                // the modal's close is handled in closedCallBack for every selected object.
                long assGroupId = evaluationObjectList[0].getLong("assgroup.id");
                long activityId = evaluationObjectList[0].getLong("activity.id");
                this.showAssFlowPage(assGroupId,activityId);
                break;
            case "setevaluator":
                this.showSetEvaluatorPage();
                break;
            case NOPARTEVAL:
                this.showNoPartEvalPage();
                break;
            case "refresh":
                // Recounts the evaluation totals and sets the "datachange" cache flag, which other
                // handlers here also set after they modify data.
                ActManageUtils.refreshEvaluateCount(getView());
                this.getView().getPageCache().put("datachange","true");
            default:
                break;
        }
    }


    /**
     * Starts evaluation for the given objects by dispatching the background start job.
     */
    private void startEvalBussiness(DynamicObject[] evaluationObjects) {
        dispatch(evaluationObjects);
    }


    private void validateOperPerIsNull(DynamicObject[] evaluationObjects) {
        validateDispatch(evaluationObjects);

    }


    private boolean requireSetOperType() {
        String startType = this.getPageCache().get("startType");
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activityDy = ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObject scheme = EXECUTE_SCHEME_ENTITY_SERVICE.queryOne(activityDy.getLong("executescheme.id"));
        long perfWorkFlowId = scheme.getLong("perfworkflow.id");
        String settingmode = FLOW_DEF_PROC_DOMAIN_SERVICE.getHandlerSettingMode(perfWorkFlowId, "4");
        return StringUtils.isEmpty(startType) && StringUtils.isNotEmpty(settingmode) && StringUtils.equals("20", settingmode);
    }


    /**
     * Opens the set-evaluator form in a new main tab in edit mode with the activity and node
     * index. Its page id is fixed per activity: for activity 1001 it is
     * "epa_setevaluator_base1001", and with no activity it is the bare form id.
     */
    private void showSetEvaluatorPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_setevaluator_base");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPageId("epa_setevaluator_base"+(Objects.isNull(activityId)?"":activityId.toString()));
        baseShowParameter.setCustomParam("activity",activityId);
        Object nodeIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
        baseShowParameter.setCustomParam("nodeindex",nodeIndex);
        getView().showForm(baseShowParameter);
    }


    /**
     * Opens the flow-switch form as a modal. Only the activity id goes into its parameters, and
     * its close is routed back under the form id as the action id.
     */
    private void showAssFlowPage(long assGroupId, long activityId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EPA_ACTIVITY_GROUP_FLOW_SINGLE);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getCustomParams().put("activityId", activityId);
        parameter.setCloseCallBack(new CloseCallBack(this, EPA_ACTIVITY_GROUP_FLOW_SINGLE));
        getView().showForm(parameter);
    }


    private void validateDispatch(DynamicObject[] evaluationObjects) {
        HashMap<String, Object> validateDataMap = EvalObjUtils.startCheckTask(evaluationObjects);
        String data = JSONObject.toJSONString(validateDataMap);
        Boolean isStartTask = validateIsStartTask(data);
        if (isStartTask) {
            DynamicObject[] evalObjs = this.getEvaluationObjects();
            dispatch(evalObjs);
        } else {
            this.showMessageByPref(data, VALIDATE_TASK);
        }
    }

    /**
     * Builds a realtime job in app "epa" that runs as the current user under a fresh random id,
     * and shows it on a progress form that can be sent to the background but not stopped. For
     * selected ids 11 and 12 at node 2, the params are {evalObjectIds:[11,12], nodeindex:2}. When
     * the progress form closes, closedCallBack passes its map to taskCallBack.
     */
    private void dispatch( DynamicObject[] evaluationObjects) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId("epa");
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(RequestContext.get().getCurrUserId());

        jobInfo.setId(UUID.randomUUID().toString());

        jobInfo.setTaskClassname(CLASSNAME_START_EVALUATED_TASK);
        Map<String, Object> params = new HashMap<>(16);
        List<Long> evalObjectIdList = Arrays.stream(evaluationObjects).map(row -> (row.getLong("id"))).collect(Collectors.toList());
        params.put("evalObjectIds", evalObjectIdList);
        // The cast unboxes the custom parameter, so it must hold an Integer.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        params.put("nodeindex", nodeIndex);
        jobInfo.setParams(params);
        CloseCallBack closeCallBack = new CloseCallBack(this, TASK_CLOSE_BACK);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(ResManager.loadKDString("启动中", "TobeEvaluatedList_3", "opmc-epa-formplugin",
                new Object[]{}));
        jobFormInfo.setCloseCallBack(closeCallBack);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setCanStop(false);
        OpmcJobForm.dispatch(jobFormInfo, this.getView());
    }


    /**
     * Handlers that rely on page-cache flags run first. Each flag is removed before it is acted
     * on, so a later dialog close does not repeat the action. This class only reads and removes
     * "startType", "setdealter" and "goquery". The branches that follow need a Map as return data
     * and are picked by action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String startType = this.getPageCache().get("startType");
        // When the validation result dialog closes with "startType" set to "1", the start job is
        // dispatched again for the current selection.
        if (StringUtils.equals(VALIDATE_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId()) && StringUtils.isNotEmpty(startType) && StringUtils.equals(startType, "1")) {
            this.getPageCache().remove("startType");
            DynamicObject[] evaluationObjects = this.getEvaluationObjects();
            dispatch(evaluationObjects);
            return;
        }

        String setdealter = this.getPageCache().get("setdealter");
        // When the validation result dialog closes with "setdealter" set to "1", the set-evaluator
        // page opens instead.
        if (StringUtils.equals(VALIDATE_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId()) && StringUtils.isNotEmpty(setdealter) && StringUtils.equals(setdealter, "1")) {
            this.getPageCache().remove("setdealter");
            this.showSetDealerPage();
            return;
        }

        String goquery = this.getPageCache().get("goquery");
        // There is no return here, so a start-result close with "goquery" set to "1" refreshes the
        // parent tab and also refreshes this list below.
        if (StringUtils.equals(START_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId()) && StringUtils.isNotEmpty(goquery) && StringUtils.equals(goquery, "1")) {
            this.getPageCache().remove("goquery");
            this.showGoQueryPage();

        }

        if (StringUtils.equals(START_TASK_CLOSE_BACK_BYMODEL, closedCallBackEvent.getActionId())) {
            this.getView().invokeOperation("refresh");
            return;
        }

        Object returnData = closedCallBackEvent.getReturnData();
        Map<String, Object> returnMap = getReturnMap(returnData);
        // Any other close that returns no map, or a value that is not a map, is ignored.
        if (returnMap == null) {
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), NO_PARTEVAL_CLOSE_BACK_BYMODEL)) {
            this.noPartEvalBack(returnMap);
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), TASK_CLOSE_BACK)) {
            this.taskCallBack(returnMap);
            return;
        }
        if (StringUtils.equals(closedCallBackEvent.getActionId(), VALIDATE_TASK_CLOSE_BACK)) {
            // Parses the finished task's serialized info. A task that has not ended, or that ended
            // without result data, stops here without any message.
            String taskInfoStr = (String) returnMap.get(TASK_INFO);
            TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
            if (!taskInfo.isTaskEnd()) {
                return;
            }
            String data = taskInfo.getData();
            if (HRStringUtils.isEmpty(data)) {
                return;
            }
            // Starts the evaluation only when validation reported no failures; otherwise the
            // validation result dialog is shown.
            Boolean isStartTask = validateIsStartTask(data);
            if (isStartTask) {
                DynamicObject[] evaluationObjects = this.getEvaluationObjects();
                dispatch(evaluationObjects);
            } else {
                this.showMessageByPref(data, VALIDATE_TASK);
            }
            return;
        }

        // Switches the evaluation flow for the selected objects after the permission check. An
        // object is accepted only when its node index is one less than the form's and its status
        // equals the status derived from the previous node's id. For example, at form node 2, an
        // object at index 1 with the matching status is accepted, while one at index 2 is rejected
        // with a message naming its file.
        if (StringUtils.equals(closedCallBackEvent.getActionId(), EPA_ACTIVITY_GROUP_FLOW_SINGLE)) {
            DynamicObject[] evaluationObjects = this.getEvaluationObjects();
            if (ObjectUtils.isEmpty(evaluationObjects)) {
                return;
            }
            boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
            if (!permission) {
                return;
            }

            List<String> errorMsg = new ArrayList<String>(16);
            List<DynamicObject> statusSuccessObj = Lists.newArrayList();

            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
            // The node id is looked up by activity and the previous index, and that id decides the
            // status accepted objects must have.
            long lastNodeId = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getNodeIdByActIdAndIndex(activityId, nodeIndex - 1);
            String lastNodeStatus = AssessNodeStatusEnum.getLastNodeStatus(lastNodeId).getStatus();
            for (DynamicObject evaluationObj : evaluationObjects) {
                int index = evaluationObj.getInt("nodeindex");
                String nodeStatus = evaluationObj.getString("nodestatus");
                if (index == nodeIndex - 1 && HRStringUtils.equals(lastNodeStatus, nodeStatus)) {
                    statusSuccessObj.add(evaluationObj);
                } else {
                    errorMsg.add(ResManager.loadKDString("{0} {1}：评估对象当前活动状态已不在“待启动”，不能切换评估流程",
                            "TobeEvaluatedList_4", "opmc-epa-formplugin",
                            new Object[]{evaluationObj.getString("perffile.name"), evaluationObj.getString("perffile.billno")}));
                }
            }
            // Takes the first value of the returned map as the chosen flow version id and ignores
            // the key, so the map must hold that id as a Long first.
            Long flowVid = (Long) returnMap.values().toArray()[0];
            DynamicObject[] successObjs = statusSuccessObj.toArray(new DynamicObject[0]);
            // Creates process instances ahead of time for the accepted objects and returns a map
            // from object id to instance id; updateEvalObjFlowInfo then uses it.
            Map<Long, Long> evalsAndProIdParam = EvalObjUtils.preCreateProcessInstance(successObjs, flowVid, "2");
            this.updateEvalObjFlowInfo(flowVid, successObjs, evalsAndProIdParam);
            // Every accepted object is saved, including any that updateEvalObjFlowInfo left
            // unchanged because they did not meet its own status checks.
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(successObjs);

            // When every selected object was accepted, a success toast is shown. Otherwise a
            // summary shows total, accepted and rejected counts with one line per rejected object:
            // for 5 selected and 3 accepted, the counts are 5, 3 and 2.
            if (evaluationObjects.length == successObjs.length) {
                this.getView().showSuccessNotification(ResManager.loadKDString("切换成功", "TobeEvaluatedList_5",
                        "opmc-epa-formplugin", new Object[]{}));
            } else {
                String title = ResManager.loadKDString("共{0}条数据，切换流程成功{1}条，失败{2}条", "TobeEvaluatedList_6",
                        "opmc-epa-formplugin", new Object[]{evaluationObjects.length, successObjs.length, errorMsg.size()});
                String msg = String.join("\n", errorMsg);
                this.getView().showMessage(title, msg, MessageTypes.Default);
            }
            this.getView().getPageCache().put("datachange","true");
            this.getView().invokeOperation("refresh");
        }
    }

    /**
     * Returns true only when the JSON parses, holds a non-empty "data" map and has a "failcount"
     * that is missing or not above zero. For example, {"data":{"failcount":0}} gives true,
     * {"data":{"failcount":2}} gives false, and {"data":{}} gives false because the map is empty.
     */
    private Boolean validateIsStartTask(String data) {
        JSONObject resultDate = JSONObject.parseObject(data);
        if (Objects.isNull(resultDate)) {
            return Boolean.FALSE;
        }
        Map<String, Object> dataMap = MapUtils.getMap(resultDate, "data");
        if (HRObjectUtils.isEmpty(dataMap)) {
            return Boolean.FALSE;
        }
        Integer failcount = MapUtils.getInteger(dataMap, "failcount");
        if (!Objects.isNull(failcount) && failcount > 0) {
            return Boolean.FALSE;
        }
        return Boolean.TRUE;
    }

    /**
     * Applies the score and level returned by the not-participate modal to the selected objects,
     * which are reloaded with their score fields. It then reports the outcome, sets "datachange"
     * only when at least one object changed, and always refreshes the list and the counts.
     */
    private void noPartEvalBack(Map<String, Object> returnMap) {
        DynamicObject[] evaluationObjects = getEvalObjsWithScore();
        if (ObjectUtils.isEmpty(evaluationObjects)) {
            return;
        }
        List<String> failMessage = new ArrayList<>(16);
        int notSuitCount = this.dealPartEvalBackResultData(evaluationObjects, returnMap, failMessage);
        if (notSuitCount == 0) {
            this.getView().showSuccessNotification(ResManager.loadKDString("不参与评估设置成功", "TobeEvaluatedList_7",
                    "opmc-epa-formplugin", new Object[]{}));
        } else {
            // MessageFormat fills the counts in the order total, succeeded, failed: for 4 selected
            // with 1 rejected it shows 4, 3 and 1.
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条", "TobeEvaluatedList_8", "opmc-epa-business", new Object[0]),
                    evaluationObjects.length, evaluationObjects.length - notSuitCount, notSuitCount);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            this.getView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2), MessageTypes.Default);
        }
        if (evaluationObjects.length - notSuitCount > 0) {
            this.getView().getPageCache().put("datachange", "true");
        }
        this.getView().invokeOperation("refresh");
        ActManageUtils.refreshEvaluateCount(this.getView());
    }


    /**
     * Returns how many objects were rejected and adds one message per rejected object to
     * failMessage. An object qualifies only when its assess node is the target-formulate node and
     * its node status is target-formulated. A qualifying object drops its running flow instance
     * and gets the same score and level at every stage. It then moves one node forward, or is
     * completed if the node it leaves was the activity's last one.
     */
    private int dealPartEvalBackResultData(DynamicObject[] evaluationObjects, Map<String, Object> returnMap, List<String> failMessage) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryActivityPAssessNode(activityId);
        Map<String, Long> scoreAndLevelMap = EvalObjUtils.reqFormScoreAndLevel(activityDy);
        int allSize = evaluationObjects.length;
        int successSize = allSize;
        BigDecimal score = (BigDecimal) returnMap.get("score");
        String level = (String) returnMap.get("level");
        Object reason = returnMap.get("reason");
        Date date = new Date();
        List<Long> ids = Lists.newArrayListWithCapacity(10);
        DynamicObjectCollection dyColl = new DynamicObjectCollection();
        DynamicObjectCollection recodeDyColl = new DynamicObjectCollection();
        for (int index = 0; index < evaluationObjects.length; index++) {
            DynamicObject evalObj = evaluationObjects[index];
            // Rejected objects stay unchanged in the array, but the whole array is still saved
            // below.
            if (evalObj.getLong("assessnode.id") != NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId() ||
                !HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATED.getStatus())) {
                failMessage.add(MessageFormat.format(ResManager.loadKDString("{0} ({1}) : 尚未进入绩效评估或已启动绩效评估", "TobeEvaluatedList_9", "opmc-epa-business", new Object[0]),
                        evalObj.getString("person.name"), evalObj.getString("person.number")));
                successSize--;
                continue;
            }
            // Collects the running process instance ids so that deleteRunProc removes them inside
            // the same transaction.
            ids.add(evalObj.getLong("evalflowins_id"));
            evalObj.set("evalflowins",null);
            // The same score and level fill each stage's fields. Each source field points to the
            // stage it came from: SATCS feeds SOAT, SOAC feeds SOP, and SOP feeds FSOP.
            evalObj.set(AssessScoreAbbrEnum.SATCS.getCode(),score);
            evalObj.set(AssessScoreAbbrEnum.SATCL.getCode(),level);
            evalObj.set(AssessScoreAbbrEnum.SOAT.getCode(),score);
            evalObj.set(AssessScoreAbbrEnum.LEVELOAT.getCode(),level);
            evalObj.set("soatsource",AssessScoreAbbrEnum.SATCS.getCode());
            evalObj.set(AssessScoreAbbrEnum.SOAC.getCode(),score);
            evalObj.set(AssessScoreAbbrEnum.LOAC.getCode(),level);
            evalObj.set(AssessScoreAbbrEnum.SOP.getCode(),score);
            evalObj.set(AssessScoreAbbrEnum.LOP.getCode(),level);
            evalObj.set("sopsource",AssessScoreAbbrEnum.SOAC.getCode());
            evalObj.set(AssessScoreAbbrEnum.FSOP.getCode(),score);
            evalObj.set(AssessScoreAbbrEnum.FLOP.getCode(),level);
            evalObj.set("fsopsource",AssessScoreAbbrEnum.SOP.getCode());
            // The score system and the summary level come from the activity's score settings and
            // are the same for every object.
            evalObj.set("fsopscoresystem",scoreAndLevelMap.get("scoreSystem"));
            evalObj.set("floplevel",scoreAndLevelMap.get("sumPerfLevel"));
            DynamicObjectCollection timeplanEntry = activityDy.getDynamicObjectCollection("timeplanentry");
            // Compares the count of time-plan rows with the node index before it is incremented.
            // With 3 rows, an object at index 2 is on the last node, while one at index 1 moves to
            // index 2 with evaluated status.
            boolean isLastNode = timeplanEntry.size() == (evalObj.getInt("nodeindex") + 1);
            long userId = UserServiceHelper.getCurrentUserId();
            evalObj.set("modifier", userId);
            evalObj.set("modifytime", date);

            evalObj.set("evalfinishtype", EvalfinishtypeEnum.NOPART_EVAL.getType());
            evalObj.set("perffilev",evalObj.get("perffile.sourcevid"));
            evalObj.set("nodestatus", isLastNode?null:AssessNodeStatusEnum.EVALUATED.getStatus());
            evalObj.set("assessstaus", AssessStausEnum.HAVE_IN_HAND.getStatus());
            evalObj.set("assessnode", NodeTabMapEnum.EVAL_PROCESS.getNodeId());
            evalObj.set("nodeindex", evalObj.getInt("nodeindex") + 1);

            // The record is built after the increment and before the last-node overrides, so it
            // carries the advanced index and the eval-process node even when the object is then
            // completed.
            DynamicObject recodeDy = EvalObjUtils.addActivityRecord(evalObj.getInt("nodeindex"), evalObj,date,userId);
            recodeDyColl.add(recodeDy);
            // On the last node the object is completed: the status becomes COMPLETED, the node and
            // index are cleared, and the completion time is set.
            if(isLastNode){
                evalObj.set("assessstaus", AssessStausEnum.COMPLETED.getStatus());
                evalObj.set("assessnode", null);
                evalObj.set("nodeindex", null);
                evalObj.set("completetime", date);
            }
            dyColl.add(evalObj);
        }
        // Writes the activity records, deletes the running processes, saves the score records and
        // saves the objects in one transaction. Any exception marks it for rollback and is
        // rethrown as unchecked, with checked ones wrapped. The handle is always closed in
        // finally.
        TXHandle txhandle = TX.required();
        try {
            EvalObjUtils.saveRecordEntityColl(recodeDyColl);
            FLOW_RUSECOND_DOMAIN_SERVICE.deleteRunProc(ids);
            OBJSET_SCORERECORD_ENTITY_SERVICE.saveEntityByEval(dyColl, score, level, reason,
                    AssessNodeStatusEnum.EVALUATED.getNodeId());
            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
        } catch (Exception exc) {
            txhandle.markRollback();
            if (exc instanceof RuntimeException) {
                throw (RuntimeException) exc;
            }
            throw new RuntimeException(exc);
        } finally {
            txhandle.close();
        }
        // successSize starts at the total and drops once per rejection, so this difference is the
        // rejected count: 4 minus 3 gives 1.
        return allSize - successSize;
    }

    /**
     * Sets the new flow version and the pre-created instance on each object. An object changes
     * only when it has an instance id in the map, its activity is executing, its assess status is
     * in progress, and it sits at the target-formulated node and status. Its flow entry rows are
     * then rebuilt, one per step definition of the loaded workflow.
     */
    private static void updateEvalObjFlowInfo(Long flowVid, DynamicObject[] evalObjs, Map<Long, Long> evalsAndProIdParam) {
        for (DynamicObject evaluationObj : evalObjs) {
            // An empty or null map skips every object, so nothing is changed.
            if (!MapUtils.isNotEmpty(evalsAndProIdParam) || null == evalsAndProIdParam.get(evaluationObj.getLong("id"))) {
                continue;
            }

            String activityStatus = evaluationObj.getString("activity.activitystatus");
            String assessStatus = evaluationObj.getString("assessstaus");
            long assessNode = evaluationObj.getLong("assessnode.id");
            String nodeStatus = evaluationObj.getString("nodestatus");
            boolean isAssessEvaluation = AssessNodeStatusEnum.TARGET_FORMULATED.getNodeId() == assessNode &&
                    HRStringUtils.equals(AssessNodeStatusEnum.TARGET_FORMULATED.getStatus(), nodeStatus);
            if (!(HRStringUtils.equals(ActivityStatusEnum.EXECUTING.getValue(), activityStatus) &&
                    HRStringUtils.equals(AssessStausEnum.HAVE_IN_HAND.getStatus(), assessStatus) && isAssessEvaluation)) {
                continue;
            }
            evaluationObj.set("evalflowins", evalsAndProIdParam.get(evaluationObj.getLong("id")));
            evaluationObj.set("evalflow", flowVid);
            DynamicObjectCollection evalFlowEntry = evaluationObj.getDynamicObjectCollection("evalflowentry");
            // Clears the old flow's step rows so that only the new flow's steps remain.
            evalFlowEntry.clear();
            // The workflow is loaded again for each qualifying object, even though every object
            // uses the same flow version.
            DynamicObject workflow = WORK_FLOW_ENTITY_SERVICE.loadSingle(flowVid);
            DynamicObjectCollection workflowDynamicObjectCollection = workflow.getDynamicObjectCollection("entryentity");
            for (DynamicObject workflowDy : workflowDynamicObjectCollection) {
                DynamicObject evalFlow = evalFlowEntry.addNew();
                evalFlow.set("evalflowdef", workflowDy.getLong("flowdefproc"));
            }
        }
    }

    /**
     * When the confirm box with this callback id closes, Yes dispatches the start job. Cancel
     * first opens the performance workflow page in a new tab in view mode and then dispatches too.
     * Any other result does nothing.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equals(VALIDATE_TASK_COMFIRM_BACK, callBackId) && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()) {
            DynamicObject[] evaluationObjects = this.getEvaluationObjects();
            this.dispatch(evaluationObjects);
            return;
        }
        if (StringUtils.equals(VALIDATE_TASK_COMFIRM_BACK, callBackId) && MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            this.transferSetDealer();
            DynamicObject[] evaluationObjects = this.getEvaluationObjects();
            this.dispatch(evaluationObjects);
            return;
        }
    }

    private void transferSetDealer() {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(EPA_PERFWORKFLOW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }


    /**
     * Parses each selected primary key from its string form into a Long and reloads the objects,
     * so callers always work on stored data.
     */
    private DynamicObject[] getEvaluationObjects() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvaluationObjectById(Arrays.asList(evalObjectIdList));
    }

    /**
     * Same selection-to-ids path as getEvaluationObjects, but the query also loads score fields,
     * which dealPartEvalBackResultData overwrites.
     */
    private DynamicObject[] getEvalObjsWithScore(){
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Arrays.asList(evalObjectIdList));
    }

    /**
     * Handles the close of the start job's progress form. It acts only on a non-blank serialized
     * task info whose task has ended with result data, then sets "datachange" if anything started
     * and shows the result.
     */
    private void taskCallBack(Map<String, Object> returnMap) {
        if (!returnMap.containsKey(TASK_INFO)) {
            return;
        }
        String taskInfoStr = (String) returnMap.get(TASK_INFO);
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
        this.checkIfSuccess(data);
        this.showMessageByPref(data, "starttask");

    }

    /**
     * Sets "datachange" when data.sucesscount is above zero, so 3 sets it and 0 leaves it unset.
     * The "data" object and its count must both be present.
     */
    private void checkIfSuccess(String data) {
        JSONObject jsonObject = JSONObject.parseObject(data);
        JSONObject message = (JSONObject) jsonObject.get("data");
        Integer sucesscount = (Integer) message.get("sucesscount");
        if (sucesscount > 0) {
            this.getView().getPageCache().put("datachange", "true");

        }
    }

    /**
     * Returns the close callback's data as a map when it is one, and null otherwise, so callers
     * can test the result with a single null check.
     */
    private Map<String, Object> getReturnMap(Object returnData) {
        if (returnData == null) {
            return null;
        }
        if (returnData instanceof Map) {
            return (Map<String, Object>) returnData;
        }
        return null;
    }


    /**
     * Cancels the default handling for every hyperlink. Only the evaluation-flow name column opens
     * the assess workflow form, in view mode in a new tab, with flow type "2" and one page id per
     * flow.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        args.setCancel(true);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        if ("evalflow_name".equals(fieldName)) {
            IFormView formView = this.getView();
            if (formView instanceof IListView) {
                Object focusRowPkId = getFocusRowPkId();
                DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryByPkValues(new Object[]{focusRowPkId});
                // Reloads the focused row to get its evaluation flow's primary key; the row must
                // have a flow set.
                Object flowId = objects[0].getDynamicObject("evalflow").getPkValue();
                BaseShowParameter ruleCompensationTemplateParameter = new BaseShowParameter();
                ruleCompensationTemplateParameter.setFormId(EPA_ASSESSWORKFLOW);
                ruleCompensationTemplateParameter.setCustomParam("flowType", "2");
                ruleCompensationTemplateParameter.setCustomParam("assessruleid", 0L);
                ruleCompensationTemplateParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                ruleCompensationTemplateParameter.setStatus(OperationStatus.VIEW);
                ruleCompensationTemplateParameter.setPkId(flowId);
                ruleCompensationTemplateParameter.setPageId(EPA_ASSESSWORKFLOW + "EvaluateEvaluatingList" + flowId);
                this.getView().showForm(ruleCompensationTemplateParameter);
            }
        }
    }

    /**
     * Shows the result of a validation or start run. When every object started, it shows a toast
     * and refreshes the list with no dialog. Otherwise it opens a modal with the parsed result,
     * the selected ids and the operation type. The dialog's close action id depends on the type,
     * and a small box switches the form to the detail form.
     */
    private void showMessageByPref(String data, String operationType) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_DIALOGTPL_MIDDLE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        JSONObject resultDate = JSONObject.parseObject(data);
        String operationType1 = resultDate.getString("operationType");
        // the operation type carried in the result data takes precedence over the argument
        operationType = StringUtils.isNotEmpty(operationType1) && StringUtils.equals(operationType1, "0") ? VALIDATE_TASK : "starttask";
        // Decides the dialog size from the result counts; the table is in valAllDataStartSuccess.
        EvalStartBoxEnum evalStartBoxEnum = this.valAllDataStartSuccess(resultDate, operationType);
        if (EvalStartBoxEnum.ALL_SUCCESS_BOX == evalStartBoxEnum) {
            this.getView().showSuccessNotification(ResManager.loadKDString("全部启动成功", "TobeEvaluatedList_10",
                    "opmc-epa-formplugin", new Object[]{}));
            getView().invokeOperation("refresh");
            return;
        }
        showParameter.setCustomParam("resultDate", resultDate);
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Long[] evalObjectIdList = Arrays.stream(selectedRows.getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).toArray(Long[]::new);
        showParameter.setCustomParam(EVALOBJECTIDLIST, evalObjectIdList);
        showParameter.setCustomParam("operationType", operationType);
        if (StringUtils.equals(operationType, VALIDATE_TASK)) {
            showParameter.setCloseCallBack(new CloseCallBack(this, VALIDATE_TASK_CLOSE_BACK_BYMODEL));
        } else {
            showParameter.setCloseCallBack(new CloseCallBack(this, START_TASK_CLOSE_BACK_BYMODEL));
        }
        if (EvalStartBoxEnum.SMALL_BOX == evalStartBoxEnum) {
            showParameter.setFormId("epa_starteval_detail");
        }
        this.getView().showForm(showParameter);
    }


    /**
     * Returns MIDDLE_BOX for validation runs and for results without data. For start runs it
     * checks failcount and suspendcount: both 0 gives ALL_SUCCESS_BOX, exactly one 0 gives
     * SMALL_BOX, and neither 0 gives MIDDLE_BOX. For example, counts 0 and 2 give SMALL_BOX, while
     * 1 and 2 give MIDDLE_BOX. Both counts must be present when data exists.
     */
    private EvalStartBoxEnum valAllDataStartSuccess(JSONObject resultDate, String operationType) {

        if (StringUtils.equals(operationType, VALIDATE_TASK)) {
            return EvalStartBoxEnum.MIDDLE_BOX;
        }
        Map<String, Object> data = (Map<String, Object>) resultDate.get("data");
        if (HRObjectUtils.isEmpty(data)) {
            return EvalStartBoxEnum.MIDDLE_BOX;
        }
        Integer failcount = (Integer) data.get("failcount");
        Integer suspendcount = (Integer) data.get("suspendcount");
        if (0 == failcount && 0 == suspendcount) {
            return EvalStartBoxEnum.ALL_SUCCESS_BOX;
        }
        if ((0 == failcount && 0 != suspendcount) || (0 != failcount && 0 == suspendcount)) {
            return EvalStartBoxEnum.SMALL_BOX;
        }
        return EvalStartBoxEnum.MIDDLE_BOX;
    }

    /**
     * Opens the same set-evaluator form, with the same page id and parameters, as
     * showSetEvaluatorPage.
     */
    private void showSetDealerPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_setevaluator_base");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setPageId("epa_setevaluator_base"+(Objects.isNull(activityId)?"":activityId.toString()));
        baseShowParameter.setCustomParam("activity",activityId);
        Object nodeIndex = this.getView().getFormShowParameter().getCustomParam("nodeindex");
        baseShowParameter.setCustomParam("nodeindex",nodeIndex);
        getView().showForm(baseShowParameter);
    }


    /**
     * Asks the parent view to run its "donothing_refreshtab" operation.
     */
    private void showGoQueryPage() {
        this.getView().getParentView().invokeOperation("donothing_refreshtab");
    }

    /**
     * Opens the not-participate form as a modal with the activity, operation type "0" and the
     * count of selected rows as a string. Its close is handled by noPartEvalBack.
     */
    private void showNoPartEvalPage() {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_NOTPARTICIPATEEVAL);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activity", activityId);
        showParameter.setCustomParam("operationType","0");
        showParameter.setCustomParam("evalCount",Integer.toString(getSelectedRows().size()));
        showParameter.setCloseCallBack(new CloseCallBack(this, NO_PARTEVAL_CLOSE_BACK_BYMODEL));
        this.getView().showForm(showParameter);
    }

    /**
     * Loads the running-flow info for the ids on the page being packaged, before any cell is
     * formatted. It skips empty pages and select-all loads, so the map keeps its previous contents
     * then.
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        boolean selectedAllRows = ((ListModel) dataEvent.getSource()).isSelectedAllRows();
        if (pageData.isEmpty() || selectedAllRows) {
            return;
        }
        List<Long> actObjIds = pageData.stream().map(actObj ->
                actObj.getLong("id")).collect(Collectors.toList());
        OBJ_FLOWINFO_MAP = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getObjFlowInfo(actObjIds);
    }

    /**
     * Formats only the dynamic "ruflowinfo" column; other columns keep the platform's default
     * values.
     */
    @Override
    public void packageData(PackageDataEvent evt) {

        Object source = evt.getSource();

        if (source instanceof DynamicTextColumnDesc) {

            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;

            switch (columnDesc.getKey()) {

                case "ruflowinfo":
                    this.setRuFlowInfoValue(evt);
                    break;
                default:
            }
        }
    }

    /**
     * Writes the cached flow text into the cell. Rows without an id, with id 0, or without cached
     * text keep the column's default value.
     */
    private void setRuFlowInfoValue(PackageDataEvent dataEvent) {
        DynamicObject actEvalObj = dataEvent.getRowData();
        if (null != actEvalObj) {
            Long objId = actEvalObj.getLong("id");
            if (objId != null && objId != 0) {
                String ruFlowInfo = OBJ_FLOWINFO_MAP.get(objId);
                if (!HRStringUtils.isEmpty(ruFlowInfo)) {
                    dataEvent.setFormatValue(ruFlowInfo);
                }
            }
        }
    }
}
