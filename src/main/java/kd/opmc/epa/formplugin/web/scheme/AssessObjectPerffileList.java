/*
 * Lists performance files that can still be added to the assessment scheme whose id arrives as the
 * "schemeId" custom parameter. setFilter keeps only files in the scheme's administrative orgs,
 * expanding sub-orgs where an org entry asks for it, with billstatus C, and drops files already
 * joined; it then counts the remaining files and shows that number in the parent view's
 * "notjoinnumlab" label. When the grandparent page id contains "epa_schememanagement", the current
 * user's manager record for the scheme narrows the orgs and can cancel operations. After "joinin"
 * the join-in form opens modally, and after "refresh" the parent runs "refreshobjnum".
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;

public class AssessObjectPerffileList extends HRDataBaseList {

    private static final AssessObjectApplicationService ASSESS_OBJECT = AssessObjectApplicationService.getInstance();

    private static final AssessSchemeApplicationService ASSESS_SCHEME = AssessSchemeApplicationService.getInstance();

    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = AssignManagerApplicationService.getInstance();


    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        // Columns whose listFieldKey is fseq, person.headsculpture or person.name are pinned.
        // Every column is copied over in its original order. Map.replace changes "fixed" only when
        // the column map already holds that key.
        BillList billList = (BillList) this.getView().getControl("billlistap");
        List<String> fixedColumnList = Arrays.asList("fseq", "person.headsculpture", "person.name");
        List<Map<String, Object>> listColumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listFixedColumn = new ArrayList<>(10);
        for (Map<String, Object> map : listColumn) {
            String fieldKey = (String) map.get("listFieldKey");
            if (fixedColumnList.contains(fieldKey)) {
                map.replace("fixed", Boolean.TRUE);
            }
            listFixedColumn.add(map);
        }
        billList.setListFieldsControlColumns(listFixedColumn);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 判断操作权限，是否可以操作
        checkItemPermission(args);
        // 判断方案操作是否可进行
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, getView());
        // This check runs even if an earlier check has already cancelled the operation, so the tip
        // can be shown twice.
        if ("joinin".equals(operateKey)) {
            boolean result = checkPermission();
            if (!result) {
                getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessObjectPerffileList_0", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns false only under scheme management, when no row is selected or when a selected
     * file's affiliate org is outside the manager's org list and isorgcheck is false. It returns
     * true when there is no manager record or the page is elsewhere. For example, with manager
     * orgs [10, 20] and selected orgs [10, 30], containsAll fails and the join is cancelled.
     */
    private boolean checkPermission() {
        String pageId = getParentPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            ListSelectedRowCollection col = getSelectedRows();
            if (CollectionUtils.isEmpty(col)) {
                return false;
            }
            // Primary keys are cast straight to Long. The selected rows are reloaded so their
            // affiliate admin org ids can be read.
            List<Long> ids = col.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] dys = ASSESS_OBJECT.getPerffileListByIds(ids);
            List<Long> chooseOrgIds = Arrays.stream(dys).map(obj -> obj.getLong("affiliateadminorg.id")).collect(Collectors.toList());
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            long sysUserId = RequestContext.get().getCurrUserId();
            DynamicObject manager = ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
            if (!ObjectUtils.isEmpty(manager)) {
                boolean orgCheck = manager.getBoolean("isorgcheck");
                if (!orgCheck) {
                    DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                    List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    return orgIds.containsAll(chooseOrgIds);
                }
            }
        }
        return true;
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        IListView view = (IListView) this.getView();
        // The join-in form gets the scheme id and pageType "notJoin". Its close callback comes
        // back to this plugin under the action id "epa_assessobject_joinin".
        if ("joinin".equals(operateKey) && kd.bos.util.CollectionUtils.isNotEmpty(view.getSelectedRows())) {
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_assessobject_joinin");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setStatus(OperationStatus.ADDNEW);
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            showParameter.setCustomParam("schemeId", schemeId);
            showParameter.setCustomParam("pageType", "notJoin");
            showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessobject_joinin"));
            this.getView().showForm(showParameter);
        } else if (HRStringUtils.equals(operateKey, "refresh")) {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("refreshView", ((IListView) this.getView()).getBillFormId());
            this.getView().getParentView().invokeOperation("refreshobjnum", operateOption);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }


    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();
        Set<Long> orgIdsSet = new HashSet<>(16);
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject scheme = ASSESS_SCHEME.queryOrgEntryById(schemeId);
        DynamicObjectCollection orgEntryData = scheme.getDynamicObjectCollection("orgentryentity");
        List<Long> querySubOrgIds = new ArrayList<>(16);
        // Org entries marked iscontainlower are collected to be expanded into their sub-orgs.
        // Other entries are used as they are.
        for (DynamicObject org: orgEntryData){
            long adminOrgId = org.getLong("orgbasedata_id");
            if (org.getBoolean("iscontainlower")){
                querySubOrgIds.add(adminOrgId);
            } else {
                orgIdsSet.add(adminOrgId);
            }
        }
        // Expanded ids go into the same set, so an org that is both listed directly and reached
        // through a parent appears only once in the "in" filter.
        batchGetSubOrgIds(orgIdsSet,querySubOrgIds);
        List<Long> orgIds = new ArrayList<>(orgIdsSet);
        qFilters.add(new QFilter("affiliateadminorg.id","in",orgIds));
        qFilters.add(new QFilter("billstatus","=","C"));
        // 查询出已加入考核方案的被考核人档案，然后通过过滤排除掉
        DynamicObject[] joinInAssessObjectLists = ASSESS_OBJECT.queryPerffileBySchemeId(schemeId);
        // Each joined record's "perfile" reference yields a file id. These ids are excluded below
        // only when there are any, so no "not in" with an empty list is built.
        List<Long> joinInIds = Arrays.stream(joinInAssessObjectLists).map(obj -> obj.getDynamicObject("perfile").getLong("id")).collect(Collectors.toList());
        if (kd.bos.util.CollectionUtils.isNotEmpty(joinInIds)) {
            qFilters.add(new QFilter("id", "not in", joinInIds));
        }
        // Appends the manager's org limit in place to the event's own filter list, which drives
        // the grid rows.
        setDataFilter(qFilters);
        // A second filter set is built from the data-permission filters. It repeats the org,
        // status and exclusion conditions and adds version and init-status rules. It is used only
        // for the count and is not passed back to the event.
        List<QFilter> dataFilters;
        if (evt.getDataPermQFilters() == null) {
            dataFilters = new ArrayList<>(10);
        } else {
            dataFilters = new ArrayList<>(evt.getDataPermQFilters());
        }
        dataFilters.add(new QFilter("initstatus","=","2"));
        dataFilters.add(new QFilter("iscurrentversion","=","1"));
        dataFilters.add(new QFilter("datastatus","!=","-1"));
        dataFilters.add(new QFilter("billstatus","=","C"));
        dataFilters.add(evt.getMainOrgQFilter());
        dataFilters.add(new QFilter("affiliateadminorg.id","in",orgIds));
        if (kd.bos.util.CollectionUtils.isNotEmpty(joinInIds)) {
            dataFilters.add(new QFilter("id", "not in", joinInIds));
        }
        setDataFilter(dataFilters);
        // The count is queried even when there is no parent view. Only the label update is skipped
        // in that case.
        int notJoinNum = ASSESS_OBJECT.countNoJoinObj(dataFilters);
        if (this.getView().getParentView() == null) {
            return;
        }
        Label notJoinNumLab = (Label) this.getView().getParentView().getControl("notjoinnumlab");
        notJoinNumLab.setText(String.valueOf(notJoinNum));
        this.getView().sendFormAction(this.getView().getParentView());
    }

    /**
     * 通过管理员分配 设置考核载体过滤
     *
     * @param qFilters 过滤条件
     */
    private void setDataFilter(List<QFilter> qFilters) {
        // 获取上上级页面id
        String pageId = getParentPageId();
        // Marks the page cache so later code can tell that this list was opened from scheme
        // management.
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            getPageCache().put("epa_schememanagement", "epa_schememanagement");
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean orgCheck = manager.getBoolean("isorgcheck");
                if (!orgCheck) {
                    DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                    List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    // Filters on "affiliateadminorg" directly, while the other org filters use
                    // "affiliateadminorg.id".
                    QFilter filter = new QFilter("affiliateadminorg", "in", orgIds);
                    qFilters.add(filter);
                }
            }
        }
    }

    /**
     * 获取上上级页面id
     *
     * @return 上上级页面id，不存在时返回空串
     */
    private String getParentPageId() {
        // Returns the grandparent page id. An empty string makes every scheme-management check in
        // this class do nothing.
        if (this.getView() != null && this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
            return this.getView().getParentView().getParentView().getPageId();
        } else {
            return "";
        }
    }


    /**
     * 查询选中组织及其下级行政组织id，含选中组织id
     */
    private void batchGetSubOrgIds(Set<Long> orgIdsSet,List<Long> orgIds) {
        // The org hierarchy is resolved as of the current date. Each returned row's "orgId" is
        // added to the set.
        List<Map<String, Object>> maps = ASSESS_OBJECT.batchGetAllSubOrg(orgIds, new Date());
        for (Map<String, Object> map : maps) {
            orgIdsSet.add((Long) map.get("orgId"));
        }
    }


    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(this.getView());
    }

    /**
     * 检查操作权限
     */
    private void checkItemPermission(BeforeDoOperationEventArgs args) {
        // Cancels any operation when the manager record's manageitems string does not contain "1".
        // It does nothing when no record exists or the page is not under scheme management.
        String pageId = getParentPageId();
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                String manageitems = manager.getString("manageitems");
                if (!manageitems.contains("1")){
                    getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessObjectPerffileList_0", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
            }
        }
    }

    /**
     * Looks up the assigned-manager record by scheme id and current user. setDataFilter and
     * checkItemPermission share it, and checkPermission repeats the same query inline.
     */
    private DynamicObject getManagerData() {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        long sysUserId = RequestContext.get().getCurrUserId();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }

}
