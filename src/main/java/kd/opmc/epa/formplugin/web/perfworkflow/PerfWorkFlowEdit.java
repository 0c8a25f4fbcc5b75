/*
 * Drives the edit form for an assessment flow configuration, which has a header, an activity-node
 * entry ("entryentity") whose rows say which assessment nodes are shown, and a flow entry
 * ("flowentry") that links the bill to workflow records with enabled and default flags. Form
 * events rebuild the node checkboxes and tabs, then fill two card entries: evalentryentity from
 * the linked workflows of the current tab's type, and resultconfirmentry from enabled platform
 * process definitions. A card click stores the row index in the page cache, and later buttons,
 * menu events and publish read it back to act on that workflow through the application services.
 * Per-flow page cache keys hold open sub-page ids, backup copies and publish or change-style
 * flags. The close handler compares these with a flowentry snapshot taken at bind time, then
 * either prompts the user or restores the changed workflows from their backups.
 */
package kd.opmc.epa.formplugin.web.perfworkflow;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.base.BaseShowParameter;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.common.vo.PerfworkflowBO;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import kd.opmc.epa.formplugin.web.utils.permission.CheckWorkFlowPermissionUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;

/**
 * 考核流程编辑页面
 **/
public class PerfWorkFlowEdit extends HRDataBaseEdit implements BeforeF7SelectListener, TabSelectListener,
        RowClickEventListener, AssessRuleConstants, AssessProcessConstants, PerfWorkFlowConstants {

    /**
     * Logger used only where failures are swallowed, that is the bill-copy transaction in
     * beforeBindData and the rollback transaction in rollbackFlows, so a maintainer can still see
     * those errors.
     */
    private static final Log LOG = LogFactory.getLog(PerfWorkFlowEdit.class);

    /**
     * Services are held in static fields, so every instance of this plugin calls the same service
     * objects; they carry no per-form state here, and all per-form state lives in the model and
     * the page cache.
     */
    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE = FlowDefProcApplicationService.getInstance();
    private static final PerfParamConfigApplicationService PERF_PARAM_CONFIG_APPLICATION_SERVICE = PerfParamConfigApplicationService.getInstance();

    /**
     * EPA_WORKFLOWTYPE names the header field. The two values below are the only ones the code
     * branches on: EPA_EVAWORKFLOW shows the full set of activity nodes and flow tabs, and
     * EPA_INTERVIEWWORKFLOW leaves only the interview node shown.
     */
    private final static String EPA_WORKFLOWTYPE = "epaworkflowtype";
    private final static String EPA_EVAWORKFLOW = "10";
    private final static String EPA_INTERVIEWWORKFLOW = "20";



    /**
     * Passes straight to the interface default, so a double click does nothing beyond a single
     * click; row selection is recorded only by entryRowClick.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // When the form is embedded under a scheme or activity page, the main toolbar is hidden so
        // the host page keeps control of save and close.
        IFormView parentView = getView().getParentView();
        if (parentView != null && ("epa_scheme".equals(parentView.getEntityId())
                || "epa_activity".equals(parentView.getEntityId()))) {
            this.getView().setVisible(false, new String[]{"tbmain"});
        }
        // 复制单据时先复制流程，生成新的流程Id赋值给流程分录，复制失败则回滚
        if (isCopyBill((BillShowParameter) this.getView().getFormShowParameter())) {
            // The workflow copy writes process definitions and workflows through several service
            // calls; the transaction makes them succeed or fail together.
            TXHandle required = TX.required();
            try {
                this.copyWorkFlow();
            } catch (Exception exp) {
                LOG.error("beforeBindData copyWorkFlow  fail:", exp);
                // The exception is logged and not rethrown, so the form still opens; marking the
                // transaction for rollback discards any records copyWorkFlow already wrote.
                required.markRollback();
            } finally {
                required.close();
            }
            // 给复制的标签,控制类别,自定义赋值
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            // After copying, the header checkboxes and tab custom-name fields are rebuilt from the
            // copied node rows, because the copy path skips afterLoadData.
            this.initCartConfig(dynamicObjects);
            this.initTabCustome(dynamicObjects);
        }

        // Baseline for the close check: saveFlowEntry and the refreshcard operation set this to
        // "yes"; while it stays "no", beforeClosed clears the entry change flags so only header
        // edits can trigger the unsaved-changes prompt.
        getPageCache().put("change_entity_flag", "no");

        String workflowType = (String) getModel().getValue(EPA_WORKFLOWTYPE);
        // The interview panel and checkbox6 are hidden for the evaluation type and the interview
        // panel is shown for the interview type; any other value leaves both as the layout set
        // them.
        if (EPA_EVAWORKFLOW.equals(workflowType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"perfinterview", "checkbox6"});
        } else if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"perfinterview"});
        }
        // flexpanelap1 is shown only for EPA_EVAWORKFLOW; a null or interview type hides it.
        this.getView().setVisible(EPA_EVAWORKFLOW.equals(workflowType) ? Boolean.TRUE : Boolean.FALSE, new String[]{"flexpanelap1"});

        Object option = this.getView().getFormShowParameter().getCustomParams().get("option");
        // When opened to insert a history record, the type and number are locked so the inserted
        // version stays in the same series as the record it extends.
        if (null != option && "insertdata_his".equals(option.toString())) {
            this.getView().setEnable(Boolean.FALSE, "epaworkflowtype", "number");
        }
    }

    /**
     * 是否为复制单据
     *
     * @param billShowParameter
     * @return
     */
    protected boolean isCopyBill(BillShowParameter billShowParameter) {
        // A bill counts as a copy only when all three hold: it has a primary key (the source
        // bill), it is opening as ADDNEW, and the caller passed the "iscopy" custom parameter; a
        // missing key or any other status returns false at once.
        if (null == billShowParameter.getPkId()) {
            return false;
        }
        if (billShowParameter.getBillStatus() != BillOperationStatus.ADDNEW) {
            return false;
        }
        if (!billShowParameter.getCustomParams().containsKey("iscopy")) {
            return false;
        }

        return billShowParameter.getCustomParams().containsKey("iscopy");
    }

    /**
     * Copies the workflows linked by the bill being copied so that the new bill gets its own
     * records. Disabled flow rows are dropped. Nothing is copied when no shown node uses workflows
     * or none of the linked workflows load. Otherwise the process definitions are cloned under new
     * ids, the workflows are cloned pointing at those definitions and saved, and finally each flow
     * row is rewritten to the new workflow id. For example, rows for workflows 11 and 12 end up
     * pointing at two freshly generated ids in the same order.
     */
    protected void copyWorkFlow() {
        DynamicObjectCollection flowEntrys = this.getModel().getEntryEntity("flowentry");
        // removeIf acts on the model's own collection, so disabled rows vanish from the copied
        // bill itself, not only from this local variable.
        flowEntrys.removeIf(e -> !e.getBoolean("isenable"));
        if (CollectionUtils.isEmpty(flowEntrys)) {
            this.getModel().updateEntryCache(flowEntrys);
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Only the target-setting, evaluation and interview nodes use workflows; if none of them
        // is shown, every flow row is cleared because the copy would reference workflows it can
        // never use.
        boolean hasFlow = entryEntity.stream().filter(e -> e.getBoolean("isshow"))
                .anyMatch(e -> Arrays.asList(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId(), NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.PERF_INTERVIEW.getNodeId())
                        .contains(e.getLong("node_id")));
        if (!hasFlow) {
            flowEntrys.clear();
            this.getModel().updateEntryCache(flowEntrys);
            return;
        }
        //获取被复制的考核流程
        Set<Long> workflowIds = flowEntrys.stream().map(p -> p.getLong("flowid")).collect(Collectors.toSet());
        // Loads the source workflows; ids that no longer exist are absent from the result, which
        // the next two steps rely on.
        DynamicObject[] oldWorkflows = WORK_FLOW_APPLICATION_SERVICE.loadWorkflows(workflowIds);
        // An empty result means none of the linked workflows survive, so the flow entry is emptied
        // rather than left pointing at missing records.
        if (0 == oldWorkflows.length) {
            flowEntrys.clear();
            this.getModel().updateEntryCache(flowEntrys);
            return;
        }
        // 去除分录中非复制考核单中已保存的数据
        Set<Long> copyFlowIds = Arrays.stream(oldWorkflows).map(e -> e.getLong("id")).collect(Collectors.toSet());
        // Keeps only rows whose workflow actually loaded, so the id mapping built later has a
        // value for every remaining row.
        flowEntrys.removeIf(e -> !copyFlowIds.contains(e.getLong("flowid")));

        //获取被复制考核流程的流程定义
        List<Long> procIds = Arrays.stream(oldWorkflows).map(p -> p.getDynamicObjectCollection("entryentity").stream()
                .map(q -> q.getLong("flowdefproc")).collect(Collectors.toList())).reduce((a, b) -> {
            // The reduce appends each workflow's flowdefproc list onto the first list; get()
            // cannot fail here because oldWorkflows was checked to be non-empty above.
            a.addAll(b);
            return a;
        }).get();

        // 复制流程定义
        DynamicObject[] oldFlowDefs = FLOW_DEF_PROC_APPLICATION_SERVICE.getFlowDefProcWithoutEntry(procIds);
        // 生成流程定义Id
        long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", oldFlowDefs.length);
        this.copyFlowDefs(oldFlowDefs, procIds, oldDefIds);

        // 记录流程定义新旧值映射关系
        Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
        // Pairs each old definition id with its new id by position; for example, old definitions 7
        // and 8 with generated ids 101 and 102 give {7→101, 8→102}, which copyWorkFlows uses to
        // repoint entry rows.
        int k = 0;
        for (DynamicObject oldFlowDef : oldFlowDefs) {
            oldNewDefIdMap.put(oldFlowDef.getLong("id"), oldDefIds[k++]);
        }
        // 获取新考核流程Id
        long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);
        // Workflows are saved before the flow rows are rewritten, so the new ids written into
        // flowentry already exist inside the same transaction.
        WORK_FLOW_APPLICATION_SERVICE.save(this.copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));
        // Same positional pairing as the definition map, here from old workflow id to new workflow
        // id; updateWorkFlowEntryCache looks rows up in it by their current flowid.
        Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
        int i = 0;
        for (DynamicObject oldWorkFlow : oldWorkflows) {
            oldNewFlowIdMap.put(oldWorkFlow.getLong("id"), newFlowIds[i++]);
        }
        this.updateWorkFlowEntryCache(flowEntrys, oldNewFlowIdMap);
    }

    /**
     * 复制流程定义
     *
     * @param flowDefProc
     * @param procIds
     * @param defIds
     */
    protected void copyFlowDefs(DynamicObject[] flowDefProc, List<Long> procIds, long[] defIds) {
        // Clones each process definition together with its nodes. Every field except id is copied,
        // the i-th definition gets defIds[i], and each node's defproc is pointed at that new id.
        // Nodes are read from the map keyed by the old definition id, so every old definition must
        // have an entry there. Definitions and nodes are saved in one call at the end.
        DynamicObjectCollection newFlowDefs = new DynamicObjectCollection();
        DynamicObjectCollection newNodes = new DynamicObjectCollection();
        Map<Long, List<DynamicObject>> flowDefNode = FLOW_DEF_PROC_APPLICATION_SERVICE.getFlowDefNode(procIds);
        // Only the id is skipped so the copy keeps the same names, settings and node layout while
        // getting its own key.
        Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
        int i = 0;
        for (DynamicObject oldFlowDef : flowDefProc) {
            DynamicObject newFlowDef = FLOW_DEF_PROC_APPLICATION_SERVICE.generateDefProcEmptyDynamicObject();
            HRDynamicObjectUtils.copy(oldFlowDef, newFlowDef, ignoreKeys);
            long id = defIds[i];
            newFlowDef.set("id", id);
            List<DynamicObject> oldNodes = flowDefNode.get(oldFlowDef.getLong("id"));
            for (DynamicObject oldNode : oldNodes) {
                DynamicObject newNode = FLOW_DEF_PROC_APPLICATION_SERVICE.generateDefNodeEmptyDynamicObject();
                HRDynamicObjectUtils.copy(oldNode, newNode, ignoreKeys);
                newNode.set("defproc", id);
                newNodes.add(newNode);
            }
            newFlowDefs.add(newFlowDef);
            i++;
        }
        // Saving definitions and nodes in one call means no new definition is stored without its
        // nodes.
        FLOW_DEF_PROC_APPLICATION_SERVICE.saveProcAndNode(newFlowDefs, newNodes);
    }

    /**
     * 复制考核工作流
     *
     * @param workflows
     * @param flowIds
     * @param oldNewDefIdMap
     * @return
     */
    protected DynamicObjectCollection copyWorkFlows(DynamicObject[] workflows, long[] flowIds,
                                                    Map<Long, Long> oldNewDefIdMap) {
        // Counts entry rows across all workflows so one batch of row ids can be generated. Ids are
        // handed out from the end of the array: with two workflows of 2 and 1 rows, flowEntrySize
        // is 3, the first workflow's rows get ids[2] and ids[1], and the second gets ids[0].
        int flowEntrySize = Arrays.stream(workflows).mapToInt(p -> p.getDynamicObjectCollection("entryentity").size())
                .sum();
        long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        DynamicObjectCollection newWorkflows = new DynamicObjectCollection();
        int i = 0;
        for (DynamicObject oldWorkFlow : workflows) {
            DynamicObject newWorkflow = WORK_FLOW_APPLICATION_SERVICE.generateEmptyDynamicObject();
            // Skips the version keys (id, boid, masterid, entryboid, sourcevid) so the clone
            // starts its own version series instead of joining the source's history.
            Set<String> ignoreKeys = new HashSet<>(
                    Arrays.asList("id", "boid", "masterid", "entryboid", "sourcevid"));
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            long id = flowIds[i];
            newWorkflow.set("id", id);
            // id and boid are set to the same new value, making the clone its own business object.
            // publishstatus is reset to "10", which banFlow treats as not yet published, so a
            // copied flow must be published again before checkFlowEntry accepts it.
            newWorkflow.set("boid", id);
            newWorkflow.set("publishstatus", "10");
            for (DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                flowEntrySize--;
                aFlowEntry.set("id", flowEntryIds[flowEntrySize]);
                aFlowEntry.set("entryboid", flowEntryIds[flowEntrySize]);
                // Repoints each row from the old definition to its clone through the map built in
                // copyWorkFlow; an id missing from the map would set the field to null.
                aFlowEntry.set("flowdefproc", oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            i++;
            newWorkflows.add(newWorkflow);
        }

        return newWorkflows;
    }

    protected void updateWorkFlowEntryCache(DynamicObjectCollection flowEntrys, Map<Long, Long> oldNewFlowIdMap) {
        int i = 0;
        // New flow rows need their own primary keys so they do not collide with the source bill's
        // rows; one id per row is generated and used for both id and entryboidflow.
        long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", flowEntrys.size());
        for (DynamicObject entry : flowEntrys) {
            // flowid and flowvid are both set to the new workflow id because the clone has no
            // earlier version; getAllWorkFlows then loads it by that id.
            Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowid"));
            entry.set("flowid", newFlowId);
            entry.set("flowvid", newFlowId);
            long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("entryboidflow", newPerfFlowEntryId);
            entry.set("id", newPerfFlowEntryId);
        }
        this.getModel().updateEntryCache(flowEntrys);
    }

    @Override
    public void registerListener(EventObject e) {
        // Listens for clicks on the config and card buttons, row clicks on both card entries, the
        // F7 picker of sumperflevel and tab switches; beforeF7Select also handles scoresystem.
        super.registerListener(e);
        this.addClickListeners("vecsetting", "flowedit");
        this.addClickListeners("flowview", "flowcopy");
        ((EntryGrid) this.getControl("evalentryentity")).addRowClickListener(this);
        ((EntryGrid) this.getControl("resultconfirmentry")).addRowClickListener(this);
        ((BasedataEdit) this.getControl("sumperflevel")).addBeforeF7SelectListener(this);
        ((Tab) this.getView().getControl("activitycontenttabap")).addTabSelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Only the two performance-summary pickers are filtered; any other F7 field opens with its
        // default list.
        final String f7Name = beforeF7SelectEvent.getProperty().getName();
        if ("sumperflevel".equals(f7Name)) {
            setF7Filter(beforeF7SelectEvent, "hbss_perflevel");
        }

        if ("scoresystem".equals(f7Name)) {
            setF7Filter(beforeF7SelectEvent, "hbss_scoresystem");
        }
    }

    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent, String entityId) {
        // Rebuilds the picker's list filter. The built-in control-strategy filter is removed and
        // replaced by a base-data filter limited to the orgs where the current user holds the
        // given permission item on epa_activity, so the choices follow activity permissions rather
        // than this form's own.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // Removing every ctrlstrategy filter first keeps the built-in org restriction from being
        // combined with the permission-based one added below.
        qFilters.removeIf(filter -> "ctrlstrategy".equals(filter.getProperty()));
        String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
        // Permission is checked against the epa_activity entity in its business app, not against
        // this form.
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                Long.valueOf(RequestContext.get().getCurrUserId()), appId, "epa_activity", "47150e89000000ac");
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        beforeF7SelectEvent.getCustomQFilters().add(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Builds the node rows for a new bill, restores tab custom fields when opened to insert or
        // copy a history record, and syncs the checkboxes. When the performance-summary parameter
        // is off, the summary node is also hidden.
        super.afterCreateNewData(e);

        // 判断【考核流程配置】分录中是否有值。
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");

        // 考核流程历史版本处理
        final Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // his_action is set by history-version callers; the insert and copy actions carry node
        // rows whose custom names must be shown.
        String action = (String) customParams.get("his_action");

        // 生成分录，设置分录默认值和表头默认值。
        this.initNewEntry(dynamicObjectCollection);

        // Only these two history actions load stored custom names here; a plain new bill leaves
        // the fields as initNewEntry and the layout defaults set them.
        if (HRStringUtils.equals(action, "open_insert_data_page") || HRStringUtils.equals(action, "open_copy_his_data_page")) {
            this.initTabCustome(dynamicObjectCollection);
        }
        // 设置标签名称
        this.initCartConfig(dynamicObjectCollection);
        // 结果汇总开关未开时隐藏【结果汇总】
        if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
            // A non-empty number is treated as existing data. There the summary row keeps its
            // isshow value and the checkbox stays visible only if the summary node is already
            // shown; new data has its summary row forced hidden.
            boolean isModifyData = HRStringUtils.isNotEmpty(getModel().getDataEntity().getString("number"));
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            boolean isHidePerfSum = true;
            if (entryEntity != null && entryEntity.size() > 0) {
                for (DynamicObject dynamicObject : entryEntity) {
                    DynamicObject node = dynamicObject.getDynamicObject("node");
                    if (HRObjectUtils.isEmpty(node)) {
                        continue;
                    }
                    Long tabId = node.getLong("id");
                    // Stops at the first summary row. For existing data, a shown summary row keeps
                    // checkbox3 visible even though the parameter is off; otherwise the checkbox
                    // is cleared and hidden below.
                    if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                        if (isModifyData && dynamicObject.getBoolean("isshow")) {
                            isHidePerfSum = false;
                        }
                        if (!isModifyData) {
                            dynamicObject.set("isshow", false);
                        }
                        break;
                    }
                }
            }
            // Stays true when no summary row exists or the row is hidden, so checkbox3 is
            // unchecked and hidden.
            if (isHidePerfSum) {
                getModel().setValue("checkbox3", Boolean.FALSE);
                getView().setVisible(false, new String[]{"checkbox3"});
            }
        }
    }

    @Override
    public void afterLoadData(EventObject e) {
        // On loading a saved bill, the header checkboxes and the tab custom-name fields are
        // rebuilt from the stored node rows, because those header fields are filled only from the
        // rows.
        super.afterLoadData(e);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        this.initCartConfig(dynamicObjects);
        this.initTabCustome(dynamicObjects);
    }

    /**
     * 初始化流程分别标签自定义
     *
     * @param dynamicObjects
     */
    protected void initTabCustome(DynamicObjectCollection dynamicObjects) {
        // Copies each node row's customname (and settingmode for the target, evaluation and
        // interview nodes) into the matching header field; saveTabCustome does the reverse before
        // save. Rows for other nodes are ignored.
        for (DynamicObject dyc : dynamicObjects) {
            final Long nodeId = dyc.getLong("node.id");
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
                this.getModel().setValue("targetcustomname", dyc.getString("customname"));
                this.getModel().setValue("targetsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
                this.getModel().setValue("perfcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
                this.getModel().setValue("resultcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
                this.getModel().setValue("evalcustomname", dyc.getString("customname"));
                this.getModel().setValue("evalsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                this.getModel().setValue("sumcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                this.getModel().setValue("interviewcustomname", dyc.getString("customname"));
                this.getModel().setValue("interviewsetmode", dyc.get("settingmode"));
            }
        }
    }

    /**
     * 每次面板发生状态变化都需要执行这个方法
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        // Runs after every bind. It sets toolbar visibility, fills today's date into bsed unless a
        // history version is being viewed, rebuilds both card entries and snapshots flowentry for
        // the close check. It also forces mplevelset to be required and, on copy, clears the
        // summary fields.
        super.afterBindData(e);
        showTabButton();
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (!HRStringUtils.equals(option, "showhisversion")) {
            // 生效日期
            this.getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
        }
        // The changed flag is cleared right after the date default, so that default alone does not
        // count as a user edit when closing.
        this.getModel().setDataChanged(false);
        // Edit-only buttons for adding flows appear only when getAreaStatus reports EDIT, which
        // requires status "A".
        OperationStatus areaStatus = this.getAreaStatus();
        if (OperationStatus.EDIT == areaStatus) {
            this.getView().setVisible(Boolean.TRUE, "addflow", "addtargetflow", "addinterviewflow");
        } else {
            this.getView().setVisible(Boolean.FALSE, "addflow", "addtargetflow", "addinterviewflow");
        }
        // The status is kept so flowChangeConfirm can restore it if the user chooses to keep
        // editing. The flowentry snapshot stored a few lines below is what getChangeMap compares
        // against at close, so it must be taken after binding and before any user change.
        getPageCache().put("flowStatus", (String) this.getModel().getValue("status"));

        // 获取流程对应流程数据
        buildEvalEntryEntity(getWorkflowType(""));

        // 构建结果确认环节选项
        buildResultConfirmEntity();

        // 保存初始时流程配置分录数据
        getPageCache().putBigObject("originFlowEntry", SerializationUtils.toJsonString(this.getModel().getEntryEntity("flowentry")));
        this.initTips();
        // 强制设置必填属性
        ComboEdit mplevelsetControl = (ComboEdit) this.getControl("mplevelset");
        // The null check covers layouts without this control; where it exists it is always
        // required.
        if (mplevelsetControl != null) {
            mplevelsetControl.setMustInput(true);
        }
        // A copied bill must not inherit the source's score system and level, which may belong to
        // another org.
        if (isCopyBill((BillShowParameter) this.getView().getFormShowParameter())) {
            // 复制单据时清空汇总相关字段
            this.clearPerfSumTempVal();
        }
        // With the summary parameter off, checkbox3 is hidden only when unchecked; an existing
        // bill with the summary already checked keeps it visible.
        if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
            Boolean checkbox3 = (Boolean) this.getModel().getValue("checkbox3");
            if (!checkbox3) {
                getModel().setValue("checkbox3", Boolean.FALSE);
                getView().setVisible(false, new String[]{"checkbox3"});
            }
        }

    }

    protected void initTips() {
        // For each control key, the first string in the set (in the set's iteration order) becomes
        // a plain text tip on that control; keys with empty sets are skipped.
        final Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_perfworkflow");
        tipsMap.forEach((key, value) -> {
            if (0 == value.size()) {
                return;
            }
            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
            textProps.put("tips", textTips);
            this.getView().updateControlMetadata(key, textProps);
        });
    }

    private void showTabButton() {
        // 查看历史版本时隐藏启用、停用按钮
        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        // When viewing a history version, enable and disable are hidden because they would act on
        // the current version, not the one shown.
        if (HRStringUtils.equals(option, "showhisversion")) {
            this.getView().setVisible(Boolean.FALSE, "bar_disable", "bar_enable");
        }
        showTabMenu();
        addViewShowSubmit();
        // These buttons are always hidden; save is shown again below only in EDIT area status.
        this.getView().setVisible(false, new String[]{"bar_modify", "bar_saveandnew",
                "bar_revise", "bar_reviserecord", "bar_delete"});
        // 编辑状态显示保存按钮
        OperationStatus areaStatus = this.getAreaStatus();
        if (OperationStatus.EDIT == areaStatus) {
            this.getView().setVisible(Boolean.TRUE, "bar_save");
        }
    }

    /**
     * 动态显示提交、撤销按钮
     */
    private void addViewShowSubmit() {
        // Submit and unsubmit are shown only when no history action is in progress, the status is
        // "A" or "B", and audit is enabled for this form id; all three must hold.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        final String action = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        final String formId = this.getView().getFormShowParameter().getFormId();
        boolean isShow = HRStringUtils.isEmpty(action) && (HRStringUtils.equals("A", dynamicObject.getString("status")) || HRStringUtils.equals("B", dynamicObject.getString("status")))
                && HRBaseDataConfigUtil.getAudit(formId);
        this.getView().setVisible(isShow, "bar_submit", "bar_unsubmit");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // For any saving operation, the bill must have at least one shown node; otherwise the
        // click is cancelled with a tip before the operation starts.
        String opKey = evt.getOperationKey();
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey)
                || HRStringUtils.equals("confirmchange", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Any shown row counts, whatever node it is.
            boolean anyConfig = entryEntity.stream()
                    .anyMatch(e -> e.getBoolean("isshow"));
            if (!anyConfig) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择考核活动。",
                        "PerfWorkFlowEdit_0", "opmc-epa-formplugin", new Object[0]));
                evt.setCancel(true);
                return;
            }

            String workflowType = (String) getModel().getValue(EPA_WORKFLOWTYPE);
            // For the non-interview types, at least one of target setting, evaluation or summary
            // must be shown; any single one of the three passes this check.
            if (!EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
                boolean mustConfig = entryEntity.stream().filter(e -> e.getBoolean("isshow"))
                        .anyMatch(e -> Arrays.asList(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId(), NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.PERF_SUM.getNodeId())
                                .contains(e.getLong("node_id")));
                if (!mustConfig) {
                    this.getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动，请至少选中“指标制定”及“绩效评估”或选中“结果汇总”",
                            "PerfWorkFlowEdit_1", "opmc-epa-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
            }


            // Last check: every shown node that uses workflows needs a published default workflow
            // of its type.
            if (checkFlowEntry()) {
                evt.setCancel(true);
            }
        }
    }

    private boolean checkFlowEntry() {

        // For each shown node among target setting, evaluation and interview (only the interview
        // node when the header type is EPA_INTERVIEWWORKFLOW), it looks for a workflow of the
        // matching type that is published ("20") and marked default in flowentry. It returns true
        // (block) at the first node without one, after showing a tip naming that node.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String workflowType = (String) getModel().getValue(EPA_WORKFLOWTYPE);
        for (DynamicObject aEntry : entryEntity) {
            if (!aEntry.getBoolean("isshow")) {
                continue;
            }
            DynamicObject node = aEntry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            final Long nodeId = node.getLong("id");
            // Interview-type bills check only the interview node, whatever other rows are shown.
            if (EPA_INTERVIEWWORKFLOW.equals(workflowType) && !nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                continue;
            }
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()) || nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId()) || nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
                // Default flow ids come from flowentry rows flagged isdefaultflow, compared as
                // strings.
                Set<String> defaultFlowIds = dynamicObjects.stream().filter(e -> e.getBoolean("isdefaultflow"))
                        .map(e -> e.getString("flowid")).collect(Collectors.toSet());
                // Type codes follow getWorkflowType: "1" for target setting, "2" for evaluation,
                // "3" for interview; evaluation is the starting value.
                String flowType = "2";
                if (NodeTabMapEnum.PERF_INTERVIEW.getNodeId().equals(nodeId)) {
                    flowType = "3";
                } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().equals(nodeId)) {
                    flowType = "1";
                }

                DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
                String finalFlowType = flowType;
                // When the bill is audited, flowentry stores business ids, so workflows are
                // matched by boid; otherwise by id. For example, an unaudited default row with
                // flowid 55 matches only the workflow whose id is 55.
                boolean hasFlow = Arrays.stream(workflows)
                        .anyMatch(p -> p.getString("workflowtype").equals(finalFlowType) && "20"
                                .equals(p.getString("publishstatus")) && defaultFlowIds.contains(isAudit() ? p.getString("boid") : p.getString("id")));

                if (!hasFlow) {
                    this.getView().showTipNotification(ResManager.loadKDString("请创建一条已发布且设为默认的{0}流程。",
                            "PerfWorkFlowEdit_2", "opmc-epa-formplugin", new Object[]{node.getString("name")}));
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        // Handles three groups of fields. An activity checkbox toggles its node row (and the
        // paired target or evaluation row) and redraws the tabs. The exchange toggles and
        // mplevelset show or hide and require the score-system and level fields. A change of
        // header type rebuilds all node rows.
        final String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first change in the set is read, so this assumes a single-row change per event.
        final ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        // Every control inside flexpanelap_config is an activity checkbox; its key is matched
        // against the changed field.
        final Set<String> checkBoxs = ((Container) getControl("flexpanelap_config")).getItems().stream().map(Control::getKey).collect(Collectors.toSet());
        if (checkBoxs.contains(fieldKey)) {
            Set<String> tabIds = new HashSet<>(2);
            // updateCartConfig cached each checkbox key with its node id, which is how a checkbox
            // is tied back to its node row.
            String tabId = getPageCache().get(fieldKey);
            tabIds.add(tabId);
            if (!HRStringUtils.isEmpty(tabId)) {
                // Target setting and evaluation are toggled together: checking either also shows
                // the other, so tabIds holds two ids, for example {targetId, evalId}.
                if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().equals(Long.parseLong(tabId))) {
                    tabIds.add(NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString());
                } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(Long.parseLong(tabId))) {
                    tabIds.add(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString());
                }
            }

            // 选择考核活动，配置考核标签
            DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : dynamicObjects) {
                DynamicObject node = entry.getDynamicObject("node");
                // Both paired rows take the new value, but defaults are written only for the
                // clicked node's tab (tabId), not for its pair.
                if (tabIds.contains(node.getString("id"))) {
                    entry.set("isshow", changeData.getNewValue());
                    if (changeData.getNewValue() instanceof Boolean && (Boolean) changeData.getNewValue()) {
                        setTabDefaultValue(Long.valueOf(tabId));
                    }
                }
            }
            // 重新画考核顺序
            showTabMenu();
            // 设置标签名称
            initCartConfig(dynamicObjects);

            // With the summary parameter off, unchecking checkbox3 hides it so it cannot be turned
            // back on.
            if (HRStringUtils.equals("checkbox3", fieldKey) && !(Boolean) changeData.getNewValue() && !PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
                getModel().setValue("checkbox3", Boolean.FALSE);
                getView().setVisible(false, new String[]{"checkbox3"});
            }

        } else if (!"scoresystem".equals(fieldKey)) {
            // In only-aggregation mode with summary selected, the score system is shown and
            // required when either exchange toggle is true, and hidden when both are false.
            if ("ismpsopexchange".equals(fieldKey)) {
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = (BasedataEdit) this.getControl("scoresystem");
                    if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        getView().setVisible(Boolean.TRUE, new String[]{"scoresystem"});
                        scoreSystem.setMustInput(Boolean.TRUE);
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[]{"scoresystem"});
                    }
                }
            } else if ("ismplevelexchange".equals(fieldKey)) {
                if (checkOnlyAggregation() && perfsumSelected()) {
                    BasedataEdit scoreSystem = (BasedataEdit) this.getControl("scoresystem");
                    if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        getView().setVisible(Boolean.TRUE, new String[]{"scoresystem"});
                        scoreSystem.setMustInput(Boolean.TRUE);
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[]{"scoresystem"});
                    }
                    // Turning level exchange on presets mplevelset to SETTINGSELF and turning it
                    // off clears it; initValue is used, then the field is redrawn.
                    if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        getModel().initValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
                        getView().updateView("mplevelset");
                    } else {
                        getModel().initValue("mplevelset", null);
                        getView().updateView("mplevelset");
                    }
                    // SETTINGSELF means the summary level is set on this form, so sumperflevel is
                    // shown and required; any other value hides it.
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[]{"sumperflevel"});
                        BasedataEdit sumperlevel = (BasedataEdit) this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else {
                        getView().setEnable(Boolean.TRUE, new String[]{"sumperflevel"});
                        getView().setVisible(Boolean.FALSE, new String[]{"sumperflevel"});
                    }
                } else {
                    // Outside only-aggregation mode, level exchange controls whether mplevelset is
                    // shown and required, and sumperflevel follows mplevelset as above.
                    if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                        getView().setVisible(Boolean.TRUE, new String[]{"mplevelset"});
                        ComboEdit mplevelset = (ComboEdit) this.getControl("mplevelset");
                        mplevelset.setMustInput(true);
                        if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                            getView().setVisible(Boolean.TRUE, new String[]{"sumperflevel"});
                            getView().setEnable(Boolean.TRUE, new String[]{"sumperflevel"});
                            BasedataEdit sumperlevel = (BasedataEdit) this.getControl("sumperflevel");
                            sumperlevel.setMustInput(Boolean.TRUE);
                        } else {
                            getView().setVisible(Boolean.FALSE, new String[]{"sumperflevel"});
                        }
                    } else {
                        getView().setVisible(Boolean.FALSE, new String[]{"mplevelset"});
                        ComboEdit mplevelset = (ComboEdit) this.getControl("mplevelset");
                        mplevelset.setMustInput(false);
                        getView().setVisible(Boolean.FALSE, new String[]{"sumperflevel"});
                        getView().setEnable(Boolean.FALSE, new String[]{"sumperflevel"});
                    }
                }
            } else if ("mplevelset".equals(fieldKey)) {
                // mplevelset changes are handled here only outside only-aggregation mode:
                // SETTINGSELF shows and requires sumperflevel, KEEPSAME hides it, and any other
                // value disables it.
                if (!checkOnlyAggregation() || !perfsumSelected()) {
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.TRUE, new String[]{"sumperflevel"});
                        getView().setEnable(Boolean.TRUE, new String[]{"sumperflevel"});
                        BasedataEdit sumperlevel = (BasedataEdit) this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                        getView().setVisible(Boolean.FALSE, new String[]{"sumperflevel"});
                    } else {
                        getView().setEnable(Boolean.FALSE, new String[]{"sumperflevel"});
                    }
                }
            }
        }
        // Runs for every field after the branches above; only the header type triggers a rebuild.
        switch (fieldKey) {
            case "epaworkflowtype":
                dealSwitchEpaWorkflowType();
                break;
            default:
                break;
        }

    }

    /**
     * A change of header type discards all node rows and rebuilds them from the node list with the
     * new type's defaults, because an empty collection sends initNewEntry down its full-rebuild
     * path; custom names and setting modes on the old rows are lost.
     */
    protected void dealSwitchEpaWorkflowType() {
        // 重新生成分录
        initNewEntry(new DynamicObjectCollection());
        // 获取分录
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        // 设置自定义控件
        this.initCartConfig(dynamicObjects);

        // 根据表头字段切换流程信息页签可见
        String workflowType = (String) getModel().getValue(EPA_WORKFLOWTYPE);

        // The five flow tabs are visible only for EPA_EVAWORKFLOW; the interview type and any
        // other value hide them.
        boolean flowTabIsVisble = false;
        // 隐藏和显示流程Tab
        if (EPA_EVAWORKFLOW.equals(workflowType)) {
            flowTabIsVisble = true;
            this.getView().setVisible(Boolean.FALSE, new String[]{"perfinterview", "checkbox6"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap1", "checkbox1", "checkbox2", "checkbox3", "checkbox4", "checkbox5"});

        } else if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"perfinterview", "checkbox6"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            // The interview type makes the interview custom name and setting mode required, since
            // that node is always shown there.
            this.setCusNameMust("interviewcustomname", Boolean.TRUE);
            this.setCusNameMust("interviewsetmode", Boolean.TRUE);
        }
        // 隐藏和显示流程Tab
        this.getView().setVisible(flowTabIsVisble, new String[]{"targetformulate", "evalprocess", "perfsum", "perfcalibration", "resultconfirm"});
    }


    /**
     * 获取正在新增或编辑的子流程名称
     *
     * @return
     */
    protected List<String> isWorkFlowEntriesEdit() {
        // Scans page cache keys starting with "workFlowPageId" (written by showFlowItem), looks up
        // each sub-page that is still open and returns the names of those in EDIT or ADDNEW.
        // Closed pages and pages opened for viewing are skipped.
        List<Map.Entry<String, String>> existPage = getPageCache().getAll().entrySet().stream()
                .filter(e -> e.getKey().startsWith("workFlowPageId")).collect(Collectors.toList());
        List<String> workFlowNames = new ArrayList<>(existPage.size());
        for (Map.Entry<String, String> aPage : existPage) {
            IFormView view = getView().getView(aPage.getValue());
            if (null == view) {
                continue;
            }
            BaseShowParameter baseShowParameter = (BaseShowParameter) view.getFormShowParameter();
            // Only editing or adding pages block operations; view pages do not.
            if (!OperationStatus.EDIT.equals(baseShowParameter.getStatus())
                    && !OperationStatus.ADDNEW.equals(baseShowParameter.getStatus())) {
                continue;
            }
            Object value = view.getModel().getValue("name");
            // A page without a name yet contributes a single space, so the list still counts it
            // and beforeClosed still blocks closing.
            workFlowNames.add(null == value ? " " : value.toString());
        }
        return workFlowNames;
    }


    /**
     * 节点切换，切换不同标签时，对应的流程展示也要切换
     * @param tabSelectEvent
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Switching to the target, evaluation or interview tab shows the flow panel and reloads
        // the cards of that tab's type; the result-confirmation tab hides the panel and reloads
        // the process cards; other tabs only hide the panel.
        String tabName = tabSelectEvent.getTabKey();

        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap7"});
            // 构建流程选项
            buildEvalEntryEntity(getWorkflowType(tabName));
        } else if (HRStringUtils.equals(NodeTabMapEnum.RESULT_CONFIRM.getTabName(), tabName)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
            // 构建结果确认流选项
            buildResultConfirmEntity();
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7"});
        }
    }

    /**
     * 获取页面区域状态
     *
     * @return
     */
    private OperationStatus getAreaStatus() {
        // The area is editable only when the form was not opened for viewing, the cached
        // pageStatus is not view, and the bill status is "A"; any other combination is treated as
        // view.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        final String pageStatus = this.getView().getPageCache().get("pageStatus");
        final String status = (String) this.getModel().getValue("status");
        if (OperationStatus.VIEW != operationStatus && !OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus) && "A".equals(
                status)) {
            return OperationStatus.EDIT;
        } else {
            return OperationStatus.VIEW;
        }
    }

    /**
     * 【考核流程配置】, 新增数据，初始化分录
     *
     * @param dynamicObjectCollection
     */
    private void initNewEntry(DynamicObjectCollection dynamicObjectCollection) {
        // Rebuilds entryentity with one row per node from getPassessNodes. An empty argument
        // creates every row with defaults for the current type. A non-empty argument reuses an
        // existing row for each node whose number matches, so its settings survive.
        final List<DynamicObject> dynamicObjects = getPassessNodes();
        final IFormView view = getView();
        // 模型数据管理器
        AbstractFormDataModel model = (AbstractFormDataModel) getView().getModel();
        // 开始初始化
        model.beginInit();
        DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
        DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
        String workflowType = (String) getModel().getValue(EPA_WORKFLOWTYPE);
        // The full-rebuild path: interview-type bills show only the interview node; other types
        // show every node except interview.
        if (HRObjectUtils.isEmpty((dynamicObjectCollection)) || dynamicObjectCollection.size() == 0) {
            // 删除分录数据
            view.getModel().deleteEntryData("entryentity");
            // 初始化分录节点数据
            for (DynamicObject entry : dynamicObjects) {
                final DynamicObject entryBbj = new DynamicObject(dynamicObjectType);
                entryBbj.set("node", entry);
                // 20-绩效面谈流程
                if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
                    // The interview node alone is shown and given settingmode "10"; all other
                    // nodes are hidden.
                    if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                        entryBbj.set("isshow", Boolean.TRUE);
                        entryBbj.set("settingmode", "10");
                    } else {
                        entryBbj.set("isshow", Boolean.FALSE);
                    }
                } else {
                    // 10-考核流程
                    entryBbj.set("isshow", Boolean.TRUE);
                    // 设置绩效评估和指标制定的差异化
                    if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(entry.getString("number")) || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(entry.getString("number"))) {
                        // Only the evaluation and target-setting nodes get a setting mode by
                        // default.
                        entryBbj.set("settingmode", "10");
                    }
                    // The interview node is hidden for non-interview types even though every node
                    // was first marked shown.
                    if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(entry.getLong("id"))) {
                        entryBbj.set("isshow", Boolean.FALSE);
                    }
                }
                entryColl.add(entryBbj);
            }
        } else {
            // 按节点编码映射已有分录
            Map<String, DynamicObject> nodeMap = dynamicObjectCollection.stream()
                    .filter(entry -> !HRObjectUtils.isEmpty(entry.getDynamicObject("node")))
                    .collect(Collectors.toMap(entry -> entry.getDynamicObject("node").getString("number"), node -> node,
                            (oldVal, newVal) -> newVal));
            // 删除分录数据
            view.getModel().deleteEntryData("entryentity");
            // 初始化分录节点数据
            for (DynamicObject newEntry : dynamicObjects) {
                // Rows follow the order of getPassessNodes. A node whose number matched an old row
                // reuses that row object with all its values; nodes without one get fresh
                // defaults. Old rows whose node is not in the list are dropped, and if two old
                // rows share a node number, the later one wins through the merge function.
                final DynamicObject entryBbj = new DynamicObject(dynamicObjectType);
                if (nodeMap.containsKey(newEntry.getString("number"))) {
                    DynamicObject entry = nodeMap.get(newEntry.getString("number"));
                    entryColl.add(entry);
                } else {
                    // 将新数据赋值给 entryBbj 并添加到 entryColl
                    entryBbj.set("node", newEntry);
                    // 20-绩效面谈流程
                    if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
                        if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(newEntry.getLong("id"))) {
                            entryBbj.set("isshow", Boolean.TRUE);
                            entryBbj.set("settingmode", "10");
                        } else {
                            entryBbj.set("isshow", Boolean.FALSE);
                        }
                    } else {
                        // 10-考核流程
                        entryBbj.set("isshow", Boolean.TRUE);
                        // 设置绩效评估和指标制定的差异化
                        if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(newEntry.getString("number")) || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(newEntry.getString("number"))) {
                            entryBbj.set("settingmode", "10");
                        }
                        if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(newEntry.getLong("id"))) {
                            entryBbj.set("isshow", Boolean.FALSE);
                        }
                    }
                    entryColl.add(entryBbj);
                }
            }
        }
        // Rows were added straight to the collection, so the cache and view are refreshed
        // explicitly.
        view.getModel().updateEntryCache(entryColl);
        model.endInit();
        view.updateView("entryentity");

    }

    /**
     * 处理流程配置及流程卡片按钮点击
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // The card actions use the row index stored by clickEvalEntryEntity; without a selected
        // card they do nothing.
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        switch (key) {
            case "vecsetting":
                // Opens the activity configuration dialog as new or edit according to the cached
                // pageStatus; on close, closedCallBack redraws the checkboxes and tabs.
                String pageStatus = this.getView().getPageCache().get("pageStatus");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("epa_assessprocess");
                if (HRStringUtils.equalsIgnoreCase(OperationStatus.ADDNEW.toString(), pageStatus)) {
                    showParameter.setStatus(OperationStatus.ADDNEW);
                } else {
                    showParameter.setStatus(OperationStatus.EDIT);
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessprocess"));
                this.getView().showForm(showParameter);
                break;
            case "flowedit":
                // Needs both permission for the current new or edit state and a selected card.
                if (CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus()) && HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    // The card row id is a business id when the bill is audited and a record id
                    // otherwise (see buildEvalEntryEntity).
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    // 当前版本为历史版本且不是已经保存的临时版本
                    boolean isHisVersionTemp = isHisVersionTemp(flowId);
                    // 审核后的数据
                    boolean ref = isAudit();
                    //如果是历史版本，且未生成临时缓存的流程，弹出页面选择是在新版本上生效还是在临时版本上生效
                    if (isHisVersionTemp && ref && !isSaveOrPublish(flowId)) {
                        // For an audited bill whose flow already has a saved or effective version
                        // and has not been saved or published in this page, the user first chooses
                        // in epa_hischangestyle where the change applies; the reply arrives in
                        // closedCallBack.
                        showHisFlowItem(flowId);
                    } else {
                        this.showFlowItem(flowId, OperationStatus.EDIT);
                    }

                }

                break;
            case "flowview":
                // Viewing opens the version id from flowentry, so the page shows the version the
                // bill references rather than the latest.
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
                    long vid = getVidByFlowId(flowId);
                    this.showFlowItem(vid, OperationStatus.VIEW);
                }
                break;
            case "flowcopy":
                // Copying opens a new workflow page seeded from the selected card's workflow.
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    DynamicObject workflow = evalEntityList.get(Integer.parseInt(cardIndex));
                    copyFlow(workflow);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 是否是新增或者编辑状态
     *
     * @return
     */
    protected OperationStatus getPermOpStatus() {
        // 获取当前数据是否是已经审核的
        boolean isaudit = isAudit();
        // 单据id是否为0（非保存数据）
        boolean isStash = 0 != (Long) this.getModel().getValue("id");
        // EDIT when the bill is audited or already has a non-zero id; only an unsaved, unaudited
        // bill counts as ADDNEW. This value drives permission checks and the ADDNEW-only resets in
        // the summary logic.
        return isaudit || isStash ? OperationStatus.EDIT : OperationStatus.ADDNEW;
    }

    /**
     * Opens a workflow in a new main tab with a close callback. The page id is cached under
     * "workFlowPageId"+flowId so that reopening the same flow reuses the page and
     * isWorkFlowEntriesEdit can find it. Version id, audit flag and the current tab's type go
     * along as custom parameters.
     */
    private void showFlowItem(long flowId, OperationStatus value) {
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(value);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // 存储考核流程对应的pageID
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get("workFlowPageId" + flowId))) {
            // A page id is cached only the first time a flow is opened; later opens reuse the
            // stored one.
            String keyName = "workFlowPageId" + flowId;
            // New flows all have id 0, so a timestamp makes each new-flow page its own key, for
            // example "workFlowPageId17000000000000"; such pages are never reused by id.
            if (0 == flowId) {
                keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, baseShowParameter.getPageId());
        }
        // Only existing flows get a primary key and the cached page id.
        if (OperationStatus.ADDNEW != value) {
            baseShowParameter.setPkId(flowId);
            baseShowParameter.setPageId(this.getView().getPageCache().get("workFlowPageId" + flowId));
        }
        // tipRef tells the sub-page whether the bill is audited, using the same rule as isAudit.
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        // The sub-page is always opened with isdefault false; default status is changed only
        // through setFlowDefault or saveFlowEntry.
        boolean isDefault = false;
        baseShowParameter.setCustomParam("isdefault", isDefault);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 根据流程类型判断当前流程是否应该是默认流程
     *
     * @return true 默认流程，false 非默认流程
     */
    private boolean checkDefaultFlow(String workflowType) {
        // Returns true when flowentry has no default row for the node tied to this type.
        // saveFlowEntry uses that to make a published flow default automatically. For an unknown
        // type, passnode is 0 and the result depends on rows with passnode 0.
        long passnode = changeTypeToPassnode(workflowType);
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        List<DynamicObject> defaultFlow = dynamicObjects.stream()
                .filter(dy -> dy.getLong("passnode") == passnode)
                .filter(dy -> dy.getBoolean("isdefaultflow"))
                .collect(Collectors.toList());
        return defaultFlow.isEmpty();
    }

    /**
     * 流程类型转换节点id
     *
     * @param workflowType
     * @return long
     */
    private long changeTypeToPassnode(String workflowType) {
        // 1-指标流程 2-考核流程，3-绩效面谈流程
        long passnode = 0L;
        // Maps the type code to its node id constant; any other code, including the empty string,
        // gives 0.
        switch (workflowType) {
            case "1":
                // TARGET_FORMU_LATE
                passnode = PassNodeConstants.SET_INDICATOR;
                break;
            case "2":
                // EVAL_PROCESS
                passnode = PassNodeConstants.EVALUATE_PERF;
                break;
            case "3":
                // PERF_INTERVIEW
                passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;
                break;
            default:
                break;
        }
        return passnode;
    }

    /**
     * 展示历史版本判断弹窗
     *
     * @param flowId
     */
    private void showHisFlowItem(long flowId) {
        // Modal dialog for choosing how a change to a historic flow takes effect; its return data
        // (flowid, tempVersionId, radiogroupfield) is handled in closedCallBack.
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_hischangestyle");
        baseShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        baseShowParameter.setStatus(OperationStatus.EDIT);
        baseShowParameter.setCustomParam("boid", flowId);
        baseShowParameter.setCustomParam("entityId", "pbs_workflow");
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
        baseShowParameter.setCustomParam("flowType", getWorkflowType(""));
        long vid = getVidByFlowId(flowId);
        baseShowParameter.setCustomParam("vid", vid);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 根据流程id获取vid，无vid时返回流程id
     *
     * @param flowId
     * @return
     */
    private long getVidByFlowId(long flowId) {
        // Returns the flowvid of the first flowentry row with this flowid, or the flowid itself
        // when there is no row or the vid is 0. For example, a row {flowid 30, flowvid 31} gives
        // 31, and flowid 40 with no row gives 40.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        long vid = dynamicObjects.stream()
                .filter(dy -> dy.getLong("flowid") == flowId)
                .map(dy -> dy.getLong("flowvid"))
                .findFirst().orElse(0L);
        vid = vid == 0 ? flowId : vid;
        return vid;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dispatches on the action id given to each CloseCallBack; return data can be null when a
        // dialog is closed without a result.
        super.closedCallBack(closedCallBackEvent);
        final String actionId = closedCallBackEvent.getActionId();
        // The raw HashMap cast assumes every dialog returns a map; a different return type would
        // fail here.
        HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
        switch (actionId) {
            case "epa_assessprocess":
                // 绩效考核活动填写标签
                initCartConfig(this.getModel().getEntryEntity("entryentity"));
                // 流程标签重新排序
                showTabMenu();
                break;
            // 流程发布确认
            case "epa_publishconfirm":
                if (!HRObjectUtils.isEmpty(returnData)) {
                    flowPublish(returnData);
                }
                break;

            // The change-style choice is remembered per business id; flowPublish reads
            // "radiogroupfield"+flowId to decide whether the version is staged as to-be-effective
            // before the temp save.
            case "epa_hischangestyle":
                if (null != returnData) {
                    // The workflow page opens on the temp version id from the dialog, not on the
                    // original flow id.
                    Long flowBoId = (Long) returnData.get("flowid");
                    Long flowId = (Long) returnData.get("tempVersionId");
                    String changeStyle = (String) returnData.get("radiogroupfield");
                    if (HRStringUtils.equals("1", changeStyle)) {
                        getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
                    } else {
                        getView().getPageCache().remove("radiogroupfield" + flowBoId);
                    }
                    this.showFlowItem(flowId, OperationStatus.EDIT);
                }
                break;
            default:
                break;
        }
    }

    private void flowPublish(HashMap hashMap) {
        // Publishes the workflow by saving its latest version through the history-version service,
        // then refreshes the bill's flow row and cards. A temp version that already exists is
        // first backed up once per page, so closing without saving can restore it.
        long flowId = Long.parseLong(String.valueOf(hashMap.get("flowid")));
        // 发布时如果存在临时数据，则备份一份流程数据
        DynamicObject currentTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getChangeLastWorkflow(flowId);
        // A null result means there is no temp version, so there is nothing to back up.
        if (null != currentTempWorkflow) {
            copyTemp(currentTempWorkflow);
        }
        //流程描述
        String flowDescription = String.valueOf(hashMap.get("flowdescription"));
        // The audited flag is read before the save, so the branch below matches the state in which
        // publish was started.
        boolean tipRef = isAudit();
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
        // 判断是否需要立即生效
        String changeStyle = getView().getPageCache().get("radiogroupfield" + flowId);
        // When "1" was chosen in the change-style dialog, the version is first saved as
        // to-be-effective and then saved again below as temp with the publish fields.
        if (HRStringUtils.equals("1", changeStyle)) {
            workflow.set("datastatus", EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
            WORK_FLOW_APPLICATION_SERVICE.save(workflow);
        }
        // Published state is "20"; buildEvalEntryEntity and checkFlowEntry read that value as
        // published.
        workflow.set("modifytime", new Date());
        workflow.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
        workflow.set("publishstatus", "20");
        workflow.set("changedescription", flowDescription);
        workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));
        // The version change runs on this single workflow; a response code other than "200" counts
        // as failure, and the flow row is left unchanged.
        HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(
                new DynamicObject[]{workflow}, "pbs_workflow", false);
        if (String.valueOf(200).equals(response.getCode())) {
            // Both branches save the flow row the same way; only audited bills also set
            // "saveOrPublishFlag", which later makes getAllWorkFlows load by flow id and lets
            // flowedit skip the change-style dialog.
            if (tipRef) {
                String msg = ResManager.loadKDString("发布成功。", "PerfWorkFlowEdit_4",
                        "opmc-epa-formplugin", new Object[0]);
                // 如果是审核通过的页面
                this.getView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
                // 保存分录数据
                saveFlowEntry(flowId, null, null);
                this.getView().showSuccessNotification(msg);
            } else {
                String msg = ResManager.loadKDString("发布成功。", "PerfWorkFlowEdit_4",
                        "opmc-epa-formplugin", new Object[0]);
                // 保存分录数据
                saveFlowEntry(flowId, null, null);
                this.getView().showSuccessNotification(msg);
            }

            // Cards are rebuilt for the published workflow's own type, which may differ from the
            // current tab.
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        } else {
            String msg = ResManager.loadKDString("发布失败。", "PerfWorkFlowEdit_5",
                    "opmc-epa-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        }
    }

    /**
     * 备份当前临时流程数据
     */
    private void copyTemp(DynamicObject currentTempWorkflow) {
        // Makes one backup of the temp version per flow per page; the "copyTempFlowId" cache key
        // blocks later backups until deleteBackupFlows clears it.
        long flowId = currentTempWorkflow.getLong("id");
        String backupFlag = this.getView().getPageCache().get("copyTempFlowId" + flowId);
        if (HRStringUtils.isEmpty(backupFlag)) {
            List<Long> flowIds = new ArrayList<>();
            flowIds.add(flowId);
            // 获取已存在的备份流程
            DynamicObject copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.generateEmptyDynamicObject();
            // If a backup already exists in the database it is overwritten; otherwise the empty
            // object made just above is filled.
            DynamicObject[] copyTempflows = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
            if (copyTempflows.length > 0) {
                copyTempWorkflow = copyTempflows[0];
            }
            // Copies every field of the temp version into the backup, and the fields set next mark
            // it apart from real versions.
            HRDynamicObjectUtils.copy(currentTempWorkflow, copyTempWorkflow, true);
            // "COPYTEMP" with iscurrentversion 0 keeps the backup out of the current versions.
            // sourcevid stores the temp version's boid, which rollbackFlows uses to find the
            // workflow to restore.
            copyTempWorkflow.set("hisversion", "COPYTEMP");
            copyTempWorkflow.set("iscurrentversion", 0);
            long currUserId = RequestContext.get().getCurrUserId();
            // 备份数据中用boid来记录创建人
            copyTempWorkflow.set("boid", currUserId);
            copyTempWorkflow.set("sourcevid", currentTempWorkflow.getLong("boid"));
            // New ids for the backup and its entry rows, so it never shares keys with the temp
            // version it was copied from.
            long[] workflowIds = DBServiceHelper.genLongIds("t_pbs_workflow", 1);
            long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry",
                    copyTempWorkflow.getDynamicObjectCollection("entryentity").size());
            int entryIndex = 0;
            copyTempWorkflow.set("id", workflowIds[0]);
            for (DynamicObject aFlowEntry : copyTempWorkflow.getDynamicObjectCollection("entryentity")) {
                aFlowEntry.set("id", flowEntryIds[entryIndex]);
                aFlowEntry.set("entryboid", flowEntryIds[entryIndex++]);
                // flowdefproc is set back to its own value, so the backup keeps pointing at the
                // same process definition.
                aFlowEntry.set("flowdefproc", aFlowEntry.getLong("flowdefproc"));
            }
            WORK_FLOW_APPLICATION_SERVICE.save(copyTempWorkflow);
            long copyFlowId = copyTempWorkflow.getLong("id");
            // The backup id is cached; isCopyFlow reads this key so getChangeMap reports the flow
            // as changed.
            this.getView().getPageCache().put("copyTempFlowId" + flowId, String.valueOf(copyFlowId));
        }
    }

    /**
     * 展示当前启用的流程标签顺序
     */
    private void showTabMenu() {
        // Redraws the activity tabs. Every node row's tab is shown or hidden and made required per
        // isshow. The tab area is hidden when no activity checkbox is checked; otherwise the
        // current tab is reactivated and the summary field linkage is run.
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        if (HRObjectUtils.isEmpty((dynamicObjectCollection)) || dynamicObjectCollection.size() <= 0) {
            return;
        }
        // 绩效考核活动填写标签
        initCartEntry(dynamicObjectCollection);
        // 统计选中的考核活动
        List<Control> checkBoxs = ((Container) getControl("flexpanelap_config")).getItems();
        // Counts checked activity checkboxes; each must hold a Boolean value, since a null would
        // fail the unboxing.
        long count = checkBoxs.stream().filter(e -> (Boolean) getModel().getValue(e.getKey())).count();
        if (count == 0) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap7", "activitycontenttabap"});
            return;
        }
        this.getView().setVisible(Boolean.TRUE, new String[]{"activitycontenttabap"});
        Tab tab = (Tab) this.getControl("activitycontenttabap");
        String tabName = tab.getCurrentTab();
        tab.activeTab(tabName);
        // With exactly two checked and the current tab being evaluation or target setting, the
        // flow panel is shown at once; in other cases tabSelected controls it.
        if (2 == count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)
                || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName))) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"flexpanelap7"});
        }
        // Summary fields depend on which activities are checked, so they are recalculated after
        // every redraw.
        fieldLinkage();
    }

    /**
     * 遍历标签流程进行动态显示
     *
     * @param collection
     */
    private void initCartEntry(DynamicObjectCollection collection) {
        // Each row's isshow drives both its tab visibility and whether its custom-name fields are
        // required; rows without a node are skipped.
        for (DynamicObject entry : collection) {
            DynamicObject node = entry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            final Long tabId = node.getLong("id");
            setTabCusNameMust(tabId, entry.getBoolean("isshow"));
        }
    }

    /**
     * 初始化考核活动勾选框
     *
     * @param collection
     */
    protected void initCartConfig(DynamicObjectCollection collection) {
        // NodeCheckBoxMapUtils fills both maps: node id to checkbox key, and checkbox key to node
        // id.
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);
        NodeCheckBoxMapUtils.initMap(checkboxNodeMap, nodeCheckboxMap);
        updateCartConfig(collection, checkboxNodeMap, nodeCheckboxMap);
    }

    protected void updateCartConfig(DynamicObjectCollection collection,
                                    Map<Long, String> checkboxNodeMap, Map<String, Long> nodeCheckboxMap) {
        // Syncs each activity checkbox with its node row. The caption is set from the node name,
        // the value from isshow, and the checkbox key is cached with the node id as a string.
        // Checkboxes that match no row are unchecked, shown, and cached with the id the reverse
        // map gives for them, which becomes "null" when the map has none.
        String workflowType = (String) getModel().getValue(EPA_WORKFLOWTYPE);
        List<Control> checkBoxs = ((Container) getControl("flexpanelap_config")).getItems();
        List<Control> checkBoxsTmp = new ArrayList<>(10);
        // Working copy of the checkboxes; each one matched to a row is removed, and the rest are
        // reset in the final loop.
        checkBoxsTmp.addAll(checkBoxs);
        // 20-绩效面谈流程
        if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
            // The interview type checks and hides checkbox6, then shows and checks only the
            // interview node's checkbox and hides and unchecks all the others.
            getModel().setValue("checkbox6", Boolean.TRUE);
            getView().setVisible(Boolean.FALSE, new String[]{"checkbox6"});
            for (DynamicObject entry : collection) {
                DynamicObject node = entry.getDynamicObject("node");
                if (checkboxNodeMap.containsKey(node.getLong("id"))) {
                    FieldEdit checkbox = (FieldEdit) this.getView().getControl(checkboxNodeMap.get(node.getLong("id")));
                    if (null != checkbox) {
                        // This cache entry is the link propertyChanged, checkOnlyAggregation and
                        // perfsumSelected use from checkbox key to node id.
                        this.getPageCache().put(checkbox.getKey(), node.getString("id"));
                        checkbox.setCaption(new LocaleString(node.getString("name")));
                        if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(node.getLong("id"))) {
                            getModel().setValue(checkbox.getKey(), Boolean.TRUE);
                            getView().setVisible(Boolean.TRUE, new String[]{checkbox.getKey()});
                        } else {
                            getModel().setValue(checkbox.getKey(), Boolean.FALSE);
                            getView().setVisible(Boolean.FALSE, new String[]{checkbox.getKey()});
                        }
                        checkBoxsTmp.remove(checkbox);
                    }
                }
            }
        } else {
            // For other types, each checkbox takes its row's isshow, except checkbox6, which is
            // always unchecked and hidden.
            for (DynamicObject entry : collection) {
                DynamicObject node = entry.getDynamicObject("node");
                if (HRObjectUtils.isEmpty(node)) {
                    continue;
                }
                Long nodeId = entry.getDynamicObject("node").getLong("id");
                if (checkboxNodeMap.containsKey(nodeId)) {
                    FieldEdit checkbox = (FieldEdit) this.getView().getControl(checkboxNodeMap.get(nodeId));
                    if (null != checkbox) {
                        checkBoxsTmp.remove(checkbox);
                        this.getPageCache().put(checkbox.getKey(), node.getString("id"));
                        checkbox.setCaption(new LocaleString(node.getString("name")));
                        if ("checkbox6".equals(checkbox.getKey())) {
                            getModel().setValue(checkbox.getKey(), Boolean.FALSE);
                            getView().setVisible(Boolean.FALSE, new String[]{checkbox.getKey()});
                        } else {
                            getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
                        }
                    }
                }
            }
        }
        // Checkboxes with no row are reset, not hidden, so they still appear and can be checked.
        for (Control checkbox : checkBoxsTmp) {
            getModel().setValue(checkbox.getKey(), Boolean.FALSE);
            getView().setVisible(Boolean.TRUE, new String[]{checkbox.getKey()});
            this.getPageCache().put(checkbox.getKey(), String.valueOf(nodeCheckboxMap.get(checkbox.getKey())));
        }
        this.getView().updateView("flexpanelap_config");
    }

    /**
     * 获取考核节点
     *
     * @return
     */
    protected List<DynamicObject> getPassessNodes() {
        // Keeps only nodes that have a checkbox in the shared mapping, so initNewEntry never
        // creates a row that no checkbox can toggle.
        DynamicObject[] nodes = AssessNodeApplicationService.getInstance().queryActivityNode();
        Map<Long, String> checkboxNodeMap = new HashMap<>(16);
        Map<String, Long> nodeCheckboxMap = new HashMap<>(16);
        NodeCheckBoxMapUtils.initMap(checkboxNodeMap, nodeCheckboxMap);
        return Arrays.stream(nodes).filter(node -> checkboxNodeMap.containsKey(node.getLong("id")))
                .collect(Collectors.toList());
    }

    /**
     * 设置标签自定义默认值
     *
     * @param tabId
     */
    private void setTabDefaultValue(Long tabId) {
        // Called when a checkbox turns a node on; writes the node's default custom name (and
        // setting mode where the tab has one) into that tab's header fields.
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            setTargetFormulateDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            setPerfCalibrationDefault();
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            setResultConfirmDefault();
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            setEvalProcessDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            setPerfSumDefault();
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            setPerfInterviewDefault();
        }
    }

    /**
     * 动态显示标签自定义名称字段
     *
     * @param tabId 标签id
     * @param flag  显示隐藏
     */
    private void setTabCusNameMust(Long tabId, Boolean flag) {
        // Shows or hides a node's tab and makes its custom-name fields required to match; target
        // setting, evaluation and interview also toggle their setting-mode field.
        if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
            setCusNameMust("targetcustomname", flag);
            setCusNameMust("targetsetmode", flag);
            this.getView().setVisible(flag, new String[]{NodeTabMapEnum.TARGET_FORMU_LATE.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
            setCusNameMust("perfcustomname", flag);
            this.getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_CALIBRATION.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
            setCusNameMust("resultcustomname", flag);
            this.getView().setVisible(flag, new String[]{NodeTabMapEnum.RESULT_CONFIRM.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
            setCusNameMust("evalcustomname", flag);
            setCusNameMust("evalsetmode", flag);
            this.getView().setVisible(flag, new String[]{NodeTabMapEnum.EVAL_PROCESS.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
            setCusNameMust("sumcustomname", flag);
            this.getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_SUM.getTabName()});
        } else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
            setCusNameMust("interviewcustomname", flag);
            setCusNameMust("interviewsetmode", flag);
            this.getView().setVisible(flag, new String[]{NodeTabMapEnum.PERF_INTERVIEW.getTabName()});
        }
    }

    /**
     * 动态设置标签自定义名称字段是否必填
     *
     * @param flag 必填和非必填
     */
    private void setCusNameMust(String key, Boolean flag) {
        // Casts without a null check, so each key passed in must exist as a field control on the
        // form.
        FieldEdit cusName = (FieldEdit) this.getControl(key);
        cusName.setMustInput(flag);
        this.getView().updateView(key);
    }

    /**
     * 记录卡片分录点击的行
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Routes row clicks from the two card entries to their own index caches; other grids are
        // ignored.
        CardEntry entry = (CardEntry) evt.getSource();
        switch (entry.getEntryKey()) {
            case "evalentryentity":
                clickEvalEntryEntity(evt);
                break;
            case "resultconfirmentry":
                clickResultConfirmEntity(evt);
                break;
            default:
                break;
        }
    }

    private void clickResultConfirmEntity(RowClickEvent evt) {
        // The stored index is read by the viewflowchart operation in beforeDoOperation.
        int row = evt.getRow();
        getView().getPageCache().remove("cardprocindex");
        getView().getPageCache().put("cardprocindex", String.valueOf(row));
    }

    private void clickEvalEntryEntity(RowClickEvent evt) {
        // The stored index is shared by flowedit, flowview, flowcopy, publish and confirmPublish;
        // it stays valid only while the card order does not change.
        int row = evt.getRow();
        getView().getPageCache().remove("cardIndex");
        getView().getPageCache().put("cardIndex", String.valueOf(row));
    }

    /**
     * 获取结果确认流设置数据
     */
    private void buildResultConfirmEntity() {
        // Lists every enabled process definition bound to the confirmation entity and rebuilds
        // resultconfirmentry with one row per process: model id, localized name, node path text
        // and node count.
        List<Map<String, Object>> epaPerfProcDefResult = getEnabledProcDefByEntityNumber();
        List<Map<String, Object>> perfResultWf = new LinkedList<>();
        for (Map<String, Object> proc : epaPerfProcDefResult) {
            String number = (String) proc.get("key");
            Long modelId = (Long) proc.get("modelid");
            JSONObject nameObj = (JSONObject) proc.get("name");
            // The name is a JSON object keyed by language code, so the label is read with the
            // current language; a missing key yields null.
            String procName = nameObj.getString(Lang.get().toString());
            Map<String, Object> procInfo = new HashMap<>();
            procInfo.put("entryboidmodelid", modelId);
            procInfo.put("rcflowname", procName);
            getProcessElements(procInfo, number);
            perfResultWf.add(procInfo);
        }
        // Rows are always cleared first so processes that were disabled since the last build
        // disappear.
        getModel().deleteEntryData("resultconfirmentry");
        if (!perfResultWf.isEmpty()) {
            // The "existResultConfirmFlow" flag is set only when at least one process exists; it
            // is never cleared here.
            getView().getPageCache().put("existResultConfirmFlow", "1");
            getModel().batchCreateNewEntryRow("resultconfirmentry", perfResultWf.size());
            for (int i = 0; i < perfResultWf.size(); i++) {
                Map<String, Object> procInfo = perfResultWf.get(i);
                getModel().setValue("entryboidmodelid", procInfo.get("entryboidmodelid"), i);
                getModel().setValue("rcflowname", procInfo.get("rcflowname"), i);
                getModel().setValue("rcprocessinfo", procInfo.get("rcprocessinfo"), i);
                getModel().setValue("rcnodes", procInfo.get("rcnodes"), i);
            }
        }
    }

    private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
        // Queries enabled process definitions for the confirmation entity only; the result maps
        // are read by key, modelid and name.
        return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
    }

    /**
     * 获取流程节点信息
     *
     * @param procInfo 流程信息
     * @param number   流程编码
     */
    private void getProcessElements(Map<String, Object> procInfo, String number) {
        // Finds the StartSignalEvent node and walks forward from it with deepGetNodes, building a
        // path text and a node list; only the first start node found is used.
        List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
        List<String> nodes = new LinkedList<>();
        StringBuilder buffer = new StringBuilder();
        for (WFFlowElement wfFlowElement : elements) {
            if (!(wfFlowElement instanceof WFFlowNode)) {
                continue;
            }
            WFFlowNode wfFlowNode = (WFFlowNode) wfFlowElement;
            String nodeType = wfFlowNode.getType();
            // Non-node elements such as sequence flows are skipped before the type check.
            if (HRStringUtils.equals("StartSignalEvent", nodeType)) {
                List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
                deepGetNodes(nodes, buffer, nextNodes);
                break;
            }
        }
        String nodeLinkStr = buffer.toString();
        // Every step starts with "→", so the first one is removed. For example, "→Review→Approve"
        // becomes "Review→Approve", and rcnodes is 2.
        nodeLinkStr = nodeLinkStr.replaceFirst("→", "");
        procInfo.put("rcprocessinfo", nodeLinkStr);
        procInfo.put("rcnodes", nodes.size());
    }

    /**
     * 遍历解析流程节点
     */
    private void deepGetNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes) {
        // Walks the graph in order. With one next node, it appends "→Name" and continues until
        // EndNoneEvent. With several, the branches are joined with "/", each is followed to the
        // common join node, and the walk goes on from there. For example, A then (B, C) then D
        // gives "→A→B/C→D" and four names.
        int size = nextNodes.size();
        if (size == 1) {
            WFFlowNode node = nextNodes.get(0);
            String nodeType = node.getType();
            if (!HRStringUtils.equals("EndNoneEvent", nodeType)) {
                String nextNodeName = node.getName().getLocaleValue();
                nodes.add(nextNodeName);
                buffer.append("→").append(nextNodeName);
                deepGetNodes(nodes, buffer, node.getNextNodes());
            }
        } else if (size > 1) {
            // Works out where the branches meet so each branch's walk can stop there; an empty
            // number is used when no join is found.
            WFFlowNode commonNode = checkCommonNode(nextNodes);
            String commonNodeNumber = null != commonNode ? commonNode.getNumber() : "";
            for (int i = 0; i < nextNodes.size(); i++) {
                WFFlowNode node = nextNodes.get(i);
                String nextNodeName = node.getName().getLocaleValue();
                nodes.add(nextNodeName);
                if (i == 0) {
                    buffer.append("→");
                } else {
                    buffer.append("/");
                }
                buffer.append(nextNodeName);
                deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
            }
            // The join node is appended once after all branches, unless it is the end event.
            if (null != commonNode && !HRStringUtils.equals("EndNoneEvent", commonNode.getType())) {
                String nodeName = commonNode.getName().getLocaleValue();
                nodes.add(nodeName);
                buffer.append("→").append(nodeName);
                deepGetNodes(nodes, buffer, commonNode.getNextNodes());
            }
        }
    }

    private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
        // The first branch node is the join itself when it has as many incoming flows as there are
        // branches; otherwise its single-successor chain is searched.
        WFFlowNode commonNode = null;
        int inComings = nodes.size();
        WFFlowNode node = nodes.get(0);
        Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
        if (incomingsMap.size() == inComings) {
            commonNode = node;
        } else {
            commonNode = deepCheckLink(inComings, node.getNextNodes());
        }
        return commonNode;
    }

    private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {
        // Follows a chain of single successors until a node with the required number of incoming
        // flows; returns null once the chain splits or ends.
        if (nodes.size() == 1) {
            WFFlowNode node = nodes.get(0);
            Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
            if (incomingsMap.size() == inComings) {
                return node;
            } else {
                return deepCheckLink(inComings, node.getNextNodes());
            }
        }
        return null;
    }

    /**
     * 连接节点
     *
     * @param nodes
     * @param buffer
     * @param nextNodes
     */
    private void deepLinkNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes, String commonNodeNumber) {
        // Appends the rest of one branch until the join node or the end event; only the first next
        // node is followed, so a branch inside a branch is reduced to its first path.
        if (!nextNodes.isEmpty()) {
            WFFlowNode node = nextNodes.get(0);
            String nextNodeNumber = node.getNumber();
            if (HRStringUtils.equals(commonNodeNumber, nextNodeNumber) || HRStringUtils.equals("EndNoneEvent", node.getType())) {
                return;
            }
            String nextNodeName = node.getName().getLocaleValue();
            nodes.add(nextNodeName);
            buffer.append("→").append(nextNodeName);
            deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
        }
    }



    /**
     * 【流程信息】表头设置
     */
    public void buildEvalEntryEntity(String flowType) {
        // Rebuilds the workflow cards for one type. Each card takes the workflow's name, path,
        // node count, matrix and publish flags plus the default and enabled flags from its
        // flowentry row. Workflows without a name are skipped. Cards are sorted and written as
        // rows.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        if (dynamicObjects.isEmpty()) {
            getModel().deleteEntryData("evalentryentity");
            return;
        }
        // 获取考核工作流信息
        DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
        getModel().deleteEntryData("evalentryentity");

        // 根据流程类型过滤流程
        List<DynamicObject> workflowList = Arrays.asList(workflows).stream()
                .filter(p -> p.getString("workflowtype").equals(flowType)).collect(Collectors.toList());
        if (workflowList.isEmpty()){
            return;
        }
        // 遍历考核工作流信息设置表头
        List<PerfworkflowBO> bos = new ArrayList<>(workflowList.size());
        for (DynamicObject workflow : workflowList) {
            if (HRStringUtils.isEmpty(workflow.getString("name"))) {
                continue;
            }
            PerfworkflowBO bo = new PerfworkflowBO();
            bos.add(bo);
            // The card id is a business id on audited bills and a record id otherwise; click,
            // customEvent and confirmPublish all read it back.
            String id = isAudit() ? workflow.getString("boid") : workflow.getString("id");
            bo.setId(id);
            bo.setFlowName(workflow.getString("name"));
            bo.setProcessInfo(workflow.getString("processinfo"));
            bo.setNodes(workflow.getString("nodenum"));
            bo.setMatrix(workflow.getBoolean("ismatrix"));
            bo.setPublish("20".equals(workflow.getString("publishstatus")));
            // The flowentry row is matched by comparing flowid as text; a workflow with no row
            // keeps the object's default flag values.
            DynamicObject object = (DynamicObject) dynamicObjects.stream()
                    .filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id))
                    .findFirst().orElse(null);
            if (object != null) {
                bo.setDefault(object.getBoolean("isdefaultflow"));
                bo.setAvailable(object.getBoolean("isenable"));
            }
            // Edit mode shows the more-operations menu and fills its items; this is decided inside
            // the loop, so it runs once per card.
            OperationStatus areaStatus = this.getAreaStatus();
            if (OperationStatus.EDIT == areaStatus) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"moreopap"});
                bo.setEdit(true);
                // 设置流程操作菜单
                setMoreOpApData();
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"moreopap"});
                bo.setEdit(false);
            }
        }
        // Booleans sort false before true, and the reversal puts defaults first, then enabled,
        // then published. For example, a default disabled card comes before an enabled non-default
        // one.
        bos.sort(Comparator.comparing(PerfworkflowBO::isDefault)
                .thenComparing(PerfworkflowBO::isAvailable)
                .thenComparing(PerfworkflowBO::isPublish).reversed());
        if (bos.size() > 0) {
            this.getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
        }
        for (int i = 0; i < bos.size(); ++i) {
            PerfworkflowBO bo = bos.get(i);
            // The id is set on the row object directly, not through setValue; the other fields go
            // through the model by row index.
            this.getModel().getEntryEntity("evalentryentity").get(i).set("id", bo.getId());
            this.getModel().setValue("flowname", bo.getFlowName(), i);
            this.getModel().setValue("processinfo", bo.getProcessInfo(), i);
            this.getModel().setValue("nodes", bo.getNodes(), i);
            this.getModel().setValue("ismatrix", bo.isMatrix(), i);
            this.getModel().setValue("ispublish", bo.isPublish(), i);
            this.getModel().setValue("isdefault", bo.isDefault(), i);
            this.getModel().setValue("isavailable", bo.isAvailable(), i);
            this.getModel().setValue("isedit", bo.isEdit(), i);
        }
    }

    /**
     * 获取考核流程信息
     *
     * @param dynamicObjects
     * @return
     */
    protected DynamicObject[] getAllWorkFlows(DynamicObjectCollection dynamicObjects) {
        // Loads the workflows behind the flow rows. On a history page it loads by flow id;
        // otherwise by version id.
        List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
                .collect(Collectors.toList());
        List<Long> flowVids = dynamicObjects.stream().map(dynamicObject -> {
            long vid = dynamicObject.getLong("flowvid");
            long flowId = dynamicObject.getLong("flowid");
            // The stored version is used only when it is non-zero, the flow was not saved or
            // published in this page and has no temp version; in any other case the flow id is
            // used. For example, {flowid 30, flowvid 31} with a temp version loads 30.
            vid = 0 != vid && !isSaveOrPublish(flowId) && !hasTempFlow(flowId) ? vid : flowId;
            return vid;
        }).collect(Collectors.toList());
        return isHisActionPage() ? WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds)
                : WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVid(flowVids);
    }

    private boolean isSaveOrPublish(long flowId) {
        // "1" is written by flowPublish on audited bills; any other value, including none, is
        // false.
        String flag = this.getView().getPageCache().get("saveOrPublishFlag" + flowId);
        return HRStringUtils.equals("1", flag);
    }

    private boolean isCopyFlow(long flowId) {
        // True once copyTemp has backed up this flow in this page and until deleteBackupFlows
        // clears the key.
        String copyFlowId = this.getView().getPageCache().get("copyTempFlowId" + flowId);
        return HRStringUtils.isNotEmpty(copyFlowId);
    }

    /**
     * 编辑状态下判断流程是否存在已保存或生效的版本，结果记录到缓存中
     *
     * @param flowId
     * @return
     */
    private boolean isHisVersionTemp(long flowId) {
        // In edit state only, asks the service whether a saved or effective version exists and
        // caches a positive answer under "hadPublishFlowId"; a negative answer is not cached and
        // is asked again next time. Outside edit state it always returns false.
        OperationStatus areaStatus = this.getAreaStatus();
        boolean isPublihFlow = false;
        if (OperationStatus.EDIT == areaStatus) {
            String isBackup = this.getView().getPageCache().get("hadPublishFlowId" + flowId);
            if (HRStringUtils.isEmpty(isBackup)) {
                DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getSaveOrEffWorkflows(flowId);
                if (!HRObjectUtils.isEmpty((tempWorkflow))) {
                    isPublihFlow = true;
                    this.getView().getPageCache().put("hadPublishFlowId" + flowId, "1");
                }
            } else {
                isPublihFlow = true;
            }
        }

        return isPublihFlow;
    }

    private boolean hasTempFlow(long flowId) {
        // Same caching pattern as isHisVersionTemp, for an existing temp version under
        // "hadTempFlowData"; a negative result is rechecked on every call.
        OperationStatus areaStatus = this.getAreaStatus();
        boolean hasTempFlow = false;
        if (OperationStatus.EDIT == areaStatus) {
            String isBackup = this.getView().getPageCache().get("hadTempFlowData" + flowId);
            if (HRStringUtils.isEmpty(isBackup)) {
                DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
                if (!HRObjectUtils.isEmpty((tempWorkflow))) {
                    hasTempFlow = true;
                    this.getView().getPageCache().put("hadTempFlowData" + flowId, "1");
                }
            } else {
                hasTempFlow = true;
            }
        }
        return hasTempFlow;
    }

    /**
     * true 已审核   false 未 审核
     */
    private boolean isAudit() {
        // Audited means status "C" or opened by one of three history actions; any of them is
        // enough.
        String ruleStatus = this.getModel().getDataEntity().getString("status");
        String auditStatus = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        return ("C".equals(ruleStatus)) || ("open_data_page".equals(auditStatus)) || ("open_insert_data_page".equals(auditStatus)) || ("modify_data_page".equals(auditStatus));
    }

    /**
     * true 历史版本
     */
    private boolean isHisActionPage() {
        // Needs both datastatus "-3" and one of the same three history actions.
        String datastatus = this.getModel().getDataEntity().getString("datastatus");
        String auditStatus = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        return (HRStringUtils.equals("-3", datastatus)) && (("open_data_page".equals(auditStatus)) || ("open_insert_data_page".equals(auditStatus)) || ("modify_data_page".equals(auditStatus)));
    }

    /**
     * 设置流程操作菜单
     */
    private void setMoreOpApData() {
        //给定一个流程操作集合
        List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByOldPerf();
        // Fills the card menu with the operations the enum returns for old performance bills, with
        // its names as labels and its keys as values; customEvent maps the chosen key back to the
        // enum.
        CustomControl objOpAp = (CustomControl) getView().getControl("moreopap");
        List<Map<String, String>> opData = new ArrayList<>(16);
        for (EvalProcessOperationEnum okrOperationEnum : operationList) {
            Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
            map.put("key", okrOperationEnum.getOpName());
            map.put("value", okrOperationEnum.getOpKey());
            opData.add(map);
        }
        // 显示操作选择菜单
        objOpAp.setData(opData);
    }

    @Override
    public void customEvent(CustomEventArgs event) {
        // Menu choices from a card arrive as JSON with the operation key in eventArgs and the card
        // row in rk; nothing runs without permission for the current state.
        super.customEvent(event);
        // 校验流程操作权限
        if (!CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus())) {
            return;
        }
        // 标记当前操作的行及所能操作的对象
        JSONObject jsonObject = JSON.parseObject(event.getEventArgs());
        // An unknown key gives whatever getOperation returns for it; only START, BAN, DEFAULT and
        // DELETE have handlers.
        String eventArgs = jsonObject.getString("eventArgs");
        int index = jsonObject.getIntValue("rk");
        EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
        // The row id can be a business id or a record id (see buildEvalEntryEntity), and the
        // workflow is loaded by that value.
        long flowId = ((FormView) event.getSource()).getModel().getEntryEntity("evalentryentity")
                .get(index).getLong("id");
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        switch (operation) {
            case START:
                // 启用
                startFlow(workflow);
                break;
            case BAN:
                // 禁用
                banFlow(workflow);
                break;
            case DEFAULT:
                setFlowDefault(workflow);
                break;
            case DELETE:
                deleteFlow(workflow);
                break;
            default:
                break;
        }
    }


    /**
     * 根据流程id 维护流程分录状态的改变【删除，修改，启用，禁用】
     */
    private void saveFlowEntry(long flowId, Boolean isDefault, Boolean enable) {
        // Updates the flowentry row for one flow. flowvid comes from the workflow's sourcevid, and
        // a null isDefault or enable leaves that flag as it is. Setting a default clears the other
        // defaults of the same node. The close check is marked changed and the view redrawn;
        // nothing happens if no row matches.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        String workflowType = getWorkflowType("");
        // When isDefault is null and the current tab's node has no default yet, a published ("20")
        // workflow becomes default automatically. For example, the first flow published for
        // evaluation becomes its default.
        DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
        // 未指定默认时，若当前类型没有默认流程且流程已发布，则设为默认
        if (isDefault == null && checkDefaultFlow(workflowType)) {
            String publishStatus = workflow.getString("publishstatus");
            if (HRStringUtils.equals(publishStatus, "20")) {
                isDefault = Boolean.TRUE;
            }
        }
        Optional<DynamicObject> first = flowentry.stream()
                .filter(e -> e.getLong("flowid") == flowId)
                .findFirst();
        if (first.isPresent()) {
            DynamicObject entry = first.get();
            // Points the row at the workflow's source version, which getAllWorkFlows uses when no
            // temp version exists.
            entry.set("flowvid", workflow.getLong("sourcevid"));
            if (null != enable) {
                entry.set("isenable", enable);
            }
            if (null != isDefault && isDefault) {
                // 更改默认流程时，需要先取消同节点的其他默认流程。
                for (DynamicObject aEntry : flowentry) {
                    // This keeps at most one default per node: every other default row with the
                    // same passnode is cleared before this one is set.
                    if (entry.getLong("passnode") == aEntry.getLong("passnode") && aEntry.getBoolean("isdefaultflow")) {
                        aEntry.set("isdefaultflow", Boolean.FALSE);
                    }
                }
            }
            if (null != isDefault) {
                entry.set("isdefaultflow", isDefault);
            }
            // Tells beforeClosed to keep the entry change flags, so the unsaved-flow prompt can
            // appear.
            getPageCache().put("change_entity_flag", "yes");
            // 更新并重新绘制页面
            this.getView().updateView("flowentry");
        }
    }

    private void saveFlowEntry() {
        // Before save, refreshes every row's flowvid from the sourcevid of the workflow whose boid
        // equals the row's flowid; rows without a match keep their value.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        List<Long> flowIds = new ArrayList<>(10);

        for (DynamicObject entry : flowentry) {
            flowIds.add(entry.getLong("flowid"));
        }
        DynamicObject[] workflowDyns = WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
        for (DynamicObject entry : flowentry) {
            for (DynamicObject workflow : workflowDyns) {
                if (entry.getLong("flowid") == workflow.getLong("boid")) {
                    entry.set("flowvid", workflow.getLong("sourcevid"));
                }
            }
        }
        this.getView().updateView("flowentry");

    }

    /**
     * 启用一个禁用流程
     */
    private void startFlow(DynamicObject workflow) {
        // Reads isenable from the row whose flowid equals the workflow's boid; a missing row
        // counts as disabled.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        Boolean enable = (Boolean) flowentry.stream()
                .filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (enable) {
            String msg = ResManager.loadKDString("该流程已是启用状态。", "PerfWorkFlowEdit_6",
                    "opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            // Enabling is refused while a sub-page for a flow of the same name is open for
            // editing, so the open page and the stored flag cannot disagree.
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText = ResManager.loadKDString("启用", "PerfWorkFlowEdit_7",
                        "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
                        "PerfWorkFlowEdit_8", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
                this.getView().showErrorNotification(msg);
                return;
            }
            // Enable state is written as "1"; the service saves it and the flow row is then
            // updated with enable true and isDefault null.
            workflow.set("enable", "1");
            WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("启用成功", "PerfWorkFlowEdit_9",
                    "opmc-epa-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
            // With isDefault null, enabling a published flow can also make it default when its
            // node has none (see saveFlowEntry).
            saveFlowEntry(workflow.getLong("boid"), null, Boolean.TRUE);
            // 更新界面
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * 禁用流程
     */
    private void banFlow(DynamicObject workflow) {
        // Same row lookup as startFlow; a missing row counts as already disabled, so nothing is
        // changed.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        Boolean enable = (Boolean) flowentry.stream()
                .filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (!enable) {
            String msg = ResManager.loadKDString("该流程已是禁用状态", "PerfWorkFlowEdit_10",
                    "opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            // Flows in state "10" are refused with a message saying pending data cannot be
            // disabled; copyWorkFlows gives copied flows this state.
            if (HRStringUtils.equals("10", workflow.getString("publishstatus"))) {
                String msg = ResManager.loadKDString("待发布数据不支持禁用。", "PerfWorkFlowEdit_11",
                        "opmc-epa-formplugin", new Object[0]);
                this.getView().showErrorNotification(msg);
                return;
            }
            List<String> workFlowNames = isWorkFlowEntriesEdit();
            if (workFlowNames.contains(workflow.getString("name"))) {
                String opText = ResManager.loadKDString("禁用", "PerfWorkFlowEdit_12",
                        "opmc-epa-formplugin", new Object[0]);
                String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
                        "PerfWorkFlowEdit_8", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
                this.getView().showErrorNotification(msg);
                return;
            }
            workflow.set("enable", "0");
            WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
            String msg = ResManager.loadKDString("禁用成功", "PerfWorkFlowEdit_13",
                    "opmc-epa-formplugin", new Object[0]);
            this.getView().showSuccessNotification(msg);
            // Disabling also removes the default flag, so a disabled flow is never left as a
            // node's default.
            saveFlowEntry(workflow.getLong("boid"), Boolean.FALSE, Boolean.FALSE);
            // 更新界面
            buildEvalEntryEntity(workflow.getString("workflowtype"));
        }
    }

    /**
     * 将流程设为默认流程
     *
     * @param workflow
     */
    private void setFlowDefault(DynamicObject workflow) {
        // Defaulting requires the row to be enabled and not already default; both flags are read
        // from the row matched by boid.
        DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
        Boolean isDefault = (Boolean) flowentry.stream()
                .filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isdefaultflow")).findFirst().orElse(Boolean.FALSE);
        Boolean isEnable = (Boolean) flowentry.stream()
                .filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
                .map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
        if (!isEnable) {
            String msg = ResManager.loadKDString("禁用的流程不支持设为默认流程。", "PerfWorkFlowEdit_14",
                    "opmc-epa-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
            return;
        }
        if (isDefault) {
            String msg = ResManager.loadKDString("该流程已是默认流程，不支持重复设置。", "PerfWorkFlowEdit_15",
                    "opmc-epa-formplugin", new Object[0]);
            this.getView().showTipNotification(msg);
        } else {
            // 放到缓存中，方便取值
            this.getView().getPageCache().put("flowid", workflow.getString("id"));
            // The id kept under "flowid" in the page cache is read in confirmCallBack, because the
            // confirm dialog cannot carry the workflow.
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                    "setFlowDefault", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("确认要将该流程设为默认？", "PerfWorkFlowEdit_16",
                            "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    confirmCallBackListener);
        }
    }

    private void deleteFlow(DynamicObject workflow) {
        // The check reads the workflow's own enable field; disabled flows cannot be deleted.
        // Otherwise the id is cached and a delete confirmation is shown.
        if (!workflow.getBoolean("enable")) {
            String msg = ResManager.loadKDString("使用状态为“禁用”的不允许删除", "PerfWorkFlowEdit_17",
                    "opmc-epa-formplugin", new Object[]{workflow.getString("name")});
            this.getView().showErrorNotification(msg);
        } else {
            // 放到缓存中，方便取值
            this.getView().getPageCache().put("flowid", workflow.getString("id"));
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener(
                    "deleteFlow", this);
            this.getView().showConfirm(
                    ResManager.loadKDString("确认要将该流程删除？", "PerfWorkFlowEdit_18",
                            "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Delete,
                    confirmCallBackListener);
        }
    }

    /**
     * 复制流程，需要携带流程ID
     */
    private void copyFlow(DynamicObject workflow) {
        // Opens a new-workflow page seeded with this flow's id and a "flowcopy" flag. Its page id
        // is cached under a "flowcopyworkFlowPageId" key, which does not start with
        // "workFlowPageId", so isWorkFlowEntriesEdit does not list copy pages.
        long flowId = workflow.getLong("id");
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_assessworkflow");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setStatus(OperationStatus.ADDNEW);
        baseShowParameter.setCustomParam("assessruleid", this.getModel().getDataEntity().getPkValue());
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
        // 存储考核流程对应的pageID
        String keyName = "flowcopyworkFlowPageId" + flowId;
        // A page id is cached only when the key is unused; id 0 gets a timestamp in its key as in
        // showFlowItem.
        if (HRStringUtils.isEmpty(this.getView().getPageCache().get(keyName))) {
            if (0 == flowId) {
                keyName = "flowcopyworkFlowPageId" + System.currentTimeMillis() + flowId;
            }
            this.getView().getPageCache().put(keyName, baseShowParameter.getPageId());
        }
        boolean ref = isAudit();
        baseShowParameter.setCustomParam("tipRef", ref);
        // Looks up version id 0, which returns 0 unless a row has flowid 0, so the new page gets
        // no source version.
        long vid = getVidByFlowId(0L);
        baseShowParameter.setCustomParam("vid", vid);
        String workflowType = getWorkflowType("");
        baseShowParameter.setCustomParam("flowType", workflowType);
        baseShowParameter.setCustomParam("flowId", flowId);
        baseShowParameter.setCustomParam("flowOpType", "flowcopy");
        // 是否是默认流程
        baseShowParameter.setCustomParam("isdefault", false);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * 点击弹窗事件监听
     *
     * @param event
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // Handles the three confirm dialogs of this form; the workflow for the default and delete
        // confirms comes from the "flowid" page cache key.
        super.confirmCallBack(event);
        // 获取对应流程id,  对应流程数据
        String callBackId = event.getCallBackId();
        switch (callBackId) {
            case "setFlowDefault":
                // 确认设置为默认
                if (MessageBoxResult.Yes == event.getResult()) {
                    // The workflow is reloaded by the cached id, so checks run on current data
                    // instead of the card values shown when the dialog opened.
                    DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(
                            Long.parseLong(this.getView().getPageCache().get("flowid")));
                    // 流程是否在更改
                    List<String> workFlowNames = isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText = ResManager.loadKDString("设为默认", "PerfWorkFlowEdit_20",
                                "opmc-epa-formplugin", new Object[0]);
                        String msg = ResManager.loadKDString(
                                "检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "PerfWorkFlowEdit_8", "opmc-epa-formplugin",
                                new Object[]{workflow.getString("name"), opText, opText});
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    // The flow row is matched by boid, and enable is left unchanged (null).
                    saveFlowEntry(workflow.getLong("boid"), Boolean.TRUE, null);
                    String msg = ResManager.loadKDString("设置默认流程成功。", "PerfWorkFlowEdit_21",
                            "opmc-epa-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(msg);
                    // 更新流程界面
                    buildEvalEntryEntity(workflow.getString("workflowtype"));
                }
                break;
            case "deleteFlow":
                // 点击确定
                if (MessageBoxResult.Yes == event.getResult()) {
                    DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(
                            Long.parseLong(this.getView().getPageCache().get("flowid")));
                    List<String> workFlowNames = isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(workflow.getString("name"))) {
                        String opText = ResManager.loadKDString("删除", "PerfWorkFlowEdit_22",
                                "opmc-epa-formplugin", new Object[0]);
                        String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
                                "PerfWorkFlowEdit_8", "opmc-epa-formplugin", new Object[]{workflow.getString("name"), opText, opText});
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    DynamicObjectCollection flowEntry = this.getModel().getEntryEntity("flowentry");
                    // 流程被引用时，提示无法删除
                    BasedataEntityType entityType = (BasedataEntityType) workflow.getDataEntityType();
                    // Draft references are counted too, so a workflow used only by unsaved data
                    // still cannot be deleted.
                    BaseDataCheckRefrence checker = new BaseDataCheckRefrence();
                    checker.setDraftValidReference(true);
                    BaseDataCheckRefrenceResult checkResult = checker.checkRef(entityType, workflow.getLong("id"));
                    if (checkResult.isRefence()) {
                        String msg = ResManager.loadKDString("流程已被引用，不支持删除。", "PerfWorkFlowEdit_23",
                                "opmc-epa-formplugin", new Object[0]);
                        this.getView().showErrorNotification(msg);
                        return;
                    }
                    // Rows are removed by the workflow's id; the workflow record itself is not
                    // deleted here, only its link from this bill.
                    flowEntry.removeIf(flow -> (flow.getLong("flowid") == workflow.getLong("id")));
                    this.getView().getModel().updateEntryCache(flowEntry);
                    // 删除后，分录可能为空
                    if (0 == this.getModel().getEntryEntity("flowentry").size()) {
                        // With no flow rows left, the cards are just cleared, because
                        // buildEvalEntryEntity would do the same.
                        getModel().deleteEntryData("evalentryentity");
                    } else {
                        buildEvalEntryEntity(getWorkflowType(""));
                    }
                    String msg = ResManager.loadKDString("删除成功。", "PerfWorkFlowEdit_24",
                            "opmc-epa-formplugin", new Object[0]);
                    this.getView().showSuccessNotification(msg);
                }
                break;
            case "change_back_confirm":
                // 记录用户是否确认直接退出
                if (MessageBoxResult.Yes == event.getResult()) {
                    // 回退数据
                    getPageCache().put("change_back_confirm_result", "yes");
                    // Choosing to exit restores changed workflows from their backups before
                    // closing; the "yes" result stops flowChangeConfirm from prompting again when
                    // close fires beforeClosed.
                    rollbackFlows();
                } else {
                    getPageCache().put("change_back_confirm_result", "no");
                }
                // Close runs for both answers; with "no", flowChangeConfirm sees the cached
                // answer, restores the status and cancels the close.
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * 将结果汇总标签名称设为节点名称
     */
    protected void setPerfSumDefault() {
        // Writes the summary node's name into its custom-name field; the row is found by node
        // number, and nothing is written when no summary row exists.
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.PERF_SUM.getNodeNumber()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel.setValue("sumcustomname", dynamicObject.getDynamicObject("node").getString("name")));
        this.getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
    }

    /**
     * 将绩效评估标签名称设为节点名称
     */
    private void setEvalProcessDefault() {
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"), NodeTabMapEnum.EVAL_PROCESS.getNodeNumber()))
                .findFirst()
                .ifPresent(dynamicObject -> {
                    iDataModel.setValue("evalcustomname", dynamicObject.getDynamicObject("node").getString("name"));
                    iDataModel.setValue("evalsetmode", dynamicObject.get("settingmode"));
                });
        this.getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
    }

    /**
     * 将指标制定标签名称设为节点名称
     */
    private void setTargetFormulateDefault() {
        // Target setting, calibration, confirmation and interview rows are found by node id,
        // evaluation and summary rows by node number; in every case only the first match is used.
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> {
                    iDataModel.setValue("targetcustomname", dynamicObject.getDynamicObject("node").getString("name"));
                    iDataModel.setValue("targetsetmode", dynamicObject.get("settingmode"));
                });
        this.getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
    }

    /**
     * 将绩效校准标签名称设为节点名称
     */
    private void setPerfCalibrationDefault() {
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.PERF_CALIBRATION.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel.setValue("perfcustomname", dynamicObject.getDynamicObject("node").getString("name")));
        this.getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
    }

    /**
     * 将结果确认标签名称设为节点名称
     */
    private void setResultConfirmDefault() {
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.RESULT_CONFIRM.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> iDataModel.setValue("resultcustomname", dynamicObject.getDynamicObject("node").getString("name")));
        this.getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
    }

    /**
     * 将绩效面谈标签名称设为节点名称
     */
    private void setPerfInterviewDefault() {
        IDataModel iDataModel = this.getView().getModel();
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
        dynamicObjectCollection.stream()
                .filter(dyc -> HRObjectUtils.equals(Long.valueOf(dyc.getDynamicObject("node").getLong("id")), NodeTabMapEnum.PERF_INTERVIEW.getNodeId()))
                .findFirst()
                .ifPresent(dynamicObject -> {
                    iDataModel.setValue("interviewcustomname", dynamicObject.getDynamicObject("node").getString("name"));
                    iDataModel.setValue("interviewsetmode", dynamicObject.get("settingmode"));
                });
        this.getView().updateView(NodeTabMapEnum.PERF_INTERVIEW.getTabName());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Stores the operation key in the operate option for the server side. Saving operations
        // first push the tab fields into node rows, clear unused summary fields and refresh
        // version ids. Publish checks the selected card, and viewflowchart opens the selected
        // process.
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        OperateOption option = source.getOption();
        // The server-side operation reads "operateType" to know which button started it.
        option.setVariableValue("operateType", source.getOperateKey());
        switch (source.getOperateKey()) {
            case "save":
            case "submit":
            case "confirmchange":
            case "confirmchangenoaudit":
                // The order matters: custom names go into the rows before saving, and flowvid is
                // refreshed last so the saved rows point at current versions.
                saveTabCustome();
                checkAndClearPerfLevel();
                saveFlowEntry();
                break;
            case "publish":
                // 发布前校验流程数据
                List<CheckFlowBo> checkFlowBos = new ArrayList<>();
                // Without a selected card, publish passes through unchecked and afterDoOperation
                // does nothing because confirmPublish also needs the index.
                String cardIndex = this.getView().getPageCache().get("cardIndex");
                if (HRStringUtils.isNotEmpty(cardIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
                    DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
                    // 流程是否在更改
                    List<String> workFlowNames = isWorkFlowEntriesEdit();
                    if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
                        String opText = ResManager.loadKDString("发布", "PerfWorkFlowEdit_25",
                                "opmc-epa-formplugin", new Object[0]);
                        String msg = ResManager.loadKDString(
                                "检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "PerfWorkFlowEdit_8", "opmc-epa-formplugin",
                                new Object[]{dynamicObject.getString("flowname"), opText, opText});
                        this.getView().showErrorNotification(msg);
                        args.setCancel(true);
                        return;
                    }
                    DynamicObjectCollection flowEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
                    // The service fills checkFlowBos with the problems found; on failure they are
                    // shown in the epa_checkflow dialog and the operation is cancelled.
                    if (!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, dynamicObject.getLong("id"), checkFlowBos)) {
                        String msg = ResManager.loadKDString("流程校验未通过，发布失败。", "PerfWorkFlowEdit_26",
                                "opmc-epa-formplugin", new Object[0]);
                        this.getView().showTipNotification(msg);
                        showCheckFlow(checkFlowBos, this.getView(), "epa_checkflow");
                        args.setCancel(true);
                    }
                }
                break;
            case "viewflowchart":
                //右侧查看流程
                String procIndex = this.getView().getPageCache().get("cardprocindex");
                // The operation is cancelled after opening the designer, so it only opens a page
                // and never reaches the server.
                if (HRStringUtils.isNotEmpty(procIndex)) {
                    DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("resultconfirmentry");
                    DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(procIndex));
                    this.showResultFlow(dynamicObject.getString("entryboidmodelid"));
                    args.setCancel(true);
                }
                break;
            case "insertdata_his":
                // Inserting a history record locks the header type so the new version keeps the
                // same node layout.
                this.getView().setEnable(Boolean.FALSE, new String[]{"epaworkflowtype"});
                // 更新界面
                this.getView().updateView(EPA_WORKFLOWTYPE);
                break;
            default:
                break;
        }
    }

    private void checkAndClearPerfLevel() {
        // Only for an unsaved bill in only-aggregation mode with summary selected: sumperflevel is
        // cleared unless level exchange is on, and scoresystem is cleared unless at least one
        // exchange toggle is on, so hidden values are not saved.
        if (checkOnlyAggregation() && perfsumSelected() && OperationStatus.ADDNEW.equals(getPermOpStatus()) && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
            getModel().setValue("sumperflevel", null);
            getView().updateView("sumperflevel");
        }

        if (checkOnlyAggregation() && perfsumSelected() && OperationStatus.ADDNEW.equals(getPermOpStatus()) && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange"))) && !HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
            getModel().setValue("scoresystem", null);
            getView().updateView("scoresystem");
        }
    }

    private void clearPerfSumTempVal() {
        // Called on copy so the score system and level of the source bill are chosen again for the
        // new one.
        getModel().setValue("scoresystem", null);
        getModel().setValue("sumperflevel", null);
        getView().updateView("scoresystem");
        getView().updateView("sumperflevel");
    }

    public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view, String entityNumber) {
        // Shows the validation results read-only in a modal; the list is passed as a custom
        // parameter.
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(entityNumber);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
        showParameter.setCustomParam("checkFlowBos", checkFlowBos);
        view.showForm(showParameter);
    }

    public void showResultFlow(String modelId) {
        // Opens the workflow designer for the given model id in a sub main tab, passing the id
        // both as a custom and a client parameter.
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("ide_workflowdesigner");
        formShowParameter.setCustomParam("id", modelId);
        formShowParameter.setCustomParam("model_type", "WorkflowModel");
        formShowParameter.setClientParam("modelId", modelId);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(formShowParameter);
    }


    /**
     * 操作成功后的处理：刷新、发布确认、新建流程等
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Runs only after a successful operation; a missing or failed result returns at once.
        super.afterDoOperation(afterDoOperationEventArgs);
        // Both the missing-result and failed-result cases leave the page as it is.
        if (ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) || !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // 设置刷新，重新绘制页面
            case "save":
            // After any state-changing operation, backups are no longer needed because the data is
            // stored, so they are deleted and the page refreshed.
            case "submit":
            case "unsubmit":
            case "confirmchange":
            case "confirmchangenoaudit":
            case "audit":
                // 删除考核流程中的临时备份对象
                deleteBackupFlows();
                // The refresh reloads the bill and sendFormAction pushes the queued client actions
                // at once.
                this.getView().invokeOperation("refresh");
                this.getView().sendFormAction(this.getView());
                break;
            // 发布弹窗
            case "publish":
                // The publish operation itself only validates; the actual publish happens after
                // the epa_publishconfirm dialog returns to closedCallBack.
                if (CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus())) {
                    confirmPublish();
                }
                break;
            // 新建流程框
            case "addnewflow":
                // 是否可以新建流程——判断权限
                if (CheckWorkFlowPermissionUtils.checkPermission(getView(), getPermOpStatus())) {
                    // A new flow opens with id 0, so showFlowItem gives its page its own
                    // timestamped key.
                    this.showFlowItem(0L, OperationStatus.ADDNEW);
                }
                break;
            case "refreshcard":
                // 更新界面
                buildEvalEntryEntity(getWorkflowType(""));
                // refreshcard means a sub-page changed flows, so the close check must consider
                // entry changes.
                getPageCache().put("change_entity_flag", "yes");
                break;
            default:
                break;
        }
        // Toolbar buttons are redrawn only for operations that can change bill status.
        if (!"refreshcard".equals(operateKey) && !"publish".equals(operateKey) && !"addnewflow".equals(operateKey)) {
            showTabButton();
        }
    }

    /**
     * 删除考核流程在编辑时生成的流程备份
     */
    private void deleteBackupFlows() {
        // Deletes the backup records of every linked flow and clears their cache keys, so a later
        // publish in this page makes a fresh backup.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
                .collect(Collectors.toList());
        if (!flowIds.isEmpty()) {
            WORK_FLOW_APPLICATION_SERVICE.deleteBackupFlows(flowIds);
            for (long flowId : flowIds) {
                // Clearing the keys also makes isCopyFlow false, so getChangeMap stops reporting
                // those flows as changed.
                this.getView().getPageCache().remove("copyTempFlowId" + flowId);
            }

        }
    }

    private void rollbackFlows() {
        // Restores each changed workflow from its backup: a backup's sourcevid is matched to a
        // workflow's boid, the backup's fields are copied over (except the version keys), and the
        // restored workflows are saved and the backups deleted in one transaction.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
        List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
                .collect(Collectors.toList());
        if (!flowIds.isEmpty()) {
            DynamicObject[] copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
            if (copyTempWorkflow.length > 0) {
                // Loaded by version ids built from flow ids, so the lookup treats each flowid as a
                // version id.
                DynamicObject[] allWorkFlows = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVids(flowIds);
                DynamicObjectCollection collection = new DynamicObjectCollection();
                for (DynamicObject backupFlow : copyTempWorkflow) {
                    long backupBoId = backupFlow.getLong("sourcevid");
                    for (DynamicObject changeFlow : allWorkFlows) {
                        long changeBoId = changeFlow.getLong("boid");
                        // Only the first matching workflow is restored per backup.
                        if (backupBoId == changeBoId) {
                            // Version keys are skipped so the restored record keeps its identity
                            // and place in the version chain.
                            Set<String> ignoreFieldsAll = Stream.of("id", "masterid", "sourcevid", "boid", "iscurrentversion", "hisversion").collect(Collectors.toSet());
                            HRDynamicObjectUtils.copy(backupFlow, changeFlow, ignoreFieldsAll, true);
                            collection.add(changeFlow);
                            break;
                        }
                    }
                }
                // Save and backup deletion commit together; on failure both roll back, the error
                // is logged and the backups stay for a later attempt.
                TXHandle required = TX.required();
                try {
                    WORK_FLOW_APPLICATION_SERVICE.save(collection);
                    deleteBackupFlows();
                } catch (Exception exp) {
                    LOG.error("beforeClosed rollbackFlows  fail:", exp);
                    required.markRollback();
                } finally {
                    required.close();
                }
            }
        }
    }

    private void confirmPublish() {
        // Opens the publish dialog for the selected card with its name and id; nothing opens
        // without a selected card.
        String cardIndex = this.getView().getPageCache().get("cardIndex");
        if (HRStringUtils.isNotEmpty(cardIndex)) {
            DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
            DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_publishconfirm");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
            // ID，名称
            showParameter.setCustomParam("flowname", dynamicObject.getString("flowname"));
            showParameter.setCustomParam("assessruleid", this.getModel().getDataEntity(false).getPkValue());
            showParameter.setCustomParam("flowid", dynamicObject.getLong("id"));
            String customParam = (String) getView().getFormShowParameter().getCustomParam("his_action");
            // tipRef here is true only for the insert-history action, which is narrower than
            // isAudit.
            boolean ref = "open_insert_data_page".equals(customParam);
            showParameter.setCustomParam("tipRef", ref);
            this.getView().showForm(showParameter);
        }
    }

    protected void saveTabCustome() {
        // Reverse of initTabCustome: header custom names and setting modes are copied into the
        // matching node rows, and rows for other nodes take the node's own name.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject dyc : dynamicObjects) {
            Long id = dyc.getDynamicObject("node").getLong("id");
            //自定义名称
            if (id.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("targetcustomname"));
                dyc.set("settingmode", this.getModel().getValue("targetsetmode"));
            } else if (id.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("perfcustomname"));
            } else if (id.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("resultcustomname"));
            } else if (id.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("evalcustomname"));
                dyc.set("settingmode", this.getModel().getValue("evalsetmode"));
            } else if (id.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("sumcustomname"));
            } else if (id.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                dyc.set("customname", this.getModel().getValue("interviewcustomname"));
                dyc.set("settingmode", this.getModel().getValue("interviewsetmode"));
            } else {
                // Nodes without a custom-name field store the node name, so every row has a
                // customname after save.
                dyc.set("customname", dyc.getDynamicObject("node").getString("name"));
            }
        }

    }


    private String getWorkflowType(String tabName) {
        // An empty tab name means the current tab. Evaluation maps to "2", interview to "3", and
        // target setting or any other tab to "1".
        Tab tab = (Tab) this.getControl("activitycontenttabap");
        if (HRStringUtils.isEmpty(tabName)) {
            tabName = tab.getCurrentTab();
        }
        String workflowtype = "1";
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)) {
            workflowtype = "2";
        } else if (HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName)) {
            workflowtype = "1";
        } else if (HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            workflowtype = "3";
        }
        return workflowtype;

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Blocks closing while any workflow sub-page is still being edited and lists the open flow
        // names; otherwise runs the unsaved-changes check.
        super.beforeClosed(e);

        // The name list is non-empty here, so the reduce below always has a value to join.
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("检测到正在更改子流程，请先关闭子流程。", "PerfWorkFlowEdit_27",
                    "opmc-epa-formplugin", new Object[]{workFlowNames}) ;
            this.getView().showMessage(msg,
                    workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v).get(),
                    MessageTypes.Default);
            e.setCancel(true);
            return;
        }
        // Reads the full data entity, including entry rows, for the change checks.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String flag = getPageCache().get("change_entity_flag");
        // 【无修改】设置界面数据无修改，直接设置所有分录属性为无修改。
        if (HRStringUtils.equals("no", flag)) {
            // While the flag is "no", no flow was changed through this page, so change flags on
            // all four entries are cleared; otherwise rebuilding card rows at bind would look like
            // user edits.
            for (String aEntryKey : Arrays.asList("entryentity", "flowentry", "resultconfirmentry", "evalentryentity")) {
                for (DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    DataEntityState dycState = dyc.getDataEntityState();
                    for (IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }
        // 页面数据发生变化判断
        this.flowChangeConfirm(e, dataEntity);

    }

    /**
     * Runs once per close attempt unless an answer is cached. The close is blocked with a prompt
     * when flow rows differ from the snapshot, or when the platform data-change check passes and
     * some property is marked changed. When nothing changed, workflows are rolled back from their
     * backups and the page closes.
     */
    protected void flowChangeConfirm(BeforeClosedEvent e, DynamicObject dataEntity) {
        // A cached answer means the user already replied to the prompt, so the checks are skipped.
        if (null == getPageCache().get("change_back_confirm_result")) {
            // 页面缓存失效时忽略异常
            try {
                Map<Long, String> changeMap = getChangeMap(dataEntity);
                // Either source of change leads to the prompt; the changeMap contents themselves
                // are not shown.
                if ((e.isCheckDataChange() && checkDataChanged(e)) || !changeMap.isEmpty()) {
                    // 流程分录无变化时，判断页面数据是否有变更
                    if (changeMap.isEmpty()) {
                        boolean noNeedCheck = true;
                        // The loop only tests whether any changed property exists; one is enough
                        // to prompt.
                        for (IDataEntityProperty ignored : dataEntity.getDataEntityState().getBizChangedProperties()) {
                            noNeedCheck = false;
                        }
                        // 页面有修改没保存
                        if (!noNeedCheck) {
                            showChangeTips(changeMap);
                            e.setCancel(true);
                        }
                    } else {
                        showChangeTips(changeMap);
                        e.setCancel(true);
                    }
                } else {
                    // 关闭的时候把流程回退
                    rollbackFlows();
                }
            } catch (KDException error) {
                // An expired page cache is ignored so closing still works; any other platform
                // error is rethrown.
                if (!"bos.pageCacheInvalid".equals(error.getErrorCode().getCode())) {
                    throw error;
                }
            }
        }
        // 用户选择返回编辑
        if ("no".equals(getPageCache().get("change_back_confirm_result"))) {
            // 恢复单据状态
            final String status = getPageCache().get("flowStatus");
            // "no" means the user chose to keep editing; the status saved at bind is restored and
            // the cached answer cleared, so the next close attempt prompts again.
            this.getModel().setValue("status", status);
            getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        // The platform's own change check is turned off because this method has already decided.
        e.setCheckDataChange(false);
    }

    private void showChangeTips(Map<Long, String> changeMap) {
        // Relabels the dialog's two buttons so Cancel means going back to edit and Yes means
        // leaving without saving; confirmCallBack reads the Yes result.
        Map<Integer, String> btnNameMaps = new HashMap<>();
        // 返回编辑按钮名称
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                "PerfWorkFlowEdit_28", "opmc-epa-formplugin", new Object[0]));
        // 直接退出按钮名称
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "PerfWorkFlowEdit_29",
                "opmc-epa-formplugin", new Object[0]));
        String msg = ResManager.loadKDString("若不保存，将丢失这些更改。确认不保存直接退出？",
                "PerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_back_confirm", this);
        // Same callback id as handled in confirmCallBack, which stores the answer and closes the
        // view.
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
    }

    private boolean checkDataChanged(BeforeClosedEvent e) {
        // Returns false in view mode. In EDIT, submitted or audited states it also returns false
        // when metadata enables no fields for submit or audit respectively. Otherwise it asks the
        // model whether data changed and a change description exists.
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (showParameter.getStatus() != OperationStatus.VIEW && showParameter.getBillStatus() != BillOperationStatus.VIEW) {
            if (showParameter.getStatus() == OperationStatus.EDIT || showParameter.getBillStatus() == BillOperationStatus.SUBMIT || showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                // The enabled-controls map comes from cached form metadata, keyed by operation
                // name.
                Map<String, List<String>> enabledControlsMap = EntityMetadataCache.getEnabledControlsMap(showParameter.getFormId());
                if (showParameter.getBillStatus() == BillOperationStatus.SUBMIT) {
                    List<String> submitEnabledFields = enabledControlsMap.get("submit");
                    if (submitEnabledFields == null || submitEnabledFields.isEmpty()) {
                        return false;
                    }
                } else if (showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                    List<String> auditEnabledFields = enabledControlsMap.get("audit");
                    if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                        return false;
                    }
                }
            }
            // Passes the close event's skip-no-field choice to the model through a context
            // variable, which is removed again when not requested.
            if (e.isSkipNoField()) {
                this.getModel().putContextVariable("bos_datachanged_skipnofield", true);
            } else {
                this.getModel().removeContextVariable("bos_datachanged_skipnofield");
            }
            // Both must hold: the model is marked changed and it has a non-blank description of
            // the changes.
            return this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc());
        } else {
            return false;
        }
    }

    /**
     * 获取前后更改的流程,查看流程启用禁用，设置默认是否有更改，查看是否增加删除流程
     *
     * @return
     */
    protected Map<Long, String> getChangeMap(DynamicObject dataEntity) {
        // Compares the flowentry snapshot from afterBindData with the current rows and maps each
        // differing flowid to an added, deleted or modified label. The walk treats both lists as
        // ordered by flowid ascending and advances like a merge.
        Map<Long, String> changeMap = new HashMap<>();
        // 查看流程的缓存数据
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        // The snapshot is JSON, so saved values arrive as plain map values and are compared
        // through their string forms.
        List<Map> originFlow = (List<Map>) SerializationUtils
                .fromJsonString(getPageCache().getBigObject("originFlowEntry"), List.class);
        int i = 0, j = 0;
        // Example: snapshot [5, 9] and current [5, 7, 9]. Step 1 compares the two 5s; step 2 sees
        // 9 > 7 and marks 7 as added; step 3 compares the two 9s.
        while (i < originFlow.size() || j < nowFlow.size()) {
            String add = ResManager.loadKDString("新增", "PerfWorkFlowEdit_32",
                    "opmc-epa-formplugin", new Object[0]);
            String delete = ResManager.loadKDString("删除", "PerfWorkFlowEdit_22",
                    "opmc-epa-formplugin", new Object[0]);
            String change = ResManager.loadKDString("修改", "PerfWorkFlowEdit_33",
                    "opmc-epa-formplugin", new Object[0]);
            // When one list is used up, every remaining row in the other is added (current) or
            // deleted (snapshot).
            if (i == originFlow.size()) {
                DynamicObject newEntry = nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
                continue;
            }
            if (j == nowFlow.size()) {
                Map<String, Object> saveEntry = originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
                continue;
            }
            Map<String, Object> saveEntry = originFlow.get(i);
            DynamicObject newEntry = nowFlow.get(j);
            // Equal ids compare flowvid, isdefaultflow and isenable as strings; any difference, or
            // a backup made in this page, marks the flow as modified.
            if (Objects.equals(saveEntry.get("flowid"), newEntry.getLong("flowid"))) {
                //比较可更改的字段
                for (String aProperKey : Arrays.asList("flowvid", "isdefaultflow", "isenable")) {
                    if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(), newEntry.getString(aProperKey))) {
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                }
                // A backup exists only after a publish, so a published flow counts as changed even
                // when its row values are the same.
                if (isCopyFlow(newEntry.getLong("flowid"))) {
                    changeMap.put(newEntry.getLong("flowid"), change);
                }
                i++;
                j++;
            } else if (Long.parseLong(saveEntry.get("flowid").toString()) > newEntry.getLong("flowid")) {
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            } else {
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()), delete);
                i++;
            }
        }
        return changeMap;
    }

    private boolean checkOnlyAggregation() {
        // True unless a checked activity checkbox maps to the evaluation or target-setting node;
        // with nothing checked it is also true.
        boolean ret = true;
        List<Control> checkBoxs = ((Container) getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit) box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean) getModel().getValue(checkbox.getKey());
            if (isCheck) {
                if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId) || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId)) {
                    ret = false;
                }
            }
        }
        return ret;
    }

    private boolean perfsumSelected() {
        // True when any checked activity checkbox maps to the summary node; the node id comes from
        // the cache written by updateCartConfig.
        boolean ret = false;
        List<Control> checkBoxs = ((Container) getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit) box;
            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean) getModel().getValue(checkbox.getKey());
            if (isCheck) {               //结果汇总的id
                if (NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    private void fieldLinkage() {
        // Summary fields switch between two modes: only aggregation (summary checked, neither
        // evaluation nor target setting checked) and normal. In only-aggregation mode the
        // aggregation value is set to "A", and on copy a score system from another creating org is
        // cleared.
        boolean onlyAggregation = checkOnlyAggregation();
        boolean perfsumSelected = perfsumSelected();
        setMustFieldAndVisible(onlyAggregation && perfsumSelected);
        if (onlyAggregation && perfsumSelected) {
            setMustFieldAndVisible(true);
            // The aggregation value is set only in only-aggregation mode; normal mode leaves it as
            // it is.
            getModel().setValue("aggregation", "A");
            // On copy, the score system is kept only when its creating org equals the bill's;
            // otherwise it is cleared so one valid for this org must be chosen.
            if (isCopyBill((BillShowParameter) this.getView().getFormShowParameter())) {
                final DynamicObject scoreSysDym = (DynamicObject) this.getModel().getValue("scoresystem");
                if (!HRObjectUtils.isEmpty(scoreSysDym)) {
                    final DynamicObject scoreSystemOrg = scoreSysDym.getDynamicObject("createorg");
                    final DynamicObject org = (DynamicObject) this.getModel().getValue("createorg");
                    if (!HRObjectUtils.equals(scoreSystemOrg, org)) {
                        this.getModel().setValue("scoresystem", null);
                    }
                }
            }
        }

    }

    /**
     * Sets visibility, required flags and defaults of the summary fields. In only-aggregation mode
     * precision and scale are required and the score system depends on the exchange toggles. In
     * normal mode they are hidden and the level fields follow ismplevelexchange and mplevelset.
     * Values are reset only for unsaved (ADDNEW) bills.
     */
    private void setMustFieldAndVisible(boolean isOnlyAggregation) {
        if (isOnlyAggregation) {
            //主要字段可见并且必录
            getView().setVisible(Boolean.TRUE, new String[]{"mpnumaccuracy"});
            ComboEdit sumkeepdeplace = (ComboEdit) this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(Boolean.TRUE);
            getView().setVisible(Boolean.TRUE, new String[]{"mpscaletype"});
            ComboEdit mpscaletype = (ComboEdit) this.getControl("mpscaletype");
            mpscaletype.setMustInput(Boolean.TRUE);

            // On an unsaved bill both toggles start off, so the score system stays hidden and
            // mplevelset is cleared.
            if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                getModel().setValue("ismpsopexchange", Boolean.FALSE);
            }
            if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }

            BasedataEdit scoreSystem = (BasedataEdit) this.getControl("scoresystem");
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange"))) || HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                getView().setVisible(Boolean.TRUE, new String[]{"scoresystem"});
                scoreSystem.setMustInput(Boolean.TRUE);
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"scoresystem"});
            }


            getView().setVisible(Boolean.FALSE, new String[]{"mplevelset"});
            ComboEdit mplevelset = (ComboEdit) this.getControl("mplevelset");
            mplevelset.setMustInput(false);
            // Level exchange is forced off again here, so on a new bill mplevelset ends null and
            // sumperflevel is hidden.
            if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                getModel().setValue("ismplevelexchange", Boolean.FALSE);
            }
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            } else {
                getModel().setValue("mplevelset", null);
            }
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                getView().setVisible(Boolean.TRUE, new String[]{"sumperflevel"});
                BasedataEdit sumperlevel = (BasedataEdit) this.getControl("sumperflevel");
                sumperlevel.setMustInput(Boolean.TRUE);
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"sumperflevel"});
                getView().setEnable(Boolean.TRUE, new String[]{"sumperflevel"});
            }
        } else {
            //次要字段隐藏或者必录
            getView().setVisible(Boolean.FALSE, new String[]{"mpnumaccuracy"});
            getView().setVisible(Boolean.FALSE, new String[]{"mpscaletype"});

            // On an unsaved bill in normal mode, score exchange starts off and level exchange on.
            // mplevelset is then preset to KEEPSAME, so mplevelset is shown and required while
            // sumperflevel ends hidden by the last check.
            if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                getModel().setValue("ismpsopexchange", Boolean.FALSE);
            }
            if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                getModel().setValue("ismplevelexchange", Boolean.TRUE);
            }

            getView().setVisible(Boolean.FALSE, new String[]{"scoresystem"});

            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                getView().setVisible(Boolean.TRUE, new String[]{"mplevelset"});
                ComboEdit mplevelset = (ComboEdit) this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"mplevelset"});
                ComboEdit mplevelset = (ComboEdit) this.getControl("mplevelset");
                mplevelset.setMustInput(false);
            }
            // The KEEPSAME preset comes after the visibility checks above, so the final check
            // below decides what sumperflevel looks like.
            if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                getView().setVisible(Boolean.TRUE, new String[]{"sumperflevel"});
            } else {
                getView().setVisible(Boolean.FALSE, new String[]{"sumperflevel"});
            }

            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                getView().setEnable(Boolean.TRUE, new String[]{"sumperflevel"});
            }

            // KEEPSAME always hides sumperflevel, overriding the level-exchange check above.
            if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(getModel().getValue("mplevelset")))) {
                getView().setVisible(Boolean.FALSE, new String[]{"sumperflevel"});
            }
        }
    }

}
