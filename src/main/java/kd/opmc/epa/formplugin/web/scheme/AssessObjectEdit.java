/*
 * Adds performance-file records as assessment objects of a scheme, each entry row holding the
 * record, an assessment group, that group's scope and the person, position relation and employee
 * read from the record. The "pageType" custom parameter picks the mode: "notJoin" prefills rows
 * from the rows selected in the parent list, while "processjoinedlist" works against an activity
 * instead of the scheme and skips the save and org checks. Toolbar operations open hidden F7
 * fields by clicking them. beforeF7Select narrows what those pickers list, and afterF7Select
 * writes the picks into entry rows. Before "joinin" runs, the rows and permissions are validated;
 * after it, the rows are saved and the parent list is refreshed.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessGroupApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssessObjectPermissionUtils;

/**
 * 评估对象-新增界面插件
 **/
public class AssessObjectEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {
    /**
     * 日志
     */
    private static final Log LOG = LogFactory.getLog(AssessObjectEdit.class);

    /**
     * 评估对象服务
     */
    private static final AssessObjectApplicationService ASSESS_OBJECT = AssessObjectApplicationService.getInstance();

    /**
     * 评估组服务
     */
    private static final AssessGroupApplicationService ASSESS_GROUP = AssessGroupApplicationService.getInstance();

    /**
     * 考核管理员分配服务
     */
    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE = AssignManagerApplicationService.getInstance();

    /**
     * 考核活动评估对象管理服务
     */
    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE = ActEvalObjManageApplicationService.getInstance();

    /**
     * Used in addAssessObjects to find the scheme's default group, and in beforeF7Select to load
     * the activity whose group entries limit the group picker.
     */
    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    private static final ActivityEvaluationObjectApplicationService EVALUATION_OBJECT_APPLICATION_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();

    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();

    /**
     * 任职f7
     */
    private static final String PERF_FILE_F7 = "perffilef7";

    /**
     * 评估组f7
     */
    private static final String GROUP_F7 = "groupf7";

    /**
     * 新增评估对象
     */
    private static final String ADD_ASSESS_OBJECT = "addassessobject";

    /**
     * 评估对象
     */
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";

    /**
     * 评估范围
     */
    private static final String ASSESSSCOPE = "assessscope";

    /**
     * 分录实体
     */
    private static final String EMPENTRYENTITY = "empentryentity";

    /**
     * Toolbar keys hidden by showNotJoinPage, so rows prefilled from the parent list cannot be
     * added to or deleted here.
     */
    private static final String ADDAOAP = "addaoap";

    private static final String DELETEAP = "deleteap";

    /**
     * 为选中分录设置评估组
     */
    private static final String SET_GROUP = "setgroup";

    /**
     * The same plugin instance listens on both hidden pickers and on the entry's "group" column.
     * beforeF7Select and afterF7Select then tell the sources apart by field key, so a new picker
     * field must be registered here and also handled there.
     */
    @Override
    public void registerListener(EventObject evt) {
        super.registerListener(evt);
        BasedataEdit perfFileF7 = this.getView().getControl(PERF_FILE_F7);
        BasedataEdit groupF7 = this.getView().getControl(GROUP_F7);
        BasedataEdit group = this.getView().getControl("group");
        groupF7.addBeforeF7SelectListener(this);
        groupF7.addAfterF7SelectListener(this);
        group.addBeforeF7SelectListener(this);
        group.addAfterF7SelectListener(this);
        perfFileF7.addBeforeF7SelectListener(this);
        perfFileF7.addAfterF7SelectListener(this);
    }

    /**
     * "notJoin" builds rows from the parent list's selection. "processjoinedlist" sets
     * "groupenable" to "1". Any other or missing pageType leaves the new entry empty.
     */
    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        if ("notJoin".equals(pageType)) {
            showNotJoinPage();
        } else if ("processjoinedlist".equals(pageType)) {
            this.getModel().setValue("groupenable", "1");
        }
    }

    /**
     * 展示父列表中选中的未加入人员
     */
    private void showNotJoinPage() {
        // The parent must be a list view, because its selected rows supply the records. Only Long
        // primary keys are kept, so keys of any other type are dropped without notice.
        IListView parentView = (IListView) this.getView().getParentView();
        ListSelectedRowCollection selectedRows = parentView.getSelectedRows();
        List<Long> perfFileIds = new ArrayList<>(10);
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        for (Object primaryKeyValue : primaryKeyValues) {
            if (primaryKeyValue instanceof Long) {
                perfFileIds.add((Long) primaryKeyValue);
            }
        }
        Long schemeId = this.getSchemeId();
        DynamicObject[] assessGroup = ASSESS_GROUP.queryObjectScopeListBySchemeId(schemeId);
        // The default group is the first of the scheme's groups whose "isdefault" is TRUE, or null
        // when no group is flagged.
        DynamicObject defaultAssessGroup = Arrays.stream(assessGroup).filter(group -> group.get("isdefault").equals(Boolean.TRUE)).findFirst().orElse(null);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Rows are batch-created between beginInit and endInit, so the whole batch goes into the
        // model as one initial fill.
        model.beginInit();
        //任职记录集合
        DynamicObject[] perfFileList = queryPerfFileListByIds(perfFileIds);
        TableValueSetter setter = new TableValueSetter();
        //获取任职<人员，工作经历，员工>
        Map<Long, DynamicObject[]> perfFileMap = getPerfFileMapAndTableSetter(perfFileList, setter);
        for (DynamicObject perfFile : perfFileList) {
            long id = perfFile.getLong("id");
            // Without a default group, every record is skipped and the entry stays empty, though
            // the add and delete buttons are still hidden below.
            if (HRObjectUtils.isEmpty(defaultAssessGroup)) {
                continue;
            }
            // The values must follow the column order declared in getPerfFileMapAndTableSetter:
            // perffile, group, assessscope, person, empposorgrel, employee. A null slot in the
            // lookup array leaves that column empty.
            setter.addRow(new Object[]{perfFile.getLong("id"), defaultAssessGroup.getLong("id"), defaultAssessGroup.getDynamicObject("objectscope").getLong("id"),
                    (perfFileMap.get(id)[0] != null ? perfFileMap.get(id)[0].getLong("id") : null),
                    (perfFileMap.get(id)[1] != null ? perfFileMap.get(id)[1].getLong("id") : null),
                    (perfFileMap.get(id)[2] != null ? perfFileMap.get(id)[2].getLong("id") : null) });
        }
        model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
        //隐藏新增、删除按钮
        this.getView().setVisible(Boolean.FALSE, new String[]{ADDAOAP,DELETEAP});
        // The grid is refreshed explicitly so the batch-created rows are shown.
        this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
        model.endInit();
    }

    /**
     * 获取任职中人员，工作经历，员工数据
     *
     * @param perfFileList 任职数据
     * @param setter       表格数据
     * @return 任职中人员，工作经历，员工
     */
    private Map<Long, DynamicObject[]> getPerfFileMapAndTableSetter(DynamicObject[] perfFileList, TableValueSetter setter) {
        // Declares the six setter columns whose order both callers' row arrays depend on, and
        // builds a map from record id to a three-slot array. Slot 0 holds the person, slot 1 the
        // position relation from the first "empentryentity" row (null when that entry is empty),
        // and slot 2 the employee.
        setter.addField("perffile");
        setter.addField("group");
        setter.addField(ASSESSSCOPE);
        setter.addField("person");
        setter.addField("empposorgrel");
        setter.addField("employee");
        //获取任职中人员，工作经历，员工
        Map<Long, DynamicObject[]> perfFileMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : perfFileList) {
            DynamicObject[] perfFileMapInfo = new DynamicObject[3];
            perfFileMapInfo[0] = dynamicObject.getDynamicObject("person");
            DynamicObjectCollection empEntryEntity = dynamicObject.getDynamicObjectCollection(EMPENTRYENTITY);
            if (CollectionUtils.isNotEmpty(empEntryEntity)) {
                perfFileMapInfo[1] = empEntryEntity.get(0).getDynamicObject("empposorgrel");
            }
            // Putting the array before slot 2 is filled is harmless, because the map holds the
            // same array reference.
            perfFileMap.put(dynamicObject.getLong("id"), perfFileMapInfo);
            perfFileMapInfo[2] = dynamicObject.getDynamicObject("employee");
        }
        return perfFileMap;
    }

    /**
     * 通过任职ids获取任职数据
     *
     * @param ids 任职ids
     * @return 任职数据
     */
    private DynamicObject[] queryPerfFileListByIds(List<Long> ids) {
        // The callers pass either the parent list's selected keys or the picker's chosen ids.
        return ASSESS_OBJECT.getPerffileListByIds(ids);
    }

    /**
     * Besides any keys the caller passes, item clicks for the set-group and add-object buttons are
     * always registered.
     */
    @Override
    public void addItemClickListeners(String... keys) {
        super.addItemClickListeners(keys);
        addClickListeners(SET_GROUP, ADD_ASSESS_OBJECT);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // The menu-item permission check and the scheme status check both run before dispatch. If
        // the operation is cancelled after them, it returns early with the data marked unchanged,
        // so no operation-specific step runs.
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        checkItemPermission(args);
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());
        if (args.isCancel()) {
            this.getModel().setDataChanged(false);
            return;
        }
        // "addassessobject" and "setgroup" only open pickers, and their real work happens in
        // afterF7Select. "joinin" is validated here and saved in afterDoOperation.
        switch (source.getOperateKey()) {
            case "joinin":
                checkAssessObjectForJoinIn(args);
                break;
            case ADD_ASSESS_OBJECT:
                createPerfFileF7Select();
                break;
            case SET_GROUP:
                createGroupF7Select();
                break;
            default:
                break;
        }
        //避免关闭页面时提示数据未保存
        this.getModel().setDataChanged(false);
    }


    /**
     * 加入前校验评估对象及数据权限
     *
     * @param args before参数
     */
    private void checkAssessObjectForJoinIn(BeforeDoOperationEventArgs args) {
        // Cancels "joinin" when there are no rows to save.
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(assessObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要保存的数据，请添加数据", "AssessObjectEdit_0", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
            return;
        }
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        // In "processjoinedlist" mode, no permission check runs here. In "notJoin" mode the
        // join-in permission is checked, and in every other mode the add permission is checked.
        if (!"processjoinedlist".equals(pageType)) {
            boolean permission;
            if ("notJoin".equals(pageType)){
                permission = AssessObjectPermissionUtils.checkJoinInPermissionNotMsg();
            }else{
                permission = AssessObjectPermissionUtils.checkAddPermissionNotMsg();
            }
            if (!permission) {
                this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                        "AssessObjectEdit_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }
            // Collects the administrative org of each row's record, so checkPermission can confirm
            // that every row lies within the manager's org range.
            List<Long> ids = assessObject.stream()
                    .map(obj -> (Long) (obj.getDynamicObject("perffile.affiliateadminorg").getPkValue()))
                    .collect(Collectors.toList());

            if (!checkPermission(ids)) {
                this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                        "AssessObjectEdit_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }

    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // Saving happens only after "joinin" has completed its operation pipeline, so the entry
        // rows validated before it are the ones persisted.
        if ("joinin".equals(source.getOperateKey())) {
            savePerfFile2AssessObject();
        }
    }

    /**
     * 将任职数据保存到评估对象
     */
    private void savePerfFile2AssessObject() {
        // Outside "processjoinedlist", every entry row is saved against the scheme from the custom
        // parameter. In that mode nothing is saved, and only the refresh runs.
        DynamicObjectCollection assessObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        if (!"processjoinedlist".equals(pageType)) {
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            ASSESS_OBJECT.saveAssessObject(schemeId, assessObject, null);
        }
        IListView parentView = (IListView) this.getView().getParentView();
        //刷新父列表
        parentView.invokeOperation("refresh");
        // The refresh is queued on the parent view, and sendFormAction pushes it to the client so
        // the parent list actually reloads.
        this.getView().sendFormAction(parentView);
    }


    /**
     * Requires at least one selected row. Outside "processjoinedlist", the orgs of the selected
     * rows must all pass checkPermission before the group picker opens. The same selected rows are
     * read again in changeAssessGroup once a group is picked.
     */
    private void createGroupF7Select() {
        EntryGrid entryGrid = this.getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。",
                    "AssessObjectEdit_2", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        if (!"processjoinedlist".equals(pageType)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
            List<Long> ids = new ArrayList<>(10);
            for (int index : rows) {
                // The grid's selected indexes are used directly as positions in the model's entry
                // collection.
                long orgId = entryEntity.get(index).getLong("perffile.affiliateadminorg.id");
                ids.add(orgId);
            }
            if (!checkPermission(ids)) {
                this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                        "AssessObjectEdit_1", "opmc-epa-formplugin", new Object[0]));
                return;
            }
        }
        BasedataEdit assessRule = this.getView().getControl(GROUP_F7);
        assessRule.click();
    }

    /**
     * 创建任职f7选择框
     **/
    private void createPerfFileF7Select() {
        // Clicking the hidden multi-select field opens its picker. The chosen records then arrive
        // through afterF7Select, which calls addAssessObjects.
        BasedataEdit assessRule = this.getView().getControl(PERF_FILE_F7);
        assessRule.click();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // The key of the source control picks the handler. A pick in the row-level "group" column
        // copies that group's scope id into the same row's "assessscope", so the two values stay
        // paired.
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (PERF_FILE_F7.equals(fieldKey)) {
            addAssessObjects();
        }
        if (GROUP_F7.equals(fieldKey)) {
            changeAssessGroup();
        }
        if ("group".equals(fieldKey)){
            DynamicObject group = (DynamicObject)this.getModel().getValue("group");
            if (group != null){
                this.getModel().setValue(ASSESSSCOPE,
                        group.getDynamicObject("objectscope").getLong("id"), this.getModel().getEntryCurrentRowIndex(ASSESS_OBJECT_ENTRY_ENTITY));
                this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
            }
        }
    }

    /**
     * 改变评估组
     */
    private void changeAssessGroup() {
        // The chosen group is read from the header field, not from any row. In the
        // scheme-management context, a manager limited to certain groups cannot apply a group
        // outside them. An empty limit list means no limit.
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject(GROUP_F7);
        long groupId = dynamicObject.getLong("id");
        String pageId = getView().getParentView().getPageCache().get("epa_schememanagement");
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            List<Long> groupIds = getGroupIds();
            if (!ObjectUtils.isEmpty(groupIds) && !groupIds.contains(groupId)) {
                this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                        "AssessObjectEdit_1", "opmc-epa-formplugin", new Object[0]));
                return;
            }
        }
        EntryGrid entryGrid = this.getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        // Each selected row gets the group, its scope and an enabled group cell. For example, with
        // rows {0, 2} selected, only those two rows change.
        for (int i = 0; i < rows.length; i++) {
            this.getModel().setValue("group", groupId, rows[i]);
            this.getModel().setValue(ASSESSSCOPE,
                    dynamicObject.getDynamicObject("objectscope").getLong("id"), rows[i]);
            this.getView().setEnable(Boolean.TRUE, rows[i], new String[]{"group"});
        }
        model.endInit();
        this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
    }

    /**
     * 新增评估对象
     */
    @SuppressWarnings("unchecked")
    private void addAssessObjects() {
        // Each element of the multi-select value wraps the chosen record under "fbasedataid".
        // entryIds holds the records already in the entry, so picking them again adds no duplicate
        // rows.
        DynamicObjectCollection perfFileF7Selected = this.getModel().getDataEntity().getDynamicObjectCollection(PERF_FILE_F7);
        Set<Long> entryIds = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY)
                .stream()
                .map(assessObject -> assessObject.getDynamicObject("perffile").getLong("id"))
                .collect(Collectors.toSet());
        String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
        //获取默认考核组
        DynamicObject defaultAssessGroup = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryDefaultGroup( getSchemeId());
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        List<Long> selectedIds = new ArrayList<>(10);
        for (DynamicObject perfFile : perfFileF7Selected) {
            selectedIds.add(perfFile.getDynamicObject("fbasedataid").getLong("id"));
        }
        DynamicObject[] perfFileList = queryPerfFileListByIds(selectedIds);
        //获取任职<人员，工作经历，员工>
        Map<Long, DynamicObject[]> perfFileMap = getPerfFileMapAndTableSetter(perfFileList, setter);
        for (DynamicObject perfFile : perfFileF7Selected) {
            long id = perfFile.getDynamicObject("fbasedataid").getLong("id");
            if (entryIds.contains(id)) {
                continue;
            }
            // A row is added when a default group exists. In "processjoinedlist" mode it is also
            // added without one, leaving group and scope null. For example, if A and B are picked,
            // A is already present and no default group exists outside that mode, nothing is
            // added.
            if (!HRObjectUtils.isEmpty(defaultAssessGroup) || "processjoinedlist".equals(pageType)) {
                setter.addRow(new Object[]{perfFile.getDynamicObject("fbasedataid").getLong("id"),
                        HRObjectUtils.isEmpty(defaultAssessGroup) ? null : defaultAssessGroup.getLong("id"),
                        HRObjectUtils.isEmpty(defaultAssessGroup) ? null : defaultAssessGroup.getLong("objectscope.id"),
                        (perfFileMap.get(id)[0] != null ? perfFileMap.get(id)[0].getLong("id") : null),
                        (perfFileMap.get(id)[1] != null ? perfFileMap.get(id)[1].getLong("id") : null),
                        (perfFileMap.get(id)[2] != null ? perfFileMap.get(id)[2].getLong("id") : null) });
            }

        }
        model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
        model.endInit();
        this.getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
        // The picker field is cleared so the next pick starts from an empty value.
        this.getModel().setValue(PERF_FILE_F7, null);
    }

    /**
     * 返回考核计划id
     **/
    private Long getSchemeId() {
        // Returns null when the page was opened without a "schemeId" parameter.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long) formShowParameter.getCustomParam("schemeId");
    }

    /**
     * 查找考核计划的管理员设置信息
     *
     * @return 考核计划的管理员设置信息
     */
    private DynamicObject getManagerData() {
        // Looks up the current user's manager assignment for this scheme. Its "isorgcheck",
        // "isgroupcheck", "org", "assessgroup" and "manageitems" fields drive every permission
        // check below.
        Long schemeId = this.getSchemeId();
        long sysUserId = RequestContext.get().getCurrUserId();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The filters are added to the picker's list parameters before it opens. They change only
        // what can be chosen, not the rows already in the entry.
        String fieldKey = evt.getProperty().getName();
        if (HRStringUtils.isNotEmpty(fieldKey)) {
            Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activity");
            String pageType = (String) this.getView().getFormShowParameter().getCustomParam("pageType");
            if (PERF_FILE_F7.equals(fieldKey)) {
                DynamicObject[] allJoinInList;
                List<Long> joinInPerfFileIds;
                // Records already joined are excluded, taken from the activity's evaluation
                // objects in "processjoinedlist" mode, or from the scheme's assessment objects
                // otherwise.
                if ("processjoinedlist".equals(pageType)) {
                    allJoinInList = ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaObjByActivityId(activityId);
                    joinInPerfFileIds = Arrays.stream(allJoinInList).map(perfFile -> perfFile.getDynamicObject("perffile").getLong("id")).collect(Collectors.toList());
                } else {
                    allJoinInList = ASSESS_OBJECT.queryPerffileBySchemeId(schemeId);
                    joinInPerfFileIds = Arrays.stream(allJoinInList).map(perfFile -> perfFile.getDynamicObject("perfile").getLong("id")).collect(Collectors.toList());
                }
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                //过滤当前分录已选择的任职
                DynamicObjectCollection filteredEmptyObject = this.getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY).stream().filter(org -> !HRObjectUtils.isEmpty(org.getDynamicObject("perffile")))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                List<Long> emptyIds = filteredEmptyObject.stream().map(org -> org.getDynamicObject("perffile").getLong("id")).collect(Collectors.toList());
                // Records already in the entry are excluded too, so the picker offers only records
                // not yet used anywhere.
                joinInPerfFileIds.addAll(emptyIds);
                // The "not in" filter is added only when there is at least one id to exclude.
                if (CollectionUtils.isNotEmpty(joinInPerfFileIds)) {
                    QFilter filter = new QFilter("id", "not in", joinInPerfFileIds);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
            } else if (GROUP_F7.equals(fieldKey) || "group".equals(fieldKey)) {
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // In "processjoinedlist" mode, only groups listed in the activity's
                // "assgroupentry" can be chosen. Otherwise the list is limited to this scheme's
                // groups, and possibly further by the manager's groups.
                if ("processjoinedlist".equals(pageType)) {
                    //考核活动
                    DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
                    //评估组分录
                    DynamicObjectCollection col = activity.getDynamicObjectCollection("assgroupentry");
                    //评估组id集合
                    List<Long> groupIds = col.stream().map(dy -> dy.getLong("assgroup.id")).collect(Collectors.toList());
                    QFilter filter = new QFilter("id", "in", groupIds);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                } else {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("scheme", "=", schemeId));
                    //根据考核管理员设置过滤可选择的评估组
                    setFilterParameter(showParameter);
                }
            }

        }
    }


    /**
     * 根据登录人是否为考核管理员,设置可选择的评估组
     *
     * @param showParameter f7 列表单
     */
    private void setFilterParameter(ListShowParameter showParameter) {
        // The manager group limit applies only when the parent page cache holds an
        // "epa_schememanagement" entry containing that text. An empty list from getGroupIds adds
        // no filter.
        String pageId = getView().getParentView().getPageCache().get("epa_schememanagement");
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            List<Long> groupIds = getGroupIds();
            //存在数据权限的组,进行可选择评估组过滤
            if (!ObjectUtils.isEmpty(groupIds)) {
                QFilter filter = new QFilter("id", "in", groupIds);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }
    }

    /**
     * Returns an empty list when there is no manager record or "isgroupcheck" is true. Callers
     * read an empty list as no group limit. Otherwise it returns the group ids stored in the
     * "assessgroup" multi-select.
     */
    private List<Long> getGroupIds() {
        List<Long> groupIds = new ArrayList<>(10);
        DynamicObject manager = getManagerData();
        if (!ObjectUtils.isEmpty(manager)) {
            boolean groupCheck = manager.getBoolean("isgroupcheck");
            if (!groupCheck) {
                DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
        }
        return groupIds;
    }

    /**
     * 权限校验
     *
     * @param ids 所属行政组织id集合
     * @return 是否有权限
     */
    private boolean checkPermission(List<Long> ids) {
        // Returns false only in the scheme-management context, for a manager with "isorgcheck"
        // false, when some id is outside the manager's org list. For example, orgs {10, 20} with
        // ids {10, 30} gives false, and an empty ids list gives true.
        String pageId = getView().getParentView().getPageCache().get("epa_schememanagement");
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                boolean orgCheck = manager.getBoolean("isorgcheck");
                //如果考核管理员权限是所有数据,那么直接过数据权限校验
                if (!orgCheck) {
                    DynamicObjectCollection orgColl = manager.getDynamicObjectCollection("org");
                    List<Long> orgIds = orgColl.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
                    // 判断已选择的数据权限是否在考核管理员权限的范围内
                    return orgIds.containsAll(ids);
                }
            }
        }
        return true;
    }

    /**
     * 功能项权限校验
     *
     * @param args before操作类
     */
    private void checkItemPermission(BeforeDoOperationEventArgs args) {
        // In the scheme-management context, a manager whose "manageitems" text has no "1" gets the
        // notice and the operation is cancelled. Without a manager record, nothing is checked.
        String pageId = getView().getParentView().getPageCache().get("epa_schememanagement");
        if (StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")) {
            DynamicObject manager = getManagerData();
            if (!ObjectUtils.isEmpty(manager)) {
                String manageItems = manager.getString("manageitems");
                if (!manageItems.contains("1")) {
                    this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                            "AssessObjectEdit_1", "opmc-epa-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }
}
