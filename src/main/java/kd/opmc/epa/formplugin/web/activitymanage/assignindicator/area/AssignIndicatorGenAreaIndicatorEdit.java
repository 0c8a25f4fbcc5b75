/*
 * Backs the pop-up form that adds, edits or views one indicator in an area of an evaluation
 * object's generated area instance; the parent view holds the area's indicator rows.
 * loadCustomControlMetas draws the area's fields from the configuration named by the "confid"
 * parameter. afterBindData sets the title, tips, required markers and adjust-score range, and
 * stores the config's required field keys in the page cache under MUST_INPUT. beforeDoOperation
 * reads that list back on save, then checks required fields, name uniqueness within the area and
 * weight or score totals, and cancels the save on failure. afterDoOperation recomputes totals and
 * saves the grandparent view, and beforeClosed clears the change flags on fields set during the
 * save.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator.area;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.activitymanage.ActivityEvaluationObjectApplicationService;
import kd.opmc.epa.business.domain.activitymanage.entityservice.ObjGenAreaInsEntityService;
import kd.opmc.epa.business.domain.activitymanage.service.ActEvalObjManageDomainService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;

/**
 * 分配指标---区域---保存时校验指标名称在区域内唯一
 */
public class AssignIndicatorGenAreaIndicatorEdit extends HRDataBaseEdit {

    /**
     * Instance field initializers run before this constructor body, so validateNumberFiled already
     * holds its four keys when it is passed here, even though it is declared further down.
     */
    public AssignIndicatorGenAreaIndicatorEdit() {
        NumberValidateUtils.removeNotValidateField(validateNumberFiled);
    }

    private static final Log LOG = LogFactory.getLog(AssignIndicatorGenAreaIndicatorEdit.class);
    /**
     * Supplies the area configuration, score system and tip text lookups used in binding, title
     * and bound checks.
     */
    private final AssessActivityApplicationService service = AssessActivityApplicationService.getInstance();
    /**
     * Maps a flow node id to its index and queries evaluation objects by id. Both are needed for
     * the node filter and the status check.
     */
    private final ActEvalObjManageDomainService ACTEVALOBJMANAGE_DOMAIN_SERVICE = ActEvalObjManageDomainService.getInstance();
    /**
     * Loads the object's stored area instance for duplicate and total checks, and recomputes
     * weight and score totals after a successful save.
     */
    private static final ActivityEvaluationObjectApplicationService APP_SERVICE = ActivityEvaluationObjectApplicationService.getInstance();
    private static final ObjGenAreaInsEntityService OBJ_GEN_AREA_INS_ENTITY_SERVICE  = ObjGenAreaInsEntityService.getInstance();
    /**
     * Text fields that must hold numbers when evaltype is "20". They are checked as each one
     * changes in propertyChanged, and checked again on save through
     * NumberValidateUtils.opValidate.
     */
    private final Set<String> validateNumberFiled = Sets.newHashSet("qualitytarget", "qualitydare", "qualitybase", "qualityres");
    /**
     * Page cache key for the comma-joined required field keys, written in afterBindData and read
     * in beforeDoOperation.
     */
    private static final String MUST_INPUT = "mustinput";
    private static final String[] TEXTS = {"indctrname", "qualitytarget", "unit", "indctrnumber", "indctrsource",
        "customfiled1", "customfiled2"};
    private static final String[] BIGTEXTS = {"evaldesc"};
    private static final String[] MULLINE_TEXTS = {"indctrdesc", "evalcriteria", "remarks", "finishdesc",
        "customfiled3", "customfiled4", "customfiled5"};
    /**
     * Draws the dynamic indicator fields before the form is built, so it can only rely on the show
     * parameters, not on bound data.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        @SuppressWarnings("unchecked")
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        Object evaSumLimitObj = formShowParameter.getCustomParam("evasumlimit");
        // A missing or non-String "evasumlimit" parameter falls back to WEIGHT_RATIO_LIMIT, so the
        // weight-ratio drawing variant is the default.
        String evaSumLimit = EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue();
        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String)evaSumLimitObj;
        }
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)) {
            // With no field DTO list, the fields in GEN_IGNORE_FIELD are skipped. With a list,
            // nothing is ignored and the DTOs plus NORM_INDCTR_AREA_PK drive the drawing.
            if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
                DrawAreaUtils.drawGenIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD, true);
            } else {
                DrawAreaUtils.drawGenIndicatorField(args, conf, new String[0],
                    AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos, true);
            }
        } else {
            if (ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
                DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD);
            } else {
                DrawAreaUtils.drawIndicatorField(args, conf, new String[0],
                    AssessRuleConstants.NORM_INDCTR_AREA_PK, fieldEntryEvaDtos);
            }
        }
    }

    /**
     * Returns true only when fieldKey is non-empty and equals an entry of ignores. An empty or
     * null key never matches, so it is never treated as ignored.
     */
    private boolean isInIgnore(String[] ignores, String fieldKey) {
        for (String str : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(str, fieldKey)){
                return true;
            }
        }
        return false;
    }

    /**
     * Seeds defaults only for a new record. Edit and view keep the stored values.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        if (status != OperationStatus.ADDNEW) {
            return;
        }
        getModel().setValue("instanceid", parameter.getCustomParam("instanceid"));
        // The row sequence follows the count passed by the parent. For example, 3 existing
        // indicators give entryseq 4, and a missing "indReqSize" gives 1.
        Integer indReqSize = null == parameter.getCustomParam("indReqSize") ? 0 : (Integer) parameter.getCustomParam("indReqSize");
        getModel().setValue("entryseq", indReqSize + 1);
        getModel().setValue("evaltype","10");
    }

    /**
     * Runs after data binding, in this order: tips, required markers, title, progress label,
     * adjust-score setup, then the required field list cached for the save check.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initTips();
        initMustInputField();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        setTitleText(conf);
        setLableOfCompleteProgersss();
        // "reversepoints" on the config decides whether the adjust-score panel is shown at all.
        // The min and max scores are handled only when it is on.
        boolean isAllowEval = conf.getBoolean("reversepoints");
        getView().setVisible(isAllowEval, "scoreconfap");
        if (isAllowEval) {
            // With the NORMAL adjust type, the bounds come from the config's lowerscore and
            // upperscore and cannot be edited. Otherwise the user must enter both, and
            // checkUpperScoreValue and checkLowerScoreValue police them.
            if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())) {
                getModel().setValue("minevalscore", conf.getBigDecimal("lowerscore"));
                getModel().setValue("maxevalscore", conf.getBigDecimal("upperscore"));
                getView().setEnable(Boolean.FALSE, "minevalscore", "maxevalscore");
            }else{
                DecimalEdit minevalscore = (DecimalEdit) getControl("minevalscore");
                minevalscore.setMustInput(true);
                DecimalEdit maxevalscore = (DecimalEdit) getControl("maxevalscore");
                maxevalscore.setMustInput(true);
            }
        }
        // Clears the model's changed flag after the programmatic setValue calls above, so those
        // defaults alone do not count as user edits.
        this.getModel().setDataChanged(false);
        String from = (String) getView().getFormShowParameter().getCustomParam("from");
        // Opened from "epa_tobetargetformulate", the indicator name is locked. setTitleText also
        // forces the edit title for this source.
        if ("epa_tobetargetformulate".equals(from)) {
            this.getView().setEnable(Boolean.valueOf(false), new String[]{"indctrname"});
        }
        @SuppressWarnings("unchecked")
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = (List<ContentFieldEntryEvaDto>) formShowParameter.getCustomParam("fieldEntryEvaDtoList");
        if (!ObjectUtils.isEmpty(fieldEntryEvaDtos)) {
            this.getView().setVisible(false, "iseditable");
        }

        //获取区域字段信息
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // Collects the keys of config fields whose area field is flagged "ismustinput" and not
        // listed in GEN_IGNORE_FIELD. The set drops duplicate keys.
        Set<String> mustInputs = new HashSet<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            if (areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey, AssessTableConfConstants.GEN_IGNORE_FIELD);
                if (!isInIgnore(AssessTableConfConstants.GEN_IGNORE_FIELD, fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }
        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        // Joins the keys with commas and drops the trailing comma, for example {a, b} gives "a,b".
        // No keys gives "", which the save check reads as nothing required.
        String mustInputstr = mustInputsb.length() > 0 ? mustInputsb.substring(0, mustInputsb.length() - 1) : "";
        getPageCache().put(MUST_INPUT, mustInputstr);
        setControlScale();
        LOG.info("AssignIndicatorGenAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);
    }

    /**
     * 【xx】显示区域累计权重/区域总权重，不含当前新增或编辑的指标:
     */
    private void setLableOfCompleteProgersss() {
        // Reads the rows currently held by the parent view, not the stored instance, so unsaved
        // parent rows count in this label.
        DynamicObjectCollection entryentity = getView().getParentView().getModel().getEntryEntity("entryentity");
        String scoreCalcWay = getView().getParentView().getPageCache().get("scorecalcway");
        BigDecimal currentSum = BigDecimal.ZERO;
        BigDecimal areaWeight = BigDecimal.ZERO;
        String tips;
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            // Sums every parent row's weight and subtracts this form's weight so the edited
            // indicator is left out. For example, rows 30, 20 and 50 while editing the 50 row give
            // 50, shown as "50/80" when the area weight is 80.
            currentSum = entryentity.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("weight"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            currentSum = currentSum.subtract((BigDecimal) getView().getModel().getValue("weight"));
            areaWeight = (BigDecimal) getView().getParentView().getModel().getValue("areaweight");
            // Without an area weight, 100 is shown, as validateWeight checks against 100%.
            if (areaWeight == null) {
                areaWeight = new BigDecimal(100);
            }
            // stripTrailingZeros with toPlainString prints 50.00 as "50" and 100 as "100", not
            // "1E+2".
            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" + areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("【{0}】显示区域累计权重/区域总权重，不含当前新增或编辑的指标",
                    "AssignIndicatorGenAreaIndicatorEdit_5", "opmc-epa-formplugin", progress);
        } else {
            currentSum = entryentity.stream().filter(Objects::nonNull)
                    .map(indicator -> indicator.getBigDecimal("indctrscore"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            currentSum = currentSum.subtract((BigDecimal) getView().getModel().getValue("indctrscore"));
            areaWeight = (BigDecimal) getView().getParentView().getModel().getValue("areascore");
            // Without an area score, the scoring system's maximum is shown, as validateScore uses it.
            if (areaWeight == null) {
                String maxScoreOfSystemStr = getView().getParentView().getPageCache().get("maxScoreOfSystem");
                // A missing or empty cached maximum shows 0 as the denominator.
                areaWeight = HRStringUtils.isEmpty(maxScoreOfSystemStr) ? BigDecimal.ZERO : new BigDecimal(maxScoreOfSystemStr);
            }
            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" + areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("【{0}】区域累计分值/区域总分值，不含当前新增或编辑的指标",
                    "AssignIndicatorGenAreaIndicatorEdit_4", "opmc-epa-formplugin", progress);
        }
        Label titleLabel = this.getControl("completelable");
        titleLabel.setText(tips);
    }

    /**
     * 设置数值项数值精度
     */
    private void setControlScale() {
        getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("maxevalscore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("minevalscore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("weight", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
    }

    /**
     * 获取区域名称，设置到标题中
     */
    private void setTitleText(DynamicObject conf){
        String cusName = conf.getString("areacustname");
        OperationStatus status = getView().getFormShowParameter().getStatus();
        String title = ResManager.loadKDString("编辑{0}指标","AssignIndicatorAreaInstanceEdit_5",
            "opmc-epa-formplugin", cusName);
        if(HRObjectUtils.equals(status, OperationStatus.ADDNEW)){
            title = ResManager.loadKDString("添加{0}指标","AssignIndicatorAreaInstanceEdit_6",
                "opmc-epa-formplugin", cusName);
        } else if(HRObjectUtils.equals(status, OperationStatus.VIEW)){
            title = ResManager.loadKDString("查看{0}指标","AssignIndicatorAreaInstanceEdit_8",
                "opmc-epa-formplugin", cusName);
        }
        String from = (String)getView().getFormShowParameter().getCustomParam("from");
        if ("epa_tobetargetformulate".equals(from) ) {
            title = ResManager.loadKDString("编辑{0}指标","AssignIndicatorAreaInstanceEdit_5",
                "opmc-epa-formplugin", cusName);
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(title);

    }

    /**
     * Validates as the user types: a change to either adjust bound re-runs its check, which only
     * shows a notification here. The numeric-text fields are checked only when evaltype is "20".
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (HRStringUtils.equals(name, "minevalscore") ) {
            checkLowerScoreValue();
        } else if (HRStringUtils.equals(name, "maxevalscore") ) {
            checkUpperScoreValue();
        }else if(validateNumberFiled.contains(name)){
            String evalType = (String)getModel().getValue("evaltype");
            if(HRStringUtils.equals(evalType, "20")){
                String value = (String)getModel().getValue(name);
                // An empty value passes. Only non-empty text that DrawAreaUtils.validateNumber
                // rejects raises the message naming the field's display label.
                if(!ObjectUtils.isEmpty(value) && !DrawAreaUtils.validateNumber(value)){
                    String displayName = getModel().getProperty(name).getDisplayName().getLocaleValue();
                    getView().showErrorNotification(
                        ResManager.loadKDString("[{0}]只能输入数字。",
                            "AssignIndicatorAreaInstanceEdit_4",
                            "opmc-epa-formplugin", displayName));
                }
            }

        }
    }

    /**
     * Looks up the score system by the "scoresystem" show parameter. Each call is a fresh service
     * query, so the bound checks query it twice per run.
     */
    private DynamicObject getScoreSystem() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long scoreSystemId = (Long) formShowParameter.getCustomParam("scoresystem");
        return service.queryScoreSystemById(scoreSystemId);
    }

    /**
     * 校验调整上限
     */
    private boolean checkUpperScoreValue() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            BigDecimal maxScore = getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore = getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if (HRObjectUtils.isEmpty(upperScore)) {
                getView().showErrorNotification(ResManager.loadKDString("调整分上限分值不能为空",
                    "AssignIndicatorGenAreaIndicatorEdit_9", "opmc-epa-formplugin"));
                return true;
            } else if (HRObjectUtils.isEmpty(lowerScore)) {
                getView().showErrorNotification(ResManager.loadKDString("调整分下限分值不能为空",
                    "AssignIndicatorGenAreaIndicatorEdit_10", "opmc-epa-formplugin"));
                return true;
            } else if (upperScore.compareTo(maxScore) > 0) {
                getView().showErrorNotification(ResManager.loadKDString("调整分上限分值需≤评分分制最高分",
                    "AssignIndicatorGenAreaIndicatorEdit_11", "opmc-epa-formplugin"));
                return true;
            } else if (upperScore.compareTo(lowerScore) <= 0) {
                getView().showErrorNotification(ResManager.loadKDString("调整分上限需＞调整分下限",
                    "AssignIndicatorGenAreaIndicatorEdit_13", "opmc-epa-formplugin"));
                return true;
            }
        }
        return false;
    }

    /**
     * 校验调整下限
     */
    private boolean checkLowerScoreValue() {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = service.queryNormalConfigByPk(confId);
        if (HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())) {
            BigDecimal maxScore = getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore = getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if (HRObjectUtils.isEmpty(upperScore)) {
                getView().showErrorNotification(ResManager.loadKDString("调整分上限分值不能为空",
                    "AssignIndicatorGenAreaIndicatorEdit_14", "opmc-epa-formplugin"));
                return true;
            } else if (HRObjectUtils.isEmpty(lowerScore)) {
                getView().showErrorNotification(ResManager.loadKDString("调整分下限分值不能为空",
                    "AssignIndicatorGenAreaIndicatorEdit_15", "opmc-epa-formplugin"));
                return true;
            } else {
                // For a non-negative system maximum, the lower bound may go down to its negative:
                // maximum 100 allows -100 but rejects -120. For a negative maximum, the lower
                // bound must lie between the system minimum and maximum.
                if (maxScore.compareTo(new BigDecimal(0)) >= 0) {
                    if (lowerScore.compareTo(maxScore.negate()) < 0) {
                        getView().showErrorNotification(ResManager.loadKDString("调整分下限分值需≥评分分制最高分的相反数。",
                            "AssignIndicatorGenAreaIndicatorEdit_16", "opmc-epa-formplugin"));
                        return true;
                    }
                } else {
                    if (lowerScore.compareTo(maxScore) > 0) {
                        getView().showErrorNotification(ResManager.loadKDString("调整分下限分值需≤评分分制最高分。",
                            "AssignIndicatorGenAreaIndicatorEdit_17", "opmc-epa-formplugin"));
                        return true;
                    } else if (lowerScore.compareTo(minScore) < 0) {
                        getView().showErrorNotification(ResManager.loadKDString("调整分下限分值需≥评分分制最低分",
                            "AssignIndicatorGenAreaIndicatorEdit_18", "opmc-epa-formplugin"));
                        return true;
                    }
                }
                if (lowerScore.compareTo(upperScore) >= 0) {
                    getView().showErrorNotification(ResManager.loadKDString("调整分下限需<调整分上限",
                        "AssignIndicatorGenAreaIndicatorEdit_19", "opmc-epa-formplugin"));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 根据评分计算方式，设置是否必填项
     */
    private void initMustInputField() {
        String scoreCalcWay = getView().getParentView().getPageCache().get("scorecalcway");
        TextEdit name = (TextEdit) this.getControl("indctrname");
        name.setMustInput(true);
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            TextEdit weight = (TextEdit) this.getControl("weight");
            weight.setMustInput(true);
        } else {
            TextEdit score = (TextEdit) this.getControl("indctrscore");
            score.setMustInput(true);
        }
    }

    /**
     * Only "save" is checked. Most failures cancel and return at once, so only the first message
     * shows. The weight or score checks and the number check cancel without returning, so later
     * checks still run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if (HRStringUtils.equals("save", operateKey)) {
            // checkObjStatus may cancel here without returning, so the checks below still run and
            // can add their own notifications.
            checkObjStatus(args);
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            if( checkUpperScoreValue() ){
                args.setCancel(true);
                return;
            }
            if( checkLowerScoreValue() ){
                args.setCancel(true);
                return;
            }
            String mustInputstr = getPageCache().get(MUST_INPUT);
            // An empty cached list means no configured field is required, for example when every
            // required field is in GEN_IGNORE_FIELD.
            String[] mustInputs = HRStringUtils.isEmpty(mustInputstr) ? new String[0] : mustInputstr.split(",");
            for (String fieldKey: mustInputs) {
                Object value = dataEntity.get(fieldKey);
                LOG.info("AssignIndicatorGenAreaIndicatorEdit.beforeDoOperation: fieldKey: {},value: {}", fieldKey, value);
                // A required field fails when its value is null, a multi-language value whose
                // every locale text is empty, or an empty string. A multi-language value with one
                // locale filled passes.
                if(value == null){
                    this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。",
                        "AssignIndicatorAreaInstanceEdit_9", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (value instanceof OrmLocaleValue) {
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue) value;
                    boolean isEmpty = true;
                    Collection<String> values = ormLocaleValue.values();
                    for (String ormLocaleValueStr:values) {
                        if (!HRStringUtils.isEmpty(ormLocaleValueStr)) {
                            isEmpty = false;
                            break;
                        }
                    }
                    if (isEmpty) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。",
                            "AssignIndicatorAreaInstanceEdit_9", "opmc-epa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                if (value instanceof String) {
                    String valueStr = (String) value;
                    if (HRStringUtils.isEmpty(valueStr)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("请填写必填项。",
                            "AssignIndicatorAreaInstanceEdit_9", "opmc-epa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }
            IFormView objGenInstView = this.getView().getParentView();
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            // An id of 0 marks an indicator that has not been saved yet. The duplicate check below
            // relies on that.
            Long cId = dataEntity.getLong("id");
            String nameOri = dataEntity.getString("indctrname");
            String name = "";
            if(!HRStringUtils.isEmpty(nameOri)){
                // The trimmed name is written back, so "  Sales " is saved as "Sales" and compared
                // in that form.
                name = nameOri.trim();
            }
            if(!name.equals(nameOri)){
                getModel().setValue("indctrname", name);
            }
            if(HRStringUtils.isEmpty(name)){
                this.getView().showErrorNotification(ResManager.loadKDString("名称不能为空。",
                    "AssignIndicatorAreaInstanceEdit_10", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // Duplicates are checked against the stored area instance of the parent record, not
            // against the parent form's rows.
            DynamicObject dynamicObject1 = APP_SERVICE.getObjGenareaIns(pDataEntity.getLong("id"));
            DynamicObjectCollection entryentity = dynamicObject1.getDynamicObjectCollection("entryentity");
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            String currentNodeStr = (String) formShowParameter.getCustomParam("currentNodeId");
            Long nodeId = 0l;
            Integer index = 0;
            // Without "currentNodeId" both the node id and the index stay 0, so only rows added at
            // index 0 or below take part.
            if(!HRStringUtils.isEmpty(currentNodeStr)) {
                nodeId = Long.parseLong(currentNodeStr);
                index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
            }
            //流程实例中只获取上一岗或者结束节点的提报数据
            DynamicObjectCollection entryentityNew = new DynamicObjectCollection();
            for (DynamicObject dynamicObject: entryentity) {
                // Keeps rows whose "addnodeindex" is at most the current node's index. Rows added
                // at later nodes are ignored for name uniqueness.
                if (dynamicObject.getInt("addnodeindex") <= index) {
                    entryentityNew.add(dynamicObject);
                }
            }
            // A new indicator clashes with any kept row of the same name. An existing one skips
            // its own row by primary key first. Names are compared exactly, with case.
            for (DynamicObject dynamicObject: entryentityNew) {
                if (cId.equals(0L)) {
                    if(name.equals(dynamicObject.getString("indctrname"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。",
                            "AssignIndicatorAreaInstanceEdit_7", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                } else {
                    if(cId.equals((Long) dynamicObject.getPkValue())){
                        continue;
                    }
                    if(name.equals(dynamicObject.getString("indctrname"))){
                        this.getView().showErrorNotification(ResManager.loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。",
                            "AssignIndicatorAreaInstanceEdit_7", "opmc-epa-formplugin", name));
                        args.setCancel(true);
                        return;
                    }
                }

            }
            // Weight mode checks weight totals; any other calculation way checks score totals.
            // Both may cancel without stopping the steps below.
            String scoreCalcWay = getView().getParentView().getPageCache().get("scorecalcway");
            if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
                validateWeight(args);
            } else {
                validateScore(args);
            }
            if (!NumberValidateUtils.opValidate(getView(), validateNumberFiled)) {
                args.setCancel(true);
            }
            // Flow fields are written only when nothing has cancelled, so a rejected save leaves
            // the model untouched. "addnodeindex" is set only for a non-zero index, and
            // "realweight" mirrors the entered weight.
            if(!args.cancel) {
                IDataModel model = getModel();
                model.setValue("flowrutask",formShowParameter.getCustomParam("taskId"));
                model.setValue("flowrunode",formShowParameter.getCustomParam("currentNodeId"));
                if(index != null && index != 0) {
                    model.setValue("addnodeindex",index);
                }
                model.setValue("realweight",model.getValue("weight"));
            }
        }
    }

    /**
     * 检查人员状态，人员已处于目标制定中时不可添加或编辑指标
     */
    private void checkObjStatus(BeforeDoOperationEventArgs args) {
        Long taskId = (Long) getView().getFormShowParameter().getCustomParam("taskId");
        // 目标制定流程发起前需要控制，流程发起后不需要控制
        if(taskId == null){
            Long objId = (Long) getView().getFormShowParameter().getCustomParam("obj_id");
            DynamicObject[] dynamicObjects = ACTEVALOBJMANAGE_DOMAIN_SERVICE.queryActEvalObjByIds(Collections.singletonList(objId));
            if(dynamicObjects != null && dynamicObjects.length>0){
                DynamicObject dynamicObject = dynamicObjects[0];
                String nodeStatus = dynamicObject.getString("nodestatus");
                if(HRStringUtils.equals(nodeStatus, AssessNodeStatusEnum.TARGET_FORMULATING.getStatus())){
                    args.setCancel(true);
                    if(getView().getFormShowParameter().getStatus().equals(OperationStatus.ADDNEW)){
                        getView().showErrorNotification(ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可添加指标",
                            "AssignIndicatorAreaInstanceEdit_11",
                            "opmc-epa-formplugin"));
                    }else{
                        getView().showErrorNotification(ResManager.loadKDString("该人员已经开启制定流程/统一派发，不可编辑指标",
                            "AssignIndicatorAreaInstanceEdit_12",
                            "opmc-epa-formplugin"));
                    }
                }
            }
        }
    }

    /**
     * Defaults: the limit type is empty, the ratio is 100, and the accuracy is 0. An empty
     * "limitmaxratio" string keeps 100. Under WEIGHT_RATIO_LIMIT, going over the ratio only shows
     * a notification and the save continues. Under any other limit type, going over maxWeight
     * cancels, for example 70 + 40 = 110 > 100. The ratio in the message is rounded half up to
     * numAccuracy.
     */
    private void validateMaxWeight(BeforeDoOperationEventArgs args, BigDecimal maxWeight, BigDecimal currentSum, BigDecimal indicatorWeight){
        Object evaSumLimitObj = getView().getFormShowParameter().getCustomParam("evasumlimit");
        Object limitMaxRatioObj = getView().getFormShowParameter().getCustomParam("limitmaxratio");
        Object numAccuracyObj = getView().getFormShowParameter().getCustomParam("numaccuracy");
        String evaSumLimit = "";
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
        Integer numAccuracy = 0;
        if (evaSumLimitObj instanceof String) {
            evaSumLimit = (String)evaSumLimitObj;
        }
        if (limitMaxRatioObj instanceof String) {
            String limitMaxRatioStr = (String)limitMaxRatioObj;
            if (!"".equals(limitMaxRatioStr)) {
                limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
            }
        }
        // A non-Integer "numaccuracy" keeps scale 0 for the message, so a ratio of 85.5 is shown
        // as 86 under HALF_UP.
        if (numAccuracyObj instanceof Integer) {
            numAccuracy = (Integer)numAccuracyObj;
        }
        if (EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) &&
                currentSum.add(indicatorWeight).compareTo(limitMaxRatioBD) > 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("指标权重之和已超过“评估表单制定权重限制最高比例”{0}",
                            "AssignIndicatorAreaInstanceEdit_13",
                            "opmc-epa-formplugin",
                            limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));
        }
        // The only caller, validateWeight, passes a maxWeight of 100, so this is the 100% ceiling
        // named in the message.
        if (!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) &&
                (currentSum.add(indicatorWeight)).compareTo(maxWeight) > 0) {
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("指标权重之和已超过100%。",
                    "AssignIndicatorAreaInstanceEdit_14", "opmc-epa-formplugin"));
        }
    }

    /**
     * Sums the stored weights of rows up to the current node's index, leaving out this indicator's
     * own row, and adds the entered weight. For example, stored 30 and 40 while editing the 40 row
     * give 30, and an entered 50 makes 80.
     */
    private void validateWeight(BeforeDoOperationEventArgs args) {
        //判断是否合计为100%
        BigDecimal allWeight = new BigDecimal(100);
        BigDecimal areaWeight = (BigDecimal) getView().getParentView().getModel().getValue("areaweight");
        DynamicObject dataEntity = getView().getParentView().getModel().getDataEntity();
        DynamicObject objGenAreaIns = APP_SERVICE.loadObjGenAreaIns(dataEntity.getLong("id"));
        DynamicObjectCollection indicatorEntry = objGenAreaIns.getDynamicObjectCollection("entryentity");

        //根据上一个岗位或者开始节点的序号过滤数据，只对上一岗的数据和本岗新增的数据做校验累加
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long nodeId = 0l;
        if (!HRStringUtils.isEmpty((String) formShowParameter.getCustomParam("currentNodeId"))) {
            nodeId = Long.parseLong((String) formShowParameter.getCustomParam("currentNodeId"));
        }
        // Unlike beforeDoOperation, which uses index 0 when "currentNodeId" is absent, this asks
        // getIndexByNodeId for node 0.
        int index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
        for (DynamicObject entry : indicatorEntry) {
            if (entry.getInt("addnodeindex") <= index) {
                indicatorEntryNew.add(entry);
            }
        }
        // 除当前指标外，合计指标权重
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        BigDecimal currentSum = indicatorEntryNew.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorWeight = (BigDecimal) getModel().getValue("weight");
        // Without an area weight, only the ratio and 100% rules in validateMaxWeight apply. With
        // one, going over it cancels, for example 80 against 70. Otherwise the same ratio and 100%
        // rules follow.
        if (areaWeight == null) {
            validateMaxWeight(args, allWeight, currentSum, indicatorWeight);
        }else if (currentSum.add(indicatorWeight).compareTo(areaWeight) > 0) {
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("指标权重之和已超过区域权重，请重新设置。","AssignIndicatorAreaInstanceEdit_15",
                "opmc-epa-formplugin"));
        }
        else {
            validateMaxWeight(args, allWeight, currentSum, indicatorWeight);
        }
        //校验权重不允许为负数
        if(indicatorWeight.compareTo(new BigDecimal(0)) < 0){
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("权重不能为负数。","AssignIndicatorAreaInstanceEdit_16",
                "opmc-epa-formplugin"));
        }
    }

    //校验分值：不超过区域分值，未设置区域分值或未超过时再校验分制最高基准分
    private void validateScore(BeforeDoOperationEventArgs args) {
        //判断最高评分和分配指标设置分值的关系
        String maxScoreOfSystemStr = getView().getParentView().getPageCache().get("maxScoreOfSystem");
        BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        DynamicObject dataEntity = getView().getParentView().getModel().getDataEntity();
        BigDecimal areaScore = (BigDecimal) getView().getParentView().getModel().getValue("areascore");
        DynamicObject objGenAreaIns = APP_SERVICE.loadObjGenAreaIns(dataEntity.getLong("id"));
        DynamicObjectCollection indicatorEntry = objGenAreaIns.getDynamicObjectCollection("entryentity");

        //根据上一个岗位或者开始节点的序号过滤数据，只对上一岗的数据和本岗新增的数据做校验累加
        DynamicObjectCollection indicatorEntryNew = new DynamicObjectCollection();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long nodeId = 0l;
        if (!HRStringUtils.isEmpty((String) formShowParameter.getCustomParam("currentNodeId"))) {
            nodeId = Long.parseLong((String) formShowParameter.getCustomParam("currentNodeId"));
        }
        // Uses the same node-index filter as validateWeight, so only rows from earlier nodes and
        // rows added at this node are summed.
        int index = ACTEVALOBJMANAGE_DOMAIN_SERVICE.getIndexByNodeId(nodeId);
        for (DynamicObject entry : indicatorEntry) {
            if (entry.getInt("addnodeindex") <= index) {
                indicatorEntryNew.add(entry);
            }
        }
        // 除当前指标外，合计指标分值
        Long pkValue = (Long) getModel().getDataEntity().getPkValue();
        BigDecimal currentSum = indicatorEntryNew.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("indctrscore"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal indicatorScore = (BigDecimal) getModel().getValue("indctrscore");
        // An area score, when set, is checked first: stored 30 plus an entered 25 against area
        // score 50 gives 55 and cancels. Without an area score, or when it is not exceeded, the
        // system maximum is checked next.
        if (areaScore == null) {
            validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        } else if (currentSum.add(indicatorScore).compareTo(areaScore) > 0) {
            args.setCancel(true);
            getView().showErrorNotification(
                    ResManager.loadKDString("指标分值之和已超过区域分值，请重新设置。","AssignIndicatorAreaInstanceEdit_17",
                            "opmc-epa-formplugin"));
        }
        else {
            validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        }
        //校验分值不允许为负数
        BigDecimal indctrScore = (BigDecimal) getModel().getValue("indctrscore");
        if(indctrScore.compareTo(new BigDecimal(0)) < 0){
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("分值不能为负数。","AssignIndicatorAreaInstanceEdit_18",
                "opmc-epa-formplugin"));
        }
    }

    /**
     * Cancels only when the total strictly exceeds the system maximum. 60 + 40 against a maximum
     * of 100 passes.
     */
    private void validateMaxScoreSystem(BeforeDoOperationEventArgs args, BigDecimal maxScoreOfSystem,BigDecimal currentSum,
                                        BigDecimal indicatorScore){
        if (currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("指标分值之和已超过分制最高基准分{0}。",
                    "AssignIndicatorAreaInstanceEdit_19", "opmc-epa-formplugin",maxScoreOfSystem));
        }
    }

    /**
     * Fills the tips of the "scoretips3" and "iseditable" controls from service text.
     */
    private void initTips() {
        setTips("scoretips3");
        setTips("iseditable");
    }

    /**
     * Fetches the tip text for this form, the key and the current data entity. A blank result
     * leaves the control unchanged, and any other text becomes a plain-text tip on the control
     * with the same key.
     */
    private void setTips(String key) {
        DynamicObject dy = getModel().getDataEntity();
        String tipContent = this.service.getTips("epa_genareaindicator",key,dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            getView().updateControlMetadata(key, props);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // After a successful save, the object's weight and score totals are recomputed first. Then the
        // grandparent view saves, and the new primary key goes back to the parent.
        if (HRStringUtils.equals(args.getOperateKey(),"save") && args.getOperationResult() != null
                && args.getOperationResult().isSuccess()){
            FormShowParameter formShowParameter = getView().getFormShowParameter();
            Long objId = (Long) formShowParameter.getCustomParam("obj_id");
            APP_SERVICE.updateWeightAndIndctrScore(objId);
            this.getView().getParentView().getParentView().invokeOperation("save");
            // 设置主键，返回给父页面
            getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());
        }
    }

    /**
     * These three fields are written by beforeDoOperation rather than typed by the user. Clearing
     * their business-changed flags keeps them from being reported as unsaved edits when the form
     * closes.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        DynamicObject dyc = getModel().getDataEntity(true);
        DynamicProperty flowRunProp = dyc.getDynamicObjectType().getProperty("flowrunode");
        dyc.getDataEntityState().setBizChanged(flowRunProp.getOrdinal(), false);
        DynamicProperty flowRunTaskProp = dyc.getDynamicObjectType().getProperty("flowrutask");
        dyc.getDataEntityState().setBizChanged(flowRunTaskProp.getOrdinal(), false);
        DynamicProperty realWeightProp = dyc.getDynamicObjectType().getProperty("realweight");
        dyc.getDataEntityState().setBizChanged(realWeightProp.getOrdinal(), false);
    }

}
