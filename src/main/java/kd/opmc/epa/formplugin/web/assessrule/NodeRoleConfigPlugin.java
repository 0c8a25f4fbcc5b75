/*
 * Drives a child form that edits one role of a workflow node. The role is kept as a JSON string in
 * the model field noderole and mirrored to the parent form. Each handler re-parses noderole into a
 * NodeRoleBo, changes it, writes the JSON back and passes it up through sendRoleDataToParentPage,
 * so noderole is the state that clicks, property changes, F7 selections and the role type dialog
 * all share. Node context comes from the parent model's flownode JSON and from custom parameters
 * such as flowType, nodeWeight and flag. beforeBindData reads these before afterBindData locks
 * controls, fixes weights and sorts, and loads the tips. Sibling role pages are reached through
 * the rolePageIds entry in the parent page cache.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.FlowNodeConfigConstants;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.FlowUserBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 流程节点角色配置表单插件
 */
public class NodeRoleConfigPlugin extends HRDataBaseEdit implements FlowNodeConfigConstants, AfterF7SelectListener, BeforeF7SelectListener {
    /**
     * Shared service instance, used only in afterF7Select to turn the persons behind the selected
     * employees into platform user ids.
     */
    private static final FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE = FlowDefProcApplicationService.getInstance();

    /**
     * The click keys come in pairs such as evaluate and noevaluate, and each pair drives one
     * boolean that click sets. designee2 gets only a before-select listener, because its picker is
     * replaced by the handlers picker. handlers needs both listeners because its selection is
     * converted into users in afterF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"evaluatenext", "noevaluatenext", "evaluate", "noevaluate",
                "gradenext", "nogradenext", "gradelevel", "nogradelevel",
                "nogradecompute", "gradecompute", "nogradeedit", "gradeedit",
                "noscorenext", "scorenext", "noscoredesc", "scoredesc",
                "noscoreconfig", "scoreconfig", "viewdetail"});
        this.addClickListeners(new String[]{"deleteicon"});
        //绑定角色类型F7
        BasedataEdit roletypeEdit = this.getView().getControl("roletype");
        roletypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit designee2 = this.getView().getControl("designee2");
        designee2.addBeforeF7SelectListener(this);
        //处理人
        BasedataEdit handlers = this.getView().getControl("handlers");
        handlers.addBeforeF7SelectListener(this);
        handlers.addAfterF7SelectListener(this);
    }

    /**
     * Each toggle button writes the opposite of its own state, both to the model and to the role's
     * confjson: a key without the "no" prefix writes false, and its "no" twin writes true. For
     * example, clicking noscorenext sets isscorenext to true, and clicking scorenext then sets it
     * back to false.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        NodeRoleBo nodeRole = getNodeRoleBo();
        // A delete click is left to afterDoOperation, which checks how many roles the node has
        // before removing this one. With no role parsed there is nothing to update.
        if (null == nodeRole || "deleteicon".equals(key)){
            // 删除按钮 - 以afterDoOperation为准
            return;
        }

        JSONObject jsonStr = nodeRole.getConfjson();
        switch (key) {
            case "evaluatenext":
                getModel().setValue("isevaluatenext", false);
                jsonStr.put("isevaluatenext", false);
                break;
            case "noevaluatenext":
                getModel().setValue("isevaluatenext", true);
                jsonStr.put("isevaluatenext", true);
                break;
            case "evaluate":
                getModel().setValue("isevaluate", false);
                jsonStr.put("isevaluate", false);
                break;
            case "noevaluate":
                getModel().setValue("isevaluate", true);
                jsonStr.put("isevaluate", true);
                break;
            case "gradenext":
                getModel().setValue("isgradenext", false);
                jsonStr.put("isgradenext", false);
                break;
            case "nogradenext":
                getModel().setValue("isgradenext", true);
                jsonStr.put("isgradenext", true);
                break;
            case "gradelevel":
                getModel().setValue("isgradelevel", false);
                jsonStr.put("isgradelevel", false);
                break;
            case "nogradelevel":
                getModel().setValue("isgradelevel", true);
                jsonStr.put("isgradelevel", true);
                break;
            case "gradecompute":
                getModel().setValue("isgradecompute", false);
                jsonStr.put("isgradecompute", false);
                break;
            case "nogradecompute":
                getModel().setValue("isgradecompute", true);
                jsonStr.put("isgradecompute", true);
                break;
            case "gradeedit":
                getModel().setValue("isgradeedit", false);
                jsonStr.put("isgradeedit", false);
                break;
            case "nogradeedit":
                getModel().setValue("isgradeedit", true);
                jsonStr.put("isgradeedit", true);
                break;
            case "scorenext":
                jsonStr.put("isscorenext", false);
                getModel().setValue("isscorenext", false);
                break;
            case "noscorenext":
                getModel().setValue("isscorenext", true);
                jsonStr.put("isscorenext", true);
                break;
            case "scoredesc":
                getModel().setValue("isscoredesc", false);
                jsonStr.put("isscoredesc", false);
                break;
            case "noscoredesc":
                getModel().setValue("isscoredesc", true);
                jsonStr.put("isscoredesc", true);
                break;
            case "scoreconfig":
                getModel().setValue("isscoreconfig", false);
                jsonStr.put("isscoreconfig", false);
                break;
            case "noscoreconfig":
                getModel().setValue("isscoreconfig", true);
                jsonStr.put("isscoreconfig", true);
                break;
            // viewdetail opens the role type dialog read-only. The sync below still runs for it,
            // because only editicon, copyicon, roleopen and roleclose are kept out of it.
            case "viewdetail":
                showRoleTypePage(OperationStatus.VIEW);
                break;
            default:
                break;
        }
        // propertyChanged has no branch that copies the toggled flags into confjson, so this
        // serialization is what records the confjson entries set in the switch in noderole and on
        // the parent.
        if (!"editicon".equals(key) && !"copyicon".equals(key) && !"roleopen".equals(key) &&
                !"roleclose".equals(key)){
            getModel().setValue("noderole", nodeRole.toString());
            sendRoleDataToParentPage(nodeRole.toString());
        }
    }

    /**
     * 按钮操作后处理
     * @param args 操作事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The parent's flownode JSON is parsed anew for every operation. Its role list is what the
        // delete rule below counts.
        FlowNodeItemBo flowNode = JSONObject.parseObject(this.getView().getParentView().getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        switch (operateKey) {
            case "deleteicon":
                List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
                // The count is taken before this page reports its removal. 1 means this is the
                // node's only role, so deletion is refused with an error. 2 means exactly one role
                // will remain, so the parent's openorcloseap panel and every sibling's delete icon
                // are hidden before this page goes.
                if (1 == nodeRoleList.size()){
                    String msg = ResManager.loadKDString("每个节点至少拥有一条角色配置，不可删除", "NodeRoleConfigPlugin_0", "opmc-epa-formplugin");
                    this.getView().showErrorNotification(msg);
                    return;
                } else if (2 == nodeRoleList.size()) {
                    //隐藏去流转按钮
                    this.getView().getParentView().setVisible(false, new String[]{"openorcloseap"});
                    switchDeleteIconDisplay();
                }
                // Clearing noderole and sending null to the parent signals that this role page is
                // removed. The page then closes, and disableWeightAndSort recomputes weight and
                // sort editability for the pages listed in rolePageIds.
                getModel().setValue("noderole", null);
                sendRoleDataToParentPage(null);
                this.getView().close();
                disableWeightAndSort();
                break;
            // The edit icon opens the same dialog as viewdetail but in edit mode. What it returns
            // is applied in closedCallBack.
            case "editicon":
                showRoleTypePage(OperationStatus.EDIT);
                break;
            // roleopen and roleclose expand and collapse the detail panels, and each swaps which
            // of the two buttons is shown, so the visible button offers the other action.
            case "roleopen":
                this.getView().setVisible(true, new String[]{"flexpanelap", "outflowruleap", "roleclose"});
                this.getView().setVisible(false, new String[]{"roleopen"});
                break;
            case "roleclose":
                this.getView().setVisible(true, new String[]{"roleopen"});
                this.getView().setVisible(false, new String[]{"roleclose", "flexpanelap", "outflowruleap"});
                break;
            default:
                break;
        }
    }

    /**
     * 控制删除按钮的显示
     */
    private void switchDeleteIconDisplay(){
        // rolePageIds is cached as a bracketed, comma-separated text: the brackets are stripped,
        // spaces removed and the rest split. For example, "[p1, p2]" becomes "p1, p2", then
        // "p1,p2", then the list p1, p2. sendFormAction is called for each sibling view so that
        // the change made on that view is sent out, not only the changes of this page.
        String rolePageIds = StringUtils.strip(this.getView().getParentView().getPageCache().get("rolePageIds"), "[]");
        ArrayList<String> rolePageIdList = Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));
        for (String rolePageId : rolePageIdList) {
            IFormView view = getView().getView(rolePageId);
            view.setVisible(false, new String[]{"deleteicon"});
            getView().sendFormAction(view);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * 初始化提示
     */
    protected void initTips() {
        IFormView view = this.getView();
        String workflowType = (String)this.getView().getFormShowParameter().getCustomParam("flowType");
        // The tips are looked up by this form's id and keyed by control key. Keys with an empty
        // set are skipped, and by default each tip shows the first element of the set's array.
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_noderoleconfig");
        tipsMap.forEach((tipskey, value) -> {
            if (0 == value.size()) {
                return;
            }
            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
            // For designee2 the set may hold two texts, one of them marked with "#1". Flow type
            // "3" picks the marked text and removes its first "#1"; other flow types pick the text
            // without the mark. For example, with the array ["A", "B#1"], flow "3" shows "B" and
            // any other flow shows "A".
            if ("designee2".equals(tipskey)) {
                int tipSize = value.size();
                if (workflowType.equals("3")){
                    if (value.toArray(new String[0])[0].contains("#1")){
                        textTips.setContent(new LocaleString(value.toArray(new String[0])[0].replaceFirst("#1","")));
                    }
                    else if (tipSize > 1){
                        textTips.setContent(new LocaleString(value.toArray(new String[0])[1].replaceFirst("#1","")));
                    }
                }
                else {
                    if (!value.toArray(new String[0])[0].contains("#1")) {
                        textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
                    }
                    else if (tipSize > 1) {
                        textTips.setContent(new LocaleString(value.toArray(new String[0])[1]));
                    }
                }
            }
            // labelap311 的提示改为挂在 outflowrule 上
            if ("labelap311".equals(tipskey)){
                tipskey = "outflowrule";
            }
            textProps.put("tips", textTips);
            // Passing a "tips" entry to updateControlMetadata attaches the text tip to the control
            // named by the key.
            view.updateControlMetadata(tipskey, textProps);
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        //从节点配置带入的json字符串
        NodeRoleBo nodeRole = JSONObject.parseObject(parameter.getCustomParam("noderole").toString(), NodeRoleBo.class);
        if (null == nodeRole.getRoleType()){
            nodeRole.setRoleType(0L);
        }
        getModel().setValue("noderole", nodeRole.toString());
        String flag = (String) parameter.getCustomParam("flag");
        // flag is kept in the page cache so that every later sendRoleDataToParentPage call can
        // send it along with the role JSON.
        this.getView().getPageCache().put("flag", flag);
        getModel().setValue("roleweight", nodeRole.getRoleWeight());
        // A stored sort of 0 is shown as 1. Other values are shown as they are.
        getModel().setValue("turnoversort", nodeRole.getTurnoverSort() == 0 ? 1 : nodeRole.getTurnoverSort());
        // The page opens expanded: the detail panels stay visible and only the collapse button
        // roleclose is offered.
        this.getView().setVisible(false, new String[]{"roleopen"});
        this.getView().setVisible(true, new String[]{"roleclose"});
        showPageRoleType(nodeRole);
        // handlers stays hidden. Users reach it through designee2, whose picker beforeF7Select
        // cancels in favour of this field.
        this.getView().setVisible(false, new String[]{"handlers"});
        renderRole(nodeRole);
        showOutFlow(String.valueOf(nodeRole.getRoleType()));

        hideItemForAdjustSumcore(getView().getParentView());

        // 获取流程类型
        String flowType = (String)this.getView().getFormShowParameter().getCustomParam("flowType");
        if (flowType.equals("1")){
            dealRoleItemForIndicatorWf(nodeRole.getRoleType());
        }
        else if (flowType.equals("2")){
            dealRoleItemForEvaluateWf(nodeRole.getRoleType());
        }
        else if (flowType.equals("3")){
            dealRoleItemForInterviewWf(nodeRole.getRoleType());
        }

        // 绑定数据后，控制分数设置字段的可编辑状态
        BigDecimal nodeWeight = (BigDecimal)parameter.getCustomParam("nodeWeight");
        if (nodeWeight.compareTo(new BigDecimal("0")) > 0){
            getView().getModel().setValue("isscoreconfig", true);
            getView().setEnable(false, new String[]{"scoreconfig", "isscoreconfig"});
        }
        else {
            getView().setEnable(true, new String[]{"scoreconfig", "isscoreconfig"});
        }

        // 指标审核节点被审核人是否能编辑指标，能编辑时值为1，不能编辑时值为2
        FlowNodeItemBo flowNode = JSONObject.parseObject(this.getView().getParentView().getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        // On indicator audit nodes, when the reviewed person may edit indicators, outflowrule is
        // locked. This matches the reviewercanedit branch of propertyChanged, which fixes the
        // outflow to "10" and disables the field in that case.
        if (null != flowNode.getNodeType() && flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_AUDIT)){
            this.getView().getModel().setValue("reviewercanedit", nodeRole.isReviewercanedit() ? "1" : "2");

            // 被评估人员能修改指标时，结果去向不可改
            if (nodeRole.isReviewercanedit() && !flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)){
                getView().setEnable(false, new String[]{"outflowrule"});
            }
        }

        // 绩效面试审核节点
        if (null != flowNode.getNodeType() && flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)){
            dealOutflowruleFormInterviewAuditNode(nodeRole);
        }
    }

    /**
     * 绩效面试审核节点，结果去向处理
     * @param nodeRole 节点角色对象
     */
    private void dealOutflowruleFormInterviewAuditNode(NodeRoleBo nodeRole) {
        // 结果去向仅有“以第一个提交人为准”和“全部参与”选项
        ComboEdit comboEdit = (ComboEdit) this.getControl("outflowrule");
        // The items use the values "10" and "30", the same two values the reviewercanedit branch
        // of propertyChanged writes for other node types. Their captions are loaded through
        // ResManager.
        List<ComboItem> comboItemList = new ArrayList<>(2);
        ComboItem item1 = new ComboItem();
        item1.setCaption(new LocaleString(ResManager.loadKDString("以第一个提交人为准",
                "NodeRoleConfigPlugin_1", "opmc-epa-formplugin")));
        item1.setValue("10");
        comboItemList.add(item1);
        ComboItem item2 = new ComboItem();
        item2.setCaption(new LocaleString(ResManager.loadKDString("全部参与",
                "NodeRoleConfigPlugin_2", "opmc-epa-formplugin")));
        item2.setValue("30");
        comboItemList.add(item2);
        comboEdit.setComboItems(comboItemList);

        // 结果去向
        this.getView().getModel().setValue("reviewercanedit", nodeRole.isReviewercanedit() ? "1" : "2");
        this.getView().getModel().setValue("outflowrule", nodeRole.getOutFlow());

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // In VIEW status every editable field and toggle is disabled, and the edit, delete and
        // copy icons are hidden. Only viewdetail stays, and it reopens the role type dialog
        // read-only.
        if (OperationStatus.VIEW.equals(parameter.getStatus())){
            getView().setEnable(false, new String[]{"roleweight", "outflowrule", "leasthandler", "totalrating",
                    "evaluatenext", "noevaluatenext", "evaluate", "noevaluate", "gradenext", "nogradenext",
                    "gradelevel", "nogradelevel", "nogradecompute", "gradecompute", "nogradeedit", "gradeedit",
                    "noscorenext", "scorenext", "noscoredesc", "scoredesc", "noscoreconfig", "scoreconfig"});
            getView().setVisible(false, new String[]{"editicon", "deleteicon", "copyicon"});
            getView().setVisible(true, new String[]{"viewdetail"});
        }
        else {
            getView().setVisible(false, new String[]{"viewdetail"});
        }
        FlowNodeItemBo flowNode = JSONObject.parseObject(this.getView().getParentView().getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        // On batch adjust-sum-score nodes, the role type label text is replaced with a note that
        // the first submitter decides when a role has several handlers.
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType())){
            Label label = this.getView().getControl("roletypelabel");
            label.setText(ResManager.loadKDString("当角色有多个处理人时，以第一个提交的为准。",
                    "NodeRoleConfigPlugin_3", "opmc-epa-formplugin"));
        }
        // These four panels are visible only when the node is not a cross-score node.
        getView().setVisible(!flowNode.isCrossScore(), "flexpanelap1811", "flexpanelap1821", "flexpanelap18211", "flexpanelap18111");
        List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
        // Weight and sort handling and the appointpos required check run only when the parent's
        // node carries a role list.
        if (nodeRoleList != null){
            disableWeightAndSort();
            setAppointposMustInput();
        }

        // 初始化信息气泡
        initTips();
        // Binding made many setValue calls. Clearing the changed flag keeps that initial load from
        // counting as an edit by the user.
        getModel().setDataChanged(false);
    }

    private void disableWeightAndSort(){
        // rolePageIds is parsed the same way as in switchDeleteIconDisplay. Weight and sort become
        // editable on every listed page only when more than one role page exists. For example,
        // "[p1]" disables both fields on p1 and sets its weight to 100 and its sort to 1, while
        // "[p1, p2]" enables both fields on both pages and leaves their values unchanged.
        String rolePageIds = StringUtils.strip(this.getView().getParentView().getPageCache().get("rolePageIds"), "[]");
        ArrayList<String> rolePageIdList = Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));
        boolean enable = rolePageIdList.size() != 1;
        for(String rolePageId: rolePageIdList){
            IFormView view = getView().getView(rolePageId);
            view.setEnable(enable, new String[]{"roleweight", "turnoversort"});
            this.getView().sendFormAction(view);
        }
        // 只有一个角色时，权重只能为100，排序只能为1
        if (rolePageIdList.size() == 1){
            IFormView view = getView().getView(rolePageIdList.get(0));
            view.getModel().setValue("roleweight", 100);
            view.getModel().setValue("turnoversort", 1);
            this.getView().sendFormAction(view);
        }
    }

    /**
     * 当角色类型是指定岗位时，指定岗位必填
     */
    private void setAppointposMustInput(){
        // When no role type is selected, appointpos keeps its current required state. Only
        // APPOINT_POSITION marks the field as required, and nothing in this method sets it back to
        // optional.
        if (null == getModel().getValue("roletype")){
            return;
        }
        long roleTypeId = ((DynamicObject)getModel().getValue("roletype")).getLong("id");
        if (RoleTypeConstants.APPOINT_POSITION.equals(roleTypeId)){
            MulBasedataEdit appointposCtrl = (MulBasedataEdit)this.getControl("appointpos");
            appointposCtrl.setMustInput(true);
        }
    }

    /**
     * 渲染角色信息设置区域
     * @param nodeRole 节点角色
     */
    private void renderRole(NodeRoleBo nodeRole){
        // Copies the confjson flags and the role's outflow and minimum handler count into the
        // form. beforeBindData calls this before its nodeWeight check, so a positive node weight
        // then overrides the isscoreconfig value set here.
        JSONObject jsonStr = nodeRole.getConfjson();
        getModel().setValue("isscoreconfig", jsonStr.getBoolean("isscoreconfig"));
        getModel().setValue("isscoredesc", jsonStr.getBoolean("isscoredesc"));
        getModel().setValue("isscorenext", jsonStr.getBoolean("isscorenext"));
        getModel().setValue("isgradeedit", jsonStr.getBoolean("isgradeedit"));
        getModel().setValue("isgradecompute", jsonStr.getBoolean("isgradecompute"));
        getModel().setValue("isgradelevel", jsonStr.getBoolean("isgradelevel"));
        getModel().setValue("isevaluate", jsonStr.getBoolean("isevaluate"));
        getModel().setValue("isevaluatenext", jsonStr.getBoolean("isevaluatenext"));
        getModel().setValue("isgradenext", jsonStr.getBoolean("isgradenext"));
        getModel().setValue("totalrating", jsonStr.getString("totalrating"));
        getModel().setValue("outflowrule", nodeRole.getOutFlow());
        getModel().setValue("leasthandler", nodeRole.getMinNum());
    }

    /**
     * 展示角色类型页面
     * @param operationStatus 操作状态
     */
    private void showRoleTypePage(OperationStatus operationStatus){
        // Opens epa_roletype as a modal. It receives the current noderole JSON and the flow type,
        // and closedCallBack receives the result under the callback id epa_roletype.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_roletype");
        showParameter.setStatus(operationStatus);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_roletype"));
        // 传入当前节点配置信息
        showParameter.setCustomParam("noderole", getModel().getValue("noderole"));
        // 流程类型
        showParameter.setCustomParam("flowType", getView().getFormShowParameter().getCustomParam("flowType"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The returned data is cast to NodeRoleBo. When the dialog closes without data, nothing
        // changes. Otherwise the returned role replaces this page's role entirely: outflow
        // visibility, role fields, noderole and the parent copy are all refreshed from it.
        NodeRoleBo nodeRoleBo = (NodeRoleBo) closedCallBackEvent.getReturnData();
        if (null != nodeRoleBo) {
            // 只要返回了 NodeRoleBo 对象就更新页面角色信息
            showOutFlow(String.valueOf(nodeRoleBo.getRoleType()));
            showPageRoleType(nodeRoleBo);
            getModel().setValue("noderole", nodeRoleBo.toString());
            sendRoleDataToParentPage(nodeRoleBo.toString());
        }
    }

    private void showOutFlow(String roleType){
        // The role type id is compared as text, so a Long of 10 becomes "10". That role type hides
        // the outflow panel; every other id shows it.
        if (HRStringUtils.equals("10", roleType)){
            this.getView().setVisible(false, new String[]{"outflowruleap"});
        }
        else {
            this.getView().setVisible(true, new String[]{"outflowruleap"});
        }
    }

    /**
     * 展示页面的角色类型信息
     * @param nodeRoleBo 节点角色对象
     */
    private void showPageRoleType(NodeRoleBo nodeRoleBo){

        // A role name that is null or the literal text "null" is shown as an empty field.
        String rolename = (nodeRoleBo.getRoleName() != null && !"null".equals(nodeRoleBo.getRoleName())) ? nodeRoleBo.getRoleName() : "";
        getModel().setValue("rolename", rolename);
        getModel().setValue("roletype", nodeRoleBo.getRoleType());


        // Only three role types fill a second field. APPOINTOR fills designee2 and handlers,
        // APPOINT_POSITION fills appointpos, and APPOINT_DEPHEADER fills adminorg from secondF7.
        // For the first two, an empty multiUserOrPost list is given the single secondF7 id first,
        // so a role that keeps one id there still shows it.
        Long roleType = nodeRoleBo.getRoleType();
        if (roleType.equals(RoleTypeConstants.APPOINTOR)){
            List<Long> multiUserOrPost = nodeRoleBo.getMultiUserOrPost();
            if (multiUserOrPost.isEmpty()){
                long secondF7 = nodeRoleBo.getSecondF7();
                multiUserOrPost.add(secondF7);
            }
            getModel().setValue("designee2", nodeRoleBo.getMultiUserOrPost().toArray());
            if (CollectionUtils.isNotEmpty(nodeRoleBo.getUserBoList())) {
                // handlers receives the employee ids (depempId) of the stored users. designee2,
                // set just above, holds the ids of the multi-select list instead.
                getModel().setValue("handlers", nodeRoleBo.getUserBoList().stream().map(FlowUserBo::getDepempId).toArray());
            }
        }
        if (roleType.equals(RoleTypeConstants.APPOINT_POSITION)){
            List<Long> multiUserOrPost = nodeRoleBo.getMultiUserOrPost();
            if (multiUserOrPost.isEmpty()){
                long secondF7 = nodeRoleBo.getSecondF7();
                multiUserOrPost.add(secondF7);
            }
            getModel().setValue("appointpos", nodeRoleBo.getMultiUserOrPost().toArray());
        }
        if (roleType.equals(RoleTypeConstants.APPOINT_DEPHEADER)){
            getModel().setValue("adminorg", nodeRoleBo.getSecondF7());
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // roletype choices are narrowed by flow type, and appointpos hides positions that are
        // already chosen. A designee2 pick is cancelled and the handlers picker is opened in its
        // place, so people are always chosen through handlers and converted in afterF7Select. The
        // handlers picker is passed showeffect "0".
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "roletype":
                e.getCustomQFilters().add(getQFilterForRoleType());
                break;
            case "designee2":
                e.setCancel(true);
                BasedataEdit control = this.getView().getControl("handlers");
                control.click();
                break;
            case "handlers":
                FormShowParameter formShowParameter = e.getFormShowParameter();
                // 选择人员
                formShowParameter.setCustomParam("showeffect", "0");
                break;
            case "appointpos":
                e.getCustomQFilters().add(getQFilterForMultiUserOrPost("appointpos"));
                break;
            default:
                break;
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Only handlers selections are processed here. Person ids are gathered in a set, so two
        // selected employee rows that belong to the same person count once when compared with the
        // mapping result.
        String fieldKey = ((Control)evt.getSource()).getKey();
        if ("handlers".equals(fieldKey)){
            DynamicObjectCollection entryentity = getModel().getDataEntity().getDynamicObjectCollection("handlers");
            Set<Long> idSet = new HashSet<>(16);
            List<FlowUserBo> userBos = new ArrayList<>(10);
            if (!entryentity.isEmpty()) {
                for (DynamicObject dynamicObject : entryentity) {
                    long depempId = dynamicObject.getLong("fbasedataid_id");
                    long personId = dynamicObject.getDynamicObject("fbasedataid").getLong("person_id");
                    idSet.add(personId);
                    FlowUserBo userBo = new FlowUserBo();
                    userBo.setUserId(personId);
                    userBo.setDepempId(depempId);
                    userBos.add(userBo);
                }
            }
            List<Long> ids = new ArrayList<>(idSet);
            // Maps person id to platform user id. If none of the persons map, the error is shown
            // and both handlers and designee2 are cleared, leaving noderole as it was. If only
            // some map, a tip is shown and the unmapped persons are dropped.
            Map<Long, Long> userIdMap = FLOW_DEF_PROC_APPLICATION_SERVICE.getUserIdsByPersonIds(ids);
            if (null == userIdMap || userIdMap.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，添加失败，请联系管理员。",
                        "NodeRoleConfigPlugin_4", "opmc-epa-formplugin"));
                getModel().setValue("handlers", null);
                getModel().setValue("designee2", null);
            }
            else {
                if (userIdMap.size() < ids.size()){
                    this.getView().showTipNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，添加失败，请联系管理员。",
                            "NodeRoleConfigPlugin_4", "opmc-epa-formplugin"));
                }
                // For example, with persons 1, 2 and 3 selected and a mapping of {1→u1, 2→u2}: the
                // tip is shown, the entry for person 3 is dropped, and the two kept entries get u1
                // and u2 as their userId while keeping their employee ids.
                List<FlowUserBo> newBos = userBos.stream().filter(bo -> userIdMap.containsKey(bo.getUserId())).collect(Collectors.toList());
                newBos.forEach(bo -> bo.setUserId(userIdMap.get(bo.getUserId())));
                // noderole is written with the new user list before designee2 is set. Setting
                // designee2 runs the designee2 branch of propertyChanged, which re-reads noderole,
                // stores the user ids as multiUserOrPost and enforces the limit of 20. The
                // handlers write is ignored by propertyChanged.
                NodeRoleBo nodeRole = getNodeRoleBo();
                nodeRole.setUserBoList(newBos);
                getModel().setValue("noderole", nodeRole.toString());
                sendRoleDataToParentPage(nodeRole.toString());
                getModel().setValue("handlers", newBos.stream().map(FlowUserBo::getDepempId).toArray());
                getModel().setValue("designee2", userIdMap.values().toArray());
            }
        }
    }

    /**
     * Builds a "not in" filter from the base data ids already held in the field, so the picker
     * lists only entries that are not yet selected.
     */
    private QFilter getQFilterForMultiUserOrPost(String field) {
        DynamicObjectCollection userColl = (DynamicObjectCollection) getModel().getValue(field);
        List<Long> ids = userColl.stream().map( dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
        return new QFilter("id", "not in", ids);
    }

    private QFilter getQFilterForRoleType() {
        // Role types are matched by a letter inside processtype: "B" for flow type "2", "A" for
        // "1" and "F" for "3". Any other flow type returns null.
        String workflowType = (String)this.getView().getFormShowParameter().getCustomParam("flowType");
        QFilter qFilter = null;
        if (workflowType.equals("2")){
            qFilter = new QFilter("processtype", "like", "%B%");
        }
        else if (workflowType.equals("1")){
            qFilter = new QFilter("processtype", "like", "%A%");
        }
        else if (workflowType.equals("3")){
            qFilter = new QFilter("processtype", "like", "%F%");
        }
        return qFilter;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        // A change to noderole is skipped because this method itself writes noderole at the end,
        // and a change to handlers is skipped because afterF7Select handles it. Every other change
        // re-parses the role and the parent node, updates the role, and syncs at the end.
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        if (HRStringUtils.equals("noderole", fieldKey) || HRStringUtils.equals("handlers", fieldKey)){
            return;
        }
        NodeRoleBo nodeRole = getNodeRoleBo();
        JSONObject confJson = nodeRole.getConfjson();
        FlowNodeItemBo flowNode = JSONObject.parseObject(this.getView().getParentView().getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        switch (fieldKey) {
            case "roletype":
                // The role name is filled from the role type only while it is empty. The fields of
                // the other role types are cleared: APPOINTOR keeps designee2, APPOINT_POSITION
                // keeps appointpos, APPOINT_DEPHEADER keeps adminorg, and any other type clears
                // all three. For example, switching from APPOINTOR to APPOINT_POSITION clears
                // designee2, and setF7List then leaves multiUserOrPost and the user list empty.
                if (null != getModel().getValue("roletype")){
                    long roleTypeId = ((DynamicObject)getModel().getValue("roletype")).getLong("id");
                    nodeRole.setRoleType(roleTypeId);
                    if (HRStringUtils.isEmpty(getModel().getDataEntity().getString("rolename"))){
                        String roleName = ((DynamicObject)getModel().getValue("roletype")).getString("name");
                        getModel().setValue("rolename", roleName);
                        nodeRole.setRoleName(roleName);
                    }
                    if (RoleTypeConstants.APPOINTOR.equals(roleTypeId)){
                        if (null != getModel().getValue("adminorg")){
                            getModel().setValue("adminorg", null);
                        }
                        if (null != getModel().getValue("appointpos")){
                            getModel().setValue("appointpos", null);
                        }
                    }
                    else if (RoleTypeConstants.APPOINT_POSITION.equals(roleTypeId)){
                        if (null != getModel().getValue("adminorg")){
                            getModel().setValue("adminorg", null);
                        }
                        if (null != getModel().getValue("designee2")){
                            getModel().setValue("designee2", null);
                            setF7List(nodeRole, "designee2");
                        }
                    }
                    else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleTypeId)){
                        if (null != getModel().getValue("appointpos")){
                            getModel().setValue("appointpos", null);
                        }
                        if (null != getModel().getValue("designee2")){
                            getModel().setValue("designee2", null);
                            setF7List(nodeRole, "designee2");
                        }
                    }
                    else {
                        if (null != getModel().getValue("adminorg")){
                            getModel().setValue("adminorg", null);
                        }
                        if (null != getModel().getValue("appointpos")){
                            getModel().setValue("appointpos", null);
                        }
                        if (null != getModel().getValue("designee2")){
                            getModel().setValue("designee2", null);
                            setF7List(nodeRole, "designee2");
                        }
                    }
                    // secondF7 is reset on every role type change, and the layout is recomputed
                    // for the new type.
                    nodeRole.setSecondF7(0L);
                    changeRoleWidthStyle(roleTypeId, flowNode.getNodeType());
                }
                else {
                    // A cleared role type falls back to 0, which lays the page out with no
                    // role-specific field.
                    nodeRole.setRoleType(0L);
                    nodeRole.setSecondF7(0L);
                    changeRoleWidthStyle(0L, flowNode.getNodeType());
                }
                break;
            case "rolename":
                if (null != getModel().getValue("rolename")){
                    // Double quotes are removed from the stored name, but the model keeps the text
                    // as typed. If the cleaned name equals the selected type's name, also without
                    // quotes, the role type id is set again from that type.
                    String newRoleName = getModel().getDataEntity().getString("rolename");
                    // 去除双引号
                    if (newRoleName.contains("\"")){
                        newRoleName = newRoleName.replaceAll("\"", "");
                    }
                    nodeRole.setRoleName(newRoleName);
                    if (null != getModel().getValue("roletype")){
                        String roleName = ((DynamicObject)getModel().getValue("roletype")).getString("name");
                        // 去除双引号
                        if (roleName.contains("\"")){
                            roleName = roleName.replaceAll("\"", "");
                        }
                        if (HRStringUtils.equals(newRoleName, roleName)){
                            long roleTypeId = ((DynamicObject)getModel().getValue("roletype")).getLong("id");
                            nodeRole.setRoleType(roleTypeId);
                        }
                    }
                }
                else {
                    nodeRole.setRoleName("");
                }
                break;
            case "roleweight":
                // A marker keyed by the current user id plus "workflow_roleweight" is held in the
                // "epa" app cache only while the weight is stored. The weight goes into the
                // grandparent page cache under the grandparent page id + "ROLEWEIGHT" + node seq +
                // role seq. For example, page "P", node 2 and role 1 give "PROLEWEIGHT21", and an
                // entry of "50" is stored as "50.0".
                HRAppCache.get("epa").put(RequestContext.get().getCurrUserId() + "workflow_roleweight", "1");
                nodeRole.setRoleWeight(Double.parseDouble(getModel().getValue("roleweight").toString()));
                String cacheKey = getView().getParentView().getParentView().getPageId() + "ROLEWEIGHT" + flowNode.getNodeSeq() + nodeRole.getRoleSeq();
                this.getView().getParentView().getParentView().getPageCache().put(cacheKey, String.valueOf(nodeRole.getRoleWeight()));
                HRAppCache.get("epa").remove(RequestContext.get().getCurrUserId() + "workflow_roleweight");
                break;
            case "totalrating":
                // totalrating is the only field in this method that is written into confjson.
                confJson.put("totalrating", getModel().getValue("totalrating"));
                break;
            case "outflowrule":
                // The user's choice is stored first. A pending value in the page cache under
                // "outflow" + page id then replaces it. That value is applied between beginInit
                // and endInit so the setValue raises no further change event, and it is removed so
                // it applies only once. The interview outflow list is then rebuilt around it.
                nodeRole.setOutFlow(String.valueOf(getModel().getValue("outflowrule")));
                String outflowKey = "outflow" + getView().getPageId();
                if (!StringUtils.isEmpty(getView().getPageCache().get(outflowKey))) {
                    nodeRole.setOutFlow(getView().getPageCache().get(outflowKey));
                    getModel().beginInit();
                    getModel().setValue("outflowrule", nodeRole.getOutFlow());
                    getModel().endInit();
                    getView().getPageCache().remove(outflowKey);
                    // 绩效面试“以第一个提交人为准”更新
                    dealOutflowruleFormInterviewAuditNode(nodeRole);
                }
                break;
            case "leasthandler":
                // An empty entry stores 0 as the minimum handler count. Unlike the weight, the
                // count is cached in the "epa" app cache, under the grandparent page id +
                // "LEASTHANDLER" + node seq + role seq.
                if (!HRObjectUtils.isEmpty(getModel().getValue("leasthandler"))) {
                    int leasthandler = Integer.parseInt(getModel().getValue("leasthandler").toString());
                    nodeRole.setMinNum(leasthandler);
                } else {
                    nodeRole.setMinNum(0);
                }
                String leastHandlerCacheKey = new StringBuilder(getView().getParentView().getParentView().getPageId())
                        .append("LEASTHANDLER").append(flowNode.getNodeSeq()).append(nodeRole.getRoleSeq()).toString();
                HRAppCache.get("epa").put(leastHandlerCacheKey, String.valueOf(nodeRole.getMinNum()));
                break;
            case "turnoversort":
                // 和旧值对比，
                Integer oldValue = Integer.parseInt(args.getChangeSet()[0].getOldValue().toString());
                Integer newValue = Integer.parseInt(args.getChangeSet()[0].getNewValue().toString());
                if(!oldValue.equals(newValue)){
                    nodeRole.setTurnoversortChange(Boolean.TRUE);
                }
                nodeRole.setTurnoverSort(Integer.parseInt(getModel().getValue("turnoversort").toString()));
                break;
            case "designee2":
                DynamicObjectCollection userColl = (DynamicObjectCollection) getModel().getValue("designee2");
                // More than 20 entries brings up a tip and restores the previous ids. The early
                // return skips the sync, because the restoring setValue runs this branch again
                // with the old list, and that run syncs.
                if (userColl.size() > 20){
                    String maxUserTips = ResManager.loadKDString("最多只能添加20个指定人", "NodeRoleConfigPlugin_5", "opmc-epa-formplugin");
                    this.getView().showTipNotification(maxUserTips);
                    DynamicObjectCollection oldValues = (DynamicObjectCollection)args.getChangeSet()[0].getOldValue();
                    getModel().setValue("designee2", getOldValArr(oldValues));
                    return;
                }
                setF7List(nodeRole, "designee2");
                break;
            case "appointpos":
                DynamicObjectCollection postColl = (DynamicObjectCollection) getModel().getValue("appointpos");
                // Same pattern as designee2, with a limit of 10 positions.
                if (postColl.size() > 10){
                    String maxPostTips = ResManager.loadKDString("最多只能添加10个岗位", "NodeRoleConfigPlugin_6", "opmc-epa-formplugin");
                    this.getView().showTipNotification(maxPostTips);
                    DynamicObjectCollection oldValues = (DynamicObjectCollection)args.getChangeSet()[0].getOldValue();
                    getModel().setValue("appointpos", getOldValArr(oldValues));
                    return;
                }
                setF7List(nodeRole, "appointpos");
                break;
            case "adminorg":
                setSecondF7(nodeRole);
                break;
            case "reviewercanedit":
                // "1" means the reviewed person may edit. On nodes other than interview audit,
                // true fixes the outflow to "10" and locks the field, while false sets "30" and
                // unlocks it. When a flowId parameter exists, the grandparent page cache records
                // the change under "reviewercaneditchange:" + flowId. A node without a type also
                // takes the else branch.
                boolean reviewercanedit = HRStringUtils.equals(getModel().getDataEntity().getString("reviewercanedit"),"1");
                nodeRole.setReviewercanedit(reviewercanedit);

                // 非绩效面试审核节点：能修改指标则结果去向为自动提交上级，不能修改则能编辑结果去向
                if (null != flowNode.getNodeType() && !flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)){
                    if (reviewercanedit){
                        // 设置结果去向的outflowrule值为10
                        nodeRole.setOutFlow("10");
                        getModel().setValue("outflowrule", nodeRole.getOutFlow());

                        // 禁用结果去向下拉框显示自动提交上级
                        getView().setEnable(false, "outflowrule");
                    }
                    else {
                        // 如果为false，结果去向默认为全部参与
                        nodeRole.setOutFlow("30");
                        getModel().setValue("outflowrule", nodeRole.getOutFlow());

                        // 启用结果去向下拉框
                        getView().setEnable(true, "outflowrule");
                    }

                    // 记录该流程的被评估人可编辑设置已变更
                    if (getView().getFormShowParameter().getCustomParam("flowId") != null){
                        getView().getParentView().getParentView().getPageCache().put("reviewercaneditchange:"
                                + getView().getFormShowParameter().getCustomParam("flowId"), "true");
                    }
                }

                // 绩效面试审核节点：从页面缓存恢复“被评估人员能修改指标”设置
                else {
                    // Interview audit branch: a pending value in the page cache under
                    // "reviewercanedit" + page id overrides the edit. It is applied silently
                    // between beginInit and endInit and then removed.
                    String reviewercanedit1 = "reviewercanedit" + getView().getPageId();
                    if (!StringUtils.isEmpty(getView().getPageCache().get(reviewercanedit1))) {
                        nodeRole.setReviewercanedit(getView().getPageCache().get(reviewercanedit1).equals("1") ? true : false);
                        getModel().beginInit();
                        getModel().setValue("reviewercanedit", nodeRole.isReviewercanedit() ? "1" : "2");
                        getModel().endInit();
                        getView().getPageCache().remove(reviewercanedit1);
                    }
                }
                break;
            default:
                break;
        }
        // 属性变化后，同步 noderole 到父页面
        if (!"isscorenext".equals(fieldKey) && !"isevaluatenext".equals(fieldKey) &&
                !"isgradenext".equals(fieldKey) && !"isgradelevel".equals(fieldKey)) {
            getModel().setValue("noderole", nodeRole.toString());
            sendRoleDataToParentPage(nodeRole.toString());
        }
    }

    /**
     * Every call parses a new object. Changes to it reach the page only when it is serialized back
     * into noderole.
     */
    private NodeRoleBo getNodeRoleBo() {
        return JSONObject.parseObject(getModel().getValue("noderole").toString(), NodeRoleBo.class);
    }

    /**
     * Returns the base data ids of a multi-select value, in the form setValue accepts, so a
     * rejected selection can be restored. An empty collection gives an empty array.
     */
    private Object[] getOldValArr(DynamicObjectCollection entryentity) {
        List<Long> ids = new ArrayList<>(10);
        if (!entryentity.isEmpty()) {
            for (DynamicObject dynamicObject : entryentity) {
                ids.add(dynamicObject.getLong("fbasedataid_id"));
            }
        }
        return ids.toArray();
    }

    /**
     * Replaces multiUserOrPost with the ids now in the field; it is used for both designee2 and
     * appointpos. When the field is empty, the user list is emptied too, so a cleared field leaves
     * no handlers behind.
     */
    private void setF7List(NodeRoleBo nodeRole, String fieldVal){
        DynamicObjectCollection entryentity = (DynamicObjectCollection) getModel().getValue(fieldVal);
        List<Long> ids = new ArrayList<>(10);
        if (!entryentity.isEmpty()) {
            for (DynamicObject dynamicObject : entryentity) {
                long depempId = dynamicObject.getLong("fbasedataid_id");
                ids.add(depempId);
            }
        }
        nodeRole.setMultiUserOrPost(ids);
        if(CollectionUtils.isEmpty(ids)){
            nodeRole.setUserBoList(Collections.emptyList());
        }
    }

    /**
     * Stores the selected adminorg id as secondF7, or 0 when the field is empty.
     */
    private void setSecondF7(NodeRoleBo nodeRole){
        if (null != getModel().getValue("adminorg")){
            nodeRole.setSecondF7(((DynamicObject)getModel().getValue("adminorg")).getLong("id"));
        }
        else {
            nodeRole.setSecondF7(0L);
        }
    }


    /**
     * 根据角色类型和当前节点类型，改变布局风格
     * @param roleType 角色类型
     * @param nodeType 节点类型
     */
    private void changeRoleWidthStyle(long roleType, long nodeType){
        // Builds layout metadata for the controls: "w" carries a width, "h" a height, and "s" a
        // style map whose "m" map takes an "r" entry. The starting values, 49% and 20% widths,
        // 66px height and 214px role type width, apply unless a branch replaces them.
        Map<String, Object> roleNameMap = new HashMap<>(16);
        Map<String, Object> roleTypeWidthMap = new HashMap<>(16);
        Map<String, Object> roleTypeMap = new HashMap<>(16);
        Map<String, Object> leasthandlerMap = new HashMap<>(16);
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> s = new HashMap<>(16);
        Map<String, Object> m = new HashMap<>(16);
        String width = "49%";
        String otherWidth = "20%";
        String guessWhat = "";
        String height = "66px";
        String roleTypeWidth = "214px";
        // 节点类型为空，尝试从父页面缓存中取
        if (nodeType == 0L) {
            String oldVal = getView().getParentView().getPageCache().get("curnodeOldVal");
            if (HRStringUtils.isEmpty(oldVal)) {
                return;
            }
            nodeType = Long.parseLong(oldVal);
        }
        // Node types outside the six listed get the compact layout: a 20% role name, a 183px role
        // type and outflow width, and 40px under "r".
        if (!NodeTypeConstants.INDICATOR_FORMULATE.equals(nodeType) && !NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType) &&
                !NodeTypeConstants.INDICATOR_CONFIRM.equals(nodeType) && !NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType) &&
                !NodeTypeConstants.INTERVIEW_AUDIT.equals(nodeType) && !NodeTypeConstants.INTERVIEW_WRITE.equals(nodeType)){
            width = "20%";
            otherWidth = "19%";
            roleTypeWidth = "183px";
            // guessWhat names the one field shown for an appointing role type. Left empty, no
            // extra field is resized.
            if (RoleTypeConstants.APPOINTOR.equals(roleType)){
                guessWhat = "designee2";
            }
            else if (RoleTypeConstants.APPOINT_POSITION.equals(roleType)){
                guessWhat = "appointpos";
            }
            else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType)){
                guessWhat = "adminorg";
            }
            else {
                otherWidth = "20%";
                width = "35%";
            }
            m.put("r", "40px");
        }
        else {
            // Within the six listed node types, the role panel height becomes 80px, except on
            // indicator audit nodes, which keep 66px.
            if (!NodeTypeConstants.INDICATOR_AUDIT.equals(nodeType)){
                height = "80px";
            }
            if (RoleTypeConstants.APPOINTOR.equals(roleType) || RoleTypeConstants.APPOINT_POSITION.equals(roleType) ||
                    RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType)){
                width = "34%";
                otherWidth = "25%";
                if (RoleTypeConstants.APPOINTOR.equals(roleType)){
                    guessWhat = "designee2";
                }
                else if (RoleTypeConstants.APPOINT_POSITION.equals(roleType)){
                    guessWhat = "appointpos";
                }
                else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(roleType)){
                    guessWhat = "adminorg";
                }
            }
            else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                width = "60%";
            }
            m.put("r", "0px");
        }
        s.put("m", m);
        roleNameMap.put("s", s);
        roleNameMap.put("w", new LocaleString(width));
        leasthandlerMap.put("w", new LocaleString(width));
        this.getView().updateControlMetadata("rolename", roleNameMap);
        this.getView().updateControlMetadata("leasthandler", leasthandlerMap);
        roleTypeMap.put("h", new LocaleString(height));
        roleTypeWidthMap.put("w", new LocaleString(roleTypeWidth));
        this.getView().updateControlMetadata("roleflexpanel", roleTypeMap);
        this.getView().updateControlMetadata("roletype", roleTypeWidthMap);
        this.getView().updateControlMetadata("outflowrule", roleTypeWidthMap);
        // When a role-specific field is shown, it and leasthandler take otherWidth, replacing the
        // width leasthandler got above. For example, an APPOINTOR role on a node type outside the
        // six gives: role name 20%, designee2 and leasthandler 19%, role type and outflow 183px,
        // panel 66px.
        if (HRStringUtils.isNotEmpty(guessWhat)){
            map.put("w", new LocaleString(otherWidth));
            this.getView().updateControlMetadata(guessWhat, map);
            this.getView().updateControlMetadata("leasthandler", map);
        }
    }

    /**
     * 同步 noderole 到父页面
     * @param nodeRoleStr json字符串，代表noderole
     */
    private void sendRoleDataToParentPage(String nodeRoleStr){
        // The parent's indexnoderole field receives the flag, this page's id and the role JSON.
        // The role JSON is null when the role is deleted. sendFormAction pushes the parent view's
        // change out from this page.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("flag", getView().getPageCache().get("flag"));
        jsonObject.put("pageId", getView().getPageId());
        jsonObject.put("noderole", nodeRoleStr);
        this.getView().getParentView().getModel().setValue("indexnoderole", jsonObject);
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 批量调分节点角色对应的页面隐藏一些控件
     */
    private void hideItemForAdjustSumcore(IFormView view){
        // Reads flownode from the given view, which beforeBindData passes as the parent. On batch
        // adjust-sum-score nodes, weight, sort and the listed panels are hidden.
        FlowNodeItemBo flowNode = JSONObject.parseObject(view.getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        if (null != flowNode.getNodeType() && flowNode.getNodeType().equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)){
            getView().setVisible(false, new String[]{"roleweight", "percent", "turnoversort", "flexpanelap17",
                    "openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap1"});
        }
    }

    /**
     * 指标流程下节点角色页面分节点处理
     */
    private void dealRoleItemForIndicatorWf(long roleType){
        // In indicator flows, weight, sort, the delete icon and the listed panels are hidden for
        // every node type. Indicator audit nodes then show the reviewer edit panel and
        // flexpanelap1 in place of the role type label. A node without a type returns before the
        // style changes.
        FlowNodeItemBo flowNode = JSONObject.parseObject(this.getView().getParentView().getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        getView().setVisible(true, new String[]{"roletypelabel"});
        getView().setVisible(false, new String[]{"roleweight", "percent", "turnoversort", "flexpanelap17",
                "openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap1", "flexpanelap19",
                "flexauditcanedit", "deleteicon"});
        // 获取当前所处节点类型
        if (null == flowNode.getNodeType()){
            return;
        }

        if (flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_FORMULATE)){

        }
        if (flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_AUDIT)){
            getView().setVisible(true, new String[]{"flexauditcanedit", "flexpanelap1"});
            getView().setVisible(false, new String[]{"roletypelabel"});
        }
        if (flowNode.getNodeType().equals(NodeTypeConstants.INDICATOR_CONFIRM)){

        }
        changeBcAndMarginLeftStyle(roleType, flowNode.getNodeType());
    }

    /**
     * 绩效面试流程节点角色页面处理
     * @param roleType 角色类型
     */
    private void dealRoleItemForInterviewWf(long roleType){
        // In interview flows, weight, sort, the delete icon and the listed panels are hidden for
        // every node type. Only interview audit nodes show the outflow panel and field; on all
        // other node types the outflow field stays hidden.
        FlowNodeItemBo flowNode = JSONObject.parseObject(this.getView().getParentView().getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        getView().setVisible(true, new String[]{"roletypelabel"});
        getView().setVisible(false, new String[]{"roleweight", "percent", "turnoversort", "flexpanelap17",
                "openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap1", "flexpanelap19",
                "flexauditcanedit", "deleteicon"});
        // 获取当前所处节点类型
        if (null == flowNode.getNodeType()){
            return;
        }

        if (flowNode.getNodeType().equals(NodeTypeConstants.INTERVIEW_AUDIT)){
            getView().setVisible(true, new String[]{"flexauditcanedit", "flexpanelap1", "outflowruleap", "outflowrule"});
            getView().setVisible(false, new String[]{"roletypelabel"});
        }
        else {
            getView().setVisible(false, new String[]{"outflowrule"});
        }
        changeBcAndMarginLeftStyle(roleType, flowNode.getNodeType());
    }

    /**
     * 绩效流程下节点角色页面分节点处理
     */
    private void dealRoleItemForEvaluateWf(long roleType){
        // In evaluation flows, evaluation audit nodes hide weight and sort. Batch adjust-sum-score
        // nodes hide the expand panel and delete icon and make evaviewperm visible and required;
        // any other node type hides it, makes it optional and clears it. Score and batch sum-score
        // nodes show the outflow and score panels.
        FlowNodeItemBo flowNode = JSONObject.parseObject(this.getView().getParentView().getModel()
                .getValue("flownode").toString(), FlowNodeItemBo.class);
        getView().setVisible(true, new String[]{"roletypelabel"});
        // 获取当前所处节点类型
        if (null == flowNode.getNodeType()){
            return;
        }

        if (flowNode.getNodeType().equals(NodeTypeConstants.EVALUATE_AUDIT)){
            getView().setVisible(false, new String[]{"roleweight", "percent", "turnoversort", "flexpanelap17",
                    "openorclose", "flexpanelap11", "flexpanelap12", "flexpanelap16", "flexpanelap19", "deleteicon"});
        }
        else if (flowNode.getNodeType().equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)){
            getView().setVisible(false, new String[]{"openorclose", "deleteicon"});
            dealEvaviewperm(true);
        }
        else {
            dealEvaviewperm(false);
            getModel().setValue("evaviewperm", "");
        }

        if (flowNode.getNodeType().equals(NodeTypeConstants.EVALUATE_SCORE) || flowNode.getNodeType().equals(NodeTypeConstants.BATCH_EVALUSUMSCORE)){
            getView().setVisible(true, new String[]{"outflowruleap", "flexpanelap1",
                    "flexpanelap2", "flexpanelap3", "flexpanelap4"});
            getView().setVisible(false, new String[]{"roletypelabel"});
        }
        else {
            getView().setVisible(false, new String[]{"flexpanelap1"});
            getView().setVisible(true, new String[]{"roletypelabel"});
        }

        // Only batch adjust-sum-score nodes also get the white background and zero left margin.
        // Other evaluation nodes only get the width layout.
        if (flowNode.getNodeType().equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)){
            changeBcAndMarginLeftStyle(roleType, flowNode.getNodeType());
        }
        else {
            changeRoleWidthStyle(roleType, flowNode.getNodeType());
        }
    }

    /**
     * 修改 coreinfoap 的背景色和 infopanelap 的左外边距
     *
     * @param roleType 角色类型
     * @param nodeType 节点类型
     */
    private void changeBcAndMarginLeftStyle(long roleType, long nodeType) {
        // 修改 coreinfoap 的背景色
        HashMap<String, Object> fieldMap = new HashMap<>();
        fieldMap.put("bc", "white");
        this.getView().updateControlMetadata("coreinfoap", fieldMap);

        // The nested map s → m → l carries the left margin of infopanelap. The width layout is
        // applied after both style changes.
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> s = new HashMap<>();
        Map<String, Object> m = new HashMap<>();
        m.put("l", "0px");
        s.put("m", m);
        map.put("s", s);
        this.getView().updateControlMetadata("infopanelap", map);
        changeRoleWidthStyle(roleType, nodeType);
    }
    
    /**
     * 设置是否允许评估人查看，处理批量调分节点
     * @param flag 是否显示并必录
     */
    private void dealEvaviewperm(boolean flag) {
        // One flag drives both the visibility of flexpanelap19 and whether evaviewperm is
        // required, so the field is never required while its panel is hidden.
        getView().setVisible(flag, "flexpanelap19");
        ComboEdit evaviewperm = (ComboEdit) this.getControl("evaviewperm");
        // 设置必录
        evaviewperm.setMustInput(flag);
    }
}
