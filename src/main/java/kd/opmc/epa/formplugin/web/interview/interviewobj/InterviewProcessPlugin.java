/*
 * Shows an interview activity's evaluation flows as a dropdown, the chosen flow's nodes as cards,
 * and the person list for a clicked node in a side container. beforeBindData loads the flows,
 * caches each flow's node ids as JSON in this view's page cache, fills the dropdown and builds the
 * cards; propertyChanged rebuilds the cards when the flow changes. The chosen flow and last
 * clicked row are kept in the parent view's page cache, so afterDoOperation can restore them after
 * a "refresh" operation, and pageRelease clears them. A row click first triggers "refresh" and
 * opens the list only on the next pass, tracked by the ENTRY_ROW_REFRESH flag.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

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
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.domain.interview.entityservice.InterviewActivityConfEntityService;

/**
 * 访谈执行过程插件：
 * 按流程展示节点卡片，点击节点展示右侧列表
 */
public class InterviewProcessPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener, TabSelectListener {
    /**
     * Shared singletons: they serve the flow, node and evaluation-object queries used by
     * beforeBindData, initFlowNodeMap and dealWithSetter.
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final InterviewActivityConfEntityService INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE = InterviewActivityConfEntityService.getInstance();
    // 每个流程对应的所有节点id 将其序列化后为字符串存在页面缓存中
    private static final String FLOW_NODE_MAP="flowNodeMap";
    // 评估方案人员页签
    private static final String FORMULATOR_LAB="formulatorlab";
    /**
     * The tab keys are what the two label clicks activate; tabSelected matches on them to refresh
     * the embedded list.
     */
    private static final String FORMULATOR_TAB="formulatortab";
    private static final String EVAL_OBJ_LAB="evalobjlab";
    private static final String EVAL_OBJ_TAB="evalobjtab";
    /**
     * Page cache keys holding the page ids of embedded lists opened by showPersonList, so
     * tabSelected can find those views again.
     */
    private static final String FORMULATOR_PAGE_ID="FORMULATOR_PAGE_ID";
    private static final String EVAL_OBJ_ID="EVAL_OBJ_ID";
    // 手动刷新列表
    public static final String ENTRY_ROW_REFRESH = "entryRowRefresh";


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        CardEntry nodeEntry = this.getView().getControl("entryentity");
        nodeEntry.addRowClickListener(this);
        addClickListeners(new String[]{FORMULATOR_LAB, EVAL_OBJ_LAB});
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        // 获取流程对应的评估对象数量
        Map<Object, Long> flowMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryInterViewMonitorFlowsMap(activityId);
        // 查询对应流程vid及其现行信息
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        // 获取默认流程
        DynamicObject perfWorkFlow = INTERVIEW_ACTIVITY_CONF_ENTITY_SERVICE.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Collectors.toMap throws on a duplicate flowvid, so the flow configuration must list each
        // flow version once.
        Map<Long,Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL->itemL.getLong("flowvid"), itemB->itemB.getBoolean("isdefaultflow")));
        // 将配置中的默认值进行更新
        Arrays.stream(flows).forEach(item->{
            if(temMap.containsKey(item.getLong("id"))){
                // A flow's "isdefault" is replaced only when its id appears as a flowvid in the
                // activity configuration; other flows keep their queried value.
                item.set("isdefault",temMap.get(item.getLong("id")));
            }
        });
        // 将流程与其对应所有节点id缓存至页面缓存
        initFlowNodeMap(flows);
        // 构造flowcombo下拉框列表
        buildComboItem(flowMap,flows);
        // 根据初始流程加载节点对应卡片
        addNodeCard();
    }


    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        // 默认选择最后一个有对象节点
        selectLastNode();
    }

    /**
     * Picks the last card whose object count is above zero, or row 0 if none has objects; for
     * counts [3, 0, 5, 0] the loop ends with row 2 selected.
     */
    private void selectLastNode(){
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
        if (nodeEntry.size() > 0) {
            int lastNodeRow = 0;
            for (int i = 0; i < nodeEntry.size(); i++) {
                int objNum = nodeEntry.get(i).getInt("objnum");
                // 当前节点对象数大于0
                lastNodeRow = objNum > 0 ? i : lastNodeRow;
            }
            CardEntry card = this.getControl("entryentity");
            card.selectCard(lastNodeRow);
        }
    }

    /**
     * Reads the parent view's page cache, where the selected flow and row are shared. Without a
     * parent view it shows a confirm dialog with callback id "closeView" and returns null, and
     * every caller stops there.
     */
    private IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            // 执行过程管理页面已更新，请关闭页面并重新打开
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                "InterviewProcessPlugin_0", "opmc-epa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        // flowcombo选择框变化
        if (HRStringUtils.equals(name, "flowcombo")) {
            String flowId=(String)this.getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = getParentViewPageCache();
            if (null == parentViewPageCache) {
                return;
            }
            parentViewPageCache.put("currentSelectFlow",flowId);
            // 清除上一次的节点选择的记录
            parentViewPageCache.remove("lastSelectRow");
            // 重新构造页面卡片
            addNodeCard();
            // 默认选择最后一个有对象的节点
            selectLastNode();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Only the "closeView" dialog raised by getParentViewPageCache or buildComboItem is
        // handled; the view closes only when the result is Yes.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            MessageBoxResult result = event.getResult();
            // 页面更新关闭页面的时候的回调
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }

        }
    }

    /**
     * 节点行点击事件
     * 点击行切换右侧列表。
     *
     * @param evt 行点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks on the node card entry are handled; other card entries that share this
        // listener are ignored.
        Object source = evt.getSource();
        if (!(source instanceof CardEntry) || !HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            return;
        }
        int row = evt.getRow();
        // 节点entry
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
        IPageCache parentViewPageCache = getParentViewPageCache();
        if (parentViewPageCache == null || ObjectUtils.isEmpty(nodeEntry)) {
            return;
        }
        String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
        if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
            int lastSelectRow = Integer.parseInt(lastSelectRowStr);
            // A click on the row that is already recorded as selected does nothing, which also
            // stops repeated refreshes.
            if (lastSelectRow == row) {
                return;
            }
        }

        // 节点选中情况处理
        for (int i = 0; i < nodeEntry.size(); i++) {
            // Each row's isselected is set so that only the clicked row is true.
            this.getView().getModel().setValue("isselected", row == i, i);
        }
        parentViewPageCache.put("lastSelectRow",String.valueOf(row));
        this.getView().getModel().setValue("isselected", Boolean.TRUE, row);

        String entryRowRefresh = this.getView().getPageCache().get(ENTRY_ROW_REFRESH);
        // 尚未刷新时先刷新页面，刷新后再展示右侧列表
        if (HRStringUtils.isEmpty(entryRowRefresh) || !"true".equals(entryRowRefresh)) {
            this.getView().invokeOperation("refresh");
            // 设置缓存，防止重复刷新进入死循环
            this.getView().getPageCache().put(ENTRY_ROW_REFRESH, "true");
        } else {
            // 当前流程节点序号
            Integer entrySeq=nodeEntry.get(row).getDynamicObject("flownode").getInt("entryseq");
            // 当前流程节点id
            Object pkValue = nodeEntry.get(row).getDynamicObject("flownode").getPkValue();
            // 右侧列表展示
            this.showRightList(pkValue,entrySeq);
            // The flag is cleared so the next click on another node starts again with a refresh.
            this.getView().getPageCache().remove(ENTRY_ROW_REFRESH);
        }
    }

    /**
     * 根据页签选择状态更新样式 评估方案人员、参评人员
     * personStyleMap: fc,s,b
     * @param evt 控件单击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // The clicked label gets the selected style, the other label the unselected style, and the
        // matching tab under "tabap" is activated.
        if (HRStringUtils.equals(key, FORMULATOR_LAB)) {
            this.getView().updateControlMetadata(FORMULATOR_LAB,getStyleMap(FORMULATOR_LAB,true));
            this.getView().updateControlMetadata(EVAL_OBJ_LAB,getStyleMap(EVAL_OBJ_LAB,false));
            Tab tab = this.getControl("tabap");
            tab.activeTab(FORMULATOR_TAB);
        } else if (HRStringUtils.equals(key, EVAL_OBJ_LAB)) {
            this.getView().updateControlMetadata(EVAL_OBJ_LAB,getStyleMap(EVAL_OBJ_LAB,true));
            this.getView().updateControlMetadata(FORMULATOR_LAB,getStyleMap(FORMULATOR_LAB,false));
            Tab tab = this.getControl("tabap");
            tab.activeTab(EVAL_OBJ_TAB);
        }
    }

    /**
     * Builds the metadata patch for a label: "fc" is the font colour and "s"."b" holds the right,
     * left, top and bottom borders. Selected gives the theme colour on all four; unselected gives
     * an empty font colour and grey borders.
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        Map<String, Object> personStyleMap = new HashMap<>();
        personStyleMap.put("fc", isSelect ? "themeColor" : "");
        Map<String, Object> personStyle = new HashMap<>();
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
     * 右侧列表展示方法
     *
     * @param nodeId 流程节点id
     * @param nodeIndex 流程节点index
     */
    private void showRightList(Object nodeId,Integer nodeIndex) {
        // 参评人员
        this.showPersonList(nodeIndex, "epa_intertaskviewlist", "interlist", nodeId);
    }

    private void showPersonList(Integer nodeIndex, String formId, String container,Object nodeId) {
        // The dropdown value is the flow's primary key as a string, so it is parsed back to Long;
        // a non-numeric value makes parseLong throw.
        Long evalFlowId=Long.parseLong((String)this.getModel().getValue("flowcombo"));
        Long activityId=(Long) this.getView().getFormShowParameter().getCustomParam("interact");

        // Opens the given list form inside the container, passing node, flow, activity and object
        // scope as custom parameters for the list to filter by.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        // 在容器中打开表单
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(container);
        // 流程节点序号
        parameter.setCustomParam("nodeseq", nodeIndex);
        // 流程vid
        parameter.setCustomParam("interflow", evalFlowId);
        // 流程节点id
        parameter.setCustomParam("flownode", nodeId);
        // 考核方案id
        parameter.setCustomParam("interact",activityId);
        // 考核范围
        parameter.setCustomParam("objectscope", this.getView().getFormShowParameter().getCustomParam("objectscope"));

        // The page id is recorded only for the two form ids checked here, and tabSelected reads it
        // later to refresh the embedded list.
        String pageId = parameter.getPageId();
        if ("epa_formulatedetailview".equals(formId)) {
            this.getPageCache().put(FORMULATOR_PAGE_ID, pageId);
        } else if ("epa_formulatepersonview".equals(formId)) {
            this.getPageCache().put(EVAL_OBJ_ID, pageId);
        }
        this.getView().showForm(parameter);

    }
    /**
     * 初始化流程与其对应节点id
     * key: flowId 流程
     * value: 流程节点id
     * @param flows 流程
     */
    private void initFlowNodeMap(DynamicObject[] flows) {

        // For each flow, the process id is read from the first row of its "entryentity", so every
        // flow needs at least one row there; the process's "nodeentry" ids, in their stored order,
        // become that flow's node list.
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
            Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
            DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
            return flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id")).collect(Collectors.toList());
        }));
        // The map is stored as JSON. Object keys come back as strings, which is why dealWithSetter
        // looks it up by the dropdown value as a String.
        this.getView().getPageCache().put(FLOW_NODE_MAP, SerializationUtils.toJsonString(flowNodeMap));
    }

    /**
     * Puts the default flow first and then the other flows in query order, each captioned as name
     * plus object count, for example "A（12）" for flow A with 12 objects. The first item becomes
     * the dropdown value; if there are no flows, the "closeView" dialog is shown.
     */
    private void buildComboItem(Map<Object, Long> flowMap,DynamicObject[] flows) {
        DynamicObject defaultFlow = Arrays.stream(flows).filter(dy -> dy.getBoolean("isdefault")).findFirst().orElse(null);
        List<ComboItem> combos = new ArrayList<>(10);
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

        // Identity comparison removes only the default flow object found above; with no default,
        // every flow is added here.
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
        // 默认选择第一个流程

        if(!ObjectUtils.isEmpty(combos)){
            this.getModel().setValue("flowcombo", combos.get(0).getId());
        }else {
            // 执行过程管理页面已更新，请关闭页面并重新打开
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                "InterviewProcessPlugin_0", "opmc-epa-formplugin", new Object[0]),
                MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }
        this.getModel().setValue("flowcombo",HRCollUtil.isNotEmpty(combos) ? combos.get(0).getId() : 0L);
    }

    /**
     * 界面移除事件
     * @param e 事件
     */
    @Override
    public void pageRelease(EventObject e) {
        // Clears the shared selection keys so the parent view keeps no flow or row from this view
        // once it is released.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView){
            // 页面释放时 移除选择行和当前流程
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");
        }
    }

    /**
     * Rebuilds the node cards for the current dropdown value. Old rows are deleted first, so cards
     * from a previous flow never remain, and updateView pushes the new rows to the client.
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        // 添加字段信息
        dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }
    private void dealWithSetter(TableValueSetter setter) {
        // Fields are added in the same order as the values passed to addRow below, and the two
        // must stay aligned.
        int seq = 1;
        setter.addField("flownode");
        setter.addField("nodeseq");
        setter.addField("nodeposition");
        setter.addField("isselected");
        setter.addField("objnum");

        String flowId = String.valueOf(this.getModel().getValue("flowcombo"));
        String flowNodeMapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        // The cached map from initFlowNodeMap is read back; when the current flow has no node list
        // the setter keeps its fields and no rows, so the card entry ends up empty.
        Map<String, List<Long>> flowNodeMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(flowNodeMapStr, Map.class);
        List<Long> nodeIds = flowNodeMap.get(flowId);
        Long activityId=(Long) this.getView().getFormShowParameter().getCustomParam("interact");
        // Evaluation objects of the flow and activity, grouped by node id; a node missing from the
        // map gets an object count of 0.
        Map<Long, List<DynamicObject>> ObjGroupByNodeMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFormulateEvaObjByFlow(Long.parseLong(flowId), activityId);
        if (ObjectUtils.isEmpty(nodeIds)) {
            return;
        }
        for (Long nodeId : nodeIds) {
            String position = null;
            // The first node is "top", the last is "bottom" and the rest have no position; with
            // three nodes that gives top, null, bottom with seq 1, 2, 3. A single node is only
            // "top", since the first branch wins.
            if (seq == 1) {
                position = "top";
            } else if (nodeIds.indexOf(nodeId) == nodeIds.size() - 1) {
                position = "bottom";
            }
            // 根据flowId和流程节点id去获取所有的考核对象 再根据考核对象计算总数
            int objNum = ObjGroupByNodeMap.get(nodeId) == null ? 0 : ObjGroupByNodeMap.get(nodeId).size();
            // Only the first row starts with isselected true.
            setter.addRow(nodeId, seq, position, seq == 1, objNum);
            seq ++;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After "refresh", the dropdown is set back to the flow stored in the parent cache, and
        // the stored row is selected again so entryRowClick can finish opening the list.
        if (HRStringUtils.equals(args.getOperateKey(), "refresh")) {
        	IPageCache parentViewPageCache = getParentViewPageCache();
            if (parentViewPageCache == null) {
                return;
            }
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            String selectRow = parentViewPageCache.get("lastSelectRow");
            // 还原上一次选择的流程
            if(!ObjectUtils.isEmpty(selectFlow)){
                this.getModel().setValue("flowcombo",selectFlow);
            }
            // 还原上一次选择的节点
            if(ObjectUtils.isEmpty(selectRow)){
                return;
            }
            CardEntry card = this.getControl("entryentity");
            card.selectCard(Integer.parseInt(selectRow));
            // 默认选取时的页面缓存失效
            parentViewPageCache.remove("lastSelectRow");
        }
    }

    /**
    * @Description 页签
    */
    @Override
    public void tabSelected(TabSelectEvent evt) {
        // On switching tabs, the embedded list recorded for that tab is refreshed and
        // sendFormAction sends its changes to the client; nothing happens if no page id was
        // recorded or the view is gone.
        String itemKey = evt.getTabKey();
        if(FORMULATOR_TAB.equals(itemKey)){
            // 制定人员刷新数据
            String pageId = this.getPageCache().get(FORMULATOR_PAGE_ID);
            if (HRStringUtils.isNotEmpty(pageId)) {
                IListView page = (IListView) this.getView().getView(pageId);
                if (!HRObjectUtils.isEmpty(page)) {
                    page.refresh();
                    this.getView().sendFormAction(page);
                }
            }
        }else if(EVAL_OBJ_TAB.equals(itemKey)){
            // 评估对象刷新数据
            String pageId = this.getPageCache().get(EVAL_OBJ_ID);
                if (HRStringUtils.isNotEmpty(pageId)) {
                IListView page = (IListView) this.getView().getView(pageId);
                if (!HRObjectUtils.isEmpty(page)) {
                    page.refresh();
                    this.getView().sendFormAction(page);
                }
            }
        }
    }
}
