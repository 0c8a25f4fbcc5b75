/*
 * Drives the card-style node picker for interview flows. Before binding, it loads the flows
 * configured for the activity passed in the "interact" custom parameter and sets each flow's
 * default flag from the performance workflow entries. It then caches a map from each flow to its
 * node ids as JSON, fills the flow combo and rebuilds the node cards. Switching the combo or
 * clicking a card updates selection state in the parent view's page cache under
 * "currentSelectFlow" and "lastSelectRow". A card click also opens the interviewer list for that
 * node. The node map must be cached before buildComboItem and addNodeCard run, because
 * dealWithSetter reads it back from the page cache.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import kd.hr.hbp.common.util.HRCollUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.application.service.interview.InterviewActivityConfApplication;
import kd.opmc.epa.business.application.service.interview.InterviewObjApplication;

/**
 * @desc: 面谈执行流程卡片插件
 */
public class InterviewSetHandlerPlugin extends HRDynamicFormBasePlugin implements RowClickEventListener {

    private static final Log logger = LogFactory.getLog(InterviewSetHandlerPlugin.class);

    private static final InterviewObjApplication INTERVIEW_OBJ_APPLICATION = InterviewObjApplication.getInstance();

    private static final InterviewActivityConfApplication INTERVIEW_ACTIVITY_CONF_APPLICATION = InterviewActivityConfApplication.getInstance();

    /**
     * Page-cache key for the JSON map from flow id to its ordered node ids. It is written by
     * initFlowNodeMap and read by dealWithSetter.
     */
    private static final String FLOW_NODE_MAP = "flowNodeMap";

    /**
     * Registers this plugin for row clicks on the node card entry, so that entryRowClick receives
     * them.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        CardEntry nodeEntry = this.getView().getControl("entryentity");
        nodeEntry.addRowClickListener(this);
    }

    /**
     * Clears the data-changed flag so the framework sees no unsaved changes from the card rows
     * this plugin builds.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        super.beforeClosed(evt);
        this.getModel().setDataChanged(false);
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        //当前面谈方案配置的面谈流程
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        // Keys are flow primary keys. Each Long value is shown in brackets in that flow's combo
        // caption.
        Map<Object, Long> flowMap = INTERVIEW_OBJ_APPLICATION.queryInterviewFlowsMap(activityId);
        DynamicObject[] flows = INTERVIEW_OBJ_APPLICATION.queryFlowByPkValue(flowMap.keySet());
        //查询绩效工作流
        DynamicObject perfWorkFlow = INTERVIEW_ACTIVITY_CONF_APPLICATION.queryPerfWorkFlow(activityId);
        DynamicObjectCollection flowEntry = perfWorkFlow.getDynamicObjectCollection("flowentry");
        // Collectors.toMap throws IllegalStateException if two workflow entries share a flowvid,
        // and NullPointerException on a null isdefaultflow value.
        Map<Long, Boolean> temMap = flowEntry.stream().collect(Collectors.toMap(
                itemL -> itemL.getLong("flowvid"), itemB -> itemB.getBoolean("isdefaultflow")));
        // Flows that have no matching workflow entry keep the isdefault value they were loaded
        // with.
        Arrays.stream(flows).forEach(item -> {
            if(temMap.containsKey(item.getLong("id"))) {
                item.set("isdefault", temMap.get(item.getLong("id")));
            }
        });
        //初始化流程节点映射并放入页面缓存
        this.initFlowNodeMap(flows);
        //构建下拉框视图数据
        this.buildComboItem(flowMap, flows);
        //构建节点卡片形式
        this.addNodeCard();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        //选中第一个卡片
        this.chooseFirstCard();
    }

    /**
     * Selects the row index stored under "lastSelectRow" in this view's own page cache, or the
     * first card when none is stored. It then drops the key so the next call defaults to row 0.
     * Example: a cached "2" selects the third card.
     */
    private void chooseFirstCard() {
        CardEntry nodeCard = this.getControl("entryentity");
        String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
        if (HRStringUtils.isNotEmpty(lastSelectRowStr)) {
            // Integer.parseInt throws NumberFormatException if the cached value is not numeric.
            int lastSelectRow = Integer.parseInt(lastSelectRowStr);
            nodeCard.selectCard(lastSelectRow);
        }
        else {
            nodeCard.selectCard(0);
        }
        this.getView().getPageCache().remove("lastSelectRow");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        if (HRStringUtils.equals(name, "flowcombo")) {
            // The value is cast to String because buildComboItem sets every combo value as a
            // string.
            String flowId = (String) this.getModel().getValue("flowcombo");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            // On null, getParentViewPageCache has already shown the close prompt, so the cards are
            // not rebuilt.
            if (null == parentViewPageCache) {
                return;
            }
            //当前选择的流程
            parentViewPageCache.put("currentSelectFlow", flowId);
            // Dropped because a row index chosen under the previous flow does not apply to the new
            // flow's node list.
            parentViewPageCache.remove("lastSelectRow");
            //改变流程后更新节点卡片
            this.addNodeCard();
            this.chooseFirstCard();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof CardEntry && HRStringUtils.equals("entryentity", ((CardEntry) source).getKey())) {
            int row = evt.getRow();
            DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("entryentity");
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if (parentViewPageCache == null || ObjectUtils.isEmpty(nodeEntry)) {
                return;
            }
            // Clicking the card that is already selected returns early, so the right-hand list is
            // not reopened for the same node.
            String lastSelectRowStr = parentViewPageCache.get("lastSelectRow");
            if(!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if(lastSelectRow == row) {
                    return;
                }
            }
            //改变分录数据是否选中
            for(int i = 0; i < nodeEntry.size(); i++) {
                this.getView().getModel().setValue("isselected", row == i , i);
            }
            //设置当前选择节点
            parentViewPageCache.put("lastSelectRow", String.valueOf(row));
            this.getView().getModel().setValue("isselected", true, row);

            // Reads the entryseq and the primary key of the clicked row's flownode reference and
            // hands both to showRightList.
            Integer entrySeq = ObjectUtils.isEmpty(nodeEntry) ? 0 :
                    ((DynamicObject) nodeEntry.get(row)).getDynamicObject("flownode").getInt("entryseq");
            Object pkValue = ((DynamicObject) nodeEntry.get(row)).getDynamicObject("flownode").getPkValue();
            this.showRightList(pkValue, entrySeq);
        }
    }

    /**
     * Opens the epa_setinterviewerlist list inside the formulatorap container. It passes the
     * activity, the flow id currently in the combo, the node key and its sequence as custom
     * parameters.
     */
    private void showRightList(Object pkValue, Integer seq) {
        Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("interact");
        Object flowId = this.getModel().getValue("flowcombo");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("epa_setinterviewerlist");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("formulatorap");
        parameter.setCustomParam("interact", activityId);
        parameter.setCustomParam("flowDefId", flowId);
        parameter.setCustomParam("flownode", pkValue);
        parameter.setCustomParam("seq", seq);
        this.getView().showForm(parameter);
    }

    /**
     * @return void
     * @Description 初始化流程与节点的映射并放入页面缓存
     **/
    private void initFlowNodeMap(DynamicObject[] flows) {
        // For each flow, takes the flowdefproc of the first row of its entryentity, loads that
        // process and collects its nodeentry ids in order. Each flow must have at least one
        // entryentity row. Duplicate flow ids make toMap throw.
        Map<Long, List<Long>> flowNodeMap = Arrays.stream(flows).collect(Collectors.toMap(
                flow -> flow.getLong("id"),
                flow -> {
                    Long flowProcId = flow.getDynamicObjectCollection("entryentity").get(0).getLong("flowdefproc");
                    DynamicObject flowProc = INTERVIEW_OBJ_APPLICATION.queryFlowProcPkValue(flowProcId);
                    return flowProc.getDynamicObjectCollection("nodeentry").stream().map(dy -> dy.getLong("id"))
                            .collect(Collectors.toList());
                }
        ));
        // Serializing with fastjson turns the Long keys into JSON strings. That is why
        // dealWithSetter looks a flow up by String.valueOf of the combo value.
        String mapStr = JSONObject.toJSONString(flowNodeMap);
        this.getView().getPageCache().put(FLOW_NODE_MAP, mapStr);
    }

    /**
     * Places the first flow flagged isdefault at the top of the combo, followed by the other flows
     * in query order. Each caption is the name plus the flowMap value in full-width brackets.
     * Example: name "A" with value 3 gives "A（3）". Both the item id and the item value are the
     * flow key as a string.
     */
    private void buildComboItem(Map<Object, Long> flowMap, DynamicObject[] flows) {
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
        // The filter compares object references, so only that one default object is left out. Any
        // other flow flagged isdefault is still listed.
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
        if(!ObjectUtils.isEmpty(combos)){
            this.getModel().setValue("flowcombo", combos.get(0).getId());
        } else{
            // With no flows, the user is asked to close and reopen the page. The reply arrives in
            // confirmCallBack under "closeView".
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开", "InterviewSetHandlerPlugin_0", "opmc-epa-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
        }
        this.getModel().setValue("flowcombo", HRCollUtil.isNotEmpty(combos) ? combos.get(0).getId() : 0L);
    }

    /**
     * Removes both selection keys from the parent cache, so a page opened later does not inherit
     * this page's flow or row.
     */
    @Override
    public void pageRelease(EventObject e) {
        IFormView parentView = this.getView().getParentView();
        if(null != parentView) {
            parentView.getPageCache().remove("lastSelectRow");
            parentView.getPageCache().remove("currentSelectFlow");
        }
    }

    /**
     * Rebuilds the node cards while the model is in init mode. All existing rows are deleted
     * first, then one row is added per node of the flow currently in the combo. updateView then
     * pushes the rebuilt entry to the client.
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        this.dealWithSetter(setter);
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Values passed to addRow follow the order in which the fields are added: flownode, nodeseq,
     * nodeposition, isselected. Example with nodes [11,12,13]: rows become (11,1,"top",true),
     * (12,2,null,false) and (13,3,"bottom",false). With a single node only "top" is set, because
     * the seq == 1 branch is checked first.
     */
    private void dealWithSetter(TableValueSetter setter) {
        int seq = 1;
        setter.addField("flownode");
        setter.addField("nodeseq");
        setter.addField("nodeposition");
        setter.addField("isselected");
        String flowId = String.valueOf(this.getModel().getValue("flowcombo"));
        String mapStr = this.getView().getPageCache().get(FLOW_NODE_MAP);
        JSONObject jsonObject = JSONObject.parseObject(mapStr);
        // When the combo value is missing from the cached map, nodes is null and no rows are
        // added.
        Object nodes = jsonObject.get(flowId);
        List<Long> nodeIds = JSONObject.parseArray(JSONObject.toJSONString(nodes), Long.class);
        if (ObjectUtils.isEmpty(nodeIds)) {
            return;
        }
        for (Long nodeId : nodeIds) {
            String position = null;
            if (seq == 1) {
                position = "top";
            } else if (nodeIds.indexOf(nodeId) == nodeIds.size() - 1) {
                position = "bottom";
            }
            setter.addRow(nodeId, seq, position, (seq == 1));
            seq++;

        }
    }

    /**
     * After a refresh, restores the flow and the card row that were saved in the parent cache. The
     * stored row is then removed so it is applied only once.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args){
        super.afterDoOperation(args);
        if(HRStringUtils.equals(args.getOperateKey(), "refresh")){
            IPageCache parentViewPageCache = this.getParentViewPageCache();
            if(parentViewPageCache == null){
                return;
            }
            String selectFlow = parentViewPageCache.get("currentSelectFlow");
            String selectRow = parentViewPageCache.get("lastSelectRow");
            if(!ObjectUtils.isEmpty(selectFlow)) {
                this.getModel().setValue("flowcombo", selectFlow);
            }
            if(ObjectUtils.isEmpty(selectRow)){
                return;
            }
            CardEntry card = this.getControl("entryentity");
            // Integer.parseInt throws NumberFormatException if the cached row is not numeric.
            card.selectCard(Integer.parseInt(selectRow));
            parentViewPageCache.remove("lastSelectRow");
        }
    }

    /**
     * Returns the parent view's page cache. If there is no parent, it shows the close-and-reopen
     * prompt and returns null, and every caller then stops.
     */
    private IPageCache getParentViewPageCache(){
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            this.getView().showConfirm(ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                    "InterviewSetHandlerPlugin_0", "opmc-epa-formplugin", new Object[0])
                    , MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("closeView", this));
            return null;
        }
        return parentView.getPageCache();
    }

    /**
     * Closes this view only when the "closeView" prompt is answered with Yes. Other callbacks and
     * other answers are ignored.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event){
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        if(HRStringUtils.equals(callBackId, "closeView")){
            MessageBoxResult result = event.getResult();
            if(MessageBoxResult.Yes == result){
                this.getView().close();
            }
        }
    }
}
