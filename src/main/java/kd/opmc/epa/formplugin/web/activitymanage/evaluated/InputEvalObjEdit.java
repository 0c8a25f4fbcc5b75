/*
 * Drives a form where the user picks performance files, assigns evaluation groups and enters a
 * score and an optional level for each row, then joins those rows to the activity passed in the
 * "activity" custom parameter. On new data, afterCreateNewData loads the activity's assessment
 * form and writes the allowed score range, rounding settings, level-mapping flag and
 * level-required flag into the page cache as strings. propertyChanged and the save checks later
 * read those strings back, so any bound that was never cached counts as zero. Toolbar operations
 * open F7 fields, beforeF7Select narrows their lists, and afterF7Select turns the picks into entry
 * rows or group values. The "joinin" operation runs permission, score and object checks first and
 * refreshes the parent list afterwards.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluated;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActEvalObjManageApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssessObjectApplicationService;
import kd.opmc.epa.business.application.service.scheme.AssignManagerApplicationService;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.assessform.entityservice.AssessFormEntityService;
import kd.opmc.epa.business.domain.assessform.service.AssessFormDomainService;
import kd.opmc.epa.business.domain.scheme.entityservice.ExecuteSchemeEntityService;
import kd.opmc.epa.business.utils.EvalObjUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.formplugin.web.utils.EvalObjectVaildatorUtil;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.epa.formplugin.web.utils.permission.ProcessExecutePermissionUtils;
import kd.opmc.pbs.business.domain.perfcecycle.entityservice.PerfLevelEntityService;

/**
 * Form plugin for entering evaluated objects and their scores for one activity. It listens to F7
 * selection on the "group", "groupf7" and "perffilef7" fields. The page cache carries the score
 * range, rounding settings and level flags as strings between events.
 */
public class InputEvalObjEdit extends HRDataBaseEdit implements BeforeF7SelectListener,
    AfterF7SelectListener, ItemClickListener {

    /**
     * Each service is a singleton fetched once when the class loads and shared by every instance
     * of this plugin.
     */
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE =
        AssessRuleApplicationService.getInstance();
    private static final AssessObjectApplicationService ASSESS_OBJECT =
        AssessObjectApplicationService.getInstance();

    private static final AssignManagerApplicationService ASSIGN_MANAGER_APPLICATION_SERVICE =
        AssignManagerApplicationService.getInstance();

    private static final ActEvalObjManageApplicationService ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE =
        ActEvalObjManageApplicationService.getInstance();

    private static final AssessActivityApplicationService ASSESS_ACTIVITY_APPLICATION_SERVICE =
        AssessActivityApplicationService.getInstance();

    private static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE =
        AssessActivityEntityService.getInstance();
    private static final ExecuteSchemeEntityService EXECUTE_SCHEME_ENTITY =
        ExecuteSchemeEntityService.getInstance();

    private static final AssessFormEntityService ASSESS_FORM_ENTITY_SERVICE =
        AssessFormEntityService.getInstance();
    private static final AssessFormDomainService ASSESS_FORM_DOMAIN_SERVICE =
        AssessFormDomainService.getInstance();
    private static final PerfLevelEntityService PERF_LEVEL_ENTITY =
        PerfLevelEntityService.getInstance();

    /**
     * Keys of controls, entry entities and toolbar items. The same strings serve as operate keys
     * in beforeDoOperation and as field keys in the F7 callbacks.
     */
    private static final String PERF_FILE_F7 = "perffilef7";
    private static final String GROUP_F7 = "groupf7";
    private static final String ADD_ASSESS_OBJECT = "addassessobject";
    private static final String ASSESS_OBJECT_ENTRY_ENTITY = "assessobjectentryentity";
    private static final String EMPENTRYENTITY = "empentryentity";
    private static final String SET_GROUP = "setgroup";

    /**
     * Registers this plugin as both the before-F7 and after-F7 listener of the three lookup
     * fields. Without these calls beforeF7Select and afterF7Select would never run for them, so
     * the list filters and the row creation would not happen.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit perffileF7 = getView().getControl(PERF_FILE_F7);
        BasedataEdit group = getView().getControl("group");
        BasedataEdit groupF7 = getView().getControl(GROUP_F7);
        groupF7.addBeforeF7SelectListener(this);
        groupF7.addAfterF7SelectListener(this);
        group.addBeforeF7SelectListener(this);
        group.addAfterF7SelectListener(this);
        perffileF7.addBeforeF7SelectListener(this);
        perffileF7.addAfterF7SelectListener(this);
    }

    /**
     * Runs once when the form's data is created. It needs the "activity" custom parameter; without
     * it nothing is cached, and later validation reads every missing bound as zero.
     */
    @Override
    public void afterCreateNewData(EventObject args) {
        super.afterCreateNewData(args);
        FormShowParameter parameter = this.getView().getFormShowParameter();

        // The custom parameter must be a Long or absent; any other type fails this cast.
        Long activityId = (Long) parameter.getCustomParam("activity");

        if (Objects.isNull(activityId)) {
            return;
        }
        // 查询活动中包含的考核方案
        DynamicObject atcivityDy = ACTIVITY_ENTITY_SERVICE.queryAssessFormByActivity(activityId);
        // An activity without an assessment form, or a form that does not load, gets the 0~0
        // range, so only a score of exactly zero passes validation. The score and level field
        // styling is not applied on these paths.
        if (Objects.isNull(atcivityDy)) {
            setDefualtScoreRange();
            return;
        }
        Long assessFormId = atcivityDy.getLong("assessform.id");
        // 查询当前需要评估方案
        DynamicObject assessForm = ASSESS_FORM_ENTITY_SERVICE.queryAssessFormByPk(assessFormId);
        if (Objects.isNull(assessForm)) {
            setDefualtScoreRange();
            return;
        }

        // 是否可以对映档位
        isScoreMappingLeval(assessFormId);

        // Caches the score range, the rounding settings and the form id, then applies field
        // styling and level options. Both steps read the same loaded assessment form.
        setScoreRange2PageCache(assessForm);
        setScoreAndLevelStyle(assessForm);
    }

    /**
     * Stores "1" or "0" under "isMappinng"; propertyChanged maps a score to a level only when it
     * reads "1".
     */
    private void isScoreMappingLeval(Long assessFormId) {
        IPageCache pageCache = this.getView().getPageCache();
        boolean isMappinng = ASSESS_FORM_DOMAIN_SERVICE.isScoreMappingLeval(assessFormId);
        pageCache.put("isMappinng", isMappinng ? "1" : "0");
    }

    /**
     * Makes the score field required and decides the state of the level field. levelMust ends as
     * "1" only when the isValidateLevel parameter is on, the form has a sumperflevel and
     * isVisibleLevel is on. Every other combination stores "0", which turns off both the automatic
     * level mapping and the level check in checkScore.
     */
    private void setScoreAndLevelStyle(DynamicObject assessForm) {
        // 得分字段必录
        DecimalEdit decimalEdit = getControl("scorefield");
        decimalEdit.setMustInput(true);
        IPageCache pageCache = this.getView().getPageCache();
        FieldEdit combofield = getControl("levelfield");
        //是否必录档位
        boolean isValidateLevel = EvalObjUtils.requireLevelAndScoreParam("isValidateLevel");
        if(isValidateLevel){
            combofield.setMustInput(true);
            pageCache.put("levelMust", "1");
        }else {
            combofield.setMustInput(false);
            pageCache.put("levelMust", "0");
        }
        //是否显示档位
        boolean isVisibleLevel = EvalObjUtils.requireLevelAndScoreParam("isVisibleLevel");
        // 等级方案维度为空视为 不显示档位信息
        DynamicObject sumperflevel = assessForm.getDynamicObject("sumperflevel");
        // Hiding the level field also makes it optional and resets levelMust, overriding the
        // earlier isValidateLevel result, so a hidden field is never demanded.
        if(Objects.isNull(sumperflevel) || !isVisibleLevel){
            this.getView().setVisible(false,"levelfield");
            combofield.setMustInput(false);
            pageCache.put("levelMust", "0");
            return;
        }
        // 构造绩效等级下拉框
        DynamicObject sumPerfLevel = PERF_LEVEL_ENTITY.loadSingle(sumperflevel.getPkValue());
        this.genaratePerfLevelSelect(sumPerfLevel);
    }

    /**
     * Builds the level drop-down from the level scheme's entry rows. Each row's primary key is
     * both the item id and the stored value, and its levelname is the caption. An empty entry
     * collection leaves the combo items unchanged.
     */
    private void genaratePerfLevelSelect(DynamicObject sumPerfLevel) {
        DynamicObjectCollection entryentity = sumPerfLevel.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(entryentity)) {
            return;
        }
        List<ComboItem> combos = new ArrayList<>(10);
        for(DynamicObject entry : entryentity){
            ComboItem item = new ComboItem();
            item.setId(String.valueOf(entry.getPkValue()));
            item.setCaption(new LocaleString(entry.getString("levelname")));
            item.setValue(String.valueOf(entry.getPkValue()));
            combos.add(item);
        }
        ComboEdit comboEdit = getControl("levelfield");
        comboEdit.setComboItems(combos);

    }

    /**
     * Fallback range of 0~0, written as strings that valiateScoreByScoreRange and checkScore parse
     * with new BigDecimal.
     */
    private void setDefualtScoreRange() {
        this.getView().getPageCache().put("maxscore", "0");
        this.getView().getPageCache().put("minscore", "0");
    }

    /**
     * Chooses the score range from evasumlimit and caches it as plain strings. An empty
     * evasumlimit with a score system inherits that system's range, and SUM_LIMIT does the same.
     * APPOINT_SUM_LIMIT uses the form's own limits, NOT_LIMIT widens the system range by the
     * plus/minus area if one exists, and any other value falls back to 0~0.
     */
    private void setScoreRange2PageCache(DynamicObject assessForm) {
        IPageCache pageCache = this.getView().getPageCache();
        // 保留小数位数
        String numaccuracy = assessForm.getString("numaccuracy");
        pageCache.put("numaccuracy", numaccuracy);
        // 保留小数规则
        String scaletype = assessForm.getString("scaletype");
        pageCache.put("scaletype", scaletype);

        DynamicObject scoresystem = assessForm.getDynamicObject("scoresystem");
        String evaSumLimit = assessForm.getString("evasumlimit");
        String limitmaxscore = assessForm.getString("limitmaxscore");
        String limitminscore = assessForm.getString("limitminscore");
        pageCache.put("evaSumLimit", evaSumLimit);
        // propertyChanged parses assessFormId when converting a score to a level.
        pageCache.put("assessFormId", assessForm.getPkValue().toString());
        // With neither a limit mode nor a score system there is nothing to read. This early return
        // also skips the extension point and initScoreRange, so the min and max labels are not
        // set.
        if (HRStringUtils.isEmpty(evaSumLimit) && Objects.isNull(scoresystem)) {

            this.setDefualtScoreRange();
            return;
        }

        // 继承评分体系分值范围
        if (HRStringUtils.isEmpty(evaSumLimit)
            || HRStringUtils.equals(evaSumLimit, EvaSumLimit.SUM_LIMIT.getValue())) {
            pageCache.put("maxscore", scoresystem.getString("maxscore"));
            pageCache.put("minscore", scoresystem.getString("minscore"));
        }
        // 指定合计上下限
        else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.APPOINT_SUM_LIMIT.getValue())) {
            pageCache.put("maxscore", limitmaxscore);
            pageCache.put("minscore", limitminscore);
        }
        // 不设置分值范围，则按照分数单元控制
        else if (HRStringUtils.equals(evaSumLimit, EvaSumLimit.NOT_LIMIT.getValue())) {
            DynamicObjectCollection areaEntry = assessForm.getDynamicObjectCollection("areaconfentry");
            // Keeps only the area rows whose area register is the plus/minus area. Every row must
            // carry an areareg, because its primary key is read directly.
            List<DynamicObject> plusMinusList = areaEntry.stream().filter(entry -> {
                return AssessRuleConstants.PLUS_MINUS_AREA_PK
                    .equals(entry.getDynamicObject("areareg").getPkValue());
            }).collect(Collectors.toList());
            // When several rows match, only the first row's areaconf is used.
            if (CollectionUtils.isNotEmpty(plusMinusList)) {
                // 有加分减分区域，可评分范围需要加减
                Long areaConf = plusMinusList.get(0).getLong("areaconf");
                DynamicObject plusMinusConfigDy = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(areaConf);
                // 加减分后的 最大分数 = 评分体系的最大分数 + 加分上限
                // 加减分后的 最小分数 = 评分体系的最小分数 + 减分上限
                BigDecimal maxScore = scoresystem.getBigDecimal("maxscore").add(plusMinusConfigDy.getBigDecimal("pluslimit"));
                BigDecimal minScore =
                    scoresystem.getBigDecimal("minscore").add(plusMinusConfigDy.getBigDecimal("minuslimit"));
                pageCache.put("maxscore", maxScore.toString());
                pageCache.put("minscore", minScore.toString());
            } else {
                pageCache.put("maxscore", scoresystem.getString("maxscore"));
                pageCache.put("minscore", scoresystem.getString("minscore"));
            }
        } else {
            this.setDefualtScoreRange();
        }
        // 通过扩展点设置可评分范围
        ObjEvaluationUtils.ExtPointSetScope(assessForm,this.getView());

        // Runs after the extension point so the labels show the final cached range, including any
        // change made there.
        initScoreRange();
    }

    /**
     * Copies the cached range into the minlab and maxlab labels; a missing key shows 0.
     */
    private void initScoreRange() {
        IPageCache pageCache = this.getView().getPageCache();
        BigDecimal minscore =
            pageCache.get("minscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("minscore"));
        BigDecimal maxscore =
            pageCache.get("maxscore") == null ? BigDecimal.ZERO : new BigDecimal(pageCache.get("maxscore"));
        Label totalnumlap = getControl("minlab");
        totalnumlap.setText(setNull2Zero(minscore));
        Label sucessnumlab = getControl("maxlab");
        sucessnumlab.setText(setNull2Zero(maxscore));

    }

    /**
     * Expects a non-null value and trims it for display. For example, 100.00 becomes 1E+2 after
     * stripTrailingZeros and "100" after toPlainString, and 87.50 becomes "87.5".
     */
    private String setNull2Zero(BigDecimal num) {
        return num.stripTrailingZeros().toPlainString();
    }

    /**
     * 设置分录字段，并按绩效档案id汇总所属人员、岗位任职和员工
     */
    private Map<Long, DynamicObject[]> getPerffileMapAndTableSetter(DynamicObject[] perffileList,
        TableValueSetter setter) {
        // The field order here fixes the column order of every row that afterF7Select adds:
        // perffile, group, person, empposorgrel, employee, levelfield. The two must change
        // together.
        setter.addField("perffile", new Object[0]);
        setter.addField("group", new Object[0]);
        setter.addField("person", new Object[0]);
        setter.addField("empposorgrel", new Object[0]);
        setter.addField("employee", new Object[0]);
        setter.addField("levelfield", new Object[0]);
        Map<Long, DynamicObject[]> perffileMap = new HashMap(16);
        for (DynamicObject dynamicObject : perffileList) {
            // Slot 0 holds the person, slot 1 the first employment entry's empposorgrel (or null
            // when the file has none), and slot 2 the employee.
            DynamicObject[] perffileMapInfo = new DynamicObject[3];
            perffileMapInfo[0] = dynamicObject.getDynamicObject("person");
            DynamicObjectCollection empentryentity = dynamicObject.getDynamicObjectCollection(EMPENTRYENTITY);
            if (CollectionUtils.isNotEmpty(empentryentity)) {
                perffileMapInfo[1] = empentryentity.get(0).getDynamicObject("empposorgrel");
            }
            // The array is stored by reference, so filling slot 2 after the put still reaches the
            // map. A duplicate id in perffileList replaces the earlier entry.
            perffileMap.put(dynamicObject.getLong("id"), perffileMapInfo);
            perffileMapInfo[2] = dynamicObject.getDynamicObject("employee");
        }
        return perffileMap;
    }

    /**
     * Loads the full performance file records for the picked ids, which must carry person,
     * employee and empentryentity for the row mapping.
     */
    private DynamicObject[] queryPerffileListByIds(List<Long> ids) {
        return ASSESS_OBJECT.getPerffileListByIds(ids);
    }

    /**
     * Registers the setgroup and addassessobject toolbar items, whose operations are then handled
     * in beforeDoOperation.
     */
    @Override
    public void addItemClickListeners(String... itemKeys) {
        super.addItemClickListeners(itemKeys);
        this.addClickListeners(SET_GROUP, ADD_ASSESS_OBJECT);
    }

    /**
     * Handles only scorefield changes. The new score is rounded with the cached numaccuracy and
     * scaletype, checked against the cached range, optionally mapped to a level, and written back
     * to the same row.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IPageCache pageCache = this.getView().getPageCache();
        String propertyName = e.getProperty().getName();
        if ("scorefield".equals(propertyName)) {
            // Only the first change in the set is read, and a cleared score leaves the row as it
            // is.
            BigDecimal score = (BigDecimal) e.getChangeSet()[0].getNewValue();
            if (null == score) {
                return;
            }
            String numaccuracy = pageCache.get("numaccuracy");
            String scaletype = pageCache.get("scaletype");
            // scaletype "10" selects BigDecimal rounding mode 0 (ROUND_UP), "20" selects mode 1
            // (ROUND_DOWN), and anything else selects mode 4 (ROUND_HALF_UP). With numaccuracy
            // "2", 87.456 becomes 87.46, 87.45 or 87.46 respectively. A non-numeric numaccuracy
            // makes parseInt throw.
            if (StringUtils.isNotEmpty(numaccuracy)) {
                // 按保留小数位数和保留小数规则处理得分
                score = score.setScale(Integer.parseInt(numaccuracy), StringUtils.equals(scaletype, "10") ? 0
                    : StringUtils.equals(scaletype, "20") ? 1 : 4);
            }
            // Validation runs on the rounded score. On failure the handler returns before writing
            // back, so the row keeps the value as typed and checkScore rejects it again at save.
            boolean validateFlage = this.valiateScoreByScoreRange(score, e.getChangeSet()[0]);

            if (!validateFlage) {
                return;
            }
            String levalMust = pageCache.get("levelMust");
            String isMappinng = pageCache.get("isMappinng");
            // 判断是否需要根据得分转化为档位
            boolean isConvertLevelByScore = EvalObjUtils.requireLevelAndScoreParam("isConvertLevelByScore");
            // A level is filled in only when the form maps scores to levels, the
            // isConvertLevelByScore parameter is on and levelMust is "1". Otherwise any level the
            // user chose stays.
            if ("1".equals(isMappinng) && isConvertLevelByScore && HRStringUtils.equals(levalMust, "1")) {
                // 根据绩效考核方案以及得分获取档位级别id
                String levelPk =
                    ASSESS_FORM_DOMAIN_SERVICE.requireLevelPk(Long.parseLong(pageCache.get("assessFormId")),
                        score);
                this.getView().getModel().setValue("levelfield", levelPk, e.getChangeSet()[0].getRowIndex());
            }
            // Writes the rounded value back to the changed row. Rounding again at the same scale
            // changes nothing, so a repeat pass through this handler yields the same score.
            this.getView().getModel().setValue("scorefield", score, e.getChangeSet()[0].getRowIndex());

        }

    }

    /**
     * Bounds are inclusive and an empty cached bound counts as zero. With a cached range of 0~100,
     * 100 passes and 100.01 fails with an error naming 0~100.
     */
    private boolean valiateScoreByScoreRange(BigDecimal score, ChangeData changeData) {
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        BigDecimal maxscoreBig =
            org.apache.commons.lang3.StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig =
            org.apache.commons.lang3.StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);
        if (score.compareTo(minscoreBig) >= 0 && score.compareTo(maxscoreBig) <= 0) {
            return Boolean.TRUE;
        }
        this.getView().showErrorNotification(String.format("%s%s~%s。", ResManager.loadKDString("“绩效评估得分”已超出可评分范围，范围：", "InputEvalObjEdit_0", "opmc-epa-formplugin", new Object[0]), minscoreBig.stripTrailingZeros().toPlainString(),
            maxscoreBig.stripTrailingZeros().toPlainString()));
        return Boolean.FALSE;
    }

    /**
     * Dispatches by operate key: joinin runs the save checks, addassessobject opens the
     * performance file F7, and setgroup opens the group F7.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        switch (source.getOperateKey()) {
            case "joinin":
                checkAssessObjectForSave(args);
                break;
            case ADD_ASSESS_OBJECT:
                createPerffileF7Select();
                break;
            case SET_GROUP:
                createGroupF7Select();
                break;
            default:
                break;
        }
        // Clears the model's changed flag after every operation, including those that only open an
        // F7.
        getModel().setDataChanged(false);

    }

    /**
     * Runs the checks in order, and each failure cancels the operation: the entry-empty check,
     * activity permission, process-execute permission on the parent view, the score and level
     * check, and finally EvalObjectVaildatorUtil on the entry rows.
     */
    private void checkAssessObjectForSave(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection assessObject = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        if (CollectionUtils.isEmpty(assessObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("没有需要保存的数据，请添加数据", "InputEvalObjEdit_1", "opmc-epa-formplugin", new Object[0]));
            args.setCancel(true);
        }
        this.getModel().setDataChanged(false);

        boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
        if (!actPerm) {
            args.setCancel(true);
            return;
        }
        // When the parent view lacks process permission, this form closes and sendFormAction
        // pushes the parent view's queued actions to the client.
        IFormView parentView = this.getView().getParentView();
        boolean permission = ProcessExecutePermissionUtils.checkPermission(parentView);
        if (!permission) {
            this.getView().close();
            this.getView().sendFormAction(parentView);
            args.setCancel(true);
            return;
        }
        // 再次校验分数，是否符合分数要求
        if (!this.checkScore()) {
            args.setCancel(true);
            return;
        }
        // 校验录入的考核对象
        Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
        boolean allSuccess =
            EvalObjectVaildatorUtil.checkEvalObjectWithInput(this.getView(), assessObject, activityId);
        if (!allSuccess) {
            args.setCancel(true);
        }

    }

    /**
     * Re-validates every grid row at save time, because a score rejected in propertyChanged, or
     * entered before the range was known, can still sit in a row. Each row with no score or an
     * out-of-range score adds an error. Only in-range rows are checked for a missing level, and
     * only when isValidateLevel is on and levelMust is "1". All messages are joined with CRLF into
     * one notification.
     */
    private boolean checkScore() {
        IPageCache pageCache = this.getView().getPageCache();
        String maxscore = pageCache.get("maxscore");
        BigDecimal maxscoreBig =
            org.apache.commons.lang3.StringUtils.isEmpty(maxscore) ? BigDecimal.ZERO : new BigDecimal(maxscore);
        String minscore = pageCache.get("minscore");
        BigDecimal minscoreBig =
            org.apache.commons.lang3.StringUtils.isEmpty(minscore) ? BigDecimal.ZERO : new BigDecimal(minscore);
        // Rows come from the entry grid's data, not from the model's entry collection.
        DynamicObject[] objEntryArrs = this.getEntryEntityDynamicObjectArrs();
        List<String> objMsgList = new ArrayList<>();
        String levalMust = pageCache.get("levelMust");
        for (DynamicObject objEntry : objEntryArrs) {
            BigDecimal score = objEntry.getBigDecimal("scorefield");
            if(null==score){
                String objMsg =
                    ResManager.loadKDString("请填写 {0}（{1}）的绩效评估得分", "InputEvalObjEdit_2", "opmc-epa-formplugin",
                            new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString()});
                objMsgList.add(objMsg);
            }else if (score.compareTo(minscoreBig) >= 0 && score.compareTo(maxscoreBig) <= 0) {
                boolean isValidateLevel = EvalObjUtils.requireLevelAndScoreParam("isValidateLevel");
                if(isValidateLevel){
                    String level = objEntry.getString("levelfield");
                    if(HRStringUtils.equals(levalMust, "1") && HRStringUtils.isEmpty(level)) {
                        String objMsg =
                                ResManager.loadKDString("请填写 {0}（{1}）的绩效评估等级", "InputEvalObjEdit_4", "opmc-epa-formplugin",
                                        new Object[]{objEntry.getString("perffile.name"), objEntry.getString("perffile.billno")});
                        objMsgList.add(objMsg);
                    }
                }

                continue;
            }else{
                String objMsg =
                    ResManager.loadKDString("{0}（{1}）的“绩效评估得分”已超出可评分范围，范围：{2}~{3}。", "InputEvalObjEdit_3", "opmc-epa-formplugin",
                            new Object[] {objEntry.getString("perffile.name"), objEntry.getString("perffile.billno"), minscoreBig.stripTrailingZeros().toPlainString(), maxscoreBig.stripTrailingZeros().toPlainString()});
                objMsgList.add(objMsg);
            }
        }
        if(objMsgList.size()>0){
            String checkMsg = String.join("\r\n", objMsgList);
            this.getView().showErrorNotification(checkMsg);
            return Boolean.FALSE;
        }
        return Boolean.TRUE;

    }

    /**
     * Returns the data entities currently held by the assessobjectentryentity grid control.
     */
    private DynamicObject[] getEntryEntityDynamicObjectArrs() {
        EntryGrid entryGrid = this.getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
        EntryData entryData = entryGrid.getEntryData();
        entryData.getEntryKey();
        return entryData.getDataEntitys();
    }

    /**
     * After joinin, the parent list is refreshed and its actions are sent to the client so the new
     * objects show up there.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        if ("joinin".equals(source.getOperateKey())) {
            this.savePerffile2AssessObject();
        }
    }

    private void savePerffile2AssessObject() {
        getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
        // The parent view must be a list view, or this cast fails.
        IListView parentView = (IListView)this.getView().getParentView();
        parentView.invokeOperation("refresh");
        this.getView().sendFormAction(parentView);
    }

    /**
     * 创建考核小组选择基础资料
     */
    private void createGroupF7Select() {
        // Group assignment needs selected rows, because afterF7Select writes the picked group only
        // into the rows selected at that moment. With no selection a tip is shown and no F7 opens.
        EntryGrid entryGrid = this.getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
        int[] rows = entryGrid.getSelectRows();
        if (rows.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "InputEvalObjEdit_5", "opmc-epa-formplugin", new Object[0]));
            return;
        }
        BasedataEdit assessRule = this.getView().getControl(GROUP_F7);
        assessRule.click();

    }

    // 打开绩效档案F7
    private void createPerffileF7Select() {
        // Clicking the basedata field in code opens its F7 list, which first passes through
        // beforeF7Select for filtering.
        BasedataEdit assessRule = this.getView().getControl(PERF_FILE_F7);
        assessRule.click();
    }

    /**
     * Handles the result of each of the three lookups, identified by the key of the control that
     * raised the event.
     */
    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        String fieldKey = ((Control)evt.getSource()).getKey();
        if (PERF_FILE_F7.equals(fieldKey)) {
            DynamicObjectCollection perffileF7Selected =
                getModel().getDataEntity().getDynamicObjectCollection(PERF_FILE_F7);
            DynamicObjectCollection coll = getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY);
            // Collects the ids of files already in the entry, so picking one again does not add a
            // second row. The ids are collected only when the first row has a perffile; otherwise
            // the set stays empty.
            Set<Long> entryIds = null;
            if (null != coll && coll.size() > 0 && null != coll.get(0).getDynamicObject("perffile")) {
                entryIds = coll.stream()
                    .map(assessObject -> assessObject.getDynamicObject("perffile").getLong("id"))
                    .collect(Collectors.toSet());
            } else {
                entryIds = new HashSet<>();
            }
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
            // The activity must exist, since its assgroupentry rows supply the candidate groups.
            DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
            DynamicObjectCollection assgroupentry = activity.getDynamicObjectCollection("assgroupentry");
            DynamicObject[] assessGroup = assgroupentry.stream().map(dy -> dy.getDynamicObject("assgroup"))
                .toArray(DynamicObject[]::new);
            // New rows get the activity's group flagged isdefault, or failing that the first group
            // of the activity, or null when the activity has no groups.
            DynamicObject defaultAssessGroup = Arrays.stream(assessGroup)
                .filter(group1 -> group1.get("isdefault").equals(Boolean.TRUE)).findFirst().orElse(null);
            AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
            // Batch row creation is bracketed by beginInit and endInit, and updateView then
            // redraws the grid with the new rows.
            model.beginInit();
            TableValueSetter setter = new TableValueSetter();
            // Each id comes from the selected item's fbasedataid, which is the referenced
            // performance file.
            List<Long> perffileIds = perffileF7Selected.stream()
                .map(perffile -> perffile.getDynamicObject("fbasedataid").getLong("id"))
                .collect(Collectors.toList());
            DynamicObject[] perffileList = this.queryPerffileListByIds(perffileIds);
            Map<Long, DynamicObject[]> perffileMap = this.getPerffileMapAndTableSetter(perffileList, setter);
            this.getView().getPageCache();
            String levelPk = "";
            Long asseessGroupInit = (null != assessGroup && assessGroup.length > 0) ? assessGroup[0].getLong("id") : null;
            for (DynamicObject perffile : perffileF7Selected) {
                long id = perffile.getDynamicObject("fbasedataid").getLong("id");
                if (!entryIds.contains(id)) {
                    // Each new row supplies values in the field order set by
                    // getPerffileMapAndTableSetter, and levelfield starts as an empty string.
                    // Every picked id must be present in perffileMap, because its array is read
                    // without a null check.
                    setter.addRow(
                        new Object[] {perffile.getDynamicObject("fbasedataid").getLong("id"),
                            HRObjectUtils.isEmpty(defaultAssessGroup) ? asseessGroupInit : defaultAssessGroup.getLong("id"),
                            perffileMap.get(id)[0] != null ? perffileMap.get(id)[0].getLong("id") : null,
                            perffileMap.get(id)[1] != null ? perffileMap.get(id)[1].getLong("id") : null,
                            perffileMap.get(id)[2] != null ? perffileMap.get(id)[2].getLong("id") : null, levelPk});
                }
            }
            model.batchCreateNewEntryRow(ASSESS_OBJECT_ENTRY_ENTITY, setter);
            model.endInit();
            getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
            // Clears the multi-select field for the next pick, after its selection has been copied
            // into rows.
            getModel().setValue(PERF_FILE_F7, null);
        }
        if (GROUP_F7.equals(fieldKey)) {
            DynamicObject dynamicObject = getModel().getDataEntity().getDynamicObject(GROUP_F7);
            // The group field must hold a value here; its id is used for every selected row.
            long groupId = dynamicObject.getLong("id");

            // 从方案管理页面进入时，校验所选小组是否仍在数据权限内
            String pageId = this.getView().getParentView().getPageCache().get("epa_schememanagement");
            // The permission recheck applies only when the parent page cache holds a value
            // containing epa_schememanagement. An empty list from getGroupIds means no
            // restriction, so the update stops only when a non-empty list lacks the picked group.
            if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
                List<Long> groupIds = this.getGroupIds();
                if(!ObjectUtils.isEmpty(groupIds) && !groupIds.contains(groupId)){
                    this.getView().showTipNotification(ResManager.loadKDString("对不起，您的数据权限已发生变更，无法继续操作，请重新刷新页面",
                            "InputEvalObjEdit_6", "opmc-epa-formplugin", new Object[0]));
                    return;
                }
            }

            EntryGrid entryGrid = this.getView().getControl(ASSESS_OBJECT_ENTRY_ENTITY);
            int[] rows = entryGrid.getSelectRows();
            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            model.beginInit();
            // Writes the picked group into each row selected now and keeps its group cell
            // editable.
            for (int i = 0; i < rows.length; ++i) {
                getModel().setValue("group", groupId, rows[i]);
                getView().setEnable(Boolean.TRUE, rows[i], "group");
            }
            model.endInit();
            getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
        }
        // A direct pick on the group field only needs a grid refresh, and nothing happens when the
        // value is null.
        if ("group".equals(fieldKey)) {
            DynamicObject group = (DynamicObject)getModel().getValue("group");
            if (group != null) {
                getView().updateView(ASSESS_OBJECT_ENTRY_ENTITY);
            }
        }
    }

    /**
     * 方案id
     */
    private Long getSchemeId() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return (Long)formShowParameter.getCustomParam("schemeId");
    }

    /**
     * 获取主管人员
     */
    private DynamicObject getManagerData() {
        // Looks up the current user's manager assignment for the scheme. getGroupIds treats a
        // missing result as no group restriction.
        Long schemeId = this.getSchemeId();
        long sysUserId = RequestContext.get().getCurrUserId();
        return ASSIGN_MANAGER_APPLICATION_SERVICE.queryBySchmeIdAndUserId(schemeId, sysUserId);
    }

    /**
     * Adds list filters before an F7 opens, using the activity id from the custom parameter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {

        // Branches on the property name of the field whose F7 is opening.
        String fieldKey = evt.getProperty().getName();
        if(HRStringUtils.isNotEmpty(fieldKey)) {
            Long activityId = (Long)this.getView().getFormShowParameter().getCustomParam("activity");
            if(PERF_FILE_F7.equals(fieldKey)){
                // Builds the exclusion list from the files already joined to the activity, then
                // adds those already in the entry grid, skipping rows that have no file.
                DynamicObject[] allJoinInList =
                    ACT_EVAL_OBJ_MANAGE_APPLICATION_SERVICE.queryEvaObjByActivityId(activityId);
                List<Long> joinInPerffileIds = Arrays.stream(allJoinInList)
                    .map(perffile -> perffile.getDynamicObject("perffile").getLong("id"))
                    .collect(Collectors.toList());
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                // 过滤掉空值
                DynamicObjectCollection filteredEmptyObject =
                    getModel().getEntryEntity(ASSESS_OBJECT_ENTRY_ENTITY).stream()
                        .filter(org -> !HRObjectUtils.isEmpty(org.getDynamicObject("perffile")))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                List<Long> emptyIds = filteredEmptyObject.stream()
                    .map(org -> org.getDynamicObject("perffile").getLong("id")).collect(Collectors.toList());
                joinInPerffileIds.addAll(emptyIds);
                // 排除已加入的绩效档案
                if (CollectionUtils.isNotEmpty(joinInPerffileIds)) {
                    // Both branches restrict the list to billstatus "C" and archivesstatus "1".
                    // The not-in clause is added only when there is something to exclude.
                    showParameter.getListFilterParameter().getQFilters()
                        .add(new QFilter("id", "not in", joinInPerffileIds).and(new QFilter("billstatus", "=", "C"))
                            .and(new QFilter("archivesstatus", "=", "1")));
                } else {
                    showParameter.getListFilterParameter().getQFilters().add(
                        new QFilter("billstatus", "=", "C").and(new QFilter("archivesstatus", "=", "1")));
                }
            }else if(GROUP_F7.equals(fieldKey) || "group".equals(fieldKey)){
                // Both group fields may list only the groups attached to the activity through
                // assgroupentry.
                ListShowParameter showParameter =(ListShowParameter) evt.getFormShowParameter();
                // 限制为活动上的评估小组
                DynamicObject activity = ASSESS_ACTIVITY_APPLICATION_SERVICE.queryOne(activityId);
                DynamicObjectCollection col = activity.getDynamicObjectCollection("assgroupentry");
                List<Long> groupIds = col.stream().map(dy -> dy.getLong("assgroup.id")).collect(Collectors.toList());
                QFilter filter = new QFilter("id", "in", groupIds);
                showParameter.getListFilterParameter().getQFilters().add(filter);

            }
        }
    }

    /**
     * 由主管和管理人员设置的过滤的权限
     */
    private void setFilterParameter(ListShowParameter showParameter) {
        // Applies the manager's group restriction only when the parent page cache marks the scheme
        // management page. An empty group list adds no filter.
        String pageId = this.getView().getParentView().getPageCache().get("epa_schememanagement");
        if(StringUtils.isNotBlank(pageId) && pageId.contains("epa_schememanagement")){
            List<Long> groupIds = this.getGroupIds();
            if(!ObjectUtils.isEmpty(groupIds)){
                QFilter filter = new QFilter("id", "in",groupIds);
                showParameter.getListFilterParameter().getQFilters().add(filter);
            }
        }

    }

    /**
     * 获取小组组织
     */
    private List<Long> getGroupIds(){
        // Returns an empty list when the user has no manager record for the scheme or isgroupcheck
        // is true; otherwise it returns the ids of the manager's assessgroup entries. Callers read
        // an empty list as unrestricted.
        List<Long> groupIds = new ArrayList<>(10);
        DynamicObject manager = this.getManagerData();
        if(!ObjectUtils.isEmpty(manager)) {
            boolean groupCheck = manager.getBoolean("isgroupcheck");
            if(!groupCheck){
                // 选择的是否是全部小组
                DynamicObjectCollection groups = manager.getDynamicObjectCollection("assessgroup");
                groupIds = groups.stream().map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
        }
        return groupIds;
    }

}
