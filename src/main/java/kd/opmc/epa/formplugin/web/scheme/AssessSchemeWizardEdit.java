/*
 * Drives a multi-step wizard form for an assessment scheme: each step has three clickable
 * controls, and clicking one asks AssessSchemeViewUtils.wizardSwitch to switch, after which the
 * step's embedded page is opened in its container. The page cache key toPage holds the current
 * step number, and the click path, the previous/next operations and setButtonVisible all share it.
 * Sub-pages load only once the scheme has a primary key, that is after data binding or after a
 * successful save. When the page id contains epa_schememanagement, the current user's
 * assign-manager record decides what is shown and filters the embedded pages by org and assessment
 * group.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.TipsSupport;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;

/**
 * 考核方案
 */
public class AssessSchemeWizardEdit extends HRDataBaseEdit {

    /**
     * Shared instance used to look up the assign-manager record for a scheme and user.
     */
    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = AssignManagerApplicationService.getInstance();

    /**
     * 页码与页签的映射
     */
    protected static final Map<Integer, String> pageMap = new HashMap<>(16);

    /**
     * 上一页
     */
    public static final String OP_LASTPAGE = "donothing_lastpage";
    /**
     * 下一页
     */
    public static final String OP_NEXTPAGE = "donothing_nextpage";


    /**
     * 向导控件标识集合
     */
    private static final String[] WIZARDS = {"baseinfoap", "baseinfostep", "baseinfolab",
            "assobjscopeap", "assobjscopestep", "assobjscopelab", "excuteschemeap",
            "excuteschemestep", "excuteschemelab", "assactivityap", "assactivitystep", "assactivitylab",
             "allotadminap", "allotadminstep", "allotadminlab"};

    static{
        // Only three steps are mapped, so pageMap.size() is 3 and previous/next navigation treats
        // step 3 as the last; the activity and assign-manager steps are reached only by clicking.
        pageMap.put(1, "baseinfoap");
        pageMap.put(2, "assobjscopeap");
        pageMap.put(3, "excuteschemeap");
    }

    /**
     * Registers click listeners on every wizard control so that click() receives them.
     */
    @Override
    public void initialize() {
        super.initialize();
        addClickListeners(WIZARDS);
    }

    /**
     * Only TipsSupport sources carry a control key; the target step's page is loaded only when
     * wizardSwitch returns true, and it is given the localized save-first text.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof TipsSupport) {
            String key = ((TipsSupport) source).getKey();
            boolean switchSuccess = AssessSchemeViewUtils.wizardSwitch(key, WIZARDS, this.getView(), ResManager.loadKDString("请先保存", "AssessSchemeWizardEdit_0", "opmc-epa-formplugin", new Object[0]));
            if (switchSuccess) {
                refreshTabPage(key);
            }
        }
    }

    /**
     * Resets toPage to 1 first, so a base-info key or the activity step leaves the cache at 1;
     * e.g. clicking assobjscopelab loads epa_objectscope_base into assobjscopepage, stores 2, and
     * sets the buttons for step 2.
     */
    private void refreshTabPage(String key) {
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        this.getPageCache().put("toPage", String.valueOf(1));
        // The manager is looked up only in the scheme-management page; elsewhere it is null and
        // the sub-pages get no org or group filter.
        DynamicObject manager = this.getView().getPageId().contains("epa_schememanagement")
                ? ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(pkValue, RequestContext.get().getCurrUserId()) : null;
        if (key.contains("assobjscope")) {
            showSubPage(pkValue, "epa_objectscope_base", "assobjscopepage", manager);
            this.getPageCache().put("toPage", String.valueOf(2));
        } else if (key.contains("excutescheme")) {
            showSubPage(pkValue, "epa_executescheme_base", "excuteschemepage", manager);
            this.getPageCache().put("toPage", String.valueOf(3));
        } else if (key.contains("assactivity")) {
            showActivityPage(pkValue);
        } else if (key.contains("allotadmin")) {
            showAssignManager(pkValue);
            this.getPageCache().put("toPage", String.valueOf(4));
        }
        // 设置上一步、下一步按钮的visible
        setButtonVisible(Integer.parseInt(StringUtils.isEmpty(this.getPageCache().get("toPage")) ? "1" : this.getPageCache().get("toPage")));
    }

    /**
     * For the three mapped steps: step 1 shows save and hides previous, step 2 shows previous and
     * next, step 3 hides next and shows close.
     */
    protected void setButtonVisible(int toPage) {
        this.getView().setVisible(toPage != 1, new String[]{"lastpage"});
        this.getView().setVisible(toPage != pageMap.size(), new String[]{"nextpage"});
        this.getView().setVisible(toPage == 1, new String[]{"bar_save"});
        this.getView().setVisible(toPage == pageMap.size(), new String[]{"close"});
    }

    /**
     * An empty cache means step 1 is current, so next goes to step 2; otherwise it goes to the
     * cached step plus one, which toPage ignores past 3.
     */
    private void toNextPage(AfterDoOperationEventArgs args) {
        String focuspage = this.getPageCache().get("toPage");
        if (StringUtils.isEmpty(focuspage)) {
            this.toPage(2);
        } else {
            this.toPage(Integer.parseInt(focuspage) + 1);
        }

    }

    /**
     * Goes back one from the step that refreshTabPage cached; a result of 0 is ignored by toPage.
     */
    private void toLastPage(AfterDoOperationEventArgs args) {
        String focuspage = this.getPageCache().get("toPage");
        this.toPage(Integer.parseInt(focuspage) - 1);
    }

    /**
     * Out-of-range pages are dropped without a message, so next on the last step and previous on
     * the first do nothing.
     */
    private void toPage(int page) {
        int minPage = 1;
        int maxPage = pageMap.size();
        if (page <= maxPage && page >= minPage) {
            this.setTab(page);
        }
    }

    /**
     * Step 1 is shown by clicking baseinfolab in code, which runs through click() and
     * refreshTabPage and caches toPage 1; other steps reload their page directly. Clearing the
     * data-changed flag afterwards keeps the page switch from marking the scheme as modified.
     */
    protected void setTab(int toPage) {
        String tabKey = (String)pageMap.get(toPage);
        boolean switchSuccess = AssessSchemeViewUtils.wizardSwitch(tabKey, WIZARDS, this.getView(), ResManager.loadKDString("请先保存", "AssessSchemeWizardEdit_0", "opmc-epa-formplugin", new Object[0]));
        if (switchSuccess) {
            if (StringUtils.isNotEmpty(tabKey)) {
                if (toPage == 1) {
                    Label baseInfoLab = (Label) this.getControl("baseinfolab");
                    if (baseInfoLab != null) {
                        baseInfoLab.click();
                    }
                } else {
                    refreshTabPage(tabKey);
                }
            }

            this.setButtonVisible(toPage);
            this.getModel().setDataChanged(false);
        }

    }

    /**
     * A save must succeed before the sub-pages load, because they need the new primary key; the
     * two donothing operations then serve the previous/next buttons.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // 先保存后展示对应数据
        if (HRStringUtils.equals(operateKey,"save") && args.getOperationResult().isSuccess()) {
            showWizardView();
        }
        String key = args.getOperateKey();
        switch (key) {
            case OP_LASTPAGE:
                this.toLastPage(args);
                break;
            case OP_NEXTPAGE:
                this.toNextPage(args);
                break;
            default:
                break;
        }
    }

    /**
     * Each bind starts the wizard at step 1 with that step's button layout.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        // 展示对应数据
        showWizardView();
        setButtonVisible(1);
    }

    /**
     * 展示tabs数据
     */
    private void showWizardView() {
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        // A primary key of 0 means the scheme is not saved yet, so no sub-page can be bound to it.
        if (pkValue == 0L) {
            return;
        }
        // 获取当前方案的管理范围，来控制tabs的展示
        String pageId = this.getView().getPageId();
        // Outside scheme management, every page loads unfiltered and the wizard moves back to the
        // base-info step.
        if (!pageId.contains("epa_schememanagement")) {
            showSubPage(pkValue, "epa_objectscope_base", "assobjscopepage", null);
            showSubPage(pkValue, "epa_executescheme_base", "excuteschemepage", null);
            showAssignManager(pkValue);
            Label baseInfoLab = (Label) this.getControl("baseinfolab");
            if (baseInfoLab != null) {
                baseInfoLab.click();
            }
        } else {
            long sysUserId = RequestContext.get().getCurrUserId();
            DynamicObject manager = ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(pkValue, sysUserId);
            // Without a manager record for this user, the activity tab is hidden and the method
            // stops after an error notification.
            if (ObjectUtils.isEmpty(manager)){
                getView().setVisible(Boolean.FALSE, "assactivitytab");
                getView().showErrorNotification(ResManager.loadKDString("没有权限", "AssessSchemeWizardEdit_1", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            // The activity list is shown only when manageitems contains the character 2; otherwise
            // its tab is hidden.
            String items = manager.getString("manageitems");
            if (items.contains("2")){
                showActivityPage(pkValue);
            } else {
                getView().setVisible(Boolean.FALSE, "assactivitytab");
            }
        }
    }

    /**
     * 展示考核活动页面
     * @param pkValue
     */
    private void showActivityPage(Long pkValue) {
        // Embeds a standard list of epa_activity rows whose scheme equals this scheme into
        // assactivitypage.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setCustomParam("schemeId", pkValue);
        parameter.setBillFormId("epa_activity");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("assactivitypage");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("scheme", "=", pkValue));
        getView().showForm(parameter);
    }


    /**
     * Opens the given form in add-new status inside targetKey and passes it schemeId and the
     * scheme's cycle type id; a manager, when present, adds org and group limits.
     */
    private void showSubPage(Long schemeId, String pageId, String targetKey, DynamicObject manager) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(pageId);
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);

        // 设置子页面的周期类型
        DynamicObject cycleType = (DynamicObject) this.getModel().getValue("cycletype");
        showParameter.setCustomParam("cycletype", cycleType.getLong("id"));
        setFilterParameter(showParameter, manager);
        getView().showForm(showParameter);
    }

    /**
     * Embeds the epa_assignmanager list for this scheme into the assignmanager container, with no
     * manager filter.
     */
    private void showAssignManager(Long pkValue) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setCustomParam("schemeId", pkValue);
        parameter.setBillFormId("epa_assignmanager");
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("assignmanager");
        parameter.getListFilterParameter().getQFilters().add(new QFilter("scheme", "=", pkValue));
        getView().showForm(parameter);
    }

    /**
     * A null or empty manager adds nothing. When isorgcheck is false the org ids are passed, or an
     * empty list if none are set; when it is true the org parameter is left out. The same rule
     * applies to isgroupcheck and assessgroup.
     */
    private void setFilterParameter(FormShowParameter showParameter, DynamicObject manager) {
        if (!ObjectUtils.isEmpty(manager)){
            boolean orgCheck = manager.getBoolean("isorgcheck");
            if (!orgCheck){
                DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                List<Long> orgIds = ObjectUtils.isEmpty(orgs) ? new ArrayList<>(16) : orgs.stream().map(org -> org.getLong("fbasedataid_id")).collect(Collectors.toList());
                showParameter.setCustomParam("org", orgIds);
            }
            boolean groupCheck = manager.getBoolean("isgroupcheck");
            if (!groupCheck){
                DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                List<Long> groupIds = ObjectUtils.isEmpty(groups) ? new ArrayList<>(16) : groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                showParameter.setCustomParam("assessgroup", groupIds);
            }
        }
    }

}
