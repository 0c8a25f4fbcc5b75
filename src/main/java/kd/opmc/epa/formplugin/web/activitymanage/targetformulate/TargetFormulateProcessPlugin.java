/*
 * Drives a form that shows the target-formulation flows of one assessment activity as a combo of
 * flows and, for the chosen flow, a card list of its nodes with how many evaluation objects each
 * node has. Before binding, it loads the flows, marks the default one, caches each flow's node ids
 * as JSON in this page's cache, fills the combo and builds the node cards. Clicking a node card
 * triggers a refresh first, and the refresh selects that card again so the second click embeds two
 * lists (formulators and evaluation objects) for the node. The chosen flow and row are kept in the
 * parent view's page cache so they survive the refresh, and are cleared when the page is released.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

/**
 * Listens for row clicks on the node card entry and for clicks on the two tab labels, and switches
 * between the two embedded lists.
 */
public class TargetFormulateProcessPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener {

    /**
     * Application services, fetched once as shared instances and used for all flow, node and
     * evaluation-object queries.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    /**
     * Page cache key holding the JSON map of flow id to ordered node ids written by
     * initFlowNodeMap and read by dealWithSetter.
     */
    private static final String FLOW_NODE_MAP = "flowNodeMap";
    private static final String FORMULATOR_LAB = "formulatorlab";
    private static final String FORMULATOR_TAB = "formulatortab";
    private static final String EVAL_OBJ_LAB = "evalobjlab";
    private static final String EVAL_OBJ_TAB = "evalobjtab";
    /**
     * Page cache keys under which showPersonList stores the page ids of the two embedded lists.
     */
    private static final String FORMULATOR_PAGE_ID = "FORMULATOR_PAGE_ID";
    private static final String EVAL_OBJ_ID = "EVAL_OBJ_ID";

    /**
     * Page cache flag: absent or not "true" means the next row click must refresh first; "true"
     * means the refresh has run and the lists may be shown.
     */
    public static final String ENTRY_ROW_REFRESH = "entryRowRefresh";

    /**
     * 注册事件
     *
     * @param evt
     */
    @Override
    public void registerListener(EventObject evt) {
        // Hooks row clicks on the node cards to entryRowClick, and label clicks to click.
        super.registerListener(evt);
        // 给表格邦定点击事件
        final CardEntry nodeEntry = this.getView().getControl("entryentity");

        // 表格行监听事件
        nodeEntry.addRowClickListener(this);
        addClickListeners(new String[]{FORMULATOR_LAB, EVAL_OBJ_LAB});
    }

    /**
     * 关闭前
     *
     * @param evt
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        // Marks the model as unchanged so that closing sees no pending edits from the rebuilt rows
        // or combo.
        this.getModel().setDataChanged(false);
    }

    /**
     * 加载data之前
     *
     * @param evt
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // The activity id comes from the opener's custom parameter and keys every query below.
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 获取对应的流程监控及流程
        Map<Object, Long> flowMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFormulateMonitorFlowsMap(activityId);
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        DynamicObject perfWorkFlow = ACTIVITY_APPLICATION_SERVICE.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Maps flow version id to its default flag; toMap throws IllegalStateException if two rows
        // share a flowvid.
        Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"), itemB -> itemB.getBoolean("isdefaultflow")));
        // Copies the default flag onto each queried flow whose id appears in the work flow
        // entries; buildComboItem later puts the first flagged flow first.
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });
        // 获取节点信息
        this.initFlowNodeMap(flows);
        this.buildComboItem(flowMap, flows);
        this.addNodeCard();
    }

    /**
     * 加载data之后，控件设置之前
     *
     * @param evt
     */
    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 默认选中最后一个有目标制定对象的节点
        this.selectLastNode();
    }

    /**
     * 默认选中最后一个有目标制定对象的节点
     */
    private void selectLastNode() {
        // Scans every row and keeps the index of the last one with a positive object count,
        // starting from row 0.
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
        if (nodeEntry.size() > 0) {
            int lastNodeRow = 0;
            for (int i = 0; i < nodeEntry.size(); i++) {
                int objNum = nodeEntry.get(i).getInt("objnum");
                lastNodeRow = objNum > 0 ? i : lastNodeRow;
            }
            CardEntry card = (CardEntry) this.getControl("entryentity");
            card.selectCard(lastNodeRow);
        }
    }

    /**
     * 获取父页面的pageCache
     *
     * @return
     */
    private IPageCache getParentViewPageCache() {
        // With no parent view there is no shared cache; the user is asked to close, and
        // confirmCallBack closes the view only on a Yes result. Callers stop when null is
        // returned.
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                            "TargetFormulateProcessPlugin_0", "opmc-epa-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Default
                    , new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }

    /**
     * 属性变化
     *
     * @param args
     */
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // 流程改变
        if (HRStringUtils.equals(name, "flowcombo")) {
            String flowId = (String) this.getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (null == parentViewPageCache) {
                return;
            }
            parentViewPageCache.put("currentSelectFlow", flowId);
            parentViewPageCache.remove("lastSelectRow");
            this.addNodeCard();
            this.selectLastNode();
        }
    }

    /**
     * 确认对话框回调事件
     *
     * @param event
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Handles only the "closeView" confirmation raised when the parent view is gone or no
        // flows exist.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }

    /**
     * 行点击事件
     *
     * @param evt
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        // Ignores clicks from any control other than the node card entry.
        if (!(source instanceof CardEntry) || !HRStringUtils.equals("entryentity", (((CardEntry) source).getKey()))) {
            return;
        }
        int row = evt.getRow();
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
        IPageCache parentViewPageCache = this.getParentViewPageCache();
        if (parentViewPageCache == null || ObjectUtils.isEmpty(nodeEntry)) {
            return;
        }
        // 判断是否重复选中同一行
        String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
        if (!(ObjectUtils.isEmpty(lastSelectRowStr))) {
            int lastSelectRow = Integer.parseInt(lastSelectRowStr);
            if (lastSelectRow == row) {
                return;
            }
        }
        // Sets the selected flag true on the clicked row and false on every other row.
        for (int i = 0; i < nodeEntry.size(); i++) {
            this.getView().getModel().setValue("isselected", row == i, i);
        }
        parentViewPageCache.put("lastSelectRow", String.valueOf(row));
        this.getView().getModel().setValue("isselected", Boolean.TRUE, row);

        // First pass: no flag, so the form refreshes and sets the flag. afterDoOperation then
        // selects the stored row again, this handler runs a second time with the flag set, shows
        // the lists for the node and clears the flag.
        String entryRowRefresh = this.getView().getPageCache().get(ENTRY_ROW_REFRESH);
        if (HRStringUtils.isEmpty(entryRowRefresh) || (!"true".equals(entryRowRefresh))) {
            this.getView().invokeOperation("refresh");
            this.getView().getPageCache().put(ENTRY_ROW_REFRESH, "true");
            return;
        }
        // The node's entry sequence and primary key are passed to both embedded lists.
        Integer entrySeq = nodeEntry.get(row).getDynamicObject("flownode").getInt("entryseq");
        Object pkValue = nodeEntry.get(row).getDynamicObject("flownode").getPkValue();
        this.showRightList(pkValue, entrySeq);
        this.getView().getPageCache().remove(ENTRY_ROW_REFRESH);
    }

    /**
     * 点击事件
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Both label branches need the parent cache; without it only the close prompt appears.
        IPageCache parentViewPageCache = this.getParentViewPageCache();
        if (null == parentViewPageCache) {
            return;
        }
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        // The clicked label gets the selected style, the other label the plain style, and the
        // matching tab is activated.
        if (HRStringUtils.equals(key, FORMULATOR_LAB)) {
            this.getView().updateControlMetadata(FORMULATOR_LAB, this.getStyleMap(FORMULATOR_LAB, true));
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, this.getStyleMap(EVAL_OBJ_LAB, false));
            Tab tab = this.getControl("tabap");
            tab.activeTab(FORMULATOR_TAB);
        } else if (HRStringUtils.equals(key, EVAL_OBJ_LAB)) {
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, this.getStyleMap(EVAL_OBJ_LAB, true));
            this.getView().updateControlMetadata(FORMULATOR_LAB, this.getStyleMap(FORMULATOR_LAB, false));
            Tab tab = this.getControl("tabap");
            tab.activeTab(EVAL_OBJ_TAB);
        }
    }

    /**
     * 设置标签样式
     *
     * @param lab
     * @param isSelect
     * @return
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        // 标签样式
        Map<String, Object> personStyleMap = new HashMap<>();
        // Selected labels use the theme colour for text and all four borders; unselected ones have
        // no text colour and a 1px grey border on each side.
        personStyleMap.put("fc", isSelect ? "themeColor" : "");

        Map<String, Object> personStyle = new HashMap<>();
        // 边框
        Map<String, Object> personBorder = new HashMap<>();
        personBorder.put("r", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("l", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personStyle.put("b", personBorder);
        personStyleMap.put("s", personStyle);
        return personStyleMap;
    }

    /**
     * 显示右边列表（执行/被执行人员）
     *
     * @param nodeId
     * @param nodeIndex
     */
    private void showRightList(Object nodeId, Integer nodeIndex) {
        // Opens the formulator list and the evaluation-object list for the same node, each in its
        // own container.
        this.showPersonList(nodeIndex, "epa_formulatedetailview", "formulatorap", nodeId);
        this.showPersonList(nodeIndex, "epa_formulatepersonview", "evalobjap", nodeId);
    }

    /**
     * 列表容器显示
     *
     * @param nodeIndex
     * @param formId
     * @param container
     */
    private void showPersonList(Integer nodeIndex, String formId, String container, Object nodeId) {
        // The combo value is the flow id as a string; parsing throws NumberFormatException if it
        // is empty or not numeric.
        Long evalFlowId = Long.parseLong((String) this.getModel().getValue("flowcombo"));
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");

        ListShowParameter parameter = new ListShowParameter();
        // Opens a standard list form bound to the given bill form inside the target container,
        // passing node sequence, activity, flow, node and the opener's object scope.
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(container);
        parameter.setCustomParam("nodeseq", nodeIndex);
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("formulateflow", evalFlowId);
        parameter.setCustomParam("flownode", nodeId);
        parameter.setCustomParam("objectscope", this.getView().getFormShowParameter().getCustomParam("objectscope"));

        // The embedded page id is cached under a key chosen by form id, so each list's page can be
        // found later.
        String pageId = parameter.getPageId();
        if ("epa_formulatedetailview".equals(formId)) {
            this.getPageCache().put(FORMULATOR_PAGE_ID, pageId);
        } else if ("epa_formulatepersonview".equals(formId)) {
            this.getPageCache().put(EVAL_OBJ_ID, pageId);
        }
        this.getView().showForm(parameter);
    }

    /**
     * 初始化flow-node-map
     *
     * @param flows
     */
    private void initFlowNodeMap(DynamicObject[] flows) {
        // For each flow, takes the process id from the first row of its entry, loads that process
        // and collects its node ids in entry order; a flow with no entry rows makes get(0) throw,
        // and duplicate flow ids make toMap throw.
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"),
                flow -> {
                    Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                    DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
                    return flowProc.getDynamicObjectCollection("nodeentry").stream()
                            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
                }));
        // Stored as JSON, so when read back the map keys are strings, which is why dealWithSetter
        // looks it up with a string flow id.
        this.getView().getPageCache().put(FLOW_NODE_MAP, SerializationUtils.toJsonString(flowNodeMap));
    }

    /**
     * 添加流程监控combo
     *
     * @param flowMap
     * @param flows
     */
    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        // 获取默认的流程
        DynamicObject defaultFlow = Arrays.stream(flows).filter(dy -> dy.getBoolean("isdefault")).findFirst().orElse(null);
        List<ComboItem> combos = new ArrayList<>(10);
        if (defaultFlow != null) {
            String name = defaultFlow.getString("name");
            Long count = flowMap.get(defaultFlow.getPkValue());
            // The caption is the flow name plus its count from the monitor map in full-width
            // brackets, e.g. name "A" with count 5 gives "A（5）"; a flow with no count shows
            // "null".
            String value = name + "（" + count + "）";
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(defaultFlow.getPkValue()));
            item.setCaption(new LocaleString(value));
            item.setValue(String.valueOf(defaultFlow.getPkValue()));
            combos.add(item);
        }

        // Compares by reference, which excludes the default flow already added.
        Arrays.stream(flows).filter(dy -> dy != defaultFlow).forEach(dy -> {
            String name1 = dy.getString("name");
            Long count1 = flowMap.get(dy.getPkValue());
            String value1 = name1 + "（" + count1 + "）";
            ComboItem item1 = new ComboItem();
            item1.setId(String.valueOf(dy.getPkValue()));
            item1.setCaption(new LocaleString(value1));
            item1.setValue(String.valueOf(dy.getPkValue()));
            combos.add(item1);
        });

        ComboEdit comboEdit = this.getControl("flowcombo");
        comboEdit.setComboItems(combos);
        // 当combos 为空时，提示用户，重新打开页面
        if (!ObjectUtils.isEmpty(combos)) {
            this.getModel().setValue("flowcombo", combos.get(0).getId());
        } else {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                            "TargetFormulateProcessPlugin_0", "opmc-epa-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Default
                    , new ConfirmCallBackListener("closeView", this));
        }
        // Sets the combo to the first item's id, or 0L when there are no items.
        this.getModel().setValue("flowcombo", HRCollUtil.isNotEmpty(combos) ? combos.get(0).getId() : 0L);

    }

    @Override
    public void pageRelease(EventObject e) {
        // Removes the remembered flow and row from the parent cache so a reopened page starts from
        // defaults.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");
        }
    }

    /**
     * 添加节点信息
     */
    private void addNodeCard() {
        final AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are built in one batch inside an init block: the setter is filled first (it reads
        // the current combo value), then the old rows are deleted, the new ones created, and the
        // view refreshed.
        model.beginInit();
        final TableValueSetter setter = new TableValueSetter(new String[0]);
        this.dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * 处理entry数据
     *
     * @param setter
     */
    private void dealWithSetter(TableValueSetter setter) {
        // Columns are flow node, 1-based sequence, position, selected flag and object count.
        int seq = 1;
        setter.addField("flownode", new Object[0]);
        setter.addField("nodeseq", new Object[0]);
        setter.addField("nodeposition", new Object[0]);
        setter.addField("isselected", new Object[0]);
        setter.addField("objnum", new Object[0]);

        String flowId = String.valueOf(this.getModel().getValue("flowcombo"));
        String flowNodeMapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        // Looks up the node ids of the flow now in the combo from the cached JSON map.
        Map<String, List<Long>> flowNodeMap = SerializationUtils.fromJsonString(flowNodeMapStr, Map.class);
        List<Long> nodeIds = flowNodeMap.get(flowId);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Evaluation objects of this flow and activity, grouped by node id; a node with no group
        // gets a count of 0.
        Map<Long, List<DynamicObject>> ObjGroupByNodeMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE
                .queryFormulateEvaObjByFlow(Long.parseLong(flowId), activityId);

        // With no nodes for the flow the setter stays without rows, so addNodeCard leaves the card
        // list empty.
        if (ObjectUtils.isEmpty(nodeIds)) {
            return;
        }

        for (Long nodeId : nodeIds) {
            String position = null;
            // The first node is "top" and pre-selected, the last is "bottom", others have no
            // position; e.g. nodes [a,b,c] give top, null, bottom. A single node is only "top".
            if (seq == 1) {
                position = "top";
            } else if (nodeIds.indexOf(nodeId) == (nodeIds.size() - 1)) {
                position = "bottom";
            }
            int objNum = ObjGroupByNodeMap.get(nodeId) == null ? 0 : ObjGroupByNodeMap.get(nodeId).size();
            setter.addRow(nodeId, seq, position, seq == 1, objNum);
            seq++;
        }
    }

    /**
     * 点击后操作之后
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a refresh, restores the flow chosen before it and reselects the remembered card
        // row.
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
            CardEntry card = (CardEntry) this.getControl("entryentity");
            // The stored row is removed before it is applied, so the row click that selecting the
            // card fires runs again and reloads the lists.
            parentViewPageCache.remove("lastSelectRow");
            card.selectCard(Integer.parseInt(selectRow));
        }
    }
}
