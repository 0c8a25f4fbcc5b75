/*
 * Backs the list of evaluators and their task entries for one node of an assessment activity's
 * execution process, opened from a parent page that passes the custom params nodeseq, activity,
 * evalflow and nodeId. setFilter narrows rows to that node, activity and flow. For each page,
 * beforePackageData fills COOPERATOR_MAP, and packageData then reads it to render the cohandler
 * column. Most operations run in two passes: beforeDoOperation cancels the user-triggered pass and
 * opens a dialog or confirm box. closedCallBack or confirmCallBack then re-invokes the same
 * operation with an option variable (systeminvoke, evaluaties or reason), so the second pass goes
 * through, and afterDoOperation refreshes the list and the parent page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskIndEntryService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowCooperatorEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuRoleStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.common.utils.CommonResultBo;
import kd.opmc.pbs.common.utils.EntityMetaDataUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * desc: 执行过程评估人列表
 */
public class EvalPersonCrossList extends QueryListPlugin {
    /**
     * Used only to log the result returned by the cooperator-setting service in setCooperator.
     */
    private static final Log LOG = LogFactory.getLog(EvalPersonCrossList.class);
    /**
     * The application and domain services are static singletons, obtained once and shared by every
     * instance of this plugin.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService
            .getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService
            .getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService
            .getInstance();
    private static final FlowRuTaskIndEntryService FLOW_RU_TASK_IND_ENTRY_SERVICE = FlowRuTaskIndEntryService
            .getInstance();

    /**
     * Operation keys, matched against the operate key in beforeDoOperation and afterDoOperation;
     * ADD_EVAL_CROSS is also the close-callback id of the add dialog.
     */
    private static final String ADD_EVAL_CROSS = "addevalcross";
    private static final String MODIFY_EVAL_CROSS = "modifyevalcross";
    private static final String DELETE_EVAL_CROSS = "delevalcross";
    private static final String CROSS_EVAL_PUSH = "crossevalpush";
    private static final String RETURN_EVAL = "returneval";
    /**
     * Maps a task-indicator entry id (the row "id") to the cooperator text of its task.
     * beforePackageData replaces it for each page and packageData reads it, so it only holds data
     * for the page being packaged.
     */
    private Map<Long, String> COOPERATOR_MAP = new HashMap<>(16);

    @Override
    public void setFilter(SetFilterEvent event) {
        // The base filters are applied first, and five more are appended. Every custom param is
        // cast directly, so a param passed with another type throws ClassCastException here.
        super.setFilter(event);
        // 设置节点过滤
        Integer nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeseq");
        QFilter nodeIndexFilter = new QFilter("epa_evalflowrutask.flowrunode.index", "=", nodeIndex);

        // 根据参数进行一些过滤 活动id 和 流程id
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("epa_actevalobjind.actevalobj.activity", "=", activityId);

        // Loads the activity's evaluated objects. Their primary keys limit the rows to those
        // objects, and their evalflowins ids limit the rows to tasks of those flow instances.
        DynamicObject[] objects = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaluatedObj(activityId);
        Long evalFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("evalflow");
        QFilter evalFlowFilter = new QFilter("epa_actevalobjind.actevalobj.evalflow", "=", evalFlowId);

        // The merge function keeps the first value if a primary key repeats, so a duplicate object
        // cannot make toMap throw.
        Map<Object, Long> objMap = Arrays.stream(objects)
                .collect(Collectors.toMap(DynamicObject::getPkValue, dy -> dy.getLong("evalflowins.id"), (k1, k2) -> k1));
        QFilter objFilter = new QFilter("epa_actevalobjind.actevalobj", "in", objMap.keySet());
        QFilter evalFlowInsFilter = new QFilter("epa_evalflowrutask.flowruproc", "in", objMap.values());

        // The five filters are appended to the event's filter list. The order set afterwards puts
        // the most recently modified objects first, then task status descending, then object,
        // indicator and role turnover sort ascending.
        event.getQFilters().add(nodeIndexFilter);
        event.getQFilters().add(activityFilter);
        event.getQFilters().add(evalFlowFilter);
        event.getQFilters().add(evalFlowInsFilter);
        event.getQFilters().add(objFilter);

        // 排序条件
        event.setOrderBy("epa_actevalobjind.actevalobj.modifytime desc,epa_evalflowrutask.taskstatus "
                + "desc,epa_actevalobjind.actevalobj asc,epa_actevalobjind.indicator asc,"
                + "epa_evalflowrutask.flowrurole.turnoversort asc");
    }

    /**
     * 分页数据填充前对数据处理
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent dataEvent) {
        // The superclass handles the page first; the rest only rebuilds COOPERATOR_MAP for the
        // current page.
        super.beforePackageData(dataEvent);
        DynamicObjectCollection pageData = dataEvent.getPageData();
        // An empty page returns early, so the map built for the previous page stays in place.
        if (pageData == null || pageData.isEmpty()) {
            return;
        }

        // 获取当前页的任务分录id
        Long[] taskEntryIds = pageData.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList())
                .toArray(new Long[]{});
        // Row ids are task-indicator entry ids; loading the entries gives each row's parent task
        // through "rutask.id".
        DynamicObject[] taskEntryDys = FLOW_RU_TASK_IND_ENTRY_SERVICE.loadDynamicObjectArray(taskEntryIds);
        // Entry ids are unique keys, while several entries can share a task. For example, entries
        // 11 and 12 under task 5 both map to 5.
        Map<Long, Long> entryIdTaskIdMap = Arrays.stream(taskEntryDys)
                .collect(Collectors.toMap(x -> x.getLong("id"), y -> y.getLong("rutask.id")));

        List<Long> taskIds = Arrays.stream(taskEntryDys).map(entryDy -> entryDy.getLong("rutask.id"))
                .collect(Collectors.toList());
        // The service returns one cooperator string per task id; the list may hold a task id
        // several times when several entries share it.
        Map<Long, String> idCoopMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getTasksCooperator(taskIds);
        // 构建以分录id为key的协作人map
        Map<Long, String> entryIdCoopMap = new HashMap<>(16);
        // Re-keys the task-level text by entry id so packageData can look it up from the row id.
        // An entry whose task has no cooperator maps to null.
        entryIdTaskIdMap.forEach((entryId, taskId) -> entryIdCoopMap.put(entryId, idCoopMap.get(taskId)));
        COOPERATOR_MAP = entryIdCoopMap;
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        // Only two columns are reformatted here; every other field keeps the value formatted by
        // the superclass.
        super.packageData(evt);

        DynamicObject rowData = evt.getRowData();
        AbstractColumnDesc source = (AbstractColumnDesc) evt.getSource();
        String fieldKey = source.getFieldKey();
        // The wait column shows the day count DateUtils.getIntervalDays gives between the task's
        // last status change and now, with "d" appended; a count of 3 shows as "3d".
        if (HRStringUtils.equals(fieldKey, "evalwaittime")) {
            Date date = rowData.getDate("epa_evalflowrutask.updatestatustime");
            int intervalDays = DateUtils.getIntervalDays(date, new Date());
            evt.setFormatValue(intervalDays + "d");
        }
        // The cohandler column is cleared first, so a row with no entry in COOPERATOR_MAP, or a
        // null value, shows empty rather than the stored field value.
        if (HRStringUtils.equals(fieldKey, "cohandler")) {
            // begin 协作人字段特殊处理
            evt.setFormatValue("");
            if (COOPERATOR_MAP != null && !COOPERATOR_MAP.isEmpty()) {
                // The variable is named taskId, but it holds the row's entry id, which is the key
                // COOPERATOR_MAP uses.
                Long taskId = rowData.getLong("id");
                evt.setFormatValue(COOPERATOR_MAP.get(taskId) == null ? "" : COOPERATOR_MAP.get(taskId));
            }
            // end 协作人字段特殊处理
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // When the parent's parent view is gone, every operation is cancelled and the user is
        // asked to close and reopen the page. Confirming with Yes is handled under the "closeView"
        // callback in confirmCallBack.
        if (this.getView().getParentView().getParentView() == null) {
            args.setCancel(true);
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                            "EvalPersonCrossList_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                    ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return;
        }
        // Each handler below cancels the user's pass and opens a dialog or confirm box; the
        // re-invoked pass carries an option variable that lets it run. delevalcross and
        // crossevalpush are not intercepted here.
        switch (operateKey) {
            case ADD_EVAL_CROSS:
                addEvalCross(args);
                break;
            case MODIFY_EVAL_CROSS:
                beforeModifyEvaluator(args);
                break;
            case RETURN_EVAL:
                beforeReturnEval(args);
                break;
            case "delcooperator":
                delCooperatorBeforeOp(args);
                break;
            case "setcooperator":
                cooperatorSetEval(args, "setcooperator");
                break;
            default:
                break;
        }
    }

    /**
     * 删除协作人操作前确认
     *
     * @param args 操作前事件参数
     */
    private void delCooperatorBeforeOp(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        // systeminvoke defaults to "false". Only the re-invocation from confirmCallBack sets it to
        // "true", and that pass skips the confirm and lets the delete proceed.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            // The count shown in the confirm text is the number of selected rows, or 0 when there
            // are none.
            int count = primaryKeyValues == null ? 0 : primaryKeyValues.length;
            String msgTxt = ResManager.loadKDString("已选择{0}条数据，删除后其协办人评估任务将全部失效，确定继续吗？",
                    "EvalPersonCrossList_1", "opmc-epa-formplugin", new Object[]{count});
            // The localized text is passed through the custom terminology service before display;
            // the other messages built in this class are handled the same way where it is called.
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(msgTxt);
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delcooperator", this));
            // The user's pass is always cancelled here; the delete only runs if the confirm box
            // returns Yes and the permission check passes.
            args.setCancel(true);
        }
    }

    /**
     * 协作人设置
     *
     * @param args 操作前事件参数
     */
    private void cooperatorSetEval(BeforeDoOperationEventArgs args, String operateKey) {
        // The only caller passes "setcooperator", so the add caption is the one shown. The
        // dialog's result comes back through closedCallBack under that key.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            FormShowParameter baseShowParameter = new FormShowParameter();
            baseShowParameter.setFormId("epa_evalsetcooperator");
            // 弹出方式为模态
            baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            baseShowParameter.setStatus(OperationStatus.EDIT);

            // 新增协作人 调整协作人 自定义文案
            String addCaptionTxt = ResManager.getLocaleString("新增协办人", "EvalPersonCrossList_7",
                    "opmc-epa-formplugin").getLocaleValue();
            String addCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(addCaptionTxt);
            String adjustCaptionTxt = ResManager.getLocaleString("调整协办人", "EvalPersonCrossList_8",
                    "opmc-epa-formplugin").getLocaleValue();
            String adjustCaption = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(adjustCaptionTxt);

            baseShowParameter.setCaption(HRStringUtils.equals(operateKey, "setcooperator") ? addCaption : adjustCaption);

            // Selected primary keys are entry ids; they are parsed from their string form into
            // Long.
            Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
            Long[] entryIdLongs = Arrays.stream(primaryKeyValues)
                    .map(row -> Long.parseLong(row.toString())).collect(Collectors.toList()).toArray(new Long[]{});
            // Tasks are checked before the dialog opens, so the user cannot pick cooperators for
            // tasks that would be refused outright.
            DynamicObject[] taskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.loadTaskByEntryId(entryIdLongs);
            // Tasks that are not active, waiting, processed, expired or returned block the whole
            // selection.
            String[] noPassStatus = new String[]{FlowRuTaskStatusEnum.NOT_ACTIVE.getCode(), FlowRuTaskStatusEnum.BE_WAITTING.getCode(),
                    FlowRuTaskStatusEnum.PROCESSED.getCode(), FlowRuTaskStatusEnum.EXPIRED.getCode(), FlowRuTaskStatusEnum.RETURNED.getCode()};
            List<String> noPassStatusList = Arrays.stream(noPassStatus).collect(Collectors.toList());
            // Each blocked status is kept once, in first-seen order. For example, two processed
            // tasks and one expired task give two texts joined by "、", and the trailing separator
            // is cut off below.
            List<String> selectedNoPassStatusList = new ArrayList<>(5);
            for (DynamicObject taskDy : taskDys) {
                String taskStatus = taskDy.getString("taskstatus");
                if (noPassStatusList.contains(taskStatus) && !selectedNoPassStatusList.contains(taskStatus)) {
                    selectedNoPassStatusList.add(taskStatus);
                }
            }
            if (selectedNoPassStatusList.size() > 0) {
                StringBuilder statusStb = new StringBuilder();
                for (String statusCode : selectedNoPassStatusList) {
                    String statusText = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(statusCode).getText();
                    statusStb.append(statusText).append("、");
                }
                String statusStr = "";
                if (statusStb.length() > 0) {
                    statusStr = statusStb.substring(0, statusStb.length() - 1);
                }
                String errMsg = ResManager.loadKDString("检测到存在处于“{0}”状态的评估任务数据，请重新选择。",
                        "EvalPersonCrossList_4", "opmc-epa-formplugin", new Object[]{statusStr});
                this.getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }

            // Entries are reduced to distinct task ids; 3 selected entries under 2 tasks give 2
            // ids. So SELECTED_ROW passes the task count, not the row count.
            DynamicObject[] taskEntryDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.loadTaskEntryDy(entryIdLongs);
            List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id"))
                    .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());

            Long[] idLongs = taskIds.toArray(new Long[]{});
            baseShowParameter.setCustomParam("SELECTED_ROW", idLongs.length);
            baseShowParameter.setCustomParam("ROW_DATA", idLongs);
            baseShowParameter.setCustomParam("operateKey", operateKey);
            // The callback id equals the operate key, which routes the dialog result to the
            // "setcooperator" case of closedCallBack.
            baseShowParameter.setCloseCallBack(new CloseCallBack(this, operateKey));

            this.getView().showForm(baseShowParameter);
            // The operation itself never runs for a cooperator setting; setCooperator does the
            // work after the dialog closes.
            args.setCancel(true);
        }
    }

    private void addEvalCross(BeforeDoOperationEventArgs args) {
        // This handler casts the source to FormOperate, while the other pre-operation handlers use
        // AbstractOperate.
        FormOperate source = (FormOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        // A system-invoked pass returns without cancelling, so the add operation runs.
        if (HRStringUtils.equals(systemInvoke, "true")) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("epa_addevalcross_dv");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The add dialog returns the string "true" to ask closedCallBack to re-invoke the add with
        // systeminvoke set.
        parameter.setCloseCallBack(new CloseCallBack(this, ADD_EVAL_CROSS));
        parameter.setHasRight(true);
        this.getView().showForm(parameter);
        args.setCancel(true);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();

        // On Yes, the parent page is closed, and sendFormAction pushes that view's pending actions
        // to the client. Any other result leaves the page open.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

        // "closeView" falls to the default branch here. Only "delcooperator" acts, and only after
        // a Yes and a passing permission check.
        switch (callBackId) {
            case "delcooperator":
                if (MessageBoxResult.Yes != event.getResult()) {
                    break;
                }
                if (!checkActivityPermission()) {
                    break;
                }
                // 删除协作人
                OperateOption delCoOp = OperateOption.create();
                // systeminvoke makes delCooperatorBeforeOp skip its confirm on this second pass;
                // OP_SOURCE is set to "formulate" for the operation.
                delCoOp.setVariableValue("systeminvoke", "true");
                delCoOp.setVariableValue("OP_SOURCE", "formulate");
                this.getView().invokeOperation("delcooperator", delCoOp);
                break;
            default:
                break;
        }
    }

    /**
     * 校验考核活动的执行过程管理权限
     */
    private boolean checkActivityPermission() {
        // The permission is checked with fixed identifiers and the epa_activity entity. A failed
        // check shows an error and stops the caller.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限",
                    "EvalPersonCrossList_5", "opmc-epa-formplugin", new Object[]{}));
        }
        return isPass;
    }

    /**
     * 操作触发之后，操作后续触发
     *
     * @param args {@link AfterDoOperationEventArgs}
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After an operation that changes rows, the list is refreshed with systeminvoke set. That
        // refresh then returns early in the "refresh" case below, so it does not also refresh the
        // parent page.
        switch (args.getOperateKey()) {
            case ADD_EVAL_CROSS:
            case MODIFY_EVAL_CROSS:
            case DELETE_EVAL_CROSS:
            case RETURN_EVAL:
            case "delcooperator":
                // 刷新当前列表
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                this.getView().invokeOperation("refresh", operateOption);
                break;
            // Only a user-triggered refresh also refreshes the parent execution-process page and
            // pushes that view's actions to the client.
            case "refresh":
                FormOperate source = (FormOperate) args.getSource();
                String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    return;
                }
                // 执行过程管理页面刷新
                this.getView().getParentView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView().getParentView());
            default:
                break;
        }
    }

    /**
     * Adds the cooperators chosen in the dialog to each selected task. Each task is checked
     * against its object's node state and its role status; the passing tasks go to the service in
     * one call, and all failures are combined into one notification or summary.
     */
    private void setCooperator(String returnStr, Long[] entryIds) {
        // Selected entries are reduced to distinct task ids, and those tasks are loaded together
        // with the state of their evaluated objects.
        DynamicObject[] taskEntryDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.loadTaskEntryDy(entryIds);
        List<Long> taskIds = Arrays.stream(taskEntryDys).map(dataEntity -> dataEntity.getLong("rutask.id"))
                .collect(Collectors.toList()).stream().distinct().collect(Collectors.toList());
        Map<Long, Long> entryIdIdMap = Arrays.stream(taskEntryDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("rutask.id")));
        DynamicObject[] ruTaskDys = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTaskByIds(taskIds);

        Map<Long, DynamicObject> idTaskDyMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        Map<Long, Long> taskIdObjIdMap = Arrays.stream(ruTaskDys).collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getLong("flowruproc.actevalobj")));
        Map<Long, Long> entryIdObjIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> entryIdTaskDyMap = new HashMap<>(16);
        entryIdIdMap.forEach((entryId, id) -> {
            entryIdObjIdMap.put(entryId, taskIdObjIdMap.get(id));
            entryIdTaskDyMap.put(entryId, idTaskDyMap.get(id));
        });

        // Each task's evaluated object is resolved through flowruproc.actevalobj; the returned map
        // is keyed by object id.
        List<Long> objIds = Arrays.stream(ruTaskDys).map(dy -> dy.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(objIds);

        // returnStr is the Base64 form of the dialog's return map, built in closedCallBack; it is
        // decoded back to a map of lists. A null result returns without any message.
        Map<String, List<Long>> handlerInfo = (Map<String, List<Long>>) SerializationUtils.deSerializeFromBase64(returnStr);
        if (handlerInfo == null) {
            return;
        }
        // The user ids chosen in the dialog; every passing task receives the whole list.
        List<Long> handlers = handlerInfo.get("handlers");
        Set<Long> passIds = new HashSet<>();
        Map<Long, String> taskIdDescMap = new HashMap<>(16);
        int coFailCount = 0;
        Map<Long, String> taskIdFailMsgMap = new HashMap<>(16);
        // The checks run in order: the object must be in evaluating status at the evaluating node,
        // and the role must not be finished, expired or returned. The first failing check records
        // the task's message, and every check adds handlers.size() failures, since each handler
        // would have been one cooperator record; with 2 handlers, a refused task adds 2.
        for (DynamicObject task : ruTaskDys) {
            long objId = task.getLong("flowruproc.actevalobj");
            DynamicObject objDy = objMap.get(objId);
            String roleStatus = task.getString("flowrurole.rolestatus");
            String handlerNameStr = task.getString("handler.name");
            Long handlerId = task.getLong("handler.id");
            String handlerName = HRStringUtils.isEmpty(handlerNameStr) ? "" : handlerNameStr;
            // The "name number" text of the evaluated person prefixes each line of the final
            // failure summary.
            String desc = objDy.getString("person.name") + " " + objDy.getString("person.number");
            taskIdDescMap.put(task.getLong("id"), desc);
            if (!HRStringUtils.equals(objDy.getString("nodestatus"), AssessNodeStatusEnum.EVALUATING.getStatus())
                    || !HRStringUtils.equals(objDy.getString("assessnode.id"), ProcessManageApEnum.EVALUATING.getLabId())) {
                String failMsgTxt = ResManager.loadKDString("{0} {1}：评估对象当前活动状态已不在“评估中”，不能新增协办人。",
                        "EvalPersonCrossList_6", "opmc-epa-formplugin",
                        new Object[]{objDy.getString("person.name"), objDy.getString("person.number")});
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount += handlers.size();
            } else if (FlowRuRoleStatusEnum.FINISHED.getCode().equals(roleStatus)) {
                String failMsgTxt = ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已完成”不能新增协办人。",
                        "EvalPersonCrossList_7", "opmc-epa-formplugin",
                        new Object[]{desc, handlerName});
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount += handlers.size();
            } else if (FlowRuRoleStatusEnum.EXPIRED.getCode().equals(roleStatus)) {
                String failMsgTxt = ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已失效”不能新增协办人。",
                        "EvalPersonCrossList_8", "opmc-epa-formplugin",
                        new Object[]{desc, handlerName});
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount += handlers.size();
            } else if (FlowRuRoleStatusEnum.RETURNED.getCode().equals(roleStatus)) {
                String failMsgTxt = ResManager.loadKDString("{0}：{1}任务对应角色状态处于“已退回”不能新增协办人。",
                        "EvalPersonCrossList_9", "opmc-epa-formplugin",
                        new Object[]{desc, handlerName});
                String failMsg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(failMsgTxt);
                taskIdFailMsgMap.put(task.getLong("id"), failMsg);
                coFailCount += handlers.size();
            } else {
                passIds.add(task.getLong("id"));
            }
        }

        // Only tasks that passed every check go to the service, each with the same handler list.
        Map<Long, List<Long>> cooperatorMap = new HashMap<>(16);
        for (Long mainTaskId : passIds) {
            cooperatorMap.put(mainTaskId, handlers);
        }
        CommonResultBo commonResultBo = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .setCooperator(cooperatorMap, FlowCooperatorEnum.ADD_COOPERATOR);
        LOG.info("commonResultBo: {}", commonResultBo);
        if (commonResultBo != null) {
            // 汇总处理结果错误消息
            if (commonResultBo.getCode() == 1) {
                Map<Object, DynamicObject> idUserMap = new HashMap<>(16);
                if (handlers != null) {
                    idUserMap = BusinessDataServiceHelper.loadFromCache(handlers.toArray(), "bos_user");
                }
                Map<Long, Map<Long, String>> errorMsgMap = commonResultBo.getErroMsgMap();
                for (Long taskId : passIds) {
                    if (errorMsgMap == null) {
                        continue;
                    }
                    if (cooperatorMap.get(taskId) != null && errorMsgMap.get(taskId) != null) {
                        Map<Long, String> cooperatorMsg = errorMsgMap.get(taskId);
                        List<Long> cooperator = cooperatorMap.get(taskId);
                        String msgDesc = "";
                        String errMsg = "";
                        StringBuilder errMsgStrB = new StringBuilder();
                        for (Long cooperatorId : cooperator) {
                            if (idUserMap != null && !HRObjectUtils.isEmpty(idUserMap.get(cooperatorId))) {
                                DynamicObject dynamicObject = idUserMap.get(cooperatorId);
                                msgDesc = MessageFormat.format("{0} {1}:", dynamicObject.getString("name"), dynamicObject.getString("number"));
                            }
                            if (cooperatorMsg.get(cooperatorId) != null) {
                                errMsgStrB.append(msgDesc).append(cooperatorMsg.get(cooperatorId));
                                errMsgStrB.append("、");
                            }
                        }
                        // The trailing "、" separator is removed from the joined messages.
                        if (errMsgStrB.length() > 0) {
                            errMsg = errMsgStrB.substring(0, errMsgStrB.length() - 1);
                        }

                        // A task with any error entry counts all of its cooperators as failed. For
                        // example, 3 handlers with one refused adds 3.
                        coFailCount += cooperator.size();
                        taskIdFailMsgMap.put(taskId, errMsg);
                    }
                }
            } else {
                // Any other result code marks every passing task as failed with the service's
                // summary text, adding passing tasks × handlers to the count.
                for (Long taskId : passIds) {
                    taskIdFailMsgMap.put(taskId, commonResultBo.getSumResult());
                }
                coFailCount += passIds.size() * handlers.size();
            }

            // Failure lines follow the order of taskIds, each as "description : message" ending in
            // a line break; the last character is cut off after the loop.
            StringBuilder failMessageStb = new StringBuilder();
            String failReasonMessage = "";
            for (Long taskId : taskIds) {
                if (taskIdFailMsgMap.get(taskId) != null) {
                    failMessageStb.append(taskIdDescMap.get(taskId)).append(" : ");
                    failMessageStb.append(taskIdFailMsgMap.get(taskId));
                    failMessageStb.append("\r\n");
                }
            }
            if (failMessageStb.length() > 0) {
                failReasonMessage = failMessageStb.substring(0, failMessageStb.length() - 1);
            }
            // No failures gives a success notice, and failures equal to tasks × handlers give a
            // plain failure notice. For example, with 2 tasks and 3 handlers, 6 failures give the
            // failure notice, while 2 failures give a summary of 6 needed, 4 succeeded and 2
            // failed. If the service returns null, no message is shown.
            if (coFailCount == 0) {
                this.getView().showSuccessNotification(ResManager.loadKDString("设置成功",
                        "EvalPersonCrossList_10", "opmc-epa-formplugin", new Object[]{}));
            } else if (coFailCount == taskIds.size() * handlers.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("设置失败",
                        "EvalPersonCrossList_11", "opmc-epa-formplugin", new Object[]{}));
            } else {
                String title = ResManager.loadKDString("共{0}条数据，涉及需新增{1}条" +
                                "协办人数据，成功{2}条，失败{3}条", "EvalPersonCrossList_12",
                        "opmc-epa-formplugin", new Object[]{taskIds.size(), taskIds.size() * handlers.size(), taskIds.size() * handlers.size() - coFailCount, coFailCount});
                this.getView().showMessage(title, failReasonMessage, MessageTypes.Default);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Empty return data stops every case, so a dialog closed without a result does nothing.
        Object childMap = event.getReturnData();
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }
        switch (actionId) {
            // The evaluators chosen in the dialog are passed as "evaluaties". A non-empty value
            // makes beforeModifyEvaluator let the re-invoked operation run.
            case "epa_modifyevaldialog": {
                Object returnData = event.getReturnData();
                if (!ObjectUtils.isEmpty(returnData)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("evaluaties", returnData.toString());
                    this.getView().invokeOperation(MODIFY_EVAL_CROSS, operateOption);
                }
                break;
            }
            // Only the exact string "true" re-invokes the add; systeminvoke makes addEvalCross
            // skip reopening the dialog.
            case ADD_EVAL_CROSS: {
                String opResult = (String) event.getReturnData();
                if (!ObjectUtils.isEmpty(opResult) && HRStringUtils.equals("true", opResult)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("systeminvoke", "true");
                    this.getView().invokeOperation(ADD_EVAL_CROSS, operateOption);
                }
                break;
            }
            // The return reason entered in the dialog is passed as "reason", which makes
            // beforeReturnEval let the re-invoked operation run.
            case "epa_returntaskdialog": {
                String reason = (String) event.getReturnData();
                if (!HRStringUtils.isEmpty(reason)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue("reason", reason);
                    this.getView().invokeOperation(RETURN_EVAL, operateOption);
                }
                break;
            }
            // The cooperator map is serialized to Base64 and decoded in setCooperator. Rows are
            // read from the current selection, and the system-invoked refresh reloads the list
            // without refreshing the parent page.
            case "setcooperator": {
                String returnStr = SerializationUtils.serializeToBase64(childMap);
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                Long[] entryIdLongs = Arrays.stream(primaryKeyValues)
                        .map(row -> Long.parseLong(row.toString())).collect(Collectors.toList()).toArray(new Long[]{});
                setCooperator(returnStr, entryIdLongs);
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                this.getView().invokeOperation("refresh", operateOption);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // The assessment-group picker is limited to the non-null groups listed in the activity's
        // assgroupentry.
        if (HRStringUtils.equals("epa_actevalobjind.actevalobj.assgroup.name", fieldName) || "epa_actevalobjind.actevalobj.assgroup.id".equals(fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            List<Long> ids = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).filter(group -> group != null).map(group -> group.getLong("id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        } else if (HRStringUtils.equals("epa_evalflowrutask.flowrurole.flowdefrole.rolename", fieldName) || HRStringUtils.equals("epa_evalflowrutask.flowrurole.flowdefrole.id", fieldName)) {
            List<QFilter> qFilters = args.getQfilters();
            Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
            DynamicObject[] roles = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryRoleByNodeDefId(nodeDefId);
            List<Long> ids = Arrays.stream(roles).map(obj -> obj.getLong("flowdefrole.id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // Both option lists are built once and shared by the scheme filter and common filter
        // columns, on the same two field names.
        List<ComboItem> groupCombos = buildAssGroupComboItems();
        List<ComboItem> roleCombos = buildRoleComboItems();

        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns().stream()
                .map(filterFilterCol -> (SchemeFilterColumn) filterFilterCol).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobjind.actevalobj.assgroup.name")) {
                schemeFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, "epa_evalflowrutask.flowrurole.flowdefrole.rolename")) {
                schemeFilterColumn.setComboItems(roleCombos);
            }
        }

        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
                .map(commonFilterCol -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "epa_actevalobjind.actevalobj.assgroup.name")) {
                commonFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, "epa_evalflowrutask.flowrurole.flowdefrole.rolename")) {
                commonFilterColumn.setComboItems(roleCombos);
            }
        }
    }

    private List<ComboItem> buildRoleComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long nodeDefId = (Long) this.getView().getFormShowParameter().getCustomParam("nodeId");
        DynamicObject[] roles = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryRoleByNodeDefId(nodeDefId);
        // Definition roles are collected into a set; a null role is skipped. Each combo item uses
        // the role's primary key as both id and value.
        Set<DynamicObject> defRoles = Arrays.stream(roles).map(role -> role.getDynamicObject("flowdefrole")).collect(Collectors.toSet());
        for (DynamicObject role : defRoles) {
            if (role == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(role.getPkValue()));
            item.setCaption(new LocaleString(role.getString("rolename")));
            item.setValue(String.valueOf(role.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    private List<ComboItem> buildAssGroupComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);

        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        // A group entry without a group is skipped, and each item uses the group primary key as
        // both id and value, matching the F7 limit in filterContainerBeforeF7Select.
        DynamicObject[] groups = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
        for (DynamicObject group : groups) {
            if (group != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add((item));
            }
        }
        return combos;
    }


    private void beforeModifyEvaluator(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        // An empty "evaluaties" marks the user's pass. That pass is cancelled, checked and
        // answered with the modify dialog, and the close callback re-invokes the operation with
        // the chosen evaluators.
        String evaluator = source.getOption().getVariableValue("evaluaties", "");
        if (HRStringUtils.isEmpty(evaluator)) {
            args.setCancel(true);
            // 首先判断所选择的数据中是否都有评估任务角色状态，没有则提示
            // 获取所选择的评估关系id集合
            List<Object> relationIdList = getSelectIdList();
            // 根据评估关系的id集合获取所选择的评估关系
            DynamicObject[] relations = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryRelationById(relationIdList);
            // checkSelectRows shows its own message listing every failing row, so a failure here
            // just returns.
            boolean isCheck = checkSelectRows(relations);
            if (!isCheck) {
                return;
            }

            // 校验评估状态
            // 已挂起、未激活也允许调整
            boolean failStatus = Arrays.stream(relations).anyMatch(dy -> {
                String taskStatus = dy.getDynamicObject("rutask").getString("taskstatus");
                return !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.NOT_ACTIVE.getCode()) &&
                        !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode()) &&
                        !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.WAITING.getCode()) &&
                        !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSING.getCode()) &&
                        !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PENDING.getCode());
            });
            if (failStatus) {
                this.getView().showTipNotification(ResManager.loadKDString("评估状态为“未激活/等待中/待评估/评估中/已挂起”的数据才可调整评估人，请重新选择。",
                        "EvalPersonCrossList_13", "opmc-epa-formplugin", new Object[]{}));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_modifyevaldialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog receives the number of selected rows.
            parameter.setCustomParam("count", getSelectedRows().size());
            parameter.setCloseCallBack(new CloseCallBack(this, "epa_modifyevaldialog"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * 所选择的数据中是否都有评估任务角色状态，没有则提示
     *
     * @param relations 所选择的评估关系
     * @return 所选数据是否均可调整评估人
     */
    private boolean checkSelectRows(DynamicObject[] relations) {
        // 获取角色id集合
        List<Long> ruRoleIds = Arrays.stream(relations).map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toList());
        // 根据关系集合获取评估指标id集合
        List<Long> indicatorIds = Arrays.stream(relations).map(dy -> dy.getLong("indicator")).collect(Collectors.toList());

        // 根据角色id集合获得对应角色与id的map
        Map<Object, DynamicObject> roleMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getRoleMap(ruRoleIds);
        // 根据角色id集合获得评估角色对应的评估对象id的Map
        Map<Object, Long> roleToObjMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvalObjMap(ruRoleIds);
        // 根据评估对象id集合获得对应评估对象的信息
        Map<Long, DynamicObject> objMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvalObjById(new ArrayList<>(roleToObjMap.values()));
        // 获取评估指标id与评估指标名称的Map
        Map<Object, String> indicatorIdNameMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getIndicatorIdNameMap(indicatorIds);

        // Problems from every row go into one message, separated by newlines; one row can add two
        // lines, one for the object's node state and one for its role status.
        StringBuilder message = new StringBuilder();
        for (DynamicObject dy : relations) {
            long roleId = dy.getLong("rutask.flowrurole.id");
            Long objId = roleToObjMap.get(roleId);
            DynamicObject objDy = objMap.get(objId);
            // A row counts as in evaluation only when its object is at the evaluation-process node
            // and its node status is evaluating.
            boolean inEval = NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(objDy.getLong("assessnode.id")) &&
                    AssessNodeStatusEnum.EVALUATING.getStatus().equals(objDy.getString("nodestatus"));
            if (!inEval) {
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                message.append(ResManager.loadKDString("评估对象-{0}（{1}）：已不在评估中，不可调整评估人", "EvalPersonCrossList_14",
                        "opmc-epa-formplugin", new Object[]{objDy.getString("person.name"),
                                objDy.getString("person.number")}));
            }

            // Only pending, running and not-active roles allow the evaluator to change. The status
            // caption is read from the rolestatus combo of pbs_flowrurole.
            String roleStatus = roleMap.get(roleId).getString("rolestatus");
            boolean inStatus = FlowRuRoleStatusEnum.PENDING.getCode().equals(roleStatus) ||
                    FlowRuRoleStatusEnum.RUNNING.getCode().equals(roleStatus) ||
                    FlowRuRoleStatusEnum.NOT_ACTIVE.getCode().equals(roleStatus);
            if (!inStatus) {
                // 评估角色状态不是待评估、评估中、未激活时，不允许调整评估人
                if (StringUtils.isNotBlank(message)) {
                    message.append("\n");
                }
                // 评估角色状态-类型
                String taskStatusStr = EntityMetaDataUtils.getEntityComboFieldItemName("pbs_flowrurole",
                        "rolestatus", roleStatus);
                String indicatorName = indicatorIdNameMap.get(dy.getLong("indicator"));
                String roleName = roleMap.get(roleId).getString("flowdefrole.rolename");
                message.append(ResManager.loadKDString("评估对象-{0}（{1}）：指标-“{2}”所在当前节点下的角色-“{3}”" +
                                "处于“{4}”，不可调整评估人",
                        "EvalPersonCrossList_15", "opmc-epa-formplugin", new Object[]{
                                objDy.getString("person.name"), objDy.getString("person.number"), indicatorName,
                                roleName, taskStatusStr}));
            }
        }

        // Any collected text shows the whole list under one title and returns false; an empty
        // message means every row passed.
        if (StringUtils.isNotBlank(message)) {
            String title = ResManager.loadKDString("所选数据不可调整评估人，请重新选择", "EvalPersonCrossList_16",
                    "opmc-epa-formplugin", new Object[]{});
            this.getView().showMessage(title, message.toString(), MessageTypes.Default);
            return false;
        }
        return true;
    }

    private List<Object> getSelectIdList() {
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Returns the primary key of each selected row, in selection order.
        return selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the sequence, avatar, name and number columns; a column missing from the list is
        // skipped.
        List<String> fixedColumnList = Arrays.asList("fseq", "epa_actevalobjind.person.headsculpture",
                "epa_actevalobjind.person.name", "epa_actevalobjind.person.number");
        fixedColumnList.forEach(column -> {
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    @Override
    public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerAfterSearchClick(args);
        // Turns the fast-search filters into one filter on indicator ids, found by querying with
        // the activity filter plus the fast filters.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        QFilter activityFilter = new QFilter("activity", "=", activityId);
        List<QFilter> filters = new ArrayList<>(Collections.singletonList(activityFilter));

        List<QFilter> fastQFilters = args.getFastQFilters();
        // String values that contain the prefix have "epa_actevalobjind." removed before they are
        // used in the indicator query.
        for (QFilter qFilter : fastQFilters) {
            Object value = qFilter.getValue();
            if (value instanceof String && ((String) value).contains("epa_actevalobjind")) {
                qFilter.__setValue(((String) value).replace("epa_actevalobjind.", ""));
            }
        }
        filters.addAll(fastQFilters);

        // The fast filters are cleared and replaced by one "indicator in" filter, so the list is
        // filtered by the indicators the query returned.
        List<Long> indicatorIds = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryIndicatorByObject(filters);
        fastQFilters.clear();
        fastQFilters.add(new QFilter("indicator", "in", indicatorIds));
    }

    private void beforeReturnEval(BeforeDoOperationEventArgs args) {
        AbstractOperate source = (AbstractOperate) args.getSource();
        // An empty "reason" marks the user's pass; that pass is cancelled and checked, and then
        // the reason dialog opens.
        String reason = source.getOption().getVariableValue("reason", "");
        if (HRStringUtils.isEmpty(reason)) {
            args.setCancel(true);
            // 获取所选择的评估关系id集合
            List<Object> relationIdList = getSelectIdList();
            // 根据评估关系的id集合获取所选择的评估关系
            DynamicObject[] relations = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryRelationById(relationIdList);

            // 判断是否同一个角色流转顺序
            Set<Long> roleIdSet = Arrays.stream(relations).map(dy -> dy.getLong("rutask.flowrurole.id")).collect(Collectors.toSet());
            // All selected tasks' roles must share a turnover sort; the check receives the
            // distinct run-role ids.
            boolean isCommonSort = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.checkCommonSort(roleIdSet);
            if (!isCommonSort) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选角色流转顺序相同的评估任务。",
                        "EvalPersonCrossList_17", "opmc-epa-formplugin", new Object[]{}));
                return;
            }

            // Only processed tasks can be returned; one task in any other status blocks the whole
            // selection.
            boolean failStatus = Arrays.stream(relations).anyMatch(dy -> {
                String taskStatus = dy.getDynamicObject("rutask").getString("taskstatus");
                return !HRStringUtils.equals(taskStatus, FlowRuTaskStatusEnum.PROCESSED.getCode());
            });
            if (failStatus) {
                this.getView().showTipNotification(ResManager.loadKDString("“已评估”的任务才可退回，请重新选择。",
                        "EvalPersonCrossList_18", "opmc-epa-formplugin", new Object[]{}));
                return;
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("epa_returntaskdialog");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog receives the selected row count as "dataCount"; its reason comes back
            // through closedCallBack under "epa_returntaskdialog".
            parameter.setCustomParam("dataCount", getSelectedRows().size());

            parameter.setCloseCallBack(new CloseCallBack(this, "epa_returntaskdialog"));
            parameter.setHasRight(true);
            this.getView().showForm(parameter);
        }
    }
}
