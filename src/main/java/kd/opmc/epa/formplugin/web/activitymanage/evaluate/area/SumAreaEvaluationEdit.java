/*
 * Drives a summary evaluation area form that sits inside a parent page, which may itself sit
 * inside a multi-object list view with entity id "epa_actevalobj_eval_multi". On creation it
 * copies custom parameters and earlier tasks' summary records into ose, ole and eval. On binding
 * it applies the configured fields and permissions, clamps a cached score to the object's range,
 * and mirrors ose and ole into the parent's labels and into the list's selected row. Edits to ose
 * check the range and recompute ole, a save can replace the task's stored record, and
 * "updatetotalscore" writes a recomputed total into ose. setPermsumField writes the permission map
 * into the page caches under "sumPermSetting", and isDisplayOle and validateEnterField read it
 * back from there.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.business.domain.evaluating.entity.ContentFieldEntryEvaDto;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationIsNeedCheckServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationUpdateOseServiceImpl;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * The parent view (getParentView) owns the labels oselabel, olelabel and oseline. When the
 * grandparent is the multi view, its page cache key "selectedRowNum" gives the list row whose ose,
 * ole, isshow flags and status columns this form updates.
 */
public class SumAreaEvaluationEdit extends HRDataBaseEdit {

    /**
     * Shared service instance behind every query and save in this form: score ranges, role
     * configs, level items, task info and summary records.
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    private static final Log LOGGER = LogFactory.getLog(SumAreaEvaluationEdit.class);

    /**
     * Custom parameter keys copied into model fields of the same name by afterCreateNewData; a key
     * absent from the show parameter leaves that field at its default.
     */
    private static final String[] INIT_FIELDS = new String[]{"actevalobj", "assessyear", "assessperiod", "activity", "perforg", "flowrunode", "flowrurole", "flowrutask", "flowruproc"};

    /**
     * Key of the tips container, which afterBindData hides once binding has finished.
     */
    public static final String TIPS = "tips";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Marks binding as in progress on the parent view; afterBindData clears the mark in its
        // finally block, so it stays set from creation until binding ends.
        ObjEvaluationUtils.cacheBindingData(getView().getParentView(), true);

        FormShowParameter parameter = getView().getFormShowParameter();
        // Only non-null parameters are written, so an absent key never overwrites a default value
        // with null.
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                getModel().setValue(initField, fieldValue);
            }
        }

        //复制合计评估结果的OSE和OLE值
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        // Both casts expect Long custom parameters; a value of another type throws
        // ClassCastException.
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        // A null or 0 result means there is no earlier task at the next grade whose score could be
        // copied.
        Long lastTaskIdOfNextGrade = APP_SERVICE.queryPreRoleLastTaskOfNextGrade(taskId);
        // With nothing to copy and no ose yet, ole is blanked and the parent's ose label is
        // hidden, so a new form shows no score.
        if (null == lastTaskIdOfNextGrade || lastTaskIdOfNextGrade == 0L) {
            Object oseVal = getModel().getValue("ose");
            if (null == oseVal) {
                getModel().setValue("ole", "");
                getView().getParentView().setVisible(false, "oselabel");
            }
        } else {
            // Otherwise both ole and ose are taken from that task's summary record; if there is no
            // record, the model keeps what it has.
            DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(actEvalObjId, lastTaskIdOfNextGrade);
            if (null != sumAreaEvalRecord) {
                getModel().setValue("ole",sumAreaEvalRecord.get("ole"));
                getModel().setValue("ose",sumAreaEvalRecord.get("ose"));
            }
        }

        //复制上一级的评语
        Long lastTaskOfNextEval = APP_SERVICE.queryPreRoleLastTaskOfNextEval(taskId);
        // The comment is looked up through its own query, independent of the grade branch above,
        // so ose/ole and eval can come from different earlier tasks.
        if (lastTaskOfNextEval != null && lastTaskOfNextEval != 0L) {
            setSumAreaRecordValue(actEvalObjId, lastTaskOfNextEval, "eval");
        }
    }



    /**
     * Returns true only when the task id is non-null and non-zero, a node role config exists for
     * it, and its isgradecompute flag is Boolean.TRUE; a null flag gives false. updateTotalScore
     * uses the result to choose how ose is written on first init.
     */
    public boolean isGradeCompute(Long taskId) {

        if (null == taskId || taskId == 0L) {
            return false;
        }

        NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);

        if (roleConfig == null) {
            return false;
        }

        Boolean isGradeCompute = roleConfig.getIsgradecompute();
        if (isGradeCompute != null && isGradeCompute) {
            return true;
        }

        return false;
    }



    /**
     * Copies one named field from the summary record of the given task into the same-named model
     * field; nothing changes when that task has no record.
     */
    private void setSumAreaRecordValue(Long actEvalObjId, Long lastTaskIdOfIsGradeNext, String field) {
        DynamicObject sumAreaEvalRecord = APP_SERVICE.querySumAreaEvalRecord(actEvalObjId, lastTaskIdOfIsGradeNext);
        if (sumAreaEvalRecord != null) {
            getModel().setValue(field, sumAreaEvalRecord.get(field));
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Sets the binding mark again on every bind, not only on creation, because afterBindData
        // always clears it at the end.
        ObjEvaluationUtils.cacheBindingData(this.getView().getParentView(), true);
    }

    /**
     * Clamps the total into [minscore, maxscore] for the current evaluation object, then applies
     * the form's scale setting. Example with range 0–100: 105 becomes 100 and -3 becomes 0, while
     * 87.456 stays and is only rescaled. Both keys must be present in the range map, because
     * compareTo cannot take a null bound.
     */
    public BigDecimal getTotalScore(BigDecimal totalScore) {
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");

        totalScore = totalScore.compareTo(minScore) > 0 ? totalScore : minScore;
        totalScore = totalScore.compareTo(maxScore) < 0 ? totalScore : maxScore;

        totalScore = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), totalScore);

        return totalScore;
    }

    @Override
    public void afterBindData(EventObject e) {

        try {
            // Each step below writes controls or the model, so the order matters: field visibility
            // first, then role properties, cached score, permissions and finally the labels on the
            // parent page.
            super.afterBindData(e);

            ObjEvaluationUtils.dealSumAreaPreCarry(this.getView());

            getView().setVisible(Boolean.FALSE, TIPS);

            // 获取展示级数是否展示OLE后一级
            String sumperflevel = this.getView().getParentView().getPageCache().get("sumperflevel");
            // The parent stores the flag as a string; only the exact value "false" hides oleap,
            // and an absent entry leaves it visible.
            if (StringUtils.equals(sumperflevel, "false")) {
                // 不显示ole后一级
                this.getView().setVisible(false, "oleap");
            }

            // This configuration's entry list drives field visibility here and permission handling
            // in setPermsumField later on.
            Long configId = (Long) this.getView().getFormShowParameter().getCustomParam("param_config_id");
            showFieldByConfig(configId);

            // An "evalValue" parameter replaces whatever eval was bound, wrapped as a
            // LocaleString.
            String customParam = (String) this.getView().getFormShowParameter().getCustomParam("evalValue");
            if (null != customParam) {
                this.getView().getModel().setValue("eval", new LocaleString(customParam));
            }

            // Replaces the ose control metadata with a map that DrawAreaUtils builds from the show
            // parameter.
            this.getView().updateControlMetadata("ose", DrawAreaUtils.getPcScItemMap(this.getView().getFormShowParameter()));

            // Must run before the cached-score block below, because it stores "roleConfig" in the
            // page cache and calOle reads that entry.
            setEvalFiledProp();

            Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
            Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
            BigDecimal maxScore = scoreRangeMap.get("maxscore");
            BigDecimal minScore = scoreRangeMap.get("minscore");

            // A score cached by the parent under "param_ose" overrides the bound one. It is
            // clamped and scaled just as in getTotalScore; with range 0–100, "120" becomes 100.
            String oseStr = this.getView().getParentView().getPageCache().get("param_ose");

            // The previous ose is captured before it is overwritten, with null treated as zero, so
            // calOle receives an old value.
            BigDecimal oldOse = getModel().getValue("ose") == null ? BigDecimal.ZERO : (BigDecimal) getModel().getValue("ose");

            if (!HRStringUtils.isEmpty(oseStr)) {
                // A non-numeric cache entry makes the BigDecimal constructor throw
                // NumberFormatException; the catch below logs it and rethrows it.
                BigDecimal ose = new BigDecimal(oseStr);
                    ose = ose.compareTo(minScore) > 0 ? ose : minScore;
                    ose = ose.compareTo(maxScore) < 0 ? ose : maxScore;

                    ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), ose);

                    // calOle is called directly only when the clamped score is exactly zero
                    // (compareTo ignores scale, so 0.00 counts); a non-zero score is only stored.
                    if (BigDecimal.ZERO.compareTo(ose) == 0) {
                        getModel().setValue("ose", ose);
                        calOle(ose, oldOse);
                    } else {
                        getModel().setValue("ose", ose);
                    }

                // The parent's ose label shows the scaled score in plain notation, for example
                // 85.50 rather than scientific form.
                this.getView().getParentView().setVisible(true,"oselabel");

                setLabelText("oselabel", ose.toPlainString());
            }

            // Permission handling is skipped when the parent was opened with isCrossEvaluate true,
            // so no "sumPermSetting" is cached from this call in that case.
            if (!isCrossEval()) {
                setPermsumField(configId);
            }
            setTopScoreAndLevel();
            // Records in the page cache that loading reached this point.
            getView().getPageCache().put("page_load_finished_key","true");

            // 新增状态下触发一次首次计分
            OperationStatus status = getView().getFormShowParameter().getStatus();
            // Only a form opened in ADDNEW status gets the first scoring pass; EDIT and VIEW keep
            // their stored score.
            if(status == OperationStatus.ADDNEW){
                ObjEvaluationUtils.calculateScoreFirst(this.getView());
            }
        } catch (Exception exception) {
            // The exception is logged and rethrown so the caller still sees the failure, and
            // finally clears the binding mark either way.
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        } finally {
            ObjEvaluationUtils.cacheBindingData(getView().getParentView(), false);
        }
    }

    /**
     * 根据合计分区的权限配置设置相关字段的属性
     * @param configId
     */
    private void setPermsumField(Long configId) {
        // Matches each configured field to its permission DTO by areafield.id. A matched ose, ole
        // or eval gets its display, modify and must-input settings, and an unmatched field is
        // hidden. The results are cached on this view and the parent.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 拿到合计字段相关的设置值，主要字段名、字段id、显示、修改、必录的相关权限
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = getPermsumFieldSetting(formShowParameter);
        Map<Long, ContentFieldEntryEvaDto> filePermMap = change2PermMap(fieldEntryEvaDtos);
        // 拿到系统配置中合计字段相关的设置值，然后转换成模型字段的名称
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(configId);
        DynamicObjectCollection entryEntity = sumConf.getDynamicObjectCollection("entryentity");
        // Maps each field key to a nested map of three Booleans, built by setPermsumFieldMap and
        // serialized to JSON further down.
        HashMap<String, Object> sumPermSetting = new HashMap<>(16);

        // Keys to report to the multi view as required; ose is added by the evaluation way, ole
        // and eval by their must-input permission.
        List<String> mustInputFieldList = new ArrayList<>(10);

        // Record whether ose and ole end up displayed, so addOrderComboItems knows which sort
        // options to offer.
        Boolean isDisplayOse = Boolean.FALSE;
        Boolean isDisplayOle = Boolean.FALSE;
        for (DynamicObject fieldInfo : entryEntity) {
            if (fieldInfo == null) {
                continue;
            }
            // Entries without a field number are skipped before the id lookup, so they are neither
            // hidden nor shown.
            String fieldKey = fieldInfo.getString("areafield.number");
            if (fieldKey == null) {
                continue;
            }
            // 根据该字段的id去对应的权限权限控制设置
            long areaFieldId = fieldInfo.getLong("areafield.id");
            ContentFieldEntryEvaDto permFileDto = filePermMap.get(areaFieldId);
            // 如果能查找到对应的权限设置，则依照权限设置，对由权限控制的字段进行处理和保存
            if (permFileDto != null) {
                // 如果存在对应的权限设置，但是三个针对字段的权限(是否显示、是否修改、是否必录)不存在，则默认为不展示、不可修改、不必录
                Boolean displayItem = permFileDto.getFieldDisplayItem() == null ? Boolean.FALSE : permFileDto.getFieldDisplayItem();
                // A DTO that lacks a setting gets FALSE for it, so a partial DTO still hides the
                // field, locks it and makes it optional.
                Boolean modifyItem = permFileDto.getFieldModifyItem() == null ? Boolean.FALSE : permFileDto.getFieldModifyItem();
                Boolean mustInputItem = permFileDto.getFieldMustInputItem() == null ? Boolean.FALSE : permFileDto.getFieldMustInputItem();

                switch (fieldKey) {
                    case "ose":
                        // The ose control gets its own must-input flag from the permission, while
                        // the separate list below follows the evaluation way.
                        DecimalEdit oseField = getControl("ose");
                        oseField.setMustInput(mustInputItem);
                        this.getView().setEnable(modifyItem, "ose");
                        this.getView().setVisible(displayItem, "ose");
                        this.getView().getParentView().setVisible(displayItem, "oselabel");
                        // A hidden ose also hides the parent's separator line, and sendFormAction
                        // pushes that change to the parent at once.
                        if (!displayItem){
                            this.getView().getParentView().setVisible(false,"oseline");
                            this.getView().sendFormAction(this.getView().getParentView());
                        }

                        // ose counts as required for the multi view whenever the evaluation way is
                        // SCORE, whatever mustInputItem says.
                        EvalWayEnum evalWay = EvalWayEnum.getEvalWay((String) this.getView().getFormShowParameter().getCustomParam("evalway"));
                        boolean oseMustEnter = evalWay == EvalWayEnum.SCORE;
                        if(oseMustEnter){
                            mustInputFieldList.add("ose");
                        }

                        setPermsumFieldMap(sumPermSetting, "ose", displayItem, modifyItem, mustInputItem);

                        isDisplayOse = displayItem;
                        break;
                    case "ole":
                        ComboEdit comboEdit = getControl("ole");
                        comboEdit.setMustInput(mustInputItem);
                        this.getView().setEnable(modifyItem, "ole");
                        // In VIEW status ole is disabled even when modifyItem allows editing,
                        // because this call comes after the permission-based setEnable.
                        OperationStatus status = this.getView().getFormShowParameter().getStatus();
                        if (status == OperationStatus.VIEW) {
                            this.getView().setEnable(false, "ole");
                        }

                        this.getView().setVisible(displayItem, "ole");
                        this.getView().getParentView().setVisible(displayItem, "olelabel");
                        if (!displayItem){
                            this.getView().getParentView().setVisible(false,"oseline");
                            this.getView().sendFormAction(this.getView().getParentView());
                        }

                        if(mustInputItem) {
                            mustInputFieldList.add("ole");
                        }

                        setPermsumFieldMap(sumPermSetting, "ole", displayItem, modifyItem, mustInputItem);

                        isDisplayOle = displayItem;
                        break;
                    // eval has no label on the parent page, so only its own control is changed.
                    case "eval":
                        FieldEdit evalField = getControl("eval");
                        evalField.setMustInput(mustInputItem);
                        this.getView().setEnable(modifyItem, "eval");
                        this.getView().setVisible(displayItem, "eval");

                        if(mustInputItem) {
                            mustInputFieldList.add("eval");
                        }
                        setPermsumFieldMap(sumPermSetting, "eval", displayItem, modifyItem, mustInputItem);
                        break;
                    default:
                        break;
                }
            } else { // 如果从权限设置中找不到对应字段的值，则默认不展示
                // Without a permission DTO the field and the parent label named fieldKey plus
                // "label" are hidden; for example "ose" also hides "oselabel". Only ole hides the
                // separator line as well.
                this.getView().setVisible(false, fieldKey);
                this.getView().getParentView().setVisible(false, fieldKey + "label");
                if (HRStringUtils.equals(fieldKey,"ole")){
                    this.getView().getParentView().setVisible(false,"oseline");
                }
                this.getView().sendFormAction(this.getView().getParentView());
            }
        }

        // 视图模式下, 所有字段禁止编辑
        if (isDisable()) {
            // Runs after the loop, so VIEW status on this form or on its parent overrides every
            // enable set above.
            getView().setEnable(false, "ose", "ole", "eval");
        }

        // 将初始化的权限配置放到pagecache中，方便在视图的任何地方读取
        this.getView().getPageCache().put("sumPermSetting", SerializationUtils.toJsonString(sumPermSetting));
        // The same JSON goes to both caches, so code on the parent page reads the same settings as
        // isDisplayOle here.
        this.getView().getParentView().getPageCache().put("sumPermSetting", SerializationUtils.toJsonString(sumPermSetting));
        // An empty list writes nothing, so a list cached earlier in the multi view stays unless it
        // is replaced.
        if(mustInputFieldList.size() > 0) {
            cacheMustInputFields(mustInputFieldList, "SUM_AREA");
        }

        addOrderComboItems(isDisplayOse, isDisplayOle);
    }

    /**
     * Adds sort options for score ("50") and level ("60") to the orderway combo of the order page
     * opened from the multi view, after the metadata items of epa_evalobj_order. Nothing happens
     * when neither ose nor ole is shown, when the grandparent is not the multi view, or when no
     * "order_page" id is cached.
     */
    private void addOrderComboItems(Boolean isDisplayOse, Boolean isDisplayOle) {
        if(isDisplayOse.equals(Boolean.FALSE) && isDisplayOle.equals(Boolean.FALSE)){
            return;
        }
        IFormView parentsView = this.getView().getParentView().getParentView();
        if(HRStringUtils.equals(parentsView.getEntityId(), "epa_actevalobj_eval_multi")) {
            List<ValueMapItem> metadataComboItems = getMetadataComboItems();
            List<ComboItem> comboItems = new ArrayList<>(10);
            if(metadataComboItems != null) {
                for (ValueMapItem metadataComboItem : metadataComboItems) {
                    addCombo(comboItems, metadataComboItem.getName(), metadataComboItem.getValue());
                }

                if(isDisplayOse.equals(Boolean.TRUE)) {
                    addCombo(comboItems, new LocaleString(ResManager.loadKDString("按评分", "SumAreaEvaluationEdit_0", "opmc-epa-formplugin", new Object[0])), "50");
                }

                if(isDisplayOle.equals(Boolean.TRUE)) {
                    addCombo(comboItems, new LocaleString(ResManager.loadKDString("按等级", "SumAreaEvaluationEdit_1", "opmc-epa-formplugin", new Object[0])), "60");
                }

                String orderPage = parentsView.getPageCache().get("order_page");
                if(orderPage != null) {
                    // The cached page id is resolved into a view through getView, and
                    // sendFormAction pushes the new combo items to that page.
                    IFormView orderView = this.getView().getView(orderPage);
                    ComboEdit orderway = (ComboEdit)orderView.getControl("orderway");
                    orderway.setComboItems(comboItems);
                    this.getView().sendFormAction(orderView);
                }
            }
        }
    }

    /**
     * Reads the combo items declared on the orderway property of epa_evalobj_order, which
     * addOrderComboItems uses as the base list.
     */
    private List<ValueMapItem> getMetadataComboItems() {
        ComboProp comboProp = (ComboProp)MetadataServiceHelper.getDataEntityType("epa_evalobj_order").findProperty("orderway");
        return comboProp.getComboItems();
    }

    /**
     * Wraps a caption and value into a ComboItem and appends it, so items keep the order in which
     * they are added.
     */
    private void addCombo(List<ComboItem> comboItems, LocaleString name, String value) {
        ComboItem comboItem = new ComboItem();
        comboItem.setCaption(name);
        comboItem.setValue(value);
        comboItems.add(comboItem);
    }

    /**
     * 视图模式时所有字段不可编辑
     * @return
     */
    private boolean isDisable() {
        // True when this form or its parent is shown in VIEW status; the parent is checked as well
        // because the area can be embedded in a read-only page.
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        OperationStatus parentViewStatus = this.getView().getParentView().getFormShowParameter().getStatus();
        if (status == OperationStatus.VIEW || parentViewStatus == OperationStatus.VIEW) {
            return true;
        }
        return false;
    }

    /**
     * 缓存必录字段
     * @param mustInputFieldList
     * @param areaKey
     */
    private void cacheMustInputFields(List<String> mustInputFieldList, String areaKey) {
        // Stores the list as a JSON array under areaKey plus "_mustInputFields" in the
        // grandparent's cache, for example "SUM_AREA_mustInputFields" → ["ose","eval"]. Nothing is
        // stored unless the grandparent is the multi view.
        IFormView parentsView = this.getView().getParentView().getParentView();
        if( parentsView != null) {
            String entityId = parentsView.getEntityId();
            if(HRStringUtils.equals(entityId, "epa_actevalobj_eval_multi")) {
                parentsView.getPageCache().put(areaKey + "_mustInputFields", JSON.toJSONString(mustInputFieldList));
            }
        }
    }

    /**
     * 将每个字段的权限配置放到一个map中，便于后续取值
     *
     * @param sumPermSetting
     * @param field
     * @param displayItem
     * @param modifyItem
     * @param mustInputItem
     */
    private void setPermsumFieldMap(HashMap<String, Object> sumPermSetting, String field, Boolean displayItem, Boolean modifyItem, Boolean mustInputItem) {
        // Each field gets a fresh inner map, and a repeated field key replaces the earlier entry.
        // Example: {"ose":{"displayItem":true,"modifyItem":false,"mustInputItem":true}}.
        HashMap<String, Object> permsumFieldMap = new HashMap<>(16);
        permsumFieldMap.put("displayItem", displayItem);
        permsumFieldMap.put("modifyItem", modifyItem);
        permsumFieldMap.put("mustInputItem", mustInputItem);
        sumPermSetting.put(field, permsumFieldMap);
    }

    /**
     * Parses the "sumPermSettingJsonStr" parameter as a JSON array of DTOs; a blank or missing
     * parameter gives an empty list, so every configured field is then hidden.
     */
    private List<ContentFieldEntryEvaDto> getPermsumFieldSetting(FormShowParameter formShowParameter) {
        List<ContentFieldEntryEvaDto> fieldEntryEvaDtos = new ArrayList<>(10);
        String fieldPermSettingJsonStr = (String) formShowParameter.getCustomParam("sumPermSettingJsonStr");

        if (!HRStringUtils.isBlank(fieldPermSettingJsonStr)) {
            // ContentFieldEntryEvaDto内的属性必须有setter、getter方法
            fieldEntryEvaDtos = JSON.parseArray(fieldPermSettingJsonStr, ContentFieldEntryEvaDto.class);
        }
        return fieldEntryEvaDtos;
    }

    /**
     * 转化成一个map，根据字段id去找字段的权限信息
     *
     * @param fieldEntryEvaDtos
     * @return
     */
    private static Map<Long, ContentFieldEntryEvaDto> change2PermMap(List<ContentFieldEntryEvaDto> fieldEntryEvaDtos) {
        // Indexes the DTOs by area field id and skips null entries; when two DTOs share an id, the
        // later one wins.
        Map<Long, ContentFieldEntryEvaDto> filePermMap = new HashMap<>(16);
        if (fieldEntryEvaDtos != null) {
            for (ContentFieldEntryEvaDto fieldEntryEvaDto : fieldEntryEvaDtos
            ) {
                if (fieldEntryEvaDto == null) {
                    continue;
                }
                filePermMap.put(fieldEntryEvaDto.getAreaFieldId(), fieldEntryEvaDto);
            }
        }
        return filePermMap;
    }

    /**
     * 设置主页面等级和评分显示文本
     */
    private void setTopScoreAndLevel() {
        // Sets the parent's ole and ose labels from the current data entity and, for a task that
        // is still waiting or processing, copies both into the multi view row. Nothing happens
        // without a parent view.
        if (this.getView().getParentView() != null) {

            Object oleObj = this.getModel().getDataEntity().get("ole");
            String ole = "";
            if(oleObj != null) {
                ole = oleObj.toString();
            }

            BigDecimal oseBigDecimal = this.getModel().getDataEntity().getBigDecimal("ose");
            // The assessment form id selects the performance level items that turn the stored ole
            // value into its caption.
            Long ruleId = (Long) getView().getFormShowParameter().getCustomParam("param_assess_form_id");
            String oleShowText = getOleShowText(ruleId, ole);

            // The level label and separator are shown only when a caption was found and the
            // permission map allows ole; isDisplayOle may first build that map through
            // setPermsumField.
            if (!HRStringUtils.isBlank(oleShowText) && isDisplayOle()) {
                Label la = (Label) (this.getView().getParentView()).getControl("olelabel");
                la.setText(oleShowText);
                this.getView().getParentView().setVisible(true, "olelabel","oseline");
            } else {
                this.getView().getParentView().setVisible(false, "olelabel","oseline");
            }

            // The ose label is always made visible, but its text is cleared below when ose is
            // null.
            this.getView().getParentView().setVisible(true,"oselabel");
            Label oseLabel = (Label) this.getView().getParentView().getControl("oselabel");
            if (oseBigDecimal != null) {
                // Scaling changes only the displayed text; the model keeps its unscaled value.
                oseBigDecimal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), oseBigDecimal);
                oseLabel.setText(oseBigDecimal.toPlainString());

                this.getView().getParentView().updateView("olelabel");
                this.getView().getParentView().updateView("oselabel");

                Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
                // The task record must exist, because its taskstatus is read without a null check.
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                //注意：这里对于待处理和处理中的任务，需要更新列表多据行的ose和ole值
                String taskStatus = taskObj.getString("taskstatus");

                // Only waiting or processing tasks copy the values into the list row; finished
                // tasks keep what the list already shows.
                if ((FlowRuTaskStatusEnum.WAITING.getCode()).equals(taskStatus)
                        || (FlowRuTaskStatusEnum.PROCESSING.getCode()).equals(taskStatus)) {

                    if((this.getModel().getValue("ose") != null) ){
                        updateMultiView("ose", oseBigDecimal.toPlainString());
                    }
                    if(!HRStringUtils.isEmpty(oleShowText)){
                        // The ole text is stored with a "/ " prefix; hideOse splits on "/" to take
                        // this prefix off again.
                        updateMultiView("ole",  "/ "+oleShowText);
                    }

                }


            }else {
                oseLabel.setText(null);
            }
            // One push at the end sends all label changes made above to the parent client.
            this.getView().sendFormAction(this.getView().getParentView());

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String name = e.getProperty().getName();

        if (HRStringUtils.equals(name,"ose")){
            // Only the first change set entry is used, and its new value must be a BigDecimal or
            // null.
            BigDecimal newValue = (BigDecimal) e.getChangeSet()[0].getNewValue();
            Object oldValue = e.getChangeSet()[0].getOldValue();
            // calOle can reset ose to null when the value is outside the allowed range.
            calOle(newValue, oldValue);



            // "oseCacheValue" is written by updateTotalScore; until then the comparison with the
            // computed total is skipped.
            String oseStr = this.getView().getPageCache().get("oseCacheValue");
            if(HRStringUtils.isNotEmpty(oseStr)){
                if(newValue == null){
                   this.getView().setVisible(false, TIPS);
                } else {
                    BigDecimal oldOse = new BigDecimal(oseStr);
                    // compareTo ignores scale, so a cached "80" and a new 80.00 count as equal; a
                    // different value such as 75 puts the cached total into the difftips label
                    // text.
                    if(oldOse.compareTo(newValue) == 0){
                       this.getView().setVisible(false, TIPS);
                    }else{
                        Label difftips = this.getControl("difftips");
                        difftips.setText(ResManager.loadKDString("原始计算总分为{0}。","SumAreaEvaluationEdit_2","opmc-epa-formplugin",new Object[] {oseStr}));
                       this.getView().setVisible(false,TIPS);
                    }
                }
            }
        }else if(HRStringUtils.equals(name,"ole")) {

            // A null ole is treated as an empty string, which makes setOle hide the level label
            // and clear the list's ole flag.
            Object oleObj = this.getModel().getDataEntity().get("ole");
            String ole = "";
            if(oleObj != null) {
                ole = oleObj.toString();
            }

            Long ruleId = (Long) getView().getFormShowParameter().getCustomParam("param_assess_form_id");
            setOle(ruleId, "ole", ole);

        } else if("eval".equals(name)) {
            // Only OrmLocaleValue values are forwarded; the text for the current locale is cached
            // on the parent under "evalValue".
            Object eval = this.getView().getModel().getValue("eval");
            if (eval instanceof OrmLocaleValue) {
                OrmLocaleValue localeValue = (OrmLocaleValue)eval;
                String localeValueStr = localeValue.getLocaleValue();

                // 分区将最新值放pageCache中
                IFormView parentView = this.getView().getParentView();
                if (parentView != null) {
                    parentView.getPageCache().put("evalValue", localeValueStr);
                }
            }
        }
    }


    /**
     * Works out whether the role computes grades, hides the ose display when the value is empty,
     * and checks the range unless an extension turns the check off. It then updates the parent
     * label and list row and, for grade-computing roles, gets ole from the service. Example with
     * range 0–100: 100 passes and 100.5 is rejected and cleared.
     */
    private void calOle(BigDecimal newValue, Object oldValue) {
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");

        String roleConfigStr = this.getPageCache().get("roleConfig");
        // Defaults to true when no role config is cached yet; setEvalFiledProp stores it during
        // binding.
        Boolean isgradecompute = true;
        if (roleConfigStr != null) {
            NodeRoleConfigBo roleConfig = (NodeRoleConfigBo)SerializationUtils.fromJsonString(roleConfigStr,NodeRoleConfigBo.class );
            // A role config whose flag is null counts as not computing grades.
            isgradecompute = Boolean.TRUE.equals(roleConfig.getIsgradecompute());
        }

        // An empty score stops here, before the range check, so clearing ose never shows the range
        // message.
        if (HRObjectUtils.isEmpty(newValue)) {
            hideOse(isgradecompute);
            return;
        }

        Boolean isNeedCheckOse = true;
        //提供扩展点：根据外部实现来判断是否需要校验分值范围
        ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
        HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy = HRPlugInProxyFactory.create(
                iCheckService,
                ISumAreaEvaluationIsNeedCheckOseService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse",
                null
        );
        List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(
                service -> service.isNeedCheckOse(this.getView())
        );

        if (result != null && result.size() > 0) {
            isNeedCheckOse = result.get(0);
        }

        if(isNeedCheckOse){
            //按分值进行校验
            if (newValue.compareTo(minScore) < 0 || newValue.compareTo(maxScore) > 0 ) {
                this.getView().showMessage(ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}。", "SumAreaEvaluationEdit_3", "opmc-epa-formplugin", new Object[]{minScore, maxScore}));
                getModel().setValue("ose", null);
                return;
            }
        }

        this.getView().getParentView().setVisible(true,"oselabel");
        // The score is read back from the data entity rather than taken from newValue, then scaled
        // for display only.
        BigDecimal ose = getModel().getDataEntity().getBigDecimal("ose");
        ose = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), ose);

        setLabelText("oselabel", ose.toPlainString());

        updateMultiView("ose", ose.toPlainString());


        // Only grade-computing roles get ole from the score; for other roles ole stays whatever
        // the user chose.
        if (isgradecompute.equals(Boolean.TRUE)) {
            Long ruleId = (Long) getView().getFormShowParameter().getCustomParam("param_assess_form_id");
            String ole = APP_SERVICE.calculateLevel(ruleId, this.getModel().getDataEntity().getBigDecimal("ose"));

            // A null level from the service leaves ole unchanged and the level label as it was.
            if (ole != null) {
                getModel().setValue("ole", ole);
                getView().updateView("ole");
                setOle(ruleId, "ole", ole);
            }
        }

    }

    /**
     * 如果分值为空，则隐藏ose字段对应的主表和列表的两个字段
     * @param isgradecompute
     */
    private void hideOse(Boolean isgradecompute) {
        // Hides the parent's ose label and separator and, for grade-computing roles, clears ole.
        // It then updates the flags of the multi view row so the assessment status shows in place
        // of the score.
        this.getView().getParentView().setVisible(false,"oselabel","oseline");
        this.getView().sendFormAction(this.getView().getParentView());

        if (isgradecompute.equals(Boolean.TRUE)) {

            getModel().setValue("ole", null);
        }

        if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(), "epa_actevalobj_eval_multi")) {
            IFormView multiView = this.getView().getParentView().getParentView();
            IDataModel multiModel = multiView.getModel();
            String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
            if(!HRStringUtils.isEmpty(selectedRowNumStr)) {
                // The cached row number is parsed as an int; a non-numeric value throws
                // NumberFormatException.
                int selectedRowNum = Integer.parseInt(selectedRowNumStr);
                multiModel.setValue("isshowose","0",selectedRowNum);

                if (isgradecompute.equals(Boolean.TRUE)) {
                    multiModel.setValue("isshowole", "0", selectedRowNum);
                    //ole为空时，显示评估状态
                    multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
                } else {
                    // Roles that do not compute grades keep their level in the row, but the "/ "
                    // prefix is taken off. Example: "/ B".split("/") gives ["", " B"], so the row
                    // keeps " B"; a value without "/" is left as it is.
                    Object ole = multiModel.getValue("ole", selectedRowNum);
                    if (ole != null) {
                        String oleStr = ole.toString();
                        String[] oleSplit = oleStr.split("/");
                        if (oleSplit != null && oleSplit.length > 1) {
                            multiModel.setValue("ole", oleSplit[1], selectedRowNum);
                        }

                    }
                }

                // If ole is also hidden in the row at this point, the assessment status is shown
                // there instead.
                Object isshowole = multiModel.getValue("isshowole", selectedRowNum);
                if(isshowole != null && HRStringUtils.equals("0", isshowole.toString())) {
                    multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
                }

                this.getView().sendFormAction(multiView);

            }
        }
    }

    /**
     * Writes the value into the selected row of the multi view, sets the matching isshow flag to
     * "1", hides the assessment status and sets the row status to the PROCESSING code. Nothing is
     * written for cross-evaluation or when no row is selected.
     */
    private void updateMultiView(String filed, String filedValue){
        if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(), "epa_actevalobj_eval_multi")) {
            IFormView multiView = this.getView().getParentView().getParentView();
            IDataModel multiModel = multiView.getModel();
            String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
            if(!HRStringUtils.isEmpty(selectedRowNumStr) && !isCrossEval()) {
                int selectedRowNum = Integer.parseInt(selectedRowNumStr);

                multiModel.setValue(filed, filedValue, selectedRowNum);

                if(HRStringUtils.equals(filed, "ose")) {
                    multiModel.setValue("isshowose", "1", selectedRowNum);
                } else if(HRStringUtils.equals(filed, "ole")) {
                    multiModel.setValue("isshowole", "1", selectedRowNum);
                }
                multiModel.setValue("isshowassessstatus", "0", selectedRowNum);
                multiModel.setValue("status", FlowRuTaskStatusEnum.PROCESSING.getCode(), selectedRowNum);
                this.getView().sendFormAction(multiView);

            }
        }
    }



    /**
     * 获取绩效等级值
     *
     * @param ruleId
     * @param ole
     * @return
     */
    public String getOleShowText(Long ruleId, String ole) {

        // Returns the caption text of the first level item whose value equals ole. It returns null
        // when ruleId is null, there are no items, nothing matches or the caption is null.
        if (ruleId == null) {
            return null;
        }

        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
        if (perfLevelItems != null) {

            for (ComboItem perfLevelItem : perfLevelItems) {

                if (perfLevelItem == null) {
                    continue;
                }

                String perfLevelItemValue = perfLevelItem.getValue();

                if (ole != null && ole.equals(perfLevelItemValue)) {

                    LocaleString caption = perfLevelItem.getCaption();
                    if (caption != null) {
                        return caption.getLocaleValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * A blank ole, or one the permissions hide, hides the level label and separator and clears the
     * row's ole flag. Otherwise each level item with a matching value sets the parent label and
     * the list row, so if values repeat, the last match is what remains shown.
     */
    private void setOle(Long ruleId, String label, String ole) {

        if (HRStringUtils.isBlank(ole)|| !isDisplayOle()) {
            this.getView().getParentView().setVisible(false,"olelabel","oseline");
            this.getView().sendFormAction(this.getView().getParentView());
            hideOle();
            return;
        }


        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
        if (perfLevelItems != null) {
            for (ComboItem perfLevelItem : perfLevelItems) {

                String perfLevelItemValue = perfLevelItem.getValue();
                String oleValue = perfLevelItem.getCaption().getLocaleValue();
                if(ole != null && ole.equals(perfLevelItemValue)) {

                    // A match whose caption has no text for the current locale hides the label
                    // pair and goes on to the next item.
                    if(oleValue == null) {
                        this.getView().getParentView().setVisible(false ,"olelabel","oseline");
                        continue;
                    }

                    this.getView().getParentView().setVisible(true,"olelabel","oseline");

                    setLabelText("olelabel", oleValue);
                    updateMultiView("ole",  "/ "+oleValue);

                }
            }

        }
    }

    /**
     * Sets the row's isshowole flag to "0"; when isshowose is also "0", neither value is shown, so
     * the assessment status is shown instead.
     */
    private void hideOle(){

        if (HRStringUtils.equals(this.getView().getParentView().getParentView().getEntityId(), "epa_actevalobj_eval_multi")) {
            IFormView multiView = this.getView().getParentView().getParentView();
            IDataModel multiModel = multiView.getModel();
            String selectedRowNumStr = multiView.getPageCache().get("selectedRowNum");
            if(!HRStringUtils.isEmpty(selectedRowNumStr)) {
                int selectedRowNum = Integer.parseInt(selectedRowNumStr);
                multiModel.setValue("isshowole","0",selectedRowNum);
                Object isshowose = multiModel.getValue("isshowose", selectedRowNum);
                if(isshowose != null && HRStringUtils.equals("0", isshowose.toString())) {
                    multiModel.setValue("isshowassessstatus", "1", selectedRowNum);
                }
                this.getView().sendFormAction(multiView);
            }
        }
    }


    /**
     * Reads ole.displayItem from the cached permission map. If the cache is empty and this is not
     * cross-evaluation, the map is first built through setPermsumField, which also changes control
     * visibility. Without an ole entry the result is false.
     */
    private Boolean isDisplayOle(){
        boolean flag = false;
        String sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
        if(HRStringUtils.isEmpty(sumPermSettingStr) && !isCrossEval()) {
            Long configId = (Long) this.getView().getFormShowParameter().getCustomParam("param_config_id");
            setPermsumField(configId);
            sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
        }

        if(sumPermSettingStr != null) {
            HashMap<String, Object> sumPermSetting = (HashMap)SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
            if (sumPermSetting.get("ole") != null) {
                HashMap<String, Object> oleMap = (HashMap) sumPermSetting.get("ole");
                // setPermsumFieldMap never stores null here (missing settings become FALSE), so
                // the unboxing always has a value.
                flag = (Boolean) oleMap.get("displayItem");
            }
        }

        return flag;
    }





    /**
     * 设置父页面标签的文本
     *
     * @param label
     * @param text
     */
    private void setLabelText(String label, String text) {
        // The named control on the parent must be a Label; the new text is pushed to the parent
        // client straight away.
        IFormView parentView = this.getView().getParentView();
        Label activityNameLab = parentView.getControl(label);
        activityNameLab.setText(text);

        this.getView().sendFormAction(parentView);
    }




    /**
     * Sets a one-shot page cache flag that makes afterDoOperation hide the result message of the
     * next operation.
     */
    protected void invokeSaveOp() {
        getView().getPageCache().put("isInvokeOperation", "true");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        String isInvokeOperation = getView().getPageCache().get("isInvokeOperation");

        // A successful save shows no message; a failed save still reports its errors.
        if (HRStringUtils.equals("save", operateKey) && operationResult.isSuccess()) {
            operationResult.setShowMessage(false);
        }

        if (HRStringUtils.equals("true", isInvokeOperation)) {
            operationResult.setShowMessage(false);
            // The flag is removed after use, so only one operation is silenced.
            getView().getPageCache().remove("isInvokeOperation");
        }

        if(HRStringUtils.equals("submitvalid", operateKey)) {
            // For submitvalid the check runs after the operation, and its outcome replaces the
            // operation's result.
            validateEnterField(args);
        }
    }

    /**
     * 校验必录字段
     * @param args
     */
    private void validateEnterField(AfterDoOperationEventArgs args) {
        // ose is required when the evaluation way is SCORE; ole and eval are required according to
        // the cached permission map. Without that cache, neither ole nor eval is required.
        EvalWayEnum evalWay = EvalWayEnum.getEvalWay((String) this.getView().getFormShowParameter().getCustomParam("evalway"));
        boolean oseMustEnter = evalWay == EvalWayEnum.SCORE;
        Long configId = (Long) this.getView().getFormShowParameter().getCustomParam("param_config_id");
        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(configId);

        boolean oleMustEnter = false;
        boolean evalMustEnter = false;
        String sumPermSettingStr = this.getView().getPageCache().get("sumPermSetting");
        if (sumPermSettingStr != null) {
            HashMap<String, Object> sumPermSetting = (HashMap)SerializationUtils.fromJsonString(sumPermSettingStr, HashMap.class);
            // 如果ole字段存在就进行权限验证，否则不必验证
            if (sumPermSetting.get("ole") != null) {
                HashMap<String, Object> oleMap = (HashMap) sumPermSetting.get("ole");
                // The stored Booleans come from setPermsumFieldMap and are never null, so these
                // casts unbox real values.
                oleMustEnter = (Boolean) oleMap.get("mustInputItem");
            }
            if (sumPermSetting.get("eval") != null) {
                HashMap<String, Object> evalMap = (HashMap) sumPermSetting.get("eval");
                evalMustEnter = (Boolean) evalMap.get("mustInputItem");
            }
        }

        boolean validateOse = oseMustEnter && ObjEvaluationUtils.isEmpty(getModel().getValue("ose"));
        boolean validateOle = oleMustEnter && ObjEvaluationUtils.isEmpty(getModel().getValue("ole"));
        boolean validateEval = evalMustEnter && ObjEvaluationUtils.isEmpty(getModel().getValue("eval"));

        List<OperateErrorInfo> errorInfoList = new ArrayList<>();
        // Cross-evaluation collects no errors, so the result below is always a success in that
        // case.
        if (!isCrossEval()) {
            validateSumField(validateOse, "ose", errorInfoList);
            validateSumField(validateOle, "ole", errorInfoList);
            validateSumField(validateEval, "eval", errorInfoList);
        }

        OperationResult operationResult = args.getOperationResult();
        // Success becomes true exactly when no errors were collected, whatever state the operation
        // had before; the message is set to the configuration's custom area name.
        operationResult.setSuccess(ObjectUtils.isEmpty(errorInfoList));
        operationResult.setAllErrorInfo(errorInfoList);
        operationResult.setMessage(sumConf.getString("areacustname"));
    }

    /**
     * 合计字段校验
     * @param validateField
     * @param fieldKey
     * @param errorInfoList
     */
    private void validateSumField(boolean validateField, String fieldKey, List<OperateErrorInfo> errorInfoList) {
        // A required but empty field adds a Warning naming the control's display name; if the
        // control cannot be found, no error is added.
        if(validateField) {
            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Warning);
            FieldEdit sumField = getView().getControl(fieldKey);
            if(sumField != null) {
                operateErrorInfo.setMessage(ResManager.loadKDString("{0}未填写", "SumAreaEvaluationEdit_4", "opmc-epa-formplugin", new Object[]{sumField.getDisplayName()}));
                errorInfoList.add(operateErrorInfo);
            }
        }
    }

    /**
     * 是否是评价右侧区域
     * @return
     */
    private boolean isCrossEval() {
        // Reads the flag from the parent's show parameter; a missing or false value means not
        // cross-evaluation.
        Boolean isCrossEvaluate = (Boolean) this.getView().getParentView().getFormShowParameter().getCustomParam("isCrossEvaluate");
        if(isCrossEvaluate != null && isCrossEvaluate) {
            return true;
        }
        return false;
    }

    /**
     * 设置OSE字段是否可编辑、是否必填，以及评语字段是否必填
     */
    private void setEvalFiledProp() {
        // Caches the role config as JSON for calOle, enables ose unless the form is in VIEW
        // status, and makes ose required for the SCORE evaluation way and eval required by the
        // role's isevaluate flag. setPermsumField runs later in afterBindData and overrides these
        // settings for fields that have a permission DTO.
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
        getPageCache().put("roleConfig",SerializationUtils.toJsonString(roleConfig));

        EvalWayEnum evalWay = EvalWayEnum.getEvalWay((String) this.getView().getFormShowParameter().getCustomParam("evalway"));
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        this.getView().setEnable(status != OperationStatus.VIEW, "ose");
        DecimalEdit oseField = getControl("ose");
        oseField.setMustInput(evalWay == EvalWayEnum.SCORE);

        FieldEdit evalField = getControl("eval");
        evalField.setMustInput(roleConfig.getIsevaluate());
    }

    private void showFieldByConfig(Long configId) {
        // All three containers are hidden first, so a field missing from the configuration stays
        // hidden.
        this.getView().setVisible(false, "oseap", "oleap", "evalap");

        DynamicObject sumConf = APP_SERVICE.querySumConfInfoById(configId);
        DynamicObjectCollection filedEntry = sumConf.getDynamicObjectCollection("entryentity");
        for (DynamicObject filedInfo : filedEntry) {
            DynamicObject filed = filedInfo.getDynamicObject("areafield");
            String filedKey = filed.getString("number");
            boolean isShow = true;
            // Each configured field's container is named by its number plus "ap", for example
            // "oleap" for ole.
            this.getView().setVisible(isShow, filedKey + "ap");
            FieldEdit evalFiled = getControl(filedKey);
            if (evalFiled != null) {
                String fieldCustName = filedInfo.getString("fieldcustname");
                // An empty custom field name falls back to the field's own name as the caption.
                evalFiled.setCaption(new LocaleString(StringUtils.isEmpty(fieldCustName) ? filed.getString("name") : fieldCustName));
                if(HRStringUtils.equals(filedKey, "ole") && isShow) {
                    Long ruleId = (Long) getView().getFormShowParameter().getCustomParam("param_assess_form_id");
                    // The ole combo gets the level items of the assessment rule, the same list
                    // getOleShowText and setOle search.
                    List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(ruleId);
                    ComboEdit comboEdit = getControl("ole");
                    comboEdit.setComboItems(perfLevelItems);
                }
            }
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        switch (operateKey) {
            case "save":
                // On a cross-evaluation parent the save is cancelled, so nothing from this form is
                // stored.
                if (isCrossEval()) {
                    args.setCancel(true);

                    break;
                }

                //如果是评价右侧区域
                if (isCrossEval()) {
                    Object value = this.getView().getModel().getValue("ose");
                    if (value == null) {
                        this.getView().getModel().beginInit();
                        this.getView().getModel().setValue("ose", BigDecimal.ZERO);
                        DynamicObject dataEntity = getModel().getDataEntity(true);

                        if(dataEntity != null) {
                            dataEntity.set("ose", BigDecimal.ZERO);
                        }

                        this.getView().updateView("ose");
                        this.getView().getModel().endInit();
                    }
                }

                long max = Integer.MAX_VALUE;
                // 将数据标记为已变更
                DynamicObject dataEntity = getModel().getDataEntity(true);
                // modifytime is refreshed on every save that reaches this point.
                dataEntity.set("modifytime",new Date());
                // Both flag words are set to Integer.MAX_VALUE widened to long, that is 2^31−1
                // with its low 31 bits set, so the save treats the entity's properties as changed.
                dataEntity.getDataEntityState().setDirtyFlags(new long[]{max});
                dataEntity.getDataEntityState().setBizChangeFlags(new long[]{max});

                OperationStatus status = this.getView().getFormShowParameter().getStatus();
                if (OperationStatus.EDIT == status) {
                    Long pkValue = (Long) this.getView().getModel().getDataEntity().getPkValue();
                    // In EDIT status, an entity without a primary key (null or 0) whose task
                    // already has a stored record replaces that record through the service. The
                    // standard save is then cancelled so it does not also run.
                    if(pkValue == null || 0L == pkValue){
                        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
                        boolean existsSumAreaRecordByTaskId = APP_SERVICE.isExistsSumAreaRecordByTaskId(taskId);
                        if(existsSumAreaRecordByTaskId){
                            APP_SERVICE.deleteSumAreaRecordByTaskId(taskId);
                            APP_SERVICE.saveSumAreaRecord(dataEntity);
                            args.setCancel(true);
                        }
                    }
                }
                break;
            case "updatetotalscore":
                // The operation's variables carry the new total, which updateTotalScore writes
                // into ose.
                updateTotalScore(source);
                break;
            case "submitvalid":
                // Nothing is needed before submitvalid; the check runs in afterDoOperation.
                break;
            default:
                break;
        }
    }

    private void soeNull2Zero(){
    }

    /**
     * Takes the "totalScore" and "firstInit" operation variables, scales the total, clamps it
     * unless an extension turns the check off, and lets a second extension replace it. It caches
     * the result as "oseCacheValue" and then writes ose by branch.
     */
    private void updateTotalScore(AbstractOperate source){
        String totalScoreStr = source.getOption().getVariableValue("totalScore");
        String firstInit = source.getOption().getVariableValue("firstInit");

        LOGGER.info("***firstInit：{},totalScoreStr:{}", firstInit,totalScoreStr);

        BigDecimal totalScoreVal = BigDecimal.ZERO;
        // A blank total becomes zero; a non-numeric one throws NumberFormatException.
        if (!HRStringUtils.isBlank(totalScoreStr)) {
            totalScoreVal = new BigDecimal(totalScoreStr);
        }

        totalScoreVal = ObjEvaluationUtils.setScaleTypeOfFormSetting(this.getView(), totalScoreVal);

        Boolean isNeedCheckOse = true;
        //提供扩展点：根据外部实现来判断是否需要校验分值范围
        ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
        HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy = HRPlugInProxyFactory.create(
                iCheckService,
                ISumAreaEvaluationIsNeedCheckOseService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse",
                null
        );
        List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(
                service -> service.isNeedCheckOse(this.getView())
        );

        if (result != null && result.size() > 0) {
            isNeedCheckOse = result.get(0);
        }

        if(isNeedCheckOse) {
            // Example with range 0–100: 130 becomes 100 here and is scaled once more inside
            // getTotalScore.
            totalScoreVal = getTotalScore(totalScoreVal);
        }

        //提供扩展点：由外部实现调整总分
        ISumAreaEvaluationUpdateOseService iService = new SumAreaEvaluationUpdateOseServiceImpl();
        HRPluginProxy<ISumAreaEvaluationUpdateOseService> hrPluginProxy = HRPlugInProxyFactory.create(
                iService,
                ISumAreaEvaluationUpdateOseService.class,
                "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService#updateOse",
                null
        );

         // Copy into a final variable so the lambda can use it.
         final BigDecimal finalTotalScoreVal = totalScoreVal;
        List<BigDecimal> ret = hrPluginProxy.callReplaceIfPresent(
                service -> service.updateOse(this.getView(), finalTotalScoreVal)
        );

        // If the extension returns a value, its first element replaces the total.
        if (ret != null && ret.size() > 0) {
            totalScoreVal = ret.get(0);
        }

        // propertyChanged compares later manual edits of ose against this cached total.
        this.getView().getPageCache().put("oseCacheValue", totalScoreVal.toString());
        LOGGER.info("***getTotalScore:{}", totalScoreVal.toString());

        // 首次初始化时：总分为0则按是否已有指标评分清空ose和ole，否则用总分覆盖ose
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Long taskId = (Long)formShowParameter.getCustomParam("flowrutask");
        // Only the exact string "true" counts as first initialization; any other value, null
        // included, goes to the final else and always overwrites ose.
        if ("true".equals(firstInit)) {

            // A zero total leads to a check for any soe record of this task in epa_genevalrecord
            // or epa_addsubevalrecord. ose becomes null when none exists and "" otherwise, and ole
            // is blanked in both cases.
            if (BigDecimal.ZERO.compareTo(totalScoreVal) == 0) {
                this.getModel().beginInit();
                //无任何评分
                QFilter qFilter = new QFilter("flowrutask", "=", taskId);
                qFilter.and(new QFilter("soe","is not null",null));
                boolean isNotAllNull = QueryServiceHelper.exists("epa_genevalrecord",new QFilter[]{qFilter});
                if(!isNotAllNull) {
                    isNotAllNull = QueryServiceHelper.exists("epa_addsubevalrecord",new QFilter[]{qFilter});
                }

                if (!isNotAllNull) {
                    //指标未评
                    this.getView().getModel().setValue("ose", null);
                } else {
                    //指标评议为0
                    this.getView().getModel().setValue("ose", "");
                }

                this.getView().getModel().setValue("ole", "");
                this.getView().updateView("ose");
                this.getView().updateView("ole");
                setTopScoreAndLevel();

                this.getModel().endInit();

            }
            else if(!isGradeCompute(taskId)){
                // Roles that do not compute grades get the total inside beginInit/endInit,
                // followed by a label refresh.
                this.getModel().beginInit();
                this.getView().getModel().setValue("ose", totalScoreVal);
                this.getView().updateView("ose");

                setTopScoreAndLevel();
                this.getModel().endInit();
            }
            else {

                // For grade-computing roles, the task's isrollbacked flag decides whether ose is
                // set inside or outside beginInit/endInit.
                DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
                boolean isrollbacked = taskObj.getBoolean("isrollbacked");
                if(!isrollbacked) {

                    this.getModel().beginInit();
                    this.getView().getModel().setValue("ose", totalScoreVal);
                    this.getView().updateView("ose");
                    setTopScoreAndLevel();
                    this.getModel().endInit();

                }else{
                    // 已驳回的任务，不在初始化模式下赋值，以触发等级计算
                    this.getView().getModel().setValue("ose", totalScoreVal);
                    this.getView().updateView("ose");
                    setTopScoreAndLevel();
                }
            }

        } else {

            // On later calls the total is written outside beginInit/endInit, whatever the role or
            // task state.
            this.getView().getModel().setValue("ose", totalScoreVal);
            this.getView().updateView("ose");

        }



    }

}
