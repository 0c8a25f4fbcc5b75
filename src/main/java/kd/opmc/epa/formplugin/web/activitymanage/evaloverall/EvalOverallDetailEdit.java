/*
 * Drives a detail form where an evaluator enters an overall score, level and comment for one
 * evaluated object inside a workflow task. A new record is seeded from the form's custom
 * parameters. After binding, the task ID from those parameters is used to prefill values from an
 * earlier role's record, build the title, apply per-field captions and permissions, and load the
 * score precision and level choices. Each later edit is checked against the task's current status,
 * saved through the shared application service, marks the task processed and asks the parent view
 * to refresh.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;
import kd.opmc.pbs.business.model.NodeRoleConfigBo;

public class EvalOverallDetailEdit extends HRDataBaseEdit {
    /**
     * Number of decimal places used for the score field when the assessment form gives no
     * precision.
     */
    private static final int SCALE_2 = 2;
    private static final String TITLE = "title";
    /**
     * One shared service instance serves every query, save and task call made by this form.
     */
    private static final ActEvalObjOverallApplicationService APP_SERVICE =
            ActEvalObjOverallApplicationService.getInstance();
    /**
     * Keys read from the show parameter and copied into model fields of the same name when a new
     * record is created.
     */
    private static final String[] INIT_FIELDS = new String[]{"actevalobj","assessyear","assessperiod","activity",
            "perforg","flowrunode","flowrurole","flowrutask","flowruproc"};
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            // A parameter that was not passed leaves its field at the model default instead of
            // overwriting it with null.
            if (fieldValue!=null){
                this.getModel().setValue(initField,fieldValue);
            }
        }
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        // When no task ID is passed, the status stays null, so the prefill branch below cannot
        // match.
        DynamicObject taskObj = taskId == null ? null : APP_SERVICE.queryTaskInfo(taskId);
        String taskStatus = taskObj == null ? null : taskObj.getString("taskstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        // Prefill runs for a waiting task, or for a returned task whose record is still unsaved
        // (id 0); a returned task that already has a saved record keeps its own values.
        if(FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) ||
                (id.equals(0L) && FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus))){
            DynamicObject sumAreaObjOfLevel = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
            if(sumAreaObjOfLevel != null){
                // beginInit and endInit wrap these setValue calls so they load as initial data
                // without raising property-changed events, which in this form would save the
                // record and process the task.
                this.getModel().beginInit();
                this.getModel().setValue("ole",sumAreaObjOfLevel.get("ole"));
                this.getView().updateView("ole");
                this.getModel().setValue("eval",sumAreaObjOfLevel.getString("eval"));
                this.getView().updateView("eval");
                this.getModel().endInit();
            }
        }

        // The title, field settings and level items all need the task, so they are skipped when
        // none was passed.
        if (taskId != null) {
            setTitle();
            setFieldInfo(taskId);
            setOleComboItems(taskId);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read, for the old and new score.
        ChangeData changeData = e.getChangeSet()[0];
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // When the task can no longer be found, nothing is saved; the parent is only refreshed,
        // after removing the subPageOp flag that the successful path below sets to true.
        if(taskObj == null){
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright","true");
            parentView.invokeOperation("refresh_entry",option);
            this.getView().sendFormAction(parentView);
            return;
        }
        String taskStatus = taskObj.getString("taskstatus");
        // An expired task is handled the same way as a missing one: no save, just a parent
        // refresh.
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)){
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright","true");
            parentView.invokeOperation("refresh_entry",option);
            this.getView().sendFormAction(parentView);
            return;
        }
        // Returned and already-processed tasks only show an error; the edited value stays in the
        // model but is not saved, and the task is not processed again.
        if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。", "EvalOverallDetailEdit_0", "opmc-epa" +
                    "-formplugin", new Object[0]));
            return;
        }

        // 如果该任务已评估，则提示
        if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。", "EvalOverallDetailEdit_1", "opmc-epa" +
                    "-formplugin", new Object[0]));
            return;
        }

        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject evalSumObj = this.getModel().getDataEntity();
        switch (name) {
            case "ose":
                // 分数变化后，计算等级，并保存
                BigDecimal newValue = (BigDecimal) changeData.getNewValue();
                BigDecimal oldValue = (BigDecimal) changeData.getOldValue();
                // calOle returns false when it clamps an out-of-range score. For example, with a
                // range of 0 to 100 and an input of 120, the entity's score becomes 100, a tip is
                // shown, and this method returns before processing the task or refreshing the
                // parent.
                boolean isNotOverMark = calOle(taskId,actEvalObjId, newValue, oldValue, evalSumObj);
                if(!isNotOverMark){
                    return;
                }
                break;
            // 等级和评语变化后，保存
            case "ole":
            case "eval":
                APP_SERVICE.saveSumObj(evalSumObj);
                break;
            // Any other property is not saved here, but it still falls through to task processing
            // and the parent refresh.
            default:
                break;
        }
        // This point is reached only after a save or an unhandled property change, and only while
        // the task is not expired, returned or processed.
        APP_SERVICE.processTask(Collections.singletonList(taskId));
        OperateOption option = OperateOption.create();
        // The task ID, score and level go to the parent's refresh operation as string variables,
        // and the subPageOp cache flag is set to true before the refresh is invoked.
        option.setVariableValue("flowrutask",taskId.toString());
        option.setVariableValue("ose",evalSumObj.getString("ose"));
        option.setVariableValue("ole",evalSumObj.getString("ole"));
        option.setVariableValue("ishasright","true");
        IFormView parentView = this.getView().getParentView();
        parentView.getPageCache().put("subPageOp","true");
        parentView.invokeOperation("refresh",option);
        // Sends the parent view's queued refresh to the client along with this view's response.
        this.getView().sendFormAction(parentView);
        this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EvalOverallDetailEdit_2", "opmc-epa-formplugin", new Object[0]));
    }

    /**
     * Builds the prompt label from the evaluated person's name, looked up through the actevalobj
     * show parameter.
     */
    private void setTitle() {
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        String name = actEvalObj.getString("person.name");
        String title = ResManager.loadKDString("请填写您对{0}的绩效总评估。",
                "EvalOverallDetailEdit_3", "opmc-epa-formplugin", new Object[]{name});
        Label titleAp = this.getControl(TITLE);
        titleAp.setText(title);
        this.getView().updateView(TITLE);
    }

    /**
     * Applies caption, mandatory, enabled and visible settings to the score, level and comment
     * fields, using the task's permission flags and its configured field captions.
     */
    private void setFieldInfo(Long taskId) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        Map<String, Object> permissionMap = APP_SERVICE.querySumPermMap(taskId);
        Map<String, Boolean> oseMap = (Map<String, Boolean>) permissionMap.get("ose");
        Map<String, Boolean> oleMap = (Map<String, Boolean>) permissionMap.get("ole");
        Map<String, Boolean> evalMap = (Map<String, Boolean>) permissionMap.get("eval");
        Map<String, DynamicObject> sumConfigMap = APP_SERVICE.querySumConfigByTaskId(taskId);

        // 员工分数
        FieldEdit oseField = this.getControl("ose");
        String oseCustName = sumConfigMap.get("ose").getString("fieldcustname");
        oseField.setCaption(new LocaleString(oseCustName));
        // The score field is never hidden here: only its caption, mandatory flag and view-mode
        // lock are applied, and its modify flag is not read.
        Boolean oseMustInput = oseMap.get("fieldmustinputitem");
        oseField.setMustInput(oseMustInput);
        if (status.equals(OperationStatus.VIEW)) {
            this.getView().setEnable(Boolean.FALSE, "ose");
        }

        // 员工等级
        if(oleMap ==null || oleMap.isEmpty()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"ole"});
        }else{
            Boolean oleDisplayItem = oleMap.get("fielddisplayitem");
            Boolean oleMustInput = oleMap.get("fieldmustinputitem");
            Boolean oleModifyItem = oleMap.get("fieldmodifyitem");
            // When the level is displayed, it takes its configured caption and mandatory flag. In
            // view mode it is always disabled; otherwise it is enabled or disabled by the modify
            // flag.
            if (oleDisplayItem) {
                FieldEdit oleField = this.getControl("ole");
                DynamicObject oleObj = sumConfigMap.get("ole");
                String oleCustName = oleObj.getString("fieldcustname");
                oleField.setCaption(new LocaleString(oleCustName));
                oleField.setMustInput(oleMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"ole"});
                } else {
                    this.getView().setEnable(oleModifyItem, new String[]{"ole"});
                }
                this.getView().setVisible(oleDisplayItem, new String[]{"ole"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"ole"});
            }
        }

        // 员工评语
        if(evalMap ==null || evalMap.isEmpty()){
            this.getView().setVisible(Boolean.FALSE, new String[]{"eval"});
        }else{
            Boolean evalDisplayItem = evalMap.get("fielddisplayitem");
            Boolean evalMustInput = evalMap.get("fieldmustinputitem");
            Boolean evalModifyItem = evalMap.get("fieldmodifyitem");
            if (evalDisplayItem) {
                FieldEdit evalField = this.getControl("eval");
                DynamicObject evalObj = sumConfigMap.get("eval");
                String evalCustName = evalObj.getString("fieldcustname");
                evalField.setCaption(new LocaleString(evalCustName));
                evalField.setMustInput(evalMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(Boolean.FALSE, new String[]{"eval"});
                } else {
                    this.getView().setEnable(evalModifyItem, new String[]{"eval"});
                }
                this.getView().setVisible(evalDisplayItem, new String[]{"eval"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"eval"});
            }
        }
    }

    /**
     * Sets the score field's decimal scale and fills the level dropdown from the level rule
     * referenced by the task's assessment form.
     */
    private void setOleComboItems(Long taskId) {
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        // When HRObjectUtils treats the configured precision as empty, two decimal places are used
        // instead.
        if(HRObjectUtils.isEmpty(numaccuracy)){
            numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        // The metadata is nested as {"item": {"sc": n}}, which updates the scale of the "ose"
        // control on the client.
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("ose", fieldMap);
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = this.getControl("ole");
        comboEdit.setComboItems(perfLevelItems);
    }

    /**
     * @Description 校验分数范围，超出时取边界值；否则按得分计算等级并保存
     * @Param [taskId, actEvalObjId, newValue, oldValue, evalSumObj]
     * @Return 分数是否在可评分范围内
     */
    private boolean calOle(Long taskId,Long actEvalObjId, BigDecimal newValue, BigDecimal oldValue,
                        DynamicObject evalSumObj) {
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        // The allowed score range is looked up for the evaluated object, not for the task.
        Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
        BigDecimal maxScore = scoreRangeMap.get("maxscore");
        BigDecimal minScore = scoreRangeMap.get("minscore");
        // A cleared score (null) skips both range checks and the level calculation, but is still
        // saved below.
        if (newValue!=null && newValue.compareTo(minScore) < 0){
            this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}，取{2}。",
                    "EvalOverallDetailEdit_4", "opmc-epa-formplugin",
                    new Object[]{minScore,maxScore,minScore}));
            evalSumObj.set("ose",minScore);
            this.getView().updateView("ose");
            return false;
        }
        // Only one bound can apply, so at most one of these two branches runs; either one stops
        // before the save.
        if (newValue!=null && newValue.compareTo(maxScore) > 0){
            this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}，取{2}。",
                    "EvalOverallDetailEdit_4", "opmc-epa-formplugin",
                    new Object[]{minScore,maxScore,maxScore}));
            evalSumObj.set("ose",maxScore);
            this.getView().updateView("ose");
            return false;
        }
        // 根据得分自动计算等级
        if (newValue!=null) {
            // The level is derived only when the task's node role configuration enables grade
            // computation.
            NodeRoleConfigBo roleConfig = APP_SERVICE.queryNodeRoleConfigByTask(taskId);
            Boolean isgradecompute = roleConfig.getIsgradecompute();
            if(isgradecompute.equals(Boolean.TRUE)){
                Long assessFormId = assessForm.getLong("id");
                // The score is read back from the model's data entity, which is the same object
                // passed in as evalSumObj.
                String ole = APP_SERVICE.calculateLevel(assessFormId, getModel().getDataEntity().getBigDecimal("ose"));
                // When no level matches the score, the level already stored is left unchanged.
                if (ole != null) {
                    evalSumObj.set("ole", ole);
                    this.getView().updateView("ole");
                }
            }
        }

        // An in-range or null score is saved together with any derived level; the caller then
        // processes the task.
        APP_SERVICE.saveSumObj(evalSumObj);
        return true;
    }



}
