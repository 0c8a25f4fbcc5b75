/*
 * Drives the dialog that edits, for each workflow node, which assessment-form areas and fields are
 * displayed, editable and required, together with the scoring-scope rows, for one execute scheme
 * or a batch of schemes. On bind it loads a DynamicPermissionConfigVO, builds the activity cards,
 * the workflow combo and the node cards, fills the area and field grids for the selected node, and
 * serializes every node's settings into the page cache. Each switch of activity, node, workflow or
 * the finish panel first saves the on-screen grids under the previous key, then reloads the new
 * key from the cache. LAST_SELECT_ACT_ROW and LAST_SELECT_NODE_ROW track the selection. Save
 * rebuilds a configuration from the cache plus the on-screen grids, and a per-scheme data lock is
 * taken after bind and released on page release.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DBRoute;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.MutexHelper;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.mutex.DataMutex;
import kd.bos.mutex.impl.MutexLockInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.common.util.HRDBUtil;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.dynpermission.DynPermissionConfigService;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.ContentAreaUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetPermissionUtils;
import kd.opmc.epa.business.application.service.dynpermission.presetpermission.PresetUtils;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.perfworkflow.service.PerfWorkFlowDomainService;
import kd.opmc.epa.common.enums.per.AllFieldEnum;
import kd.opmc.epa.common.vo.AreaCollBO;
import kd.opmc.epa.common.vo.dynpermission.BatchPermissionProperInfo;
import kd.opmc.epa.common.vo.dynpermission.ContentAreaEntry;
import kd.opmc.epa.common.vo.dynpermission.ContentFieldEntry;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionBatchVo;
import kd.opmc.epa.common.vo.dynpermission.DynamicPermissionConfigVO;
import kd.opmc.epa.common.vo.dynpermission.ScopeAreaEntry;
import kd.opmc.pbs.business.application.service.workflow.WorkFlowApplicationService;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefNodeEntityService;
import kd.opmc.pbs.business.domain.workflow.entityservice.FlowDefRoleEntityService;
import kd.opmc.pbs.business.domain.workflow.service.FlowDefProcDomainService;
import kd.opmc.pbs.common.constants.NodeTypeConstants;

/**
 * One instance backs one permission-setting dialog. It is the row-click listener for the activity
 * cards, node cards and area grid, and the F7 listener for the score show-area field, so
 * entryRowClick and beforeF7Select dispatch on the event source or property key. All state that
 * must survive between requests is kept in the page cache as strings and JSON rather than in
 * instance fields.
 */
public class PermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(PermissionDynamicSettingPlugin.class);

    /**
     * Singleton services looked up once when the class loads and shared by every dialog instance
     * of this plugin.
     */
    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();
    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final FlowDefProcDomainService FLOWDEFPROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    protected static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();
    private static final FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE =
            ExecuteSchemeApplicationService.getInstance();
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();

    /**
     * Page-cache key for the current activity. Despite the name it holds the activity node id
     * ("1", "4", "8" and so on), or the string 1500000000000000000 once the finish panel is
     * chosen; it never holds a row index.
     */
    private static final String LAST_SELECT_ACT_ROW = "lastSelectActRow";
    /**
     * Page-cache key for the row index, as a string, of the selected node card in nodeentryentity.
     * It is reset to "0" whenever the activity, the workflow or the finish panel changes.
     */
    private static final String LAST_SELECT_NODE_ROW = "lastSelectNodeRow";
    /**
     * Page-cache key for a JSON object that maps each node key (a flow node id, "8" or
     * 1500000000000000000) to its serialized contentareaentry rows with nested field rows. Every
     * switch saves to it and loads from it, and save reads it.
     */
    private static final String CONTENTAREAPAGECACHE = "contentAreaPageCache";
    private static final String INITAREAFIELDPAGECACHE = "InitAreaFieldPageCache";
    /**
     * Page-cache key for a JSON object that maps an activity id to the workflow id chosen in the
     * combo for that activity. buildWorkFlow creates it empty on its first call, and later puts
     * assume it exists.
     */
    private static final String WORKFLOWNODEMAPCACHE = "workFlowNodeMapPageCache";
    /**
     * Page-cache flag set to "true" while code itself rewrites the grids or the combo, so
     * propertyChanged skips the setValue calls made during loading instead of treating them as
     * user edits.
     */
    private static final String ISCLICKACTORNODE = "isClickActOrNode";
    /**
     * Page-cache flag set to "true" by any user edit of an area, field or scope value.
     * beforeClosed prompts before discarding when it is true, and a successful save removes it.
     */
    private static final String IS_MODIFY = "isModify";
    /**
     * Page-cache flag for edits made to field rows. dealAreaDisplayItemClose uses it to decide
     * whether closing an area needs a confirmation.
     */
    private static final String IS_SUB_MODIFY = "isSubModify";
    private static final String SCOPEAREA = "scopearea";
    private static final String CONTENTAREA = "contentarea";
    /**
     * Used both as the key of the workflow combo field on the model and as a page-cache key
     * holding the scheme's performance workflow id. The two values are different things that share
     * one string.
     */
    private static final String WORKFLOW = "workflow";
    /**
     * Page-cache flag recording whether the dialog was opened for several schemes.
     * beforeDoOperation chooses between batchSave and updateDynamicPermission from it.
     */
    private static final String ISBATCH = "isbatch";
    /**
     * Page-cache flag that is "true" when at least one of activities 1, 4 or 8 is shown as a card.
     * When it is "false" the dialog goes straight to the finish panel.
     */
    private static final String ISCONTAINACT = "isContainAct";
    private static final String DYNPERMISSKEY = "dynpermiss";
    private static final String DYNPERMISSID = "dynpermissId";
    /**
     * Page-cache key holding the assessment form id. It is absent when the configuration has no
     * assessment form, and dealAreaDisplayItemOpen then does nothing.
     */
    private static final String ASSESSFORM = "assessform";
    /**
     * Page-cache flag that is "true" when the assessment form is missing or the TARGET_FORMU_LATE
     * node is not shown. Activity 8 and the finish panel then hide the area and scope tabs.
     */
    private static final String ISSUMMARY = "isSummary";

    /**
     * Builds the scheme-name labels in batch mode and puts a scheme into the excutescheme field,
     * which save later reads for the assessment form and workflow. In batch mode the
     * currentSelectMap parameter is a JSON object whose exeIds and exeNames lists must be aligned
     * by index and hold at least one entry.
     */
    @Override
    public void beforeBindData(EventObject e){
        super.beforeBindData(e);
        Object isBatch = getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        String exeSchemeId = (String)getView().getFormShowParameter().getCustomParam("executeschemeId");
        // Only a Boolean true parameter selects batch mode. Any other value, including the string
        // "true", takes the single-scheme branch.
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String,Object> idNameMap = (Map<String,Object>)SerializationUtils.fromJsonString(currentSelectMap,Map.class);
            List<Long> exeSchemeList = (List<Long>)idNameMap.get("exeIds");
            List<String> exeSchemeName = (List<String>)idNameMap.get("exeNames");
            //超过num个时，其余的折叠显示
            int num = 6;
            // With more than six schemes, the first six labels go into baseexcuteschem and the
            // rest into the collapsed excuteschemext container. With nine schemes, labels 0 to 5
            // are visible and 6 to 8 appear only after the expand label is clicked. Label keys use
            // the overall index, so they stay distinct across both containers.
            if(exeSchemeList.size() > num){
                Container fiveNum = (Container)getView().getControl("baseexcuteschem");
                List<Map<String, Object>> fiveControls = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < num; i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666","400");
                    fiveControls.add(orgFieldAp.createControl());
                }
                fiveNum.addControls(fiveControls);
                Container contentAp = (Container)getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for (int i = num; i < exeSchemeList.size(); i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666","400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                // 先隐藏掉，然后点击显示
                getView().setVisible(false, "packuppanel","excuteschemext");
            }else{
                // Six or fewer schemes all fit in excuteschemext, so the expand and collapse
                // panels are both hidden.
                Container contentAp = (Container)getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < exeSchemeList.size(); i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i, exeSchemeName.get(i), "100%", 12, "#666666","400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                getView().setVisible(false, "explanpanel","packuppanel");
            }
            getView().setVisible(false,"timeflagpanel","name","excutescheme");
            // The first scheme id fills excutescheme. Batch save reads the assessment form and
            // workflow from this field and sends them along with the list of all selected schemes.
            getModel().setValue("excutescheme",exeSchemeList.get(0));
        }else{
            // Single-scheme mode hides every batch-only panel and fills excutescheme from the
            // executeschemeId parameter when one is given.
            getView().setVisible(false,"explanpanel","packuppanel","excuteschemepanel","batchsetting");
            if(HRStringUtils.isNotEmpty(exeSchemeId)){
                getModel().setValue("excutescheme",Long.valueOf(exeSchemeId));
            }
        }
    }

    /**
     * 带颜色的文本控件
     *
     * @param id         文本key
     * @param name       文本名称
     * @param width      文本宽度
     * @param fontSize   文本字体大小
     * @param color      文本字体颜色
     * @param fontWeight 字体粗细
     * @return 文本控件
     */
    public LabelAp createColorLabelField(String id, String name, String width, int fontSize, String color, String fontWeight) {
        // Id and key get the same value so the label can be found by key. The width is passed as
        // text such as "100%", and shrink 0 with no text wrap keeps long scheme names on one line.
        LabelAp labelAp = new LabelAp();
        // 前台标识
        labelAp.setId(id);
        labelAp.setKey(id);
        // 标题
        labelAp.setName(new LocaleString(name));
        labelAp.setTextAlign("left");
        // 字体大小
        labelAp.setFontSize(fontSize);
        // 文本颜色
        labelAp.setForeColor(color);
        // 宽度
        labelAp.setWidth(new LocaleString(width));
        // 设置不换行
        labelAp.setAutoTextWrap(false);
        // 上移一点
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("5px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        // 字体粗细
        labelAp.setFontWeight(fontWeight);
        // 不收缩
        labelAp.setShrink(0);
        return labelAp;
    }

    /**
     * Runs the initial fill in a fixed order. The configuration query caches the workflow id,
     * summary flag and assessment form that the card builders read. The cards must exist before
     * showRightConfList, which reads the selected node row and ISCONTAINACT, and only then is the
     * first activity chosen. The whole sequence runs with ISCLICKACTORNODE set to "true", so none
     * of its setValue calls count as edits.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().getPageCache().put(ISCLICKACTORNODE, "true");
        DynamicPermissionConfigVO dynamicPermissionConfigVO = queryInitDynPermissionConfig();
        addAllCard();
        showRightConfList(dynamicPermissionConfigVO);
        chooseFirstActCard();
        setBatchSettingName();
        setEditPermissionConfig();
        getView().getPageCache().put(ISCLICKACTORNODE, "false");
        // Both modify flags are cleared after loading, so the dialog opens unmodified and closing
        // it right away raises no prompt.
        getView().getPageCache().put(IS_SUB_MODIFY, "false");
        getView().getPageCache().put(IS_MODIFY, "false");
        // The scheme lock is taken last. If another user holds it, the dialog notifies the parent
        // view and closes itself.
        addPermissionMutex();

    }

    /**
     * In batch mode copies the schemeCardName parameter into the batchsetting label. In single
     * mode that label stays hidden, as set in beforeBindData.
     */
    private void setBatchSettingName() {
        Object isBatch = getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        String title = "";
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String schemeCardName = (String) getView().getFormShowParameter().getCustomParam("schemeCardName");
            title = new LocaleString(schemeCardName).getLocaleValue();
            Label batchLabel  =  (Label) getControl("batchsetting");
            batchLabel.setText(new LocaleString(title).getLocaleValue());

        }

    }

    /**
     * Registers this plugin for row clicks on both card entries and the area grid; for clicks on
     * the finish panel, the scope and content labels and the expand and collapse labels; and for
     * F7 selection on scoreshowarea. Every handler in this class depends on these registrations.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry actEntry = (CardEntry) getView().getControl("actentryentity");
        actEntry.addRowClickListener(this);
        CardEntry nodeEntry = (CardEntry) getView().getControl("nodeentryentity");
        nodeEntry.addRowClickListener(this);
        addClickListeners("finishassessflex","finishassess",SCOPEAREA,CONTENTAREA);
        Label explanItem = (Label) getView().getControl("explanitem");
        explanItem.addClickListener(this);
        Label packupItem = (Label) getView().getControl("packupitem");
        packupItem.addClickListener(this);
        EntryGrid areaEntry = (EntryGrid) getView().getControl("contentareaentry");
        areaEntry.addRowClickListener(this);
        BasedataEdit scoreshowarea = (BasedataEdit) getView().getControl("scoreshowarea");
        scoreshowarea.addBeforeF7SelectListener(this);
    }

    /**
     * Dispatches on the event source. An activity-card click saves the previous selection and
     * rebuilds the page for the new activity; a node-card click saves the previous node and loads
     * the new one; both then click area row 0 so the field grid follows. A click on the area grid
     * only refreshes the field names and column visibility.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            if (HRStringUtils.equals("actentryentity", ((CardEntry) source).getKey())) {
                String lastSelectActStr = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
                int row = evt.getRow();
                DynamicObjectCollection actEntry = getModel().getEntryEntity("actentryentity");
                if (actEntry != null && actEntry.get(row).getDynamicObject("activitynode") != null) {
                    Object pkValue = actEntry.get(row).getDynamicObject("activitynode").getPkValue();
                    // Clicking the activity already selected returns at once. LAST_SELECT_ACT_ROW
                    // holds an activity id, so it is compared with the clicked card's primary key,
                    // and the finish sentinel 1500000000000000000 still fits in a long.
                    if (!ObjectUtils.isEmpty(lastSelectActStr)) {
                        long lastSelectRow = Long.parseLong(lastSelectActStr);
                        long rowId = Long.parseLong(String.valueOf(pkValue));
                        if (lastSelectRow == rowId) {
                            return;
                        }
                    }
                    // Exactly one card is marked isactselected. With three cards and row 1
                    // clicked, rows 0, 1 and 2 get false, true and false; later code finds the
                    // current activity by this flag.
                    for (int i = 0; i < actEntry.size(); i++) {
                        getView().getModel().setValue("isactselected", row == i, i);
                    }
                }
                DynamicObject activitynode = (DynamicObject) getModel().getValue("activitynode", row);
                //1.先将当前已选择节点竖向区域权限和显示字段权限选择内容保存起来
                dealEntryRowClickByAct(lastSelectActStr, activitynode);
                //2.刷新页面展示信息
                refreshPageByActNode(activitynode);
            } else if (HRStringUtils.equals("nodeentryentity", ((CardEntry) source).getKey())) {
                String lastSelectRowStr = getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                int row = evt.getRow();
                DynamicObjectCollection nodeEntry = getModel().getEntryEntity("nodeentryentity");
                // Node cards are compared by row index because LAST_SELECT_NODE_ROW stores a row
                // index, so clicking the selected row does nothing.
                if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                    int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                    if (lastSelectRow == row) {
                        return;
                    }
                }
                for (int i = 0; i < nodeEntry.size(); i++) {
                    getView().getModel().setValue("isnodeselected", row == i, i);
                }
                // The flags are set first so that the area-row click below finds the new node
                // through isnodeselected when it decides column visibility.
                dealEntryRowClickByNode(lastSelectRowStr, row, nodeEntry);
            }
            //3.重置竖向区域选中状态
            getView().getPageCache().put(ISCLICKACTORNODE, "false");
            // The loaders leave ISCLICKACTORNODE set to "true", and it is cleared just before this
            // point. Area row 0 is then selected and clicked programmatically, which re-enters
            // this method with the grid as source and refreshes the field names and columns for
            // the new node.
            EntryGrid entryGrid = (EntryGrid) getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        } else if (source instanceof EntryGrid) {
            if (HRStringUtils.equals("contentareaentry", ((EntryGrid) source).getKey())) {
                dealEntryRowClickByContentArea();
            }
        }
    }

    /**
     * Refreshes the field grid for the selected area row: it fills in field names from the
     * database, then sets which modify columns show, based on the activity and node. With no row
     * selected it instead selects and clicks row 0, which calls this method again with a
     * selection, and returns.
     */
    private void dealEntryRowClickByContentArea() {
        EntryGrid entryGrid = (EntryGrid) getControl("contentareaentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            //1.默认选中该节点下竖向区域第一条子面板
            entryGrid.selectRows(0);
            //2.触发entryRowClick事件
            entryGrid.entryRowClick(0);
            return;
        }
        DynamicObject areaContent =
            entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(selectRows[0]);
        dealContentFieldByAreaId(areaContent, selectRows[0]);
        //根据当前所选区域分录id,然后刷新页面上字段区域表格的栏位数据
        String lastSelectActStr = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        // LAST_SELECT_ACT_ROW must be set before any area click, otherwise parseLong fails. On the
        // finish panel (sentinel 1500000000000000000) both field modify columns are hidden.
        long lastSelectRow = Long.parseLong(lastSelectActStr);
        if (lastSelectRow == 1500000000000000000L) {
            //隐藏掉区域字段配置
            getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
            getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
        } else {
            DynamicObject actNode = null;
            DynamicObjectCollection actentryentity = getModel().getEntryEntity("actentryentity");
            if (actentryentity != null) {
                for (DynamicObject act : actentryentity) {
                    if (act.getBoolean("isactselected")) {
                        actNode = act.getDynamicObject("activitynode");
                        break;
                    }
                }
            }
            long actId = actNode != null ? actNode.getLong("id") : 0L;
            // Column visibility is adjusted only for activities 1, 4 and 8, and only when the
            // selected area has field rows; every other case keeps the current visibility. The
            // activity is read from the isactselected flag, so with no selected card actId is 0
            // and nothing changes.
            if (actId == 1L || actId == 4L || actId == 8L) {
                DynamicObjectCollection contentareaEntrys =
                    entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                if (contentareaEntrys != null && contentareaEntrys.size() > 0) {
                    DynamicObjectCollection fieldEntry =
                        contentareaEntrys.get(selectRows[0]).getDynamicObjectCollection("contentfieldentry");
                    if (fieldEntry != null && fieldEntry.size() > 0) {
                        long areaId = areaContent.getLong("areapageid");
                        if (actId == 8L) {
                            //隐藏掉区域字段配置
                            getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                            getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
                        } else if (actId == 1L) {
                            dealContentAreaFieldFormulateAct(areaId);
                        } else {
                            dealContentAreaFieldForOtherAct(areaId);

                        }
                        // Both grids are pushed to the client after the visibility change so the
                        // columns and scope rows redraw.
                        getView().updateView("contentfieldentry");
                        getView().updateView("scopeareaentry");
                    }
                }
            }
        }
    }

    /**
     * Column rules for activity 1, which depend on the node type of the selected node card. With
     * no node selected the id passed on is 0; if the lookup then finds nothing, nodeTypeId stays 0
     * and the general branch applies.
     */
    private void dealContentAreaFieldFormulateAct(long areaId) {
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = getModel().getEntryEntity("nodeentryentity");
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
        long nodeTypeId = 0L;
        if (flowDefNode != null) {
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            // nodetype is read without a null check, so every flow definition node reached here
            // must carry a node type.
            nodeTypeId = nodetype.getLong("id");
        }
        //1.指标确认节点：不需要考虑修改权限
        if (nodeTypeId == NodeTypeConstants.INDICATOR_CONFIRM) {
            getView().setVisible(Boolean.FALSE, "areamodifyitem");
            getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
            getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
            //2.指标审核节点：按审核人是否可编辑处理
        } else if (nodeTypeId == NodeTypeConstants.INDICATOR_AUDIT) {
            dealContentAreaFieldForIndicatorAudit(areaId, flowNodeId);
            //3.其他节点
        } else {
            // In the general case the employee information area keeps area-level modify but never
            // field-level modify or required. Every other area shows all three columns.
            if (areaId == ContentAreaUtils.EMP_INFO_AREA) {
                getView().setVisible(Boolean.TRUE, "areamodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
            } else {
                getView().setVisible(Boolean.TRUE, "areamodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmustinputitem");
            }
        }
    }

    /**
     * Column rules for activity 4. areamodifyitem is not touched here because
     * refreshPageByActNodeOther already hides it. Batch adjust and batch evaluate summary-score
     * nodes allow field editing only in the summary area; other nodes allow it everywhere except
     * the employee information area.
     */
    private void dealContentAreaFieldForOtherAct(long areaId) {
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = getModel().getEntryEntity("nodeentryentity");
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
        long nodeTypeId = 0L;
        if (flowDefNode != null) {
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
        if (nodeTypeId == NodeTypeConstants.BATCH_ADJUSTSUMSCORE || nodeTypeId == NodeTypeConstants.BATCH_EVALUSUMSCORE) {
            if (areaId == ContentAreaUtils.SUMMARY_AREA) { //汇总信息区
                getView().setVisible(Boolean.TRUE, "fieldmodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmustinputitem");
            } else {
                getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
            }
        } else {
            if (areaId == ContentAreaUtils.EMP_INFO_AREA) {
                getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
            } else {
                getView().setVisible(Boolean.TRUE, "fieldmodifyitem");
                getView().setVisible(Boolean.TRUE, "fieldmustinputitem");
            }
        }
    }

    /**
     * Column rules for an indicator audit node, taken from the first role defined on the node. If
     * the node has no roles, visibility is left as it was.
     */
    private void dealContentAreaFieldForIndicatorAudit(long areaId, long flowNodeId) {
        // 1.先判断当前节点的审核角色配置
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit"); //审核人是否可编辑
            if (reviewercanedit) {
                // 1.1.基本情况区域只能显示，不能修改
                getView().setVisible(Boolean.TRUE, "areamodifyitem");
                if (areaId == ContentAreaUtils.EMP_INFO_AREA) {
                    getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                    getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
                } else {
                    getView().setVisible(Boolean.TRUE, "fieldmodifyitem");
                    getView().setVisible(Boolean.TRUE, "fieldmustinputitem");
                }
            } else {
                // 1.2.审核人不可编辑时，不需要考虑修改权限
                getView().setVisible(Boolean.FALSE, "areamodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmodifyitem");
                getView().setVisible(Boolean.FALSE, "fieldmustinputitem");
            }
        }
    }

    /**
     * Switches from the node at row lastSelectRowStr to the node at row. The previous node's area
     * rows are saved under its flow node id, then the new node's rows are loaded from the cache.
     * lastSelectRowStr must parse as a row index, which holds because an activity switch always
     * resets it to "0". ISCLICKACTORNODE is left set to "true" for entryRowClick to clear.
     */
    private void dealEntryRowClickByNode(String lastSelectRowStr, int row, DynamicObjectCollection nodeEntry) {
        //1.先将已选择节点竖向区域权限更新到map中
        getView().getPageCache().put(ISCLICKACTORNODE, "true");
        String lastNodeId = nodeEntry.get(Integer.parseInt(lastSelectRowStr)).getString("flownode.id");
        // A null activity makes saveLastPermissSetting use lastNodeId as the cache key, unchanged.
        saveLastPermissSetting(null, lastNodeId);//记录之前的区域-字段设置结果
        //2.更新页面多选框
        long newNodeId = Long.parseLong(nodeEntry.get(row).getString("flownode.id"));
        dealContentAreaAndFieldSetter(null, false, newNodeId);
        //重置评估范围配置
        if (!"1".equals(getPageCache().get(LAST_SELECT_ACT_ROW))) {
            evalulateScopePermissionsSet(null, newNodeId, false);
        }
        //3.记录当前选中的环节行号
        getView().getPageCache().put(LAST_SELECT_NODE_ROW, String.valueOf(row));
    }

    /**
     * Switches activities. On the first activity click nothing has been shown yet, so it only
     * records the activity and node row 0. Otherwise it saves the previous selection, records the
     * workflow chosen for the previous activity, rebuilds the workflow combo and node cards for
     * the new activity, and loads the first node's settings from the cache.
     */
    private void dealEntryRowClickByAct(String lastSelectActStr, DynamicObject activitynode) {
        //保存上一次选中的节点权限配置情况
        if (ObjectUtils.isEmpty(lastSelectActStr)) {
            getView().getPageCache().put(LAST_SELECT_ACT_ROW, activitynode.getString("id"));
            getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
        } else {
            String lastNodeKey = "";
            //记录之前的区域-字段设置结果和配置结果
            saveLastPermissSetting(lastSelectActStr, lastNodeKey);
            getView().getPageCache().put(ISCLICKACTORNODE, "true");
            // Activity 8 has no workflow combo or node cards, so only the other activities rebuild
            // them. The workflow map must already exist, which buildWorkFlow ensures during
            // binding.
            if (activitynode.getLong("id") != 8L) {
                //2.保存流程映射信息
                String workflowMapString = getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
                Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
                // The combo value is stored under the previous activity id, so returning to that
                // activity later makes buildWorkFlow reselect the same workflow.
                workflowMap.put(lastSelectActStr, getModel().getValue(WORKFLOW));
                String newworkflowMapString = JSON.toJSONString(workflowMap);
                getView().getPageCache().put(WORKFLOWNODEMAPCACHE, newworkflowMapString);
                //3.重置流程配置
                buildWorkFlow(activitynode.getLong("id"));
                //4.重置环节配置
                addNodeCard();
            }
            //5.重置已选择竖向区域0号位置
            getView().getPageCache().put(LAST_SELECT_ACT_ROW, activitynode.getString("id"));
            getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
            String selectedNodeKey = "";
            // Activity 8 keeps its settings under the fixed key "8". Any other activity uses the
            // flow node id of its first node card.
            if (activitynode.getLong("id") == 8L) {
                selectedNodeKey = "8";
            } else {
                DynamicObjectCollection nodeEntry = getModel().getEntryEntity("nodeentryentity");
                // If the new activity has no node cards, the method returns before reloading and
                // the grids keep their previous content.
                if (nodeEntry == null || nodeEntry.isEmpty()) {
                    return;
                }
                int nodeIndex = 0;
                String newNodeId = nodeEntry.get(nodeIndex).getString("flownode.id");
                selectedNodeKey = newNodeId;
            }
            dealContentAreaAndFieldSetter(null, false, Long.valueOf(selectedNodeKey));
            // 当前选中的不是环节1时，重置评估范围权限设置
            if (!"1".equals(getPageCache().get(LAST_SELECT_ACT_ROW))) {
                evalulateScopePermissionsSet(null, Long.valueOf(selectedNodeKey), false);
            }
        }
    }


    /**
     * 重构评估范围配置面板
     * @param dynamicPermissionConfigVO
     * @param nodeId
     * @param isFirst
     */
    private void evalulateScopePermissionsSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId, Boolean isFirst) {
        // Rebuilds the scope grid for nodeId. On first load it also writes the evalulatescope
        // cache, a JSON object from node key to serialized scope rows, built from the
        // configuration for every node; later calls read only the cache. The grid is always
        // emptied first, so a node with no entry ends up with no scope rows.
        IEntryOperate  entryOperate =  getModel();
        entryOperate.getEntryEntity("scopeareaentry");
        entryOperate.deleteEntryData("scopeareaentry");
        if (isFirst) {
            Map<String, String> permissMap = new HashMap<>(16);
            getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
            // 将各节点的评估范围缓存
            DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_permissionsetting");
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("scopeareaentry");
            // On first load the configuration must carry a scope map and each list in it must be
            // non-empty, since the first element's seq is read before sorting.
            for (Map.Entry<Long, List<ScopeAreaEntry>> entry : dynamicPermissionConfigVO.getScopeAreaEntriesMap().entrySet()) {
                List<DynamicObject> scopeList =  new ArrayList<>(10);
                //按序排列
                if(entry.getValue().get(0).getSeq() != null){
                    entry.getValue().sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
                }
                for (int i = 0; i < entry.getValue ().size(); i++) {
                    DynamicObject dynamicObject = contentareaColl.addNew();
                    ScopeAreaEntry scopeAreaEntry = entry.getValue().get(i);
                    dynamicObject.set("score", scopeAreaEntry.getScoreContentId());
                    dynamicObject.set("scope", scopeAreaEntry.getScoreShowAreaId());
                    // scopeseq is rewritten as the position after sorting, so gaps disappear: seqs
                    // 3, 1 and 7 become rows 0, 1 and 2 in the order 1, 3, 7.
                    dynamicObject.set("scopeseq", i);
                    scopeList.add(dynamicObject);
                }
                // Rows are serialized with the form's scopeareaentry type, the same type that the
                // non-first branch and setScopeAreaEntriesMap use to deserialize them.
                String areaListStr = DynamicObjectSerializeUtil.serialize(scopeList.toArray(),
                    getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                permissMap.put(String.valueOf (entry.getKey()), areaListStr);
            }
            String selectActMap = JSON.toJSONString(permissMap);
            getView().getPageCache().put("evalulatescope", selectActMap);
            List<ScopeAreaEntry> scopeAreaEntryS = dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(nodeId);
            // 当前节点没有评估范围配置时直接返回
            if(null == scopeAreaEntryS){
                return;
            }
            //按序排列
            if(scopeAreaEntryS.get(0).getSeq() != null){
                scopeAreaEntryS.sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
            }
            for (int i = 0; i < scopeAreaEntryS.size(); i++) {
                // Each row gets the visible base-data fields plus the plain id fields score, scope
                // and scopeseq; the id fields are what assemblescopeAreaEntries and the cache read
                // back.
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                //分录赋值
                getModel().setValue("scorecontent",scopeAreaEntryS.get(i).getScoreContentId(),row);
                getModel().setValue("scoreshowarea",scopeAreaEntryS.get(i).getScoreShowAreaId(),row);
                //临时传值
                getModel().setValue("score",scopeAreaEntryS.get(i).getScoreContentId(),row);
                getModel().setValue("scope",scopeAreaEntryS.get(i).getScoreShowAreaId(),row);
                getModel().setValue("scopeseq",i,row);
            }
            getView().updateView("scopeareaentry");
        } else {
            // Needs the evalulatescope cache written on first load. A node without an entry, or
            // with an empty string, leaves the grid empty. This branch does not call updateView;
            // that is left to the caller.
            String selectMapString = getView().getPageCache().get("evalulatescope");
            Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
            if(StringUtils.isEmpty(permissMap.get(nodeId.toString()))){
                return;
            }
            Object[] cacheScopeEntry = DynamicObjectSerializeUtil
                .deserialize(permissMap.get(nodeId.toString()),
                    getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
            if(null == cacheScopeEntry){
                return;
            }
            for (int i = 0; i < cacheScopeEntry.length; i++) {
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                //分录赋值
                getModel().setValue("scorecontent",((DynamicObject)cacheScopeEntry[i]).get("score"),row);
                getModel().setValue("scoreshowarea",((DynamicObject)cacheScopeEntry[i]).get("scope"),row);
                //临时传值
                getModel().setValue("score",((DynamicObject)cacheScopeEntry[i]).get("score"),row);
                getModel().setValue("scope",((DynamicObject)cacheScopeEntry[i]).get("scope"),row);
                getModel().setValue("scopeseq",((DynamicObject)cacheScopeEntry[i]).get("scopeseq"),row);
            }
        }
    }

    /**
     * Picks the layout by activity: 1 shows the modify columns and only the content tab, 8 shows
     * the read-only result panel, and any other id shows both tabs. It then repaints the finish
     * panel white with dark text, so it no longer looks selected after dealClickFinishAct gave it
     * the theme colour.
     */
    private void refreshPageByActNode(DynamicObject activitynode) {
        if (activitynode.getLong("id") == 1L) {
            refreshPageByActNodeFormulate();
        } else if (activitynode.getLong("id") == 8L) {
            refreshPageByActNodeConfirm();
        } else {
            refreshPageByActNodeOther();
        }
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#ffffff");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc", "#212121");
        getView().updateControlMetadata("finishassessflex", bcstyle);
        getView().updateControlMetadata("finishassess", fcstyle);
    }

    /**
     * Layout for activities other than 1 and 8: workflow and node cards shown, area modify hidden,
     * field modify and required shown, both tabs visible. Clicking the scope label runs click(),
     * which restyles both labels and activates tabpageap. The flexpanelap8 background is set to
     * light grey.
     */
    private void refreshPageByActNodeOther() {
        getView().setVisible(true, WORKFLOW);
        getView().setVisible(true, "nodeentryentity");
        getView().setVisible(false, "areamodifyitem");
        getView().setVisible(true, "fieldmodifyitem");
        getView().setVisible(true, "fieldmustinputitem");
        getView().setVisible(false, "flexpanelap11");
        getView().setVisible(true, CONTENTAREA);
        getView().setVisible(true, SCOPEAREA);
        getView().setVisible(true, "flexpanelap21");
        getView().setVisible(true, "tabpageap");
        Label label = (Label) getView().getControl(SCOPEAREA);
        label.click();
        Tab tabap = (Tab) getView().getControl("tabap");
        tabap.activeTab("tabpageap");
        AdvContainer areaContainer = (AdvContainer) getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "PermissionDynamicSettingPlugin_0",
            "opmc-epa-formplugin", new Object[] {})));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer = (AdvContainer) getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限", "PermissionDynamicSettingPlugin_1",
            "opmc-epa-formplugin", new Object[] {})));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        getView().updateControlMetadata("flexpanelap8", otherbcstyle);
    }

    /**
     * Layout for activity 8: no workflow, no node cards and no modify columns, plus the result
     * panel with its explanatory text. When ISSUMMARY is "true" the tab area is hidden altogether;
     * otherwise the scope tab is activated as for other activities, and the panel background is
     * set to light blue.
     */
    private void refreshPageByActNodeConfirm() {
        getView().setVisible(false, WORKFLOW);
        getView().setVisible(false, "nodeentryentity");
        getView().setVisible(false, "areamodifyitem");
        getView().setVisible(false, "fieldmodifyitem");
        getView().setVisible(false, "fieldmustinputitem");
        getView().setVisible(true, "flexpanelap11");
        Label resultLab = (Label) getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("结果确认的查看范围为被考核人本人的评估记录、评估表单内容、汇总信息区内容",
            "PermissionDynamicSettingPlugin_2", "opmc-epa-formplugin", new Object[] {}));
        AdvContainer areaContainer = (AdvContainer) getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "PermissionDynamicSettingPlugin_0",
            "opmc-epa-formplugin", new Object[] {})));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer = (AdvContainer) getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(
            ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示权限", "PermissionDynamicSettingPlugin_3", "opmc-epa-formplugin", new Object[] {})));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        String isSummary = getView().getPageCache().get(ISSUMMARY);
        if ("true".equals(isSummary)) {
            getView().setVisible(false, "tabpageap");
            getView().setVisible(false, SCOPEAREA);
            getView().setVisible(false, CONTENTAREA);
            getView().setVisible(false, "flexpanelap21");  // 区域面板
        } else {
            getView().setVisible(true, CONTENTAREA);
            getView().setVisible(true, SCOPEAREA);
            getView().setVisible(true, "flexpanelap21");
            getView().setVisible(true, "tabpageap");
            Label label = (Label) getView().getControl(SCOPEAREA);
            label.click();
            Tab tabap = (Tab) getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "#E1EFFF");
        getView().updateControlMetadata("flexpanelap8", bcstyle);
    }

    /**
     * Layout for activity 1: workflow, node cards and all three modify columns shown; the scope
     * tab, both tab header labels and the result panel hidden. The content label is clicked so
     * click() activates tabpageap1. The scope tab stays hidden, and the scope cache steps
     * elsewhere are skipped while activity 1 is current.
     */
    private void refreshPageByActNodeFormulate() {
        getView().setVisible(true, WORKFLOW);
        getView().setVisible(true, "nodeentryentity");
        getView().setVisible(true, "areamodifyitem");
        getView().setVisible(true, "fieldmodifyitem");
        getView().setVisible(true, "fieldmustinputitem");
        getView().setVisible(false, "tabpageap");
        getView().setVisible(false, SCOPEAREA);
        getView().setVisible(false, CONTENTAREA);
        getView().setVisible(false, "flexpanelap21");
        getView().setVisible(false, "flexpanelap11");
        Label label = (Label) getView().getControl(CONTENTAREA);
        label.click();
        AdvContainer areaContainer = (AdvContainer) getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示、修改权限", "PermissionDynamicSettingPlugin_4",
            "opmc-epa-formplugin", new Object[] {})));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer = (AdvContainer) getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示、编辑、必填权限", "PermissionDynamicSettingPlugin_1",
            "opmc-epa-formplugin", new Object[] {})));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        Map<String, Object> otherbcstyle = new HashMap<String, Object>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        getView().updateControlMetadata("flexpanelap8", otherbcstyle);
    }

    /**
     * 默认选中第一张节点卡片
     */
    private void chooseFirstActCard() {
        // Opens the dialog on the first activity card when one exists. Otherwise it registers for
        // clicks on the finish label and clicks it, so the dialog opens on the finish panel.
        String isContainAct = getView().getPageCache().get(ISCONTAINACT);
        if ("true".equals(isContainAct)) {
            CardEntry nodeCard = (CardEntry) getControl("actentryentity");
            nodeCard.selectCard(0);
        } else {
            Label finishassessflex = (Label) getView().getControl("finishassess");
            if (finishassessflex instanceof ISuportClick) {
                ((ISuportClick) finishassessflex).addClickListener(this);
            }
            finishassessflex.click();
        }
    }


    /**
     * 增加所有考核节点卡片
     */
    private void addAllCard() {
        // Builds the activity cards first because that sets ISCONTAINACT, then the workflow combo
        // for activity 1, then node cards for whichever workflow the combo now holds. If activity
        // 1 is not shown, the combo gets no items, WORKFLOW stays unset and no node cards are
        // created.
        addActivityCard();
        buildWorkFlow(1L);
        addNodeCard();
    }

    private void addNodeCard() {
        // Replaces every node card with the rows from dealWithNodeSetter in one batch between
        // beginInit and endInit, then pushes the entry to the client. The first new row is the
        // selected one.
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        dealWithNodeSetter(setter);
        model.deleteEntryData("nodeentryentity");
        model.batchCreateNewEntryRow("nodeentryentity", setter);
        model.endInit();
        getView().updateView("nodeentryentity");
    }

    /**
     * Adds one row per node definition of the workflow held in the combo, with the first row
     * selected and a one-based sequence: three nodes give (n1, true, 1), (n2, false, 2) and (n3,
     * false, 3). An empty combo adds no rows, and the cast expects the combo to return its value
     * as a String.
     */
    private void dealWithNodeSetter(TableValueSetter setter) {
        setter.addField("flownode");
        setter.addField("isnodeselected");
        setter.addField("nodeseq");
        int seq = 0;
        Object workflow = getModel().getValue(WORKFLOW);
        if (!ObjectUtils.isEmpty(workflow)) {
            long workflowId = Long.parseLong((String) getModel().getValue(WORKFLOW));
            DynamicObjectCollection allNodeDefs = FLOWDEFPROC_DOMAIN_SERVICE.getAllNodeDefByWorkflowId(workflowId);
            for (int i = 0; i < allNodeDefs.size(); i++) {
                setter.addRow(new Object[] {allNodeDefs.get(i).getPkValue(), seq == i ? true : false, i + 1});
            }
        }
    }


    /**
     * 重构流程配置下拉框
     *
     * @param actId 当前环节
     */
    private void buildWorkFlow(Long actId) {
        // Fills the workflow combo for activity actId. An item is added for each flow entry whose
        // passnode equals actId, whose workflow has publishstatus 20 and whose entry is enabled,
        // but only when the activity is shown in the performance workflow. The selected value is
        // the one recorded for actId in the workflow map, or else the first item.
        String workflowCache = getView().getPageCache().get("workflow");
        long perfWorkFlowId = Long.parseLong(workflowCache);
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection flowEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
        DynamicObjectCollection entries = workFlowDynObj.getDynamicObjectCollection("entryentity");
        // showMap maps a node id to its isshow flag; an activity missing from it counts as hidden.
        Map<Long, Boolean> showMap = new HashMap<>(16);
        for (DynamicObject entry : entries) {
            showMap.put(entry.getLong("node.id"), entry.getBoolean("isshow")); //某个环节的isshow情况
        }
        List<ComboItem> list = new ArrayList<>(10);
        for (DynamicObject flowEntry : flowEntryEntity) {
            if (showMap.containsKey(actId) && showMap.get(actId)) {
                if (flowEntry.getLong("passnode") == actId) {
                    DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowEntry.getLong("flowvid"));
                    if (!ObjectUtils.isEmpty(workflow) && workflow.getInt("publishstatus") == 20 && flowEntry.getBoolean("isenable")) {
                        String name = workflow.getString("name");
                        ComboItem item = new ComboItem();
                        item.setId(String.valueOf(workflow.getPkValue()));
                        item.setCaption(new LocaleString(name));
                        item.setValue(String.valueOf(workflow.getPkValue()));
                        list.add(item);
                    }
                }
            }
        }
        ComboEdit comboEdit = (ComboEdit) getControl(WORKFLOW);
        comboEdit.setComboItems(list);
        String workflowMapString = getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
        //1.如果已有记录，则取记录中结果
        Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
        // A null map means this is the first call. The map is created empty at the end of the else
        // branch, and every later reader of WORKFLOWNODEMAPCACHE relies on it existing.
        if (workflowMap != null) {
            if (workflowMap.get(String.valueOf(actId)) != null) {
                // Recorded values were taken from the combo and are cast back to String before
                // parsing.
                getModel().setValue(WORKFLOW, Long.parseLong((String) workflowMap.get(String.valueOf(actId))));
            } else {
                // 如果已经有记录,但此节点搜索没有记录的情况,默认选择第一个
                if (list != null && list.size() > 0) {
                    getModel().setValue(WORKFLOW, list.get(0).getId());
                }
            }
            //2.没有，则取默认第一项
        } else {
            // 如果是默认初始状态，全部为空的情况,默认选择第一个
            if (list != null && list.size() > 0) {
                // With no record for any activity yet, the first listed workflow is chosen; an
                // empty list leaves the combo unset.
                getModel().setValue(WORKFLOW, list.get(0).getId());
            }
            Map<String, String> flowNodeMap = Maps.newHashMapWithExpectedSize(2);
            String flowNodeMapString = JSON.toJSONString(flowNodeMap);
            getView().getPageCache().put(WORKFLOWNODEMAPCACHE, flowNodeMapString);
        }
        getView().updateView(WORKFLOW);
    }



    /**
     * Replaces the activity cards in one batch, the same way addNodeCard replaces the node cards.
     */
    private void addActivityCard() {
        AbstractFormDataModel model = (AbstractFormDataModel) getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        dealWithActivitySetter(setter);
        model.deleteEntryData("actentryentity");
        model.batchCreateNewEntryRow("actentryentity", setter);
        model.endInit();
        getView().updateView("actentryentity");
    }

    /**
     * Reads the performance workflow's entries and adds a card, in entry order, for each of
     * activities 1, 4 and 8 that is shown, naming it by its custom name. Only the first card added
     * is selected: for entries 1 shown, 4 hidden and 8 shown, the cards are 1 (selected) and 8,
     * and ISCONTAINACT becomes "true".
     */
    private void dealWithActivitySetter(TableValueSetter setter) {
        setter.addField("activitynode");
        setter.addField("isactselected");
        setter.addField("activityname");
        //重构环节
        //1.先查询所有目标环节
        String workflowCache = getView().getPageCache().get(WORKFLOW);
        long perfWorkFlowId = Long.parseLong(workflowCache);
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity"); //流程配置中各环节是否显示的情况
        // Maps node id to custom name, with null turned into an empty string; on a duplicate node
        // id the later entry wins.
        Map<Long, String> nodeNameMap = workEntryEntity.stream()
            .collect(Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"),
                data -> data.getString("customname") == null ? "" : data.getString("customname"), (key1, key2) -> key2));
        getView().getPageCache().put(ISCONTAINACT, "false");
        long[] ids = {1, 4, 8};
        int seq = 0;
        int actseq = 0;
        // ISCONTAINACT was reset to "false" just before this loop, so it ends up "true" only if
        // some card is added.
        for (int i = 0; i < workEntryEntity.size(); i++) {
            int index = i;
            if (Arrays.stream(ids).anyMatch(actId -> actId == workEntryEntity.get(index).getLong("node.id"))) {
                if (workEntryEntity.get(index).getBoolean("isshow")) { //对这三个环节是否显示的判断
                    getView().getPageCache().put(ISCONTAINACT, "true");
                    long id = workEntryEntity.get(i).getLong("node.id");
                    setter.addRow(new Object[] {id, seq == actseq ? true : false, nodeNameMap.get(id)});
                    actseq++;
                }
            }
        }
    }

    /**
     * Applies the checkbox dependency rules while the user edits, and skips them while
     * ISCLICKACTORNODE is "true". Ticking required also ticks display and modify; ticking modify
     * ticks display; unticking display clears modify and required; ticking area modify ticks area
     * display. Each setValue made here can raise propertyChanged again, so one tick can cascade
     * through several handlers.
     */
    @Override

    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        String isClickActOrNode = getView().getPageCache().get(ISCLICKACTORNODE);
        //1.判断是否是切换页签或节点导致刷新
        if (!"true".equals(isClickActOrNode)) {
            if (HRStringUtils.equals(name, WORKFLOW)) {
                dealPropertyChangeByWorkFlow();
            } else {
                // The row comes from the first change. For area columns it is the area row; for
                // field columns it is the field row within the current area.
                int row = args.getChangeSet()[0].getRowIndex();
                if ("areadisplayitem".equals(name)) {
                    getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) getModel().getValue("areadisplayitem", args.getChangeSet()[0].getRowIndex());
                    DynamicObjectCollection subentry = getModel().getEntryEntity("contentfieldentry");
                    // Counts the displayed fields in the current area. If the area is switched on
                    // while some field is already displayed, the presets are not reapplied.
                    long subCount = subentry.stream().filter(sub -> {
                        return (Boolean) sub.get("fielddisplayitem");
                    }).count();
                    if (isSelect) {
                        if (subCount > 0) {
                            return;
                        }
                        dealAreaDisplayItemOpen(row);
                    } else {
                        dealAreaDisplayItemClose(subentry);
                    }
                } else if ("areamodifyitem".equals(name)) {
                    getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) getModel().getValue("areamodifyitem", args.getChangeSet()[0].getRowIndex());
                    if (isSelect) {
                        // setValue without a row index targets the current area row.
                        getModel().setValue("areadisplayitem", true);
                    }
                } else if ("fielddisplayitem".equals(name)) {
                    getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) getModel().getValue("fielddisplayitem", args.getChangeSet()[0].getRowIndex());
                    if (!isSelect) {
                        dealFieldDisplayItemClose(row);
                    } else {
                        dealFieldDisplayItemOpen(args, row);
                    }
                    getView().getPageCache().put(IS_SUB_MODIFY, "true");
                } else if ("fieldmodifyitem".equals(name)) {
                    getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) getModel().getValue("fieldmodifyitem", args.getChangeSet()[0].getRowIndex());
                    if (isSelect) {
                        dealFieldModifyItemOpen(args, row);
                    } else {
                        getModel().setValue("fieldmustinputitem", false, row);
                    }
                    getView().getPageCache().put(IS_SUB_MODIFY, "true");
                } else if ("fieldmustinputitem".equals(name)) {
                    getView().getPageCache().put(IS_MODIFY, "true");
                    Boolean isSelect = (Boolean) getModel().getValue("fieldmustinputitem", args.getChangeSet()[0].getRowIndex());
                    if (isSelect) {
                        // Required implies editable and visible, so both are forced on; the
                        // display handler then ticks the area display as well.
                        getModel().setValue("fielddisplayitem", true, row);
                        getModel().setValue("fieldmodifyitem", true, row);
                    }
                    getView().getPageCache().put(IS_SUB_MODIFY, "true");
                } else if("scoreshowarea".equals(name)){
                    // Copies the chosen show area's id into the scope field of the same row, since
                    // caching and save read that field. The edit counts as a modification only
                    // when the old and new values both exist and their ids differ, so first
                    // picking a value or clearing it leaves IS_MODIFY alone.
                    ChangeData changeData = args.getChangeSet()[0];
                    DynamicObject oldValue = (DynamicObject)changeData.getOldValue();
                    DynamicObject newValue = (DynamicObject)changeData.getNewValue();
                    getModel().getEntryEntity("scopeareaentry").get(args.getChangeSet()[0].getRowIndex()).set("scope", newValue == null ? null : newValue.getPkValue());
                    if(oldValue != null && newValue != null && oldValue.getLong("id") != newValue.getLong("id")){
                        //标记为已修改
                        getView().getPageCache().put(IS_MODIFY, "true");
                    }
                }
                // Every handled change ends by redrawing the field grid, which also shows field
                // ticks changed with set rather than setValue.
                getView().updateView("contentfieldentry");
            }
        }
    }

    /**
     * Showing a field also shows its area. If the current node's first role lets the reviewer
     * edit, showing the NORAML_EVALMODE field also makes it editable and required. Without a
     * current node card, showing the area is the only effect.
     */
    private void dealFieldDisplayItemOpen(PropertyChangedArgs args, int row) {
        getModel().setValue("areadisplayitem", true);
        DynamicObject flowNode = (DynamicObject) getModel().getValue("flownode");
        if (flowNode == null) {
            return;
        }
        long flowNodeId = flowNode.getLong("id");
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {  //可编辑
                long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
                if (fieldId == AllFieldEnum.NORAML_EVALMODE.getValue()) {
                    getModel().setValue("fieldmodifyitem", true, row);
                    getModel().setValue("fieldmustinputitem", true, row);
                }
            }
        }
    }

    /**
     * Runs after the field was unticked, so the count already excludes it. When no displayed field
     * remains, it sets allFiledClose and unticks the area; the area handler reads that flag, when
     * field edits were already recorded, to close without asking. The field's modify and required
     * ticks are always cleared.
     */
    private void dealFieldDisplayItemClose(int row) {
        //如果当前字段配置都被关闭，则同时将区域勾选取消
        long countClose = getModel().getEntryEntity("contentfieldentry").stream().filter(node -> {
            Boolean isnodeSelect = (Boolean) node.get("fielddisplayitem");
            if (isnodeSelect) {
                return true;
            }
            return false;
        }).count();
        if (countClose == 0L) {
            getView().getPageCache().put("allFiledClose", "true");
            getModel().setValue("areadisplayitem", false);
        }
        getModel().setValue("fieldmodifyitem", false, row);
        getModel().setValue("fieldmustinputitem", false, row);
    }

    /**
     * Making a field editable also shows it. When the current node's first role lets the reviewer
     * edit, the NORAML_WEIGHT, NORAML_INDICATOR_SCORE, NORAML_NAME, NORAML_EVALUATION_TYPE and
     * PLUS_MINUS_EVALUATION_TYPE fields also become required. The SUM_OSE field becomes required
     * whatever the role.
     */
    private void dealFieldModifyItemOpen(PropertyChangedArgs args, int row) {
        getModel().setValue("fielddisplayitem", true, row);
        DynamicObject flowNode = (DynamicObject) getModel().getValue("flownode");
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {
                if (fieldId == AllFieldEnum.NORAML_WEIGHT.getValue() || fieldId == AllFieldEnum.NORAML_INDICATOR_SCORE.getValue()
                    || fieldId == AllFieldEnum.NORAML_NAME.getValue() || fieldId == AllFieldEnum.NORAML_EVALUATION_TYPE.getValue()) {
                    getModel().setValue("fieldmustinputitem", true, row);
                }
                if (fieldId == AllFieldEnum.PLUS_MINUS_EVALUATION_TYPE.getValue()) {
                    getModel().setValue("fieldmustinputitem", true, row);
                }
            }
        }

        if (fieldId == AllFieldEnum.SUM_OSE.getValue()) { // 汇总信息区域字段
            getModel().setValue("fieldmustinputitem", true, row);
        }
    }

    /**
     * 关闭区域时，
     * 如区域字段权限无修改，则直接关闭显示区域权限
     * 如区域字段权限有修改，关闭确认提示：区域权限字段已配置，如关闭区域显示，则区域内原有字段权限设置会恢复默认值，已配置数据会被清空，请确认。
     * @param subentry
     */
    private void dealAreaDisplayItemClose(DynamicObjectCollection subentry) {
        // Has three outcomes. With no field edits recorded, area modify and every field tick are
        // cleared at once. With field edits recorded and every field already closed, only area
        // modify is cleared. With field edits recorded and fields still open, a confirmation
        // decides, in confirmCallBack. Field ticks are cleared with set on the row objects, which
        // bypasses the property handlers.
        Boolean isSubModify = Boolean.valueOf(getView().getPageCache().get(IS_SUB_MODIFY));
        if (isSubModify) {
            Boolean allFiledClose = Boolean.valueOf(getView().getPageCache().get("allFiledClose"));
            if (allFiledClose) {
                // 全部字段都关闭时
                getModel().setValue("areamodifyitem", false);
            } else {
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("closeAreadisplay", this);
                getView().showConfirm(ResManager.loadKDString("区域权限字段已配置，如关闭区域显示，则区域内原有字段权限设置会恢复默认值，已配置数据会被清空，请确认。",
                    "PermissionDynamicSettingPlugin_5", "opmc-epa-formplugin", new Object[] {}), MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        } else {
            // 在未修改的情况下
            getModel().setValue("areamodifyitem", false);
            subentry.forEach(sub -> {
                sub.set("fielddisplayitem", false);
                sub.set("fieldmodifyitem", false);
                sub.set("fieldmustinputitem", false);
            });
        }
        // The flag is single-use: it is removed whichever branch ran.
        getView().getPageCache().remove("allFiledClose");
    }

    /**
     * 开启区域权限时，按预置配置重置区域内字段权限
     *
     * @param row .
     */
    private void dealAreaDisplayItemOpen(int row) {
        // Resets the area's field rows to the preset permissions when an area is switched on. It
        // finds the score system's area entry whose areaconf matches the row's areapageinsid and
        // asks ContentAreaUtils for presets for the current activity and node. It then writes the
        // first result's area modify, and each preset field sorted by seq, into that area. Without
        // an assessment form in the cache nothing happens.
        String assessFormId = getView().getPageCache().get(ASSESSFORM);
        if (assessFormId == null) {
            return;
        }
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));
        // 先查询区域选项
        EntryGrid entryGrid = (EntryGrid) getControl("contentareaentry");
        DynamicObject selectArea =
            entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(row);
        DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
        // Holds at most one entry, the first area configuration that matches, which is all
        // processOthersArea receives.
        DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
        for (DynamicObject area : areaColls) {
            if (area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
                selectAreaColls.add(area);
                break;
            }
        }
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        String laseSelectActRow = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        // Activity 8 and the finish sentinel have no node card, so presets are requested with node
        // id and node type 0. Other activities pass the flow definition node behind the selected
        // node row.
        if ("8".equals(laseSelectActRow) || "1500000000000000000".equals(laseSelectActRow)) {
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.parseLong(laseSelectActRow), areaCollBO, 0L,
                0L);
        } else {
            DynamicObjectCollection nodeEntry = getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
            String laseSelectNodeRow = getView().getPageCache().get(LAST_SELECT_NODE_ROW);
            String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
            DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.parseLong(lastNodeId));
            Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.parseLong(laseSelectActRow), areaCollBO,
                flowDefNodeObj.getLong("id"), nodeTypeId);
        }
        if (contentAreaEntryList != null && contentAreaEntryList.size() > 0) {
            getModel().setValue("areamodifyitem", contentAreaEntryList.get(0).getAreaModify(), row);
            List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
            // 重构字段面板
            List<ContentFieldEntry> fieldList =
                contentfieldEntrys.stream().sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());
            // Preset fields are written by position after sorting, so the i-th preset overwrites
            // the i-th field row of the area; the existing field rows are expected to follow the
            // same seq order.
            for (int i = 0; i < fieldList.size(); i++) {
                getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
                getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
                getModel().setValue("fielddisplayitem", fieldList.get(i).getFieldDisplay(), i, row);
                getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
                getModel().setValue("fieldmustinputitem", fieldList.get(i).getFieldMustInput(), i, row);
                getModel().setValue("fielddissettings", fieldList.get(i).getFieldDisplaySetting(), i, row);
                getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
                getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
                getModel().setValue("fieldseq", fieldList.get(i).getSeq(), i, row);
            }
        }
    }

    /**
     * Handles a new workflow chosen in the combo. The order matters: the workflow is recorded for
     * the current activity, and the current node's area and scope rows are saved while the node
     * cards still belong to the old workflow. Only then are the node cards rebuilt for the new
     * workflow, node row 0 loaded from the cache and area row 0 clicked.
     */
    private void dealPropertyChangeByWorkFlow() {
        //1.记录当前已选择的节点映射流程
        String workflowMapString = getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
        Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
        String actId = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        workflowMap.put(actId, getModel().getValue(WORKFLOW));
        String newworkflowMapString = JSON.toJSONString(workflowMap);
        getView().getPageCache().put(WORKFLOWNODEMAPCACHE, newworkflowMapString);
        //2.先将已选择节点竖向区域权限更新到map中
        DynamicObjectCollection nodeEntry = getModel().getEntryEntity("nodeentryentity");
        String laseSelectNodeRow = getView().getPageCache().get(LAST_SELECT_NODE_ROW);
        String lastNodeKey = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
        // Saved under the old node's flow node id; a null activity makes saveLastPermissSetting
        // use this key unchanged.
        saveLastPermissSetting(null, lastNodeKey);
        cacheLastNodeScopePermissionsInfo(lastNodeKey);//保存上次选择的结果
        //3.重置环节配置
        addNodeCard();
        getView().getPageCache().put(ISCLICKACTORNODE, "true");
        //4.重置已选择竖向区域0号位置
        getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
        //5.更新页面多选框
        DynamicObjectCollection newNodeEntry = getModel().getEntryEntity("nodeentryentity");
        // Row 0 of the rebuilt cards is read without a size check, so the new workflow must have
        // at least one node definition.
        dealContentAreaAndFieldSetter(null, false, newNodeEntry.get(0).getLong("flownode.id"));
        getView().getPageCache().put(ISCLICKACTORNODE, "false");
        //选中第一个竖向区域行
        EntryGrid entryGrid = (EntryGrid) getControl("contentareaentry");
        // Registering again before the programmatic click makes sure the area grid's row click
        // reaches entryRowClick.
        entryGrid.addRowClickListener(this);
        entryGrid.selectRows(0);
        entryGrid.entryRowClick(0);
    }

    /**
     * Routes clicks by control key; contains("finishassess") matches both the finish panel and its
     * label. The scope and content labels swap their styles and switch the tab page, and the
     * expand and collapse labels show or hide the extra scheme names.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (key.contains("finishassess")) {
            dealClickFinishAct();
        } else if (HRStringUtils.equals(key, SCOPEAREA)) {
            getView().updateControlMetadata(SCOPEAREA, getStyleMap(SCOPEAREA, true));
            getView().updateControlMetadata(CONTENTAREA, getStyleMap(CONTENTAREA, false));
            Tab tab = (Tab) getControl("tabap");
            tab.activeTab("tabpageap");
        } else if (HRStringUtils.equals(key, CONTENTAREA)) {
            getView().updateControlMetadata(CONTENTAREA, getStyleMap(CONTENTAREA, true));
            getView().updateControlMetadata(SCOPEAREA, getStyleMap(SCOPEAREA, false));
            Tab tab = (Tab) getControl("tabap");
            tab.activeTab("tabpageap1");
        } else if (HRStringUtils.equals(key, "explanitem")) {
            showMoreExecuteSchemeLabel();
        } else if (HRStringUtils.equals(key, "packupitem")) {
            pickUpExecuteSchemeLabel();
        }
    }

    /**
     * Switches to the finish panel, keyed by the sentinel 1500000000000000000; a second click
     * returns at once. The sentinel is written before saving, so the scope check in
     * saveLastPermissSetting sees it rather than the previous activity, and scope rows are cached
     * even when leaving activity 1.
     */
    private void dealClickFinishAct() {
        String lastSelectActStr = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        if (!ObjectUtils.isEmpty(lastSelectActStr)) {
            long lastSelectRow = Long.parseLong(lastSelectActStr);
            if (lastSelectRow == 1500000000000000000L) {
                return;
            }
        }
        getView().getPageCache().put(LAST_SELECT_ACT_ROW, "1500000000000000000");
        String isContainAct = getView().getPageCache().get(ISCONTAINACT);
        // Without activity cards the finish panel is the only view, and showRightConfList already
        // loaded the sentinel's rows. Nothing is saved or reloaded; the area row click only
        // refreshes the fields.
        if ("false".equals(isContainAct)) {
            EntryGrid areaEntry = (EntryGrid) getView().getControl("contentareaentry");
            areaEntry.addRowClickListener(this);
            // 默认选中该节点下竖向区域第一条子面板
            EntryGrid entryGrid = (EntryGrid) getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        } else {
            getView().getPageCache().put(ISCLICKACTORNODE, "true");
            String lastNodeKey = "";
            // The previous activity's key is resolved from lastSelectActStr, which was read before
            // the sentinel replaced it in the cache.
            saveLastPermissSetting(lastSelectActStr, lastNodeKey);
            getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
            dealContentAreaAndFieldSetter(null, false, 1500000000000000000L);
            // 重置评价范围权限设置
            evalulateScopePermissionsSet(null, 1500000000000000000L, false);
            getView().getPageCache().put(ISCLICKACTORNODE, "false");
            // 触发
            EntryGrid entryGrid = (EntryGrid) getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        }
        getView().setVisible(true, "flexpanelap11");
        Label resultLab = (Label) getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("完成考核的查看范围为被考核人本人的评估记录、评估表单内容、汇总信息区内容", "PermissionDynamicSettingPlugin_6",
            "opmc-epa-formplugin", new Object[] {}));
        String isSummary = getView().getPageCache().get(ISSUMMARY);
        if ("true".equals(isSummary)) {
            getView().setVisible(false, "tabpageap");
            getView().setVisible(false, SCOPEAREA);
            getView().setVisible(false, CONTENTAREA);
            getView().setVisible(false, "flexpanelap21");  // 区域面板
        } else {
            getView().setVisible(true, CONTENTAREA);
            getView().setVisible(true, SCOPEAREA);
            getView().setVisible(true, "flexpanelap21");
            getView().setVisible(true, "tabpageap");
            Label label = (Label) getView().getControl(SCOPEAREA);
            label.click();
            Tab tabap = (Tab) getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        AdvContainer areaContainer = (AdvContainer) getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("可控制评估表单区域在当前节点的显示权限", "PermissionDynamicSettingPlugin_0",
            "opmc-epa-formplugin", new Object[] {})));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer = (AdvContainer) getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(
            ResManager.loadKDString("可控制评估表单区域内字段在当前节点的显示权限", "PermissionDynamicSettingPlugin_3", "opmc-epa-formplugin", new Object[] {})));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        // The finish panel and label get theme colours to look selected; refreshPageByActNode
        // undoes this when an activity is chosen.
        Map<String, Object> bcstyle = new HashMap<String, Object>(16);
        bcstyle.put("bc", "themeColor|12");
        Map<String, Object> fcstyle = new HashMap<String, Object>(16);
        fcstyle.put("fc", "themeColor");
        Map<String, Object> finshbcstyle = new HashMap<String, Object>(16);
        finshbcstyle.put("bc", "#E1EFFF");
        getView().updateControlMetadata("flexpanelap8", finshbcstyle);
        getView().updateControlMetadata("finishassessflex", bcstyle);
        getView().updateControlMetadata("finishassess", fcstyle);
        // With no activity rows, getValue returns null and the activity strip is hidden. Otherwise
        // the current card's flag is unticked.
        if (getModel().getValue("isactselected") != null) {
            getModel().setValue("isactselected", false);
            getView().updateView("actentryentity");
        } else {
            getView().setVisible(false, "actentryentity");
        }
        if (getModel().getValue("isnodeselected") != null) {
            getModel().setValue("isnodeselected", false);
            getView().updateView("nodeentryentity");
        }
        // Like activity 8, the finish panel hides the workflow, the node cards and every modify
        // column.
        getView().setVisible(false, WORKFLOW);
        getView().setVisible(false, "nodeentryentity");
        getView().setVisible(false, "areamodifyitem");
        getView().setVisible(false, "fieldmodifyitem");
        getView().setVisible(false, "fieldmustinputitem");
        getView().updateView("contentfieldentry");
    }

    /**
     * Collapses the extra scheme names and shows the expand link again.
     */
    private void pickUpExecuteSchemeLabel() {
        getView().setVisible(true,"explanpanel");
        getView().setVisible(false,"packuppanel","excuteschemext");
    }

    /**
     * Shows the extra scheme names and the collapse link, and hides the expand link.
     */
    private void showMoreExecuteSchemeLabel() {
        getView().setVisible(false,"explanpanel");
        getView().setVisible(true,"packuppanel","excuteschemext");
    }

    /**
     * Builds the style metadata for a tab header label. A selected label gets theme-coloured text
     * and a theme border on all four sides. An unselected label gets grey top and bottom borders
     * and a grey side border only on its outer edge: left for scope, right for content.
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        Map<String, Object> personStyleMap = new HashMap<String, Object>(16);
        personStyleMap.put("fc", isSelect ? "themeColor" : "");
        Map<String, Object> personStyle = new HashMap<String, Object>(16);
        Map<String, Object> personBorder = new HashMap<String, Object>(16);
        personBorder.put("r", isSelect ? "1px_solid_themeColor" : lab.equals(SCOPEAREA) ? "" : "1px_solid_#D9D9D9");
        personBorder.put("l", isSelect ? "1px_solid_themeColor" : lab.equals(SCOPEAREA) ? "1px_solid_#D9D9D9" : "");
        personBorder.put("t", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personBorder.put("b", isSelect ? "1px_solid_themeColor" : "1px_solid_#D9D9D9");
        personStyle.put("b", personBorder);
        personStyleMap.put("s", personStyle);
        return personStyleMap;
    }

    /**
     * 考核计划右侧权限配置面板列表展示
     * @param dynamicPermissionConfigVO
     */
    private void showRightConfList(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        // Chooses the node key to show first and loads it with isFirst true, which also fills both
        // caches. Without activity cards the key is the finish sentinel. With cards it is the
        // selected node card's flow node id, or "8" when there are no node cards, as happens when
        // only activity 8 is shown.
        String isContainAct = getView().getPageCache().get(ISCONTAINACT);
        Long selectNodeId = 1500000000000000000L;
        if ("true".equals(isContainAct)) {
            List<DynamicObject> selectednode = (List<DynamicObject>) getModel().getEntryEntity("nodeentryentity").stream()
                .filter(data -> data.getBoolean("isnodeselected")).collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(selectednode) && selectednode.size() > 0) {
                selectNodeId = selectednode.get(0).getLong("flownode.id");
            } else {
                selectNodeId = 8L;
            }
        }
        dealContentAreaAndFieldSetter(dynamicPermissionConfigVO, true, selectNodeId);
    }


    /**
     * 分录竖向区域设置(考核评估区)
     *      * contentareaentry:内容区域
     *      * contentfieldentry:区域字段
     *
     * @param isFirst      是否为第一个
     * @param nodeId       节点id
     */
    private void dealContentAreaAndFieldSetter(DynamicPermissionConfigVO dynamicPermissionConfigVO, Boolean isFirst, Long nodeId) {
        // On first load, fills the grids for nodeId from the configuration object, caches every
        // node's area rows, then builds the scope cache and grid. Later loads read both from the
        // page cache. All three grids are pushed to the client at the end either way.
        if (isFirst) {
            //1.首次加载时-从配置对象中取数赋值
            dealFirstNodePermissionSet(dynamicPermissionConfigVO, nodeId);
            //2.缓存所有节点配置结果用于节点切换展示
            savePermissionSettingCache(dynamicPermissionConfigVO);
            // 3. 更新评估范围权限设置
            evalulateScopePermissionsSet(dynamicPermissionConfigVO, nodeId, isFirst);
        } else {
            //1.非首次加载-从缓存中取配置结果
            dealOtherNodePermissionSet(nodeId);
            // 2. 从缓存中重置评估范围权限
            evalulateScopePermissionsSet(null, nodeId, false);
        }
        getView().updateView("contentareaentry");
        getView().updateView("contentfieldentry");
        getView().updateView("scopeareaentry");
    }

    private void dealOtherNodePermissionSet(Long nodeId) {
        // Loads a node's area and field rows from the area cache. If the node has no entry, the
        // grids are left as they are. Areas are sorted by areaseq and fields by fieldseq before
        // the rows are recreated.
        String selectMapString = getView().getPageCache().get(CONTENTAREAPAGECACHE);
        Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
        if (permissMap.get(String.valueOf(nodeId)) != null) {
            Object[] areaColl = DynamicObjectSerializeUtil
                .deserialize(permissMap.get(String.valueOf(nodeId)),
                    getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            List<Object> areaList =
                Arrays.stream(areaColl).sorted(Comparator.comparing(obj -> ((DynamicObject) obj).getInt("areaseq"))).collect(
                    Collectors.toList());
            if (areaColl != null && areaList.size() > 0) {
                // The area rows are deleted only once a non-empty cached list is in hand, so an
                // empty cached list also leaves the grids untouched.
                getModel().deleteEntryData("contentareaentry");
                for (int i = 0; i < areaList.size(); i++) {
                    int parentRow = i;
                    DynamicObject area = (DynamicObject) areaList.get(i);
                    int row = getModel().createNewEntryRow("contentareaentry");
                    getModel().setValue("areapageid", area.getLong("areapageid"), row);
                    getModel().setValue("areapageinsid", area.getLong("areapageinsid"), row);
                    getModel().setValue("areapageinsname", area.getString("areapageinsname"), row);
                    getModel().setValue("areadisplayitem", area.getBoolean("areadisplayitem"), row);
                    getModel().setValue("areamodifyitem", area.getBoolean("areamodifyitem"), row);
                    getModel().setValue("displaysettings", area.getString("displaysettings"), row);
                    getModel().setValue("updatesettings", area.getString("updatesettings"), row);
                    getModel().setValue("areaseq", area.getInt("areaseq"), row);
                    IEntryOperate entryOperate = getModel();
                    // Setting the current area row makes the following deleteEntryData and
                    // createNewEntryRow on contentfieldentry act on this area's field rows; each
                    // setValue also names the parent row explicitly.
                    entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
                    DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
                    List<DynamicObject> fieldList = fieldColls.stream().sorted(Comparator.comparing(obj -> obj.getInt("fieldseq")))
                        .collect(Collectors.toList());
                    entryOperate.deleteEntryData("contentfieldentry");
                    for (int sub = 0; sub < fieldList.size(); sub++) {
                        int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                        getModel().setValue("areafieldid", fieldList.get(sub).getLong("areafieldid"), subRow, parentRow);
                        getModel().setValue("areafieldinsid", fieldList.get(sub).getLong("areafieldinsid"), subRow, parentRow);
                        getModel().setValue("areafieldname", fieldList.get(sub).getString("areafieldname"), subRow, parentRow);
                        getModel().setValue("fielddisplayitem", fieldList.get(sub).getBoolean("fielddisplayitem"), subRow, parentRow);
                        getModel().setValue("fieldmodifyitem", fieldList.get(sub).getBoolean("fieldmodifyitem"), subRow, parentRow);
                        getModel().setValue("fieldmustinputitem", fieldList.get(sub).getBoolean("fieldmustinputitem"), subRow,
                            parentRow);
                        getModel().setValue("fielddissettings", fieldList.get(sub).getString("fielddissettings"), subRow, parentRow);
                        getModel().setValue("fieldupsettings", fieldList.get(sub).getString("fieldupsettings"), subRow, parentRow);
                        getModel().setValue("requiredsettings", fieldList.get(sub).getString("requiredsettings"), subRow, parentRow);
                        getModel().setValue("fieldseq", fieldList.get(sub).getInt("fieldseq"), subRow, parentRow);
                    }
                }
            }
        }
    }

    /**
     * Fills the grids for nodeId straight from the configuration, whose map must contain nodeId.
     * Sorting is done in place on the configuration's lists, so savePermissionSettingCache, which
     * runs next, also sees them ordered by seq.
     */
    private void dealFirstNodePermissionSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId) {
        List<ContentAreaEntry> firstContenAreaEntrys = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(nodeId);
        firstContenAreaEntrys.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));
        // Clearing the collection directly drops every area row together with its field rows
        // before they are rebuilt.
        getModel().getEntryEntity("contentareaentry").clear();
        for (int parentRow = 0; parentRow < firstContenAreaEntrys.size(); parentRow++) {
            int row = getModel().createNewEntryRow("contentareaentry");
            getModel().setValue("areapageid", firstContenAreaEntrys.get(parentRow).getAreapageId(), row);
            getModel().setValue("areapageinsid", firstContenAreaEntrys.get(parentRow).getAreapageInsId(), row);
            getModel().setValue("areapageinsname", firstContenAreaEntrys.get(parentRow).getAreapageInsname(), row);
            getModel().setValue("areadisplayitem", firstContenAreaEntrys.get(parentRow).getAreaDisplay(), row);
            getModel().setValue("areamodifyitem", firstContenAreaEntrys.get(parentRow).getAreaModify(), row);
            getModel().setValue("displaysettings", firstContenAreaEntrys.get(parentRow).getAreaDisplaySetting(), row);
            getModel().setValue("updatesettings", firstContenAreaEntrys.get(parentRow).getAreaUpdateSetting(), row);
            getModel().setValue("areaseq", firstContenAreaEntrys.get(parentRow).getSeq(), row);
            IEntryOperate entryOperate = getModel();
            entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
            entryOperate.deleteEntryData("contentfieldentry");
            List<ContentFieldEntry> contentFieldEntries = firstContenAreaEntrys.get(parentRow).getFieldEntries();
            // Field entries are sorted before the null check, so every area in the configuration
            // must have a field list, possibly empty.
            contentFieldEntries.sort(Comparator.comparingInt(ContentFieldEntry::getSeq));
            if (contentFieldEntries != null && contentFieldEntries.size() > 0) {
                for (int sub = 0; sub < contentFieldEntries.size(); sub++) {
                    int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                    getModel().setValue("areafieldid", contentFieldEntries.get(sub).getAreaFieldId(), subRow, parentRow);
                    getModel().setValue("areafieldinsid", contentFieldEntries.get(sub).getAreaFieldInsId(), subRow, parentRow);
                    getModel().setValue("areafieldname", contentFieldEntries.get(sub).getAreaFieldName(), subRow, parentRow);
                    getModel().setValue("fielddisplayitem", contentFieldEntries.get(sub).getFieldDisplay(), subRow, parentRow);
                    getModel().setValue("fieldmodifyitem", contentFieldEntries.get(sub).getFieldModify(), subRow, parentRow);
                    getModel().setValue("fieldmustinputitem", contentFieldEntries.get(sub).getFieldMustInput(), subRow, parentRow);
                    getModel().setValue("fielddissettings", contentFieldEntries.get(sub).getFieldDisplaySetting(), subRow, parentRow);
                    getModel().setValue("fieldupsettings", contentFieldEntries.get(sub).getFieldUpdateSetting(), subRow, parentRow);
                    getModel().setValue("requiredsettings", contentFieldEntries.get(sub).getFieldRequiredSetting(), subRow, parentRow);
                    getModel().setValue("fieldseq", contentFieldEntries.get(sub).getSeq(), subRow, parentRow);
                }
            }
        }
    }

    /**
     * Serializes every node's area and field settings from the configuration into
     * CONTENTAREAPAGECACHE, one JSON entry per node, keyed by the node id as a string. Area
     * objects are built as contentareaentry rows of an epa_permissionsetting object and serialized
     * with the form's contentareaentry type, which later deserialization also uses.
     */
    private void savePermissionSettingCache(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        Map<String, String> permissMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObject permobj = BusinessDataServiceHelper.newDynamicObject("epa_permissionsetting");
        for (Map.Entry<Long, List<ContentAreaEntry>> entry : dynamicPermissionConfigVO.getContentAreaEntriesMap().entrySet()) {
            List<DynamicObject> areaList = new ArrayList<>(10);
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("contentareaentry");
            List<ContentAreaEntry> contentAreaEntry = entry.getValue();
            for (ContentAreaEntry contentArea : contentAreaEntry) {
                // The collection is cleared before each addNew, so it only ever holds the area
                // being built; areaList is what keeps every area for serialization.
                contentareaColl.clear();
                DynamicObject area = contentareaColl.addNew();
                area.set("areapageid", contentArea.getAreapageId());
                area.set("areapageinsid", contentArea.getAreapageInsId());
                area.set("areapageinsname", contentArea.getAreapageInsname());
                area.set("areadisplayitem", contentArea.getAreaDisplay());
                area.set("areamodifyitem", contentArea.getAreaModify());
                area.set("displaysettings", contentArea.getAreaDisplaySetting());
                area.set("updatesettings", contentArea.getAreaUpdateSetting());
                area.set("areaseq", contentArea.getSeq());
                List<ContentFieldEntry> fieldEntries = contentArea.getFieldEntries();
                DynamicObjectCollection contentfieldColl = area.getDynamicObjectCollection("contentfieldentry");
                contentfieldColl.clear();
                for (ContentFieldEntry fieldEntry : fieldEntries) {
                    DynamicObject field = contentfieldColl.addNew();
                    field.set("areafieldid", fieldEntry.getAreaFieldId());
                    field.set("areafieldinsid", fieldEntry.getAreaFieldInsId());
                    field.set("areafieldname", fieldEntry.getAreaFieldName());
                    field.set("fielddisplayitem", fieldEntry.getFieldDisplay());
                    field.set("fieldmodifyitem", fieldEntry.getFieldModify());
                    field.set("fieldmustinputitem", fieldEntry.getFieldMustInput());
                    field.set("fielddissettings", fieldEntry.getFieldDisplaySetting());
                    field.set("fieldupsettings", fieldEntry.getFieldUpdateSetting());
                    field.set("requiredsettings", fieldEntry.getFieldRequiredSetting());
                    field.set("fieldseq", fieldEntry.getSeq());
                }
                areaList.add(area);
            }
            String areaListStr = DynamicObjectSerializeUtil.serialize(areaList.toArray(),
                getView().getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            permissMap.put(String.valueOf(entry.getKey()), areaListStr);
        }
        String selectActMap = JSON.toJSONString(permissMap);
        getView().getPageCache().put(CONTENTAREAPAGECACHE, selectActMap);
    }

    /**
     * 将上一个选中的节点/环节区域配置结果保存起来
     *
     * @param lastSelectActStr 上一个选中的节点/环节
     * @param lastNodeKey 上一个选中的节点/环节区域配置结果保存起来
     */
    private void saveLastPermissSetting(String lastSelectActStr, String lastNodeKey) {
        // Resolves the cache key. With a null activity the given key is used; activity "8" and the
        // finish sentinel are their own keys; any other activity uses the flow node id of the node
        // card at LAST_SELECT_NODE_ROW, row 0 when unset. The current area grid is then serialized
        // over that key.
        if (lastSelectActStr != null) {
            if ("8".equals(lastSelectActStr)) {
                lastNodeKey = "8";
            } else if ("1500000000000000000".equals(lastSelectActStr)) {
                lastNodeKey = "1500000000000000000";
            } else {
                DynamicObjectCollection nodeEntry = getModel().getEntryEntity("nodeentryentity");
                String laseSelectNodeRow = getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                if(ObjectUtils.isEmpty(laseSelectNodeRow)){
                    laseSelectNodeRow = "0";
                }
                // An activity without node rows showed no node settings, so there is nothing to keep.
                if (nodeEntry.isEmpty()) {
                    return;
                }
                String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode.id");
                lastNodeKey = lastNodeId;
            }
        }

        DynamicObjectCollection lastSelectColls = getModel().getEntryEntity("contentareaentry");
        String selectMapString = getView().getPageCache().get(CONTENTAREAPAGECACHE);
        Map newmap = JSON.parseObject(selectMapString, Map.class);
        // Writes the rows currently on screen, including edits not yet saved, so switching back
        // restores them.
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), lastSelectColls.getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        getView().getPageCache().put(CONTENTAREAPAGECACHE, selectActMap);
        //记录之前的评估范围配置结果
        if (!"1".equals(getPageCache().get(LAST_SELECT_ACT_ROW))) {
            cacheLastNodeScopePermissionsInfo(lastNodeKey);
        }
    }

    /**
     * 缓存上一节点评估范围配置结果
     * @param lastNodeKey
     */
    private void cacheLastNodeScopePermissionsInfo(String lastNodeKey) {
        // Serializes the scope grid over lastNodeKey in the evalulatescope cache, which must
        // already exist from the first load.
        DynamicObjectCollection lastSelectColls = getModel().getEntryEntity("scopeareaentry");
        String selectMapString = getView().getPageCache().get("evalulatescope");
        Map newmap = JSON.parseObject(selectMapString, Map.class);
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(), getView().getModel()
            .getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        getView().getPageCache().put("evalulatescope", selectActMap);
    }

    /**
     * For closeAreadisplay, Yes clears area modify and every field tick; any other answer ticks
     * the area display again, which then returns early in propertyChanged because fields are still
     * displayed. For changeConfirm, Yes removes IS_MODIFY, marks the close as confirmed and saves
     * the cache before closing, so beforeClosed lets the close through.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("closeAreadisplay".equals(evt.getCallBackId())) {
            // 关闭区域内字段
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                DynamicObjectCollection subentry = getModel().getEntryEntity("contentfieldentry");
                getModel().setValue("areamodifyitem", false);
                subentry.forEach(sub -> {
                    sub.set("fielddisplayitem", false);
                    sub.set("fieldmodifyitem", false);
                    sub.set("fieldmustinputitem", false);
                });
                getView().updateView("contentfieldentry");
            } else {
                // 取消
                getModel().setValue("areadisplayitem", true);
            }
        } else if ("changeConfirm".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes == evt.getResult()) {
                getView().getPageCache().remove(IS_MODIFY);
                getView().getPageCache().put("changeConfirm", "1");
                getView().getPageCache().saveChanges();
                getView().close();
            }
        }
    }

    /**
     * Sets the dialog caption before it opens. In batch mode it is the schemeCardName parameter;
     * otherwise it is the scheme's name from a query, formatted into the {0}-权限设置 resource;
     * without a scheme id the caption is empty.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String executeschemeId = (String)formShowParameter.getCustomParam("executeschemeId");
        Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
        String title  = "";
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String schemeCardName = (String) formShowParameter.getCustomParam("schemeCardName");
            title = new LocaleString(schemeCardName).getLocaleValue();
        } else {
            if (StringUtils.isNotBlank(executeschemeId)) {
                DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne(
                    "id,name,timetag,assessform,perfworkflow,perfworkflow.flowentry",Long.valueOf(executeschemeId));
                title = ResManager.loadKDString("{0}-权限设置",
                    "PermissionDynamicSettingPlugin_7",
                    "opmc-epa-formplugin",
                    new Object[] {executescheme.getString("name")});
            }
        }
        formShowParameter.setCaption(title);
    }

    /**
     * Stops the close and asks for confirmation only when IS_MODIFY is "true", the close was not
     * confirmed yet and the form was opened in ADDNEW status. The button captions are replaced so
     * that Cancel returns to editing and Yes leaves without saving.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String close = getView().getPageCache().get("changeConfirm");
        String isModify = getView().getPageCache().get(IS_MODIFY);
        if (isModify != null && Boolean.parseBoolean(isModify)) {
            if(!"1".equals(close) && OperationStatus.ADDNEW == getView().getFormShowParameter().getStatus()) {
                Map<Integer, String> btnNameMaps = new HashMap<>(16);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(),ResManager.loadKDString("返回编辑",
                    "PermissionDynamicSettingPlugin_8",
                    "opmc-epa-formplugin",
                    new Object[] {}));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(),ResManager.loadKDString("直接退出",
                    "PermissionDynamicSettingPlugin_9",
                    "opmc-epa-formplugin",
                    new Object[] {}));
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？",
                    "PermissionDynamicSettingPlugin_10",
                    "opmc-epa-formplugin",
                    new Object[] {}) + "\r\n" + ResManager.loadKDString("若不保存，将丢失这些更改。",
                    "PermissionDynamicSettingPlugin_11",
                    "opmc-epa-formplugin",
                    new Object[] {});
                // Turns literal backslash-r backslash-n text from the resources into a real line
                // break; a message that already has real line breaks is unchanged.
                msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
                getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
                e.setCancel(Boolean.TRUE);
            }
        }
    }
    /**
     * Loads the starting configuration. In batch mode it is built from the presets of the first
     * selected scheme. Otherwise it is read by the processpermsetting id, and its id, number and
     * name are copied into the model for save. Either way it caches the performance workflow id
     * under WORKFLOW, the ISSUMMARY flag and the assessment form id.
     */
    private DynamicPermissionConfigVO queryInitDynPermissionConfig() {
        DynamicPermissionConfigVO dynamicPermissionConfigVO;
        Object isBatch = getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        Long permissId = (Long) getView().getFormShowParameter().getCustomParam("processpermsetting");
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {  //批量设置
            String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String, Object> idNameMap = (Map<String, Object>)SerializationUtils.fromJsonString(currentSelectMap, Map.class);
            List<Long> exeSchemeList = (List<Long>)idNameMap.get("exeIds");
            DynamicObject executescheme =
                EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,timetag,assessform,perfworkflow", exeSchemeList.get(0));
            dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executescheme);
            getView().getPageCache().put(ISBATCH, "true");
        } else {
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(permissId, null);
            getView().getPageCache().put(ISBATCH, "false");
            getView().getModel().setValue("permissid", dynamicPermissionConfigVO.getPermissionId());
            getView().getModel().setValue("permissnumber", dynamicPermissionConfigVO.getPermissionNumber());
            getView().getModel().setValue("permissname", dynamicPermissionConfigVO.getPermissionName());
        }
        getView().getPageCache().put(WORKFLOW, dynamicPermissionConfigVO.getPerfWorkflow().getString("id"));
        if (dynamicPermissionConfigVO.getAssessForm() != null) {
            //获取目标制定节点是否显示
            DynamicObject perfWorkFlow = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(dynamicPermissionConfigVO.getPerfWorkflow().getLong("id"));
            DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
            // ISSUMMARY is "false" only when the workflow entry for the TARGET_FORMU_LATE node
            // exists and is shown; a missing entry counts as hidden.
            Boolean haveTarOrEval = nodeCols.stream().filter(dy -> dy.getDynamicObject("node").getLong("id") == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId())
                .map(dy -> dy.getBoolean("isshow")).findFirst().orElse(Boolean.FALSE);
            if(haveTarOrEval){
                getView().getPageCache().put(ISSUMMARY, "false");
            }else{
                getView().getPageCache().put(ISSUMMARY, "true");
            }
            getView().getPageCache().put(ASSESSFORM,dynamicPermissionConfigVO.getAssessForm().getString("id"));
        } else {
            getView().getPageCache().put(ISSUMMARY, "true");
        }
        return dynamicPermissionConfigVO;
    }

    /**
     * Handles only donothing_savepermission. After a permission check it builds a configuration
     * from the page caches, using the grids on screen for the currently selected node because its
     * edits reach the cache only on switching. It then saves through batchSave, with one entry per
     * selected scheme, or as a single update.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        //保存配置，后台保存逻辑该为按钮操作执行
        String operateKey  = op.getOperateKey();
        if("donothing_savepermission".equals(operateKey)){
            // 查询是否有方案权限的操作权限
            long currUserId = RequestContext.get().getCurrUserId();
            // Checks the current user's permission on epa_scheme for the given permission item id.
            // Without it an error is shown and nothing is saved.
            boolean hasModfyPermission =
                PermissionServiceHelper.checkPermission(currUserId, "epa", "epa_scheme", "4715a0df000000ac");
            if (!hasModfyPermission) {
                this.getView().showErrorNotification(ResManager.loadKDString("无“考核计划”的“修改”权限，请联系管理员。",
                    "PermissionDynamicSettingPlugin_12",
                    "opmc-epa-formplugin",
                    new Object[] {}));
                return;
            }
            // The key of the node on screen: the flow node id of the first selected node card,
            // replaced by "8" or the finish sentinel when one of those is current. It must match a
            // cache key for the on-screen rows to be used.
            String selectNodeId = "";
            DynamicObjectCollection nodeentryentity = getModel().getEntryEntity("nodeentryentity");
            if (nodeentryentity != null) {
                for (DynamicObject node : nodeentryentity) {
                    if (node.getBoolean("isnodeselected")) {
                        selectNodeId = node.getString("flownode.id");
                        break;
                    }
                }
            }
            // 重置当前选中的节点
            String lastSelectActStr = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
            if("1500000000000000000".equals(lastSelectActStr)){
                selectNodeId = "1500000000000000000";
            }else if("8".equals(lastSelectActStr)){
                selectNodeId = "8";
            }
            DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
            setContentAreaEntriesMap(selectNodeId, permissionConfigVO);
            setScopeAreaEntriesMap(selectNodeId, permissionConfigVO);
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            String isBatch = getView().getPageCache().get(ISBATCH);
            if(Boolean.parseBoolean(isBatch)) {
                DynamicPermissionBatchVo dynamicPermissionBatchVo = new DynamicPermissionBatchVo();
                // In batch mode the assessment form and workflow come from the first scheme placed
                // in excutescheme during binding.
                DynamicObject assessForm = getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform");
                permissionConfigVO.setAssessForm(assessForm);
                DynamicObject perfWorkflow = getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow");
                permissionConfigVO.setPerfWorkflow(perfWorkflow);
                dynamicPermissionBatchVo.setPermissionConfigVO(permissionConfigVO);
                List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);
                String currentSelectMap = (String) getView().getFormShowParameter().getCustomParam("currentSelectMap");
                Map<String,Object> idNameMap = (Map<String,Object>)SerializationUtils.fromJsonString(currentSelectMap,Map.class);
                List<Long> exeSchemeList = (List<Long>)idNameMap.get("exeIds");
                for(int i = 0; i < exeSchemeList.size(); i++){
                    DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(exeSchemeList.get(i), "epa_executescheme");
                    String permissionName  = executeScheme.getString("name");
                    // Each scheme's permission number is its id followed by -1, so scheme 42 gets
                    // 42-1; the name is the scheme name.
                    String permissionNumber = executeScheme.getString("id") + "-" +"1";
                    BatchPermissionProperInfo batchPermissionProperInfo = new BatchPermissionProperInfo(executeScheme,permissionName,permissionNumber);
                    properInfos.add(batchPermissionProperInfo);
                }
                dynamicPermissionBatchVo.setProperInfos(properInfos);
                dynPermissionConfigService.batchSave(dynamicPermissionBatchVo);
            } else {
                // permissid was filled from the loaded configuration in
                // queryInitDynPermissionConfig, so the update targets that record.
                permissionConfigVO.setPermissionId(getView().getModel().getDataEntity(true).getLong("permissid"));
                permissionConfigVO.setPerfWorkflow(getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow"));
                permissionConfigVO.setAssessForm(getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform"));
                permissionConfigVO.setExcuteScheme(getModel().getDataEntity(true).getDynamicObject("excutescheme"));
                dynPermissionConfigService.updateDynamicPermission(permissionConfigVO);
            }
            // A successful save clears IS_MODIFY, so closing afterwards raises no prompt.
            getView().getPageCache().remove(IS_MODIFY);
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "PermissionDynamicSettingPlugin_13", "opmc-epa-formplugin", new Object[] {}));
        }
    }

    /**
     * 组装设置评估标准权限Map
     *
     * @param selectNodeId             选中节点id
     * @param permissionConfigVO 权限配置对象
     */
    private void setScopeAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        // 值封装去缓存中取
        String scopeAreaString = getView().getPageCache().get("evalulatescope");
        // Builds the scope map from the evalulatescope cache keys: the selected node's rows come
        // from the grid and every other node's rows from its cached string. A selected node with
        // no cache key is not included.
        Map<String, String> scopeAreaMap = JSON.parseObject(scopeAreaString, Map.class);
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        for (Map.Entry<String, String> scopeAreaMapEntry : scopeAreaMap.entrySet()) {
            ArrayList<ScopeAreaEntry> scopeAreaEntries = new ArrayList<>(16);
            if (StringUtils.equals(selectNodeId, scopeAreaMapEntry.getKey())) {
                // 当前选中的从页面取
                DynamicObjectCollection scopeAreaColls = getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
                for (DynamicObject scopeArea : scopeAreaColls) {
                    //组装
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            } else {
                //其余节点从缓存中反序列化
                Object[] scopeAreaArr = DynamicObjectSerializeUtil.deserialize(scopeAreaMapEntry.getValue(),
                    getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                for (Object scopeAreaObj : scopeAreaArr) {
                    DynamicObject scopeArea = (DynamicObject)scopeAreaObj;
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            }
        }
        permissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);
    }


    /**
     * 组装设置内容区域权限Map
     *
     * @param selectNodeId             选中节点id
     * @param permissionConfigVO 权限配置对象
     */
    private void setContentAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        // Builds the area map for save. Flow node ids are collected from the cache keys, leaving
        // out "8" and the finish sentinel, and their node types are loaded in one batch. The
        // selected node's rows come from the grid and are always added; other nodes come from the
        // cache and are added only when their list is non-empty.
        String selectMapString = getView().getPageCache().get(CONTENTAREAPAGECACHE);
        Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
        List<Long> nodeIds = new ArrayList<>(permissMap.size());
        //遍历获取nodeIds
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
            if (!StringUtils.equals("8", contentMap.getKey()) &&
            !StringUtils.equals("1500000000000000000", contentMap.getKey())) {
                nodeIds.add(Long.valueOf(contentMap.getKey()));
            }
        }
        // nodeTypeMap keys are id strings so they can be matched against the cache keys directly.
        DynamicObject[] nodes = FLOW_DEF_NODE_ENTITY_SERVICE.batchGetFlowDefNode(nodeIds);
        Map<String,Long> nodeTypeMap = new HashMap<>(16);
        for(DynamicObject node: nodes){
            nodeTypeMap.put(node.getString("id"),node.getLong("nodetype.id"));
        }
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
            List<ContentAreaEntry> contentAreaEntries = new ArrayList<>(16);
            Boolean isBatchAdjust = false;
            if (StringUtils.equals(selectNodeId, contentMap.getKey())) {
                //判断是否是批量设置调整节点,如果是则设置areaFieldName
                if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(selectNodeId))){
                    isBatchAdjust = true;
                }
                DynamicObjectCollection selectContentAreaColls = getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                for (DynamicObject area : selectContentAreaColls) {
                    Boolean isSetFiledName = false;
                    // Field names are kept only for the summary area of a batch adjust
                    // summary-score node; elsewhere they are left unset in the saved entries.
                    if(isBatchAdjust && (area.getLong("areapageid") == ContentAreaUtils.SUMMARY_AREA)){
                        //是否设置areaFieldName
                        isSetFiledName = true;
                    }
                    //将当前区域进行封装
                    assembleContentAreaEntries(area, contentAreaEntries,isSetFiledName);
                }
                contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
            } else {
                if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(contentMap.getKey()))){
                    isBatchAdjust = true;
                }
                Object[] areaColl = DynamicObjectSerializeUtil.deserialize(contentMap.getValue(), getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
                List<Object> areaList = Arrays.stream(areaColl).collect(Collectors.toList());
                if (areaList.size() > 0) {
                    for (int i = 0; i < areaList.size(); i++) {
                        DynamicObject area = (DynamicObject) areaList.get(i);
                        Boolean isSetFiledName = false;
                        if(isBatchAdjust && (area.getLong("areapageid") == ContentAreaUtils.SUMMARY_AREA)){
                            //是否设置areaFieldName
                            isSetFiledName = true;
                        }
                        //将当前区域进行封装
                        assembleContentAreaEntries(area, contentAreaEntries,isSetFiledName);
                    }
                    contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
                }
            }
        }
        permissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);
    }

    /**
     * Copies one scope row into a ScopeAreaEntry. score and scope must hold Long ids and scopeseq
     * an Integer, as evalulateScopePermissionsSet and propertyChanged set them.
     */
    private void assemblescopeAreaEntries(
        ArrayList<ScopeAreaEntry> scopeAreaEntries, DynamicObject scopeArea) {
        ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
        scopeAreaEntry.setScoreContentId((Long) scopeArea.get("score"));
        scopeAreaEntry.setScoreShowAreaId((Long) scopeArea.get("scope"));
        scopeAreaEntry.setSeq((Integer) scopeArea.get("scopeseq"));
        scopeAreaEntries.add(scopeAreaEntry);
    }

    /**
     * Copies one area row and its field rows into a ContentAreaEntry with its field list; field
     * names are copied only when isSetFiledName is true.
     */
    private void assembleContentAreaEntries(DynamicObject area, List<ContentAreaEntry> contentAreaEntries,Boolean isSetFiledName){
        ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
        contentAreaEntry.setAreapageId(area.getLong("areapageid"));
        contentAreaEntry.setAreapageInsId(area.getLong("areapageinsid"));
        contentAreaEntry.setAreapageInsname(area.getString("areapageinsname"));
        contentAreaEntry.setAreaDisplay(area.getBoolean("areadisplayitem"));
        contentAreaEntry.setAreaModify(area.getBoolean("areamodifyitem"));
        contentAreaEntry.setAreaDisplaySetting(area.getString("displaysettings"));
        contentAreaEntry.setAreaUpdateSetting(area.getString("updatesettings"));
        contentAreaEntry.setSeq(area.getInt("areaseq"));
        // 区域字段分录
        DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
        ArrayList<ContentFieldEntry> contentFieldEntries = new ArrayList<>(10);
        for (int sub = 0; sub < fieldColls.size(); sub++) {
            ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
            contentFieldEntry.setAreaFieldId(fieldColls.get(sub).getLong("areafieldid"));
            contentFieldEntry.setAreaFieldInsId(fieldColls.get(sub).getLong("areafieldinsid"));
            if(isSetFiledName){
                contentFieldEntry.setAreaFieldName(fieldColls.get(sub).getString("areafieldname"));
            }
            contentFieldEntry.setFieldDisplay(fieldColls.get(sub).getBoolean("fielddisplayitem"));
            contentFieldEntry.setFieldModify(fieldColls.get(sub).getBoolean("fieldmodifyitem"));
            contentFieldEntry.setFieldMustInput(fieldColls.get(sub).getBoolean("fieldmustinputitem"));
            contentFieldEntry.setFieldDisplaySetting(fieldColls.get(sub).getString("fielddissettings"));
            contentFieldEntry.setFieldUpdateSetting(fieldColls.get(sub).getString("fieldupsettings"));
            contentFieldEntry.setFieldRequiredSetting(fieldColls.get(sub).getString("requiredsettings"));
            contentFieldEntry.setSeq(fieldColls.get(sub).getInt("fieldseq"));
            contentFieldEntries.add(contentFieldEntry);
        }
        contentAreaEntry.setFieldEntries(contentFieldEntries);
        contentAreaEntries.add(contentAreaEntry);
    }


    /**
     * @param e the event that wraps the arguments
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Narrows the show-area list to entries for the current row's score content, and to node 4
        // when activity 4 is current or node 0 otherwise. The row's score content must already be
        // set, since its primary key is read directly.
        String fileKey = e.getProperty().getName();
        if(HRStringUtils.isNotEmpty(fileKey) && ("scoreshowarea".equals(fileKey))){
            int row = e.getRow();
            String lastSelectActStr = getView().getPageCache().get(LAST_SELECT_ACT_ROW);
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            //按当前行的评分内容过滤
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("scorecontent.id", "=", ((DynamicObject)getModel().getValue("scorecontent",row)).getPkValue()));
            // 环节4按该环节过滤，其他环节按0过滤
            if("4".equals(lastSelectActStr)){
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", 4L));
            }else {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=",0L));
            }
        }
    }

    /**
     * 根据当前区域分录信息id，查询出栏位集合放进区域字段分录赋值
     *
     * @param row 行号
     */
    private void dealContentFieldByAreaId(DynamicObject areaContent, int row) {
        // Fills the field names of the given area row from a table chosen by area page id, using
        // the default language name as the locale id. An area id that matches none of the six
        // constants leaves the names as they are.
        long areaId = areaContent.getLong("areapageid");
        String localeName = Lang.defaultLang().name();
        DynamicObjectCollection fieldColls = areaContent.getDynamicObjectCollection("contentfieldentry");
        if (areaId == ContentAreaUtils.EMP_INFO_AREA) { //1.基本情况区
            dealEmpInfoAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.NORMAL_AREA) { // 2.考核评价区
            dealNormalAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.PLUS_MINUS_AREA) { // 3.加减分区
            dealPlusMinusAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.ATTACH_AREA) { // 4.附件区
            dealAttachAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.SUMMARY_AREA) { // 5.汇总信息区
            dealSumAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.CUSTOM_AREA) { // 6.自定义区
            dealCustomAreaField(row, localeName, fieldColls);
        }
    }

    /**
     * Runs one parameterized query per field row, by its instance id. Each result row overwrites
     * the name, so the last one wins, and a field with no result keeps its old name. The DataSet
     * is closed by try-with-resources.
     */
    private void dealCustomAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        //根据fentryid=areafieldinsid即可在表：t_epa_customconfentry_l/t_epa_customconfentry取实例字段、描述、权限等值
        String sql = "select fentryid,ffieldcustname from t_epa_customconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<Object>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql,
                paramList.toArray(new Object[paramList.size()]))) {
                for (Row data : dataSet) {
                    getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }
    }

    /**
     * Picks each summary field's name in this order: a name with a colon uses the text after it to
     * choose one of three resource labels; a name that already contains one of those labels is
     * kept; otherwise the name is looked up by instance id. The result is always written, so an
     * unknown suffix or a missing row gives an empty name. For example, "x:PermissionSettings_2"
     * becomes the localized 调整说明 label.
     */
    private void dealSumAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        //根据fentryid=areafieldinsid即可在表：t_epa_sumconfentry_l/t_epa_sumconfentry取实例字段、描述、权限等值
        String sql = "select fentryid,ffieldcustname from t_epa_sumconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            DynamicObject field = fieldColls.get(index);
            String areafieldname = field.getString("areafieldname");
            String newAreaFieldName = "";
            // 1.传了那就直接用传的值
            if(StringUtils.isNotBlank(areafieldname)){
                if(areafieldname.contains(":")){
                    String[] split = areafieldname.split(":");
                    //PermissionSettings_1-调整分/PermissionSettings_2-调整说明/PermissionSettings_3-总等级
                    switch (split[1]){
                        case "PermissionSettings_1":
                            newAreaFieldName = ResManager.loadKDString("调整分", "PermissionDynamicSettingPlugin_14", "opmc-epa-formplugin", new Object[]{});
                            break;
                        case "PermissionSettings_2":
                            newAreaFieldName = ResManager.loadKDString("调整说明", "PermissionDynamicSettingPlugin_15", "opmc-epa-formplugin", new Object[]{});
                            break;
                        case "PermissionSettings_3":
                            newAreaFieldName = ResManager.loadKDString("总等级", "PermissionDynamicSettingPlugin_16", "opmc-epa-formplugin", new Object[]{});
                            break;
                        default:
                            break;
                    }
                }else if(areafieldname.contains(ResManager.loadKDString("调整分", "PermissionDynamicSettingPlugin_14", "opmc-epa-formplugin", new Object[]{}))
                    || areafieldname.contains(ResManager.loadKDString("调整说明", "PermissionDynamicSettingPlugin_15", "opmc-epa-formplugin", new Object[]{}))
                    || areafieldname.contains(ResManager.loadKDString("总等级", "PermissionDynamicSettingPlugin_16", "opmc-epa-formplugin", new Object[]{}))){
                    newAreaFieldName = areafieldname;
                }else{
                    List<Object> paramList = new ArrayList<Object>(2);
                    paramList.add(localeName);
                    paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
                    try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql,
                        paramList.toArray(new Object[paramList.size()]))) {
                        for (Row data : dataSet) {
                            newAreaFieldName = data.getString("ffieldcustname");
                        }
                    }
                }
            }else{
                List<Object> paramList = new ArrayList<Object>(2);
                paramList.add(localeName);
                paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
                try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql,
                    paramList.toArray(new Object[paramList.size()]))) {
                    for (Row data : dataSet) {
                        newAreaFieldName =  data.getString("ffieldcustname");
                    }
                }
            }
            getModel().setValue("areafieldname", new LocaleString(newAreaFieldName), index, row);
        }
    }

    /**
     * Same per-row lookup as the custom area, against the attachment configuration table.
     */
    private void dealAttachAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        //根据fentryid=areafieldinsid即可在表：t_epa_attachconfentry_l/t_epa_attachconfentry取实例字段、描述、权限等值
        String sql = "select fentryid,ffieldcustname from t_epa_attachconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<Object>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql,
                paramList.toArray(new Object[paramList.size()]))) {
                for (Row data : dataSet) {
                    getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }
    }

    /**
     * Same per-row lookup as the custom area, against the plus-minus configuration table.
     */
    private void dealPlusMinusAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        //根据fentryid=areafieldinsid即可在表：t_epa_plusmnsconfentry_l/t_epa_plusmnsconfentry取实例字段、描述、权限等值
        String sql = "select fentryid,ffieldcustname from t_epa_plusmnsconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<Object>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql,
                paramList.toArray(new Object[paramList.size()]))) {
                for (Row data : dataSet) {
                    getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }
    }

    /**
     * Same per-row lookup as the custom area, against the normal-area configuration table.
     */
    private void dealNormalAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        //根据fentryid=areafieldinsid即可在表：t_epa_norconfentry_l/t_epa_norconfentry取实例字段、描述、权限等值
        String sql = "select fentryid,ffieldcustname from t_epa_norconfentry_l where flocaleid=? and fentryid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<Object>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql,
                paramList.toArray(new Object[paramList.size()]))) {
                for (Row data : dataSet) {
                    getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }
    }

    /**
     * Unlike the other areas, this looks up by areafieldid, the registered field id, and reads
     * fname, so employee information fields take their registered names.
     */
    private void dealEmpInfoAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        // 按语言和字段id查询字段名称
        String sql = "select fid,fname from t_epa_areafieldreg_l where flocaleid=? and fid=?";
        for (int index = 0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<Object>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql,
                paramList.toArray(new Object[paramList.size()]))) {
                for (Row data : dataSet) {
                    getModel().setValue("areafieldname", new LocaleString(data.getString("fname")), index, row);
                }
            }
        }
    }


    /**
     * Locks the scheme, or each scheme in batch mode, unless isLocked is already "true". On a
     * failed lock it releases any locks it took, sets isLocked to "false" so pageRelease leaves
     * the other holder's lock alone, shows the error in the parent view, marks the model unchanged
     * and closes.
     */
    private void addPermissionMutex() {
        String lockId = getPermissionLockId();
        String isLocked = getView().getPageCache().get("isLocked");
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        if (HRStringUtils.isNotEmpty(lockId) && !"true".equals(isLocked)) {
            if (lockId.contains(",")) { // 批量设置时逐个执行计划加锁
                // exeSchemeNameStr was just written by getPermissionLockId. Names and ids are
                // paired by index; if their counts differ, no lock is taken and isLocked stays
                // unset.
                String exeSchemeNameStr = getPageCache().get("exeSchemeNameStr");
                String[] exeSchemeNameArr = JSON.parseArray(exeSchemeNameStr, String.class).toArray(new String[0]);
                String[] lockIdArr = lockId.split(",");
                List<String> lockedIdList = new ArrayList<>(10);
                if (exeSchemeNameArr.length == lockIdArr.length) {
                    int len = lockIdArr.length;
                    for (int i = 0; i < len; i++) {
                        Map<String, String> lockResult = addMutex(lockIdArr[i], exeSchemeNameArr[i]);
                        if (!"true".equals(lockResult.get("result"))) {
                            //加锁失败时，释放之前已加的锁
                            for (String lockedId : lockedIdList) {
                                releaseMutex(lockedId);
                            }
                            String errmsg = lockResult.get("errmsg");
                            getView().getPageCache().put("isLocked", "false");
                            getView().getParentView().showErrorNotification(errmsg);
                            // Sends the parent view's actions so its error notification reaches
                            // the client while this dialog closes.
                            getView().sendFormAction(getView().getParentView());
                            // 退出时，由于没有修改数据，将modified设置为false
                            getModel().setDataChanged(false);
                            // 并关闭该窗口
                            getView().close();
                            return;
                        }
                        lockedIdList.add(lockIdArr[i]);
                    }
                    // isLocked becomes "true" only after every scheme has been locked.
                    getView().getPageCache().put("isLocked", "true");
                }
            } else {
                Map<String, String> lockResult =
                    addMutex(lockId, (String) formShowParameter.getCustomParam("locknumber"));
                if ("true".equals(lockResult.get("result"))) {
                    getView().getPageCache().put("isLocked", "true");
                } else {
                    String errmsg = lockResult.get("errmsg");
                    getView().getPageCache().put("isLocked", "false");
                    getView().getParentView().showErrorNotification(errmsg);
                    getView().sendFormAction(getView().getParentView());
                    // 退出时，由于没有修改数据，将modified设置为false
                    getModel().setDataChanged(false);
                    // 并关闭该窗口
                    getView().close();
                }
            }
        }
    }

    /**
     * 界面释放方法
     *
     * @param e event generated by releasing the page
     */
    @Override
    public void pageRelease(EventObject e) {
        super.pageRelease(e);
        releaseMutex();
    }

    /**
     * 释放锁
     */
    private void releaseMutex() {
        // Skips the release only when locking failed; an unset flag still releases. The lock id
        // string is split at commas and each id is released in turn.
        String isLocked = getView().getPageCache().get("isLocked");
        // 加锁失败，不释放，其他的都需要释放
        if (!"false".equals(isLocked)) {
            String permissionLockId = getPermissionLockId();
            if (StringUtils.isEmpty(permissionLockId)) {
                return;
            }
            for (String lockId : permissionLockId.split(",")) {
                releaseMutex(lockId);
            }
        }
    }

    /**
     * Each release names the same entity and operation, epa_permissionsetting and modify, that
     * addMutex locked.
     */
    private void releaseMutex(String lockId) {
        MutexHelper.release("epa_permissionsetting", "modify", lockId);
    }

    private String getPermissionLockId() {
        // Returns the executeschemeId parameter, which may be null, in single mode, and also in
        // batch mode when currentSelectMap is missing. An empty result means no lock is taken or
        // released.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
        String lockId = (String) formShowParameter.getCustomParam("executeschemeId");
        // Batch mode returns the scheme ids joined by commas, so 11 and 12 give "11,12". The names
        // are cached as a JSON list for addPermissionMutex.
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String currentSelectMap = (String) formShowParameter.getCustomParam("currentSelectMap");
            if (HRStringUtils.isNotEmpty(currentSelectMap)) {
                Map<String, Object> idNameMap = (Map<String, Object>)SerializationUtils.fromJsonString(currentSelectMap, Map.class);
                List<Long> exeSchemeList = (List<Long>)idNameMap.get("exeIds");
                List<String> exeSchemeStrList = new ArrayList<>(10);
                for (Long exeSchemeId : exeSchemeList) {
                    exeSchemeStrList.add(String.valueOf(exeSchemeId));
                }
                List<String> exeSchemeName = (List<String>)idNameMap.get("exeNames");
                getPageCache().put("exeSchemeNameStr", JSON.toJSONString(exeSchemeName));
                return String.join(",", exeSchemeStrList);
            } else {
                return lockId;
            }
        } else {
            return lockId;
        }
    }

    /**
     * Tries to take the modify lock on epa_permissionsetting for lockId in group
     * permission_netctrl and reports the outcome as strings: result "true", or result "false" plus
     * an errmsg that names lockNumber.
     */
    public Map<String, String> addMutex(String lockId, String lockNumber) {
        Map<String, String> result = new HashMap<>(16);
        result.put("result", "true");
        MutexLockInfo lockInfo =
            new MutexLockInfo(lockId, lockNumber, "permission_netctrl", "epa_permissionsetting", "modify", true, "default");
        DataMutex dataMutex = DataMutex.create();
        boolean require = dataMutex.require(lockInfo);
        if (!require) {
            result.put("result", "false");
            result.put("errmsg", ResManager.loadKDString("考核执行计划-{0}正在进行权限设置，请勿重复设置!","PermissionDynamicSettingPlugin_17",
                "opmc-epa-formplugin", new Object[]{lockNumber}));
        }
        return result;
    }

    /**
     * When the status parameter equals VIEW's name, makes the permission grids read-only: all
     * three are disabled and the save button is hidden. Cards, combo and tab clicks are not
     * disabled here, so switching nodes still works.
     */
    private void setEditPermissionConfig() {
        String status = (String) getView().getFormShowParameter().getCustomParam("status");
        if (!HRObjectUtils.isEmpty(status) && OperationStatus.VIEW.toString().equals(status)) {
            getView().setEnable(false, "contentareaentry");
            getView().setEnable(false, "contentfieldentry");
            getView().setEnable(false, "scopeareaentry");
            getView().setVisible(Boolean.FALSE,"savepermission");
        }
    }
}
