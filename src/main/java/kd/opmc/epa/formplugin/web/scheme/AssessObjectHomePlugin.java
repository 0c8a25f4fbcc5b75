/*
 * Hosts two embedded list views of assessment objects for one scheme and applies bulk changes to
 * the rows picked in one of them. After data binding, each list is opened into its own container
 * with the scheme id, and its page id is stored in the page cache. The tab, operation and F7
 * handlers look the child views up again through those cached ids. Picking an assessment group or
 * responsible persons in an F7 writes that value onto every row selected in the list cached under
 * joinPageId, saves the objects and refreshes that list; a permission check runs first for the
 * group change.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;

public class AssessObjectHomePlugin extends HRDataBaseEdit implements AfterF7SelectListener, TabSelectListener {

    private final static Log LOG = LogFactory.getLog(AssessObjectHomePlugin.class);
    /**
     * Shared service that loads, queries and saves the assessment object records edited here.
     */
    private static final AssessObjectApplicationService ASSESS_OBJECT = AssessObjectApplicationService.getInstance();


    /**
     * Looks up the manager assignment for a scheme and user, used by the permission check.
     */
    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE
            = AssignManagerApplicationService.getInstance();

    private static final String JOIN_TAB = "jointab";
    private static final String NOT_JOIN_TAB = "notjointab";
    private static final String GROUP_F7 = "groupf7";
    /**
     * Page cache keys under which the two child list page ids are stored; the show methods and the
     * handlers that read them back must use the same keys.
     */
    private static final String JOIN_PAGE_ID = "joinPageId";
    private static final String NOT_JOIN_PAGE_ID = "notJoinPageId";


    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        // Both F7 fields and the data tab report to this plugin, so afterF7Select and tabSelected
        // must tell their sources apart by key.
        BasedataEdit groupF7 = this.getView().getControl(GROUP_F7);
        groupF7.addAfterF7SelectListener(this);
        BasedataEdit resPersonF7 = this.getView().getControl("respersonf7");
        resPersonF7.addAfterF7SelectListener(this);

        Tab tab = getView().getControl("datatabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
        loadListView();
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        if (HRStringUtils.equals("refreshobjnum", args.getOperateKey())) {
            // The refreshView option names the list whose operation ran; when it is absent, the
            // default "false" matches no case and nothing is reopened. A run from the perffile
            // list reopens the list built by showJoinView, and a run from the epa_assessobject
            // list reopens the one built by showNotJoinView.
            String sourceView = source.getOption().getVariableValue("refreshView", "false");
            switch (sourceView) {
                case "epa_assessobject_perffile":
                    showJoinView();
                    break;
                case "epa_assessobject":
                    showNotJoinView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens both child lists after data binding, so the cached page ids are present by the time
     * the user picks an F7 value or switches tabs.
     */
    private void loadListView() {
        //未加入考核方案的考核对象信息
        showNotJoinView();
        showJoinView();

    }

    private void showJoinView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("epa_assessobject");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);
        // The page id is cached before showForm so the handlers can later fetch this list through
        // getView(pageId); reopening the list replaces the cached id.
        getPageCache().put(JOIN_PAGE_ID, showParameter.getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("joinpage");
        this.getView().showForm(showParameter);
    }

    private void showNotJoinView() {
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId("epa_assessobject_perffile");

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);
        getPageCache().put(NOT_JOIN_PAGE_ID, showParameter.getPageId());

        // Targets the notjoinpage container, which is separate from the joinpage container used by
        // showJoinView.
        showParameter.getOpenStyle().setTargetKey("notjoinpage");
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (GROUP_F7.equals(fieldKey)) {
            DynamicObject group = this.getModel().getDataEntity().getDynamicObject(GROUP_F7);
            // 选择考核组F7值后，对考核对象新增考核组数据
            String childPageId = this.getPageCache().get(JOIN_PAGE_ID);
            IListView childView = (IListView) this.getView().getView(childPageId);
            // Both F7 branches act on the rows selected in the list cached under joinPageId; with
            // no selected rows, the loops over the objects do nothing.
            ListSelectedRowCollection selectedRows = childView.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            DynamicObject[] assessObjectData = ASSESS_OBJECT.loadDynamicObjectArrayByIds(primaryKeyValues);
            // 增加权限校验
            boolean hasPermission = checkPermission(assessObjectData, group);
            // If the check fails, nothing is saved and the user is asked to refresh the page.
            if (!hasPermission) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                                "AssessObjectHomePlugin_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            for (DynamicObject assessObjectDatum : assessObjectData) {
                assessObjectDatum.set("assgroup", group.getLong("id"));
            }
            // Saves all changed objects in one call before the list is refreshed, so the refreshed
            // rows show the new group.
            ASSESS_OBJECT.save(assessObjectData);
            childView.refresh();
            childView.showSuccessNotification(
                    ResManager.loadKDString("修改考核组成功", "AssessObjectHomePlugin_1", "opmc-epa-formplugin", new Object[0]));
            OperateOption operateOption = OperateOption.create();
            // The child list's changegroup operation runs after the save with systeminvoke set to
            // "true" in its options, which that operation's handlers can read.
            operateOption.setVariableValue("systeminvoke", "true");
            childView.invokeOperation("changegroup", operateOption);

            // Pushes the child view's queued actions, such as the refresh and the notification, to
            // the client as part of this request.
            this.getView().sendFormAction(childView);
        } else if (HRStringUtils.equals("respersonf7", fieldKey)) {
            String childPageId = this.getPageCache().get(JOIN_PAGE_ID);
            IListView childView = (IListView) this.getView().getView(childPageId);
            ListSelectedRowCollection selectedRows = childView.getSelectedRows();
            Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
            List<Long> idList = new ArrayList<>(10);
            // Primary keys are cast to Long for queryListByIds; the capacity of 10 only presizes
            // the list.
            for (Object primaryKeyValue : primaryKeyValues) {
                idList.add((Long) primaryKeyValue);
            }
            // The multi-select F7 value is a collection whose entries carry each chosen person
            // under fbasedataid.
            DynamicObjectCollection personF7 = (DynamicObjectCollection) this.getModel().getValue("respersonf7");
            DynamicObject[] assessObjects = ASSESS_OBJECT.queryListByIds(idList);
            for (DynamicObject assessObject : assessObjects) {
                DynamicObjectCollection personColl = getResPersonColl(personF7, assessObject);
                assessObject.set("resperson", personColl);
            }
            ASSESS_OBJECT.save(assessObjects);
            this.getView().showSuccessNotification(ResManager.loadKDString("设置考核责任人成功", "AssessObjectHomePlugin_2", "opmc-epa-formplugin", new Object[0]));
            // After saving, the child list runs its confirm operation and then its refresh
            // operation so the new responsible persons show up.
            childView.invokeOperation("confirm");
            childView.invokeOperation("refresh");
            this.getView().sendFormAction(childView);
        }
    }

    /**
     * Replaces the object's resperson entries with one new entry per picked person, copying only
     * fbasedataid. The collection returned is the one the object holds, so the later set of
     * resperson writes it back in place. An empty selection leaves the collection empty.
     */
    private DynamicObjectCollection getResPersonColl(DynamicObjectCollection personF7, DynamicObject assessObject) {
        DynamicObjectCollection personColl = assessObject.getDynamicObjectCollection("resperson");
        // 多选时先清空后赋值。
        personColl.clear();
        for (DynamicObject person : personF7) {
            DynamicObject newCurrency = new DynamicObject(personColl.getDynamicObjectType());
            newCurrency.set("fbasedataid", person.get("fbasedataid"));
            personColl.add(newCurrency);
        }
        return personColl;
    }

    /**
     * Refreshes the list in the tab just selected; when its page id is not cached yet or the view
     * can no longer be found, nothing happens.
     */
    @Override
    public void tabSelected(TabSelectEvent evt) {

        String itemKey = evt.getTabKey();
        if (JOIN_TAB.equals(itemKey)) {
            String joinPageId = this.getPageCache().get(JOIN_PAGE_ID);
            if (HRStringUtils.isNotEmpty(joinPageId)) {
                IListView page = (IListView) this.getView().getView(joinPageId);
                if (!HRObjectUtils.isEmpty(page)) {
                    page.refresh();
                    this.getView().sendFormAction(page);
                }
            }
        } else if (NOT_JOIN_TAB.equals(itemKey)) {
            String joinPageId = this.getPageCache().get(NOT_JOIN_PAGE_ID);
            if (HRStringUtils.isNotEmpty(joinPageId)) {
                IListView page = (IListView) this.getView().getView(joinPageId);
                if (!HRObjectUtils.isEmpty(page)) {
                    page.refresh();
                    this.getView().sendFormAction(page);
                }
            }
        }

    }

    /**
     * Returns false only when three things hold: the parent page id contains epa_schememanagement,
     * the current user has a manager assignment for the scheme, and a restricted dimension does
     * not cover the selection. In every other case it returns true.
     */
    private boolean checkPermission(DynamicObject[] dys, DynamicObject group) {
        IFormView parentView = this.getView().getParentView();
        String pageId = parentView != null ? this.getView().getParentView().getPageId() : "";
        if (pageId.contains("epa_schememanagement")) {
            // 组织
            List<Long> chooseOrgIds = new ArrayList<>(10);
            // 考核组
            List<Long> chooseGroupIds = new ArrayList<>(10);
            for (DynamicObject dy : dys) {
                chooseOrgIds.add(dy.getLong("perfile.affiliateadminorg.id"));
                chooseGroupIds.add(dy.getLong("assgroup.id"));
            }
            // The target group is added to each object's current group, so the manager's group
            // list must contain every current group and the target group as well.
            chooseGroupIds.add((Long) group.getPkValue());
            // 方案
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            long sysUserId = RequestContext.get().getCurrUserId();
            DynamicObject manager =
                    ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
            if (!ObjectUtils.isEmpty(manager)) {
                boolean orgPermiss = true;
                boolean groupPermiss = true;
                // 组织
                boolean orgCheck = manager.getBoolean("isorgcheck");
                // When isorgcheck is true, organizations are not limited; when it is false, every
                // object's administrative organization must be in the manager's org list. For
                // example, listed orgs 10 and 20 with selected objects in orgs 10 and 30 fail,
                // since 30 is missing.
                if (!orgCheck) {
                    DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                    List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    // 是否包含
                    orgPermiss = orgIds.containsAll(chooseOrgIds);
                }
                // 考核组
                boolean groupCheck = manager.getBoolean("isgroupcheck");
                // The same rule applies to groups through isgroupcheck and the assessgroup list.
                if (!groupCheck) {
                    DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                    List<Long> groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    // 是否包含
                    groupPermiss = groupIds.containsAll(chooseGroupIds);
                }
                return orgPermiss && groupPermiss;
            }
        }
        return true;
    }

}
