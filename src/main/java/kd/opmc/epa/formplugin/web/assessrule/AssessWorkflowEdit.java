/*
 * Backs an editor for an assessment workflow, keeping two parallel JSON copies of the flow in the
 * page model: a display model of FlowDefProcBo in flowdefprocs and an entity model of
 * FlowDefProcItemBo in flowdefprocitems. beforeBindData loads or builds both copies, afterBindData
 * pushes the display copy to the flowcontrol custom control, and customEvent receives the add,
 * copy, delete and click actions the control sends back. Node edits made in an embedded
 * epa_nodeconfig page come back through the indexflownode field and are merged into both copies.
 * beforeDoOperation saves the flow before publish or check, and afterDoOperation opens the publish
 * dialog whose close callback runs the actual publish. State is shared through the page cache
 * (flowid, assessruleid, operationStatus, the last clicked node, the unsaved-changes marker,
 * nodePageId) and through the parent view's flowentry table and cache.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.DBServiceHelper;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.EnumResponseCode;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.FlowNodeConfigConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.formplugin.web.activitymanage.activity.DynamicPermssionConfigCacheUtils;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.epa.formplugin.web.utils.ChangeNodeNameUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CheckWorkFlowPermissionUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.workflow.constants.FlowCheckConfigConstants;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.model.FlowDefProcBo;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.business.model.SendFlowControlBo;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin for the workflow edit page; the two constants interfaces it implements make their
 * constants usable without qualification.
 */
public class AssessWorkflowEdit extends HRDataBaseEdit implements AssessProcessConstants, FlowNodeConfigConstants {

    private static final Log LOGGER = LogFactory.getLog(AssessWorkflowEdit.class);

    /**
     * Shared singleton services: the workflow service loads, saves and versions pbs_workflow
     * records, the proc service saves flow definitions and rebuilds both node lists from saved
     * proc ids, and the entity service reads a workflow by id.
     */
    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();

    private static final FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE = FlowDefProcApplicationService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();


    /**
     * Operate key of the check action; it also selects the error text shown when saveFlow fails.
     */
    private static final String CHECK_FLOW = "checkflow";
    private static final String WORKFLOW_ENTITY_NUMBER = "pbs_workflow";
    private static final String FLOW_ENTRY = "flowentry";

    /**
     * Publish status value compared against the workflow's publishstatus field; flowPublish stops
     * early when it already matches.
     */
    private static final String PUBLISHED = "20";
    /**
     * Field the node config page writes into; its JSON holds flownode, flowSeq, nodeSeq and
     * pageId, and a change to it is merged into both flow copies by handleFlowDefProcItems.
     */
    private static final String INDEX_FLOW_NODE = "indexflownode";
    /**
     * Key of the right-hand panel that hosts the node config page, reused as a page cache key
     * whose value "visible" or "invisible" records whether that panel is open.
     */
    private static final String FLOW_CONFIG_FLEX_AP = "flowconfigflexap";
    /**
     * Key of the custom control that draws the flow and exchanges SendFlowControlBo payloads with
     * this plugin.
     */
    private static final String FLOW_CONTROL = "flowcontrol";
    /**
     * Model field holding the display copy of the flow as JSON text.
     */
    private static final String BASEDATA_PROC_SIM = "flowdefprocs";
    /**
     * Model field holding the entity copy of the flow as JSON text; saving reads nodes, roles and
     * weights from this copy.
     */
    private static final String BASEDATA_PROC_ITEMS = "flowdefprocitems";
    private static final String PAGE_ID = "pageId";
    /**
     * Page cache key for the unsaved-changes marker: "1" means nothing is pending and the page may
     * close without asking.
     */
    private static final String CLOSED = "workFLowPageExit";

    /**
     * Operate names carried in SendFlowControlBo; customEvent dispatches on them and the sends
     * back to the control reuse them.
     */
    private static final String CLICK = "click";
    private static final String DELETE = "delete";
    private static final String INIT = "init";
    private static final String ADD = "add";
    private static final String EDIT = "edit";
    private static final String COPY = "copy";

    private static final String EXAMINE_NODE_TYPE = "70";
    /**
     * Prefix of the parent page cache key, combined with this page id, that beforeClosed removes
     * when the page closes.
     */
    private static final String WORK_FLOW_PAGE_ID = "workFlowPageId";

    /**
     * Operate key that closes the node config panel without running a real operation.
     */
    private static final String CLOSE_NODECONFIG = "closenodeconfig";

    /**
     * Operate key that reopens the node config panel for the node recorded by the last click.
     */
    private static final String OPEN_NODECONFIG = "opennodeconfig";

    /**
     * Page cache keys written by each click so OPEN_NODECONFIG can replay the last selection, node
     * list and operation type.
     */
    private static final String CACHE_CHECKED = "checked";

    private static final String CACHE_FLOWDEFPROCBOS = "flowDefProcBos";

    private static final String CACHE_TYPE = "type";

    /**
     * Operate key that leaves the activity tab; closedCallBack invokes it after a publish from the
     * activity page.
     */
    private static final String CANCEL_CHANGE = "cancelchange";


    /**
     * Loads an existing flow in edit or view mode, copies one in copy mode, or builds a default
     * one for a new flow, then stores both copies as JSON in the model.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();

        String workflowType = (String) baseShowParameter.getCustomParam("flowType");
        String flowOpType = (String) baseShowParameter.getCustomParam("flowOpType");
        List<FlowDefProcBo> flowDefProcs = new LinkedList<>();
        // The caller must pass assessruleid; it is cached so confirmPublish can forward it to the
        // publish dialog.
        long ruleId = Long.parseLong(baseShowParameter.getCustomParam("assessruleid").toString());
        this.getView().getPageCache().put("assessruleid", String.valueOf(ruleId));
        List<FlowDefProcItemBo> flowDefProcItems = new LinkedList<>();
        Boolean tipRef = (Boolean) baseShowParameter.getCustomParam("tipRef");
        // Any status other than ADDNEW means the page key is a workflow id whose stored procs are
        // loaded.
        if (!OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
            long flowBoId = Long.parseLong(baseShowParameter.getPkId().toString());
            // Caching the id here makes getFlowId return it instead of generating a new one.
            this.getView().getPageCache().put("flowid", String.valueOf(flowBoId));
            DynamicObject lastWorkflow;
            // In view mode the key is treated as a version id; if no record matches, the latest
            // version of that id is used instead.
            if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())) {
                List<Long> vids = Collections.singletonList(flowBoId);
                DynamicObject[] obj = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVid(vids);
                //查看就读历史的最新版本
                lastWorkflow = ObjectUtils.isNotEmpty(obj) ? obj[0] : WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowBoId);
            } else {
                //告警提示及编辑是，如果有变更版本，那么就取变更版本。
                if (Boolean.TRUE.equals(tipRef)) {
                    // Opened from a warning, the key points to a specific version record, so the
                    // cached flowid is replaced with that record's boid to keep later saves on the
                    // business id.
                    lastWorkflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowBoId);
                    getView().getPageCache().put("flowid", String.valueOf(lastWorkflow.getLong("boid")));
                } else {
                    lastWorkflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowBoId);
                }
            }
            this.getModel().setValue("name", lastWorkflow.getString("name"));
            this.getModel().setValue("ismatrix", lastWorkflow.getBoolean("ismatrix"));
            //初始化流程
            initFlowNodes(flowDefProcs, flowDefProcItems, lastWorkflow);
        } else {
            // Copy mode reads the source flow's procs and then strips their ids; the flowId
            // parameter must be a Long because it is cast to long.
            if (HRStringUtils.equals("flowcopy", flowOpType)) {
                long flowBoId = (long) baseShowParameter.getCustomParam("flowId");
                DynamicObject lastWorkflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowBoId);
                //初始化流程
                initFlowNodes(flowDefProcs, flowDefProcItems, lastWorkflow);
                //初始化flowDefProcItems
                initCopyFlowDefProcItem(flowDefProcs, flowDefProcItems);
            } else {
                //初始化流程
                initFlowNode(flowDefProcs, workflowType);
                //初始化flowDefProcItems
                initFlowDefProcItem(flowDefProcs, flowDefProcItems);
            }
        }
        // Without an operateType the cancel button is hidden; with one the baritemap toolbar is
        // hidden instead.
        String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operateType");
        if (HRStringUtils.isEmpty(operateType)) {
            this.getView().setVisible(Boolean.FALSE, "btncancel");
        } else {
            this.getView().setVisible(Boolean.FALSE, "baritemap");
        }
        // The config panel starts closed, which clickNode checks before deciding whether to notify
        // the control.
        this.getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "invisible");
        // Both lists are stored as text and read back with JSONArray.parseArray by every later
        // handler, so these fields are the only state of the flow between requests.
        this.getModel().setValue(BASEDATA_PROC_SIM, flowDefProcs.toString());
        this.getModel().setValue(BASEDATA_PROC_ITEMS, flowDefProcItems.toString());
        this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
    }

    /**
     * Collects the flowdefproc ids of the workflow's entry rows in their stored order and lets the
     * proc service fill both lists from them.
     */
    private void initFlowNodes(List<FlowDefProcBo> flowDefProcs,
                               List<FlowDefProcItemBo> flowDefProcItems,
                               DynamicObject lastWorkflow) {
        DynamicObjectCollection entryEntity = lastWorkflow.getDynamicObjectCollection("entryentity");
        List<Long> procIds = entryEntity.stream().map(dynamicObject ->
                        dynamicObject.getLong("flowdefproc"))
                .collect(Collectors.toList());
        //初始化流程
        FLOW_DEF_PROC_APPLICATION_SERVICE.initFlowNode(flowDefProcs, flowDefProcItems, procIds);
    }

    /**
     * Maps the page status to the type code used throughout this plugin (0 edit, 1 view, 2 new),
     * switches the bill status to match and sends the initial flow to the control.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        BaseShowParameter baseShowParameter = (BaseShowParameter) this.getView().getFormShowParameter();
        int type = 0;
        if (OperationStatus.VIEW.equals(baseShowParameter.getStatus())) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.VIEW);
            type = 1;
        } else if (OperationStatus.EDIT.equals(baseShowParameter.getStatus())) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.EDIT);
        } else if (OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
            ((IBillView) this.getView()).setBillStatus(BillOperationStatus.ADDNEW);
            type = 2;
        }
        // Cached so check and publish failures can tell a new flow ("2") and remove its row from
        // the parent table.
        this.getView().getPageCache().put("operationStatus", String.valueOf(type));
        //保存标识
        putClosedPageCache();
        // "1,1" selects flow 1, node 1 as the starting selection in the control.
        sendDateToCustomControl(type, INIT, "1,1", JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class), null);
    }


    /**
     * Convenience form that always sends flag TRUE.
     */
    private void sendDateToCustomControl(int type, String operate, String checked, List<FlowDefProcBo> data, String pageId) {
        sendDateToCustomControlWithFlag(type, operate, checked, data, pageId, Boolean.TRUE);
    }

    /**
     * Packs type, operate, selection and data into one SendFlowControlBo and sets it as the
     * control's data; the fresh timestamp makes two otherwise identical sends differ.
     */
    private void sendDateToCustomControlWithFlag(int type, String operate, String checked, List<FlowDefProcBo> data, String pageId, boolean flag) {
        SendFlowControlBo sendFlow = new SendFlowControlBo();
        CustomControl objOpAp = (CustomControl) this.getControl(FLOW_CONTROL);
        sendFlow.setType(type);
        sendFlow.setOperate(operate);
        sendFlow.setChecked(checked);
        sendFlow.setData(data);
        sendFlow.setTimeStamp(System.currentTimeMillis());
        sendFlow.setFlag(flag);
        objOpAp.setData(sendFlow.toString());
        // When a page id is given, this view's pending actions are sent through the view with that
        // id, so an update triggered from the node config page reaches the client.
        if (HRStringUtils.isNotEmpty(pageId)) {
            getView().getView(pageId).sendFormAction(getView());
        }
    }


    /**
     * 初始化FlowDefProcItems结构
     *
     * @param flowDefProcs     模拟结构存储
     * @param flowDefProcItems 初始化流程
     */
    private void initFlowDefProcItem(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems) {
        // Builds one entity proc per display proc, copying name, sequence and major/matrix flags
        // to each node. Each node gets one role initialised from its node sequence and type, the
        // plan creator as handler type, and type "3" flows get handler type 0. Batch adjust-score
        // nodes get limits -2 to 2, so a template whose second node is a batch adjust node gets
        // those limits on node 2 only.
        for (FlowDefProcBo flowDefProc : flowDefProcs) {
            FlowDefProcItemBo flowDefProcItemBo = new FlowDefProcItemBo();
            flowDefProcItemBo.setFlowName(flowDefProc.getFlowName());
            flowDefProcItemBo.setFlowSeq(flowDefProc.getFlowSeq());
            flowDefProcItemBo.setIsMajorProc(flowDefProc.isMajorProc());
            flowDefProcItemBo.setIsMatrixProc(flowDefProc.isMatrixProc());
            flowDefProcItemBo.setWorkflowtype(flowDefProc.getWorkflowType());
            List<FlowNodeBo> nodes = flowDefProc.getNodes();
            LinkedList<FlowNodeItemBo> itemNodes = new LinkedList<>();
            for (FlowNodeBo node : nodes) {
                FlowNodeItemBo flowNodeItemBo = new FlowNodeItemBo();
                flowNodeItemBo.setIsLast(node.getIsLast());
                flowNodeItemBo.setIsMajorNode(flowDefProc.isMajorProc());
                flowNodeItemBo.setIsMatrixNode(flowDefProc.isMatrixProc());
                flowNodeItemBo.setNodeName(node.getNodeName());
                flowNodeItemBo.setNodeType(node.getNodeType());
                flowNodeItemBo.setNodeTypeCode(String.valueOf(node.getNodeTypeCode()));
                List<NodeRoleBo> collect = Collections.singletonList(new NodeRoleBo().initNodeRole(node.getNodeSeq(), 1, node.getNodeType()));
                flowNodeItemBo.setNodeRoleList(collect);
                flowNodeItemBo.setNodeWeight(node.getNodeWeight());
                flowNodeItemBo.setNodeSeq(node.getNodeSeq());
                flowNodeItemBo.setHandlerType(RoleTypeConstants.EVAPLAN_CREATOR);
                if ("3".equals(flowDefProc.getWorkflowType())) {
                    flowNodeItemBo.setHandlerType(0L);
                }
                if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(node.getNodeType())) {
                    flowNodeItemBo.setAdjusetScoreLowerlimit(BigDecimal.valueOf(-2L));
                    flowNodeItemBo.setAdjustScoreUplimit(BigDecimal.valueOf(2L));
                }
                itemNodes.add(flowNodeItemBo);
            }
            flowDefProcItemBo.setNodes(itemNodes);
            flowDefProcItems.add(flowDefProcItemBo);
        }
    }

    /**
     * 初始化流程结构
     *
     * @param flowDefProcs     模拟结构
     * @param flowDefProcItems 实体结构
     */
    private void initCopyFlowDefProcItem(List<FlowDefProcBo> flowDefProcs, List<FlowDefProcItemBo> flowDefProcItems) {
        // Clears the ids of every proc item, node and role and gives each role a new random
        // six-character flag, so handleFlowDefProcItems will not match copied roles to the source
        // flow's roles.
        for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems) {
            flowDefProcItem.setId(0L);
            List<FlowNodeItemBo> nodes = flowDefProcItem.getNodes();
            for (FlowNodeItemBo node : nodes) {
                node.setId(0L);
                node.getNodeRoleList().forEach(role -> {
                    role.setId(0L);
                    role.setFlag(RandomStringUtils.randomAlphanumeric(6));
                });
            }
        }
    }


    /**
     * 初始化流程
     */
    public void initFlowNode(List<FlowDefProcBo> flowDefProcs, String workflowType) {
        // Builds a single main, non-matrix proc with sequence 1 and the default nodes of the given
        // type: three for type 1, three for type 2, two for type 3, and none for any other value.
        // workflowType must not be null, since the first check calls equals on it.
        LinkedList<FlowNodeBo> nodes = new LinkedList<>();
        //流程模板类型（1,指标流程模板；2,绩效流程模板；3,面谈流程模板）
        if (workflowType.equals("1")) {
            nodes.add(FlowNodeBo.getInitIndicatorFormulateNode());
            nodes.add(FlowNodeBo.getInitIndicatorAuditNode());
            nodes.add(FlowNodeBo.getInitIndicatorConfirmNode());
        } else if ("2".equals(workflowType)) {
            nodes.add(FlowNodeBo.getInitSelf());
            nodes.add(FlowNodeBo.getInitDirectSuperior());
            nodes.add(FlowNodeBo.getInitLeader());
        } else if ("3".equals(workflowType)) {
            nodes.add(FlowNodeBo.getInitInterviewWriteNode());
            nodes.add(FlowNodeBo.getInitInterviewAuditNode());
        }
        FlowDefProcBo flowDefProcBo = new FlowDefProcBo();
        flowDefProcBo.setFlowSeq(1);
        flowDefProcBo.setNodes(nodes);
        flowDefProcBo.setIsMajorProc(true);
        flowDefProcBo.setIsMatrixProc(false);
        flowDefProcBo.setFlowName(ResManager.loadKDString("主流程", "AssessWorkflowEdit_0", "opmc-epa-formplugin"));
        flowDefProcBo.setWorkflowType(workflowType);
        flowDefProcs.add(flowDefProcBo);
    }


    @Override
    public void customEvent(CustomEventArgs event) {
        super.customEvent(event);
        SendFlowControlBo sendFlow = JSONObject.parseObject(event.getEventArgs(), SendFlowControlBo.class);
        String checked = sendFlow.getChecked();
        String operate = sendFlow.getOperate();
        int type = sendFlow.getType();
        List<FlowDefProcBo> flowDefProcBos = sendFlow.getData();
        switch (operate) {
            // The click is cached so the open-node-config operation can replay it later.
            case CLICK:
                clickNode(checked, flowDefProcBos, type);
                this.getView().getPageCache().put(CACHE_CHECKED, checked);
                this.getView().getPageCache().put(CACHE_FLOWDEFPROCBOS, flowDefProcBos.toString());
                this.getView().getPageCache().put(CACHE_TYPE, String.valueOf(type));
                break;
            // After an add the cached selection moves to the new node: with checked "1,3" the node
            // is inserted after node 3 and the cache becomes "1,4".
            case ADD:
                addNode(checked, type);
                if (!StringUtils.isEmpty(checked)) {
                    String[] flowNodeSeqArr = checked.split(",");
                    if (flowNodeSeqArr.length > 1) {
                        int nodeSeq = Integer.parseInt(flowNodeSeqArr[1]) + 1;
                        this.getView().getPageCache().put(CACHE_CHECKED, flowNodeSeqArr[0] + "," + nodeSeq);
                    }
                }
                // The cached node list from the last click no longer matches the flow, so it is
                // cleared.
                this.getView().getPageCache().put(CACHE_FLOWDEFPROCBOS, null);
                // Marker in this page cache, keyed by the page key, recording that nodes were
                // added; a delete sets a similar marker.
                this.getView().getPageCache().put("addnodechange:" + ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId(), "true");
                break;
            case COPY:
                copyNode(checked, type);
                break;
            case DELETE:
                deleteNode(checked, type);
                this.getView().getPageCache().put("delnodechange:" + ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId(), "true");
                break;
            case EDIT:
            default:
                break;
        }
    }

    /**
     * 复制流程节点
     *
     * @param checked 选中的下标，value中间逗号,隔开。1左边表示几号流程，右边表示几号节点
     */
    private void copyNode(String checked, int type) {
        // checked must look like "flow,node", both 1-based; anything without a comma is rejected
        // before parsing.
        if (HRStringUtils.isEmpty(checked) || !(checked.contains(","))) {
            //弹框回调弹出复制节点失败
            String msg = ResManager.loadKDString("复制节点失败", "AssessWorkflowEdit_1", "opmc-epa-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        String[] checkedArray = checked.split(",");
        int flowIndex = Integer.parseInt(checkedArray[0]);
        int nodeIndex = Integer.parseInt(checkedArray[1]);

        //---复制流程,流程模型model
        List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        // Indexes are 1-based, so flow 1 is element 0; values outside the list throw
        // IndexOutOfBoundsException.
        List<FlowNodeItemBo> nodes = flowDefProcItems.get(flowIndex - 1).getNodes();
        List<String> nodeNames = nodes.stream().map(FlowNodeItemBo::getNodeName).collect(Collectors.toList());
        FlowNodeItemBo flowNodeItemBo = nodes.get(nodeIndex - 1);
        // Deep copy through Java serialization, so the copy shares no roles or config with the
        // original.
        FlowNodeItemBo newFlowNodeItem = (FlowNodeItemBo) SerializationUtils.clone(flowNodeItemBo);
        Long nodeType = newFlowNodeItem.getNodeType();
        // Audit nodes are refused because a flow may hold only one of them.
        if (NodeTypeConstants.EVALUATE_AUDIT.equals(nodeType)) {
            String msg = ResManager.loadKDString("复制节点失败，审核节点只能添加一个。", "AssessWorkflowEdit_2", "opmc-epa-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        //复制流程节点修改
        newFlowNodeItem.setId(0L);                              //流节点id
        newFlowNodeItem.setNodeOp("copy");
        // An unsaved node (id 0) passes on its own source id, so a copy of a copy still points at
        // the saved original rather than at 0.
        if (flowNodeItemBo.getId() == 0) {                      //复制的原始节点id
            newFlowNodeItem.setSourceNodeId(flowNodeItemBo.getSourceNodeId());
        } else {
            newFlowNodeItem.setSourceNodeId(flowNodeItemBo.getId());
        }
        //复制流程节点角色修改
        newFlowNodeItem.getNodeRoleList().forEach(role -> {
            role.setId(0L);
            role.setFlag(RandomStringUtils.randomAlphanumeric(6));
            (role.getConfjson()).put("isgradelevel", Boolean.FALSE);
        });
        //判断节点名称是否重复，若重复则递增改名
        newFlowNodeItem.setNodeName(ChangeNodeNameUtils.changeNodeName(nodeNames, newFlowNodeItem.getNodeName(), false));
        //添加复制流程到模型model
        flowDefProcItems.get(flowIndex - 1).getNodes().add(nodeIndex, newFlowNodeItem);
        sortItemNodeSeq(flowDefProcItems.get(flowIndex - 1).getNodes());
        this.getModel().setValue(BASEDATA_PROC_ITEMS, flowDefProcItems.toString());

        //---流程提交前检查model的复制步骤
        List<FlowDefProcBo> flowDefProcBos = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        // The display copy gets the same clone and insertion, with the name taken from the entity
        // copy so both copies agree after renaming.
        FlowNodeBo flowNodeBo = flowDefProcBos.get(flowIndex - 1).getNodes().get(nodeIndex - 1);
        FlowNodeBo newFlowNodeBo = (FlowNodeBo) SerializationUtils.clone(flowNodeBo);
        newFlowNodeBo.setNodeName(newFlowNodeItem.getNodeName());//修改复制模型的节点名称为复制实体的节点名称
        flowDefProcBos.get(flowIndex - 1).getNodes().add(nodeIndex, newFlowNodeBo);
        sortNodeSeq(flowDefProcBos.get(flowIndex - 1).getNodes());
        this.getModel().setValue(BASEDATA_PROC_SIM, flowDefProcBos.toString());

        //--->刷新节点配置页面的节点顺序
        refreshNodeSeq(nodeIndex, 1);
        //--->右部size是有弹框id修改的，因为要改大小，所以需要改本页面的弹框size
        this.getView().setVisible(Boolean.TRUE, FLOW_CONFIG_FLEX_AP);
        // The config page opens on the copy, whose sequence is nodeIndex + 1.
        showNodeConfigPage(nodeNames, newFlowNodeItem, getOperationStatus(type), flowIndex, nodeIndex + 1);
        if ("invisible".equals(this.getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
            this.getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "visible");
        }
        //发送前处理，前端不需要新建节点在集合中
        flowDefProcBos.get(flowIndex - 1).getNodes().removeIf(node -> (nodeIndex + 1) != node.getNodeSeq());
        sendDateToCustomControl(type, COPY, checked, flowDefProcBos, null);
    }

    /**
     * 添加节点
     *
     * @param checked 选中的下标，value中间逗号,隔开。1左边表示几号流程，右边表示几号节点
     * @param type    操作步骤
     */
    private void addNode(String checked, int type) {
        // Adds a blank node after the selected one with handler type 0 and one evaluate-score
        // role, then opens the config page on it.
        if (HRStringUtils.isEmpty(checked) || !(checked.contains(","))) {
            String msg = ResManager.loadKDString("添加节点失败", "AssessWorkflowEdit_3", "opmc-epa-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        String[] checkedArray = checked.split(",");
        int flowIndex = Integer.parseInt(checkedArray[0]);
        int nodeIndex = Integer.parseInt(checkedArray[1]);

        //动态添加流程
        List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        FlowNodeItemBo flowNodeItemBo = new FlowNodeItemBo();
        flowNodeItemBo.setHandlerType(0L);
        List<NodeRoleBo> collect = Collections.singletonList(new NodeRoleBo().initNodeRoleForAddNode(1, NodeTypeConstants.EVALUATE_SCORE));
        flowNodeItemBo.setNodeRoleList(collect);
        // Names are collected before insertion and passed to the config page so a new name can be
        // checked against the existing ones.
        List<String> nodeNames = flowDefProcItems.get(flowIndex - 1).getNodes().stream().map(FlowNodeItemBo::getNodeName).collect(Collectors.toList());
        // A flow that already holds 15 nodes rejects the add before anything is changed.
        if (CollectionUtils.isNotEmpty(nodeNames) && nodeNames.size() == 15) {
            String msg = ResManager.loadKDString("节点总数不可超过15个", "AssessWorkflowEdit_4", "opmc-epa-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        flowDefProcItems.get(flowIndex - 1).getNodes().add(nodeIndex, flowNodeItemBo);
        sortItemNodeSeq(flowDefProcItems.get(flowIndex - 1).getNodes());
        this.getModel().setValue(BASEDATA_PROC_ITEMS, flowDefProcItems.toString());

        //---动态添加流程
        List<FlowDefProcBo> flowDefProcBos = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        // The display copy gets an empty FlowNodeBo at the same position; both lists are then
        // renumbered from 1.
        FlowNodeBo flowNodeBo = new FlowNodeBo();
        flowDefProcBos.get(flowIndex - 1).getNodes().add(nodeIndex, flowNodeBo);
        sortNodeSeq(flowDefProcBos.get(flowIndex - 1).getNodes());
        this.getModel().setValue(BASEDATA_PROC_SIM, flowDefProcBos.toString());


        //--->刷新节点配置页面的节点顺序
        refreshNodeSeq(nodeIndex, 1);
        //--->右部size是有弹框id修改的，因为要改大小，所以需要改本页面的弹框size
        this.getView().setVisible(Boolean.TRUE, FLOW_CONFIG_FLEX_AP);
        showNodeConfigPage(nodeNames, flowNodeItemBo, getOperationStatus(type), flowIndex, nodeIndex + 1);
        if ("invisible".equals(this.getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
            this.getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "visible");
        }
        //发送前处理，前端不需要新建节点在集合中
        flowDefProcBos.get(flowIndex - 1).getNodes().removeIf(node -> (nodeIndex + 1) != node.getNodeSeq());
        sendDateToCustomControl(type, ADD, checked, flowDefProcBos, null);

    }

    /**
     * 节点删除
     *
     * @param checked 选中的下标，value中间逗号,隔开。1左边表示几号流程，右边表示几号节点
     * @param type    操作步骤
     */
    private void deleteNode(String checked, int type) {
        // Removes the selected node from both copies, refusing to leave a flow empty or an
        // interview flow without a write node.
        if (HRStringUtils.isEmpty(checked) || !(checked.contains(","))) {
            String msg = ResManager.loadKDString("删除节点失败", "AssessWorkflowEdit_5", "opmc-epa-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        //流程校验
        String[] checkedArray = checked.split(",");
        int flowIndex = Integer.parseInt(checkedArray[0]);
        int nodeIndex = Integer.parseInt(checkedArray[1]);
        //动态删除流程
        List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        List<String> nodeNames = flowDefProcItems.get(flowIndex - 1).getNodes().stream().map(FlowNodeItemBo::getNodeName).collect(Collectors.toList());
        // Refusals are reported to the control with flag false and no data, and the model is left
        // as it was.
        if (CollectionUtils.isNotEmpty(nodeNames) && nodeNames.size() == 1) {
            sendDateToCustomControlWithFlag(type, DELETE, checked, null, null, false);
            String msg = ResManager.loadKDString("流程至少保留1个节点", "AssessWorkflowEdit_6", "opmc-epa-formplugin");
            getView().showErrorNotification(msg);
            return;
        }
        // The node is removed only from the parsed copy first; if the interview check fails, the
        // method returns before setValue, so the stored flow still holds the node.
        flowDefProcItems.get(flowIndex - 1).getNodes().remove(nodeIndex - 1);
        if (flowDefProcItems.get(flowIndex - 1).getWorkflowtype().equals("3")) {
            //删除的是面谈流程，但是面谈流程中没有填写节点，也不能删除
            boolean flag = checkInterviewFlowNodeCanDelete(flowDefProcItems.get(flowIndex - 1));
            if (!flag) {
                sendDateToCustomControlWithFlag(type, DELETE, checked, null, null, false);
                String msg = ResManager.loadKDString("面谈流程必须有一个填写节点。", "AssessWorkflowEdit_7", "opmc-epa-formplugin");
                getView().showErrorNotification(msg);
                return;
            }
        }
        sortItemNodeSeq(flowDefProcItems.get(flowIndex - 1).getNodes());
        this.getModel().setValue(BASEDATA_PROC_ITEMS, flowDefProcItems.toString());
        //---动态删除流程
        List<FlowDefProcBo> flowDefProcBos = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        // The display copy is changed only after the entity copy has passed all checks and been
        // stored.
        flowDefProcBos.get(flowIndex - 1).getNodes().remove(nodeIndex - 1);
        sortNodeSeq(flowDefProcBos.get(flowIndex - 1).getNodes());
        this.getModel().setValue(BASEDATA_PROC_SIM, flowDefProcBos.toString());


        // If the config page is showing the deleted node, the panel is hidden; this compares the
        // page's nodeSeq before refreshNodeSeq shifts it.
        String nodePageId = this.getPageCache().get("nodePageId");
        if (HRStringUtils.isNotEmpty(nodePageId)) {
            String flowSeq = this.getView().getView(nodePageId).getPageCache().get("flowSeq");
            String nodeSeq = this.getView().getView(nodePageId).getPageCache().get("nodeSeq");
            if (String.valueOf(flowIndex).equals(flowSeq) && String.valueOf(nodeIndex).equals(nodeSeq)) {
                this.getView().setVisible(Boolean.FALSE, FLOW_CONFIG_FLEX_AP);
                this.getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "invisible");
            }
        }
        //--->刷新节点配置页面的节点顺序
        refreshNodeSeq(nodeIndex, -1);
        sendDateToCustomControl(type, DELETE, checked, null, null);
        String msg = ResManager.loadKDString("删除节点成功", "AssessWorkflowEdit_8", "opmc-epa-formplugin");
        getView().showSuccessNotification(msg);
    }

    /**
     * 节点点击事件
     *
     * @param checked        选中的下标，value中间逗号,隔开。1左边表示几号流程，右边表示几号节点
     * @param flowDefProcBos 流程模板
     * @param type           操作步骤
     */
    private void clickNode(String checked, List<FlowDefProcBo> flowDefProcBos, int type) {
        // An empty selection closes the panel, telling the control only if the panel was open; a
        // selection opens the config page for that node.
        if (HRStringUtils.isEmpty(checked)) {
            if ("visible".equals(this.getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
                sendDateToCustomControl(type, CLICK, checked, null, null);
            }
            this.getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "invisible");
        } else {
            //--->弹出节点配置页面
            if ("invisible".equals(this.getView().getPageCache().get(FLOW_CONFIG_FLEX_AP))) {
                // The control is notified only when the panel was closed, so repeated clicks while
                // it is open do not resend the flow.
                sendDateToCustomControl(type, CLICK, checked, flowDefProcBos, null);
            }
            this.getView().getPageCache().put(FLOW_CONFIG_FLEX_AP, "visible");
            //--->右部size是有弹框id修改的，因为要改大小，所以需要改本页面的弹框size
            this.getView().setVisible(Boolean.TRUE, FLOW_CONFIG_FLEX_AP);
            // The node is read from the entity copy in the model, not from the event data.
            List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
            //流程校验
            String[] checkedArray = checked.split(",");
            int flowIndex = Integer.parseInt(checkedArray[0]);
            int nodeIndex = Integer.parseInt(checkedArray[1]);
            List<FlowNodeItemBo> nodes = flowDefProcItems.get(flowIndex - 1).getNodes();
            FlowNodeItemBo flowNodeItemBo = nodes.get(nodeIndex - 1);
            //节点类型编码为空时，按节点类型查询补全
            if (HRStringUtils.isEmpty(flowNodeItemBo.getNodeTypeCode()) && null != flowNodeItemBo.getNodeType() && !flowNodeItemBo.getNodeType().equals(0l)) {
                DynamicObject nodeTypeDyn = new HRBaseServiceHelper("pbs_nodetype").queryOne("id,number",
                        flowNodeItemBo.getNodeType());
                flowNodeItemBo.setNodeTypeCode(nodeTypeDyn.getString("number"));
            }

            // isLast is taken from the first node of the first proc in the control's payload,
            // which the control supplies for the clicked node.
            if (!CollectionUtils.isEmpty(flowDefProcBos)) {
                if (!CollectionUtils.isEmpty(flowDefProcBos.get(0).getNodes())) {
                    flowNodeItemBo.setIsLast(flowDefProcBos.get(0).getNodes().get(0).getIsLast());
                }
            }

            List<String> nodeNames = nodes.stream().map(FlowNodeItemBo::getNodeName).collect(Collectors.toList());
            showNodeConfigPage(nodeNames, flowNodeItemBo, getOperationStatus(type), flowIndex, nodeIndex);
            //<-----打开节点配置
        }
    }


    /**
     * 设置右边title的宽度
     */
    private void setRightFlexWidth() {
        // Sets the panel width to 73% for type 2 flows and 64% for all others by updating the
        // control metadata.
        Map<String, Object> map = new HashMap<>(16);
        String workflowtype = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
        String width = "64%";
        if ("2".equals(workflowtype)) {
            width = "73%";
        }
        map.put("w", new LocaleString(width));
        this.getView().updateControlMetadata(FLOW_CONFIG_FLEX_AP, map);
    }


    /**
     * 集合左边或添加成功后右边节点顺序刷新
     *
     * @param nodeIndex 选中下标
     * @param step      步长
     */
    private void refreshNodeSeq(int nodeIndex, int step) {
        // Shifts the open config page's cached nodeSeq by step when it is after nodeIndex; the
        // page's nodeSeq must be numeric or parseInt throws. Example: nodeIndex 2, step 1 and a
        // page on node 3 gives 4, while a page on node 2 stays.
        String nodePageId = this.getPageCache().get("nodePageId");
        if (HRStringUtils.isNotEmpty(nodePageId)) {
            int nodeSeq = Integer.parseInt(this.getView().getView(nodePageId).getPageCache().get("nodeSeq"));
            if (nodeSeq > nodeIndex) {
                this.getView().getView(nodePageId).getPageCache().put("nodeSeq", String.valueOf(nodeSeq + step));
            }
        }
    }

    /**
     * 操作流程实体类节点顺序重写
     *
     * @param nodes 节点集合
     */
    private void sortItemNodeSeq(List<FlowNodeItemBo> nodes) {
        // Renumbers nodes 1 to n in list order and marks only the last one isLast; for three nodes
        // the sequences become 1, 2, 3 with only the third last, and an empty list is left
        // untouched.
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setNodeSeq(i + 1);
            if (i + 1 == nodes.size()) {
                nodes.get(i).setIsLast(true);
            } else {
                nodes.get(i).setIsLast(false);
            }
        }
    }


    /**
     * 重写节点顺序
     *
     * @param nodes 节点集合
     */
    private void sortNodeSeq(List<FlowNodeBo> nodes) {
        // Same renumbering for the display copy, so both copies always carry matching sequences
        // after an edit.
        for (int i = 0; i < nodes.size(); i++) {
            nodes.get(i).setNodeSeq(i + 1);
            if (i + 1 == nodes.size()) {
                nodes.get(i).setIsLast(true);
            } else {
                nodes.get(i).setIsLast(false);
            }
        }
    }

    /**
     * Inverse of the mapping in afterBindData (0 edit, 1 view, 2 new); any other code falls back
     * to the page's own status.
     */
    private OperationStatus getOperationStatus(int type) {
        if (0 == type) {
            return OperationStatus.EDIT;
        } else if (1 == type) {
            return OperationStatus.VIEW;
        } else if (2 == type) {
            return OperationStatus.ADDNEW;
        }
        return this.getView().getFormShowParameter().getStatus();
    }

    /**
     * 显示节点配置页面
     *
     * @param flowNodeItemBo 流程节点bo
     */
    private void showNodeConfigPage(List<String> nodeNames, FlowNodeItemBo flowNodeItemBo, OperationStatus value, int flowSeq, int nodeSeq) {

        // The panel is resized before the form is shown inside it.
        setRightFlexWidth();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_nodeconfig");
        showParameter.setStatus(value);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(FLOW_CONFIG_FLEX_AP);

        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_nodeconfig"));
        // The config page gets the node object, its 1-based position, the flow's node names as one
        // string, the flow type and this page's key.
        showParameter.setCustomParam("flownode", flowNodeItemBo);
        showParameter.setCustomParam("flowSeq", flowSeq);
        showParameter.setCustomParam("nodeSeq", nodeSeq);
        showParameter.setCustomParam("nodeNames", nodeNames.toString());
        showParameter.setCustomParam("flowType", this.getView().getFormShowParameter().getCustomParam("flowType"));
        showParameter.setCustomParam("flowId", ((BaseShowParameter) this.getView().getFormShowParameter()).getPkId());

        // The new page id is cached so delete and refreshNodeSeq can reach the open config page
        // later.
        this.getPageCache().put("nodePageId", showParameter.getPageId());
        this.getView().showForm(showParameter);
    }


    /**
     * Any change to the flow fields, indexflownode, name or ismatrix clears the unsaved-changes
     * marker, so closing will ask for confirmation.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        if (BASEDATA_PROC_ITEMS.equals(fieldKey) || BASEDATA_PROC_SIM.equals(fieldKey)) {
            //保存标识
            removeClosedPageCache();
        }
        if (INDEX_FLOW_NODE.equals(fieldKey) || "name".equals(fieldKey) || "ismatrix".equals(fieldKey)) {
            //保存标识
            removeClosedPageCache();
        }
        // Node edits arrive through indexflownode and must be copied into both the entity and
        // display copies.
        if (INDEX_FLOW_NODE.equals(fieldKey)) {
            //节点数据变化后，需要将节点信息同步到两处
            List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
            handleFlowDefProcItems(flowDefProcItems);
        }
    }

    /**
     * Replaces the node at flowSeq/nodeSeq with the node sent by the config page, keeping the
     * stored node id and the ids of roles whose flags match. It then copies name, weight, type and
     * type code into the display node and, when a page id came with the data, sends just that node
     * to the control as an EDIT with selection such as "1,3".
     */
    private void handleFlowDefProcItems(List<FlowDefProcItemBo> flowDefProcItems) {
        JSONObject indexFlowNode = JSONObject.parseObject(String.valueOf(this.getModel().getValue(INDEX_FLOW_NODE)));
        // An empty indexflownode value carries nothing to merge.
        if (HRObjectUtils.isEmpty(indexFlowNode)) {
            return;
        }
        String flowNode = indexFlowNode.getString("flownode");
        Integer flowSeq = indexFlowNode.getInteger("flowSeq");
        Integer nodeSeq = indexFlowNode.getInteger("nodeSeq");
        FlowNodeItemBo newNode = JSONObject.parseObject(flowNode, FlowNodeItemBo.class);
        String pageId = indexFlowNode.getString(PAGE_ID);
        FlowNodeItemBo oldNode = flowDefProcItems.get(flowSeq - 1).getNodes().get(nodeSeq - 1);
        //赋值id
        newNode.setId(oldNode.getId());
        for (NodeRoleBo newRole : newNode.getNodeRoleList()) {
            // Roles are matched by flag, not position; a new role with no matching flag keeps
            // whatever id it arrived with.
            for (NodeRoleBo oldRole : oldNode.getNodeRoleList()) {
                if (HRStringUtils.equals(newRole.getFlag(), oldRole.getFlag())) {
                    newRole.setId(oldRole.getId());
                }
            }
        }
        oldNode = newNode;
        flowDefProcItems.get(flowSeq - 1).getNodes().set(nodeSeq - 1, oldNode);
        this.getModel().setValue(BASEDATA_PROC_ITEMS, flowDefProcItems.toString());
        //-->刷新flowDefProcs数据，并相应给节点数据区
        List<FlowDefProcBo> flowDefProcBos = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
        FlowNodeBo flowNodeBo = flowDefProcBos.get(flowSeq - 1).getNodes().get(nodeSeq - 1);
        // A null or 0 node type has no entry in the type map, so the type name is only looked up
        // for a real type.
        if (null != newNode.getNodeType() && !newNode.getNodeType().equals(0l)) {
            flowNodeBo.setNodeTypeName(FlowNodeBo.getNodeTypeNodeMap().get(newNode.getNodeType()).getString("name"));

        }
        flowNodeBo.setNodeName(newNode.getNodeName());
        flowNodeBo.setNodeWeight(newNode.getNodeWeight());
        flowNodeBo.setNodeType(newNode.getNodeType());
        flowNodeBo.setNodeTypeCode(newNode.getNodeTypeCode());

        this.getModel().setValue(BASEDATA_PROC_SIM, flowDefProcBos.toString());
        if (HRStringUtils.isNotEmpty(pageId)) {
            // The stored copy was written first; trimming this flow to the single edited node only
            // shapes the payload for the control.
            flowDefProcBos.get(flowSeq - 1).getNodes().clear();
            flowDefProcBos.get(flowSeq - 1).setNodes(Collections.singletonList(flowNodeBo));
            sendDateToCustomControl(0, EDIT, StringUtils.join(new Serializable[]{flowSeq, ",", nodeSeq}), flowDefProcBos, pageId);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the click listener for the tipclose control.
        this.addClickListeners("tipclose");

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        source.getKey();

    }

    /**
     * When the publish dialog returns data, the workflow is published; if the page lives inside an
     * activity, the cancel-change operation then moves back to the first tab instead of closing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        //表示通过目标页面的弹框进行流程配置
        if ("epa_publishconfirm".equals(actionId) && !HRObjectUtils.isEmpty(returnData)) {
            //保存发布
            flowPublish((HashMap<String, Object>) returnData);
            //加载的页面，需要被刷新关闭
            String isFromActivity = (String) this.getView().getFormShowParameter().getCustomParam("isFromActivity");
            if ("true".equals(isFromActivity)) {
                getView().invokeOperation(CANCEL_CHANGE);
            }
        }
    }


    /**
     * 评估流程发布
     *
     * @param hashMap flowid  评估流程ID
     *                flowdescription  变更说明
     */
    private void flowPublish(HashMap<String, Object> hashMap) {
        // The dialog's data must hold flowid and flowdescription; the flow id is parsed from its
        // text form.
        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        String flowDescription = String.valueOf(hashMap.get("flowdescription"));
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
        //判断流程如果已经发布，直接返回
        if (HRStringUtils.equals(PUBLISHED, workflow.getString("publishstatus"))) {
            return;
        }
       // When the change style cached for this flow is "1", the workflow is first saved with the
       // to-be-effective data status before the publish steps below.
       String changeStyle =  getView().getPageCache().get("radiogroupfield"+flowId);
            if(HRStringUtils.equals("1",changeStyle)){
                workflow.set("datastatus", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
                WORK_FLOW_APPLICATION_SERVICE.save(workflow);
            }

        workflow.set("modifytime", new Date());
        //提交前将状态置为暂存态; 若此处不变更，则保存时版本策略设置查询时会查不到，因为指定了上次保存也是是暂存态下的最新版本号
        workflow.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        //将流程置为已发布状态
        workflow.set("publishstatus", 20);
        workflow.set("changedescription", flowDescription);
        workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
        // tipRef must have been passed to this page; the cast to a primitive boolean fails if it
        // is missing.
        boolean tipRef = (boolean) this.getView().getFormShowParameter().getCustomParam("tipRef");
        HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE
                .hisVersionChange(new DynamicObject[]{workflow}, WORKFLOW_ENTITY_NUMBER, false);
        // Only a successful version change updates the parent table; opType flowPublish makes
        // saveFlowEntry apply the default-flow rule.
        if (EnumResponseCode.SUCCESS.getCode().equals(response.getCode())) {
            this.saveFlowEntry(flowId, "flowPublish");
            //提示发布成功
            String msg = ResManager.loadKDString("发布成功。", "AssessWorkflowEdit_9", "opmc-epa-formplugin");
            this.getView().getParentView().showSuccessNotification(msg);
            if (tipRef) {
                //新增标识用于发布后刷新页面
                this.getView().getParentView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
            }
            this.getView().getParentView().invokeOperation("refreshcard");

            //新增刷新页面的逻辑，在这个页面上修改会把底下的按钮加载到父页面，所以flowentry会消失
            this.getView().sendFormAction(this.getView().getParentView());
            //不是从活动方案加载的页面，需要关闭此页面
            String isFromActivity = (String) this.getView().getFormShowParameter().getCustomParam("isFromActivity");
            // Pages not embedded in an activity close themselves; an embedded page is left to the
            // cancel-change step in closedCallBack.
            if (!"true".equals(isFromActivity)) {
                this.getView().close();
            }
        } else {
            //提示填充发布失败
            String msg = ResManager.loadKDString("发布失败。", "AssessWorkflowEdit_10", "opmc-epa-formplugin");
            getView().showErrorNotification(msg);
        }
    }

    /**
     * 保存表单
     *
     * @param operateKey 按钮点击事件
     */
    public boolean saveFlow(String operateKey, long flowId) {
        //等待角色权重缓存锁释放，最多等待约5秒
        LocalDateTime currentTime = LocalDateTime.now();
        LocalDateTime waitTime;
        String lock;
        // Leaves as soon as the cache entry is empty; otherwise keeps re-reading until getSeconds
        // exceeds 4, that is, once five whole seconds have passed.
        do {
            waitTime = LocalDateTime.now();
            lock = (String) HRAppCache.get("epa").get(RequestContext.get().getCurrUserId() + "workflow_roleweight", String.class);
        } while (!HRStringUtils.isEmpty(lock) && Duration.between(currentTime, waitTime).getSeconds() <= 4);



        String isFromActivity = (String) this.getView().getFormShowParameter().getCustomParam("isFromActivity");
        boolean tipRef = (boolean) this.getView().getFormShowParameter().getCustomParam("tipRef");
        // Outside an activity the workflow permission is checked with ADDNEW or EDIT as chosen by
        // getPermOpStatus.
        if (!"true".equals(isFromActivity) && !CheckWorkFlowPermissionUtils.checkPermission(this.getView(), getPermOpStatus())) {
            return false;
        }
        //如果是从活动方案进来的，需要验证相编辑性流程的权限；
        if ("true".equals(isFromActivity) && !AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())) {
            return false;
        }
        List<CheckFlowBo> checkFlowBos = new ArrayList<>(10);
        String workflowName = "";
        if (null != this.getView().getModel().getValue("name")) {
            workflowName = this.getView().getModel().getValue("name").toString();
        }
        // All saves below run in one transaction that is marked for rollback on any exception and
        // always closed in finally.
        TXHandle txHandle = TX.required();
        try {

            List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
            List<FlowDefProcBo> flowDefProcs = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_SIM).toString(), FlowDefProcBo.class);
            //--->校验各节点权重之和<=100
            for (FlowDefProcItemBo flowDef : flowDefProcItems) {
                List<FlowNodeItemBo> nodes = flowDef.getNodes();
                BigDecimal nodeSumWeight = new BigDecimal("0.0");
                for (FlowNodeItemBo node : nodes) {
                    //当名称超过60,记录校验结果，阻止保存
                    String nodeName = node.getNodeName();
                    if (HRStringUtils.isNotEmpty(nodeName) && nodeName.length() > 60) {
                        CheckFlowBo checkFlowBo = new CheckFlowBo(
                                workflowName,
                                FlowCheckConfigConstants.getCheckTypeNode(),
                                nodeName,
                                FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                                FlowCheckConfigConstants.getCheckInfoNodeNameMaxLength());
                        checkFlowBos.add(checkFlowBo);
                    }
                    //当角色名称超过60,记录校验结果，阻止保存
                    List<NodeRoleBo> nodeRoleBoList = node.getNodeRoleList();
                    for (NodeRoleBo nodeRoleBo : nodeRoleBoList) {
                        String roleName = nodeRoleBo.getRoleName();
                        if (HRStringUtils.isNotEmpty(roleName) && roleName.length() > 60) {
                            CheckFlowBo checkFlowBo = new CheckFlowBo(
                                    workflowName,
                                    FlowCheckConfigConstants.getCheckTypeNode(),
                                    nodeName,
                                    FlowCheckConfigConstants.getCheckClassifyRoleConf(),
                                    FlowCheckConfigConstants.getCheckInfoRoleNameMaxLength());
                            checkFlowBos.add(checkFlowBo);
                        }
                        //从页面缓存取角色权重
                        String cacheKey = getView().getPageId() + "ROLEWEIGHT" + node.getNodeSeq() + nodeRoleBo.getRoleSeq();
                        String roleWeight = getView().getPageCache().get(cacheKey);
                        if (!HRStringUtils.isEmpty(roleWeight)) {
                            nodeRoleBo.setRoleWeight(Double.parseDouble(roleWeight));
                        }
                        //从应用缓存取最少处理人数
                        String leastHandlerCacheKey = new StringBuilder(getView().getPageId()).append("LEASTHANDLER")
                                .append(node.getNodeSeq()).append(nodeRoleBo.getRoleSeq()).toString();
                        // The minimum handler count comes from the application cache, keyed like
                        // the role weight but with LEASTHANDLER.
                        String minumHandler = (String) HRAppCache.get("epa").get(leastHandlerCacheKey, String.class);
                        if (!HRStringUtils.isEmpty(minumHandler)) {
                            nodeRoleBo.setMinNum(Integer.parseInt(minumHandler));
                        }

                    }

                    //权重
                    nodeSumWeight = nodeSumWeight.add(new BigDecimal(node.getNodeWeight()));
                }
                // A proc whose node weights add up to more than 100 stops the save at once: 40 +
                // 30 + 35 = 105 fails, while 40 + 60 = 100 passes.
                if (nodeSumWeight.compareTo(new BigDecimal("100.0")) <= 0) {
                    continue;
                }
                //弹框回调弹出提交失败
                String msg = ResManager.loadKDString("保存失败，所有节点权重之和不能超过100%。", "AssessWorkflowEdit_11", "opmc-epa-formplugin");
                this.getView().showTipNotification(msg);

                return false;
            }
            // Name errors are reported only after all procs pass the weight check, through the
            // check result page.
            if (!CollectionUtils.isEmpty(checkFlowBos)) {
                //提交流程校验失败
                String msg = ResManager.loadKDString("流程校验未通过", "AssessWorkflowEdit_12", "opmc-epa-formplugin");
                this.getView().showTipNotification(msg);

                this.showCheckFlow(checkFlowBos, this.getView(), "epa_checkflow");
                return false;
            }
            //告警提示点击,弹框页面单独编辑
            if ("true".equals(isFromActivity)) {
                //调用动态权限的配置
                DynamicPermssionConfigCacheUtils.sourceNodeIdHandle(flowDefProcItems, getView().getParentView());
            }
            //保存流程定义，返回保存后的id
            List<Long> procIds = FLOW_DEF_PROC_APPLICATION_SERVICE.saveFlowDefProc(flowDefProcItems);
            flowDefProcItems.clear();
            flowDefProcs.clear();
            FLOW_DEF_PROC_APPLICATION_SERVICE.initFlowNode(flowDefProcs, flowDefProcItems, procIds);

            this.getModel().setValue(BASEDATA_PROC_ITEMS, flowDefProcItems.toString());
            this.getModel().setValue(BASEDATA_PROC_SIM, flowDefProcs.toString());
            //告警提示, 外页面及编辑是历史保存,对应版本不变；
            if (tipRef) {
                HisResponse<VersionChangeRespData> hisResponse = saveTempWorkFlow(flowId, flowDefProcItems, procIds);
                if (!EnumResponseCode.SUCCESS.getCode().equals(hisResponse.getCode())) {
                    throw new RuntimeException(hisResponse.getErrorMessage());
                }
                //新增标识用于保存后刷新页面
                this.getView().getParentView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
            } else {
                HisResponse<VersionChangeRespData> versionChangeRespDataHisResponse = saveWorkFlow(flowId, flowDefProcItems, procIds);
                if (!EnumResponseCode.SUCCESS.getCode().equals(versionChangeRespDataHisResponse.getCode())) {
                    throw new RuntimeException(versionChangeRespDataHisResponse.getErrorMessage());
                }
            }
            //保存流程到方案表格
            saveFlowEntry(flowId, StringUtils.EMPTY);
            //页面加载流程，在保存后，需要面包屑显示流程的名称
            if ("true".equals(isFromActivity)) {
                refreshBread(workflowName);
            }

            // After a successful save nothing is pending, so closing needs no confirmation.
            putClosedPageCache();

            // Only the save button shows a success message; check and publish report their own
            // results.
            if ("btnsave".equals(operateKey)) {
                //弹框回调弹出提交成功
                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "AssessWorkflowEdit_13", "opmc-epa-formplugin"));

            }

            this.getView().getParentView().invokeOperation("refreshcard");
            //新增刷新页面的逻辑，在这个页面上修改会把底下的按钮加载到父页面，所以flowentry会消失
            this.getView().sendFormAction(this.getView().getParentView());
        } catch (Exception e) {
            LOGGER.error(e);
            LOGGER.error(operateKey + " saveFlow fail");
            txHandle.markRollback();
            if ("btnsave".equals(operateKey)) {
                //弹出提示保存失败
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "AssessWorkflowEdit_14", "opmc-epa-formplugin"));
            } else if ("publish".equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("发布失败", "AssessWorkflowEdit_10", "opmc-epa-formplugin"));
            } else if (CHECK_FLOW.equals(operateKey)) {
                this.getView().showErrorNotification(ResManager.loadKDString("流程校验失败", "AssessWorkflowEdit_15", "opmc-epa-formplugin"));
            }
            this.getView().getParentView().getPageCache().remove("copyTempFlowId" + flowId);
            removeClosedPageCache();
            return false;
        } finally {
            txHandle.close();
        }
        return true;
    }

    /**
     * Rebuilds the parent's breadcrumb table with the same rows, replacing only the last row's
     * text with the workflow name; with three rows, the third one shows the new name. An empty
     * name leaves the table alone.
     */
    private void refreshBread(String workflowName) {
        if (HRStringUtils.isEmpty(workflowName)) {
            return;
        }
        IDataModel parentModel = getView().getParentView().getModel();
        DynamicObjectCollection itemEntry = parentModel.getEntryEntity("itementryentity");
        AbstractFormDataModel model = (AbstractFormDataModel) parentModel;
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        setter.addField("select");
        setter.addField("textfield");
        setter.addField("entryboiditem");
        setter.addField("tabspageid");

        for (int i = 0; i < itemEntry.size(); i++) {
            DynamicObject item = itemEntry.get(i);
            String textfield = item.getString("textfield");
            if (i == itemEntry.size() - 1) {
                textfield = workflowName;
            }
            setter.addRow(item.get("select"), textfield, item.get("entryboiditem"), item.get("tabspageid"));
        }
        model.deleteEntryData("itementryentity");
        model.batchCreateNewEntryRow("itementryentity", setter);
        model.endInit();
        getView().getParentView().updateView("itementryentity");

    }

    /**
     * 获得权限操作的状态
     *
     * @return 新增还是编辑
     */
    protected OperationStatus getPermOpStatus() {
        // Returns EDIT when opened from a warning or when the parent record has a non-zero id,
        // otherwise ADDNEW; any exception while reading the parent id leaves it ADDNEW.
        boolean tipRef = (boolean) this.getView().getFormShowParameter().getCustomParam("tipRef");
        boolean isStash = false;
        try {
            isStash = 0 != (long) this.getView().getParentView().getModel().getValue("id");
        } catch (Exception ignored) {
        }
        OperationStatus status = OperationStatus.ADDNEW;
        if (tipRef || isStash) {
            status = OperationStatus.EDIT;
        }
        return status;
    }

    /**
     * 提交流程，暂存态的最新版本可能是之前主动产生的，也可能是之前又保存产生的
     *
     * @param flowId          流程id
     * @param flowDefProcItem 流程实体
     * @param procIds         保存后流程id
     * @return 历史版本变化
     */
    private HisResponse<VersionChangeRespData> saveWorkFlow(long flowId, List<FlowDefProcItemBo> flowDefProcItem, List<Long> procIds) {
        // Backs up the current temporary version once, then submits a freshly assembled workflow
        // as a version change.
        DynamicObject currentTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getChangeLastWorkflow(flowId);
        if (null != currentTempWorkflow) {
            copyTemp(currentTempWorkflow);
        }
        //保存流程
        DynamicObject workflow = assembleWorkFlow(flowId, flowDefProcItem, procIds);
        return WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(new DynamicObject[]{workflow}, WORKFLOW_ENTITY_NUMBER, false);
    }

    /**
     * 告警提示点击，为不影响原有编辑状态，需要单独保存
     *
     * @param flowId          流程id
     * @param flowDefProcItem 流程实体
     * @param procIds         保存后流程id
     * @return 历史版本变化
     */
    private HisResponse<VersionChangeRespData> saveTempWorkFlow(long flowId, List<FlowDefProcItemBo> flowDefProcItem, List<Long> procIds) {
        // Backs up and then updates the existing temporary version with the assembled name,
        // process text, node count, status, dates, type and entries, and submits that record;
        // bsled is cleared. With no temporary version, the assembled workflow is submitted
        // instead.
        DynamicObject currentTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getChangeLastWorkflow(flowId);
        //保存流程
        DynamicObject workflow = assembleWorkFlow(flowId, flowDefProcItem, procIds);
        workflow.getLong("sourcevid");
        if (null != currentTempWorkflow) {
            copyTemp(currentTempWorkflow);
            //存在暂存态的最新，则基于该版本更新
            currentTempWorkflow.set("name", workflow.get("name"));
            currentTempWorkflow.set("processinfo", workflow.get("processinfo"));
            currentTempWorkflow.set("nodenum", workflow.get("nodenum"));
            currentTempWorkflow.set("publishstatus", workflow.get("publishstatus"));
            currentTempWorkflow.set("bsed", workflow.get("bsed"));
            currentTempWorkflow.set("bsled", "");
            currentTempWorkflow.set("workflowtype", workflow.get("workflowtype"));
            currentTempWorkflow.set("entryentity", workflow.getDynamicObjectCollection("entryentity"));
        } else {
            currentTempWorkflow = workflow;
        }
        return WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(new DynamicObject[]{currentTempWorkflow}, WORKFLOW_ENTITY_NUMBER, false);
    }

    /**
     * 保存流程后，暂存态最新版本可能是之前的主动产生的，之前主动保存需要复制一份，更新原来最新的暂存态版本
     */
    private void copyTemp(DynamicObject currentTempWorkflow) {
        //为了保存中途变化还原，复制一份，有一份标识，防止重复复制;
        long flowId = currentTempWorkflow.getLong("id");
        // The marker in the parent page cache limits the backup to once per flow until a failed
        // save clears it.
        String backupFlag = this.getView().getParentView().getPageCache().get("copyTempFlowId" + flowId);
        if (HRStringUtils.isEmpty(backupFlag)) {
            List<Long> flowIds = new ArrayList<>();
            flowIds.add(flowId);
            // Starts from the first record getCopyTempWorkflow returns for this id, or from an
            // empty object, and overwrites its id below anyway.
            DynamicObject copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.generateEmptyDynamicObject();
            DynamicObject[] copyTempflows = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
            if (copyTempflows.length > 0) {
                copyTempWorkflow = copyTempflows[0];
            }
            Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("bsled"));
            // All fields except bsled are copied; the copy is then tagged COPYTEMP, marked not
            // current, given the current user id as boid and the original boid as sourcevid.
            HRDynamicObjectUtils.copy(currentTempWorkflow, copyTempWorkflow, ignoreKeys, true);
            copyTempWorkflow.set("hisversion", "COPYTEMP");
            copyTempWorkflow.set("iscurrentversion", 0);
            long currUserId = RequestContext.get().getCurrUserId();
            copyTempWorkflow.set("boid", currUserId);
            copyTempWorkflow.set("sourcevid", currentTempWorkflow.getLong("boid"));
            long[] workflowIds = DBServiceHelper.genLongIds("t_pbs_workflow", 1);
            DynamicObjectCollection copyEntries = copyTempWorkflow.getDynamicObjectCollection("entryentity");
            // At least one id is requested even when there are no entries; each entry's id and
            // entryboid get the same new id.
            long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", Math.max(1, copyEntries.size()));
            copyTempWorkflow.set("id", workflowIds[0]);
            for (int i = 0; i < copyEntries.size(); i++) {
                DynamicObject aFlowEntry = copyEntries.get(i);
                aFlowEntry.set("id", flowEntryIds[i]);
                aFlowEntry.set("entryboid", flowEntryIds[i]);
                aFlowEntry.set("flowdefproc", aFlowEntry.getLong("flowdefproc"));
            }
            WORK_FLOW_APPLICATION_SERVICE.save(copyTempWorkflow);
            long copyFlowId = copyTempWorkflow.getLong("id");
            this.getView().getParentView().getPageCache().put("copyTempFlowId" + flowId, String.valueOf(copyFlowId));
        }
    }

    /**
     * 组装pbs_workflow数据
     *
     * @param procIds         流程
     * @param flowId          流程boid
     * @param flowDefProcItem 流程entity
     * @return 流程实体
     */
    private DynamicObject assembleWorkFlow(long flowId, List<FlowDefProcItemBo> flowDefProcItem, List<Long> procIds) {
        // Fills the page's data entity with one entry per saved proc id, the total node count of
        // all procs, a process summary of the main proc and an unsaved publish status of 10.
        int nodeSum = 0;
        DynamicObject workflow = this.getView().getModel().getDataEntity(true);
        DynamicObjectCollection entryEntity = workflow.getDynamicObjectCollection("entryentity");
        entryEntity.clear();
        for (FlowDefProcItemBo flowDefProcItem1 : flowDefProcItem) {
            nodeSum += flowDefProcItem1.getNodes().size();
        }

        //处理脏数据，流程表没有这条数据；但是对应的流程entity有这条数据
        DynamicObject[] workflowDyn = WorkFlowEntityService.getInstance().getCopyTempWorkflow(Collections.singletonList(flowId));
        if (workflowDyn.length < 1) {
            String DELETEENTRY_SQL = "delete from  %s  where fid = ?";
            String sql = String.format(DELETEENTRY_SQL, "t_pbs_workflowentry");
            SqlParameter[] params = {new SqlParameter("fid", java.sql.Types.BIGINT, flowId)};
            DB.execute(new DBRoute("opmc"), sql, params);
        }
        for (Long procId : procIds) {
            DynamicObject dyn = entryEntity.addNew();
            dyn.set("flowdefproc", procId);
        }

        // At least one major proc must exist, or get(0) throws.
        List<FlowDefProcItemBo> collect = flowDefProcItem.stream().filter(FlowDefProcItemBo::isMajorProc).collect(Collectors.toList());
        StringBuilder processInfo = new StringBuilder();
        List<FlowNodeItemBo> nodes = collect.get(0).getNodes();
        DecimalFormat decimalFormat = new DecimalFormat("###.##");
        String workflowtype = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
        // For type 2 each node shows its weight, except batch adjust and audit nodes: weights 40
        // and 60 followed by an audit node give "A(40%)->B(60%)->C". Types 1 and 3 list names
        // only, and "###.##" turns 33.333 into 33.33 and 40.0 into 40.
        for (int i = 0; i < nodes.size(); i++) {
            FlowNodeItemBo flowNodeItem = nodes.get(i);
            if ("2".equals(workflowtype)) {
                if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNodeItem.getNodeType()) || NodeTypeConstants.EVALUATE_AUDIT.equals(flowNodeItem.getNodeType())) {
                    processInfo.append(StringUtils.defaultString(flowNodeItem.getNodeName()));
                } else {
                    processInfo.append(StringUtils.defaultString(flowNodeItem.getNodeName()))
                            .append('(').append(decimalFormat.format(flowNodeItem.getNodeWeight())).append("%)");
                }
            } else if ("1".equals(workflowtype) || "3".equals(workflowtype)) {
                processInfo.append(StringUtils.defaultString(flowNodeItem.getNodeName()));
            }

            if (i != nodes.size() - 1) {
                processInfo.append("->");
            }
        }

        // A new entity without an id takes the flow id.
        if (workflow.getLong("id") == 0L) {
            workflow.set("id", flowId);
        }
        workflow.set("processinfo", processInfo.toString());
        workflow.set("nodenum", nodeSum);
        workflow.set("publishstatus", "10");
        workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
        workflow.set("workflowtype", workflowtype);

        return workflow;
    }

    /**
     * 从方案流程表体中移除指定流程
     *
     * @param flowId 流程boid
     */
    public void removeFlowEntry(long flowId) {
        // Removes every row with this flow id from the parent's flowentry table and rebuilds the
        // table from the rest, using eight columns inside an activity and five otherwise, then
        // refreshes the parent.
        String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
        if ("true".equals(isFromActivity)) {
            //表格保存；
            DynamicObjectCollection flowentry = this.getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
            flowentry.removeIf(entry -> (entry.getLong("flowid") == flowId));
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getParentView().getModel();
            model.beginInit();
            TableValueSetter setter = getTableValueSetterFromActivity();
            for (DynamicObject entry : flowentry) {
                // Values are given in the same order as the fields in
                // getTableValueSetterFromActivity; the two must change together.
                setter.addRow(entry.get("flowid"), entry.get("flowvid"), entry.get("entryboidflow"), entry.get("isdefaultflow"), entry.get("isenable"), entry.get("passnode"), entry.get("isdelete"), entry.get("ischange"));
            }
            model.deleteEntryData(FLOW_ENTRY);
            model.batchCreateNewEntryRow(FLOW_ENTRY, setter);
            model.endInit();

            this.getView().getParentView().updateView(FLOW_ENTRY);
            this.getView().getParentView().invokeOperation("refreshcard");

            //新增刷新页面的逻辑，在这个页面上修改会把底下的按钮加载到父页面，所以flowentry会消失
            this.getView().sendFormAction(this.getView().getParentView());
        } else {
            DynamicObjectCollection flowentry = this.getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
            flowentry.removeIf(entry -> (entry.getLong("flowid") == flowId));
            AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getParentView().getModel();
            model.beginInit();
            TableValueSetter setter = getTableValueSetter();
            for (DynamicObject entry : flowentry) {
                setter.addRow(entry.get("flowid"), entry.get("flowvid"), entry.get("isdefaultflow"), entry.get("isenable"), entry.get("passnode"));
            }
            model.deleteEntryData(FLOW_ENTRY);
            model.batchCreateNewEntryRow(FLOW_ENTRY, setter);
            model.endInit();
            this.getView().getParentView().updateView(FLOW_ENTRY);
            this.getView().getParentView().invokeOperation("refreshcard");

            //新增刷新页面的逻辑，在这个页面上修改会把底下的按钮加载到父页面，所以flowentry会消失
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }

    /**
     * 活动方案参数setter
     *
     * @return setter
     */
    protected TableValueSetter getTableValueSetterFromActivity() {
        // Column order here defines the order of addRow values used by removeFlowEntry for
        // activity pages.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("flowid");
        setter.addField("flowvid");
        setter.addField("entryboidflow");
        setter.addField("isdefaultflow");
        setter.addField("isenable");
        setter.addField("passnode");
        setter.addField("isdelete");
        setter.addField("ischange");
        return setter;
    }

    /**
     * 方案参数setter
     *
     * @return setter
     */
    protected TableValueSetter getTableValueSetter() {
        // Column order here defines the order of addRow values in removeFlowEntry and
        // saveFlowEntry.
        TableValueSetter setter = new TableValueSetter();
        setter.addField("flowid");
        setter.addField("flowvid");
        setter.addField("isdefaultflow");
        setter.addField("isenable");
        setter.addField("passnode");
        return setter;
    }

    /**
     * 保存流程到方案表格
     *
     * @param opType 操作类型
     * @param flowId boid
     */
    public void saveFlowEntry(long flowId, String opType) {
        //保存主表
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObjectCollection flowentry = parentModel.getEntryEntity(FLOW_ENTRY);
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam("flowType");
        List<Long> flowIds = flowentry.stream().map(entry -> entry.getLong("flowid")).collect(Collectors.toList());
        // isNewFlow is true when flowId is already in the table; a row is appended only when it is
        // not.
        boolean isNewFlow = flowIds.contains(flowId);
        // isdefault must have been passed to this page, as the cast to a primitive boolean fails
        // otherwise.
        boolean isDefault = (boolean) this.getView().getFormShowParameter().getCustomParam("isdefault");

        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        //发布流程，要检验有已有发布
        if (HRStringUtils.equals("flowPublish", opType) && checkDefaultFlow(workflowType)) {
            String publishStatus = workflow.getString("publishstatus");
            isDefault = HRStringUtils.equals(publishStatus, PUBLISHED);
        }
        long flowVid = workflow.getLong("sourcevid");
        //告警提示点击进来，也更新流程，并不将该流程置为默认；
        String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
        //告警提示，需要通过历史最初的版本关系，反向插入流程，否则之后删除流程找不到对应关系
        if ("true".equals(isFromActivity) && flowVid == 0L) {
            // Inside an activity a flow with no source version uses its own id as flowvid.
            flowVid = flowId;
        }
        // Maps each flow id to its 1-based seq; duplicate flow ids in the table make toMap throw
        // IllegalStateException.
        Map<Long, Integer> flowIndexMap = flowentry.stream().collect(Collectors.toMap(dy -> dy.getLong("flowid"), dy -> dy.getInt("seq")));

        AbstractFormDataModel model = (AbstractFormDataModel) parentModel;
        model.beginInit();
        TableValueSetter setter = getTableValueSetter();
        // The new row's passnode depends on the flow type and the row is enabled; for any other
        // type nothing is appended.
        if (!isNewFlow) {
            if ("2".equals(workflowType)) {
                //新增流程到流程表体；绩效调整
                setter.addRow(flowId, flowVid, isDefault, Boolean.TRUE, PassNodeConstants.EVALUATE_PERF);
            } else if ("1".equals(workflowType)) {
                //新增流程到流程表体；指标设置
                setter.addRow(flowId, flowVid, isDefault, Boolean.TRUE, PassNodeConstants.SET_INDICATOR);
            } else if ("3".equals(workflowType)) {
                //新增流程到流程表体；面谈绩效
                setter.addRow(flowId, flowVid, isDefault, Boolean.TRUE, PassNodeConstants.INTERVIEW_PERFORMANCE);
            }
        }
        model.batchCreateNewEntryRow(FLOW_ENTRY, setter);
        model.endInit();

        //就算告警提示点击进来，就算更新了流程，但不将新流程置为默认，且保留原有默认流程状态；
        Integer seq = flowIndexMap.get(flowId);
        // An existing row is updated in place at seq - 1: seq 3 updates row index 2.
        if (null != seq) {
            parentModel.setValue("flowvid", flowVid, seq - 1);
            parentModel.setValue("isdefaultflow", isDefault, seq - 1);
        }

        //如果点的是告警提示，需要将对应告警提示的中的流程换为变更流程
        if ("true".equals(isFromActivity)) {
            Optional<DynamicObject> first = flowentry.stream().filter(entry -> entry.getLong("flowid") == flowId).findFirst();

            if (first.isPresent()) {
                DynamicObject flowEntry = first.get();
                flowEntry.set("ischange", Boolean.TRUE);
            }
        }
        this.getView().getParentView().updateView(FLOW_ENTRY);
    }


    /**
     * 指标流程模板、绩效流程模板、面谈流程模板在方案中的流程检测
     *
     * @param workflowType 流程类型
     */
    private boolean checkDefaultFlow(String workflowType) {
        // Returns true when no parent row of this type's passnode is marked default; inside an
        // activity rows flagged isdelete are ignored. An unknown type maps to passnode 0.
        long passnode = changeTypeToPassnode(workflowType);
        DynamicObjectCollection dynamicObjects = this.getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
        List<DynamicObject> defaultFlow = new ArrayList<>(10);
        String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
        if ("true".equals(isFromActivity)) {
            defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode).
                    filter(dy -> dy.getBoolean("isdefaultflow")).filter(dy -> !dy.getBoolean("isdelete")).collect(Collectors.toList());
        } else {
            defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode).
                    filter(dy -> dy.getBoolean("isdefaultflow")).collect(Collectors.toList());
        }
        return defaultFlow.isEmpty();
    }


    /**
     * 流程类型转passnode值
     *
     * @param workflowType 流程类型
     * @return passnode
     */
    private long changeTypeToPassnode(String workflowType) {
        // Maps flow type 1, 2 and 3 to the indicator, performance and interview pass nodes; any
        // other value gives 0.
        long passnode = 0;
        switch (workflowType) {
            case "1":
                //指标流程模板
                passnode = PassNodeConstants.SET_INDICATOR;
                break;
            case "2":
                //绩效流程模板
                passnode = PassNodeConstants.EVALUATE_PERF;
                break;
            case "3":
                //面谈绩效
                passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;
                break;
            default:
                break;
        }
        return passnode;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // The framework's own dirty prompt is switched off; this plugin decides from its marker
        // whether to ask.
        String close = getView().getPageCache().get(CLOSED);
        //关闭按钮点击不保存弹框提示
        getView().getModel().setDataChanged(false);
        // With the marker set or in view mode the page closes and its entries in the parent cache
        // are removed.
        if ("1".equals(close) || OperationStatus.VIEW.equals(this.getView().getFormShowParameter().getStatus())) {
            if (null != this.getView().getParentView()) {
                this.getView().getParentView().getPageCache().remove(WORK_FLOW_PAGE_ID + this.getView().getPageId());
                if ((this.getView().getFormShowParameter().getCustomParam("workFlowPageIdcacheKey")) != null) {
                    this.getView().getParentView().getPageCache().remove((String) this.getView().getFormShowParameter().getCustomParam("workFlowPageIdcacheKey"));
                }
            }
            return;
        }
        // Otherwise the close is cancelled and a confirm dialog with custom button labels is
        // shown; confirmCallBack handles the answer.
        e.setCancel(true);
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "AssessWorkflowEdit_16", "opmc-epa-formplugin"));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "AssessWorkflowEdit_17", "opmc-epa-formplugin"));
        String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "AssessWorkflowEdit_18", "opmc-epa-formplugin");
        this.getView().showConfirm(msg,
                "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                new ConfirmCallBackListener(CLOSED, this), btnNameMaps);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        String callBackId = event.getCallBackId();
        // Choosing to exit sets the marker first, so the following close passes beforeClosed;
        // inside an activity the parent switches to its first tab instead of closing.
        if (CLOSED.equals(callBackId) && MessageBoxResult.Yes == event.getResult()) {
            putClosedPageCache();
            String isFromActivity = (String) getView().getFormShowParameter().getCustomParam("isFromActivity");
            if ("true".equals(isFromActivity)) {
                // clickCardEntry is set to true only while the parent tab is switched and reset
                // afterwards.
                this.getView().getParentView().getPageCache().put("clickCardEntry", "true");
                ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getParentView().getPageId(), 0);
                this.getView().getParentView().getPageCache().put("clickCardEntry", "false");
            } else {
                this.getView().close();
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        long flowId = getFlowId();
        // Runs after publish, check and save; the save already happened in beforeDoOperation for
        // publish and check.
        switch (operateKey) {
            case "publish":
                // The actual publish waits for the confirm dialog, whose close callback calls
                // flowPublish.
                confirmPublish(flowId);
                changeDataStatus();
                break;
            case CHECK_FLOW:
                //操作说明：
                //流程校验前： 流程数据已保存至页面缓存
                //          已点击保存并填充流程数据到流程表体（无论保存成功还是失败，因为流程表体用于后续校验；同时给用户校验里面的未保存的数据也不需要用户保存；前端服务端流程里面的未保存数据已经校验过数据）；
                List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                //流程校验的时候，需要前端服务端总的的流程校验进行合并
                frontCheck(checkFlowBos);
                DynamicObjectCollection flowEntry = this.getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
                // The check passes only when the service validation succeeds and neither it nor
                // frontCheck has added any result.
                if (WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, flowId, checkFlowBos) && (checkFlowBos.size()) <= 0) {

                    //提交流程校验成功
                    String msg = ResManager.loadKDString("流程校验通过", "AssessWorkflowEdit_19", "opmc-epa-formplugin");
                    getView().showSuccessNotification(msg);

                } else {
                    //弹框回调弹出流程校验未通过
                    String msg = ResManager.loadKDString("流程校验未通过", "AssessWorkflowEdit_12", "opmc-epa-formplugin");
                    this.getView().showTipNotification(msg);
                    //删除流程表体，中间环节；
                    if ("2".equals(this.getView().getPageCache().get("operationStatus"))) {
                        this.removeFlowEntry(flowId);
                    }
                    this.showCheckFlow(checkFlowBos, this.getView(), "epa_checkflow");
                }
                changeDataStatus();
                break;
            case "btnsave":
                //保存完毕要将状态置为编辑状态
                saveFlow(operateKey, flowId);
                // After a save the page works in edit mode, whatever the save's result, so later
                // node pages open as EDIT.
                getView().getPageCache().put("operationStatus", "0");
                this.getModel().setValue("status", "A");

            default:
                break;
        }
    }

    /**
     * 保存完毕要将状态置为编辑状态
     */
    private void changeDataStatus() {
        // Only pages opened from a warning switch to edit mode after publish or check.
        boolean tipRef = (boolean) this.getView().getFormShowParameter().getCustomParam("tipRef");
        //流程的版本号是按照提交保存的，而且告警提示是不再变更的；
        if (tipRef) {
            getView().getPageCache().put("operationStatus", "0");
            this.getModel().setValue("status", "A");
        }
    }

    /**
     * 前端的校验，将一部分校验数据合并到总的校验中；
     *
     * @param checkFlowBos 校验流程内容实体
     */
    private void frontCheck(List<CheckFlowBo> checkFlowBos) {
        // Checks only the first proc, and only for type 2 flows: a batch adjust node whose cached
        // lower or upper limit flag for its sequence is "1" adds one check result and stops the
        // scan, so at most one result is added.
        List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getModel().getValue(BASEDATA_PROC_ITEMS).toString(), FlowDefProcItemBo.class);
        List<FlowNodeItemBo> nodes = flowDefProcItems.get(0).getNodes();
        String lowLimitFlag = "0";
        String upLimitFlag = "0";
        for (FlowNodeItemBo nodeItemBo : nodes) {
            String workflowName = "";
            if ("2".equals(flowDefProcItems.get(0).getWorkflowtype()) && NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeItemBo.getNodeType())) {
                lowLimitFlag = this.getView().getPageCache().get("adjusetscorelowerlimit" + nodeItemBo.getNodeSeq());
                upLimitFlag = this.getView().getPageCache().get("adjustscoreuplimit" + nodeItemBo.getNodeSeq());
                if ((null != upLimitFlag && upLimitFlag.equals("1")) || (null != lowLimitFlag && lowLimitFlag.equals("1"))) {
                    if (null != this.getView().getModel().getValue("name")) {
                        workflowName = this.getView().getModel().getValue("name").toString();
                    }
                    CheckFlowBo adjustCheckFlowBo = new CheckFlowBo(
                            workflowName,
                            FlowCheckConfigConstants.getCheckTypeNode(),
                            ResManager.loadKDString(nodeItemBo.getNodeName(), "AssessWorkflowEdit_26", "opmc-epa-formplugin"),
                            FlowCheckConfigConstants.getCheckClassifyNodeConf(),
                            FlowCheckConfigConstants.checkAdjustScore());
                    checkFlowBos.add(adjustCheckFlowBo);
                    break;
                }
            }

        }
    }


    /**
     * 记录关闭
     */
    private void putClosedPageCache() {
        // Writes the no-pending-changes marker and persists the page cache immediately.
        this.getView().getPageCache().put(CLOSED, "1");
        this.getView().getPageCache().saveChanges();
    }

    /**
     * 移除关闭记录
     */
    private void removeClosedPageCache() {
        // Removes the marker and persists the cache, so the next close asks before discarding
        // changes.
        this.getView().getPageCache().remove(CLOSED);
        this.getView().getPageCache().saveChanges();
    }

    /**
     * Opens the modal publish dialog with the latest version's name and boid, the cached rule id
     * and tipRef; its close callback id routes the result to closedCallBack.
     */
    private void confirmPublish(long flowId) {
        //获得流程列表流程id
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_publishconfirm");
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
        showParameter.setCustomParam("flowname", workflow.getString("name"));
        showParameter.setCustomParam("assessruleid", this.getView().getPageCache().get("assessruleid"));
        showParameter.setCustomParam("flowid", workflow.getLong("boid"));
        Boolean ref = (Boolean) (getView().getFormShowParameter().getCustomParam("tipRef"));
        showParameter.setCustomParam("tipRef", ref);
        showParameter.setHasRight(Boolean.TRUE);
        this.getView().showForm(showParameter);
        String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operateType");

    }

    /**
     * Publish and check first save the flow and are cancelled if that fails; the node config and
     * cancel-change keys are handled here and always or conditionally cancelled.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        long flowId = getFlowId();
        switch (operateKey) {
            case "publish":
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1);
                }
                if (saveFlow(operateKey, flowId)) {
                    List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                    this.frontCheck(checkFlowBos);
                    DynamicObjectCollection flowEntry = this.getView().getParentView().getModel().getEntryEntity(FLOW_ENTRY);
                    // After a successful save and validation, copy, edit and default operations
                    // pass the flow's first proc definition id (0 when there is none) to the
                    // dynamic permission cache.
                    if (WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, flowId, checkFlowBos) && (checkFlowBos.size()) <= 0) {

                        String operateType = (String) this.getView().getFormShowParameter().getCustomParam("operateType");
                        EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(operateType);
                        if (EvalProcessOperationEnum.COPY == operation
                                || EvalProcessOperationEnum.EDIT == operation
                                || EvalProcessOperationEnum.DEFAULT == operation) {
                            DynamicObject workflow = WORK_FLOW_ENTITY_SERVICE.getWorkflowById(flowId);
                            Long procDefId = workflow.getDynamicObjectCollection("entryentity").isEmpty() ? 0L : workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                            DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(flowId, procDefId, this.getView().getParentView());
                        }
                    } else {
                        //提交流程校验失败
                        String msg = ResManager.loadKDString("流程校验未通过，发布失败。", "AssessWorkflowEdit_21", "opmc-epa-formplugin");
                        this.getView().showTipNotification(msg);
                        //删除流程表体，中间环节；
                        if ("2".equals(this.getView().getPageCache().get("operationStatus"))) {
                            this.removeFlowEntry(flowId);
                        }
                        this.showCheckFlow(checkFlowBos, this.getView(), "epa_checkflow");
                        args.setCancel(true);
                        return;
                    }
                } else {
                    args.setCancel(true);
                    return;
                }
                break;

            case CHECK_FLOW:
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e1) {
                    LOGGER.error(e1);
                }
                if (!saveFlow(operateKey, flowId)) {
                    args.setCancel(true);
                    return;
                }
                break;
            case CLOSE_NODECONFIG:
                //关闭节点配置面板
                sendDateToCustomControl(2, CLICK, null, null, null);
                args.setCancel(true);
                return;
            case OPEN_NODECONFIG:
                //打开节点配置
                String type = this.getView().getPageCache().get(CACHE_TYPE);
                String checked = this.getView().getPageCache().get(CACHE_CHECKED);
                // Without a cached click the first node of the first flow is opened, with type 2
                // when no type is cached; clickNode reads the node list only through an isEmpty
                // guard.
                if (StringUtils.isEmpty(checked)) {
                    checked = "1,1";
                }
                String flowDefProcBos = this.getView().getPageCache().get(CACHE_FLOWDEFPROCBOS);
                List<FlowDefProcBo> data = JSONArray.parseArray(flowDefProcBos, FlowDefProcBo.class);
                //--->右部size是有弹框id修改的，因为要改大小，所以需要改本页面的弹框size
                this.getView().setVisible(Boolean.FALSE, "flexpanelap1");
                clickNode(checked, data, Integer.parseInt(type == null ? "2" : type));
                args.setCancel(true);
                return;
            case CANCEL_CHANGE:
                this.getView().getParentView().getPageCache().put("clickCardEntry", "true");
                // Cancel-change switches the parent to its first tab and cancels the operation
                // when that switch fails.
                boolean isClose = ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getParentView().getPageId(), 0);
                //告警提示，跳转失败就取消关闭；
                this.getView().getParentView().getPageCache().put("clickCardEntry", "false");
                if (!isClose) {
                    args.setCancel(true);
                }
                return;
            default:
                break;
        }
    }

    /**
     * 每次新建流程，都需要生成一个boid，作为流程版本之间关系的标识
     *
     * @return 流程的boid
     */
    private long getFlowId() {
        // The flow id is generated once per page and cached, so save, check and publish all use
        // the same id.
        if (StringUtils.isNotEmpty(this.getView().getPageCache().get("flowid"))) {
            return Long.parseLong(this.getView().getPageCache().get("flowid"));
        }
        long flowId = ORM.create().genLongId(WORKFLOW_ENTITY_NUMBER);
        this.getView().getPageCache().put("flowid", String.valueOf(flowId));
        return flowId;
    }

    /**
     * Opens the given check result page as a view-only modal on the given view, passing the
     * collected check results.
     */
    public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view, String entityNumber) {

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
        showParameter.setCustomParam("checkFlowBos", checkFlowBos);
        view.showForm(showParameter);

    }

    /**
     * 校验面谈流程节点是否可以删除
     *
     * @param flowDefProcItem 流程实体
     */
    private boolean checkInterviewFlowNodeCanDelete(FlowDefProcItemBo flowDefProcItem) {
        // Returns true when any remaining node is an interview write node; an empty or null list
        // returns false.
        List<FlowNodeItemBo> flowNodeItemBoList = flowDefProcItem.getNodes();
        if (!CollectionUtils.isEmpty(flowNodeItemBoList)) {
            for (FlowNodeItemBo flowNodeItemBo : flowNodeItemBoList) {
                if (null != flowNodeItemBo.getNodeType() && flowNodeItemBo.getNodeType().equals(NodeTypeConstants.INTERVIEW_WRITE)) {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
}
