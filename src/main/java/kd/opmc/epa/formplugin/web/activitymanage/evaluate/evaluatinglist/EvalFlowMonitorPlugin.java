/*
 * Drives a monitoring page for one assessment activity: it lists the activity's evaluation flows
 * in a combo, shows the chosen flow's nodes as cards, and opens evaluator and evaluated-object
 * lists for a clicked node in two embedded containers. Binding first caches a flow-to-node-id map
 * in this page's cache, then fills the combo, then builds the cards from that cache and the combo
 * value. The selected flow and last clicked card row are kept in the parent view's page cache
 * under "currentSelectFlow" and "lastSelectRow", so they survive a refresh and are cleared when
 * the page is released. Whenever the parent view is missing or the data no longer matches, the
 * same close-and-reopen confirm is shown, and its "closeView" callback closes the view.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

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
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;

/**
 * 执行过程管理列表页
 */

public class EvalFlowMonitorPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener {

    private final static ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    private final static AssessActivityApplicationService ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /**
     * Page-cache key for the JSON map from flow id to its ordered node ids; written by
     * initFlowNodeMap and read by dealWithSetter.
     */
    private final static String FLOW_NODE_MAP = "flowNodeMap";

    private final static String EVAL_PERSON_LAB = "evalpersonlab";

    private final static String EVAL_OBJ_LAB = "evalobjlab";


    /**
     * Cards in "entryentity" report row clicks to entryRowClick; the two labels act as tab
     * switches handled in click.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry nodeEntry = (CardEntry) this.getView().getControl("entryentity");
        nodeEntry.addRowClickListener(this);
        // 注册点击事件
        this.addClickListeners(EVAL_PERSON_LAB, EVAL_OBJ_LAB);
    }

    /**
     * Clears the data-changed flag, so the rebuilt card rows are not treated as unsaved edits when
     * the page closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }


    /**
     * Order matters: initFlowNodeMap must run before addNodeCard because dealWithSetter reads its
     * cache entry, and buildComboItem must run before it because dealWithSetter reads the selected
     * "flowcombo" value.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // Keys are flow ids; values are the counts shown in the combo captions.
        Map<Object, Long> flowMap = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.getEvaluatingFlowsMap(activityId);
        DynamicObject[] flows = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowByPkValue(flowMap.keySet());
        DynamicObject perfWorkFlow = ACTIVITY_APPLICATION_SERVICE.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Collectors.toMap throws IllegalStateException if two flow entries share a "flowvid".
        Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(itemL -> itemL.getLong("flowvid"), itemB -> itemB.getBoolean("isdefaultflow")));
        // Marks each queried flow with the activity's default flag; flows with no matching entry
        // keep their own "isdefault" value.
        Arrays.stream(flows).forEach(item -> {
            if (temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });
        // 初始化流程节点Map 流程ID->节点ID集合
        initFlowNodeMap(flows);
        buildComboItem(flowMap, flows);
        // 构造卡片
        addNodeCard();
    }

    /**
     * Runs after the cards are bound, so the selection lands on a built row.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 选中未完结的节点
        selectLastNode();
    }

    /**
     * Styles the clicked label as selected and the other as unselected, then activates the
     * matching tab.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (HRStringUtils.equals(key, EVAL_PERSON_LAB)) {
            this.getView().updateControlMetadata(EVAL_PERSON_LAB, getStyleMap(EVAL_PERSON_LAB, true));
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, getStyleMap(EVAL_OBJ_LAB, false));
            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab("evalpersontab");
        } else if (HRStringUtils.equals(key, EVAL_OBJ_LAB)) {
            this.getView().updateControlMetadata(EVAL_OBJ_LAB, getStyleMap(EVAL_OBJ_LAB, true));
            this.getView().updateControlMetadata(EVAL_PERSON_LAB, getStyleMap(EVAL_PERSON_LAB, false));
            Tab tab = (Tab) this.getControl("tabap");
            tab.activeTab("evalobjtab");
        }
    }

    /**
     * Builds the label style: "fc" is the font colour and "s"."b" holds the right, left, top and
     * bottom borders. Selected gives every border the theme colour. Unselected gives grey top and
     * bottom; the person label gets a grey left border and no right one, the object label a grey
     * right border and no left one. For example getStyleMap(EVAL_OBJ_LAB, false) yields r
     * "1px_solid_#D9D9D9" and l "".
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        Map<String, Object> personStyleMap = new HashMap<>();
        personStyleMap.put("fc",isSelect ? "themeColor" : "");
        Map<String, Object> personStyle = new HashMap<>();
        Map<String, Object> personBorder = new HashMap<>();
        personBorder.put("r",isSelect ? "1px_solid_themeColor" :
            lab.equals(EVAL_PERSON_LAB) ? "" : "1px_solid_#D9D9D9");
        personBorder.put("l", isSelect ? "1px_solid_themeColor" :
            lab.equals(EVAL_PERSON_LAB) ? "1px_solid_#D9D9D9" : "");

        personBorder.put("t", isSelect ?  "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("b", isSelect ? "1px_solid_themeColor"  : "1px_solid_#D9D9D9");

        personStyle.put("b", personBorder);
        personStyleMap.put("s",personStyle);
        return personStyleMap;
    }


    /**
     * Selects the last card whose "objnum" is above zero, or row 0 when none has objects; for
     * objnum values 3, 0, 2, 0 the loop ends with row 2. An empty entry selects nothing.
     */
    private void selectLastNode() {
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
        if (nodeEntry.size() > 0 ) {
            int lastNodeRow = 0 ;
            for (int i = 0; i < nodeEntry.size(); i++) {
                int objNum = nodeEntry.get(i).getInt("objnum");
                lastNodeRow = objNum > 0 ? i : lastNodeRow;
            }
            CardEntry card = (CardEntry) this.getControl("entryentity");
            card.selectCard(lastNodeRow);
        }
    }

    /**
     * When the parent cache is unavailable the method returns before rebuilding, and the confirm
     * prompt has already been shown.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name,"flowcombo")) {
            // 清空选中行
            String flowId = (String) this.getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (null == parentViewPageCache) {
                return ;
            }
            parentViewPageCache.put("currentSelectFlow",flowId);
            // Dropping the stored row keeps entryRowClick from ignoring a click on the same row
            // index in the new flow's cards.
            parentViewPageCache.remove("lastSelectRow");
            // 构造卡片
            addNodeCard();
            // 选中未完结的节点
            selectLastNode();
        }
    }

    /**
     * 初始化流程节点Map 流程ID->节点ID集合
     */
    private void initFlowNodeMap(DynamicObject[] flows) {
        // Maps each flow id to the node ids of its process definition, taken from the first row of
        // the flow's "entryentity"; get(0) throws if a flow has no rows. The map is cached as
        // JSON, so its keys come back as strings, which match the string combo values.
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows)
            .collect(Collectors.toMap(flow -> flow.getLong("id"), flow -> {
                // 流程定义ID
                Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                DynamicObject flowProc = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryFlowProcPkValue(flowProcId);
                return flowProc.getDynamicObjectCollection("nodeentry").stream()
                    .map(dy -> dy.getLong("id")).collect(Collectors.toList());
            }));
        getView().getPageCache().put(FLOW_NODE_MAP,SerializationUtils.toJsonString(flowNodeMap));
    }

    /**
     * Puts the first flow flagged default at the top of the combo, followed by the rest in query
     * order, and selects the first item. The caption is the name plus the count, e.g. name "A"
     * with count 5 gives "A（5）"; a flow absent from flowMap shows "null". An empty list leaves no
     * selection and shows the close-and-reopen confirm.
     */
    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
        DynamicObject defaultFlow = Arrays.stream(flows).filter(dy -> dy.getBoolean("isdefault"))
            .findFirst().orElse(null);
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
        // A reference comparison; when no default exists, defaultFlow is null and every flow
        // passes.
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
        ComboEdit comboEdit = (ComboEdit)this.getControl("flowcombo");
        comboEdit.setComboItems(combos);
        if (!ObjectUtils.isEmpty(combos)) {
            this.getModel().setValue("flowcombo", combos.get(0).getId());
        } else {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开","EvalFlowMonitorPlugin_0",
                "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("closeView", this));
        }
    }


    /**
     * On "refresh", restores the flow and card saved in the parent cache.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (HRStringUtils.equals(args.getOperateKey(), "refresh")) {
            IPageCache parentViewPageCache = getParentViewPageCache();
            if (parentViewPageCache == null) {
                return;
            }
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            // The row is read before the combo is set, because a combo change handled in
            // propertyChanged removes "lastSelectRow".
            String selectRow = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(selectFlow)) {
                // 流程切换
                this.getModel().setValue("flowcombo",selectFlow);
            }
            if (ObjectUtils.isEmpty(selectRow)) {
                return;
            }
            CardEntry card = (CardEntry) this.getControl("entryentity");
            card.selectCard(Integer.parseInt(selectRow));
            // Removing the row after restoring it lets the next click on that same card reload the
            // right-hand lists.
            parentViewPageCache.remove("lastSelectRow");
        }
    }

    /**
     * Returns the parent view's page cache, or shows the close-and-reopen confirm and returns null
     * when there is no parent view; callers must stop on null.
     */
    private IPageCache getParentViewPageCache() {
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开","EvalFlowMonitorPlugin_0",
                    "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    new ConfirmCallBackListener("closeView", this));
            return null;
        }
       return  parentView.getPageCache();
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if(HRStringUtils.equals(callBackId,"closeView")) {
            MessageBoxResult result = event.getResult();
            if (MessageBoxResult.Yes == result) {
                this.getView().close();
            }
        }
    }


    /**
     * 表格卡片 点击事件
     * @param evt 点击事件
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // A click on the row already stored as "lastSelectRow" is ignored, so the right-hand lists
        // are not reopened for the same card. Otherwise only the clicked row gets "isselected",
        // the row is saved in the parent cache, and the lists are shown for that row's "flownode".
        Object source = evt.getSource();
        if (source instanceof CardEntry && HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            int row = evt.getRow();
            DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (null == parentViewPageCache || ObjectUtils.isEmpty(nodeEntry)) {
                return;
            }
            String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if (lastSelectRow == row) {
                    return;
                }
            }
            for (int i = 0; i < nodeEntry.size(); i++) {
                this.getView().getModel().setValue("isselected",row == i , i);
            }
            this.getView().getModel().setValue("isselected",true , row);
            parentViewPageCache.put("lastSelectRow",String.valueOf(row));
            // 节点信息
            DynamicObject nodeDy = nodeEntry.get(row);
            showRightList(nodeDy.getDynamicObject("flownode"));
        }
    }

    /**
     * Cross-score nodes use the cross-evaluation list forms; other nodes use the plain evaluator
     * and evaluated-object lists. Each list goes into its own container.
     */
    private void showRightList(DynamicObject nodeDy) {
        // 交叉评分
        boolean isCrossScore = nodeDy.getBoolean("crossscore");
        showPersonList(nodeDy,isCrossScore ? "epa_rutaskindlist" : "epa_evalpersonlist", "evalpersonap");
        showPersonList(nodeDy,isCrossScore ? "epa_crossevalobjlist" : "epa_evaluatingobjlist", "evalobjap");
    }

    /**
     * Opens a list form inside the given container and passes it the node, its sequence, the
     * activity, the object scope and the selected flow; the flow id is parsed from the combo's
     * string value.
     */
    private void showPersonList(DynamicObject nodeDy,String formId, String container) {
        Long evalFlowId = Long.parseLong((String) this.getModel().getValue("flowcombo"));
        // 活动ID
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(formId);
        parameter.setCaption(nodeDy.getString("nodename"));
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(container);
        parameter.setCustomParam("nodeId",nodeDy.getPkValue());
        parameter.setCustomParam("nodeseq",nodeDy.getInt("entryseq"));
        parameter.setCustomParam("activity",activityId);
        parameter.setCustomParam("objectscope",this.getView().getFormShowParameter().getCustomParam("objectscope"));
        parameter.setCustomParam("evalflow",evalFlowId);
        this.getView().showForm(parameter);
    }

    /**
     * 删除页面缓存
     * @param e 页面释放事件
     */
    @Override
    public void pageRelease(EventObject e) {
        // Clears both parent-cache keys, so the next opening of this page starts with no
        // remembered flow or row.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
             parentView.getPageCache().remove("lastSelectRow");
             parentView.getPageCache().remove("currentSelectFlow");
        }
    }

    /**
     * Replaces all card rows in one batch between beginInit and endInit, then refreshes the entry
     * on the client. If dealWithSetter returns early, the entry is left empty.
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void dealWithSetter(TableValueSetter setter){
        int seq = 1 ;
        // Field order here must match the value order in each addRow array below.
        setter.addField("nodeseq");
        setter.addField("flownode");
        setter.addField("isselected");
        setter.addField("nodeposition");
        setter.addField("objnum");
        String flowId = (String) this.getModel().getValue("flowcombo");
        String flowNodeMapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        // The cached JSON map is read back with string keys, matching the string value of
        // "flowcombo".
        Map<String, List<Long>> flowNodeMap = (Map<String, List<Long>>) SerializationUtils.fromJsonString(flowNodeMapStr, Map.class);
        List<Long> nodeIds = flowNodeMap.get(flowId);
        // A selected flow missing from the cached map, including no selection at all, means the
        // page data is stale.
        if (nodeIds == null) {
            getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开","EvalFlowMonitorPlugin_0",
                "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                new ConfirmCallBackListener("closeView", this));
            return ;
        }
        // 活动ID
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
        // 流程下关联的评价对象
        Map<Long, List<DynamicObject>>  ObjGroupByNodeMap
            = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaObjByFlow(Long.parseLong(flowId), activityId);
        for (Long nodeId : nodeIds) {
            String position = null;
            // The first node is "top", the last is "bottom" and the middle ones have no position;
            // three nodes give top, null, bottom. A single node is only "top", since the seq check
            // wins. The last-node test uses indexOf, so a repeated node id matches its first
            // position. The first row also starts as selected.
            if (seq == 1) {
                position = "top";
            } else if (nodeIds.indexOf(nodeId) == nodeIds.size() - 1) {
                position = "bottom";
            }
            int objNum = ObjGroupByNodeMap.get(nodeId) == null ? 0 : ObjGroupByNodeMap.get(nodeId).size();
            setter.addRow(new Object[]{seq ,nodeId,seq == 1,position, objNum});
            seq++;
        }
    }


}
