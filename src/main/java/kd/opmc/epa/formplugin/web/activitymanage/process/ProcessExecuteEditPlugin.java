/*
 * Drives the process-execution form of an assessment activity: a card entry of workflow nodes,
 * summary panels (participants, coorganizers, finished and others) and a tab control "righttabap"
 * whose pages embed list views. After data binding the node cards are built and an initial label
 * is chosen; later panel clicks, card row clicks and tab selections all go through
 * showTabAndRefresh or refreshTab, which choose the visible tabs, rewrite count captions and open
 * or refresh the list for the active tab. State is shared through the page cache: "lastSelectRow"
 * holds the selected label id (a node primary key or a negative panel code), "tabkey" the current
 * tab, and each tab key maps to the page id of the list shown in it. A side panel in a custom
 * control hosts the activity, workflow and permission pages, whose close callbacks hide the panel
 * and refresh the current tab. Group and responsible-person F7 choices act on rows selected in the
 * joined-objects list.
 */
package kd.opmc.epa.formplugin.web.activitymanage.process;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.process.ProcessExecuteApplicationService;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ActivityEvaluationObjectEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.ProcessManageApEnum;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.AssessObjectEntityService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.per.PassessNodeEnum;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * @Description: 过程执行
 */
public class ProcessExecuteEditPlugin extends HRDataBaseEdit implements RowClickEventListener, TabSelectListener, AfterF7SelectListener, BeforeF7SelectListener {

    /**
     * Service singletons fetched once per class load and shared by all plugin instances; the
     * plugin keeps no per-form state in them, only calls their query and save methods.
     */
    private static final ProcessExecuteApplicationService PROCESS_EXECUTE_APPLICATION_SERVICE = ProcessExecuteApplicationService.getInstance();
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();
    private static final ActivityEvaluationObjectEntityService ACTIVITY_EVALUATION_OBJECT_ENTITY = ActivityEvaluationObjectEntityService.getInstance();
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private static final AssessObjectEntityService ASSESS_OBJECT_ENTITY_SERVICE = AssessObjectEntityService.getInstance();

    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();

    private static final Log LOG = LogFactory.getLog(ProcessExecuteEditPlugin.class);
    /**
     * Line terminator used by initTips to find where a tip line ends, so the whole line including
     * its newline can be cut out.
     */
    private static final String NULL_LINE_STR = "\n";
    /**
     * Field name used in the responsible-person F7 filter so that only rows whose forbidden flag
     * is false can be picked.
     */
    private static final String ISFORBIDDEN = "isforbidden";
    /**
     * Key of the custom control that hosts the side pages: it is the InContainer target for each
     * side page, the prefix of their "elementId" parameter, and the control whose data toggles the
     * panel.
     */
    private static final String CUSTOMCONTROLAP = "customcontrolap";

    /**
     * Custom parameter set to true only when the workflow page is opened in edit (revise) mode.
     */
    private static final String SKIP_HIS_VERSION_CHANGE_TIPS = "skipHisVersionChangeTips";

    /**
     * Wires every listener this plugin reacts to; a control key added to the click lists must also
     * match a branch in beforeClick or click, otherwise clicking it does nothing beyond the
     * permission check.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Tab switches feed tabSelected and card row clicks feed entryRowClick; both end up in
        // refreshTab or showTabAndRefresh.
        Tab tab = this.getView().getControl("righttabap");
        tab.addTabSelectListener(this);
        CardEntry nodeEntry = this.getView().getControl("activityentry");
        nodeEntry.addRowClickListener(this);
        // Panel keys are dispatched in beforeClick by substring, so every key in a group carries
        // the fragment ("add", "coo", "finish", "joinflex", "missflex", "notjoinflex") that
        // selects its label.
        addClickListeners(new String[]{"addtext", "addseq", "addcount", "addflex", "addflexleft", "addflexright", "addlabright"});
        addClickListeners(new String[]{"cootext", "cooflexright", "coocount", "coolabright", "cooflex"});
        addClickListeners(new String[]{"finishtext", "finishseq", "finishcount", "finishflex", "finishflexleft", "finishflexright", "finishlabright", "activitydetailflex"});
        addClickListeners(new String[]{"joinflex", "joinflexflex", "joinflextext", "joinflexparticipated", "joinflexrightlab"});
        addClickListeners(new String[]{"missflex", "missflexflex", "missflextext"});
        addClickListeners(new String[]{"notjoinflex", "notjoinflexflex", "notjoinflextext"});
        // 批量设置考核组(对外)
        BasedataEdit groupF7 = this.getView().getControl("objassessgroup");
        // The group F7 only needs the after-select hook; its handler applies the group to the
        // selected joined objects.
        groupF7.addAfterF7SelectListener(this);
        //设置考核人(对内)
        BasedataEdit resPersonF7 = this.getView().getControl("respersonf7");
        // The responsible-person F7 needs both hooks: beforeF7Select filters the list and
        // afterF7Select writes the choice.
        resPersonF7.addAfterF7SelectListener(this);
        resPersonF7.addBeforeF7SelectListener(this);

        // Toolbar edit and view labels are handled in click, not beforeClick, but beforeClick
        // still runs first and can cancel them when the permission check fails.
        addClickListeners(new String[]{"workflowedit"});
        addClickListeners(new String[]{"dynpermissionedit"});
        addClickListeners(new String[]{"activityedit"});

        // 工具栏的标签添加监听事件
        addClickListeners(new String[]{"dynperminfolabel"});
        addClickListeners(new String[]{"activityinfolabel"});
        addClickListeners(new String[]{"workflowinfolabel"});
    }

    /**
     * Marks the model unchanged so values written while building the page, such as the "selectlab"
     * field, are not treated as unsaved edits when the form closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        this.getModel().setDataChanged(false);
    }

    /**
     * Order matters: initData rebuilds node cards and chooses the label before the tips and
     * toolbar labels are filled from the same data entity.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initData();
        this.initTips();
        this.initBaseInfo();
    }

    /**
     * Only forwards to the base class; the operate key is read but not used.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        args.getOperateKey();
    }

    /**
     * Chooses the label shown after binding: a cached label is restored first, then a tab passed
     * by the opening page, otherwise a label derived from the activity status and the current
     * node.
     */
    private void initData() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("activitystatus");
        // "lastSelectRow" survives a rebind of the same page, so a refresh keeps the user's
        // previous label instead of recomputing one.
        String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
        CardEntry assGroupCard = (CardEntry) this.getControl("activityentry");
        String assesstatus = (String) this.getView().getFormShowParameter().getCustomParam("assessstaus");
        if (StringUtils.isNotBlank(lastSelectRowStr)) {

            // Cards are rebuilt before any selection so the card index computed below refers to
            // the fresh rows.
            this.addNodeCard();
            // Negative values are panel codes, not node keys; they are reopened with isInit false
            // so the tab cached under "tabkey" is reactivated rather than the label's first tab.
            int lastSelect = Integer.parseInt(lastSelectRowStr);
            if (lastSelect < 0) {
                this.showTabAndRefresh(lastSelectRowStr, false);
            } else {
                // -1 是已完成 -6是参与人
                DynamicObjectCollection activityEntry = this.getModel().getEntryEntity("activityentry");

                // Finds the card whose node primary key string equals the cached value; when none
                // matches, object is null and indexOf returns -1.
                DynamicObject object = activityEntry.stream().filter(obj -> lastSelectRowStr.equals(obj.getDynamicObject("activitynode").getPkValue().toString())).findFirst().orElse(null);
                int index = activityEntry.indexOf(object);
                assGroupCard.selectCard(index);
            }
        } else if (HRStringUtils.isNotEmpty((String) this.getView().getFormShowParameter().getCustomParam("tabkey")) && !HRStringUtils.equalsIgnoreCase(assesstatus, "20")) {
            // 打开的界面跳转过来的
            if (HRStringUtils.equalsIgnoreCase(assesstatus, "10")) {
                // Status "10" with a tab key uses the two-argument overload, which activates
                // exactly the requested tab under the requested label id.
                String tabkey = (String) this.getView().getFormShowParameter().getCustomParam("tabkey");

                String labid = (String) this.getView().getFormShowParameter().getCustomParam("labid");
                this.showTabAndRefresh(tabkey, labid);
            } else if (HRStringUtils.equalsIgnoreCase(assesstatus, "30")) {
                // 为已结束时弹 已结束界面。
                this.showTabAndRefresh("-1", true);
            }
        } else {
            // Default path when nothing is cached and no tab key was passed (or the passed status
            // is "20").
            Long activityId = (Long) this.getModel().getDataEntity().getPkValue();

            // Zero-based position of the node the activity is currently at, as reported by the
            // service; used below to walk backward through node counts.
            int index = PROCESS_EXECUTE_APPLICATION_SERVICE.getNowNodeIndex(activityId);
            if (ActivityStatusEnum.TO_BE_EXECUTE.getValue().equals(status)) {
                this.showTabAndRefresh("-6", true);
            } else if (ActivityStatusEnum.COMPLETED.getValue().equals(status)) {
                this.showTabAndRefresh("-1", true);
            } else if (ActivityStatusEnum.EXECUTING.getValue().equals(status)) {
                this.addNodeCard();
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
                // 查询每个节点对应的数量、已完成人数、参与人数
                Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryCountByActId(activityId, entryEntity);
                // The service result must contain a "completed" entry; unboxing a missing value
                // would throw here.
                int completeCount = map.get("completed");

                // 当前是第1个节点
                if (index == 0 && completeCount == 0) {
                    // 跳到参与人
                    this.showTabAndRefresh("joinedap", "-6");
                } else if (index != 0 || completeCount == 0) {
                    // 从当前节点往前找第一个有数量的节点
                    int selectIndex = 0;
                    // Reached when the current node is not the first, or when nothing is completed
                    // yet. Walks 1-based seq keys from index+1 down to 1 and picks the first node
                    // that has a positive count, converting to the 0-based card index. Example:
                    // index 2 with counts {"3":0, "2":4} checks seq 3 (zero) then seq 2 (four) and
                    // selects card 1; when every count is zero or missing the first card is
                    // selected.
                    for (int nodeIndex = index + 1; nodeIndex > 0; nodeIndex--) {
                        Integer nodeCount = map.get(String.valueOf(nodeIndex));
                        if (nodeCount != null && nodeCount > 0) {
                            selectIndex = nodeIndex - 1;
                            break;
                        }
                    }
                    assGroupCard.selectCard(selectIndex);
                } else {
                    // 跳转到已完成
                    this.showTabAndRefresh("-1", true);
                }
            }
        }
        this.setStatusColor(ActivityStatusEnum.getActivityStatusEnum(status));
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        // 权限控制
        boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        // The check takes the view, unlike the tab handler's no-message variant; a failed check
        // cancels the click so no panel or toolbar page opens.
        if (!permission) {
            // 没查询或过程执行 查不到
            evt.setCancel(true);
            return;
        }
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Keys are matched by substring in this order, so "finish" keys win over everything else
        // and "notjoinflex" must be tested before "joinflex", which it also contains. Keys with
        // none of the fragments, such as "activitydetailflex" and the toolbar labels, fall through
        // unchanged and are handled in click.
        if (key.contains("finish")) {
            this.showTabAndRefresh("-1", true);
        } else if (key.contains("notjoinflex")) {
            // Each panel maps to a fixed negative label id; showTabAndRefresh with isInit true
            // then activates that label's first tab.
            this.showTabAndRefresh("-5", true);
        } else if (key.contains("joinflex")) {
            this.showTabAndRefresh("-2", true);
        } else if (key.contains("missflex")) {
            this.showTabAndRefresh("-3", true);
        } else if (key.contains("add")) {
            this.showTabAndRefresh("-6", true);
            this.refreshAddTab();
        } else if (key.contains("coo")) {
            this.showTabAndRefresh("-7", true);
            this.refreshCooTab();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // Only the activity detail container is handled here; it opens the activity page in a new
        // main tab in edit status.
        if (source instanceof Container) {
            Container fieldEdit = (Container) source;
            String fieldKey = fieldEdit.getKey();
            if ("activitydetailflex".equals(fieldKey)) {
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("epa_evalactivity");
                showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
                showParameter.setBillStatus(BillOperationStatus.EDIT);
                showParameter.setStatus(OperationStatus.EDIT);
                // Page id built from this page id, app id and activity key, the same formula
                // showActivityDrow uses, so both openings share one page id.
                showParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getModel().getDataEntity().getPkValue());
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(showParameter);
            }
        }

        // Every source registered for clicks is a control, so the cast holds; the branches compare
        // its key with the toolbar label keys.
        Control con = (Control) source;
        // The workflow edit page opens only when the permission check with these ids passes;
        // otherwise the click has no effect.
        if ("workflowedit".equals(con.getKey()) && OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "41QGVNN=M9PQ")) {
            // 打开右侧工具栏的 绩效流程方案 的编辑
            showWorkFlowDrow(OperationStatus.EDIT);
            // After the page is shown inside the custom control, the control is told to display
            // its panel.
            openWorkFlowDraw();
        } else if ("dynpermissionedit".equals(con.getKey()) && PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "epa", "epa_activity", "41QGUMQT=JKC")) {
            // 打开右侧工具栏的 过程权限方案 的编辑
            showDynPermissionSettingPage(OperationStatus.EDIT);
            openDynPermissionSettingDraw();
        } else if ("activityedit".equals(con.getKey())) {
            // 打开右侧工具栏的 考核活动 的编辑
            showActivityDrow(OperationStatus.EDIT, BillOperationStatus.EDIT);
        } else if ("workflowinfolabel".equals(con.getKey())) {
            // 打开右侧工具栏的 绩效流程方案 的查看
            showWorkFlowDrow(OperationStatus.VIEW);
            openWorkFlowDraw();
        } else if ("dynperminfolabel".equals(con.getKey())) {
            // 打开右侧工具栏的 过程权限方案 的查看
            showDynPermissionSettingPage(OperationStatus.VIEW);
            openDynPermissionSettingDraw();
        } else if ("activityinfolabel".equals(con.getKey())) {
            // 打开右侧工具栏的 考核活动 的查看
            showActivityDrow(OperationStatus.VIEW, BillOperationStatus.VIEW);
        }
    }

    /**
     * @description: 打开 动态权限管理 编辑/查看  页面
     */
    private void showDynPermissionSettingPage(OperationStatus operationStatus) {
        // The scheme value may be empty; the id sent to the settings page then stays 0 and the
        // page id ends in 0.
        DynamicObject dynamicpermission = (DynamicObject) this.getModel().getValue("dynamicpermission");
        // Without a permission scheme the id stays 0.
        Long permissId = 0L;
        // ObjectUtils.isEmpty covers the null case, so a missing scheme keeps the default id.
        if (!ObjectUtils.isEmpty(dynamicpermission)) {
            permissId = dynamicpermission.getLong("id");
        }
        // The activity key is passed separately so the settings page can work with the activity
        // even when no scheme exists.
        Long activityId = this.getModel().getDataEntity().getLong("id");
        // 初始化加载权限方案页面
        FormShowParameter baseShowParameter = new FormShowParameter();
        // The form id doubles as the close-callback action id below, which closedCallBack matches
        // to hide the panel.
        baseShowParameter.setFormId("epa_act_permissionsetting");
        // The page id is built from this page id, the form id and the scheme id, so reopening for
        // the same scheme on this page reuses the same page id.
        baseShowParameter.setPageId(this.getView().getPageId() + "epa_act_permissionsetting" + permissId);
        // The requested status travels as its string form, together with a non-batch flag and the
        // scheme and activity ids.
        baseShowParameter.setCustomParam("status", operationStatus.toString());
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", permissId);
        baseShowParameter.setCustomParam("activityId", activityId);
        // 标识来自过程权限的标签编辑
        baseShowParameter.setCustomParam("FromWhere", "Process");
        // Closing this page triggers closedCallBack with action "epa_act_permissionsetting", which
        // only hides the side panel.
        baseShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_act_permissionsetting"));
        baseShowParameter.setShowTitle(false);
        // Shown inside the custom control; "elementId" combines the control key with this page id
        // so the embedded page is bound to this page's control.
        baseShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        baseShowParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        baseShowParameter.getOpenStyle().setCustParam(customParams);
        baseShowParameter.setHasRight(true);
        this.getView().showForm(baseShowParameter);
    }

    /**
     * @description: 打开 动态权限管理 编辑/查看 绘制页面
     */
    private void openDynPermissionSettingDraw() {
        // 绘制右侧工具栏的 过程权限方案 的界面
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CUSTOMCONTROLAP);
        // The panel is shown by setting "show" to "true"; the current date makes each payload
        // differ from the previous one even when the flag is unchanged.
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    private void showWorkFlowDrow(OperationStatus operationStatus) {
        // Requires the activity to reference a workflow scheme, since its id is read from the
        // referenced object without a null check.
        long pkId = this.getModel().getDataEntity().getDynamicObject("perfworkflow").getLong("id");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_activity_perfworkflow");
        showParameter.setPkId(pkId);
        showParameter.setStatus(operationStatus);
        showParameter.setPageId(this.getView().getPageId() + "epa_activity_perfworkflow" + pkId);
        // Edit mode opens the scheme as a revise page with version parameters and the flag that
        // skips the version-change tips; view mode sends none of these.
        if (OperationStatus.EDIT == operationStatus) {
            // 以修订页面方式打开
            showParameter.setCustomParam("isVersionDataPage", "1");
            showParameter.setCustomParam("fromPage", "revise");
            showParameter.setCustomParam("his_action", "open_revise_page");
            showParameter.setCustomParam("currentDataId", pkId);
            showParameter.setCustomParam("boid", pkId);
            showParameter.setCustomParam(SKIP_HIS_VERSION_CHANGE_TIPS, Boolean.TRUE);
        }
        // The activity id is passed in every mode; the permission scheme id only when the activity
        // has one.
        showParameter.setCustomParam("activity.id", this.getModel().getValue("id"));
        if (this.getModel().getDataEntity().getDynamicObject("dynamicpermission") != null) {
            showParameter.setCustomParam("dynamicpermission.id", this.getModel().getDataEntity().getDynamicObject("dynamicpermission").getLong("id"));
        }
        // Action "flow_revise" makes closedCallBack refresh the current tab, while the side panel
        // stays as it is.
        showParameter.setCloseCallBack(new CloseCallBack(this, "flow_revise"));
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        StyleCss styleCss = new StyleCss();
        // Full viewport height keeps the embedded workflow page as tall as the screen.
        styleCss.setHeight("100vh");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        this.getView().showForm(showParameter);
    }

    /**
     * Same show payload as the permission panel; called right after showWorkFlowDrow so the panel
     * appears with the workflow page in it.
     */
    private void openWorkFlowDraw() {
        Map<String, Object> map = new HashMap<>();
        CustomControl customcontrol = (CustomControl) this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

    /**
     * Handles clicks on node cards: an unauthorised user is ignored silently, and clicking the
     * already selected node does nothing.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 权限控制
        boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
        if (!permission) {
            // 没查询或过程执行 查不到
            return;
        }
        Object source = evt.getSource();
        // Only rows of the "activityentry" card entry are handled; other card entries do not reach
        // the logic below.
        if (source instanceof CardEntry && HRStringUtils.equals("activityentry", ((CardEntry) source).getKey())) {
            int row = evt.getRow();
            DynamicObjectCollection activityEntry = this.getModel().getEntryEntity("activityentry");
            // The label id of a node card is its node primary key, which is also what gets cached
            // in "lastSelectRow".
            Object pkValue = activityEntry.get(row).getDynamicObject("activitynode").getPkValue();
            String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
            // The cached label is compared numerically with the clicked node key; an equal value
            // returns before any rows or tabs change.
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                int rowId = Integer.parseInt(String.valueOf(pkValue));
                if (lastSelectRow == rowId) {
                    return;
                }
            }
            // Clears the selection flag on every card, then sets it on the clicked one, so one
            // card carries the flag.
            for (int i = 0; i < activityEntry.size(); i++) {
                this.getView().getModel().setValue("isselected", false, i);
            }
            this.getView().getModel().setValue("isselected", true, row);

            // isInit true activates the first tab of the clicked node's label.
            this.showTabAndRefresh(String.valueOf(pkValue), true);

        }
    }

    /**
     * Switches on the operation key; "donothing_refreshtab" activates the evaluating tab and every
     * other key passes through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "donothing_refreshtab":
                refreshTabBySubPage();
                break;
            default:
                break;
        }
    }

    private void refreshTabBySubPage() {
        Tab tab = this.getView().getControl("righttabap");
        tab.activeTab("evaluatingap");
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Uses the no-message permission check because this handler shows its own notification
        // below.
        boolean permission = ProcessExecutePermissionUtils.checkPermissionNotMsg();
        if (!permission) {
            // 没查询或过程执行 查不到
            String firstSelectTab = this.getView().getPageCache().get("SEL_TAB_NOT_PERMISSION");
            // The flag alternates on each unauthorised selection: when it is not "true" it is set
            // to "true" and the tab cached under "tabkey" is activated again; when it is "true" it
            // is reset to "false" and the error notification is shown.
            if ("true".equals(firstSelectTab)) {
                this.getView().getPageCache().put("SEL_TAB_NOT_PERMISSION", "false");
                // The message names the activity form by its localized caption.
                String caption = FormMetadataCache.getFormConfig("epa_activity").getCaption().getLocaleValue();
                String message = String.format(ResManager.loadKDString("无“%s”的“查询”和“执行过程管理”权限，请联系管理员。", "ProcessExecuteEditPlugin_0", "opmc-epa-formplugin", new Object[0]), caption);
                this.getView().showErrorNotification(message);
            } else {
                this.getView().getPageCache().put("SEL_TAB_NOT_PERMISSION", "true");
                String cacheTabKey = this.getView().getPageCache().get("tabkey");
                Tab tab = this.getView().getControl("righttabap");
                tab.activeTab(cacheTabKey);
            }
            return;
        }

        String tabKey = tabSelectEvent.getTabKey();
        // Caches the new tab so showTabAndRefresh with isInit false and closedCallBack can return
        // to it.
        this.getView().getPageCache().put("tabkey", tabKey);
        // Maps the tab key to its enum entry, which carries the label id, list form id and tab key
        // used by refreshTab.
        ProcessManageApEnum manageApEnum = ProcessManageApEnum.getProcessManageApByTab(tabKey);
        String curLabId = this.getView().getPageCache().get("lastSelectRow");
        // The "joinedap" tab belongs to more than one label; under label "-6" it is treated as ADD
        // so refreshTab updates the participant counts instead of another node's tabs.
        if (HRStringUtils.equals("-6", curLabId) && HRStringUtils.equals(tabKey, "joinedap")) {
            manageApEnum = ProcessManageApEnum.ADD;
        }
        this.refreshTab(manageApEnum);
    }

    /**
     * Makes a label current: stores it in the "selectlab" field and the page cache, shows only the
     * tabs that the label owns, and activates one of them.
     */
    private void showTabAndRefresh(String labId, boolean isInit) {
        this.getModel().setValue("selectlab", labId);
        this.getView().getPageCache().put("lastSelectRow", labId);
        Tab tab = this.getView().getControl("righttabap");
        // Tabs owned by the label come from the enum; every tab item outside that list is hidden,
        // the others shown.
        List<String> tabs = ProcessManageApEnum.getTabsByLabId(labId);
        for (Control control : tab.getItems()) {
            if (!tabs.contains(control.getKey())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{control.getKey()});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{control.getKey()});
            }
        }
        // With an empty list every tab has just been hidden and no tab is activated.
        if (!ObjectUtils.isEmpty(tabs)) {
            String key;
            // isInit selects the label's first tab; otherwise the tab cached under "tabkey" is
            // reused.
            if (isInit) {
                key = tabs.get(0);
            } else {
                key = this.getView().getPageCache().get("tabkey");
            }
            // The participant and coorganizer labels refresh their counts before activation so the
            // captions are current when shown.
            if (labId.equals("-6")) {
                this.refreshAddTab();
            } else if (ProcessManageApEnum.COOPERATOR.getLabId().equals(labId)) {
                this.refreshCooTab();
            }
            tab.activeTab(key);
        }
    }

    /**
     * Refreshes the active tab's content by label id: updates the node's count captions, then
     * shows or refreshes its list, and finally rebuilds the node cards so their counts match.
     */
    private void refreshTab(ProcessManageApEnum manageApEnum) {
        // Label "-1" only needs its list; it matches no branch of the chain below, so only the
        // card rebuild follows.
        if ("-1".equals(manageApEnum.getLabId())) {
            this.showOrRefreshRightList(manageApEnum, 0);
        }
        if ("-6".equals(manageApEnum.getLabId())) {
            this.refreshAddTab();
            this.showOrRefreshRightList(manageApEnum, 0);
        } else if ("-5".equals(manageApEnum.getLabId())) {
            this.showOrRefreshRightList(manageApEnum, 0);
        } else if ("-3".equals(manageApEnum.getLabId())) {
            this.showOrRefreshRightList(manageApEnum, 0);
        } else if (String.valueOf(NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).equals(manageApEnum.getLabId())) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row -> row.getDynamicObject("activity").getString("id").equals(manageApEnum.getLabId())).map(row -> row.getInt("seq")).findFirst().orElse(0);
            this.refreshTargetFormulateTab(nodeIndex, manageApEnum.getLabId());
            this.showOrRefreshRightList(manageApEnum, nodeIndex);
        } else if (String.valueOf(NodeTabMapEnum.EVAL_PROCESS.getNodeId()).equals(manageApEnum.getLabId())) {
            // 评估过程
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row -> row.getDynamicObject("activity").getString("id").equals(manageApEnum.getLabId())).map(row -> row.getInt("seq")).findFirst().orElse(0);
            this.refreshTobeEvaluatedTab(nodeIndex, manageApEnum.getLabId());
            this.showOrRefreshRightList(manageApEnum, nodeIndex);
        } else if (String.valueOf(NodeTabMapEnum.PERF_CALIBRATION.getNodeId()).equals(manageApEnum.getLabId())) {
            // 绩效校准
        } else if (String.valueOf(NodeTabMapEnum.PERF_INTERVIEW.getNodeId()).equals(manageApEnum.getLabId())) {
            // 绩效面谈
        } else if (String.valueOf(NodeTabMapEnum.RESULT_CONFIRM.getNodeId()).equals(manageApEnum.getLabId())) {
            // 结果确认
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row -> row.getDynamicObject("activity").getString("id").equals(manageApEnum.getLabId())).map(row -> row.getInt("seq")).findFirst().orElse(0);
            this.refreshConfirmTab(nodeIndex, manageApEnum.getLabId());
            this.showOrRefreshRightList(manageApEnum, nodeIndex);
        } else if (String.valueOf(NodeTabMapEnum.PERF_SUM.getNodeId()).equals(manageApEnum.getLabId())) {
            // 绩效汇总
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
            Integer nodeIndex = entryEntity.stream().filter(row -> row.getDynamicObject("activity").getString("id").equals(manageApEnum.getLabId())).map(row -> row.getInt("seq")).findFirst().orElse(0);
            // The preceding node is the time-plan row with seq nodeIndex-1; it stays 0 for the
            // first node or when no such row exists.
            Long preNode = 0L;
            if (nodeIndex > 1) {
                for (DynamicObject dynamicObject : entryEntity) {
                    if (dynamicObject.getInt("seq") == nodeIndex - 1) {
                        preNode = dynamicObject.getLong("activity.id");
                        break;
                    }
                }
            }
            // The current node id is passed as the literal 5 rather than taken from the label.
            this.refreshPerformSummaryTab(preNode, 5L);
            this.showOrRefreshRightList(manageApEnum, nodeIndex);
        } else if ("-7".equals(manageApEnum.getLabId())) {
            this.refreshCooTab();
            this.showOrRefreshRightList(manageApEnum, 0);
        }

        // Runs after every branch, so each tab refresh re-queries all node counts and rebuilds the
        // card entry.
        this.addNodeCard();
    }

    /**
     * Updates the participant panel and two tab captions from the join-in counts queried for the
     * activity.
     */
    private void refreshAddTab() {
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
        Label addCountLab = this.getControl("addcount");
        Label addCountHoverLab = this.getControl("addcounthover");
        // The panel total sums every value the service returns.
        int all = map.values().stream().mapToInt(Integer::intValue).sum();
        addCountLab.setText(String.valueOf(all));
        addCountHoverLab.setText(String.valueOf(all));

        TabPage planpartAp = this.getControl("planpartap");
        planpartAp.setText(new LocaleString(ResManager.loadKDString("已退出（%s）", "ProcessExecuteEditPlugin_1", "opmc-epa-formplugin", new Object[]{map.get("exited")})));
        // The joined caption is that total minus the exited count; example: joined 3, haveInHand
        // 5, completed 2, exited 1 gives a panel of 11, "已退出（1）" and "已参与考核（10）".
        int joined = map.values().stream().mapToInt(Integer::intValue).sum() - map.get("exited");
        TabPage joinedAp = this.getControl("joinedap");
        joinedAp.setText(new LocaleString(ResManager.loadKDString("已参与考核（%s）", "ProcessExecuteEditPlugin_2", "opmc-epa-formplugin", new Object[]{joined})));
    }

    private void refreshCooTab() {
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        // One coorganizer count feeds the panel label, its hover copy and the tab caption.
        int count = PROCESS_EXECUTE_APPLICATION_SERVICE.countCoorganizerByActivityId(activityId);
        Label cooCountLab = this.getControl("coocount");
        Label cooCountHoverLab = this.getControl("coocounthover");
        cooCountLab.setText(String.valueOf(count));
        cooCountHoverLab.setText(String.valueOf(count));
        TabPage coorganizerAp = this.getControl("coorganizerap");
        coorganizerAp.setText(new LocaleString(ResManager.loadKDString("协办人（%s）", "ProcessExecuteEditPlugin_3", "opmc-epa-formplugin", new Object[]{count})));
    }

    /**
     * Writes the four status captions (not started, in progress, completed, exited) from the
     * join-in counts; each key must exist in the result or unboxing throws.
     */
    private void refreshJoinInTab() {
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
        int joined = map.get("joined");
        int inHand = map.get("haveInHand");
        int completed = map.get("completed");
        int exited = map.get("exited");
        TabPage joinedAp = this.getControl("joinedap");
        TabPage inHandAp = this.getControl("inhandap");
        TabPage completedAp = this.getControl("completedap");
        TabPage exitedAp = this.getControl("exitedap");
        joinedAp.setText(new LocaleString(ResManager.loadKDString("未开始（%s）", "ProcessExecuteEditPlugin_4", "opmc-epa-formplugin", new Object[]{joined})));
        inHandAp.setText(new LocaleString(ResManager.loadKDString("进行中（%s）", "ProcessExecuteEditPlugin_5", "opmc-epa-formplugin", new Object[]{inHand})));
        completedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[]{completed})));
        exitedAp.setText(new LocaleString(ResManager.loadKDString("已退出（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[]{exited})));
    }

    private void refreshTobeEvaluatedTab(Integer nodeIndex, String labId) {
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        // Counts are keyed by the status enum's label names for this node position and node id.
        Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex, Long.parseLong(labId));
        int tobeevaluatedCount = map.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
        int evaluatingCount = map.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
        int completedCount = map.get(AssessNodeStatusEnum.EVALUATED.getLabelName());
        TabPage evaluatedAp = this.getControl("evaluatedap");
        TabPage tobeEvaluatedAp = this.getControl("tobeevaluatedap");
        TabPage evaluatingAp = this.getControl("evaluatingap");
        tobeEvaluatedAp.setText(new LocaleString(ResManager.loadKDString("待启动（%s）", "ProcessExecuteEditPlugin_7", "opmc-epa-formplugin", new Object[]{tobeevaluatedCount})));
        evaluatingAp.setText(new LocaleString(ResManager.loadKDString("评估中（%s）", "ProcessExecuteEditPlugin_8", "opmc-epa-formplugin", new Object[]{evaluatingCount})));
        evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[]{completedCount})));
        evaluatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[]{completedCount})));
    }

    /**
     * @description: 绩效汇总节点数量填充
     */
    private void refreshPerformSummaryTab(Long preNode, Long currNodeId) {
        // Counts for the summary node come from the service using the preceding node's id; both
        // keys must be present in the result.
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        Map<String, Integer> result = PROCESS_EXECUTE_APPLICATION_SERVICE.queryPerformSummaryCountByActId(activityId, preNode, currNodeId);
        int toBePerformSummaryCount = result.get("notcompletedCount");
        int performSummaryedCount = result.get("completedCount");
        TabPage toperformsumAp = this.getControl("toperformsum");
        TabPage performsumedAp = this.getControl("performsumed");
        toperformsumAp.setText(new LocaleString(ResManager.loadKDString("待汇总（%s）", "ProcessExecuteEditPlugin_9", "opmc-epa-formplugin", new Object[]{toBePerformSummaryCount})));
        performsumedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[]{performSummaryedCount})));
    }

    private void refreshTargetFormulateTab(Integer nodeIndex, String labId) {
        // Makes the three formulation tabs visible before their captions are rewritten.
        this.getView().setVisible(Boolean.TRUE, new String[]{"formulatingap", "formulatedap", "tobeformulatedap"});
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex, Long.parseLong(labId));
        Map<String, Integer> joinInCountMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
        // The to-be-formulated count is the join-in "joined" count, not a value from the node
        // query.
        int tobeFormulatedCount = joinInCountMap.get("joined");
        int formulatingCount = map.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
        int formulatedCount = map.get(AssessNodeStatusEnum.TARGET_FORMULATED.getLabelName());
        TabPage tobeFormulatedAp = this.getControl("tobeformulatedap");
        TabPage formulatingAp = this.getControl("formulatingap");
        TabPage formulatedAp = this.getControl("formulatedap");
        tobeFormulatedAp.setText(new LocaleString(ResManager.loadKDString("待制定（%s）", "ProcessExecuteEditPlugin_11", "opmc-epa-formplugin", new Object[]{tobeFormulatedCount})));
        formulatingAp.setText(new LocaleString(ResManager.loadKDString("制定中（%s）", "ProcessExecuteEditPlugin_11", "opmc-epa-formplugin", new Object[]{formulatingCount})));
        // Also refreshes the participant panel and the "planpartap" and "joinedap" captions, since
        // those change together with the formulation counts.
        this.refreshAddTab();
        formulatedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[]{formulatedCount})));
    }

    private void refreshConfirmTab(Integer nodeIndex, String labId) {
        // Makes the three confirmation tabs visible before their captions are rewritten.
        this.getView().setVisible(Boolean.TRUE, new String[]{"tobeconfirmedap", "confirmingap", "confirmedap"});
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodeIndex, Long.parseLong(labId));
        int tobeConfirmedCount = map.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
        int confirmingCount = map.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
        int tobeAppealCount = map.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
        int appealingCount = map.get(AssessNodeStatusEnum.APPEALING.getLabelName());
        int terminateCount = map.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
        int confirmedCount = map.get(AssessNodeStatusEnum.CONFIRMED.getLabelName());
        TabPage toConfirmedAp = this.getControl("tobeconfirmedap");
        TabPage confirmingAp = this.getControl("confirmingap");
        TabPage confirmedAp = this.getControl("confirmedap");
        toConfirmedAp.setText(new LocaleString(ResManager.loadKDString("待确认（%s）", "ProcessExecuteEditPlugin_12", "opmc-epa-formplugin", new Object[]{tobeConfirmedCount})));
        // The in-confirmation caption groups four statuses; example: confirming 2, to-be-appeal 1,
        // appealing 1, terminate 0 shows "确认中（4）". dealWithSetter sums the same statuses plus
        // to-be-confirmed for the node card.
        confirmingAp.setText(new LocaleString(ResManager.loadKDString("确认中（%s）", "ProcessExecuteEditPlugin_13", "opmc-epa-formplugin", new Object[]{confirmingCount + tobeAppealCount + appealingCount + terminateCount})));
        confirmedAp.setText(new LocaleString(ResManager.loadKDString("已完成（%s）", "ProcessExecuteEditPlugin_6", "opmc-epa-formplugin", new Object[]{confirmedCount})));
    }

    private void showOrRefreshRightList(ProcessManageApEnum manageApEnum, Integer nodeIndex) {
        // The page cache maps each tab key to the page id of the list opened in it; a view that
        // still exists is refreshed and the action pushed to the client instead of opening a
        // second list.
        String rightListViewPageId = this.getView().getPageCache().get(manageApEnum.getTab());
        IFormView rightListView = this.getView().getView(rightListViewPageId);
        // A reused list keeps the parameters it was opened with, including the node index and
        // previous node, since only "refresh" is invoked.
        if (rightListView != null) {
            rightListView.invokeOperation("refresh");
            this.getView().sendFormAction(rightListView);
            return;
        }
        ListShowParameter parameter = new ListShowParameter();
        // Generic list form by default; evaluating, to-be-evaluated, to-be-formulated and
        // formulating lists get their own template forms, chosen by comparing the entry's bill
        // form id.
        parameter.setFormId("bos_list");
        if (HRStringUtils.equals(manageApEnum.getFormId(), ProcessManageApEnum.EVALUATING.getFormId())) {
            parameter.setFormId("epa_evallisttemplate");
        }
        if (ProcessManageApEnum.TO_BE_EVALUATED.getFormId().equals(manageApEnum.getFormId())) {
            parameter.setFormId("epa_tobeevaltemplate");
        }
        if (ProcessManageApEnum.TO_BE_FORMULATED.getFormId().equals(manageApEnum.getFormId())) {
            parameter.setFormId("epa_tobeformaletemplate");
        }
        if (ProcessManageApEnum.TARGET_FORMULATING.getFormId().equals(manageApEnum.getFormId())) {
            parameter.setFormId("epa_formalingtemplate");
        }
        // The entry's form id is the bill shown in the list and is also passed as "billFormId" for
        // the list to read.
        parameter.setBillFormId(manageApEnum.getFormId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(manageApEnum.getTab());
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        parameter.setCustomParam("activity", activityId);
        parameter.setCustomParam("nodeindex", nodeIndex);
        parameter.setCustomParam("billFormId", manageApEnum.getFormId());
        // The scope id is read through the execute scheme reference on the activity.
        Long scopeId = this.getModel().getDataEntity().getLong("executescheme.assessscope.id");
        parameter.setCustomParam("objectscope", scopeId);
        String status = this.getModel().getDataEntity().getString("activitystatus");
        parameter.setCustomParam("activitystatus", status);
        // The joined-objects list page id is cached under its form id so the group and
        // responsible-person F7 handlers can find its selected rows.
        if ("epa_actevalobjjoined".equals(manageApEnum.getFormId())) {
            getPageCache().put("epa_actevalobjjoined", parameter.getPageId());
        }

        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        // The previous node defaults to 0 and is replaced by the node id of the time-plan row with
        // seq nodeIndex-1 when nodeIndex is above 1.
        parameter.setCustomParam("prenode", 0L);
        if (nodeIndex > 1) {
            for (DynamicObject dynamicObject : entryEntity) {
                if (dynamicObject.getInt("seq") == nodeIndex - 1) {
                    parameter.setCustomParam("prenode", dynamicObject.getLong("activity.id"));
                    break;
                }
            }
        }

        // The list opens inside the tab named by the entry, as set in the open style above.
        this.getView().showForm(parameter);

        this.getView().setVisible(Boolean.TRUE, new String[]{"righttabap"});
        // Stores the list page id under the tab key so the next refresh of this tab reuses it.
        this.getView().getPageCache().put(manageApEnum.getTab(), parameter.getPageId());
    }

    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // beginInit and endInit bracket the bulk rebuild so the row deletion and creation do not
        // raise change events for each value.
        model.beginInit();
        TableValueSetter setter = new TableValueSetter(new String[0]);
        this.dealWithSetter(setter);
        // All existing cards are removed and recreated from the setter, so each call replaces the
        // whole entry.
        model.deleteEntryData("activityentry");
        model.batchCreateNewEntryRow("activityentry", setter);
        model.endInit();
        // Pushes the rebuilt entry to the client.
        this.getView().updateView("activityentry");
    }

    private void dealWithSetter(TableValueSetter setter) {
        // Builds one card row per time-plan row with its node id, name, seq, count and flags; the
        // field order declared here must match the value order in addRow.
        int seq = 1;
        setter.addField("activitynode", new Object[0]);
        setter.addField("nodename", new Object[0]);
        setter.addField("nodeseq", new Object[0]);
        setter.addField("nodeseqselected", new Object[0]);
        setter.addField("nodecount", new Object[0]);
        setter.addField("istop", new Object[0]);
        setter.addField("isselected", new Object[0]);
        // Every count here is computed from the time-plan rows and the service, so cards always
        // mirror the plan order.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("timeplanentry");
        // 存储每个节点index(seq)要筛选的数量，有些是要和其它求和的
        Map<String, Object> nodeIndexMap = new HashMap<>();
        // Starts each node id at 0 so any node without an aggregated count reads 0 instead of
        // null.
        for (DynamicObject obj : entryEntity) {
            nodeIndexMap.put(obj.getDynamicObject("activity").getString("id"), 0);
        }
        // 参与人统计需要合并到 第一个节点（考核对象制定）中
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        // Per-node counts keyed by seq string, plus "completed", "joined" and
        // "joinflexparticipated", used below and by drawPanel.
        Map<String, Integer> map = PROCESS_EXECUTE_APPLICATION_SERVICE.queryCountByActId(activityId, entryEntity);
        // 第一个节点计算并合计
        Map<String, Integer> formulatingMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, 1, 1L);
        // Key "1" holds the joined participants plus those in target formulation at node position
        // 1 with node id 1.
        Map<String, Integer> joinInCountMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
        int tobeFormulatedCount = joinInCountMap.get("joined");
        int formulatingCount = formulatingMap.get(AssessNodeStatusEnum.TARGET_FORMULATING.getLabelName());
        nodeIndexMap.put("1", tobeFormulatedCount + formulatingCount);
        // 评估过程，计算并合计
        Map<String, Integer> nodeCountMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, 2, Long.parseLong("4"));
        // Key "4" holds to-be-evaluated plus evaluating counts queried at node position 2 with
        // node id 4.
        int tobeEvaluatedCount = nodeCountMap.get(AssessNodeStatusEnum.TO_BE_EVALUATED.getLabelName());
        int evaluatingCount = nodeCountMap.get(AssessNodeStatusEnum.EVALUATING.getLabelName());
        nodeIndexMap.put("4", tobeEvaluatedCount + evaluatingCount);

        // 如果有结果确认，计算并合计（如果一个类型被多个结果确认节点则使用这个方式）
        for (int nodexIndex = 1; nodexIndex < entryEntity.size() + 1; nodexIndex++) {
            // Uses the 1-based position nodexIndex for the query and its 0-based row; only rows
            // whose node id equals the result-confirmation enum value are counted.
            DynamicObject nodeDyn = entryEntity.get(nodexIndex - 1);
            Long nodeId = nodeDyn.getDynamicObject("activity").getLong("id");
            // 判断节点是否为结果确认节点，只统计其中的数据
            if (PassessNodeEnum.RESULT_CONFIRMATION.getValue().equals(nodeId)) {
                Map<String, Integer> tabCountMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryNodeCountByActId(activityId, nodexIndex, nodeId);
                int tobeConfirmedCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_CONFIRMED.getLabelName());
                int confirmingCount = tabCountMap.get(AssessNodeStatusEnum.CONFIRMING.getLabelName());
                int tobeAppealCount = tabCountMap.get(AssessNodeStatusEnum.TO_BE_APPEAL.getLabelName());
                int terminateCount = tabCountMap.get(AssessNodeStatusEnum.TERMINATE.getLabelName());
                int appealingCount = tabCountMap.get(AssessNodeStatusEnum.APPEALING.getLabelName());
                // The sum is keyed by node id, so when several rows share that id the last one
                // processed overwrites the others.
                nodeIndexMap.put(nodeId.toString(), tobeConfirmedCount + confirmingCount + tobeAppealCount + appealingCount + terminateCount);
            }
        }

        // Node names come from the activity's workflow scheme, not from the time-plan rows.
        String lastSelectRowStr = this.getView().getPageCache().get("lastSelectRow");
        DynamicObject activityDynObj = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne((Long) this.getModel().getDataEntity().getPkValue());
        long perfWorkFlowId = activityDynObj.getLong("perfworkflow.id");
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
        // Only entries flagged "isshow" supply names; with duplicate node ids the later entry
        // wins, and a node without a shown entry gets a null name.
        Map<Long, String> nodeNameMap = workEntryEntity.stream().filter(data -> data.getBoolean("isshow")).collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"), data -> data.getString("customname"), (key1, key2) -> key2));
        for (DynamicObject obj : entryEntity) {
            // Starts from the per-seq count, so the service must return an entry for every seq.
            int count = map.get(String.valueOf(seq));
            long id = obj.getDynamicObject("activity").getLong("id");

            // Nodes 1, 4 and 8 use the aggregated value from nodeIndexMap instead of the per-seq
            // count.
            if (id == 1 || id == 4 || id == 8) {
                // 使用上面合计后的数量
                count = (int) nodeIndexMap.get(String.valueOf(id));
            }
            // When the first row is node 5, the joined participant count is added to its own
            // count.
            if (seq == 1 && id == 5) {
                count = map.get("joined") + count;
            }
            boolean isSelected = StringUtils.equals(String.valueOf(id), lastSelectRowStr);
            // Writes the node id, name, seq twice (plain and selected display), count, a top flag
            // set only on the first row, and the selection flag from the cached label.
            setter.addRow(new Object[]{id, nodeNameMap.get(id), seq, seq, count, (seq == 1), isSelected});
            ++seq;
        }
        // After the loop seq equals row count plus one, shown as the finished panel's step number;
        // example: four nodes make the finished panel show 5.
        this.drawPanel(seq, map);
    }

    private void drawPanel(int seq, Map<String, Integer> map) {
        // Each panel value is written to its label and to a hover copy so both display the same
        // figure.
        Label finishLab = this.getControl("finishseq");
        Label finishHoverLab = this.getControl("finishseqhover");
        finishLab.setText(String.valueOf(seq));
        finishHoverLab.setText(String.valueOf(seq));
        int completed = map.get("completed");
        Label finishCountLab = this.getControl("finishcount");
        Label finishCountHoverLab = this.getControl("finishcounthover");
        finishCountLab.setText(String.valueOf(completed));
        finishCountHoverLab.setText(String.valueOf(completed));
        // Participant count comes from the same service result used for the node counts.
        int participated = map.get("joinflexparticipated");
        Label partLab = this.getControl("joinflexparticipated");
        Label partHoverLab = this.getControl("participatedhover");
        partLab.setText(String.valueOf(participated));
        partHoverLab.setText(String.valueOf(participated));
        Long activityId = (Long) this.getModel().getDataEntity().getPkValue();
        // Repeats the participant and coorganizer totals computed in refreshAddTab and
        // refreshCooTab so the panels are correct right after the cards are rebuilt.
        Map<String, Integer> joinMap = PROCESS_EXECUTE_APPLICATION_SERVICE.queryJoinInCountByActId(activityId);
        Label addCountLab = this.getControl("addcount");
        Label addCountHoverLab = this.getControl("addcounthover");
        int all = joinMap.values().stream().mapToInt(Integer::intValue).sum();
        addCountLab.setText(String.valueOf(all));
        addCountHoverLab.setText(String.valueOf(all));
        int count = PROCESS_EXECUTE_APPLICATION_SERVICE.countCoorganizerByActivityId(activityId);
        Label cooCountLab = this.getControl("coocount");
        Label cooCountHoverLab = this.getControl("coocounthover");
        cooCountLab.setText(String.valueOf(count));
        cooCountHoverLab.setText(String.valueOf(count));
    }

    private void initTips() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Tip text for the "vectorap" key is built by the service from the data entity; a blank
        // result leaves the "moreinfo" control as it is.
        String tipContent = PROCESS_EXECUTE_APPLICATION_SERVICE.getTips("vectorap", dataEntity);
        if (StringUtils.isNotBlank(tipContent)) {
            String no = ResManager.loadKDString("否", "ProcessExecuteEditPlugin_14", "opmc-epa-formplugin", new Object[0]);
            String yes = ResManager.loadKDString("是", "ProcessExecuteEditPlugin_15", "opmc-epa-formplugin", new Object[0]);
            String title = ResManager.loadKDString("考核活动信息", "ProcessExecuteEditPlugin_16", "opmc-epa-formplugin", new Object[0]);
            // Every "false" and "true" in the text is replaced with the localized no and yes.
            tipContent = tipContent.replace("false", no);
            tipContent = tipContent.replace("true", yes);
            // 全任务汇总，去除两行提示内容
            if (ResManager.loadKDString("汇总", "ProcessExecuteEditPlugin_26", "opmc-epa-formplugin", new Object[0]).equals(dataEntity.getString("executescheme.assesssumtype"))) {
                // When the summary type equals the localized "汇总", the line starting with "评估表单"
                // is cut out through its newline; both the label and a newline after it must be
                // present, since a -1 index makes substring throw.
                int formFirstInd = tipContent.indexOf(ResManager.loadKDString("评估表单", "ProcessExecuteEditPlugin_27", "opmc-epa-formplugin", new Object[0]));
                int formLastInd = tipContent.indexOf(NULL_LINE_STR, formFirstInd);
                // replace removes every occurrence of the cut line; example: "A\n评估表单: X\nB\n"
                // becomes "A\nB\n".
                tipContent = tipContent.replace(tipContent.substring(formFirstInd, formLastInd + 1), "");
                // The score-calculation line is cut the same way, searched in the already
                // shortened text.
                int wayFirstInd = tipContent.indexOf(ResManager.loadKDString("得分计算方式", "ProcessExecuteEditPlugin_28", "opmc-epa-formplugin", new Object[0]));
                int wayLastInd = tipContent.indexOf(NULL_LINE_STR, wayFirstInd);
                tipContent = tipContent.replace(tipContent.substring(wayFirstInd, wayLastInd + 1), "");
            }
            // The tip is shown on the right as text without an icon, under the localized
            // activity-information title.
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setPlace("right");
            tips.setType("text");
            tips.setShowIcon(false);
            tips.setTitle(new LocaleString(title));
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            // The tip is applied by updating control metadata of "moreinfo" rather than a field
            // value.
            this.getView().updateControlMetadata("moreinfo", props);
        }
    }

    private void setStatusColor(ActivityStatusEnum statusEnum) {
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Branches on the F7 control key; the group branch needs permission and a chosen group,
        // the responsible-person branch neither.
        String fieldKey = ((Control) evt.getSource()).getKey();
        if ("objassessgroup".equals(fieldKey)) {
            // 权限控制
            boolean permission = ProcessExecutePermissionUtils.checkPermission(this.getView());
            // Unauthorised users leave the F7 choice in the model without changing any object.
            if (!permission) {
                // 没查询或过程执行 查不到
                return;
            }
            // A cleared selection returns before anything changes.
            DynamicObject group = this.getModel().getDataEntity().getDynamicObject("objassessgroup");
            if (group == null) {
                return;
            }
            // 获取选择的已参与考核对象
            String childPageId = this.getPageCache().get("epa_actevalobjjoined");
            // Requires the joined-objects list to have been opened on this page, since its page id
            // is read from the cache set in showOrRefreshRightList.
            IListView childView = (IListView) this.getView().getView(childPageId);
            ListSelectedRowCollection selectedRows = childView.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
            // The group goes to the selected rows' primary keys for this activity.
            ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.updateAssessObjGroup(pkValue, group.getLong("id"), primaryKeyValues);
            childView.refresh();
            childView.showSuccessNotification(ResManager.loadKDString("变更考核组成功", "ProcessExecuteEditPlugin_20", "opmc-epa-formplugin", new Object[0]));
            // The "systeminvoke" variable is passed to the list's "changegroup" operation after
            // the update and refresh.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            // 执行
            childView.invokeOperation("changegroup", operateOption);
            // Sends the child view's queued actions to the client.
            this.getView().sendFormAction(childView);
        } else if (HRStringUtils.equals("respersonf7", fieldKey)) {
            // Saves the chosen persons first, then runs the list's "setresperson" operation and a
            // refresh, both on the joined-objects list.
            this.setResponsePerson();
            // 获取选择的已参与考核对象
            String childPageId = this.getPageCache().get("epa_actevalobjjoined");
            IListView childView = (IListView) this.getView().getView(childPageId);
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("systeminvoke", "true");
            childView.invokeOperation("setresperson", operateOption);
            childView.invokeOperation("refresh");
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * 被禁用的不能设置为责任人
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fileKey = e.getProperty().getName();
        // Only the responsible-person F7 gets the filter that hides forbidden records.
        if (HRStringUtils.isNotEmpty(fileKey) && "respersonf7".equals(fileKey)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(new QFilter(ISFORBIDDEN, "=", false));
        }
    }

    private void showTabAndRefresh(String tabkey, String labid) {
        // A blank tab key returns before any field, cache or tab is touched.
        if (StringUtils.isBlank(tabkey)) {
            return;
        }
        // Same visibility logic as the label overload, but the tab to activate is given by the
        // caller instead of being the first or cached one.
        this.getModel().setValue("selectlab", labid);
        this.getView().getPageCache().put("lastSelectRow", labid);
        Tab tab = this.getView().getControl("righttabap");
        List<String> tabs = ProcessManageApEnum.getTabsByLabId(labid);
        for (Control control : tab.getItems()) {
            if (!tabs.contains(control.getKey())) {
                this.getView().setVisible(Boolean.FALSE, new String[]{control.getKey()});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{control.getKey()});
            }
        }
        if (!ObjectUtils.isEmpty(tabs)) {
            // Only label "-6" refreshes its counts here; the coorganizer label does not.
            if (labid.equals("-6")) {
                this.refreshAddTab();
            }
            tab.activeTab(tabkey);
        }
    }

    private void setResponsePerson() {
        // 获取选择的已参与考核对象
        String childPageId = this.getPageCache().get("epa_actevalobjjoined");
        // Reads the joined-objects list from its cached page id; it must exist or the calls below
        // fail.
        IListView childView = (IListView) this.getView().getView(childPageId);
        IFormView parentView = this.getView();
        ListSelectedRowCollection selectedRows = childView.getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // Selected primary keys are cast to Long one by one.
        List<Long> idList = new ArrayList<>(10);
        for (Object primaryKeyValue : primaryKeyValues) {
            idList.add((Long) primaryKeyValue);
        }
        // 考核责任人
        DynamicObjectCollection personF7 = (DynamicObjectCollection) parentView.getModel().getValue("respersonf7");
        // 原单据更新完 考核对象单据也要更新
        // 参评单据
        DynamicObject[] evaluationObjects = ACTIVITY_EVALUATION_OBJECT_ENTITY.
                queryActivityEvaluationObjectById("id,perffile.id, resperson,assessstaus, nodeindex, assessnode, nodestatus", idList);
        // 考核对象
        Object pkValue = this.getView().getModel().getDataEntity().getPkValue();
        // Assessment objects are loaded for the activity's scheme so the same persons can be
        // written to them.
        DynamicObject curActivity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(pkValue);
        DynamicObject[] assessObjects = ASSESS_OBJECT_ENTITY_SERVICE.queryListBySchemeId("id,perfile.id,resperson", curActivity.getLong("scheme.id"));
        // Objects are keyed by their "perfile.id"; when two share a key the later replaces the
        // earlier.
        Map<Long, DynamicObject> assessObjMap = new HashMap<>(assessObjects.length);
        List<DynamicObject> assessObjsToSave = new ArrayList<>();
        for (DynamicObject obj : assessObjects) {
            assessObjMap.put(obj.getLong("perfile.id"), obj);
        }
        // 更新数据
        for (DynamicObject evaluationObject : evaluationObjects) {
            // Every selected evaluation object gets the chosen persons.
            DynamicObjectCollection personColl = getResPersonColl(personF7, evaluationObject);
            evaluationObject.set("resperson", personColl);

            //更新考核对象
            Long personId = evaluationObject.getLong("perffile.id");
            // An evaluation object is matched to a scheme object through its "perffile.id";
            // objects without a match are left out of the scheme save.
            DynamicObject assessObj = assessObjMap.get(personId);
            if (assessObj != null) {
                DynamicObjectCollection personCollOfAssessobj = getResPersonColl(personF7, assessObj);
                assessObj.set("resperson", personCollOfAssessobj);
                assessObjsToSave.add(assessObj);
            }
        }

        // 使用事务
        TXHandle required = TX.required();
        // Both saves run in one transaction: any exception is logged, the transaction marked for
        // rollback and rethrown wrapped, and the handle closed in finally.
        try {
            // The scheme save runs only when at least one object matched.
            if (assessObjsToSave.size() > 0) {
                ASSESS_OBJECT_ENTITY_SERVICE.save(assessObjsToSave.toArray(new DynamicObject[0]));
            }

            ACTIVITY_EVALUATION_OBJECT_ENTITY.save(evaluationObjects);
            // The success notification is queued inside the try, after both saves return.
            parentView.showSuccessNotification(ResManager.loadKDString("设置考核责任人成功", "ProcessExecuteEditPlugin_21", "opmc-epa-formplugin", new Object[0]));
        } catch (Exception e) {
            LOG.error("resperson save fail:", e);
            // 事务回滚
            required.markRollback();
            throw new RuntimeException(e);
        } finally {
            required.close();
        }
    }

    /**
     * Replaces the target's "resperson" rows in place: clears them and adds one new row per chosen
     * person, copying "fbasedataid". The returned collection is the target's own.
     */
    private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personF7, DynamicObject evaluationObject) {
        DynamicObjectCollection personColl = evaluationObject.getDynamicObjectCollection("resperson");
        personColl.clear();
        for (DynamicObject person : personF7) {
            // New rows use the target collection's row type so they fit its own multi-basedata
            // table.
            DynamicObject newCurrency = new DynamicObject(personColl.getDynamicObjectType());
            newCurrency.set("fbasedataid", person.get("fbasedataid"));
            personColl.add(newCurrency);
        }
        return personColl;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // Works out the current tab the same way tabSelected does, including the "joinedap" under
        // "-6" case, before acting on the callback's action id.
        String actionId = closedCallBackEvent.getActionId();
        Tab tab = this.getView().getControl("righttabap");
        String tabKey = tab.getCurrentTab();
        // Caches the tab active when the child closed so later reloads return to it.
        this.getView().getPageCache().put("tabkey", tabKey);
        ProcessManageApEnum manageApEnum = ProcessManageApEnum.getProcessManageApByTab(tabKey);
        String curLabId = this.getView().getPageCache().get("lastSelectRow");
        if (HRStringUtils.equals("-6", curLabId) && HRStringUtils.equals(tabKey, "joinedap")) {
            manageApEnum = ProcessManageApEnum.ADD;
        }

        // Permission settings only hide the side panel; the activity page hides it and refreshes
        // the tab; the workflow revise page only refreshes the tab.
        switch (actionId) {
            case "epa_act_permissionsetting":
                // 关闭动态权限页面，关闭右侧的工具栏界面
                closeCustomDraw();
                break;
            case "epa_evalactivity":
                // 关闭考核活动页面，关闭右侧的工具栏界面
                closeCustomDraw();
                this.refreshTab(manageApEnum);
                break;
            case "flow_revise":
                this.refreshTab(manageApEnum);
                break;
            default:
                break;
        }
    }

    /**
     * @description: 关闭自定义控件控制的右侧的界面
     */
    private void closeCustomDraw() {
        // 关闭自定义控件控制的右边的工具栏
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        // Hides the side panel by sending "show" as "false"; a missing control is skipped.
        if (customcontrol != null) {
            Map<String, Object> map = new HashMap<>();
            map.put("show", "false");
            map.put("date", new Date());
            customcontrol.setData(map);
        }
    }

    /**
     * @description: 初始化右侧工具栏的基础信息
     */
    private void initBaseInfo() {
        // Fills the toolbar labels from the activity name, the workflow scheme name and a
        // localized permission-scheme title.
        Label activityeditlabel = this.getControl("activityeditlabel");
        Label activityinfolabel = this.getControl("activityinfolabel");
        Label workfloweditlabel = this.getControl("workfloweditlabel");
        Label workflowinfolabel = this.getControl("workflowinfolabel");
        Label dynpermeditlabel = this.getControl("dynpermeditlabel");
        Label dynperminfolabel = this.getControl("dynperminfolabel");

        activityeditlabel.setText(this.getModel().getDataEntity().getString("name"));
        activityinfolabel.setText(this.getModel().getDataEntity().getString("name"));
        workfloweditlabel.setText(this.getModel().getDataEntity().getString("perfworkflow.name"));
        workflowinfolabel.setText(this.getModel().getDataEntity().getString("perfworkflow.name"));
        String permName = ResManager.loadKDString("权限方案", "ProcessExecuteEditPlugin_22", "opmc-epa-formplugin", new Object[0]);
        dynpermeditlabel.setText(permName);
        dynperminfolabel.setText(permName);

        // Completed activities show only the info panels; any other status shows the edit panels.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String status = dataEntity.getString("activitystatus");
        if (ActivityStatusEnum.COMPLETED.getValue().equals(status)) {
            // 已完成的显示本页面的信息
            this.getView().setVisible(Boolean.FALSE, new String[]{"floweditpanel", "permissioneditpanel", "activityeditpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flowinfopanel", "permissioninfopanel", "activityinfopanel"});
        } else {
            // Permission checks below run after this status choice, so they can only turn edit
            // panels into info panels, never the reverse.
            this.getView().setVisible(Boolean.TRUE, new String[]{"floweditpanel", "permissioneditpanel", "activityeditpanel"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"flowinfopanel", "permissioninfopanel", "activityinfopanel"});
        }

        // 设置右侧工具栏的  绩效方案和权限方案的权限
        long currUserId = RequestContext.get().getCurrUserId();
        // The same permission item ids are checked again in click, so hiding an edit panel and
        // blocking its click depend on the same items.
        boolean hasWorkflowPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "41QGVNN=M9PQ");
        boolean hasDynPermPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_activity", "41QGUMQT=JKC");
        if (!hasWorkflowPermission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"floweditpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"flowinfopanel"});
        }
        if (!hasDynPermPermission) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"permissioneditpanel"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"permissioninfopanel"});
        }
    }

    /**
     * @description: 打开右侧工具栏的 考核活动 的编辑/查看
     */
    private void showActivityDrow(OperationStatus operationStatus, BillOperationStatus billOperationStatus) {
        // Shows the activity page inside the side panel in the given status, then displays the
        // panel itself.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_evalactivity");
        showParameter.setPkId(this.getModel().getDataEntity().getPkValue());
        showParameter.setBillStatus(billOperationStatus);
        showParameter.setStatus(operationStatus);
        // Uses the same page id formula as the detail opening in click.
        showParameter.setPageId(this.getView().getPageId() + this.getView().getFormShowParameter().getAppId() + this.getModel().getDataEntity().getPkValue());
        // Closing it triggers closedCallBack with "epa_evalactivity", which hides the panel and
        // refreshes the current tab.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_evalactivity"));
        // The "source" parameter is set on the inner show parameter with this page's
        // process-manage identifier.
        showParameter.getShowParameter().setCustomParam("source", "epa_processmanage");
        StyleCss styleCss = new StyleCss();
        // A fixed 1100 width keeps the embedded activity page at a set size inside the panel.
        styleCss.setWidth("1100");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setShowTitle(false);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 绘制右侧工具栏的 考核活动 的界面
        showParameter.getOpenStyle().setTargetKey(CUSTOMCONTROLAP);
        // "elementId" combines the custom control key with this page id, as in the other
        // side-panel openings.
        Map<String, String> customParams = new HashMap<>();
        customParams.put("elementId", CUSTOMCONTROLAP + this.getView().getPageId());
        showParameter.getOpenStyle().setCustParam(customParams);
        showParameter.setHasRight(true);
        this.getView().showForm(showParameter);

        //绘制右侧的工具栏
        Map<String, Object> map = new HashMap<>();
        // Same show payload as the workflow and permission panels, with the current date making
        // each payload distinct.
        CustomControl customcontrol = this.getView().getControl(CUSTOMCONTROLAP);
        map.put("show", "true");
        map.put("date", new Date());
        customcontrol.setData(map);
    }

}
