/*
 * Drives the edit form for one normal-indicator assessment area, opened as a child of a
 * grandparent form whose settings reach it through custom show parameters and the grandparent's
 * model and page cache. After data binding it works out field visibility, required flags, control
 * scale and the score system, and fills each entry row's type and length. Edits to participation,
 * forced control, adjustment type, reverse scoring and the score limits then re-run the visibility
 * logic, rebuild the field entry or check the limits. Before an operation it blocks deleting
 * required rows, checks the name and limits on save, and passes the parent's parameters to the
 * save operation.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaconfig;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AssessRuleConstants;
import kd.opmc.epa.common.enums.assessrule.AdjustTypeEnum;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.epa.common.enums.assessrule.ScoreCalcWayEnum;
import kd.opmc.epa.formplugin.web.assessrule.areaedit.DrawAreaUtils;
import kd.opmc.epa.formplugin.web.utils.HashSetToStringUtils;

/**
 * 常规指标评估规则配置
 *
 */
public class NormalConfigEdit extends AbstractMiddleConfigEdit implements AssessRuleConstants {

    /**
     * Area field numbers whose entry rows may not be removed; beforeDoOperation matches them
     * against each selected row's "areafield.number". The set differs from LOCK_FIELD_SET: it
     * holds "evalmode" instead of "evaldesc".
     */
    private static final Set<String> CANNOT_DEL_FIELD_SET = Collections.unmodifiableSet(Sets.newHashSet("indctrname",
            "weight", "indctrscore", "evalscore", "evalmode"));

    /**
     * Returned by the getLockField override.
     */
    private static final Set<String> LOCK_FIELD_SET = Collections.unmodifiableSet(Sets.newHashSet("indctrname",
            "weight", "indctrscore", "evalscore", "evaldesc"));

    /**
     * Used by changeEvalRelatedField to load the field definitions the entry is rebuilt from.
     */
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    /**
     * The order matters because later setVisible calls override earlier ones. For example, with
     * weighted scoring, visibleByScoreCalWay shows "reversepoints", and the participation check
     * just below hides it again when the area does not take part in evaluation.
     */
    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        showFieldByAllowEval();
        visibleByScoreCalWay();
        // 根据"是否参与评价"的值来决定 "是否反向计分" 是否显示
        boolean isAllowEval = getModel().getDataEntity().getBoolean("isalloweval");
        if (!isAllowEval) {
            getView().setVisible(false, "reversepoints");
        }
        setControlScale();
        setScoreSystemMustInputByScoreCalcWay();
        // 增加缓存表单名称，以便后面校验名称是否重复
        getView().getPageCache().put("oriname", getModel().getDataEntity().getString("areacustname"));

        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        // 给评估字段设置"字段类型"、"字段长度"字段, 插入到表单中不再进行查询动作
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject areaFieldRegDynObj = entryEntity.get(i);
            // Row index i ties each value to the matching entry row; both values are read through
            // the referenced area field.
            getModel().setValue("proptype", areaFieldRegDynObj.getString("areafield.proptype"), i);
            getModel().setValue("fieldlength", areaFieldRegDynObj.getInt("areafield.max"), i);
        }
        // Clears the dirty flag raised by the setValue calls above, so values filled in by code do
        // not count as unsaved user edits.
        getModel().setDataChanged(false);
    }

    /**
     * Two independent steps. The show parameters decide whether the score system is required or
     * locked, and the grandparent form's own flag decides whether its score system value is copied
     * in. The grandparent view must exist, because getParentView is called twice with no null
     * check.
     */
    private void setScoreSystemMustInputByScoreCalcWay() {
        Object scoreCalcWay = getView().getFormShowParameter().getCustomParam("scorecalcway");
        // 若 评分计分方式为"加权计分"法时，评分分制必录
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(scoreCalcWay)) {
            Object consistentWithArea = getView().getFormShowParameter().getCustomParam("consistentwitharea");
            // 若 评分分制不与区域配置一致时，评分分制必录
            if ("0".equals(consistentWithArea)) {
                BasedataEdit basedataEdit = this.getControl("scoresystem");
                basedataEdit.setMustInput(true);
            } else {
                getView().setEnable(false, "scoresystem");
            }
        }
        // 若 评分分制与区域配置一致时，将父视图中的相关评分分制值，取到子视图中来设置
        String entityId = getView().getParentView().getParentView().getEntityId();
        // The copy is only attempted when the grandparent is an assess form, and only for a "1"
        // consistency flag.
        if (StringUtils.endsWith(entityId, "epa_assessform")) {
            String consistentArea = getView().getParentView().getParentView().getModel().getDataEntity().getString(
                    "consistentwitharea");
            if (StringUtils.endsWith("1", consistentArea)) {
                getView().getModel().setValue("scoresystem", getView().getParentView().getParentView().getModel()
                        .getDataEntity().getDynamicObject("scoresystem"));
            }
        }
    }

    /**
     * 当评分分制的值来自于父视图时，不可将所获取得值覆写到 对象的评分分制字段
     *
     * @param closedEvent 关闭前事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent closedEvent) {
        // When the score system was copied from the grandparent, its business-changed flag is
        // cleared here. This keeps the copied value from being recorded as a change to this object
        // when the form closes.
        super.beforeClosed(closedEvent);
        String consistentArea = getView().getParentView().getParentView().getModel().getDataEntity().getString(
                "consistentwitharea");
        // 若 评分分制与区域配置一致
        if (StringUtils.endsWith("1", consistentArea)) {
            // 获取评分分制字段，并设置其值为未修改
            DynamicObject dyo = this.getModel().getDataEntity(true);
            // The state flag is indexed by the property's ordinal, so it must be looked up on the
            // entity's own type.
            DynamicProperty scoreSystemProp = dyo.getDynamicObjectType().getProperty("scoresystem_id");
            dyo.getDataEntityState().setBizChanged(scoreSystemProp.getOrdinal(), false);
        }
    }

    private void setControlScale() {
        getView().updateControlMetadata("areascore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("upperscore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("lowerscore", DrawAreaUtils.getPcScItemMap(getView().getFormShowParameter()));
        getView().updateControlMetadata("weight", DrawAreaUtils.getPcScopeItemMap(getView().getFormShowParameter()));
    }

    /**
     * Any scoring mode other than weighted, a missing parameter included, takes the else branch.
     */
    private void visibleByScoreCalWay() {
        Object customParam = getView().getFormShowParameter().getCustomParam("scorecalcway");
        // 若评分计分方式为“加权计分法”
        if (ScoreCalcWayEnum.WEIGHT.getValue().equals(customParam)) {
            // 不显示字段"区域基准分"
            getView().setVisible(false, "areascore");
            // 显示字段"评分分制"、"评分权重"、"是否反向计分"
            getView().setVisible(true, "scoresystem", "weight", "reversepoints");
            // 若评分计分方式为“总分控制法”
        } else {
            // 不显示字段"评分分制"、"评分权重"
            getView().setVisible(false, "scoresystem", "weight");
            //显示"区域基准分"、"是否反向计分"
            getView().setVisible(true, "areascore", "reversepoints");
        }
    }

    private void showFieldByAllowEval() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        ScoreCalcWayEnum scoreCalcWayEnum =
                ScoreCalcWayEnum.getScoreCalcWay((String) formShowParameter.getCustomParam("scorecalcway"));
        EvalWayEnum evalWayEnum =
                EvalWayEnum.getEvalWay((String) formShowParameter.getCustomParam("evalway"));

        // Read as a boxed Boolean and unboxed in the expressions below.
        Boolean isAllowEval = (Boolean) getModel().getValue("isalloweval");

        //设置基准分可见性
        Boolean isShowAreaScore =
                ScoreCalcWayEnum.SUM == scoreCalcWayEnum
                        && EvalWayEnum.SCORE == evalWayEnum
                        && isAllowEval;
        getView().setVisible(isShowAreaScore, "areascore");

        //设置强制管控是否可见性
        Boolean isShowForcedControl = EvalWayEnum.SCORE == evalWayEnum && isAllowEval;
        getView().setVisible(isShowForcedControl, "isforcedcontrol", "ispartin");

        //设置强制管控字段是否必录
        Boolean isForcedControl = (Boolean) getModel().getValue("isforcedcontrol");
        // The area score is required only when forced control is both visible and ticked.
        setControlFieldMustInput(isShowForcedControl && isForcedControl);

        //指标区域不参与评价的，强制管控与权重或区域基准分可见
        if (!getModel().getDataEntity().getBoolean("isalloweval")) {
            //控制权重可见性
            if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum) {
                getView().setVisible(true, "isforcedcontrol", "weight");
            } else {
                //控制区域基准分的可见性
                getView().setVisible(true, "isforcedcontrol", "areascore");
            }
        } else {
            //指标区域参与评价则都可见
            if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum) {
                getView().setVisible(true, "ispartin", "scoresystem", "weight", "reversepoints");
            } else {
                getView().setVisible(true, "ispartin", "areascore", "reversepoints");
            }
        }
        String adjustType = getModel().getDataEntity().getString("adjusttype");
        // 调整分只有选择"正常调整（包含加分、扣分）"后才显示调整分上限与调整分下限
        if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType)) {
            getView().setVisible(true, "upperscore", "lowerscore");
        } else {
            getView().setVisible(false, "upperscore", "lowerscore");
        }
    }

    /**
     * Both branches clear reverse scoring and zero both limits. Only the participating branch
     * shows the adjustment fields and sets the NORMAL type; the other hides them and clears the
     * type. showFieldByAllowEval runs right after in propertyChanged and can show some fields
     * again, for example "weight" under weighted scoring.
     */
    private void setDefaultStateByAllowEval(boolean isAllowEval) {
        if (isAllowEval) {
            getModel().setValue("reversepoints", false);
            getView().setVisible(true, "upperscore", "lowerscore", "adjusttype");
            getModel().setValue("adjusttype", AdjustTypeEnum.NORMAL.getValue());
            getView().getModel().setValue("upperscore", BigDecimal.ZERO);
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
        } else {
            getModel().setValue("reversepoints", false);
            getView().setVisible(false, "ispartin", "weight", "reversepoints");
            getView().setVisible(false, "upperscore", "lowerscore", "adjusttype");
            getModel().setValue("adjusttype", null);
            getView().getModel().setValue("upperscore", BigDecimal.ZERO);
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
        }
    }

    /**
     * Only the area score's required flag is tied to forced control.
     */
    private void setControlFieldMustInput(boolean isMustInput) {
        FieldEdit areaScore = this.getControl("areascore");
        areaScore.setMustInput(isMustInput);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
        super.propertyChanged(propertyChangedArgs);
        String fieldKey = propertyChangedArgs.getProperty().getName();
        // Only the first entry of the change set is read. A null new value skips every handler
        // except "adjusttype", so clearing it still updates the upper/lower score visibility.
        Object newValue = propertyChangedArgs.getChangeSet()[0].getNewValue();
        // The early return guarantees a non-null value for the Boolean casts in the cases below.
        if (newValue == null && !"adjusttype".equals(fieldKey)) {
            return;
        }
        switch (fieldKey) {
            case "isforcedcontrol":
                setControlFieldMustInput((Boolean) newValue);
                break;
            case "isalloweval":
                // Defaults go first, then visibility is recomputed from them, then the field entry
                // is rebuilt for the new participation state.
                setDefaultStateByAllowEval((Boolean) newValue);
                showFieldByAllowEval();
                changeEvalRelatedField();
                // The warning is shown only when participation is switched off.
                if (!(Boolean) newValue) {
                    getView().showTipNotification(
                            ResManager.loadKDString("切换开关将影响该区域是否参与评分/评级及相关配置参数。",
                                    "NormalConfigEdit_0", "opmc-epa-formplugin"));
                }
                break;
            case "adjusttype":
                setAdjustTypeWithScore(newValue);
                break;
            case "upperscore":
                checkUpperScoreValue();
                break;
            case "lowerscore":
                checkLowerScoreValue();
                break;
            case "reversepoints":
                updateViewByReversePoints(newValue);
                break;
        }
    }

    /**
     * Ticking reverse scoring selects NORMAL adjustment and unticking clears it. The value is
     * never null here because propertyChanged returns early on null.
     */
    private void updateViewByReversePoints(Object value) {
        if ((Boolean) value) {
            getView().getModel().setValue("adjusttype", AdjustTypeEnum.NORMAL.getValue());
        } else {
            getView().getModel().setValue("adjusttype", null);
        }
    }

    @Override
    protected Set<String> getLockField() {
        return LOCK_FIELD_SET;
    }

    /**
     * Collects the evaluation field numbers the current modes need and adds every number already
     * in the entry. It then queries their definitions and rebuilds the entry from them. For
     * example, total-score control with score evaluation gives "evalscore" and "indctrscore",
     * while weighted scoring with score evaluation gives "weight" and "evalscore".
     */
    private void changeEvalRelatedField() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        ScoreCalcWayEnum scoreCalcWayEnum =
                ScoreCalcWayEnum.getScoreCalcWay((String) formShowParameter.getCustomParam("scorecalcway"));
        EvalWayEnum evalWayEnum =
                EvalWayEnum.getEvalWay((String) formShowParameter.getCustomParam("evalway"));

        List<String> numberList = new ArrayList<>(3);
        // 如果是： 加权计分或等级评价，则显示权重字段
        if (ScoreCalcWayEnum.WEIGHT == scoreCalcWayEnum || EvalWayEnum.LEVEL == evalWayEnum) {
            numberList.add("weight");
        }
        // 评估得分字段在评价方式为评分评价时需显示
        if (EvalWayEnum.SCORE == evalWayEnum) {
            numberList.add("evalscore");
            // 指标得分字段在评价方式为评分评价、计分方式为加权计分法时需隐藏
            if (ScoreCalcWayEnum.SUM == scoreCalcWayEnum) {
                numberList.add("indctrscore");
            }
        }
        // 保留分录中已有的字段
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
        List<String> areaFieldNumberList = entryEntity.stream()
                .map(dynObj -> dynObj.getString("areafield.number"))
                .collect(Collectors.toList());
        // putIfAbsent keeps the custom name from the first row when two rows share an area field
        // number.
        Map<String, Object> custNameMap = new HashMap<>();
        for (DynamicObject dynObj : entryEntity) {
            custNameMap.putIfAbsent(dynObj.getString("areafield.number"), dynObj.get("fieldcustname"));
        }
        numberList.addAll(areaFieldNumberList);
        DynamicObject[] fields = ASSESS_RULE_APP_SERVICE.queryRelatedFields(NORM_INDCTR_AREA_PK, numberList);
        // All rows are dropped and rebuilt from the query result. Custom names typed into
        // "fieldcustname" are kept, and rebuilt rows get "proptype" and "fieldlength" again.
        getModel().deleteEntryData("entryentity");
        // Rows follow the order of the query result rather than the old entry order.
        for (DynamicObject fieldDynObj : fields) {
            // 指标区域不参与评价时不添加"评估得分"字段
            if (getModel().getDataEntity().getBoolean("isalloweval")
                    || !"evalscore".equals(fieldDynObj.getString("number"))) {
                // The new row's index is reused for each of the setValue calls that follow.
                int index = getModel().createNewEntryRow("entryentity");
                getModel().setValue("areafield", fieldDynObj, index);
                Object custName = custNameMap.get(fieldDynObj.getString("number"));
                getModel().setValue("fieldcustname", custName != null ? custName : fieldDynObj.get("name"), index);
                // The row is read back after the area field is set, so the referenced field's type
                // and maximum length can be taken from it.
                DynamicObject rowDynObj = getModel().getEntryRowEntity("entryentity", index);
                getModel().setValue("proptype", rowDynObj.getString("areafield.proptype"), index);
                getModel().setValue("fieldlength", rowDynObj.getInt("areafield.max"), index);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        // 删除按钮判断选择行字段名
        if ("deleteentry".equals(source.getOperateKey())) {
            EntryGrid entryGrid = getControl("entryentity");
            int[] rowsIndex = entryGrid.getSelectRows();
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("entryentity");
            // The first protected row cancels the whole delete and stops the loop, so none of the
            // selected rows are removed.
            for (int index : rowsIndex) {
                if (CANNOT_DEL_FIELD_SET.contains(
                        entryEntity.get(index).getString("areafield.number"))) {
                    getView().showErrorNotification(
                            ResManager.loadKDString("“名称”、“权重（%）”、“分值”、“评估得分”、“评分方式”为必选字段，不可删除。",
                                    "NormalConfigEdit_1", "opmc-epa-formplugin"));
                    args.setCancel(true);
                    return;
                }
            }
        } else if ("save".equals(source.getOperateKey())) {
            // 保存时校验区域名称是否重复
            DynamicObject dataEntity = getModel().getDataEntity();
            String name = dataEntity.getString("areacustname");
            // 相同名称值不校验
            if (!StringUtils.equals(name, getView().getPageCache().get("oriname"))) {
                // The grandparent's page cache holds every area name as one string, which
                // HashSetToStringUtils turns back into a set.
                String nameString = getView().getParentView().getParentView().getPageCache().get("nameSet");
                // 获取所有名称的缓存
                Set<String> nameSet = HashSetToStringUtils.getHashSet(nameString);
                if (nameSet.contains(name)) {
                    getView().showErrorNotification(ResManager.loadKDString("评估表单区域名称不能重复。",
                            "NormalConfigEdit_2", "opmc-epa-formplugin"));
                    // The operation is cancelled without returning, so the limit check below still
                    // runs and can add its own error.
                    args.setCancel(Boolean.TRUE);
                }
            }
            String adjustType = dataEntity.getString("adjusttype");
            BigDecimal upperScore = dataEntity.getBigDecimal("upperscore");
            BigDecimal lowerScore = dataEntity.getBigDecimal("lowerscore");
            // 保存时对调整分上限，调整分下限进行大小校验（若 "反向计分" 勾选），若 调整方式为 正常调整（包含加分、扣分） 时
            if (AdjustTypeEnum.NORMAL.getValue().equals(adjustType) && dataEntity.getBoolean(
                    "reversepoints") && upperScore.compareTo(lowerScore) <= 0) {
                getView().showErrorNotification(
                        ResManager.loadKDString("“调整分上限”应大于“调整分下限”。", "NormalConfigEdit_3",
                                "opmc-epa-formplugin"));
                args.setCancel(Boolean.TRUE);
            }
            // 将父视图传入的参数传给保存操作
            OperateOption option = source.getOption();
            Object maxScore = getView().getFormShowParameter().getCustomParam("maxScore");
            Object scoreCalcWay = getView().getFormShowParameter().getCustomParam("scorecalcway");
            Object limitMaRatio = getView().getFormShowParameter().getCustomParam("limitmaxratio");
            Object accuracy = getView().getFormShowParameter().getCustomParam("numaccuracy");
            Object evaSumLimit = getView().getFormShowParameter().getCustomParam("evasumlimit");
            option.setVariableValue("maxScore", String.valueOf(maxScore));
            option.setVariableValue("scorecalcway", String.valueOf(scoreCalcWay));
            option.setVariableValue("limitmaxratio", String.valueOf(limitMaRatio));
            option.setVariableValue("numaccuracy", String.valueOf(accuracy));
            option.setVariableValue("evasumlimit", String.valueOf(evaSumLimit));
        }
    }

    /**
     * 设置"调整方式"与"调整分上下限"字段的关联属性
     *
     * @param newValue 调整方式的新值
     */
    private void setAdjustTypeWithScore(Object newValue) {
        // Each switch to NORMAL re-enables and shows both limits and resets them to zero,
        // discarding any earlier values.
        if (AdjustTypeEnum.NORMAL.getValue().equals(newValue)) {
            getView().setEnable(true, "upperscore", "lowerscore");
            getView().setVisible(true, "upperscore", "lowerscore");
            getView().getModel().setValue("upperscore", BigDecimal.ZERO);
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
        } else {
            // CUSTOM or a cleared type only hides the limits and keeps whatever values they hold.
            getView().setVisible(false, "upperscore", "lowerscore");
        }
    }

    /**
     * 调整分上限不能超过评估表单"基准最高分",需实时校验
     */
    private void checkUpperScoreValue() {
        // 获取评估表单传入的基准最高分
        BigDecimal areaScore = (BigDecimal) getView().getFormShowParameter().getCustomParam("maxScore");
        BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("upperscore");
        if (upperScore.compareTo(areaScore) > 0) {
            getView().showErrorNotification(ResManager.loadKDString("“调整分上限”应小于评分分制“基准最高分”。",
                    "NormalConfigEdit_4", "opmc-epa-formplugin"));
            getView().getModel().setValue("upperscore", BigDecimal.ZERO);
        }
    }

    /**
     * 调整分下限大于评估表单“基准最高分”的相反数,需实时效验
     */
    private void checkLowerScoreValue() {
        // The checks run in order and each failure resets the lower limit to 0. With a maximum of
        // 100 and an upper limit of 10: a lower limit of 10 fails the ordering check, -120 fails
        // the range check, and -100 passes because only values below -100 are rejected.
        BigDecimal areaScore = (BigDecimal) getView().getFormShowParameter().getCustomParam("maxScore");
        BigDecimal lowerScore = getView().getModel().getDataEntity().getBigDecimal("lowerscore");
        BigDecimal upperScore = getView().getModel().getDataEntity().getBigDecimal("upperscore");
        // 若调整分上下限都为零时不效验
        if (lowerScore.compareTo(upperScore) == 0 && lowerScore.compareTo(
                new BigDecimal("0")) == 0) {
            // Both limits at zero is the default state set elsewhere, so it is accepted without
            // any message.
            return;
        }
        // 调整分下限大于等于调整分上限，都不满足条件
        if (lowerScore.compareTo(upperScore) >= 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString("“调整分下限”应小于“调整分上限”。", "NormalConfigEdit_5",
                            "opmc-epa-formplugin"));
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
            return;
        }
        // "调整分下限"需高于基准最高分的相反数
        if (lowerScore.compareTo(areaScore.negate()) < 0) {
            getView().showErrorNotification(
                    ResManager.loadKDString(
                            "“调整分下限”应高于评分分制“基准最高分”的相反数。（如：基准最高分为100分，则调整分下限，应高于-100分。）",
                            "NormalConfigEdit_6", "opmc-epa-formplugin"));
            getView().getModel().setValue("lowerscore", BigDecimal.ZERO);
        }
    }
}
