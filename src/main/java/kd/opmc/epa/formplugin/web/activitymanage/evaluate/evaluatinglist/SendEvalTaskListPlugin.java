/*
 * Lists the evaluation tasks that are still waiting for one activity, flow definition and node
 * index, and lets the user send selected waiting tasks into their flow or close the dialog
 * together with its parent. The send path runs from beforeDoOperation (permission check, confirm
 * box) to confirmCallBack (second permission check) to sendTaskToFlow, which reloads the selected
 * tasks and their evaluation objects, starts only the waiting ones and reports a per-row result
 * before invoking refresh. Filter dropdowns for group, node and role are filled from the activity
 * and the flow process found through the parent page cache key "flowDefId". The page cache key
 * "nodeIds" is written by getNodeIdLists, read when picking a role and removed on refresh.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.DynamicTextColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.query.QueryListPlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.domain.workflow.service.FlowHandlerDomainService;
import kd.opmc.pbs.business.domain.workflow.service.FlowRunSupDomainService;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class SendEvalTaskListPlugin extends QueryListPlugin {

    /**
     * Field paths with the "epa_actevalobj." prefix read columns of the joined evaluation object
     * rather than of the task row itself.
     */
    private static final String DEFPROC = "epa_actevalobj.evalflow"; // 流程标识

    private static final String NODESTATUS = "epa_actevalobj.nodestatus"; // 节点状态

    private static final String ASSESSNODE = "epa_actevalobj.assessnode"; // 当前节点

    private static final String QUERY_NODEINDEX = "epa_actevalobj.nodeindex"; //当前节点索引

    private static final String QUERY_ASSGROUP_NAME = "epa_actevalobj.assgroup.name"; // 考核组织

    /**
     * Task status is a field of the listed task row, so it carries no join prefix.
     */
    private static final String TASKSTATUS = "taskstatus";

    /**
     * Callback id shared by the confirm box shown in beforeDoOperation and the check in
     * confirmCallBack; both must use the same value.
     */
    private static final String SEND_TASK_CONFIRM_BACK = "sendTaskConfirmBack";
    /**
     * 发送到流程
     */
    private static final String NOTHING_SENDTASK = "donothing_sendtask";
    /**
     * 关闭
     */
    private static final String NOTHING_CLOSE = "donothing_close";

    private static final String WAIT_TIME = "waittime";

    private static final String UPDATE_STATUS_TIME = "updatestatustime";

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long dayLong = 24 * 60 * 60 * 1000L;

    /**
     * Service singletons are held in static fields and shared by every instance of this plugin.
     */
    private static final FlowHandlerDomainService FLOW_HANDLER_DOMAIN_SERVICE = FlowHandlerDomainService.getInstance();

    private static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final FlowRunSupDomainService FLOW_RUSUP_DOMAIN_SERVICE = FlowRunSupDomainService.getInstance();

    @Override
    public void setFilter(SetFilterEvent e) {
        // 从页面获取当前活动id
        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // The flow id is parsed from its string form, so any parameter type whose toString is a
        // number works.
        Object flowId = this.getView().getFormShowParameter().getCustomParam("flowDefId");
        // The cast unboxes the parameter, so the form must always be opened with "nodeindex" set.
        int nodeIndex = (int) this.getView().getFormShowParameter().getCustomParam("nodeindex");
        // Rows must match all six conditions: this activity, this flow, node status evaluating,
        // current node the evaluating node, this node index and task status waiting.
        QFilter filter = new QFilter("activity", "=", activityId)
                .and(DEFPROC, "=", Long.valueOf(Long.parseLong(flowId.toString())))
                .and(NODESTATUS, "=", AssessNodeStatusEnum.EVALUATING.getStatus())
                .and(ASSESSNODE, "=", Long.valueOf(ProcessManageApEnum.EVALUATING.getLabId()))
                .and(QUERY_NODEINDEX,"=",nodeIndex)
                .and(TASKSTATUS,"=",FlowRuTaskStatusEnum.BE_WAITTING.getCode());
        e.getQFilters().add(filter);

        // Most recently modified evaluation objects come first.
        e.setOrderBy("epa_actevalobj.modifytime desc");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Permission is checked before the confirm box; on failure the operation is cancelled and
        // no prompt is shown.
        if (StringUtils.equals(operateKey, NOTHING_SENDTASK)) {
            boolean actPerm = EvalObjUtils.checkActivityPermission(getView());
            if (!actPerm) {
                args.setCancel(true);
                return;
            }
            //跳转到二次确认弹出提示框
            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(SEND_TASK_CONFIRM_BACK, this);
            //等待中的任务提示信息
            getView().showConfirm(ResManager.loadKDString("将发送评估任务及消息给评估人，确定继续吗？", "SendEvalTaskListPlugin_0", "opmc-epa-business"),
                    MessageBoxOptions.OKCancel, confirmListener);
            // The sending itself happens only in confirmCallBack, after the user answers the
            // prompt.
            return;
        } else if (StringUtils.equals(operateKey, NOTHING_CLOSE)) {
            // Closes this view and its parent, then pushes the parent's queued actions so its
            // close reaches the client.
            this.getView().close();
            this.getView().getParentView().close();
            this.getView().sendFormAction(getView().getParentView());
            return;
        } else if (StringUtils.equals(operateKey, "refresh")) {
            // Copies the current flow id from the parent's page cache into this view's parameters
            // so the next setFilter uses it, and drops the cached node ids so role selection
            // recomputes them for that flow.
            String flowId = this.getView().getParentView().getPageCache().get("flowDefId");
            this.getView().getFormShowParameter().setCustomParam("flowDefId", flowId);
            this.getView().getPageCache().remove("nodeIds");
            return;
        }
    }

    @Override
    public void packageData(PackageDataEvent evt) {
        Object source = evt.getSource();
        // Only dynamic text columns are formatted here, and of those only the wait time column.
        if(source instanceof DynamicTextColumnDesc) {
            DynamicTextColumnDesc columnDesc = (DynamicTextColumnDesc) source;
            switch (columnDesc.getKey()){
                case WAIT_TIME:
                    // 待办事项对应的等待时间
                    setWaitTimeFormatValue(evt);
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * 待办事项对应的等待时间
     *
     * @param dataEvent
     */
    private void setWaitTimeFormatValue(PackageDataEvent dataEvent) {
        DynamicObject taskDy = dataEvent.getRowData();
        // 获取任务的更新时间
        Date updateStatusTime = taskDy.getDate(UPDATE_STATUS_TIME);
        Date today = new Date();
        long diffTime = today.getTime() - updateStatusTime.getTime();
        // Integer division drops partial days; a gap of 200,000,000 ms gives 200,000,000 /
        // 86,400,000 = 2, shown as "2d".
        long days =  diffTime/dayLong;
        dataEvent.setFormatValue(MessageFormat.format("{0}{1}",String.valueOf(days),"d"));
    }

    /**
     * 将任务信息发送给流程
     */
    private void sendTaskToFlow(){
        ListSelectedRowCollection selectedRows = getSelectedRows();
        // Primary keys of the selected rows are cast to Long; these ids drive the loop and the
        // counts.
        List<Long> taskIdList = selectedRows.stream().map(selectedRow -> (Long)selectedRow.getPrimaryKeyValue()).collect(Collectors.toList());
        // Collects only the ids whose task is still waiting; these are the only ones sent to the
        // flow.
        List<Long> taskIds = Lists.newArrayListWithCapacity(10);
        // Tasks are queried again rather than trusted from the list, so a status changed since the
        // list loaded is caught below.
        Map<Long, DynamicObject> taskMap = queryTaskMapByTaskIds();
        Map<Long, DynamicObject> evalMap = queryEvalByTaskIds(taskMap);
        // If no task or no evaluation object is found, nothing is sent and a single error notice
        // replaces the per-row report.
        if (MapUtils.isEmpty(taskMap) || MapUtils.isEmpty(evalMap)) {
            getView().showErrorNotification(ResManager.loadKDString("发送失败", "SendEvalTaskListPlugin_1", "opmc-epa-formplugin"));
            return;
        }
        // 失败的提示消息
        List<String> failMessage = new ArrayList<>(16);
        int totalSize = taskIdList.size();
        // Every selected row counts as a success until one of the failure branches below
        // decrements it.
        int success = totalSize;
        DynamicObject taskInfo;
        DynamicObject actevalobj;
        String name, number, taskstatus;
        for (Long id : taskIdList) {
            taskInfo = taskMap.get(id);
            taskstatus = Objects.isNull(taskInfo) ? null : taskInfo.getString(TASKSTATUS);
            // A task still waiting is queued for sending and skips the failure decrement at the
            // end of the loop.
            if (StringUtils.equals(taskstatus,FlowRuTaskStatusEnum.BE_WAITTING.getCode())) {
                taskIds.add(id);
                continue;
            } else if (!Objects.isNull(taskInfo)) {
                DynamicObject handler = taskInfo.getDynamicObject("handler");
                actevalobj = evalMap.get(taskInfo.get("flowruproc.actevalobj"));
                if (HRObjectUtils.isEmpty(actevalobj)) {
                    // Without an evaluation object the row counts as failed with no message;
                    // continue skips the later decrement so it is not counted twice.
                    success--;
                    continue;
                }
                // Handler name and number fall back to an empty string when the handler is missing
                // or the value is blank.
                name = (Objects.isNull(handler) ||  HRStringUtils.isEmpty(handler.getString("name")) ? "" : handler.getString("name"));
                number = (Objects.isNull(handler) ||  HRStringUtils.isEmpty(handler.getString("number")) ? "" : handler.getString("number"));
                failMessage.add(ResManager.loadKDString("评估对象 - %1$s ( %2$s ) :评估人 - %3$s ( %4$s ) 的评估任务已不在“等待中”。", "SendEvalTaskListPlugin_2", "opmc-epa-formplugin", new Object[] {actevalobj.get("person.name"),actevalobj.get("person.number"),
                        name, number}));
            }
            // Reached for a task that was not found or is no longer waiting, so each such row is
            // one failure.
            success--;
        }

        //发送到流程中
        Map<Long, Boolean> resultMap = FLOW_HANDLER_DOMAIN_SERVICE.startProcessAfterWaiting(taskIds);
        if (!MapUtils.isEmpty(resultMap)) {
            for (Map.Entry<Long, Boolean> entry : resultMap.entrySet()) {
                if (Objects.isNull(entry.getValue()) || entry.getValue()) {
                    continue;
                }
                // 获取详细的信息: 获取评估对象人员的姓名和评估任务的处理人的姓名
                taskInfo = taskMap.get(entry.getKey());
                if (!Objects.isNull(taskInfo)) {
                    DynamicObject handler = taskInfo.getDynamicObject("handler");
                    actevalobj = evalMap.get(taskInfo.get("flowruproc.actevalobj"));
                    if (!HRObjectUtils.isEmpty(actevalobj)){
                        name = (Objects.isNull(handler) ||
                                HRStringUtils.isEmpty(handler.getString("name")) ? "" : handler.getString("name"));
                        number = (Objects.isNull(handler) ||
                                HRStringUtils.isEmpty(handler.getString("number")) ? "" : handler.getString("number"));
                        failMessage.add(ResManager.loadKDString("评估对象 - %1$s ( %2$s ) :评估人 - %3$s ( %4$s ) 的评估任务发送失败。", "SendEvalTaskListPlugin_3", "opmc-epa-formplugin", new Object[]{actevalobj.get("person.name"), actevalobj.get("person.number"),
                                name, number}));
                    }
                }
                // Each false result lowers the success count even when no message could be built
                // for it.
                success--;
            }
        }

        // Example: 5 rows selected, one no longer waiting and one returned false gives the title
        // with total 5, success 3, failure 2, and the messages joined by newlines as the body.
        if (totalSize == success) {
            getView().showSuccessNotification(ResManager.loadKDString("发送成功", "SendEvalTaskListPlugin_4", "opmc-epa-formplugin"));
        } else {
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条", "SendEvalTaskListPlugin_5", "opmc-epa-business"), totalSize, success,totalSize - success);
            Tuple<String, String> message = Tuple.create(title, String.join("\n", failMessage));
            getView().showMessage(String.valueOf(message.item1), String.valueOf(message.item2), MessageTypes.Default);
        }
        // 重新刷新页面
        getView().invokeOperation("refresh");
        return;

    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        // Pins the sequence and handler name and number columns; each key must exist among the
        // list columns or getListColumn yields nothing to fix.
        List<String> fixedColumnList = Arrays.asList("fseq","handler.name","handler.number");
        fixedColumnList.forEach(column -> args.getListColumn(column).setFixed(true));
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // Acts only on this plugin's send confirmation and only when the user chose Yes.
        if (StringUtils.equals(SEND_TASK_CONFIRM_BACK, callBackId) &&
                MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // Permission is checked again at the moment of sending; on failure the callback
            // returns with no message.
            boolean actPerm = EvalObjUtils.checkActivityPermission(getView());
            if (!actPerm) {
                return;
            }
            // 发送到流程
            sendTaskToFlow();
        }
    }

    /**
     * 查询评估对象
     * @return
     */
    private Map<Long, DynamicObject> queryEvalByTaskIds(){
        // Parses each selected key through its string form, queries the tasks, then loads the
        // evaluation objects their "flowruproc.actevalobj" values point to; returns null when no
        // task is found.
        List<Long> taskIdMap = Arrays.stream(getSelectedRows().getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        // 查询任务对应的评估对象
        Map<Long, DynamicObject> taskMap = FLOW_HANDLER_DOMAIN_SERVICE.queryEvalIdsByTaskIds(taskIdMap);
        if (MapUtils.isEmpty(taskMap)) {
            return null;
        }
        List<Long> evalIds = taskMap.values().stream().map(taskObj -> taskObj.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // 查询任务对应的评估对象
        return  EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjectsByIds(evalIds);
    }

    /**
     * 查询评估对象
     * @param taskMap
     * @return
     */
    private Map<Long, DynamicObject> queryEvalByTaskIds(Map<Long, DynamicObject> taskMap){
        // Reuses a task map already loaded so the tasks are not queried twice; returns null for an
        // empty map, which MapUtils.isEmpty treats as empty in sendTaskToFlow.
        if (MapUtils.isEmpty(taskMap)) {
            return null;
        }
        List<Long> evalIds = taskMap.values().stream().map(taskObj -> taskObj.getLong("flowruproc.actevalobj")).collect(Collectors.toList());
        // 查询任务对应的评估对象
        return  EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjectsByIds(evalIds);
    }

    /**
     * 根据任务ids查询任务列表
     * @return
     */
    private Map<Long, DynamicObject> queryTaskMapByTaskIds(){
        // The returned map is looked up by task id in sendTaskToFlow.
        List<Long> taskIdMap = Arrays.stream(getSelectedRows().getPrimaryKeyValues()).map(row -> Long.parseLong(row.toString())).collect(Collectors.toList());
        // 查询任务对应的评估对象
        return  FLOW_HANDLER_DOMAIN_SERVICE.queryEvalIdsByTaskIds(taskIdMap);
    }

    /**
     * 设置常用过滤的下拉选项
     * @param args the event args
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // The group options come from the activity, while node and role options share one flow
        // process lookup.
        List<ComboItem> groupCombos = buildGroupComboItems();

        DynamicObject flowProc = getFlowProcDy();

        List<ComboItem> nodeCombos = buildNodeComboItems(flowProc);

        List<ComboItem> roleCombos = buildRoleComboItems(flowProc);

        // Common filter columns are cast so their dropdown items can be replaced by field name.
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream().map(commonFilterCol ->
                (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, QUERY_ASSGROUP_NAME)){
                commonFilterColumn.setComboItems(groupCombos);
            }
            if (HRStringUtils.equals(fieldName, "flowrurole.flowdefrole.rolename")){
                commonFilterColumn.setComboItems(roleCombos);
            }
            if (HRStringUtils.equals(fieldName, "flowrunode.flownodedef.nodename")){
                commonFilterColumn.setComboItems(nodeCombos);
            }
        }
    }


    /**
     * 构建考核组织下拉值
     **/
    private List<ComboItem> buildGroupComboItems(){
        List<ComboItem> combos = new ArrayList<>(10);

        Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity");
        // The activity id must refer to an existing activity, since its entry collection is read
        // without a null check.
        DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);

        DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");

        DynamicObject[] assessGroup = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup")).toArray(DynamicObject[]::new);

        // 构造combos
        for (DynamicObject group : assessGroup) {
            // Empty group references are skipped; id and value are both the group's primary key as
            // a string.
            if (group != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * 构建评估阶段下拉值
     **/
    private List<ComboItem> buildNodeComboItems(DynamicObject flowProc) {
        List<ComboItem> combos = new ArrayList<>(10);

        // Without a flow process the node filter gets an empty option list.
        if (Objects.isNull(flowProc)) {
            return combos;
        }

        DynamicObjectCollection nodeDy = flowProc.getDynamicObjectCollection("nodeentry");

        // 构造combos
        for (DynamicObject node : nodeDy) {
            if (node != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(node.getPkValue()));
                item.setCaption(new LocaleString(node.getString("nodename")));
                item.setValue(String.valueOf(node.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * 构建评估角色下拉值
     **/
    private List<ComboItem> buildRoleComboItems(DynamicObject flowProc) {
        List<ComboItem> combos = new ArrayList<>(10);

        if (Objects.isNull(flowProc)) {
            return combos;
        }

        // Role options are limited to roles defined on the nodes of this flow process.
        List<Long> nodeIds = flowProc.getDynamicObjectCollection("nodeentry").stream()
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());

        DynamicObject[] roleDy = FLOW_RUSUP_DOMAIN_SERVICE.queryRoleDefByNodeDef(nodeIds);
        // A null role query result gives an empty option list.
        if (Objects.isNull(roleDy)) {
            return combos;
        }

        // 构造combos
        for (DynamicObject role : roleDy) {
            if (role != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(role.getPkValue()));
                item.setCaption(new LocaleString(role.getString("rolename")));
                item.setValue(String.valueOf(role.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * 获取流程信息
     **/
    private DynamicObject getFlowProcDy() {
        // Reads the flow id from the parent's page cache; the value must be present and numeric
        // for parseLong.
        String flowId = this.getView().getParentView().getPageCache().get("flowDefId");
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(Sets.newHashSet(Long.parseLong(flowId)));
        if (!Objects.isNull(flows) && flows.length > 0) {
            // Only the first flow found and its first entry row are used; that entry collection
            // must have at least one row.
            Long flowProcId = flows[0].getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
            if (Objects.isNull(flowProc)) {
                return null;
            }
            return flowProc;
        }
        return null;
    }

    /**
     * 下拉弹窗的时候触发事件
     **/
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Node selection is restricted to the nodes of the current flow process; if none are found
        // the default choices stay unfiltered.
        if ("flowrunode.flownodedef.id".equals(fieldName) || "flowrunode.flownodedef.nodename".equals(fieldName)) {
            List<Long> nodeIds = getNodeIdLists();
            if (CollectionUtils.isEmpty(nodeIds)) {
                return;
            }

            List<QFilter> qFilters = args.getQfilters();
            qFilters.add(new QFilter("id", "in", nodeIds));
        }
        // Role selection is restricted by defining node; node ids cached in the page cache are
        // reused, otherwise they are computed and cached.
        if ("flowrurole.flowdefrole.id".equals(fieldName) || "flowrurole.flowdefrole.rolename".equals(fieldName)) {
            List<Long> nodeIds;
            String nodeIDsStr = getView().getPageCache().get("nodeIds");
            if (HRStringUtils.isEmpty(nodeIDsStr)) {
                nodeIds = getNodeIdLists();
            } else {
                nodeIds = SerializationUtils.fromJsonString(nodeIDsStr, List.class);
            }

            if (CollectionUtils.isEmpty(nodeIds)) {
                return;
            }
            List<QFilter> qFilters = args.getQfilters();
            // Roles are matched through their "defnode" field, unlike nodes, which are matched by
            // "id".
            qFilters.add(new QFilter("defnode", "in", nodeIds));
        }

    }

    /**
     * Returns null when no flow process is found; otherwise stores the node ids as JSON under
     * "nodeIds" in this view's page cache until the next refresh removes them.
     */
    private List<Long> getNodeIdLists() {
        DynamicObject flowProc = getFlowProcDy();
        if (flowProc == null) {
            return null;
        }

        List<Long> nodeIds = flowProc.getDynamicObjectCollection("nodeentry").stream()
                .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        getView().getPageCache().put("nodeIds", SerializationUtils.toJsonString(nodeIds));
        return nodeIds;
    }
}
