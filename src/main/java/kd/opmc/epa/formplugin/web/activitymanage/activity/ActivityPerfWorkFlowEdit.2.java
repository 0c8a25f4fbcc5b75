package kd.opmc.epa.formplugin.web.activitymanage.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.common.constants.AssessProcessConstants;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.PerfWorkFlowConstants;
import kd.opmc.epa.common.enums.per.GradeRuleSrcEnum;
import kd.opmc.epa.formplugin.web.utils.permission.AssActivityPermissionUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.common.service.CustomTerminologyDomainService;

/**
 * 考核活动绩效流程。
 */
public class ActivityPerfWorkFlowEdit extends HRDataBaseEdit
    implements BeforeF7SelectListener, TabSelectListener, RowClickEventListener, AssessRuleConstants,
    AssessProcessConstants, PerfWorkFlowConstants {

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
        AssessActivityApplicationService.getInstance();
    private static final CustomTerminologyDomainService CUSTOM_TERMINOLOGY_DOMAIN_SERVICE =
        CustomTerminologyDomainService.getInstance();

    //tab显示按钮
    private void showTabButton() {
        // For the history-version view, enable and disable are hidden before the common button
        // setup.
        String option = (String)getView().getFormShowParameter().getCustomParam("option");
        if (HRStringUtils.equals(option, "showhisversion")) {
            // 查看历史版本下，不显示停用/启用按钮
            getView().setVisible(Boolean.FALSE, "bar_disable", "bar_enable");
        }
        showTabMenu();
        addViewShowSubmit();
        // These buttons are always hidden. bar_save is only ever shown, never hidden here.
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
        DynamicObject dynamicObject = getModel().getDataEntity();
        String action = (String)getView().getFormShowParameter().getCustomParam("his_action");
        String formId =  getView().getFormShowParameter().getFormId();
        // Submit and unsubmit appear only when there is no his_action parameter, the status is "A"
        // or "B", and auditing is enabled for this form.
        boolean isShow = HRStringUtils.isEmpty(action) && (HRStringUtils.equals("A",dynamicObject.getString("status")) || HRStringUtils.equals("B",dynamicObject.getString("status"))) && HRBaseDataConfigUtil.getAudit(formId);
        getView().setVisible(isShow,"bar_submit","bar_unsubmit");
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        String opKey = ((Control)evt.getSource()).getKey();
        //新增保存/保存提交/变更提交
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("submit", opKey) || HRStringUtils.equals("confirmchange", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey) ) {
            // The permission check runs before any content checks, and a failure cancels the click
            // silently.
            if(!AssActivityPermissionUtils.checkActivityPerfWorkflowPermission(this.getView())){
                evt.setCancel(true);
                return;
            }
            //关键活动都不选中则不能保存或者提交，并且提示
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // An empty entry list also fails this check.
            boolean anyConfig = entryEntity.stream().anyMatch(e -> (e.getBoolean("isshow")));
            if (!anyConfig) {
                getView().showTipNotification(ResManager.loadKDString("请先选择考核活动。", "ActivityPerfWorkFlowEdit_2", "opmc-epa-formplugin"));
                evt.setCancel(true);
                return;
            }

            // Type "20" is the interview process, which does not need the key activities.
            String workflowType = (String)getModel().getValue("epaworkflowtype");
            // 如果流程是面谈流程 不校验
            if(!workflowType.equals("20")){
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
                // Cancels when a selected flow tab has no published default workflow.
                evt.setCancel(true);
            }
        }
    }

    public boolean showSelectForm() {
        //考核活动
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity.id");
        DynamicObject activityObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
        DynamicObject assessForm = activityObj.getDynamicObject("assessform");
        // The selection form opens only when the activity has no assessment form and the page
        // cache has no assessFormId. Returning true means the form was opened.
        if (ObjectUtils.isEmpty(assessForm) && HRStringUtils.isEmpty(getView().getPageCache().get("assessFormId"))) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("epa_selectassfrom");
            showParameter.setCaption(CUSTOM_TERMINOLOGY_DOMAIN_SERVICE.getCusTerminology(ResManager.getLocaleString("评估表单", "ActivityPerfWorkFlowEdit_0", "opmc-epa-formplugin").getLocaleValue()));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_selectassfrom"));
            getView().showForm(showParameter);
            getView().getPageCache().put("isShowAssForm", "true");
            // The current page is switched to VIEW and refreshed while the modal selection form is
            // open.
            getView().getFormShowParameter().setStatus(OperationStatus.VIEW);
            getView().updateView();
            return true;
        }
        return false;
    }

    //流程配置校验
    private boolean checkFlowEntry() {
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        String workflowType = (String)getModel().getValue("epaworkflowtype");

        for (DynamicObject aEntry : entryEntity) {
            if (!aEntry.getBoolean("isshow")) {
                continue;
            }
            DynamicObject node = aEntry.getDynamicObject("node");
            if (HRObjectUtils.isEmpty(node)) {
                continue;
            }
            Long nodeId = node.getLong("id");
            // For workflow type "20", only the interview tab is checked, and every other selected
            // tab is skipped.
            if (workflowType.equals("20") && !nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId())) {
                // 绩效面谈 流程类型校验面谈流程
                continue;
            }

            // 只有以下几个Tab，需要校验工作流配置正确性
            if (!(nodeId.equals(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())) &&
                !(nodeId.equals(NodeTabMapEnum.EVAL_PROCESS.getNodeId())) &&
                !(nodeId.equals(NodeTabMapEnum.PERF_INTERVIEW.getNodeId()))) {
                continue;
            }

            // The flow rows are read again for every selected entry.
            DynamicObjectCollection dynamicObjects = getModel().getEntryEntity("flowentry");
            // Ids of flow rows that are marked default and not deleted. These are compared as
            // strings against each workflow's id or boid.
            Set<Object> defaultFlowIds =
                dynamicObjects.stream().filter(e -> (e.getBoolean("isdefaultflow"))).filter(e -> (!e.getBoolean("isdelete")))
                    .map(e -> e.getString("flowid")).collect(Collectors.toSet());

            // Maps the tab to a workflow type: interview is "3", target formulation is "1", and
            // evaluation keeps "2".
            String flowType = "2";
            if (NodeTabMapEnum.PERF_INTERVIEW.getNodeId().equals(nodeId)) {
                flowType = "3";
            } else if (NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId().equals(nodeId)) {
                flowType = "1";
            }
            DynamicObject[] workflows = getAllWorkFlows(dynamicObjects);
            String finalFlowType = flowType;
            // Passes only if some workflow has the tab's type, publish status "20", and a key
            // found among the default, undeleted flow rows; that key is "boid" when isAudit() is
            // true and "id" otherwise.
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
            // Checking either target formulation or evaluation process also sets the other to the
            // same value, so the two are always selected or cleared together.
            Set<String> tabIds = new HashSet<>(2);
            //当前勾选的tab页签id
            String tabId = (String)getPageCache().get(fieldKey);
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
                    // Defaults are applied only when the new value is Boolean true, and they
                    // always use the clicked tab's id, even for the linked entry.
                    if (changeData.getNewValue() instanceof Boolean && ((Boolean)changeData.getNewValue())) {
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
                // String.valueOf turns a null value into "null", so an unset flag counts as
                // unchecked here.
                if (HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismpsopexchange")))
                    || HRStringUtils.equals("true", String.valueOf(getModel().getValue("ismplevelexchange")))) {
                    this.getView().setVisible(Boolean.TRUE, "scoresystem");
                    scoreSystem.setMustInput(Boolean.TRUE);
                } else {
                    this.getView().setVisible(Boolean.FALSE, "scoresystem");
                    // The score system value is cleared only on a new record. In other states it
                    // is hidden but keeps its value.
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

                // In aggregation-only mode with result summary selected, the level source is
                // forced to SETTINGSELF when level exchange is checked, and cleared when it is
                // not.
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
                // Outside that mode, mplevelset is shown and required exactly when level exchange
                // is checked, and sumperflevel follows its value.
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
            // In aggregation-only mode the ismplevelexchange branch drives these fields, so
            // changes to mplevelset are ignored here.
            if (checkOnlyAggregation() && perfsumSelected()) {
                return;
            }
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
        // This switch runs after the chain above, whichever branch was taken.
        switch (fieldKey) {
            case "epaworkflowtype":
                dealSwitchEpaWorkflowType();// 切换流程类型
                break;
            default:

        }
    }

    protected void dealSwitchEpaWorkflowType() {
        // 切换流程类型时初始化绩效流程的所有配置信息
        initNewEntry();
        String workflowType = (String)getModel().getValue("epaworkflowtype");
        // The process tabs are visible only for type "10". An empty type or "20" hides them.
        boolean flowTabIsVisble = "10".equals(workflowType);
        if ("10".equals(workflowType) || HRStringUtils.isEmpty(workflowType)) {
            //隐藏绩效面谈页签及其关键活动勾选框
            getView().setVisible(Boolean.FALSE,
                "perfinterview", NodeToCheckBoxEnum.PERF_INTERVIEW.getCheckBoxKey());
        } else if ("20".equals(workflowType)) {
            getView().setVisible(Boolean.TRUE, "perfinterview");
            // For type "20", the interview tab is shown and its custom name and set mode become
            // required.
            setCusNameMust("interviewcustomname", Boolean.TRUE);
            setCusNameMust("interviewsetmode", Boolean.TRUE);
        }

        getView().setVisible(flowTabIsVisble,
            "flexpanelap1", "targetformulate", "evalprocess", "perfsum", "perfcalibration",
            "resultconfirm");
    }

    protected boolean isWorkFlowEntriesEdit(String tabId) {
        // 只校验评估流程/制定流程页签
        if (!Arrays.asList(NodeTabMapEnum.EVAL_PROCESS.getNodeId(), NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).contains(Long.parseLong(tabId))) {
            return false;
        }

        List<String> workFlowNames = isWorkFlowEntriesEdit();
        if (workFlowNames.size() > 0) {
            String msg = ResManager.loadKDString("编辑流程中，考核活动不可更改。", "ActivityPerfWorkFlowEdit_6",
                "opmc-epa-formplugin", new Object[] {workFlowNames});
            // The list is non-empty here, so get() always has a value. Names are joined one per
            // line.
            getView().showMessage(msg, workFlowNames.stream().reduce((k, v) -> {
                return k + System.lineSeparator() + v;
            }).get(), MessageTypes.Default);
            return true;
        }
        return false;
    }

    protected List<String> isWorkFlowEntriesEdit() {
        // Page-cache keys starting with "workFlowPageId" hold the page ids of opened workflow
        // views. Views that are already closed are skipped.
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
            // A blank name is still listed as " " so that the open page counts.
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
            // The workflow entry is rebuilt for the selected tab's workflow type each time one of
            // these tabs is selected.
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
        OperationStatus operationStatus = getView().getFormShowParameter().getStatus();
        String pageStatus = getView().getPageCache().get("pageStatus");
        String status = (String)getModel().getValue("status");

        // Editing is allowed only when neither the show parameter nor the cached pageStatus is
        // VIEW (compared ignoring case) and the status is "A" or "C". Any other status, including
        // null, gives VIEW.
        if ((OperationStatus.VIEW == operationStatus || OperationStatus.VIEW.toString().equalsIgnoreCase(pageStatus))
            || !("A".equals(status)) && !("C".equals(status))) {
            return OperationStatus.VIEW;
        }
        return OperationStatus.EDIT;
    }

}
