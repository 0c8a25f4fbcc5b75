/*
 * Drives the base-information page of an assessment scheme. It handles the cycle type, the cycle
 * years and time tags, period-by-period assessment, the applicable organisation entry and the
 * result-summary (mp rule) settings. Framework events flow into private helpers, and confirm
 * dialogs defer their work to confirmCallBack, which dispatches on the callback id. Three
 * page-cache keys carry shared state: PRO_NOT_CHANGE suppresses re-entrant change handling,
 * "cycletype" keeps the previous cycle type id for rollback, and "tempvo" holds the summary-rule
 * VO as JSON. initFormula, updateVoCache, the mpruleset dialog and the save path all read or
 * rewrite that JSON. Locking rules hang on three existence checks (execute schemes, activities,
 * assessment objects), and all three return false for an unsaved scheme.
 */
package kd.opmc.epa.formplugin.web.scheme;

import com.alibaba.fastjson.JSON;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessSchemeApplicationService;
import kd.opmc.epa.business.application.service.scheme.ExecuteSchemeApplicationService;
import kd.opmc.epa.business.domain.mp.entityservice.MpRuleEntityService;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetEntryVO;
import kd.opmc.epa.business.domain.scheme.entity.MpRuleSetVO;
import kd.opmc.epa.business.domain.scheme.enums.CycleTypeFilterEnum;
import kd.opmc.epa.business.domain.timetag.enums.TimeStampEnums;
import kd.opmc.epa.formplugin.web.utils.MpRuleUtils;
import kd.opmc.epa.formplugin.web.utils.SchemeStatusValidateUtils;
import kd.opmc.epa.formplugin.web.utils.permission.AssessSchemePermissionUtils;
import kd.opmc.pbs.business.application.service.PerfParamConfigApplicationService;
import kd.opmc.pbs.business.domain.timetag.entityservice.TimeTagEntityService;

/**
 * 基本信息界面插件
 */
public class SchemeBaseInfoEdit extends HRDataBaseEdit implements BeforeF7SelectListener, AfterF7SelectListener, ItemClickListener {

    /**
     * Only setTimeControl writes to this logger, when the default start year cannot be parsed.
     */
    private static final Log LOGGER = LogFactory.getLog(SchemeBaseInfoEdit.class);

    /**
     * The service singletons below are fetched once at class load and shared by every instance of
     * this plugin.
     */
    private static final AssessSchemeApplicationService SCHEME_APPLICATION_SERVICE = AssessSchemeApplicationService.getInstance();

    /**
     * Used by generateExecuteScheme, one of the three existence checks that lock the cycle fields
     * once downstream data exists.
     */
    private static final ExecuteSchemeApplicationService EXECUTE_SCHEME_APPLICATION_SERVICE = ExecuteSchemeApplicationService.getInstance();

    /**
     * Serves both the assessment-object existence check and the deletion of assessment objects
     * after organisation rows are removed or contain-lower is turned off.
     */
    private static final AssessObjectApplicationService ASSESS_OBJECT_APPLICATION_SERVICE = AssessObjectApplicationService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE = AssessActivityApplicationService.getInstance();

    /**
     * Supplies the time tags of a cycle type; setMpRuleDefault takes the last element of the
     * returned array as the summary time tag.
     */
    private static final TimeTagEntityService TIME_TAG_ENTITY_SERVICE = TimeTagEntityService.getInstance();

    /**
     * Persists the summary rule VO during save and returns the rule that is written back into the
     * mprule field.
     */
    private static final MpRuleEntityService MP_RULE_ENTITY_SERVICE = MpRuleEntityService.getInstance();

    /**
     * isOpenPerfSum switches the whole summary UI: when it is off, afterCreateNewData and
     * changeCycleTypeCallBack force isneedmpgenway to false, and setMpRuleVisible takes its short
     * branch.
     */
    private static final PerfParamConfigApplicationService PERF_PARAM_CONFIG_APPLICATION_SERVICE = PerfParamConfigApplicationService.getInstance();

    /**
     * Holds the five cycle-related field keys set in the static block. hasAssessCycleInfo scans
     * them for any filled value, and clearMpRule nulls each of them.
     */
    private static final String[] CYCLE_INFO = new String[5];

    /**
     * Page-cache key holding "Y" only while cancelTimeChange writes an old value back. The nested
     * propertyChanged then stops in notChangeYearNTag, and the finally block of propertyChanged
     * resets the key to "N" after every change event.
     */
    private static final String PRO_NOT_CHANGE = "PRO_NOT_CHANGE";

    /**
     * Doubles as the operation key checked in beforeDoOperation and the confirm callback id
     * dispatched in confirmCallBack, so both must stay equal.
     */
    private static final String DELETE_ORG_ENTRY = "deleteorgentry";

    /**
     * Key of the delete label that afterBindData and processNewPeriodConfEnable hide on card row
     * 0, so the first period row cannot be removed through it.
     */
    private static final String DELETE_PERIOD_CONF_LAB = "deleteperiodconflab";

    /**
     * Helper F7 used to pick the next period cycle type. Its after-select handler and
     * closedCallBack append a period configuration row from the chosen value.
     */
    private static final String CYCLE_TYPE_F_7 = "cycletypef7";

    /**
     * Period-row field; when card row 0 is selected, its value is mirrored into the header
     * cyclescheme in propertyChanged.
     */
    private static final String P_CYCLE_SCHEME = "pcyclescheme";

    private static final String ORG_F_7 = "orgf7";

    private static final String ADMIN_ORG = "adminorg";

    /**
     * Compared with the header cycle type id in processPeriodConf; a match refuses
     * period-by-period assessment and unticks the box again.
     */
    private static final Long CYCLE_MONTH = 1363180276724933632L;

    /**
     * Compared with the header cycle type id in setMpRuleDefault and setMpRuleVisible to choose
     * among their three branches.
     */
    public static final Long CYCLE_YEAR = 1363179570613844992L;

    /**
     * Boolean flag for whether a summary rule is needed; it gates rule saving in setMpRuleDefault
     * and formula visibility in setMpRuleVisible.
     */
    private static final String IS_NEEDMPGENWAY = "isneedmpgenway";

    /**
     * Its value is parsed as an integer, and any value other than 2 makes the summary formula
     * required.
     */
    private static final String MP_GENWAY = "mpgenway";

    /**
     * Callback id of the second confirm, shown only when the summary feature is on, that warns the
     * summary rule will be cleared on a cycle type switch.
     */
    private static final String MP_RULE = "mp_rule";

    static {
        // Filled once at class load, so index 0 is the cycle scheme, indices 1–2 the start year
        // and tag, and indices 3–4 the end year and tag.
        CYCLE_INFO[0] = "cyclescheme";
        CYCLE_INFO[1] = "startyear";
        CYCLE_INFO[2] = "starttimetag";
        CYCLE_INFO[3] = "endyear";
        CYCLE_INFO[4] = "endtimetag";
    }

    /**
     * 打开前事件
     *
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        // Any status other than ADDNEW is replaced with EDIT before the form opens; beforeBindData
        // can still drop the view to VIEW afterwards for permission or scheme status.
        if (!e.getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)) {
            e.getFormShowParameter().setStatus(OperationStatus.EDIT);
        }
    }

    /**
     * 客户端点击事件
     *
     * @param evt 事件源
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);

        // Only the save toolbar item is checked here; cancelling the click keeps the save from
        // starting, so the save branch of beforeDoOperation is not reached.
        if ("bar_save".equals(evt.getItemKey())) {
            // 校验起始年份和终止年份
            if (!validateTimeTag()) {
                evt.setCancel(true);
                return;
            }

            // 适用组织必填
            DynamicObjectCollection orgEntity = getModel().getEntryEntity("orgentryentity");
            // Both a null and an empty entry collection count as having no organisation. There is
            // no return after cancelling because nothing else follows in this branch.
            if (CollectionUtils.isEmpty(orgEntity)) {
                getView().showErrorNotification(ResManager.loadKDString("适用组织至少保留一条。", "SchemeBaseInfoEdit_0", "opmc-epa-formplugin", new Object[0]));
                evt.setCancel(true);
            }
        }
    }

    /**
     * 保存前设置结果汇总规则默认值
     *
     */
    private void setMpRuleDefault() {
        // Runs from the save branch of beforeDoOperation, right after setMustInputValue, so the
        // rule is saved before the record itself. Without a cycle type, no summary field is
        // touched.
        DynamicObject cycleType = this.getModel().getDataEntity().getDynamicObject("cycletype");
        if (cycleType == null) {
            return;
        }
        // Prefers the VO cached under "tempvo", which may hold edits returned from the mpruleset
        // dialog, and builds a fresh one from the current scheme only when the cache is empty.
        if (this.getModel().getDataEntity().getBoolean(IS_NEEDMPGENWAY)) {
            MpRuleSetVO mpRuleSetVO = null;
            if (!StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))) {
                mpRuleSetVO = (MpRuleSetVO)JSON.parseObject(this.getView().getPageCache().get("tempvo"), MpRuleSetVO.class);
            }
            // 缓存中无规则时根据方案构建
            if (mpRuleSetVO == null) {
                mpRuleSetVO = new MpRuleSetVO();
                List<MpRuleSetEntryVO> entryentities = new ArrayList(10);
                mpRuleSetVO.setEntryentities(entryentities);
                MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO, entryentities, (AbstractFormDataModel)this.getModel());
            }
            // 年度周期 && 不是期间考核方案
            if (CYCLE_YEAR == cycleType.getLong("id") && !(Boolean)this.getModel().getValue("isperiodassess")) {
                this.getModel().setValue(IS_NEEDMPGENWAY, false);
                this.getModel().setValue("mprule", null);
            }
            // 年度周期方案 && 期间考核
            else if (CYCLE_YEAR == cycleType.getLong("id") && (Boolean)this.getModel().getValue("isperiodassess")) {
                this.getModel().setValue("mpsopcategory", "Y");
                DynamicObject[] timeTags = TIME_TAG_ENTITY_SERVICE.queryListByCycleType(cycleType.getLong("ID"));
                // The summary time tag is the last element of the tags returned for the cycle
                // type, in the order the service returns them.
                this.getModel().setValue("mpsoptimetag", timeTags[timeTags.length - 1]);
                this.getModel().setValue("isgenextmpsop", false);
                // Passes the id of the currently linked rule, or 0L when mprule is empty, and
                // stores the returned rule in mprule so a later save sends its id.
                DynamicObject rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO, this.getModel().getValue("mprule") == null ? 0L : ((DynamicObject) this.getModel().getValue("mprule")).getLong("id"));
                this.getModel().setValue("mprule", rule);
            }
            // 非年度周期考核方案
            else {
                this.getModel().setValue("isgenextmpsop", true);
                this.getModel().setValue("mpsopcategory", "Y");
                DynamicObject[] timeTags = TIME_TAG_ENTITY_SERVICE.queryListByCycleType(cycleType.getLong("ID"));
                this.getModel().setValue("mpsoptimetag", timeTags[timeTags.length - 1]);
                DynamicObject rule = MP_RULE_ENTITY_SERVICE.saveByVo(mpRuleSetVO, this.getModel().getValue("mprule") == null ? 0L : ((DynamicObject) this.getModel().getValue("mprule")).getLong("id"));
                this.getModel().setValue("mprule", rule);
            }
        } else {
            // Summary off clears the four dependent fields; mpsopcategory is set to a single space
            // rather than null.
            this.getModel().setValue("isgenextmpsop", false);
            this.getModel().setValue("mpsopcategory", " ");
            this.getModel().setValue("mpsoptimetag", null);
            this.getModel().setValue("mprule", null);
        }
    }

    /**
     * 绑定监听
     *
     * @param eventObject 事件源
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        // Each key is cast to BasedataEdit, so the form must declare these controls with that
        // type. The start tag, end tag, cycle scheme and organisation fields only get
        // before-select hooks, which beforeF7Select uses to add list filters.
        BasedataEdit fieldEdit = (BasedataEdit) getView().getControl("cyclescheme");
        BasedataEdit assessOrgF7 = (BasedataEdit) getView().getControl("orgbasedata");
        BasedataEdit startTime = (BasedataEdit) getView().getControl("starttimetag");
        BasedataEdit endTime = (BasedataEdit) getView().getControl("endtimetag");
        BasedataEdit adminOrg = (BasedataEdit) getView().getControl(ADMIN_ORG);
        startTime.addBeforeF7SelectListener(this);
        endTime.addBeforeF7SelectListener(this);
        fieldEdit.addBeforeF7SelectListener(this);
        assessOrgF7.addBeforeF7SelectListener(this);

        // 考核周期类型
        BasedataEdit cycleTypeF7 = (BasedataEdit) getView().getControl(CYCLE_TYPE_F_7);
        // This listener only reacts after a selection; the helper's before-select hook is attached
        // in processPeriodConf when period assessment is ticked.
        cycleTypeF7.addAfterF7SelectListener(this);

        //上级考核周期
        BasedataEdit pCycleSchemeEdit = (BasedataEdit) getView().getControl(P_CYCLE_SCHEME);
        pCycleSchemeEdit.addBeforeF7SelectListener(this);

        //组织
        BasedataEdit orgF7 = (BasedataEdit) getView().getControl(ORG_F_7);
        // orgf7 needs both hooks: before-select hides organisations already in the entry, and
        // after-select turns the picked organisations into new entry rows.
        orgF7.addBeforeF7SelectListener(this);
        orgF7.addAfterF7SelectListener(this);
        // The admin organisation only seeds the organisation entry, and afterF7Select does that
        // only while the entry is still empty.
        adminOrg.addAfterF7SelectListener(this);
    }

    /**
     * 构建过滤条件
     *
     * @return q过滤
     */
    private QFilter buildFilter() {
        // Returns null when no cycle type is chosen, and beforeF7Select then adds no filter. For a
        // cycle type with id 42 the result is the filter cycletype = 42.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject cycleType = dataEntity.getDynamicObject("cycletype");
        if (HRObjectUtils.isEmpty(cycleType)) {
            return null;
        }
        return new QFilter("cycletype", "=", cycleType.getLong("id"));
    }

    /**
     * 新增后事件处理逻辑
     *
     * @param eventObject 事件源
     */
    @Override
    public void afterCreateNewData(EventObject eventObject) {
        super.afterCreateNewData(eventObject);
        // A missing creating organisation is filled with the current request's org id, converted
        // to a string before setValue.
        if (getModel().getValue("createOrg") == null) {
            // 创建组织
            String createOrgId = Long.toString(RequestContext.getOrCreate().getOrgId());
            getModel().setValue("createOrg", createOrgId);
        }

        // A new record normally has no cycle type yet, so the cycle fields start disabled. If the
        // model already carries one, the fields are enabled and default years and tags are
        // applied.
        setCycleInfoEnableByCycleType();
        // With the summary feature off, a new scheme never starts with isneedmpgenway set.
        if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
            this.getModel().setValue(IS_NEEDMPGENWAY, false);
        }
    }

    /**
     * 涉及元素的值发生改变时的动作
     *
     * @param changedArgs 发生改变元素
     */
    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        super.propertyChanged(changedArgs);
        // The finally block resets PRO_NOT_CHANGE to "N" after every change event, including ones
        // that return early or were raised by a nested setValue.
        try {
            String fieldKey = changedArgs.getProperty().getName();
            switch (fieldKey) {
                case "cycletype":
                    // 周期类型发生变化时的动作
                    changeCycleType(changedArgs);
                    break;
                case "isperiodassess":
                    // A true result means either the suppression flag is set or downstream data
                    // exists; in the latter case the old value has already been written back.
                    if (notChangeYearNTag(fieldKey, changedArgs)) {
                        break;
                    }
                    // 选中按期间单独考核
                    processPeriodConf();
                    break;
                case "startyear":
                case "endyear":
                    // Clearing a year does not call setTimeControl; only a non-empty new value on
                    // an unlocked field does.
                    if (!notChangeYearNTag(fieldKey, changedArgs) && !ObjectUtils.isEmpty(changedArgs.getChangeSet()[0].getNewValue())) {
                        // 起始年份和终止年份值发生改变时，需进行校验时间标签
                        setTimeControl();
                    }
                    break;
                case P_CYCLE_SCHEME:
                    // The period-row scheme is copied to the header only when card row 0 is
                    // selected. getPeriodConfSelectRow returns -1 with no selection, so nothing is
                    // copied then.
                    if (!notChangeYearNTag(fieldKey, changedArgs) && getPeriodConfSelectRow() == 0) {
                        getModel().setValue("cyclescheme", getModel().getValue(P_CYCLE_SCHEME, getPeriodConfSelectRow()));
                    }
                    break;
                case "iscontainlower":
                    // 适用组织添加下级
                    setDefaultValidateOrg(changedArgs);
                    break;
                case IS_NEEDMPGENWAY:
                case MP_GENWAY:
                    // A null or empty new value is undone by writing the change's old value into
                    // mpgenway. Otherwise the summary panels are refreshed, and the formula is
                    // blanked when no rule is linked yet.
                    if (changedArgs.getChangeSet()[0].getNewValue() == null || "".equals(changedArgs.getChangeSet()[0].getNewValue())) {
                        getModel().setValue(MP_GENWAY, changedArgs.getChangeSet()[0].getOldValue());
                    } else {
                        this.setMpRuleVisible();
                        if (this.getModel().getValue("mprule") == null) {
                            this.getModel().setValue("mpruleformula", null);
                            this.getView().updateView("mpruleformula");
                        }
                    }
                    break;
                default:
                    break;
            }
        } finally {
            getView().getPageCache().put(PRO_NOT_CHANGE, "N");
        }
    }

    private void setMpRuleVisible() {
        // With the summary feature off, the summary panel flexpanelap6 is always hidden, but the
        // formula and the "tempvo" cache are still initialised when isneedmpgenway is set.
        if (!PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
            Boolean isNeedMpGenWay = (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY);
            if (isNeedMpGenWay) {
                this.initFormula();
            }

            this.getView().setVisible(false, new String[]{"flexpanelap6"});
        } else {
            // visible follows isneedmpgenway and governs both the formula panel flexpanelap51 and
            // whether the formula is required.
            Boolean visible = (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY);
            DynamicObject cycleType = this.getModel().getDataEntity().getDynamicObject("cycletype");
            if (cycleType != null) {
                // A CYCLE_YEAR type without period assessment hides the panel. A CYCLE_YEAR type
                // with period assessment relabels the panel as year-level summary, fixes mpgenway
                // to 1 and hides its selector. Any other type relabels it as year-result
                // generation and shows the selector.
                if (CYCLE_YEAR == cycleType.getLong("id") && !(Boolean)this.getModel().getValue("isperiodassess")) {
                    this.getView().setVisible(false, new String[]{"flexpanelap6"});
                } else if (CYCLE_YEAR == cycleType.getLong("id") && (Boolean)this.getModel().getValue("isperiodassess")) {
                    this.lableSetText("labelap3", ResManager.loadKDString("年度需汇总", "SchemeBaseInfoEdit_1", "opmc-pmd-formplugin", new Object[0]));
                    this.lableSetText("labelap4", ResManager.loadKDString("（开启后，年度结果可由各考核周期结果与年度评估结果汇总生成。）", "SchemeBaseInfoEdit_2", "opmc-pmd-formplugin", new Object[0]));
                    this.getModel().setValue(MP_GENWAY, 1);
                    this.getView().setVisible(false, new String[]{MP_GENWAY});
                    this.getView().setVisible(true, new String[]{"flexpanelap6"});
                } else {
                    this.lableSetText("labelap3", ResManager.loadKDString("生成年度结果", "SchemeBaseInfoEdit_3", "opmc-pmd-formplugin", new Object[0]));
                    this.lableSetText("labelap4", ResManager.loadKDString("（开启后，默认考核计划内最后一个考核周期将进行年度结果生成。）", "SchemeBaseInfoEdit_4", "opmc-pmd-formplugin", new Object[0]));
                    this.getView().setVisible(true, new String[]{MP_GENWAY});
                    this.getView().setVisible(true, new String[]{"flexpanelap6"});
                }

                if (visible) {
                    this.initFormula();
                }

                this.getView().setVisible(visible, new String[]{"flexpanelap51"});
            } else {
                this.getView().setVisible(false, new String[]{"flexpanelap6"});
            }

            // The formula is required only when visible is true and mpgenway holds a value other
            // than 2. For example, "1" makes it required, while "2", null and "" do not;
            // flexpanelap7 follows mustInput alone.
            IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
            Boolean mustInput = false;
            if (!"".equals(this.getModel().getValue(MP_GENWAY)) && this.getModel().getValue(MP_GENWAY) != null) {
                mustInput = Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) != 2;
            }

            // The must-input flag is set on the property metadata, which may be a plain field or a
            // basedata property, so both kinds are handled.
            if (property instanceof FieldProp) {
                ((FieldProp)property).setMustInput(visible && mustInput);
            } else if (property instanceof BasedataProp) {
                ((BasedataProp)property).setMustInput(visible && mustInput);
            }

            this.getView().setVisible(mustInput, new String[]{"flexpanelap7"});
        }
    }

    /**
     * Resolves the rule VO in priority order: the cached "tempvo" JSON, then a VO built from the
     * scheme when no rule is linked, then a VO built from the linked rule. Whichever is chosen is
     * written back to the cache, so later calls reuse it.
     */
    private void initFormula() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList(10);
        mpRuleSetVO.setEntryentities(entryentities);
        if (!StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))) {
            mpRuleSetVO = (MpRuleSetVO)JSON.parseObject(this.getView().getPageCache().get("tempvo"), MpRuleSetVO.class);
        } else if (this.getModel().getValue("mprule") == null) {
            MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO, entryentities, (AbstractFormDataModel)this.getModel());
        } else {
            // Only the branch that builds from the linked rule copies that rule's formula into the
            // model.
            MpRuleUtils.buildVoByMpRule((DynamicObject)this.getModel().getValue("mprule"), mpRuleSetVO, entryentities);
            this.getModel().setValue("mpruleformula", mpRuleSetVO.getMpformula());
            this.getView().updateView("mpruleformula");
        }
        this.getView().updateView("mpruleformula");
        this.getView().getPageCache().put("tempvo", JSON.toJSONString(mpRuleSetVO));
    }

    /**
     * Applies the same required-formula rule as the end of setMpRuleVisible, without touching
     * panels. It runs before save so the required check matches the current mpgenway; it returns
     * the isneedmpgenway flag.
     */
    private Boolean setMustInputValue() {
        Boolean visible = (Boolean)this.getModel().getValue(IS_NEEDMPGENWAY);
        IDataEntityProperty property = this.getModel().getProperty("mpruleformula");
        Boolean mustInput = false;
        if (!"".equals(this.getModel().getValue(MP_GENWAY)) && this.getModel().getValue(MP_GENWAY) != null) {
            mustInput = Integer.parseInt((String)this.getModel().getValue(MP_GENWAY)) != 2;
        }

        if (property instanceof FieldProp) {
            ((FieldProp)property).setMustInput(visible && mustInput);
        } else if (property instanceof BasedataProp) {
            ((BasedataProp)property).setMustInput(visible && mustInput);
        }

        return visible;
    }

    /**
     * 期间配置逻辑
     */
    private void processPeriodConf() {
        Boolean isPeriodAssess = (Boolean) getModel().getValue("isperiodassess");
        if (isPeriodAssess) {
            // 月度周期无可选的期间周期类型
            if (((DynamicObject) getModel().getValue("cycletype")).getLong("id") == CYCLE_MONTH) {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前无可选的期间周期类型。", "SchemeBaseInfoEdit_5", "opmc-epa-formplugin", new Object[0])));
                this.getModel().setValue("isperiodassess", false);
                return;
            }
            // Row 0 copies the header cycle type and scheme. The helper F7 is then filtered by
            // CycleTypeFilterEnum for that type and opened, so the user picks the next period
            // type, which is appended as a further row.
            getModel().createNewEntryRow("periodconfentity");
            getModel().setValue("pcycletype", getModel().getValue("cycletype"), 0);
            getModel().setValue(P_CYCLE_SCHEME, getModel().getValue("cyclescheme"), 0);
            BasedataEdit baseData = (BasedataEdit) this.getView().getControl(CYCLE_TYPE_F_7);
            DynamicObject cycleType = (DynamicObject)this.getModel().getValue("pcycletype", 0);
            baseData.setQFilter(CycleTypeFilterEnum.getFilterById(cycleType.getLong("id")));
            baseData.addBeforeF7SelectListener(this::beforeF7Select);
            baseData.click();
        } else {
            DynamicObjectCollection periodConfEntity = getModel().getEntryEntity("periodconfentity");
            // Builds the index list 0..n-1 so all period rows are removed in one call; an empty
            // entry gives an empty array.
            int[] deleteRows = new int[periodConfEntity.size()];
            for (int i = 0; i < periodConfEntity.size(); i++) {
                deleteRows[i] = i;
            }
            getModel().deleteEntryRows("periodconfentity", deleteRows);
        }

        // The header cyclescheme is editable only with a cycle type and without period assessment,
        // because in period mode it is driven by the pcyclescheme of card row 0.
        DynamicObject cycleType = (DynamicObject) getModel().getValue("cycletype");
        // 周期方案可用性
        this.getView().setEnable(Boolean.valueOf(cycleType != null && !isPeriodAssess), new String[]{"cyclescheme"});
    }

    /**
     * 关闭包含下级时，提示将删除下级组织的评估对象
     *
     * @param changedArgs 属性发生变化
     */
    private void setDefaultValidateOrg(PropertyChangedArgs changedArgs) {
        // Reads the entry's current row, assuming it is the row whose contain-lower flag just
        // changed.
        ChangeData[] changeSet = changedArgs.getChangeSet();
        Boolean containLower = (Boolean) changeSet[0].getNewValue();
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("orgentryentity");
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("orgentryentity", entryCurrentRowIndex);
        // 判断下级组织是否存在评估对象，存在则进行提示 entryRowEntity不为新增行
        if (!containLower && entryRowEntity.getLong("id") != 0) {
            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("iscontainlower", this);
            getView().showConfirm(ResManager.loadKDString("将立即删除该组织下已加入绩效考核方案的评估对象，确认关闭吗？", "SchemeBaseInfoEdit_6", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmListener);
        }
    }

    /**
     * 考核周期等信息是否可改
     *
     * @param fieldKey    考核周期字段key
     * @param changedArgs 考核周期字段值改变事件数据
     * @return true表示周期相关信息不可改
     */
    private boolean notChangeYearNTag(String fieldKey, PropertyChangedArgs changedArgs) {
        // 特定字段变动不再走逻辑
        String proNotChange = getView().getPageCache().get(PRO_NOT_CHANGE);
        // "Y" marks a change raised by cancelTimeChange's write-back, so the caller skips its
        // logic for it.
        if (HRStringUtils.isNotEmpty(proNotChange) && proNotChange.equals("Y")) {
            return true;
        }
        // Any downstream execute scheme, activity or assessment object locks the field. The change
        // is reverted, and an error names the field by its display name.
        if (generateExecuteScheme() || generateAssessActivity() || generateAssessObject()) {
            cancelTimeChange(fieldKey, changedArgs);
            IDataEntityProperty property = getModel().getDataEntity().getDataEntityType().getProperties().get(fieldKey);
            // The display name is looked up among header properties; when the key is not found
            // there, the generic "assessment cycle info" label is used.
            String localeValue = property == null ? ResManager.loadKDString("考核周期信息", "SchemeBaseInfoEdit_7", "opmc-epa-formplugin", new Object[0]) : property.getDisplayName().getLocaleValue();
            getView().showErrorNotification(String.format(ResManager.loadKDString("考核计划中存在评估对象/考核执行计划，%s不可修改", "SchemeBaseInfoEdit_8", "opmc-epa-formplugin", new Object[0]), localeValue));
            return true;
        }
        return false;
    }

    /**
     * 撤销修改时间
     *
     * @param key         字段key
     * @param changedArgs 变动参数
     */
    private void cancelTimeChange(String key, PropertyChangedArgs changedArgs) {
        AbstractFormDataModel model = ((AbstractFormDataModel) getModel());
        // The flag wraps the write-back so the propertyChanged raised by setValue returns early in
        // notChangeYearNTag instead of rechecking and reverting again. The old value comes from
        // the first change record.
        getView().getPageCache().put(PRO_NOT_CHANGE, "Y");
        Object oldValue = changedArgs.getChangeSet()[0].getOldValue();
        getModel().setValue(key, oldValue);
        getView().getPageCache().put(PRO_NOT_CHANGE, "N");
    }

    /**
     * 周期类型发生变化时的动作
     *
     * @param changedArgs 属性发生变化
     */
    private void changeCycleType(PropertyChangedArgs changedArgs) {
        // Kept as a separate step so the cycle type case in propertyChanged stays a single call.
        clearCycleInfo(changedArgs);
    }

    private void setTimeTagControl() {
        // Fills only empty time tags with the new cycle type's defaults, then revalidates and
        // refreshes the summary panels; clearMpRule calls it after nulling the cycle fields.
        DynamicObject cycleType = getModel().getDataEntity().getDynamicObject("cycletype");
        if (!HRObjectUtils.isEmpty(cycleType)) {
            setTimeStampDefault(cycleType.getLong("id"));
        }
        validateTimeTag();
        this.setMpRuleVisible();
    }

    /**
     * 校验起始年份小于等于终止年份、起始时间标签小于等于结束时间标签
     *
     * @return boolean
     */
    private boolean validateTimeTag() {
        // The only failing case needs both tags set, tag names starting with the same character,
        // equal start and end years, and a start tag id greater than the end tag id. Example: same
        // year, start id 5 and end id 3 fails; different years always pass.
        DynamicObject startTimeTag = getModel().getDataEntity().getDynamicObject("starttimetag");
        DynamicObject endTimeTag = getModel().getDataEntity().getDynamicObject("endtimetag");
        Date startYear = getModel().getDataEntity().getDate("startyear");
        Date endYear = getModel().getDataEntity().getDate("endyear");

        // 时间标签同期,比较起始时间标签和结束时间标签
        if (!HRObjectUtils.isEmpty(startTimeTag) && !HRObjectUtils.isEmpty(endTimeTag)
                && endTimeTag.getString("name").substring(0, 1).equals(startTimeTag.getString("name").substring(0, 1))
                && startYear != null && startYear.equals(endYear)
                && startTimeTag.getLong("id") > endTimeTag.getLong("id")) {

            getView().showErrorNotification(ResManager.loadKDString("[起始年份]应小于或等于[终止年份]", "SchemeBaseInfoEdit_9", "opmc-epa-formplugin", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * 设置考核周期控件逻辑(时间年份控件、时间标签)
     */
    private void setTimeControl() {
        // The cycle type is read as a string only to test whether one is chosen; without one, only
        // validateTimeTag runs.
        String cycleType = getModel().getDataEntity().getString("cycletype");
        if (HRStringUtils.isNotEmpty(cycleType)) {
            Date startYear = getModel().getDataEntity().getDate("startyear");
            // 起始年份设置默认时间
            if (HRObjectUtils.isEmpty(startYear)) {
                Date curYear;
                try {
                    // Formats today's date and parses it back with the "yyyy" pattern to get a
                    // year value. Setting startyear raises a change event whose handler calls this
                    // method again, and the re-run then sets the minimum end year.
                    curYear = HRDateTimeUtils.parseDate(HRDateTimeUtils.formatDate(new Date()), "yyyy");
                    getModel().setValue("startyear", curYear);
                } catch (ParseException e) {
                    LOGGER.error("assess scheme base info format error !", e);
                    getView().showErrorNotification(ResManager.loadKDString("绩效考核方案基本信息日期格式错误，请联系管理员", "SchemeBaseInfoEdit_10", "opmc-epa-formplugin", new Object[0]));
                }
            } else {
                // 设置终止年份最小日期，不能小于起始年份
                DateEdit dateEdit = (DateEdit) getControl("endyear");
                // The end year picker cannot go below the start year; this runs only when a start
                // year already exists.
                dateEdit.setMinDate(startYear);
            }

            Date endYear = getModel().getDataEntity().getDate("endyear");
            // 起始年份设置最大日期，不能大于终止年份
            if (!HRObjectUtils.isEmpty(endYear)) {
                DateEdit dateEdit = (DateEdit) getControl("startyear");
                // Mirrors the rule above: the start year picker cannot go past the end year.
                dateEdit.setMaxDate(endYear);
            }
        }
        // Runs even without a cycle type. The boolean result is ignored, so only the error
        // notification matters here.
        validateTimeTag();
    }

    private boolean generateExecuteScheme() {
        // A primary key of 0 is an unsaved scheme, which cannot have execute schemes, so no query
        // is made. Any returned row means the cycle fields are locked.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue != 0L) {
            DynamicObject[] executeSchemes = EXECUTE_SCHEME_APPLICATION_SERVICE.queryListBySchemeId(pkValue, "");
            return executeSchemes.length != 0;
        }
        return false;
    }

    /**
     * 判断生成评估对象
     *
     * @return 是否存在
     */
    private boolean generateAssessObject() {
        // Uses the same zero-key shortcut as generateExecuteScheme, applied to the assessment
        // objects of this scheme.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue != 0L) {
            DynamicObject[] assessObject = ASSESS_OBJECT_APPLICATION_SERVICE.queryPerffileBySchemeId(pkValue);
            return assessObject.length != 0;
        }
        return false;
    }

    /**
     * 判断是否存在考核活动
     *
     * @return 是否存在
     */
    private boolean generateAssessActivity() {
        // Uses the same zero-key shortcut, for activities that reference this scheme.
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        if (pkValue != 0L) {
            DynamicObject[] activities = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryActivityBySchemeId(pkValue);
            return activities.length != 0;
        }
        return false;
    }

    /**
     * 确认弹窗回调
     *
     * @param event 关闭事件事件对象
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // Each case matches the callback id of one confirm dialog: clearCycleInfo,
        // setDefaultValidateOrg, checkOrgEntryForDel and changeCycleTypeCallBack, respectively.
        // Every handler treats MessageBoxResult.Yes as confirmation.
        switch (callBackId) {
            case "cycletype":
                // 考核周期类型的弹窗回调逻辑
                changeCycleTypeCallBack(event);
                break;
            case "iscontainlower":
                // 适用组织是否包含下级处理逻辑
                changeOrgIsContainLowerCallBack(event);
                break;
            case DELETE_ORG_ENTRY:
                // 适用组织删除回调逻辑
                deleteOrgEntryCallBack(event);
                break;

            case MP_RULE:
                //开启汇总后，切换考核周期弹窗,点击"是"进行周期的切换并清空汇总方式配置的表单数据
                changeMpRuleCallBack(event);
                break;
            default:
                break;
        }
    }

    /**
     * 改变汇总规则回调
     *
     * @param event 确认框的返回点击事件
     */
    private void changeMpRuleCallBack(MessageBoxClosedEvent event) {
        // Yes applies the cycle type switch and clears the summary rule; Cancel restores the
        // previous cycle type held in the page cache.
        if (MessageBoxResult.Yes == event.getResult()) {
            // 删除汇总配置规则
            this.clearMpRule();
        } else if (MessageBoxResult.Cancel == event.getResult()) {
            // 考核周期类型恢复选中状态
            cycleTypeCancelChange();
        }
    }

    /**
     * 清理汇总规则
     */
    private void clearMpRule() {
        // 考核周期信息恢复默认
        for (int i = 0; i < CYCLE_INFO.length; i++) {
            // The cycle fields are nulled first so the default setters that follow, which fill
            // only empty fields, apply the new cycle type's start year and tags.
            getModel().setValue(CYCLE_INFO[i], null);
        }
        // 重新设置年份及时间标签默认值
        setTimeControl();
        setTimeTagControl();
        setCycleInfoEnableByCycleType();
        // 期间单独考核恢复为未选中状态
        resetPeriodAssessInfo();
        // Runs after resetPeriodAssessInfo so the rebuilt VO reflects a scheme without period
        // rows.
        this.updateVoCache();
        this.setMpRuleVisible();
        this.getModel().setValue("mpruleformula", null);
        this.getView().updateView("mpruleformula");
    }

    /**
     * 删除适用组织回调
     *
     * @param event 关闭事件事件对象
     */
    private void deleteOrgEntryCallBack(MessageBoxClosedEvent event) {
        // Only Yes deletes. Each selected row is sorted into one of three groups: a saved row
        // whose organisation has evaluation objects in activities fails with a message, a saved
        // row without them is queued, and a row added in this session is deleted directly.
        if (MessageBoxResult.Yes == event.getResult()) {
            // 查询已保存的适用组织
            long schemeId = getModel().getDataEntity().getLong("id");
            DynamicObject savedSchemes = SCHEME_APPLICATION_SERVICE.queryOrgEntryById(schemeId);
            DynamicObjectCollection orgEntryEntity = savedSchemes.getDynamicObjectCollection("orgentryentity");
            // The saved entry ids come from the database, which separates rows persisted earlier
            // from rows added in the current session.
            Set<Long> savedOrgEntryId = orgEntryEntity.stream().map(org -> (Long) org.getLong("id")).collect(Collectors.toSet());

            // 获取选中行的信息
            EntryGrid entryGrid = (EntryGrid) getView().getControl("orgentryentity");
            int[] selectRows = entryGrid.getSelectRows();
            List<Integer> delRows = new ArrayList<>(selectRows.length);
            int successCount = 0;
            int failCount = 0;
            List<String> failMsg = new ArrayList<>(selectRows.length);
            Map<Long, Boolean> deleteOrgMap = new HashMap<>(selectRows.length);
            // 校验需要删除的行是否存在
            for (int selectRow : selectRows) {
                // 判断当前行是否存在，存在校验其是否加入了评估活动
                if (savedOrgEntryId.contains(this.getModel().getEntryRowEntity("orgentryentity", selectRow).getLong("id"))) {
                    DynamicObject entryRowEntity = getModel().getEntryRowEntity("orgentryentity", selectRow);
                    long orgId = entryRowEntity.getDynamicObject("orgbasedata").getLong("id");
                    boolean isContainLower = entryRowEntity.getBoolean("iscontainlower");
                    // The row's own contain-lower flag is passed to the service with the scheme
                    // and organisation id.
                    boolean exist = SCHEME_APPLICATION_SERVICE.queryOrgIsExistEvalObjInAct(schemeId, orgId, true, isContainLower);
                    if (exist) {
                        failMsg.add(ResManager.loadKDString("{0}：该组织或其下级组织存在评估对象已加入考核活动，不可删除", "SchemeBaseInfoEdit_11", "opmc-epa-formplugin", new Object[]{entryRowEntity.getDynamicObject("orgbasedata").getString("name")}));
                        failCount++;
                    } else {
                        // The map keys on organisation id, so a repeated organisation keeps the
                        // last row's contain-lower flag.
                        deleteOrgMap.put(orgId, isContainLower);
                        delRows.add(selectRow);
                        successCount++;
                    }
                } else {
                    delRows.add(selectRow);
                    successCount++;
                }
            }
            // 对其评估对象进行批量删除
            ASSESS_OBJECT_APPLICATION_SERVICE.deleteAssObjByOrgNSchemeId(schemeId, deleteOrgMap);
            // Example: three selected rows, one saved and blocked, one saved and free, one new
            // gives "3 in total, 2 succeeded, 1 failed". Two rows are removed, and objects are
            // deleted for the one saved organisation.
            String title = MessageFormat.format(ResManager.loadKDString("共{0}条数据，成功{1}条，失败{2}条", "SchemeBaseInfoEdit_12", "opmc-epa-business", new Object[0]), selectRows.length, successCount, failCount);
            int[] deleteRows = new int[delRows.size()];
            for (int i = 0; i < deleteRows.length; i++) {
                deleteRows[i] = delRows.get(i);
            }
            getModel().deleteEntryRows("orgentryentity", deleteRows);
            getView().showMessage(title, String.join("\n", failMsg), MessageTypes.Default);
        }
    }

    /**
     * 适用组织是否包含下级的回调逻辑
     *
     * @param event 消息通信类
     */
    private void changeOrgIsContainLowerCallBack(MessageBoxClosedEvent event) {
        // Uses the entry's current row, the same row setDefaultValidateOrg read when it opened
        // this confirm.
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("orgentryentity");
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("orgentryentity", entryCurrentRowIndex);
        if (MessageBoxResult.Yes == event.getResult()) {
            // 判断下级组织是否存在已加入考核活动的评估对象
            long orgId = entryRowEntity.getDynamicObject("orgbasedata").getLong("id");
            Object pkValue = getModel().getDataEntity().getPkValue();
            // Checks only the organisation's lower organisations, with the third argument false
            // and the fourth true. If any evaluation object is already in an activity, the flag is
            // set back to TRUE; that change event asks nothing, because setDefaultValidateOrg only
            // prompts on unticking.
            boolean isExistEvalObj = SCHEME_APPLICATION_SERVICE.queryOrgIsExistEvalObjInAct((Long) pkValue, orgId, false, true);
            if (isExistEvalObj) {
                getView().showErrorNotification(ResManager.loadKDString("{0}的下级组织中存在评估对象已加入考核活动，不可关闭", "SchemeBaseInfoEdit_13", "opmc-epa-formplugin",
                        new Object[]{entryRowEntity.getDynamicObject("orgbasedata").getString("name")}));
                getModel().setValue("iscontainlower", Boolean.TRUE, entryCurrentRowIndex);
            } else {
                // 删除方案的组织entryEntity中组织的下级组织
                DynamicObjectCollection orgEntryEntity = getModel().getEntryEntity("orgentryentity");
                // Only saved rows (non-zero primary key) go into the map, and a duplicate
                // organisation keeps its first row. The current row already holds its new false
                // flag at this point.
                Map<Long, Boolean> orgIdMap = orgEntryEntity.stream().filter(org -> (Long) org.getPkValue() != 0)
                        .collect(Collectors.toMap(org -> org.getDynamicObject("orgbasedata").getLong("id"), org -> org.getBoolean("iscontainlower"), (x1, x2) -> x1));
                ASSESS_OBJECT_APPLICATION_SERVICE.deleteOrgLowerAssObjByOrgNSchemeId((Long) pkValue, orgIdMap);
            }
        } else if (MessageBoxResult.Cancel == event.getResult()) {
            // 恢复原有值
            getModel().setValue("iscontainlower", Boolean.TRUE, entryCurrentRowIndex);
        }
    }

    /**
     * 变更周期类型回调
     *
     * @param event 消息通信类
     */
    private void changeCycleTypeCallBack(MessageBoxClosedEvent event) {
        // Yes rechecks the lock before applying the switch. If downstream data exists, the old
        // type is restored. Otherwise a second MP_RULE confirm is shown when the summary feature
        // is on, or the cycle data is cleared at once and the summary switched off.
        if (MessageBoxResult.Yes == event.getResult()) {
            // 判断是否能修改周期类型
            if (generateExecuteScheme() || generateAssessActivity() || generateAssessObject()) {
                String localeValue = getModel().getDataEntity().getDataEntityType().getProperties().get("cycletype").getDisplayName().getLocaleValue();
                getView().showErrorNotification(String.format(ResManager.loadKDString("考核计划中存在评估对象/考核执行计划，%s不可修改", "SchemeBaseInfoEdit_8", "opmc-epa-formplugin", new Object[0]), localeValue));
                cycleTypeCancelChange();
                return;
            }
            // 汇总功能开启时，需要提示清空汇总配置
            if (PERF_PARAM_CONFIG_APPLICATION_SERVICE.isOpenPerfSum()) {
                ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(MP_RULE, this);
                this.getView().showConfirm(ResManager.loadKDString("修改后结果汇总计算规则将清空，确定继续吗？", "SchemeBaseInfoEdit_14", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmListener);
            } else {
                this.clearMpRule();
                this.getModel().setValue(IS_NEEDMPGENWAY, false);
            }
        } else if (MessageBoxResult.Cancel == event.getResult()) {
            // 考核周期类型恢复选中状态
            cycleTypeCancelChange();
        }
    }

    /**
     * 设置期间单独考核恢复为未选中状态
     */
    private void resetPeriodAssessInfo() {
        // Setting FALSE raises a change event whose processPeriodConf call removes every period
        // row.
        getModel().setValue("isperiodassess", Boolean.FALSE);
    }

    /**
     * 考核周期类型恢复改变前状态
     */
    private void cycleTypeCancelChange() {
        AbstractFormDataModel model = ((AbstractFormDataModel) getModel());
        // The restore runs between beginInit and endInit so it does not pass through
        // propertyChanged and reopen the cycle type confirm; updateView then pushes the restored
        // value to the client.
        model.beginInit();
        Long cycleTypeId = Long.valueOf(getPageCache().get("cycletype"));
        getModel().setValue("cycletype", cycleTypeId);
        getView().updateView("cycletype");
        model.endInit();
    }

    /**
     * 清理考核周期中的其他信息
     *
     * @param changedArgs 属性发生变化
     */
    private void clearCycleInfo(PropertyChangedArgs changedArgs) {
        // 已录入其他考核周期信息给出提示
        if (hasAssessCycleInfo()) {
            // When cycle data is filled, the old type id is cached for rollback and a confirm is
            // shown. The new type stays in the model until the answer arrives.
            long cycleTypeId = ((DynamicObject) changedArgs.getChangeSet()[0].getOldValue()).getLong("id");
            getView().getPageCache().put("cycletype", String.valueOf(cycleTypeId));
            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener("cycletype", this);
            getView().showConfirm(ResManager.loadKDString("若切换周期类型，已编辑的其他考核周期信息将无法恢复，确定要切换吗？", "SchemeBaseInfoEdit_15", "opmc-epa-formplugin", new Object[0]), MessageBoxOptions.OKCancel, confirmListener);
        } else {
            // 当前状态恢复为默认
            resetPeriodAssessInfo();
            setCycleInfoEnableByCycleType();
        }
        // A first selection (old value null) rebuilds the VO and the panels; clearing the type
        // (new value null) only rebuilds the VO.
        if (changedArgs.getChangeSet()[0].getOldValue() == null) {
            this.updateVoCache();
            this.setMpRuleVisible();
        } else if (changedArgs.getChangeSet()[0].getNewValue() == null) {
            this.updateVoCache();
        }
    }

    /**
     * 判断是否存在考核周期信息
     *
     * @return 是否存在
     */
    private boolean hasAssessCycleInfo() {
        // Returns on the first of the five cycle fields that is not empty.
        for (int i = 0; i < CYCLE_INFO.length; i++) {
            if (!HRObjectUtils.isEmpty(getModel().getValue(CYCLE_INFO[i]))) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据是否已选周期类型，控制考核周期信息的可用性
     */
    private void setCycleInfoEnableByCycleType() {
        DynamicObject cycleType = getModel().getDataEntity().getDynamicObject("cycletype");
        // No cycle type disables the cycle fields; a chosen one enables them and applies its
        // defaults.
        if (HRObjectUtils.isEmpty(cycleType)) {
            setCycleInfoEnable(null, Boolean.FALSE);
        } else {
            setCycleInfoEnable(cycleType.getLong("id"), Boolean.TRUE);
        }
    }

    /**
     * 操作执行前事件
     *
     * @param args 操作参数
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source = (FormOperate) args.getSource();
        // The scheme id is put into the show parameter's custom params on every operation, before
        // the status check runs.
        getView().getFormShowParameter().setCustomParam("schemeId", (Long) getModel().getDataEntity().getPkValue());
        SchemeStatusValidateUtils.checkSchemeStatusValidate(args, getView());
        // Deleting organisation rows may be cancelled here in favour of a confirm, and the actual
        // delete then continues in deleteOrgEntryCallBack.
        if (DELETE_ORG_ENTRY.equals(source.getOperateKey())) {
            // 打开提问窗口
            checkOrgEntryForDel(args);
        } else if (HRStringUtils.equals("deleteperiodconf", source.getOperateKey())
                || HRStringUtils.equals("newperiodconf", source.getOperateKey())) {
            // 删除/新增期间考核配置，若存在执行计划/评估对象/考核活动，不允许删除/新增
            if (generateExecuteScheme() || generateAssessActivity() || generateAssessObject()) {
                // Adding or removing a period configuration counts as changing cycle info, so the
                // same three existence checks cancel it.
                getView().showErrorNotification(ResManager.loadKDString("考核计划中存在评估对象/考核执行计划，考核周期信息不可修改",
                        "SchemeBaseInfoEdit_16", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
        if ("mpruleset".equals(source.getOperateKey())) {
            // The mpruleset operation itself is always cancelled; it only opens the modal rule
            // form, whose result comes back in closedCallBack.
            args.setCancel(true);
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("epa_mpruleset");
            formShowParameter.setCloseCallBack(new CloseCallBack(this, "mpruleset"));
            formShowParameter.setCustomParam("scheme", this.getModel().getValue("id"));
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The dialog receives the cached VO when present. Otherwise it receives a VO built
            // from the linked rule, and it gets no tempvo at all when neither exists.
            if (StringUtils.isEmpty(this.getView().getPageCache().get("tempvo"))) {
                if (this.getModel().getValue("mprule") != null) {
                    MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
                    List<MpRuleSetEntryVO> entryentities = new ArrayList(10);
                    MpRuleUtils.buildVoByMpRule((DynamicObject)this.getModel().getValue("mprule"), mpRuleSetVO, entryentities);
                    formShowParameter.setCustomParam("tempvo", JSON.toJSON(mpRuleSetVO));
                }
            } else {
                formShowParameter.setCustomParam("tempvo", this.getView().getPageCache().get("tempvo"));
            }

            this.getView().showForm(formShowParameter);
        } else if ("save".equals(source.getOperateKey())) {
            // The required-formula flag must be set before the framework validates the record; the
            // summary rule is then saved and linked.
            this.setMustInputValue();
            this.setMpRuleDefault();
        }

    }

    /**
     * 操作执行后事件
     *
     * @param args 操作参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate) args.getSource();
        // After a successful save, every organisation row is now persisted. The map of
        // organisation id to contain-lower flag, where a duplicate keeps its first row, drives
        // removal of lower-organisation assessment objects.
        if ("save".equals(source.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // 删除评估对象
            DynamicObjectCollection orgEntryEntity = this.getModel().getEntryEntity("orgentryentity");
            Object pkValue = this.getModel().getDataEntity().getPkValue();
            Map<Long, Boolean> orgIdMap = orgEntryEntity.stream().collect(Collectors.toMap(org -> org.getDynamicObject("orgbasedata").getLong("id"), org -> {
                return org.getBoolean("iscontainlower");
            }, (x1, x2) -> {
                return x1;
            }));
            ASSESS_OBJECT_APPLICATION_SERVICE.deleteOrgLowerAssObjByOrgNSchemeId((Long)pkValue, orgIdMap);
            // The page stays in EDIT after save, including a save that created the record from
            // ADDNEW.
            this.getView().getFormShowParameter().setStatus(OperationStatus.EDIT);
        } else if (!HRStringUtils.equals(source.getOperateKey(), "newperiodconf")) {
            if (HRStringUtils.equals(source.getOperateKey(), "neworgentry")) {
                this.getModel().setValue(ORG_F_7, null);
                BasedataEdit orgF7 = (BasedataEdit)this.getControl(ORG_F_7);
                orgF7.click();
            }
        } else {
            this.getModel().setValue(CYCLE_TYPE_F_7, null);
            BasedataEdit cycleTypeF7 = (BasedataEdit)this.getControl(CYCLE_TYPE_F_7);
            DynamicObject cycleType = (DynamicObject)this.getModel().getValue("pcycletype", this.getPeriodConfSelectRow());
            cycleTypeF7.setQFilter(CycleTypeFilterEnum.getFilterById(cycleType.getLong("id")));
            cycleTypeF7.click();
        }

    }

    /**
     * 显示提示信息
     *
     * @param args 操作参数
     */
    private void checkOrgEntryForDel(BeforeDoOperationEventArgs args) {
        long schemeId = getModel().getDataEntity().getLong("id");
        int entryCurrentRowIndex = getModel().getEntryCurrentRowIndex("orgentryentity");
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("orgentryentity", entryCurrentRowIndex);
        // A saved row is either the current row or any selected row with a non-zero id.
        boolean hasSavedRow = entryRowEntity.getLong("id") != 0;
        for (int selectRow : ((EntryGrid) getView().getControl("orgentryentity")).getSelectRows()) {
            hasSavedRow = hasSavedRow || getModel().getEntryRowEntity("orgentryentity", selectRow).getLong("id") != 0;
        }
        // Only saved rows of a saved scheme need a confirm. The operation is cancelled and the
        // delete continues in deleteOrgEntryCallBack. Unsaved rows delete normally.
        if (schemeId != 0 && hasSavedRow) {
            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(DELETE_ORG_ENTRY, this);
            getView().showConfirm(ResManager.loadKDString("将立即删除该组织下已加入绩效考核方案的评估对象，确认删除吗？", "SchemeBaseInfoEdit_17", "opmc-epa-formplugin", new Object[0]),
                    MessageBoxOptions.OKCancel, confirmListener);
            // 中止事件
            args.setCancel(true);
        }
    }

    /**
     * 设置考核周期控件可用性
     *
     * @param CycleTypeId 考核周期类别
     * @param enable      是否启用
     */
    private void setCycleInfoEnable(Long CycleTypeId, Boolean enable) {
        // Enabling also applies default years and time tags for the type. Disabling, where the
        // type id is null, only locks the six fields and leaves their values in place.
        if (enable) {
            setTimeControl();
            setTimeStampDefault(CycleTypeId);
        }
        this.getView().setEnable(enable, new String[]{"cyclescheme", "startyear",
                "starttimetag", "endyear",
                "endtimetag", "isperiodassess"});
    }

    /**
     * 设置默认时间标签
     *
     * @param CycleTypeId 考核周期类别
     */
    private void setTimeStampDefault(Long CycleTypeId) {
        // Only empty tags are filled, so a user's choice survives. A type with no mapped enum sets
        // the tag to null.
        if (HRObjectUtils.isEmpty(getModel().getValue("starttimetag"))) {
            TimeStampEnums startTimeStamp = TimeStampEnums.getStartTimeStampByType(CycleTypeId);
            getModel().setValue("starttimetag", startTimeStamp == null ? null : startTimeStamp.getId());
        }
        if (HRObjectUtils.isEmpty(getModel().getValue("endtimetag"))) {
            TimeStampEnums endTimeStamp = TimeStampEnums.getEndTimeStampByType(CycleTypeId);
            getModel().setValue("endtimetag", endTimeStamp == null ? null : endTimeStamp.getId());
        }
    }


    /**
     * 绑定数据前事件
     *
     * @param event 事件源
     */
    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // 加载基本信息后进行权限校验
        long schemeId = (Long) getModel().getDataEntity().getPkValue();
        if (schemeId != 0) {
            boolean modifyDataPermission = AssessSchemePermissionUtils.checkModifyDataPermission(schemeId);
            if (!modifyDataPermission) {
                this.getView().setStatus(OperationStatus.VIEW);
            }
        }
        String schStatus = getModel().getDataEntity().getString("schstatus");
        if (schStatus.equals("20")) {
            this.getView().setStatus(OperationStatus.VIEW);
        }
    }

    /**
     * 绑定数据后事件
     *
     * @param eventObject 事件源
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        initTips();
        // Row 0 of the period card mirrors the header cycle type, so its delete label is hidden
        // and its pcycletype is locked.
        CardEntry periodConfCard = (CardEntry) this.getView().getControl("periodconfentity");
        periodConfCard.setChildVisible(false, 0, new String[]{DELETE_PERIOD_CONF_LAB});
        periodConfCard.setChildEnable(false, 0, new String[]{"pcycletype"});
        // An empty mpgenway gets the default 1 before setMpRuleVisible parses it for the
        // required-formula rule.
        if (this.getModel().getValue(MP_GENWAY) == null || "".equals(this.getModel().getValue(MP_GENWAY))) {
            this.getModel().setValue(MP_GENWAY, 1);
            this.getView().updateView(MP_GENWAY);
        }
        setMpRuleVisible();
        // 处理新增期间配置入口显隐
        processNewPeriodConfEnable();
    }

    /**
     * 新增期间配置行后刷新新增入口显隐
     *
     * @param e 新增行事件参数
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only period configuration rows affect the add-period controls.
        String name = e.getEntryProp().getName();
        if (HRStringUtils.equals(name, "periodconfentity")) {
            processNewPeriodConfEnable();
        }
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Removing a period row also changes the rule's source data, so the VO is rebuilt and the
        // formula cleared; organisation rows are ignored here.
        String name = e.getEntryProp().getName();
        if (HRStringUtils.equals(name, "periodconfentity")) {
            processNewPeriodConfEnable();

            this.updateVoCache();
            this.setMpRuleVisible();
            this.getModel().setValue("mpruleformula", null);
            this.getView().updateView("mpruleformula");
        }
    }

    /**
     * 处理新增期间配置的可用性、显隐逻辑
     *
     */
    private void processNewPeriodConfEnable() {

        CardEntry periodConfCard = (CardEntry) this.getView().getControl("periodconfentity");
        periodConfCard.setChildVisible(false, 0, new String[]{DELETE_PERIOD_CONF_LAB});
        // endIndex comes from the card's entry data and bounds the loop over card rows.
        int endIndex = periodConfCard.getEntryData().getEndIndex();

        for (int i = 0; i < endIndex; i++) {
            // The last row shows the add entry and hides the connector; other rows do the
            // opposite. For endIndex 3, rows 0 and 1 show connectors and row 2 shows the add
            // entry. At 5, no row offers the add entry.
            boolean isShowNewPeriodConfAp = i == endIndex - 1;

            periodConfCard.setChildVisible(!isShowNewPeriodConfAp, i, new String[]{"connectlab"});
            if (endIndex == 5) {
                isShowNewPeriodConfAp = false;
            }
            periodConfCard.setChildVisible(isShowNewPeriodConfAp, i, new String[]{"newperiodconfap"});
        }

        DynamicObject cycleType = getModel().getDataEntity().getDynamicObject("cycletype");
        Boolean isPeriodAssess = (Boolean) getModel().getValue("isperiodassess");
        // 周期方案可用性
        this.getView().setEnable(Boolean.valueOf(cycleType != null && !isPeriodAssess), new String[]{"cyclescheme"});
    }

    /**
     * F7选择前过滤
     *
     * @param evt 事件源
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String fieldKey = evt.getProperty().getName();
        switch (fieldKey) {
            case "cyclescheme":
            case "starttimetag":
            case "endtimetag":
                // The cycle scheme and both tag pickers list only records of the header cycle
                // type, and are left unfiltered when none is chosen.
                QFilter qFilter = buildFilter();
                if (!HRObjectUtils.isEmpty(qFilter)) {
                    ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                }
                break;
            case ORG_F_7:
                ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
                // 从适用组织里过滤掉已存在的组织
                DynamicObjectCollection filteredNullObject = (DynamicObjectCollection) this.getModel().getEntryEntity("orgentryentity").stream().filter((org) -> {
                    return !HRObjectUtils.isEmpty(org.getDynamicObject("orgbasedata"));
                }).collect(Collectors.toCollection(DynamicObjectCollection::new));
                List<Long> ids = filteredNullObject.stream().map((org) -> {
                    return org.getDynamicObject("orgbasedata").getLong("id");
                }).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(ids)) {
                    // Unlike the other cases, this sets the list filter instead of appending to
                    // its QFilters.
                    showParameter.getListFilterParameter().setFilter(new QFilter("id", "not in", ids));
                }
                break;
            case P_CYCLE_SCHEME:
                // 周期方案添加过滤条件
                this.addCycleSchemeFilter(evt);
                break;
            case CYCLE_TYPE_F_7:
                // The close callback lets closedCallBack handle the helper F7's result, including
                // closing without a choice.
                evt.getFormShowParameter().setCloseCallBack(new CloseCallBack(this, CYCLE_TYPE_F_7));
                break;
            default:
                break;
        }

    }

    /**
     * 增加考核周期过滤
     */
    private void addCycleSchemeFilter(BeforeF7SelectEvent evt) {
        // Uses the event's row, so each period row lists only schemes of its own pcycletype.
        int row = evt.getRow();
        DynamicObject pCycleType = (DynamicObject) this.getModel().getValue("pcycletype", row);
        QFilter qFilter = new QFilter("cycletype", "=", pCycleType.getLong("id"));
        if (!HRObjectUtils.isEmpty(qFilter)) {
            ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
            showParameter.getListFilterParameter().getQFilters().add(qFilter);
        }
    }

    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(CYCLE_TYPE_F_7, fieldKey)) {
            // The current row count is the index of the row about to be appended, which then
            // receives the helper F7's value as its cycle type.
            int newRow = this.getModel().getEntryEntity("periodconfentity").size();
            getModel().createNewEntryRow("periodconfentity");
            if (newRow >= 0) {
                getModel().setValue("pcycletype", getModel().getValue(CYCLE_TYPE_F_7), newRow);
            }

            // A new period changes the rule's source, so the VO is rebuilt, the panels refreshed
            // and the formula cleared.
            this.updateVoCache();
            this.setMpRuleVisible();
            this.getModel().setValue("mpruleformula", null);
            this.getView().updateView("mpruleformula");
        } else if (HRStringUtils.equals(ORG_F_7, fieldKey)) {
            // orgf7 returns a collection of picked items, each turned into one organisation row.
            DynamicObjectCollection orgDyColl = (DynamicObjectCollection) this.getModel().getValue(ORG_F_7);
            this.addOrgEntry(ORG_F_7, orgDyColl);
        } else if (HRStringUtils.equals(ADMIN_ORG, fieldKey) && getView().getModel().getEntryEntity("orgentryentity").size() == 0) {
            DynamicObjectCollection orgDyColl = new DynamicObjectCollection();
            if (this.getModel().getValue(ADMIN_ORG) != null) {
                orgDyColl.add((DynamicObject) this.getModel().getValue(ADMIN_ORG));
                this.addOrgEntry(ADMIN_ORG, orgDyColl);
            }
        }
    }

    /**
     * 根据方案重建汇总规则缓存并清空汇总公式
     */
    private void updateVoCache() {
        MpRuleSetVO mpRuleSetVO = new MpRuleSetVO();
        List<MpRuleSetEntryVO> entryentities = new ArrayList(10);
        mpRuleSetVO.setEntryentities(entryentities);
        // Always rebuilds from the current scheme and overwrites the cache, so edits returned from
        // the mpruleset dialog are discarded.
        MpRuleUtils.buildMpRuleFromScheme(mpRuleSetVO, entryentities, (AbstractFormDataModel)this.getModel());
        this.getView().getPageCache().put("tempvo", JSON.toJSONString(mpRuleSetVO));
        this.getModel().setValue("mpruleformula", null);
        this.getView().updateView("mpruleformula");
        CardEntry periodConfCard = (CardEntry)this.getView().getControl("periodconfentity");
        int endIndex = periodConfCard.getEntryData().getEndIndex();
        // One remaining card row means only the row that mirrors the header is left, so period
        // assessment is unticked and that change removes the row.
        if (endIndex == 1) {
            this.getModel().setValue("isperiodassess", false);
        }
    }

    /**
     * 批量新增适用组织行
     *
     * @param adminOrg  来源字段key
     * @param orgDyColl 组织集合
     */
    private void addOrgEntry(String adminOrg, DynamicObjectCollection orgDyColl) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // Rows are created in init mode so each new cell raises no change event, and updateView
        // then renders the whole entry.
        model.beginInit();
        TableValueSetter vs = new TableValueSetter(new String[0]);
        vs.addField("orgbasedata", new Object[0]);
        vs.addField("iscontainlower", new Object[0]);
        for (DynamicObject orgDy : orgDyColl) {
            if (HRStringUtils.equals(ORG_F_7, adminOrg)) {
                // orgf7 items keep the organisation under fbasedataid, while admin organisation
                // items are the organisation itself. Every new row starts with contain-lower set
                // to TRUE.
                vs.addRow(new Object[]{orgDy.getDynamicObject("fbasedataid").getPkValue(), Boolean.TRUE});
                continue;
            }
            vs.addRow(new Object[]{orgDy.getLong("id"), Boolean.TRUE});
        }

        model.batchCreateNewEntryRow("orgentryentity", vs);
        model.endInit();
        this.getView().updateView("orgentryentity");
    }

    private int getPeriodConfSelectRow() {
        CardEntry assGroupEntry = (CardEntry)this.getView().getControl("periodconfentity");
        int[] selectRows = assGroupEntry.getSelectRows();
        // Returns the first selected card row, or -1 when none is selected.
        return selectRows.length > 0 ? assGroupEntry.getSelectRows()[0] : -1;
    }

    /**
     * 设置起始年份、终止年份、适用组织及规则的提示信息
     */
    private void initTips() {
        // Each key names a control whose tip text the scheme service builds from the current data
        // entity.
        setTips("startyear");
        setTips("endyear");
        setTips("orgap");
        setTips("ruleap");
    }

    /**
     * 设置对应field的提示语
     *
     * @param key key
     */
    private void setTips(String key) {
        DynamicObject dy = getModel().getDataEntity();
        String tipContent = SCHEME_APPLICATION_SERVICE.getTips(key, dy);
        // A blank tip leaves the control's metadata untouched; otherwise a text tip is pushed to
        // the client.
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            getView().updateControlMetadata(key, props);
        }
    }

    /**
     * 关闭前事件
     *
     * @param e 事件源
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Sets the close event's skip-no-field flag before the page closes.
        e.setSkipNoField(true);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (HRStringUtils.equals(CYCLE_TYPE_F_7, actionId)) {
            Object returndata = closedCallBackEvent.getReturnData();
            // Closing the helper without a choice while only row 0 exists backs out of period
            // assessment, and unticking removes that row.
            if (returndata == null) {
                if (this.getModel().getEntryEntity("periodconfentity").size() == 1) {
                    this.getModel().setValue("isperiodassess", false);
                }
            } else if ((Boolean)this.getModel().getValue("isperiodassess")) {
                int newRow = this.getModel().getEntryEntity("periodconfentity").size();
                this.getModel().createNewEntryRow("periodconfentity");
                if (newRow >= 0) {
                    this.getModel().setValue("pcycletype", ((ListSelectedRowCollection)returndata).get(0).getPrimaryKeyValue(), newRow);
                }
            }

            this.updateVoCache();
            this.setMpRuleVisible();
        }

        if ("mpruleset".equals(actionId)) {
            MpRuleSetVO returndata = (MpRuleSetVO)closedCallBackEvent.getReturnData();
            // A returned rule sets the formula and replaces the cached VO, so the next initFormula
            // and the save path use the edited rule; closing without a result changes nothing.
            if (returndata != null) {
                this.getModel().setValue("mpruleformula", returndata.getMpformula());
                this.getView().updateView("mpruleformula");
                this.getView().getPageCache().put("tempvo", JSON.toJSONString(returndata));
            }
        }

    }

    /**
     * 设置标签文本
     *
     * @param key  标签key
     * @param text 文本
     */
    private void lableSetText(String key, String text) {
        IFormView view = this.getView();
        Label label = (Label)view.getControl(key);
        // A missing label makes this a no-op, and a null text is shown as an empty string.
        if (ObjectUtils.isEmpty(label)) {
            return;
        }
        label.setText(text == null ? "" : text);
    }
}
