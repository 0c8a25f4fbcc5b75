/*
 * Shows the execution schemes of one assessment plan and one assessment scope as a tree grid of
 * time tags (Y, H1–H2, Q1–Q4, M1–M12). The tree is built from the plan's period configuration
 * rows, each level nesting under the one before it. On bind the view switches between an empty and
 * a filled container, rebuilds the tree and writes a progress tip ("done/expected") into the
 * parent view. Grid operations (modify, delete, batch add, permission settings) are checked in
 * beforeDoOperation against generated activities and a permission-setting lock before a form
 * opens. Deletion finishes in confirmCallBack, and results of child forms come back through
 * closedCallBack, which refreshes the tree and the parent view. Custom params (schemeId,
 * objectscope, org, adminorg, cycletype, name, searchtext) and page cache keys are shared with the
 * calling and child views.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.google.common.collect.ImmutableBiMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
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
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mutex.DataMutex;
import kd.bos.orm.query.QCP;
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
 * 考核执行方案-核心处理Plugin
 * 列表视图
 */
public class ExecuterSchemeViewPlugin extends AbstractFormPlugin{
    /**
     * 执行方案
     */
	private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    /**
     * 考核方案
     */
	private static final AssessSchemeApplicationService ASSESS_SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

	/**
	 * 考核活动
	 */
	private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE=AssessActivityApplicationService.getInstance();

	private static final IUpdatePermissionSettingService  UPDATE_PERMISSION_SETTING_SERVICE = IUpdatePermissionSettingService.getInstance();
    /**
     * 对象范围
     */
    private static final ObjectScopeApplicationService OBJECT_SCOPE_APPLICATION_SERVICE = ObjectScopeApplicationService.getInstance();

    /**
     * 分录Key
     */
    private static final  String TREEENTRYENTITY = "treeentryentity";
    private static final  String FLEX_PANELAP = "flexpanelap";
    /**
     * Container shown when the assessment scope already has execution schemes; its caption is set
     * from the "name" custom param.
     */
    private static final  String ADVCONAP = "advconap";
    /**
     * Empty-state container, shown instead of ADVCONAP when the scope has no execution schemes.
     */
    private static final  String EMPTY_ADVCONAP = "advconap1";
    /**
     * Half-year tags; index 0 and 1 are the parents used when quarters or months nest under
     * halves.
     */
    private static final String[] TIME_TAG_H = {"H1", "H2"};
    /**
     * Quarter tags; index 0..3 are the parents for M1–M3, M4–M6, M7–M9 and M10–M12.
     */
    private static final String[] TIME_TAG_Q = {"Q1", "Q2", "Q3", "Q4"};
    private static final String[] TIME_TAG_M = {"M1", "M2", "M3", "M4", "M5", "M6", "M7", "M8", "M9", "M10", "M11","M12"};
    /**
     * Display order used by sort(): the year, then each half followed by its quarter and the
     * months of that quarter, in calendar order. Any id not in this array is dropped by sort().
     */
    private static final String[] TIME_TAG_ALL = {"Y", "H1", "Q1", "M1", "M2", "M3", "Q2", "M4", "M5", "M6", "H2", "Q3", "M7", "M8", "M9", "Q4", "M10", "M11", "M12"};

    /**
     * Path to the cycle type number on a period configuration row; that number is looked up in
     * TAG_MAP to get Y/H/Q/M.
     */
    private static final String PCYCLETYPE_NUMBER = "pcycletype.number";
    /**
     * Execution schemes are matched to tree nodes by this name, so a scheme's time tag name must
     * equal a node id such as "Q2" to land on that row.
     */
    private static final String TIMETAG_NAME = "timetag.name";
    /**
     * 执行方案主键
     */
    public static final String EXECUTESCHEME_ID = "executescheme.id";
    /**
     * 评估范围主键
     */
    public static final String ASSESSSCOPE_ID = "assessscope.id";
    /**
     * 周期类别标识码和周期类别的对照map
     * 1010：年；1020：半年；1030：季；1040：月；
     */
    private final Map<String, String> TAG_MAP = ImmutableBiMap.<String, String>builder().put("1010_S", "Y").put("1020_S", "H").put("1030_S", "Q").put("1040_S", "M").build();

    /**
     * 0
     */
    private final Long ZERO = 0L;


    /**
     * Default implementation handed to HRPluginProxy in savePermissionSettings.
     */
    private static final  IDynPermissionExtProcessService DYN_PERMISSION_EXT_PROCESS_SERVICE = IDynPermissionExtProcessService.getInstance();

    /**
     * 初始化界面
     */
    @Override
    public void initialize() {
        // The schemeId custom param is cast to Long, so a param of another type throws
        // ClassCastException here.
        super.initialize();
        // 发起方案ID
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        //根据schemeId状态控制执行方案分录编辑操作按钮的显示和隐藏
        EntryGrid entryGrid = this.getControl(TREEENTRYENTITY);

        // Shows or hides the grid's operation buttons from the scheme id before any data is bound.
        ExcuterSchemePermissionUtils.setOperatorVisble(entryGrid, schemeId);


    }

    @Override
    public void beforeBindData(EventObject e) {
        // Layout, tree rows and tip text are all set before binding, so the first render already
        // shows the right container and counts.
        super.beforeBindData(e);
        // Must run before setTipsContent only for layout; the two are independent otherwise.
        this.showEmptyOrHasData();
        setTipsContent();
    }

    /**
     * 根据评估范围是否为空 控制界面布局
     */
    private void showEmptyOrHasData() {
        // 评估范围ID
        Long assessScope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        // 查询条件
        QFilter[] filters = {new QFilter(ASSESSSCOPE_ID, QCP.equals, assessScope)};
        // The count is filtered by assessment scope only, not by plan id, so it decides between
        // the two containers.
        int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);
        // With at least one scheme the tree is rebuilt and the filled container shown; with zero
        // only the empty container is shown and no rows are created.
        if (count > 0) {
            this.getTreeEntryEntityData();
            this.getView().setVisible(Boolean.FALSE, EMPTY_ADVCONAP);
            this.getView().setVisible(Boolean.TRUE, ADVCONAP);
        } else {
            this.getView().setVisible(Boolean.TRUE, EMPTY_ADVCONAP);
            this.getView().setVisible(Boolean.FALSE, ADVCONAP);
        }
        // The same caption goes to both containers so switching between them later keeps the
        // title.
        String name = (String) this.getView().getFormShowParameter().getCustomParam("name");
        Map<String, Object> props = new HashMap<>(16);
        props.put("text", new LocaleString(name));
        // Caption updates are applied as control metadata rather than through the data model.
        this.getView().updateControlMetadata(ADVCONAP, props);
        this.getView().updateControlMetadata(EMPTY_ADVCONAP, props);
    }

    /**
     * 设置树形分录entity
     */
    private void getTreeEntryEntityData() {
        //获取方案id
        Long scheme = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // 获取评估范围ID
        Long assessScope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        // 获取分录控件
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        // Expands the tree so child rows (quarters, months) are visible right after a rebuild.
        treeEntryGrid.setCollapse(false);
        //获取model
        IDataModel gridModel = treeEntryGrid.getModel();
        //删除分录
        gridModel.deleteEntryData(TREEENTRYENTITY);
        // Rows are created between beginInit and endInit of the view's model; endInit must run
        // only after every node has been written.
        AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
        model.beginInit();
        //查询执行方案构建树
        List<TreeNode> bulidSalaryTypeTree = this.bulidSalaryTypeTree(new QFilter[]{new QFilter("scheme.id", QCP.equals, scheme), new QFilter(ASSESSSCOPE_ID, QCP.equals, assessScope)});
        // Each root node becomes one appended row, and createTopNode recurses into its children,
        // so the grid keeps the node nesting.
        for (TreeNode treeNode : bulidSalaryTypeTree) {
            this.createTopNode(treeNode, gridModel);
        }
        // Closing the init bracket before updateView lets the client receive the finished entry in
        // one refresh.
        model.endInit();
        // Only the tree entry control is refreshed, not the whole view.
        this.getView().updateView(TREEENTRYENTITY);
    }

    /**
     * 构建树
     *
     * @param queryFilters 查找条件
     * @return List<TreeNode>
     */
    private List<TreeNode> bulidSalaryTypeTree(QFilter[] queryFilters) {
        // 发起方案ID
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // Collects the root nodes returned to getTreeEntryEntityData.
        List<TreeNode> topTreeNodes = new ArrayList<>();
        String searchtext = (String) this.getView().getFormShowParameter().getCustomParam("searchtext");
        // With search text the result is a flat, name-filtered list of existing schemes; without
        // it the full time tag tree is built, including tags that have no scheme yet.
        if (!HRStringUtils.isEmpty(searchtext)) {
            // The name condition is chained onto the first filter (scheme.id); the text is wrapped
            // in % so it matches anywhere in the name.
            queryFilters[0].and(new QFilter("name", QCP.like, "%" + searchtext + "%"));
            // 通过查询条件查询执行方案
            DynamicObject[] excuteSchemes = EXECUTE_SCHEME_APPLICATION_SERVICE.query("scheme,timetag.name,objectscope,assesssumtype,name,number,assessform,perfworkflow,sumperiod", queryFilters, "timetag.number desc");
            for (DynamicObject data : excuteSchemes) {
                TreeNode treeNode = new TreeNode();
                treeNode.setData(data);
                // The node id is the scheme's time tag name, which sort() uses to place it.
                treeNode.setId(data.getString(TIMETAG_NAME));
                topTreeNodes.add(treeNode);
            }
            // Reorders the flat list by TIME_TAG_ALL; several schemes sharing one tag stay
            // together in query order.
            topTreeNodes = this.sort(topTreeNodes);
            return topTreeNodes;
        }
        // 通过查询条件查询执行方案
        DynamicObject[] excuteSchemes = EXECUTE_SCHEME_APPLICATION_SERVICE.query("scheme,timetag.name,objectscope,assesssumtype,name,number,assessform,perfworkflow,sumperiod", queryFilters, "timetag.number desc");
        // 根据发起方案id获取周期类别集合
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        // Each period configuration row is one level of the tree, in row order.
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        // A plan with no period rows gets one synthetic row carrying the plan's own cycle type,
        // giving a single-level tree.
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            // Only pcycletype is set, which is all buildParentMap reads.
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        // key-value 结构的父子时间标签
        Map<String, String> parentMap = new HashMap<>();
        // List<TreeNode>
        List<TreeNode> allTreeNodes = new ArrayList<>();
        // 构建parentMap
        this.buildParentMap(periodconfentity, parentMap);
        // 构建allTreeNode
        this.buildAllTreeNode(parentMap, allTreeNodes);
        // 时间标签和执行方案的map关系
        Map<String, DynamicObject> map = Arrays.stream(excuteSchemes).collect(Collectors.toMap(executeScheme -> executeScheme.getString(TIMETAG_NAME), Function.identity(), (key1, key2) -> key2));
        // 时间标签和树节点关系的map
        Map<String, TreeNode> tempTreeNodeMap = allTreeNodes.stream().collect(Collectors.toMap(TreeNode::getId, Function.identity(), (key1, key2) -> key2));
        // Example: period rows [1010_S, 1030_S] give parentMap {Y:"top0", Q:"Y"}, so Y is a root
        // and Q1–Q4 become its children. Root order follows HashMap iteration of parentMap, not
        // the row order.
        for (TreeNode value : allTreeNodes) {
            // 父节点id
            String parentid = value.getParentid();
            // 将执行方案放入allTreeNode的data属性中，没有的放入空对象树形结构
            value.setData(map.get(value.getId()));
            // "top0" marks a node with no parent level.
            if ("top0".equals(parentid)) {
                topTreeNodes.add(value);
            } else {
                // A parent id that is not a node id becomes a root instead; e.g. H nodes whose
                // parent value is "Q" or "M".
                TreeNode parentNode = tempTreeNodeMap.get(parentid);
                if (null == parentNode) {
                    topTreeNodes.add(value);
                } else {
                    // addChild keeps the insertion order of allTreeNodes inside each parent.
                    parentNode.addChild(value);
                }
            }
        }
        // Nested roots; children are reached through getChildren in createTopNode.
        return topTreeNodes;
    }

    /**
     * 排序
     *
     * @param topTreeNodes
     * @return
     */
    private List<TreeNode> sort(List<TreeNode> topTreeNodes) {
        // Groups nodes by tag id so several schemes with the same tag are emitted together.
        Map<String, List<TreeNode>> map = topTreeNodes.stream().collect(Collectors.groupingBy(TreeNode::getId));
        List<TreeNode> treeNodeList = new ArrayList<>();
        // Walks the fixed order; each group found is appended once, so the output follows
        // TIME_TAG_ALL regardless of input order.
        for (int i = 0; i < TIME_TAG_ALL.length; i++) {
            List<TreeNode> treeNodes = map.get(TIME_TAG_ALL[i]);
            if (!CollectionUtils.isEmpty(treeNodes)) {
                treeNodeList.addAll(treeNodes);
            }
        }
        // Empty when no node id appears in TIME_TAG_ALL.
        return treeNodeList;
    }

    /**
     * 构建parentMap
     *
     * @param periodconfentity
     * @param parentMap        key-value 结构 value是key的父节点
     */
    private void buildParentMap(DynamicObjectCollection periodconfentity, Map<String, String> parentMap) {
        // Each row's tag is the child of the previous row's tag; the first row's parent is "top0".
        // Example: [1010_S, 1020_S, 1040_S] gives {Y:"top0", H:"Y", M:"H"}.
        for (int i = 0; i < periodconfentity.size(); i++) {
            DynamicObject entryentity = periodconfentity.get(i);
            // Only the four numbers in TAG_MAP map to a tag; any other number yields a null key.
            String tag = entryentity.getString(PCYCLETYPE_NUMBER);
            if (i > 0) {
                // If two rows share a cycle type the later put replaces the earlier parent for
                // that tag.
                parentMap.put(TAG_MAP.get(tag), TAG_MAP.get(periodconfentity.get(i - 1).getString(PCYCLETYPE_NUMBER)));
            } else {
                parentMap.put(TAG_MAP.get(tag), "top0");
            }
        }
    }

    /**
     * 构建allTreeNode
     * <p>
     * Y(年)->半年->季->月
     * H1(上半年)->M1(1月)
     *
     * @param parentMap    key为子，value为父
     * @param allTreeNodes 最终构建allTreeNodes的list
     */
    private void buildAllTreeNode(Map<String, String> parentMap, List<TreeNode> allTreeNodes) {
        // Dispatches each level to its builder with that level's parent tag; every builder appends
        // to the same list.
        parentMap.forEach((key, value) -> {
            TreeNode treeNode = null;
            switch (key) {
                case "Y":
                    this.buildYTreeNode(allTreeNodes, value);
                    break;
                case "H":
                    this.buildHTreeNode(allTreeNodes, value);
                    break;
                case "Q":
                    this.buildQTreeNode(allTreeNodes, value);
                    break;
                case "M":
                    this.buildMTreeNode(allTreeNodes, value);
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * 构建Q的TreeNode
     *
     * @param allTreeNodes
     * @param value        父节点的值
     */
    private void buildQTreeNode(List<TreeNode> allTreeNodes, String value) {
        // Always creates all four quarters; only their parent ids depend on the level above.
        for (int i = 0; i < TIME_TAG_Q.length; i++) {
            TreeNode treeNode = new TreeNode();
            treeNode.setIsOpened(true);
            // 考虑到实际业务场景中有可能存在只有季周期的情况，所以设置季的父节点为"top0"，方便后边的查询
            treeNode.setParentid("top0");
            treeNode.setId(TIME_TAG_Q[i]);
            // Under the year every quarter hangs on the single Y node.
            if ("Y".equals(value)) {
                treeNode.setParentid(value);
            } else if ("H".equals(value)) {
                // Under halves, Q1 and Q2 go to H1 and Q3 and Q4 to H2.
                if (i < 2) {
                    treeNode.setParentid(TIME_TAG_H[0]);
                } else {
                    treeNode.setParentid(TIME_TAG_H[1]);
                }
            }
            allTreeNodes.add(treeNode);
        }
    }

    /**
     * 构建半年的TreeNode
     *
     * @param allTreeNodes
     * @param value        父节点的值
     */
    private void buildHTreeNode(List<TreeNode> allTreeNodes, String value) {
        // Always creates both halves.
        for (int i = 0; i < TIME_TAG_H.length; i++) {
            TreeNode treeNode = new TreeNode();
            treeNode.setIsOpened(true);
            treeNode.setId(TIME_TAG_H[i]);
            // The parent is the level value as passed; a value other than "top0" or "Y" has no
            // matching node, so bulidSalaryTypeTree makes the half a root.
            treeNode.setParentid(value);
            allTreeNodes.add(treeNode);
        }
    }

    /**
     * 构建年的TreeNode
     *
     * @param allTreeNodes
     * @param value        父节点的值
     */
    private void buildYTreeNode(List<TreeNode> allTreeNodes, String value) {
        TreeNode treeNode = new TreeNode();
        // The year node's id "Y" matches the parent value that lower levels use.
        treeNode.setId("Y");
        treeNode.setParentid(value);
        // Opened so the tree shows its children expanded.
        treeNode.setIsOpened(true);
        allTreeNodes.add(treeNode);
    }

    /**
     * 构建月的TreeNode
     *
     * @param allTreeNodes
     * @param value        父节点的值
     */
    private void buildMTreeNode(List<TreeNode> allTreeNodes, String value) {
        // Always creates twelve months; default parent "top0" is kept when the level above is not
        // Y, H or Q.
        for (int i = 0; i < TIME_TAG_M.length; i++) {
            TreeNode treeNode = new TreeNode();
            treeNode.setIsOpened(true);
            treeNode.setParentid("top0");
            treeNode.setId(TIME_TAG_M[i]);
            if ("Y".equals(value)) {
                treeNode.setParentid(value);
            } else if ("H".equals(value)) {
                // TIME_TAG_M.length / 2 is 6, so M1–M6 (i 0..5) go to H1 and M7–M12 to H2.
                if (i < (TIME_TAG_M.length / 2)) {
                    treeNode.setParentid(TIME_TAG_H[0]);
                } else {
                    treeNode.setParentid(TIME_TAG_H[1]);
                }
            } else if ("Q".equals(value)) {
                // Three months per quarter by index: i 0..2 to Q1, 3..5 to Q2, 6..8 to Q3, 9..11
                // to Q4; e.g. i=7 (M8) goes to Q3.
                if (i <= 2) {
                    treeNode.setParentid(TIME_TAG_Q[0]);
                } else if (i <= 5) {
                    treeNode.setParentid(TIME_TAG_Q[1]);
                } else if (i <= 8) {
                    treeNode.setParentid(TIME_TAG_Q[2]);
                } else {
                    treeNode.setParentid(TIME_TAG_Q[3]);
                }
            }
            // Nodes are appended in tag order, which fixes child order under each parent.
            allTreeNodes.add(treeNode);
        }
    }

    /**
     * 新增单据体
     *
     * @param treeNode
     * @param gridModel
     */
    private void createTopNode(TreeNode treeNode, IDataModel gridModel) {
        // Null for tag rows that have no execution scheme yet.
        DynamicObject dynamicObject = (DynamicObject) treeNode.getData();
        // 创建一行数据
        int createNewEntryRow = gridModel.createNewEntryRow(TREEENTRYENTITY);
        // 获取创建好的那行数据
        DynamicObject entryRowEntity = gridModel.getEntryRowEntity(TREEENTRYENTITY, createNewEntryRow);
        // 往分录表格的单据体实体内塞入数据
        entryRowEntity.set("executescheme", dynamicObject);
        // The number column shows the time tag, e.g. "Q3".
        entryRowEntity.set("number", treeNode.getId());
        List<TreeNode> children = treeNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode childrenNode : children) {
                // Children are inserted relative to this row's index so the grid nests them under
                // it.
                this.createChildNode(childrenNode, createNewEntryRow, gridModel);
            }
        }
    }

    /**
     * 新增下级单据体
     *
     * @param childrenNode
     * @param position
     * @param gridModel
     */
    private void createChildNode(TreeNode childrenNode, int position, IDataModel gridModel) {
        DynamicObject child = (DynamicObject) childrenNode.getData();
        // Inserts a row relative to the parent row's index and returns the new index, which then
        // serves as the position for this node's own children.
        int insertEntryRow = gridModel.insertEntryRow(TREEENTRYENTITY, position);
        DynamicObject childRowEntity = gridModel.getEntryRowEntity(TREEENTRYENTITY, insertEntryRow);
        childRowEntity.set("executescheme", child);
        // Same fields as a root row: the scheme (possibly null) and the tag.
        childRowEntity.set("number", childrenNode.getId());
        List<TreeNode> children = childrenNode.getChildren();
        if (!CollectionUtils.isEmpty(children)) {
            for (TreeNode treeNode : children) {
                // Recursion follows the node depth, at most four levels (Y, H, Q, M).
                this.createChildNode(treeNode, insertEntryRow, gridModel);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Every branch below also requires !args.isCancel(), so once the status check or an
        // earlier branch cancels, later branches are skipped.
        super.beforeDoOperation(args);
        // 操作标识
        FormOperate source = (FormOperate) args.getSource();
        // The view model is used as an entry operator to read the selected row of the tree entry.
        IEntryOperate entryOperate = this.getView().getModel();
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");

        // 根据schemeId状态检验当前操作是否可以执行
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, getView());

        // Activities of the whole plan are loaded for every operation, even those that do not use
        // them.
        DynamicObject[] datas = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryActivityBySchemeId(schemeId);
        // Keyed by execution scheme id as a string; a scheme with several activities keeps the
        // last one, which is enough for the existence test.
        Map<String, DynamicObject> activities = Arrays.stream(datas).collect(Collectors.toMap(activity -> activity.getString(EXECUTESCHEME_ID), Function.identity(), (key1, key2) -> key2));

        // The current row feeds the modify, delete and both permission branches.
        int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);
        // Read once before any branch runs, so all branches act on the same row.
        DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);
        // 修改按钮操作
        if (HRStringUtils.equals("donothing_modify", source.getOperateKey()) && !args.isCancel()) {
            // 排除此元素已生成活动的执行方案
            if (activities.get(currentRowEntity.getString(EXECUTESCHEME_ID)) != null) {
                // The row's scheme name is put into the localized message.
                String message = MessageFormat.format(ResManager.loadKDString("{0}考核活动已生成，无法编辑。", "ExecuterSchemeViewPlugin_0", "opmc-epa-formplugin"), currentRowEntity.getString("executescheme.name"));
                this.getView().showErrorNotification(message);
                // Cancelling stops the operation and blocks the later branches.
                args.setCancel(true);
            } else {
                // getLong returns 0 for a row without a scheme.
                long executeSchemeId = currentRowEntity.getLong(EXECUTESCHEME_ID);
                String executeSchemeName = currentRowEntity.getDynamicObject("executescheme").getString("name");
                String operName = ResManager.loadKDString("编辑", "ExecuterSchemeViewPlugin_1", "opmc-epa-formplugin");

                // A lock held by the permission setting page cancels the edit; checkMutex has
                // already shown the message.
                if (checkMutex(executeSchemeId, executeSchemeName, operName)) {
                    args.setCancel(true);
                    return;
                }
                // Opens the existing scheme in a modal; its close result is handled in
                // closedCallBack.
                this.addShowForm(executeSchemeId);
            }
        }
        // 删除按钮操作
        if (HRStringUtils.equals("donothing_delete", source.getOperateKey()) && !args.isCancel()) {
            // 排除此元素已生成活动的执行方案
            if (activities.get(currentRowEntity.getString(EXECUTESCHEME_ID)) != null) {
                // Same activity rule as modify: a scheme with a generated activity cannot be
                // deleted.
                String message = MessageFormat.format(ResManager.loadKDString("{0}考核活动已生成，不可删除。", "ExecuterSchemeViewPlugin_2", "opmc-epa-formplugin"), currentRowEntity.getString("executescheme.name"));
                this.getView().showErrorNotification(message);
                args.setCancel(true);
            } else {
                long executeSchemeId = currentRowEntity.getLong(EXECUTESCHEME_ID);
                String executeSchemeName = currentRowEntity.getDynamicObject("executescheme").getString("name");
                String operName = ResManager.loadKDString("删除", "ExecuterSchemeViewPlugin_3", "opmc-epa-formplugin");

                // Deletion is blocked while the permission setting lock is held.
                if (checkMutex(executeSchemeId, executeSchemeName, operName)) {
                    args.setCancel(true);
                    return;
                }
                // The confirmation text is formatted with a count of 1, as one row is deleted at a
                // time.
                String message = ResManager.loadKDString("删除选中的{0}条记录后将无法恢复，确定要删除该记录吗？", "ExecuterSchemeViewPlugin_4", "opmc-epa-formplugin", 1);
                // Nothing is deleted here; the callback id "listoperation" routes the user's
                // answer to confirmCallBack, which does the deletion.
                ConfirmCallBackListener closeCallBack = new ConfirmCallBackListener("listoperation", this);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default, closeCallBack);
            }
        }
        // 批量新增按钮操作
        if (HRStringUtils.equals("donothing_add", source.getOperateKey()) && !args.isCancel()) {
            // Opens the add form only while fewer schemes exist than the plan's time tags require.
            this.batchAdd(schemeId);
        }

        // 权限设置
        if (HRStringUtils.equals("setpermission", source.getOperateKey()) && !args.isCancel()) {
            //取当前节点的执行方案Id
            showSettingPermissionPage(currentRowEntity.getString(EXECUTESCHEME_ID));
        }

        // 动态权限
        if (HRStringUtils.equals("permissionset", source.getOperateKey()) && !args.isCancel()) {
            //取当前节点的执行方案Id
            showPermissionSetting(currentRowEntity.getString(EXECUTESCHEME_ID));
        }



    }

    /**
     * 批量新增
     *
     * @param schemeId
     */
    private void batchAdd(Long schemeId) {
        // 根据发起方案id获取周期类别集合
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        // Same period configuration load and single-row fallback as bulidSalaryTypeTree, so both
        // agree on the levels.
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        // Expected number of schemes per scope: Y adds 1, H 2, Q 4, M 12; e.g. Y+Q+M gives 17.
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            // TAG_MAP has only four keys, so any other cycle number maps to null here.
            String cycle = TAG_MAP.get(data.getString(PCYCLETYPE_NUMBER));
            switch (cycle) {
                case "Y":
                    ++timeTagCount;
                    break;
                case "H":
                    timeTagCount = timeTagCount + 2;
                    break;
                case "Q":
                    timeTagCount = timeTagCount + 4;
                    break;
                case "M":
                    timeTagCount = timeTagCount + 12;
                    break;
                default:
                    break;
            }
        }
        // 评估范围ID
        Long assessScope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        // 查询条件
        QFilter[] filters = {new QFilter(ASSESSSCOPE_ID, QCP.equals, assessScope)};
        // Existing schemes in this scope, counted the same way as in showEmptyOrHasData.
        int count = EXECUTE_SCHEME_APPLICATION_SERVICE.count(filters);
        // Example: tags Y+H (3) and 3 existing schemes means nothing is left to add, so the error
        // is shown instead of the form.
        boolean allDatas = timeTagCount <= count;
        if (allDatas) {
            this.getView().showErrorNotification(ResManager.loadKDString("评估对象范围的考核执行计划已全部生成，无需再次新增", "ExecuterSchemeViewPlugin_6", "opmc-epa-formplugin"));
        } else {
            // The String overload builds a plain FormShowParameter because the form id is not
            // "epa_executescheme".
            this.addShowForm("epa_executescheme_add", OperationStatus.EDIT);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // The permission is checked before the callback id, so a user without it gets the error on
        // any confirm closed here.
        super.confirmCallBack(e);
        /*单据删除前*/
        // 更改删除权限点
        boolean hasPermission = PermissionServiceHelper.hasPermission(RequestContext.get().getCurrUserId(), "epa_excutescheme_entry", "4715e1f1000000ac");
        if (hasPermission) {
            // Only the "listoperation" confirm answered with Yes deletes anything.
            if ("listoperation".equals(e.getCallBackId()) && e.getResult().equals(MessageBoxResult.Yes)) {
                /*单据删除后*/
                OperateOption operateOption = OperateOption.create();
                // Runs the "confirmdelete" operation with the systeminvoke variable set;
                // afterDoOperation skips its tree rebuild for this key.
                operateOption.setVariableValue("systeminvoke", "true");
                this.getView().invokeOperation("confirmdelete", operateOption);
                IEntryOperate entryOperate = this.getView().getModel();
                // The selected row is read after the operation, and its scheme id decides the
                // deletion.
                int selectRow = entryOperate.getEntryCurrentRowIndex(TREEENTRYENTITY);
                DynamicObject currentRowEntity = entryOperate.getEntryRowEntity(TREEENTRYENTITY, selectRow);
                // A row without a scheme reads as 0.
                Long excuteId = currentRowEntity.getLong(EXECUTESCHEME_ID);
                // Only a real id is deleted, so pressing delete on an empty tag row only refreshes
                // the view.
                if (excuteId != null && Long.compare(excuteId, ZERO) != 0) {
                    // 单据id为0 不是真实的删除数据
                    EXECUTE_SCHEME_APPLICATION_SERVICE.deleteById(excuteId);
                }
                // 获取发起方案id
                Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
                // 按照发起方案id获取执行方案
                DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, "");
                // 判断界面是否显示分录
                if (datas.length > 0) {
                    // The remaining schemes are looked up by plan id; if any exist the tree is
                    // rebuilt from scratch.
                    this.getTreeEntryEntityData();
                } else {
                    // With none left the entry rows are just cleared; the containers stay as they
                    // were.
                    TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
                    IDataModel gridModel = treeEntryGrid.getModel();
                    //删除分录
                    gridModel.deleteEntryData(TREEENTRYENTITY);
                }
                // Refreshes the parent view, then sends pending actions to it so the client sees
                // the change.
                this.getView().getParentView().updateView();
                this.getView().sendFormAction(this.getView().getParentView());
            }
        } else {
            // 无权限
            String str = ResManager.loadKDString("无“考核计划执行方案”的“删除”权限，请联系管理员。", "ExecuterSchemeViewPlugin_7", "opmc-epa-formplugin");
            this.getView().showErrorNotification(str);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // Every operation except the two delete keys rebuilds the tree; deletion rebuilds in
        // confirmCallBack after the user confirms.
        super.afterDoOperation(args);
        // 操作标识
        if (!HRStringUtils.equals("donothing_delete", args.getOperateKey()) && !HRStringUtils.equals("confirmdelete", args.getOperateKey())) {
            // 设置树形分录entity
            this.getTreeEntryEntityData();
        }
    }

    /**
     * 验证通过 弹出界面
     *
     * @param executescheme 计划id
     */
    private void addShowForm(Long executescheme) {
        // 获取发起方案id
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // 获取管理组织ID
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("org") + "");
        // 获取评估组织ID
        Long adminId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("adminorg") + "");
        // 弹出界面
        BaseShowParameter showParameter = new BaseShowParameter();
        // Opens the existing scheme by primary key in a modal; org and adminorg are parsed from
        // their string form, so a null param becomes "null" and throws NumberFormatException.
        showParameter.setFormId("epa_executescheme");
        showParameter.setPkId(executescheme);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("org", orgId);
        showParameter.setCustomParam("adminorg", adminId);

        // Both addShowForm overloads register the action id "epa_executescheme", so closedCallBack
        // handles their results in one branch.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));
        // The sub view id is put in the page cache elsewhere; its card tags are copied into the
        // new form.
        String subViewId = this.getView().getPageCache().get("currentOperationSubview");
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = this.getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
            // Removing the key means the card tags are passed to one opened form only.
            this.getView().getPageCache().remove("currentOperationSubview");
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 弹出界面
     *
     * @param formId 弹出界面编码
     * @param status 弹出界面状态ID
     */
    private void addShowForm(String formId, OperationStatus status) {
        // 获取发起方案id
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // 获取评估范围ID
        Long scope = (Long) this.getView().getFormShowParameter().getCustomParam("objectscope");
        // 获取组织ID
        Long orgId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("org") + "");
        // 获取评估组织ID
        Long adminId = Long.parseLong(this.getView().getFormShowParameter().getCustomParam("adminorg") + "");
        // 获取周期类别
        Long cycleType = (Long) this.getView().getFormShowParameter().getCustomParam("cycletype");
        // 弹出界面
        FormShowParameter showParameter = "epa_executescheme".equals(formId) ? new BaseShowParameter() : new FormShowParameter();
        // The target form and its status come from the caller; batchAdd passes the add form in
        // EDIT.
        showParameter.setFormId(formId);
        showParameter.setStatus(status);
        // Modal, so the result returns through closedCallBack when it closes.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);

        // The plan, cycle type, scope and organizations are passed on, so the add form works on
        // the same plan and scope.
        showParameter.setCustomParam("schemeId", schemeId);
        showParameter.setCustomParam("cycletype", cycleType);
        showParameter.setCustomParam("objectscope", scope);
        showParameter.setCustomParam("org", orgId);
        showParameter.setCustomParam("adminorg", adminId);

        // Same action id as the other overload.
        showParameter.setCloseCallBack(new CloseCallBack(this, "epa_executescheme"));

        // Same one-shot hand-over of card tags as in addShowForm(Long).
        String subViewId = this.getView().getPageCache().get("currentOperationSubview");
        if (!StringUtils.isEmpty(subViewId)) {
            IFormView view = this.getView().getView(subViewId);
            showParameter.setCustomParam("cardShowTag", view.getFormShowParameter().getCustomParam("cardShowTag"));
            showParameter.setCustomParam("cardShowTagId", view.getFormShowParameter().getCustomParam("cardShowTagId"));
            this.getView().getPageCache().remove("currentOperationSubview");
        }
        // Opens the form in a modal.
        this.getView().showForm(showParameter);
    }

    /**
     * 弹出页面后的回调
     *
     * @param closedCallBackEvent 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The action id is the one set in CloseCallBack; only the two execution scheme ids are
        // handled.
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A form closed without return data changes nothing here.
        if (null != returnData) {
            switch (actionId) {
                case "epa_executescheme":
                case "epa_executescheme_add": {
                    // A Map result carries the number of created schemes under "success", cast to
                    // Integer, shown on the parent view; the tips are then recomputed.
                    if (returnData instanceof Map) {
                        Integer success = (Integer) ((Map<?, ?>) returnData).get("success");
                        String message = MessageFormat.format(ResManager.loadKDString("成功新增{0}个考核执行计划。", "ExecuterSchemeViewPlugin_8", "opmc-epa-formplugin"), success + "");
                        this.getView().getParentView().showSuccessNotification(message);
                        this.setTipsContent();
                    }
                    // The value read from the page cache is not used.
                    this.getView().getPageCache().get("searchText");
                    //根据评估范围是否为空 控制界面布局
                    this.showEmptyOrHasData();
                    // Flag put in the page cache elsewhere; "0" together with a Long result
                    // triggers saving the permission settings.
                    String isSameSettings = this.getView().getPageCache().get("isSameSettings");
                    // A Long result is the id of the saved scheme; the tree was just rebuilt by
                    // showEmptyOrHasData, so its row can be found.
                    if (returnData instanceof Long && "0".equals(isSameSettings)) {
                        DynamicObjectCollection treeentryentity = this.getView().getModel().getDataEntity(Boolean.TRUE.booleanValue()).getDynamicObjectCollection(TREEENTRYENTITY);
                        // The first row whose scheme id equals the returned id; tag rows without a
                        // scheme read 0 and never match a real id.
                        Optional<DynamicObject> entityWithId = treeentryentity.stream().filter(entry -> entry.getLong(EXECUTESCHEME_ID) == ((Long) returnData).longValue()).findFirst();
                        if (entityWithId.isPresent()) {
                            // Permission settings are saved only when that row exists.
                            savePermissionSettings(entityWithId);
                            String executeschemeId = null;
                            // When the cache flag is "1" the dynamic permission page opens right
                            // after saving.
                            if("1".equals(this.getView().getPageCache().get("isToPermission"))){
                                executeschemeId = String.valueOf((Long) returnData);
                                //权限设置
                                this.showPermissionSetting(executeschemeId);
                            }
                        }
                    }
                    // All three cache flags are cleared on every handled close, so a later close
                    // does not reuse stale values.
                    this.getView().getPageCache().remove("isToPermission");
                    this.getView().getPageCache().remove("isSameSettings");
                    this.getView().getPageCache().remove("updatePermissType");
                    //刷新列表
                    this.getView().getParentView().invokeOperation("refresh");
                    //通知列表页面刷新
                    this.getView().sendFormAction(this.getView().getParentView());
                    // Both action ids share this block.
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 保存权限设置
     *
     * @param entityWithId
     */
    private void savePermissionSettings(Optional<DynamicObject> entityWithId){
        // Builds the permission config VO from the row's execution scheme.
        DynamicPermissionConfigVO dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(entityWithId.get().getDynamicObject("executescheme"));
        // The proxy wraps the default service with the extension point key; no plugin filter is
        // given.
        HRPluginProxy<IDynPermissionExtProcessService> proxy = new HRPluginProxy<>(DYN_PERMISSION_EXT_PROCESS_SERVICE, IDynPermissionExtProcessService.class, "kd.opmc.epa.business.domain.activitymanage.extpoint.impl.DynPermissionExtProcessService#updatePermissionSetting", (PluginFilter) null);
        // callReplaceIfPresent passes the VO to updatePermissionSetting through the proxy.
        proxy.callReplaceIfPresent(service -> service.updatePermissionSetting(dynamicPermissionConfigVO));
        DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
        // After the update call, the dynamic permission record is inserted from the same VO.
        dynPermissionConfigService.insertDynamicPermission(dynamicPermissionConfigVO);
    }


    /**
     * 弹出流程实例的权限设置分页表单
     * @param executeschemeId 执行方案Id
     */
    private void showSettingPermissionPage(String executeschemeId) {
        // Opens the process permission setting form in a new main tab.
        BaseShowParameter baseShowParameter = new BaseShowParameter();
        baseShowParameter.setFormId("epa_processpermsetting");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The page id includes the scheme id, so each scheme has its own tab.
        baseShowParameter.setPageId("epa_processpermsetting"+executeschemeId);
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);

        // The scheme is loaded for its assessment form and workflow ids, used in the filter below.
        DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
        // Looks for the current-version setting (iscurrentversion "1") matching the scheme,
        // assessment form and workflow.
        DynamicObject permissionObj = BusinessDataServiceHelper.loadSingle("epa_processpermsetting", "id", new QFilter[]{
                new QFilter("excutescheme", "=", Long.valueOf(executeschemeId))
                        .and(new QFilter("assessform", "=", Long.valueOf(executescheme.getLong("assessform.id"))))
                        .and(new QFilter("perfworkflow", "=", Long.valueOf(executescheme.getLong("perfworkflow.id"))))
                        .and(new QFilter("iscurrentversion", "=", "1"))});
        // No record opens the form as new; otherwise the record opens by pk in EDIT status with a
        // view bill status.
        if (permissionObj == null) {
            baseShowParameter.setStatus(OperationStatus.ADDNEW);
        } else {
            baseShowParameter.setPkId(permissionObj.getPkValue());
            baseShowParameter.setStatus(OperationStatus.EDIT);
            baseShowParameter.setBillStatus(BillOperationStatus.VIEW);
        }
        // The form is opened on the current view.
        getView().showForm(baseShowParameter);
    }

    /**
     * 根据流程实例的明细数量和执行计划的新增数量设置提示内容
     */
    private void setTipsContent() {
        // 获取发起方案id
        Long schemeId = (Long) this.getView().getFormShowParameter().getCustomParam("schemeId");
        // 根据发起方案id获取周期类别集合
        DynamicObject scheme = ASSESS_SCHEME_APPLICATION_SERVICE.queryOne("cycletype,cycletype.number,periodconfentity,periodconfentity.pcycletype,periodconfentity.pcycletype.name", schemeId);
        // Same period load and fallback as batchAdd, so both compute the same tag count.
        DynamicObjectCollection periodconfentity = scheme.getDynamicObjectCollection("periodconfentity");
        if (periodconfentity.size() == 0) {
            periodconfentity = new DynamicObjectCollection();
            DynamicObject periodconf = ASSESS_SCHEME_APPLICATION_SERVICE.generateEmptyEntryDynamicObject("periodconfentity");
            periodconf.set("pcycletype", scheme.get("cycletype"));
            periodconfentity.add(periodconf);
        }
        // Same tag count per scope as batchAdd: Y 1, H 2, Q 4, M 12.
        int timeTagCount = 0;
        for (DynamicObject data : periodconfentity) {
            String cycle = TAG_MAP.get(data.getString(PCYCLETYPE_NUMBER));
            switch (cycle) {
                case "Y":
                    ++timeTagCount;
                    break;
                case "H":
                    timeTagCount = timeTagCount + 2;
                    break;
                case "Q":
                    timeTagCount = timeTagCount + 4;
                    break;
                case "M":
                    timeTagCount = timeTagCount + 12;
                    break;
                default:
                    break;
            }
        }
        // Every assessment scope of the plan counts toward the total, not only the scope shown.
        DynamicObject[] objectScopes = OBJECT_SCOPE_APPLICATION_SERVICE.queryListBySchemeId(schemeId);
        // All execution schemes of the plan across scopes.
        DynamicObject[] datas = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(schemeId, null);
        // Expected total = tags per scope × scopes; e.g. Y+Q (5 tags) with 3 scopes gives 15.
        int allSize = timeTagCount * objectScopes.length;
        int initSize = 0;
        String message = "";
        // Branches on whether the plan has any execution scheme at all.
        if (!ObjectUtils.isEmpty(datas) && datas.length > 0) {
            // Complete when existing schemes reach or exceed the total.
            boolean allDatas = datas.length >= allSize;
            // Number of existing schemes, shown as the first value in the tip.
            initSize = datas.length;
            if (allDatas) {
                // allSize is passed as a string while initSize is an int, so MessageFormat groups
                // initSize (1234 prints as "1,234") but not allSize.
                message = MessageFormat.format(ResManager.loadKDString("明细计划全部新增完成 ({0}/{1})", "ExecuterSchemeViewPlugin_10", "opmc-epa-formplugin"), initSize, allSize + "");
                // When complete, the parent's batch add and this view's add are disabled; the
                // panel background and the add button's font color are restyled.
                this.getView().getParentView().setEnable(Boolean.FALSE, "addbatch");
                this.getView().setEnable(Boolean.FALSE, "add");
                Map<String, Object> bcstyle = new HashMap<>(16);
                bcstyle.put("bc", "#DCFAE4");
                Map<String, Object> fcstyle = new HashMap<>(16);
                fcstyle.put("fc", "#cccccc");
                this.getView().getParentView().updateControlMetadata("flexpanelap41", bcstyle);
                this.getView().updateControlMetadata("add", fcstyle);
            } else {
                // When not complete, both add actions are enabled again and the panel gets the
                // pending background.
                message = MessageFormat.format(ResManager.loadKDString("明细计划待新增 ({0}/{1})", "ExecuterSchemeViewPlugin_11", "opmc-epa-formplugin"), initSize, allSize + "");
                this.getView().getParentView().setEnable(Boolean.TRUE, "addbatch");
                this.getView().setEnable(Boolean.TRUE, "add");
                Map<String, Object> bcstyle = new HashMap<>(16);
                bcstyle.put("bc", "#FFF1D4");
                this.getView().getParentView().updateControlMetadata("flexpanelap41", bcstyle);
            }
        } else {
            // With no schemes the tip shows 0 of the total; enablement and styles are left
            // unchanged.
            message = MessageFormat.format(ResManager.loadKDString("明细计划待新增 ({0}/{1})", "ExecuterSchemeViewPlugin_11", "opmc-epa-formplugin"), initSize, allSize + "");
        }
        // 获取文本标签
        Label resultLab = this.getView().getParentView().getControl("content");
        // The tip text goes into the parent view's "content" label.
        resultLab.setText(message);
        // The parent panel and label and this view's toolbar and add button are refreshed so the
        // new text, state and styles show.
        this.getView().getParentView().updateView("flexpanelap41");
        this.getView().getParentView().updateView("content");
        this.getView().updateView("advcontoolbarap");
        this.getView().updateView("add");
    }
    /**
     * 设置权限设置
     *
     * @param executeschemeId
     */
    private void showPermissionSetting(String executeschemeId) {
        // The id arrives as a string; a non-numeric value throws NumberFormatException.
        Long executeSchemeId = Long.valueOf(executeschemeId);
        // Loaded for the name in the lock message and the form and workflow ids in the filter.
        DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,assessform,perfworkflow,perfworkflow.flowentry,number", executeSchemeId);
        //1.校验互斥锁-执行方案 For 重复设置
        IFormView rightListView = this.getView().getView("epa_permissionsetting" + executeschemeId);
        // The lock check only runs when no view with this scheme's page id is found; an open
        // permission tab is reused without it.
        if (rightListView == null) {
            String operName = ResManager.loadKDString("重复设置", "ExecuterSchemeViewPlugin_12", "opmc-epa-formplugin");
            // A held lock stops here after the message is shown; no page opens.
            if (checkMutex(executeSchemeId, executescheme.getString("name"), operName)) {
                return;
            }
        }

        //打开动态权限设置界面
        FormShowParameter baseShowParameter = new FormShowParameter();
        // One tab per scheme, keyed by page id like the lookup above.
        baseShowParameter.setFormId("epa_permissionsetting");
        baseShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        baseShowParameter.setPageId("epa_permissionsetting" + executeschemeId);
        baseShowParameter.setCustomParam("executeschemeId", executeschemeId);

        // Loads the dynamic permission records bound to this scheme, form and workflow with
        // bindtype "1", newest first.
        DynamicObject[] permissionObj = BusinessDataServiceHelper.load("epa_dynamicpermission", "id", new QFilter[]{
                new QFilter("excutescheme", "=", executeSchemeId).
                        and(new QFilter("assessform", "=", Long.valueOf(executescheme.getLong("assessform.id")))).
                        and(new QFilter("perfworkflow", "=", Long.valueOf(executescheme.getLong("perfworkflow.id")))).
                        and(new QFilter("bindtype", "=", "1"))}, "createtime desc");

        // A single-scheme setting, not a batch.
        baseShowParameter.setCustomParam("BATCH_SETTING", false);
        // Takes the newest record's id; the array must be non-empty here.
        baseShowParameter.setCustomParam("processpermsetting", permissionObj[0].getLong("id"));
        // The scheme name is passed for the lock.
        baseShowParameter.setCustomParam("locknumber", executescheme.getString("name"));

        //增加权限点判断，需要有计划的修改权限，方可修改权限设置
        long currUserId = RequestContext.get().getCurrUserId();
        // The modify permission opens the page in EDIT; otherwise the view permission opens it in
        // VIEW; with neither an error is shown and nothing opens.
        boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "4715a0df000000ac");
        boolean hasViewPermission = PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "47150e89000000ac");
        // The permission item ids are passed to the platform as given.
        if (hasModfyPermission) {
            baseShowParameter.setCustomParam("status", OperationStatus.EDIT.toString());
        } else if (hasViewPermission) {
            baseShowParameter.setCustomParam("status", OperationStatus.VIEW.toString());
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("无“考核计划”的“查询”权限，请联系管理员。", "ExecuterSchemeViewPlugin_13", "opmc-epa-formplugin"));

            return;
        }
        // The form is opened as a new main tab.
        this.getView().showForm(baseShowParameter);
    }

    /**
     * Only reads the lock state; nothing is locked here. Result is "true" by default and "false"
     * with an error message when a lock exists.
     */
    private Map<String, String> requiredPermissionMutex(Long executeSchemeId, String executeSchemeName, String operName) {
        Map<String, String> result = new HashMap<>(16);
        result.put("result", "true");
        DataMutex dataMutex = DataMutex.create();
        // The scheme id as a string is the lock key.
        String lockId = executeSchemeId + "";
        // The lock is looked up under the "permission_netctrl" group for the permission setting
        // entity.
        Map<String, String> lockInfo = dataMutex.getLockInfo(lockId, "permission_netctrl", "epa_permissionsetting");
        // A null or empty lock info means no lock; any entry means a permission setting is in
        // progress.
        if(lockInfo != null && lockInfo.size() > 0){
            result.put("result", "false");
            // The message names the scheme and the operation being blocked.
            result.put("errmsg",ResManager.loadKDString("考核执行计划-{0}正在进行权限设置，请勿{1}!", "ExecuterSchemeViewPlugin_14", "opmc-epa-formplugin",new Object[]{executeSchemeName, operName}));
        }
        return result;
    }

    /**
     * Returns true when the operation must stop, after showing the error; callers then cancel or
     * return.
     */
    private boolean checkMutex(long executeSchemeId, String executeSchemeName, String operName) {
        //1.1考核权限设置互斥
        Map<String, String> lockResult = requiredPermissionMutex(executeSchemeId, executeSchemeName, operName);
        // Anything other than "true" is treated as locked.
        if (!"true".equals(lockResult.get("result"))) {
            this.getView().showErrorNotification(lockResult.get("errmsg"));
            return true;
        }
        return false;
    }

}
