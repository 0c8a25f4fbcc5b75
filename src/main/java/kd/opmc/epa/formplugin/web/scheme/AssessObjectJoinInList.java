/*
 * Drives a member list shown inside a scheme page, with the scheme id read from the custom
 * parameters of this view or of its parent view. setFilter limits rows to that scheme, and also to
 * the managing user's orgs and groups when the grandparent page id contains
 * "epa_schememanagement". It then writes the member count to the parent's "joinnumlab" label.
 * Filter-bar dropdowns and F7 lookups are limited to the scheme's groups and object scopes.
 * Operations pass guards in beforeDoOperation and beforeItemClick that all read the manager record
 * from getManagerData; afterDoOperation then opens popups or parent F7s, and closedCallBack saves
 * cycle dates returned by a popup.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.SchemeFilterColumn;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseList;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.formplugin.web.utils.BosListUtil;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * @description 方案管理-考核单元成员列表插件
 */
public class AssessObjectJoinInList extends HRDataBaseList {

    /**
     * Each service instance is fetched once, when the class loads, and is shared by every instance
     * of this plugin.
     */
    private static final AssessObjectApplicationService ASSESS_OBJECT
            = AssessObjectApplicationService.getInstance();
    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE
            = AssignManagerApplicationService.getInstance();
    private static final AssessGroupApplicationService ASSESS_GROUP_APPLICATION_SERVICE
            = AssessGroupApplicationService.getInstance();
    //考核对象
    private static final ObjectScopeApplicationService OBJECT_SCOPE
            = ObjectScopeApplicationService.getInstance();
    private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE
            = AssessSchemeApplicationService.getInstance();
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();
    /**
     * Operation keys compared in beforeDoOperation and afterDoOperation.
     */
    private static final String CHANGE_GROUP = "changegroup";
    private static final String MODIFY_CYCLE = "modifycycle";
    private static final String REMOVE_RES_PERSON = "removeresperson";
    /**
     * Property paths of the object scope reached through the assessment group; the name path and
     * the id path get the same scheme-scoped lookup.
     */
    private static final String OBJECTSCOPE_NAME = "assgroup.objectscope.name";
    private static final String OBJECTSCOPE_ID = "assgroup.objectscope.id";

    /**
     * Narrows filter-bar F7 lookups to records of the current scheme: group fields get an
     * in-filter on the ids of the scheme's groups, and object scope fields get one on the ids of
     * the scheme's object scopes. The scheme id comes from the parent view and is cast to Long, so
     * a parent view carrying a Long "schemeId" is required. Other fields keep only the filters set
     * by the superclass.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // 字段名称
        String fieldName = args.getFieldName();
        // 查询条件
        List<QFilter> qFilters = args.getQfilters();
        // 考核方案id
        Object schemeId = getView().getParentView().getFormShowParameter().getCustomParams().get("schemeId");

        // 考核组
        if ("assgroup.name".equals(fieldName) || "assgroup.id".equals(fieldName)) {

            DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListBySchemeId((Long) schemeId);
            List<Object> ids = Arrays.stream(groups)
                    .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // The filter is appended to the event's own list, so it combines with whatever the
            // superclass already added.
            qFilters.add(new QFilter("id", "in", ids));

            // 考核对象
        } else if (OBJECTSCOPE_NAME.equals(fieldName) || OBJECTSCOPE_ID.equals(fieldName)) {

            DynamicObject[] assObjs = OBJECT_SCOPE.queryListBySchemeId((Long) schemeId);
            List<Object> ids = Arrays.stream(assObjs)
                    .map(DataEntityBase::getPkValue).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "in", ids));
        }
    }

    /**
     * Replaces the dropdown options of the group-name and object-scope-name columns in both the
     * scheme filter area and the common filter area. Only values from this scheme can then be
     * picked. Each option list is built once, and the same list instance is given to both areas.
     * The id columns are left untouched here because they are narrowed in
     * filterContainerBeforeF7Select instead.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        // 业务数据下拉选项
        List<ComboItem> groupCombos = buildGroupComboItems();
        List<ComboItem> assObjCombos = buildAssessObjectComboItems();
        // 过滤栏方案过滤条件
        List<SchemeFilterColumn> schemeFilterCols = args.getSchemeFilterColumns()
                .stream().map(column -> (SchemeFilterColumn) column).collect(Collectors.toList());
        for (SchemeFilterColumn schemeFilterColumn : schemeFilterCols) {
            String fieldName = schemeFilterColumn.getFieldName();
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                schemeFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, OBJECTSCOPE_NAME)) {
                schemeFilterColumn.setComboItems(assObjCombos);
            }
        }
        // 过滤栏常用条件
        List<CommonFilterColumn> commonFilterCols = args.getCommonFilterColumns().stream()
                .map(commonFilterCol -> (CommonFilterColumn) commonFilterCol).collect(Collectors.toList());
        for (CommonFilterColumn commonFilterColumn : commonFilterCols) {
            String fieldName = commonFilterColumn.getFieldName();
            // 考核组
            if (HRStringUtils.equals(fieldName, "assgroup.name")) {
                commonFilterColumn.setComboItems(groupCombos);
            } else if (HRStringUtils.equals(fieldName, OBJECTSCOPE_NAME)) {
                commonFilterColumn.setComboItems(assObjCombos);
            }
        }
    }

    /**
     * Turns each non-null object scope of the scheme into a combo item whose id and value are both
     * the primary key as text and whose caption is its name. For example, a scope with key 123 and
     * name "Sales" gives id "123", value "123" and caption "Sales". Null entries are skipped, and
     * the order follows the service result.
     */
    private List<ComboItem> buildAssessObjectComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        // 考核方案id
        Object schemeId = getView().getParentView().getFormShowParameter().getCustomParams().get("schemeId");
        DynamicObject[] assObjs = OBJECT_SCOPE.queryListBySchemeId((Long) schemeId);
        for (DynamicObject assObj : assObjs) {
            if (assObj != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(assObj.getPkValue()));
                item.setCaption(new LocaleString(assObj.getString("name")));
                item.setValue(String.valueOf(assObj.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * Same construction as buildAssessObjectComboItems, applied to the scheme's assessment groups
     * so the group-name columns get key-valued options.
     */
    private List<ComboItem> buildGroupComboItems() {
        List<ComboItem> combos = new ArrayList<>(10);
        // 考核方案id
        Object schemeId = getView().getParentView().getFormShowParameter().getCustomParams().get("schemeId");
        DynamicObject[] groups = ASSESS_GROUP_APPLICATION_SERVICE.queryListBySchemeId((Long) schemeId);
        for (DynamicObject group : groups) {
            if (group != null) {
                ComboItem item = new ComboItem();
                item.setId(String.valueOf(group.getPkValue()));
                item.setCaption(new LocaleString(group.getString("name")));
                item.setValue(String.valueOf(group.getPkValue()));
                combos.add(item);
            }
        }
        return combos;
    }

    /**
     * 弹窗关闭回调
     * @param closedCallBackEvent 弹窗关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

        super.closedCallBack(closedCallBackEvent);

        // The return data is cast to a map without a type check, so any popup using this plugin as
        // its callback must return a map or nothing.
        Map<String, Object> childMap = (Map<String, Object>) closedCallBackEvent.getReturnData();

        // A null or empty return leaves all data untouched and skips the notification and the
        // refresh.
        if (HRObjectUtils.isEmpty(childMap)) {
            return;
        }

        // 被选中的考核对象单据数据行
        ListSelectedRowCollection selectedRows = getSelectedRows();
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        // The selected keys are reloaded as full objects through the service before the cycle
        // fields are set on them.
        DynamicObject[] assessObjectData = ASSESS_OBJECT.loadDynamicObjectArrayByIds(primaryKeyValues);
        // 改变开始和结束周期

        for (DynamicObject assessObjectDatum : assessObjectData) {
            // A key missing from the map gives null from get, so the matching cycle field is set
            // to null.
            assessObjectDatum.set("startcycle", childMap.get("startTime"));
            assessObjectDatum.set("endcycle", childMap.get("endTime"));
        }

        // All changed rows are saved in one call.
        ASSESS_OBJECT.save(assessObjectData);

        //更新列表
        IListView listView = (IListView) getView();
        listView.showSuccessNotification(ResManager.loadKDString("修改参与考核周期成功", "AssessObjectJoinInList_0", "opmc-epa-formplugin"));
        listView.refresh();
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
        super.beforeCreateListColumns(args);
        BillList billList = getView().getControl("billlistap");
        List<String> fixedColumnList =  Arrays.asList("fseq", "person.headsculpture", "person.name");
        // 获取主列表所有列
        List<Map<String, Object>> listColumn = billList.getListFieldsControlColumns();
        List<Map<String, Object>> listFixedColumn = new ArrayList<>(10);
        for(Map<String, Object> map : listColumn){
            String fieldKey = (String)map.get("listFieldKey");
            // 冻结列表列
            if(fixedColumnList.contains(fieldKey)){
                // 设置冻结列
                map.replace("fixed", true);
            }
            listFixedColumn.add(map);
        }

        billList.setListFieldsControlColumns(listFixedColumn);
    }

    @Override
    public void setFilter(SetFilterEvent evt) {
        super.setFilter(evt);
        List<QFilter> qFilters = evt.getQFilters();

        // 获取方案id
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");

        // The same QFilter instance is placed in both lists.
        QFilter qFilter = new QFilter("scheme", "=", schemeId);
        qFilters.add(qFilter);
        setDataFilter(qFilters);

        List<QFilter> dataFilters;
        // Copying into a new list keeps the event's data-permission list unchanged when the
        // main-org, scheme and manager filters are appended.
        if(evt.getDataPermQFilters() == null){
            dataFilters = new ArrayList<>(10);
        }else{
            dataFilters = new ArrayList<>(evt.getDataPermQFilters());
        }
        if (!ObjectUtils.isEmpty(evt.getMainOrgQFilter())) {
            dataFilters.add(evt.getMainOrgQFilter());
        }
        dataFilters.add(qFilter);
        // Called a second time so the count uses the same manager scope as the list itself.
        setDataFilter(dataFilters);
        // 统计考核单元数量
        int joinNum = ASSESS_OBJECT.countJoinObj(dataFilters);
        // 刷新考核单元数量
        if(getView().getParentView() == null){
            return;
        }
        Label joinNumLab = getView().getParentView().getControl("joinnumlab");
        joinNumLab.setText(String.valueOf(joinNum));
        getView().sendFormAction(getView().getParentView());
    }

    /**
     * Applies the manager's scope only when the grandparent page id contains
     * "epa_schememanagement". In that case it caches a marker in the page cache and hides the
     * control "addap". Unless the manager record sets isorgcheck or isgroupcheck, it adds
     * in-filters limiting rows to the manager's admin orgs and assessment groups. Without a
     * manager record, nothing is added beyond the marker and the hidden control.
     */
    private void setDataFilter(List<QFilter> qFilters) {
        String pageId = getParentPageId();
        //管理成员维护
        if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
            getView().getPageCache().put("epa_schememanagement","epa_schememanagement");
            getView().setVisible(false,"addap");
            DynamicObject manager = getManagerData();
            if(!ObjectUtils.isEmpty(manager)){
                boolean orgCheck = manager.getBoolean("isorgcheck");
                if(!orgCheck){
                    DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                    // Each entry of the multi-select collection carries the referenced base data
                    // id in fbasedataid_id.
                    List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    QFilter filter = new QFilter("perfile.affiliateadminorg", "in",orgIds);
                    qFilters.add(filter);
                }
                boolean groupCheck = manager.getBoolean("isgroupcheck");
                if(!groupCheck){
                    DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                    List<Long> groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    QFilter filter = new QFilter("assgroup", "in",groupIds);
                    qFilters.add(filter);
                }
            }
        }
    }

    /**
     * Returns the grandparent view's page id, or an empty string when this view, its parent or its
     * grandparent is absent. Callers can therefore test the result with isNotBlank and contains
     * without null checks.
     */
    private String getParentPageId(){
        if(getView() != null && getView().getParentView() != null && getView().getParentView().getParentView() != null){
            return getView().getParentView().getParentView().getPageId();
        }
        return "";
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operationKey = afterDoOperationEventArgs.getOperateKey();
        boolean notSelected = CollectionUtils.isEmpty(getSelectedRows());
        boolean returnOpKey = CHANGE_GROUP.equals(operationKey) || MODIFY_CYCLE.equals(operationKey);
        // 未选中行时，变更考核组和修改考核周期不做后续处理
        if (notSelected && returnOpKey) {
            return;
        }
        switch (operationKey){
            // 新增
            case "add":
                showJoinInPage();
                break;
            // 修改考核周期
            case MODIFY_CYCLE:
                modifyCycle();
                break;
            case "setresperson":
                IFormView parentView = getView().getParentView();
                BasedataEdit resPersonF7 = parentView.getControl("respersonf7");
                // The field is set to null before the click, so it holds no earlier person when
                // the lookup opens.
                parentView.getModel().setValue("respersonf7",null);
                resPersonF7.click();
                // The click happens on the parent view, so its action is sent explicitly along
                // with this view's response.
                getView().sendFormAction(parentView);
                break;
            case REMOVE_RES_PERSON:
                getView().invokeOperation("refresh");
                break;
            case "delete":
                // 通知父页面刷新考核对象数量
                OperateOption operateOption = OperateOption.create();
                // The list's bill form id is passed as refreshView so the parent's refreshobjnum
                // operation can tell which list asked for the refresh.
                operateOption.setVariableValue("refreshView", ((IListView) getView()).getBillFormId());
                getView().getParentView().invokeOperation("refreshobjnum",operateOption);
                getView().sendFormAction(getView().getParentView());
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // 操作项权限控制
        if (!checkItemPermission()) {
            getView().showTipNotification(ResManager.loadKDString(
                    "对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
            args.setCancel(true);
        }
        // 方案状态校验
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, getView());
        switch (operateKey){
            // 变更考核组、修改考核周期、删除、设置负责人
            case CHANGE_GROUP:
            case MODIFY_CYCLE:
            case "delete":
            case "setresperson":
                // 校验选中数据是否在当前人员的管理范围内
                boolean result = checkPermission();
                if(!result){
                    getView().showTipNotification(ResManager.loadKDString(
                            "对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                            "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
                break;
        }

        // changegroup is replaced by a group picker on the parent view. If the operation is not
        // already cancelled, is not invoked with systeminvoke "true", and the scheme status is not
        // "20", changeGroup opens the picker and the operation is cancelled. With systeminvoke
        // "true" the operation itself proceeds without a picker.
        switch (operateKey){
            // 变更考核组
            case CHANGE_GROUP:
                if (args.isCancel()) {
                    return;
                }
                String systemInvoke = op.getOption().getVariableValue("systeminvoke","false");
                if(HRStringUtils.equals(systemInvoke, "true")){
                    return;
                }
                Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
                DynamicObject schemeDyn = ASSESS_SCHEME_APPLICATION_SERVICE.queryOneById(schemeId);
                // A missing scheme record skips the status test, so the picker still opens.
                if (schemeDyn != null) {
                    String schStatus = schemeDyn.getString("schstatus");
                    // 方案状态为20时不弹出考核组选择
                    if (schStatus.equals("20")) {
                        return;
                    }
                }
                changeGroup();
                args.setCancel(true);
                break;
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if(!checkItemPermission()) {
            getView().showTipNotification(ResManager.loadKDString(
                    "对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面", "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
            evt.setCancel(true);
        }
        // 删除
        if ("delete".equals(evt.getOperationKey())) {
            // 校验选中数据是否在当前人员的管理范围内
            boolean result = checkPermission();
            if(!result){
                getView().showTipNotification(ResManager.loadKDString(
                        "对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                        "AssessObjectJoinInList_1", "opmc-epa-formplugin"));
                evt.setCancel(true);
            }
        }
    }

    /**
     * Returns true outside the scheme management page, or when the user has no manager record.
     * Inside that page, an empty selection returns false. Otherwise every selected row's admin org
     * and group must be in the manager's lists, except on a dimension whose isorgcheck or
     * isgroupcheck flag is set. For example, with manager orgs [1, 2], isgroupcheck true and rows
     * in orgs 1 and 3, orgPermiss is false and the result is false.
     */
    private boolean checkPermission() {
        String pageId = getParentPageId();
        if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            ListSelectedRowCollection col = getSelectedRows();
            if(CollectionUtils.isEmpty(col)){
                return false;
            }
            // Primary keys are cast to Long, so the list's keys must be Long values.
            List<Long> ids = col.stream().map(obj->(Long)obj.getPrimaryKeyValue()).collect(Collectors.toList());
            DynamicObject[] dys = ASSESS_OBJECT.queryListByIds(ids);
            List<Long> chooseOrgIds = new ArrayList<>(10);
            List<Long> chooseGroupIds = new ArrayList<>(10);
            for(DynamicObject dy : dys){
                chooseOrgIds.add(dy.getLong("perfile.affiliateadminorg.id"));
                chooseGroupIds.add(dy.getLong("assgroup.id"));
            }
            // 获取当前操作人员的管理范围
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean orgPermiss = true;
                boolean groupPermiss = true;
                boolean orgCheck = manager.getBoolean("isorgcheck");
                if (!orgCheck) {
                    DynamicObjectCollection orgs = manager.getDynamicObjectCollection("org");
                    List<Long> orgIds = orgs.stream().map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    orgPermiss = orgIds.containsAll(chooseOrgIds);
                }

                boolean groupCheck = manager.getBoolean("isgroupcheck");
                if (!groupCheck) {
                    DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                    List<Long> groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                    groupPermiss = groupIds.containsAll(chooseGroupIds);
                }
                return orgPermiss && groupPermiss;
            }
        }
        return true;
    }

    /**
     * Opens "epa_assessobject_modify" as a modal in add mode with the scheme id and the org and
     * group ids of the selected rows. The id lists hold one entry per row, so duplicates are kept.
     * Its close callback goes to closedCallBack, which writes the returned cycles.
     */
    private void modifyCycle() {

        //获取选中的考核对象
        ListSelectedRowCollection selectedRows = getSelectedRows();

        List<Long> ids = selectedRows.stream().map(obj -> (Long) obj.getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] dys = ASSESS_OBJECT.queryListByIds(ids);
        List<Long> chooseOrgIds = new ArrayList<>(10);
        List<Long> chooseGroupIds = new ArrayList<>(10);
        for (DynamicObject dy : dys) {
            chooseOrgIds.add(dy.getLong("perfile.affiliateadminorg.id"));
            chooseGroupIds.add(dy.getLong("assgroup.id"));
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("epa_assessobject_modify");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        //给弹出页面传递方案Id
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("orgIds", chooseOrgIds);
        showParameter.setCustomParam("groupIds", chooseGroupIds);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessobject_modify"));
        getView().showForm(showParameter);
    }
    /**
     * 弹出考核组选择，变更考核组
     */
    private void changeGroup() {
        IFormView parentView = getView().getParentView();
        BasedataEdit control = parentView.getControl("groupf7");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long schemeId = (Long) formShowParameter.getCustomParam("schemeId");

        // The picker lists only the scheme's groups and, when getGroupIds returns ids, only the
        // groups the manager may use. A null or empty result adds no extra filter.
        List<QFilter> list = new ArrayList<>(10);
        list.add(new QFilter("scheme", "=", schemeId));

        List<Long> groupIds = getGroupIds();
        if(!ObjectUtils.isEmpty(groupIds)){
            list.add(new QFilter("id", "in", groupIds));
        }
        // The filters are set on the parent view's "groupf7" control before the click, so the
        // lookup opens already narrowed.
        control.setQFilters(list);

        // 点击弹出界面
        control.click();
        getView().sendFormAction(parentView);
    }

    /**
     * Returns the manager's assessment group ids only on the scheme management page, for a manager
     * record whose isgroupcheck is false. In every other case it returns null, which changeGroup
     * treats as no restriction.
     */
    private List<Long> getGroupIds() {
        String pageId = getParentPageId();
        if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)){
                boolean groupCheck = manager.getBoolean("isgroupcheck");
                if(!groupCheck){
                    DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                    return groups.stream().map(obj -> obj.getLong("fbasedataid_id"))
                            .collect(Collectors.toList());
                }
            }
        }
        return null;
    }

    /**
     * Opens "epa_assessobject_joinin" modally in add mode with the scheme id and pageType
     * "joinIn". Its close callback also arrives in closedCallBack.
     */
    private void showJoinInPage() {

        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_assessobject_joinin");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setStatus(OperationStatus.ADDNEW);
        //给弹出页面传递方案Id
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("pageType", "joinIn");
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_assessobject_joinin"));

        getView().showForm(showParameter);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BosListUtil.setGripMargin(getView());
    }

    /**
     * On the scheme management page with a manager record, access is allowed only if the
     * manageitems string contains "1" as a substring. Elsewhere, or when no manager record exists,
     * access is always allowed.
     */
    private boolean checkItemPermission() {
        String pageId = getParentPageId();
        if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
            DynamicObject manager = getManagerData();
            if(!ObjectUtils.isEmpty(manager)){
                String manageitems = manager.getString("manageitems");
                return manageitems.contains("1");
            }
        }
        return true;
    }

    /**
     * Looks up the current user's manager assignment for the scheme in this view's parameters.
     * Every guard and filter method calls it anew instead of keeping the result in a field.
     */
    private DynamicObject getManagerData() {
        Long schemeId = (Long) getView().getFormShowParameter().getCustomParam("schemeId");
        long sysUserId = RequestContext.get().getCurrUserId();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId,sysUserId);
    }

    /**
     * 数据加载后，初始化提示文字
     * @param e EventObject事件对象
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
    }

    /**
     * 初始化提示文字
     */
    private void initTips(){
        String tipsStr = "";
        DynamicObject dy = this.getModel().getDataEntity();
        List<String> tipsStrList = IHRCS_TIP_SERVICE.getTips("epa_assessobject", "resperson", dy);
        if(!ObjectUtils.isEmpty(tipsStrList)){
            tipsStr = tipsStrList.get(0);
        }
        Map<String,Object> props = new HashMap<>(16);
        Tips tips = new Tips();
        tips.setType("text");
        tips.setContent(new LocaleString(tipsStr));
        props.put("tips",tips);
        this.getView().updateControlMetadata("baritemap1", props);
    }
}
