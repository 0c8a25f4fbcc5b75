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

/**
 * Form plugin for editing the performance workflow of an activity.
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
        implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants,
        AssessProcessConstants, PerfWorkFlowConstants {
    private static final Log LOG = LogFactory.getLog(ActivityPerfWorkFlowEdit.class);
    protected static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final WorkFlowEntityService WORK_FLOW_ENTITY_SERVICE = WorkFlowEntityService.getInstance();
    private static final FlowDefProcEntityService FLOW_DEF_PROC_ENTITY_SERVICE = FlowDefProcEntityService.getInstance();
    private static final FlowDefProcDomainService FLOW_DEF_PROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    private static final IEPAActevalobjService EPA_ACTEVAOBJ_SERVICE = IEPAActevalobjService.getInstance();
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    protected static final String EPA_WORKFLOWTYPE = "epaworkflowtype";
    public static final String EPA_EVAWORKFLOW = "10";
    public static final String ITEM_ENTRY_ENTITY = "itementryentity";
    private static final String CARD_ENTRY_INFO_LAP = "cardentryinfolap";
    private static final String CHILDREN = "children";
    private static final String CURRENTAP = "currentap";
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY_SERVICE = ExecuteSchemeEntityService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();
    private static final AssessActivityDomainService ASSESS_ACTIVITY_DOMAIN_SERVICE = AssessActivityDomainService.getInstance();

    public static final String EPA_INTERVIEWWORKFLOW = "20";
    public static final String DYNAMIC_PERMISSION_CACHE_KEY = "dynamic_permission_cache_key";

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        IFormView parentView = this.getView().getParentView();

        // Opened inside a scheme or activity page, the parent supplies the toolbar, so this form's
        // own toolbar is hidden.
        if (null != parentView && ("epa_scheme".equals(parentView.getEntityId())
                || "epa_activity".equals(parentView.getEntityId()))) {
            this.getView().setVisible(false, new String[] { "tbmain" });
        }

        getPageCache().put("change_entity_flag", "no");

        // 缓存 自定义名称
        cacheCustomName();

        String workflowType = (String) this.getModel().getValue("epaworkflowtype");
        // An empty workflow type is treated the same as the evaluation flow, so the interview node
        // stays hidden.
        if (EPA_EVAWORKFLOW.equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            // 评估流程
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey() });
        } else if (EPA_INTERVIEWWORKFLOW.equals(workflowType)) {
            // 绩效面谈流程
            this.getView().setVisible(Boolean.TRUE, new String[] { "perfinterview" });
            this.getView().setVisible(Boolean.FALSE,
                    new String[] { "flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration",
                            "resultconfirm" });
        }

        Object option = this.getView().getFormShowParameter().getCustomParams().get("option");
        // Opened from the history data entry, the workflow type is fixed and cannot be changed.
        if (null != option && "insertdata_his".equals(option.toString())) {//历史数据入口进入绩效流程时  不允许再编辑工作流类型
            this.getView().setEnable(Boolean.FALSE, EPA_WORKFLOWTYPE);
        }

    }

    /**
     * 缓存各节点对应的自定义名称
     */
    private void cacheCustomName() {
        // String.valueOf turns an empty field into the text "null", so later comparisons see
        // "null", not an empty value.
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
        final DynamicObject[] newFlowDefs = new DynamicObject[flowDefProc.length];
        int i = 0;
        for (final DynamicObject oldFlowDef : flowDefProc) {
            final DynamicObjectCollection nodeentry = oldFlowDef.getDynamicObjectCollection("nodeentry");
            for (final DynamicObject defNode : nodeentry) {
                // This writes into the source nodes before copying, so each copied node carries
                // sourcenodeid pointing at the node it came from. The caller's objects are changed
                // as well.
                defNode.set("sourcenodeid", defNode.getLong("id"));
            }
            final DynamicObject newFlowDef = ActivityPerfWorkFlowEdit.FLOW_DEF_PROC_ENTITY_SERVICE.generateEmptyDynamicObject();
            // The primary key is left out of the copy and set from defIds afterwards. defIds must
            // be at least as long as flowDefProc and is read in the same order.
            final Set<String> ignoreKeys = new HashSet<>(Collections.singletonList("id"));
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
        // The entries of all workflows are counted up front so one id request covers every copied
        // entry, instead of one request per workflow.
        int flowEntrySize = Arrays.stream(workflows)
                .mapToInt(p -> p.getDynamicObjectCollection("entryentity").size())
                .sum();
        final long[] flowEntryIds = DBServiceHelper.genLongIds("t_pbs_workflowentry", flowEntrySize);
        final DynamicObject[] newWorkflows = new DynamicObject[workflows.length];
        int i = 0;
        for (final DynamicObject oldWorkFlow : workflows) {
            final DynamicObject newWorkflow = ActivityPerfWorkFlowEdit.WORK_FLOW_ENTITY_SERVICE.generateEmptyDynamicObject();
            // Identity and versioning fields are not copied; id and boid are both set to the new
            // id, and the source id is kept in sourceflowid.
            final Set<String> ignoreKeys = new HashSet<>(
                    Arrays.asList("id", "boid", "masterid", "entryboid", "sourcevid", "name"));
            HRDynamicObjectUtils.copy(oldWorkFlow, newWorkflow, ignoreKeys);
            newWorkflows[i] = newWorkflow;
            final long id = flowIds[i];
            newWorkflow.set("id", id);
            newWorkflow.set("boid", id);
            newWorkflow.set("publishstatus", "10");
            newWorkflow.set("enable", 1);
            newWorkflow.set("sourceflowid", oldWorkFlow.getLong("id"));
            // Entry ids are taken from the end of the shared id array backwards, so every entry
            // across all copied workflows gets a distinct id. This relies on each copy having as
            // many entries as its source, as counted above. Example: workflows with 2 and 3
            // entries get ids [4],[3] and then [2],[1],[0].
            for (final DynamicObject aFlowEntry : newWorkflow.getDynamicObjectCollection("entryentity")) {
                --flowEntrySize;
                aFlowEntry.set("id", flowEntryIds[flowEntrySize]);
                aFlowEntry.set("entryboid", flowEntryIds[flowEntrySize]);
                // oldNewDefIdMap must hold every flow definition id the entries refer to; an id
                // missing from the map leaves flowdefproc set to null.
                aFlowEntry.set("flowdefproc", oldNewDefIdMap.get(aFlowEntry.getLong("flowdefproc")));
            }
            ++i;
        }
        return newWorkflows;
    }

    protected void updateWorkFlowEntryCache(final DynamicObjectCollection flowEntrys, final Map<Long, Long> oldNewFlowIdMap) {
        int i = 0;
        // One new id per row. The same value becomes both the row id and entryboidflow, and flowid
        // and flowvid both point at the new workflow. A flowid missing from oldNewFlowIdMap
        // becomes null.
        final long[] newPerfFlowEntryIds = DBServiceHelper.genLongIds("t_epa_perfworklowentry", flowEntrys.size());
        for (final DynamicObject entry : flowEntrys) {
            final Long newFlowId = oldNewFlowIdMap.get(entry.getLong("flowid"));
            entry.set("flowid", newFlowId);
            entry.set("flowvid", newFlowId);
            final long newPerfFlowEntryId = newPerfFlowEntryIds[i++];
            entry.set("entryboidflow", newPerfFlowEntryId);
            entry.set("id", newPerfFlowEntryId);
        }
        // The rows were changed in place; this pushes them back into the model's entry cache.
        this.getModel().updateEntryCache(flowEntrys);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] { "vecsetting", "flowedit", "flowview", "nodesettinglab", "save" });
        EntryGrid entryGrid = this.getControl("evalentryentity");
        entryGrid.addRowClickListener(this);

        entryGrid = this.getControl("resultconfirmentry");
        entryGrid.addRowClickListener(this);

        BasedataEdit basedataEdit = this.getControl("sumperflevel");
        basedataEdit.addBeforeF7SelectListener(this);

        basedataEdit = this.getControl("scoresystem");
        basedataEdit.addBeforeF7SelectListener(this);

        final Tab customTab = this.getView().getControl("activitycontenttabap");
        customTab.addTabSelectListener(this);
        final Container cardEntrySelect = (Container) this.getView().getControl("cardentryinfolap");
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

    private void setF7Filter(BeforeF7SelectEvent beforeF7SelectEvent,String entityId) {
        ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
        List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
        // The control strategy filter is dropped and replaced by a filter on the organizations the
        // current user has permission for in the activity app.
        qFilters.removeIf(filter -> "ctrlstrategy".equals(filter.getProperty()));
        String appId = DataValidateServiceHelper.getBizAppId("epa_activity");
        HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(
                RequestContext.get().getCurrUserId(), appId, "epa_activity", "47150e89000000ac");
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter(entityId, result.getHasPermOrgs(), true);
        beforeF7SelectEvent.getCustomQFilters().add(filter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 取得评估流程的定义节点
        DynamicObjectCollection dynamicObjectCollection = this.getModel().getEntryEntity("entryentity");

        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String action = (String) customParams.get("his_action");

        // A new record with no node rows gets the default rows first.
        if (HRObjectUtils.isEmpty(dynamicObjectCollection) || dynamicObjectCollection.size() == 0) {
            this.initNewEntry();
        }
        // Tab names are filled from the rows only when opened to insert or copy history data.
        if (HRStringUtils.equals(action, "open_insert_data_page") || HRStringUtils.equals(action, "open_copy_his_data_page")) {
            initTabCustome(dynamicObjectCollection);
        }
        // 切换卡配置
        this.initCartConfig(dynamicObjectCollection);
    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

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
        // Nothing is cached when the form was opened without a dynamic permission id.
        Long dynamicPermissionId = (Long) this.getView().getFormShowParameter().getCustomParam("dynamicpermission.id");
        if (dynamicPermissionId != null) {
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();

            DynamicPermissionConfigVO dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(dynamicPermissionId, null);

            // 缓存动态权限配置
            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
            // The key includes the page id and the permission id, so each page gets its own cached
            // entry. The key is kept in the page cache so later handlers can find it. The entry
            // expires after one day.
            String dynamicPermissionCacheKey = this.getView().getPageId() + "dynamicPermissionConfigVO" + dynamicPermissionId;
            getPageCache().put(DYNAMIC_PERMISSION_CACHE_KEY, dynamicPermissionCacheKey);
            // 过滤掉考核表单、绩效工作流和考核实施方案
            dynamicPermissionConfigVO.setAssessForm(null);
            dynamicPermissionConfigVO.setPerfWorkflow(null);
            dynamicPermissionConfigVO.setExcuteScheme(null);
            commonRegionCache.put(dynamicPermissionCacheKey, JSON.toJSONString(dynamicPermissionConfigVO), 1, TimeUnit.DAYS);
        }
    }


    protected void initTabCustome(DynamicObjectCollection dynamicObjects) {
        for (DynamicObject dyc : dynamicObjects) {
            // Each row sets the fields of at most one node tab, and rows for other nodes are
            // ignored. If two rows share a node, the later row wins.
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
        super.afterBindData(e);
        OperationStatus areaStatus = this.getAreaStatus();

        // 使用 tab 控制
        this.getView().setVisible(Boolean.FALSE, new String[] { "children" });
        final String pageId = this.getView().getPageId();

        // The tab item is added only in edit or view status. Other statuses, or a page already
        // showing the assessment form, get none.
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
            // The effective date is reset to today, with no time part, unless a history version is
            // being shown. It runs before the data-changed flag is cleared below, so it does not
            // count as a user edit.
            getModel().setValue("bsed", HRDateTimeUtils.truncateDate(new Date()));
        }
        if (OperationStatus.EDIT == areaStatus) {
            // The add-flow buttons are shown only in edit status.
            this.getView().setVisible(Boolean.TRUE, new String[] { "addflow", "addtargetflow", "addinterviewflow" });
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "addflow", "addtargetflow", "addinterviewflow" });
        }
        // Snapshot of the flow rows as bound, kept in the page cache for later comparison.
        // putBigObject is used because the serialized collection can be large.
        this.getPageCache().putBigObject("originFlowEntry",
                SerializationUtils.toJsonString(this.getModel().getEntryEntity("flowentry")));

        this.renderNodeTpl();
        // 数据重新赋值后重置数据变更标记
        this.getModel().setDataChanged(false);
        initTips();
        setPageCache();
    }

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

    protected void initTips() {
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_perfworkflow");
        tipsMap.forEach((key, value) -> {
            // Controls with no tip text are left untouched. Only the first text of the set is
            // shown.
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
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_activity_nodetpl");
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        showParameter.setStatus(this.getAreaStatus());
        Map<String, String> customParams = new HashMap<>();
        // Suffixing the container key with the page id keeps the embedded template's element id
        // unique per page.
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        Map<Long, Boolean> checkBoxMap = new HashMap<>(16);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // Tells the node template which nodes are ticked, keyed by node id. A duplicate node row
        // overwrites the earlier one.
        for (DynamicObject entry : entryEntity) {
            checkBoxMap.put(entry.getDynamicObject("node").getLong("id"),
                    entry.getBoolean("isshow"));
        }

        showParameter.setCustomParam(EPA_WORKFLOWTYPE, this.getModel().getValue(EPA_WORKFLOWTYPE));
        showParameter.setCustomParam("checkBoxInitMap", checkBoxMap);
        showParameter.setCustomParam("activity.id", this.getView().getFormShowParameter().getCustomParam("activity.id"));
        this.getView().showForm(showParameter);
    }
}
