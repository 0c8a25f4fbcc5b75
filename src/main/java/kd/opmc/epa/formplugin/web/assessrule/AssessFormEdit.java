/*
 * Drives a two-step wizard form for editing an assessment form: step "1" is the base tab and step
 * "2" is the area tab. The page cache key "wizardTabIndex" holds the current step. next, last,
 * tabSelected and afterBindData set it, and showTabButton rebuilds toolbar visibility from it and
 * the record status. Every area configuration is held as an id in a pair of fields: a saved one
 * (empinfoconf, sumconf, areaconf) and a pending one (…new). Child forms embedded in containers
 * edit these ids and hand them back through closedCallBack, and saveTempValue copies pending ids
 * into the saved fields before save, submit and confirm operations. When the form is opened as a
 * copy, copyArea duplicates the referenced configurations once, and the chosen score calculation
 * way and sum limit drive field visibility, required flags and the scale of limitmaxratio.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.Tips;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.hr.hbp.common.control.HRFlexPanelAp;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRDynamicObjectUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTabConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;
import kd.opmc.pbs.business.tips.ShowConfigTipsUtils;

/**
 * 评估表单编辑插件
 */
public class AssessFormEdit extends HRDataBaseEdit implements TabSelectListener, RowClickEventListener, IDataModelListener,
        AssessRuleConstants, AssessTabConstants {

    // 日志
    private static final Log LOGGER = LogFactory.getLog(AssessFormEdit.class);

    /**
     * One service instance is fetched when the class loads and shared by every plugin instance. It
     * loads area registrations and configurations, creates default configurations and writes back
     * updated normal-area configurations.
     */
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();
    /**
     * Tip service that setTips calls to get the text for a field tip on epa_assessform.
     */
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();
    /**
     * Form id of the modal that showPlusMinusValidateConfirm opens. The same string is the
     * close-callback action id, so any return from it reaches closedCallBack and falls into the
     * default branch there.
     */
    private static final String EPA_PLUS_MINUS_CONF_VALIDATE = "epa_plusminusconfvalidate";

    /**
     * Model field that afterBindData fills with today's date, truncated to the day, whenever the
     * form is not showing a history version.
     */
    private static final String BSED = "bsed";
    /**
     * Key of the custom show parameter that selects special display modes, such as
     * SHOW_HIS_VERSION and "insertdata_his".
     */
    private static final String OPTION = "option";
    /**
     * When OPTION equals this value, bsed keeps its stored value and the enable and disable
     * toolbar buttons are hidden.
     */
    private static final String SHOW_HIS_VERSION = "showhisversion";
    // 停用
    private static final String BAR_DISABLE = "bar_disable";
    // 启用
    private static final String BAR_ENABLE = "bar_enable";
    /* 常规指标区，得分字段 */
    private static final long SUM_AREA_FIELD_ID = 1539747497394589696L;
    /* 常规指标区，权重字段 */
    private static final long WEIGHT_AREA_FIELD_ID = 1539295507585707008L;
    /* 聚合区-绩效等级字段 */
    private static final long OLE_ID = 1539882034862772224L;

    /**
     * Cache shared across sessions that carries the wizard step over a reopen of the form.
     * afterDoOperation writes "2" under boid + "-" + userId + "wizardTabIndex" after
     * insertdata_his. afterBindData reads the same shape of key built from currentDataId and then
     * removes it. For example, boid 100 and user 7 give the key "100-7wizardTabIndex".
     */
    private static final DistributeSessionlessCache CUSTOM_REGION_CACHE = CacheFactory.getCommonCacheFactory()
            .getDistributeSessionlessCache("customRegion");

    @Override
    public void beforeBindData(EventObject e) {
        // The parent hook runs first so any binding it does is in place before the toolbar is
        // hidden below.
        super.beforeBindData(e);

        // 界面样式控制
        IFormView parentView = getView().getParentView();
        // When the form is embedded in an epa_scheme or epa_activity parent view, the whole main
        // toolbar is hidden, presumably because the parent's own toolbar serves instead; with no
        // parent view nothing is hidden.
        if (parentView != null
                && ("epa_scheme".equals(parentView.getEntityId()) || "epa_activity".equals(parentView.getEntityId()))) {
            getView().setVisible(false, "tbmain");
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The tab listener is required: without it tabSelected never fires, so default
        // configurations would not be created and the area page would not be drawn when the user
        // clicks the area tab directly.
        Tab tab = getView().getControl("tabap");
        // Registers this plugin as the tab's select listener.
        tab.addTabSelectListener(this);

        // 注册相关事件
        this.addClickListeners("bar_last", "bar_next", "addarea", "bar_save");
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // 如果实体不存在审核逻辑，那么关闭界面时候保存状态为A
        super.beforeClosed(e);
        // If the entity has no audit step configured, status is forced to "A" on close. This must
        // happen before the dirty-flag loop below, or the forced change would itself count as an
        // unsaved edit.
        String formId = getView().getModel().getDataEntityType().getName();
        if (!HRBaseDataConfigUtil.getAudit(formId)) {
            this.getModel().setValue("status", "A");
        }
        // 去掉状态与聚合区新配置的脏标记
        List<IDataEntityProperty> dirtyProperties = this.getModel().getDataEntity().getDataEntityState().GetDirtyProperties();
        // Clears the business-changed flag on status and sumconfnew only. Both are set by code
        // (here, in initDefaultConf and in changeSumPerfLevel), so they do not trigger an
        // unsaved-changes prompt, while real user edits stay dirty.
        for (IDataEntityProperty property : dirtyProperties) {
            if (HRStringUtils.equals(property.getName(), "status")) {
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            }
            if (HRStringUtils.equals(property.getName(), "sumconfnew")) {
                int ordinal = property.getOrdinal();
                this.getModel().getDataEntity().getDataEntityState().setBizChanged(ordinal, false);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The parent binding must finish before the wizard state is set, because every visibility
        // call below reads model values it has loaded.
        super.afterBindData(e);
        // 初始化向导标记
        this.getPageCache().put("wizardTabIndex", "1");
        activeTab(Integer.parseInt("1"));

        // his_action comes from the caller. The two insert values mark the record as coming from a
        // change and lock the number, score calculation way, numaccuracy and scaletype fields.
        // "modify_data_page" only hides the revise button.
        String hisAction = (String) this.getView().getFormShowParameter().getCustomParam("his_action");
        if (HRStringUtils.equals("open_insert_data_page", hisAction) || HRStringUtils.equals("open_insert_new_data_page", hisAction)) {
            getModel().setValue("isfromchange", "1");
            getView().setEnable(false, "number", "scorecalcway", "numaccuracy", "scaletype");
        }
        if (HRStringUtils.equals("modify_data_page", hisAction)) {
            getView().setVisible(false, "bar_revise");
        }

        // 初始化按钮显示
        this.showTabButton();

        // 初始化生效起始
        String option = (String) getView().getFormShowParameter().getCustomParam(OPTION);
        // bsed is reset to today (date only) on every open except when showing a history version,
        // whose stored start date has to stay as it was.
        if (!HRStringUtils.equals(option, SHOW_HIS_VERSION)) {
            this.getModel().setValue(BSED, HRDateTimeUtils.truncateDate(new Date()));
        }

        // Runs after binding so the evasumlimit combo list, the consistentwitharea field and
        // limitmaxratio match the loaded score calculation way.
        showControlByScoreCalWay();

        // 初始化聚合行上下限可见逻辑
        getView().setVisible(EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(getModel().getDataEntity().getString("evasumlimit")), "limitminscore", "limitmaxscore");

        // In the insert-data page the sum limit fields are re-enabled. If an earlier
        // insertdata_his operation left step "2" in the shared cache for this record and user, the
        // area tab opens directly. The entry is removed so the jump happens only once.
        if (HRStringUtils.equals("open_insert_data_page", hisAction)) {
            this.getView().setEnable(true, "evasumlimit", "limitmaxscore", "limitminscore");

            // Built from currentDataId, the current user id and the fixed suffix, matching the key
            // afterDoOperation writes from boid.
            String key = this.getView().getFormShowParameter().getCustomParams().get("currentDataId") + "-" + UserServiceHelper.getCurrentUserId() + "wizardTabIndex";
            if ("2".equals(CUSTOM_REGION_CACHE.get(key))) {
                Tab tab = getControl("tabap");
                tab.activeTab("areapageap");
                CUSTOM_REGION_CACHE.remove(key);
            }
        }

        // Everything set above (bsed, isfromchange, sum limit resets) is programmatic, so the
        // model is marked unchanged to avoid a false unsaved-changes prompt.
        getModel().setDataChanged(false);

        // 设置已存在的指标区名称
        setNameHashSet();
        // 设置字段tips
        this.initTips();
    }

    /**
     * 设置已存在的指标区名称
     */
    private void setNameHashSet() {
        // Collects the custom names of every area configuration on the form plus the sum
        // configuration's name. The set is stored as its toString() text under the page cache key
        // "nameSet". If neither sumconfnew nor sumconf is positive, nothing is written and any
        // earlier "nameSet" value remains.
        HashSet<String> nameHashSet = Sets.newHashSet();
        // getDataEntity(true) is used so the area entry rows are loaded along with the header.
        DynamicObjectCollection dynamicObjectCollection = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");

        // One lookup per area kind. Each pairs the area registration number found on the entry
        // rows with the entity that stores that kind of configuration.
        this.getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_customarea", "epa_customareaconf");
        this.getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_normindctrarea", "epa_normalconf");
        this.getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_plusminusarea", "epa_plusminusconf");
        this.getAreaCustomName(nameHashSet, dynamicObjectCollection, "epa_attacharea", "epa_attachconf");
        // The sum configuration lives in epa_sumconf and is referenced by id from the header, not
        // from the area entry.
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        long sumConfNewId = this.getModel().getDataEntity().getLong("sumconfnew");
        // The pending sum configuration takes precedence. The early return keeps the saved one
        // from being added as a second name. Sum names are added as stored, while area names are
        // trimmed.
        if (sumConfNewId > 0L) {
            DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfNewId);
            nameHashSet.add(sumConfDynObj.getString("areacustname"));
            this.getView().getPageCache().put("nameSet", nameHashSet.toString());
            return;
        }

        // Reached only when sumconfnew is not positive, so the saved sum configuration supplies
        // the name.
        long sumConfId = this.getModel().getDataEntity().getLong("sumconf");
        if (sumConfId > 0L) {
            DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
            nameHashSet.add(sumConfDynObj.getString("areacustname"));
            this.getView().getPageCache().put("nameSet", nameHashSet.toString());
        }
    }

    /**
     * 获取已存在的指标区名称
     */
    private void getAreaCustomName(HashSet<String> nameHashSet, DynamicObjectCollection dynamicObjectCollection, String number, String entityName) {

        // 获取配置新、获取配置老
        List<Long> idList = dynamicObjectCollection.stream()
                .filter(dynamicObject1 -> dynamicObject1.getString("areareg.number").equals(number))
                .map(dynamicObject1 -> dynamicObject1.getLong("areaconfnew"))
                .filter(id -> id > 0L).collect(Collectors.toList());
        // Pending ids win for a whole area kind. If any row of this kind has areaconfnew > 0, only
        // those ids are used. Otherwise every row's areaconf is taken. For example, with two
        // normal rows having new ids [0, 55] and old ids [10, 11], idList becomes [55].
        if (idList.isEmpty()) {
            idList = dynamicObjectCollection.stream()
                    .filter(dynamicObject1 -> dynamicObject1.getString("areareg.number").equals(number))
                    .map(dynamicObject1 -> dynamicObject1.getLong("areaconf")).collect(Collectors.toList());
        }

        // 根据id集合，查询指标区名称，去除空格
        HRBaseServiceHelper epaNormalServiceHelper = new HRBaseServiceHelper(entityName);
        // Only the areacustname column is read, filtered by id in the list built above.
        DynamicObject[] ids = epaNormalServiceHelper.query("areacustname", new QFilter("id", "in", idList).toArray());
        for (DynamicObject dynamicObject : ids) {
            // Names are trimmed before going into the set, so names that differ only by
            // surrounding spaces count as one.
            nameHashSet.add(dynamicObject.getString("areacustname").trim());
        }
    }

    /**
     * 展示按钮
     */
    private void showTabButton() {
        // The toolbar layout follows from the step number in the page cache, so callers update
        // "wizardTabIndex" before calling this.
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");

        // 隐藏底部按钮
        getView().setVisible(Boolean.FALSE, "bar_submit", "bar_unsubmit");

        String option = (String) getView().getFormShowParameter().getCustomParam(OPTION);
        // History-version display cannot enable or disable the record, so both buttons are hidden.
        if (HRStringUtils.equals(option, SHOW_HIS_VERSION)) {
            getView().setVisible(Boolean.FALSE, new String[]{BAR_DISABLE, BAR_ENABLE});
        }

        // Only steps "1" and "2" have a layout. Any other value changes nothing beyond the hiding
        // done above.
        switch (index) {
            case "1":
                tabOneShowView();
                break;
            case "2":
                tabTwoShowView();
                break;
            default:
                break;
        }
    }

    /**
     * 根据状态显示与隐藏
     */
    private void tabOneShowView() {
        // Status values other than "A" and "B" make the form read-only: only exit stays visible
        // and every wizard navigation button is hidden. For "A" or "B", only the next button is
        // shown on step one.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (!HRStringUtils.equals("A", dynamicObject.getString("status"))
                && !HRStringUtils.equals("B", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.TRUE, "exit");
            this.getView().setVisible(Boolean.FALSE, "bar_next_btn", "bar_last_btn", "tblclosehis", "bar_last_btn_his", "bar_next_btn_his");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_submit", "bar_unsubmit", "bar_last_btn", "exit", "bar_save", "tblclosehis");
            this.getView().setVisible(Boolean.TRUE, "bar_next_btn");
        }
        // In the "insertdata_his" mode with status "A", the normal next button is replaced by a
        // next button inserted at runtime into tbmain at position 0. Its operation key is
        // "bar_next", so afterDoOperation still routes it to next().
        if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam(OPTION), "insertdata_his")
                && HRStringUtils.equals("A", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, "bar_last_btn", "bar_last_btn_his", "bar_next_btn");
            this.getView().setVisible(Boolean.TRUE, "bar_next_btn_his");
            Container tbmain = (Container) this.getView().getControl("tbmain");

            // The page cache flag "bar_next_btn_his" = "1" makes sure the button is inserted only
            // once per page, however often step one is shown again.
            if (tbmain != null && !HRStringUtils.equals("1", this.getPageCache().get("bar_next_btn_his"))) {
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                final BarItemAp refreshBtn = new BarItemAp();
                refreshBtn.setKey("bar_next_btn_his");
                refreshBtn.setName(new LocaleString(ResManager.loadKDString("下一步", "AssessFormEdit_0", "opmc-pmd-formplugin", new Object[0])));
                refreshBtn.setOperationKey("bar_next");
                items.add(refreshBtn.createControl());
                tbmain.insertControls(0, items);
                this.getView().getPageCache().put("bar_next_btn_his", "1");
            }
        }

    }

    /**
     * 根据状态显示与隐藏
     */
    private void tabTwoShowView() {
        // Mirrors tabOneShowView for step two: a read-only status leaves only exit, while status
        // "A" or "B" shows previous and save and hides next.
        DynamicObject dynamicObject = this.getModel().getDataEntity();
        if (!HRStringUtils.equals("A", dynamicObject.getString("status"))
                && !HRStringUtils.equals("B", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.TRUE, "exit");
            this.getView().setVisible(Boolean.FALSE, "bar_next_btn", "bar_last_btn", "tblclosehis", "bar_last_btn_his", "bar_next_btn_his");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_submit", "bar_unsubmit", "bar_next_btn", "exit", "tblclosehis", "bar_last_btn_his",
                    "bar_next_btn_his");
            this.getView().setVisible(Boolean.TRUE, "bar_last_btn", "bar_save");
            // The insert-history mode saves through its own operation, so the plain save button is
            // hidden even for editable statuses.
            if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam(OPTION), "insertdata_his")) {
                this.getView().setVisible(Boolean.FALSE, "bar_save");
            }
        }
        // Same dynamic-button approach as step one, but inserting a previous button whose
        // operation key "bar_last" is routed to last(). The flag "bar_last_btn_his" keeps it to a
        // single insertion.
        if (HRStringUtils.equals((String) this.getView().getFormShowParameter().getCustomParam(OPTION), "insertdata_his")
                && HRStringUtils.equals("A", dynamicObject.getString("status"))) {
            this.getView().setVisible(Boolean.FALSE, "bar_last_btn", "bar_next_btn_his", "bar_next_btn");
            this.getView().setVisible(Boolean.TRUE, "bar_last_btn_his");
            Container tbmain = (Container) this.getView().getControl("tbmain");

            if (tbmain != null && !HRStringUtils.equals("1", this.getPageCache().get("bar_last_btn_his"))) {
                List<Map<String, Object>> items = Lists.newArrayListWithExpectedSize(16);
                final BarItemAp refreshBtn = new BarItemAp();
                refreshBtn.setKey("bar_last_btn_his");
                refreshBtn.setName(new LocaleString(ResManager.loadKDString("上一步", "AssessFormEdit_1", "opmc-pmd-formplugin", new Object[0])));
                refreshBtn.setOperationKey("bar_last");
                items.add(refreshBtn.createControl());
                tbmain.insertControls(0, items);
                this.getView().getPageCache().put("bar_last_btn_his", "1");
            }
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Only save and the two confirm-change operations are checked here. Other toolbar items
        // pass straight through.
        String opKey = evt.getOperationKey();
        if (HRStringUtils.equals("save", opKey) || HRStringUtils.equals("confirmchangenoaudit", opKey)
                || HRStringUtils.equals("confirmchange", opKey)) {
            // 先生成默认配置
            this.initDefaultConf();

            // 校验指标区是否未设置
            if (checkAreaConfEntry()) {
                // Cancelling the click stops the operation when the area entry is empty. The loop
                // below still runs over the (empty) entry.
                evt.setCancel(true);
            }
            // 加减分项区可评分值为0时，需要弹窗确认
            DynamicObjectCollection dySet = this.getModel().getEntryEntity("areaconfentry");
            // For each plus-minus area row, the pending configuration id is used when non-zero,
            // otherwise the saved one. If that configuration allows no score at all, the user must
            // confirm before saving.
            for (DynamicObject row : dySet) {
                Long areaId = (Long) row.getDynamicObject("areareg").getPkValue();
                if (areaId.equals(PLUS_MINUS_AREA_PK)) {
                    // row.get returns a boxed Long, so the cast unboxes it for the zero test. A
                    // row with areaconfnew = 0 and areaconf = 300 checks configuration 300.
                    Long areaConfNew = (long) row.get("areaconfnew") == 0L ? (Long) row.get("areaconf") : (Long) row.get("areaconfnew");
                    DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConfNew);
                    //如果当前加减分项可评分值为0时
                    boolean plusAndMinusIsZero = valPlusAndMinusIsZero(plusMinusConfigDy);
                    // At the first zero-range plus-minus area, a confirm is shown, the click is
                    // cancelled and the method returns. Later rows are not checked. On Yes,
                    // confirmCallBack re-invokes "save".
                    if (plusAndMinusIsZero) {
                        this.getView().showConfirm(ResManager.loadKDString("加减分项区：可评分值为0（评分上下限：0~0）， 请确认是否继续保存?", "AssessFormEdit_2",
                                "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
                                new ConfirmCallBackListener("PlusMinusConfirmAction", this));
                        evt.setCancel(true);
                        if (HRStringUtils.equals("confirmchangenoaudit", opKey)) {
                            // Stores the original operation under the page id. beforeDoOperation
                            // uses it to turn the re-invoked "save" back into
                            // "confirmchangenoaudit".
                            this.getPageCache().put(this.getView().getPageId(), "confirmchangenoaudit");
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * 下一步
     */
    private void next() {

        // Validates the current step, moves one step forward, redraws the toolbar, runs the
        // one-time copy and redraws the area panel. The redraw happens even on step one, so the
        // area cards reflect current base values such as numaccuracy.
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");

        // Leaving step two needs at least one area row. On failure the buttons are refreshed and
        // the step is unchanged.
        if (HRStringUtils.equals(index, "2")) {
            if (this.checkAreaConfEntry()) {
                showTabButton();
                return;
            }
        }

        // 必填项校验。tab0
        if (HRStringUtils.equals(index, "1")) {
            // Leaving step one needs all required base fields filled. On failure the step also
            // stays at "1".
            if (this.checkTabMustInput()) {
                showTabButton();
                return;
            }
        }
        // Step arithmetic on the cached text, for example "1" becomes 2 and is stored back as "2".
        Integer next = Integer.parseInt(index) + 1;
        iPageCache.put("wizardTabIndex", String.valueOf(next));
        // Marks that next was pressed. propertyChanged for scorecalcway reads this flag to decide
        // whether switching needs a confirm, and removes it.
        iPageCache.put("isClickNext", "yes");

        activeTab(next);

        showTabButton();

        // copyArea runs after the step change and does nothing unless the form was opened as a
        // copy and has not been copied yet.
        this.copyArea();

        // 重绘指标区
        this.drawMiddleAreas();

    }

    /**
     * 切页后缓存向导标记
     */
    private void setTabIndex(String key) {

        // Keeps the cached step consistent when the user clicks a tab header instead of the wizard
        // buttons. Unknown tab keys leave the cache as it is.
        IPageCache iPageCache = this.getPageCache();
        switch (key) {
            case "basepageap":
                iPageCache.put("wizardTabIndex", "1");
                break;
            case "areapageap":
                iPageCache.put("wizardTabIndex", "2");
                break;
            default:
                break;
        }
    }

    /**
     * 上一步
     */
    private void last() {

        // Moves one step back. Leaving step two still needs at least one area row, so an empty
        // area list also blocks going back.
        IPageCache iPageCache = this.getPageCache();
        String index = iPageCache.get("wizardTabIndex");
        if (HRStringUtils.equals(index, "2")) {
            // 校验指标区配置
            if (checkAreaConfEntry()) {
                showTabButton();
                return;
            }
        }
        // For example "2" gives 1. activeTab maps only 1 and 2 to tabs, so any other number leaves
        // the visible tab unchanged.
        Integer next = Integer.parseInt(index) - 1;

        iPageCache.put("wizardTabIndex", String.valueOf(next));
        activeTab(next);
        showTabButton();

    }

    /**
     * 校验指标区是否未设置
     */
    private boolean checkAreaConfEntry() {
        // 指标区为空
        if (this.getModel().getEntryEntity("areaconfentry").size() <= 0) {
            // Returns true to mean invalid: every caller then cancels or stops, after the error
            // notification has been shown.
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请保留至少1个指标区域。", "AssessFormEdit_3", "opmc-epa-formplugin",
                            new Object[]{}));
            return true;
        }
        return false;
    }

    private boolean isEmpty(Object obj) {
        // Emptiness rules: null is empty; a DynamicObject is empty when its id is 0; a String is
        // empty when blank after trim; an OrmLocaleValue is empty when it holds nothing or prints
        // as blank. Any other type, such as a number or boolean, is never empty.
        if (obj == null) {
            return true;
        }
        if (obj instanceof DynamicObject) {
            return ((DynamicObject) obj).getLong("id") == 0;
        } else if (obj instanceof String) {
            return "".equals(obj.toString().trim());
        } else if (obj instanceof OrmLocaleValue) {
            return ((OrmLocaleValue) obj).isEmpty() || "".equals(obj.toString().trim());
        }
        return false;
    }

    /**
     * 必填项等校验。tab0
     */
    private boolean checkTabMustInput() {
        // Checks every key in BASE_PAGE_AP_MUST_INPUT. An empty field gets a failure tip and an
        // error notification naming it; a filled field gets a success tip, which clears any tip
        // left from an earlier failed attempt.
        StringBuilder msg = new StringBuilder();
        FieldTip nameTip;
        for (String key : BASE_PAGE_AP_MUST_INPUT) {
            if (isEmpty(getModel().getValue(key))) {
                String name = getModel().getDataEntityType().getProperties().get(key).getDisplayName().getLocaleValue();
                // Each missing name is quoted and followed by "、". For fields named A and B the
                // builder holds "\"A\"、\"B\"、" before trimming.
                msg.append(MessageFormat.format("\"{0}\"、", name));
                nameTip = showValidaTip(false, ResManager.loadKDString("值不能为空。", "AssessFormEdit_4",
                        "opmc-epa-formplugin", new Object[0]), key);
            } else {
                nameTip = showValidaTip(true, null, key);
            }
            this.getView().showFieldTip(nameTip);
        }
        if (!HRObjectUtils.isEmpty(msg) && msg.length() > 0) {
            String msgStr = msg.toString();
            // Drops only the trailing separator, turning the example into "\"A\"、\"B\"", which
            // fills the {0} slot of the message.
            msg.replace(msgStr.length() - 1, msgStr.length(), "");
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请填写{0}。", "AssessFormEdit_5",
                            "opmc-epa-formplugin", new Object[]{msg.toString()}));
            return true;
        }
        return false;
    }

    /**
     * Builds a field tip for field. With isHide true it is a success tip with no text, which
     * removes the field's error display. With false it carries msg as the error text.
     */
    private FieldTip showValidaTip(boolean isHide, String msg, String field) {
        FieldTip fieldTip = new FieldTip();
        fieldTip.setSuccess(isHide);
        fieldTip.setFieldKey(field);
        if (!isHide) {
            fieldTip.setTip(msg);
        }
        return fieldTip;
    }

    /**
     * 控制哪个页签被激活
     */
    private void activeTab(Integer next) {
        // Maps step numbers to tab keys: 1 to basepageap and 2 to areapageap. Other numbers
        // activate nothing.
        Tab tab = getControl("tabap");
        switch (String.valueOf(next)) {
            case "1":
                tab.activeTab("basepageap");
                break;
            case "2":
                tab.activeTab("areapageap");
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // The parent callback runs first. Each callback id below is matched independently, so only
        // the block whose id matches acts.
        super.confirmCallBack(event);

        // Confirmation for switching the score calculation way. On Yes, the normal-area
        // configurations are reset for the new way, and switching to SUM also sets
        // consistentwitharea to "1". Otherwise the previous way is put back.
        if ("ScoreCalcWayConfirmAction".equals(event.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(event.getResult())) {
                Object scoreCalcWay = this.getModel().getValue("scorecalcway");
                setNormalConfigDefaultValueAfterConfirm(scoreCalcWay);
                if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalcWay)) {
                    this.getModel().setValue("consistentwitharea", "1");
                }
            } else {
                String scoreCalcWayOldCacheVal = this.getPageCache().get("scoreCalcWayOldCacheVal");
                // beginInit/endInit suppress change events, so restoring the old value does not
                // fire propertyChanged and show the confirm again. updateView then refreshes the
                // control, since the event path was skipped.
                this.getModel().beginInit();
                this.getModel().setValue("scorecalcway", scoreCalcWayOldCacheVal);
                this.getModel().endInit();
                this.getView().updateView("scorecalcway");
            }
            // Runs after either branch so visibility and the evasumlimit list match whichever way
            // ends up in the model.
            showControlByScoreCalWay();
        }

        // Cancelling the consistency prompt sets the field back to "0". That fires
        // changeConsistent with old "1" and new "0", which it ignores, so no new prompt appears.
        if ("consistentConfirmAction".equals(event.getCallBackId()) && MessageBoxResult.Cancel.equals(event.getResult())) {
            this.getModel().setValue("consistentwitharea", "0");
        }

        // The user accepted a zero-range plus-minus area, so save is invoked again.
        // beforeItemClick is not involved in a programmatic invoke, so the check is not repeated.
        if ("PlusMinusConfirmAction".equals(event.getCallBackId()) && MessageBoxResult.Yes.equals(event.getResult())) {
            this.getView().invokeOperation("save");
        }
    }

    /**
     * 切换'得分计算方式'确认后，设置常规指标区配置默认值
     */
    private void setNormalConfigDefaultValueAfterConfirm(Object scoreCalcWay) {
        // Collects the ids of normal-area configurations (area registration NORM_INDCTR_AREA_PK)
        // on this form. A copied form uses areaconf, which copyArea rewrote to the new copies.
        // Otherwise areaconfnew, the pending configurations, is used.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");
        // 获取常规指标配置，复制时取原配置，否则取新配置

        Set<Long> normalAreaConfIdSet;
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        if (Boolean.TRUE.equals(isCopy)) {
            normalAreaConfIdSet = collection.stream()
                    .filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == (dynObj.getLong("areareg.id")))
                    .map(dynObj -> dynObj.getLong("areaconf")).collect(Collectors.toSet());
        } else {
            normalAreaConfIdSet = collection.stream()
                    .filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == (dynObj.getLong("areareg.id")))
                    .map(dynObj -> dynObj.getLong("areaconfnew")).collect(Collectors.toSet());
        }

        // Both field definitions are loaded once before the loop. Their names are written into
        // every entry whose field is swapped.
        DynamicObject[] normalConfDynObjArr = ASSESS_RULE_APP_SERVICE.queryNormalConfigByIds(normalAreaConfIdSet);
        List<DynamicObject> needUpdateDynObjList = new ArrayList<>(10);
        DynamicObject areaRegFieldBy = ASSESS_RULE_APP_SERVICE.getAreaRegFieldBy(WEIGHT_AREA_FIELD_ID);
        DynamicObject areaRegFieldBySum = ASSESS_RULE_APP_SERVICE.getAreaRegFieldBy(SUM_AREA_FIELD_ID);
        for (DynamicObject dynObj : normalConfDynObjArr) {
            // When switching to WEIGHT, a non-zero weight is cleared together with the area score.
            // Entries pointing at the SUM_AREA_FIELD_ID field are redirected to
            // WEIGHT_AREA_FIELD_ID and take that field's name as their custom name.
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                //重置当前指标区的权重与得分
                if (dynObj.getBigDecimal("weight").compareTo(BigDecimal.ZERO) != 0) {
                    dynObj.set("weight", BigDecimal.ZERO);
                    dynObj.set("areascore", BigDecimal.ZERO);
                    needUpdateDynObjList.add(dynObj);
                }

                //更新独立配置已经选择的得分字段
                boolean needUpdateConf = false;
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                // Scans the configuration's own field entries. Only entries whose areafield id
                // equals the constant being replaced are changed.
                for (DynamicObject next : confColl) {
                    if (next.getLong("areafield.id") == SUM_AREA_FIELD_ID) {
                        next.set("areafield", WEIGHT_AREA_FIELD_ID);
                        next.set("fieldcustname", areaRegFieldBy.get("name"));
                        needUpdateConf = true;
                    }
                }
                // A configuration is queued for update only if something on it changed, so
                // untouched ones are not rewritten.
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }

            } else {

                //重置当前指标区的得分与权重
                if (dynObj.getBigDecimal("areascore").compareTo(BigDecimal.ZERO) != 0) {
                    dynObj.set("areascore", BigDecimal.ZERO);
                    dynObj.set("weight", BigDecimal.ZERO);
                    needUpdateDynObjList.add(dynObj);
                }

                //更新独立配置已经选择的权重字段
                boolean needUpdateConf = false;
                DynamicObjectCollection confColl = dynObj.getDynamicObjectCollection("entryentity");
                for (DynamicObject next : confColl) {
                    if (next.getLong("areafield.id") == WEIGHT_AREA_FIELD_ID) {
                        next.set("areafield", SUM_AREA_FIELD_ID);
                        next.set("fieldcustname", areaRegFieldBySum.get("name"));
                        needUpdateConf = true;
                    }
                }
                if (needUpdateConf) {
                    needUpdateDynObjList.add(dynObj);
                }
            }
        }

        // 更新配置
        ASSESS_RULE_APP_SERVICE.updateNormalConfigArr(needUpdateDynObjList.toArray(new DynamicObject[0]));
    }


    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);

        // Only the first change in the change set is read, so for entry fields this sees one row's
        // change.
        String fieldKey = propertyChangedArgs.getProperty().getName();

        ChangeData changeData = propertyChangedArgs.getChangeSet()[0];

        switch (fieldKey) {
            // 评估方式
            case "evalway":
                // Score-based evaluation shows the scoresystem field and makes it required. Any
                // other evaluation way hides it and drops the requirement.
                boolean isScore = EvalWayEnum.SCORE == EvalWayEnum.getEvalWay(String.valueOf(changeData.getNewValue()));
                showFieldByEvalWay(isScore);
                break;

            // 数值精度
            case "numaccuracy":
                // Area cards receive numaccuracy as a show parameter, so they are redrawn with the
                // new value. setSc then rounds limitmaxratio and resizes its control.
                this.drawMiddleAreas();
                this.setSc();
                break;
            // 评估表单字段-绩效等级
            case "sumperflevel":
                // Handles a change of the form's performance level: the sum configuration may be
                // regenerated, and a hint is shown about score system mapping.
                changeSumPerfLevel(changeData);
                break;
            // 得分计算方式
            case "scorecalcway":
                // oldValue 为空或未点击过下一步时不提示
                if (changeData.getOldValue() != null && "yes".equals(this.getPageCache().get("isClickNext"))) {
                    // 切换得分计算方式时，弹框确认
                    this.getView().showConfirm(ResManager.loadKDString("切换得分计算方式，评估表单常规指标区的设置将无法恢复，确定切换?", "AssessFormEdit_6", "opmc-epa-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("ScoreCalcWayConfirmAction", this));
                } else {
                    //更新评分可见性
                    showControlByScoreCalWay();
                }

                // The previous way is kept so confirmCallBack can restore it on cancel.
                // copyNormalAreaExcludeScoreSystem also treats its presence as "the way was
                // changed on this page".
                if (changeData.getOldValue() != null) {
                    this.getPageCache().put("scoreCalcWayOldCacheVal", changeData.getOldValue().toString());
                }
                // The next-pressed flag is used up by any change of this field. A second switch
                // without pressing next again changes the way with no prompt.
                this.getPageCache().remove("isClickNext");

                break;
            case "evasumlimit":
                // The sum limit type decides which bound fields are shown, required and cleared.
                updateMustInputAndValueByExceed();
                break;
            case "issupcalcsum":
                // Turning off issupcalcsum clears sumperflevel. That fires this handler again for
                // sumperflevel, which may regenerate the sum configuration.
                if (!this.getModel().getDataEntity().getBoolean("issupcalcsum")) {
                    this.getModel().setValue("sumperflevel", null);
                }
                break;
            case "consistentwitharea":
                // Only a switch from "0" to "1" can prompt; other transitions do nothing.
                changeConsistent(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * Reads numaccuracy as an integer scale. A null or unparsable value is logged and 0 is used.
     */
    private void setSc() {
        int numAccuracy = 0;
        String numAccuracyStr = this.getModel().getDataEntity().getString("numaccuracy");
        try {
            numAccuracy = numAccuracyStr == null ? 0 : Integer.parseInt(numAccuracyStr);
        } catch (Exception e) {
            LOGGER.error(e);
        }

        // 获取权重占比上限之前的值，并根据数值精度进行四舍五入
        BigDecimal limtMaxRatioBefore = this.getModel().getDataEntity().getBigDecimal("limitmaxratio");
        // The stored ratio is rounded to the new scale with HALF_UP. For example 12.345 at
        // numaccuracy 2 becomes 12.35, and at 0 it becomes 12.
        if (limtMaxRatioBefore != null) {
            //四舍五入后的值
            BigDecimal limitMaxRatioAfter = limtMaxRatioBefore.setScale(numAccuracy, RoundingMode.HALF_UP);
            this.getModel().setValue("limitmaxratio", limitMaxRatioAfter);
        }

        // The limitmaxratio control metadata is updated with pc set to numAccuracy + 13 and sc set
        // to numAccuracy. numaccuracy 2 gives pc 15 and sc 2.
        Map<String, Object> pcScMap = new HashMap<>(16);
        pcScMap.put("pc", numAccuracy + 13);
        pcScMap.put("sc", numAccuracy);
        Map<String, Object> itemMap = new HashMap<>(16);
        itemMap.put("item", pcScMap);
        this.getView().updateControlMetadata("limitmaxratio", itemMap);
    }

    /**
     * <p>
     * 切换整单分制与常规指标区分制一致
     * </p>
     *
     * @param changeData 变化数据
     */
    private void changeConsistent(ChangeData changeData) {
        // Acts only when the field goes from "0" to "1". Each normal-area configuration's
        // scoresystem is compared with the form's. The first mismatch shows one confirm and stops.
        // A form scoresystem id of 0 never prompts.
        if ("0".equals(changeData.getOldValue()) && "1".equals(changeData.getNewValue())) {
            //改变前是不一致，而改变后是一致的
            DynamicObject[] normalConfDynObjArr = getNormalConfDyn();
            Long id = this.getModel().getDataEntity().getLong("scoresystem.id");
            for (DynamicObject dynamicObject : normalConfDynObjArr) {
                if (id > 0L && !id.equals(dynamicObject.getLong("scoresystem.id"))) {
                    this.getView().showConfirm(ResManager.loadKDString("当前区域分制与整单分制不一致，是否确认切换为一致？", "AssessFormEdit_7", "opmc-epa-formplugin", new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("consistentConfirmAction", this));
                    break;
                }
            }
        }
    }

    /**
     * <p>
     * 获取常规指标区中配置
     * </p>
     *
     * @return {@link DynamicObject[]} 动态对象数组
     */
    private DynamicObject[] getNormalConfDyn() {
        // Returns the normal-area configurations used by changeConsistent. Unlike
        // setNormalConfigDefaultValueAfterConfirm, the saved ids are tried first and the pending
        // ids only when that first set is empty.
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection("areaconfentry");

        // 获取常规指标配置，先取原配置，为空时取新配置
        Set<Long> normalAreaConfIdSet = collection.stream().filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == (dynObj.getLong("areareg.id")))
                .map(dynObj -> dynObj.getLong("areaconf")).collect(Collectors.toSet());
        if (normalAreaConfIdSet.size() <= 0) {
            normalAreaConfIdSet = collection.stream().filter(dynObj -> NORM_INDCTR_AREA_PK.longValue() == (dynObj.getLong("areareg.id")))
                    .map(dynObj -> dynObj.getLong("areaconfnew")).collect(Collectors.toSet());
        }
        return ASSESS_RULE_APP_SERVICE.queryNormalConfigByIds(normalAreaConfIdSet);
    }

    /**
     * 根据 '聚合行上下限'更新必填和值
     */
    private void updateMustInputAndValueByExceed() {
        // Three cases follow. APPOINT_SUM_LIMIT shows the min and max score fields and makes them
        // required, and hides the ratio. WEIGHT_RATIO_LIMIT shows the ratio and hides and clears
        // both scores. Any other value hides and clears all three.
        FieldEdit upperControl = this.getControl("limitmaxscore");
        FieldEdit lowerControl = this.getControl("limitminscore");
        if (EvaSumLimit.APPOINT_SUM_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
            this.getView().setEnable(true, "limitmaxscore", "limitminscore");
            this.getView().setVisible(Boolean.TRUE, "limitmaxscore", "limitminscore");
            upperControl.setMustInput(true);
            lowerControl.setMustInput(true);
            setWeightRatioVisible(Boolean.FALSE);
        } else if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
            setWeightRatioVisible(Boolean.TRUE);
            this.getView().setEnable(false, "limitmaxscore", "limitminscore");
            this.getView().setVisible(Boolean.FALSE, "limitmaxscore", "limitminscore");
            upperControl.setMustInput(false);
            lowerControl.setMustInput(false);
            this.getModel().setValue("limitmaxscore", null);
            this.getModel().setValue("limitminscore", null);
        } else {
            this.getView().setEnable(false, "limitmaxscore", "limitminscore");
            this.getView().setVisible(Boolean.FALSE, "limitmaxscore", "limitminscore");
            upperControl.setMustInput(false);
            lowerControl.setMustInput(false);
            this.getModel().setValue("limitmaxscore", null);
            this.getModel().setValue("limitminscore", null);
            setWeightRatioVisible(Boolean.FALSE);
        }
        // The tip text may depend on the selected sum limit, so it is fetched again for the
        // current data.
        setTips("evasumlimit", this.getModel().getDataEntity());
    }

    private void setWeightRatioVisible(Boolean visible) {
        // Shows, enables and requires limitmaxratio together, or hides, disables and un-requires
        // it together. A hidden ratio is also cleared, so no value remains stored behind a hidden
        // field.
        FieldEdit limitMaxRatioControl = this.getControl("limitmaxratio");
        this.getView().setEnable(visible, "limitmaxratio");
        this.getView().setVisible(visible, "limitmaxratio");
        limitMaxRatioControl.setMustInput(visible);
        if (visible) {
            // When the ratio becomes visible, its value and control scale are aligned with
            // numaccuracy.
            setSc();
        } else {
            this.getModel().setValue("limitmaxratio", null);
        }
    }

    /**
     * 切换得分计算方式改变
     */
    private void showControlByScoreCalWay() {
        // Rebuilds the evasumlimit dropdown from metadata on each call, then sets
        // consistentwitharea and the ratio field according to the score calculation way.
        Object scoreCalWay = this.getModel().getValue("scorecalcway");
        ComboEdit comboEdit = this.getControl("consistentwitharea");
        ComboEdit evaSumLimitEdit = this.getControl("evasumlimit");
        List<ComboItem> comboItems = new ArrayList<>(10);
        // The items come from the epa_assessform entity metadata. Under SUM, only
        // WEIGHT_RATIO_LIMIT is left out; every other item is kept in metadata order.
        ComboProp comboProp = (ComboProp) MetadataServiceHelper.getDataEntityType("epa_assessform").findProperty("evasumlimit");
        List<ValueMapItem> comboPropItems = comboProp.getComboItems();
        for (ValueMapItem valueMapItem : comboPropItems) {
            //权重占比达标限制：整单求和制不展示这个
            if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(valueMapItem.getValue()) && ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
                continue;
            }
            ComboItem item = new ComboItem();
            item.setCaption(valueMapItem.getName());
            item.setValue(valueMapItem.getValue());
            comboItems.add(item);
        }
        evaSumLimitEdit.setComboItems(comboItems);

        // Under WEIGHT, consistentwitharea is shown and required. The ratio field stays visible
        // only when the sum limit is WEIGHT_RATIO_LIMIT, and in that case it is rescaled.
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalWay)) {
            comboEdit.setMustInput(Boolean.TRUE);
            this.getView().setVisible(Boolean.TRUE, "consistentwitharea");
            if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
                setWeightRatioVisible(Boolean.FALSE);
            } else {
                setSc();
            }
            return;
        }

        // Under SUM, consistentwitharea is hidden and optional and the ratio is hidden and
        // cleared. A WEIGHT_RATIO_LIMIT selection, no longer offered, becomes NOT_LIMIT, which
        // fires the evasumlimit handler.
        if (ScoreCalcWayEnum.SUM.getValue().equals(scoreCalWay)) {
            comboEdit.setMustInput(Boolean.FALSE);
            this.getView().setVisible(Boolean.FALSE, "consistentwitharea");
            setWeightRatioVisible(Boolean.FALSE);
            if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(this.getModel().getDataEntity().getString("evasumlimit"))) {
                this.getModel().setValue("evasumlimit", EvaSumLimit.NOT_LIMIT.getValue());
            }
            return;
        }
        // Any other way, including an empty one, only hides consistentwitharea and leaves the
        // other fields as they are.
        this.getView().setVisible(Boolean.FALSE, "consistentwitharea");
    }

    /**
     * 根据'是否允许超标'更新必填和可编辑
     */
    private void updateMustInputByExceed(String controlKey, String allowExceed) {
        // Enables controlKey and makes it required when the boolean field allowExceed is true;
        // otherwise disables it and makes it optional.
        FieldEdit control = this.getControl(controlKey);
        if (this.getModel().getDataEntity().getBoolean(allowExceed)) {
            this.getView().setEnable(true, controlKey);
            control.setMustInput(Boolean.TRUE.booleanValue());
        } else {
            this.getView().setEnable(false, controlKey);
            control.setMustInput(Boolean.FALSE.booleanValue());
        }
    }

    /**
     * 切换绩效等级
     */
    private void changeSumPerfLevel(ChangeData changeData) {
        // True when the form has neither a saved nor a pending sum configuration. In that case
        // nothing is regenerated here, because initDefaultConf will create one later using the
        // current level.
        boolean isSumConfNull = (Long) this.getModel().getValue("sumconf") <= 0L
                && (Long) this.getModel().getValue("sumconfnew") <= 0L;
        //绩效等级由空变为非空或由非空变为空时，重新生成聚合区默认配置
        boolean isSumLevelNew = changeData.getOldValue() == null && changeData.getNewValue() != null;
        // Regeneration happens only when the level goes from empty to set or from set to empty.
        // Changing from one level to another keeps the existing sum configuration.
        boolean isSumLevelClear = changeData.getOldValue() != null && changeData.getNewValue() == null;
        if (!isSumConfNull && (isSumLevelNew || isSumLevelClear)) {
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            // The new default sum configuration depends on whether a level is now set and on the
            // evaluation way. Its id becomes the pending sumconfnew.
            this.getModel().setValue("sumconfnew", ASSESS_RULE_APP_SERVICE.getDefaultSumConf(!HRObjectUtils.isEmpty(changeData.getNewValue()), evalWayEnum));
            // 设置聚合区界面
            if (HRStringUtils.isNotEmpty(this.getPageCache().get("sumshowap"))) {
                // The sum card is redrawn only if the area page has already been drawn (page cache
                // "sumshowap" set). Otherwise tabSelected will draw it later.
                drawSingleArea("sumshowap", "epa_sumarea", (Long) this.getModel().getValue("sumconfnew"), "confedit");
            }
        }

        //绩效等级非空时，检查其分制映射中是否包含当前分制
        if (changeData.getNewValue() != null) {
            // When a level is set, its score mapping entries are searched for the form's score
            // system. A match with a non-zero id shows a confirmation hint and returns. No match,
            // or no level at all, shows the generic hint.
            Long scoreSystemId = this.getModel().getDataEntity().getLong("scoresystem.id");
            DynamicObjectCollection dynamicObjectCollection = this.getModel().getDataEntity().getDynamicObjectCollection("sumperflevel.scoremapentryentity");
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                if (scoreSystemId.equals(dynamicObjectCollection.get(i).getLong("scoresystem.id")) && scoreSystemId.longValue() != 0L) {
                    this.getView().showTipNotification(ResManager.loadKDString("已选择分制对应的等级，绩效评估时可根据评分自动带出对应的等级。", "AssessFormEdit_8", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
            }
            this.getView().showTipNotification(ResManager.loadKDString("可选择已配置分制与等级映射关系的绩效等级，绩效评估时可根据评分自动转换对应等级。", "AssessFormEdit_9", "opmc-epa-formplugin", new Object[0]));
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("可选择已配置分制与等级映射关系的绩效等级，绩效评估时可根据评分自动转换对应等级。", "AssessFormEdit_9", "opmc-epa-formplugin", new Object[0]));
        }
    }

    /**
     * 根据评估方式更新分制可见性
     */
    private void showFieldByEvalWay(Boolean isScore) {
        // Shows the scoresystem field and makes it required exactly when the evaluation way is
        // score-based.
        this.getView().setVisible(isScore, "scoresystem");

        BasedataEdit scoreSystem = this.getControl("scoresystem");
        scoreSystem.setMustInput(isScore);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        // Entering the area tab first makes sure default configurations exist, then draws the
        // whole assessment page once per page, marked by "sumshowap" = "1". Area names are
        // refreshed on every entry.
        String tabKey = tabSelectEvent.getTabKey();
        // 进入指标区页签时，需要先检查各项默认配置是否已经生成
        if ("areapageap".equals(tabKey)) {
            this.initDefaultConf();
            if (HRStringUtils.isEmpty(this.getPageCache().get("sumshowap"))) {
                drawAssessPage();
                this.getPageCache().put("sumshowap", "1");
            }
            setNameHashSet();
        }
        setTabIndex(tabKey);

        // The step is cached before the toolbar is redrawn, because showTabButton reads the cached
        // step.
        showTabButton();

    }

    /**
     * 绘制评估表单界面
     */
    private void drawAssessPage() {
        // 获取基本信息配置ID
        Long empInfoConfNew = (Long) this.getModel().getValue("empinfoconfnew");
        // Each of the information and sum areas shows its pending configuration in "confedit" mode
        // when one exists. Otherwise it shows the saved configuration in "confadd" mode. Both
        // fields are unboxed, so both must hold values.
        Long empInfoConf = (Long) this.getModel().getValue("empinfoconf");
        drawSingleArea("empinfoshowap", "epa_empinfoarea", (empInfoConfNew > 0 ? empInfoConfNew : empInfoConf),
                empInfoConfNew > 0 ? "confedit" : "confadd");
        // 绘制指标区
        drawMiddleAreas();
        // 绘制聚合区
        Long sumConfNew = (Long) this.getModel().getValue("sumconfnew");
        Long sumConf = (Long) this.getModel().getValue("sumconf");
        drawSingleArea("sumshowap", "epa_sumarea", (sumConfNew > 0 ? sumConfNew : sumConf),
                sumConfNew > 0 ? "confedit" : "confadd");
    }

    /**
     * 默认生成信息区、聚合区与常规指标区、加减分项区的配置
     */
    private void initDefaultConf() {
        // 聚合区配置均未生成时才生成默认配置
        if (this.getModel().getDataEntity().getLong("sumconf") <= 0L
                && this.getModel().getDataEntity().getLong("sumconfnew") <= 0L) {
            // Defaults are created only when neither sum configuration id is positive; that guard
            // stands for "no defaults yet". It creates an information configuration, a sum
            // configuration (aware of whether a level is set) and two area rows: a normal area
            // named by normdefname and a plus-minus area named after its registration.
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(this.getModel().getValue("evalway")));
            // 立即生成配置
            this.getModel().setValue("empinfoconfnew", ASSESS_RULE_APP_SERVICE.getDefaultEmpInfoConf());
            this.getModel().setValue("sumconfnew", ASSESS_RULE_APP_SERVICE.getDefaultSumConf(!HRObjectUtils.isEmpty(this.getModel().getValue("sumperflevel")), evalWayEnum));
            DynamicObjectCollection areaConfEntry = this.getModel().getEntryEntity("areaconfentry");
            DynamicObject normConf = areaConfEntry.addNew();
            normConf.set("areaconfnew", this.getAreaDefaultConf(NORM_INDCTR_AREA_PK, this.getModel().getValue("normdefname")));
            normConf.set("areareg", ASSESS_RULE_APP_SERVICE.queryAreaRegByPk(NORM_INDCTR_AREA_PK));
            DynamicObject plusMinusConf = areaConfEntry.addNew();
            DynamicObject plusMinusArea = ASSESS_RULE_APP_SERVICE.queryAreaRegByPk(PLUS_MINUS_AREA_PK);
            plusMinusConf.set("areaconfnew", this.getAreaDefaultConf(PLUS_MINUS_AREA_PK, plusMinusArea.get("name")));
            plusMinusConf.set("areareg", plusMinusArea);
            // The entry rows were added straight to the collection, so the model's entry cache is
            // refreshed to include them.
            this.getModel().updateEntryCache(areaConfEntry);
        }
    }

    private void copyArea() {
        // Copies only when the show parameter iscopy is Boolean TRUE and the page flag
        // "copyInitFlag" is not yet "true". The flag is set at the end, so pressing next again
        // does not duplicate the configurations twice.
        Object isCopy = this.getView().getFormShowParameter().getCustomParam("iscopy");
        String copyInitFlag = this.getPageCache().get("copyInitFlag");
        if (!Boolean.TRUE.equals(isCopy) || Boolean.TRUE.toString().equals(copyInitFlag)) {
            return;
        }

        // 复制基本信息区
        copyEmpInfoArea();

        // 复制常规指标区（包括其中的指标区配置）
        copyNormalAreaExcludeScoreSystem();

        // 复制附件配置区
        copyAttachmentConfArea();

        copyCustomArea();

        // 复制加减分项区
        copyPlusMinusArea();

        // 复制聚合区
        copySumConfArea();

        this.getPageCache().put("copyInitFlag", Boolean.TRUE.toString());

    }

    /**
     * Duplicates every plus-minus area configuration and points each row's areaconf at its copy.
     * The old id maps to the row index, each copy gets a fresh id with a new-to-old map, and after
     * saving the index is found through the old id. For example, row 1 with areaconf 500 gets a
     * copy with id 900, and row 1's areaconf becomes 900.
     */
    private void copyPlusMinusArea() {
        // 复制加减分项区

        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> plusMinusAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (PLUS_MINUS_AREA_PK.longValue() == areaRegId) {
                // Rows are keyed by their old configuration id. If two rows share one id, the
                // later index wins and only that row is repointed.
                plusMinusAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }

        if (plusMinusAreaIdAndSeqMap.isEmpty()) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_plusminusconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", plusMinusAreaIdAndSeqMap.keySet())});

        // 创建复制体
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        // Ids are allocated before saving so the new-to-old map can be built first. The array
        // length matches the number of configurations actually loaded.
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            // The loaded configuration is copied into a blank object of the same entity, and then
            // the id is replaced with the pre-allocated one.
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }


        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }

        // 保存，并与评估表单关联
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        // Each saved object is cast back to DynamicObject. Its id leads to the old id, then to the
        // row index, and the copy's id is written into that row's areaconf.
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = plusMinusAreaIdAndSeqMap.get(oldAreaConfId);
            this.getModel().setValue("areaconf", dynObj.getLong("id"), seq.intValue());
        }
    }

    /**
     * Same duplicate-and-repoint procedure as the plus-minus copy, applied to rows registered as
     * CUSTOM_AREA_PK with configurations stored in epa_customareaconf.
     */
    private void copyCustomArea() {
        // 复制自定义区

        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> customAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (CUSTOM_AREA_PK.longValue() == areaRegId) {
                customAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }

        if (customAreaIdAndSeqMap.isEmpty()) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_customareaconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", customAreaIdAndSeqMap.keySet())});

        // 创建复制体
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }


        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }

        // 保存，并与评估表单关联
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = customAreaIdAndSeqMap.get(oldAreaConfId);
            this.getModel().setValue("areaconf", dynObj.getLong("id"), seq.intValue());
        }
    }

    /**
     * Same duplicate-and-repoint procedure, applied to rows registered as ATTACH_AREA_PK with
     * configurations stored in epa_attachconf.
     */
    private void copyAttachmentConfArea() {
        // 复制附件配置区

        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> attachmentAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (ATTACH_AREA_PK.longValue() == areaRegId) {
                attachmentAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }

        if (attachmentAreaIdAndSeqMap.isEmpty()) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_attachconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", attachmentAreaIdAndSeqMap.keySet())});

        // 创建复制体
        Map<Long, Long> areaConfIdMap = new HashMap<>(16);
        Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
        long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
        for (int i = 0; i < areaFieldDynObjArr.length; i++) {
            DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
            DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
            HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);
            emptyDynamicObject.set("id", normalAreaIdArr[i]);
            areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
            areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
        }


        if (areaConfIdAndDynObjMap.isEmpty()) {
            return;
        }

        // 保存，并与评估表单关联
        Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
        for (Object savedAreaConfDynObj : saveIdArr) {
            DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
            Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
            Integer seq = attachmentAreaIdAndSeqMap.get(oldAreaConfId);
            this.getModel().setValue("areaconf", dynObj.getLong("id"), seq.intValue());
        }
    }

    /**
     * 复制基本信息区
     */
    private void copyEmpInfoArea() {
        // Copies the saved information configuration and stores the copy's id in empinfoconfnew.
        // The copy is pending until saveTempValue moves it into empinfoconf.
        long empInfoConfId = this.getModel().getDataEntity().getLong("empinfoconf");

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_empinfoconf");
        DynamicObject areaFieldDynObj = serviceHelper.loadSingle(empInfoConfId);

        // 创建复制体
        DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject);

        // 保存，并与评估表单关联
        Object savedEmpInfoDynObj = serviceHelper.saveOne(emptyDynamicObject);
        this.getModel().setValue("empinfoconfnew", ((DynamicObject) savedEmpInfoDynObj).getLong("id"));
    }

    /**
     * 复制常规指标区（包括其中的指标区配置）
     */
    private void copyNormalAreaExcludeScoreSystem() {

        // Copies normal-area configurations. If the score calculation way was changed on this
        // page, fresh defaults for the current way replace the old configurations. Otherwise the
        // old ones are duplicated without their score system.
        DynamicObjectCollection areaConfEntryColl = this.getModel().getDataEntity(Boolean.TRUE).getDynamicObjectCollection("areaconfentry");
        Map<Long, Integer> normalAreaIdAndSeqMap = new HashMap<>(16);
        for (int seq = 0; seq < areaConfEntryColl.size(); seq++) {
            DynamicObject areaConfDynObj = areaConfEntryColl.get(seq);
            long areaRegId = areaConfDynObj.getLong("areareg.id");
            if (NORM_INDCTR_AREA_PK.longValue() == areaRegId) {
                normalAreaIdAndSeqMap.put(areaConfDynObj.getLong("areaconf"), seq);
            }
        }

        if (normalAreaIdAndSeqMap.isEmpty()) {
            return;
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("epa_normalconf");
        DynamicObject[] areaFieldDynObjArr = serviceHelper.loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", normalAreaIdAndSeqMap.keySet())});

        // 包含指标区名称与其配置ID的map
        Map<Object, Long> customNameConfIdMap = Arrays.stream(areaFieldDynObjArr)
                .collect(Collectors.toMap(areaFieldDynObj1 -> areaFieldDynObj1.get("areacustname"), areaFieldDynObj1 -> areaFieldDynObj1.getLong("id")));

        String scoreCalcWayOldCacheVal = this.getPageCache().get("scoreCalcWayOldCacheVal");

        // 得分计算方式切换过时，按当前计算方式生成默认配置；否则复制原配置（不含分制）
        if (HRStringUtils.isNotEmpty(scoreCalcWayOldCacheVal)) {

            ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(String.valueOf(getModel().getValue("scorecalcway")));
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(getModel().getValue("evalway")));
            DynamicObject assessFormDynObj = getModel().getDataEntity();

            // Names are read in array order, so index i pairs the i-th name with the i-th
            // pre-allocated id below.
            List<Object> areaNameList = Arrays.stream(areaFieldDynObjArr).map(areaFieldDynObj1 -> areaFieldDynObj1.get("areacustname")).collect(Collectors.toList());

            long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
            Map<Long, Object> normalAreaNameAndNewIdMap = new HashMap<>(areaFieldDynObjArr.length);
            for (int i = 0; i < areaFieldDynObjArr.length; i++) {
                Object areaName = areaNameList.get(i);
                long newNormalAreaId = normalAreaIdArr[i];
                normalAreaNameAndNewIdMap.put(newNormalAreaId, areaName);
            }

            // The service receives a map from new id to area name. The loop below looks up each
            // returned id in that map, then goes from name to old id to row index.
            Object[] defaultNormalConfArr = ASSESS_RULE_APP_SERVICE.getDefaultNormalConfArr(assessFormDynObj, normalAreaNameAndNewIdMap, scoreCalcWayEnum, evalWayEnum);

            // 与评估表单关联
            for (Object defaultNormalConf : defaultNormalConfArr) {
                DynamicObject dynObj = (DynamicObject) defaultNormalConf;
                long defaultNormalConfId = dynObj.getLong("id");
                Object areaName = normalAreaNameAndNewIdMap.get(defaultNormalConfId);
                Long oldNormalAreaConfId = customNameConfIdMap.get(areaName);
                Integer seq = normalAreaIdAndSeqMap.get(oldNormalAreaConfId);
                this.getModel().setValue("areaconf", dynObj.getLong("id"), seq.intValue());
            }

        } else {

            Map<Long, Long> areaConfIdMap = new HashMap<>(16);
            Map<Long, DynamicObject> areaConfIdAndDynObjMap = new HashMap<>(16);
            long[] normalAreaIdArr = DB.genGlobalLongIds(areaFieldDynObjArr.length);
            for (int i = 0; i < areaFieldDynObjArr.length; i++) {
                DynamicObject areaFieldDynObj = areaFieldDynObjArr[i];
                DynamicObject emptyDynamicObject = serviceHelper.generateEmptyDynamicObject();
                // scoresystem and its id column are left out of the copy, so each copied normal
                // configuration starts with no score system.
                Set<String> ignoreCopyFieldSet = new HashSet<>(4);
                ignoreCopyFieldSet.add("scoresystem");
                ignoreCopyFieldSet.add("scoresystem_id");
                HRDynamicObjectUtils.copy(areaFieldDynObj, emptyDynamicObject, ignoreCopyFieldSet);
                emptyDynamicObject.set("id", normalAreaIdArr[i]);
                areaConfIdMap.put(emptyDynamicObject.getLong("id"), areaFieldDynObj.getLong("id"));
                areaConfIdAndDynObjMap.put(areaFieldDynObj.getLong("id"), emptyDynamicObject);
            }

            if (areaConfIdAndDynObjMap.isEmpty()) {
                return;
            }

            // 保存，并与评估表单关联
            Object[] saveIdArr = serviceHelper.save(areaConfIdAndDynObjMap.values().toArray(new DynamicObject[0]));
            for (Object savedAreaConfDynObj : saveIdArr) {
                DynamicObject dynObj = (DynamicObject) savedAreaConfDynObj;
                Long oldAreaConfId = areaConfIdMap.get(dynObj.getLong("id"));
                Integer seq = normalAreaIdAndSeqMap.get(oldAreaConfId);
                this.getModel().setValue("areaconf", dynObj.getLong("id"), seq.intValue());
            }
        }
    }

    /**
     * 复制聚合区
     */
    private void copySumConfArea() {
        // Copies the saved sum configuration and writes the copy's id directly into sumconf, not
        // into sumconfnew.
        HRBaseServiceHelper sumServiceHelper = new HRBaseServiceHelper("epa_sumconf");
        long sumConfId = this.getModel().getDataEntity().getLong("sumconf");
        DynamicObject sumConfDynObj = sumServiceHelper.loadSingle(sumConfId);
        // 创建复制体
        DynamicObject emptySumConfDynObj = sumServiceHelper.generateEmptyDynamicObject();
        HRDynamicObjectUtils.copy(sumConfDynObj, emptySumConfDynObj);
        // 如果评估表单中绩效等级字段没有填写值，
        // 聚合区配置也应该把绩效等级字段的独立配置删掉
        Object sumPerfLevelObj = this.getModel().getDataEntity().get("sumperflevel");
        // With no performance level on the form, the entry whose field id is OLE_ID is removed
        // from the copy before saving, so the copy carries no configuration for that field.
        if (sumPerfLevelObj == null) {
            // 分录
            DynamicObjectCollection entryColl = emptySumConfDynObj.getDynamicObjectCollection("entryentity");
            // 删除绩效等级字段的独立配置
            entryColl.removeIf(next -> next.getLong("areafield.id") == OLE_ID);
        }
        // 保存，并与评估表单关联
        Object savedSumConfDynObj = sumServiceHelper.saveOne(emptySumConfDynObj);
        this.getModel().setValue("sumconf", ((DynamicObject) savedSumConfDynObj).getLong("id"));
    }

    /**
     * Rebuilds the area panel from scratch: one embedded card per entry row, in row order. The
     * panel metadata is then replaced so the old cards disappear.
     */
    private void drawMiddleAreas() {

        DynamicObjectCollection areaConfigs = this.getModel().getEntryEntity("areaconfentry");

        int size = areaConfigs.size();
        FlexPanelAp areaShowAp = getShowAp("areashowap");
        int index = 0;
        for (DynamicObject row : areaConfigs) {
            String formId = row.getString("areareg.number");
            long areaConfNew = row.getLong("areaconfnew");
            long areaConf = row.getLong("areaconf");
            // Each card shows the pending configuration in "confedit" mode when one exists,
            // otherwise the saved one in "confadd" mode. Its position and the total count are
            // passed along.
            showArea(areaShowAp, index, areaConfNew > 0 ? areaConfNew : areaConf, formId, size, areaConfNew > 0 ? "confedit" : "confadd");
            index++;
        }
        this.getView().updateControlMetadata(areaShowAp.getKey(), areaShowAp.createControl());
    }

    /**
     * 绘制公用Ap
     */
    private FlexPanelAp getShowAp(String key) {
        // Every panel built here is an unwrapped vertical flex column that stretches its children,
        // grows to fill space and never shrinks.
        return new HRFlexPanelAp.Builder(key)
                .setDirection("column")
                .setAlignItems("stretch")
                .setJustifyContent("flex-start")
                .setWrap(false)
                .setGrow(1)
                .setShrink(0)
                .build();
    }

    /**
     * 绘制单个区域
     */
    private void drawSingleArea(String apKey, String formId, Long confId, String confType) {
        FlexPanelAp singleShowAp = getShowAp(apKey);
        // The timestamp gives each redraw a new container key, so a redrawn area opens in a fresh
        // target instead of the previous one.
        String targetKey = singleShowAp.getKey() + System.currentTimeMillis();
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder(targetKey).build();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(getAreaStatus());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        // The close callback's action id is the child form id. closedCallBack uses that id to
        // decide how to read the returned data.
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.setCustomParam("confid", confId);
        showParameter.setCustomParam("conftype", confType);
        this.getView().showForm(showParameter);
        singleShowAp.getItems().add(cardAp);

        this.getView().updateControlMetadata(singleShowAp.getKey(), singleShowAp.createControl());
    }

    /**
     * 区域状态
     */
    private OperationStatus getAreaStatus() {
        // Areas can be edited only when the form was not opened in VIEW status and the record
        // status is "A". Every other combination opens the areas read-only.
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        String status = (String) this.getModel().getValue("status");
        if (OperationStatus.VIEW != operationStatus && "A".equals(status)) {
            return OperationStatus.EDIT;
        }
        return OperationStatus.VIEW;
    }

    private void showArea(FlexPanelAp areaShowAp, int index, Long confId, String formId, int size, String confType) {
        // Adding the index after the timestamp keeps the keys of cards created in the same
        // millisecond distinct.
        String targetKey = areaShowAp.getKey() + System.currentTimeMillis() + "_" + index;
        FlexPanelAp cardAp = new HRFlexPanelAp.Builder(targetKey).build();
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(formId);
        showParameter.setStatus(getAreaStatus());
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(targetKey);
        showParameter.setCloseCallBack(new CloseCallBack(this, formId));
        showParameter.setCustomParam("confid", confId);
        // Together with size, index tells the child card its row. changeAreaConf later reads the
        // index returned by the card to find the row to edit, delete or move.
        showParameter.setCustomParam("index", index);
        showParameter.setCustomParam("size", size);
        showParameter.setCustomParam("scorecalcway", this.getModel().getValue("scorecalcway"));
        showParameter.setCustomParam("evalway", this.getModel().getValue("evalway"));
        showParameter.setCustomParam("numaccuracy", this.getModel().getValue("numaccuracy"));
        showParameter.setCustomParam("limitmaxratio", this.getModel().getValue("limitmaxratio"));
        showParameter.setCustomParam("evasumlimit", this.getModel().getValue("evasumlimit"));
        showParameter.setCustomParam("conftype", confType);
        this.getView().showForm(showParameter);

        areaShowAp.getItems().add(cardAp);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only "addarea" is handled. It opens the add-area dialog as a modal unless the entry
        // already has 10 or more rows, in which case an error is shown instead.
        String key = ((Control) evt.getSource()).getKey();
        if ("addarea".equals(key)) {
            //限制指标区个数，达到10个时无法继续添加
            if (this.getModel().getEntryEntity("areaconfentry").size() >= 10) {
                this.getView().showErrorNotification(ResManager.loadKDString("指标区数量已达上限10个，无法再添加。", "AssessFormEdit_10", "opmc-epa-formplugin", new Object[0]));
            } else {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setStatus(OperationStatus.ADDNEW);
                formShowParameter.setFormId("epa_addareadlg");
                // The dialog's action id is its own form id, so its selection comes back through
                // the "epa_addareadlg" case of closedCallBack.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "epa_addareadlg"));
                this.getView().showForm(formShowParameter);
            }
            return;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // The action id is the child form id set when the child was shown. Area cards return a map
        // of operation details. The add dialog returns a DynamicObject, or null when nothing was
        // chosen. The sum and information cards return a configuration id.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        switch (actionId) {
            case "epa_normindctrarea":
            case "epa_plusminusarea":
            case "epa_attacharea":
            case "epa_customarea":
                // The map is cast without checking. Names are refreshed afterwards, because an
                // edit or delete may change the set of area names.
                changeAreaConf((Map<String, Object>) returnData);
                setNameHashSet();
                return;
            case "epa_addareadlg":
                if (returnData != null) {
                    // 添加指标区
                    addArea((DynamicObject) returnData);
                    setNameHashSet();
                }
                return;
            case "epa_sumarea":
                // The returned id becomes the pending sum configuration, and the card is redrawn
                // in "confedit" mode against it.
                this.getModel().setValue("sumconfnew", returnData);
                drawSingleArea("sumshowap", "epa_sumarea", (Long) returnData, "confedit");
                setNameHashSet();
                return;
            case "epa_empinfoarea":
                // The same handling for the information area; no name refresh is needed because
                // that area has no name in "nameSet".
                this.getModel().setValue("empinfoconfnew", returnData);
                drawSingleArea("empinfoshowap", "epa_empinfoarea", (Long) returnData, "confedit");
                return;
            default:
                return;
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // If beforeItemClick stored "confirmchangenoaudit" under this page id, the re-invoked
        // operation is renamed to it and given type "donothing". The switch below and
        // afterDoOperation then treat it as that operation.
        AbstractOperate source = (AbstractOperate) args.getSource();

        if (HRStringUtils.equals(this.getPageCache().get(this.getView().getPageId()), "confirmchangenoaudit")) {
            //改变操作节点
            source.setOperateKey("confirmchangenoaudit");
            source.setType("donothing");
        }

        // Before save, submit and both confirm operations, pending configuration ids are copied
        // into the saved fields so they are stored with the record.
        switch (source.getOperateKey()) {
            case "save":
                this.validateSave();
                break;
            case "submit":
            case "confirmchange":
            case "confirmchangenoaudit":
                saveTempValue();
                break;
            default:
                break;
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // 只有在成功之后才执行下列
        if (!ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess()) {
            String operateKey = args.getOperateKey();
            // The wizard buttons run as operations. Their success leads here to next() or last(),
            // which repeat the step validation themselves.
            switch (operateKey) {
                case "bar_last":
                    this.last();
                    break;
                case "bar_next":
                    this.next();
                    break;
                case "save":
                    // After a successful save, the previous button is hidden, exit is shown, and
                    // the area page is redrawn from the now-saved configuration ids.
                    setSaveOperationView();
                    this.drawAssessPage();
                    break;
                case "confirmchangenoaudit":
                    // Pending ids are copied again after the confirm, the navigation buttons are
                    // hidden, the page is redrawn, and the page-id cache entry is set to "" so
                    // later operations are no longer renamed.
                    validateSave();
                    setConfirmOperationView();
                    this.drawAssessPage();
                    this.getPageCache().put(this.getView().getPageId(), "");
                    break;
                //在指标区页签时记录页签，重新打开时定位到指标区页签
                case "insertdata_his":
                    // When the history insert succeeds while on the area step, step "2" is stored
                    // in the shared cache under this record's boid and user. afterBindData opens
                    // the area tab from it on the next open.
                    if ("2".equals(this.getPageCache().get("wizardTabIndex"))) {
                        CUSTOM_REGION_CACHE.put(getModel().getDataEntity().getLong("boid") + "-" + UserServiceHelper.getCurrentUserId() + "wizardTabIndex", "2");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void setSaveOperationView() {
        // After saving, going back a step is hidden and exit becomes available.
        this.getView().setVisible(Boolean.FALSE, "bar_last_btn");
        this.getView().setVisible(Boolean.TRUE, "exit");
    }

    private void setConfirmOperationView() {
        // After a confirm, every navigation and revise button is hidden, including the
        // runtime-inserted history buttons.
        this.getView().setVisible(Boolean.FALSE, "bar_last_btn", "bar_revise", "bar_next_btn", "bar_next_btn_his", "bar_last_btn_his");
    }


    private void validateSave() {
        // Save-time handling consists only of copying pending ids into the saved fields.
        this.saveTempValue();
    }

    private void showPlusMinusValidateConfirm(IFormView parentView) {
        // Opens the plus-minus validation form as a read-only modal in the given parent view. It
        // passes the configured tips for that form id as the "tiptext" parameter.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_PLUS_MINUS_CONF_VALIDATE);
        showParameter.setStatus(OperationStatus.VIEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, EPA_PLUS_MINUS_CONF_VALIDATE));
        Map<String, Set<String>> tipsMap = ShowConfigTipsUtils.getTipsByFormId(EPA_PLUS_MINUS_CONF_VALIDATE);
        showParameter.setCustomParam("tiptext", tipsMap);
        parentView.showForm(showParameter);
    }

    /**
     * 根据加减分项配置判断可评分上下限值是否都为0，用于确认弹窗check
     */
    private boolean valPlusAndMinusIsZero(DynamicObject plusMinusConfigDy) {
        // A missing configuration counts as not zero, so no confirm is shown. Otherwise the result
        // is true only when both limits are null or equal to zero: plus 0 with minus null gives
        // true; plus 5 with minus 0 gives false.
        if (HRObjectUtils.isEmpty(plusMinusConfigDy)) {
            return Boolean.FALSE;
        }
        BigDecimal pluslimit = plusMinusConfigDy.getBigDecimal("pluslimit");
        BigDecimal minuslimit = plusMinusConfigDy.getBigDecimal("minuslimit");
        if ((null == pluslimit || pluslimit.compareTo(BigDecimal.ZERO) == 0) && (null == minuslimit || minuslimit.compareTo(BigDecimal.ZERO) == 0)) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * 保存方案中的聚合区、基本信息区、指标区的临时值
     */
    private void saveTempValue() {
        // 获取基本信息区新配置
        Long empInfoConfNew = (Long) this.getModel().getValue("empinfoconfnew");
        // Each positive pending id overwrites its saved counterpart. The pending fields keep their
        // values, so the cards are still drawn in "confedit" mode afterwards. The casts unbox, so
        // these fields must not be null.
        if (empInfoConfNew > 0) {
            this.getModel().setValue("empinfoconf", empInfoConfNew);
        }

        // 获取聚合区新配置
        Long sumConfNew = (Long) this.getModel().getValue("sumconfnew");
        if (sumConfNew > 0) {
            this.getModel().setValue("sumconf", sumConfNew);
        }

        // 指标区配置
        int index = 0;
        DynamicObjectCollection dySet = this.getModel().getEntryEntity("areaconfentry");

        // The row index is counted by hand so setValue targets the same row the loop is reading.
        // Rows with no pending id keep their saved areaconf.
        for (DynamicObject row : dySet) {
            Long areaConfNew = (Long) row.get("areaconfnew");
            if (areaConfNew > 0) {
                this.getModel().setValue("areaconf", areaConfNew, index);
            }
            index++;
        }
    }


    /**
     * 添加指标区
     */
    private void addArea(DynamicObject addConf) {
        // Adds a row for the registration chosen in the dialog and creates its default
        // configuration at once, named with the dialog's areacustname. The id is stored as
        // pending, then the area panel is redrawn.
        DynamicObject areaReg = addConf.getDynamicObject("areareg");
        DynamicObjectCollection areaConfEntry = this.getModel().getEntryEntity("areaconfentry");
        // 添加行
        DynamicObject conf = areaConfEntry.addNew();
        // 获取默认配置
        conf.set("areaconfnew", this.getAreaDefaultConf((Long) areaReg.getPkValue(), addConf.get("areacustname")));
        conf.set("areareg", areaReg);
        this.getModel().updateEntryCache(areaConfEntry);

        drawMiddleAreas();
    }

    /**
     * <p>
     * 根据区域注册找到相应需要创建的配置
     * </p>
     *
     * @return {@link Long}
     */
    private Long getAreaDefaultConf(Long areaRegPk, Object areaName) {
        // Picks the default-configuration factory by area registration pk. Normal areas also need
        // the form, its score calculation way and its evaluation way. Any other pk returns null,
        // which is then stored as the row's pending id.
        if (NORM_INDCTR_AREA_PK.equals(areaRegPk)) {
            ScoreCalcWayEnum scoreCalcWayEnum = ScoreCalcWayEnum.getScoreCalcWay(String.valueOf(getModel().getValue("scorecalcway")));
            EvalWayEnum evalWayEnum = EvalWayEnum.getEvalWay(String.valueOf(getModel().getValue("evalway")));
            DynamicObject assessFormDynObj = getModel().getDataEntity();

            return ASSESS_RULE_APP_SERVICE.getDefaultNormalConf(assessFormDynObj, areaName, scoreCalcWayEnum, evalWayEnum);
        } else if (PLUS_MINUS_AREA_PK.equals(areaRegPk)) {
            return ASSESS_RULE_APP_SERVICE.getDefaultPlusMinusConf(areaName);
        } else if (ATTACH_AREA_PK.equals(areaRegPk)) {
            return ASSESS_RULE_APP_SERVICE.getDefaultAttachConf(areaName);
        } else if (CUSTOM_AREA_PK.equals(areaRegPk)) {
            return ASSESS_RULE_APP_SERVICE.getDefaultCustomConf(areaName);
        }
        return null;
    }

    /**
     * 更改指标区
     */
    private void changeAreaConf(Map<String, Object> returnMap) {
        // The card's map carries "opcode", the row "index" and, for edits, the new "confid". The
        // index must still match the row order used by the last drawMiddleAreas call.
        String opCode = (String) returnMap.get("opcode");
        int index = (int) returnMap.get("index");
        switch (opCode) {
            case "editarea":
                // 更改配置
                this.getModel().setValue("areaconfnew", returnMap.get("confid"), index);
                break;
            case "delarea":
                // 删除行
                this.getModel().deleteEntryRow("areaconfentry", index);
                break;
            case "moveareaup":
                // 上移一行
                this.getModel().moveEntryRowUp("areaconfentry", index);
                break;
            case "moveareadown":
                // 下移一行
                this.getModel().moveEntryRowDown("areaconfentry", index);
                break;
            default:
        }
        // 重绘
        drawMiddleAreas();
    }

    /**
     * 设置字段tips
     */
    private void initTips() {
        // The three sum-limit fields get their tips from the tip service against the current
        // record when the form is bound.
        setTips("limitmaxscore", this.getModel().getDataEntity());
        setTips("limitminscore", this.getModel().getDataEntity());
        setTips("evasumlimit", this.getModel().getDataEntity());
    }

    /**
     * 设置字段Tips
     */
    private void setTips(String key, DynamicObject dynamicObject) {
        //获取字段提示内容
        List<String> limitTips = IHRCS_TIP_SERVICE.getTips("epa_assessform", key, dynamicObject);

        // Only the first returned tip is used. An empty list or blank text leaves the control
        // metadata untouched, so any earlier tip on the field stays.
        String tipContent = "";
        if (!ObjectUtils.isEmpty(limitTips)) {
            tipContent = limitTips.get(0);

            if (StringUtils.isNotBlank(tipContent)) {
                Map<String, Object> props = new HashMap<>(16);

                // A plain-text tip is built and applied to the control with the same key as the
                // field.
                Tips tips = new Tips();
                tips.setType("text");
                tips.setContent(new LocaleString(tipContent));
                props.put("tips", tips);
                this.getView().updateControlMetadata(key, props);
            }
        }
    }


}
