/*
 * Runs a list of interview objects for one activity, whose id comes in as the "interact" custom
 * parameter of the form. setFilter limits the rows to that activity and the HAVE_IN_HAND interview
 * status. beforeDoOperation checks an interview-process permission before any operation and sends
 * reset through a confirmation round trip. afterDoOperation ends or pushes the selected objects
 * and refreshes this list and the parent view. beforePackageData loads each page's workflow
 * instances, current nodes and tasks into two instance maps, which packageData then reads row by
 * row to fill dynamic text columns.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.DateUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;
import kd.opmc.epa.business.domain.activitymanage.entity.PushResultBo;
import kd.opmc.epa.business.domain.interview.entity.EndInterResultBo;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewObjEntityService;
import kd.opmc.epa.business.domain.interview.enums.InterStatusEnum;
import kd.opmc.epa.business.domain.interview.service.InterviewObjDomainService;
import kd.opmc.epa.business.utils.InterViewObjUtils;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.InterviewSchemeSearchUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 面谈列表页插件
 *
 */
public class InterviewingObjList extends HRDataBaseList {
    /**
     * 业务处理服务
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService
            .getInstance();
    /**
     * 推送按钮
     */
    private static final String PUSH_OBJ = "pushobj";
    /**
     * 自定义术语领域服务类
     */
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService
            .getInstance();
    /**
     * Ends interviews for the selected objects and looks up objects of an activity for the
     * interview-process operation.
     */
    private static final InterviewObjDomainService INTERVIEW_OBJ_DOMAIN_SERVICE = InterviewObjDomainService
            .getInstance();
    /**
     * Loads each page's objects by id, so their workflow instance ids can be read in
     * beforePackageData.
     */
    private static final InterviewObjEntityService INTERVIEW_OBJ_ENTITY_SERVICE = InterviewObjEntityService.getInstance();
    /**
     * 流程实例信息应用服务
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE =
            FlowRuProcApplicationService.getInstance();
    /**
     * 面谈对象应用服务
     */
    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();

    /**
     * Maps object id to display strings for the keys currentnode, duration, currenthandler and
     * assessprocess. beforePackageData replaces it for each page and packageData reads it per row,
     * so it has to be built before the rows are packaged. Per-instance, not static, so each list
     * view keeps its own page.
     */
    private Map<Long, Map<String, String>> CUR_NODE_MAP = new HashMap<>(16);
    /**
     * Maps object id to a flow-info string from the interview object application service. It is
     * rebuilt together with CUR_NODE_MAP and read for the ruflowinfo column.
     */
    private Map<Long, String> OBJ_FLOWINFO_MAP = new HashMap<>(16);

    /**
     * Control key that initialize registers for click events.
     */
    private static final String INTER_PROCESS_AP = "interprocessap";

    /**
     * Calls super first so the base list setup runs before the click listener is added.
     */
    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners(INTER_PROCESS_AP);
    }

    /**
     * Pins the sequence, avatar, performance-file name and number columns so they stay visible
     * when the list scrolls sideways.
     */
    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // 固定列
        List<String> fixedColumnList = Arrays.asList(
                "fseq",
                "person.headsculpture",
                "perffile.name",
                "perffile.billno"
        );
        fixedColumnList.forEach(column -> {
            // A column missing from this list layout returns null, so it is skipped rather than
            // dereferenced.
            if (args.getListColumn(column) != null) {
                args.getListColumn(column).setFixed(true);
            }
        });
    }

    /**
     * Adds the scheme-search filters to the event's own filter list before super runs, so the base
     * class sees them too. Then it always adds the activity and status filter and sorts by most
     * recently modified.
     */
    @Override
    public void setFilter(SetFilterEvent evt) {
        List<QFilter> qFilters = evt.getQFilters();
        InterviewSchemeSearchUtils.assembleSchemeSearchFilter(qFilters);
        super.setFilter(evt);
        // The cast assumes the opener passed a Long. A missing parameter gives a null activity,
        // and the filter then compares interact with null.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        QFilter statusFilter = new QFilter("interact", "=", activityId)
                .and("interstatus", "=", InterStatusEnum.HAVE_IN_HAND.getStatus());
        evt.getQFilters().add(statusFilter);
        evt.setOrderBy("modifytime desc");
    }

    /**
     * A failed permission check cancels whatever operation was started, before the operation key
     * is even read.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        if (!InterViewObjUtils.checkInterViewProcessPermission(getView())) {
            args.setCancel(true);
            return;
        }
        String operateKey = op.getOperateKey();
        if ("reset".equals(operateKey)) {
            beforeResetOp(args);
        } else if ("interprocess".equals(operateKey)) {
            // Only the id field is queried, and only as a presence check. If the activity has no
            // objects outside the two interflowins codes given here, a tip is shown and no page
            // opens.
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
            DynamicObject[] dynamicObjects = InterviewingObjList.INTERVIEW_OBJ_DOMAIN_SERVICE
                    .queryByActAndNotEqualInterflowins("id", activityId, new String[]{"10", "50"});
            if (dynamicObjects == null || dynamicObjects.length == 0) {
                this.getView()
                        .showTipNotification(
                                ResManager.loadKDString("暂无数据。", "InterviewingObjList_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            FormShowParameter baseShowParameter = new FormShowParameter();
            // Opens the process page in a new main tab in edit mode. Its page id includes the
            // activity id, so each activity gets its own page id, and the activity is passed on in
            // the same custom parameter. The operation itself is not cancelled.
            baseShowParameter.setFormId("epa_interprocess");
            baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setPageId("epa_interprocess" + activityId.toString());
            baseShowParameter.setCustomParam("interact", activityId);
            this.getView().showForm(baseShowParameter);
        }
    }

    /**
     * 重置操作前校验
     *
     * @param args 操作事件参数
     */
    private void beforeResetOp(BeforeDoOperationEventArgs args) {
        // On the first click the option has no systeminvoke variable, so it falls back to "false"
        // and the user is prompted. confirmCallBack sets it to "true" and runs reset again, which
        // then passes straight through.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        // 不是系统调用时弹出提示
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            ListSelectedRowCollection selectedRows = this.getSelectedRows();
            int size = selectedRows.size();
            // With no selected rows there is no prompt and no cancel, so the operation goes on
            // unchanged.
            if (size > 0) {
                // Fills the selected count into the localized text, then passes it through the
                // custom terminology service. The confirm carries callback id "reset" and this
                // plugin as listener, which confirmCallBack matches on.
                String msg = InterviewingObjList.CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                        ResManager.loadKDString("您已选择{0}人，重置后，面谈对象将退回至待面谈，"
                                        + "面谈表单的填写内容及手动设置的处理人将被保留，确定继续吗？",
                                "InterviewingObjList_2", "opmc-epa-formplugin", size));
                getView().showConfirm(msg, MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("reset", InterviewingObjList.this));
                // Cancels the user's click. The real reset only happens if the user answers Yes.
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "reset":
                // Reset only needs this list refreshed. Interend and refresh also ask the parent
                // view to run refreshnum.
                this.getView().invokeOperation("refresh"); // 刷新列表
                break;
            case "interend":
                // Ends the interviews first, so the refreshes that follow show the new state.
                this.doInterEndOp();
                this.getView().invokeOperation("refresh"); // 刷新列表
                this.getView().getParentView().invokeOperation("refreshnum");
                // Sends the parent view's form actions, so its refreshnum reaches the client in
                // the same round trip.
                this.getView().sendFormAction(this.getView().getParentView());// 发送数据
                break;
            case InterviewingObjList.PUSH_OBJ:
                this.interObjPush();
                break;
            case "refresh":
                // A manual refresh also updates the parent's counts, so they stay in step with
                // this list.
                this.getView().getParentView().invokeOperation("refreshnum");
                this.getView().sendFormAction(this.getView().getParentView());
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Any answer but Yes, including Cancel or closing the box, drops the reset. Nothing runs.
        if (!MessageBoxResult.Yes.equals(result)) return;

        switch (callBackId) {
            case "reset":
                // 执行操作（操作标识为重置）
                OperateOption resetOp = OperateOption.create();
                // systeminvoke=true lets beforeResetOp let this second call through, and OP_SOURCE
                // names this list as the caller.
                resetOp.setVariableValue("systeminvoke", "true");
                resetOp.setVariableValue("OP_SOURCE", "epa_interviewingobj");
                this.getView().invokeOperation("reset", resetOp);
                break;
            default:
        }
    }

    /**
     * 面谈结束操作
     */
    private void doInterEndOp() {
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Primary keys are parsed from their string form, so each key must be numeric. Otherwise
        // parseLong throws.
        List<Long> objIds = Arrays.stream(selectedRows.getPrimaryKeyValues())
                .map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        EndInterResultBo endInterResultBo = InterviewingObjList.INTERVIEW_OBJ_DOMAIN_SERVICE
                .endEvaObjInterview(objIds, activityId);
        // Zero failures gives a plain success notice. A single object that fails shows its fail
        // message as a tip. With more objects, a message box shows the totals with the fail
        // message as its body, e.g. 3 objects, 2 ended, 1 failed.
        if (endInterResultBo.getFailCount() == 0) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("结束成功", "InterviewingObjList_3", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        String failMessage = endInterResultBo.getFailMessage();
        if (endInterResultBo.getObjCount() == 1) {
            this.getView().showTipNotification(failMessage);
        } else {
            String title = ResManager.loadKDString(
                    "共{0}条单据，结束成功{1}条，失败{2}条",
                    "InterviewingObjList_4", "opmc-epa-formplugin",
                    endInterResultBo.getObjCount(),
                    endInterResultBo.getSuccessCount(),
                    endInterResultBo.getFailCount()
            );
            this.getView().showMessage(title, failMessage, MessageTypes.Default);
        }
    }

    /**
     * 面谈对象催办
     */
    private void interObjPush() {
        Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
        // Parses the selected keys just as doInterEndOp does, then pushes tasks by object id
        // within the activity given by the "interact" parameter.
        List<Long> objIds = Arrays.stream(primaryKeyValues)
                .map(id -> Long.parseLong(id.toString())).collect(Collectors.toList());
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        PushResultBo pushResultBo = InterviewingObjList.ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .pushByInterObjIds(objIds, activityId);
        // The branch order matters. If any push fails, a summary is shown. If
        // there were no tasks to push, a tip is shown. Otherwise
        // every push succeeded.
        if (pushResultBo.getFailCount() > 0) {
            // 对象中一些成功 一些失败 显示消息汇总
            String title = ResManager.loadKDString(
                    "共勾选{0}个面谈对象，可催办面谈任务共{1}条，催办成功{2}条，失败{3}条",
                    "InterviewingObjList_5", "opmc-epa-formplugin",
                    pushResultBo.getObjCount(), pushResultBo.getTaskCount(),
                    pushResultBo.getSuccessCount(), pushResultBo.getFailCount());
            this.getView().showMessage(title, pushResultBo.getFailMessage(), MessageTypes.Default);
        } else if (pushResultBo.getSuccessCount() == 0L) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "共勾选{0}个面谈对象，可催办面谈任务共0条，催办失败",
                            "InterviewingObjList_6", "opmc-epa-formplugin",
                            pushResultBo.getObjCount()));

        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "共勾选{0}个面谈对象，可催办面谈任务共{1}条，全部催办成功",
                    "InterviewingObjList_7", "opmc-epa-formplugin",
                    pushResultBo.getObjCount(), pushResultBo.getTaskCount()));
        }
    }


    @Override
    public void beforePackageData(BeforePackageDataEvent evt) {
        super.beforePackageData(evt);
        DynamicObjectCollection datas = evt.getPageData();
        boolean selectedAllRows = ((ListModel) evt.getSource()).isSelectedAllRows();
        // An empty page has nothing to look up. When all rows are selected the method also returns
        // at once, and both maps keep whatever the last page put in them.
        if (datas.isEmpty() || selectedAllRows) {
            return;
        }
        Map<Long, Long> objIdProcMap = new HashMap<>(16);
        List<Long> procIds = new ArrayList<>(10);
        // The ids of the page rows drive every lookup below.
        List<Long> interObjIds = datas.stream().map(actObj -> actObj.getLong("id")).collect(Collectors.toList());
        String selectFiled = "id,interflowins";
        DynamicObject[] interObjs = INTERVIEW_OBJ_ENTITY_SERVICE.queryInterviewobjsById(selectFiled, interObjIds);
        // Collectors.toMap throws on a duplicate key, so each queried object id must appear once
        // in interObjs.
        objIdProcMap = Arrays.stream(interObjs)
                .collect(Collectors.toMap(obj -> obj.getLong("id"), obj -> obj.getLong("interflowins.id")));
        procIds = Arrays.stream(interObjs).map(obj -> obj.getLong("interflowins.id")).collect(Collectors.toList());
        Map<Long, Map<String, String>> ret = new HashMap<>(objIdProcMap.size());

        // 流程实例id——当前节点
        DynamicObject[] procs = InterviewingObjList.FLOW_RU_PROC_APPLICATION_SERVICE.queryProcByProcIds(procIds);
        Map<Long, DynamicObject> curNodeMap = new HashMap<>(procs.length);
        for (DynamicObject proc : procs) {
            curNodeMap.put(proc.getLong("id"), proc.getDynamicObject("currentnode"));
        }
        // 当前节点——当前人
        List<Long> curNodeIds = Arrays.stream(procs).map(x -> x.getLong("currentnode.id")).collect(Collectors.toList());
        // Tasks of all current nodes are fetched in one call and grouped by node id, so the loop
        // reads them from the map and makes no query per object.
        Map<Long, List<DynamicObject>> curNodeTaskMap = InterviewingObjList.FLOW_RU_PROC_APPLICATION_SERVICE.queryTaskByNodeIds(curNodeIds);

        // One timestamp for the whole page, so every row's duration is measured from the same
        // instant.
        Date date = new Date();
        for (Map.Entry<Long, Long> objIdProcId : objIdProcMap.entrySet()) {
            Map<String, String> tempMap = new HashMap<>(4);
            DynamicObject currentNode = curNodeMap.get(objIdProcId.getValue());
            if (currentNode != null) {
                tempMap.put("currentnode", currentNode.getString("name"));
                // Duration is the day count that DateUtils gives between now and the node's start
                // time, with "d" added, e.g. "3d".
                tempMap.put("duration", DateUtils.getIntervalDays(date, currentNode.getDate("starttime")) + "d");
                List<DynamicObject> tasks = curNodeTaskMap.get(currentNode.getLong("id"));
                // With no tasks for the node the handler shows "-" and the progress "0/0".
                tempMap.put("currenthandler", tasks == null ? "-" : getCurrentHandlerStr(tasks));
                tempMap.put("assessprocess", tasks == null ? "0/0" : getNodeHandlerNumber(tasks));
            } else {
                tempMap.put("currentnode", "-");
                tempMap.put("duration", "0d");
                tempMap.put("currenthandler", "-");
                tempMap.put("assessprocess", "0/0");
            }
            ret.put(objIdProcId.getKey(), tempMap);
        }
        // Both maps are replaced as a whole, not merged, so they only hold the rows of the page
        // being packaged.
        CUR_NODE_MAP = ret;
        OBJ_FLOWINFO_MAP = InterviewingObjList.INTERVIEW_OBJ_APPLICATION.getFlowInfoByObjIds(interObjIds);
    }


    @Override
    public void packageData(PackageDataEvent evt) {
        super.packageData(evt);
        Object source = evt.getSource();
        // Only dynamic text columns are filled here. Other column types keep the base formatting.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            // The map is null for rows that beforePackageData did not process, and
            // setNodeFormatValue then leaves the cell at its default.
            Map<String, String> map = CUR_NODE_MAP.get(evt.getRowData().getLong("id"));
            switch (columnDesc.getKey()) {
                case "duration":
                    setNodeFormatValue(evt, map, "duration");
                    break;
                case "currenthandler":
                    setNodeFormatValue(evt, map, "currenthandler");
                    break;
                case "ruflowinfo":
                    // The flow-info map is read directly. A missing id passes null as the format
                    // value.
                    evt.setFormatValue(OBJ_FLOWINFO_MAP.get(evt.getRowData().getLong("id")));
                    break;
                default:
            }
        }
    }

    private void setNodeFormatValue(PackageDataEvent evt, Map<String, String> map, String fieldKey) {
        // Skips null or empty values, so an empty handler string leaves the cell's default value
        // instead of writing a blank.
        if (map == null || ObjectUtils.isEmpty(map.get(fieldKey))) {
            return;
        }
        evt.setFormatValue(map.get(fieldKey));
    }

    /**
     * 拼接当前处理人
     */
    private String getCurrentHandlerStr(List<DynamicObject> tasks) {
        StringBuilder sb = new StringBuilder();
        // Keeps only tasks whose status is one of the six listed, so PROCESSED and any other
        // status are left out, then groups them by role id. Groups come from a HashMap, so the
        // order of roles in the text is not fixed.
        Map<Long, List<DynamicObject>> taskMap = tasks.stream().
                filter(task -> {
                    FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString(
                            "taskstatus"));
                    if (status == FlowRuTaskStatusEnum.NOT_ACTIVE
                            || status == FlowRuTaskStatusEnum.WAITING
                            || status == FlowRuTaskStatusEnum.PROCESSING
                            || status == FlowRuTaskStatusEnum.BE_WAITTING
                            || status == FlowRuTaskStatusEnum.RETURNED
                            || status == FlowRuTaskStatusEnum.PENDING
                    ) {
                        return true;
                    } else {
                        return false;
                    }
                }).collect(Collectors.groupingBy(tas -> tas.getLong("flowrurole.id")));
        for (Map.Entry<Long, List<DynamicObject>> entry : taskMap.entrySet()) {
            if (CollectionUtils.isNotEmpty(entry.getValue())) {
                // The role type name is read from the first task of each group, on the assumption
                // that every task in a group shares the same role.
                sb.append(entry.getValue().get(0).getString("flowrurole.roletype.name")).append('：');
                for (DynamicObject taskDetail : entry.getValue()) {
                    sb.append(taskDetail.getString("handler.name"));
                    String handlerNumber = taskDetail.getString("handler.number");
                    if (!HRStringUtils.isBlank(handlerNumber)) {
                        // A handler with a number is written as name（number）, one without as just
                        // the name. Each is followed by a full-width comma, which is cut after the
                        // last handler. Example: role R with A/001 and B/blank gives
                        // "R：A（001），B；".
                        sb.append('（').append(handlerNumber).append('）').append('，');
                    } else {
                        sb.append('，');
                    }
                }
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '，') {
                    sb.deleteCharAt(sb.length() - 1);
                }
                sb.append('；');
            }
        }
        // If no task passed the filter the result is an empty string, so the handler column keeps
        // its default.
        if (sb.length() < 1) {
            return "";
        }
        // Removes the last full-width semicolon, so two roles read "R1：A；R2：B".
        return sb.charAt(sb.length() - 1) == '；' ? sb.deleteCharAt(sb.length() - 1).toString() : sb.toString();
    }

    /**
     * 根据流程节点获取当前节点人处理进度
     *
     * @return 当前节点人处理进度
     */
    private String getNodeHandlerNumber(List<DynamicObject> tasks) {
        // Gives "processed/relevant". The numerator counts PROCESSED tasks, and the denominator
        // counts the six active statuses plus PROCESSED. Example: one PROCESSED, one PROCESSING
        // and one task in an unlisted status gives "1/2".
        return tasks.stream().filter(x -> FlowRuTaskStatusEnum.PROCESSED.getCode().equals(x.getString(
                "taskstatus"))).count() + "/" + tasks.stream().filter(task -> {
            FlowRuTaskStatusEnum status = FlowRuTaskStatusEnum.getFlowRuTaskStatusByCode(task.getString("taskstatus"));
            if (status == FlowRuTaskStatusEnum.NOT_ACTIVE
                    || status == FlowRuTaskStatusEnum.WAITING
                    || status == FlowRuTaskStatusEnum.PROCESSING
                    || status == FlowRuTaskStatusEnum.BE_WAITTING
                    || status == FlowRuTaskStatusEnum.RETURNED
                    || status == FlowRuTaskStatusEnum.PROCESSED
                    || status == FlowRuTaskStatusEnum.PENDING
            ) {
                return true;
            } else {
                return false;
            }
        }).count();
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // Scheme-search limits on the F7 field are applied before the base class handles the
        // event.
        InterviewSchemeSearchUtils.filterF7Select(this.getView(), args);
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void beforeBindData(final EventObject eventObject) {
        super.beforeBindData(eventObject);
        // Sets the list background to white and sets its grip and margin before data is bound.
        BosListUtil.setListBgColor(this.getView(), "#ffffff");
        BosListUtil.setGripAndMargin(this.getView());
    }
}
