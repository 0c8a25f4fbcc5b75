/*
 * Drives a card page where the user picks an indicator-formulation flow and walks its nodes;
 * clicking a node card opens the formulator list for that node inside a container. Before binding,
 * it loads the activity's flows and marks the default one. It caches a flow-to-node-ids map as
 * JSON in this view's page cache, fills the flow combo with the default first, and builds one card
 * per node. The parent page cache holds "lastSelectRow" and "currentSelectFlow" so a refresh can
 * restore the selection, and pageRelease removes both. The export controls check a permission,
 * then download an Excel of formulator role data.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.business.servicehelper.HRExportDataHelper;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entity.FormulatorRoleListDataBO;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;

/**
 * @Description 指标制定流程-按指标制定流程设置制定人
 */

public class TargetFormulateSettingPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener {

    private final static Log logger = LogFactory.getLog(TargetFormulateSettingPlugin.class);

    /**
     * Shared singleton services; the plugin holds no per-instance state besides what it keeps in
     * the page caches.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private static final AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE = CustomTerminologyDomainService.getInstance();

    /**
     * Page-cache key of this view holding the JSON flow-id to node-id-list map, written by
     * initFlowNodeMap and read by dealWithSetter whenever cards are rebuilt.
     */
    private static final String FLOW_NODE_MAP = "flowNodeMap";

    /**
     * Keys of the three export controls; click does not look at which one fired, so all three
     * start the same export.
     */
    private static final String EXPORT_FLEX_AP = "exportflexap";

    private static final String EXPORT_VECTOR_AP = "exportvectorap";

    private static final String EXPORT_LABEL_AP = "exportlabelap";


    /**
     * Routes card-row clicks to entryRowClick and the three export controls to click.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        CardEntry nodeEntry = this.getView().getControl("entryentity");
        nodeEntry.addRowClickListener(this);
        addClickListeners(EXPORT_FLEX_AP, EXPORT_VECTOR_AP, EXPORT_LABEL_AP);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // With no parent view, getParentViewPageCache has already shown the close-page confirm,
        // and the export is abandoned.
        if (ObjectUtils.isEmpty(this.getParentViewPageCache())) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        // Checks the current user's permission on the activity form before any data is read;
        // without it only an error notification is shown.
        boolean hasPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "37LTQSOQE94P");
        if (!hasPermission) {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核活动”的“执行过程管理”权限，请联系管理员。", "ActivitySaveAndStartResultPlugin_2", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        exportExcel();
    }

    private void exportExcel() {
        // The file name carries a second-precision timestamp, so repeated exports get distinct
        // names; the text passes through custom terminology so configured wording replaces the
        // standard term.
        String excelName = CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("导出列表_设置制定人_{0}", "TargetFormulateSettingPlugin_0", "opmc-epa-formplugin", new Object[]{HRDateTimeUtils.format(new Date(), "yyyyMMddHHmmss")}));
        // Head keys and data-map keys must match exactly, since each column takes its cell value
        // by key from every row map.
        List<HRExportHeadObject> headDataList = getExportHead();
        List<Map<String, Object>> exportDataList = getExportData();
        String exportUrl = null;
        try {
            // An IOException is logged and shown to the user. exportUrl stays null, so no download
            // action is sent.
            exportUrl = HRExportDataHelper.getExportExcelUrl(excelName, exportDataList, headDataList);
        } catch (IOException e) {
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("导出失败。", "TargetFormulateSettingPlugin_14", "opmc-epa-formplugin", new Object[0]));
        }
        // A download action is sent to the client only when a non-empty URL came back.
        if (!HRStringUtils.isEmpty(exportUrl)) {
            IClientViewProxy clientViewProxy = this.getView().getService(IClientViewProxy.class);
            clientViewProxy.addAction("download", exportUrl);
        }
    }

    /**
     * List order fixes the column order of the sheet; only the formulator column caption goes
     * through custom terminology.
     */
    private List<HRExportHeadObject> getExportHead() {
        List<HRExportHeadObject> headDataList = new ArrayList();
        headDataList.add(new HRExportHeadObject("perffilenumber", ResManager.loadKDString("绩效档案编码", "TargetFormulateSettingPlugin_13", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("name", ResManager.loadKDString("姓名", "TargetFormulateSettingPlugin_3", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("number", ResManager.loadKDString("工号", "TargetFormulateSettingPlugin_4", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("process.name", ResManager.loadKDString("流程名称", "TargetFormulateSettingPlugin_1", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("node.name", ResManager.loadKDString("节点名称", "TargetFormulateSettingPlugin_2", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("handle.name", CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.loadKDString("制定人", "TargetFormulateSettingPlugin_5", "opmc-epa-formplugin", new Object[0]))));
        headDataList.add(new HRExportHeadObject("setup", ResManager.loadKDString("手动设置", "TargetFormulateSettingPlugin_6", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("role.name", ResManager.loadKDString("角色", "TargetFormulateSettingPlugin_7", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("job.name", ResManager.loadKDString("岗位", "TargetFormulateSettingPlugin_8", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("adminorg.name", ResManager.loadKDString("挂靠行政组织", "TargetFormulateSettingPlugin_9", "opmc-epa-formplugin", new Object[0])));
        headDataList.add(new HRExportHeadObject("belongcom.name", ResManager.loadKDString("所属公司", "TargetFormulateSettingPlugin_10", "opmc-epa-formplugin", new Object[0])));
        return headDataList;
    }

    /**
     * Turns each formulator BO of the activity into one row map keyed like getExportHead; with no
     * data it returns an empty list.
     */
    private List<Map<String, Object>> getExportData() {
        List<Map<String, Object>> exportDataList = new ArrayList(10);
        // Activity id comes from the "activity" custom parameter set by whoever opened this form.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        List<FormulatorRoleListDataBO> formulatorRoleListData = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getFormulatorRoleListData(activityId);
        if (ObjectUtils.isEmpty(formulatorRoleListData)) {
            return exportDataList;
        } else {
            for (FormulatorRoleListDataBO dataBO : formulatorRoleListData) {
                Map<String, Object> exportData = new HashMap(16);
                exportData.put("perffilenumber", dataBO.getPerfFileNumber());
                exportData.put("name", dataBO.getName());
                exportData.put("number", dataBO.getNumber());
                exportData.put("process.name", dataBO.getProcessName());
                exportData.put("node.name", dataBO.getNodeName());
                exportData.put("handle.name", dataBO.getHandle());
                exportData.put("setup", dataBO.getIsSetHandler());
                exportData.put("role.name", dataBO.getRole());
                exportData.put("job.name", dataBO.getJob());
                exportData.put("adminorg.name", dataBO.getAdminorg());
                exportData.put("belongcom.name", dataBO.getBelongCom());
                exportDataList.add(exportData);
            }

            return exportDataList;
        }
    }

    /**
     * Clears the dirty flag so the page is not treated as modified when it closes; the page only
     * displays and navigates data.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        this.getModel().setDataChanged(false);
    }

    /**
     * Steps run in this order because addNodeCard at the end reads both the cached flow-node map
     * and the combo value that buildComboItem sets.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        Long activityId = (Long) (this.getView().getFormShowParameter().getCustomParam("activity"));
        // Keys are flow ids and values the counts shown in the combo captions; the key set selects
        // which flows are loaded.
        Map<Object, Long> flowMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryTobeFormulateFlowsMap(activityId);
        //根据流程id查询流程信息
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        //获取默认流程并动态遍历，指定默认流程
        DynamicObject perfWorkFlow = ACTIVITY_APPLICATION_SERVICE.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        //将默认配置转换为map
        Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"), itemB -> itemB.getBoolean("isdefaultflow")));
        logger.info("绩效流程分录(perfWorkFlow.flowentry)默认信息为：{}", temMap.toString());
        // Only flows found in the workflow entry get their isdefault overwritten; others keep the
        // value they were loaded with.
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                //设置是否默认值
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });
        // This map exists only for the log line below.
        String isdefault = Arrays.stream(flows).collect(Collectors.toMap(itemL -> itemL.get("id"), itemB -> itemB.get("isdefault"))).toString();
        logger.info("指标制定流程（WorkFlow.isdefault）默认信息为：{}", isdefault);
        initFlowNodeMap(flows);
        buildComboItem(flowMap, flows);
        addNodeCard();

    }

    /**
     * Card selection waits until after binding, when the card rows exist.
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        chooseFirstCard();
    }

    /**
     * 默认选中第一个card，供绑定行点击事件
     */
    private void chooseFirstCard() {
        // Reads "lastSelectRow" from this view's own page cache; with no value the first card, row
        // 0, is selected.
        CardEntry nodeCard = this.getControl("entryentity");
        String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
        if (HRStringUtils.isNotEmpty(lastSelectRowStr)) {
            int lastSelectRow = Integer.parseInt(lastSelectRowStr);
            nodeCard.selectCard(lastSelectRow);
        } else {
            nodeCard.selectCard(0);
        }
        // Removing the key makes a restored row apply once; the next call falls back to row 0.
        this.getView().getPageCache().remove("lastSelectRow");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // A flow change is recorded in the parent cache for refresh. The previous row is dropped
        // because it belonged to the old flow, and cards are rebuilt and the first one selected.
        // With no parent view nothing is rebuilt.
        if (HRStringUtils.equals(name, "flowcombo")) {
            // Combo values are the string primary keys written by buildComboItem.
            String flowId = (String) this.getModel().getValue("flowcombo");

            IPageCache parentViewPageCache = this.getParentViewPageCache();

            if (null == parentViewPageCache) {
                return;
            }
            parentViewPageCache.put("currentSelectFlow", flowId);
            parentViewPageCache.remove("lastSelectRow");
            addNodeCard();
            chooseFirstCard();
        }

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        // Reacts only to the node card entry; other card entries are ignored.
        if (source instanceof CardEntry && HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            int row = evt.getRow();
            DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (parentViewPageCache == null || ObjectUtils.isEmpty(nodeEntry)) {
                return;
            }
            //页面改变 点击行 业务
            String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
            // A second click on the row already recorded in the parent cache is ignored, so the
            // right-hand list is not reopened.
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if (lastSelectRow == row) {
                    return;
                }
            }
            // Keeps exactly one row flagged: the clicked row gets true and every other row false.
            for (int i = 0; i < nodeEntry.size(); i++) {
                this.getView().getModel().setValue("isselected", row == i, i);
            }
            // Stored in the parent cache so the refresh operation and the repeat-click check can
            // find it.
            parentViewPageCache.put("lastSelectRow", String.valueOf(row));
            this.getView().getModel().setValue("isselected", Boolean.TRUE, row);
            //右侧列表
            Integer entrySeq = ObjectUtils.isEmpty(nodeEntry) ? 0 : nodeEntry.get(row).getDynamicObject("flownode").getInt("entryseq");
            Object pkValue = nodeEntry.get(row).getDynamicObject("flownode").getPkValue();
            showRightList(pkValue, entrySeq);
        }
    }



    /**
     * Opens the "epa_formulateroleqrylst" list inside the "formulatorap" container with the
     * activity, selected flow id, node key and node seq as custom parameters.
     */
    private void showRightList(Object pkValue, Integer seq) {
        Long activityId = (Long) (this.getView().getFormShowParameter().getCustomParam("activity"));
        Object flowId = this.getModel().getValue("flowcombo");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("epa_formulateroleqrylst");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("formulatorap");
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("flowDefId", flowId);
        parameter.setCustomParam("flownode", pkValue);
        parameter.setCustomParam("seq", seq);
        this.getView().showForm(parameter);
    }


    /**
     * 初始化流程节点map，key:流程主键id,value:节点id集合
     *
     * @param flows 流程信息
     */
    private void initFlowNodeMap(DynamicObject[] flows) {
        // For each flow it reads the process id from the first row of the flow's "entryentity",
        // loads that process and collects its node ids in entry order. An empty entry makes get(0)
        // throw, and duplicate flow ids make toMap throw.
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows)
                .collect(Collectors.toMap(flow ->
                                flow.getLong("id")
                        , flow -> {
                            Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                            DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
                            return flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
                        }));
        // Stored as JSON text because the page cache keeps strings; dealWithSetter parses it back
        // on each card rebuild.
        String mapStr = JSONObject.toJSONString(flowNodeMap);
        this.getView().getPageCache().put(FLOW_NODE_MAP, mapStr);
    }

    /**
     * 构建流程下拉框，默认流程排在首位
     *
     * @param flowMap 流程id-数量
     * @param flows   流程集合
     */

    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        //找出默认流程DynamicObject
        DynamicObject defaultFlow = Arrays.stream(flows).filter(dy -> dy.getBoolean("isdefault")).findFirst().orElse(null);
        List<ComboItem> combos = new ArrayList(10);
        // The default is the first flow with isdefault true; the rest keep array order and are
        // skipped by reference, so only that object is left out. Captions read name plus count,
        // e.g. flow "A" with count 12 gives "A（12）", and a flow with no count in flowMap shows
        // "null".
        if (defaultFlow != null) {
            String name = defaultFlow.getString("name");
            Long count = flowMap.get(defaultFlow.getPkValue());
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(defaultFlow.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(defaultFlow.getPkValue()));
            combos.add(item);
        }
        //拼接余下的非默认
        Arrays.stream(flows).filter(dy -> dy != defaultFlow).forEach(dy -> {
            String name = dy.getString("name");
            Long count = flowMap.get(dy.getPkValue());
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(dy.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(dy.getPkValue()));
            combos.add(item);
        });
        ComboEdit comboEdit = this.getControl("flowcombo");
        comboEdit.setComboItems(combos);
        logger.info("指标制定流程下拉框-流程id顺序为：{}", combos.stream().map(ComboItem::getId).collect(Collectors.toList()).toString());
        //判空回到列表页再回来
        if (!ObjectUtils.isEmpty(combos)) {
            // Selecting the first item picks the default flow when there is one.
            this.getModel().setValue("flowcombo", combos.get(0).getId());
        } else {
            // No flows means the page data is stale; the confirm uses callback "closeView",
            // handled in confirmCallBack.
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "EvalPersonList_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }
        // With no items the combo gets 0L, and dealWithSetter then finds no node list and builds
        // no cards.
        this.getModel().setValue("flowcombo", HRCollUtil.isNotEmpty(combos) ? combos.get(0).getId() : 0L);
    }

    @Override
    public void pageRelease(EventObject e) {
        //父页面解缓存
        IFormView parentView = this.getView().getParentView();
        // Clearing the parent's keys makes the next opening start from the default flow and the
        // first card.
        if (null != parentView) {
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");

        }

    }


    /**
     * 制定人卡片 card add 和业务无关
     */
    private void addNodeCard() {
        // Rebuilds the node cards for the currently selected flow. Rows are written between
        // beginInit and endInit so the model loads them as initial data. Old rows are deleted,
        // then all new rows are created in one batch, and updateView pushes the entry to the
        // client.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        dealWithSetter(setter);

        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);

        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 流程节点，位置属性，是否被选中属性
     * 业务与卡片添加业务强相关
     * 根据流程id 获取其下所有节点
     *
     * @param setter data
     */
    private void dealWithSetter(TableValueSetter setter) {
        // Field order must match the argument order of setter.addRow below.
        int seq = 1;
        setter.addField("flownode");  //流程引擎节点
        setter.addField("nodeseq");   //流程节点位置
        setter.addField("nodeposition");         //节点所在位置（上、中、下）
        setter.addField("isselected");  //隐藏，行被选中状态
        // The cached JSON is looked up with the combo value as a string key.
        String flowId = String.valueOf(this.getModel().getValue("flowcombo"));
        String mapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        JSONObject jsonObject = JSONObject.parseObject(mapStr);
        Object nodes = jsonObject.get(flowId);
        List<Long> nodeIds = JSONObject.parseArray(JSONObject.toJSONString(nodes), Long.class);
        if (ObjectUtils.isEmpty(nodeIds)) {
            return;
        }
        // Example for nodes [7, 8, 9]: rows (7, 1, top, true), (8, 2, null, false), (9, 3, bottom,
        // false). A single node gets only "top", since the first branch wins. If the last id also
        // occurs earlier, indexOf finds the earlier position and no row becomes "bottom".
        for (Long nodeId : nodeIds) {
            String position = null;
            if (seq == 1) {
                position = "top";
            } else if (nodeIds.indexOf(nodeId) == nodeIds.size() - 1) {
                position = "bottom";
            }
            setter.addRow(nodeId, seq, position, seq == 1);
            seq = seq + 1;
        }
    }

    /**
     * On "refresh" it restores the flow and row saved in the parent cache. Both are read before
     * setting the combo, because a flow change through propertyChanged removes "lastSelectRow".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        //刷新
        if (HRStringUtils.equals(args.getOperateKey(), "refresh")) {
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (parentViewPageCache == null) {
                return;
            }
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            String selectRow = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(selectFlow)) {
                this.getModel().setValue("flowcombo", selectFlow);
            }
            if (ObjectUtils.isEmpty(selectRow)) {
                return;
            }
            CardEntry card = this.getControl("entryentity");
            // The restored row is selected once and then dropped from the parent cache.
            card.selectCard(Integer.parseInt(selectRow));
            parentViewPageCache.remove("lastSelectRow");

        }
    }

    /**
     * 获取父页面缓存
     */
    private IPageCache getParentViewPageCache() {
        // With no parent view it shows the close-page confirm and returns null; every caller
        // returns early on null.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "EvalPersonList_0", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        } else {
            return parentView.getPageCache();
        }
    }

    /**
     * For the "closeView" callback only a Yes result closes this view; any other result leaves it
     * open.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }
}
