/*
 * Lists the indicator groups of one assessment activity as cards, shows the selected group's form
 * embedded beside the list, and handles adding, copying, editing and deleting groups through modal
 * child forms and their close callbacks. Row clicks load the chosen group into the container and
 * record the row in the page cache under LAST_SELECT_ROW, which the edit callback and delete step
 * later read or clear. Copying is split over two requests: click opens a scheme-filtered
 * single-select list and stores an id-to-name map in the "epa" app cache, and closedCallBack
 * consumes that map and removes it. Delete runs twice: the first user-started DONOTHING_DELETE
 * only shows a confirm and cancels, and a Yes re-invokes it with the option systeminvoke set to
 * true so the real deletion runs. Every operation is cancelled while the form has no parent view.
 */
package kd.opmc.epa.formplugin.web.indicator;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.formplugin.web.activity.AssessActivityConfEdit;
import kd.opmc.epa.formplugin.web.activitymanage.targetformulate.FormulateBaseEdit;
import kd.opmc.epa.formplugin.web.utils.AssignIndicatorPageUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * Registers itself as the row-click listener of the indicatorgroupentry card entry, so
 * entryRowClick receives card selections; getParentViewPageCache, used as a guard below, comes
 * from FormulateBaseEdit.
 */
public class IndicatorGroupSetEditPlugin extends FormulateBaseEdit implements RowClickEventListener {

    private static final Log LOG = LogFactory.getLog(AssessActivityConfEdit.class);

    /**
     * Application-service singletons shared by all instances; they do the group and activity
     * queries, copy and delete that this plugin only triggers.
     */
    private static final IndicatorGroupApplicationService Indicator_Group_Application_Service
            = IndicatorGroupApplicationService.getInstance();

    private static final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();

    /**
     * Page-cache key holding the index, as a string, of the card last opened by entryRowClick;
     * removed after a delete because row indices shift.
     */
    private static final String LAST_SELECT_ROW = "lastSelectRow";
    private static final String LAST_SELECT_RANK = "lastSelectRank";
    /**
     * Page-cache key set to "true" every time addIndicatorGroup or refreshIndicatorGroup
     * batch-creates rows.
     */
    private static final String ASS_GROUP_CHANGE_TAG = "assGroupChangeTag";
    /**
     * Panel keys switched by selectIndGroupOf: the blank panel shows only when the group entry is
     * empty, and the entry panel only when it has rows.
     */
    private static final String BLANK_LAP = "blanklap";
    private static final String ENTRY_LAP = "entrylap";
    private static final String NEW_INDICATOR_GROUP = "newindicatorgroup";
    private static final String NEW_IND = "newind";
    private static final String COPY_INDICATOR_GROUP = "copyindicatorgroup";
    private static final String COPY_IND = "copyind";
    private static final String EDIT_INDICATOR_GROUP = "editindicatorgroup";
    /**
     * Entry field set true only on the clicked card row and false on all others.
     */
    private static final String IS_SELECT_ROW = "isselectrow";
    private static final String IS_SELECT_RANK = "isselectrank";
    private static final String EDIT = "edit";
    /**
     * Operation keys that beforeDoOperation intercepts; both use the systeminvoke option to tell
     * user-started calls from calls made by this plugin.
     */
    private static final String DONOTHING_EDIT = "donothing_edit";
    private static final String DELETE = "delete";
    private static final String DONOTHING_DELETE = "donothing_delete";


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control key must match the card entry in the form; row clicks from it are routed to
        // entryRowClick.
        CardEntry assGroupEntry = this.getView().getControl("indicatorgroupentry");
        assGroupEntry.addRowClickListener(this);

        //新增和复制指标分组按钮的事件监听
        addClickListeners(NEW_INDICATOR_GROUP, COPY_INDICATOR_GROUP, NEW_IND, COPY_IND);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The caller passes activityid as a Long; with it absent or 0 the entry stays empty and
        // afterBindData then shows the blank panel.
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activityid");
        if(activityId == null || 0 == activityId){
            return;
        }
        //初始化分录
        DynamicObject[] indicatorGroups = Indicator_Group_Application_Service.queryIndicatorGroups("name,description,activity",
                new QFilter[]{
                        new QFilter("activity", "=", activityId),
                }, "createtime");
        List<Long> indicatorGroupsGroupIds = Arrays.stream(indicatorGroups).map(item->item.getLong("id")).collect(Collectors.toList());
        // Appends one card row per id, with the id as the value of the indicatorgroup field.
        this.addIndicatorGroup(indicatorGroupsGroupIds);
    }

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        //选中指标分组卡片分录的第一条
        this.selectIndGroupOf(0);
    }

    /**
     * Selects the first card of indperiodentry when it has rows; otherwise only clears
     * LAST_SELECT_ROW, so the next group click is not skipped as a repeat.
     */
    private void selectIndPeriodOfFirst() {
        DynamicObjectCollection indPeriodEntry = this.getModel().getEntryEntity("indperiodentry");
        if (!ObjectUtils.isEmpty(indPeriodEntry)) {
            CardEntry assGroupCard = (CardEntry) this.getControl("indperiodentry");
            assGroupCard.selectCard(0);
        } else {
            this.getView().getPageCache().remove(LAST_SELECT_ROW);
        }
    }

    /**
     * 选中指标分组卡片分录中行号为row的卡片
     */
    private void selectIndGroupOf(int row) {
        // Card selection and the panel visibility switch both depend on whether the entry has any
        // rows; the add and copy buttons are hidden together with the entry panel.
        DynamicObjectCollection assGroupEntry = this.getModel().getEntryEntity("indicatorgroupentry");
        if (!ObjectUtils.isEmpty(assGroupEntry)) {
            CardEntry assGroupCard = (CardEntry) this.getControl("indicatorgroupentry");
            assGroupCard.selectCard(row);
            this.getView().setVisible(Boolean.FALSE, BLANK_LAP);
            this.getView().setVisible(Boolean.TRUE, ENTRY_LAP, NEW_INDICATOR_GROUP, COPY_INDICATOR_GROUP);
        } else {
            this.getView().setVisible(Boolean.TRUE, BLANK_LAP);
            this.getView().setVisible(Boolean.FALSE, ENTRY_LAP, NEW_INDICATOR_GROUP, COPY_INDICATOR_GROUP);
        }
    }


    /**
     * 向操作列表中加入一个自定义操作
     */
    private void addCustomOp(List<Map<String, String>> opData, String opKey, String opName) {
        Map<String, String> map = new HashMap<>(16);
        map.put("key", opName);
        map.put("value", opKey);
        opData.add(map);
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Nothing happens when the parent view's page cache is empty.
        if (ObjectUtils.isEmpty(super.getParentViewPageCache())) {
            return;
        }
        // Every source registered in registerListener is a button, so the cast holds for those
        // clicks.
        Button source = (Button) evt.getSource();
        String opKey = source.getKey();
        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();
        //新增指标分组
        if(opKey.contains(NEW_INDICATOR_GROUP) || opKey.contains(NEW_IND)){
            // Throws a NullPointerException at toString when activityid was not passed.
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityid");
            // Opens the base form in ADDNEW with no primary key; its close callback
            // NEW_INDICATOR_GROUP adds the returned id as a new card.
            this.showIndicatorGroup(null, OperationStatus.ADDNEW, NEW_INDICATOR_GROUP,
                    activityId.toString(), ResManager.loadKDString("新增{0}", "IndicatorGroupSetEditPlugin_0", "opmc-epa-formplugin",
                            new Object[]{groupName}));
        }
        if(opKey.contains(COPY_INDICATOR_GROUP) || opKey.contains(COPY_IND)){
            //复制其他指标分组
            Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityid");
            //查询考核活动以取得方案id
            DynamicObject dynamicObject = service.queryOne(activityId);
            // Filters on the activity's scheme, so groups from every activity of the same scheme,
            // including this one, are offered for copying.
            QFilter qFilter = new QFilter("activity.scheme", "=", dynamicObject.getLong("scheme.id"));
            // Single-select modal lookup over epa_indicatorgroup; the chosen row comes back to
            // closedCallBack under COPY_INDICATOR_GROUP.
            ListShowParameter listShowParameter =  this.openF7("epa_indicatorgroup", "bos_listf7");
            listShowParameter.getListFilterParameter().setFilter(qFilter);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, COPY_INDICATOR_GROUP));
            listShowParameter.setCaption(ResManager.loadKDString("复制其他{0}",
                    "IndicatorGroupSetEditPlugin_1",
                    "opmc-epa-formplugin", new Object[]{groupName}));
            this.getView().showForm(listShowParameter);
            // Runs the same scheme filter as the list so the name map covers every row the user
            // can pick.
            DynamicObject[] indicatorGroups = Indicator_Group_Application_Service.queryIndicatorGroups("name,description,activity",
                    new QFilter[]{qFilter}, "activity.period");
            // Keys are id strings so closedCallBack can match them against id.toString(); ids are
            // primary keys, so toMap meets no duplicate keys.
            Map<String,String> idNameMap = Arrays.stream(indicatorGroups).collect(Collectors.toMap(key->key.getString("id"), value->value.getString("name")));
            //分组名字存缓存，复制失败提示时候用
            IHRAppCache cache = HRAppCache.get("epa");
            // Keyed by this page's id; read and removed again in the COPY_INDICATOR_GROUP branch
            // of closedCallBack.
            cache.put(this.getView().getPageId(), idNameMap);
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Same guard as in click: row clicks are ignored without a parent page cache.
        if (ObjectUtils.isEmpty(super.getParentViewPageCache())) {
            return;
        }

        Object source = evt.getSource();
        if (source instanceof CardEntry && HRStringUtils.equals("indicatorgroupentry", ((CardEntry) source).getKey())) {
            int row = evt.getRow();
            // Re-clicking the row already shown does nothing, so the embedded form is not
            // reloaded; for example with "2" cached, a click on row 2 returns here.
            String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_ROW);
            if (!ObjectUtils.isEmpty(lastSelectRowStr)) {
                int lastSelectRow = Integer.parseInt(lastSelectRowStr);
                if (lastSelectRow == row) {
                    return;
                }
            }
            CardEntry control = (CardEntry) evt.getSource();
            DynamicObjectCollection assGroupEntry = this.getModel().getEntryEntity("indicatorgroupentry");
            // Clears isselectrow on every row and sets isview true only on the clicked row when
            // its group already has a formulation process or unified distribution; all other rows
            // get isview false.
            for (int i = 0; i < assGroupEntry.size(); i++) {
                this.getView().getModel().setValue(IS_SELECT_ROW, Boolean.FALSE, i);
                DynamicObject assGroup = ((DynamicObject) assGroupEntry.get(i)).getDynamicObject("indicatorgroup");
                if (assGroup != null && row == i) {
                    //是否已开启制定流程或统一派发
                    if (Indicator_Group_Application_Service.isProcessOrDistrActevalObj(assGroup.getPkValue())) {
                        this.getView().getModel().setValue("isview", Boolean.TRUE, i);
                    } else {
                        this.getView().getModel().setValue("isview", Boolean.FALSE, i);
                    }
                } else {
                    this.getView().getModel().setValue("isview", Boolean.FALSE, i);
                }
            }
            // Marks the clicked row after the loop, which cleared every row first.
            this.getView().getModel().setValue(IS_SELECT_ROW, Boolean.TRUE, row);
            IEntryOperate entryOperate = this.getModel();
            DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", row);
            //指标分组
            DynamicObject indicatorGroup = entryRowEntity.getDynamicObject("indicatorgroup");
            // The group is reloaded from the database to read its activity; the activity id is
            // null when the group has none.
            DynamicObject indicatorGroupFromDB = Indicator_Group_Application_Service.queryIndicatorGroup(indicatorGroup.getPkValue());
            DynamicObject activity =indicatorGroupFromDB.getDynamicObject("activity");
            String activityId = null == activity ? null : activity.getString("id");
            // The isview value set in the loop decides whether the group opens in VIEW or EDIT
            // status.
            this.showIndicatorGroupView(indicatorGroup.getPkValue(), activityId, entryRowEntity.getBoolean("isview"));
            // The isview and isselectrow writes are display bookkeeping, so the model is marked
            // unchanged again.
            this.getModel().setDataChanged(false);
            // Records the row so a repeat click is skipped and the EDIT_INDICATOR_GROUP callback
            // knows which row to refresh.
            this.getView().getPageCache().put(LAST_SELECT_ROW, String.valueOf(row));
        }
    }

    /**
     * Loads epa_indicatorgroup for the given primary key inside the indgroupflex container of this
     * form instead of a new window, passing the activity id on as a custom parameter.
     */
    private void showIndicatorGroupView(Object pkId, String activityId, boolean isView) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("epa_indicatorgroup");
        showParameter.setPkId(pkId);
        if (isView) {
            showParameter.setStatus(OperationStatus.VIEW);
        } else {
            showParameter.setStatus(OperationStatus.EDIT);
        }
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("indgroupflex");
        showParameter.setCustomParam("activityid", activityId);
        this.getView().showForm(showParameter);
    }

    /**
     * 打开F7面板
     *
     * @param billFormId
     * @param f7FormId
     */
    private ListShowParameter openF7(String billFormId, String f7FormId) {
        ListShowParameter showParameter =new ListShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setBillFormId(billFormId);
        showParameter.setFormId(f7FormId);
        StyleCss styleCss = new StyleCss();
        styleCss.setWidth("960px");
        styleCss.setHeight("580px");
        showParameter.getOpenStyle().setInlineStyleCss(styleCss);
        showParameter.setLookUp(true);
        showParameter.setMultiSelect(false);
        showParameter.setShowTitle(false);
        return showParameter;
    }

    /**
     * 添加指标分组分录
     */
    private int[] addIndicatorGroup(List<Long> indGroupIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // Row creation is wrapped in the model's beginInit/endInit pair, and updateView pushes the
        // new rows to the client before endInit.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indicatorgroup");
        for (Long indGroupId : indGroupIds) {
            vs.addRow(new Object[]{indGroupId});
        }
        int[] rows = model.batchCreateNewEntryRow("indicatorgroupentry", vs);
        this.getView().updateView("indicatorgroupentry");
        model.endInit();
        this.getView().getPageCache().put(ASS_GROUP_CHANGE_TAG, "true");
        return rows;
    }

    /**
     * Same as addIndicatorGroup except that all existing rows are deleted first, so the entry ends
     * up holding exactly the given ids in order.
     */
    private int[] refreshIndicatorGroup(List<Long> indicatorGroupIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        model.deleteEntryData("indicatorgroupentry");
        TableValueSetter vs = new TableValueSetter();
        vs.addField("indicatorgroup");
        for (Long indicatorGroupId : indicatorGroupIds) {
            vs.addRow(new Object[]{indicatorGroupId});
        }
        int[] rows = model.batchCreateNewEntryRow("indicatorgroupentry", vs);
        this.getView().updateView("indicatorgroupentry");
        model.endInit();
        this.getView().getPageCache().put(ASS_GROUP_CHANGE_TAG, "true");
        return rows;
    }


    /**
     * 添加选中的指标期间
     */
    private int[] addIndicatorPeriod(List<Long> activityIds) {
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        model.beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField("activity");
        for (Long activityId : activityIds) {
            vs.addRow(new Object[]{activityId});
        }
        int[] ranks = model.batchCreateNewEntryRow("indperiodentry", vs);
        this.getView().updateView("indperiodentry");
        model.endInit();
        return ranks;
    }

    /**
     * 新增和编辑指标分组打开指标分组的基本信息
     */
    private void showIndicatorGroup(Object pkId, OperationStatus status, String closeCallBack,
                                    String activityId, String caption) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setPkId(pkId);
        showParameter.setFormId("epa_indicatorgroup_base");
        showParameter.setStatus(status);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("activityid", activityId);
        showParameter.setCloseCallBack(new CloseCallBack(this, closeCallBack));
        showParameter.setCaption(caption);
        this.getView().showForm(showParameter);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        // "closeView" comes from the confirm in beforeDoOperation; removing isShowProcessTip lets
        // that prompt appear again on the next operation, and only a Yes result closes the page.
        if (HRStringUtils.equals(callBackId, "closeView")) {
            //关闭页面
            getView().getPageCache().remove("isShowProcessTip");
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if(MessageBoxResult.Yes ==  result) {
                this.getView().close();
            }
        }else if(HRStringUtils.equals(callBackId, "donothing_delete")
                && MessageBoxResult.Yes == messageBoxClosedEvent.getResult()){
            // Re-invoking with systeminvoke "true" makes delBeforeOp return false, so the second
            // pass skips the confirm and performs the deletion.
            OperateOption delOp = OperateOption.create();
            delOp.setVariableValue("systeminvoke", "true");
            this.getView().invokeOperation(DONOTHING_DELETE, delOp);
        }
    }


    /**
     * 执行过程管理权限的判断
     */
    protected boolean checkGroupActivityPermission() {
        // On a failed check the user sees an error notification and the method returns false;
        // closedCallBack calls it before copying.
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_activity", "37LTQSOQE94P");
        if (!isPass) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("无考核活动的执行过程管理权限",
                            "IndicatorGroupSetEditPlugin_2", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // Each callback id set by click, showIndicatorGroup or beforeDoOperation has one case; any
        // other id is ignored.
        switch (actionId) {
            case NEW_INDICATOR_GROUP:
                // The base form returns the saved group's Long id; any other return value, such as
                // none after cancelling, adds nothing.
                if (returnData instanceof Long) {
                    this.addIndicatorGroup(Collections.singletonList((Long) returnData));
                    IEntryOperate entryOperate = this.getModel();
                    DynamicObjectCollection entryEntity = entryOperate.getEntryEntity("indicatorgroupentry");
                    if (entryEntity.size() > 0) {
                        // The new row is last, so size - 1 selects it, for example index 3 when
                        // the entry now holds 4 rows.
                        this.selectIndGroupOf(entryEntity.size() - 1);
                    }
                    this.getView().invokeOperation("donothing_new");
                }
                break;
            case COPY_INDICATOR_GROUP:
                //复制指标分组
                IHRAppCache cache = HRAppCache.get("epa");
                if(returnData instanceof ListSelectedRowCollection) {
                    if(!this.checkGroupActivityPermission()) {
                        return;
                    }
                    ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
                    // Primary keys of the rows chosen in the lookup; the list is single-select.
                    List<Object> ids = (List)listSelectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());

                    //获取当前考核活动下的指标分组
                    Long activityId = (Long) this.getView().getFormShowParameter().getCustomParam("activityid");
                    // Names of the groups already in this activity are passed to
                    // copyIndicatorGroup alongside the source group and activity id.
                    DynamicObject[] indicatorGroups = Indicator_Group_Application_Service.queryIndicatorGroups("name,description,activity",
                            new QFilter[]{new QFilter("activity", "=", activityId)}, "createtime" );
                    //已存在的名称
                    Set<String> isExistNames = Arrays.stream(indicatorGroups).map(item -> item.getString("name")).collect(Collectors.toSet());
                    //根据ID取出指标分组的数据
                    DynamicObject[] selectIndicatorGroups = Indicator_Group_Application_Service.queryIndicatorGroups(ids);
                    if (HRArrayUtils.isEmpty(selectIndicatorGroups)) {
                        this.getView().showErrorNotification(
                                ResManager.loadKDString("已被删除，不可复制。",
                                        "IndicatorGroupSetEditPlugin_3", "opmc-epa-formplugin"));
                        return;
                    }
                    //指标分组的复制，提示给用户
                    Tuple<Long, List<String>> tuple = Indicator_Group_Application_Service.copyIndicatorGroup(selectIndicatorGroups[0], isExistNames, activityId);

                    List<String> msgList = tuple.item2;
                    boolean copyResult = true;
                    if (HRObjectUtils.equals(tuple.item1, 0L)) {
                        copyResult = false;
                    } else {
                        List<Long> longs = Collections.singletonList(tuple.item1);
                        // On success the copy is appended as a card and then selected as the last
                        // row.
                        this.addIndicatorGroup(longs);
                        IEntryOperate entryOperate = this.getModel();
                        DynamicObjectCollection entryEntity = entryOperate.getEntryEntity("indicatorgroupentry");
                        if (entryEntity.size() > 0) {
                            this.selectIndGroupOf(entryEntity.size() - 1);
                        }
                    }
                    // When fewer groups were found than selected, the missing ids are named from
                    // the cached map; for example ids [5, 7] with only 5 found build "“name7”，",
                    // and the substring drops the trailing comma.
                    if (ids.size() > selectIndicatorGroups.length) {
                        List<String> collect = Arrays.stream(selectIndicatorGroups).map(item -> item.getString("id")).collect(Collectors.toList());
                        //从缓存中查看名字
                        Map<String, String> idNameMap = (Map<String, String>) cache.get(getView().getPageId(), Map.class);
                        StringBuilder builder  = new StringBuilder();
                        for (Object id : ids) {
                            String strId = id.toString();
                            if (!collect.contains(strId)) {
                                String name = idNameMap.get(strId);
                                builder.append("“").append(name).append("”").append("，");
                            }
                        }
                        if (builder.toString().length() > 0) {
                            msgList.add(ResManager.loadKDString("该{0}已被删除，不可复制。",
                                    "IndicatorGroupSetEditPlugin_10",
                                    "opmc-epa-formplugin",
                                    new Object[]{builder.toString().substring(0, builder.toString().length() - 1)}));
                        }
                    }

                    // With messages present both outcomes use a message box joining them by line
                    // breaks; otherwise a success or an error notification is shown.
                    if (copyResult) {
                        String title = ResManager.loadKDString("复制成功。",
                                "IndicatorGroupSetEditPlugin_5", "opmc-epa-formplugin");
                        if (msgList != null && !msgList.isEmpty()) {
                            this.getView().showMessage(title, String.join("\n", msgList), MessageTypes.Default);
                        } else {
                            this.getView().showSuccessNotification(title);
                        }
                    } else {
                        String title = ResManager.loadKDString("复制失败。",
                                "IndicatorGroupSetEditPlugin_6", "opmc-epa-formplugin");
                        if (msgList != null && !msgList.isEmpty()) {
                            this.getView().showMessage(title, String.join("\n", msgList), MessageTypes.Default);
                        } else {
                            this.getView().showErrorNotification(title);
                        }
                    }
                    this.getView().invokeOperation("donothing_copy");
                }
                // Clears the name map stored by click on the paths that reach this line.
                cache.remove(this.getView().getPageId());
                break;
            case EDIT_INDICATOR_GROUP:
                // A null return means the edit form closed without a result, so the row is left
                // unchanged.
                if (returnData == null) {
                    return;
                }
                OperateOption operateOption = OperateOption.create();
                operateOption.setVariableValue("systeminvoke", "true");
                // Passing systeminvoke "true" makes the DONOTHING_EDIT case in beforeDoOperation
                // return at once instead of opening the editor again.
                this.getView().invokeOperation(DONOTHING_EDIT, operateOption);
                // LAST_SELECT_ROW is written by entryRowClick. When no row has been clicked since
                // the cache entry was last removed, the current entry row is used instead.
                String lastSelectRowStr = this.getView().getPageCache().get(LAST_SELECT_ROW);
                int editRow = ObjectUtils.isEmpty(lastSelectRowStr)
                        ? this.getModel().getEntryCurrentRowIndex("indicatorgroupentry")
                        : Integer.parseInt(lastSelectRowStr);
                //更新指标分组分录
                this.updateIndicatorGroup((Long) returnData, editRow);
                break;
            default:
                break;
        }
    }

    /**
     * 更新行号为row的指标分组
     */
    private void updateIndicatorGroup(Long indGroupId, int row) {
        // Reloads the group from the database and sets it on the row, so changed fields show after
        // updateView; the row index is not range-checked here.
        IEntryOperate entryOperate = this.getModel();
        DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", row);
        DynamicObject indicatorGroup = Indicator_Group_Application_Service.queryIndicatorGroup(indGroupId);
        entryRowEntity.set("indicatorgroup", indicatorGroup);
        this.getView().updateView("indicatorgroupentry");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String isShowProcessTip = getView().getPageCache().get("isShowProcessTip");
        // Without a parent view every operation is cancelled; the confirm is shown only once,
        // until confirmCallBack removes the isShowProcessTip flag.
        if(this.getView().getParentView() == null){
            if(!HRStringUtils.equals(isShowProcessTip, "true")){
                this.getView().showConfirm(
                        ResManager.loadKDString("执行过程管理页面已更新，请关闭页面并重新打开",
                                "IndicatorGroupSetEditPlugin_7", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel,  ConfirmTypes.Default,
                        new ConfirmCallBackListener("closeView", this));
                getView().getPageCache().put("isShowProcessTip","true");
            }
            args.setCancel(true);
            return;
        }
        FormOperate source = (FormOperate) args.getSource();
        // Operations started from the UI carry no systeminvoke variable, so the default "false"
        // marks them as user actions.
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        //获取当前选中的行
        IEntryOperate entryOperate = this.getModel();
        // Both intercepted operations act on the current card row; with an empty entry the row is
        // null and the operation goes on uncancelled.
        int entryCurrentRowIndex = entryOperate.getEntryCurrentRowIndex("indicatorgroupentry");
        DynamicObject entryRowEntity = entryOperate.getEntryRowEntity("indicatorgroupentry", entryCurrentRowIndex);
        if (entryRowEntity == null) {
            return;
        }
        DynamicObject indicatorGroup = entryRowEntity.getDynamicObject("indicatorgroup");

        String groupName = AssignIndicatorPageUtils.getIndicatorGroupMetaName();

        switch (source.getOperateKey()) {
            //编辑
            case DONOTHING_EDIT:
                // Set only by the EDIT_INDICATOR_GROUP callback, which invokes this operation
                // after saving; returning leaves that call uncancelled.
                if (HRStringUtils.equals(systemInvoke, "true")) {
                    return;
                }
                //已开启制定流程或统一派发的指标分组不可编辑
                if (Indicator_Group_Application_Service.isProcessOrDistrActevalObj(indicatorGroup.getPkValue())) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该{0}对应人员已经开启制定流程/统一派发，不可编辑{1}。",
                                    "IndicatorGroupSetEditPlugin_11", "opmc-epa-formplugin", new Object[]{groupName, groupName}));
                    args.setCancel(true);
                    return;
                }
                this.showIndicatorGroup(indicatorGroup.getPkValue(), OperationStatus.EDIT, EDIT_INDICATOR_GROUP, null,
                        ResManager.loadKDString("编辑{0}", "IndicatorGroupSetEditPlugin_8", "opmc-epa-formplugin",
                                new Object[]{groupName}));
                // The operation only serves as a trigger: the editor opens modally and the
                // operation itself is always cancelled.
                args.setCancel(true);
                break;
            case DONOTHING_DELETE:
                // On a user-started delete, delBeforeOp shows the confirm and cancels; only the
                // re-invocation from confirmCallBack passes this point.
                if(this.delBeforeOp(args)) {
                    return;
                }
                //判断是否被指定给制定对象
                if (Indicator_Group_Application_Service.isRefActevalObj(indicatorGroup.getPkValue())) {
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("该{0}已经被指定给制定对象，不可删除。",
                                    "IndicatorGroupSetEditPlugin_12", "opmc-epa-formplugin", new Object[]{groupName}));
                    args.setCancel(true);
                    return;
                }
                //删除指标分组
                Indicator_Group_Application_Service.deleteIndicatorGroup(indicatorGroup);
                this.getModel().deleteEntryRow("indicatorgroupentry", entryCurrentRowIndex);
                this.getView().getPageCache().remove(LAST_SELECT_ROW);
                // Selects the previous card, for example row 2 after deleting row 3; after
                // deleting row 0 the new first row is selected, or the blank panel is shown when
                // none remain.
                if (entryCurrentRowIndex > 0) {
                    this.selectIndGroupOf(entryCurrentRowIndex - 1);
                } else {
                    this.selectIndGroupOf(0);
                    //处理加载空白页
                    String indicatorgroupeditpageid = this.getView().getPageCache().get("indicatorgroupeditpageid");
                    IFormView indicatorGroupEditView = this.getView().getView(indicatorgroupeditpageid);
                    indicatorGroupEditView.getModel().setDataChanged(false);
                    indicatorGroupEditView.close();
                    this.getView().sendFormAction(indicatorGroupEditView);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除前的操作
     */
    private boolean delBeforeOp(BeforeDoOperationEventArgs args) {
        // Returns true when it has shown the delete confirm and cancelled the operation; returns
        // false only when systeminvoke is "true", which the confirm's Yes path sets.
        AbstractOperate source = (AbstractOperate) args.getSource();
        String systemInvoke = source.getOption().getVariableValue("systeminvoke", "false");
        if (!HRStringUtils.equals(systemInvoke, "true")) {
            String msg = ResManager.loadKDString(
                    "删除选中的指标分组后将无法恢复， 确定要删除该指标分组吗？",
                    "IndicatorGroupSetEditPlugin_9",
                    "opmc-epa-formplugin");
            this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("donothing_delete", this));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }


}
