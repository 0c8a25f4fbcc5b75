/*
 * Shows the execution plans of one assessment scheme as a tree grid grouped by time tag, and
 * handles editing, deleting and permission setup for the selected row. Every step reads the scheme
 * id from the form's custom parameter "schemeId". bulidSalaryTypeTree turns the scheme's period
 * configuration into a set of time levels, queries the plans of each object scope, builds one tree
 * node per plan (or a placeholder per empty tag), and sort orders them by the calendar sequence in
 * TIME_TAG_ALL. getTreeEntryEntityData rewrites the grid from those nodes, and the operation and
 * callback handlers call it again after each change. Deletes go through a confirm box and finish
 * in confirmCallBack, while child forms report back through closedCallBack, which also reads and
 * clears several page cache flags.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.tree.TreeNode;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ObjectScopeApplicationService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IDynPermissionExtProcessService;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IUpdatePermissionSettingService;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ExcuterSchemePermissionUtils;

/**
 * Every handler re-reads "schemeId" from the show parameter instead of caching it, so the plugin
 * holds no per-view state apart from the page cache and the grid rows.
 */
public class ExecuterSchemeTimeViewPlugin extends AbstractFormPlugin {
    private final static ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    private final static AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();
    private final static ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = ObjectScopeApplicationService.getInstance();
    private final static AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();
    private final static IUpdatePermissionSettingService UPDATE_PERMISSION_SETTING_SERVICE = IUpdatePermissionSettingService.getInstance();

    private final static IDynPermissionExtProcessService DYN_PERMISSION_EXT_PROCESS_SERVICE = IDynPermissionExtProcessService.getInstance();

    /**
     * Key of the tree entry entity; it is used both to find the grid control and to address its
     * rows in the data model.
     */
    private static final String TREEENTRYENTITY = "treeentryentity";
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    private static final String EXECUTESCHEME_ID = "executescheme.id";
    /**
     * Child tags of a year in their calendar order; the H, Q and M builders walk these arrays, so
     * nodes of one level come out in this order.
     */
    private static final String[] TIME_TAG_H = {"H1", "H2"};
    private static final String[] TIME_TAG_Q = {"Q1", "Q2", "Q3", "Q4"};
    private static final String[] TIME_TAG_M = {"M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9", "M10", "M11", "M12"};
    /**
     * Full display order used by sort: the year first, then each half, and under each half its
     * quarters, each quarter followed by its months. For example, Q1 comes before M1..M3, and Q2
     * follows M3.
     */
    private static final String[] TIME_TAG_ALL = {"Y", "H1", "Q1", "M1", "M2", "M3", "Q2", "M4", "M5", "M6", "H2", "Q3", "M7", "M8", "M9", "Q4", "M10", "M11", "M12"};

    /**
     * Maps a period cycle type number from the scheme's period configuration to the level letter
     * that buildAllTreeNode switches on; a number that is not in this map yields null.
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder()
            .put("1010_S", "Y")
            .put("1020_S", "H")
            .put("1030_S", "Q")
            .put("1040_S", "M")
            .build();
    /**
     * Compared against a row's plan id in confirmCallBack so that rows without a plan (id 0) skip
     * the delete call.
     */
    private final Long ZERO = 0L;

    @Override
    public void initialize() {
        // Passes the scheme id to the permission utility so it can set which row operations of the
        // grid are visible before any data is bound.
        super.initialize();
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        EntryGrid entryGrid = this.getControl(TREEENTRYENTITY);
        ExcuterSchemePermissionUtils.setOperatorVisble(entryGrid, schemeId);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // The grid is filled only when the scheme has at least one execution plan; with none, the
        // rows stay as the form model provides them.
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, "");
        if (datas.length > 0) {
            getTreeEntryEntityData();
        }
    }

    /**
     * Rebuilds the grid from scratch: existing rows are deleted first so that repeated refreshes
     * never duplicate rows, then one row is created per tree node in sorted order.
     */
    private void getTreeEntryEntityData() {
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        treeEntryGrid.setCollapse(true);
        IDataModel gridModel = treeEntryGrid.getModel();
        gridModel.deleteEntryData(TREEENTRYENTITY);
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        // beginInit/endInit wrap the row creation so that the model runs its initial-load path
        // rather than firing a change event per field set; updateView then pushes the new rows to
        // the client grid.
        model.beginInit();
        List<TreeNode> bulidSalaryTypeTree = bulidSalaryTypeTree();
        for (TreeNode treeNode : bulidSalaryTypeTree) {
            createTopNode(treeNode, gridModel);
        }
        model.endInit();
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * Writes one grid row from a node; the row's "executescheme" reference holds the plan, or null
     * for a placeholder node that stands for a time tag with no plan.
     */
    private void createTopNode(TreeNode treeNode, IDataModel gridModel) {
        //往表格中新增一行
        DynamicObject dynamicObject = (DynamicObject) treeNode.getData();
        int createNewEntryRow = gridModel.createNewEntryRow(TREEENTRYENTITY);
        DynamicObject entryRowEntity = gridModel.getEntryRowEntity(TREEENTRYENTITY, createNewEntryRow);
        entryRowEntity.set("executescheme", dynamicObject);
        if (dynamicObject == null) {
            // For a placeholder, the number column shows the tag itself (for example "Q3") and the
            // name column shows the object scope name that was stored as the node text.
            entryRowEntity.set("number", treeNode.getLongNumber());
            entryRowEntity.set("name", treeNode.getText());
        } else {
            // For a real plan, the columns come from the plan's time tag name and assessment scope
            // name instead of the node fields.
            entryRowEntity.set("number", dynamicObject.getString("timetag.name"));
            entryRowEntity.set("name", dynamicObject.getString("assessscope.name"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        IEntryOperate entryOperate = this.getView().getModel();
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");

        // The status check runs before the per-operation branches and may cancel the operation;
        // each branch below checks isCancel, so a scheme that fails the check opens no form and no
        // confirm box.
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, this.getView());

        DynamicObject[] datas = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryActivityBySchemeId(schemeId);
        // Indexes the scheme's assessment activities by plan id; when two activities share a plan,
        // the merge function keeps the later one, which is enough because only presence is tested.
        Map<String, DynamicObject> activities = Arrays.stream(datas).collect(Collectors.toMap(k -> k.getString(EXECUTESCHEME_ID), Function.identity(), (k1, k2) -> k2));
        // All branches act on the grid's current row, so the row that was focused when the
        // operation was triggered is the one edited, deleted or configured.
        int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);
        DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);
        if (HRStringUtils.equals("donothing_modify", source.getOperateKey())) {
            if (!args.isCancel()) {
                // A plan that already has an activity cannot be edited; otherwise the plan form
                // opens in a modal whose close is handled in closedCallBack under the action id
                // "epa_executescheme".
                if (activities.get(currentRowEntity.getString(EXECUTESCHEME_ID)) != null) {
                    String message = MessageFormat.format(ResManager.loadKDString("{0}考核活动已生成，无法编辑。", "ExecuterSchemeTimeViewPlugin_0", "opmc-epa-formplugin", new Object[0]), currentRowEntity.getString("executescheme.name"));
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                } else {
                    this.addShowForm(currentRowEntity.getLong(EXECUTESCHEME_ID));
                }
            }
        }
        if (HRStringUtils.equals("donothing_delete", source.getOperateKey())) {
            if (!args.isCancel()) {
                if (activities.get(currentRowEntity.getString(EXECUTESCHEME_ID)) != null) {
                    String message = MessageFormat.format(ResManager.loadKDString("{0}考核活动已生成，不可删除。", "ExecuterSchemeTimeViewPlugin_1", "opmc-epa-formplugin", new Object[0]), currentRowEntity.getString("executescheme.name"));
                    this.getView().showErrorNotification(message);
                    args.setCancel(true);
                } else {
                    // The message argument is fixed at 1 because only the current row is ever
                    // deleted; the actual delete waits for the answer handled in confirmCallBack
                    // under the callback id "listoperation".
                    String message = ResManager.loadKDString("删除选中的{0}条记录后将无法恢复，确定要删除该记录吗？", "ExecuterSchemeTimeViewPlugin_2", "opmc-epa-formplugin", new Object[]{1});
                    ConfirmCallBackListener closeCallBack = new ConfirmCallBackListener("listoperation", this);
                    //弹出确认框
                    this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, closeCallBack);
                }
            }
        }
        // The two permission operations open different forms: "setpermission" opens the process
        // permission setting, and "permissionset" opens the dynamic permission setting.
        if (HRStringUtils.equals("setpermission", source.getOperateKey()) && !args.isCancel()) {
            showSettingPermissionPage(currentRowEntity.getString(EXECUTESCHEME_ID));
        }
        if (HRStringUtils.equals("permissionset", source.getOperateKey()) && !args.isCancel()) {
            showPermissionSetting(currentRowEntity.getString(EXECUTESCHEME_ID));
        }

    }

    /**
     * Opens the permission setting page for one plan in a new main tab. The page id includes the
     * plan id, so each plan gets its own page id.
     */
    private void showPermissionSetting(String executeschemeId) {
        FormShowParameter baseShowParameter = new FormShowParameter();
        baseShowParameter.setFormId("epa_permissionsetting");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPageId("epa_permissionsetting" + executeschemeId);
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);
        // The plan's assessment form and workflow ids narrow the lookup, so only permission
        // records that match the plan's current form and workflow are found.
        DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
        // Records are sorted by creation time descending, so index 0 is the newest record bound
        // with type "1"; its id is handed to the page as "processpermsetting".
        DynamicObject[] permissionObj = BusinessDataServiceHelper.load(
                "epa_dynamicpermission",
                "id",
                new QFilter[]{
                        new QFilter("excutescheme", "=", Long.valueOf(executeschemeId))
                                .and(new QFilter("assessform", "=", Long.valueOf(executescheme.getLong("assessform.id"))))
                                .and(new QFilter("perfworkflow", "=", Long.valueOf(executescheme.getLong("perfworkflow.id"))))
                                .and(new QFilter("bindtype", "=", "1"))
                },
                "createtime desc");
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        baseShowParameter.setCustomParam("processpermsetting", permissionObj[0].getLong("id"));

        long currUserId = RequestContext.get().getCurrUserId();
        boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "4715a0df000000ac");
        boolean hasViewPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "47150e89000000ac");

        // Edit permission wins over view permission. A user with view only gets a read-only page,
        // and a user with neither sees an error and the form is not shown.
        if (hasModfyPermission) {
            baseShowParameter.setCustomParam("status", OperationStatus.EDIT.toString());
        } else {
            if (hasViewPermission) {
                baseShowParameter.setCustomParam("status", OperationStatus.VIEW.toString());
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("无“考核计划”的“查询”权限，请联系管理员。", "ExecuterSchemeViewPlugin_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
        }
        this.getView().showForm(baseShowParameter);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Delete operations are excluded because their grid refresh happens in confirmCallBack
        // only after the user confirms; any other completed operation reloads the tree.
        if (!(HRStringUtils.equals("donothing_delete", args.getOperateKey()) || HRStringUtils.equals("confirmdelete", args.getOperateKey()))) {
            getTreeEntryEntityData();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A child form closed without returning data, for example by cancelling, changes nothing
        // here, and the page cache flags are left as they are.
        if (returnData == null) {
            return;
        }
        if ("editscheme".equals(actionId) || "epa_executescheme".equals(actionId)) {
            // 增加成功后提示
            if (returnData instanceof Map) {
                Integer success = (Integer) ((Map<?, ?>) returnData).get("success");
                String message = MessageFormat.format(ResManager.loadKDString("成功新增{0}个考核执行计划。", "ExecuterSchemeTimeViewPlugin_4", "opmc-epa-formplugin", new Object[0]), success + "");
                this.getView().showSuccessNotification(message);
            }
            // The grid is rebuilt before the lookup below so that the search over the rows can
            // find a plan that was created in the child form.
            getTreeEntryEntityData();

            String isSameSettings = this.getView().getPageCache().get("isSameSettings");

            // A Long result is the id of a single plan; permissions are saved only when the
            // "isSameSettings" flag in the page cache is "0".
            if (returnData instanceof Long && "0".equals(isSameSettings)) {
                DynamicObjectCollection treeentryentity = this.getView().getModel()
                        .getDataEntity(Boolean.TRUE)
                        .getDynamicObjectCollection(TREEENTRYENTITY);
                Optional<DynamicObject> entityWithId = treeentryentity.stream()
                        .filter(i -> i.getLong(EXECUTESCHEME_ID) == (Long) returnData)
                        .findFirst();
                if (entityWithId.isPresent()) {
                    savePermissionSettings(entityWithId);
                    // When the "isToPermission" flag is "1", the permission setting page opens
                    // right after the save, for the same plan id.
                    if ("1".equals(this.getView().getPageCache().get("isToPermission"))) {
                        showPermissionSetting(String.valueOf(returnData));
                    }
                }
            }

            // The three flags are removed once either action id has been handled, so a later close
            // callback does not reuse stale values.
            this.getView().getPageCache().remove("isToPermission");
            this.getView().getPageCache().remove("isSameSettings");
            this.getView().getPageCache().remove("updatePermissType");
        }
    }

    /**
     * Opens the execution plan form as a modal for the given plan id, with the scheme, org and
     * admin org ids passed on as custom parameters.
     */
    private void addShowForm(Long executescheme) {
        // 获取考核方案id
        Long scheme = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_executescheme");
        showParameter.setPkId(executescheme);
        showParameter.setHasRight(true);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("schemeId", scheme);
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));
        // The org ids are parsed from their string form, so the parameter can arrive as a number
        // or as text, but it must be present and numeric or parsing throws.
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("org") + "");
        Long adminId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("adminorg") + "");
        showParameter.setCustomParam("org", orgId);
        showParameter.setCustomParam("adminorg", adminId);

        // If a sub-view id was cached, that sub-view's card tag parameters are copied to the new
        // form, and the cache entry is removed so that later opens don't inherit it.
        String subViewId = this.getView().getPageCache().get("currentOperationSubview");
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = this.getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
            this.getView().getPageCache().remove("currentOperationSubview");
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Produces the sorted node list for the whole grid: it collects the levels configured for the
     * scheme, then builds nodes for each object scope that has matching plans.
     */
    private List<TreeNode> bulidSalaryTypeTree() {
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");

        DynamicObject[] objecScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        // With no period configuration rows, a single row is made from the scheme's own cycle
        // type, so a scheme still shows at least its main level.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        // A TreeMap keeps the level letters in sorted order (H, M, Q, Y), so buildAllTreeNode
        // calls the builders in that order; sort later restores calendar order.
        Map<String, String> parentMap = new TreeMap<>();
        List<TreeNode> allTreeNodes = new ArrayList<>();
        buildParentMap(periodconfentity, parentMap);
        String searchtext = (String) this.getView().getFormShowParameter().getCustomParam("searchtext");
        for (DynamicObject objecScope : objecScopes) {
            QFilter[] qFilters = new QFilter[]{
                    new QFilter("scheme.id", "=", schemeId),
                    new QFilter("assessscope.id", "=", objecScope.getLong("ID"))
            };
            // With a search text, a name LIKE filter is attached to the first filter for each
            // scope query; the builders then also skip placeholders, so only matching plans are
            // shown.
            if (!HRStringUtils.isEmpty(searchtext)) {
                qFilters[0].and(new QFilter("name", "like", "%" + searchtext + "%"));
            }
            DynamicObject[] excuteSchemes = EXECUTE_SCHEME_APPLICATION_SERVICE.query("scheme,timetag.name,objectscope,assessscope.name,assesssumtype,name,number,assessform,perfworkflow,sumperiod", qFilters, "timetag.number desc");
            // Groups the plans by time tag name; the builders look these groups up with codes such
            // as "Y", "Q2" or "M11", so a tag name must equal its code to be found.
            Map<String, List<DynamicObject>> map = Arrays.stream(excuteSchemes).collect(Collectors.groupingBy(dynamicObject -> dynamicObject.getString("timetag.name")));
            // A scope with no plans (after any search filter) adds no nodes at all, not even
            // placeholders.
            if (excuteSchemes.length > 0) {
                buildAllTreeNode(parentMap, allTreeNodes, map, objecScope.getString("name"));
            }
        }
        return sort(allTreeNodes);
    }

    /**
     * Groups the nodes by their tag and emits them in TIME_TAG_ALL order. Within one tag, nodes
     * keep the order in which they were built: scopes in query order, then plans by descending
     * time tag number. For example, with scopes A and B both having Q1 plans, the Q1 rows appear
     * as A then B, after the H1 rows.
     */
    private List<TreeNode> sort(List<TreeNode> topTreeNodes) {
        Map<String, List<TreeNode>> map = topTreeNodes.stream().collect(Collectors.groupingBy(TreeNode::getLongNumber));
        List<TreeNode> treeNodeList = new ArrayList<>();
        for (int i = 0; i < TIME_TAG_ALL.length; i++) {
            List<TreeNode> treeNodes = map.get(TIME_TAG_ALL[i]);
            if (!CollectionUtils.isEmpty(treeNodes)){
                treeNodeList.addAll(treeNodes);
            }
        }
        return treeNodeList;
    }

    /**
     * Records each configured level with the level before it as its value, and the first level
     * with "top0". For example, rows 1010_S then 1030_S give {Q=Y, Y=top0}; buildAllTreeNode reads
     * only the keys.
     */
    private void buildParentMap(DynamicObjectCollection periodconfentity, Map<String, String> parentMap) {
        for (int i = 0; i < periodconfentity.size(); i++) {
            DynamicObject entryentity = periodconfentity.get(i);
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);
            if (i > 0) {
                parentMap.put(TAG_MAP.get(tag), TAG_MAP.get(periodconfentity.get(i - 1).getString(PCYCLETYPE_NUMBER)));
            } else {
                parentMap.put(TAG_MAP.get(tag), "top0");
            }
        }
    }

    /**
     * Runs one builder per configured level letter for the given scope, all adding to the same
     * list; a letter outside Y/H/Q/M is ignored by the switch.
     */
    private void buildAllTreeNode(Map<String, String> parentMap, List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map, String name) {
        parentMap.forEach((key, value) -> {
            switch (key) {
                case "Y":
                    buildYTreeNode(allTreeNodes, map, name);
                    break;
                case "H":
                    buildHTreeNode(allTreeNodes, map, name);
                    break;
                case "Q":
                    buildQTreeNode(allTreeNodes, map, name);
                    break;
                case "M":
                    buildMTreeNode(allTreeNodes, map, name);
                    break;
            }
        });
    }

    /**
     * Without a search text, the year level always yields nodes: one per year plan, or a single
     * placeholder whose id and tag are "Y" when the scope has none.
     */
    private void buildYTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map, String name) {
        String searchtext = (String) this.getView().getFormShowParameter().getCustomParam("searchtext");
        if (HRStringUtils.isEmpty(searchtext)) {
            if (map.get("Y") != null) {
                List<DynamicObject> datas = map.get("Y");
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setIsOpened(Boolean.TRUE);
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber("Y");
                    treeNode.setText(name);
                    allTreeNodes.add(treeNode);
                }
            } else {
                // The placeholder has no data, so createTopNode shows the tag and scope name and
                // stores no plan reference in the row.
                TreeNode treeNode = new TreeNode();
                treeNode.setId("Y");
                treeNode.setLongNumber("Y");
                treeNode.setText(name);
                allTreeNodes.add(treeNode);
            }
        } else {
            if (map.get("Y") != null) {
                List<DynamicObject> datas = map.get("Y");
                for (DynamicObject data : datas) {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setIsOpened(Boolean.TRUE);
                    treeNode.setData(data);
                    treeNode.setId(data.getString("id"));
                    treeNode.setLongNumber("Y");
                    treeNode.setText(name);
                    allTreeNodes.add(treeNode);
                }
            }
        }
    }

    /**
     * Builds half-year nodes: for each of H1 and H2, it adds one node per plan, or (without a
     * search text) one placeholder carrying that tag as its id.
     */
    private void buildHTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map, String name) {
        String searchtext = (String) this.getView().getFormShowParameter().getCustomParam("searchtext");
        if (HRStringUtils.isEmpty(searchtext)) {
            for (int i = 0; i < TIME_TAG_H.length; i++) {
                if (map.get(TIME_TAG_H[i]) != null) {
                    List<DynamicObject> datas = map.get(TIME_TAG_H[i]);
                    for (DynamicObject data : datas) {
                        TreeNode treeNode = new TreeNode();
                        treeNode.setIsOpened(Boolean.TRUE);
                        treeNode.setData(data);
                        treeNode.setId(data.getString("id"));
                        treeNode.setLongNumber(TIME_TAG_H[i]);
                        treeNode.setText(name);
                        allTreeNodes.add(treeNode);

                    }
                } else {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setIsOpened(Boolean.TRUE);
                    treeNode.setId(TIME_TAG_H[i]);
                    treeNode.setLongNumber(TIME_TAG_H[i]);
                    treeNode.setText(name);
                    allTreeNodes.add(treeNode);
                }
            }
        } else {
            // The search branch produces the same plan nodes as above but never adds placeholders
            // for empty halves.
            for (int i = 0; i < TIME_TAG_H.length; i++) {
                if (map.get(TIME_TAG_H[i]) != null) {
                    List<DynamicObject> datas = map.get(TIME_TAG_H[i]);
                    for (DynamicObject data : datas) {
                        TreeNode treeNode = new TreeNode();
                        treeNode.setIsOpened(Boolean.TRUE);
                        treeNode.setData(data);
                        treeNode.setId(data.getString("id"));
                        treeNode.setLongNumber(TIME_TAG_H[i]);
                        treeNode.setText(name);
                        allTreeNodes.add(treeNode);
                    }
                }
            }
        }
    }

    /**
     * Builds quarter nodes for Q1..Q4 the same way as the half-year builder. The node made at the
     * top of each pass is the one used as the placeholder when a quarter has no plans.
     */
    private void buildQTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map, String name) {
        String searchtext = (String) this.getView().getFormShowParameter().getCustomParam("searchtext");
        if (HRStringUtils.isEmpty(searchtext)) {
            for (int i = 0; i < TIME_TAG_Q.length; i++) {
                TreeNode treeNode = new TreeNode();
                if (map.get(TIME_TAG_Q[i]) != null) {
                    List<DynamicObject> datas = map.get(TIME_TAG_Q[i]);
                    for (DynamicObject data : datas) {
                        treeNode = new TreeNode();
                        treeNode.setIsOpened(Boolean.TRUE);
                        treeNode.setData(data);
                        treeNode.setId(data.getString("id"));
                        treeNode.setLongNumber(TIME_TAG_Q[i]);
                        treeNode.setText(name);
                        allTreeNodes.add(treeNode);
                    }
                } else {
                    treeNode.setId(TIME_TAG_Q[i]);
                    treeNode.setIsOpened(Boolean.TRUE);
                    treeNode.setLongNumber(TIME_TAG_Q[i]);
                    treeNode.setText(name);
                    allTreeNodes.add(treeNode);
                }
            }
        } else {
            // With a search text, empty quarters produce nothing; only quarters that have plans
            // add nodes.
            for (int i = 0; i < TIME_TAG_Q.length; i++) {
                TreeNode treeNode = new TreeNode();
                if (map.get(TIME_TAG_Q[i]) != null) {
                    List<DynamicObject> datas = map.get(TIME_TAG_Q[i]);
                    for (DynamicObject data : datas) {
                        treeNode = new TreeNode();
                        treeNode.setIsOpened(Boolean.TRUE);
                        treeNode.setData(data);
                        treeNode.setId(data.getString("id"));
                        treeNode.setLongNumber(TIME_TAG_Q[i]);
                        treeNode.setText(name);
                        allTreeNodes.add(treeNode);
                    }
                }
            }
        }
    }

    /**
     * Builds month nodes for M1..M12: one node per plan, or, without a search text, one
     * placeholder per empty month.
     */
    private void buildMTreeNode(List<TreeNode> allTreeNodes, Map<String, List<DynamicObject>> map, String name) {
        String searchtext = (String) this.getView().getFormShowParameter().getCustomParam("searchtext");
        if (HRStringUtils.isEmpty(searchtext)) {
            for (int i = 0; i < TIME_TAG_M.length; i++) {
                if (map.get(TIME_TAG_M[i]) != null) {
                    List<DynamicObject> datas = map.get(TIME_TAG_M[i]);
                    for (DynamicObject data : datas) {
                        TreeNode treeNode = new TreeNode();
                        treeNode.setIsOpened(Boolean.TRUE);
                        treeNode.setData(data);
                        treeNode.setLongNumber(TIME_TAG_M[i]);
                        treeNode.setId(data.getString("id"));
                        treeNode.setText(name);
                        allTreeNodes.add(treeNode);
                    }
                } else {
                    TreeNode treeNode = new TreeNode();
                    treeNode.setIsOpened(Boolean.TRUE);
                    // Month placeholders are the only placeholders given the parent id "top0"; the
                    // grid rows built from them use the same columns as other placeholders.
                    treeNode.setParentid("top0");
                    treeNode.setLongNumber(TIME_TAG_M[i]);
                    treeNode.setId(TIME_TAG_M[i]);
                    treeNode.setText(name);
                    allTreeNodes.add(treeNode);
                }
            }
        } else {
            // With a search text, only months that have plans contribute nodes.
            for (int i = 0; i < TIME_TAG_M.length; i++) {
                if (map.get(TIME_TAG_M[i]) != null) {
                    List<DynamicObject> datas = map.get(TIME_TAG_M[i]);
                    for (DynamicObject data : datas) {
                        TreeNode treeNode = new TreeNode();
                        treeNode.setIsOpened(Boolean.TRUE);
                        treeNode.setData(data);
                        treeNode.setLongNumber(TIME_TAG_M[i]);
                        treeNode.setId(data.getString("id"));
                        treeNode.setText(name);
                        allTreeNodes.add(treeNode);
                    }
                }
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // 权限控制
        boolean hasPermission = PermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), "epa_excutescheme_time", "4715e1f1000000ac");
        if (hasPermission) {
            if ("listoperation".equals(e.getCallBackId())) {
                //是否确认：
                if (e.getResult().equals(MessageBoxResult.Yes)) {
                    OperateOption operateOption = OperateOption.create();
                    // The "systeminvoke" variable marks the "confirmdelete" operation as started
                    // by code; that operation's completion is skipped by afterDoOperation, so the
                    // refresh below is the only one.
                    operateOption.setVariableValue("systeminvoke", "true");
                    this.getView().invokeOperation("confirmdelete", operateOption);

                    IEntryOperate entryOperate = this.getView().getModel();
                    int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);
                    DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);
                    Long excuteId = currentRowEntity.getLong(EXECUTESCHEME_ID);
                    // Placeholder rows carry no plan, so a null or zero id skips the delete
                    // service call; a real plan is deleted by its id.
                    if (!(excuteId == null || Long.compare(excuteId, ZERO) == 0)) {
                        EXECUTE_SCHEME_APPLICATION_SERVICE.deleteById(excuteId);
                    }
                    Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
                    DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, "");
                    // After the delete, the grid is rebuilt if any plans remain; otherwise its
                    // rows are just cleared, because rebuilding would still make placeholders for
                    // scopes without plans.
                    if (datas.length > 0) {
                        getTreeEntryEntityData();
                    } else {
                        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
                        IDataModel gridModel = treeEntryGrid.getModel();
                        gridModel.deleteEntryData(TREEENTRYENTITY);

                    }

                    // The parent view is refreshed and its pending actions are sent along with
                    // this view, so the parent reflects the deletion at once.
                    this.getView().getParentView().updateView();

                    this.getView().sendFormAction(this.getView().getParentView());
                }
            }
        } else {
            String noPermissionMessage = ResManager.loadKDString("无“考核计划执行方案”的“删除”权限，请联系管理员。", "ExecuterSchemeTimeViewPlugin_5", "opmc-epa-formplugin", new Object[0]);
            this.getView().showErrorNotification(noPermissionMessage);
        }
    }

    /**
     * @Description 打开考核执行方案权限设置页签
     */
    private void showSettingPermissionPage(String executeschemeId) {
        // The page id includes the plan id, so each plan's process permission setting has its own
        // page id.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processpermsetting");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPageId("epa_processpermsetting" + executeschemeId);
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);

        DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
        // Only the current version of the process permission setting for this plan, assessment
        // form and workflow is loaded.
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle(
                "epa_processpermsetting",
                "id",
                new QFilter[]{
                        new QFilter("excutescheme", "=", Long.valueOf(executeschemeId))
                                .and(new QFilter("assessform", "=", Long.valueOf(executescheme.getLong("assessform.id"))))
                                .and(new QFilter("perfworkflow", "=", Long.valueOf(executescheme.getLong("perfworkflow.id"))).and(new QFilter("iscurrentversion", "=", "1"))
                                )
                });


        // With no saved setting, the page opens to create one; otherwise it opens the existing
        // record in edit status with the bill shown in view mode.
        if (permissionObj == null) {
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            baseShowParameter.setPkId(permissionObj.getPkValue());
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
        this.getView().showForm(baseShowParameter);

    }

    /**
     * Expects a present Optional, which closedCallBack ensures. It builds the dynamic permission
     * configuration from the row's plan and then writes it.
     */
    private void savePermissionSettings(Optional<DynamicObject> entityWithId) {
        DynamicPermissionConfigVO dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(entityWithId.get().getDynamicObject("executescheme"));
        // 调用扩展插件更新权限配置
        HRPluginProxy<IDynPermissionExtProcessService> proxy = new HRPluginProxy(DYN_PERMISSION_EXT_PROCESS_SERVICE
                , IDynPermissionExtProcessService.class
                ,"kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService#updatePermissionSetting"
                ,(PluginFilter) null);
        // Runs a registered extension of updatePermissionSetting on the configuration if one is
        // present; the dynamic permission insert below runs in either case.
        proxy.callReplaceIfPresent(service -> service.updatePermissionSetting(dynamicPermissionConfigVO));

        // 动态权限配置生成与修改
        DynPermissionConfigService configService = new DynPermissionConfigService();
        configService.insertDynamicPermission(dynamicPermissionConfigVO);
    }

}
