/*
 * Backs a detail card where an evaluator adjusts one evaluated person's summary score and grade
 * inside a workflow task. On creation it copies launch parameters into the model. After binding,
 * for a waiting task or an unsaved record on a returned task, it seeds the base score, total,
 * grade and prior instruction text, then sets the title, field permissions, precision, grade
 * options and score colours. Each field change re-queries the task and stops on deleted, expired,
 * returned or processed tasks. Otherwise it recomputes total and grade through calAtcsAndAtcl,
 * saves through the application service, flushes the task timestamp and refreshes the parent view.
 * The page cache carries the save flag and the per-assessment-form score bounds between calls.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaladjustment;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.hr.hbp.business.service.diff.HRPlugInProxyFactory;
import kd.hr.hbp.business.service.diff.HRPluginProxy;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaladjustment.ActEvalObjAdjApplicationService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationIsNeedCheckServiceImpl;
import kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.impl.SumAreaEvaluationUpdateOseServiceImpl;
import kd.opmc.pbs.business.domain.workflow.enums.FlowRuTaskStatusEnum;

/**
 * 评价结果调整-明细卡片表单插件
 */
public class EvalAdjDetailEdit extends HRDataBaseEdit {

    /**
     *评分调整Service
     */
    private static final ActEvalObjAdjApplicationService APP_SERVICE = ActEvalObjAdjApplicationService.getInstance();

    /**
     * Key of the container whose background style follows the sign of the adjustment value; the
     * "atcs" field itself receives the matching font style.
     */
    private static final String ATCSCONTAINER = "atcscontainer";

    /**
     * Custom parameter keys supplied by the opening page; afterCreateNewData copies each non-null
     * one into the model field of the same name.
     */
    private static final String[] INIT_FIELDS = new String[]{"actevalobj", "assessyear", "assessperiod", "activity", "perforg",
            "flowrunode", "flowrurole", "flowrutask", "flowruproc"};

    /**
     * 保存标识，true时无需保存
     */
    private static final String SAVE_FLAG = "noNeedSave";

    /**
     * Key of the Label control whose text setTitle fills with the prompt naming the evaluated
     * person.
     */
    private static final String TITLE = "title";

    /**
     * 保留小数精度
     */
    private static final int SCALE_2 = 2;

    @Override
    public void afterCreateNewData(EventObject e) {
        // Parameters that are absent leave the model defaults untouched, so a caller may pass any
        // subset of INIT_FIELDS.
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        for (String initField : INIT_FIELDS) {
            Object fieldValue = parameter.getCustomParam(initField);
            if (fieldValue != null) {
                this.getModel().setValue(initField, fieldValue);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // The task id and evaluated-object id come from the show parameters rather than the model,
        // so the card depends on the opener passing them.
        Long taskId = (Long) parameter.getCustomParam("flowrutask");
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // Everything below needs an existing task. Seeding happens only for a waiting task, or a
        // returned task whose record has not been saved yet (id 0); other states keep stored
        // values but still get title, permissions, options and colours.
        if (taskId != null && taskObj != null) {
            Long actEvalObjId = (Long) parameter.getCustomParam("actevalobj");
            String taskStatus = taskObj.getString("taskstatus");
            Long id = this.getModel().getDataEntity().getLong("id");
            // 当前任务为待办 或 当前任务为已退回并且是新建的 才处理
            if (FlowRuTaskStatusEnum.WAITING.getCode().equals(taskStatus) || (id.equals(0L) && FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus))) {
                // 获取基础评分
                DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
                BigDecimal batcs = actEvalObj.getBigDecimal("atcs");
                // Wrapping the seeding in beginInit/endInit writes these values without running
                // the change handling in propertyChanged, which would otherwise save the record
                // and refresh the parent.
                this.getModel().beginInit();
                this.getModel().setValue("batcs", batcs);
                this.getView().updateView("batcs");
                // 此处atv取of_evalobjadj的，of_evalobjadj在获取数据时已经初始化，点开不同环节任务获取到的都是一样的
                BigDecimal atv = this.getModel().getDataEntity().getBigDecimal("atv");
                // The total is the base score plus the stored adjustment; for example base 80 and
                // adjustment 5 give 85.
                BigDecimal atcs = batcs.add(atv);
                this.getModel().setValue("atcs", atcs);
                this.getView().updateView("atcs");
                // 等级
                String atcl = actEvalObj.getString("atcl");
                this.getModel().setValue("atcl", atcl);
                this.getView().updateView("atcl");
                // Current and base grade both start from the grade stored on the evaluated object.
                this.getModel().setValue("batcl", atcl);
                this.getView().updateView("batcl");
                // 获取上一环节的评价文本记录
                DynamicObject lastSubmitSumRecord = APP_SERVICE.querySumAreaEvalRecordOfPreRoleLastTask(taskId);
                boolean isrollbacked = taskObj.getBoolean("isrollbacked");
                if (lastSubmitSumRecord != null) {
                    // For a task that was rolled back, the previous stage's instruction text is
                    // shown; otherwise its evaluation text becomes this card's starting
                    // instructions.
                    if (isrollbacked) {
                        this.getModel().setValue("ins", lastSubmitSumRecord.getString("ins"));
                    } else {
                        this.getModel().setValue("ins", lastSubmitSumRecord.getString("eval"));
                    }
                    this.getView().updateView("ins");
                }
                this.getModel().endInit();
                // Sets the flag that propertyChanged reads to decide whether to show the success
                // notification.
                this.getPageCache().put(SAVE_FLAG, "true");
            }
            this.setTitle();// 控件标题
            this.setFieldInfo(taskId);// 权限等信息
            this.setAtclComboItems(taskId);// 评分等级下拉框
            this.setAtcsColor();// 评分颜色
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first entry of the change set is used.
        ChangeData changeData = e.getChangeSet()[0];
        Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("flowrutask");
        DynamicObject taskObj = APP_SERVICE.queryTaskInfo(taskId);
        // 回调方法防呆，事件刷新后，任务可能是已经过期，已经有人进行评估/退回，为了方便拦截，把查询出来的任务状态做一些防呆处理
        // 如果任务查询不到，说明任务被删除，直接拦截
        if (taskObj == null) {
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            parentView.invokeOperation("refresh_entry", option);
            this.getView().sendFormAction(parentView);
            return;
        }
        String taskStatus = taskObj.getString("taskstatus");
        // Expired tasks are handled like deleted ones. Returned and processed tasks only show an
        // error, leaving the edited value in the model unsaved.
        if (FlowRuTaskStatusEnum.EXPIRED.getCode().equals(taskStatus)) {
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().remove("subPageOp");
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            parentView.invokeOperation("refresh_entry", option);
            this.getView().sendFormAction(parentView);
            return;
        } else if (FlowRuTaskStatusEnum.RETURNED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已退回。", "EvalAdjDetailEdit_0", "opmc-epa-formplugin"));
            return;
        } else if (FlowRuTaskStatusEnum.PROCESSED.getCode().equals(taskStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("任务已评估。", "EvalAdjDetailEdit_1", "opmc-epa-formplugin"));
            return;
        }
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        DynamicObject evalAdjObj = this.getModel().getDataEntity();
        // Filled with exactly one style pair per sign of the adjustment: positive, negative or
        // zero.
        Map<String, Object> bgStyle = new HashMap<>(16);
        Map<String, Object> fcStyle = new HashMap<>(16);
        switch (name) {
            case "batcs":
            case "atv":
                BigDecimal atvNewValue = (BigDecimal) changeData.getNewValue();
                BigDecimal atvOldValue = (BigDecimal) changeData.getOldValue();
                // 根据最新调整值，计算评分总计和评分等级
                boolean isNotOverMark = HRStringUtils.equals(name, "atv") ? calAtcsAndAtcl(taskId, actEvalObjId, atvNewValue, atvOldValue, evalAdjObj) : calAtcsAndAtcl(taskId, actEvalObjId, evalAdjObj.getBigDecimal("atv"), BigDecimal.ZERO, evalAdjObj);
                // False means the adjustment was rejected and restored, so styling, the timestamp
                // flush and the parent refresh are all skipped.
                if (!isNotOverMark) {
                    return;
                }
                //判断调整值正负变动标识，已达到修改评分背景色的目的
                BigDecimal atvSignValue = HRStringUtils.equals(name, "atv") ? atvNewValue : evalAdjObj.getBigDecimal("atv");
                if (atvSignValue == null) {
                    atvSignValue = BigDecimal.ZERO;
                }
                if (BigDecimal.ZERO.compareTo(atvSignValue) < 0) {
                    bgStyle.put("bc", "#e4fde6");
                    fcStyle.put("fc", "#19994d");
                } else if (BigDecimal.ZERO.compareTo(atvSignValue) > 0) {
                    bgStyle.put("bc", "#ffedee");
                    fcStyle.put("fc", "#d80c1e");
                } else {
                    bgStyle.put("bc", "#f5f5f5");
                    fcStyle.put("fc", "#666666");
                }

                this.getView().updateControlMetadata(ATCSCONTAINER, bgStyle);
                this.getView().updateControlMetadata("atcs", fcStyle);
                break;
            case "atcl":
                // 保存字段，不需要校验
                APP_SERVICE.saveEvalAdjObj(evalAdjObj);
                break;
            case "ins":
                // The instruction field is multilingual. Each language entry is read by the
                // property name, and the first text longer than 1000 characters stops the loop.
                LocaleDynamicObjectCollection inscols = (LocaleDynamicObjectCollection) changeData.getNewValue();
                DynamicObjectType newDt = inscols.getDynamicObjectType();
                boolean invalidFlag = Boolean.FALSE;
                for (int i = 0; i < inscols.size(); i++) {
                    DynamicObject newObj = inscols.get(i);
                    String newVal = (String) newDt.getProperty(e.getProperty().getName()).getValue(newObj);
                    if (newVal.length() > 1000) {
                        invalidFlag = Boolean.TRUE;
                        break;
                    }
                }
                if (invalidFlag) {
                    // An over-long entry clears every language of the field, and the record is not
                    // saved.
                    this.getView().getModel().setValue("ins", new LocaleString(""));
                    this.getView().showTipNotification(ResManager.loadKDString("字段“调整说明”输入长度超出限定范围[0,2000]。", "EvalAdjDetailEdit_2", "opmc-epa-formplugin"));
                    return;
                } else {
                    APP_SERVICE.saveEvalAdjObj(evalAdjObj);
                }
                break;
            default:
                break;
        }

        // 当评分改变时，手动flush任务时间戳，否则在其他成员改变时，可以容易出现数据覆盖
        APP_SERVICE.processTask(Collections.singletonList(taskId));

        // 由于前端汇总环节调整后，评估页面时间戳已更新，无法再发起评估．故调用上级调整后，需要刷新上级页面信息；不刷新不影响其他页的评估．
        if (HRStringUtils.equals("atv", name) || HRStringUtils.equals("atcl", name)) {
            OperateOption option = OperateOption.create();
            option.setVariableValue("flowrutask", taskId.toString());
            option.setVariableValue("atcs", evalAdjObj.getString("atcs"));
            option.setVariableValue("atcl", evalAdjObj.getString("atcl"));
            option.setVariableValue("ishasright", "true");
            IFormView parentView = this.getView().getParentView();
            parentView.getPageCache().put("subPageOp", "true");
            parentView.invokeOperation("refresh", option);
            this.getView().sendFormAction(parentView);
        }

        // The success notification appears only while the flag set by afterBindData is present in
        // this page's cache.
        String noNeedSave = this.getPageCache().get(SAVE_FLAG);
        if (HRStringUtils.isNotEmpty(noNeedSave)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("保存成功", "EvalAdjDetailEdit_3", "opmc-epa-formplugin"));
        } else {
            this.getPageCache().remove(SAVE_FLAG);
        }
    }

    private void setTitle() {
        Long actEvalObjId = (Long) this.getView().getFormShowParameter().getCustomParam("actevalobj");
        // The title inserts the evaluated person's name into the {0} placeholder of the localized
        // prompt.
        DynamicObject actEvalObj = APP_SERVICE.queryActEvalObjById(actEvalObjId);
        String name = actEvalObj.getString("person.name");

        String title = ResManager.loadKDString("请填写您对{0}的绩效总评估。", "EvalAdjDetailEdit_4", "opmc-epa-formplugin", name);
        // 设置控件值
        Label titleAp = this.getControl(TITLE);
        titleAp.setText(title);
        this.getView().updateView(TITLE);
    }

    /**
     * Applies view status and stage permissions. The permission map holds the adjustscore,
     * adjustrank and adjustdesc entries, each with fielddisplayitem, fieldmustinputitem and
     * fieldmodifyitem flags.
     */
    private void setFieldInfo(Long taskId) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        if (status.equals(OperationStatus.VIEW)) {
            this.getView().setEnable(false, "atv");
        }

        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);

        int numaccuracy = assessForm.getInt("numaccuracy");
        // Falls back to SCALE_2 decimal places when the helper judges the form's configured
        // precision empty.
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        // The precision is sent as the "sc" item of the control metadata and applied to the
        // adjustment, base and total fields.
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        Map<String, Object> permissionMap = APP_SERVICE.queryAdjPermMap(taskId);
        Map<String, Boolean> atvMap = (Map<String, Boolean>) permissionMap.get("adjustscore");
        Map<String, Boolean> atclMap = (Map<String, Boolean>) permissionMap.get("adjustrank");
        Map<String, Boolean> insMap = (Map<String, Boolean>) permissionMap.get("adjustdesc");
        // For the adjustment field only the mandatory flag and precision come from permissions; a
        // missing or empty entry leaves the field visible with default precision.
        if (atvMap != null && !atvMap.isEmpty()) {
            FieldEdit atvField = this.getControl("atv");

            Boolean oseMustInput = atvMap.get("fieldmustinputitem");
            atvField.setMustInput(oseMustInput);

            if (status.equals(OperationStatus.VIEW)) {
                this.getView().setEnable(false, "atv");
            }

            this.getView().updateControlMetadata("atv", fieldMap);
            this.getView().updateControlMetadata("batcs", fieldMap);
            this.getView().updateControlMetadata("atcs", fieldMap);

        }
        // A missing or empty grade entry hides the grade field entirely.
        if (atclMap != null && !atclMap.isEmpty()) {
            Boolean atclDisplayItem = atclMap.get("fielddisplayitem");
            Boolean atclMustInput = atclMap.get("fieldmustinputitem");
            Boolean evalModifyItem = atclMap.get("fieldmodifyitem");
            // When the grade field is displayed, view status always disables it; otherwise its
            // enablement follows fieldmodifyitem.
            if (atclDisplayItem) {
                FieldEdit atclField = this.getControl("atcl");
                atclField.setMustInput(atclMustInput);
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(false, "atcl");
                } else {
                    this.getView().setEnable(evalModifyItem, "atcl");
                }
                this.getView().setVisible(atclDisplayItem, "atcl");
            } else {
                this.getView().setVisible(false, "atcl");
            }

        } else {
            this.getView().setVisible(false, "atcl");
        }

        if (insMap != null && !insMap.isEmpty()) {
            Boolean evalDisplayItem = insMap.get("fielddisplayitem");
            Boolean evalMustInput = insMap.get("fieldmustinputitem");
            Boolean evalModifyItem = insMap.get("fieldmodifyitem");
            if (evalDisplayItem) {
                FieldEdit evalField = this.getControl("ins");
                // Unlike the grade field, the mandatory flag here is applied only when the
                // permission entry provides it.
                if (evalMustInput != null) {
                    evalField.setMustInput(evalMustInput);
                }
                if (status.equals(OperationStatus.VIEW)) {
                    this.getView().setEnable(false, "ins");
                } else {
                    this.getView().setEnable(evalModifyItem, "ins");
                }
                this.getView().setVisible(evalDisplayItem, "ins");
            } else {
                this.getView().setVisible(false, "ins");
            }
        } else {
            this.getView().setVisible(false, "ins");
        }
    }

    /**
     * Reapplies the form precision to the adjustment field and loads grade options from the
     * assessment form's sumperflevel rule.
     */
    private void setAtclComboItems(Long taskId) {
        // 设置评分总计小数精度，默认2位
        DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
        int numaccuracy = assessForm.getInt("numaccuracy");
        if (HRObjectUtils.isEmpty(numaccuracy)) {
            numaccuracy = SCALE_2;
        }
        HashMap<String, Object> fieldMap = new HashMap<>();
        HashMap<String, Object> itemMap = new HashMap<>();
        itemMap.put("sc", numaccuracy);
        fieldMap.put("item", itemMap);
        this.getView().updateControlMetadata("atv", fieldMap);
        // 获取评分等级下拉列表
        List<ComboItem> perfLevelItems = APP_SERVICE.queryPerfLevelItemByRule(assessForm.getLong("sumperflevel.id"));
        ComboEdit comboEdit = this.getControl("atcl");
        comboEdit.setComboItems(perfLevelItems);
    }

    /**
     * 根据调整值和基础评分计算调整后分数和等级, 同时校验数值范围。
     */
    private boolean calAtcsAndAtcl(Long taskId, Long actEvalObjId, BigDecimal atvNewValue,
                                   BigDecimal atvOldValue, DynamicObject evalAdjObj) {
        DynamicObject viewModel = this.getModel().getDataEntity();
        BigDecimal batcsValue = viewModel.getBigDecimal("batcs");
        BigDecimal atcs = viewModel.getBigDecimal("atcs");
        // 调整值为空时不计算
        if (HRObjectUtils.isEmpty(atvNewValue)) {
            return true;
        }
        // 校验调整值是否在环节配置的上下限内
        DynamicObject defnodeObj = APP_SERVICE.queryAdjustScoreByTaskId(taskId);
        BigDecimal adjusetscorelowerlimit = defnodeObj.getBigDecimal("adjusetscorelowerlimit");
        BigDecimal adjustscoreuplimit = defnodeObj.getBigDecimal("adjustscoreuplimit");
        // Both stage limits are inclusive. With limits -10 and 10 and base 80, an adjustment of 5
        // gives 85, while 12 is rejected and the old value is restored.
        if (atvNewValue.compareTo(adjusetscorelowerlimit) >= 0 && atvNewValue.compareTo(adjustscoreuplimit) <= 0) {
            atcs = batcsValue.add(atvNewValue);

            // 需要从评分表获取最大值和最小值,获取最大值和最小值后，保存至pagecache中
            DynamicObject assessForm = APP_SERVICE.queryAssessFormByTaskId(taskId);
            Long assessFormId = assessForm.getLong("id");
            // Score bounds are cached per form under "<formId>_min" and "<formId>_max". They are
            // cached only when both are known; otherwise they are queried again on every change
            // and the range check is skipped.
            String minScoreStr = this.getPageCache().get(assessFormId + "_min");
            String maxScoreStr = this.getPageCache().get(assessFormId + "_max");
            BigDecimal maxScore;
            BigDecimal minScore;
            if (HRStringUtils.isEmpty(maxScoreStr)) {
                Map<String, BigDecimal> scoreRangeMap = APP_SERVICE.getScoreRangeMap(actEvalObjId);
                maxScore = scoreRangeMap.get("maxscore");
                minScore = scoreRangeMap.get("minscore");
                if (maxScore != null && minScore != null) {
                    this.getPageCache().put(assessFormId + "_max", String.valueOf(maxScore));
                    this.getPageCache().put(assessFormId + "_min", String.valueOf(minScore));
                }
            } else {
                minScore = new BigDecimal(minScoreStr);
                maxScore = new BigDecimal(maxScoreStr);
            }
            Boolean isNeedCheckOse = Boolean.TRUE;
            // 扩展点可决定是否校验评分范围
            ISumAreaEvaluationIsNeedCheckOseService iCheckService = new SumAreaEvaluationIsNeedCheckServiceImpl();
            HRPluginProxy<ISumAreaEvaluationIsNeedCheckOseService> hrCheckPluginProxy = HRPlugInProxyFactory.create(iCheckService, ISumAreaEvaluationIsNeedCheckOseService.class, "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationIsNeedCheckOseService#isNeedCheckOse", null);
            // An extension can replace the default decision; its first result wins, and no result
            // keeps the check on.
            List<Boolean> result = hrCheckPluginProxy.callReplaceIfPresent(service -> service.isNeedCheckOse(this.getView()));

            if (result != null && result.size() > 0) {
                isNeedCheckOse = result.get(0);
            }
            if (isNeedCheckOse && maxScore != null && minScore != null) {
                // 校验调整范围
                if (atcs.compareTo(minScore) < 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}，取{2}。", "EvalAdjDetailEdit_6", "opmc-epa-formplugin", minScore, maxScore, minScore));
                    evalAdjObj.set("atcs", minScore);
                    //local值也要赋上
                    atcs = minScore;
                    this.getView().updateView("atcs");
                }
                if (atcs.compareTo(maxScore) > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("评分已超出可评分范围，范围：{0}~{1}，取{2}。", "EvalAdjDetailEdit_6", "opmc-epa-formplugin", minScore, maxScore, maxScore));
                    evalAdjObj.set("atcs", maxScore);
                    atcs = maxScore;
                    this.getView().updateView("atcs");
                }
            }

            // A second extension may replace the clamped total before it is stored; its first
            // returned value wins.
            ISumAreaEvaluationUpdateOseService iService = new SumAreaEvaluationUpdateOseServiceImpl();
            HRPluginProxy<ISumAreaEvaluationUpdateOseService> hrPluginProxy = HRPlugInProxyFactory.create(iService, ISumAreaEvaluationUpdateOseService.class, "kd.opmc.epa.formplugin.web.activitymanage.evaluate.area.extpoint.ISumAreaEvaluationUpdateOseService#updateOse", null);
            BigDecimal finalTotalScoreVal = atcs;
            List<BigDecimal> ret = hrPluginProxy.callReplaceIfPresent(service -> service.updateOse(this.getView(), finalTotalScoreVal));
            if (ret != null && ret.size() > 0) {
                atcs = ret.get(0);
            }
            evalAdjObj.set("atcs", atcs);
            this.getView().updateView("atcs");

            // The grade is derived from the form and the final total. A null result keeps the
            // current grade.
            String actl = APP_SERVICE.calculateLevel(assessFormId, atcs);
            if (actl != null) {
                evalAdjObj.set("atcl", actl);
                this.getView().updateView("atcl");
            }
            // Saved only on the accepted path, after total and grade are set.
            APP_SERVICE.saveEvalAdjObj(evalAdjObj);
            return true;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("调整值已超出可评分范围：{0}~{1}。", "EvalAdjDetailEdit_5", "opmc-epa-formplugin", adjusetscorelowerlimit, adjustscoreuplimit));
            // On the batcs path the restore value is zero, so a rejected stored adjustment is
            // reset to zero.
            evalAdjObj.set("atv", atvOldValue);
            this.getView().updateView("atv");
            return false;
        }
    }

    /**
     * 评分总计根据调整值正负的显示颜色
     */
    private void setAtcsColor() {

        // Uses the adjustment bound into the record, so a reopened card shows the same style that
        // propertyChanged chose for that sign.
        BigDecimal atv = this.getModel().getDataEntity().getBigDecimal("atv");
        Map<String, Object> bgStyle = new HashMap<>();
        Map<String, Object> fcStyle = new HashMap<>();
        if (BigDecimal.ZERO.compareTo(atv) < 0) {
            bgStyle.put("bc", "#e4fde6");
            fcStyle.put("fc", "#19994d");
        } else if (BigDecimal.ZERO.compareTo(atv) > 0) {
            bgStyle.put("bc", "#ffedee");
            fcStyle.put("fc", "#d80c1e");
        } else {
            bgStyle.put("bc", "#f5f5f5");
            fcStyle.put("fc", "#666666");
        }

        this.getView().updateControlMetadata(ATCSCONTAINER, bgStyle);
        this.getView().updateControlMetadata("atcs", fcStyle);
    }

}
