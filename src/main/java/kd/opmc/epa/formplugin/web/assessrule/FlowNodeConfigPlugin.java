/*
 * Backs the node-configuration panel that sits inside a parent flow-definition page and hosts one
 * embedded role-configuration page per role. The node being edited travels as a JSON-serialized
 * FlowNodeItemBo. beforeBindData reads it from the show parameter. Each edit in propertyChanged
 * re-parses it from the flownode field through getFlowNode, changes that copy, writes it back and
 * pushes it into the parent's indexflownode field through sendNodeDataToParentPage. Role pages
 * report their changes into this page's indexnoderole field, where roles are matched by flag,
 * synchronized against each other and re-serialized. The page cache holds the open role page ids
 * as a bracketed list string plus the flow and node sequence numbers; beforeBindData and
 * showFlexPanelAp fill it, and every later handler reads it.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.FlowNodeConfigConstants;
import kd.opmc.epa.common.constants.PassNodeConstants;
import kd.opmc.epa.formplugin.web.utils.ChangeNodeNameUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowDefProcApplicationService;
import kd.opmc.pbs.business.model.FlowDefProcItemBo;
import kd.opmc.pbs.business.model.FlowNodeBo;
import kd.opmc.pbs.business.model.FlowNodeItemBo;
import kd.opmc.pbs.business.model.FlowUserBo;
import kd.opmc.pbs.business.model.NodeRoleBo;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;
import kd.opmc.pbs.common.constants.NodeTypeConstants;
import kd.opmc.pbs.common.constants.RoleTypeConstants;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 流程节点配置
 */
public class FlowNodeConfigPlugin extends HRDataBaseEdit implements FlowNodeConfigConstants, AfterF7SelectListener, BeforeF7SelectListener {
    /**
     * Shared service instance, used only by afterF7Select to map the selected persons to platform
     * user ids.
     */
    private static final FlowDefProcApplicationService FLOW_DEF_PROC_APPLICATION_SERVICE = FlowDefProcApplicationService.getInstance();
    private static final Log LOG = LogFactory.getLog(FlowNodeConfigPlugin.class);

    private static final String FLOW_NODE = "flownode";
    private static final String NODE_NAME = "nodename";
    private static final String NODE_TYPE = "nodetype";
    private static final String NODE_WEIGHT = "nodeweight";
    private static final String FLOW_TYPE = "flowType";
    /**
     * Value of the flowType show parameter compared against throughout. The code also branches on
     * the literal values "2" and "3", and these three values together choose layouts, lookup
     * filters and node-type orderings.
     */
    private static final String FLOW_INDICATOR = "1";
    private static final String APPROVER = "approver";
    private static final String SUBSTITUTE = "substitute";
    private static final String DESIGNEE2 = "designee2";
    private static final String DESIGNEE = "designee";
    private static final String CROSSCORE = "crossscore";
    private static final String SUPPORTTOTALSCORE = "supporttotalscore";
    private static final String ISCOPY = "iscopy";
    private static final String COPYPERSON = "copyperson";
    private static final String COPYAPPOINTPERSON = "copyappointperson";
    private static final String MANUALOP = "manualop";
    private static final String SAVEAUDITJUMP = "sameauditjump";
    private static final String SAMEJUMP = "samejump";
    /**
     * Used as two bounds: the largest number of roles a single node may hold, checked before a
     * role is added, and the largest role-sequence suffix that refreshRoleWeightCache removes from
     * the parent's weight cache.
     */
    private static final Integer TEN = 10;
    private static final String ADJUSETSCORELOWERLIMIT = "adjusetscorelowerlimit";
    private static final String ADJUSTSCOREUPLIMIT = "adjustscoreuplimit";
    private static final String INDEX_NODE_ROLE = "indexnoderole";
    private static final String INDEX_FLOW_NODE = "indexflownode";
    private static final String PAGE_ID = "pageId";
    private static final String ROLE_PAGE_IDS = "rolePageIds";
    private static final String NODE_NAMES = "nodeNames";
    private static final String NODE_ROLE = "noderole";
    private static final String COPYAPPOINTADMINORG = "copyappointadminorg";
    private static final String COPYAPPOINTPOS = "copyappointpos";
    private  static final String SUBSTITUEAPPOINTPOS ="appointpos";
    private   static final String SUBSTITUEAPPOINTADMINORG = "adminorg";

    /**
     * Page-cache key set to "1" when confirmCallBack writes the old node type back. The nodetype
     * change event that follows is then accepted without a new confirmation, and propertyChanged
     * resets the key to "0".
     */
    private static final String NODETYPECANCELFLAG = "nodeTypeCancelFlag";


    /**
     * Besides the click keys, node type, substitute role, the designee picker, handlers and copy
     * person get the F7 hooks handled in beforeF7Select. Only handlers also gets afterF7Select,
     * because beforeF7Select redirects designee picking to that control.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("addrole");
        addClickListeners("addplus");
        addClickListeners("openall");
        addClickListeners("closeall");
        // 类型、替代角色加F7校验
        BasedataEdit nodetypeEdit = this.getView().getControl(NODE_TYPE);
        nodetypeEdit.addBeforeF7SelectListener(this);
        BasedataEdit substituteEdit = this.getView().getControl(SUBSTITUTE);
        substituteEdit.addBeforeF7SelectListener(this);
        BasedataEdit designee2 = this.getView().getControl(DESIGNEE2);
        designee2.addBeforeF7SelectListener(this);
        BasedataEdit handlers = this.getView().getControl("handlers");
        handlers.addBeforeF7SelectListener(this);
        handlers.addAfterF7SelectListener(this);
        BasedataEdit copypersonEdit = this.getView().getControl(COPYPERSON);
        copypersonEdit.addBeforeF7SelectListener(this);
    }

    /**
     * Loads the node from the flownode show parameter and fills this page's fields from it. It
     * also creates the cached sequence data, the role flags and the embedded role pages. The
     * flowSeq, nodeSeq and nodeNames show parameters must be present, because each is converted
     * with toString.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        FlowNodeItemBo flowNode = JSONObject.parseObject(parameter.getCustomParam(FLOW_NODE).toString(), FlowNodeItemBo.class);
        String flowType = (String) (parameter.getCustomParam(FLOW_TYPE));
        // A null or 0 node type means no type has been picked yet, so the whole configuration area
        // stays hidden until one is chosen.
        if(null != flowNode.getNodeType() && !flowNode.getNodeType().equals(0L)){
            //显示节点配置模块
            this.getView().setVisible(true,"flexpanelap51","adjustflex","nodeweightflex","flexpanelap71","flexpanelap2","flexpanelap20","otherap");
        } else {
            //隐藏节点配置模块
            this.getView().setVisible(false,"flexpanelap51","adjustflex","nodeweightflex","flexpanelap71","flexpanelap2","flexpanelap20","otherap");
        }
        //隐藏角色全部展开/收起
        this.getView().setVisible(false, "openorcloseap");
        //保存节点上下顺序、节点名称列表以供计算节点名称使用
        this.getView().getPageCache().put("flowSeq",parameter.getCustomParam("flowSeq").toString());
        // The nodeSeq cached here later overrides the sequence inside the node JSON in
        // getFlowNode. flowSeq and nodeSeq also travel with every update sent to the parent page.
        this.getView().getPageCache().put("nodeSeq", parameter.getCustomParam("nodeSeq").toString());
        this.getView().getPageCache().put(NODE_NAMES,parameter.getCustomParam(NODE_NAMES).toString());
        this.getModel().setValue(NODE_NAME, flowNode.getNodeName());
        this.getModel().setValue(NODE_WEIGHT, flowNode.getNodeWeight());
        this.getModel().setValue(NODE_TYPE, flowNode.getNodeType());
        this.getModel().setValue(SUBSTITUTE,flowNode.getHandlerType());
        if (RoleTypeConstants.APPOINT_DEPHEADER.equals(flowNode.getHandlerType())) {
            //指定组织管理员

            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG,flowNode.getAppointment());
        } else if (RoleTypeConstants.APPOINTOR.equals(flowNode.getHandlerType())){
            // The node may carry only the single appointment id. When the multi-value list is
            // empty, that id is added so the multi-select field still shows it. The
            // appointed-position branch below uses the same fallback.
            List<Long> multiUserOrPost = flowNode.getMultiUserOrPost();
            if (multiUserOrPost.isEmpty()){
                long appointment = flowNode.getAppointment();
                multiUserOrPost.add(appointment);
            }
            this.getModel().setValue(DESIGNEE2, flowNode.getMultiUserOrPost().toArray());
            // Handlers are stored as FlowUserBo entries. Only their depemp ids go into the
            // handlers field, matching what afterF7Select writes back.
            if(CollectionUtils.isNotEmpty(flowNode.getUserBoList())) {
                this.getModel().setValue("handlers", flowNode.getUserBoList().stream().map(FlowUserBo::getDepempId).toArray());
            }

        }else if( RoleTypeConstants.APPOINT_POSITION.equals(flowNode.getHandlerType())){
            List<Long> multiUserOrPost = flowNode.getMultiUserOrPost();
            if (multiUserOrPost.isEmpty()){
                long appointment = flowNode.getAppointment();
                multiUserOrPost.add(appointment);
            }
            this.getModel().setValue(SUBSTITUEAPPOINTPOS, flowNode.getMultiUserOrPost().toArray());

        }
        //这些节点类型不支持添加角色
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType())
            || NodeTypeConstants.EVALUATE_AUDIT.equals(flowNode.getNodeType())
                || NodeTypeConstants.INTERVIEW_AUDIT.equals(flowNode.getNodeType())) {
            // These three node types cannot take more roles, so role adding is hidden.
            // dealSwitchNodeView applies the same rule when the type is switched later.
            this.getView().setVisible(false, "addroleap");
            //隐藏角色全部展开/收起
            this.getView().setVisible(false, "openorcloseap");
        }
        //加载角色配置页面
        List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
        // Every role needs a flag, because roles are later found, replaced and deleted by flag.
        // Roles without one get a random six-character flag, and the node is re-serialized further
        // down so the new flags are kept.
        for (NodeRoleBo nodeRole : nodeRoleList) {
            if ( HRStringUtils.isEmpty(nodeRole.getFlag()) ) {
                nodeRole.setFlag(RandomStringUtils.randomAlphanumeric(6));
            }
            this.buildShowAp(nodeRole,status);
        }
        // With a single role the expand/collapse strip stays hidden. With two or more it starts in
        // the expanded state, so only the collapse-all button is shown.
        if ( nodeRoleList.size() > 1 ) {
            //显示角色全部收起、全部展开，默认展开
            this.getView().setVisible(true, "closeall", "openorcloseap");
            this.getView().setVisible(false, "openall");
        }
        // Written after the missing flags were assigned, so the stored JSON already holds them for
        // later lookups by flag.
        this.getModel().setValue(FLOW_NODE, flowNode.toString());
        // Cross-score is a two-value combo stored as "1"/"0". Manual operation, a few steps below,
        // uses "2" for manual and "1" otherwise, and propertyChanged reads these same codes back.
        this.getModel().setValue(CROSSCORE, flowNode.isCrossScore()?"1":"0");
        this.getModel().setValue(SUPPORTTOTALSCORE, flowNode.isSupportTotalScore());
        this.getModel().setValue(ISCOPY,flowNode.isCopy());
        this.getModel().setValue(COPYPERSON,flowNode.getCopyPerson());
        if (RoleTypeConstants.APPOINT_DEPHEADER.equals(flowNode.getCopyPerson())) {
            //指定组织管理员
            this.getModel().setValue(COPYAPPOINTADMINORG,flowNode.getCopyAppointPerson());
        } else if(RoleTypeConstants.APPOINTOR.equals(flowNode.getCopyPerson())) {
            this.getModel().setValue(COPYAPPOINTPERSON, flowNode.getCopyAppointPerson());
        } else if(RoleTypeConstants.APPOINT_POSITION.equals(flowNode.getCopyPerson())) {
            // 指定岗位
            this.getModel().setValue(COPYAPPOINTPOS, flowNode.getCopyAppointPerson());
        }
        this.getModel().setValue(MANUALOP,flowNode.isManualop()?"2":"1");
        this.getModel().setValue(SAVEAUDITJUMP,flowNode.isSameauditjump());
        // Both jump checkboxes show the same sameauditjump flag. Which of the two is visible
        // depends on the flow and node type and is decided further down.
        this.getModel().setValue(SAMEJUMP,flowNode.isSameauditjump());
        // Cross-role scoring excludes total-score support, manual operation and same-handler jump.
        // propertyChanged applies the same rule when crossscore is switched on.
        if(flowNode.isCrossScore()) {
            this.getModel().setValue(SUPPORTTOTALSCORE, Boolean.FALSE);
            this.getView().setEnable(false, SUPPORTTOTALSCORE);
            this.getView().setEnable(false, MANUALOP, SAMEJUMP);
        } else {
            this.getView().setEnable(true, SUPPORTTOTALSCORE);
            this.getView().setEnable(true, MANUALOP, SAMEJUMP);
        }
        //调整分下限
        String isSetLowerlimitNull = this.getView().getParentView().getPageCache().get("ISSETNULL" + ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
        if (null != flowNode.getAdjusetScoreLowerlimit() &&
                (flowNode.getAdjusetScoreLowerlimit().compareTo(new BigDecimal(0)) != 0 ||
                        (flowNode.getAdjusetScoreLowerlimit().compareTo(new BigDecimal(0)) == 0 &&
                                null == isSetLowerlimitNull))) {
            this.getModel().setValue(ADJUSETSCORELOWERLIMIT,flowNode.getAdjusetScoreLowerlimit());
        } else if (null != isSetLowerlimitNull && "1".equals(isSetLowerlimitNull)) {
            //设为空
            this.getModel().setValue(ADJUSETSCORELOWERLIMIT,null);
        }
        //调整分上限
        String isSetUplimitNull = this.getView().getParentView().getPageCache().get("ISSETNULL" + ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
        if (null != flowNode.getAdjustScoreUplimit() &&
                (flowNode.getAdjustScoreUplimit().compareTo(new BigDecimal(0)) != 0 ||
                        (flowNode.getAdjustScoreUplimit().compareTo(new BigDecimal(0)) == 0 && null == isSetUplimitNull))) {
            this.getModel().setValue(ADJUSTSCOREUPLIMIT,flowNode.getAdjustScoreUplimit());
        } else if (null != isSetUplimitNull && "1".equals(isSetUplimitNull)) {
            //设为空
            this.getModel().setValue(ADJUSTSCOREUPLIMIT,null);
        }
        //显示节点收起按钮
        this.getView().setVisible(true,"nodeclose");
        //隐藏上级页面流程节点全部展开
        this.getView().getParentView().setVisible(false,"flexpanelap1");
        //通知上级页面刷新
        this.getView().sendFormAction(this.getView().getParentView());
        //审核跳转默认隐藏
        this.getView().setVisible(false, SAVEAUDITJUMP);
        this.getView().setVisible(false, SAMEJUMP);
        this.getView().setVisible(false, "handlers");
        // For flow types "1" and "3" the hint label carries the multi-handler rule. Only
        // INDICATOR_AUDIT nodes replace it with the outflow-rule text and show the audit-jump
        // checkbox. For other flow types, scoring and summary-scoring nodes show the same-handler
        // jump and the outflow-rule text.
        if (HRStringUtils.equals(flowType, FLOW_INDICATOR) || HRStringUtils.equals(flowType, "3")) {
            Label label = this.getView().getControl("labelap6");
            label.setText(ResManager.loadKDString("当角色有多个处理人时，以第一个提交的为准。",
                    "FlowNodeConfigPlugin_0", "opmc-epa-formplugin", new Object[0]));
            if (NodeTypeConstants.INDICATOR_AUDIT.equals(flowNode.getNodeType())) {
                label.setText(ResManager.loadKDString("流出规则与被替代角色的流出规则保持一致。",
                        "FlowNodeConfigPlugin_1", "opmc-epa-formplugin", new Object[0]));
                this.getView().setVisible(true, SAVEAUDITJUMP);
            }
        } else {
            //显示跳转
            if ( NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType())
                    || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType()) ) {
                this.getView().setVisible(true, SAMEJUMP);
            }
            if ( NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType())
                    || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType()) ) {
                Label label = this.getView().getControl("labelap6");
                label.setText(ResManager.loadKDString("流出规则与被替代角色的流出规则保持一致。",
                        "FlowNodeConfigPlugin_1","opmc-epa-formplugin", new Object[0]));
            }
        }

        // The name width depends on both flow type and node type, so it is applied here and again
        // after every node type change or cancelled change.
        changeWidthByWork(flowType, flowNode.getNodeType());

        //处理角色删除图标显示
        this.switchDeleteIconDisplay();

    }

    /**
     * Resizes the node-name field through its control metadata. Flow type "2" picks the width by
     * node type: 34% for EVALUATE_SCORE and BATCH_ADJUSTSUMSCORE, 45% for BATCH_EVALUSUMSCORE, 49%
     * for any other type. Every other flow type keeps 49% and sets the right margin to 0px through
     * the style map. A 214px minimum width is always applied, and flowType must be non-null.
     */
    private void changeWidthByWork(String flowType, Long nodeType) {
        Map<String, Object> map = new HashMap<>(16);
        String width = "49%";
        if(flowType.equals("2")) {
            if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)) {
                //绩效 评估评分
                width = "34%";
            } else if (NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(nodeType)) {
                //绩效 评估汇总评分
                width = "45%";
            } else if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeType)) {
                //绩效 调整汇总评分
                width = "34%";
            }
        } else {
            Map<String,Object> s = new HashMap<>(16);
            Map<String,Object> m = new HashMap<>(16);
            m.put("r", "0px");
            s.put("m", m);
            map.put("s", s);
        }
        map.put("w", new LocaleString(width));
        map.put("minwidth", new LocaleString("214px"));
        this.getView().updateControlMetadata(NODE_NAME, map);
    }

    /**
     * Runs after the model is filled, so the decisions here can read bound values such as iscopy.
     * In view status the node-level fields are locked and role adding is hidden. Flow types "1"
     * and "3" hide node weight, cross-score, role adding, total score and all copy fields, and
     * type "3" also hides manual operation.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        if(OperationStatus.VIEW.equals(parameter.getStatus())){
            //如果是查看，则全字段不可编辑
            this.getView().setEnable(false, NODE_NAME,NODE_WEIGHT,NODE_TYPE,APPROVER,DESIGNEE,SUBSTITUTE,DESIGNEE2);
            this.getView().setVisible(false,"addroleap");
        }
        initTips();
        // Cast to Boolean and unboxed, so the iscopy field must hold a value once the data is
        // bound.
        Boolean iscopy=(Boolean) this.getModel().getValue(ISCOPY);
        if (!iscopy){
            this.getView().setVisible(false,COPYPERSON);
        }else {
            this.getView().setVisible(true,COPYPERSON);
        }
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        if(FLOW_INDICATOR.equals(workflowType) || "3".equals(workflowType)) {
            this.getView().setVisible(false, "nodeweightflex", "crossscoreap", "addroleap", "openorcloseap",
                    SUPPORTTOTALSCORE, "flexpanelap21", ISCOPY, COPYPERSON, COPYAPPOINTPERSON, COPYAPPOINTPOS, COPYAPPOINTADMINORG);
        }
        if (HRStringUtils.equals(workflowType, "3")) {
            this.getView().setVisible(false, "manualopflex");//	面试评估去掉人工操作、人工操作提示标签
        }
    }

    /**
     * 角色设置提示直接显示在标签上
     */
    protected void initTips() {
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId("epa_nodeconfig");
        // Each field key in the tips map becomes a text tip on that control. Only the first string
        // the set's iterator yields is shown, and keys with an empty set are skipped.
        tipsMap.forEach((key, value) -> {
            if (value.size() == 0)
                return;
            Map<String, Object> textProps = new HashMap<>(16);
            Tips textTips = new Tips();
            textTips.setType("text");
            textTips.setContent(new LocaleString(value.toArray(new String[0])[0]));
            textProps.put("tips", textTips);
            this.getView().updateControlMetadata(key, textProps);
        });

    }


    /**
     * 角色卡片
     *
     * @param nodeRole 角色
     */
    private void buildShowAp(NodeRoleBo nodeRole,OperationStatus status) {
        // 角色卡片容器
        Container contentAp = this.getControl("coreinfoap");
        // Every role gets its own flex panel with a generated unique key inside coreinfoap, and
        // its role form is opened into that panel. Panels and role pages therefore correspond one
        // to one.
        List<Map<String, Object>> controls = new ArrayList<>();
        // 页签
        FlexPanelAp cardAp = (FlexPanelAp) new HRFlexPanelAp.Builder("coreinfoap" + DBServiceHelper.genStringId()).build();
        Map<String, Object> control = cardAp.createControl();
        controls.add(control);
        this.showFlexPanelAp(cardAp,nodeRole,status);
        contentAp.addControls(controls);
    }

    private void showFlexPanelAp(FlexPanelAp cardAp, NodeRoleBo nodeRole,OperationStatus status) {
        // Opens the role-configuration form embedded in the given panel. The role, its flag, the
        // flow type, the current node weight and flowId are passed as custom parameters.
        FormShowParameter showParameter = new FormShowParameter();
        // 表单id
        showParameter.setFormId("epa_noderoleconfig");
        showParameter.setStatus(status);
        // 容器视图显示
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 目标容器
        showParameter.getOpenStyle().setTargetKey(cardAp.getKey());
        // 传参
        showParameter.setCustomParam("flag", nodeRole.getFlag());
        showParameter.setCustomParam(NODE_ROLE, nodeRole);
        // 保存打开的角色pageId
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        ArrayList<String> list = new ArrayList<>(5);
        if(HRStringUtils.isNotEmpty(rolePageIds)) {
            list = Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));
        }
        if(!list.contains(showParameter.getPageId())) {
            list.add(showParameter.getPageId());
            this.getView().getPageCache().put(ROLE_PAGE_IDS, list.toString());
        }
        showParameter.setCustomParam(FLOW_TYPE,this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE));
        showParameter.setCustomParam(NODE_WEIGHT, this.getModel().getValue(NODE_WEIGHT));
        showParameter.setCustomParam("flowId", this.getView().getFormShowParameter().getCustomParam("flowId"));
        this.getView().showForm(showParameter);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            // Adding a role re-reads the node from the model and refuses when it already holds TEN
            // roles. Otherwise it appends a blank role whose sequence is the next position, opens
            // that role's page in add mode, then stores and forwards the node. For example, with 3
            // roles the new one gets sequence 4; with 10 roles an error is shown and nothing
            // changes.
            case "addrole":
            case "addplus":
                FlowNodeItemBo flowNode = this.getFlowNode();
                List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
                if ( TEN <= nodeRoleList.size() ) {
                    String msg = ResManager.loadKDString("单个节点的角色总数不可超过10个", "FlowNodeConfigPlugin_10", "opmc-epa-formplugin", new Object[0]);
                    this.getView().showErrorNotification(msg);
                    return;
                }
                NodeRoleBo nodeRoleBo = new NodeRoleBo().initNodeRole(0,nodeRoleList.size() + 1, NodeTypeConstants.EVALUATE_SCORE);
                nodeRoleBo.setRoleType(0L);
                nodeRoleBo.setRoleName("");
                nodeRoleList.add(nodeRoleBo);
                this.buildShowAp(nodeRoleBo, OperationStatus.ADDNEW);
                this.getModel().setValue(FLOW_NODE, flowNode.toString());
                // Records this page's id, which sendNodeDataToParentPage sends along so the parent
                // can tell which node page the update came from.
                this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());
                this.sendNodeDataToParentPage(flowNode.toString());
                this.getView().setVisible(true, "closeall", "openorcloseap");
                this.getView().setVisible(false, "openall");
                //处理角色删除图标显示
                this.switchDeleteIconDisplay();
                break;
            // Expand-all and collapse-all swap which of the two buttons is visible, then run the
            // matching operation on every open role page.
            case "openall":
                this.getView().setVisible(true, "closeall", "openorcloseap");
                this.getView().setVisible(false, "openall");
                this.switchAllRolePanelDisplay("roleopen");
                break;
            case "closeall":
                this.getView().setVisible(true, "openall", "openorcloseap");
                this.getView().setVisible(false, "closeall");
                this.switchAllRolePanelDisplay("roleclose");
                break;
            default:
                break;
        }
    }

    /**
     * Delete icons show only while more than one role page is open, so the last remaining role
     * cannot be removed. With one page the icon is hidden; after a second role is added, both
     * pages show it.
     */
    private void switchDeleteIconDisplay() {
        ArrayList<String> rolePageIdList = this.getRolePageIdList();
        for (String rolePageId : rolePageIdList) {
            IFormView view = this.getView().getView(rolePageId);
            view.setVisible(rolePageIdList.size() > 1, "deleteicon");
            this.getView().sendFormAction(view);
        }
    }

    /**
     * 获取已经打开的角色配置页面集合
     */
    private ArrayList<String> getRolePageIdList() {
        // 获取打开的角色pageId
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        // 已经打开的角色信息
        return Lists.newArrayList(StringUtils.strip(rolePageIds.replace(" ", "")).split(","));
    }

    /**
     * Runs the given operation key, "roleopen" or "roleclose", on each open role page. Page ids
     * whose view can no longer be found are skipped.
     */
    private void switchAllRolePanelDisplay(String click) {
        // 已经打开的角色信息
        ArrayList<String> rolePageIdList = this.getRolePageIdList();
        for (String rolePageId : rolePageIdList) {
            IFormView view = this.getView().getView(rolePageId);
            if (null != view) {
                view.invokeOperation(click);
                this.getView().sendFormAction(view);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }

    /**
     * 同步角色信息,每次只会修改一个角色参数
     *
     * @param currPageId 当前页面pageId
     * @param currNodeRole 当前角色数据
     * @param nodeRoleList 所有角色数据
     */
    private void changeRoleConfig(String currPageId, NodeRoleBo currNodeRole, List<NodeRoleBo> nodeRoleList) {
        // Called when one role page reports a change, so that the other open role pages are
        // brought in line with it. Each other page's role is re-read from its noderole field and
        // adjusted. In the same-order case it is also written back to that page and, matched by
        // flag, into nodeRoleList.
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        // 去除自己的角色信息
        List<String> rolePageIdList = Lists.newArrayList(
                StringUtils.strip(rolePageIds.replace(" ", "")).split(",")).stream().filter(pageId -> !HRStringUtils.equals(currPageId, pageId)).collect(Collectors.toList());
        JSONObject currConfJson = currNodeRole.getConfjson();
        // These flags are unboxed in the conditions below, so the reporting role's confjson is
        // expected to contain them.
        Boolean isEvaluateNext = currConfJson.getBoolean("isevaluatenext");
        Boolean isGradeNext = currConfJson.getBoolean("isgradenext");
        Boolean isGradeLevel = currConfJson.getBoolean("isgradelevel");
        Boolean isScoreNext = currConfJson.getBoolean("isscorenext");
        boolean sameFlag = false;
        for (String pageId : rolePageIdList) {
            if (null != this.getView().getView(pageId)){
                // 获取所有角色数据以遍历修改
                NodeRoleBo nodeRole = JSONObject.parseObject(this.getView().getView(pageId).getModel().getValue(NODE_ROLE).toString(), NodeRoleBo.class);
                JSONObject confJson = nodeRole.getConfjson();
                // 只能有一个角色的总评等级可以修改
                if (!HRStringUtils.equals(pageId, currPageId) && isGradeLevel) {
                    this.getView().getView(pageId).getModel().setValue("isgradelevel", false);
                    confJson.put("isgradelevel", false);
                }
                // 同执行人顺序执行人名单中均去除
                if(!HRStringUtils.equals(pageId, currPageId) && nodeRole.getTurnoverSort() == currNodeRole.getTurnoverSort()){
                    sameFlag = true;
                    if(isEvaluateNext || currNodeRole.isTurnoversortChange()) {
                        this.getView().getView(pageId).getModel().setValue("isevaluatenext", false);
                        confJson.put("isevaluatenext", false);
                    }
                    if(isGradeNext || currNodeRole.isTurnoversortChange()){
                        this.getView().getView(pageId).getModel().setValue("isgradenext", false);
                        confJson.put("isgradenext", false);
                    }
                    if(isScoreNext || currNodeRole.isTurnoversortChange()){
                        this.getView().getView(pageId).getModel().setValue("isscorenext", false);
                        confJson.put("isscorenext", false);
                    }
                    this.getView().getView(pageId).getModel().setValue(NODE_ROLE, nodeRole.toString());
                    // 更新nodeRoleList
                    nodeRoleList.set(nodeRoleList.indexOf( nodeRoleList.stream().filter(role -> role.getFlag().equals(nodeRole.getFlag())).findFirst().get()), nodeRole);
                }
                // 通知角色配置页面刷新
                this.getView().getView(currPageId).sendFormAction(this.getView().getView(pageId));
            }

        }

        // 处理自己的角色信息
        // 切换角色执行人顺序同执行人顺序名单其他角色均去除
        if ( currNodeRole.isTurnoversortChange() && sameFlag ) {
            this.getView().getView(currPageId).getModel().setValue("isevaluatenext", false);
            this.getView().getView(currPageId).getModel().setValue("isgradenext", false);
            this.getView().getView(currPageId).getModel().setValue("isscorenext", false);
            currConfJson.put("isevaluatenext", false);
            currConfJson.put("isgradenext", false);
            currConfJson.put("isscorenext", false);
            currNodeRole.setTurnoversortChange(false);
            this.getView().getView(currPageId).getModel().setValue(NODE_ROLE, currNodeRole.toString());
        } else if(currNodeRole.isTurnoversortChange()){
            currNodeRole.setTurnoversortChange(false);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String fieldKey = args.getProperty().getName();
        // flownode is the serialized node this handler writes at its end, and handlers is
        // processed in afterF7Select. Returning for both keeps the handler from processing its own
        // output again.
        if (HRStringUtils.equals(FLOW_NODE, fieldKey) || HRStringUtils.equals("handlers", fieldKey)) {
            return;
        }
        FlowNodeItemBo flowNode = this.getFlowNode();
        switch (fieldKey) {
            case NODE_TYPE:
                String nodeTypeCancelFlag = this.getView().getPageCache().get(NODETYPECANCELFLAG);
                DynamicObject nodeTypeDo = this.getModel().getDataEntity().getDynamicObject(NODE_TYPE);
                //防止事件死循环，如果是取消操作，则跳过
                if("1".equals(nodeTypeCancelFlag)) {
                    flowNode.setNodeType(nodeTypeDo.getLong("id"));
                    this.getView().getPageCache().put(NODETYPECANCELFLAG, "0");
                    break;
                }
                this.getView().setVisible(false, "nodeweightflex","flexpanelap51","adjustflex", "flexpanelap71","flexpanelap2","flexpanelap20","otherap");
                //节点类型修改
                if (null == nodeTypeDo) {
                    flowNode.setNodeType(0L);
                }
                // The previous type id is cached so that a cancelled confirmation can write it
                // back.
                DynamicObject oldeNodeType = (DynamicObject)args.getChangeSet()[0].getOldValue();
                if (null != oldeNodeType) {
                    this.getView().getPageCache().put("curnodeOldVal", oldeNodeType.getString("id"));
                }
                // In this branch the flow type comes from the parent page's show parameter, not
                // from this page's.
                String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);
                List<NodeRoleBo> roleList = flowNode.getNodeRoleList();
                //已有角色配置时，先确认是否清空配置
                if(!HRObjectUtils.isEmpty(oldeNodeType) && workflowType.equals("2") && !ObjectUtils.isEmpty(roleList)) {
                    String msg = ResManager.loadKDString("切换节点类型配置数据将会清空，确定切换？", "FlowNodeConfigPlugin_3","opmc-epa-formplugin", new Object[0]);
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, ConfirmTypes.Save,new ConfirmCallBackListener(NODE_TYPE,this));
                } else {
                    this.getView().setVisible(true,"flexpanelap51","adjustflex","nodeweightflex","flexpanelap71","flexpanelap2","flexpanelap20","otherap");
                    this.dealSwitchNodeType(nodeTypeDo, flowNode);
                }
                // When the node belongs to a flow with a flowId and the type really changed, a
                // "nodetypechange:" marker for that flow id is left in the parent page cache.
                if (null != this.getView().getFormShowParameter().getCustomParam("flowId")
                        && null != nodeTypeDo && null != oldeNodeType
                        && oldeNodeType.getLong("id") != nodeTypeDo.getLong("id")) {
                    this.getView().getParentView().getPageCache().put(
                            "nodetypechange:" + this.getView().getFormShowParameter().getCustomParam("flowId"), "true");
                }
                changeWidthByWork(workflowType,flowNode.getNodeType());
                break;
            case NODE_NAME:
                // Double quotes are removed before the name is stored, so A"1 is kept as A1.
                String nodeName = this.getModel().getValue(NODE_NAME).toString();
                if(nodeName.contains("\"")){
                    nodeName = nodeName.replaceAll("\"", "");
                }
                flowNode.setNodeName(nodeName);
                this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());
                break;
            case NODE_WEIGHT:
                // The weight is parsed from the field's text, so the field must hold a number. A
                // positive weight locks score configuration on every role page.
                flowNode.setNodeWeight(Double.parseDouble(this.getModel().getValue(NODE_WEIGHT).toString()));
                // 节点权重大于0时，角色页面评分设置勾选且不可编辑，否则可编辑
                handleRoleViewByNodeWeight(flowNode.getNodeWeight());
                this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());
                break;
            case APPROVER:
                if(!HRObjectUtils.isEmpty(this.getModel().getValue(APPROVER))) {
                    Long approver = Long.valueOf(this.getModel().getValue(APPROVER).toString());
                    // 审批人
                    flowNode.setHandlerType(approver);
                }
                break;
            case DESIGNEE:
                if(!HRObjectUtils.isEmpty(this.getModel().getValue(DESIGNEE))) {
                    long designee = ((DynamicObject) this.getModel().getValue(DESIGNEE)).getLong("id");
                    // 指定人
                    flowNode.setAppointment(designee);
                }
                break;
                //被替代角色
            case SUBSTITUTE:
                // The substitute role decides which appointment picker applies. Appointor keeps
                // designees, appointed position keeps positions and department head keeps the
                // admin org; for any other role all three pickers are cleared.
                if(!HRObjectUtils.isEmpty(this.getModel().getValue(SUBSTITUTE))) {
                    Long substitute = ((DynamicObject) this.getModel().getValue(SUBSTITUTE)).getLong("id");
                    flowNode.setHandlerType(substitute);
                    if (RoleTypeConstants.APPOINTOR.equals(substitute)) {
                        // 如果不为空要清空，公共团队
                        if(null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG, null);
                        }
                        // 如果不为空要清空，指定岗位
                        DynamicObjectCollection appointposColl = (DynamicObjectCollection) this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                        if (!appointposColl.isEmpty()) {
                            this.getModel().setValue(SUBSTITUEAPPOINTPOS, null);

                        }

                    } else if (RoleTypeConstants.APPOINT_POSITION.equals(substitute)) {
                        // 如果不为空要清空，公共团队
                        if(null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG, null);
                        }
                        // 如果不为空要清空，指定人
                        DynamicObjectCollection userColl = (DynamicObjectCollection) this.getModel().getValue(DESIGNEE2);
                        if (!userColl.isEmpty()) {
                            this.getModel().setValue(DESIGNEE2, null);
                        }
                    } else if(RoleTypeConstants.APPOINT_DEPHEADER.equals(substitute)) {
                        //如果不为空要清空，指定岗位
                        DynamicObjectCollection appointposColl = (DynamicObjectCollection) this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                        if (!appointposColl.isEmpty()) {
                            this.getModel().setValue(SUBSTITUEAPPOINTPOS, null);
                        }
                        // 如果不为空要清空，指定人
                        DynamicObjectCollection userColl = (DynamicObjectCollection) this.getModel().getValue(DESIGNEE2);
                        if (!userColl.isEmpty()) {
                            this.getModel().setValue(DESIGNEE2, null);
                        }
                    } else{
                        // 如果不为空要清空，公共团队
                        if(null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                            this.getModel().setValue(SUBSTITUEAPPOINTADMINORG, null);
                        }
                        //如果不为空要清空，指定岗位
                        DynamicObjectCollection appointposColl = (DynamicObjectCollection) this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                        if (!appointposColl.isEmpty()) {
                            this.getModel().setValue(SUBSTITUEAPPOINTPOS, null);
                        }
                        // 如果不为空要清空，指定人
                        DynamicObjectCollection userColl = (DynamicObjectCollection) this.getModel().getValue(DESIGNEE2);
                        if (!userColl.isEmpty()) {
                            this.getModel().setValue(DESIGNEE2, null);
                        }
                    }
                } else{
                    // With no substitute role selected, the handler type becomes 0.
                    flowNode.setHandlerType(0L);
                }
                // Any change of substitute role leaves the node with an empty appointed user or
                // position list, whatever the pickers held.
                flowNode.setMultiUserOrPost(new ArrayList<>(10));
                break;
            case CROSSCORE: {
                // 跨角色评分
                boolean crossscore = HRStringUtils.equals(this.getModel().getDataEntity().getString(CROSSCORE), "1");
                flowNode.setCrossScore(crossscore);
                //隐藏：调整分上限 调整分下限、 审核处理人最小数量、审核结果修改权限、审核结果展示设置、审核流出情况
                String currPageId = this.getView().getPageId();
                String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
                // Split on ", " here, which matches the List.toString format stored in the cache.
                String[] split = rolePageIds.split(", ");
                List<String> pageIdList = Arrays.stream(split).collect(Collectors.toList());
                for (String rolePage : pageIdList) {
                    IFormView roleView = this.getView().getView(rolePage);
                    roleView.setVisible(!crossscore,
                            "flexpanelap1811",
                            "flexpanelap1821",
                            "flexpanelap18211",
                            "flexpanelap18111");
                    this.getView().getView(currPageId).sendFormAction(roleView);
                }
                //设置：支持总评、人工操作、同执行人跳转 为不可编辑和默认人工操作
                if(crossscore) {
                    this.getModel().setValue(SUPPORTTOTALSCORE, Boolean.FALSE);
                    this.getView().setEnable(false, SUPPORTTOTALSCORE);
                    this.getView().setEnable(false, MANUALOP);
                    this.getModel().setValue(MANUALOP, "1");
                    flowNode.setManualop(false);
                    this.getModel().setValue(SAMEJUMP, Boolean.FALSE);
                    flowNode.setSameauditjump(false);
                    this.getView().setEnable(false, SAMEJUMP);
                } else {
                    this.getView().setEnable(true, SUPPORTTOTALSCORE);
                    this.getView().setEnable(true, MANUALOP);
                    this.getView().setEnable(true, SAMEJUMP);
                }
                // For a node whose flow has a flowId, the parent cache also gets a
                // "crossscorechange:" marker for that flow id.
                if (null != this.getView().getFormShowParameter().getCustomParam("flowId") ) {
                    this.getView().getParentView().getPageCache().put(
                            "crossscorechange:" + this.getView().getFormShowParameter().getCustomParam("flowId"), "true");
                }
                break;
            }
            case SUPPORTTOTALSCORE:
                //支持总评
                boolean supporttotalscore = (boolean) this.getModel().getValue(SUPPORTTOTALSCORE);
                flowNode.setSupportTotalScore(supporttotalscore);
                // 勾选支持总评后，“跨角色评分”不可编辑且不勾选
                if(supporttotalscore) {
                    this.getModel().setValue(CROSSCORE, Boolean.FALSE);
                    this.getView().setEnable(false, CROSSCORE);
                } else {
                    this.getView().setEnable(true, CROSSCORE);
                }
                break;
            case ISCOPY:
                //是否抄送
                boolean iscopy = (boolean) this.getModel().getValue(ISCOPY);
                if (!iscopy){
                    this.getView().setVisible(false,COPYPERSON,COPYAPPOINTPERSON, COPYAPPOINTADMINORG, COPYAPPOINTPOS);
                }else {
                    //获取上级页面的节点数据
                    List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(this.getView().getParentView().getModel().getValue("flowdefprocitems").toString(),FlowDefProcItemBo.class);
                    FlowDefProcItemBo flowDefProcItemBo = flowDefProcItems.get(0);
                    List<FlowNodeItemBo> nodes = flowDefProcItemBo.getNodes();
                    for (FlowNodeItemBo node:nodes) {
                        if (flowNode.getNodeSeq() == node.getNodeSeq()){
                            //同一节点取当前节点的抄送配置，否则取同序号节点的抄送配置
                            if ( String.valueOf(node.getId()).equals(String.valueOf(flowNode.getId()))){
                                this.getView().getModel().setValue(COPYPERSON,flowNode.getCopyPerson());
                                this.getView().getModel().setValue(COPYAPPOINTPERSON,flowNode.getCopyAppointPerson());
                                this.getView().getModel().setValue(COPYAPPOINTADMINORG, flowNode.getCopyAppointAdminOrg());
                                this.getView().getModel().setValue(COPYAPPOINTPOS, flowNode.getCopyAppointPos());
                            }else {
                                // beginInit and endInit wrap these writes so they are applied as
                                // initialization and do not run the copy fields' own change
                                // handlers.
                                this.getModel().beginInit();
                                final Object nodecopyPerson = String.valueOf(node.getCopyPerson()).equals("0") ? null : node.getCopyPerson();
                                final Object nodeappointPerson = String.valueOf(node.getCopyAppointPerson()).equals("0") ? null : node.getCopyAppointPerson();
                                this.getView().getModel().setValue(COPYPERSON, nodecopyPerson);
                                this.getView().getModel().setValue(COPYAPPOINTPERSON, nodeappointPerson);
                                this.getView().getModel().setValue(COPYAPPOINTADMINORG, nodeappointPerson);
                                this.getView().getModel().setValue(COPYAPPOINTPOS, nodeappointPerson);
                                flowNode.setCopyPerson(nodecopyPerson == null ? 0L : (Long)nodecopyPerson);
                                flowNode.setCopyAppointAdminOrg(nodeappointPerson == null ? 0L : (Long)nodeappointPerson);
                                flowNode.setCopyAppointPos(nodeappointPerson == null ? 0L : (Long)nodeappointPerson);
                                this.getModel().endInit();
                            }
                        }
                    }
                    // After the values are set, the picker that matches the copy person type is
                    // shown and refreshed, followed by the copy person field itself.
                    if(RoleTypeConstants.APPOINTOR.equals(flowNode.getCopyPerson())) {
                        // 抄送人为指定人时显示指定人
                        this.getView().setVisible(true, COPYAPPOINTPERSON);
                        this.getView().updateView(COPYAPPOINTPERSON);
                    } else if (RoleTypeConstants.APPOINT_POSITION.equals(flowNode.getCopyPerson())) {
                        // 抄送人为指定岗位时显示指定岗位
                        this.getView().setVisible(true, COPYAPPOINTPOS);
                        this.getView().updateView(COPYAPPOINTPOS);
                    } else if (RoleTypeConstants.APPOINT_DEPHEADER.equals(flowNode.getCopyPerson())) {
                        this.getView().setVisible(true, COPYAPPOINTADMINORG);
                        this.getView().updateView(COPYAPPOINTADMINORG);
                    }
                    this.getView().setVisible(true,COPYPERSON);
                    this.getView().updateView(COPYPERSON);
                }
                flowNode.setCopy(iscopy);
                break;
            case COPYPERSON:
                // Choosing a copy person type shows its matching picker. Pickers of the other
                // types are not hidden here.
                if(!HRObjectUtils.isEmpty(this.getModel().getValue(COPYPERSON))) {
                    long copyperson = ((DynamicObject) this.getModel().getValue(COPYPERSON)).getLong("id");
                    flowNode.setCopyPerson(copyperson);
                    if(RoleTypeConstants.APPOINTOR.equals(copyperson)) {
                        // 抄送人为指定人时显示指定人
                        this.getView().setVisible(true, COPYAPPOINTPERSON);
                        this.getView().updateView(COPYAPPOINTPERSON);
                    } else if (RoleTypeConstants.APPOINT_POSITION.equals(copyperson)) {
                        // 抄送人为指定岗位时显示指定岗位
                        this.getView().setVisible(true, COPYAPPOINTPOS);
                        this.getView().updateView(COPYAPPOINTPOS);
                    } else if(RoleTypeConstants.APPOINT_DEPHEADER.equals(copyperson)) {
                        // 抄送人为组织管理员时显示组织
                        this.getView().setVisible(true, COPYAPPOINTADMINORG);
                        this.getView().updateView(COPYAPPOINTADMINORG);
                    }
                }
                break;
            case COPYAPPOINTPERSON:
                Object copyAppointPersonValue = this.getModel().getValue(COPYAPPOINTPERSON);
                // Clearing the appointee stores 0 rather than null.
                long copyappointperson = null == copyAppointPersonValue ? 0L : ((DynamicObject) copyAppointPersonValue).getLong("id");
                flowNode.setCopyAppointPerson(copyappointperson);
                break;
            case MANUALOP:
                //人工操作
                boolean manualop = HRStringUtils.equals(this.getModel().getValue(MANUALOP).toString(), "2");
                flowNode.setManualop(manualop);
                if(this.getModel().getDataEntity().getBoolean(CROSSCORE)) {
                    flowNode.setCrossScore(this.getModel().getDataEntity().getBoolean(CROSSCORE));
                }
                break;
            case SAVEAUDITJUMP:
                //审核跳转
                boolean sameauditjump = Boolean.parseBoolean(this.getModel().getValue(SAVEAUDITJUMP).toString());
                flowNode.setSameauditjump(sameauditjump);
                break;
            case SAMEJUMP:
                //同执行人跳转
                boolean sameJump = Boolean.parseBoolean(this.getModel().getValue(SAMEJUMP).toString());
                flowNode.setSameauditjump(sameJump);
                break;
            case ADJUSETSCORELOWERLIMIT:
                // 调整分下限
                String initFlag = this.getView().getPageCache().get(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                if (HRStringUtils.equals("1", initFlag)) {
                    break;
                }
                // The lower limit must lie in [-999, 0]. With both limits filled, an in-range
                // value is stored, and unless both limits are 0 the parent's per-node limit
                // markers are removed. When both are 0, a tip is shown but the value is still
                // stored. An out-of-range or cleared value is replaced by the old one, a tip is
                // shown and the handler returns. For example, -1000 reverts, while -5 with an
                // upper limit of 3 is kept.
                BigDecimal oldValue = (BigDecimal) args.getChangeSet()[0].getOldValue();
                BigDecimal lowerMinLimit = new BigDecimal(-999);
                BigDecimal lowerMaxLimit = new BigDecimal(0);
                if(null != this.getModel().getValue(ADJUSETSCORELOWERLIMIT) && null != this.getModel().getValue(ADJUSTSCOREUPLIMIT)) {
                    BigDecimal scoreLowLimit = (BigDecimal) this.getModel().getValue(ADJUSETSCORELOWERLIMIT);
                    BigDecimal scoreUpLimitTemp = (BigDecimal) this.getModel().getValue(ADJUSTSCOREUPLIMIT);
                    if (scoreLowLimit.compareTo(lowerMinLimit) >= 0 && scoreLowLimit.compareTo(lowerMaxLimit) <= 0) {
                        //调整分下限、上限不能都为0
                        if (scoreLowLimit.compareTo(lowerMaxLimit) == 0 && scoreUpLimitTemp.compareTo(scoreLowLimit) == 0) {
                            String scoreTips = ResManager.loadKDString("调整分上下限不能都为0", "FlowNodeConfigPlugin_5", "opmc-epa-formplugin", new Object[0]);
                            this.getView().showTipNotification(scoreTips);
                        } else {
                            this.getView().getParentView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                            this.getView().getParentView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                        }
                        flowNode.setAdjusetScoreLowerlimit(scoreLowLimit);
                    } else {
                        this.getModel().setValue(ADJUSETSCORELOWERLIMIT, oldValue);
                        flowNode.setAdjusetScoreLowerlimit(oldValue);
                        String scoreTips = ResManager.loadKDString("调整分下限范围：[-999，0]", "FlowNodeConfigPlugin_4", "opmc-epa-formplugin", new Object[0]);
                        this.getView().showTipNotification(scoreTips);
                        return;
                    }
                } else if (null == this.getModel().getValue(ADJUSETSCORELOWERLIMIT)) {
                    this.getModel().setValue(ADJUSETSCORELOWERLIMIT, oldValue);
                    flowNode.setAdjusetScoreLowerlimit(oldValue);
                    String scoreTips = ResManager.loadKDString("调整分下限范围：[-999，0]", "FlowNodeConfigPlugin_4","opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(scoreTips);
                    return;
                } else {
                    flowNode.setAdjusetScoreLowerlimit((BigDecimal) this.getModel().getValue(ADJUSETSCORELOWERLIMIT));
                    this.getView().getParentView().getPageCache().remove("ISSETNULL" + ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                    this.getView().getParentView().getPageCache().put(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq(), "1");
                }
                break;
            case ADJUSTSCOREUPLIMIT:
                // 调整分上限
                String initUpFlag = this.getView().getPageCache().get(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                if (HRStringUtils.equals("1", initUpFlag)) {
                    break;
                }
                // The upper limit must lie in [0, 999] and follows the same steps as the lower
                // limit. For example, 1000 reverts, and 0 with a lower limit of 0 is stored with a
                // tip. When only the upper limit is filled, it is stored and its ISSETNULL marker
                // removed, with no further marker set.
                BigDecimal upOldValue = (BigDecimal) args.getChangeSet()[0].getOldValue();
                BigDecimal upMinLimit = new BigDecimal("0");
                BigDecimal upMaxLimit = new BigDecimal("999");
                if(null != this.getModel().getValue(ADJUSETSCORELOWERLIMIT) && null != this.getModel().getValue(ADJUSTSCOREUPLIMIT)) {
                    BigDecimal scoreLowLimitTemp = (BigDecimal) this.getModel().getValue(ADJUSETSCORELOWERLIMIT);
                    BigDecimal scoreUpLimit = (BigDecimal) this.getModel().getValue(ADJUSTSCOREUPLIMIT);
                    if (scoreUpLimit.compareTo(upMinLimit) >= 0 && scoreUpLimit.compareTo(upMaxLimit) <= 0) {
                        //调整分下限、上限不能都为0
                        if (scoreUpLimit.compareTo(upMinLimit) == 0 && scoreUpLimit.compareTo(scoreLowLimitTemp) == 0) {
                            String scoreTips = ResManager.loadKDString("调整分上下限不能都为0", "FlowNodeConfigPlugin_5", "opmc-epa-formplugin", new Object[0]);
                            this.getView().showTipNotification(scoreTips);
                        } else {
                            this.getView().getParentView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
                            this.getView().getParentView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                        }
                        flowNode.setAdjustScoreUplimit(scoreUpLimit);
                    } else {
                        this.getModel().setValue(ADJUSTSCOREUPLIMIT, upOldValue);
                        flowNode.setAdjustScoreUplimit(upOldValue);
                        String scoreTips = ResManager.loadKDString("调整分上限范围：[0,999]", "FlowNodeConfigPlugin_6","opmc-epa-formplugin", new Object[0]);
                        this.getView().showTipNotification(scoreTips);
                        return;
                    }
                } else if (null == this.getModel().getValue(ADJUSTSCOREUPLIMIT)) {
                    this.getModel().setValue(ADJUSTSCOREUPLIMIT, upOldValue);
                    flowNode.setAdjustScoreUplimit(upOldValue);
                    String scoreTips = ResManager.loadKDString("调整分上限范围：[0,999]", "FlowNodeConfigPlugin_6","opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(scoreTips);
                    return;
                } else {
                    flowNode.setAdjustScoreUplimit((BigDecimal) this.getModel().getValue(ADJUSTSCOREUPLIMIT));
                    this.getView().getParentView().getPageCache().remove("ISSETNULL" + ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
                }
                break;
            case COPYAPPOINTADMINORG:
                // 公共团队
                if(null != this.getModel().getValue(COPYAPPOINTADMINORG)) {
                    long copyAppointAdminOrg = ((DynamicObject) this.getModel().getValue(COPYAPPOINTADMINORG)).getLong("id");
                    flowNode.setCopyAppointAdminOrg(copyAppointAdminOrg);
                    flowNode.setCopyAppointPerson(copyAppointAdminOrg);
                }
                break;
            case COPYAPPOINTPOS:
                // 抄送　指定岗位
                if(null != this.getModel().getValue(COPYAPPOINTPOS)) {
                    long copyAppointPos = ((DynamicObject) this.getModel().getValue(COPYAPPOINTPOS)).getLong("id");
                    flowNode.setCopyAppointPos(copyAppointPos);
                    flowNode.setCopyAppointPerson(copyAppointPos);
                }
                break;
            case SUBSTITUEAPPOINTADMINORG:
                // 被替代角色　组织管理员
                if(null != this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)) {
                    long adminorg = ((DynamicObject) this.getModel().getValue(SUBSTITUEAPPOINTADMINORG)).getLong("id");
                    flowNode.setAppointment(adminorg);
                }
                break;
            case DESIGNEE2:
                // At most 20 designees and 10 positions are allowed. A larger selection is rolled
                // back to the previous ids from the change set, a tip is shown and the handler
                // returns without updating the node.
                DynamicObjectCollection userColl = (DynamicObjectCollection)this.getModel().getValue(DESIGNEE2);
                if (userColl.size() > 20) {
                    String maxUserTips = ResManager.loadKDString("最多只能添加20个指定人", "FlowNodeConfigPlugin_7","opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(maxUserTips);
                    DynamicObjectCollection oldValues = (DynamicObjectCollection)args.getChangeSet()[0].getOldValue();
                    this.getModel().setValue(DESIGNEE2, this.getOldValArr(oldValues));
                    return;
                }
                this.setAppointmentList(flowNode, userColl);
                break;
            case SUBSTITUEAPPOINTPOS:
                DynamicObjectCollection postColl = (DynamicObjectCollection)this.getModel().getValue(SUBSTITUEAPPOINTPOS);
                if (postColl.size() > 10) {
                    String maxPostTips = ResManager.loadKDString("最多只能添加10个岗位", "FlowNodeConfigPlugin_8","opmc-epa-formplugin", new Object[0]);
                    this.getView().showTipNotification(maxPostTips);
                    DynamicObjectCollection oldValues = (DynamicObjectCollection)args.getChangeSet()[0].getOldValue();
                    this.getModel().setValue(SUBSTITUEAPPOINTPOS, this.getOldValArr(oldValues));
                    return;
                }
                this.setAppointmentList(flowNode, postColl);
                break;
            case INDEX_NODE_ROLE:
                // Role pages send a JSON of flag, pageId and noderole into this field. An empty
                // role means that page was deleted, so the role with that flag and its page id are
                // dropped. Otherwise the other role pages are synced first, and then the role with
                // that flag is replaced.
                JSONObject indexNodeRole = JSONObject.parseObject(String.valueOf(this.getView().getModel().getValue(INDEX_NODE_ROLE)));
                // 索引
                String flag = indexNodeRole.getString("flag");
                // 页面id
                String pageId = indexNodeRole.getString(PAGE_ID);
                // 角色信息
                NodeRoleBo nodeRole = JSONObject.parseObject(indexNodeRole.getString(NODE_ROLE), NodeRoleBo.class);
                List<NodeRoleBo> nodeRoleList = flowNode.getNodeRoleList();
                if(HRObjectUtils.isEmpty(nodeRole)) {
                    // 删除操作
                    nodeRoleList.removeIf(role -> role.getFlag().equals(flag));

                    // The cache value is rebuilt from the remaining ids in the same "[a, b]"
                    // format.
                    String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
                    String[] split = rolePageIds.split(", ");
                    List<String> pageIdList = Arrays.stream(split).filter(dy -> !dy.equals(pageId)).collect(Collectors.toList());
                    this.getView().getPageCache().put(ROLE_PAGE_IDS, pageIdList.toString());
                } else {
                    // 修改操作
                     this.changeRoleConfig(pageId, nodeRole, nodeRoleList);
                    nodeRoleList.set(nodeRoleList.indexOf( nodeRoleList.stream().filter(role -> role.getFlag().equals(flag)).findFirst().get()), nodeRole);
                }

                // 重新获取缓存中的角色权重，然后刷新当前内存中的角色权重
                this.refreshRoleWeightCache(flowNode, nodeRoleList);
                flowNode.setNodeRoleList(nodeRoleList);
                this.getModel().setValue(FLOW_NODE, flowNode.toString());
                //同步节点数据到上级页面
                this.sendNodeDataToParentPage(flowNode.toString());
                // 跨角色总评等级只保留当前角色，同步到上级页面
                if (!HRObjectUtils.isEmpty(nodeRole) && null != nodeRole.getConfjson()){
                    JSONObject confJson = nodeRole.getConfjson();
                    Boolean isgradelevel = confJson.getBoolean("isgradelevel");
                    if (isgradelevel){
                        List<FlowDefProcItemBo> flowDefProcItems2 = JSONArray.parseArray(this.getView().getParentView().getModel().getValue("flowdefprocitems").toString(),FlowDefProcItemBo.class);
                        for (FlowDefProcItemBo flowDefProcItem : flowDefProcItems2) {
                            for (FlowNodeItemBo node : flowDefProcItem.getNodes()) {
                                for (NodeRoleBo roleBo : node.getNodeRoleList()) {
                                    if (!HRStringUtils.equals(roleBo.getFlag(), nodeRole.getFlag()) && !nodeRole.isTurnoversortChange()) {
                                        JSONObject json = roleBo.getConfjson();
                                        json.put("isgradelevel", false);
                                    }
                                }
                            }
                        }
                        this.getView().getParentView().getModel().setValue("flowdefprocitems",flowDefProcItems2.toString());
                        this.getView().getView(pageId).sendFormAction(this.getView().getParentView());
                    }
                }
                break;
            default:
                break;
        }
        // Write-back for every field except indexnoderole, whose branch has already stored and
        // sent the node.
        if(!fieldKey.equals(INDEX_NODE_ROLE)) {
            this.getModel().setValue(FLOW_NODE, flowNode.toString());
            this.sendNodeDataToParentPage(flowNode.toString());
        }
    }

    /**
     * 重新获取缓存中的角色权重，然后刷新当前内存中的角色权重
     *
     * @param flowNode 节点信息
     * @param nodeRoleList 角色信息
     */
    private void refreshRoleWeightCache(FlowNodeItemBo flowNode, List<NodeRoleBo> nodeRoleList) {
        // Parent cache keys are the parent page id, "ROLEWEIGHT", the node sequence and the role
        // sequence. Old keys qualify only when the suffix after the node part is 1 to 10 without a
        // leading zero, which keeps other nodes' keys out. For node 2, node 21's role-1 key leaves
        // the suffix "11" and is not removed.
        String oldCacheKey = this.getView().getParentView().getPageId() + "ROLEWEIGHT" + flowNode.getNodeSeq();
        Map<String, String> all = this.getView().getParentView().getPageCache().getAll();
        List<String> allOldRoleCache = all.keySet().stream().filter(s -> s.startsWith(oldCacheKey)
                && s.substring(oldCacheKey.length()).matches("[1-9][0-9]?")
                && Integer.parseInt(s.substring(oldCacheKey.length())) <= TEN).collect(Collectors.toList());
        // 清除所有旧的角色权重比例
        this.getView().getParentView().getPageCache().batchRemove(allOldRoleCache);
        // Roles are renumbered 1..n in list order, and each weight is cached under its new
        // sequence. For example, after the first of three roles is deleted, the remaining two
        // become 1 and 2.
        for (int seq = 0; seq < nodeRoleList.size(); seq++) {
            NodeRoleBo nodeRole = nodeRoleList.get(seq);
            // 角色seq
            nodeRole.setRoleSeq(seq + 1);
            String cacheKey = this.getView().getParentView().getPageId() + "ROLEWEIGHT" + flowNode.getNodeSeq() + nodeRole.getRoleSeq();
            this.getView().getParentView().getPageCache().put(cacheKey, String.valueOf(nodeRole.getRoleWeight()));
        }
    }



    /**
     * Multi-select entries expose the picked record id as fbasedataid_id. These ids are what
     * setValue needs to restore a previous selection.
     */
    private Object[] getOldValArr(DynamicObjectCollection entryentity) {
        List<Long> ids = new ArrayList<>(10);
        if(!entryentity.isEmpty()) {
            for (DynamicObject dynamicObject : entryentity) {
                ids.add( dynamicObject.getLong("fbasedataid_id"));
            }
        }
        return ids.toArray();
    }

    /**
     * 设置节点的指定人或指定岗位列表
     *
     * @param flowNode 节点信息
     * @param entryentity 已选的人员或岗位
     */
    private void setAppointmentList(FlowNodeItemBo flowNode, DynamicObjectCollection entryentity) {
        // Replaces the node's appointed ids with the current selection, in order. An empty
        // selection also clears the handler user list, so handlers and designees do not disagree.
        List<Long> ids = new ArrayList<>(10);
        if(!entryentity.isEmpty()) {
            for (DynamicObject dynamicObject : entryentity) {
                long depempId = dynamicObject.getLong("fbasedataid_id");
                ids.add(depempId);
            }
        }
        flowNode.setMultiUserOrPost(ids);
        if(CollectionUtils.isEmpty(ids)) {
            flowNode.setUserBoList(Collections.emptyList());
        }
    }



    /**
     * 获取流程节点信息
     */
    protected FlowNodeItemBo getFlowNode(){
        // Returns a fresh copy parsed from the flownode field on each call, so changes persist
        // only when they are written back through setValue. The cached nodeSeq, when present,
        // takes precedence over the sequence stored in the JSON.
        FlowNodeItemBo flowNodeItemBo = JSONObject.parseObject(this.getView().getModel().getValue(FLOW_NODE).toString(), FlowNodeItemBo.class);
        // 节点seq
        if(StringUtils.isNotBlank(this.getPageCache().get("nodeSeq"))) {
            flowNodeItemBo.setNodeSeq(Integer.parseInt(this.getPageCache().get("nodeSeq")));
        }
        return flowNodeItemBo;
    }

    /**
     * 根据节点类型生成节点名称
     *
     * @param nodeTypeId 节点类型id
     */
    private String fillInNodeName(Long nodeTypeId) {
        // 补充上节点名称
        String nodeNames = this.getView().getPageCache().get(NODE_NAMES);
        // Without the cached list of node names, no name is generated and null is returned.
        // Otherwise the type's display name and the sibling names, parsed from the "[a, b]" cache
        // format, are passed to ChangeNodeNameUtils.changeNodeName.
        if(HRStringUtils.isEmpty(nodeNames)) {
            return null;
        }
        String nodeName = ((DynamicObject) FlowNodeBo.getNodeTypeNodeMap().get(nodeTypeId)).getString("name");
        ArrayList<String> nodeNameList = Lists.newArrayList(
                StringUtils.strip(nodeNames, "[]")
                        .replace(" ", "")
                        .split(","));
        // 节点名称
        return ChangeNodeNameUtils.changeNodeName(nodeNameList, nodeName, true);
    }


    /**
     * 发送节点数据到上级界面
     *
     * @param flowNodeStr 节点数据
     */
    private void sendNodeDataToParentPage(String flowNodeStr) {
        // Node data reaches the parent by setting its indexflownode field to a JSON holding
        // flowSeq, nodeSeq, the serialized node and this page's cached pageId. All of these except
        // the node come from the page cache filled in beforeBindData and on edits.
        JSONObject jsonObject = new JSONObject();
        // 流程序号
        jsonObject.put("flowSeq", this.getView().getPageCache().get("flowSeq"));
        // 节点
        jsonObject.put("nodeSeq", this.getView().getPageCache().get("nodeSeq"));
        // 节点信息
        jsonObject.put(FLOW_NODE, flowNodeStr);
        // 节点页面id
        jsonObject.put(PAGE_ID, this.getView().getPageCache().get(PAGE_ID));
        // 将节点数据传递给上级页面
        this.getView().getParentView().getModel().setValue(INDEX_FLOW_NODE, jsonObject);
        // 通知界面刷新
        this.getView().sendFormAction(this.getView().getParentView());
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Handler selection. Each picked entry yields a depemp id and a person id; persons are
        // deduplicated and mapped to platform user ids by the service. If none map, an error is
        // shown and both handlers and designees are cleared. If only some map, a tip is shown and
        // the entries whose person has no user are dropped.
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals("handlers", fieldKey)) {
            // 处理人
            DynamicObjectCollection entryentity = this.getModel().getDataEntity().getDynamicObjectCollection("handlers");
            // person id集合
            Set<Long> idSet = new HashSet<>(16);
            // 处理人集合
            List<FlowUserBo> userBos = new ArrayList<>(10);
            if (!entryentity.isEmpty()) {
                for (DynamicObject dynamicObject : entryentity) {
                    long depempId = dynamicObject.getLong("fbasedataid_id");
                    long personId = dynamicObject.getDynamicObject("fbasedataid").getLong("person_id");
                    // person id
                    idSet.add(personId);
                    FlowUserBo userBo = new FlowUserBo();
                    userBo.setUserId(personId);
                    userBo.setDepempId(depempId);
                    userBos.add(userBo);
                }
            }
            List<Long> ids = new ArrayList<>(idSet);
            Map<Long, Long> userIdMap = FLOW_DEF_PROC_APPLICATION_SERVICE.getUserIdsByPersonIds(ids);
            if (null == userIdMap || userIdMap.isEmpty()) {
                this.getView().showErrorNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，添加失败，请联系管理员。",
                        "FlowNodeConfigPlugin_9", "opmc-epa-formplugin", new Object[0]));
                this.getModel().setValue("handlers", null);
                this.getModel().setValue(DESIGNEE2, null);
                return;
            }
            // 人员信息数量超过查询平台账号信息，提示
            if (userIdMap.size() < ids.size()) {
                this.getView().showTipNotification(ResManager.loadKDString("所选处理人在平台账号存在异常，添加失败，请联系管理员。",
                        "FlowNodeConfigPlugin_9", "opmc-epa-formplugin", new Object[0]));
            }
            // 处理人bo
            List<FlowUserBo> newBos = userBos.stream().filter(bo -> userIdMap.containsKey(bo.getUserId())).collect(Collectors.toList());
            newBos.forEach(bo -> {
                bo.setUserId(userIdMap.get(bo.getUserId()));
            });
            FlowNodeItemBo flowNode = this.getFlowNode();
            flowNode.setUserBoList(newBos);
            this.getModel().setValue(FLOW_NODE, flowNode.toString());
            this.sendNodeDataToParentPage(flowNode.toString());
            // The handlers field is reset to the kept depemp ids and designee2 to the mapped user
            // ids. designee2 cannot be picked directly, because beforeF7Select cancels its own
            // picker.
            this.getModel().setValue("handlers", newBos.stream().map(FlowUserBo::getDepempId).toArray());
            this.getModel().setValue(DESIGNEE2, userIdMap.values().toArray());
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Adds lookup filters per field: allowed node types, role types for the substitute and the
        // copy person, and exclusion of positions already picked. Opening the designee picker is
        // cancelled and the handlers picker is clicked instead, so designees are filled only
        // through afterF7Select.
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case NODE_TYPE:
                e.getCustomQFilters().add(getQFilterForEvaNodeType());
                break;
            case SUBSTITUTE:
            case COPYPERSON:
                e.getCustomQFilters().add(this.getQFilterForRoleType());
                break;
            case DESIGNEE2:
                // 指定人跳转对应的处理人控件
                e.setCancel(true);
                BasedataEdit control = this.getView().getControl("handlers");
                control.click();
                break;
            case "handlers":
                FormShowParameter formShowParameter = e.getFormShowParameter();
                formShowParameter.setCustomParam("showeffect", "0");
                break;
            case SUBSTITUEAPPOINTPOS:
                // 排除已选的岗位
                e.getCustomQFilters().add(this.getQFilterForMultiUserOrPost(SUBSTITUEAPPOINTPOS));
                break;
            default:
                break;
        }
    }

    /**
     * 排除已选人员或岗位的过滤条件
     *
     * @param field 字段名称
     */
    private QFilter getQFilterForMultiUserOrPost(String field) {
        // Ids already selected are excluded so the picker does not offer duplicates. With nothing
        // selected, the not-in list is empty.
        DynamicObjectCollection userColl = (DynamicObjectCollection) this.getModel().getValue(field);
        // 查询过滤对应的人员、岗位
        List<Long> ids = userColl.stream().map(dyn -> dyn.getLong("fbasedataid_id")).collect(Collectors.toList());
        return new QFilter("id","not in", ids);
    }
    
    /**
     * 节点类型过滤条件
     */
    private QFilter getQFilterForEvaNodeType() {
        // 表单流程类型
        String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        QFilter qFilter = null;
        // 流程bo
        String flowdefProcitems = this.getView().getParentView().getModel().getValue("flowdefprocitems").toString();
        List<FlowDefProcItemBo> flowDefProcItems = JSONArray.parseArray(flowdefProcitems, FlowDefProcItemBo.class);
        FlowNodeItemBo flowNode = this.getFlowNode();
        if(workflowType.equals("2")) {
            qFilter = new QFilter("passessnode.id", "=", PassNodeConstants.EVALUATE_PERF);
            // 节点类型排序
            Map<Long, Integer> nodeSortMap = new HashMap<>(16);
            // 评估评分
            nodeSortMap.put(NodeTypeConstants.EVALUATE_SCORE, 1);
            // 评分汇总
            nodeSortMap.put(NodeTypeConstants.BATCH_EVALUSUMSCORE, 2);
            // 调整汇总评分
            nodeSortMap.put(NodeTypeConstants.BATCH_ADJUSTSUMSCORE, 3);
            // 排序过滤可以添加的节点类型
            qFilter.and("id", "in", getNodeIdTypeSet(flowDefProcItems, flowNode, nodeSortMap));
        } else if(workflowType.equals(FLOW_INDICATOR)) {
            qFilter = new QFilter("passessnode.id", "=", PassNodeConstants.SET_INDICATOR);
            Map<Long, Integer> nodeSortMap = new HashMap<>(16);
            // 排序过滤可以添加的节点类型
            nodeSortMap.put(NodeTypeConstants.INDICATOR_FORMULATE, 1);
            nodeSortMap.put(NodeTypeConstants.INDICATOR_AUDIT, 2);
            nodeSortMap.put(NodeTypeConstants.INDICATOR_CONFIRM, 3);
            qFilter.and("id", "in", getNodeIdTypeSet(flowDefProcItems, flowNode, nodeSortMap));
        } else if (workflowType.equals("3")) {
            //面试测评
            qFilter = new QFilter("passessnode.id","=",PassNodeConstants.INTERVIEW_PERFORMANCE);
            Map<Long, Integer> nodeSortMap = new HashMap<>(16);
            // 排序过滤可以添加的节点类型
            nodeSortMap.put(NodeTypeConstants.INTERVIEW_WRITE, 1);
            nodeSortMap.put(NodeTypeConstants.INTERVIEW_AUDIT, 2);
            qFilter.and("id", "in", getNodeIdTypeSet(flowDefProcItems, flowNode, nodeSortMap));
        }
        return qFilter;
    }

    /**
     * 获取排序过滤条件
     * @param flowDefProcItems 流程信息
     * @param flowNode 当前节点
     * @param nodeSortMap 节点类型排序
     * @return 可以添加的节点类型
     */
    private List<Long> getNodeIdTypeSet(List<FlowDefProcItemBo> flowDefProcItems, FlowNodeItemBo flowNode, Map<Long, Integer> nodeSortMap) {
        //可以添加的节点类型范围
        List<Long> nodeTypeIdSet = new ArrayList<>(10);
        //小于maxSeq
        int maxSeq = 0;
        //大于minSeq
        int minSeq = 0;

        // For each process item, the nearest typed nodes before and after this one give minSeq and
        // maxSeq from nodeSortMap. The first node gets only a successor bound and the last node
        // only a predecessor bound. Values from a later item overwrite those from an earlier one,
        // and 0 means unbounded.
        for (FlowDefProcItemBo flowDefProc : flowDefProcItems) {
            if (flowNode.getNodeSeq() == 1 && flowDefProc.getNodes().size() > 1) {
                minSeq = 0;
                FlowNodeItemBo nextFlowNodeBo = getNextNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                if (null == nextFlowNodeBo || nextFlowNodeBo.getNodeType().equals(0L)) {
                    continue;
                }
                maxSeq = nodeSortMap.get(nextFlowNodeBo.getNodeType());
            } else if (flowNode.getIsLast() && flowDefProc.getNodes().size() > 1){
                maxSeq = nodeSortMap.size();
                FlowNodeItemBo preFlowNodeBo = getPreNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                if (null == preFlowNodeBo || preFlowNodeBo.getNodeType().equals(0L)) {
                    continue;
                }
                minSeq = nodeSortMap.get(preFlowNodeBo.getNodeType());
            } else {
                FlowNodeItemBo preFlowNodeBo = getPreNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                FlowNodeItemBo nextFlowNodeBo = getNextNodeTypeNotnullNode(flowNode.getNodeSeq(), flowDefProc.getNodes());
                if (null != nextFlowNodeBo && !nextFlowNodeBo.getNodeType().equals(0L)) {
                    maxSeq = nodeSortMap.get(nextFlowNodeBo.getNodeType());
                }
                if (null != preFlowNodeBo && !preFlowNodeBo.getNodeType().equals(0L)) {
                    minSeq = nodeSortMap.get(preFlowNodeBo.getNodeType());
                }
            }
            
        }
        // 确定可以添加的节点类型
        if (maxSeq == 0 && minSeq > 0) {
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                if (entry.getValue() >= minSeq) {
                    nodeTypeIdSet.add(entry.getKey());
                }
            }
        }else if (minSeq == 0 && maxSeq > 0) {
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                if (entry.getValue() <= maxSeq) {
                    nodeTypeIdSet.add(entry.getKey());
                }
            }
        } else if (minSeq > 0 && maxSeq > 0) {
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                if (entry.getValue() >= minSeq && entry.getValue() <= maxSeq) {
                    nodeTypeIdSet.add(entry.getKey());
                }
            }
        } else{
            for (Map.Entry<Long, Integer> entry : nodeSortMap.entrySet()) {
                nodeTypeIdSet.add(entry.getKey());
            }

        }
        // 单据只能有一个评分审核
        if(NodeTypeConstants.EVALUATE_AUDIT.equals(flowNode.getNodeType())) {
            return nodeTypeIdSet;
        }
        return checkAuditCount(flowDefProcItems, nodeTypeIdSet);
    }


    /**
     * 评分审核只能有一个
     *
     * @param flowDefProcItems 流程信息
     * @param nodeTypeIdSet 节点类型
     */
    private List<Long> checkAuditCount(List<FlowDefProcItemBo> flowDefProcItems, List<Long> nodeTypeIdSet) {
        // The list is changed in place and returned, and the removal is repeated harmlessly for
        // each matching node.
        for (FlowDefProcItemBo flowDefProc : flowDefProcItems) {
            // 节点信息
            List<FlowNodeItemBo> nodes = flowDefProc.getNodes();
            for (FlowNodeItemBo node : nodes) {
                if(NodeTypeConstants.EVALUATE_AUDIT.equals(node.getNodeType())) {
                    nodeTypeIdSet.remove(NodeTypeConstants.EVALUATE_AUDIT);
                }
            }
        }
        return nodeTypeIdSet;
    }


    //选择节点类型前一个有值的节点
    protected FlowNodeItemBo getPreNodeTypeNotnullNode(int nodeSeq, List<FlowNodeItemBo> flowNodeBoList){
        // Finds the nearest earlier node with a nonzero type. It looks for the node at nodeSeq-1,
        // and if that node is missing or untyped it recurses one step further back. It returns
        // null once the sequence would drop below 1. For example, from node 4 with node 3 untyped
        // and node 2 typed, it returns node 2.
        FlowNodeItemBo flowNodeBo = null;
        for (FlowNodeItemBo nodeBo : flowNodeBoList) {
            if(nodeSeq-1<1){
                return flowNodeBo;
            }
            if (nodeBo.getNodeSeq() == nodeSeq-1 && null != nodeBo.getNodeType() && !nodeBo.getNodeType().equals(0L)) {
                flowNodeBo = nodeBo;
                return flowNodeBo;
            }
        }
        return this.getPreNodeTypeNotnullNode(nodeSeq-1,flowNodeBoList);
    }

    //选择节点类型后一个有值的节点
    protected FlowNodeItemBo getNextNodeTypeNotnullNode(int nodeSeq, List<FlowNodeItemBo> flowNodeBoList){
        // Forward counterpart of the earlier search. It assumes sequences run from 1 to the list
        // size and stops with null once nodeSeq+1 exceeds that size. For example, from node 1 of 3
        // with node 2 untyped, it returns node 3 if node 3 is typed and null otherwise.
        FlowNodeItemBo flowNodeBo = null;
        for (FlowNodeItemBo nodeBo : flowNodeBoList) {
            if(nodeSeq+1 > flowNodeBoList.size()){
                return flowNodeBo;
            }
            if (nodeBo.getNodeSeq() == nodeSeq+1 && null != nodeBo.getNodeType() && !nodeBo.getNodeType().equals(0L)) {
                flowNodeBo = nodeBo;
                return flowNodeBo;
            }
        }
        return this.getNextNodeTypeNotnullNode(nodeSeq+1,flowNodeBoList);
    }
    
    /**
     * 根据节点控制角色页卡片中字段显示
     *
     * @param view 角色页面
     * @param nodeType 节点类型
     * @param workflowType 流程类型
     */
    private void handleNodeRoleView(IFormView view, Long nodeType, String workflowType) {
        // Sets which sections a role page shows for the node type and flow type. For flow type
        // "2", EVALUATE_AUDIT and BATCH_ADJUSTSUMSCORE roles lose most sections and the delete
        // icon. flexpanelap19 is finally shown only for BATCH_ADJUSTSUMSCORE, which overrides the
        // earlier settings. The role-type label is hidden for EVALUATE_SCORE in every flow type.
        if ( workflowType.equals("2") ) {
            if ( nodeType.equals(NodeTypeConstants.EVALUATE_AUDIT) || nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE) ) {
                view.setVisible(false,
                        "flexpanelap13",//总评设置
                        "flexpanelap11",//流出信息
                        "flexpanelap12",//驳回上一环节
                        "flexpanelap16",//用户配置
                        "flexpanelap19",//驳回界面配置
                        "flexpanelap2",//设置
                        "flexpanelap1",//角色数据展示设置
                        "openorclose");//角色收起展开
                //删除图标隐藏
                view.setVisible(false, "deleteicon");
            } else {
                view.setVisible(true,
                        "flexpanelap",//角色信息区域
                        "flexpanelap15",//计分设置区域
                        "flexpanelap13",//总评设置
                        "flexpanelap11",//流出信息
                        "flexpanelap12",//驳回上一环节
                        "flexpanelap16",//用户配置
                        "flexpanelap19",//驳回界面配置
                        "flexpanelap2",//设置
                        "flexpanelap1");//角色数据展示设置
                //删除图标显示
                view.setVisible(true, "deleteicon");
            }

            // 审核人类型标签显示控制
            if (nodeType.equals(NodeTypeConstants.EVALUATE_SCORE) || nodeType.equals(NodeTypeConstants.BATCH_EVALUSUMSCORE)) {
                view.setVisible(false, "roletypelabel");
            } else {
                view.setVisible(true, "roletypelabel");
            }

            // 当节点是调整时
            view.setVisible(nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE),"flexpanelap19");


        } else if ( workflowType.equals(FLOW_INDICATOR) || workflowType.equals("3") ) {
            //隐藏：总评设置、流出信息、驳回上一环节、用户配置、设置、角色信息区域、角色展示数据设置
            view.setVisible(false,
                    "flexpanelap13",
                    "flexpanelap11",
                    "flexpanelap12",
                    "flexpanelap16",
                    "flexpanelap1",
                    "flexpanelap19",
                    "flexauditcanedit",
                    "openorclose");
            // 审核节点显示审核结果修改权限、流出规则
            if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT) || nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
                // Audit nodes of flow types "1" and "3" expose an editable outflow rule. It
                // defaults to "10" for INTERVIEW_AUDIT and "30" otherwise, matching the defaults
                // initRolePageForSwitchNodeType sets on the role.
                view.setVisible(true, "flexauditcanedit","outflowruleap","flexpanelap1","outflowrule");
                if ( nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
                    // 面试审核流出规则默认10
                    view.getModel().setValue("outflowrule", "10");
                } else {
                    // 流出规则默认30
                    view.getModel().setValue("outflowrule", "30");
                }
                // 流出规则可编辑
                view.setEnable(true, "outflowrule");
            }
            // 审核人类型标签显示控制
            if (nodeType.equals(NodeTypeConstants.EVALUATE_SCORE) || nodeType.equals(NodeTypeConstants.BATCH_EVALUSUMSCORE)) {
                view.setVisible(false, "roletypelabel");
            } else {
                view.setVisible(true, "roletypelabel");
            }
            if (nodeType.equals(NodeTypeConstants.INDICATOR_AUDIT)) {
                view.setVisible(true, "flexauditcanedit","flexpanelap1");
                view.setVisible(false, "roletypelabel");
            }
            if (nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
                view.setVisible(false, "roletypelabel");
            }

        }
        if (NodeTypeConstants.EVALUATE_SCORE.equals(nodeType)) {
            view.setVisible(false, "roletypelabel");
        }
        // 节点类型改变，前端样式调整
        this.changeBcAndMarginLeftStyle(view, nodeType, workflowType);
    }

    /**
     * 节点类型改变，前端样式调整
     *
     * @param view  页面
     * @param nodeType 节点类型
     * @param workflowType 单据类型
     */
    private void changeBcAndMarginLeftStyle(IFormView view, Long nodeType, String workflowType) {
        // Applies one of two role-card layouts. BATCH_ADJUSTSUMSCORE nodes and flow types "1" and
        // "3" get a white background, zero margins, 49% name and least-handler width (60% for
        // BATCH_ADJUSTSUMSCORE), 214px role-type width and 80px height, and they hide weight and
        // turnover order. All other cases get #F3F5F8, margins of 30px left and 40px right, 38%
        // width, 183px role-type width and 66px height, and they show weight and order.
        HashMap<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> map = new HashMap<>(16);
        Map<String, Object> leasthandlerMap = new HashMap<>(16);
        Map<String, Object> roleTypeMap = new HashMap<>(16);
        Map<String, Object> roleTypeWidthMap = new HashMap<>(16);
        Map<String,Object> s = new HashMap<>(16);
        Map<String,Object> m = new HashMap<>(16);
        Map<String,Object> names = new HashMap<>(16);
        Map<String,Object> namem = new HashMap<>(16);
        String width = "38%";
        String height = "80px";
        //角色卡片一行的宽度
        String roleTypeWidth = "214px";
        if (nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)
                || workflowType.equals(FLOW_INDICATOR)
                || workflowType.equals("3")) {
            fieldMap.put("bc", "white");
            m.put("l", "0px");
            namem.put("r", "0px");
            width = "49%";
            //隐藏角色权重、执行顺序
            view.setVisible(false, "roleweightflex", "turnoversort");
            if (nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)) {
                width = "60%";
            }
        } else {
            roleTypeWidth = "183px";
            height = "66px";
            fieldMap.put("bc", "#F3F5F8");
            m.put("l", "30px");
            namem.put("r", "40px");
            //显示角色权重、执行顺序
            view.setVisible(true, "roleweightflex", "roleweight", "percent", "turnoversort");
        }
        // 角色信息区
        view.updateControlMetadata("coreinfoap", fieldMap);
        // 信息面板
        s.put("m",m);
        map.put("s", s);
        view.updateControlMetadata("infopanelap", map);

        //角色名称对齐处理
        Map<String, Object> roleNameMap = new HashMap<>(16);
        names.put("m",namem);
        roleNameMap.put("s", names);
        //角色名称宽度([js]该设置综合了label和combo的宽度)
        roleNameMap.put("w", new LocaleString(width));
        roleTypeMap.put("h", new LocaleString(height));
        roleTypeWidthMap.put("w", new LocaleString(roleTypeWidth));
        view.updateControlMetadata("rolename", roleNameMap);
        view.updateControlMetadata("roleflexpanel", roleTypeMap);
        view.updateControlMetadata("roletype", roleTypeWidthMap);
        // The outflow rule combo shares the role-type width, so the two line up in the card.
        view.updateControlMetadata("outflowrule", roleTypeWidthMap);
        //执行人分布对齐处理
        leasthandlerMap.put("w", new LocaleString(width));
        view.updateControlMetadata("leasthandler", leasthandlerMap);

    }

    /**
     * 发送角色数数据到角色页面，角色页面缓存控制属性使用
     *
     * @param view 角色页面
     * @param nodeRole 角色信息
     */
    private void sendNodeDataToRolePage(IFormView view, NodeRoleBo nodeRole) {
        // Builds the same flag, pageId and noderole JSON that role pages send and writes it into
        // this page's indexnoderole field. propertyChanged then runs the normal role-sync path for
        // a role that was changed from here. The flag is taken from the role page's own cache.
        JSONObject jsonObject = new JSONObject();
        // 标志
        jsonObject.put("flag", view.getPageCache().get("flag"));
        // 角色页面id
        jsonObject.put(PAGE_ID, view.getPageId());
        // 角色信息
        jsonObject.put(NODE_ROLE, nodeRole.toString());
        // 通知流程节点页面修改内存数据
        this.getView().getModel().setValue(INDEX_NODE_ROLE, jsonObject);
        // 通知当前页面刷新
        this.getView().sendFormAction(this.getView());
        // 通知角色配置页面刷新
        this.getView().sendFormAction(view);
    }


    /**
     * Handles the node-type confirmation raised in propertyChanged, and shows the configuration
     * panels again whatever the answer. Yes applies the switch to the node re-read from the model
     * and forwards it. Any other answer or callback sets the cancel flag and writes the cached old
     * type back, which propertyChanged then accepts without asking; the old type's name width is
     * restored as well.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String actionId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult resultValue = messageBoxClosedEvent.getResult();
        this.getView().setVisible(true,"flexpanelap51","adjustflex","nodeweightflex","flexpanelap71","flexpanelap2","flexpanelap20","otherap");
        if(HRStringUtils.equals(actionId, NODE_TYPE)
                && resultValue.getValue()== MessageBoxResult.Yes.getValue()
                ) {
            FlowNodeItemBo flowNode = this.getFlowNode();
            DynamicObject nodeTypeDo = this.getModel().getDataEntity().getDynamicObject(NODE_TYPE);
            if(MessageBoxResult.Yes.equals(resultValue)){
                // 节点类型修改
                this.dealSwitchNodeType(nodeTypeDo, flowNode);
                this.getModel().setValue(FLOW_NODE, flowNode.toString());
                this.sendNodeDataToParentPage(flowNode.toString());
            } else {
                this.getView().getPageCache().put(NODETYPECANCELFLAG, "1");
                this.getModel().setValue(NODE_TYPE, this.getView().getPageCache().get("curnodeOldVal"));
                this.getView().updateView("flexpanelap5");
            }
        } else {
            this.getView().getPageCache().put(NODETYPECANCELFLAG, "1");
            this.getModel().setValue(NODE_TYPE, this.getView().getPageCache().get("curnodeOldVal"));
            String nodeType = this.getView().getPageCache().get("curnodeOldVal");
            String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);
            changeWidthByWork(workflowType,Long.parseLong(nodeType));
        }
    }

    /**
     * 切换节点类型修改页面配置
     * @param nodeTypeDo 新节点类型
     * @param flowNode 节点信息
     */
    private void dealSwitchNodeType(DynamicObject nodeTypeDo, FlowNodeItemBo flowNode) {
        // Clearing the type only sets it to 0 and hides the weight area. Otherwise the node fields
        // are reset and only the first role page is kept: later pages run their deleteicon
        // operation, and the first page is reset and becomes the node's only role.
        if (null == nodeTypeDo) {
            flowNode.setNodeType(0L);
            this.getView().setVisible(false,"nodeweightflex");
            return ;
        }
        // node流程节点部分
        this.initNodePageForSwitchNodeType(flowNode, nodeTypeDo);
        //切换节点类型流程配置部分的页面布局处理
        this.dealSwitchNodeView(flowNode);
        // 删除除了第一个角色外的其他角色数据
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        // 获取界面所有打开的角色配置页面
        ArrayList<String> rolePageIdList = Lists.newArrayList(
                StringUtils.strip(rolePageIds.replace(" ", ""))
                        .split(","));
        String workflowType = (String) this.getView().getParentView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        // 第几个角色页面
        int rolePageIndex = 0;
        for (String rolePageId : rolePageIdList) {
            rolePageIndex++;
            IFormView view = this.getView().getView(rolePageId);
            if(rolePageIndex > 1){
                view.invokeOperation("deleteicon");
                this.getView().sendFormAction(view);
            } else {
                // 第一个角色页面
                NodeRoleBo nodeRole = JSONObject.parseObject(view.getModel().getValue(NODE_ROLE).toString(), NodeRoleBo.class);
                this.initRolePageForSwitchNodeType(view, flowNode.getNodeType(), nodeRole);
                flowNode.setNodeRoleList(Collections.singletonList(nodeRole));
                // 配置页面字段隐藏显示
                this.handleNodeRoleView(view, flowNode.getNodeType(), workflowType);
                // The cached page list is cut down to the first page before its role is sent, so
                // the indexnoderole sync that follows sees only this page.
                this.getView().getPageCache().put(ROLE_PAGE_IDS, Collections.singletonList(view.getPageId()).toString());
                this.sendNodeDataToRolePage(view, nodeRole);
                // 角色配置到节点配置
                this.sendNodeDataToParentPage(flowNode.toString());
            }
        }
        changeWidthByWork(workflowType, flowNode.getNodeType());
        //处理角色删除图标显示
        this.switchDeleteIconDisplay();
        // 记录当前节点页面id
        this.getView().getPageCache().put(PAGE_ID, this.getView().getPageId());
    }

    /**
     * The three node types that cannot take more roles hide role adding and the expand/collapse
     * strip. Every other type shows role adding again.
     */
    private void dealSwitchNodeView(FlowNodeItemBo flowNode) {
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType())
                || NodeTypeConstants.EVALUATE_AUDIT.equals(flowNode.getNodeType())
                || NodeTypeConstants.INTERVIEW_AUDIT.equals(flowNode.getNodeType())) {
            this.getView().setVisible(false, "addroleap", "openorcloseap");
        } else{
            this.getView().setVisible(true, "addroleap");
        }
    }

    private void initNodePageForSwitchNodeType(FlowNodeItemBo flowNode, DynamicObject nodeTypeDo) {
        // The name counts as a default when it is blank or when ChangeNodeNameUtils.checkNodeName
        // accepts it against the previous type's display name. Only then is a new name generated
        // for the new type; otherwise the existing name is kept.
        String oldNodeName = flowNode.getNodeName();
        if ( null != flowNode.getNodeType() && 0 != flowNode.getNodeType()) {
            oldNodeName = ((DynamicObject) FlowNodeBo.getNodeTypeNodeMap().get(flowNode.getNodeType())).getString("name");
        }
        flowNode.setNodeType(nodeTypeDo.getLong("id"));
        flowNode.setNodeTypeCode(nodeTypeDo.getString("number"));
        // 节点名称为空或为默认名称时补充节点名称
        if (StringUtils.isBlank(flowNode.getNodeName()) ||
                ChangeNodeNameUtils.checkNodeName(flowNode.getNodeName(), oldNodeName)) {
            flowNode.setNodeName(this.fillInNodeName(flowNode.getNodeType()));
        }

        // BATCH_ADJUSTSUMSCORE starts with limits of -2.00 and 2.00, and every other type has no
        // limits. Weight, cross-score, total score, copy, substitute role, manual operation, jump
        // and appointees all return to their defaults.
        if (NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(flowNode.getNodeType())) {
            flowNode.setAdjusetScoreLowerlimit(new BigDecimal("-2.00"));
            flowNode.setAdjustScoreUplimit(new BigDecimal("2.00"));
        } else{
            flowNode.setAdjusetScoreLowerlimit(null);
            flowNode.setAdjustScoreUplimit(null);
        }
        flowNode.setNodeWeight(0.0);
        // 跨角色评分
        flowNode.setCrossScore(false);
        // 支持总评
        flowNode.setSupportTotalScore(false);
        // 抄送
        flowNode.setCopy(false);
        // 被替代角色
        flowNode.setHandlerType(0L);
        this.getView().getModel().setValue(SUBSTITUTE,null);
        // 人工操作
        flowNode.setManualop(false);
        // 审核跳转
        flowNode.setSameauditjump(false);
        // 指定人
        flowNode.setMultiUserOrPost(new ArrayList<>(10));
        this.getView().getModel().setValue(NODE_NAME,flowNode.getNodeName());
        this.getView().getModel().setValue(NODE_WEIGHT, flowNode.getNodeWeight());
        this.getView().getModel().setValue(CROSSCORE, "0");
        this.getView().getModel().setValue(SUPPORTTOTALSCORE, false);
        this.getView().getModel().setValue(ISCOPY, false);
        this.getView().getModel().setValue(MANUALOP, "1");
        this.getView().getModel().setValue(SAVEAUDITJUMP, false);
        this.getView().getModel().setValue(SAMEJUMP, false);
        // The init flags wrap the limit writes so the limit handlers skip their range check while
        // the defaults, possibly null, are written. Afterwards these flags and the parent's
        // per-node markers are removed.
        this.getView().getPageCache().put(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq(), "1");
        this.getView().getPageCache().put(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq(), "1");
        this.getView().getModel().setValue(ADJUSTSCOREUPLIMIT, flowNode.getAdjustScoreUplimit());
        this.getView().getModel().setValue(ADJUSETSCORELOWERLIMIT, flowNode.getAdjusetScoreLowerlimit());
        this.getView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
        this.getView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
        this.getView().getParentView().getPageCache().remove(ADJUSTSCOREUPLIMIT + flowNode.getNodeSeq());
        this.getView().getParentView().getPageCache().remove(ADJUSETSCORELOWERLIMIT + flowNode.getNodeSeq());
        //审核跳转默认隐藏
        this.getView().setVisible(false, SAVEAUDITJUMP);
        // 表单流程类型
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        Label labelap6 = this.getView().getControl("labelap6");
        // Scoring, summary-scoring and INDICATOR_AUDIT nodes show the outflow-rule hint, and all
        // other types show the multi-handler hint.
        if(NodeTypeConstants.INDICATOR_AUDIT.equals(flowNode.getNodeType()) ||
                NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType()) ||
                NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType())) {
            labelap6.setText(ResManager.loadKDString("流出规则与被替代角色的流出规则保持一致。",
                    "FlowNodeConfigPlugin_1","opmc-epa-formplugin", new Object[0]));
        } else {
            labelap6.setText(ResManager.loadKDString("当角色有多个处理人时，以第一个提交的为准。",
                    "FlowNodeConfigPlugin_0", "opmc-epa-formplugin", new Object[0]));
        }
        //审核跳转
        if(FLOW_INDICATOR.equals(workflowType)
                && NodeTypeConstants.INDICATOR_AUDIT.equals(flowNode.getNodeType())) {
            this.getView().setVisible(true, SAVEAUDITJUMP);
        }
        //同执行人跳转 隐藏
        if (FLOW_INDICATOR.equals(workflowType)) {
            this.getView().setVisible(false, SAMEJUMP);
        } else if ( "2".equals(workflowType) ) {
            //显示跳转
            if ( NodeTypeConstants.EVALUATE_SCORE.equals(flowNode.getNodeType())
                    || NodeTypeConstants.BATCH_EVALUSUMSCORE.equals(flowNode.getNodeType()) ) {
                this.getView().setVisible(true, SAMEJUMP);
            } else{
                this.getView().setVisible(false, SAMEJUMP);
            }
        }

    }



    /**
     * 切换节点类型时初始化角色配置页面
     *
     * @param view 角色配置页面
     * @param nodeType 节点类型
     * @param nodeRole 角色配置
     */
    private void initRolePageForSwitchNodeType(IFormView view, Long nodeType, NodeRoleBo nodeRole) {
        // Resets the kept role to its defaults: order 1; outflow "10" for BATCH_ADJUSTSUMSCORE,
        // INDICATOR_FORMULATE, INDICATOR_CONFIRM and INTERVIEW_AUDIT and "30" otherwise; a minimum
        // of 5 handlers; sequence 1; weight 100.0; and no role type or name.
        nodeRole.setTurnoverSort(1);
        if (nodeType.equals(NodeTypeConstants.BATCH_ADJUSTSUMSCORE)
                || nodeType.equals(NodeTypeConstants.INDICATOR_FORMULATE)
                || nodeType.equals(NodeTypeConstants.INDICATOR_CONFIRM)
                || nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
            nodeRole.setOutFlow("10");
        } else {
            nodeRole.setOutFlow("30");
        }
        nodeRole.setMinNum(5);
        nodeRole.setRoleSeq(1);
        nodeRole.setRoleWeight(100.0);
        nodeRole.setRoleType(0L);
        nodeRole.setRoleName("");

        //面试审核：审核人可修改
        if (nodeType.equals(NodeTypeConstants.INTERVIEW_AUDIT)) {
            // For INTERVIEW_AUDIT the reviewer may edit. The outflow and that permission are
            // cached on the role page under keys that include its page id, with the permission
            // stored as "1" for true and "2" for false.
            nodeRole.setReviewercanedit(true);
            view.getPageCache().put("outflow"+view.getPageId(),nodeRole.getOutFlow());
            view.getPageCache().put("reviewercanedit"+view.getPageId(),nodeRole.isReviewercanedit()?"1":"2");
            view.getModel().setValue("reviewercanedit", true);
        }
        //重置角色配置json
        JSONObject jsonStr = nodeRole.getConfjson();
        //isscoreconfig 评分
        jsonStr.put("isscoreconfig", true);
        //isscoredesc 评语
        jsonStr.put("isscoredesc", false);
        //isscorenext 依次评分
        jsonStr.put("isscorenext", false);
        //isgradeedit 设置总评等级
        jsonStr.put("isgradeedit", false);
        //isgradecompute 公式计算
        jsonStr.put("isgradecompute", true);
        //isgradelevel 跨角色总评等级
        jsonStr.put("isgradelevel", false);
        //isevaluatenext 总评跳转
        jsonStr.put("isevaluatenext", false);
        //isgradenext 总评人不同跳转
        jsonStr.put("isgradenext", false);
        //isevaluate
        jsonStr.put("isevaluate", false);
        //总评等级
        jsonStr.put("totalrating", "A");
        //secondF7
        jsonStr.put("secondF7", "");
        //设置角色配置数据
        view.getModel().setValue(NODE_ROLE, nodeRole.toString());
        // The serialized role is stored first, then each field mirrors the reset confjson values
        // so the page fields and its noderole field agree. evaviewperm "10" and ishideevaname
        // false are reset on the page only.
        view.getModel().setValue("turnoversort", nodeRole.getTurnoverSort());
        view.getModel().setValue("outflowrule", nodeRole.getOutFlow());
        view.getModel().setValue("leasthandler", nodeRole.getMinNum());
        view.getModel().setValue("roleweight", nodeRole.getRoleWeight());
        view.getModel().setValue("totalrating","A");
        view.getModel().setValue("isscoreconfig",true);
        view.getModel().setValue("isscoredesc",false);
        view.getModel().setValue("isscorenext",false);
        view.getModel().setValue("isgradeedit",false);
        view.getModel().setValue("isgradecompute",true);
        view.getModel().setValue("isgradelevel",false);
        view.getModel().setValue("isgradenext",false);
        view.getModel().setValue("isevaluate",false);
        view.getModel().setValue("isevaluatenext",false);
        view.getModel().setValue("evaviewperm","10");
        view.getModel().setValue("ishideevaname",false);
        view.getModel().setValue(DESIGNEE2,"");
        view.getModel().setValue(SUBSTITUEAPPOINTPOS,"");
        view.getModel().setValue(SUBSTITUEAPPOINTADMINORG,"");
        view.getModel().setValue("roletype","");
        view.getModel().setValue("rolename", null);
    }
    //被替代角色过滤有所不同
    private QFilter getQFilterForRoleType() {
        // Role types are filtered by a processtype pattern chosen by this page's flow type: %B%
        // for "2", %A% for "1" and %F% for "3". Other flow types return null.
        String workflowType = (String) this.getView().getFormShowParameter().getCustomParam(FLOW_TYPE);
        QFilter qFilter = null;
        if(workflowType.equals("2")) {
            qFilter =  new QFilter("processtype", "like", "%B%");
        } else if(workflowType.equals(FLOW_INDICATOR)) {
            qFilter =  new QFilter("processtype", "like", "%A%");
        } else if (workflowType.equals("3")) {
            qFilter =  new QFilter("processtype", "like", "%F%");
        }
        return qFilter;
    }

    /**
     * nodeopen shows the node panel and the close button again. nodeclose hides the parent's flow
     * config area, records it as invisible in the parent cache, runs the parent's closenodeconfig
     * operation and shows the parent's expand area.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "nodeopen":
                this.getView().setVisible(true, "flexpanelap", "nodeclose");
                this.getView().setVisible(false,"nodeopen");
                break;
            case "nodeclose":
                //关闭节点配置并通知上级页面
                this.getView().getParentView().setVisible(false,"flowconfigflexap");
                this.getView().getParentView().getPageCache().put("flowconfigflexap","invisible");
                this.getView().getParentView().invokeOperation("closenodeconfig");
                this.getView().getParentView().setVisible(true,"flexpanelap1");
                this.getView().sendFormAction(this.getView().getParentView());
                break;
            default:
                break;
        }
    }

    /**
     * 节点权重大于0时，角色页面评分设置勾选且不可编辑，否则可编辑
     *
     * @param nodeWeight 节点权重
     */
    private void handleRoleViewByNodeWeight(double nodeWeight) {
        // For every open role page, a positive node weight forces isscoreconfig on and locks it; a
        // weight of 0 or less unlocks it. For example, 0.5 locks the setting and 0 unlocks it. The
        // page ids are parsed from the cached "[a, b]" list.
        String rolePageIds = StringUtils.strip(this.getView().getPageCache().get(ROLE_PAGE_IDS), "[]");
        // 获取界面所有打开的角色配置页面
        ArrayList<String> rolePageIdList = Lists.newArrayList(
                StringUtils.strip(rolePageIds.replace(" ", ""))
                        .split(","));
        for (String rolePageId : rolePageIdList) {
            IFormView view = this.getView().getView(rolePageId);
            if(nodeWeight > 0) {
                view.getModel().setValue("isscoreconfig", true);
                view.setEnable(false,"scoreconfig","isscoreconfig");
            } else{
                view.setEnable(true,"scoreconfig","isscoreconfig");
            }
            //通知角色配置页面刷新
            this.getView().sendFormAction(view);
        }

    }

}
