/*
 * Drives the edit form for one area indicator of an assessment activity. The form is opened from a
 * parent view that holds the area's indicator entry rows and its total weight or score, plus
 * page-cache values such as the score calculation way and the scoring system's maximum. Custom
 * parameters passed at open time (configuration id, weight-limit mode, score system, indicator
 * group) decide which fields are drawn, the defaults, the title, the progress label and the list
 * of mandatory fields. The mandatory list and an add/edit flag pass through the page cache:
 * afterBindData stores the list for beforeDoOperation, and beforeDoOperation stores the flag that
 * afterDoOperation reads to insert or update the area indicator record. Saving runs permission,
 * group, mandatory, name, total, numeric and adjust-score checks and cancels when one fails; a
 * successful save writes the record, refreshes the group's evaluation objects and returns the
 * primary key to the parent.
 */
package kd.opmc.epa.formplugin.web.activity;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.extplugin.PluginFilter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.activity.AssessActivityApplicationService;
import kd.opmc.epa.business.application.service.indicator.IndicatorGroupApplicationService;
import kd.opmc.epa.business.utils.NumberValidateUtils;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.constants.AssessTableConfConstants;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvaSumLimit;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService;
import kd.opmc.epa.formplugin.web.activity.extpoint.impl.AreaIndicatorPermissionServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 生成区域指标 编辑页
 */
public class GenAreaIndicatorEdit extends HRDataBaseEdit {

    /**
     * Logger used to trace how the mandatory-field list is built in afterBindData and which values
     * the save check sees.
     */
    private static final Log LOG = LogFactory.getLog(GenAreaIndicatorEdit.class);


    /**
     * 活动数据服务
     */
    private final AssessActivityApplicationService service
                            = AssessActivityApplicationService.getInstance();

    /**
     * 指标分组
     */
    private final IndicatorGroupApplicationService indicatorService
                            = IndicatorGroupApplicationService.getInstance();
    /**
     * Quality fields whose text must be numeric when the evaluation type is "20". propertyChanged
     * checks them on each edit, and beforeDoOperation checks them again on save through
     * NumberValidateUtils.opValidate.
     */
    private final Set<String> validateNumberFiled = Sets.newHashSet( "qualitytarget",
            "qualitydare", "qualitybase", "qualityres");

    {
        // Instance initializer, so the set is handed to NumberValidateUtils.removeNotValidateField
        // once per plugin instance, before any event handler reads it.
        NumberValidateUtils.removeNotValidateField(this.validateNumberFiled);
    }
    /**
     * Page-cache key for the comma-joined mandatory field keys. afterBindData writes it and the
     * save check in beforeDoOperation reads it.
     */
    private static final String MUST_INPUT = "mustinput";

    /**
     * 文本型字段
     */
    private static final String [] TEXTS = {"indctrname",  "qualitytarget",
            "unit", "indctrnumber", "indctrsource", "customfiled1", "customfiled2" };

    /**
     * 大文本型字段
     */
    private static final String [] BIGTEXTS = {"evaldesc" };

    /**
     * 文本-多行字段
     */
    private static final String [] MULLINE_TEXTS = {"indctrdesc", "evalcriteria", "remarks",
            "finishdesc", "customfiled3", "customfiled4", "customfiled5"};

    /**
     * Draws the configurable indicator fields before the form renders. Without a confid parameter
     * only the base class metadata is loaded. The evasumlimit parameter defaults to "40" when it
     * is absent or not a String. When it equals the weight-ratio-limit value,
     * drawGenIndicatorField is called with an extra true flag; otherwise drawIndicatorField is
     * used. Both receive GEN_IGNORE_FIELD, the same list afterBindData uses to leave fields out of
     * the mandatory set.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);

        //预先从传递参数中获取值：评估表单配置ID
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // Cast straight to Long, so the caller must pass the id as a Long; any other boxed type
        // throws ClassCastException.
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        if(confId == null) {
            return;
        }
        DynamicObject conf = this.service.queryNormalConfigByPk(confId);


        //评估表单制定权重限制方式
        Object evaSumLimitObj = formShowParameter.getCustomParam("evasumlimit");
        String evaSumLimit = "40";
        if(evaSumLimitObj instanceof String){
            evaSumLimit = (String)evaSumLimitObj;
        }
        if(EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)){
            DrawAreaUtils.drawGenIndicatorField(args, conf,
                    AssessTableConfConstants.GEN_IGNORE_FIELD, true);
        } else {
            DrawAreaUtils.drawIndicatorField(args, conf, AssessTableConfConstants.GEN_IGNORE_FIELD);
        }

    }

    /**
     * Linear scan over the ignore list. It returns true only for a non-empty key equal to some
     * entry, so an empty or null key is never treated as ignored. Such a key can reach the
     * mandatory set, but the save check skips empty keys.
     */
    private boolean isInIgnore(String[] ignores,String fieldKey) {
        for (String ignore : ignores) {
            if (!HRStringUtils.isEmpty(fieldKey) && HRStringUtils.equals(ignore, fieldKey)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fills defaults only when the form is opened in ADDNEW status; edit and view keep the loaded
     * values. The activity id and the existing row count come from custom parameters.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        if(status != OperationStatus.ADDNEW ) {
            return;
        }
        //预先从传递参数中获取值：活动ID
        Long instanceid = (Long)parameter.getCustomParam("instanceid");
        getModel().setValue("instanceid", instanceid);

        //预先从传递参数中获取值：区域实体中分录已存在的人员指标记录数
        Integer indReqSize = null==parameter.getCustomParam("indReqSize")?0:( Integer )parameter.getCustomParam("indReqSize");
        this.getModel().setValue("entryseq", indReqSize+1);
        this.getModel().setValue("evaltype", "10");
        this.getModel().setValue("evalmode", "10");
    }


    /**
     * Unlike loadCustomControlMetas, this path dereferences the configuration without a null
     * check, so it relies on a confid parameter that resolves to a stored configuration.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initTips();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        DynamicObject conf = this.service.queryNormalConfigByPk(confId);
        // reversepoints decides whether the adjust-score panel is shown and whether its two fields
        // are set up at all.
        boolean isAllowEval = conf.getBoolean("reversepoints");
        this.getView().setVisible(isAllowEval, "scoreconfap");
        if(isAllowEval) {
            //控制调整分可录入
            if(HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.NORMAL.getValue())){
                getModel().setValue("minevalscore", conf.getBigDecimal("lowerscore"));
                getModel().setValue("maxevalscore", conf.getBigDecimal("upperscore"));

                this.getView().setEnable(false, "minevalscore", "maxevalscore");
            }else{
                DecimalEdit minevalscore = (DecimalEdit)this.getControl("minevalscore");
                minevalscore.setMustInput(true);
                DecimalEdit maxevalscore = (DecimalEdit)this.getControl("maxevalscore");
                maxevalscore.setMustInput(true);


            }
            //刷新调整分精度
            this.getView().updateControlMetadata("minevalscore",
                    DrawAreaUtils.getPcScItemMap(formShowParameter));
            this.getView().updateControlMetadata("maxevalscore",
                    DrawAreaUtils.getPcScItemMap(formShowParameter));

        }
        // Resets the dirty flag after the programmatic setValue calls above, so defaults and
        // copied bounds do not count as unsaved user changes.
        this.getModel().setDataChanged(false);
        this.setTitleText(formShowParameter.getStatus(),conf);
        this.setLableOfCompleteProgersss();

        // Collects the keys of configuration rows whose area field is flagged ismustinput and not
        // in GEN_IGNORE_FIELD. The HashSet drops duplicate keys.
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        Set<String> mustInputs = new HashSet<>(16);
        for (DynamicObject fieldInfo : entryEntity) {
            LOG.info("GenAreaIndicatorEdit.afterBindData fieldInfo :{}", fieldInfo);
            DynamicObject areaField = fieldInfo.getDynamicObject("areafield");
            LOG.info("GenAreaIndicatorEdit.afterBindData areaField :{}", areaField);
            if (areaField.getBoolean("ismustinput")) {
                String fieldKey = fieldInfo.getString("areafield.number");
                LOG.info("GenAreaIndicatorEdit.afterBindData fieldKey :{},ignore: {}", fieldKey,
                        AssessTableConfConstants.GEN_IGNORE_FIELD);
                if(!this.isInIgnore(AssessTableConfConstants.GEN_IGNORE_FIELD,fieldKey)) {
                    mustInputs.add(fieldKey);
                }
            }
        }
        // Joins the keys with commas and strips the trailing comma. For example,
        // {"unit","remarks"} becomes "unit,remarks" or "remarks,unit", since HashSet order is not
        // fixed. An empty set becomes "".
        StringBuffer mustInputsb = new StringBuffer();
        for (String must : mustInputs) {
            mustInputsb.append(must);
            mustInputsb.append(",");
        }
        String mustInputstr = mustInputsb.length() == 0 ? "" : mustInputsb.substring(0,mustInputsb.length() - 1);
        // Kept in the page cache so the list survives until the save request, where
        // beforeDoOperation splits it back on commas.
        this.getPageCache().put(MUST_INPUT,mustInputstr);
        LOG.info("GenAreaIndicatorEdit.afterBindData mustInputs : {}", mustInputs);

    }

    /**
     * 指标完成进度（已制定/区域总权重或区域总分值）
     */
    private void setLableOfCompleteProgersss() {
        //调取区域实体的所有指标，计算当前进度
        DynamicObjectCollection entryentity = getView().getParentView().getModel().getEntryEntity("entryentity");
        // Builds the progress label from the parent's entry rows and the parent page cache's
        // scorecalcway. The weight way sums "weight"; any other value sums "indctrscore". Each
        // branch then subtracts this form's own value, because the label states it excludes the
        // indicator being edited. For example, rows 30, 20 and 25, where this form holds 25, give
        // 50.
        String scoreCalcWay = getView().getParentView().getPageCache().get("scorecalcway");
        BigDecimal currentSum = BigDecimal.ZERO;
        BigDecimal areaWeight = BigDecimal.ZERO;
        String tips;
        if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            currentSum = entryentity.stream().filter(Objects::nonNull)
                    .map((indicator) -> indicator.getBigDecimal("weight")).reduce(BigDecimal.ZERO, BigDecimal::add);
            currentSum = currentSum.subtract(
                    (BigDecimal)this.getView().getModel().getValue("weight"));
            //区域总权重
            areaWeight = (BigDecimal) getView().getParentView()
                    .getModel().getValue("areaweight");
            // Without an area weight, 100 is shown, as validateWeight checks against 100%.
            if (areaWeight == null) {
                areaWeight = new BigDecimal(100);
            }
            // stripTrailingZeros plus toPlainString keeps numbers readable. For example, 50.00
            // prints "50", and 100.00 prints "100" rather than "1E+2", so the label reads
            // "50/100".
            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" +
                    areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("【{0}】显示区域累计权重/区域总权重，不含当前新增或编辑的指标。",
                    "GenAreaIndicatorEdit_3", "opmc-epa-formplugin", progress);
        } else {
            currentSum = entryentity.stream().filter(Objects::nonNull)
                    .map((indicator) -> indicator.getBigDecimal("indctrscore"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            currentSum = currentSum.subtract(
                    (BigDecimal) this.getView().getModel().getValue("indctrscore"));
            //区域总分值
            areaWeight = (BigDecimal) getView().getParentView()
                    .getModel().getValue("areascore");
            // Without an area score, the scoring system's maximum is shown, as validateScore uses it.
            if (areaWeight == null) {
                // Falls back to the scoring system maximum that the parent keeps in its page
                // cache. An empty or missing value is shown as 0.
                String maxScoreOfSystemStr = getView().getParentView().getPageCache().get("maxScoreOfSystem");
                areaWeight = HRStringUtils.isEmpty(maxScoreOfSystemStr) ? BigDecimal.ZERO : new BigDecimal(maxScoreOfSystemStr);
            }
            // 拼接 “已制定分值/区域总分值”
            String progress = currentSum.stripTrailingZeros().toPlainString() + "/" +
                    areaWeight.stripTrailingZeros().toPlainString();
            tips = ResManager.loadKDString("【{0}】区域累计分值/区域总分值，不含当前新增或编辑的指标。",
                    "GenAreaIndicatorEdit_2", "opmc-epa-formplugin", progress);

        }
        // The same completelable control is used for both branches; only the message key and
        // wording differ.
        Label titleLabel = this.getControl("completelable");
        titleLabel.setText(tips);
    }
    /**
     * 设置标题信息
     * */
    private void setTitleText(OperationStatus status, DynamicObject conf) {
        // The title combines the status with the configuration's areacustname. Statuses other than
        // ADDNEW, EDIT and VIEW leave the label set to an empty string.
        String text = "";
        //1.先构建标题
        switch (status) {
            case ADDNEW:
                text = ResManager
                        .loadKDString("添加{0}指标",
                                "GenAreaIndicatorEdit_4", "opmc-epa-formplugin",conf.getString("areacustname") );
                break;
            case EDIT:
                text = ResManager.loadKDString("编辑{0}指标",
                        "GenAreaIndicatorEdit_5", "opmc-epa-formplugin",conf.getString("areacustname") );
                break;
            case VIEW:
                text = ResManager.loadKDString("查看{0}指标",
                        "GenAreaIndicatorEdit_6", "opmc-epa-formplugin",conf.getString("areacustname") );
                break;
            default:
                break;
        }
        Label titleLabel = this.getControl("titlelabel");
        titleLabel.setText(text);

    }

    /**
     * 值更改事件
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The adjust-score checks run only for their notifications; their boolean results are
        // ignored here and the entered value is kept. Quality fields are checked only when
        // evaltype is "20", and empty values are skipped. A non-numeric value shows an error
        // naming the field's display label but is not cleared.
        String name = e.getProperty().getName();
        if( HRStringUtils.equals(name, "minevalscore")) {
            //下限分
            this.checkLowerScoreValue();
        }else if(HRStringUtils.equals(name, "maxevalscore")) {
            //上限分
            this.checkUpperScoreValue();
        } else if (this.validateNumberFiled.contains(name)) {
            String evalType = (String) this.getModel().getValue("evaltype");
            if(HRStringUtils.equals(evalType, "20")){
                String value = (String) this.getModel().getValue(name);
                if (!ObjectUtils.isEmpty(value) && !DrawAreaUtils.validateNumber(value)) {
                    String displayName = this.getModel().getProperty(name).getDisplayName().getLocaleValue();
                    this.getView().showErrorNotification(ResManager.loadKDString("[{0}]只能输入数字。","GenAreaIndicatorEdit_26", "opmc-epa-formplugin",displayName));
                }
            }
        }
    }

    /**
     * 获取评分系统
     * @return dy
     */
    private DynamicObject getScoreSystem() {
        // The score system is looked up again on each call from the "scoresystem" custom
        // parameter. There is no caching, so each call queries through the service.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long scoreSystemId = (Long)formShowParameter.getCustomParam("scoresystem");
        return service.queryScoreSystemById(scoreSystemId);
    }

    /**
     * 校验上限分是否合法
     * @return boo
     */
    private boolean checkUpperScoreValue() {
        // Returns true when the value is invalid, the reverse of a usual validity flag, and checks
        // only under the CUSTOM adjust type. The checks run in order: upper empty, lower empty,
        // upper above the system maximum, upper not above the lower bound. Only the first failure
        // is reported. For example, with maximum 100, lower 10 and upper 10, the last rule fails.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        DynamicObject conf = this.service.queryNormalConfigByPk(confId);
        if(HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())){
            BigDecimal maxScore =this.getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore =this.getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = this.getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = this.getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if(HRObjectUtils.isEmpty(upperScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整分上限分值不能为空","GenAreaIndicatorEdit_9", "opmc-epa-formplugin"));
                return true;
            }
            if(HRObjectUtils.isEmpty(lowerScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整分下限分值不能为空","GenAreaIndicatorEdit_10", "opmc-epa-formplugin"));
                return true;
            }
            if((upperScore
                    .compareTo(maxScore)) > 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整分上限分值需≤评分分制最高分","GenAreaIndicatorEdit_11", "opmc-epa-formplugin"));
                return true;
            }
            if((upperScore
                    .compareTo(lowerScore)) <= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整分上限需＞调整分下限","GenAreaIndicatorEdit_13", "opmc-epa-formplugin"));
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 校验下限分是否合法
     * @return boo
     */
    private boolean checkLowerScoreValue() {
        // Mirrors checkUpperScoreValue and also returns true on error. Both fields are tested for
        // emptiness, so editing one before the other reports the missing one. The negative bound
        // applies only when the system maximum is positive. For example, with maximum 100, a lower
        // bound of -120 fails and -100 passes. A lower bound equal to or above the upper bound
        // then fails.
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Long confId = (Long)formShowParameter.getCustomParam("confid");
        DynamicObject conf = this.service.queryNormalConfigByPk(confId);
        if(HRStringUtils.equals(conf.getString("adjusttype"), AdjustTypeEnum.CUSTOM.getValue())){
            BigDecimal maxScore = this.getScoreSystem().getBigDecimal("maxscore");
            BigDecimal minScore = this.getScoreSystem().getBigDecimal("minscore");
            BigDecimal lowerScore = this.getView().getModel().getDataEntity().getBigDecimal("minevalscore");
            BigDecimal upperScore = this.getView().getModel().getDataEntity().getBigDecimal("maxevalscore");
            if(HRObjectUtils.isEmpty(upperScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整分上限分值不能为空","GenAreaIndicatorEdit_14", "opmc-epa-formplugin"));
                return true;
            }
            if(HRObjectUtils.isEmpty(lowerScore)) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整分下限分值不能为空","GenAreaIndicatorEdit_15", "opmc-epa-formplugin"));
                return true;
            }
            if(maxScore.compareTo(new BigDecimal(0))>0) {
                if ((lowerScore.compareTo(maxScore.negate())) < 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("调整分下限分值需≥评分分制最高分的相反数。", "GenAreaIndicatorEdit_16", "opmc-epa-formplugin"));
                    return true;
                }
            }
            if((lowerScore.compareTo(upperScore)) >= 0) {
                this.getView().showErrorNotification(ResManager.loadKDString("调整分下限需<调整分上限。","GenAreaIndicatorEdit_7", "opmc-epa-formplugin"));
                return true;
            }
            return false;
        }
        return false;
    }


    /**
     * 判断是否有考核活动的执行过程管理权限（可由扩展插件跳过）
     * @return true有权限，false无权限
     */
    protected boolean checkActivityPermission() {
        // Extension point: the default implementation is wrapped in a plugin proxy keyed by the
        // service method name. callReplaceIfPresent runs skipAreaIndicatorPermission on the
        // current view, and a true first result skips the permission check. Otherwise a fixed
        // permission lookup decides, with an error notification on refusal. The method is
        // protected so subclasses can replace it.
        AreaIndicatorPermissionService areaIndicatorPermissionService = new AreaIndicatorPermissionServiceImpl();
        HRPluginProxy<AreaIndicatorPermissionService> proxy = HRPlugInProxyFactory.create(areaIndicatorPermissionService,
                AreaIndicatorPermissionService.class,
                "kd.opmc.epa.formplugin.web.activity.extpoint.AreaIndicatorPermissionService#skipAreaIndicatorPermission",
                (PluginFilter) null);
        List<Boolean> results = proxy.callReplaceIfPresent(candidate -> candidate.skipAreaIndicatorPermission(this.getView()));
        // Guards against a null list, an empty list and a null first element before unboxing, so
        // only an explicit true skips the check.
        if(results != null && !results.isEmpty() && results.get(0) != null && results.get(0)) {
            return true;
        }
        // 流程管理界面权限控制
        boolean isPass = OpmcPermissionUtils.checkPermission("24E05ECYZ6K0",
                "epa_activity",
                "37LTQSOQE94P");
        if(!isPass){
            this.getView().showErrorNotification(ResManager
                    .loadKDString("无考核活动的执行过程管理权限。",
                            "GenAreaIndicatorEdit_12", "opmc-epa-formplugin"));
        }
        return isPass;
    }

    /**
     * Records for every operation whether the record is new, then runs the save checks in order.
     * Each failure shows a notification and cancels the operation. Most checks also return at
     * once, so only one error shows; the weight, score and numeric checks only cancel.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // An id of 0 means the record has not been persisted yet. afterDoOperation reads this flag
        // to choose between adding and updating the area indicator record.
        long id = this.getModel().getDataEntity().getLong("id");
        if(id==0)
            this.getPageCache().put("addflag", "true");
        else
            this.getPageCache().put("addflag", "false");
        if (HRStringUtils.equals("save", operateKey)) {
            if(!this.checkActivityPermission()){
                args.setCancel(true);
                return;
            }

            // 1.当前所编辑指标所在分组是否开通制定流程或统一派发，若开通则进行提示。
            Object indicatorGroup = this.getView().getFormShowParameter().getCustomParam("indicatorgroup");
            if (this.indicatorService.isProcessOrDistrActevalObj(indicatorGroup)) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("该分组对应人员已经开启制定流程/统一派发，不可编辑指标。",
                                "GenAreaIndicatorEdit_17", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            //校验必填项
            IFormView objGenInstView = this.getView().getParentView();
            DynamicObject dataEntity = this.getView().getModel().getDataEntity();
            DynamicObject pDataEntity = objGenInstView.getModel().getDataEntity(true);
            Long cId = dataEntity.getLong("id");
            // Reads the list stored by afterBindData. Splitting "" yields one empty element, which
            // the loop skips, so a configuration with no mandatory fields passes.
            String mustInputstr = this.getPageCache().get(MUST_INPUT);

            String[] mustInputs = mustInputstr.split(",");
            // 自定义必填字段的校验
            for (String fieldKey : mustInputs) {
                if (HRStringUtils.isEmpty(fieldKey)) {
                    continue;
                }
                // A null value fails at once. A multilingual OrmLocaleValue fails only when every
                // locale value is empty, and a String fails when it is empty. Non-null values of
                // any other type count as filled.
                Object value = dataEntity.get(fieldKey);
                LOG.info("GenAreaIndicatorEdit.beforeDoOperation: fieldKey: {},value: {}", fieldKey, value);
                if (value == null) {
                    this.getView().showErrorNotification(ResManager
                            .loadKDString("请填写必填项。",
                                    "GenAreaIndicatorEdit_8", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
                if (value instanceof OrmLocaleValue ) {
                    OrmLocaleValue ormLocaleValue = (OrmLocaleValue) value;
                    boolean isEmpty = true;
                    Collection<String> values = ormLocaleValue.values();
                    for (String ormLocaleValueStr : values) {
                        if (!HRStringUtils.isEmpty(ormLocaleValueStr)) {
                            isEmpty = false;
                            break;
                        }
                    }
                    if (isEmpty) {
                        this.getView().showErrorNotification(ResManager
                                .loadKDString("请填写必填项。",
                                        "GenAreaIndicatorEdit_8", "opmc-epa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
                if (value instanceof String ) {
                    String valueStr = (String) value;
                    if (HRStringUtils.isEmpty(valueStr)) {
                        this.getView().showErrorNotification(ResManager
                                .loadKDString("请填写必填项。",
                                        "GenAreaIndicatorEdit_8", "opmc-epa-formplugin"));
                        args.setCancel(true);
                        return;
                    }
                }
            }

            // Trims the name and writes it back when it changed. For example, "  Sales " is saved
            // as "Sales". A null name becomes "", is written back, and then fails the empty check
            // below.
            String nameOri = dataEntity.getString("indctrname");
            String name = "";
            if (!HRStringUtils.isEmpty(nameOri)) {
                name = nameOri.trim();
            }
            if (!name.equals(nameOri)) {
                this.getModel().setValue("indctrname", name);
            }
            if (HRStringUtils.isEmpty(name)) {
                this.getView().showErrorNotification(ResManager
                        .loadKDString("名称不能为空。",
                                "GenAreaIndicatorEdit_25", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }
            // In-memory duplicate check against the parent's rows. A new record (cId 0) is
            // compared with every row; an edited record skips its own row by primary key. Only the
            // current name is trimmed, so parent names are compared exactly as stored.
            DynamicObjectCollection entryentity = pDataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryentity) {
                // 本地校验，已有相同名称指标
                if(cId.equals(0L)){
                    // 新增 校验所有指标与当前指标名称是否有重复
                    if(name.equals(dynamicObject.getString("indctrname"))){
                        this.getView().showErrorNotification(ResManager
                                .loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。",
                                        "GenAreaIndicatorEdit_24", "opmc-epa-formplugin",name));
                        args.setCancel(true);
                        return;
                    }
                }else{
                    if(!cId.equals(dynamicObject.getPkValue())) {
                        if(name.equals(dynamicObject.getString("indctrname"))){
                            this.getView().showErrorNotification(ResManager
                                    .loadKDString("区域已有“{0}”相同的指标，不能添加/编辑。",
                                            "GenAreaIndicatorEdit_23", "opmc-epa-formplugin",name));
                            args.setCancel(true);
                            return;
                        }
                    }

                }
            }
            // 2.数据库校验同一对象同一指标名称的区域指标是否存在
             long pId = pDataEntity.getLong("id");
            // 判断区域指标表中是否已存在name是同一个对象同一个指标
            if(indicatorService.checkNameIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, pId, name)){
                // Database check keyed by the parent entity's id and the trimmed name. It catches
                // duplicates that are not present in the parent's in-memory rows.
                this.getView().showErrorNotification(ResManager
                        .loadKDString("当前分组中已有制定对象相同名称的指标，不能添加/编辑。",
                                "GenAreaIndicatorEdit_22", "opmc-epa-formplugin"));
                args.setCancel(true);
                return;
            }

            // scorecalcway in the parent's page cache chooses between weight and score validation.
            // These methods only set cancel, so the numeric and adjust-score checks below still
            // run and may add further notifications.
            String scoreCalcWay = this.getView().getParentView().getPageCache().get("scorecalcway");
            //权重计分
            if(ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)){
                this.validateWeight(args);
            }else{
                this.validateScore(args);
            }


            // Save-time counterpart of the per-field numeric check in propertyChanged, applied to
            // the same validateNumberFiled set.
            if (!NumberValidateUtils.opValidate(this.getView(), this.validateNumberFiled)) {
                args.setCancel(true);
            }

            //校验上限分是否合法
            if(this.checkUpperScoreValue()){
                // An upper-bound failure returns here, so the lower-bound check and its duplicate
                // emptiness message are skipped. A lower-bound failure at the end only cancels.
                args.setCancel(true);
                return;
            }

            //校验下限分是否合法
            if(this.checkLowerScoreValue()){
                args.setCancel(true);
            }


        }

    }

    /**
     * Acts only after a successful save. The operation result is treated as failed when it is
     * empty. A missing parent view ends handling before any write.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        boolean isSuccess = !ObjectUtils.isEmpty(args.getOperationResult()) && args.getOperationResult().isSuccess();
        String addflag = this.getPageCache().get("addflag");
        if (isSuccess && "save".equals(operateKey) ) {
            IFormView objGenInstView = this.getView().getParentView();
            if(ObjectUtils.isEmpty(objGenInstView)) {
                return ;
            }
            // addflag "true" inserts the row under the parent's id; any other value, including a
            // missing flag, updates the existing row.
            if("true".equals(addflag)) {
                // 将数据保存至区域指标表
                long pId = objGenInstView.getModel().getDataEntity().getLong("id");
                indicatorService.addObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK, pId,
                        this.getModel().getDataEntity());
            }
            else
                indicatorService.updateObjIndicatorAreaEntry(AssessRuleConstants.NORM_INDCTR_AREA_PK,this.getModel().getDataEntity());
            // When a grandparent view exists, it is treated as the indicator group, and its
            // evaluation objects are refreshed by id after the area record changes.
            IFormView indicatorGroupView = objGenInstView.getParentView();
            if(!ObjectUtils.isEmpty(indicatorGroupView)) {
                long indicGroupId = indicatorGroupView.getModel().getDataEntity().getLong("id");
                indicatorService.updateEvalObjByIndicGroupId(indicGroupId);
            }
            // Returns the saved primary key so the parent can reload or locate the row.
            this.getView().returnDataToParent(this.getModel().getDataEntity().getPkValue());

        }
    }

    /**
     * 分值校验
     * */
    private void validateScore(BeforeDoOperationEventArgs args) {
        // 获取当前评估系统的最高分
        String maxScoreOfSystemStr = this.getView().getParentView().getPageCache().get("maxScoreOfSystem");
        // Requires the parent page cache to hold numeric text under maxScoreOfSystem; new
        // BigDecimal throws on null or non-numeric input.
        BigDecimal maxScoreOfSystem = new BigDecimal(maxScoreOfSystemStr);
        //区域总分值
        BigDecimal areaScore = (BigDecimal) this.getView().getParentView()
                .getModel().getValue("areascore");
        //已有指标
        DynamicObjectCollection indicatorEntry = this.getView().getParentView().getModel()
                .getEntryEntity("entryentity");
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Sums the scores of every other row, excluding the row whose primary key equals this
        // form's, so an edited indicator is not counted twice alongside its new value.
        BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("indctrscore"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        //校验本次指标分值
        BigDecimal indicatorScore = (BigDecimal) this.getModel().getValue("indctrscore");
        // Without an area score only the system maximum applies; otherwise the area score is
        // checked first and the maximum only when it passes. For example, rows 40+30 with 20 here
        // total 90: that fails an area score of 80 and passes an area score of 100 with a system
        // maximum of 100.
        if(areaScore == null){
            this.validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
        }else {
            if(currentSum.add(indicatorScore).compareTo(areaScore) > 0){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager
                        .loadKDString("指标分值之和已超过区域分值，请重新设置。",
                                "GenAreaIndicatorEdit_1", "opmc-epa-formplugin"));
            }else{
                this.validateMaxScoreSystem(args, maxScoreOfSystem, currentSum, indicatorScore);
            }
        }

        // Checked after the totals, so a negative score can add a second notification to a total
        // error.
        if(indicatorScore.compareTo(new BigDecimal(0))<0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager
                    .loadKDString("分值不能为负数。",
                            "GenAreaIndicatorEdit_21", "opmc-epa-formplugin"));
        }

    }

    /**
     * 权重校验
     * */
    private void validateWeight(BeforeDoOperationEventArgs args) {

        // 100 is the weight ceiling used when the parent has no area weight, passed to
        // validateMaxWeight as maxWeight.
        BigDecimal allWeight = new BigDecimal(100);
        // 获取区域总权重
        BigDecimal areaWeight = (BigDecimal) this.getView().getParentView()
                .getModel().getValue("areaweight");
        // 对已添加指标做过滤,防止编辑时重复计算
        DynamicObjectCollection indicatorEntry = this.getView().getParentView()
                .getModel().getEntryEntity("entryentity");
        // 获取当前活动编辑指标的主键
        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        // Excludes this form's own row by primary key, as in validateScore, so editing an
        // indicator replaces its old weight instead of adding to it.
        BigDecimal currentSum = indicatorEntry.stream().filter(Objects::nonNull)
                .filter(indicator -> !indicator.getPkValue().equals(pkValue))
                .map(indicator -> indicator.getBigDecimal("weight"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // 获取当前活动指标的权重
        BigDecimal indicatorWeight = (BigDecimal) this.getModel().getValue("weight");
        // 若未设定区域权重，则按100%处理
        if(areaWeight == null){
            this.validateMaxWeight(args, allWeight, currentSum, indicatorWeight);
        }else{
            // A set area weight is checked before the form limits. For example, area weight 60
            // with existing rows totalling 35 and 30 here gives 65, which cancels. A total of
            // exactly 60 passes and then goes through validateMaxWeight.
            if(currentSum.add(indicatorWeight).compareTo(areaWeight) > 0){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager
                        .loadKDString("指标权重之和已超过区域权重，请重新设置。",
                                "GenAreaIndicatorEdit_27", "opmc-epa-formplugin"));
            }else{
                this.validateMaxWeight(args, allWeight, currentSum, indicatorWeight);
            }
        }

        // Checked independently of the totals, so a negative weight is reported even when the sum
        // passes.
        if(indicatorWeight.compareTo(new BigDecimal(0))<0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager
                    .loadKDString("权重不能为负数。",
                            "GenAreaIndicatorEdit_20", "opmc-epa-formplugin"));
        }

    }

    /**
     * @param maxScoreOfSystem 当前评估系统分制最高分
     * */
    private void validateMaxScoreSystem(BeforeDoOperationEventArgs args, BigDecimal maxScoreOfSystem,
                                        BigDecimal currentSum, BigDecimal indicatorScore) {
        // Inclusive ceiling: a total equal to the maximum passes. With maximum 100, existing 70
        // plus 30 passes and plus 31 fails.
        if (currentSum.add(indicatorScore).compareTo(maxScoreOfSystem) > 0) {
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager
                    .loadKDString("指标分值之和已超过分制最高基准分{0}",
                            "GenAreaIndicatorEdit_19", "opmc-epa-formplugin", maxScoreOfSystem));
        }
    }

    /**
     * @param maxWeight 当前权重最大值
     * */
    private void validateMaxWeight(BeforeDoOperationEventArgs args, BigDecimal maxWeight,
                                   BigDecimal currentSum, BigDecimal indicatorWeight) {
        // Reads the weight-limit mode, the maximum ratio and the display precision from the form
        // parameters. Defaults apply when a parameter is absent or of another type: "" for the
        // mode, 100 for the ratio and 0 for the precision.
        Object evaSumLimitObj = this.getView().getFormShowParameter().getCustomParam("evasumlimit");
        Object limitMaxRatioObj = this.getView().getFormShowParameter().getCustomParam("limitmaxratio");
        Object numAccuracyObj = this.getView().getFormShowParameter().getCustomParam("numaccuracy");

        String evaSumLimit = "";
        BigDecimal limitMaxRatioBD = new BigDecimal(100);
        Integer numAccuracy = 0;
        if(evaSumLimitObj instanceof String){
            evaSumLimit = (String)evaSumLimitObj;
        }
        if(limitMaxRatioObj instanceof String){
            String limitMaxRatioStr = (String)limitMaxRatioObj;
            if(!limitMaxRatioStr.isEmpty())
                limitMaxRatioBD = new BigDecimal(limitMaxRatioStr);
        }
        if(numAccuracyObj instanceof Integer){
            numAccuracy  = (Integer) numAccuracyObj;
        }

        // Under the ratio-limit mode the total is compared with limitmaxratio; in any other mode
        // it is compared with maxWeight. The message shows the ratio rounded HALF_UP to
        // numaccuracy places. For example, 85.555 with precision 2 shows 85.56, and with precision
        // 0 shows 86.
        if(EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit) &&
                (currentSum.add(indicatorWeight).compareTo(limitMaxRatioBD)) > 0 ){
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager
                    .loadKDString("指标权重之和已超过“评估表单制定权重限制最高比例”{0}",
                            "GenAreaIndicatorEdit_0", "opmc-epa-formplugin",limitMaxRatioBD.setScale(numAccuracy, RoundingMode.HALF_UP)));

        }else if(!EvaSumLimit.WEIGHT_RATIO_LIMIT.getValue().equals(evaSumLimit)&&(currentSum.add(indicatorWeight).compareTo(maxWeight)) > 0){
            args.setCancel(true);
            this.getView().showErrorNotification(ResManager
                    .loadKDString("指标权重之和已超过100%。",
                            "GenAreaIndicatorEdit_18", "opmc-epa-formplugin"));
        }
    }

    /**
     * 设置界面提示
     */
    private void initTips() {
        // Only the iseditable control receives a tip here.
        this.setTips("iseditable");
    }

    /**
     * 设置单个字段的提示
     * @param key 字段名称
     */
    private void setTips(String key) {
        // The tip text comes from the activity service for form epa_genareaindicator and the
        // current data. A blank result leaves the control unchanged; otherwise a text tip is
        // pushed as control metadata.
        DynamicObject dy = this.getModel().getDataEntity();
        String tipContent = this.service
                .getTips("epa_genareaindicator", key, dy);
        if (StringUtils.isNotBlank(tipContent)) {
            Map<String, Object> props = new HashMap<>(16);
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(tipContent));
            props.put("tips", tips);
            this.getView().updateControlMetadata(key, props);
        }
    }
}
