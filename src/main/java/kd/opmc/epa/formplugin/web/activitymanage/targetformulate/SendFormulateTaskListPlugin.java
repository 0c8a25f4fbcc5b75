/*
 * Drives a list of flow tasks that are waiting to be sent to their formulators at the
 * target-formulation node of one assessment activity, and lets the user start selected tasks in
 * bulk. setFilter narrows the rows with the activity, flow and node index passed in the form's
 * show parameters. The filter panel and its F7 pickers are filled from the process definition
 * reached through the flowDefId held in the parent view's page cache. Sending takes two steps:
 * beforeDoOperation cancels the send operation and asks for confirmation, then confirmCallBack
 * checks permission and runs sendTaskToFlow, which rechecks each selected task, starts the valid
 * ones, reports failures and refreshes the list. The "nodeIds" page cache entry is shared by the
 * F7 filter hooks and the refresh operation, which clears it.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowRuTaskEntityService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Builds on FormulateBaseList, whose isCloseParentView, beforeDoOperation and confirmCallBack are
 * called before this class does its own handling.
 */
public class SendFormulateTaskListPlugin extends FormulateBaseList {

    // 考核流程
    private static final String DEFPROC = "epa_actevalobj.formulateflow";
    // 考核节点状态
    private static final String NODESTATUS = "epa_actevalobj.nodestatus";
    // 流程节点
    private static final String ASSESSNODE = "epa_actevalobj.assessnode";
    // 流程节点索引
    private static final String QUERY_NODEINDEX = "epa_actevalobj.nodeindex";
    // 考核组
    private static final String QUERY_ASSGROUP_NAME = "epa_actevalobj.assgroup.name";
    //选中行弹窗回调
    private static final String SEND_TASK_CONFIRM_BACK = "sendTaskConfirmBack";

    /**
     * Operation key of the send button; beforeDoOperation routes it to handleSendHandlerTask.
     */
    private static final String NOTHING_SENDTASK = "donothing_sendtask";

    /**
     * Operation key that closes this list and its parent; it is the only operation still handled
     * once isCloseParentView reports true.
     */
    private static final String NOTHING_CLOSE = "donothing_close";

    // 等待时间
    private static final String WAIT_TIME = "waittime";

    // 开始时间最后时间
    private static final String UPDATE_STATUS_TIME = "updatestatustime";

    /**
     * Milliseconds in one day (24 × 60 × 60 × 1000 = 86,400,000), used to turn a waiting time into
     * whole days.
     */
    private static final long dayLong = 24 * 60 * 60 * 1000;

    /**
     * The service singletons are fetched once, when the class loads, and every instance of this
     * plugin shares them.
     */
    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE =
            FlowHandlerDomainService.getInstance();
    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE =
            ActivityEvaluationObjectDomainService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
            AssessActivityApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
            ActEvalObjManageApplicationService.getInstance();
    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    /**
     * Protected, so subclasses can reach the same task entity service that queryEvalIdsByTaskIds
     * uses.
     */
    protected static final FlowRuTaskEntityService FLOW_RU_TASK_ENTITY_SERVICE = FlowRuTaskEntityService.getInstance();


    @Override
    public void setFilter(SetFilterEvent e) {
        // The show parameters must carry activity as a Long, flowDefId as any value whose text
        // parses as a long, and nodeindex as an Integer, because the casts and Long.parseLong
        // below rely on them.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        int nodeIndex = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        // A task is listed only when it is still waiting and its evaluation object is in the
        // target-formulating status, on the target-formulating assessment node and at the given
        // node index.
        QFilter filter = new QFilter("activity", QCP.equals, activityId)
                .and(DEFPROC, QCP.equals, Long.parseLong(flowId.toString()))
                .and(NODESTATUS, QCP.equals, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                .and(ASSESSNODE, QCP.equals, Long.valueOf(ProcessManageApEnum.TARGET_FORMULATING.getLabId()))
                .and(QUERY_NODEINDEX, QCP.equals, nodeIndex)
                .and("taskstatus", QCP.equals, FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        // 增加对考核对象状态的过滤
        e.getQFilters().add(filter);
        // All three keys sort descending: first by formulator number, then by person number, and
        // within those the most recently changed task comes first.
        String order = "handler.number desc,epa_actevalobj.perffile.person.number desc," + UPDATE_STATUS_TIME + " desc";
        e.setOrderBy(order);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        // 判断是否触发关闭任务父页面
        if (super.isCloseParentView() && !HRStringUtils.equals(NOTHING_CLOSE, operateKey)) {
            // Any other operation is skipped here without being cancelled.
            return;
        }
        switch (operateKey) {
            case NOTHING_CLOSE: {
                this.getView().close();
                // Closing the parent from a child view needs sendFormAction, which pushes the
                // actions queued on the parent view to the client.
                this.getView().getParentView().close();
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            }
            case "refresh": {
                // The flow id is read again from the parent's page cache so that the next
                // setFilter run uses the flow now chosen in the parent. The cached node ids are
                // dropped so that the role picker works them out again.
                String flowId = this.getView().getParentView().getPageCache().get("flowDefId");
                this.getView().getFormShowParameter().setCustomParam("flowDefId", flowId);
                this.getView().getPageCache().remove("nodeIds");
                break;
            }
            case NOTHING_SENDTASK: {
                this.handleSendHandlerTask(args);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Asks for confirmation before sending and cancels the operation, so the real send runs later
     * in confirmCallBack under SEND_TASK_CONFIRM_BACK. With no rows selected, nothing is shown and
     * the operation goes on.
     */
    private void handleSendHandlerTask(BeforeDoOperationEventArgs args) {
        // 校验选中单据
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        int size = selectedRows.size();
        if (size > 0) {
            // The selected count is placed into the prompt; for example, 3 selected rows give a
            // message that begins with 您已选择3人.
            String msg = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(
                    ResManager.loadKDString("您已选择{0}人，点击“发送制定任务”会将处理状态为“等待中”的任务激活发送给制定人，确认是否继续操作？", "SendFormulateTaskListPlugin_0", "opmc-epa-formplugin",
                            new Object[]{size}));
            this.getView().showConfirm(msg,
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(SEND_TASK_CONFIRM_BACK, this));
            // 因为有回调操作，所以在这里阻断当前操作
            args.setCancel(true);
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // Only the dynamic text column keyed waittime is reformatted; every other column keeps its
        // packaged value.
        if (source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            // 等到时间要格式化
            if (WAIT_TIME.equals(columnDesc.getKey())) {
                this.setWaitTimeFormatValue(evt);
            }
        }
    }

    /**
     * Shows how long a task has waited as whole days followed by d. The gap in milliseconds
     * between now and updatestatustime is divided by dayLong and truncated, so a gap of 3 days 20
     * hours (331,200,000 ms) shows as 3d. The row must carry updatestatustime, since getTime is
     * called on it.
     */
    private void setWaitTimeFormatValue(PackageDataEvent dataEvent) {
        DynamicObject taskDy = dataEvent.getRowData();
        Date updateStatusTime = taskDy.getDate(UPDATE_STATUS_TIME);
        Date today = new Date();
        long diffTime = today.getTime() - updateStatusTime.getTime();
        long days = diffTime / dayLong;
        dataEvent.setFormatValue(MessageFormat.format("{0}{1}", String.valueOf(days), "d"));
    }

    /**
     * Runs only from confirmCallBack, after the user pressed Yes and passed the permission check.
     */
    private void sendTaskToFlow() {
        // 发起任务到流程
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Task ids are the primary keys of the selected list rows, which are the flow task records
        // that setFilter lists.
        List<Long> taskIdList = selectedRows.stream().map(x -> (Long) x.getPrimaryKeyValue()).collect(Collectors.toList());
        // 有效的待启动的流程任务
        List<Long> taskIds = Lists.newArrayListWithCapacity(10);

        // taskMap maps each task id to its task row. evalMap is built from the evaluation object
        // ids those tasks point to, so an empty taskMap makes evalMap null and leads to the error
        // below.
        Map<Long, DynamicObject> taskMap = this.queryEvalIdsByTaskIds(taskIdList);
        Map<Long, DynamicObject> evalMap = this.queryEvalByTaskIds(taskMap);

        if (MapUtils.isEmpty(taskMap) || MapUtils.isEmpty(evalMap)) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("发送失败", "SendFormulateTaskListPlugin_1", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        // 失败信息
        List<String> failMessage = new ArrayList<>(16);
        // success starts at the number of selected rows and drops by one for each failure, so
        // totalSize minus success gives the failure count.
        int totalSize = taskIdList.size();
        int success = totalSize;
        for (Long id : taskIdList) {
            DynamicObject taskInfo = taskMap.get(id);
            // Rows whose task or evaluation object can no longer be found are skipped without a
            // message and without lowering success.
            if (ObjectUtils.isEmpty(taskInfo)) {
                continue;
            }
            DynamicObject evalObj = evalMap.get(taskInfo.get("flowruproc.actevalobj"));
            if (ObjectUtils.isEmpty(evalObj)) {
                continue;
            }
            // 判断被选状态数据可发送
            if (HRStringUtils.equals(evalObj.getString("nodestatus"), AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())
                    && HRStringUtils.equals(evalObj.getString("assessnode.id"), ProcessManageApEnum.TARGET_FORMULATING.getLabId())
                    && evalObj.getLong("nodeindex") == AssessNodeStatusEnum.TARGET_FORMULATING.getNodeId()) {
                String taskstatus = taskInfo.getString("taskstatus");
                // 检查其状态是否为等待中
                if (!StringUtils.equals(taskstatus, FlowRuTaskStatusEnum.BE_WAITTING.getCode())) {
                    this.setFailMessage(failMessage, evalObj, taskInfo.getDynamicObject("handler"), ResManager.loadKDString("制定任务已不在“等待中”。 ", "SendFormulateTaskListPlugin_3", "opmc-epa-formplugin", new Object[0]));
                    success--;
                    continue;
                }
                // Only tasks that pass both checks go to the flow service.
                taskIds.add(id);
                // 不能发送
            } else {
                String msg = ResManager.loadKDString("{0} {1}：制定对象当前活动状态已不在“制定中”，不可发送制定任务。",
                        "SendFormulateTaskListPlugin_2", "opmc-epa-formplugin", new Object[]{evalObj.getString("person.name"), evalObj.getString("person.number")});
                failMessage.add(msg);
                success--;
                continue;
            }
        }
        // 调用流程接口
        Map<Long, Boolean> resultMap = FLOW_HANDLER_DOMAIN_SERVICE.startProcessAfterWaiting(taskIds);
        if (!MapUtils.isEmpty(resultMap)) {
            for (Map.Entry<Long, Boolean> entry : resultMap.entrySet()) {
                if (Objects.isNull(entry.getValue()) || entry.getValue()) {
                    continue;
                }
                DynamicObject taskInfo = taskMap.get(entry.getKey());
                if (!Objects.isNull(taskInfo)) {
                    // setFailMessage adds nothing when the evaluation object is missing, but
                    // success still drops below.
                    this.setFailMessage(failMessage, evalMap.get(taskInfo.get("flowruproc.actevalobj")), taskInfo.getDynamicObject("handler"), ResManager.loadKDString("制定任务发送失败。 ", "SendFormulateTaskListPlugin_4", "opmc-epa-formplugin", new Object[0]));
                }
                success--;
            }
        }
        // For example, 5 selected rows with one object no longer formulating and one task the flow
        // service rejects give success 3 and the title 共5条数据，成功3条，失败2条, followed by both failure
        // messages one per line.
        if (totalSize == success) {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("发送制定任务成功", "SendFormulateTaskListPlugin_5", "opmc-epa-formplugin", new Object[0]));
        } else {
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条",
                            "SendFormulateTaskListPlugin_6", "opmc-epa-business", new Object[]{}), totalSize, success,
                    totalSize - success);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            this.getView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2), MessageTypes.Default);
        }
        // Reached after every pass through the loop, even when nothing was sent, so the list
        // reloads and the refresh case in beforeDoOperation picks up the parent's current flow.
        this.getView().invokeOperation("refresh");
    }

    /**
     * 设置失败层明细
     *
     * @param failMessage 失败总信息
     * @param actevalobj  考核对象
     * @param handler     当前制定人
     * @param detail      失败原因
     */
    private void setFailMessage(List<String> failMessage, DynamicObject actevalobj, DynamicObject handler, String detail) {
        if (Objects.isNull(actevalobj)) {
            return;
        }
        String name = Objects.isNull(handler) || HRStringUtils.isEmpty(handler.getString("name")) ? "" : handler.getString("name");
        String number = Objects.isNull(handler) || HRStringUtils.isEmpty(handler.getString("number")) ? "" : handler.getString("number");
        failMessage.add(String.format("%s - %s %s :%s - {%s %s} %s",
                ResManager.loadKDString("制定对象", "SendFormulateTaskListPlugin_7", "opmc-epa-formplugin", new Object[0]),
                actevalobj.get("person.name"),
                actevalobj.get("person.number"),
                CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定人", "SendFormulateTaskListPlugin_8", "opmc-epa-formplugin", new Object[0])),
                name,
                number,
                detail));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only the Yes result goes on.
        if (!MessageBoxResult.Yes.equals(result)) {
            return;
        }
        // The permission check comes before either callback is handled, so a user without the
        // right gets only the error notice, and nothing is sent or closed.
        if (!this.checkActivityPermission()) {
            return;
        }
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // 批量发送
        if (StringUtils.equals(SEND_TASK_CONFIRM_BACK, callBackId)) {
            this.sendTaskToFlow();
        }
        if (HRStringUtils.equals(callBackId, "closeView")) {
            // Unlike NOTHING_CLOSE, this path closes only the parent view and then pushes that
            // close to the client.
            this.getView().getParentView().close();
            this.getView().sendFormAction(this.getView().getParentView());
        }

    }

    /**
     * Returns null, not an empty map, when there are no tasks. Otherwise it loads the evaluation
     * objects that the tasks' flowruproc.actevalobj values point to, and sendTaskToFlow looks them
     * up by that same value. The id list can repeat when several tasks share one object.
     */
    private Map<Long, DynamicObject> queryEvalByTaskIds(Map<Long, DynamicObject> taskMap) {
        if (MapUtils.isEmpty(taskMap)) {
            return null;
        }
        List<Long> evalIds = taskMap.values().stream().map(x -> x.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        return EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjectsByIds(evalIds);
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // 过滤面板考核组
        List<ComboItem> groupCombos = this.buildGroupComboItems();
        // 流程节点
        DynamicObject flowProc = getFlowProcDy();
        List<ComboItem> nodeCombos = this.buildNodeComboItems(flowProc);
        // 通过角色定位当前任务;
        List<ComboItem> roleCombos = this.buildRoleComboItems(flowProc);
        List<CommonFilterColumn> commonFilterCols =
                args.getCommonFilterColumns().stream()
                        .map(commonFilterCol -> (CommonFilterColumn) commonFilterCol)
                        .collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, QUERY_ASSGROUP_NAME)) {
                commonFilterColumn.setComboItems(groupCombos);
            }
            if (HRStringUtils.equals(fieldName, "flowrurole.flowdefrole.rolename")) {
                commonFilterColumn.setComboItems(roleCombos);
            }
            if (HRStringUtils.equals(fieldName, "flowrunode.flownodedef.nodename")) {
                commonFilterColumn.setComboItems(nodeCombos);
            }
        }
    }

    /**
     * 构造考核组下拉选项
     *
     * @return 考核组下拉选项相关
     */
    private List<ComboItem> buildGroupComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        // 所有考核组
        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
        // Each group entry of the activity becomes one option, with the group's primary key as
        // both id and value and its name as caption. Entries without a group are skipped. The
        // activity must exist, because its entries are read directly.
        DynamicObject[] assessGroup = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);
        for (DynamicObject group : assessGroup) {
            if (group == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(group.getPkValue()));
            item.setCaption(new LocaleString(group.getString("name")));
            item.setValue(String.valueOf(group.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    /**
     * 获取制定对象关联评估流程的节点
     *
     * @return 评估流程的节点下拉框
     */
    private List<ComboItem> buildNodeComboItems(DynamicObject flowProc) {
        List<ComboItem> combos = new ArrayList<>(10);

        if (Objects.isNull(flowProc)) {
            return combos;
        }
        DynamicObjectCollection nodeDy = flowProc.getDynamicObjectCollection("nodeentry");
        for (DynamicObject node : nodeDy) {
            if (node == null) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(node.getPkValue()));
            item.setCaption(new LocaleString(node.getString("nodename")));
            item.setValue(String.valueOf(node.getPkValue()));
            combos.add(item);
        }
        return combos;
    }

    /**
     * 构造角色下拉框
     *
     * @return 角色下拉框
     */
    private List<ComboItem> buildRoleComboItems(DynamicObject flowProc) {
        List<ComboItem> combos = new ArrayList<>(10);

        if (Objects.isNull(flowProc)) {
            return combos;
        }
        // 查询所有的节点
        List<Long> nodeIds = flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        DynamicObject[] roleDy = FLOW_RUSUP_DOMAIN_SERVICE.queryRoleDefByNodeDef(nodeIds);
        if (Objects.isNull(roleDy)) {
            return combos;
        }
        for (DynamicObject role : roleDy) {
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

    /**
     * Reaches the process definition in two queries: the flow named by the parent's flowDefId,
     * then the flowdefproc id on the first row of that flow's entryentity. The parent cache must
     * hold a numeric flowDefId, and the flow must have at least one entry row, because parseLong
     * and get(0) need them. A flow or process that is not found gives null.
     */
    private DynamicObject getFlowProcDy() {
        // 获取父页面传递过来的流程Id
        String flowId = this.getView().getParentView().getPageCache().get("flowDefId");
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(
                Sets.newHashSet(Long.parseLong(flowId)));
        if (Objects.isNull(flows) || flows.length <= 0) {
            return null;
        }
        // 获取流程节点id
        Long flowProcId = flows[0].getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
        // 查询流程节点
        DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(
                flowProcId);
        if (Objects.isNull(flowProc)) {
            return null;
        }
        return flowProc;
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Node fields always query again through getNodeIdLists, which also refreshes the cache.
        // When no node ids are found, no restriction is added.
        if ("flowrunode.flownodedef.id".equals(fieldName) || "flowrunode.flownodedef.nodename".equals(fieldName)) {
            List<Long> nodeIds = this.getNodeIdLists();
            if (CollectionUtils.isEmpty(nodeIds)) {
                return;
            }
            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("id", "in", nodeIds));
        }
        if ("flowrurole.flowdefrole.id".equals(fieldName) || "flowrurole.flowdefrole.rolename".equals(fieldName)) {
            List<Long> nodeIds;
            // Role fields use the ids cached by an earlier node lookup. They query only when the
            // cache is empty, for example after refresh removed it.
            String nodeIDsStr = this.getView().getPageCache().get("nodeIds");
            if (HRStringUtils.isEmpty(nodeIDsStr)) {
                nodeIds = this.getNodeIdLists();
            } else {
                nodeIds = (List<Long>) SerializationUtils.fromJsonString(nodeIDsStr, List.class);
            }
            if (CollectionUtils.isEmpty(nodeIds)) {
                return;
            }
            List<QFilter> qFilters = args.getQfilters();
            // Roles are limited by their defnode field, which points at the node, not by their own
            // id.
            qFilters.add(new QFilter("defnode", "in", nodeIds));
        }
    }

    // 获取流程定义中的节点ID列表
    private List<Long> getNodeIdLists() {
        DynamicObject flowProc = getFlowProcDy();
        if (flowProc == null) {
            return null;
        }
        List<Long> nodeIds = flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        this.getView().getPageCache().put("nodeIds", SerializationUtils.toJsonString(nodeIds));
        return nodeIds;
    }

    //根据任务id查询流-制定任务对应的考核对象id
    public Map<Long, DynamicObject> queryEvalIdsByTaskIds(List<Long> taskIds) {
        if (CollectionUtils.isEmpty(taskIds)) {
            return new HashMap<>(0);
        }
        String properties = "id, taskstatus, updatestatustime, flowruproc,handler.name,handler.number";
        QFilter qFilter = new QFilter("id", "in", taskIds);
        DynamicObject[] tasks = FLOW_RU_TASK_ENTITY_SERVICE.query(properties, qFilter.toArray());
        return Arrays.stream(tasks).collect(Collectors.toMap(task -> task.getLong("id"), task -> task));
    }

    /**
     * 检查考核活动执行过程管理权限
     *
     * @return 是否可继续操作
     */
    private boolean checkActivityPermission() {
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity",
                "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(ResManager.loadKDString("无考核活动的执行过程管理权限", "SendFormulateTaskListPlugin_9", "opmc-epa-formplugin", new Object[0]));
        }
        return isPass;
    }

}
