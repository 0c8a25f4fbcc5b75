/*
 * Runs the dialog where one overall score, performance level and comment are entered and handed
 * back to the parent form for a batch of evaluation objects. The parent passes the custom
 * parameters taskIdList and actEvalObjIdList as JSON arrays of ids, and only the first id of each
 * list is read. Captions, permissions, score precision, score range and level options therefore
 * all come from the first task and object. afterBindData sets up the fields, propertyChanged keeps
 * an edited score in range and may derive the level from it, and the confirm click checks required
 * fields, returns the three values and closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.epa.common.enums.assessrule.EvalWayEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

/**
 * opmc-epa-formplugin
 * 批量录入总分的弹窗界面
 *
 */
public class EvaluateOverallBatchEvalEdit extends HRDataBaseEdit {
    /**
     * Key of the confirm button; registerListener registers it and click matches against it.
     */
    private static final String CONFIRM = "confirm";

    /**
     * Decimal places used for the score field when the assessment form's precision counts as
     * empty.
     */
    private static final int SCALE_2 = 2;

    private static final String OSEAP = "oseap";

    /**
     * Container keys for the level and comment areas; these whole containers are hidden, not only
     * the inner fields.
     */
    private static final String OLEAP = "oleap";

    private static final String EVALAP = "evalap";

    /**
     * Shared service instance that answers every lookup by task or evaluation object id.
     */
    private static final ActEvalObjOverallApplicationService APP_SERVICE = ActEvalObjOverallApplicationService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the confirm button.
        this.addClickListeners(CONFIRM);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String taskIdListStr = (String)this.getView().getFormShowParameter().getCustomParam("taskIdList");
        @SuppressWarnings("unchecked")
        List<Long> taskIdList = JSON.parseObject(taskIdListStr, List.class);
        // An empty id list leaves captions, permissions, precision and level options as they are
        // in the form design.
        if (!taskIdList.isEmpty()) {
            // 取第一个任务的总分设置
            Long taskId = taskIdList.get(0);

            // 设置总分、总体绩效等级、总体评语 的字段信息
            this.setFieldInfo(taskId);
            // 设置总体绩效等级的下拉项
            this.setOleComboItems(taskId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        // Only a change to the score field matters here; level and comment edits pass through
        // untouched.
        if (HRStringUtils.equals("ose", name)) {
            BigDecimal newValue = (BigDecimal)e.getChangeSet()[0].getNewValue();
            BigDecimal oldValue = (BigDecimal)e.getChangeSet()[0].getOldValue();
            String taskIdListStr = (String)this.getView().getFormShowParameter().getCustomParam("taskIdList");
            String actEvalObjIdListStr = (String)this.getView().getFormShowParameter().getCustomParam("actEvalObjIdList");
            @SuppressWarnings("unchecked")
            List<Long> taskIdList = JSON.parseObject(taskIdListStr, List.class);
            @SuppressWarnings("unchecked")
            List<Long> actEvalObjIdList = JSON.parseObject(actEvalObjIdListStr, List.class);
            // Both id lists need an entry; otherwise the score is neither range-checked nor used
            // to derive a level.
            if (!taskIdList.isEmpty() && !actEvalObjIdList.isEmpty()) {
                Long taskId = taskIdList.get(0);
                Long actEvalObjId = actEvalObjIdList.get(0);
                this.calOle(taskId, actEvalObjId, newValue, oldValue);
            }
        }
    }


    /**
     * 设置总分、总体绩效等级、总体评语的标题、可编辑、必录及显示状态。
     *
     * @param taskId 任务ID
     */
    private void setFieldInfo(Long taskId) {
        // 总分、总体绩效等级、总体评语 的字段权限
        Map<String, Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        // Each per-field permission map holds Boolean flags under fieldmodifyitem,
        // fieldmustinputitem and fielddisplayitem.
        @SuppressWarnings("unchecked")
        Map<String, Boolean> oseMap = (Map<String, Boolean>)permissionMap.get("ose");
        @SuppressWarnings("unchecked")
        Map<String, Boolean> oleMap = (Map<String, Boolean>)permissionMap.get("ole");
        @SuppressWarnings("unchecked")
        Map<String, Boolean> evalMap = (Map<String, Boolean>)permissionMap.get("eval");
        // 总分、总体绩效等级、总体评语 的配置信息
        Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);

        // The score field is configured without any display check, unlike the level and comment
        // below, so its config entry and its permission flags are read directly.
        FieldEdit oseField = this.getControl("ose");
        String oseCustName = sumConfigMap.get("ose").getString("fieldcustname");
        oseField.setCaption(new LocaleString(oseCustName));
        Boolean oseModifyitem = oseMap.get("fieldmodifyitem");
        this.getView().setEnable(oseModifyitem, "ose");
        Boolean oseMustInput = oseMap.get("fieldmustinputitem");
        oseField.setMustInput(oseMustInput);

        // 总体绩效等级 和 总体评语 控制显示
        if(oleMap==null||oleMap.isEmpty()){
            this.getView().setVisible(Boolean.FALSE, OLEAP);
        }else{
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            Boolean oleMustInput = oleMap.get("fieldmustinputitem");
            Boolean oleModifyitem = oleMap.get("fieldmodifyitem");
            if (oleDisplayItem) {
                FieldEdit oleField = this.getControl("ole");
                DynamicObject oleObj = sumConfigMap.get("ole");
                String oleCustName = oleObj.getString("fieldcustname");
                oleField.setCaption(new LocaleString(oleCustName));

                this.getView().setEnable(oleModifyitem, "ole");
                oleField.setMustInput(oleMustInput);
            } else {
                this.getView().setVisible(Boolean.FALSE, OLEAP);
            }
        }


        // The comment follows the same pattern as the level, except that its must-input flag is
        // applied only when present.
        if(evalMap==null||evalMap.isEmpty()){
            this.getView().setVisible(Boolean.FALSE, EVALAP);
        }else{
            Boolean evalDisplayItem = evalMap.get("fielddisplayitem");
            Boolean evalMustInput = evalMap.get("fieldmustinputitem");
            Boolean evalModifyitem = evalMap.get("fieldmodifyitem");
            if (evalDisplayItem) {
                FieldEdit evalField = this.getControl("eval");
                DynamicObject evalObj = sumConfigMap.get("eval");
                String evalCustName = evalObj.getString("fieldcustname");
                evalField.setCaption(new LocaleString(evalCustName));

                this.getView().setEnable(evalModifyitem, "eval");
                // A null flag leaves the comment field's designed must-input state unchanged.
                if (evalMustInput != null) {
                    evalField.setMustInput(evalMustInput);
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, EVALAP);
            }
        }

    }

    /**
     * Clamps the entered score into the evaluation object's min–max range, and when the node role
     * config enables grade computing, sets the level from the resulting score.
     */
    private void calOle(Long taskId, Long actEvalObjId, BigDecimal newValue, BigDecimal oldValue) {
        // 获取评估方案配置
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);

        // 最大最小分范围校验
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // 录入的总分小于最低分,直接改为最低分
        if (newValue != null && newValue.compareTo(minScore) < 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "评分已超出可评分范围，范围：{0}~{1}，取{2}。",
                            "EvaluateOverallBatchEvalEdit_0",
                            "opmc-epa-formplugin",
                            minScore, maxScore, minScore));
            this.getModel().setValue("ose", minScore);
        }
        // 录入的总分大于最大分,直接改为最大分
        if (newValue != null && newValue.compareTo(maxScore) > 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "评分已超出可评分范围，范围：{0}~{1}，取{2}。",
                            "EvaluateOverallBatchEvalEdit_1",
                            "opmc-epa-formplugin",
                            minScore, maxScore, maxScore));
            this.getModel().setValue("ose", maxScore);
        }

        // A cleared score (null new value) skips level computation, so the previous level stays in
        // place.
        if (newValue != null) {
            // 以是否计算绩效等级字段为判断条件
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            if (isgradecompute.equals(Boolean.TRUE)) {
                // 按总分计算绩效等级
                Long assessFormId = assessForm.getLong("id");
                // The score is read back from the data entity rather than from newValue so that a
                // clamped value is used; with a range of 0~100 and an entry of 120, the model
                // holds 100 and the level is calculated for 100.
                String ole = APP_SERVICE.calculateLevel(assessFormId, this.getModel().getDataEntity().getBigDecimal("ose"));
                // A null result leaves the current level untouched.
                if (ole != null) {
                    // 计算得到值
                    this.getModel().setValue("ole", ole);
                }
            }
        }
    }

    /**
     * Sets the score field's decimal precision and fills the level combo, both from the assessment
     * form of the given task.
     */
    private void setOleComboItems(Long taskId) {

        // 获取评估方案配置
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // 改变总分精度
        int numaccuracy = assessForm.getInt("numaccuracy");
        // Falls back to two decimal places whenever HRObjectUtils treats the configured precision
        // as empty.
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        // The sc entry of the item metadata carries the scale; a precision of 1 makes the score
        // field take one decimal place.
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("ose", fieldMap);

        // 设置下拉值
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = this.getControl("ole");
        comboEdit.setComboItems(perfLevelItems);
    }


    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();

        // The list is parsed on every click, though only the confirm branch uses it.
        String taskIdListStr = (String)this.getView().getFormShowParameter().getCustomParam("taskIdList");
        @SuppressWarnings("unchecked")
        List<Long> taskIdList = JSON.parseObject(taskIdListStr, List.class);

        // 点击 确定 按钮时
        if (StringUtils.equals(key, CONFIRM)) {
            BigDecimal ose = (BigDecimal)this.getModel().getValue("ose");
            String ole = (String)this.getModel().getValue("ole");
            // The comment is a multi-language value; getLocaleValue yields the text for the
            // current language.
            String eval = ((OrmLocaleValue)this.getModel().getValue("eval")).getLocaleValue();

            // With no task id, the dialog stays open and nothing is returned.
            if (taskIdList.isEmpty()) {
                return;
            }
            Long taskId = taskIdList.get(0);
            // 总分、总体绩效等级、总体评语 的配置信息
            Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);
            // 总分、总体绩效等级、总体评语 的必录项状态
            Map<String, Boolean> mustInputMap = APP_SERVICE.querySumMustInputMap(taskId);

            String oseCustName = sumConfigMap.get("ose").getString("fieldcustname");
            Boolean oseMustInput = mustInputMap.get("ose");
            List<String> mustInputErrorList = new ArrayList<>(10);

            // 获取评估方案配置
            DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
            String evalWayStr = assessForm.getString("evalway");
            // 评价方式
            EvalWayEnum evalWay = EvalWayEnum.getEvalWay(evalWayStr);
            // The score is required either by a SCORE evaluation way or by its must-input flag,
            // which is unboxed directly.
            if (evalWay == EvalWayEnum.SCORE || oseMustInput) {
                if (HRObjectUtils.isEmpty(ose)) {
                    mustInputErrorList.add(oseCustName);
                }
            }

            // The level is checked only when it has a config entry; a null must-input flag counts
            // as not required.
            DynamicObject oleObj = sumConfigMap.get("ole");
            String oleCustName = "";
            Boolean oleMustInput = Boolean.FALSE;
            if (oleObj != null) {
                oleCustName = sumConfigMap.get("ole").getString("fieldcustname");
                oleMustInput = mustInputMap.get("ole");
                if (oleMustInput != null && oleMustInput && HRStringUtils.isEmpty(ole)) {
                    mustInputErrorList.add(oleCustName);
                }
            }

            // Without a comment config, the comment is never required.
            DynamicObject evalObj = sumConfigMap.get("eval");
            if (evalObj != null) {
                String evalCustName = evalObj.getString("fieldcustname");
                Boolean evalMustInput = mustInputMap.get("eval");
                if (evalMustInput != null && evalMustInput && HRStringUtils.isEmpty(eval)) {
                    mustInputErrorList.add(evalCustName);
                }
            }

            // Each field adds at most one name, so the list holds zero to three entries and every
            // non-empty case has its own message.
            if (mustInputErrorList.size() == 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写{0}。",
                        "EvaluateOverallBatchEvalEdit_2", "opmc-epa-formplugin",
                        mustInputErrorList.get(0)));
                return;
            }
            if (mustInputErrorList.size() == 2) {
                this.getView().showTipNotification(ResManager.loadKDString("请填写{0}、{1}。",
                        "EvaluateOverallBatchEvalEdit_3", "opmc-epa-formplugin",
                        mustInputErrorList.get(0), mustInputErrorList.get(1)));
                return;
            }
            if (mustInputErrorList.size() == 3) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("{0} {1} {2} 为必填项。", "EvaluateOverallBatchEvalEdit_4",
                                "opmc-epa-formplugin", mustInputErrorList.get(0),
                                mustInputErrorList.get(1), mustInputErrorList.get(2)));
                return;
            }

            // The returned keys match the field keys, so the parent reads ose, ole and eval from
            // the close callback.
            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put("ose", ose);
            returnData.put("ole", ole);
            returnData.put("eval", eval);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
