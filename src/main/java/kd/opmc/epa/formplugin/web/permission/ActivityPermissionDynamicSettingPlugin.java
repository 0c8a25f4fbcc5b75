/*
 * Edits evaluation-form permissions for each workflow node. Activity cards (ids 1, 4 and 8) and a
 * finish card choose the activity, a workflow combo and node cards choose the node, and three
 * grids show that node's content areas, their fields and its score scope rows. The settings of
 * every node live in the page cache as JSON maps from a node key to serialized grid rows.
 * Switching a card or a node first writes the shown grids back under the old key, then rebuilds
 * the grids from the new key. afterBindData must run first, because it loads the configuration and
 * creates both maps that every later switch parses. Saving rebuilds a DynamicPermissionConfigVO
 * from these maps and stores it, or hands it back through a shared cache when the form was opened
 * from a workflow.
 */
package kd.opmc.epa.formplugin.web.permission;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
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
import kd.bos.form.events.AfterDoOperationEventArgs;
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
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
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
 * Listens to its own card, grid, label and F7 events. The class has only static final fields, so
 * all page state is kept in the page cache and the model, not in instance fields.
 */
public class ActivityPermissionDynamicSettingPlugin extends HRDataBaseEdit implements RowClickEventListener, BeforeF7SelectListener {

    private static final Log LOG = LogFactory.getLog(PermissionDynamicSettingPlugin.class);
    private static final PerfWorkFlowDomainService PERF_WORK_FLOW_DOMAIN_SERVICE = PerfWorkFlowDomainService.getInstance();
    private static final WorkFlowApplicationService WORK_FLOW_APPLICATION_SERVICE = WorkFlowApplicationService.getInstance();
    private static final FlowDefProcDomainService FLOWDEFPROC_DOMAIN_SERVICE = FlowDefProcDomainService.getInstance();
    protected static final FlowDefNodeEntityService FLOW_DEF_NODE_ENTITY_SERVICE = FlowDefNodeEntityService.getInstance();
    private static final FlowDefRoleEntityService FLOWDEFROLE_ENTITY_SERVICE = FlowDefRoleEntityService.getInstance();
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE = AssessFormDomainService.getInstance();
    /**
     * Reads the stored dynamic permission record (id, assessform, excutescheme, perfworkflow) by
     * id. It is used when loading in workflow mode and when saving in Process or WorkFlow mode.
     */
    private static final HRBaseServiceHelper dynPermitService = new HRBaseServiceHelper("epa_dynamicpermission");

    /**
     * Despite its name, this key holds an activity id rather than a row index: 1, 4 or 8, or
     * 1500000000000000000 once the finish card is clicked. It picks the cache key for activity 8
     * and the finish card, and it decides which scope, column and edit-lock rules apply.
     */
    private static final String LAST_SELECT_ACT_ROW = "lastSelectActRow";
    /**
     * Holds the index of the selected row in nodeentryentity, as text. Every activity change and
     * every workflow change resets it to "0", and saveLastPermissSetting reads it to find the node
     * whose settings are being left.
     */
    private static final String LAST_SELECT_NODE_ROW = "lastSelectNodeRow";
    /**
     * Page-cache key of a JSON map from a node key (a flow node id, "8" or the finish key) to
     * serialized contentareaentry rows together with their field rows. The scope grid uses the
     * same scheme under the literal key evalulatescope.
     */
    private static final String CONTENTAREAPAGECACHE = "contentAreaPageCache";
    private static final String INITAREAFIELDPAGECACHE = "InitAreaFieldPageCache";
    /**
     * Page-cache key of a JSON map from activity id to the workflow value chosen for that
     * activity, so returning to an activity restores its combo value. buildWorkFlow creates the
     * map empty on its first call.
     */
    private static final String WORKFLOWNODEMAPCACHE = "workFlowNodeMapPageCache";
    /**
     * While this flag reads "true", propertyChanged ignores every change. This lets the loaders
     * fill grids and the combo with setValue without setting off the checkbox cascades or the
     * dirty flags.
     */
    private static final String ISCLICKACTORNODE = "isClickActOrNode";
    /**
     * Set to "true" by any user edit of a permission. beforeClosed asks for confirmation only
     * while it is true, and a successful save or a confirmed exit removes it.
     */
    private static final String IS_MODIFY = "isModify";
    /**
     * Marks that a field-level checkbox was edited. dealAreaDisplayItemClose uses it to choose
     * between clearing the area silently and asking the user first.
     */
    private static final String IS_SUB_MODIFY = "isSubModify";
    private static final String SCOPEAREA = "scopearea";
    private static final String CONTENTAREA = "contentarea";
    private static final String WORKFLOW = "workflow";
    private static final String ISBATCH = "isbatch";
    private static final String ISCONTAINACT = "isContainAct";
    private static final String CUSTOMCONTROLAP = "customcontrolap";
    private static final String CANCEL_CHANGE = "cancelchange";
    private static final String DYNPERMISSKEY = "dynpermiss";
    private static final String DYNPERMISSID = "dynpermissId";
    private static final String OP_BTNQUIT = "btnquit";
    private static final String OP_SAVEPERM = "donothing_savepermission";
    private static final String FROM_CARDPAGE = "cardPage";
    private static final String FROM_WORKFLOW = "workFlow";
    private static final String ASSESSFORM = "assessform";
    private static final String ISSUMMARY = "isSummary";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // BATCH_SETTING is compared with Boolean true, so only a real boolean switches to batch
        // mode; the text "true" would fall through to single-scheme mode.
        Object isBatch = this.getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        String exeSchemeId = (String)this.getView().getFormShowParameter().getCustomParam("executeschemeId");
        if(!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {

            // currentSelectMap is JSON with two parallel lists, exeIds and exeNames. Each name is
            // read at the same index as its id, so exeNames needs at least as many entries as
            // exeIds.
            String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String,Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap,Map.class);
            List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
            List<String> exeSchemeName = (List<String>)idNameMap.get("exeNames");
            // Six scheme names fit in the always-visible panel. Example: with eight schemes,
            // labels excuteschemext0 to excuteschemext5 go into baseexcuteschem, and
            // excuteschemext6 and excuteschemext7 go into the excuteschemext panel.
            int num = 6;
            if(exeSchemeList.size() > num) {
                // the first schemes are always shown, the rest go into the expandable panel
                Container fiveNum = (Container) this.getView().getControl("baseexcuteschem");
                List<Map<String, Object>> fiveControls = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < num; i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i,exeSchemeName.get(i),"100%",12,
                            "#666666", "400");
                    fiveControls.add(orgFieldAp.createControl());
                }
                fiveNum.addControls(fiveControls);
                Container contentAp = (Container) this.getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for (int i = num; i < exeSchemeList.size(); i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i,exeSchemeName.get(i),"100%",12,
                            "#666666","400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                // Hiding the collapse panel and the extra labels leaves explanpanel visible;
                // clicking its explanitem label expands them through showMoreExecuteSchemeLabel.
                this.getView().setVisible(false, new String[]{"packuppanel","excuteschemext"});
            } else {
                Container contentAp = (Container) this.getView().getControl("excuteschemext");
                List<Map<String, Object>> controls = Lists.newArrayListWithCapacity(10);
                for (int i = 0; i < exeSchemeList.size(); i++) {
                    LabelAp orgFieldAp = createColorLabelField("excuteschemext"+i,exeSchemeName.get(i),"100%",12,
                            "#666666","400");
                    controls.add(orgFieldAp.createControl());
                }
                contentAp.addControls(controls);
                // All names already fit, so both the expand and the collapse controls are hidden.
                this.getView().setVisible(false, new String[]{"explanpanel","packuppanel"});
            }
            // The single-scheme header is hidden, but the model still gets the first scheme id.
            // Save reads excutescheme.assessform and excutescheme.perfworkflow from it as the
            // template for every selected scheme.
            this.getView().setVisible(false, new String[]{"timeflagpanel","name","excutescheme"});
            this.getModel().setValue("excutescheme",exeSchemeList.get(0));

        } else {
            // Single-scheme mode hides all batch controls. The scheme field is filled only when
            // executeschemeId was passed, and that text is parsed as a long id.
            this.getView().setVisible(false, new String[]{"explanpanel","packuppanel","excuteschemepanel","batchsetting"});
            if (HRStringUtils.isNotEmpty(exeSchemeId)) {
                this.getModel().setValue("excutescheme", Long.valueOf(exeSchemeId));
            }
        }
    }

    /**
     * Builds label metadata whose id and key are both the given id, so each label needs a distinct
     * id or they would clash in the container. The text does not wrap, shrink 0 keeps the width,
     * and a 5px top padding spaces stacked labels. Callers turn the result into a control map with
     * createControl.
     */
    public LabelAp createColorLabelField(String id, String name, String width, int fontSize, String color, String fontWeight) {
        LabelAp labelAp = new LabelAp();
        labelAp.setId(id);
        labelAp.setKey(id);
        labelAp.setName(new LocaleString(name));
        labelAp.setTextAlign("left");
        labelAp.setFontSize(fontSize);
        labelAp.setForeColor(color);
        labelAp.setWidth(new LocaleString(width));
        labelAp.setAutoTextWrap(false);
        Style style = new Style();
        Padding padding = new Padding();
        padding.setTop("5px");
        style.setPadding(padding);
        labelAp.setStyle(style);
        labelAp.setFontWeight(fontWeight);
        labelAp.setShrink(0);
        return labelAp;
    }


    /**
     * Builds the whole page in a fixed order. It loads the configuration and sets page-cache keys,
     * builds the activity cards, the workflow combo and the node cards, and fills the grids and
     * both caches. It then chooses the first card, applies the edit lock and trims the page by
     * entry mode. The suppression flag is on at the start so setup writes are not handled as
     * edits, and all three flags are reset at the end.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
        // Must run before the cards are built, because it stores the perf workflow id under the
        // workflow key that addAllCard parses. It also sets the ISSUMMARY and assess form keys
        // that later steps read.
        DynamicPermissionConfigVO dynamicPermissionConfigVO = queryInitDynPermissionConfig();
        this.addAllCard();
        // Fills CONTENTAREAPAGECACHE and evalulatescope from the loaded configuration. Every later
        // card or node switch parses these maps, so they must exist before any click is handled.
        showRightConfList(dynamicPermissionConfigVO);
        // Runs after the grids are filled, so the first card click finds both caches in place.
        this.chooseFirstActCard();
        setEditPermissionConfig(false);
        // In workflow mode this also rebuilds the combo and node cards for the passed activity,
        // replacing what chooseFirstActCard set up.
        hidePermissionPageInfo();
        setColumnFit();
        // The page starts clean: none of the values written during setup count as user edits.
        this.getView().getPageCache().put(ISCLICKACTORNODE, "false");
        this.getView().getPageCache().put(IS_SUB_MODIFY, "false");
        this.getView().getPageCache().put(IS_MODIFY, "false");
    }


    /**
     * Row clicks from both card entries and from the content area grid all arrive in
     * entryRowClick. Label clicks arrive in click, and the scoreshowarea F7 list is narrowed in
     * beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        CardEntry actEntry = this.getView().getControl("actentryentity");
        actEntry.addRowClickListener(this);
        CardEntry nodeEntry = this.getView().getControl("nodeentryentity");
        nodeEntry.addRowClickListener(this);
        this.addClickListeners("finishassessflex", "finishassess", SCOPEAREA, CONTENTAREA);
        Label explanItem = this.getView().getControl("explanitem");
        explanItem.addClickListener(this);
        Label packupItem = this.getView().getControl("packupitem");
        packupItem.addClickListener(this);
        EntryGrid areaEntry = this.getView().getControl("contentareaentry");
        // The same listener serves cards and the grid; entryRowClick tells them apart by source
        // type and key.
        areaEntry.addRowClickListener(this);
        BasedataEdit scoreshowarea = this.getView().getControl("scoreshowarea");
        scoreshowarea.addBeforeF7SelectListener(this);
    }



    /**
     * Routes row clicks. An activity or node card click saves the shown grids and loads the
     * settings of the new key. It then selects the first content area row and fires its click, so
     * column visibility and field names follow the new area. A click on a content area row only
     * adjusts those two things.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        Object source = evt.getSource();
        if (source instanceof CardEntry) {
            if (HRStringUtils.equals("actentryentity", ((CardEntry)source).getKey())) {
                String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
                int row = evt.getRow();
                DynamicObjectCollection actEntry = this.getModel().getEntryEntity("actentryentity");
                // Selection marks change only when the clicked card has an activity. The cache
                // holds an activity id, so it is compared with the clicked card's primary key, not
                // with the row index.
                if (actEntry != null && actEntry.get(row).getDynamicObject("activitynode") != null) {
                    Object pkValue = actEntry.get(row).getDynamicObject("activitynode").getPkValue();
                    // clicking the already selected activity does nothing
                    if (!ObjectUtils.isEmpty(lastSelectActStr)) {
                        // Both sides are parsed as long. The finish key 1500000000000000000 fits
                        // in a long and never equals a card id of 1, 4 or 8, so a card click after
                        // the finish card always goes ahead.
                        long lastSelectRow = Long.parseLong(lastSelectActStr);
                        long rowId = Long.parseLong(String.valueOf(pkValue));
                        if (lastSelectRow == rowId) {
                            return;
                        }
                    }
                    // Only the clicked card ends up marked. Example: a click on row 2 of three
                    // gives false, false, true.
                    for (int i = 0; i < actEntry.size(); i++) {
                        this.getView().getModel().setValue("isactselected", row == i, i);
                    }
                }
                // dealEntryRowClickByAct reads the previous activity before overwriting it, so it
                // has to run before the layout refresh below.
                DynamicObject activitynode = (DynamicObject) this.getModel().getValue("activitynode", row);
                dealEntryRowClickByAct(lastSelectActStr, activitynode);
                // In workflow mode a fixed selectAct is passed, and it decides the layout instead
                // of the clicked card.
                String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
                if (HRObjectUtils.isEmpty(selectAct)) {
                    // The layout is applied after dealEntryRowClickByAct has rebuilt the combo and
                    // the node cards that the layout shows.
                    refreshPageByActNode(activitynode.getLong("id"));
                }else {
                    refreshPageByActNode(Long.valueOf(selectAct));
                }

                // Each activity switch re-evaluates the edit lock. In Process mode the lock
                // depends on the activity that was just stored.
                setEditPermissionConfig(false);
            } else if (HRStringUtils.equals("nodeentryentity", ((CardEntry)source).getKey())) {
                // Unlike activity cards, node cards are compared by row index.
                String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                int row = evt.getRow();
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                // clicking the already selected node does nothing
                if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                    int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                    if (lastSelectRow == row) {
                        return;
                    }
                }
                // Marks only the clicked node card before its settings are loaded.
                for (int i = 0; i < nodeEntry.size(); i++) {
                    this.getView().getModel().setValue("isnodeselected", row == i, i);

                }
                dealEntryRowClickByNode(lastSelectRowStr, row, nodeEntry);
            }
            // The loaders have finished, so user edits are tracked again from here on.
            this.getView().getPageCache().put(ISCLICKACTORNODE, "false");
            EntryGrid entryGrid =this.getControl("contentareaentry");
            // Selecting and clicking row 0 of the content area grid runs
            // dealEntryRowClickByContentArea for the freshly loaded areas.
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        } else if (source instanceof EntryGrid  && HRStringUtils.equals("contentareaentry", ((EntryGrid)source).getKey())) {
            dealEntryRowClickByContentArea();
        }

    }

    /**
     * Refreshes field names and column visibility for the selected content area row. With nothing
     * selected, it selects row 0 and fires that row's click, which re-enters this method once with
     * a selection.
     */
    private void dealEntryRowClickByContentArea() {
        EntryGrid  entryGrid = this.getControl("contentareaentry");
        int[] selectRows = entryGrid.getSelectRows();
        if(selectRows.length == 0) {
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
            return;
        }
        // Only the first selected row is used when several are selected.
        DynamicObject areaContent = entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(selectRows[0]);
        dealContentFieldByAreaId(areaContent,selectRows[0]);
        // The activity key falls back to selectAct when no card has stored a key yet. Either way
        // it must parse as a long.
        String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        if (HRStringUtils.isEmpty(lastSelectActStr)){
            lastSelectActStr = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
        }
        long lastSelectRow = Long.parseLong(lastSelectActStr);
        // 1500000000000000000 is the key of the finish-assessment card
        if (lastSelectRow == 1500000000000000000L) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
        } else {
            DynamicObject actNode =null;
            DynamicObjectCollection actentryentity = this.getModel().getEntryEntity("actentryentity");
            if (actentryentity != null) {
                for (DynamicObject act : actentryentity) {
                    if (act.getBoolean("isactselected")) {
                        actNode = act.getDynamicObject("activitynode");
                        break;
                    }
                }
            }
            // The id is 0 when no activity card is marked. A passed selectAct wins over the marked
            // card.
            long actId = actNode != null ? actNode.getLong("id") : 0L;
            String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct)) {
                actId = Long.parseLong(selectAct);
            }
            // Column rules exist only for activities 1, 4 and 8, and only when the selected area
            // has field rows. For any other case the visibility set by refreshPageByActNode or
            // dealClickFinishAct stays as it is.
            if (actId == 1L || actId == 4L || actId == 8L ) {
                DynamicObjectCollection contentareaEntrys = entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                if (contentareaEntrys != null && contentareaEntrys.size() > 0) {
                    DynamicObjectCollection fieldEntry = contentareaEntrys.get(selectRows[0]).getDynamicObjectCollection("contentfieldentry");
                    if (fieldEntry != null && fieldEntry.size() > 0) {
                        long areaId = areaContent.getLong("areapageid");
                        // Activity 8 never allows field edits. Activity 1 depends on the type of
                        // the marked node, and activity 4 on the batch-score node types.
                        if (actId == 8L) {
                            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
                        } else if (actId == 1L) {
                            dealContentAreaFieldFormulateAct(areaId);
                        } else {
                            dealContentAreaFieldForOtherAct(areaId);
                        }
                        // Redraws the field and scope grids so the new column visibility takes
                        // effect.
                        this.getView().updateView("contentfieldentry");
                        this.getView().updateView("scopeareaentry");
                    }
                }
            }
        }
    }

    /**
     * Sets the modify and must-input columns for activity 1 from the type of the marked node.
     * INDICATOR_CONFIRM nodes hide all three columns, INDICATOR_AUDIT nodes defer to the
     * reviewercanedit flag, and other nodes show them all, except the field columns of the
     * EMP_INFO_AREA area.
     */
    private void dealContentAreaFieldFormulateAct(long areaId) {
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
        if (nodeentryentity != null) {
            for (DynamicObject node : nodeentryentity) {
                if (node.getBoolean("isnodeselected")) {
                    flowNode = node.getDynamicObject("flownode");
                    break;
                }
            }
        }
        // Without a marked node the id is 0. When getFlowDefNode returns null, the type stays 0
        // and the default branch runs.
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
        DynamicObject flowDefNode = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(flowNodeId);
        long nodeTypeId = 0;
        if (flowDefNode != null) {
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
        if (nodeTypeId == NodeTypeConstants.INDICATOR_CONFIRM) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areamodifyitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
        } else if (nodeTypeId == NodeTypeConstants.INDICATOR_AUDIT) {
            dealContentAreaFieldForIndicatorAudit(areaId, flowNodeId);
        } else {
            // The EMP_INFO_AREA area may be modified as a whole, but its single fields cannot be
            // edited.
            if (areaId == ContentAreaUtils.EMP_INFO_AREA) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"areamodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{"areamodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
            }
        }
    }

    /**
     * Variant for activity 4. Area modify is not touched here, only the two field columns.
     * Example: a BATCH_ADJUSTSUMSCORE node with the SUMMARY_AREA area shows them, and the same
     * node with any other area hides them.
     */
    private void dealContentAreaFieldForOtherAct(long areaId) {
        DynamicObject flowNode = null;
        DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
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
        long nodeTypeId = 0;
        if (flowDefNode != null) {
            DynamicObject nodetype = flowDefNode.getDynamicObject("nodetype");
            nodeTypeId = nodetype.getLong("id");
        }
        if (nodeTypeId == NodeTypeConstants.BATCH_ADJUSTSUMSCORE || nodeTypeId == NodeTypeConstants.BATCH_EVALUSUMSCORE) {
            // batch score nodes may only edit fields of the summary area
            if (areaId == ContentAreaUtils.SUMMARY_AREA) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
            }
        } else if (areaId == ContentAreaUtils.EMP_INFO_AREA) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
        }
    }

    /**
     * Only the node's first role is read. When the node has no roles, nothing changes and the
     * columns keep their earlier visibility.
     */
    private void dealContentAreaFieldForIndicatorAudit(long areaId, long flowNodeId) {
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if (reviewercanedit) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"areamodifyitem"});
                if (areaId == ContentAreaUtils.EMP_INFO_AREA) {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
                } else {
                    this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmodifyitem"});
                    this.getView().setVisible(Boolean.TRUE, new String[]{"fieldmustinputitem"});
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"areamodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmodifyitem"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"fieldmustinputitem"});
            }
        }
    }


    /**
     * Switches nodes within the current activity. The leaving node's content areas and scope rows
     * are written to the caches under its flow node id, then the new node's rows are loaded. The
     * suppression flag set here is cleared by entryRowClick after this returns.
     */
    private void dealEntryRowClickByNode(String lastSelectRowStr, int row, DynamicObjectCollection nodeEntry) {
        this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
        // lastSelectRowStr must parse as a valid row index. dealEntryRowClickByAct sets it to "0"
        // on every activity change.
        String lastNodeId = nodeEntry.get(Integer.parseInt(lastSelectRowStr)).getString("flownode.id");
        // keep the settings of the node being left before switching
        saveLastPermissSetting(null, lastNodeId);
        long newNodeId = Long.parseLong(nodeEntry.get(row).getString("flownode.id"));
        dealContentAreaAndFieldSetter(null, false, newNodeId);
        // Scope rows are reloaded unless the cached activity is "1", whose layout hides the scope
        // tab. When it is "1", they are reloaded only if a selectAct other than "1" was passed.
        // dealContentAreaAndFieldSetter has already reloaded them once, and because the grid is
        // cleared first, the second pass gives the same rows.
        if(!"1".equals(this.getPageCache().get(LAST_SELECT_ACT_ROW))) {
            evalulateScopePermissionsSet(null, newNodeId, false);
        }else {
            String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
            if(!HRObjectUtils.isEmpty(selectAct) && !"1".equals(selectAct)) {
                evalulateScopePermissionsSet(null, newNodeId, false);
            }
        }
        // Stored last, so the save above still used the previous row.
        this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, String.valueOf(row));
    }

    /**
     * The first activity click only records the activity (or selectAct in workflow mode) and node
     * row 0, because showRightConfList already filled the grids. Later clicks save the previous
     * activity's settings and, unless the new activity is 8, rebuild its combo and node cards.
     * They then load the settings of the new key.
     */
    private void dealEntryRowClickByAct(String lastSelectActStr, DynamicObject activitynode) {
        if (ObjectUtils.isEmpty(lastSelectActStr)){
            Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            if (!HRObjectUtils.isEmpty(FromWhere) &&  FromWhere.equals("WorkFlow")) {
                String selectAct = (String)this.getView().getFormShowParameter().getCustomParam("selectAct");
                this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, selectAct);
            } else {
                this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, activitynode.getString("id"));
            }
            this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
        } else {
            String lastNodeKey = "";
            // With a non-null activity the key is worked out inside: "8", the finish key, or the
            // node at LAST_SELECT_NODE_ROW. The empty string passed here is always replaced.
            saveLastPermissSetting(lastSelectActStr, lastNodeKey);

            this.getView().getPageCache().put(ISCLICKACTORNODE, "true");
            // the result confirmation activity (8) has no workflow
            if (activitynode.getLong("id") != 8) {
                // Stores the combo value under the previous activity before buildWorkFlow replaces
                // the items, so returning to that activity restores it from this map. The map
                // exists because addAllCard already called buildWorkFlow once.
                String workflowMapString = this.getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
                Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
                workflowMap.put(lastSelectActStr, this.getModel().getValue(WORKFLOW));
                String newworkflowMapString = JSON.toJSONString(workflowMap);
                this.getView().getPageCache().put(WORKFLOWNODEMAPCACHE, newworkflowMapString);
                buildWorkFlow(activitynode.getLong("id"));
                addNodeCard();
            }
            this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, activitynode.getString("id"));
            this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");
            // Activity 8 is cached under "8". Other activities use their first flow node id, which
            // matches the node card that addNodeCard marks as selected.
            String selectedNodeKey="";
            if(activitynode.getLong("id") == 8) {
                selectedNodeKey= "8";
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                if (nodeEntry == null || nodeEntry.isEmpty()) {
                    // An activity without node rows leaves the grids showing the previous key's
                    // rows.
                    return;
                }
                int nodeIndex = 0;
                String newNodeId = nodeEntry.get(nodeIndex).getString("flownode.id");
                selectedNodeKey = newNodeId;
            }
            dealContentAreaAndFieldSetter(null, false, Long.valueOf(selectedNodeKey));
            // LAST_SELECT_ACT_ROW now holds the new activity, so scope rows are loaded unless it
            // is "1".
            if(!"1".equals(this.getPageCache().get(LAST_SELECT_ACT_ROW))) {
                evalulateScopePermissionsSet(null, Long.valueOf(selectedNodeKey), false);
            }
        }
    }

    /**
     * Fills scopeareaentry for one node key. On first load, it converts every node's
     * ScopeAreaEntry list from the configuration into serialized rows, stores the map under
     * evalulatescope, and shows the rows of nodeId. Otherwise it deserializes the rows for nodeId
     * from that cache. The grid is cleared first, so a key with no rows leaves it empty.
     */
    private void evalulateScopePermissionsSet(DynamicPermissionConfigVO dynamicPermissionConfigVO,Long nodeId,Boolean isFirst) {
        IEntryOperate entryOperate = this.getModel();
        this.getModel().getEntryEntity("scopeareaentry");
        entryOperate.deleteEntryData("scopeareaentry");
        if(isFirst) {
            // cache the serialized scope entries of every node by node id
            HashMap<String,String> permissMap = new HashMap<>(16);
            this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
            DynamicObject permobj = BusinessDataServiceHelper
                    .newDynamicObject("epa_act_permissionsetting");
            // One scratch object supplies new rows for all nodes. Its collection grows across
            // nodes, while scopeList holds only the current node's rows.
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("scopeareaentry");
            for (Map.Entry<Long, List<ScopeAreaEntry>> entry : dynamicPermissionConfigVO.getScopeAreaEntriesMap().entrySet()) {
                List<DynamicObject> scopeList = new ArrayList<>(10);
                if(!HRObjectUtils.isEmpty(entry.getValue()) && entry.getValue().size() > 0) {
                    // A list is sorted by seq only when its first entry carries one. scopeseq is
                    // then renumbered from 0 in list order, so seq values 3, 7 and 9 are stored as
                    // 0, 1 and 2.
                    if(entry.getValue().get(0).getSeq() != null) {
                        entry.getValue().sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
                    }
                }
                for (int i = 0; i < entry.getValue().size(); i++) {
                    DynamicObject dynamicObject = contentareaColl.addNew();
                    ScopeAreaEntry scopeAreaEntry = entry.getValue().get(i);
                    // score and scope hold the ids. They are the fields that get serialized and
                    // that save reads back as Long.
                    dynamicObject.set("score", scopeAreaEntry.getScoreContentId());
                    dynamicObject.set("scope", scopeAreaEntry.getScoreShowAreaId());
                    dynamicObject.set("scopeseq", i);
                    scopeList.add(dynamicObject);
                }
                // Rows are serialized with the grid's own entry type, so later deserialization in
                // the else branch and in setScopeAreaEntriesMap uses matching metadata.
                String areaListStr = DynamicObjectSerializeUtil.serialize(scopeList.toArray(),this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                permissMap.put(String.valueOf(entry.getKey()),areaListStr);
            }
            String selectActMap = JSON.toJSONString(permissMap);
            this.getView().getPageCache().put("evalulatescope", selectActMap);
            // Next, the grid is filled for the requested node. A node missing from the
            // configuration leaves it empty after the delete above.
            List<ScopeAreaEntry> scopeAreaEntryS = dynamicPermissionConfigVO.getScopeAreaEntriesMap().get(nodeId);

            if(null == scopeAreaEntryS || HRObjectUtils.isEmpty(scopeAreaEntryS) || scopeAreaEntryS.size() ==0) {
                return;
            }
            if(scopeAreaEntryS.get(0).getSeq() != null) {
                scopeAreaEntryS.sort(Comparator.comparingInt(ScopeAreaEntry::getSeq));
            }
            for (int i=0; i<scopeAreaEntryS.size(); i++) {
                // createNewEntryRow returns the new row's index, and every setValue for that entry
                // uses it.
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                // The displayed base-data fields scorecontent and scoreshowarea and the id fields
                // score and scope get the same values. propertyChanged keeps scope in step when
                // the user changes scoreshowarea.
                this.getModel().setValue("scorecontent", scopeAreaEntryS.get(i).getScoreContentId(), row);
                this.getModel().setValue("scoreshowarea", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
                this.getModel().setValue("score", scopeAreaEntryS.get(i).getScoreContentId(), row);
                this.getModel().setValue("scope", scopeAreaEntryS.get(i).getScoreShowAreaId(), row);
                this.getModel().setValue("scopeseq", i, row);
            }
            this.getView().updateView("scopeareaentry");
        } else {
            String selectMapString = this.getView().getPageCache().get("evalulatescope");
            Map<String,String> permissMap = JSON.parseObject(selectMapString,Map.class);
            // A node key that was never cached, or was cached as empty text, leaves the grid
            // empty.
            if (StringUtils.isEmpty(permissMap.get(nodeId.toString()))) {
                return;
            }
            Object[] cacheScopeEntry = DynamicObjectSerializeUtil.deserialize(permissMap.get(nodeId.toString()),this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
            if(null == cacheScopeEntry) {
                return;
            }
            // Rows are rebuilt in stored order and keep the scopeseq they were cached with.
            for (int i=0;i<cacheScopeEntry.length;i++){
                int row = entryOperate.createNewEntryRow("scopeareaentry");
                this.getModel().setValue("scorecontent",((DynamicObject)cacheScopeEntry[i]).get("score"), row);
                this.getModel().setValue("scoreshowarea",((DynamicObject)cacheScopeEntry[i]).get("scope"), row);
                this.getModel().setValue("score",((DynamicObject)cacheScopeEntry[i]).get("score"), row);
                this.getModel().setValue("scope",((DynamicObject)cacheScopeEntry[i]).get("scope"), row);
                this.getModel().setValue("scopeseq",((DynamicObject)cacheScopeEntry[i]).get("scopeseq"), row);
            }
        }
    }


    /**
     * Applies the layout for activity 1, 8 or any other id. It then sets the finish card back to
     * its unselected white background and dark text, undoing the theme colors that
     * dealClickFinishAct applies.
     */
    private void refreshPageByActNode(Long actId) {
        if(actId == 1) {
            refreshPageByActNodeFormulate();
        } else if (actId == 8) {
            refreshPageByActNodeConfirm();
        } else {
            refreshPageByActNodeOther();
        }
        Map<String, Object> bcstyle  = new HashMap<>(16);
        bcstyle.put("bc", "#ffffff");
        Map<String, Object> fcstyle = new HashMap<>(16);
        fcstyle.put("fc", "#212121");
        this.getView().updateControlMetadata("finishassessflex",bcstyle);
        this.getView().updateControlMetadata("finishassess",fcstyle);
    }


    /**
     * Layout for activities other than 1 and 8. The workflow and nodes are shown, area-level
     * modify is hidden, and the field columns and both tabs are shown.
     */
    private void refreshPageByActNodeOther() {
        this.getView().setVisible(true, new String[]{WORKFLOW});
        this.getView().setVisible(true, new String[]{"nodeentryentity"});
        this.getView().setVisible(false, new String[]{"areamodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmustinputitem"});
        this.getView().setVisible(false, new String[]{"flexpanelap11"});
        this.getView().setVisible(true, new String[]{CONTENTAREA});
        this.getView().setVisible(true, new String[]{SCOPEAREA});
        this.getView().setVisible(true, new String[]{"flexpanelap21"});
        this.getView().setVisible(true, new String[]{"tabpageap"});
        Label label = this.getView().getControl(SCOPEAREA);
        // Clicking the scope label runs the scope branch of click, which styles both labels and
        // activates tabpageap.
        label.click();
        Tab tabap = this.getView().getControl("tabap");
        tabap.activeTab("tabpageap");
        AdvContainer areaContainer =this.getControl("advconap");
        // Each layout adds its own tips to both containers. This one pairs resource _0 with _1;
        // activity 8 and the finish card pair _0 with _3, and activity 1 pairs _4 with _1.
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_0",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer =this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5185\u5b57\u6bb5\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u3001\u7f16\u8f91\u3001\u5fc5\u586b\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_1",
                "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        // flexpanelap8 gets the neutral grey used for activity 1 and the other activities.
        // Activity 8 and the finish card use a light blue instead.
        Map<String, Object> otherbcstyle  = new HashMap<>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8",otherbcstyle);
    }


    /**
     * Layout for activity 8. The workflow, the nodes and all edit columns are hidden, and the
     * result panel flexpanelap11 is shown with its explanation text. When ISSUMMARY is "true" the
     * scope and content tabs are hidden too; otherwise the scope tab is activated through a label
     * click.
     */
    private void refreshPageByActNodeConfirm() {
        this.getView().setVisible(false, new String[]{WORKFLOW});
        this.getView().setVisible(false, new String[]{"nodeentryentity"});
        this.getView().setVisible(false, new String[]{"areamodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmustinputitem"});
        this.getView().setVisible(true, new String[]{"flexpanelap11"});
        Label resultLab = this.getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("\u7ed3\u679c\u786e\u8ba4\u7684\u67e5\u770b\u8303\u56f4\u4e3a\u88ab\u8003\u6838\u4eba\u672c\u4eba\u7684\u8bc4\u4f30\u8bb0\u5f55\u3001\u8bc4\u4f30\u8868\u5355\u5185\u5bb9\u3001\u6c47\u603b\u4fe1\u606f\u533a\u5185\u5bb9",
                "ActivityPermissionDynamicSettingPlugin_2",
                "opmc-epa-formplugin", new Object[0]));
        AdvContainer areaContainer =this.getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_0",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer =this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5185\u5b57\u6bb5\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_3",
                "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        String isSummary =  this.getView().getPageCache().get(ISSUMMARY);
        if ("true".equals(isSummary)) {
            this.getView().setVisible(false, new String[]{"tabpageap"});
            this.getView().setVisible(false, new String[]{SCOPEAREA});
            this.getView().setVisible(false, new String[]{CONTENTAREA});
            this.getView().setVisible(false, new String[]{"flexpanelap21"});
        } else {
            this.getView().setVisible(true, new String[]{CONTENTAREA});
            this.getView().setVisible(true, new String[]{SCOPEAREA});
            this.getView().setVisible(true, new String[]{"flexpanelap21"});
            this.getView().setVisible(true, new String[]{"tabpageap"});
            Label label = this.getView().getControl(SCOPEAREA);
            label.click();
            Tab tabap = this.getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }
        Map<String, Object> bcstyle  = new HashMap<>(16);
        bcstyle.put("bc", "#E1EFFF");
        this.getView().updateControlMetadata("flexpanelap8",bcstyle);
    }

    /**
     * Layout for activity 1. The workflow, the nodes and all three modify and must columns are
     * shown, while the scope tab and both tab labels are hidden. Clicking the content label
     * activates tabpageap1 through click, so only the content area settings can be reached.
     */
    private void refreshPageByActNodeFormulate() {
        this.getView().setVisible(true, new String[]{WORKFLOW});
        this.getView().setVisible(true, new String[]{"nodeentryentity"});
        this.getView().setVisible(true, new String[]{"areamodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(true, new String[]{"fieldmustinputitem"});
        this.getView().setVisible(false, new String[]{"tabpageap"});
        this.getView().setVisible(false, new String[]{SCOPEAREA});
        this.getView().setVisible(false, new String[]{CONTENTAREA});
        this.getView().setVisible(false, new String[]{"flexpanelap21"});
        this.getView().setVisible(false, new String[]{"flexpanelap11"});
        Label label = this.getView().getControl(CONTENTAREA);
        label.click();

        AdvContainer areaContainer =this.getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u3001\u4fee\u6539\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_4",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer =this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5185\u5b57\u6bb5\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u3001\u7f16\u8f91\u3001\u5fc5\u586b\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_1",
                "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        Map<String, Object> otherbcstyle  = new HashMap<>(16);
        otherbcstyle.put("bc", "#f3f5f8");
        this.getView().updateControlMetadata("flexpanelap8",otherbcstyle);
    }




    /**
     * With activity cards present, the first card is selected. With none, the finish label gets a
     * click listener and is clicked, which runs dealClickFinishAct so the finish settings are
     * shown.
     */
    private void chooseFirstActCard() {
        String isContainAct = this.getView().getPageCache().get(ISCONTAINACT);
        if ("true".equals(isContainAct)) {
            CardEntry nodeCard =this.getControl("actentryentity");
            nodeCard.selectCard(0);
        } else {
            Label finishassessflex = this.getView().getControl("finishassess");
            if (finishassessflex instanceof ISuportClick) {
                ((ISuportClick)finishassessflex).addClickListener(this);
            }
            finishassessflex.click();
        }
    }

    /**
     * Builds the activity cards, then the workflow combo as for activity 1, then the node cards
     * for the chosen workflow. addNodeCard reads the combo value, so buildWorkFlow must come
     * before it.
     */
    private void addAllCard() {
        this.addActivityCard();
        this.buildWorkFlow(1L);
        addNodeCard();
    }

    /**
     * Replaces all node cards in one batch between beginInit and endInit, then redraws the card
     * entry. The rows come from dealWithNodeSetter.
     */
    private void addNodeCard() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        dealWithNodeSetter(setter);
        model.deleteEntryData("nodeentryentity");
        model.batchCreateNewEntryRow("nodeentryentity", setter);
        model.endInit();
        this.getView().updateView("nodeentryentity");
    }

    /**
     * Adds one row per flow node of the workflow in the combo; an empty combo gives no rows. In
     * workflow mode, the node ids come from the shared cache's workflow-to-node map, sorted
     * ascending, when that map has nodes for this workflow. Otherwise all node definitions of the
     * workflow are listed.
     */
    private void dealWithNodeSetter(TableValueSetter setter) {
        setter.addField("flownode");
        setter.addField("isnodeselected");
        setter.addField("nodeseq");
        // seq stays 0, so seq == i marks only the first row. Example: three nodes give (id, true,
        // 1), (id, false, 2), (id, false, 3), with nodeseq counting from 1.
        int seq = 0;
        Object workflow = this.getModel().getValue(WORKFLOW);
        if (!ObjectUtils.isEmpty(workflow)) {
            // The combo holds the workflow id as text, so it is parsed before use.
            long workflowId = Long.parseLong((String) this.getModel().getValue(WORKFLOW));
            Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                // The shared commonRegion cache is read under permissCacheKey, the same entry that
                // save later overwrites in workflow mode.
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
                String permissCacheKey = (String) this.getView().getFormShowParameter().getCustomParam("permissCacheKey");
                String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
                DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString,
                        DynamicPermissionConfigVO.class);
                if (dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap() == null ||
                        dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId) == null ||
                        dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId).size() <= 0) {
                    DynamicObjectCollection allNodeDefs = FLOWDEFPROC_DOMAIN_SERVICE.getAllNodeDefByWorkflowId(workflowId);
                    for (int i=0; i<allNodeDefs.size(); i++) {
                        setter.addRow(new Object[]{allNodeDefs.get(i).getPkValue(), seq == i, i + 1});
                    }
                } else {
                    Set<Long> allDefNodes = dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().get(workflowId);
                    List<Long> defNodesList = allDefNodes.stream().collect(Collectors.toList());
                    Collections.sort(defNodesList);
                    for (int i=0; i<defNodesList.size(); i++) {
                        setter.addRow(new Object[]{defNodesList.get(i), seq == i, i + 1});
                    }
                }
            } else {
                DynamicObjectCollection allNodeDefs = FLOWDEFPROC_DOMAIN_SERVICE.getAllNodeDefByWorkflowId(workflowId);
                for (int i=0; i<allNodeDefs.size(); i++) {
                    setter.addRow(new Object[]{allNodeDefs.get(i).getPkValue(), seq == i, i + 1});
                }
            }
        }
    }

    /**
     * Fills the workflow combo for one activity and picks its value. Items are added only when the
     * perf workflow shows activity 1 or 4 (in workflow mode, when selectAct is 1 or 4); otherwise
     * the combo is emptied. The value comes from the activity's entry in the workflow map, or else
     * from the first item.
     */
    private void buildWorkFlow(Long actId) {
        String workflowCache = this.getView().getPageCache().get(WORKFLOW);
        long perfWorkFlowId = Long.parseLong(workflowCache);
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection flowEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
        Set<String> flowIdSet = new HashSet<>(16);
        List<ComboItem> combos = new ArrayList<>(10);
        List<DynamicObject> flowColls  = new ArrayList<>(10);
        // The sort key is the text "false;id" for default flows and "true;id" for the rest, so
        // default flows come first. Ids are compared as text, so id 12 sorts before id 9.
        if(!HRObjectUtils.isEmpty(flowEntryEntity) && flowEntryEntity.size() >0 ) {
            // default flows first, then by id
            flowColls = flowEntryEntity.stream().sorted(Comparator.comparing(obj -> !obj.getBoolean("isdefaultflow") + ";" + obj.getLong("id")))
                    .collect(Collectors.toList());
        }

        Boolean isContainTarOrEval  = false;
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        if (HRObjectUtils.isEmpty(FromWhere) || !FromWhere.equals("WorkFlow")) {
            DynamicObjectCollection actColls = workFlowDynObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject act : actColls) {
                if (act.getLong("node.id") == 1 || act.getLong("node.id") == 4 ) {
                    if (act.getBoolean("isshow")) {
                        isContainTarOrEval = true;
                        break;
                    }
                }
            }
        } else {
            String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct) && ("1".equals(selectAct) || "4".equals(selectAct))) {
                isContainTarOrEval = true;
            }
        }
        if (isContainTarOrEval) {
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                // Workflow mode offers only the passed workflow. When flowIdMap maps it to another
                // workflow, that workflow's name becomes the caption, but the item id stays the
                // passed workflow.
                Long pbsWorkFlowId = (Long) this.getView().getFormShowParameter().getCustomParam("WorkFlow");
                DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(pbsWorkFlowId);
                Map<Long,Long> flowIdMap = (Map<Long,Long>) this.getView().getFormShowParameter().getCustomParam("flowIdMap");
                if (!HRObjectUtils.isEmpty(workflow) && !flowIdSet.contains(String.valueOf(workflow.getPkValue()))) {
                    String name = workflow.getString("name");
                    if (!HRObjectUtils.isEmpty(flowIdMap) && !HRObjectUtils.isEmpty(flowIdMap.get(pbsWorkFlowId))) {
                        DynamicObject workflowByIdObj = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowIdMap.get(pbsWorkFlowId));
                        name = workflowByIdObj.getString("name");
                    }
                    ComboItem item = new ComboItem();
                    item.setId(String.valueOf(workflow.getPkValue()));
                    item.setCaption(new LocaleString(name));
                    item.setValue(String.valueOf(workflow.getPkValue()));
                    combos.add(item);
                }
            } else {
                for (DynamicObject flowEntry : flowColls){
                    // Only flow entries whose passnode equals the activity id contribute items.
                    if (flowEntry.getLong("passnode")==actId ) {
                        Boolean isPublishAndEnable = Boolean.FALSE;
                        Long flowId = flowEntry.getLong("flowvid");
                        if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                            DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory()
                                    .getDistributeSessionlessCache("commonRegion");
                            String permissCacheKey = (String)this.getView().getFormShowParameter().getCustomParam("permissCacheKey");
                            String dynamicPermissionString = (String)commonRegionCache.get(permissCacheKey);
                            DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString,DynamicPermissionConfigVO.class);
                            if(dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap() != null &&
                                    !dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap().containsKey(flowId)) {
                                flowId =  flowEntry.getLong("flowid");
                            }
                        }
                        // flowDeleteMap is keyed by flow id. A flow mapped to false is loaded by
                        // that id and listed when publishstatus is 20 and enable is 1. Flows
                        // missing from the map are loaded by their flowvid instead and need
                        // publishstatus 20 plus the entry's isenable flag.
                        Map<Long,Boolean> flowDeleteMap = (Map<Long, Boolean>)this.getView().getFormShowParameter().getCustomParam("flowDeleteMap");
                        if (!HRObjectUtils.isEmpty(flowDeleteMap) && flowDeleteMap.get(flowId) != null && !flowDeleteMap.get(flowId)) {
                            DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowId);
                            if (ObjectUtils.isEmpty(workflow)) {
                                continue;
                            }
                            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow")) {
                                isPublishAndEnable = Boolean.TRUE;
                            } else {
                                if (workflow.getInt("publishstatus")==20 && workflow.getInt("enable")==1) {
                                    isPublishAndEnable = Boolean.TRUE;
                                }
                            }
                            if (isPublishAndEnable) {
                                // flowIdSet collects the ids already listed.
                                flowIdSet.add(String.valueOf(workflow.getPkValue()));
                                String name = workflow.getString("name");
                                ComboItem item = new ComboItem();
                                item.setId(String.valueOf(workflow.getPkValue()));
                                item.setCaption(new LocaleString(name));
                                item.setValue(String.valueOf(workflow.getPkValue()));
                                combos.add(item);
                            }
                        } else if (flowEntry.getLong("passnode")==actId ) {
                            DynamicObject workflow = WORK_FLOW_APPLICATION_SERVICE.getWorkflowById(flowEntry.getLong("flowvid"));
                            if (!ObjectUtils.isEmpty(workflow) ) {
                                if (workflow.getInt("publishstatus")==20 && flowEntry.getBoolean("isenable")) {
                                    String name = workflow.getString("name");
                                    ComboItem item = new ComboItem();
                                    item.setId(String.valueOf(workflow.getPkValue()));
                                    item.setCaption(new LocaleString(name));
                                    item.setValue(String.valueOf(workflow.getPkValue()));
                                    combos.add(item);
                                }
                            }
                        }

                    }
                }
            }
        }
        ComboEdit comboEdit = this.getControl(WORKFLOW);
        // Replaces all combo items; a value from a former list may no longer match any item.
        comboEdit.setComboItems(combos);
        String workflowMapString = this.getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
        Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
        if (workflowMap!=null) {
            // Values in the map are text, so the stored id is parsed back to a long before it is
            // set.
            if (workflowMap.get(String.valueOf(actId))!=null) {
                this.getModel().setValue(WORKFLOW, Long.parseLong((String)workflowMap.get(String.valueOf(actId))));
            } else {
                if (combos != null && combos.size() > 0) {
                    this.getModel().setValue(WORKFLOW, combos.get(0).getId());
                }
            }
        } else {
            if (combos != null && combos.size() > 0) {
                this.getModel().setValue(WORKFLOW, combos.get(0).getId());
            }
            // Created empty on first use, so callers that put into the map never meet a missing
            // cache value.
            Map<String, String> flowNodeMap = Maps.newHashMapWithExpectedSize(2);
            String flowNodeMapString = JSON.toJSONString(flowNodeMap);
            this.getView().getPageCache().put(WORKFLOWNODEMAPCACHE,flowNodeMapString);
        }
        this.getView().updateView(WORKFLOW);
    }


    /**
     * Rebuilds the activity cards in one batch, the same way addNodeCard does. The rows come from
     * the perf workflow's activity entries.
     */
    private void addActivityCard() {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        model.beginInit();
        TableValueSetter setter = new TableValueSetter();
        dealWithActivitySetter(setter);
        model.deleteEntryData("actentryentity");
        model.batchCreateNewEntryRow("actentryentity", setter);
        model.endInit();
        this.getView().updateView("actentryentity");
    }

    private void dealWithActivitySetter(TableValueSetter setter) {
        setter.addField("activitynode");
        setter.addField("isactselected");
        setter.addField("activityname");
        String workflowCache = this.getView().getPageCache().get(WORKFLOW);
        long perfWorkFlowId = Long.parseLong(workflowCache);
        DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
        DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("entryentity");
        // Maps an activity node id to its custom name, or to empty text when the name is null. A
        // duplicate id keeps the later entry's name.
        Map<Long, String> nodeNameMap = workEntryEntity.stream().collect(
                Collectors.toMap(data -> data.getDynamicObject("node").getLong("id"),
                        data -> data.getString("customname") == null ? "" : data.getString("customname"),(key1,key2) -> key2
                        ));
        // Starts as "false" and becomes "true" at the first shown activity 1, 4 or 8.
        // chooseFirstActCard, showRightConfList and dealClickFinishAct all read it.
        this.getView().getPageCache().put(ISCONTAINACT,"false");
        // activities that get a card: 1, 4 and 8
        long[] ids = {1,4,8};
        int seq = 0;
        int actseq = 0;
        for (int i=0; i<workEntryEntity.size(); i++) {
            int index = i;
            // Only activities 1, 4 and 8 marked isshow get a card, in workflow entry order. actseq
            // counts the cards added, so only the first card added is marked as selected.
            if (Arrays.stream(ids).anyMatch(actId->actId == workEntryEntity.get(index).getLong("node.id"))) {

                if (workEntryEntity.get(index).getBoolean("isshow")) {
                    this.getView().getPageCache().put(ISCONTAINACT,"true");
                    long id = workEntryEntity.get(i).getLong("node.id");
                    setter.addRow(new Object[]{id, seq == actseq,nodeNameMap.get(id)});
                    actseq++;
                }
            }
        }
    }


    /**
     * Turns checkbox edits into linked edits and marks the page dirty. Values set here come back
     * through this handler, so one click can cascade. Example: ticking must-input sets display and
     * modify on that row, display then ticks the area's display, and the area branch stops because
     * a field is now displayed.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        String name = args.getProperty().getName();
        String isClickActOrNode = this.getView().getPageCache().get(ISCLICKACTORNODE);
        // Loaders set this flag while they fill grids, so their writes are neither cascaded nor
        // counted as edits.
        if ("true".equals(isClickActOrNode)) {
            return;
        }
        if (HRStringUtils.equals(name, WORKFLOW)) {
            dealPropertyChangeByWorkFlow();
            setEditPermissionConfig(false);
        } else {
            // Only the first change in the change set is handled.
            int row = args.getChangeSet()[0].getRowIndex();
            if ("areadisplayitem".equals(name)) {
                this.getView().getPageCache().put(IS_MODIFY,"true");
                Boolean isSelect = (Boolean)this.getModel().getValue("areadisplayitem", args.getChangeSet()[0].getRowIndex());
                DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
                // Counts the fields of the current area that are already displayed. When at least
                // one is, switching the area on keeps them as they are instead of loading presets.
                long subCount = subentry.stream().filter(sub -> {
                    return (Boolean)sub.get("fielddisplayitem");
                }).count();
                if (isSelect) {
                    if(subCount > 0) {
                        return;
                    }
                    dealAreaDisplayItemOpen(row);
                } else {
                    // Switching the area off clears its fields, either silently or after a prompt,
                    // depending on IS_SUB_MODIFY.
                    dealAreaDisplayItemClose(subentry);
                }
            } else if ("areamodifyitem".equals(name)) {
                this.getView().getPageCache().put(IS_MODIFY,"true");
                Boolean isSelect = (Boolean)this.getModel().getValue("areamodifyitem", args.getChangeSet()[0].getRowIndex());
                if (isSelect) {
                    // No row index is passed, so the display flag of the current area row is set.
                    this.getModel().setValue("areadisplayitem", true);
                }
            } else if ("fielddisplayitem".equals(name)) {
                this.getView().getPageCache().put(IS_MODIFY,"true");
                Boolean isSelect = (Boolean)this.getModel().getValue("fielddisplayitem", args.getChangeSet()[0].getRowIndex());
                if (!isSelect) {
                    dealFieldDisplayItemClose(row);
                } else {
                    dealFieldDisplayItemOpen(args, row);
                }
                // Field-level edits set IS_SUB_MODIFY, which makes a later area close ask for
                // confirmation.
                this.getView().getPageCache().put(IS_SUB_MODIFY,"true");
            } else if ("fieldmodifyitem".equals(name)) {
                this.getView().getPageCache().put(IS_MODIFY,"true");
                Boolean isSelect = (Boolean)this.getModel().getValue("fieldmodifyitem", args.getChangeSet()[0].getRowIndex());
                if (isSelect) {
                    dealFieldModifyItemOpen(args, row);
                } else {
                    // Unticking modify also unticks must-input. Ticking must-input ticks modify,
                    // so a required field is always editable.
                    this.getModel().setValue("fieldmustinputitem", false, row);
                }
                this.getView().getPageCache().put(IS_SUB_MODIFY,"true");
            } else if ("fieldmustinputitem".equals(name)) {
                this.getView().getPageCache().put(IS_MODIFY,"true");
                Boolean isSelect = (Boolean)this.getModel().getValue("fieldmustinputitem", args.getChangeSet()[0].getRowIndex());
                if (isSelect) {
                    this.getModel().setValue("fielddisplayitem", true, row);
                    this.getModel().setValue("fieldmodifyitem", true, row);
                }
                this.getView().getPageCache().put(IS_SUB_MODIFY,"true");
            } else if ("scoreshowarea".equals(name)) {
                ChangeData changeData = args.getChangeSet()[0];
                DynamicObject oldValue = (DynamicObject) changeData.getOldValue();
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                // The id field scope follows the displayed value and is null when the selection is
                // cleared. Save reads scope, not scoreshowarea.
                this.getModel().getEntryEntity("scopeareaentry").get(args.getChangeSet()[0].getRowIndex()).set("scope",newValue == null ? null : newValue.getPkValue());
                // Only a change between two non-null areas counts as an edit. Setting a first
                // value or clearing one does not mark the page dirty.
                if(oldValue != null && newValue !=null && oldValue.getLong("id") != newValue.getLong("id")) {
                    this.getView().getPageCache().put(IS_MODIFY,"true");
                }
            }
            // Redraws the field grid after any cascade above.
            this.getView().updateView("contentfieldentry");
        }

    }

    /**
     * Showing a field also shows its area. When the first role of the current node row's flownode
     * has reviewercanedit, the NORAML_EVALMODE field also becomes editable and required.
     */
    private void dealFieldDisplayItemOpen(PropertyChangedArgs args, int row) {
        this.getModel().setValue("areadisplayitem", true);
        DynamicObject flowNode =(DynamicObject) this.getModel().getValue("flownode");
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if(reviewercanedit) {
                long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
                if(fieldId == AllFieldEnum.NORAML_EVALMODE.getValue()) {
                    this.getModel().setValue("fieldmodifyitem", true, row);
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }
            }
        }
    }


    /**
     * After a field is hidden, counts the area's fields that are still displayed. At zero it sets
     * allFiledClose and turns the area display off, whose handler then clears area modify without
     * a prompt. The hidden field also loses modify and must-input.
     */
    private void dealFieldDisplayItemClose(int row) {
        long countClose = this.getModel().getEntryEntity("contentfieldentry").stream().filter(node
                -> {
            Boolean isnodeSelect = (Boolean)node.get("fielddisplayitem");
            if (isnodeSelect) {
                return true;
            }
            return false;
        }).count();
        if (countClose == 0) {
            this.getView().getPageCache().put("allFiledClose","true");
            this.getModel().setValue("areadisplayitem", false);
        }
        this.getModel().setValue("fieldmodifyitem", false, row);
        this.getModel().setValue("fieldmustinputitem", false, row);
    }

    /**
     * Making a field editable also displays it. With reviewercanedit on the node's first role,
     * NORAML_WEIGHT, NORAML_INDICATOR_SCORE, NORAML_NAME, NORAML_EVALUATION_TYPE and
     * PLUS_MINUS_EVALUATION_TYPE become required too. SUM_OSE becomes required whenever it is made
     * editable, whatever the role.
     */
    private void dealFieldModifyItemOpen(PropertyChangedArgs args, int row) {
        this.getModel().setValue("fielddisplayitem", true, row);
        DynamicObject flowNode =(DynamicObject) this.getModel().getValue("flownode");
        long flowNodeId = flowNode != null ? flowNode.getLong("id") : 0L;
        DynamicObject[] defRoleByDefNode = FLOWDEFROLE_ENTITY_SERVICE.getDefRoleByDefNodeId(flowNodeId);
        boolean reviewercanedit = false;
        long fieldId = args.getChangeSet()[0].getDataEntity().getLong("areafieldid");
        if (defRoleByDefNode != null && defRoleByDefNode.length > 0) {
            reviewercanedit = defRoleByDefNode[0].getBoolean("reviewercanedit");
            if(reviewercanedit) {
                if(fieldId == AllFieldEnum.NORAML_WEIGHT.getValue()
                        ||fieldId == AllFieldEnum.NORAML_INDICATOR_SCORE.getValue()
                        ||fieldId == AllFieldEnum.NORAML_NAME.getValue()
                        ||fieldId == AllFieldEnum.NORAML_EVALUATION_TYPE.getValue()){
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }
                if(fieldId == AllFieldEnum.PLUS_MINUS_EVALUATION_TYPE.getValue()) {
                    this.getModel().setValue("fieldmustinputitem", true, row);
                }
            }
        }
        if(fieldId == AllFieldEnum.SUM_OSE.getValue()) {
            this.getModel().setValue("fieldmustinputitem", true, row);
        }
    }

    /**
     * Without field-level edits, the area's fields are cleared at once. After field edits a prompt
     * is shown, unless every field was already hidden. The answer arrives in confirmCallBack,
     * which either clears the fields or ticks the area display again. allFiledClose is removed
     * either way, so it applies to a single close only.
     */
    private void dealAreaDisplayItemClose(DynamicObjectCollection subentry) {
        Boolean isSubModify = Boolean.valueOf(this.getView().getPageCache().get(IS_SUB_MODIFY));
        if(isSubModify) {
            Boolean allFiledClose = Boolean.valueOf(this.getView().getPageCache().get("allFiledClose"));
            if(allFiledClose) {
                this.getModel().setValue("areamodifyitem", false);
            } else {
                // The answer arrives in confirmCallBack under the id closeAreadisplay.
                ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("closeAreadisplay",this);
                this.getView().showConfirm(ResManager.loadKDString("\u5173\u95ed\u533a\u57df\u663e\u793a\uff0c\u5219\u533a\u57df\u5185\u539f\u6743\u9650\u8bbe\u7f6e\u6062\u590d\u9ed8\u8ba4\u503c\uff0c\u8bf7\u786e\u8ba4\u3002",
                        "ActivityPermissionDynamicSettingPlugin_5",
                        "opmc-epa-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, confirmCallBackListener);
            }
        } else {
            this.getModel().setValue("areamodifyitem", false);
            // Clearing the area's fields here changes the data directly; the field grid is redrawn
            // by propertyChanged afterwards.
            subentry.forEach(sub -> {
                sub.set("fielddisplayitem", false);
                sub.set("fieldmodifyitem", false);
                sub.set("fieldmustinputitem", false);
            });
        }
        this.getView().getPageCache().remove("allFiledClose");
    }

    /**
     * Reloads the preset permissions for the area at the given row when its display is switched
     * on. The matching area configuration of the assess form's score system is found by
     * areapageinsid. PresetUtils and ContentAreaUtils work out defaults for the current activity
     * and node type, and the first result goes into the area's modify flag and its field rows.
     * Returns early when no assess form id is cached.
     */
    private void dealAreaDisplayItemOpen(int row) {
        String assessFormId = this.getView().getPageCache().get(ASSESSFORM);
        if (assessFormId == null) {
            return;
        }
        DynamicObject areaForm = ASSESS_FORM_DOMAIN_SERVICE.queryScoreSystemByAssessForm(Long.parseLong(assessFormId));
        EntryGrid entryGrid = this.getControl("contentareaentry");
        DynamicObject selectArea = entryGrid.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").get(row);
        DynamicObjectCollection areaColls = areaForm.getDynamicObjectCollection("areaconfentry");
        DynamicObjectCollection selectAreaColls = new DynamicObjectCollection();
        for (DynamicObject area : areaColls) {
            // Only the first area configuration with a matching id is used; with no match the list
            // stays empty.
            if(area.getLong("areaconf") == selectArea.getLong("areapageinsid")) {
                selectAreaColls.add(area);
                break;
            }
        }
        // rebuild the preset permissions of the selected area
        AreaCollBO areaCollBO = PresetUtils.getAreaCollBo(selectAreaColls);
        List<ContentAreaEntry> contentAreaEntryList = new ArrayList<>();
        String laseSelectActRow = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        if (!HRObjectUtils.isEmpty(FromWhere) &&  FromWhere.equals("WorkFlow")) {
            String selectAct = (String)this.getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct)) {
                laseSelectActRow = selectAct;
            }
        }
        // Activity 8 and the finish card have no node, so 0 is passed as both node id and node
        // type.
        if ("8".equals(laseSelectActRow) || "1500000000000000000".equals(laseSelectActRow)) {
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.parseLong(laseSelectActRow), areaCollBO, 0L, 0L);
        } else {
            DynamicObjectCollection nodeEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("nodeentryentity");
            String laseSelectNodeRow = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
            // Other activities take the node at LAST_SELECT_NODE_ROW and pass its def node id and
            // node type on.
            String lastNodeId = nodeEntry.get(Integer.parseInt(laseSelectNodeRow)).getString("flownode_id");
            DynamicObject flowDefNodeObj = FLOW_DEF_NODE_ENTITY_SERVICE.getFlowDefNode(Long.parseLong(lastNodeId));
            Long nodeTypeId = flowDefNodeObj.getLong("nodetype.id");
            ContentAreaUtils.processOthersArea(contentAreaEntryList, selectAreaColls, Long.parseLong(laseSelectActRow), areaCollBO, flowDefNodeObj.getLong("id"), nodeTypeId);

        }
        // Nothing is written when no preset comes back.
        if (contentAreaEntryList != null && contentAreaEntryList.size() >0) {
            this.getModel().setValue("areamodifyitem", contentAreaEntryList.get(0).getAreaModify(),row);
            List<ContentFieldEntry> contentfieldEntrys = contentAreaEntryList.get(0).getFieldEntries();
            // Presets are written in seq order to field rows 0, 1, 2 and so on of the area.
            // setValue with two indexes addresses child row i under parent row row.
            List<ContentFieldEntry> fieldList = contentfieldEntrys.stream().sorted(Comparator.comparing(obj -> obj.getSeq())).collect(Collectors.toList());
            for (int i=0;i<fieldList.size();i++) {
                this.getModel().setValue("areafieldid", fieldList.get(i).getAreaFieldId(), i, row);
                this.getModel().setValue("areafieldinsid", fieldList.get(i).getAreaFieldInsId(), i, row);
                this.getModel().setValue("fielddisplayitem", fieldList.get(i).getFieldDisplay(), i, row);
                this.getModel().setValue("fieldmodifyitem", fieldList.get(i).getFieldModify(), i, row);
                this.getModel().setValue("fieldmustinputitem",fieldList.get(i).getFieldMustInput(), i, row);
                this.getModel().setValue("fielddissettings", fieldList.get(i).getFieldDisplaySetting(), i, row);
                this.getModel().setValue("fieldupsettings", fieldList.get(i).getFieldUpdateSetting(), i, row);
                this.getModel().setValue("requiredsettings", fieldList.get(i).getFieldRequiredSetting(), i, row);
                this.getModel().setValue("fieldseq", fieldList.get(i).getSeq(), i, row);
            }
        }
    }




    /**
     * Handles a new workflow in the combo. It remembers the workflow for the current activity,
     * saves the content and scope rows of the node that was shown, rebuilds the node cards, and
     * loads the first node's settings. It then selects the first content area row. The suppression
     * flag is on while the settings load, so the loaded values do not count as edits.
     */
    private void dealPropertyChangeByWorkFlow() {
        // remember the workflow chosen for the current activity
        String workflowMapString = this.getView().getPageCache().get(WORKFLOWNODEMAPCACHE);
        Map workflowMap = JSON.parseObject(workflowMapString, Map.class);
        String actId = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        workflowMap.put(actId,this.getModel().getValue(WORKFLOW));
        String newworkflowMapString = JSON.toJSONString(workflowMap);
        this.getView().getPageCache().put(WORKFLOWNODEMAPCACHE, newworkflowMapString);
        DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
        String lastSelectNodeRow = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
        // With no node row recorded yet, row 0 is used.
        if (HRStringUtils.isEmpty(lastSelectNodeRow)) {
            lastSelectNodeRow = "0";
        }
        String lastNodeKey = nodeEntry.get(Integer.parseInt(lastSelectNodeRow)).getString("flownode.id");
        saveLastPermissSetting(null, lastNodeKey);
        // Scope rows are cached here even for activity 1, where saveLastPermissSetting skips them.
        cacheLastNodeScopePermissionsInfo(lastNodeKey);

        addNodeCard();
        this.getView().getPageCache().put(ISCLICKACTORNODE,"true");
        // The rebuilt cards mark row 0, so the recorded node row is reset to match.
        this.getView().getPageCache().put(LAST_SELECT_NODE_ROW,"0");
        DynamicObjectCollection newNodeEntry = this.getModel().getEntryEntity("nodeentryentity");
        // The new workflow's first node needs a row, since its id picks the cached settings. For a
        // node that was never cached, the content grid keeps its rows while the scope grid is
        // emptied.
        dealContentAreaAndFieldSetter(null, false,  newNodeEntry.get(0).getLong("flownode.id"));
        this.getView().getPageCache().put(ISCLICKACTORNODE,"false");
        EntryGrid entryGrid =this.getControl("contentareaentry");
        entryGrid.addRowClickListener(this);
        entryGrid.selectRows(0);
        entryGrid.entryRowClick(0);
    }


    /**
     * Handles label clicks. Either finish label opens the finish settings with editing allowed.
     * The scope and content labels swap styles and switch tabs, and explanitem and packupitem
     * expand or collapse the batch scheme list.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // contains matches both finishassess and finishassessflex.
        if (key.contains("finishassess")){
            dealClickFinishAct();
            setEditPermissionConfig(true);
        }
        else if (HRStringUtils.equals(key, SCOPEAREA)) {
            this.getView().updateControlMetadata(SCOPEAREA, getStyleMap(SCOPEAREA, true));
            this.getView().updateControlMetadata(CONTENTAREA,getStyleMap(CONTENTAREA,false));
            Tab tab = this.getControl("tabap");
            tab.activeTab("tabpageap");
        }
        else if (HRStringUtils.equals(key, CONTENTAREA)) {
            this.getView().updateControlMetadata(CONTENTAREA, getStyleMap(CONTENTAREA, true));
            this.getView().updateControlMetadata(SCOPEAREA, getStyleMap(SCOPEAREA,false));
            Tab tab = this.getControl("tabap");
            tab.activeTab("tabpageap1");
        }
        else if (HRStringUtils.equals(key, "explanitem")) {
            showMoreExecuteSchemeLabel();
        } else if (HRStringUtils.equals(key, "packupitem")) {
            pickUpExecuteSchemeLabel();
        }
    }

    /**
     * Shows the settings stored under the finish key 1500000000000000000, and does nothing while
     * that key is already selected. Without activity cards, the grids already hold these settings
     * from showRightConfList, so only row 0 is clicked. Otherwise the current activity's settings
     * are saved first and the finish key's rows are loaded. The rest sets the layout and unmarks
     * the activity and node cards.
     */
    private void dealClickFinishAct()  {
        String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
        if (!ObjectUtils.isEmpty(lastSelectActStr)) {
            long lastSelectRow = Long.parseLong(lastSelectActStr);
            if(lastSelectRow == 1500000000000000000L) {
                return;
            }
        }
        // Stored before the save below. The save still keys the content by the previous activity
        // passed in, but its scope step reads this new value, which is not "1", so the scope rows
        // are cached.
        this.getView().getPageCache().put(LAST_SELECT_ACT_ROW, "1500000000000000000");
        String isContainAct = this.getView().getPageCache().get(ISCONTAINACT);
        if ("false".equals(isContainAct)) {

            EntryGrid areaEntry = this.getView().getControl("contentareaentry");
            areaEntry.addRowClickListener(this);
            EntryGrid entryGrid =this.getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        } else {
            this.getView().getPageCache().put(ISCLICKACTORNODE,"true");

            String lastNodeKey = "";

            saveLastPermissSetting(lastSelectActStr, lastNodeKey);
            this.getView().getPageCache().put(LAST_SELECT_NODE_ROW, "0");

            // Loads the content and scope rows cached under the finish key.
            dealContentAreaAndFieldSetter(null, false, 1500000000000000000L);
            evalulateScopePermissionsSet(null, 1500000000000000000L, false);

            this.getView().getPageCache().put(ISCLICKACTORNODE,"false");
            EntryGrid entryGrid =this.getControl("contentareaentry");
            entryGrid.selectRows(0);
            entryGrid.entryRowClick(0);
        }
        this.getView().setVisible(true, new String[]{"flexpanelap11"});
        Label resultLab = this.getControl("labelap6");
        resultLab.setText(ResManager.loadKDString("\u5b8c\u6210\u8003\u6838\u7684\u67e5\u770b\u8303\u56f4\u4e3a\u88ab\u8003\u6838\u4eba\u672c\u4eba\u7684\u8bc4\u4f30\u8bb0\u5f55\u3001\u8bc4\u4f30\u8868\u5355\u5185\u5bb9\u3001\u6c47\u603b\u4fe1\u606f\u533a\u5185\u5bb9",
                "ActivityPermissionDynamicSettingPlugin_6",
                "opmc-epa-formplugin", new Object[0]));
        // With ISSUMMARY "true" the scope and content tabs are hidden; otherwise the scope tab is
        // activated through a label click.
        String isSummary =  this.getView().getPageCache().get(ISSUMMARY);
        if ("true".equals(isSummary)) {
            this.getView().setVisible(false, new String[]{"tabpageap"});
            this.getView().setVisible(false, new String[]{SCOPEAREA});
            this.getView().setVisible(false, new String[]{CONTENTAREA});
            this.getView().setVisible(false, new String[]{"flexpanelap21"});
        } else {
            this.getView().setVisible(true, new String[]{CONTENTAREA});
            this.getView().setVisible(true, new String[]{SCOPEAREA});
            this.getView().setVisible(true, new String[]{"flexpanelap21"});
            this.getView().setVisible(true, new String[]{"tabpageap"});
            Label label = this.getView().getControl(SCOPEAREA);
            label.click();
            Tab tabap = this.getView().getControl("tabap");
            tabap.activeTab("tabpageap");
        }

        AdvContainer areaContainer =this.getControl("advconap");
        Tips areaTips = new Tips();
        areaTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_0",
                "opmc-epa-formplugin", new Object[0])));
        areaTips.setType("text");
        areaContainer.addTips(areaTips);
        AdvContainer contentContainer =this.getControl("advconap1");
        Tips contentTips = new Tips();
        contentTips.setContent(new LocaleString(ResManager.loadKDString("\u53ef\u63a7\u5236\u8bc4\u4f30\u8868\u5355\u533a\u57df\u5185\u5b57\u6bb5\u5728\u5f53\u524d\u8282\u70b9\u7684\u663e\u793a\u6743\u9650",
                "ActivityPermissionDynamicSettingPlugin_3",
                "opmc-epa-formplugin", new Object[0])));
        contentTips.setType("text");
        contentContainer.addTips(contentTips);
        Map<String, Object> bcstyle  = new HashMap<>(16);
        // themeColor|12 and themeColor mark the finish card as selected. refreshPageByActNode
        // restores white and dark grey.
        bcstyle.put("bc", "themeColor|12");
        Map<String, Object> fcstyle = new HashMap<>(16);
        fcstyle.put("fc", "themeColor");
        Map<String, Object> finshbcstyle  = new HashMap<>(16);
        finshbcstyle.put("bc", "#E1EFFF");
        this.getView().updateControlMetadata("flexpanelap8",finshbcstyle);
        this.getView().updateControlMetadata("finishassessflex",bcstyle);
        this.getView().updateControlMetadata("finishassess",fcstyle);
        // isactselected has a value only when an activity row exists. In that case the current row
        // is unmarked; otherwise the empty card list is hidden.
        if (this.getModel().getValue("isactselected")!=null) {
            this.getModel().setValue("isactselected", false);
            this.getView().updateView("actentryentity");
        } else {
            this.getView().setVisible(false, new String[]{"actentryentity"});
        }
        if (this.getModel().getValue("isnodeselected")!=null) {
            this.getModel().setValue("isnodeselected", false);
            this.getView().updateView("nodeentryentity");
        }
        // The finish settings have no workflow, nodes or edit columns.
        this.getView().setVisible(false, new String[]{WORKFLOW});
        this.getView().setVisible(false, new String[]{"nodeentryentity"});
        this.getView().setVisible(false, new String[]{"areamodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmodifyitem"});
        this.getView().setVisible(false, new String[]{"fieldmustinputitem"});
        this.getView().updateView("contentfieldentry");
    }


    /**
     * Collapses the scheme list back to the first six labels and shows the expand control again.
     */
    private void pickUpExecuteSchemeLabel() {
        this.getView().setVisible(true, new String[]{"explanpanel"});
        this.getView().setVisible(false, new String[]{"packuppanel","excuteschemext"});
    }

    /**
     * Expands the list: the expand control is hidden and the extra labels and the collapse control
     * are shown.
     */
    private void showMoreExecuteSchemeLabel() {
        this.getView().setVisible(false, new String[]{"explanpanel"});
        this.getView().setVisible(true, new String[]{"packuppanel", "excuteschemext"});
    }

    /**
     * Builds label style metadata. A selected label gets the theme font color and a theme border
     * on all four sides. Unselected labels get grey top and bottom borders; the scope label keeps
     * only a grey left border and the content label only a grey right border.
     */
    private Map<String, Object> getStyleMap(String lab, boolean isSelect) {
        Map<String, Object> personStyleMap  = new HashMap<>(16);
        personStyleMap.put("fc", isSelect?"themeColor":"");
        Map<String, Object> personStyle = new HashMap<>(16);
        Map<String, Object> personBorder = new HashMap<>(16);
        personBorder.put("r", isSelect?"1px_solid_themeColor":lab.equals(SCOPEAREA)?"":"1px_solid_#D9D9D9");
        personBorder.put("l", isSelect?"1px_solid_themeColor":lab.equals(SCOPEAREA)?"1px_solid_#D9D9D9":"");
        personBorder.put("t", isSelect?"1px_solid_themeColor":"1px_solid_#D9D9D9");
        personBorder.put("b", isSelect?"1px_solid_themeColor":"1px_solid_#D9D9D9");
        personStyle.put("b", personBorder);
        personStyleMap.put("s", personStyle);
        return personStyleMap;
    }


    /**
     * Picks the key to show first. That is the finish key when no activity cards exist, else the
     * marked node's flow node id, else "8". Example: a workflow that shows only activity 8 has no
     * combo items and so no node cards, so key "8" is used.
     */
    private void showRightConfList(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        String isContainAct = this.getView().getPageCache().get(ISCONTAINACT);
        Long selectNodeId = 1500000000000000000L;
        if ("true".equals(isContainAct)) {
            List<DynamicObject> selectednode = this.getModel().getEntryEntity("nodeentryentity").stream().filter(data -> {
                return data.getBoolean("isnodeselected");
            }).collect(Collectors.toList());
            if (!ObjectUtils.isEmpty(selectednode) && selectednode.size() > 0) {
                selectNodeId = selectednode.get(0).getLong("flownode.id");
            } else {
                selectNodeId = 8L;
            }
        }
        dealContentAreaAndFieldSetter(dynamicPermissionConfigVO, true, selectNodeId);
    }


    /**
     * On first load, fills the grids from the configuration and builds both caches. Later calls
     * fill the grids from the caches instead. The three grids are redrawn in either case.
     */
    private void dealContentAreaAndFieldSetter(DynamicPermissionConfigVO dynamicPermissionConfigVO, Boolean isFirst, Long nodeId) {
        if(isFirst) {
            dealFirstNodePermissionSet(dynamicPermissionConfigVO, nodeId);
            evalulateScopePermissionsSet(dynamicPermissionConfigVO, nodeId, isFirst);
            // Caches every node's content areas; the scope map was already built by the call
            // above.
            savePermissionSettingCache(dynamicPermissionConfigVO);
        } else {
            dealOtherNodePermissionSet(nodeId);
            evalulateScopePermissionsSet(null, nodeId, false);
        }
        this.getView().updateView("contentareaentry");
        this.getView().updateView("contentfieldentry");
        this.getView().updateView("scopeareaentry");
    }

    /**
     * Rebuilds contentareaentry and each area's field rows from the cached entry for nodeId,
     * sorted by areaseq and fieldseq. When the key is not cached, or its list is empty, nothing is
     * cleared and the grid keeps its current rows.
     */
    @SuppressWarnings("unchecked")
    private void dealOtherNodePermissionSet(Long nodeId) {
        String selectMapString = this.getView().getPageCache().get(CONTENTAREAPAGECACHE);
        // The map must already exist; savePermissionSettingCache creates it on first load.
        Map<String,String> permissMap = JSON.parseObject(selectMapString,Map.class);
        if(permissMap.get(String.valueOf(nodeId)) != null) {
            Object[] areaColl = DynamicObjectSerializeUtil.deserialize(permissMap.get(String.valueOf(nodeId)),
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            List<Object> areaList = Arrays.stream(areaColl).sorted(Comparator.comparing(obj -> ((DynamicObject)obj).getInt("areaseq"))).collect(Collectors.toList());
            if(areaColl != null && areaList.size() >0 ) {
                this.getModel().deleteEntryData("contentareaentry");
                for(int i=0; i<areaList.size(); i++) {
                    int parentRow = i;
                    DynamicObject area = (DynamicObject)areaList.get(i);
                    int row = this.getModel().createNewEntryRow("contentareaentry");
                    this.getModel().setValue("areapageid", area.getLong("areapageid"), row);
                    this.getModel().setValue("areapageinsid", area.getLong("areapageinsid"), row);
                    this.getModel().setValue("areapageinsname", area.getString("areapageinsname"), row);
                    this.getModel().setValue("areadisplayitem", area.getBoolean("areadisplayitem"), row);
                    this.getModel().setValue("areamodifyitem", area.getBoolean("areamodifyitem"), row);
                    this.getModel().setValue("displaysettings", area.getString("displaysettings"), row);
                    this.getModel().setValue("updatesettings", area.getString("updatesettings"), row);
                    this.getModel().setValue("areaseq", area.getInt("areaseq"), row);
                    IEntryOperate entryOperate = this.getModel();
                    // Makes the new area row current, so deleteEntryData and createNewEntryRow on
                    // contentfieldentry act on this area's fields.
                    entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
                    DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
                    List<DynamicObject> fieldList = (List<DynamicObject>)fieldColls.stream().sorted(Comparator.comparing(obj -> ((DynamicObject)obj).getInt("fieldseq"))).collect(Collectors.toList());
                    entryOperate.deleteEntryData("contentfieldentry");
                    for (int sub=0; sub<fieldList.size(); sub++) {
                        int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                        this.getModel().setValue("areafieldid", fieldList.get(sub).getLong("areafieldid"), subRow, parentRow);
                        this.getModel().setValue("areafieldinsid", fieldList.get(sub).getLong("areafieldinsid"), subRow, parentRow);
                        this.getModel().setValue("areafieldname", fieldList.get(sub).getString("areafieldname"), subRow, parentRow);
                        this.getModel().setValue("fielddisplayitem", fieldList.get(sub).getBoolean("fielddisplayitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmodifyitem", fieldList.get(sub).getBoolean("fieldmodifyitem"), subRow, parentRow);
                        this.getModel().setValue("fieldmustinputitem", fieldList.get(sub).getBoolean("fieldmustinputitem"), subRow, parentRow);
                        this.getModel().setValue("fielddissettings", fieldList.get(sub).getString("fielddissettings"), subRow, parentRow);
                        this.getModel().setValue("fieldupsettings", fieldList.get(sub).getString("fieldupsettings"), subRow, parentRow);
                        this.getModel().setValue("requiredsettings", fieldList.get(sub).getString("requiredsettings"), subRow, parentRow);
                        this.getModel().setValue("fieldseq", fieldList.get(sub).getInt("fieldseq"), subRow, parentRow);
                    }
                }
            }

        }
    }

    /**
     * Fills the grids from the configuration's list for nodeId, sorted by seq, together with each
     * area's fields sorted by seq. A node without entries leaves the grids untouched.
     */
    private void dealFirstNodePermissionSet(DynamicPermissionConfigVO dynamicPermissionConfigVO, Long nodeId) {
        List<ContentAreaEntry> firstContenAreaEntrys = dynamicPermissionConfigVO.getContentAreaEntriesMap().get(nodeId);
        if(!HRObjectUtils.isEmpty(firstContenAreaEntrys) && firstContenAreaEntrys.size() > 0) {
            firstContenAreaEntrys.sort(Comparator.comparingInt(ContentAreaEntry::getSeq));
            this.getModel().getEntryEntity("contentareaentry").clear();
            for(int parentRow=0; parentRow<firstContenAreaEntrys.size(); parentRow++) {
                int row = this.getModel().createNewEntryRow("contentareaentry");
                this.getModel().setValue("areapageid", firstContenAreaEntrys.get(parentRow).getAreapageId(), row);
                this.getModel().setValue("areapageinsid", firstContenAreaEntrys.get(parentRow).getAreapageInsId(), row);
                this.getModel().setValue("areapageinsname", firstContenAreaEntrys.get(parentRow).getAreapageInsname(), row);
                this.getModel().setValue("areadisplayitem", firstContenAreaEntrys.get(parentRow).getAreaDisplay(), row);
                this.getModel().setValue("areamodifyitem", firstContenAreaEntrys.get(parentRow).getAreaModify(), row);
                this.getModel().setValue("displaysettings", firstContenAreaEntrys.get(parentRow).getAreaDisplaySetting(), row);
                this.getModel().setValue("updatesettings", firstContenAreaEntrys.get(parentRow).getAreaUpdateSetting(), row);
                this.getModel().setValue("areaseq", firstContenAreaEntrys.get(parentRow).getSeq(), row);
                IEntryOperate entryOperate = this.getModel();
                // The new area row becomes current, so its child field rows are created under it.
                entryOperate.setEntryCurrentRowIndex("contentareaentry", parentRow);
                entryOperate.deleteEntryData("contentfieldentry");
                List<ContentFieldEntry> contentFieldEntries = firstContenAreaEntrys.get(parentRow).getFieldEntries();
                contentFieldEntries.sort(Comparator.comparingInt(ContentFieldEntry::getSeq));
                if (contentFieldEntries != null && contentFieldEntries.size() >0) {
                    for(int sub=0; sub<contentFieldEntries.size(); sub++) {
                        int subRow = entryOperate.createNewEntryRow("contentfieldentry");
                        this.getModel().setValue("areafieldid", contentFieldEntries.get(sub).getAreaFieldId(), subRow, parentRow);
                        this.getModel().setValue("areafieldinsid", contentFieldEntries.get(sub).getAreaFieldInsId(), subRow, parentRow);
                        this.getModel().setValue("areafieldname", contentFieldEntries.get(sub).getAreaFieldName(), subRow, parentRow);
                        this.getModel().setValue("fielddisplayitem", contentFieldEntries.get(sub).getFieldDisplay(), subRow, parentRow);
                        this.getModel().setValue("fieldmodifyitem", contentFieldEntries.get(sub).getFieldModify(), subRow, parentRow);
                        this.getModel().setValue("fieldmustinputitem", contentFieldEntries.get(sub).getFieldMustInput(), subRow, parentRow);
                        this.getModel().setValue("fielddissettings", contentFieldEntries.get(sub).getFieldDisplaySetting(), subRow, parentRow);
                        this.getModel().setValue("fieldupsettings", contentFieldEntries.get(sub).getFieldUpdateSetting(), subRow, parentRow);
                        this.getModel().setValue("requiredsettings", contentFieldEntries.get(sub).getFieldRequiredSetting(), subRow, parentRow);
                        this.getModel().setValue("fieldseq", contentFieldEntries.get(sub).getSeq(), subRow, parentRow);
                    }
                }
            }
        }
    }

    /**
     * Serializes the configuration's content areas for every node into CONTENTAREAPAGECACHE, keyed
     * by node id as text. One scratch epa_act_permissionsetting object provides new rows. Its area
     * collection is cleared before each area, while areaList keeps the area objects for
     * serialization.
     */
    private  void savePermissionSettingCache(DynamicPermissionConfigVO dynamicPermissionConfigVO) {
        // cache the serialized content areas of every node by node id
        Map<String,String> permissMap = Maps.newHashMapWithExpectedSize(16);
        DynamicObject permobj = BusinessDataServiceHelper
                .newDynamicObject("epa_act_permissionsetting");
        for (Map.Entry<Long, List<ContentAreaEntry>> entry : dynamicPermissionConfigVO.getContentAreaEntriesMap().entrySet()) {
            List<DynamicObject> areaList = new ArrayList<>(10);
            DynamicObjectCollection contentareaColl = permobj.getDynamicObjectCollection("contentareaentry");
            List<ContentAreaEntry> contentAreaEntry = entry.getValue();
            for (ContentAreaEntry contentArea : contentAreaEntry) {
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
                for(ContentFieldEntry fieldEntry : fieldEntries) {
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
            // Serialized with the grid's entry type, so dealOtherNodePermissionSet and save can
            // deserialize against it.
            String areaListStr = DynamicObjectSerializeUtil.serialize(areaList.toArray(),this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
            permissMap.put(String.valueOf(entry.getKey()),areaListStr);
        }
        String selectActMap = JSON.toJSONString(permissMap);
        this.getView().getPageCache().put(CONTENTAREAPAGECACHE, selectActMap);
    }

    /**
     * Writes the shown content areas into CONTENTAREAPAGECACHE under the key of what is being
     * left, and the scope rows into evalulatescope unless the current activity key is "1". With a
     * null activity the given node key is used as it is. With an activity, "8" and the finish key
     * stand for themselves, and any other activity uses its node at LAST_SELECT_NODE_ROW.
     */
    private void saveLastPermissSetting(String lastSelectActStr, String lastNodeKey) {
        if (lastSelectActStr != null) {
            // activities without nodes are cached under the activity key
            if (StringUtils.equals("8", lastSelectActStr)) {
                lastNodeKey = "8";
            } else if (StringUtils.equals("1500000000000000000", lastSelectActStr)) {
                lastNodeKey = "1500000000000000000";
            } else {
                DynamicObjectCollection nodeEntry = this.getModel().getEntryEntity("nodeentryentity");
                String laseSelectNodeRow = this.getView().getPageCache().get(LAST_SELECT_NODE_ROW);
                if (ObjectUtils.isEmpty(laseSelectNodeRow)) {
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
        DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("contentareaentry");
        String selectMapString = this.getView().getPageCache().get(CONTENTAREAPAGECACHE);
        // Overwrites any earlier entry under the same key, so the latest edits win.
        Map newmap = JSON.parseObject(selectMapString, Map.class);
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(),lastSelectColls.getDynamicObjectType() ));
        String selectActMap = JSON.toJSONString(newmap);
        this.getView().getPageCache().put(CONTENTAREAPAGECACHE, selectActMap);
        // Reads the cache at call time, which may already hold the new activity;
        // dealClickFinishAct, for example, stores the finish key first.
        if(!"1".equals(this.getPageCache().get(LAST_SELECT_ACT_ROW))) {
            cacheLastNodeScopePermissionsInfo(lastNodeKey);
        }else {
            String selectAct = (String) this.getView().getFormShowParameter().getCustomParam("selectAct");
            if(!HRObjectUtils.isEmpty(selectAct) && !"1".equals(selectAct)) {
                cacheLastNodeScopePermissionsInfo(lastNodeKey);
            }
        }
    }

    /**
     * Serializes the scope grid under the given key in evalulatescope, replacing any earlier
     * value. The map must already exist from first load.
     */
    private void cacheLastNodeScopePermissionsInfo(String lastNodeKey) {
        DynamicObjectCollection lastSelectColls = this.getModel().getEntryEntity("scopeareaentry");
        String selectMapString = this.getView().getPageCache().get("evalulatescope");
        Map newmap = JSON.parseObject(selectMapString, Map.class);
        newmap.put(lastNodeKey, DynamicObjectSerializeUtil.serialize(lastSelectColls.toArray(),this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType()));
        String selectActMap = JSON.toJSONString(newmap);
        this.getView().getPageCache().put("evalulatescope", selectActMap);
    }

    /**
     * For closeAreadisplay, Yes clears the area's field flags and area modify, and any other
     * answer ticks area display again, which finds displayed fields and keeps them. For
     * changeConfirm, Yes drops the dirty flag, records the confirmation and persists the page
     * cache before closing, so beforeClosed lets the close go through.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if ("closeAreadisplay".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(evt.getResult())) {
                DynamicObjectCollection subentry = this.getModel().getEntryEntity("contentfieldentry");
                this.getModel().setValue("areamodifyitem", false);
                subentry.forEach(sub -> {
                    sub.set("fielddisplayitem", false);
                    sub.set("fieldmodifyitem", false);
                    sub.set("fieldmustinputitem", false);
                });
                this.getView().updateView("contentfieldentry");
            }   else {
                this.getModel().setValue("areadisplayitem", true);
            }
        } else if ("changeConfirm".equals(evt.getCallBackId())) {
            if (MessageBoxResult.Yes == evt.getResult()) {
                this.getView().getPageCache().remove(IS_MODIFY);
                this.getView().getPageCache().put("changeConfirm", "1");
                this.getView().getPageCache().saveChanges();
                this.getView().close();
            }
        }
    }

    /**
     * Sets the caption before the form opens: a batch title, or a formatted title with the scheme
     * name when executeschemeId is given, or empty text otherwise.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        String executeschemeId = (String)formShowParameter.getCustomParam("executeschemeId");
        Object isBatch = formShowParameter.getCustomParam("BATCH_SETTING");
        String title = "";
        if (!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)){
            title = ResManager.loadKDString("\u6279\u91cf\u6743\u9650\u8bbe\u7f6e",
                    "ActivityPermissionDynamicSettingPlugin_7",
                    "opmc-epa-formplugin", new Object[0]);
        } else if (StringUtils.isNotBlank(executeschemeId)) {
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,timetag,assessform,perfworkflow,perfworkflow.flowentry", Long.valueOf(executeschemeId));
            title = ResManager.loadKDString("{0}-\u6743\u9650\u8bbe\u7f6e","ActivityPermissionDynamicSettingPlugin_8", "opmc-epa-formplugin", new Object[]{executescheme.getString("name")});
        }
        formShowParameter.setCaption(title);
    }

    /**
     * Blocks closing while edits are unsaved and asks the user instead; only a Yes in
     * confirmCallBack closes the form. The message joins two resource strings with a line break.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String close = this.getView().getPageCache().get("changeConfirm");
        String isModify = this.getView().getPageCache().get(IS_MODIFY);
        // Closing goes ahead when nothing was edited or when the exit was already confirmed.
        if (isModify == null || !(Boolean.parseBoolean(isModify)) || "1".equals(close)) return;
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("\u8fd4\u56de\u7f16\u8f91", "ActivityPermissionDynamicSettingPlugin_9", "opmc-epa-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("\u76f4\u63a5\u9000\u51fa", "ActivityPermissionDynamicSettingPlugin_10", "opmc-epa-formplugin", new Object[0]));
        String msg = ResManager.loadKDString("\u68c0\u6d4b\u5230\u60a8\u6709\u66f4\u6539\u5185\u5bb9\uff0c\u662f\u5426\u4e0d\u4fdd\u5b58\u76f4\u63a5\u9000\u51fa\uff1f", "ActivityPermissionDynamicSettingPlugin_11", "opmc-epa-formplugin", new Object[0]) + "\r\n" +
                ResManager.loadKDString("\u82e5\u4e0d\u4fdd\u5b58\uff0c\u5c06\u4e22\u5931\u8fd9\u4e9b\u66f4\u6539\u3002", "ActivityPermissionDynamicSettingPlugin_12", "opmc-epa-formplugin", new Object[0]);
        // Turns literal backslash-r backslash-n sequences inside the loaded text into real line
        // breaks.
        msg = StringUtils.isNotBlank(msg) ? msg.replaceAll("\\\\r\\\\n", "\r\n") : msg;
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeConfirm", this);
        this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
        e.setCancel(Boolean.TRUE);
    }

    /**
     * Loads the configuration to edit from one of three sources. Batch mode builds a preset from
     * the first selected scheme. Workflow mode reads the shared commonRegion cache under
     * permissCacheKey. Other modes load the stored record by the processpermsetting id. It also
     * puts the perf workflow id, ISBATCH, ISSUMMARY and the assess form id into the page cache.
     */
    private DynamicPermissionConfigVO queryInitDynPermissionConfig() {
        Object isBatch = this.getView().getFormShowParameter().getCustomParam("BATCH_SETTING");
        Long permissId = (Long) this.getView().getFormShowParameter().getCustomParam("processpermsetting");
        DynamicPermissionConfigVO dynamicPermissionConfigVO = null;
        if(!HRObjectUtils.isEmpty(isBatch) && isBatch.equals(true)) {
            String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
            Map<String,Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap,Map.class);
            List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
            DynamicObject executescheme = EXECUTE_SCHEME_APPLICATION_SERVICE.queryOne("id,name,timetag,assessform,perfworkflow", exeSchemeList.get(0));
            dynamicPermissionConfigVO = PresetPermissionUtils.setDynamicPermissionConfigVO(executescheme);
            this.getView().getPageCache().put(ISBATCH, "true");
        } else {
            Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("WorkFlow") ) {
                DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
                String permissCacheKey = (String) this.getView().getFormShowParameter().getCustomParam("permissCacheKey");
                String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
                dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString,
                        DynamicPermissionConfigVO.class);
                // The assess form, perf workflow and scheme are attached from the stored record
                // found by the cached configuration's permission id.
                DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id",
                        "=", dynamicPermissionConfigVO.getPermissionId()));
                dynamicPermissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
                dynamicPermissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
                dynamicPermissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));

            } else {
                DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
                dynamicPermissionConfigVO = dynPermissionConfigService.getDynamicPermissions(permissId, null);
            }
            this.getView().getPageCache().put(ISBATCH, "false");
            // Batch mode has no single permission, so the header fields are set only in this
            // branch.
            this.getView().getModel().setValue("permissid", dynamicPermissionConfigVO.getPermissionId());
            this.getView().getModel().setValue("permissnumber", dynamicPermissionConfigVO.getPermissionNumber());
            this.getView().getModel().setValue("permissname", dynamicPermissionConfigVO.getPermissionName());
        }
        // Every later lookup of the perf workflow parses this cached id.
        this.getView().getPageCache().put(WORKFLOW, dynamicPermissionConfigVO.getPerfWorkflow().getString("id"));
        // ISSUMMARY is "false" only when an assess form exists and the perf workflow shows
        // TARGET_FORMU_LATE. ASSESSFORM is cached only when there is a form, and
        // dealAreaDisplayItemOpen returns early without it.
        if(dynamicPermissionConfigVO.getAssessForm() != null) {
            // without a shown target formulation activity only the summary is displayed
            DynamicObject perfWorkFlow = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(dynamicPermissionConfigVO.getPerfWorkflow().getLong("id"));
            DynamicObjectCollection nodeCols = perfWorkFlow.getDynamicObjectCollection("entryentity");
            Boolean haveTarOrEval = nodeCols.stream().filter(dy -> dy.getDynamicObject("node").getLong("id")
                    == NodeTabMapEnum.TARGET_FORMU_LATE.getNodeId()).map(dy -> dy.getBoolean("isshow")).findFirst().orElse(Boolean.FALSE);
            if(haveTarOrEval) {
                this.getView().getPageCache().put(ISSUMMARY, "false");
            }  else {
                this.getView().getPageCache().put(ISSUMMARY, "true");
            }
            this.getView().getPageCache().put(ASSESSFORM, dynamicPermissionConfigVO.getAssessForm().getString("id"));
        }else {
            this.getView().getPageCache().put(ISSUMMARY, "true");
        }
        return dynamicPermissionConfigVO;
    }


    /**
     * Save handler. It checks the operation permission in Process or WorkFlow mode, then builds a
     * configuration from the caches, with the shown grids replacing the cached rows of the shown
     * key. Batch mode saves one copy per selected scheme, workflow mode hands the result back
     * through the shared cache for one day, and any other mode updates the stored permission.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        if (OP_SAVEPERM.equals(operateKey)) {
            Object from = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            long currUserId = RequestContext.get().getCurrUserId();
            // Without the permission an error is shown and the handler returns before saving.
            // Other FromWhere values skip the check.
            if(!HRObjectUtils.isEmpty(from)) {
                if("WorkFlow".equals(from)) {
                    boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId,
                            "epa", "epa_activity", "41QGVNN=M9PQ");
                    if(!hasModfyPermission) {
                        getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u8003\u6838\u6d3b\u52a8\u201d\u7684\u201c\u7ee9\u6548\u6d41\u7a0b\u4fee\u6539\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                                "ActivityPermissionDynamicSettingPlugin_13",
                                "opmc-epa-formplugin", new Object[0]));
                        return;
                    }
                } else if ("Process".equals(from)) {
                    boolean hasModfyPermission = PermissionServiceHelper.checkPermission(currUserId,
                            "epa", "epa_activity", "41QGUMQT=JKC");
                    if(!hasModfyPermission) {
                        getView().showErrorNotification(ResManager.loadKDString("\u65e0\u201c\u8003\u6838\u6d3b\u52a8\u201d\u7684\u201c\u6743\u9650\u4fee\u6539\u201d\u6743\u9650\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u3002",
                                "ActivityPermissionDynamicSettingPlugin_14",
                                "opmc-epa-formplugin", new Object[0]));
                        return;
                    }
                }
            }
            // The shown key is the marked node, replaced by "8" or the finish key when that
            // activity is selected. It has to match how saveLastPermissSetting keys the caches.
            String selectNodeId = "";
            Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
            DynamicObjectCollection nodeentryentity = this.getModel().getEntryEntity("nodeentryentity");
            if (nodeentryentity != null) {
                for (DynamicObject node : nodeentryentity) {
                    if (node.getBoolean("isnodeselected")) {
                        selectNodeId = node.getString("flownode.id");
                        break;
                    }
                }
            }
            String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
            if ("1500000000000000000".equals(lastSelectActStr)) {
                selectNodeId = "1500000000000000000";
            } else if ("8".equals(lastSelectActStr)) {
                selectNodeId = "8";
            }
            DynamicPermissionConfigVO permissionConfigVO = new DynamicPermissionConfigVO();
            // Only keys already present in the caches are written. The live grids stand in for the
            // cached rows of selectNodeId.
            setContentAreaEntriesMap(selectNodeId, permissionConfigVO);
            setScopeAreaEntriesMap(selectNodeId, permissionConfigVO);
            DynPermissionConfigService dynPermissionConfigService = new DynPermissionConfigService();
            String isBatch = this.getView().getPageCache().get(ISBATCH);
            if (Boolean.parseBoolean(isBatch)) {
                DynamicPermissionBatchVo dynamicPermissionBatchVo = new DynamicPermissionBatchVo();
                DynamicObject assessForm = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform");
                permissionConfigVO.setAssessForm(assessForm);
                DynamicObject perfWorkflow = this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow");
                permissionConfigVO.setPerfWorkflow(perfWorkflow);
                dynamicPermissionBatchVo.setPermissionConfigVO(permissionConfigVO);
                List<BatchPermissionProperInfo> properInfos = new ArrayList<>(10);
                String currentSelectMap = (String) this.getView().getFormShowParameter().getCustomParam("currentSelectMap");
                Map<String, Object> idNameMap = SerializationUtils.fromJsonString(currentSelectMap, Map.class);
                List<Long> exeSchemeList = (List<Long>) idNameMap.get("exeIds");
                for (int i = 0; i < exeSchemeList.size(); i++) {
                    DynamicObject executeScheme = BusinessDataServiceHelper.loadSingle(exeSchemeList.get(i), "epa_executescheme");
                    String permissionName = executeScheme.getString("name");
                    // Each scheme's permission number is its id followed by "-1", for example 42-1
                    // for scheme 42; its name is the scheme name.
                    String permissionNumber = executeScheme.getString("id") + "-" + "1";
                    BatchPermissionProperInfo batchPermissionProperInfo = new BatchPermissionProperInfo(executeScheme, permissionName, permissionNumber);
                    properInfos.add(batchPermissionProperInfo);
                }
                dynamicPermissionBatchVo.setProperInfos(properInfos);
                dynPermissionConfigService.batchSave(dynamicPermissionBatchVo);
            } else {
                // permissid was put on the model by queryInitDynPermissionConfig.
                permissionConfigVO.setPermissionId(this.getView().getModel().getDataEntity(true).getLong("permissid"));
                if (!HRObjectUtils.isEmpty(FromWhere) && ("Process".equals(FromWhere) || "WorkFlow".equals(FromWhere))) {
                    DynamicObject dynPermitObj = dynPermitService.queryOne("id,assessform,excutescheme,perfworkflow", new QFilter("id",
                            "=", permissionConfigVO.getPermissionId()));
                    permissionConfigVO.setAssessForm(dynPermitObj.getDynamicObject("assessform"));
                    permissionConfigVO.setPerfWorkflow(dynPermitObj.getDynamicObject("perfworkflow"));
                    permissionConfigVO.setExcuteScheme(dynPermitObj.getDynamicObject("excutescheme"));
                } else {
                    permissionConfigVO.setPerfWorkflow(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.perfworkflow"));
                    permissionConfigVO.setAssessForm(this.getModel().getDataEntity(true).getDynamicObject("excutescheme.assessform"));
                    permissionConfigVO.setExcuteScheme(this.getModel().getDataEntity(true).getDynamicObject("excutescheme"));
                }
                // opened from the workflow: the result goes back through the shared cache instead of being saved
                if (!HRObjectUtils.isEmpty(FromWhere) && "WorkFlow".equals(FromWhere)) {
                    permissionConfigVO.setAssessForm(null);
                    permissionConfigVO.setPerfWorkflow(null);
                    permissionConfigVO.setExcuteScheme(null);
                    DistributeSessionlessCache commonRegionCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("commonRegion");
                    String permissCacheKey = (String) this.getView().getFormShowParameter().getCustomParam("permissCacheKey");
                    String dynamicPermissionString = (String) commonRegionCache.get(permissCacheKey);
                    DynamicPermissionConfigVO dynamicPermissionConfigVO = JSON.parseObject(dynamicPermissionString,
                            DynamicPermissionConfigVO.class);
                    // The node maps are copied from the cached configuration so they survive the
                    // overwrite, which expires after one day.
                    permissionConfigVO.setFlowNodeWithAssnodeMap(dynamicPermissionConfigVO.getFlowNodeWithAssnodeMap());
                    permissionConfigVO.setWorkflowIdDefNodeIdsMap(dynamicPermissionConfigVO.getWorkflowIdDefNodeIdsMap());
                    commonRegionCache.put(permissCacheKey, JSON.toJSONString(permissionConfigVO), 1, TimeUnit.DAYS);
                } else {
                    dynPermissionConfigService.updateDynamicPermission(permissionConfigVO);
                }
            }
            // Clearing the dirty flag lets the form close without the unsaved-changes prompt.
            this.getView().getPageCache().remove(IS_MODIFY);
            getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f",
                    "ActivityPermissionDynamicSettingPlugin_15",
                    "opmc-epa-formplugin", new Object[0]));
        }

    }

    /**
     * Turns evalulatescope into ScopeAreaEntry lists by node id. The shown node reads the live
     * grid, and all others use their cached rows. Keys must parse as long, which "8" and the
     * finish key do.
     */
    private void setScopeAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String scopeAreaString = this.getView().getPageCache().get("evalulatescope");
        Map<String, String> scopeAreaMap = JSON.parseObject(scopeAreaString, Map.class);
        Map<Long, List<ScopeAreaEntry>> scopeAreaEntriesMap = new HashMap<>(16);
        for (Map.Entry<String, String> scopeAreaMapEntry : scopeAreaMap.entrySet()) {
            ArrayList<ScopeAreaEntry> scopeAreaEntries = new ArrayList<>(16);
            // the selected node is read from the grid, all others from the cache
            if(StringUtils.equals(selectNodeId, scopeAreaMapEntry.getKey())) {
                DynamicObjectCollection scopeAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry");
                for (DynamicObject scopeArea : scopeAreaColls) {
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            }else {
                Object[] scopeAreaArr = DynamicObjectSerializeUtil.deserialize(scopeAreaMapEntry.getValue(),
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("scopeareaentry").getDynamicObjectType());
                for (Object scopeAreaObj : scopeAreaArr) {
                    DynamicObject scopeArea = (DynamicObject) scopeAreaObj;
                    assemblescopeAreaEntries(scopeAreaEntries, scopeArea);
                }
                scopeAreaEntriesMap.put(Long.valueOf(scopeAreaMapEntry.getKey()), scopeAreaEntries);
            }
        }
        permissionConfigVO.setScopeAreaEntriesMap(scopeAreaEntriesMap);

    }

    /**
     * Turns CONTENTAREAPAGECACHE into ContentAreaEntry lists by node id. Node types are loaded in
     * one batch for the real node keys. For BATCH_ADJUSTSUMSCORE nodes, the SUMMARY_AREA field
     * names are copied too. The shown key always gets a list from the grid, possibly empty, while
     * a cached key without areas is left out.
     */
    private void setContentAreaEntriesMap(String selectNodeId, DynamicPermissionConfigVO permissionConfigVO) {
        String selectMapString = this.getView().getPageCache().get(CONTENTAREAPAGECACHE);
        Map<String, String> permissMap = JSON.parseObject(selectMapString, Map.class);
        Map<Long, List<ContentAreaEntry>> contentAreaEntriesMap = new HashMap<>(16);
        List<Long> nodeIds = new ArrayList<>(permissMap.size());
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
            // activity keys are not flow node ids
            if(StringUtils.equals("8", contentMap.getKey()) || StringUtils.equals("1500000000000000000",
                    contentMap.getKey())){
                continue;
            }
            nodeIds.add(Long.valueOf(contentMap.getKey()));
        }
        // One batch call gives the node type of every cached flow node.
        DynamicObject[] nodes = FLOW_DEF_NODE_ENTITY_SERVICE.batchGetFlowDefNode(nodeIds);
        Map<String, Long> nodeTypeMap = new HashMap<>(16);
        for (DynamicObject node : nodes) {
            nodeTypeMap.put(node.getString("id"), node.getLong("nodetype.id"));
        }
        for (Map.Entry<String, String> contentMap : permissMap.entrySet()) {
            List<ContentAreaEntry> contentAreaEntries = new ArrayList<>(16);
            Boolean isBatchAdjust = false;
            if(StringUtils.equals(selectNodeId, contentMap.getKey())) {
                if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(selectNodeId))) {
                    isBatchAdjust = true;
                }
                DynamicObjectCollection selectContentAreaColls = this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry");
                for (DynamicObject area: selectContentAreaColls) {
                    Boolean isSetFiledName = false;
                    if(isBatchAdjust) {
                        if(area.getLong("areapageid") == ContentAreaUtils.SUMMARY_AREA) {
                            isSetFiledName = true;
                        }
                    }
                    assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
                }
                contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);

            }else {
                if(NodeTypeConstants.BATCH_ADJUSTSUMSCORE.equals(nodeTypeMap.get(contentMap.getKey()))) {
                    isBatchAdjust = true;
                }
                Object[] areaColl = DynamicObjectSerializeUtil.deserialize(contentMap.getValue(),
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("contentareaentry").getDynamicObjectType());
                List<Object> areaList = Arrays.stream(areaColl).collect(Collectors.toList());
                if(areaList.size() > 0 ) {
                    for(int i=0; i<areaList.size(); i++) {
                        DynamicObject area = (DynamicObject)areaList.get(i);
                        Boolean isSetFiledName = false;
                        if(isBatchAdjust) {
                            if(area.getLong("areapageid") == ContentAreaUtils.SUMMARY_AREA) {
                                isSetFiledName = true;
                            }
                        }
                        assembleContentAreaEntries(area, contentAreaEntries, isSetFiledName);
                    }
                    contentAreaEntriesMap.put(Long.valueOf(contentMap.getKey()), contentAreaEntries);
                }
            }
        }
        permissionConfigVO.setContentAreaEntriesMap(contentAreaEntriesMap);

    }

    /**
     * Copies one scope row. score and scope are cast to Long and scopeseq to Integer, matching
     * what evalulateScopePermissionsSet stored.
     */
    private void assemblescopeAreaEntries(ArrayList<ScopeAreaEntry> scopeAreaEntries, DynamicObject scopeArea) {
        ScopeAreaEntry scopeAreaEntry = new ScopeAreaEntry();
        scopeAreaEntry.setScoreContentId((Long) scopeArea.get("score"));
        scopeAreaEntry.setScoreShowAreaId((Long) scopeArea.get("scope"));
        scopeAreaEntry.setSeq((Integer) scopeArea.get("scopeseq"));
        scopeAreaEntries.add(scopeAreaEntry);
    }

    /**
     * @param isSetFiledName whether the field names are copied into the entries
     */
    private void assembleContentAreaEntries(DynamicObject area, List<ContentAreaEntry> contentAreaEntries, Boolean isSetFiledName) {
        // Copies an area row and all of its field rows into a ContentAreaEntry and appends it.
        // Field rows keep their grid order and their fieldseq.
        ContentAreaEntry contentAreaEntry = new ContentAreaEntry();
        contentAreaEntry.setAreapageId(area.getLong("areapageid"));
        contentAreaEntry.setAreapageInsId(area.getLong("areapageinsid"));
        contentAreaEntry.setAreapageInsname(area.getString("areapageinsname"));
        contentAreaEntry.setAreaDisplay(area.getBoolean("areadisplayitem"));
        contentAreaEntry.setAreaModify(area.getBoolean("areamodifyitem"));
        contentAreaEntry.setAreaDisplaySetting(area.getString("displaysettings"));
        contentAreaEntry.setAreaUpdateSetting(area.getString("updatesettings"));
        contentAreaEntry.setSeq(area.getInt("areaseq"));
        DynamicObjectCollection fieldColls = area.getDynamicObjectCollection("contentfieldentry");
        ArrayList<ContentFieldEntry> contentFieldEntries = new ArrayList<>(10);
        for (int sub=0; sub<fieldColls.size(); sub++) {
            ContentFieldEntry contentFieldEntry = new ContentFieldEntry();
            contentFieldEntry.setAreaFieldId(fieldColls.get(sub).getLong("areafieldid"));
            contentFieldEntry.setAreaFieldInsId(fieldColls.get(sub).getLong("areafieldinsid"));
            if(isSetFiledName) {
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
     * Narrows the scoreshowarea selection list for a scope row. It filters to the row's score
     * content when one is set, and to assessnode 4 when the current activity is 4, else to
     * assessnode 0. A passed selectAct replaces the cached activity.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fileKey = e.getProperty().getName();
        if(HRStringUtils.isNotEmpty(fileKey) && ("scoreshowarea".equals(fileKey))) {
            int row = e.getRow();
            String lastSelectActStr = this.getView().getPageCache().get(LAST_SELECT_ACT_ROW);
            String selectAct = (String)this.getView().getFormShowParameter().getCustomParam("selectAct");
            if (!HRObjectUtils.isEmpty(selectAct)) {
                lastSelectActStr = selectAct;
            }
            ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
            if(this.getModel().getValue("scorecontent",row)!=null) {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("scorecontent.id", "=",
                        ((DynamicObject)this.getModel().getValue("scorecontent", row)).getPkValue()));
            }
            if ("4".equals(lastSelectActStr)){
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(4L)));
            }else  {
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("assessnode.id", "=", Long.valueOf(0L)));
            }
        }
    }


    /**
     * Queries names in the platform's default language, using Lang.defaultLang().name() as the
     * locale id. It writes them into the field rows of area row row. Area types not listed here
     * keep their names.
     */
    private void dealContentFieldByAreaId(DynamicObject areaContent,int row) {
        // refresh the localized field names according to the area type
        long areaId = areaContent.getLong("areapageid");
        String localeName = Lang.defaultLang().name();
        DynamicObjectCollection fieldColls = areaContent.getDynamicObjectCollection("contentfieldentry");
        if (areaId == ContentAreaUtils.EMP_INFO_AREA) {
            dealEmpInfoAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.NORMAL_AREA) {
            dealNormalAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.PLUS_MINUS_AREA) {
            dealPlusMinusAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.ATTACH_AREA) {
            dealAttachAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.SUMMARY_AREA) {
            dealSumAreaField(row, localeName, fieldColls);
        } else if (areaId == ContentAreaUtils.CUSTOM_AREA) {
            dealCustomAreaField(row, localeName, fieldColls);
        }
    }

    /**
     * Runs one query per field row by areafieldinsid. A missing result keeps the old name, and
     * with several results the last one wins. NORMAL_AREA, PLUS_MINUS_AREA and ATTACH_AREA use the
     * same pattern with their own tables.
     */
    private void dealCustomAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_customconfentry_l where flocaleid=? and fentryid=?";
        for (int index=0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            // try-with-resources closes each data set after its rows are read.
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[]{paramList.size()}))) {
                for (Row data : dataSet) {
                    this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }
    }

    /**
     * Decides each summary field's name in order. A name of the form prefix:key maps three known
     * keys to localized text and any other key to empty text. A name that contains one of those
     * three texts is kept. Otherwise the localized table is queried. Unlike the other area types,
     * a field with no match ends up with an empty name.
     */
    private void dealSumAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_sumconfentry_l where flocaleid=? and fentryid=?";
        for (int index=0; index < fieldColls.size(); index++) {
            DynamicObject field = fieldColls.get(index);
            String areafieldname = field.getString("areafieldname");
            String newAreaFieldName = "";
            if (StringUtils.isNotBlank(areafieldname)) {
                if (areafieldname.contains(":")) {
                    // names stored as a resource key reference
                    String[] split = areafieldname.split(":");
                    // split[1] is the text between the first and second colon; for
                    // a:PermissionSettings_3 it is PermissionSettings_3.
                    switch (split[1]) {
                        case "PermissionSettings_1":
                            newAreaFieldName = ResManager.loadKDString("\u8c03\u6574\u5206","ActivityPermissionDynamicSettingPlugin_16", "opmc-epa-formplugin", new Object[0]);
                            break;
                        case "PermissionSettings_2":
                            newAreaFieldName = ResManager.loadKDString("\u8c03\u6574\u8bf4\u660e","ActivityPermissionDynamicSettingPlugin_17", "opmc-epa-formplugin", new Object[0]);
                            break;
                        case "PermissionSettings_3":
                            newAreaFieldName = ResManager.loadKDString("\u603b\u7b49\u7ea7","ActivityPermissionDynamicSettingPlugin_18", "opmc-epa-formplugin", new Object[0]);
                            break;
                        default:
                            break;
                    }
                } else {
                    if (areafieldname.contains(ResManager.loadKDString("\u8c03\u6574\u5206","ActivityPermissionDynamicSettingPlugin_16", "opmc-epa-formplugin", new Object[0])) ||
                            areafieldname.contains(ResManager.loadKDString("\u8c03\u6574\u8bf4\u660e","ActivityPermissionDynamicSettingPlugin_17", "opmc-epa-formplugin", new Object[0])) ||
                            areafieldname.contains(ResManager.loadKDString("\u603b\u7b49\u7ea7","ActivityPermissionDynamicSettingPlugin_18", "opmc-epa-formplugin", new Object[0]))) {
                        newAreaFieldName = areafieldname;
                    } else {
                        List<Object> paramList = new ArrayList<>(2);
                        paramList.add(localeName);
                        paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
                        try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[]{paramList.size()}))) {
                            for (Row data : dataSet) {
                                newAreaFieldName = data.getString("ffieldcustname");
                            }
                        }
                    }
                }
            } else {
                List<Object> paramList = new ArrayList<>(2);
                paramList.add(localeName);
                paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
                try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[]{paramList.size()}))) {
                    for (Row data : dataSet) {
                        newAreaFieldName = data.getString("ffieldcustname");
                    }
                }
            }

            // Always written, so an unmatched field is set to empty text.
            this.getModel().setValue("areafieldname", new LocaleString(newAreaFieldName), index, row);
        }

    }

    private void dealAttachAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_attachconfentry_l where flocaleid=? and fentryid=?";
        for (int index=0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[]{paramList.size()}))) {
                for (Row data : dataSet) {
                    this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }

    }

    private void dealPlusMinusAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_plusmnsconfentry_l where flocaleid=? and fentryid=?";
        for (int index=0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[]{paramList.size()}))) {
                for (Row data : dataSet) {
                    this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }
    }

    private void dealNormalAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fentryid,ffieldcustname from t_epa_norconfentry_l where flocaleid=? and fentryid=?";
        for (int index=0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldinsid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[]{paramList.size()}))) {
                for (Row data : dataSet) {
                    this.getModel().setValue("areafieldname", new LocaleString(data.getString("ffieldcustname")), index, row);
                }
            }
        }

    }

    /**
     * EMP_INFO_AREA fields are looked up by areafieldid in the field registration table, not by
     * instance id as in the other area types.
     */
    private void dealEmpInfoAreaField(int row, String localeName, DynamicObjectCollection fieldColls) {
        String sql = "select fid,fname from t_epa_areafieldreg_l where flocaleid=? and fid=?";
        for (int index=0; index < fieldColls.size(); index++) {
            List<Object> paramList = new ArrayList<>(2);
            paramList.add(localeName);
            paramList.add(fieldColls.get(index).getLong("areafieldid"));
            try (DataSet dataSet = HRDBUtil.queryDataSet(null, DBRoute.of("opmc"), sql, paramList.toArray(new Object[]{paramList.size()}))) {
                for (Row data : dataSet) {
                    this.getModel().setValue("areafieldname", new LocaleString(data.getString("fname")), index, row);
                }
            }
        }
    }



    /**
     * Trims the page by entry mode. Workflow mode also locks the combo to the passed workflow: it
     * builds items for selectAct, sets and disables the value, and calls the workflow-change
     * routine directly to rebuild the node cards and load the first node. VIEW status hides the
     * save button.
     */
    private void hidePermissionPageInfo() {
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        if (!HRObjectUtils.isEmpty(FromWhere)) {
            if (FromWhere.equals("Process")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5"});
            } else if(FromWhere.equals("WorkFlow")) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap2", "labelap4", "labelap5","flexpanelap"});
                // opened from a workflow: fix the workflow selection to it
                Long WorkFlowId = (Long)this.getView().getFormShowParameter().getCustomParam("WorkFlow");
                String selectAct = (String)this.getView().getFormShowParameter().getCustomParam("selectAct");
                // selectAct must be present in workflow mode, since it is parsed as the activity
                // id.
                buildWorkFlow(Long.valueOf(selectAct));
                this.getModel().setValue(WORKFLOW, WorkFlowId);
                this.getView().setEnable(Boolean.FALSE, new String[]{WORKFLOW});
                this.getView().updateView(WORKFLOW);
                dealPropertyChangeByWorkFlow();
                refreshPageByActNode(Long.valueOf(selectAct));
            }
        }
        String status = (String)this.getView().getFormShowParameter().getCustomParam("status");
        if (!HRObjectUtils.isEmpty(status) && OperationStatus.VIEW.toString().equals(status)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"savepermission"});
        }
    }


    /**
     * Applies only in Process mode. It enables or disables the three grids depending on whether
     * evaluation objects of the activity exist in certain states. Objects with assessstaus 20 or
     * 30, evalfinishtype not 30 or 40 and assessnode 0 in the target flow lock every activity, and
     * further queries depend on the selected activity. The finish card is always enabled, and VIEW
     * status disables everything last.
     */
    private void setEditPermissionConfig(Boolean isFinishAct) {
        Object FromWhere = this.getView().getFormShowParameter().getCustomParam("FromWhere");
        // editing is locked once evaluation objects of the activity are already in process
        if (!HRObjectUtils.isEmpty(FromWhere) && FromWhere.equals("Process")) {
            // The combo holds a flow version id. The matching flowentry row gives the flow id, and
            // both ids are used as filter values.
            long workflowvId = this.getModel().getDataEntity().getLong(WORKFLOW);
            String workflowCache = this.getView().getPageCache().get(WORKFLOW);
            long perfWorkFlowId = Long.parseLong(workflowCache);
            DynamicObject workFlowDynObj = PERF_WORK_FLOW_DOMAIN_SERVICE.loadSingleWorkFlow(perfWorkFlowId);
            DynamicObjectCollection workEntryEntity = workFlowDynObj.getDynamicObjectCollection("flowentry");
            long workflowId = 0L;
            if(workflowvId != 0) {
                DynamicObject flow = workEntryEntity.stream().filter(flowentryObj -> flowentryObj.getLong("flowvid") == workflowvId).findFirst().orElse(null);
                workflowId = flow.getLong("flowid");
            }
            // activityId must be passed in Process mode, because it is unboxed here.
            long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityId");
            HRBaseServiceHelper HrBaseServiceHelper = new HRBaseServiceHelper("epa_actevalobj");
            QFilter targetworkFlowQFilter = null;
            QFilter evalworkFlowQFilter = null;
            if(workflowvId !=0 && workflowId!=0) {
                targetworkFlowQFilter = new QFilter("formulateflow", "in", new long[]{workflowId, workflowvId});
                evalworkFlowQFilter = new QFilter("evalflow", "in", new long[]{workflowId, workflowvId});
            }
            QFilter activityQFilter = new QFilter("activity", "=", activityId);
            QFilter assessstausQFilter = new QFilter("assessstaus", "in", new String[]{"20", "30"});
            QFilter finishtypeQFilter =  new QFilter("evalfinishtype", "not in", new String[]{"30","40"});
            Boolean isEditPermiss = Boolean.TRUE;
            QFilter assessnodeQFilter = new QFilter("assessnode", "=", 0);
            DynamicObject[] finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, targetworkFlowQFilter,assessstausQFilter,finishtypeQFilter, assessnodeQFilter});
            if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0) {
                isEditPermiss = Boolean.FALSE;
            }
            // Activity 4 also locks on such objects in the evaluation flow, and on objects at
            // assessnode 4 or 8 there.
            if("4".equals(this.getView().getPageCache().get(LAST_SELECT_ACT_ROW))) {
                finishObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter, evalworkFlowQFilter,assessstausQFilter,finishtypeQFilter, assessnodeQFilter});
                if (!HRObjectUtils.isEmpty(finishObj) && finishObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
                assessnodeQFilter = new QFilter("assessnode", "in", new int[]{4, 8});
                DynamicObject[] evalObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter,evalworkFlowQFilter, assessnodeQFilter,finishtypeQFilter, assessstausQFilter});
                if (!HRObjectUtils.isEmpty(evalObj)  && evalObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
            } else if("8".equals(this.getView().getPageCache().get(LAST_SELECT_ACT_ROW))) {
                // Activity 8 locks on any object at assessnode 0 or 8 with those statuses,
                // whatever its flow or finish type.
                assessnodeQFilter = new QFilter("assessnode", "in", new int[]{0, 8});
                DynamicObject[] confirmObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter,assessstausQFilter, assessnodeQFilter});
                if (!HRObjectUtils.isEmpty(confirmObj) && confirmObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
            }else if("1".equals(this.getView().getPageCache().get(LAST_SELECT_ACT_ROW))) {
                // Activity 1 locks on objects at assessnode 1, 4 or 8 in the target flow, whatever
                // their finish type.
                assessnodeQFilter = new QFilter("assessnode", "in", new int[]{1,4,8});
                DynamicObject[] formulateObjObj = HrBaseServiceHelper.query(new QFilter[]{activityQFilter,targetworkFlowQFilter,assessnodeQFilter,assessstausQFilter});
                if (!HRObjectUtils.isEmpty(formulateObjObj) && formulateObjObj.length > 0) {
                    isEditPermiss = Boolean.FALSE;
                }
            }
            if (isFinishAct) {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"scopeareaentry"});
            } else if (!isEditPermiss) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"scopeareaentry"});
            } else {
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.valueOf(true), new String[]{"scopeareaentry"});
            }

            String status = (String) this.getView().getFormShowParameter().getCustomParam("status");
            if (!HRObjectUtils.isEmpty(status) && OperationStatus.VIEW.toString().equals(status)) {
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentareaentry"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"contentfieldentry"});
                this.getView().setEnable(Boolean.valueOf(false), new String[]{"scopeareaentry"});
            }
        }
    }


    /**
     * Quit in workflow operate mode writes btnquit into the grandparent view's page cache under
     * that view's page id, asks the view above it to run cancelchange, then closes. Save from the
     * card page sets permconfigchange in the parent view's cache.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        String operateType = (String)this.getView().getFormShowParameter().getCustomParam("operateType");
        switch (key) {
            case OP_BTNQUIT :
                if (HRStringUtils.equals(FROM_WORKFLOW, operateType)) {
                    this.getView().getParentView().getParentView().getPageCache().put(this.getView().getParentView().getParentView().getPageId(), OP_BTNQUIT);
                    this.getView().getParentView().getParentView().getParentView().invokeOperation(CANCEL_CHANGE);
                }
                this.getView().close();
                break;
            case OP_SAVEPERM :
                if (HRStringUtils.equals(FROM_CARDPAGE, operateType)) {
                    this.getView().getParentView().getPageCache().put("permconfigchange", "true");
                }
                break;
            default:
                break;
        }

    }

    /**
     * Switches both content grids to preset column widths and resize mode.
     */
    private void setColumnFit() {
        HashMap<String,Object> map = new HashMap<>(16);
        map.put("columnWidthStyle", "preset");
        map.put("columnResizeMode", "preset");
        this.getView().updateControlMetadata("contentareaentry", map);
        this.getView().updateControlMetadata("contentfieldentry", map);
    }
}
