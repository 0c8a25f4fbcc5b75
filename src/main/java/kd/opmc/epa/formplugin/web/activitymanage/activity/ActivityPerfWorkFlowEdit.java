/*
 * Drives the edit page for an activity's performance workflow setup: the key-activity rows in
 * entryentity, the per-node tab fields, and the workflows linked through flowentry, which are
 * shown as cards in evalentryentity. Load and create events fill the rows, checkboxes and tabs,
 * and afterBindData snapshots flowentry and the summary settings into the page cache for later
 * change checks. Card menu events arrive in customEvent, which calls the workflow service;
 * saveFlowEntry then updates the matching flowentry row and buildEvalEntryEntity redraws the
 * cards. Most state shared between calls lives in page cache keys such as cardIndex and
 * workFlowPageId plus a flow id. On close, getChangeMap compares the rows with the snapshot, and
 * rollbackFlows restores the backups that copyTemp made.
 */
package kd.opmc.epa.formplugin.web.activitymanage.activity;

import com.alibaba.fastjson.JSON;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.Tips;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.domain.activity.service.AssessActivityDomainService;
import kd.opmc.epa.business.domain.indicator.imp.helper.DataValidateServiceHelper;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.activitymanage.utils.ActivityTabsUtils;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefProcEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.WorkFlowEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.business.external.epa.IEPAActevalobjService;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import java.util.ArrayList;
import java.util.stream.Collectors;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.field.ComboEdit;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.common.constants.newhismodel.EnumHisDataVersionStatus;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.common.enums.assessrule.EvalProcessOperationEnum;
import kd.opmc.pbs.business.application.service.assessnode.AssessNodeApplicationService;
import com.alibaba.fastjson.JSONObject;
import java.util.Comparator;
import java.util.LinkedList;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.FieldEdit;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowElement;
import kd.bos.workflow.engine.dynprocess.freeflow.WFFlowNode;
import kd.bos.workflow.engine.dynprocess.freeflow.WFSequenceFlow;
import kd.opmc.epa.common.vo.PerfworkflowBO;
import kd.opmc.epa.formplugin.web.utils.NodeCheckBoxMapUtils;
import com.google.common.collect.Maps;
import java.util.Optional;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.ORM;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeWorkFlowTypeEnum;
import kd.opmc.pbs.business.domain.workflow.model.CheckFlowBo;
import java.util.Iterator;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import java.util.stream.Stream;
import kd.bos.dataentity.OperateOption;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import java.util.Objects;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DataEntityState;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.form.events.BeforeClosedEvent;

/**
 * Form plugin for editing the performance workflow of an activity.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants,
        AssessProcessConstants, PerfWorkFlowConstants {
    /**
     * Logger. Only validate and rollbackFlows write to it, each when a caught exception makes them
     * cancel the operation or roll back the transaction.
     */
    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);
    /**
     * Shared by every operation that reads, publishes, enables, disables, backs up or restores
     * workflow records. It is protected so subclasses use the same instance.
     */
    protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    /**
     * Reads evaluated-object records by id. Only isFlowHaveInHandCompleteProc uses it, to collect
     * their assessment statuses.
     */
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();
    /**
     * Key of the custom control that shows the node template. It is also the page cache key that
     * holds "true" or "false" for whether that template is open, which nodeTplClickEvent reads to
     * toggle it.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    /**
     * Header field key for the workflow type. beforeBindData treats "10" or empty as the
     * evaluation workflow and "20" as the interview workflow, and several methods compare against
     * these literals directly instead of the constants.
     */
    protected static final String EPA_WORKFLOWTYPE = "epaworkflowtype";
    public static final String EPA_EVAWORKFLOW = "10";
    public static final String ITEM_ENTRY_ENTITY = "itementryentity";
    /**
     * Clickable container registered in registerListener. A click on it opens the first selected
     * row of itementryentity through ActivityTabsUtils.
     */
    private static final String CARD_ENTRY_INFO_LAP = "cardentryinfolap";
    /**
     * Container that hosts child pages opened in place, such as the workflow editor and the
     * permission settings. afterBindData hides it; the open methods show it and hide CURRENTAP.
     */
    private static final String CHILDREN = "children";
    private static final String CURRENTAP = "currentap";
    /**
     * Stateless service singletons shared by all instances of this plugin. They are used for
     * activity lookup, summary-record checks, terminology captions and copying assessment forms.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    private static final AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();

    public static final String EPA_INTERVIEWWORKFLOW = "20";
    /**
     * Page cache key whose value is the distributed cache key of the serialized dynamic permission
     * config. initDynamicPermissionCache writes it, validate and beforeClosed read it, and it is
     * passed on to child pages and to every operation.
     */
    public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        // Only forwards to the listener interface default, so double clicks on the card entries
        // add nothing beyond the single-click handling.
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView parentView = this.getView().getParentView();

        if (null != parentView && ("epa_scheme".equals(parentView.getEntityId())
                || "epa_activity".equals(parentView.getEntityId()))) {
            this.getView().setVisible(false, new String[] { "tbmain" });
        }

        // A "no" here means no card operation has changed flowentry yet. saveFlowEntry and the
        // refreshcard operation switch it to "yes". beforeClosed clears the dirty state of all
        // entry rows only while it is still "no", so a page with no card operation closes without
        // a change prompt from those rows.
        getPageCache().put("change_entity_flag", "no");

        // 缓存 自定义名称
        cacheCustomName();

        // An empty type is handled like "10": only the interview tab and its key-activity checkbox
        // are hidden.
        String workflowType = (String) this.getModel().getValue(EPA_WORKFLOWTYPE);
        if (EPA_EVAWORKFLOW.equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            // 评估流程
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey() });
        } else if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
            // 绩效面谈流程
            this.getView().setVisible(Boolean.TRUE, new String[] { "perfinterview" });
            // For the interview workflow, every evaluation-side tab and the panel holding them are
            // hidden, which leaves the interview tab as the only node tab.
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration",
                            "resultconfirm" });
        }

        Object option = this.getView().getFormShowParameter().getCustomParams().get("option");
        // Disabling the type field here also keeps propertyChanged from reaching
        // dealSwitchEpaWorkflowType, which would rebuild entryentity from scratch.
        if (null != option && "insertdata_his".equals(option.toString())) {//历史数据入口进入绩效流程时  不允许再编辑工作流类型
            this.getView().setEnable(Boolean.FALSE, EPA_WORKFLOWTYPE);
        }

    }

    /**
     * 缓存各节点对应的自定义名称
     */
    private void cacheCustomName() {
        // Snapshots the six node custom names at bind time. getChangeMap compares each current
        // header value with these keys and reports any difference, which makes closing the page
        // ask for confirmation. String.valueOf stores a null value as the text "null".
        getPageCache().put("formulateTargetcustomname", String.valueOf(getModel().getValue("targetcustomname")));
        getPageCache().put("evaluateTargetcustomname", String.valueOf(getModel().getValue("evalcustomname")));
        getPageCache().put("sumTargetcustomname", String.valueOf(getModel().getValue("sumcustomname")));
        getPageCache().put("perfTargetcustomname", String.valueOf(getModel().getValue("perfcustomname")));
        getPageCache().put("interviewTargetcustomname", String.valueOf(getModel().getValue("interviewcustomname")));
        getPageCache().put("resultTargetcustomname", String.valueOf(getModel().getValue("resultcustomname")));
    }

    /**
     * 复制流程定义
     */
    protected DynamicObject[] copyFlowDefs(final DynamicObject[] flowDefProc, final long[] defIds) {
        // The result array is index-aligned with flowDefProc and defIds. defIds therefore needs at
        // least flowDefProc.length ids, or the loop throws ArrayIndexOutOfBoundsException.
        final DynamicObject[] newFlowDefs = new DynamicObject[flowDefProc.length];
        int i = 0;
        for (final DynamicObject oldFlowDef : flowDefProc) {
            final DynamicObjectCollection nodeentry = oldFlowDef.getDynamicObjectCollection("nodeentry");
            for (final DynamicObject defNode : nodeentry) {
                // Before copying, each node row of the source definition records its own id in
                // sourcenodeid, so every copied node keeps a link back to the node it came from.
                // This write also changes the source objects.
                defNode.set("sourcenodeid", defNode.getLong("id"));
            }
            final DynamicObject newFlowDef = ActivityPerfWorkFlowEdit.FLOW_DEF_PROC_ENTITY_SERVICE.generateEmptyDynamicObject();
            final Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
            // Only id is excluded from the copy and is then replaced by the pre-generated id.
            // Every other field, including the node entry rows, comes from the source.
            HRDynamicObjectUtils.copy(oldFlowDef, newFlowDef, ignoreKeys);
            final long id = defIds[i];
            newFlowDef.set("id", id);
            newFlowDefs[i++] = newFlowDef;
        }
        return newFlowDefs;
    }

    /**
     * 复制流程
     */
    protected DynamicObject[] copyWorkFlows(final DynamicObject[] workflows, final long[] flowIds,
                                            final Map<Long, Long> oldNewDefIdMap) {
        // The entry rows of all workflows are counted first, so one genLongIds call supplies
        // exactly enough new entry ids for the whole batch.
        int flowEntrySize = Arrays.stream(workflows)
                .mapToInt(p -> p.getDynamicObjectCollection("entryentity").size())
                .sum();
        final long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        final DynamicObject[] newWorkflows = new DynamicObject[workflows.length];
        int i = 0;
        for (final DynamicObject oldWorkFlow : workflows) {
            final DynamicObject newWorkflow = ActivityPerfWorkFlowEdit.WORK_FLOW_ENTITY_SERVICE.generateEmptyDynamicObject();
            // boid, masterid, entryboid, sourcevid and name are not copied. boid is then set equal
            // to the new id. The name stays empty unless it is filled later, and
            // buildEvalEntryEntity skips workflows with an empty name.
            final Set<String> ignoreKeys = new HashSet<>(
                    Arrays.asList("id", "boid", "masterid", "entryboid", "sourcevid", "name"));
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            newWorkflows[i] = newWorkflow;
            final long id = flowIds[i];
            newWorkflow.set("id", id);
            newWorkflow.set("boid", id);
            // The copy starts enabled, with publish status "10" (the value banFlow refuses to
            // disable) and with sourceflowid pointing at the workflow it was copied from.
            newWorkflow.set("publishstatus", "10");
            newWorkflow.set("enable", 1);
            newWorkflow.set("sourceflowid", oldWorkFlow.getLong("id"));
            for (final DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                // Entry ids are taken from the end of the array by counting the total down.
                // Example: two workflows with 2 and 3 entry rows get 5 ids. The first workflow's
                // rows take indexes 4 and 3, and the second's take 2, 1 and 0.
                --flowEntrySize;
                aFlowEntry.set("id", flowEntryIds[flowEntrySize]);
                aFlowEntry.set("entryboid", flowEntryIds[flowEntrySize]);
                // Each entry's process definition is switched to the copied definition through
                // oldNewDefIdMap. A definition id missing from the map leaves null.
                aFlowEntry.set("flowdefproc", oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            ++i;
        }
        return newWorkflows;
    }

    /**
     * Points every flowentry row at its copied workflow, gives it a fresh entry id, and pushes the
     * rows back into the model cache. flowid and flowvid both take the new workflow id, so the
     * version falls back to the workflow itself. A row whose flowid is not in oldNewFlowIdMap gets
     * null.
     */
    protected void updateWorkFlowEntryCache(final DynamicObjectCollection flowEntrys, final Map<Long, Long> oldNewFlowIdMap) {
        int i = 0;
        final long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", flowEntrys.size());
        for (final DynamicObject entry : flowEntrys) {
            final Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowid"));
            entry.set("flowid", newFlowId);
            entry.set("flowvid", newFlowId);
            final long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("entryboidflow", newPerfFlowEntryId);
            entry.set("id", newPerfFlowEntryId);
        }
        this.getModel().updateEntryCache(flowEntrys);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The save key is registered here as well, so beforeClick runs its permission and
        // configuration checks before the save operation starts.
        this.addClickListeners(new String[] { "vecsetting", "flowedit", "flowview", "nodesettinglab", "save" });
        EntryGrid entryGrid = this.getControl("evalentryentity");
        // Both card entries use this plugin as their row-click listener. entryRowClick tells them
        // apart by entry key and caches the clicked row index.
        entryGrid.addRowClickListener(this);

        entryGrid = this.getControl("resultconfirmentry");
        entryGrid.addRowClickListener(this);

        BasedataEdit basedataEdit = this.getControl("sumperflevel");
        basedataEdit.addBeforeF7SelectListener(this);

        basedataEdit = this.getControl("scoresystem");
        basedataEdit.addBeforeF7SelectListener(this);

        final Tab customTab = this.getView().getControl("activitycontenttabap");
        // Tab switches rebuild the cards for the selected tab's workflow type in tabSelected.
        customTab.addTabSelectListener(this);
        final Container cardEntrySelect = (Container) this.getView().getControl(CARD_ENTRY_INFO_LAP);
        cardEntrySelect.addClickListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String f7Name = beforeF7SelectEvent.getProperty().getName();
        if ("sumperflevel".equals(f7Name)) {
            setF7Filter(beforeF7SelectEvent,"hbss_perflevel");
        }
        if ("scoresystem".equals(f7Name)) {
            setF7Filter(beforeF7SelectEvent,"hbss_scoresystem");
        }
    }

    /**
     * Replaces the picker's control-strategy filter with a base data filter over the organizations
     * where the current user holds a fixed permission item on epa_activity, in the application
     * that owns that entity. Only filters on the ctrlstrategy property are removed; all other list
     * filters stay.
     */
    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent,String entityId) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        qFilters.removeIf(filter -> "ctrlstrategy".equals(filter.getProperty()));
        String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), appId, "epa_activity", "47150e89000000ac");
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        beforeF7SelectEvent.getCustomQFilters().add(filter);
    }

    /**
     * A new record gets default key-activity rows when entryentity is empty. For history insert or
     * copy pages, the node tab fields are then copied from those rows. The checkboxes are always
     * configured last.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 取得评估流程的定义节点
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String action = (String) customParams.get("his_action");

        if (HRObjectUtils.isEmpty(dynamicObjectCollection) || dynamicObjectCollection.size() == 0) {
            this.initNewEntry();
        }
        if (HRStringUtils.equals(action, "open_insert_data_page") || HRStringUtils.equals(action, "open_copy_his_data_page")) {
            initTabCustome(dynamicObjectCollection);
        }
        // 切换卡配置
        this.initCartConfig(dynamicObjectCollection);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // Order matters here. initCartConfig captions the checkboxes and caches their node mapping
        // before initTabCustome copies the row values into the tab fields. The permission cache is
        // set up last, and createorg is also copied into useOrg along the way.
        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("entryentity");

        // 记录使用组织
        getModel().setValue("useOrg", getModel().getValue("createorg"));

        // 切换卡配置
        this.initCartConfig(dynamicObjects);
        // 基本信息自定义流程名称
        initTabCustome(dynamicObjects);
        //动态权限
        initDynamicPermissionCache();
    }

    /**
     * 初始化动态权限缓存
     */
    protected void initDynamicPermissionCache() {
        // Runs only when the page was opened with a dynamicpermission.id parameter. The key
        // combines the page id, a fixed text and the config id: page id P and config 5 give P +
        // "dynamicPermissionConfigVO5". The config is stored as JSON for one day. Without the
        // parameter no key is cached, and validate then cancels save and submit.
        Long dynamicPermissionId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        if (dynamicPermissionId != null) {
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();

            DynamicPermissionConfigVO dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId, null);

            // 缓存动态权限配置
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
            String dynamicPermissionCacheKey = this.getView().getPageId() + "dynamicPermissionConfigVO" + dynamicPermissionId;
            getPageCache().put(DYNAMIC_PERMISSION_CACHE_KEY, dynamicPermissionCacheKey);
            // 过滤掉考核表单、绩效工作流和考核实施方案
            dynamicPermissionConfigVO.setAssessForm(null);
            dynamicPermissionConfigVO.setPerfWorkflow(null);
            dynamicPermissionConfigVO.setExcuteScheme(null);
            commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
        }
    }


    /**
     * Copies each key-activity row's custom name into the header field of its node tab, plus the
     * setting mode for target formulation, evaluation and interview. saveTabCustome writes them
     * back the other way. Rows of any other node are ignored, and if two rows share a node, the
     * later row wins.
     */
    protected void initTabCustome(DynamicObjectCollection dynamicObjects) {
        for (DynamicObject dyc : dynamicObjects) {
            Long nodeId = dyc.getLong("node.id");
            if (nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {// 制定目标
                this.getModel().setValue("targetcustomname", dyc.getString("customname"));
                this.getModel().setValue("targetsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {// 绩效校准
                this.getModel().setValue("perfcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {// 结果确认
                this.getModel().setValue("resultcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {// 评估流程
                this.getModel().setValue("evalcustomname", dyc.getString("customname"));
                this.getModel().setValue("evalsetmode", dyc.get("settingmode"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {// 绩效汇总
                this.getModel().setValue("sumcustomname", dyc.getString("customname"));
            } else if (nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {// 绩效面谈
                this.getModel().setValue("interviewcustomname", dyc.getString("customname"));
                this.getModel().setValue("interviewsetmode", dyc.get("settingmode"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The area status is read once here. It is VIEW unless the form is editable and the record
        // status is "A" or "C"; see getAreaStatus.
        super.afterBindData(e);
        OperationStatus areaStatus = this.getAreaStatus();

        // 使用 tab 控制
        this.getView().setVisible(Boolean.FALSE, new String[] { CHILDREN });
        final String pageId = this.getView().getPageId();

        // isShowAssForm is "true" while the assessment-form chooser opened by showSelectForm has
        // switched this page to VIEW. The breadcrumb item is then not added again during that
        // redraw.
        if (!"true".equals(this.getView().getPageCache().get("isShowAssForm"))) {
            if (OperationStatus.EDIT == areaStatus) {
                ActivityTabsUtils.addEntryEntityItem(this.getView(), pageId, pageId,
                        ResManager.loadKDString("修改流程信息", "ActivityPerfWorkFlowEdit_0",
                                "opmc-pbs-formplugin", new Object[0]));
            } else if (OperationStatus.VIEW == areaStatus) {
                ActivityTabsUtils.addEntryEntityItem(this.getView(), pageId, pageId,
                        ResManager.loadKDString("流程信息", "ActivityPerfWorkFlowEdit_1",
                                "opmc-pbs-formplugin", new Object[0]));
            }
        }
        showTabButton();

        String option = (String) this.getView().getFormShowParameter().getCustomParam("option");
        if (!HRStringUtils.equals(option, "showhisversion")) {
            // The effective date field is reset to today on every bind, except when showing a
            // history version, where the stored date is kept.
            getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
        }
        if (OperationStatus.EDIT == areaStatus) {
            this.getView().setVisible(Boolean.TRUE, new String[] { "addflow", "addtargetflow", "addinterviewflow" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "addflow", "addtargetflow", "addinterviewflow" });
        }
        // Snapshot of flowentry as JSON. getChangeMap compares it with the live rows when the page
        // closes, to list added, deleted and changed workflows.
        this.getPageCache().putBigObject("originFlowEntry",
                SerializationUtils.toJsonString(this.getModel().getEntryEntity("flowentry")));

        this.renderNodeTpl();
        // 数据重新赋值后重置数据变更标记
        this.getModel().setDataChanged(false);
        initTips();
        setPageCache();
    }

    /**
     * Builds a fingerprint of the summary settings by plain string concatenation: the two exchange
     * flags, then mplevelset only when level exchange is true, then the primary keys of the level
     * and the score system when set. Example: both flags false, no level and score system key 7
     * give "falsefalse7". checkSumValueChange rebuilds the same string and compares, and
     * afterDoOperation refreshes it after a successful save.
     */
    private void setPageCache() {
        Object ismpsopexchange = this.getModel().getValue("ismpsopexchange");
        Object ismplevelexchange = this.getModel().getValue("ismplevelexchange");
        Object mplevelset = this.getModel().getValue("mplevelset");
        DynamicObject sumperflevel = (DynamicObject)this.getModel().getValue("sumperflevel");
        DynamicObject scoresystem = (DynamicObject)this.getModel().getValue("scoresystem");
        // 缓存互换配置及等级、评分标准的初始组合值
        String startValue = String.valueOf(ismpsopexchange) + ismplevelexchange;
        if (Boolean.TRUE.equals(ismplevelexchange)) {
            startValue += mplevelset;
        }
        if (sumperflevel != null) {
            startValue += sumperflevel.getPkValue();
        }
        if (scoresystem != null) {
            startValue += scoresystem.getPkValue();
        }
        this.getView().getPageCache().put("startValue",startValue);
    }

    /**
     * Loads the configured tips for epa_perfworkflow, keyed by control. Controls with no tip texts
     * are skipped. Otherwise the first element the set's iteration yields becomes a text tip on
     * that control.
     */
    protected void initTips() {
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_perfworkflow");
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

    /**
     * 渲染流程节点基础信息模板
     */
    protected void renderNodeTpl() {
        // Opens the node template form inside customcontrolap with the page's area status. It
        // passes a map from node id to isshow built from entryentity (a repeated node id keeps the
        // last row's flag), the workflow type and the activity id. elementId joins the control key
        // with this page id.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activity_nodetpl");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        showParameter.setStatus(this.getAreaStatus());
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        Map<Long, Boolean> checkBoxMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (DynamicObject entry : entryEntity) {
            checkBoxMap.put(entry.getDynamicObject("node").getLong("id"),
                    entry.getBoolean("isshow"));
        }

        showParameter.setCustomParam(EPA_WORKFLOWTYPE, this.getModel().getValue(EPA_WORKFLOWTYPE));
        showParameter.setCustomParam("checkBoxInitMap", checkBoxMap);
        showParameter.setCustomParam("activity.id", this.getView().getFormShowParameter().getCustomParam("activity.id"));
        this.getView().showForm(showParameter);
    }



    //tab显示按钮
    private void showTabButton() {
        // History-version views hide enable and disable. Modify, save-and-new, revise,
        // revise-record and delete are always hidden, and save is shown again only in the EDIT
        // area status.
        String option = (String)getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(option, "showhisversion")) {
            // 查看历史版本下，不显示停用/启用按钮
            getView().setVisible(Boolean.FALSE, "bar_disable", "bar_enable");
        }
        showTabMenu();
        addViewShowSubmit();
        getView().setVisible(false, "bar_modify", "bar_saveandnew", "bar_revise", "bar_reviserecord", "bar_delete");
        OperationStatus areaStatus = this.getAreaStatus();
        if (OperationStatus.EDIT == areaStatus) {
            this.getView().setVisible(Boolean.TRUE, "bar_save");
        }
    }

    /**
     * 添加提交/撤销按钮显示
     */
    private void addViewShowSubmit(){
        // Submit and unsubmit appear only when all three hold: the page was not opened with a
        // his_action parameter, the record status is "A" or "B", and the form is configured for
        // audit. Otherwise both are hidden.
        DynamicObject dynamicObject = getModel().getDataEntity();
        String action = (String)getView().getFormShowParameter().getCustomParam("his_action");
        String formId =  getView().getFormShowParameter().getFormId();
        boolean isShow = HRStringUtils.isEmpty(action) && (HRStringUtils.equals("A",dynamicObject.getString("status")) || HRStringUtils.equals("B",dynamicObject.getString("status"))) && HRBaseDataConfigUtil.getAudit(formId);
        getView().setVisible(isShow,"bar_submit","bar_unsubmit");
    }


    /**
     * Runs before save, submit and the two change-confirm keys. The checks run in this order:
     * workflow permission; at least one ticked key activity; for non-interview workflows, at least
     * one ticked row among target formulation, evaluation and summary; and finally checkFlowEntry.
     * The first failure shows its message and cancels the click.
     */
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String opKey = ((Control)evt.getSource()).getKey();
        //新增保存/保存提交/变更提交
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey) || HRStringUtils.equals("confirmchange", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey) ) {
            if(!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())){
                evt.setCancel(true);
                return;
            }
            //关键活动都不选中则不能保存或者提交，并且提示
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            boolean anyConfig = entryEntity.stream().anyMatch(e -> (e.getBoolean("isshow")));
            if (!anyConfig) {
                getView().showTipNotification(ResManager.loadKDString("请先选择考核活动。", "ActivityPerfWorkFlowEdit_2", "opmc-epa-formplugin"));
                evt.setCancel(true);
                return;
            }

            String workflowType = (String)getModel().getValue(EPA_WORKFLOWTYPE);
            // 如果流程是面谈流程 不校验
            if(!"20".equals(workflowType)){
                // 关键活动中，“指标制定”、“考核评估”、“结果汇总”至少选中一个
                boolean mustConfig = entryEntity.stream().filter(e -> (e.getBoolean("isshow"))).anyMatch(e -> (Arrays.asList(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId(),NodeTabMapEnum.EVAL_PROCESS.getNodeId(),NodeTabMapEnum.PERF_SUM.getNodeId()).contains(e.getLong("node_id"))));
                if (!mustConfig) {
                    getView().showTipNotification(ResManager.loadKDString("绩效流程中缺少关键活动，请至少选中“指标制定”及“绩效评估”或选中“结果汇总”", "ActivityPerfWorkFlowEdit_3", "opmc-epa-formplugin"));
                    evt.setCancel(true);
                    return;
                }
            }
            //校验制定流程、评估流程、面谈流程必填的tab中，是否至少存在一条流程。
            if ( checkFlowEntry()) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns true when it opened the assessment-form chooser. That happens only if the activity
     * has no assessment form and no copied form id is cached yet. It then marks isShowAssForm,
     * switches the page to VIEW and redraws. The epa_selectassfrom close callback switches back to
     * EDIT and caches the copied form id, so the next call returns false.
     */
    public boolean showSelectForm() {
        //考核活动
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity.id");
        DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObject assessForm = activityObj.getDynamicObject("assessform");
        if (ObjectUtils.isEmpty(assessForm) && HRStringUtils.isEmpty(getView().getPageCache().get("assessFormId"))) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_selectassfrom");
            showParameter.setCaption(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.getLocaleString("评估表单", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin").getLocaleValue()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_selectassfrom"));
            getView().showForm(showParameter);
            getView().getPageCache().put("isShowAssForm", "true");
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().updateView();
            return true;
        }
        return false;
    }

    //流程配置校验
    private boolean checkFlowEntry() {
        // Returns true, meaning the configuration is invalid, at the first ticked node among
        // target formulation, evaluation and interview that has no matching workflow. Rows without
        // a node are skipped. For the interview workflow type, only the interview node is checked.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String workflowType = (String)getModel().getValue(EPA_WORKFLOWTYPE);

        for (DynamicObject aEntry : entryEntity) {
            if (!aEntry.getBoolean("isshow")) {
                continue;
            }
            DynamicObject node = aEntry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            Long nodeId = node.getLong("id");
            if ("20".equals(workflowType) && !nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                // 绩效面谈 流程类型校验面谈流程
                continue;
            }

            // 只有以下几个Tab，需要校验工作流配置正确性
            if (!(nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) &&
                !(nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) &&
                !(nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId()))) {
                continue;
            }

            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
            // Only non-deleted rows flagged as default count, and their flow ids are compared as
            // strings.
            Set<Object> defaultFlowIds =
                dynamicObjects.stream().filter(e -> (e.getBoolean("isdefaultflow"))).filter(e -> (!e.getBoolean("isdelete")))
                    .map(e -> e.getString("flowid")).collect(Collectors.toSet());

            // Node maps to workflow type: interview "3", target formulation "1", evaluation "2". A
            // workflow qualifies when its type matches, its publish status is "20", and its boid
            // (under isAudit) or its id is among the default flow ids. Example: for the evaluation
            // node, one default row with flowid 42 and workflow 42 of type "2" still at "10", the
            // check fails and shows the message naming the node.
            String flowType = "2";
            if (NodeTabMapEnum.PERF_INTERVIEW.getNodeId().equals(nodeId)) {
                flowType = "3";
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().equals(nodeId)) {
                flowType = "1";
            }
            DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
            String finalFlowType = flowType;
            boolean hasFlow = Arrays.stream(workflows).anyMatch(
                p -> (p.getString("workflowtype")).equals(finalFlowType) && ("20".equals(p.getString("publishstatus"))) && defaultFlowIds.contains(isAudit() ? p.getString("boid") : p.getString("id")));

            if (!hasFlow) {
                getView().showTipNotification(
                    ResManager.loadKDString("请创建一条已发布且设为默认的{0}流程。", "ActivityPerfWorkFlowEdit_5", "opmc-epa-formplugin",
                        node.getString("name")));
                return true;
            }
        }
        return false;
    }


    /**
     * 不同关键活动联动
     *
     */
    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        // Reacts to field changes in this order: key-activity checkboxes, the two exchange flags
        // and the level set source, then the workflow type. A checkbox is recognised by matching
        // the changed key against the items of flexpanelap_config. Only the first entry of the
        // change set is used.
        super.propertyChanged(propertyChangedArgs);
        //获取字段标识
        String fieldKey = propertyChangedArgs.getProperty().getName();
        //获取变更数据
        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];
        //关键活动母容器
        Set<String> checkBoxs =
            ((Container)this.getControl("flexpanelap_config")).getItems().stream().map(Control::getKey)
                .collect(Collectors.toSet());
        //关键活动勾选
        if (checkBoxs.contains(fieldKey)) {
            // The checkbox key is mapped to its node id in the page cache by initCartConfig.
            // Target formulation and evaluation always change together. Example: ticking the
            // target formulation box yields the target and evaluation ids, and both rows get the
            // new isshow value.
            Set<String> tabIds = new HashSet<>(2);
            //当前勾选的tab页签id
            String tabId = getPageCache().get(fieldKey);
            tabIds.add(tabId);
            if (!HRStringUtils.isEmpty(tabId)) {
                if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().equals(Long.parseLong(tabId))) {
                    tabIds.add(NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString());
                } else if (NodeTabMapEnum.EVAL_PROCESS.getNodeId().equals(Long.parseLong(tabId))) {
                    tabIds.add(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString());
                }
            }
            //关键活动分录
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
            for (DynamicObject entry : dynamicObjects) {

                //关键活动节点
                DynamicObject node = entry.getDynamicObject("node");
                if (tabIds.contains(node.getString("id"))) {
                    entry.set("isshow", changeData.getNewValue());
                    if (changeData.getNewValue() instanceof Boolean && ((Boolean)changeData.getNewValue())) {
                        // Defaults are filled only for the tab whose box was clicked, never for
                        // the linked partner, and only when the new value is true.
                        setTabDefaultValue(Long.valueOf(tabId));
                    }
                }
            }
            //更新活动
            showTabMenu();
            //更新流程配置前端控制
            initCartConfig(dynamicObjects);
        } else if ("scoresystem".equals(fieldKey)) {
            // 评分体系变更不做联动
        } else if ("ismpsopexchange".equals(fieldKey)) {
            //勾选了任一调整项时评分体系可见且必填，否则隐藏
            if (checkOnlyAggregation() && perfsumSelected()) {
                BasedataEdit scoreSystem = (BasedataEdit)this.getControl("scoresystem");
                if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange")))
                    || HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                    this.getView().setVisible(Boolean.TRUE, "scoresystem");
                    scoreSystem.setMustInput(Boolean.TRUE);
                } else {
                    this.getView().setVisible(Boolean.FALSE, "scoresystem");
                    if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                        this.getModel().setValue("scoresystem", null);
                    }
                }
            }
        } else if ("ismplevelexchange".equals(fieldKey)) {
            //勾选了任一调整项时评分体系可见且必填，否则隐藏
            if (checkOnlyAggregation() && perfsumSelected()) {
                BasedataEdit scoreSystem = (BasedataEdit)this.getControl("scoresystem");
                if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange")))
                    || HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                    this.getView().setVisible(Boolean.TRUE, "scoresystem");
                    scoreSystem.setMustInput(Boolean.TRUE);
                } else {
                    this.getView().setVisible(Boolean.FALSE, "scoresystem");
                    if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                        this.getModel().setValue("scoresystem", null);
                        this.getView().updateView("scoresystem");
                    }
                }

                // In summary-only mode, mplevelset follows the flag: initValue sets it to
                // SETTINGSELF when level exchange is ticked and to null otherwise. sumperflevel is
                // then shown and required only for SETTINGSELF.
                if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                    this.getModel().initValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
                    this.getView().updateView("mplevelset");
                } else {
                    this.getModel().initValue("mplevelset", null);
                    this.getView().updateView("mplevelset");
                }

                if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                    String.valueOf(getModel().getValue("mplevelset")))) {
                    this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                    BasedataEdit sumperlevel = (BasedataEdit)this.getControl("sumperflevel");
                    sumperlevel.setMustInput(Boolean.TRUE);
                    DynamicObject scoreSysDym = (DynamicObject)this.getModel().getValue("scoresystem");
                    if (HRObjectUtils.isEmpty(scoreSysDym)) {
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    if (OperationStatus.ADDNEW.equals(getPermOpStatus())) {
                        this.getModel().setValue("sumperflevel", null);
                        this.getView().updateView("sumperflevel");
                    }
                }

            } else {
                // Outside summary-only mode, the level set field itself is shown and required when
                // level exchange is ticked. sumperflevel is then shown and required only if
                // mplevelset is already SETTINGSELF. Unticking hides both and drops the
                // requirement on mplevelset.
                if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                    this.getView().setVisible(Boolean.TRUE, "mplevelset");
                    ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                    mplevelset.setMustInput(true);
                    if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                        String.valueOf(getModel().getValue("mplevelset")))) {
                        this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                        BasedataEdit sumperlevel = (BasedataEdit)this.getControl("sumperflevel");
                        sumperlevel.setMustInput(Boolean.TRUE);
                    } else {
                        this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                    }
                } else {
                    this.getView().setVisible(Boolean.FALSE, "mplevelset");
                    ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                    mplevelset.setMustInput(false);
                    this.getView().setVisible(Boolean.FALSE, "sumperflevel");
                }
            }
        } else if ("mplevelset".equals(fieldKey)) {
            // In summary-only mode mplevelset is hidden and set by code, so changes to it are not
            // followed here.
            if (checkOnlyAggregation() && perfsumSelected()) {
                return;
            }
            // SETTINGSELF shows and requires sumperflevel, and KEEPSAME hides it. Any other value
            // leaves its visibility unchanged.
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),
                String.valueOf(getModel().getValue("mplevelset")))) {
                this.getView().setVisible(Boolean.TRUE, "sumperflevel");
                BasedataEdit sumperlevel = (BasedataEdit)this.getControl("sumperflevel");
                sumperlevel.setMustInput(Boolean.TRUE);
            } else if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(),
                String.valueOf(getModel().getValue("mplevelset")))) {
                this.getView().setVisible(Boolean.FALSE, "sumperflevel");
            }
        }
        // The workflow type is handled after the checks above. Any other key falls through and
        // does nothing here.
        switch (fieldKey) {
            case EPA_WORKFLOWTYPE:
                dealSwitchEpaWorkflowType();// 切换流程类型
                break;
            default:

        }
    }

    /**
     * Rebuilds entryentity for the new type through initNewEntry, which drops the previous rows
     * and their custom names. The evaluation-side tabs stay visible only for exactly "10". "20"
     * shows the interview tab and makes its custom name and setting mode required.
     */
    protected void dealSwitchEpaWorkflowType() {
        // 切换流程类型时初始化绩效流程的所有配置信息
        initNewEntry();
        String workflowType = (String)getModel().getValue(EPA_WORKFLOWTYPE);
        boolean flowTabIsVisble = "10".equals(workflowType);
        if ("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            //隐藏绩效面谈页签及其关键活动勾选框
            getView().setVisible(Boolean.FALSE,
                "perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
        } else if ("20".equals(workflowType)) {
            getView().setVisible(Boolean.TRUE, "perfinterview");
            setCusNameMust("interviewcustomname", Boolean.TRUE);
            setCusNameMust("interviewsetmode", Boolean.TRUE);
        }

        getView().setVisible(flowTabIsVisble,
            "flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration",
            "resultconfirm");
    }

    /**
     * Only the evaluation and target formulation tabs are guarded. tabId must be a numeric node
     * id, or Long.parseLong throws. When any workflow editor is open in edit or add mode, it shows
     * a message listing their names one per line and returns true.
     */
    protected boolean isWorkFlowEntriesEdit(String tabId) {
        // 只校验评估流程/制定流程页签
        if (!Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).contains(Long.parseLong(tabId))) {
            return false;
        }

        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("编辑流程中，考核活动不可更改。", "ActivityPerfWorkFlowEdit_6",
                "opmc-epa-formplugin", new Object[] {workFlowNames});
            getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> {
                return k + System.lineSeparator() + v;
            }).get(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    /**
     * Finds child workflow editors that are still open for editing. Every page cache key starting
     * with workFlowPageId (written by showFlowItem) is resolved to its view. Closed pages, which
     * resolve to null, and pages in other statuses are skipped, and a null name is listed as a
     * single space. Callers use this list to block publish, enable, disable, default, delete and
     * closing.
     */
    protected List<String> isWorkFlowEntriesEdit() {
        List<Map.Entry<String, String>> existPage =
            getPageCache().getAll().entrySet().stream().filter(e -> e.getKey().startsWith("workFlowPageId"))
                .collect(Collectors.toList());
        List<String> workFlowNames = new ArrayList<>(existPage.size());
        for (Map.Entry<String, String> aPage : existPage) {
            IFormView view = getView().getView(aPage.getValue());
            if (null == view) {
                continue;
            }
            BaseShowParameter baseShowParameter = (BaseShowParameter)view.getFormShowParameter();
            if (!OperationStatus.EDIT.equals(baseShowParameter.getStatus()) && !OperationStatus.ADDNEW
                .equals(baseShowParameter.getStatus())) {
                continue;
            }
            Object name = view.getModel().getValue("name");
            String value = null == name ? null : name.toString();
            workFlowNames.add(null == value ? " " : value);
        }
        return workFlowNames;
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        String tabName = tabSelectEvent.getTabKey();
        if (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName) || HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName) ||
            HRStringUtils.equals(NodeTabMapEnum.PERF_INTERVIEW.getTabName(), tabName)) {
            //流程评估环节因流程类型构建实体方式不同
            getView().setVisible(Boolean.TRUE, "flexpanelap7");
            buildEvalEntryEntity(getWorkflowType(tabName));
        } else if (HRStringUtils.equals(NodeTabMapEnum.RESULT_CONFIRM.getTabName(), tabName)) {
            getView().setVisible(Boolean.FALSE, "flexpanelap7");
            buildResultConfirmEntity();
        } else {
            getView().setVisible(Boolean.FALSE, "flexpanelap7");
        }
    }

    //获取区域状态
    private OperationStatus getAreaStatus() {
        // VIEW wins if the form status is VIEW, if the cached pageStatus equals VIEW ignoring
        // case, or if the record status is neither "A" nor "C". Example: an editable form whose
        // record status is "B" still yields VIEW, which hides the add buttons and the card edit
        // flags.
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        String pageStatus = getView().getPageCache().get("pageStatus");
        String status = (String)getModel().getValue("status");

        if ((OperationStatus.VIEW == operationStatus || OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus))
            || !("A".equals(status)) && !("C".equals(status))) {
            return OperationStatus.VIEW;
        }
        return OperationStatus.EDIT;
    }





	/**
	 * Clears entryentity and adds one row per activity node, in the order the query returns them,
	 * always with isshow true. Interview type "20" gets only the interview node, with setting mode
	 * "10", and stops there. Type "10" or empty gets every other node, with setting mode "10" only
	 * on evaluation and target formulation. Any other type value leaves the entry empty.
	 */
	private void initNewEntry() {
		// 查询节点
		DynamicObject[] dynamicObjects = AssessNodeApplicationService.getInstance().queryActivityNode();
		IFormView view = this.getView();
		view.getModel().deleteEntryData("entryentity");
		DynamicObjectType dynamicObjectType = view.getModel().getEntryEntity("entryentity").getDynamicObjectType();
		DynamicObjectCollection entryColl = view.getModel().getEntryEntity("entryentity");
		String workflowType = (String) getModel().getValue(EPA_WORKFLOWTYPE);
		for (DynamicObject dy : dynamicObjects) {
			DynamicObject entry_bbj = new DynamicObject(dynamicObjectType);
			if ("20".equals(workflowType)) {
				if (PassNodeConstants.INTERVIEW_PERFORMANCE.equals(dy.getLong("id"))) {
					entry_bbj.set("node", dy);
					entry_bbj.set("isshow", Boolean.TRUE);
					entry_bbj.set("settingmode", "10");
					entryColl.add(entry_bbj);
					break;
				}
			} else {
				if (("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType))
						&& !PassNodeConstants.INTERVIEW_PERFORMANCE.equals(dy.getLong("id"))) {
					entry_bbj.set("node", dy);
					entry_bbj.set("isshow", Boolean.TRUE);
					if (NodeTabMapEnum.EVAL_PROCESS.getNodeNumber().equals(dy.getString("number"))
							|| NodeTabMapEnum.TARGET_FORMU_LATE.getNodeNumber().equals(dy.getString("number"))) {
						entry_bbj.set("settingmode", "10");
					}
					entryColl.add(entry_bbj);
				}
			}
		}
		view.getModel().updateEntryCache(entryColl);
		view.updateView("entryentity");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		// cardIndex is the last card row clicked, written by clickEvalEntryEntity or by
		// customEvent for card menu actions.
		String cardIndex = this.getView().getPageCache().get("cardIndex");
		switch (key) {
		case "vecsetting": { // vec设置信息按钮事件
			// The assessment process form opens in add mode only when the cached pageStatus is
			// addnew. Its close callback redraws the checkboxes and tabs.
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
		}
		case "flowview": { // 流程卡片更多条按钮事件
			if (HRStringUtils.isNotEmpty(cardIndex)) {
				DynamicObjectCollection evalEntityList = this.getModel().getEntryEntity("evalentryentity");
				// The card row stores the workflow id. getVidByFlowId maps it to the version
				// recorded in flowentry, and that version is what opens read-only.
				long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
				// 获取当前的flowId的vid
				long vid = this.getVidByFlowId(flowId);
				String childrenPageId = showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
				ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId, evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
			}
			break;
		}
		case "nodesettinglab": {
			// Reads the cached open state of the node template and toggles it.
			String flag = getPageCache().get(CUSTOMCONTROLAP);
			nodeTplClickEvent(flag);
			break;
		}
		case CARD_ENTRY_INFO_LAP: { // 点击卡片进入报表页面
			// clickCardEntry is "true" only during the selectEntryEntityItem call, so the tab
			// utility can tell the selection came from a card click. Nothing is selected when no
			// row is selected.
			this.getView().getPageCache().put("clickCardEntry", "true");
			EntryGrid entryGrid = (EntryGrid) this.getView().getControl(ITEM_ENTRY_ENTITY);
			int[] rows = entryGrid.getSelectRows();
			if (rows.length > 0) {
				ActivityTabsUtils.selectEntryEntityItem(getView(), getView().getPageId(), rows[0], this, false);
			}
			this.getView().getPageCache().put("clickCardEntry", "false");
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Opens the workflow editor inside CHILDREN and returns its page id. The first time, a page id
	 * is cached under workFlowPageId plus flowId. For a new flow (id 0) the key also holds the
	 * current millisecond time, so several new-flow editors do not share a key.
	 * isWorkFlowEntriesEdit finds open editors through these keys.
	 */
	protected String showFlowItem(long flowId, OperationStatus value, EvalProcessOperationEnum operationType) {

		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("epa_assessworkflow");
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey(CHILDREN);
		baseShowParameter.setStatus(value);
		baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
		if (HRStringUtils.isEmpty(getView().getPageCache().get("workFlowPageId" + flowId))) {
			String keyName = "workFlowPageId" + flowId;
			if (0 == flowId) {
				keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
			}
			getView().getPageCache().put(keyName, baseShowParameter.getPageId());
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
		}
		if (OperationStatus.ADDNEW != value) {
			baseShowParameter.setPkId(flowId);
			// For non-add modes the cached page id is reused, so reopening the same flow targets
			// the same page. On the first open the cached value is this parameter's own generated
			// page id, so setting it back changes nothing.
			baseShowParameter.setPageId(getView().getPageCache().get("workFlowPageId" + flowId));
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
		}
		// tipRef and the vid from flowentry tell the editor which version context it is editing.
		// The flow type comes from the currently selected tab, not from the workflow.
		boolean ref = this.isAudit();
		baseShowParameter.setCustomParam("tipRef", ref);
		// 获取当前的flowId的vid
		long vid = this.getVidByFlowId(flowId);
		baseShowParameter.setCustomParam("vid", vid);
		String workflowType = this.getWorkflowType("");
		baseShowParameter.setCustomParam("flowType", workflowType);
		boolean isDefault = false;
		baseShowParameter.setCustomParam("isdefault", isDefault);
		baseShowParameter.setCustomParam("isFromActivity", "true");
		baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get(DYNAMIC_PERMISSION_CACHE_KEY));
		baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
		baseShowParameter.setHasRight(true);
		baseShowParameter.setShowTitle(true);
		baseShowParameter.setShowClose(true);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("94vh");
		baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		this.getView().showForm(baseShowParameter);
		this.getView().setVisible(Boolean.FALSE, new String[] { CURRENTAP });
		this.getView().setVisible(Boolean.TRUE, new String[] { CHILDREN });
		return baseShowParameter.getPageId();
	}

	/**
	 * 在子容器中打开流程页面，并传入新流程id
	 */
	protected String showFlowItem(long flowId, long procId, OperationStatus value, EvalProcessOperationEnum operationType) {

		BaseShowParameter baseShowParameter = new BaseShowParameter();
		baseShowParameter.setFormId("epa_assessworkflow");
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey(CHILDREN);
		baseShowParameter.setStatus(value);
		baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessworkflow"));
		if (HRStringUtils.isEmpty(getView().getPageCache().get("workFlowPageId" + flowId))) {
			String keyName = "workFlowPageId" + flowId;
			if (0 == flowId) {
				keyName = "workFlowPageId" + System.currentTimeMillis() + flowId;
			}
			getView().getPageCache().put(keyName, baseShowParameter.getPageId());
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", keyName);
		}
		if (OperationStatus.ADDNEW != value) {
			baseShowParameter.setPkId(flowId);
			baseShowParameter.setPageId(getView().getPageCache().get("workFlowPageId" + flowId));
			baseShowParameter.setCustomParam("workFlowPageIdcacheKey", "workFlowPageId" + flowId);
		}
		boolean ref = this.isAudit();
		baseShowParameter.setCustomParam("tipRef", ref);
		// 获取当前的flowId的vid
		long vid = this.getVidByFlowId(flowId);
		baseShowParameter.setCustomParam("vid", vid);
		String workflowType = this.getWorkflowType("");
		baseShowParameter.setCustomParam("flowType", workflowType);
		boolean isDefault = false;
		baseShowParameter.setCustomParam("isdefault", isDefault);
		baseShowParameter.setCustomParam("isFromActivity", "true");
		baseShowParameter.setCustomParam("dynamic_permission_cache_key", getPageCache().get(DYNAMIC_PERMISSION_CACHE_KEY));
		baseShowParameter.setCustomParam("operateType", operationType.getOpKey());
        baseShowParameter.setCustomParam("newProcId", procId);
        baseShowParameter.setHasRight(true);
		baseShowParameter.setShowTitle(true);
		baseShowParameter.setShowClose(true);
		StyleCss styleCss = new StyleCss();
		styleCss.setHeight("94vh");
		baseShowParameter.getOpenStyle().setInlineStyleCss(styleCss);
		this.getView().showForm(baseShowParameter);
		this.getView().setVisible(Boolean.FALSE, new String[] { CURRENTAP });
		this.getView().setVisible(Boolean.TRUE, new String[] { CHILDREN });
		return baseShowParameter.getPageId();
	}

	/**
	 * Returns true when the node for this workflow type has no non-deleted default flowentry row.
	 * saveFlowEntry uses it to make a published flow the default automatically when none exists.
	 * Unknown types map to passnode 0.
	 */
	private boolean checkDefaultFlow(String workflowType) {
		long passnode = this.changeTypeToPassnode(workflowType);
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		List<DynamicObject> defaultFlow = dynamicObjects.stream().filter(dy -> dy.getLong("passnode") == passnode)
				.filter(dy -> dy.getBoolean("isdefaultflow")).filter(dy -> !dy.getBoolean("isdelete"))
				.collect(Collectors.toList());
		return defaultFlow.isEmpty();
	}

	/**
	 * Maps the tab's workflow type to the node id stored in flowentry.passnode: "1" target
	 * indicator setting, "2" performance evaluation, "3" interview, anything else 0.
	 */
	private long changeTypeToPassnode(String workflowType) {
		long passnode = 0L;
		switch (workflowType) {
		case "1":
			passnode = PassNodeConstants.SET_INDICATOR;
			break;
		case "2":
			passnode = PassNodeConstants.EVALUATE_PERF;
			break;
		case "3":
			passnode = PassNodeConstants.INTERVIEW_PERFORMANCE;
			break;
		default:
			break;
		}
		return passnode;
	}

	/**
	 * Lets the user pick how to change a flow that already has a saved or effective version. The
	 * close callback epa_hischangestyle then opens the editor on the chosen version.
	 */
	protected void showHisFlowItem(long flowId) {
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_hischangestyle");
		baseShowParameter.setStatus(OperationStatus.EDIT);
		baseShowParameter.setCustomParam("boid", flowId);
		baseShowParameter.setCustomParam("entityId", "pbs_workflow");
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_hischangestyle"));
		baseShowParameter.setCustomParam("flowType", this.getWorkflowType(""));
		long vid = this.getVidByFlowId(flowId);
		baseShowParameter.setCustomParam("vid", vid);
		baseShowParameter.setCustomParam("assessruleid", getModel().getDataEntity().getPkValue());
		baseShowParameter.setHasRight(true);
		baseShowParameter.getOpenStyle().setShowType(ShowType.Floating);
		this.getView().showForm(baseShowParameter);
	}

	/**
	 * Returns the flowvid of the first flowentry row with this flowid. It returns the flow id
	 * itself when no row exists or the stored vid is 0. Example: no row for 55 gives 55, and a row
	 * for 55 with vid 80 gives 80.
	 */
	private long getVidByFlowId(long flowId) {
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		long vid = dynamicObjects.stream().filter(dy -> dy.getLong("flowid") == flowId).map(dy -> dy.getLong("flowvid"))
				.findFirst().orElse(0L);
		vid = vid == 0 ? flowId : vid;
		return vid;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// The return data is cast to a raw HashMap; forms that close without data give null.
		HashMap returnData = (HashMap) closedCallBackEvent.getReturnData();
		switch (actionId) {

		case "epa_assessprocess": {
			// 关闭vec设置页面时
			initCartConfig(this.getModel().getEntryEntity("entryentity"));
			showTabMenu();
			break;
		}
		case "epa_publishconfirm": {
			// The publish confirmation form returns the flow id and a description, and flowPublish
			// does the versioned publish with them.
			if (!HRObjectUtils.isEmpty(returnData)) {
				this.flowPublish(returnData);
			}
			break;
		}
		case "epa_hischangestyle": {
			// 从关闭页面的返回数据中取值
			if (null != returnData) {
				// 历史数据boid
				Long flowBoId = (Long) returnData.get("flowid");
				// 标注vid
				Long flowId = (Long) returnData.get("tempVersionId");
				String changeStyle = (String) returnData.get("radiogroupfield");
				DynamicObject currentVersion = null;
				// Change style "1" edits the current version and leaves a radiogroupfield marker
				// keyed by the flow boid; flowPublish reads that marker to save the version as
				// to-be-effective before publishing. Any other style edits the temporary version
				// and removes the marker. The editor opens on tempVersionId, and the tab takes
				// that version's name when one is found.
				if (HRStringUtils.equals("1", changeStyle)) {
					currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentWorkflow(flowId);
					getView().getPageCache().put("radiogroupfield" + flowBoId, "1");
				} else {
					currentVersion = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
					getView().getPageCache().remove("radiogroupfield" + flowBoId);
				}
				String childrenPageId = showFlowItem(flowId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
				String flowname = ResManager.loadKDString("编辑流程信息", "ActivityPerfWorkFlowEdit_7", "opmc-pbs-formplugin");
				if (currentVersion != null) {
					flowname = currentVersion.getString("name");
				}
				ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId, flowname);
			}
			break;
		}
		case "epa_act_permissionsetting": {
			// Closing the permission page closes its breadcrumb item, passing the card-click flag
			// along, then resets that flag.
			String clickCardEntry = this.getView().getPageCache().get("clickCardEntry");
			ActivityTabsUtils.closeActivityPermissPage(getView(), getView().getPageId(), 0, clickCardEntry);
			this.getView().getPageCache().put("clickCardEntry", "false");
			break;
		}
		case "epa_selectassfrom": {
			// The chooser has closed, so the page returns to EDIT. If a form was picked, it is
			// copied onto the activity and the copy's id is cached. showSelectForm then stops
			// asking, and beforeDoOperation forwards the id to every later operation.
			this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
			this.getView().updateView();
			this.getView().getPageCache().put("isShowAssForm", "false");
			if(ObjectUtils.isEmpty(returnData)){
				return;
			}
			Long assessFormId=(Long)returnData.get("assessFormId");
			Long activityId =(Long)this.getView().getFormShowParameter().getCustomParam("activity.id");
			DynamicObject copyAssessForm = ASSESS_ACTIVITY_DOMAIN_SERVICE.copyAssessForm(assessFormId, activityId);
			this.getView().getPageCache().put("assessFormId", String.valueOf(copyAssessForm.getLong("id")));

			break;
		}
		default:
			break;
		}
	}

	/**
	 * Publishes a workflow version. First, copyTemp makes a one-time backup of the latest change,
	 * which rollbackFlows can restore on close. If the marker from the history change form is "1",
	 * the last version is first saved as to-be-effective. The version is then set to temporary
	 * with publish status "20", the description and today's date, and passed to hisVersionChange.
	 */
	private void flowPublish(HashMap returnData) {
		long flowId = Long.parseLong(String.valueOf(returnData.get("flowid")));
		DynamicObject currentTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getChangeLastWorkflow(flowId);
		if (null != currentTempWorkflow) {
			this.copyTemp(currentTempWorkflow);
		}
		String flowDescription = String.valueOf(returnData.get("flowdescription"));

		boolean tipRef = this.isAudit();
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getLastWorkflow(flowId);
		String changeStyle = getView().getPageCache().get("radiogroupfield" + flowId);
		if (HRStringUtils.equals(changeStyle, "1")) {
			workflow.set("datastatus",EnumHisDataVersionStatus.TO_BE_EFFECT.getStatus());
			WORK_FLOW_APPLICATION_SERVICE.save(workflow);
		}
		workflow.set("modifytime", new Date());
		workflow.set("datastatus", EnumHisDataVersionStatus.TEMP.getStatus());
		workflow.set("publishstatus", "20");
		workflow.set("changedescription", flowDescription);
		workflow.set("bsed", HRDateTimeUtils.truncateDate(new Date()));// 生效日期取服务器当天
		HisResponse<VersionChangeRespData> response = WORK_FLOW_APPLICATION_SERVICE.hisVersionChange(new DynamicObject[] { workflow }, "pbs_workflow", false);
		// Only response code "200" counts as success. On success, saveFlowEntry moves the
		// flowentry row to the new version, the dynamic permission cache is updated with the first
		// entry's process definition, and the cards are rebuilt.
		if (String.valueOf(200).equals(response.getCode())) {
			// Under isAudit, this flag makes getAllWorkFlows and editFlow treat the flow as saved
			// or published for the rest of the page's life.
			if (tipRef)
				getView().getPageCache().put("saveOrPublishFlag" + flowId, "1");
			this.saveFlowEntry(flowId, null, null, Boolean.TRUE);
			DynamicObject workflowDyn = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
			long flowdefproc = workflowDyn.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            // 发布后处理动态权限配置缓存
            DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(flowId, flowdefproc, getView());
			String msg = ResManager.loadKDString("发布成功", "ActivityPerfWorkFlowEdit_8", "opmc-epa-formplugin");
			getView().showSuccessNotification(msg);
			this.buildEvalEntryEntity(workflow.getString("workflowtype"));
		} else {
			String msg = ResManager.loadKDString("发布失败", "ActivityPerfWorkFlowEdit_9", "opmc-epa-formplugin");
			getView().showErrorNotification(msg);
		}
	}

	/**
	 * Keeps one backup of a temporary workflow per flow per page; the copyTempFlowId marker stops
	 * repeat backups until deleteBackupFlows clears it. An existing COPYTEMP record is overwritten
	 * when found; otherwise a new object is filled. The backup stores the current user id in boid
	 * and the original boid in sourcevid, which rollbackFlows uses to find the workflow to
	 * restore.
	 */
	private void copyTemp(DynamicObject currentTempWorkflow) {
		long flowId = currentTempWorkflow.getLong("id");
		String backupFlag = this.getView().getPageCache().get("copyTempFlowId" + flowId);
		if (HRStringUtils.isEmpty(backupFlag)) {
			List<Long> flowIds = new ArrayList<>();
			flowIds.add(flowId);
			DynamicObject copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.generateEmptyDynamicObject();
            DynamicObject[] copyTempflows = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
            if (copyTempflows.length>0) {
                copyTempWorkflow = copyTempflows[0];
            }
			HRDynamicObjectUtils.copy(currentTempWorkflow, copyTempWorkflow, true);
			// The COPYTEMP marker and iscurrentversion 0 set the backup apart from the live
			// version. It is later queried through getCopyTempWorkflow with the flow ids.
			copyTempWorkflow.set("hisversion", "COPYTEMP");
			copyTempWorkflow.set("iscurrentversion", 0);
			long currUserId = RequestContext.get().getCurrUserId();
			copyTempWorkflow.set("boid", currUserId);
			copyTempWorkflow.set("sourcevid", currentTempWorkflow.getLong("boid"));
			// The backup gets a fresh record id and fresh entry ids, one per entry row, while its
			// process definitions stay those of the source.
			long[] workflowIds = DBServiceHelper.genLongIds("t_pbs_workflow", 1);
			long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry",
					copyTempWorkflow.getDynamicObjectCollection("entryentity").size());
			copyTempWorkflow.set("id", workflowIds[0]);
			int entryIndex = 0;
			for (DynamicObject aFlowEntry : copyTempWorkflow.getDynamicObjectCollection("entryentity")) {
				aFlowEntry.set("id", flowEntryIds[entryIndex]);
				aFlowEntry.set("entryboid", flowEntryIds[entryIndex]);
				entryIndex++;
				aFlowEntry.set("flowdefproc",aFlowEntry.getLong("flowdefproc"));
			}
			WORK_FLOW_APPLICATION_SERVICE.save(copyTempWorkflow);
			long copyFlowId = copyTempWorkflow.getLong("id");
			this.getView().getPageCache().put("copyTempFlowId" + flowId, String.valueOf(copyFlowId));
		}
	}
	


	// 工作流管理接口

	/**
	 * 显示目标下达等左侧table的tabMenu
	 */

	private void showTabMenu() {
		// Applies tab visibility and required fields from entryentity, then counts the ticked
		// checkboxes. With none ticked, the tab area and flexpanelap7 are hidden and fieldLinkage
		// is skipped. Otherwise the current tab is reactivated, and flexpanelap7 is shown when
		// exactly two boxes are ticked and the current tab is evaluation or target formulation.
		DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");
		if (!HRObjectUtils.isEmpty(dynamicObjectCollection) && dynamicObjectCollection.size() > 0) {
			// 初始化页签和输入框必输
			this.initCartEntry(dynamicObjectCollection);
			// 判断在配置中的复选框是否勾选,以调整左侧页签

			Container cartConfig = this.getControl("flexpanelap_config");
			List<Control> checkBoxs = cartConfig.getItems();
			long count = checkBoxs.stream().filter(e -> (Boolean) this.getModel().getValue(e.getKey())).count();
			// 复选框没有勾选，相关页签不可见
			if (count == 0) {
				this.getView().setVisible(false, "flexpanelap7", "activitycontenttabap");
				return;
			} else {
				this.getView().setVisible(true, "activitycontenttabap");
				Tab tab = this.getControl("activitycontenttabap");
				String tabName = tab.getCurrentTab();
				tab.activeTab(tabName);
				// 勾选两项且当前为评估过程或目标制定页签时，显示flexpanelap7
				if (2 == count && (HRStringUtils.equals(NodeTabMapEnum.EVAL_PROCESS.getTabName(), tabName)
						|| HRStringUtils.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName(), tabName))) {
					this.getView().setVisible(true, "flexpanelap7");
				}

			}

			this.fieldLinkage();

		}
	}

	/**
	 * For each row with a node, the node's tab is shown, and its custom name (plus setting mode,
	 * where the tab has one) is made required, exactly when isshow is true.
	 */
	private void initCartEntry(DynamicObjectCollection collection) {
		for (DynamicObject entry : collection) {
			DynamicObject node = entry.getDynamicObject("node");
			if (HRObjectUtils.isEmpty(node)) {
				continue;
			}
			Long tabId = node.getLong("id");

			// 根据是否显示来隐藏页签并且设置输入框是否必输

			this.setTabCusNameMust(tabId, entry.getBoolean("isshow"));

		}
	}

	/**
	 * Captions and ticks the key-activity checkboxes from entryentity, and caches each checkbox
	 * key's node id in the page cache. propertyChanged, checkOnlyAggregation and perfsumSelected
	 * depend on that mapping. For type "20" only the interview box is mapped and ticked. For other
	 * types each mapped row ticks its box by isshow, while the interview box is always left
	 * unticked.
	 */
	protected void initCartConfig(DynamicObjectCollection collection) {
		int index = 0;
		String workflowType = (String) this.getModel().getValue(EPA_WORKFLOWTYPE);
		Container cartConfig = this.getControl("flexpanelap_config");
		List<Control> checkBoxs = cartConfig.getItems();
		// 工作流类型为20时，只设置面谈复选框并默认勾选
		if ("20".equals(workflowType)) {
			if (null != collection && collection.size() > 0) {
				// Expects an interview row in the collection, which initNewEntry creates for type
				// "20".
				DynamicObject interviewDy = collection.stream().filter(dynamicObject -> dynamicObject
						.getDynamicObject("node").getLong("id") == (NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId()))
						.findFirst().orElse(null);
				this.getPageCache().put(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(),
						NodeToCheckBoxEnum.PERF_INTERVIEW.getNodeId().toString());
				FieldEdit checkbox = this.getControl(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
				checkbox.setCaption(new LocaleString(interviewDy.getDynamicObject("node").getString("name")));
			}
			this.getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), true);
		} else {

			// 初始化复选框
			for (DynamicObject entry : collection) {

				DynamicObject node = entry.getDynamicObject("node");
				// 节点为空时跳过
				if (HRObjectUtils.isEmpty(node)) {
					continue;
				}
				// 根据流程节点配置是否可用
				String checkBoxKeyByNodeId = NodeCheckBoxMapUtils.getCheckBoxKeyByNodeId(node.getLong("id"));
				// Nodes without a mapped checkbox key are skipped.
				if (HRStringUtils.isNotEmpty(checkBoxKeyByNodeId)) {

					FieldEdit checkbox = this.getControl(checkBoxKeyByNodeId);
					// 将 checkBoxKey和 nodeId 缓存
					this.getPageCache().put(checkbox.getKey(), node.getString("id"));

					checkbox.setCaption(new LocaleString(node.getString("name")));
					// 面谈复选框不勾选，其他复选框按是否显示勾选
					if (NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey().equals(checkbox.getKey())) {
						this.getModel().setValue(checkbox.getKey(), false);
					} else {
						this.getModel().setValue(checkbox.getKey(), entry.getBoolean("isshow"));
					}
				}
			}

			// 面谈复选框默认不勾选
			this.getModel().setValue(NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey(), false);

		}

		this.getView().updateView("flexpanelap_config");

	}

	/**
	 * Fills the default names for the node tab just ticked; ids that match no node do nothing.
	 */
	private void setTabDefaultValue(Long tabId) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标制定节点
			this.setTargetFormulateDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准节点
			this.setPerfCalibrationDefault();
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认节点
			this.setResultConfirmDefault();
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 评估过程节点
			this.setEvalProcessDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效结果梳理节点
			this.setPerfSumDefault();
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 面谈节点
			this.setPerfInterviewDefault();
		}
	}

	/**
	 * Shows or hides one node tab and sets its custom name field as required or not to match.
	 * Target formulation, evaluation and interview also set their setting mode field the same way.
	 */
	private void setTabCusNameMust(Long tabId, Boolean flag) {
		if (tabId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) {
			// 目标制定节点
			this.setCusNameMust("targetcustomname", flag);
			this.setCusNameMust("targetsetmode", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())) {
			// 绩效校准节点
			this.setCusNameMust("perfcustomname", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.PERF_CALIBRATION.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())) {
			// 结果确认节点
			this.setCusNameMust("resultcustomname", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.RESULT_CONFIRM.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) {
			// 评估过程节点
			this.setCusNameMust("evalcustomname", flag);
			this.setCusNameMust("evalsetmode", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.EVAL_PROCESS.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())) {
			// 绩效结果梳理节点
			this.setCusNameMust("sumcustomname", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.PERF_SUM.getTabName());
		} else if (tabId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
			// 面谈节点
			this.setCusNameMust("interviewcustomname", flag);
			this.setCusNameMust("interviewsetmode", flag);
			this.getView().setVisible(flag, NodeTabMapEnum.PERF_INTERVIEW.getTabName());
		}
	}

	/**
	 * Each call also refreshes the field, so the required mark appears at once.
	 */
	private void setCusNameMust(String key, Boolean flag) {
		FieldEdit cusName = this.getControl(key);
		cusName.setMustInput(flag);
		this.getView().updateView(key);
	}

	/**
	 * 结果确认，评估过程分录行点击事件
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The source is cast to CardEntry, so only card entries may register this listener.
		CardEntry entry = (CardEntry) evt.getSource();
		// 获取分录标识
		String entryKey = entry.getEntryKey();
		switch (entryKey) {
		case "evalentryentity":
			this.clickEvalEntryEntity(evt);
			break;
		case "resultconfirmentry":
			this.clickResultConfirmEntity(evt);
			break;
		default:
			break;
		}
	}

	/**
	 * Remembers the clicked result confirmation row; the viewflowchart operation reads
	 * cardprocindex to open that process in the designer.
	 */
	private void clickResultConfirmEntity(RowClickEvent evt) {
		int row = evt.getRow();
		// 如果缓存中已经记录过行索引，先移除再记录
		this.getView().getPageCache().remove("cardprocindex");
		this.getView().getPageCache().put("cardprocindex", String.valueOf(row));
	}

	/**
	 * 评估流程分录行点击事件,先将分录行索引取出缓存，后续可能会用到
	 */
	private void clickEvalEntryEntity(RowClickEvent evt) {
		// Remembers the clicked evaluation card row. flowview, editFlow, viewFlow, publishFlow,
		// confirmPublish and permConfigFlow all read cardIndex.
		int row = evt.getRow();
		// 如果缓存中已经记录过行索引，先移除再记录
		this.getView().getPageCache().remove("cardIndex");
		this.getView().getPageCache().put("cardIndex", String.valueOf(row));
	}

	/**
	 * 构建结果确认分录
	 */
	private void buildResultConfirmEntity() {
		// 按业务对象编号查询已启用工作流定义
		List<Map<String, Object>> epaPerfProcDefResult = this.getEnabledProcDefByEntityNumber();

		// 合法的绩效结果反馈流程
		List<Map<String, Object>> perfResultWf = new LinkedList<>();
		// For each enabled process definition bound to epa_actevalobj_confirm, it keeps the model
		// id, the name in the current language, and the node chain from getProcessElements. The
		// rows are then recreated in list order, and existResultConfirmFlow is set to "1" when
		// there is at least one.
		for (Map<String, Object> proc : epaPerfProcDefResult) {
			String number = (String) proc.get("key");
			Long modelId = (Long) proc.get("modelid");
			JSONObject nameObj = (JSONObject) proc.get("name");
			String procName = nameObj.getString(Lang.get().toString());
			Map<String, Object> procInfo = new HashMap<>();

			// 流程模型id和流程名称
			procInfo.put("entryboidmodelid", modelId);
			procInfo.put("rcflowname", procName);

			// 获取流程节点信息
			this.getProcessElements(procInfo, number);
			// 添加到合法的绩效结果反馈流程
			perfResultWf.add(procInfo);
		}
		// Existing rows are removed first, so an empty result leaves the entry empty and the cache
		// flag unchanged.
		this.getModel().deleteEntryData("resultconfirmentry");
		if (!perfResultWf.isEmpty()) {
			this.getView().getPageCache().put("existResultConfirmFlow", "1");
			this.getModel().batchCreateNewEntryRow("resultconfirmentry", perfResultWf.size());
			for (int i = 0; i < perfResultWf.size(); i++) {
				Map<String, Object> procInfo = perfResultWf.get(i);
				this.getModel().setValue("entryboidmodelid", procInfo.get("entryboidmodelid"), i);
				this.getModel().setValue("rcflowname", procInfo.get("rcflowname"), i);
				this.getModel().setValue("rcprocessinfo", procInfo.get("rcprocessinfo"), i);
				this.getModel().setValue("rcnodes", procInfo.get("rcnodes"), i);
			}
		}
	}

	/**
	 * 按业务对象编号查询已启用工作流定义
	 *
	 * @return List<Map < String, Object>>
	 */
	private List<Map<String, Object>> getEnabledProcDefByEntityNumber() {
		return WorkflowServiceHelper.getEnabledProcDefByEntityNumber("epa_actevalobj_confirm");
	}

	/**
	 * 获取流程节点信息
	 */
	private void getProcessElements(Map<String, Object> procInfo, String number) {
		// Walks from the first StartSignalEvent node and builds a readable chain plus a node
		// count, then removes the leading arrow written before the first node. Example: start, A,
		// B, end gives "A→B" and 2. A forking into B and C, which merge at D, gives "A→B/C→D" and
		// 4. With no start node the result is an empty string and 0.
		List<WFFlowElement> elements = WorkflowServiceHelper.getProcessElements(number, null);
		List<String> nodes = new LinkedList<>();
		StringBuilder buffer = new StringBuilder();
		for (WFFlowElement wfFlowElement : elements) {

			// 非节点不做处理
			if (!(wfFlowElement instanceof WFFlowNode)) {
				continue;
			}
			WFFlowNode wfFlowNode = (WFFlowNode) wfFlowElement;
			String nodeType = wfFlowNode.getType();
			// 流程开始节点
			if (HRStringUtils.equals("StartSignalEvent", nodeType)) {
				List<WFFlowNode> nextNodes = wfFlowNode.getNextNodes();
				this.deepGetNodes(nodes, buffer, nextNodes);
				break;
			}
		}
		String nodeLinkStr = buffer.toString();
		nodeLinkStr = nodeLinkStr.replaceFirst("→", "");
		procInfo.put("rcprocessinfo", nodeLinkStr);
		procInfo.put("rcnodes", nodes.size());
	}

	// 深度遍历所有有节点，如果遇到多个同级节点，先遍历所有分支，直到找到公共节点，再处理公共节点
	private void deepGetNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes) {
		// 节点下一个节点数量
		int size = nextNodes.size();
		// 遍历下一个节点：1个、多个
		// 1.下一个节点是1个
		if (size == 1) {
			// A single successor that is an end event stops this path. Otherwise the node is
			// written with a leading arrow and the walk continues from it. A node with no
			// successors matches neither branch, which ends the walk.
			WFFlowNode node = nextNodes.get(0);
			String nodeType = node.getType();
			// 结束节点，可能存在多个结束节点
			if (HRStringUtils.equals("EndNoneEvent", nodeType)) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			// 递归下一个节点
			deepGetNodes(nodes, buffer, node.getNextNodes());
			// 2.下一个节点是多个
		} else if (size > 1) {
			// 如果遇到多个同级节点，先遍历所有分支，直到找到公共节点，
			WFFlowNode commonNode = this.checkCommonNode(nextNodes);
			// With no merge node found, branches run until their end events, because no node
			// number equals the empty string. The first branch is preceded by "→" and later ones
			// by "/". The merge node is written once after all branches, unless it is an end
			// event.
			String commonNodeNumber = null != commonNode ? commonNode.getNumber() : "";
			// 先遍历分支的节点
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

				// 递归下一个节点
				deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
			}

			// 遍历公共节点
			if (null != commonNode && !HRStringUtils.equals("EndNoneEvent", commonNode.getType())) {
				String nodeName = commonNode.getName().getLocaleValue();
				nodes.add(nodeName);
				buffer.append("→").append(nodeName);
				this.deepGetNodes(nodes, buffer, commonNode.getNextNodes());
			}
		}

	}

	// 判断并获取多个分支的公共节点
	private WFFlowNode checkCommonNode(List<WFFlowNode> nodes) {
		// Looks only along the first branch for the node whose incoming link count equals the
		// number of branches. Example: branches B and C both flow into D. B has 1 incoming link,
		// not 2, so the search moves on, and D, with 2, is returned.
		WFFlowNode commonNode = null;
		// 节点的数量
		int inComings = nodes.size();
		// 校验第一个节点
		WFFlowNode node = nodes.get(0);
		Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
		// 如果节点数量等于当前节点的所有链接数量，那么这个节点是公共节点
		if (incomingsMap.size() == inComings) {
			commonNode = node;
		} else {
			// 深度遍历，直到找到公共节点
			commonNode = this.deepCheckLink(inComings, node.getNextNodes());
		}
		return commonNode;
	}

	private WFFlowNode deepCheckLink(int inComings, List<WFFlowNode> nodes) {
		// Follows a chain of single successors. If the chain forks or ends before a node with the
		// wanted incoming count, null is returned.
		WFFlowNode commonNode = null;
		// 1.下一个节点是1个
		if (nodes.size() == 1) {
			WFFlowNode node = nodes.get(0);
			Map<String, WFSequenceFlow> incomingsMap = node.getIncomings();
			// 如果节点数量等于当前节点的所有链接数量，那么这个节点是公共节点
			if (incomingsMap.size() == inComings) {
				commonNode = node;
			} else {
				// 深度遍历，直到找到公共节点
				commonNode = this.deepCheckLink(inComings, node.getNextNodes());
			}
		}
		return commonNode;
	}

	// 连接多个节点
	private void deepLinkNodes(List<String> nodes, StringBuilder buffer, List<WFFlowNode> nextNodes,
			String commonNodeNumber) {

		// Follows only the first successor of each node on a branch, stopping at the merge node
		// number or an end event. A nested fork inside a branch therefore shows only its first
		// path.
		if (!nextNodes.isEmpty()) {
			WFFlowNode node = nextNodes.get(0);
			String nextNodeNumber = node.getNumber();
			// 如果遇到公共节点，或者结束节点，遍历该分支结束
			if (HRStringUtils.equals(commonNodeNumber, nextNodeNumber)
					|| HRStringUtils.equals("EndNoneEvent", node.getType())) {
				return;
			}
			String nextNodeName = node.getName().getLocaleValue();
			nodes.add(nextNodeName);
			buffer.append("→").append(nextNodeName);
			// 递归下一个节点
			deepLinkNodes(nodes, buffer, node.getNextNodes(), commonNodeNumber);
		}

	}

	/**
	 * 按流程类型筛选关联的工作流，构建评估流程分录
	 */
	public void buildEvalEntryEntity(String flowType) {
		// Rebuilds the evaluation cards for one workflow type from flowentry. Workflows with no
		// name, and those whose flowentry row is deleted, are left out. Card ids are boid under
		// isAudit, otherwise the record id, and are matched to flowentry by comparing the flowid
		// text.
		DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity("flowentry");
		if (dynamicObjects.isEmpty()) {
			this.getModel().deleteEntryData("evalentryentity");
			return;
		}
		DynamicObject[] workflows = this.getAllWorkFlows(dynamicObjects);
		this.getModel().deleteEntryData("evalentryentity");
		List<DynamicObject> workflowList = Arrays.asList(workflows).stream()
				.filter(p -> p.getString("workflowtype").equals(flowType)).collect(Collectors.toList());
		if (workflowList.isEmpty()) {
			return;
		}
		List<PerfworkflowBO> bos = new ArrayList<>(workflowList.size());
		for (DynamicObject workflow : workflowList) {
			if (HRStringUtils.isEmpty(workflow.getString("name"))) {
				continue;
			}
			PerfworkflowBO bo = new PerfworkflowBO();
			String id = isAudit() ? workflow.getString("boid") : workflow.getString("id");
			bo.setId(id);
			bo.setFlowName(workflow.getString("name"));
			bo.setProcessInfo(workflow.getString("processinfo"));
			bo.setNodes(workflow.getString("nodenum"));
			bo.setMatrix(workflow.getBoolean("ismatrix"));
			bo.setPublish("20".equals(workflow.getString("publishstatus")));
			DynamicObject object = dynamicObjects.stream()
					.filter(obj -> StringUtils.equals(obj.get("flowid").toString(), id)).findFirst().orElse(null);
			if (object != null) {
				bo.setDefault(object.getBoolean("isdefaultflow"));
				bo.setAvailable(object.getBoolean("isenable"));
				if (object.getBoolean("isdelete"))
					continue;
			}
			OperationStatus areaStatus = this.getAreaStatus();
			if (OperationStatus.EDIT == areaStatus) {
				bo.setEdit(true);
			} else {
				bo.setEdit(false);
			}
			bos.add(bo);
		}
		// The whole chain is reversed, so true sorts first: default, then available, then
		// published. Example: X (no, yes, yes), Y (yes, no, no) and Z (no, yes, no) become Y, X,
		// Z.
		bos.sort(Comparator.comparing(PerfworkflowBO::isDefault).thenComparing(PerfworkflowBO::isAvailable)
				.thenComparing(PerfworkflowBO::isPublish).reversed());
		if (bos.size() > 0)
			this.getModel().batchCreateNewEntryRow("evalentryentity", bos.size());
		Map<Integer, List<Map<String, String>>> moreOpApData = new HashMap<>(16);
		for (int i = 0; i < bos.size(); i++) {
			PerfworkflowBO bo = bos.get(i);
			// The id is written straight onto the row object, while the other columns go through
			// setValue by row index.
			this.getModel().getEntryEntity("evalentryentity").get(i).set("id", bo.getId());
			this.getModel().setValue("flowname", bo.getFlowName(), i);
			this.getModel().setValue("processinfo", bo.getProcessInfo(), i);
			this.getModel().setValue("nodes", bo.getNodes(), i);
			this.getModel().setValue("ismatrix", bo.isMatrix(), i);
			this.getModel().setValue("ispublish", bo.isPublish(), i);
			this.getModel().setValue("isdefault", bo.isDefault(), i);
			this.getModel().setValue("isavailable", bo.isAvailable(), i);
			this.getModel().setValue("isedit", bo.isEdit(), i);
			// A flow with assessments in progress is marked used, and the BO passed to
			// setMoreOpApData carries the flag. permConfigFlow opens a used flow's permission page
			// read-only.
			if (isFlowHaveInHandCompleteProc(Long.parseLong(bo.getId()))) {
				bo.setUsed(true);
				this.getModel().setValue("isused", Boolean.TRUE, i);
			}
			// Menu entries are keyed by row index and pushed to the moreopap control in one call.
			// customEvent receives the same index back as rk.
			moreOpApData.put(i, this.setMoreOpApData(bo));
		}
		CustomControl objOpAp = (CustomControl) this.getView().getControl("moreopap");
		objOpAp.setData(moreOpApData);
	}

	/**
	 * 查询所有关联的工作流
	 */
	protected DynamicObject[] getAllWorkFlows(DynamicObjectCollection dynamicObjects) {
		// For each flowentry row the version id is queried, unless it is 0, the flow was saved or
		// published on this page, or a temporary draft exists; those cases query by the flow id.
		// Example: flowid 10 with flowvid 20 queries 20, and after publish sets the flag it
		// queries 10. History pages matched by isHisActionPage query by flow ids directly.
		List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid"))
				.collect(Collectors.toList());
		List<Long> flowVids = dynamicObjects.stream().map(dynamicObject -> {
			// 已保存或发布、或存在临时工作流时，按工作流id查询
			long vid = dynamicObject.getLong("flowvid");
			long flowId = dynamicObject.getLong("flowid");
			vid = vid != 0 && !isSaveOrPublish(flowId) && !hasTempFlow(flowId) ? vid : flowId;
			return vid;
		}).collect(Collectors.toList());
		return isHisActionPage() ? WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds)
				: WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVid(flowVids);
	}

	/**
	 * True when flowPublish set the saveOrPublishFlag marker for this flow while isAudit held.
	 */
	protected boolean isSaveOrPublish(long flowId) {
		String flag = this.getView().getPageCache().get("saveOrPublishFlag" + flowId);
		return HRStringUtils.equals("1", flag);
	}

	/**
	 * A backup marker means flowPublish changed this flow on this page, which getChangeMap counts
	 * as a modification.
	 */
	private boolean isCopyFlow(long flowId) {
		String copyFlowId = this.getView().getPageCache().get("copyTempFlowId" + flowId);
		return HRStringUtils.isNotEmpty(copyFlowId);
	}

	/**
	 * Only in the EDIT area, it asks the service for a saved or effective version and caches a
	 * positive answer under hadPublishFlowId. A negative answer is not cached, so the service is
	 * asked again next time. VIEW always returns false.
	 */
	protected boolean isHisVersionTemp(long flowId) {
		OperationStatus areaStatus = this.getAreaStatus();
		boolean isPublihFlow = false;
		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = this.getView().getPageCache().get("hadPublishFlowId" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				// 编辑状态下，获取当前版本的草稿或者生效版本
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getSaveOrEffWorkflows(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					isPublihFlow = true;
					this.getView().getPageCache().put("hadPublishFlowId" + flowId, "1");
				}
			} else {
				isPublihFlow = true;
			}

		}
		return isPublihFlow;
	}




	/**
	 * Same caching pattern as isHisVersionTemp, applied to temporary drafts with hadTempFlowData
	 * as the marker. Outside EDIT it is always false.
	 */
	private boolean hasTempFlow(long flowId) {
		OperationStatus areaStatus = getAreaStatus();
		boolean hasTempFlow = false;
		if (OperationStatus.EDIT == areaStatus) {
			String isBackup = getView().getPageCache().get("hadTempFlowData" + flowId);
			if (HRStringUtils.isEmpty(isBackup)) {
				DynamicObject tempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCurrentTempWorkflow(flowId);
				if (!HRObjectUtils.isEmpty(tempWorkflow)) {
					hasTempFlow = true;
					getView().getPageCache().put("hadTempFlowData" + flowId, "1");
				}
			} else {
				hasTempFlow = true;
			}
		}
		return hasTempFlow;
	}

	/**
	 * True for record status "C", or when the page was opened with one of four history actions.
	 * Callers then identify workflows by boid instead of record id, and check for history versions
	 * before editing.
	 */
	protected boolean isAudit() {
		String ruleStatus = getModel().getDataEntity().getString("status");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		return ("C".equals(ruleStatus)) || "open_data_page".equals(auditStatus)
				|| "open_insert_data_page".equals(auditStatus) || "modify_data_page".equals(auditStatus)
				|| "open_revise_page".equals(auditStatus);
	}

	/**
	 * 历史的废弃页面
	 */
	private boolean isHisActionPage(){
		// True only for record datastatus "-3" combined with one of three history actions.
		// getAllWorkFlows then loads by flow id instead of version id.
		String datastatus = getModel().getDataEntity().getString("datastatus");
		String auditStatus = (String) getView().getFormShowParameter().getCustomParam("his_action");
		return HRStringUtils.equals("-3", datastatus)
				&& ("open_data_page".equals(auditStatus)
						|| "open_insert_data_page".equals(auditStatus)
						|| "modify_data_page".equals(auditStatus));
	}

	/**
	 * 设置更多操作按钮列表
	 */
	private List<Map<String, String>> setMoreOpApData(PerfworkflowBO bo) {
		// In VIEW only the view action stays, plus permission configuration for published and
		// available flows. In EDIT the list comes from EvalProcessOperationEnum for this BO. Each
		// entry carries the display name as key and the operation key as value, and customEvent
		// maps the returned value back with getOperation.
		List<EvalProcessOperationEnum> operationList = EvalProcessOperationEnum.getListByBo(bo);
		OperationStatus areaStatus = getAreaStatus();
		if(areaStatus == OperationStatus.VIEW){
			//查看页面只有查看和权限配置按钮
			operationList = new ArrayList<>(10);
			operationList.add(EvalProcessOperationEnum.VIEW);
			if(bo.isPublish() && bo.isAvailable()){
				operationList.add(EvalProcessOperationEnum.PERM_CONFIG);
			}
		}
		List<Map<String, String>> opData = new ArrayList<>(16);
		for (EvalProcessOperationEnum okrOperationEnum : operationList) {
			Map<String, String> map = Maps.newHashMapWithExpectedSize(2);
			map.put("key", okrOperationEnum.getOpName());
			map.put("value", okrOperationEnum.getOpKey());
			opData.add(map);
		}
		return opData;
	}

	/**
	 * 节点控件
	 * @param flag
	 */
	protected void nodeTplClickEvent(String flag) {
		// Only the exact text "true" counts as open. Any other value, including null on first use,
		// opens the template.
		if(HRStringUtils.equals(flag, "true")){
			closeNodeTpl();
		}else{
			openNodeTpl();
		}
	}



	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);

		// In EDIT, a failed permission check drops every custom event without a message from this
		// method. In VIEW no check is made.
		if(OperationStatus.EDIT == getAreaStatus()){
			//校验编辑权限
			if(!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(getView())){
				return ;
			}
		}

		if(HRStringUtils.equals(e.getKey(), CUSTOMCONTROLAP)){
			// The client sends the template's new state. It is cached first and then toggled, so a
			// "true" here closes the template and caches "false".
			getPageCache().put(CUSTOMCONTROLAP, e.getEventArgs());
			nodeTplClickEvent(e.getEventArgs());
		}else if(HRStringUtils.equals(e.getKey(), "moreopap")){
			// Card menu events carry JSON with eventArgs (the operation key) and rk (the card row
			// index). The index is cached as cardIndex before dispatch, because several handlers
			// read the row from the cache rather than from the event.
			JSONObject jsonObject = JSON.parseObject(e.getEventArgs());
			String eventArgs = jsonObject.getString("eventArgs");
			int index = jsonObject.getIntValue("rk");
			getView().getPageCache().put("cardIndex", String.valueOf(index));
			EvalProcessOperationEnum operation = EvalProcessOperationEnum.getOperation(eventArgs);
			// The id is read from the source view's card rows, and the workflow is loaded by that
			// id before the operation is chosen.
			long flowId = ((FormView) e.getSource()).getModel().getEntryEntity("evalentryentity")
					.get(index).getLong("id");
			DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
			switch (operation) {
			case EDIT:
				editFlow(workflow);
				break;
			case VIEW:
				viewFlow();
				break;
			case PUBLISH:
				publishFlow();
				break;
			case START:
				startFlow(workflow);
				break;
			case BAN:
				banFlow(workflow);
				break;
			case DEFAULT:
				setFlowDefault(workflow);
				break;
			case COPY:
				copyFlow(workflow);
				break;
			case PERM_CONFIG:
				permConfigFlow(workflow);
				break;
			case DELETE:
				deleteFlow(workflow);
				break;

			default:
				break;
			}
		}
	}

	private void openNodeTpl() {
		// Sends show "true" together with the current date to the control; closeNodeTpl sends
		// "false" the same way.
		getPageCache().put(CUSTOMCONTROLAP, "true");
		Map<String, Object> map = new HashMap<>();
		CustomControl customcontrol = getView().getControl(CUSTOMCONTROLAP);
		map.put("show", "true");
		map.put("date", new Date());
		customcontrol.setData(map);
	}

	private void closeNodeTpl() {
		getPageCache().put(CUSTOMCONTROLAP, "false");
		CustomControl customcontrol = getView().getControl(CUSTOMCONTROLAP);
		Map<String, Object> map = new HashMap<>();
		map.put("show", "false");
		map.put("date", new Date());
		customcontrol.setData(map);
	}

	/**
	 * Updates the flowentry row of one flow; a null argument leaves that attribute alone. When
	 * isDefault is null, the current tab's type has no default, and the flow is published ("20"),
	 * the flow becomes the default. isChange true copies the workflow's sourcevid into flowvid. A
	 * flow without a row changes nothing and leaves change_entity_flag untouched.
	 */
	private void saveFlowEntry(long flowId, Boolean isDefault, Boolean enable, Boolean isChange) {
		DynamicObjectCollection flowentry = getView().getModel().getEntryEntity("flowentry");
		String workflowType = getWorkflowType("");
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
		if ((isDefault == null) && checkDefaultFlow(workflowType)) {
			String publishStatus = workflow.getString("publishstatus");
			if (HRStringUtils.equals(publishStatus, "20")) {
				isDefault = Boolean.valueOf(true);
			}
		}

		Optional<DynamicObject> first = flowentry.stream().filter(e -> e.getLong("flowid") == flowId).findFirst();
		if (first.isPresent()) {
			DynamicObject entry = first.get();
			if ((isChange != null && isChange)) {
				entry.set("flowvid", workflow.getLong("sourcevid"));
			}
			if (null != enable) {
				entry.set("isenable", enable);
			}
			// Before this entry is marked default, the default flag is cleared on every entry with
			// the same passnode, including this entry. The isDefault set below then restores it, so at most one
			// default remains per passnode.
			if ((null != isDefault && isDefault)) {
				for (DynamicObject aEntry : flowentry) {
					//将同节点的流程取消默认标志位
					if (entry.getLong("passnode") == aEntry.getLong("passnode") && aEntry.getBoolean("isdefaultflow")) {
						aEntry.set("isdefaultflow", Boolean.FALSE);
					}
				}
			}
			if (null != isDefault) {
				entry.set("isdefaultflow", isDefault);
			}
			if (null != isChange) {
				entry.set("ischange", isChange);
			}
			// Marks that a card operation changed flowentry, so beforeClosed keeps the entry dirty
			// states.
			getPageCache().put("change_entity_flag", "yes");
			getView().updateView("flowentry");
		}
	}

	/**
	 * 只校验第一个流程步骤
	 *
	 * @param flowId 本流程id
	 * @return 存在进行中的评估过程且评估对象状态允许时返回true，否则false
	 */
	private boolean isFlowHaveInHandCompleteProc(Long flowId) {
		// Checks only the first entry's process definition. Returns false when no evaluated
		// objects are found, when any has status "10", or when "40" is the only status. Otherwise
		// it returns true if in-progress processes exist. Examples: {"20","40"} gives true, while
		// {"40"} and {"10","20"} give false.
		DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(flowId);
		DynamicObjectCollection workflowEntry = workflow.getDynamicObjectCollection("entryentity");
		Long activityId = (Long) getView().getFormShowParameter().getCustomParam("activity.id");
		Long procdefId = workflowEntry.get(0).getLong("flowdefproc");
		DynamicObject[] procs = WORK_FLOW_APPLICATION_SERVICE.haveInHandCompleteProcs(activityId, procdefId);
		// 本流程评估过程所有的评估对象
		DynamicObject[] actevalObjs = EPA_ACTEVAOBJ_SERVICE.getActevalobjArrayById(Arrays.stream(procs)
				.map(proc -> proc.getLong("actevalobj")).collect(Collectors.toList()));
		Set<String> assessStatus = Arrays.stream(actevalObjs).map(act -> act.getString("assessstaus"))
				.collect(Collectors.toSet());
		if ((assessStatus.size() == 1 && assessStatus.contains("40")) || assessStatus.contains("10")) {
			return false;
		}
		// 防止没有评估对象
		if (assessStatus.size() == 0) {
			return false;
		}
		return procs.length > 0 ? true : false;
	}

	/**
	 * Uses the history change form only when all three hold: a saved or effective version exists,
	 * isAudit is true, and the flow was not saved or published here. Otherwise it opens the editor
	 * with the first entry's process definition, or 0 when there are no entries, and adds a
	 * breadcrumb with the card's name.
	 */
	protected void editFlow(DynamicObject workflow) {
		DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");

		String cardIndex = getView().getPageCache().get("cardIndex");
		long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
		boolean isHisVersionTemp = isHisVersionTemp(flowId);
		boolean ref = isAudit();
		if ((isHisVersionTemp) && (ref) && (!isSaveOrPublish(flowId))) {
			showHisFlowItem(flowId);
		} else {
			Long procDefId = workflow.getDynamicObjectCollection("entryentity").isEmpty() ? 0L : workflow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
			String childrenPageId = showFlowItem(flowId, procDefId, OperationStatus.EDIT, EvalProcessOperationEnum.EDIT);
			ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId,
					evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
		}
	}

	/**
	 * 复制流程：打开流程-编辑状态
	 */
	protected void editFlow(Long newFlowId, Long newProcId) {
		// Used after copyFlow. It makes the same choice as the other overload, but opens the
		// editor in copy mode with the new process definition and titles it as a new flow.
		boolean isHisVersionTemp = isHisVersionTemp(newFlowId);
		boolean ref = isAudit();
		if ((isHisVersionTemp) && (ref) && (!isSaveOrPublish(newFlowId))) {
			showHisFlowItem(newFlowId);
		} else {
			String childrenPageId = showFlowItem(newFlowId, newProcId, OperationStatus.EDIT, EvalProcessOperationEnum.COPY);
			ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId,
					ResManager.loadKDString("新增流程信息", "ActivityPerfWorkFlowEdit_10", "opmc-pbs-formplugin", new Object[0]));
		}
	}

	/**
	 * Opens the selected card's workflow read-only, using the version recorded in flowentry.
	 */
	protected void viewFlow() {
		DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");

		String cardIndex = getView().getPageCache().get("cardIndex");
		long flowId = evalEntityList.get(Integer.parseInt(cardIndex)).getLong("id");
		long vid = getVidByFlowId(flowId);
		String childrenPageId = showFlowItem(vid, OperationStatus.VIEW, EvalProcessOperationEnum.VIEW);
		ActivityTabsUtils.addEntryEntityItem(getView(), getView().getPageId(), childrenPageId,
				evalEntityList.get(Integer.parseInt(cardIndex)).getString("flowname"));
	}



	/**
	 * Does nothing without a cached card index. A workflow whose name matches an open editor is
	 * refused. The service then validates the flowentry data, filling checkFlowBos, which are
	 * shown in epa_checkflow on failure. Only a passing flow opens the publish confirmation.
	 */
	protected void publishFlow() {
		List<CheckFlowBo> checkFlowBos = new ArrayList<CheckFlowBo>();
		String cardIndex = getView().getPageCache().get("cardIndex");
		if(HRStringUtils.isNotEmpty(cardIndex)){
			DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");

			DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
			// Open editors are matched by display name, so two workflows with the same name both
			// count as being edited.
			List<String> workFlowNames = isWorkFlowEntriesEdit();
			//正在更改子流程不能发布
			if(workFlowNames.contains(dynamicObject.getString("flowname"))){
				String opText = ResManager.loadKDString("发布","ActivityPerfWorkFlowEdit_11", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。","ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"),opText,opText});
				getView().showErrorNotification(msg);
				return ;
			}
			DynamicObjectCollection flowEntry = getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
			if (!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry, dynamicObject.getLong("id"), checkFlowBos)) {
				String msg = ResManager.loadKDString("流程校验未通过，发布失败。","ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin", new Object[0]);
				getView().showTipNotification(msg);
				//打开校验信息窗口
				showCheckFlow(checkFlowBos, getView(), "epa_checkflow");
				return;
			}
			// 弹出 发布确认弹框
			confirmPublish();
		}
	}



	/**
	 * Copies a workflow together with its process definitions, saves both, and opens the copy for
	 * editing. It loads the current versions whose boid equals the workflow id; if none are found,
	 * it shows an error.
	 */
	protected void copyFlow(DynamicObject workflow) {
		getModel().getEntryEntity("flowentry");
		QFilter qFilter = new QFilter("iscurrentversion", "=", "1")
				.and("boid", "in", Long.valueOf(workflow.getLong("id")));
		DynamicObject[] oldWorkflows = WorkFlowEntityService.getInstance().loadDynamicObjectArray(new QFilter[] { qFilter });
		if (oldWorkflows.length == 0) {
			getView().showErrorNotification(
					ResManager.loadKDString("当前流程不存在，无法复制", "ActivityPerfWorkFlowEdit_14", "opmc-epa-formplugin", new Object[0]));
			return;
		}

		// This flattens the flowdefproc ids of all loaded workflows into the first list. The get()
		// cannot be empty because the check above already returned on an empty array.
		List<Long> procIds = Arrays.stream(oldWorkflows).map(
				p -> p.getDynamicObjectCollection("entryentity").stream().map(q -> q.getLong("flowdefproc")).collect(Collectors.toList()))
				.reduce((a, b) -> {
					a.addAll(b);
					return a;
				}).get();
		// One new definition id is generated per collected process id. copyFlowDefs pairs them by
		// position with the loaded definitions, and the same positional pairing builds
		// oldNewDefIdMap.
		long[] oldDefIds = ORM.create().genLongIds("pbs_flowdefproc", procIds.size());
		DynamicObject[] oldFlowDefs = FlowDefProcDomainService.getInstance().getFlowDefProc(procIds);
		FlowDefProcEntityService.getInstance().save(copyFlowDefs(oldFlowDefs, oldDefIds));

		Map<Long, Long> oldNewDefIdMap = new HashMap<>(oldFlowDefs.length);
		int k = 0;
		for (DynamicObject oldFlowDef : oldFlowDefs)
			oldNewDefIdMap.put(Long.valueOf(oldFlowDef.getLong("id")), Long.valueOf(oldDefIds[k++]));
		// New workflow ids are paired by position too. copyWorkFlows rewrites each entry to the
		// copied definitions before saving.
		long[] newFlowIds = ORM.create().genLongIds("pbs_workflow", oldWorkflows.length);

		WorkFlowEntityService.getInstance().save(copyWorkFlows(oldWorkflows, newFlowIds, oldNewDefIdMap));
		Map<Long, Long> oldNewFlowIdMap = new HashMap<>(oldWorkflows.length);
		int i = 0;
		for (DynamicObject oldWorkFlow : oldWorkflows) {
			oldNewFlowIdMap.put(Long.valueOf(oldWorkFlow.getLong("id")), Long.valueOf(newFlowIds[i++]));
		}
		// 复制流程后直接进入编辑状态
		Long newFlowId = oldNewFlowIdMap.get(Long.valueOf(workflow.getLong("id")));
		// The editor receives the copy of the workflow passed in, together with the first new
		// definition id.
		Long newProcId = Long.valueOf(oldDefIds[0]);
		editFlow(newFlowId, newProcId);
	}

	/**
	 * The source entry for oldFlowId must already be in flowEntrys, or the oldFlowEntry lookup below
	 * throws. The new entry is added before that lookup, and it does not match unless the new id
	 * equals the old id.
	 */
	protected void updateNewWorkFlowEntryCache(DynamicObjectCollection flowEntrys, Long oldFlowId, String workflowType,
			Map<Long, Long> oldNewFlowIdMap) {
		// 创建新的流程entry
		long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", 1);
		// 更新entry(流程节点跟原来保持一致)
		Long newFlowId = oldNewFlowIdMap.get(oldFlowId);
		DynamicObject newEntry = flowEntrys.addNew();
		newEntry.set("flowid", newFlowId);
		newEntry.set("flowvid", newFlowId);
		newEntry.set("passnode", AssessNodeWorkFlowTypeEnum.getNodeIdByWorkFlowType(workflowType));
		long newPerfFlowEntryId = newPerfFlowEntryIds[0];
		newEntry.set("entryboidflow", newPerfFlowEntryId);
		newEntry.set("id", newPerfFlowEntryId);
		DynamicObject oldFlowEntry = flowEntrys.stream().filter(flowEntry -> flowEntry.getLong("flowid") == oldFlowId.longValue())
				.findFirst().get();
		// passnode is first set from the workflow type and then replaced by the source row's
		// value, so the copy always ends up on the source's node.
		newEntry.set("passnode", oldFlowEntry.get("passnode"));
		getModel().updateEntryCache(flowEntrys);
	}




	/**
	 * Opens the permission settings for one workflow inside CHILDREN. The permission config id
	 * falls back to the parent page's data when the parameter is missing or 0. Maps built from all
	 * flowentry rows tell the child which flows and versions are deleted and how versions map to
	 * flows; on duplicate keys the later row wins.
	 */
	protected void permConfigFlow(DynamicObject workflow) {
		Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
		// 未传入权限配置id时从父页面取
		if (null == permissId || permissId == 0L) {
			permissId = this.getView().getParentView().getModel().getDataEntity(true).getLong("dynamicpermission.id");
		}
		Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity.id");
		// 单据体
		DynamicObjectCollection flowentryColls = this.getView().getModel().getDataEntity(true)
						.getDynamicObjectCollection("flowentry");
		// 流程禁用删除状态：key为流程Id，value为是不是删除
		Map<Long, Boolean> flowDeleteMap = new HashMap<>(16);
		// 流程版本id与流程id关联
		Map<Long, Long> flowIdMap = new HashMap<>(16);
		for (DynamicObject flowEntry : flowentryColls) {
			flowDeleteMap.put(flowEntry.getLong("flowid"), flowEntry.getBoolean("isdelete"));
			flowDeleteMap.put(flowEntry.getLong("flowvid"), flowEntry.getBoolean("isdelete"));
			flowIdMap.put(flowEntry.getLong("flowvid"), flowEntry.getLong("flowid"));
		}
		// 单据体对象
		DynamicObject flowEntryObj = flowentryColls.stream()
						.filter(flowentryObj -> flowentryObj.getLong("flowid") == workflow.getLong("id"))
						.findFirst().orElse(null);
		// The workflow is identified by its row's flowvid, falling back to flowid when the vid is
		// 0, and selectAct is that row's passnode. Example: a row with flowid 10 and flowvid 0
		// passes 10 and looks selectAct up in the flowid map.
		Long workflowId = 0L;
		if (flowEntryObj != null) {
			workflowId = flowEntryObj.getLong("flowvid");
		}
		// 流程版本Id和选择的节点配置的Map
		Map<Long, String> flowvidMap = flowentryColls.stream()
						.collect(Collectors.toMap(data -> data.getLong("flowvid"), data -> data.getString("passnode"),
										(key1, key2) -> key2));
		// 选择的节点配置
		String selectAct = flowvidMap.get(workflowId);
		// 流程Id和选择的节点配置的Map
		Map<Long, String> flowidMap = flowentryColls.stream()
						.collect(Collectors.toMap(data -> data.getLong("flowid"), data -> data.getString("passnode"),
										(key1, key2) -> key2));
		if (workflowId == 0L) {
			if (flowEntryObj != null) {
				workflowId = flowEntryObj.getLong("flowid");
			}
			selectAct = flowidMap.get(workflowId);
		}
		this.getView().setVisible(Boolean.TRUE, CHILDREN);//跳转权限子页面，需显示权限panel
		FormShowParameter baseShowParameter = new FormShowParameter();
		baseShowParameter.setFormId("epa_act_permissionsetting");
		baseShowParameter.setCustomParam("BATCH_SETTING", false);
		// 权限配置标识
		baseShowParameter.setCustomParam("processpermsetting", permissId);
		// 活动Id
		baseShowParameter.setCustomParam("activityId", activityId);
		// 标识权限来源：流程
		baseShowParameter.setCustomParam("FromWhere", "WorkFlow");
		// 打开方式标识
		baseShowParameter.setCustomParam("operateType", "cardPage");
		// 选中的节点
		baseShowParameter.setCustomParam("selectAct", selectAct);
		// 流程Id
		baseShowParameter.setCustomParam("WorkFlow", workflowId);
		// 当前流程权限缓存键
		baseShowParameter.setCustomParam("permissCacheKey", this.getPageCache().get(DYNAMIC_PERMISSION_CACHE_KEY));
		// 流程删除标识
		baseShowParameter.setCustomParam("flowDeleteMap", flowDeleteMap);
		// 流程版本ID与流程ID的对应
		baseShowParameter.setCustomParam("flowIdMap", flowIdMap);
		baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
		baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
		baseShowParameter.getOpenStyle().setTargetKey(CHILDREN);
		baseShowParameter.setHasRight(true);
		baseShowParameter.setShowTitle(false);
		baseShowParameter.setShowClose(true);
		baseShowParameter.setStatus(this.getAreaStatus());
		//绩效流程权限设置面板进行判断
		// 获取被选中行号
		String cardIndex = this.getView().getPageCache().get("cardIndex");
		// A card marked isused forces the permission page into VIEW, whatever the area status.
		if (HRStringUtils.isNotEmpty(cardIndex)) {
			DynamicObjectCollection evalEntityList=this.getModel().getEntryEntity("evalentryentity");
			DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
			boolean isUsed = dynamicObject.getBoolean("isused");
			if(isUsed){
				baseShowParameter.setStatus(OperationStatus.VIEW);
			}
		}
		this.getView().showForm(baseShowParameter);
		this.getView().setVisible(Boolean.FALSE, CURRENTAP);//跳转权限子页面，需隐藏工作流panel
		ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(),
						baseShowParameter.getPageId(),
						ResManager.loadKDString("{0}权限设置", "ActivityPerfWorkFlowEdit_15",
										"opmc-pbs-formplugin", new Object[] {workflow.getString("name")}));
	}

	/**
	 * 按最新流程版本更新变更过的流程分录的版本Id
	 */
	private void saveFlowEntry() {
		// Before saving, each changed row's flowvid is moved to the latest version. The workflow
		// loaded by flow ids whose boid equals the row's flowid supplies its sourcevid, or the
		// flowid itself when that is 0. Example: a row with flowid 10 and a workflow with boid 10
		// and sourcevid 33 set flowvid to 33. Unchanged rows keep their vid.
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		List<Long> flowIds = new ArrayList<>(10);
		for (DynamicObject entry : flowentry) {
			flowIds.add(entry.getLong("flowid"));
		}
		DynamicObject[] workflowDyns = WORK_FLOW_APPLICATION_SERVICE.getWorkflows(flowIds);
		for (DynamicObject entry : flowentry) {
			// 仅处理变更过的分录
			if (entry.getBoolean("ischange")) {
				for (DynamicObject workflow : workflowDyns) {
					if (entry.getLong("flowid") == workflow.getLong("boid")) {
						long flowVid = workflow.getLong("sourcevid");
						if (flowVid == 0) {
							flowVid = entry.getLong("flowid");
						}
						entry.set("flowvid", flowVid);
					}
				}
			}
		}
		//流程信息改变后更新显示
		this.getView().updateView("flowentry");
		// Clears the marker that flowChangeConfirm treats as an unsaved permission change.
		this.getView().getPageCache().remove("permconfigchange");
	}

	/**
	 * Cancels the operation with a busy message when the page has no permission cache key, when
	 * the shared cache holds no JSON under it, or when reading the cache throws.
	 */
	protected void validate(BeforeDoOperationEventArgs args) {
		DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
		String dynamicPermissionCacheKey = this.getPageCache().get(DYNAMIC_PERMISSION_CACHE_KEY);
		try {
			//获取动态权限配置对象
			String dynamicPermissionConfigVOJsonString = (String) commonRegionCache.get(dynamicPermissionCacheKey);
			if (HRStringUtils.isEmpty(dynamicPermissionCacheKey) || HRStringUtils.isEmpty(dynamicPermissionConfigVOJsonString)) {
				this.getView().showTipNotification(
								ResManager.loadKDString("系统繁忙，请稍后或刷新后再试。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
				args.setCancel(true);

			}
		} catch (Exception e) {
			LOG.error(e);
			this.getView().showTipNotification(
							ResManager.loadKDString("系统繁忙，请稍后或刷新后再试。", "ActivityPerfWorkFlowEdit_16", "opmc-epa-formplugin", new Object[0]));
			args.setCancel(true);
		}
	}

	/**
	 * The enable state comes from the flowentry row whose flowid equals the workflow's boid; no
	 * row counts as disabled. An enabled flow only gets a notice, and a flow open in an editor is
	 * refused. Otherwise the service enables it and saveFlowEntry marks the row enabled. A
	 * published flow also becomes the default if the current tab's type has none.
	 */
	protected void startFlow(DynamicObject workflow) {
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		if (enable) {
			String msg = ResManager.loadKDString("该流程已是启用状态。", "ActivityPerfWorkFlowEdit_17",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("启用", "ActivityPerfWorkFlowEdit_18", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
								"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
				return;
			}
			workflow.set("enable", "1");
			WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
			String msg = ResManager.loadKDString("启用成功", "ActivityPerfWorkFlowEdit_19", "opmc-epa-formplugin", new Object[0]);
			this.getView().showSuccessNotification(msg);
			this.saveFlowEntry(workflow.getLong("boid"), null, Boolean.TRUE, null);
			// 构建绩效流程类型
			this.buildEvalEntryEntity(workflow.getString("workflowtype"));
		}
	}

	/** 禁用
	 */
	protected void banFlow(DynamicObject workflow) {
		// Rejects flows still at publish status "10" and flows open in an editor. saveFlowEntry
		// receives false for both default and enabled, and because isDefault is not null, no
		// automatic default is chosen.
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		if (!enable) {
			String msg = ResManager.loadKDString("该流程已是禁用状态。", "ActivityPerfWorkFlowEdit_20",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			if (HRStringUtils.equals("10", workflow.getString("publishstatus"))) {
				String msg = ResManager.loadKDString("无法禁用“待发布”数据。", "ActivityPerfWorkFlowEdit_21",
								"opmc-epa-formplugin", new Object[0]);
				this.getView().showErrorNotification(msg);
				return;
			}
			List<String> workFlowNames = this.isWorkFlowEntriesEdit();
			if (workFlowNames.contains(workflow.getString("name"))) {
				String opText = ResManager.loadKDString("禁用", "ActivityPerfWorkFlowEdit_22", "opmc-epa-formplugin", new Object[0]);
				String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
								"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
				this.getView().showErrorNotification(msg);
				return;
			}
			workflow.set("enable", "0");
			WORK_FLOW_APPLICATION_SERVICE.disableOrEnableFlow(workflow);
			String msg = ResManager.loadKDString("禁用成功", "ActivityPerfWorkFlowEdit_23", "opmc-epa-formplugin", new Object[0]);
			this.getView().showSuccessNotification(msg);
			this.saveFlowEntry(workflow.getLong("boid"), Boolean.FALSE, Boolean.FALSE, null);//禁用的时候 就是取消默认
			this.buildEvalEntryEntity(workflow.getString("workflowtype"));
		}
	}

	/**
	 * 设置默认流程
	 *
	 * @param workflow
	 */
	protected void setFlowDefault(DynamicObject workflow) {
		// Only enabled, non-default flows get the confirmation. The flow id is kept in the page
		// cache because confirmCallBack receives only the callback id.
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean isDefault = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isdefaultflow")).findFirst().orElse(Boolean.FALSE);
		Boolean isEnable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		if (!isEnable) {
			String msg = ResManager.loadKDString("无法将禁用的流程设为默认流程。", "ActivityPerfWorkFlowEdit_24",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showErrorNotification(msg);
			return;
		}
		if (isDefault) {
			String msg = ResManager.loadKDString("此流程为默认流程，无需更改。", "ActivityPerfWorkFlowEdit_25",
							"opmc-epa-formplugin", new Object[0]);
			this.getView().showTipNotification(msg);
		} else {
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("setFlowDefault", this);
			this.getView().showConfirm(
							ResManager.loadKDString("将该流程设为默认？", "ActivityPerfWorkFlowEdit_26", "opmc-epa-formplugin", new Object[0]),
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
		}
	}

	/**
	 * 删除流程
	 */
	protected void deleteFlow(DynamicObject workflow) {
		// Only enabled flows can be deleted. The confirmation uses the same cached flowid key as
		// setting the default, and the message receives the workflow name as its argument.
		DynamicObjectCollection flowentry = this.getView().getModel().getEntryEntity("flowentry");
		Boolean enable = flowentry.stream()
						.filter(entry -> entry.getLong("flowid") == workflow.getLong("boid"))
						.map(obj -> obj.getBoolean("isenable")).findFirst().orElse(Boolean.FALSE);
		if (!enable) {
			String msg = ResManager.loadKDString("“禁用”状态下的数据不支持删除。", "ActivityPerfWorkFlowEdit_27",
							"opmc-epa-formplugin", new Object[] {workflow.getString("name")});
			this.getView().showErrorNotification(msg);
		} else {
			this.getView().getPageCache().put("flowid", workflow.getString("id"));
			ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("deleteFlow", this);
			this.getView().showConfirm(
							ResManager.loadKDString("确定要删除此流程？", "ActivityPerfWorkFlowEdit_28", "opmc-epa-formplugin", new Object[0]),
							MessageBoxOptions.OKCancel, ConfirmTypes.Delete, confirmCallBackListener);
		}
	}

	/**
	 * Handles the confirmations raised by setFlowDefault, deleteFlow, flowChangeConfirm and the
	 * breadcrumb. Both flow actions reload the workflow from the cached id and check for open
	 * editors again at confirmation time.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		String callBackId = event.getCallBackId();
		switch (callBackId) {
			case "setFlowDefault":
				if (MessageBoxResult.Yes == event.getResult()) {
					DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(
									Long.parseLong(this.getView().getPageCache().get("flowid")));
					List<String> workFlowNames = this.isWorkFlowEntriesEdit();
					if (workFlowNames.contains(workflow.getString("name"))) {
						String opText = ResManager.loadKDString("设为默认", "ActivityPerfWorkFlowEdit_29", "opmc-epa-formplugin", new Object[0]);
						String msg = ResManager
										.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
														"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
						this.getView().showErrorNotification(msg);
						return;
					}
					// Making this flow the default first clears the flag on every row of the same
					// node.
					this.saveFlowEntry(workflow.getLong("boid"), Boolean.TRUE, null, null);
					String msg = ResManager.loadKDString("设置默认流程成功。", "ActivityPerfWorkFlowEdit_30",
									"opmc-epa-formplugin", new Object[0]);
					this.getView().showSuccessNotification(msg);
					this.buildEvalEntryEntity(workflow.getString("workflowtype"));
				}
				break;
			case "deleteFlow":
				if (MessageBoxResult.Yes == event.getResult()) {
					DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflow(
									Long.parseLong(this.getView().getPageCache().get("flowid")));
					List<String> workFlowNames = this.isWorkFlowEntriesEdit();
					if (workFlowNames.contains(workflow.getString("name"))) {
						String opText = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin", new Object[0]);
						String msg = ResManager
										.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。", "ActivityPerfWorkFlowEdit_12",
														"opmc-epa-formplugin", new Object[] {workflow.getString("name"), opText, opText});
						this.getView().showErrorNotification(msg);
						return;
					}
					DynamicObjectCollection flowEntry = this.getModel().getEntryEntity("flowentry");
					// Flows with assessments in progress cannot be deleted. Otherwise the rows are
					// only flagged isdelete and stay in flowentry, so the cards are rebuilt unless
					// the entry is empty. The flow's dynamic permission entries are cleared by
					// passing an empty process list.
					if (this.isFlowHaveInHandCompleteProc(workflow.getLong("id"))) {
						String msg = ResManager.loadKDString("流程已使用，不可删除", "ActivityPerfWorkFlowEdit_32",
										"opmc-epa-formplugin", new Object[0]);
						this.getView().showErrorNotification(msg);
						return;
					}
					// 将该流程的分录标记为已删除
					Iterator<DynamicObject> iterator = flowEntry.iterator();
					while (iterator.hasNext()) {
						DynamicObject flow = iterator.next();
						if (flow.getLong("flowid") == workflow.getLong("id")) {
							flow.set("isdelete", Boolean.TRUE);
						}
					}
					this.getView().getModel().updateEntryCache(flowEntry);
					if (0 == this.getModel().getEntryEntity("flowentry").size()) {
						this.getModel().deleteEntryData("evalentryentity");
					} else {
						this.buildEvalEntryEntity(this.getWorkflowType(""));
					}
					// 更新该流程的动态权限配置缓存
					DynamicPermssionConfigCacheUtils.dynamicPermssionConfigCacheHandle(workflow.getLong("id"),
									Collections.EMPTY_LIST, this.getView());
					String msg = ResManager.loadKDString("删除成功", "ActivityPerfWorkFlowEdit_33",
									"opmc-epa-formplugin", new Object[0]);
					this.getView().showSuccessNotification(msg);
				}
				break;
			// Yes stores "yes", restores the backups and closes the page; the second beforeClosed
			// skips the prompt because an answer is stored. Any other answer stores "no" and also
			// closes the page. flowChangeConfirm turns that close into a cancelled one and resets
			// the answer, so the user stays and is asked again next time.
			case "change_back_confirm":
				// 回退操作的二次确认回调
				if (MessageBoxResult.Yes == event.getResult()) {
					// 选择是，存标识（回退事件监听）
					this.getPageCache().put("change_back_confirm_result", "yes");
					// 回退流程
					this.rollbackFlows();
				} else {
					this.getPageCache().put("change_back_confirm_result", "no");
				}
				// 关闭当前页面
				this.getView().close();
				break;
			// Yes reselects the first breadcrumb item, setting the parent page's card-click flag
			// only for that call.
			case "breadclose":
				if (MessageBoxResult.Yes == event.getResult()) {
					this.getView().getParentView().getPageCache().put("clickCardEntry", "true");
					ActivityTabsUtils.selectEntryEntityItem(this.getView(), this.getView().getPageId(), 0, this, true);
					this.getView().getParentView().getPageCache().put("clickCardEntry", "false");
				}
				break;
			default:
				break;
		}
	}




	/**
	 * The summary and evaluation defaults look up the row by node number; the other tabs look it
	 * up by node id. Each fills the custom name with the node's name, copies the row's setting
	 * mode where the tab has one, and refreshes that tab.
	 */
	protected void setPerfSumDefault() {
		IDataModel iDataModel = getView().getModel();
		// 绩效汇总流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"),
						NodeTabMapEnum.PERF_SUM.getNodeNumber()))
				.findFirst()
				.ifPresent(dynamicObject -> iDataModel.setValue("sumcustomname",
						dynamicObject.getDynamicObject("node").getString("name")));
		getView().updateView(NodeTabMapEnum.PERF_SUM.getTabName());
	}

	private void setPerfInterviewDefault() {
		IDataModel iDataModel = getView().getModel();
		// 绩效面谈流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"),
						NodeTabMapEnum.PERF_INTERVIEW.getNodeId()))
				.findFirst().ifPresent(dynamicObject -> {
					iDataModel.setValue("interviewcustomname",
							dynamicObject.getDynamicObject("node").getString("name"));
					iDataModel.setValue("interviewsetmode", dynamicObject.get("settingmode"));
				});
		getView().updateView(NodeTabMapEnum.PERF_INTERVIEW.getTabName());
	}

	private void setEvalProcessDefault() {
		IDataModel iDataModel = getView().getModel();
		// 评估过程流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRStringUtils.equals(dyc.getDynamicObject("node").getString("number"),
						NodeTabMapEnum.EVAL_PROCESS.getNodeNumber()))
				.findFirst()
				.ifPresent(dynamicObject -> {
					iDataModel.setValue("evalcustomname",
							dynamicObject.getDynamicObject("node").getString("name"));
					iDataModel.setValue("evalsetmode",dynamicObject.get("settingmode"));
				});
		getView().updateView(NodeTabMapEnum.EVAL_PROCESS.getTabName());
	}

	private void setTargetFormulateDefault() {
		IDataModel iDataModel = getView().getModel();
		// 目标制定流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"),
						NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()))
				.findFirst().ifPresent(dynamicObject -> {
					iDataModel.setValue("targetcustomname",
							dynamicObject.getDynamicObject("node").getString("name"));
					iDataModel.setValue("targetsetmode",dynamicObject.get("settingmode"));
				});

		getView().updateView(NodeTabMapEnum.TARGET_FORMU_LATE.getTabName());
	}

	private void setPerfCalibrationDefault() {
		IDataModel iDataModel = getView().getModel();
		// 绩效校准流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"),
						NodeTabMapEnum.PERF_CALIBRATION.getNodeId()))
				.findFirst().ifPresent(dynamicObject ->
					iDataModel.setValue("perfcustomname",
							dynamicObject.getDynamicObject("node").getString("name")));
		getView().updateView(NodeTabMapEnum.PERF_CALIBRATION.getTabName());
	}


	private void setResultConfirmDefault() {
		IDataModel iDataModel = getView().getModel();
		// 结果确认流程名称默认值
		DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity("entryentity");
		dynamicObjectCollection.stream()
				.filter(dyc -> HRObjectUtils.equals(dyc.getDynamicObject("node").getLong("id"),
						NodeTabMapEnum.RESULT_CONFIRM.getNodeId()))
				.findFirst().ifPresent(dynamicObject ->
					iDataModel.setValue("resultcustomname",
							dynamicObject.getDynamicObject("node").getString("name"))
				);
		getView().updateView(NodeTabMapEnum.RESULT_CONFIRM.getTabName());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate source = (AbstractOperate) args.getSource();
		OperateOption option = source.getOption();
		option.setVariableValue("operateType", source.getOperateKey());
		option.setVariableValue("dynamic_permission_cache_key", getPageCache().get(DYNAMIC_PERMISSION_CACHE_KEY));


		String assessFormId = getView().getPageCache().get("assessFormId");//当前活动改版后的表单id
		if (HRStringUtils.isNotEmpty(assessFormId)) {
			option.setVariableValue("assessFormId", assessFormId);
		}
		switch (source.getOperateKey()) {
			case "save":
				// Save records whether the summary settings differ from the bind-time fingerprint,
				// then falls through into the submit group.
				boolean haveChange= this.checkSumValueChange();
				option.setVariableValue("haveChange", String.valueOf(haveChange));
				// 继续执行提交类操作的校验与保存
			case "submit":
			case "confirmchange":
			case "confirmchangenoaudit":
				// validate may cancel the operation, but the following steps still run in this
				// call: the tab names go back to the rows, unused summary fields are cleared, and
				// changed flowentry rows move to their latest version.
				this.validate(args);
				this.saveTabCustome();
				// 在校验结束后清除不生效的临时绩效汇总字段数据
				this.clearPerfSumTempVal();
				//保存流程数据
				this.saveFlowEntry();
				break;
			case "publish":
				// Publishing repeats publishFlow's checks before the operation runs. On success,
				// afterDoOperation opens the confirmation form.
				List<CheckFlowBo> checkFlowBos = new ArrayList<>();
				String cardIndex = this.getView().getPageCache().get("cardIndex");
				if (HRStringUtils.isNotEmpty(cardIndex)) {
					DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
					DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
					List<String> workFlowNames = this.isWorkFlowEntriesEdit();
					if (workFlowNames.contains(dynamicObject.getString("flowname"))) {
						String opText = ResManager.loadKDString("发布","ActivityPerfWorkFlowEdit_11", "opmc-epa-formplugin", new Object[0]);
						String msg = ResManager.loadKDString("检测到正在更改子流程-{0},不支持{1}，如需{2}请关闭编辑页面。",
								"ActivityPerfWorkFlowEdit_12", "opmc-epa-formplugin",new Object[]{dynamicObject.getString("flowname"), opText, opText});
						this.getView().showErrorNotification(msg);
						args.setCancel(true);
						return;
					}
					DynamicObjectCollection flowEntry = getModel().getDataEntity(true).getDynamicObjectCollection("flowentry");
					if(!WORK_FLOW_APPLICATION_SERVICE.validatorFlowData(flowEntry,dynamicObject.getLong("id"),checkFlowBos)){
						String msg = ResManager.loadKDString("流程校验未通过，发布失败。","ActivityPerfWorkFlowEdit_13", "opmc-epa-formplugin", new Object[0]);
						this.getView().showTipNotification(msg);
						this.showCheckFlow(checkFlowBos, this.getView(),"epa_checkflow");
						args.setCancel(true);
						break;
					}
				}
				break;
			case "viewflowchart":
				// Opens the designer for the clicked result confirmation row, then cancels the
				// operation itself.
				cardIndex = this.getView().getPageCache().get("cardprocindex");
				if (HRStringUtils.isNotEmpty(cardIndex)) {
					DynamicObjectCollection evalEntityList = getModel().getEntryEntity("resultconfirmentry");
					DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));
					this.showResultFlow(dynamicObject.getString("entryboidmodelid"));
					args.setCancel(true);
				}
				break;
			case "insertdata_his":
				this.getView().setEnable(Boolean.FALSE, new String[]{EPA_WORKFLOWTYPE});
				this.getView().updateView(EPA_WORKFLOWTYPE);
				break;
			case "closenodetpl":
				this.closeNodeTpl();
				break;
			// Always cancelled. Without permission nothing happens; otherwise either the form
			// chooser opens first, or a blank editor opens with flow id 0 in add mode.
			case "addnewflow":
				// 添加新流程
				if (AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())) {
					//展示选择模板
					boolean showStatus = this.showSelectForm();
					if (showStatus) {
						args.setCancel(true);
						return;
					}
					//新增流程
					String childrenPageId = this.showFlowItem(0L, OperationStatus.ADDNEW, EvalProcessOperationEnum.DEFAULT);
					ActivityTabsUtils.addEntryEntityItem(this.getView(), this.getView().getPageId(), childrenPageId,
						ResManager.loadKDString("新增流程信息",
								"ActivityPerfWorkFlowEdit_10", "opmc-pbs-formplugin", new Object[0]));
				}
				args.setCancel(true);
				break;
			case "refreshcard":
				// Rebuilds the cards for the current tab, marks flowentry as touched, then cancels
				// the operation.
				this.buildEvalEntryEntity(this.getWorkflowType(""));
				this.getPageCache().put("change_entity_flag","yes");
				args.setCancel(true);
				break;
			default:
				break;
		}
	}

	/**
	 * 检测绩效汇总字段是否有改变
	 */
	private boolean checkSumValueChange(){
		//初始化时生成的标识
		String startValue = this.getView().getPageCache().get("startValue");
		// Rebuilds the setPageCache fingerprint from the current values and returns true when it
		// differs from the cached one. Example: the cache holds "falsefalse7"; ticking level
		// exchange makes the text start with "falsetrue" and adds the level set value, so the two
		// texts differ.
		Object ismpsopexchange = getModel().getValue("ismpsopexchange");
		Object ismplevelexchange = getModel().getValue("ismplevelexchange");
		Object mplevelset = getModel().getValue("mplevelset");
		DynamicObject sumperflevel = (DynamicObject) getModel().getValue("sumperflevel");
		DynamicObject scoresystem = (DynamicObject) getModel().getValue("scoresystem");
		//生成当前标识与初始的标识进行比较是否变更过
		String nowValue = String.valueOf(ismpsopexchange) + ismplevelexchange;
		if (Boolean.TRUE.equals(ismplevelexchange)) {
			nowValue += mplevelset;
		}
		if (sumperflevel != null) {
			nowValue += sumperflevel.getPkValue();
		}
		if (scoresystem != null) {
			nowValue += scoresystem.getPkValue();
		}
		return !HRStringUtils.equals(nowValue, startValue);
	}
	/**
	 *  清除临时字段
	 */
	private void clearPerfSumTempVal() {
		// 当且仅当只选择绩效汇总执行
		if (this.checkOnlyAggregation() && this.perfsumSelected()) {
			// Summary-only mode: mplevelset becomes SETTINGSELF when level exchange is ticked and
			// null otherwise. The score system is cleared when both flags are "false", and the
			// level is cleared when level exchange is "false". A null flag prints as "null", which
			// matches neither "true" nor "false".
			if (HRStringUtils.equals("true",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
			} else {
				getModel().setValue("mplevelset", null);
			}
			// 都没有维度及标准变化
			if (HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismpsopexchange"))) && HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("scoresystem",null);
			}
			// 等级无变化时清空“绩效结果等级”字段
			if (HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("sumperflevel", null);
			}
		} else {
			// Other modes always clear the score system. Level exchange "false" clears both the
			// level set and the level, and a level set other than SETTINGSELF clears the level.
			getModel().setValue("scoresystem", null);
			if (HRStringUtils.equals("false",String.valueOf(getModel().getValue("ismplevelexchange")))) {
				getModel().setValue("mplevelset", null);
				getModel().setValue("sumperflevel", null);
			} else if (!HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(),String.valueOf(getModel().getValue("mplevelset")))) {// 设置模式非自定义，绩效结果等级置空
				getModel().setValue("sumperflevel", null);
			}
		}
	}

	/**
	 * 显示流程校验结果界面
	 */
	public void showCheckFlow(List<CheckFlowBo> checkFlowBos, IFormView view, String entityNumber) {
		// Shows the validation results read-only in a modal form. Its close callback uses the form
		// id as action id, which closedCallBack ignores.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(entityNumber);
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCloseCallBack(new CloseCallBack(this, entityNumber));
		showParameter.setCustomParam("checkFlowBos", checkFlowBos);
		view.showForm(showParameter);
	}


	/**
	 * 显示结果确认流程图
	 */
	public void showResultFlow(String modelId) {
		// Opens the workflow designer on the given model id in a new main tab.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("ide_workflowdesigner");
		formShowParameter.setCustomParam("id", modelId);
		formShowParameter.setCustomParam("model_type", "WorkflowModel");
		formShowParameter.setClientParam("modelId", modelId);
		formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		if (!ObjectUtils.isEmpty(afterDoOperationEventArgs.getOperationResult()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			String operateKey = afterDoOperationEventArgs.getOperateKey();
			AbstractOperate source = (AbstractOperate) afterDoOperationEventArgs.getSource();
			String isChangeActNode = source.getOption().getVariableValue("activityNodeHaveChange", "false");
			switch (operateKey) {
				case "save":
					this.setPageCache();
					this.deleteBackupFlows();
					getView().invokeOperation("refresh");
					getView().sendFormAction(getView());
					//重构工作流数据。点击保存后，要刷新流程和评估流程表。
					this.buildEvalEntryEntity(this.getWorkflowType(""));
					if (HRStringUtils.equals(isChangeActNode, "true")) {
						this.getView().getParentView().getPageCache().put("lastSelectRow", null);
					}
					getView().getParentView().invokeOperation("refresh");
					this.getView().sendFormAction(this.getView().getParentView());
					break;
				case "submit":
				case "unsubmit":
				case "confirmchange":
				case "confirmchangenoaudit":
				case "audit" :
					this.deleteBackupFlows();
					getView().invokeOperation("refresh");
					getView().sendFormAction(getView());
					this.buildEvalEntryEntity(this.getWorkflowType(""));
					getView().getParentView().invokeOperation("refresh");
					this.getView().sendFormAction(this.getView().getParentView());
					break;
				case "publish":
					this.confirmPublish();
					break;
				default:
					break;
			}
			// Toolbar visibility is reapplied after every successful operation except refreshcard,
			// publish and addnewflow.
			if (!"refreshcard".equals(operateKey)
					&& !"publish".equals(operateKey)
					&& !"addnewflow".equals(operateKey)) {
				this.showTabButton();
			}
		}
	}
	/**
	 * Deletes the service-side backups for every listed flow and clears their copyTempFlowId
	 * markers, so copyTemp backs them up again on the next publish.
	 */
	private void deleteBackupFlows(){
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
		List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
		if(!flowIds.isEmpty()){
			WORK_FLOW_APPLICATION_SERVICE.deleteBackupFlows(flowIds);
			for(long flowId:flowIds){
				getView().getPageCache().remove("copyTempFlowId"+flowId);
			}
		}
	}
	/**
	 * Restores each backup onto the workflow whose boid equals the backup's sourcevid, copying all
	 * fields except ids, version markers and sourcevid; backups without a match are skipped.
	 * Saving the restored workflows and deleting the backups share one transaction, which is
	 * marked for rollback if either throws.
	 */
	private void rollbackFlows(){
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
		List<Long> flowIds = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getLong("flowid")).collect(Collectors.toList());
		if(!flowIds.isEmpty()){
			//获取临时备份的流程数据
			DynamicObject[] copyTempWorkflow = WORK_FLOW_APPLICATION_SERVICE.getCopyTempWorkflow(flowIds);
			if(copyTempWorkflow.length>0) {
				//获取所有流程数据
				DynamicObject[] allWorkFlows = WORK_FLOW_APPLICATION_SERVICE.getWorkflowsByVids(flowIds);
				DynamicObjectCollection collection = new DynamicObjectCollection();
				for (DynamicObject backupFlow : copyTempWorkflow){
					long backupBoId = backupFlow.getLong("sourcevid");
					for (DynamicObject changeFlow : allWorkFlows) {
						long changeBoId = changeFlow.getLong("boid");
						if(backupBoId == changeBoId){
							Set<String> ignoreFieldsAll = Stream.of("id", "masterid", "sourcevid", "boid", "iscurrentversion", "hisversion").collect(Collectors.toSet());
							HRDynamicObjectUtils.copy(backupFlow, changeFlow, ignoreFieldsAll, true);
							collection.add(changeFlow);
							break;
						}
					}
				}
				TXHandle required = TX.required();
				try {
					WORK_FLOW_APPLICATION_SERVICE.save(collection);
					deleteBackupFlows();
				} catch (Exception exp) {
					LOG.error("beforeClosed rollbackFlows  fail:",exp);
					required.markRollback();
				} finally {
					required.close();
				}
			}
		}
	}
	/**
	 * Opens the publish confirmation for the cached card. tipRef is true only for the history
	 * insert page, a narrower test than isAudit. The form's close callback runs flowPublish.
	 */
	protected void confirmPublish() {
		String cardIndex = this.getView().getPageCache().get("cardIndex");
		if (HRStringUtils.isNotEmpty(cardIndex)) {
	    	DynamicObjectCollection evalEntityList = getModel().getEntryEntity("evalentryentity");
			DynamicObject dynamicObject = evalEntityList.get(Integer.parseInt(cardIndex));

			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("epa_publishconfirm");
			showParameter.setStatus(OperationStatus.EDIT);
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCloseCallBack(new CloseCallBack(this, "epa_publishconfirm"));
			showParameter.setCustomParam("flowname", dynamicObject.getString("flowname"));
			showParameter.setCustomParam("assessruleid", getModel().getDataEntity(false).getPkValue());
			showParameter.setCustomParam("flowid", dynamicObject.getLong("id"));

			// 是否回溯历史数据的发布
			String customParam = (String) getView().getFormShowParameter().getCustomParam("his_action");
			boolean ref = "open_insert_data_page".equals(customParam);
			showParameter.setCustomParam("tipRef", ref);
			showParameter.setHasRight(Boolean.TRUE);
			this.getView().showForm(showParameter);
		}
	}

	/**
	 * 保存tab中选择节点以及节点定制化名称
	 */
	protected void saveTabCustome() {
		// Copies the node tab fields back into the key-activity rows before saving. Rows of nodes
		// without a tab take the node name as their custom name. Every row is expected to have a
		// node.
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("entryentity");
		for(DynamicObject dyc:dynamicObjects){
			Long nodeId = dyc.getDynamicObject("node").getLong("id");
			if(nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())){
				dyc.set("customname",getModel().getValue("targetcustomname"));
				dyc.set("settingmode",getModel().getValue("targetsetmode"));
			}else if(nodeId.equals(NodeTabMapEnum.PERF_CALIBRATION.getNodeId())){
				dyc.set("customname",getModel().getValue("perfcustomname"));
			}else if(nodeId.equals(NodeTabMapEnum.RESULT_CONFIRM.getNodeId())){
				dyc.set("customname",getModel().getValue("resultcustomname"));
			}else if(nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())){
				dyc.set("customname",getModel().getValue("evalcustomname"));
				dyc.set("settingmode",getModel().getValue("evalsetmode"));
			}else if(nodeId.equals(NodeTabMapEnum.PERF_SUM.getNodeId())){
				dyc.set("customname",getModel().getValue("sumcustomname"));
			}else if(nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())){
				dyc.set("customname",getModel().getValue("interviewcustomname"));
				dyc.set("settingmode",getModel().getValue("interviewsetmode"));
			}else{
				dyc.set("customname",dyc.getDynamicObject("node").getString("name"));
			}
		}
	}




    /**
     * 当前界面流程类型
     */
    private String getWorkflowType(String tabName) {
        // Maps a tab to a workflow type, using the current tab when the name is empty. Evaluation
        // gives "2", interview "3", and target formulation and every other tab "1". On the result
        // confirmation tab, for example, the cards are built for type "1".
        Tab tab = this.getControl("activitycontenttabap");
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

    /**
     * Closing is refused, with a list of names, while any workflow editor is open. The platform's
     * own data-change prompt is switched off, and if no card operation touched flowentry, every
     * property of every row in the five entries is marked unchanged. flowChangeConfirm then
     * decides; if the close still proceeds, the parent's node template is hidden and the shared
     * permission cache entry is removed.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        List<String> workFlowNames = isWorkFlowEntriesEdit();
        // 判断如果有流程为编辑状态，具体哪些流程，需要在提示框中显示
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("请先关闭子流程，再进行更改。",
                    "ActivityPerfWorkFlowEdit_34", "opmc-epa-formplugin", new Object[]{ workFlowNames });
            getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> k + System.lineSeparator() + v).get(), MessageTypes.Default);
            e.setCancel(true);
            return;
        }

        e.setCheckDataChange(false);
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String flag = getPageCache().get("change_entity_flag");
        if (HRStringUtils.equals("no", flag)) {
            // 清除明细数据状态，防止误提示数据问题
            for (String aEntryKey : Arrays.asList(
                    "entryentity", "flowentry", "resultconfirmentry",
                    "evalentryentity", "itementryentity")) {
                for (DynamicObject dyc : dataEntity.getDynamicObjectCollection(aEntryKey)) {
                    DataEntityState dycState = dyc.getDataEntityState();
                    for (IDataEntityProperty prop : dyc.getDataEntityType().getProperties()) {
                        dycState.setBizChanged(prop.getOrdinal(), false);
                    }
                }
            }
        }
        flowChangeConfirm(e, dataEntity);
        if (!e.isCancel()) {
            CustomControl customcontrol = (CustomControl) getView().getParentView().getControl(CUSTOMCONTROLAP);
            if(customcontrol!=null){
                Map<String, Object> map = new HashMap<>();
                map.put("show", "false");
                map.put("date", new Date());
                customcontrol.setData(map);
            }

            //保存时放入缓存中的key
            String dynamicPermissionCacheKey = getPageCache().get(DYNAMIC_PERMISSION_CACHE_KEY);
            if(HRStringUtils.isNotEmpty(dynamicPermissionCacheKey)) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
                //清除业务主数据操作权限动态显控维度数据
                commonRegionCache.remove(dynamicPermissionCacheKey);
            }
        }
    }

    /**
     * 流程变化提示
     */
    protected void flowChangeConfirm(BeforeClosedEvent e, DynamicObject dataEntity) {
        // Asks only when no answer is stored. A prompt is shown when flowentry or a custom name
        // differs from the snapshot, a permission change is flagged, or the summary fingerprint
        // changed, and showing it cancels this close. With nothing changed, the backups are
        // restored at once. A page-cache-invalid error is ignored, and other errors are rethrown.
        if (null == getPageCache().get("change_back_confirm_result")) {
            try {
                boolean haveChange = checkSumValueChange();
                Map<Long, String> changeMap = getChangeMap(dataEntity);
                if ((e.isCheckDataChange() && checkDataChanged(e))
                        || !changeMap.isEmpty()
                        || HRStringUtils.equals("true", this.getView().getPageCache().get("permconfigchange"))
                        || haveChange) {
                    Map<Integer, String> btnNameMaps = new HashMap<>();
                    // 增加取消按钮
                    btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑",
                            "ActivityPerfWorkFlowEdit_35", "opmc-epa-formplugin"));
                    // 确认按钮文案
                    btnNameMaps.put(MessageBoxResult.Yes.getValue(),
                            ResManager.loadKDString("直接退出", "ActivityPerfWorkFlowEdit_36", "opmc-epa-formplugin"));
                    // 数据被修改了，是否放弃保存数据
                    String msg = ResManager.loadKDString(
                            "检测到您有更改内容，是否不保存直接退出？如果不保存，将丢失这些更改。",
                            "ActivityPerfWorkFlowEdit_38", "opmc-epa-formplugin");
                    if (StringUtils.isNotBlank(msg)) {
                        // Resource texts may hold a literal backslash-r backslash-n; this replaces
                        // it with a real line break.
                        msg = msg.replaceAll("\\\\r\\\\n", "\r\n");
                    }
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("change_back_confirm", this);
                    this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                            confirmCallBacks, btnNameMaps);
                    e.setCancel(Boolean.TRUE);
                } else {
                    // 回滚流程
                    this.rollbackFlows();
                }
            } catch (KDException error) {
                if ("bos.pageCacheInvalid".equals(error.getErrorCode().getCode())) {
                    // 页面缓存失效时忽略
                } else {
                    throw error;
                }
            }
        }
        // A stored "no" from the dialog keeps the page open and resets the answer, so the next
        // close asks again.
        if ("no".equals(getPageCache().get("change_back_confirm_result"))) {
            // 返回编辑
            getPageCache().put("change_back_confirm_result", null);
            e.setCancel(Boolean.TRUE);
        }
        e.setCheckDataChange(false);
    }

    /**
     * Outside VIEW, a bill in submit or audit state with no fields enabled for that state counts
     * as unchanged. Otherwise the event's skip-no-field setting is passed to the model, and the
     * page counts as changed only when the model is dirty and has a non-blank change description.
     */
    private boolean checkDataChanged(BeforeClosedEvent e) {
        BillShowParameter showParameter = (BillShowParameter) this.getView().getFormShowParameter();
        if (showParameter.getStatus() != OperationStatus.VIEW && showParameter.getBillStatus() != BillOperationStatus.VIEW) {
            if (showParameter.getStatus() == OperationStatus.EDIT || showParameter.getBillStatus() == BillOperationStatus.SUBMIT || showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                Map<String, List<String>> enabledControlsMap = EntityMetadataCache.getEnabledControlsMap(showParameter.getFormId());
                List<String> auditEnabledFields;
                if (showParameter.getBillStatus() == BillOperationStatus.SUBMIT) {
                    auditEnabledFields = (List) enabledControlsMap.get("submit");
                    if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                        return false;
                    }
                } else if (showParameter.getBillStatus() == BillOperationStatus.AUDIT) {
                    auditEnabledFields = (List) enabledControlsMap.get("audit");
                    if (auditEnabledFields == null || auditEnabledFields.isEmpty()) {
                        return false;
                    }
                }
            }
            if (e.isSkipNoField()) {
                this.getModel().putContextVariable("bos_datachanged_skipnofield", true);
            } else {
                this.getModel().removeContextVariable("bos_datachanged_skipnofield");
            }
            return this.getModel().getDataChanged() && StringUtils.isNotBlank(this.getModel().getChangeDesc());
        }
        return false;
    }

    /**
     * 流程变化，获取变化的流程保存到map中
     */
    protected Map<Long, String> getChangeMap(DynamicObject dataEntity) {
        // Walks the saved snapshot and the live rows side by side as a merge, which assumes both
        // are ordered by flowid. Rows with equal ids are compared on version, default, enabled and
        // deleted, and a backed-up flow counts as modified. Example: saved [10, 30] and live [10,
        // 20, 30] with 10 disabled give 10 modified and 20 added.
        Map<Long, String> changeMap = new HashMap<>();
        DynamicObjectCollection nowFlow = dataEntity.getDynamicObjectCollection("flowentry");
        List<Map> originFlow =
                SerializationUtils.fromJsonString(getPageCache().getBigObject("originFlowEntry"), List.class);
        int i = 0;
        int j = 0;
        // 按流程id顺序同时遍历原流程与当前流程
        while (i < originFlow.size() || j < nowFlow.size()) {
            // 新增、删除、修改
            String add = ResManager.loadKDString("新增", "ActivityPerfWorkFlowEdit_39", "opmc-epa-formplugin");
            String delete = ResManager.loadKDString("删除", "ActivityPerfWorkFlowEdit_31", "opmc-epa-formplugin");
            String change = ResManager.loadKDString("修改", "ActivityPerfWorkFlowEdit_40", "opmc-epa-formplugin");
            if (i == originFlow.size()) {
                DynamicObject newEntry = nowFlow.get(j);
                changeMap.put(newEntry.getLong("flowid"), add);
                j++;
            } else if (j == nowFlow.size()) {
                Map<String, Object> saveEntry = originFlow.get(i);
                changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()),
                        delete);
                i++;
            } else {
                Map<String, Object> saveEntry = originFlow.get(i);
                DynamicObject newEntry = nowFlow.get(j);
                if (Objects.equals(saveEntry.get("flowid"), newEntry.getLong("flowid"))) {
                    // 比较修改的值
                    for (String aProperKey : Arrays.asList(
                            "flowvid", "isdefaultflow", "isenable",
                            "isdelete")) {
                        if (!HRObjectUtils.equals(saveEntry.get(aProperKey).toString(), newEntry.getString(aProperKey))) {
                            changeMap.put(newEntry.getLong("flowid"), change);
                        }
                    }
                    if(isCopyFlow(nowFlow.get(j).getLong("flowid"))){
                        changeMap.put(newEntry.getLong("flowid"), change);
                    }
                    i++;
                    j++;
                } else if (Long.parseLong(saveEntry.get("flowid").toString()) > newEntry.getLong("flowid")) {
                    changeMap.put(newEntry.getLong("flowid"), add);
                    j++;
                } else {
                    changeMap.put(Long.parseLong(saveEntry.get("flowid").toString()),
                            delete);
                    i++;
                }
            }
        }
        // Custom-name differences are stored under the record id, each overwriting the previous
        // label. The caller only checks whether the map is empty.
        if(!HRStringUtils.equals(dataEntity.getString("targetcustomname"), getPageCache().get("formulateTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "formulateTargetcustomname");
        }
        //打分自定义
        if(!HRStringUtils.equals(dataEntity.getString("evalcustomname"), getPageCache().get("evaluateTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "evaluateTargetcustomname");
        }
        //汇总流程
        if(!HRStringUtils.equals(dataEntity.getString("sumcustomname"), getPageCache().get("sumTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "sumTargetcustomname");
        }
        if(!HRStringUtils.equals(dataEntity.getString("perfcustomname"), getPageCache().get("perfTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "perfTargetcustomname");
        }
        //面谈自定义
        if(!HRStringUtils.equals(dataEntity.getString("interviewcustomname"), getPageCache().get("interviewTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "interviewTargetcustomname");
        }
        //结果确认
        if(!HRStringUtils.equals(dataEntity.getString("resultcustomname"), getPageCache().get("resultTargetcustomname"))) {
            changeMap.put(dataEntity.getLong("id"), "resultTargetcustomname");
        }
        return changeMap;
    }

    /**
     * True unless a ticked checkbox maps, through the page cache, to evaluation or target
     * formulation. Together with perfsumSelected, this defines summary-only mode.
     */
    private boolean checkOnlyAggregation() {
        boolean ret = true;
        List<Control> checkBoxs = ((Container)this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit)box;

            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)this.getModel().getValue(checkbox.getKey());
            if (isCheck && (NodeTabMapEnum.EVAL_PROCESS.getNodeId().toString().equals(tabId)
                    || NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().toString().equals(tabId))) {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * True when a ticked checkbox maps, through the page cache, to the summary node.
     */
    private boolean perfsumSelected() {
        boolean ret = false;
        List<Control> checkBoxs = ((Container)this.getControl("flexpanelap_config")).getItems();
        for (Control box : checkBoxs) {
            FieldEdit checkbox = (FieldEdit)box;

            String tabId = this.getPageCache().get(checkbox.getKey());
            Boolean isCheck = (Boolean)this.getModel().getValue(checkbox.getKey());
            if (isCheck && NodeTabMapEnum.PERF_SUM.getNodeId().toString().equals(tabId)) {
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Summary-only mode sets aggregation to "A" and, once summary records exist, locks the
     * exchange flags, level set, level and score system. Summary combined with other nodes locks
     * the same fields except the score system. Without summary, no field is locked or unlocked
     * here.
     */
    private void fieldLinkage() {
        boolean onlyAggregation = this.checkOnlyAggregation();
        boolean perfsumSelected = this.perfsumSelected();
        boolean haveSumRecord = this.checkSumRecord();
        this.setMustFieldAndVisible(onlyAggregation && perfsumSelected);
        if (onlyAggregation && perfsumSelected) {
            this.getModel().setValue("aggregation", "A");
            this.getView().setEnable(!haveSumRecord, new String[]{"ismpsopexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"ismplevelexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"mplevelset"});
            this.getView().setEnable(!haveSumRecord, new String[]{"sumperflevel"});
            this.getView().setEnable(!haveSumRecord, new String[]{"scoresystem"});
        } else if (!onlyAggregation && perfsumSelected) {
            this.getView().setEnable(!haveSumRecord, new String[]{"ismpsopexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"ismplevelexchange"});
            this.getView().setEnable(!haveSumRecord, new String[]{"mplevelset"});
            this.getView().setEnable(!haveSumRecord, new String[]{"sumperflevel"});
        }
    }

    private boolean checkSumRecord() {
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity.id");
        return ASSESS_ACTIVITY_APPLICATION_SERVICE.checkSumRecord(activityId);
    }

    /**
     * A record counts as new only when isAudit is false and it has no id yet; only then do field
     * changes reset or clear the summary values.
     */
    protected OperationStatus getPermOpStatus(){
        boolean isaudit =this.isAudit();
        boolean isStash = 0L != ((Long)this.getModel().getValue("id")).longValue();
        return !isaudit && !isStash ? OperationStatus.ADDNEW : OperationStatus.EDIT;
    }

    /**
     * Summary-only: precision and scale type become visible and required, the score system shows
     * only when an exchange flag is true, and mplevelset is hidden and derived from level
     * exchange. New records first reset both flags to false.
     */
    private void setMustFieldAndVisible(boolean isOnlyAggregation) {
        if (isOnlyAggregation){
            this.getView().setVisible(true, new String[]{"mpnumaccuracy"});
            ComboEdit sumkeepdeplace = (ComboEdit) this.getControl("mpnumaccuracy");
            sumkeepdeplace.setMustInput(true);
            this.getView().setVisible(true, new String[]{"mpscaletype"});
            ComboEdit mpscaletype = (ComboEdit) this.getControl("mpscaletype");
            mpscaletype.setMustInput(true);
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismpsopexchange", false);
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", false);
            }
            BasedataEdit scoreSystem = (BasedataEdit)this.getControl("scoresystem");
            if (!(HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismpsopexchange"))) ||
                    HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange"))))) {
                this.getView().setVisible(false, new String[] { "scoresystem" });
            } else {
                this.getView().setVisible(true, new String[] { "scoresystem" });
                scoreSystem.setMustInput(true);
            }
            this.getView().setVisible(false, new String[]{"mplevelset"});
            ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
            mplevelset.setMustInput(false);
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", false);
            }
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.SETTINGSELF.getValue());
            } else {
                this.getModel().setValue("mplevelset", null);
            }

            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setVisible(true, new String[]{"sumperflevel"});
                BasedataEdit sumperlevel = (BasedataEdit)this.getControl("sumperflevel");
                sumperlevel.setMustInput(true);
                DynamicObject scoreSysDym = (DynamicObject)this.getModel().getValue("scoresystem");
                if(HRObjectUtils.isEmpty(scoreSysDym)) {
                }
            } else {
                this.getView().setVisible(false, new String[] { "sumperflevel" });
            }
        } else {
            // Other modes hide precision, scale type and score system, and new records default to
            // level exchange true and KEEPSAME. Example for a new record: mplevelset becomes
            // visible and required, and sumperflevel is shown and then hidden again because
            // mplevelset is KEEPSAME.
            this.getView().setVisible(false, new String[]{"mpnumaccuracy"});
            this.getView().setVisible(false, new String[]{"mpscaletype"});
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismpsopexchange", false);
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("ismplevelexchange", true);
            }
            this.getView().setVisible(false, new String[]{"scoresystem"});
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true, new String[] { "mplevelset" });
                ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(true);
            } else {
                this.getView().setVisible(false, new String[] { "mplevelset" });
                ComboEdit mplevelset = (ComboEdit)this.getControl("mplevelset");
                mplevelset.setMustInput(false);
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            if (OperationStatus.ADDNEW.equals(this.getPermOpStatus())) {
                this.getModel().setValue("mplevelset", GradeRuleSrcEnum.KEEPSAME.getValue());
            }
            if (HRStringUtils.equals("true", String.valueOf(this.getModel().getValue("ismplevelexchange")))) {
                this.getView().setVisible(true, new String[] { "sumperflevel" });
            } else {
                this.getView().setVisible(false, new String[] { "sumperflevel" });
            }
            if (HRStringUtils.equals(GradeRuleSrcEnum.SETTINGSELF.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setEnable(true, new String[] { "sumperflevel" });
            }

            if (HRStringUtils.equals(GradeRuleSrcEnum.KEEPSAME.getValue(), String.valueOf(this.getModel().getValue("mplevelset")))) {
                this.getView().setVisible(false, new String[] { "sumperflevel" });
            }
        }
    }
}
