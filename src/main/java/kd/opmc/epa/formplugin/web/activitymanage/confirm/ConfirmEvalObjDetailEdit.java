/*
 * Drives the detail page where an assessed person confirms or disputes an evaluation result. After
 * data binding it restyles an enclosing parent view if one exists, embeds a read-only detail form
 * chosen from the activity's time plan into the confirmap container, and hides the agree and
 * disagree buttons unless the object is in confirming status outside the confirm list. Confirming
 * runs through the confirm_complete operation, which is checked before it runs and reported after.
 * Disagreeing opens a modal whose returned text becomes the description for a locally invoked
 * confirm_disagree operation. The rendering and operation checks re-read the evaluation object
 * through getModelFormDb.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.domain.activity.entityservice.AssessActivityEntityService;
import kd.opmc.epa.business.domain.activitymanage.enums.EvalfinishtypeEnum;
import kd.opmc.epa.business.domain.activitymanage.service.ActivityEvaluationObjectDomainService;
import kd.opmc.epa.common.enums.activitymanage.AssessNodeStatusEnum;
import kd.opmc.pbs.business.domain.assessnode.enums.NodeTabMapEnum;

/**
 * 绩效评估管理—评估结果确认列表—评估结果确认详情页面
 */
public class ConfirmEvalObjDetailEdit extends HRDataBaseEdit {

    protected static final AssessActivityEntityService ACTIVITY_ENTITY_SERVICE = AssessActivityEntityService.getInstance();

    /**
     * Reads the evaluation object, with its score, by id for getModelFormDb.
     */
    protected static final ActivityEvaluationObjectDomainService EVALUATION_OBJECT_DOMAIN_SERVICE = ActivityEvaluationObjectDomainService.getInstance();

    /**
     * Key used both for a toolbar control hidden together with AGREE and for the operation handled
     * in afterDoOperation.
     */
    private static final String DISAGREE = "disagree";

    private static final String AGREE = "agree";

    /**
     * Operation key of the assessed person's confirmation; it is the only operation vetted in
     * beforeDoOperation.
     */
    private static final String CONFIRM_COMPLETE = "confirm_complete";

    /**
     * Serves both as the form id of the disagreement modal and as the callback action id that
     * closedCallBack matches.
     */
    private static final String EPA_CONFIRMTPL_DISAGREE = "epa_confirmtpl_disagree";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.workflowCssControl();
        this.formRender();
        //处于评估确认节点时才显示工具栏，打开确认结果列表上的详情也不显示工具栏
        if(!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(this.getModel().getValue("nodestatus")) || this.getView().getPageId().contains("confirmlist")) {
            this.getView().setVisible(Boolean.FALSE, DISAGREE, AGREE);
        }
        //确认结果校验,不校验确认结果列表上的详情
        if(!this.getView().getPageId().contains("confirmlist")) {
            //工作流处理下的详情，不需要校验
            if(!WorkflowServiceHelper.inProcess(String.valueOf(this.getModel().getValue("id")))) {
                DynamicObject assessNode = (DynamicObject) this.getModel().getValue("assessnode");
                // A non-zero node id lower than the CONFIRMING node id means the object sits at an
                // earlier node than confirmation, so the task is reported as no longer valid. A
                // missing node or an id of 0 skips this check.
                if(assessNode != null && assessNode.getLong("id") !=0L && assessNode.getLong("id")  < AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
                    this.getView().setVisible(Boolean.FALSE, DISAGREE, AGREE);
                }
            }
        }
    }

    /**
     * 审核流逻辑
     **/
    private void workflowCssControl() {
        // Acts only when this page is hosted in a parent view, and each control is adjusted only
        // if the parent has it.
        IFormView parentView = this.getView().getParentView();
        if (parentView!=null) {
            Control toolbarap = parentView.getControl("flexpanelap6");
            if (toolbarap != null) {
                parentView.setVisible(Boolean.FALSE, "flexpanelap6");
                // The parent title uses the same localized template as formRender, filled with
                // perffile.name.
                parentView.setFormTitle(new LocaleString(ResManager.loadKDString("{0}的结果确认详情",
                        "ConfirmEvalObjDetailEdit_1", "opmc-epa-formplugin",
                        new Object[]{this.getModel().getDataEntity().getString("perffile.name")})));
            }
            ComboEdit comboDecision = parentView.getControl("combo_decision");
            if(comboDecision != null) {
                Map<String, Object> map = new HashMap<>(16);
                // The decision combo's caption is replaced through control metadata rather than
                // through a value change.
                map.put("caption",new LocaleString(ResManager.loadKDString("任务处理",
                        "ConfirmEvalObjDetailEdit_2", "opmc-epa-formplugin")));
                parentView.updateControlMetadata("combo_decision", map);
            }
            Label labelap3 = parentView.getControl("labelap3");
            if(labelap3 != null) {
                labelap3.setText(ResManager.loadKDString("备注", "ConfirmEvalObjDetailEdit_3", "opmc-epa-formplugin"));
            }
            Control msgApproval = parentView.getControl("msg_approval");
            if(msgApproval != null) {
                Map<String, Object> map = new HashMap<>(16);
                Map<String, Object> item = new HashMap<>(16);
                // The approval message box is limited to 100 characters and given an empty-text
                // hint.
                item.put("maxlength", 100);
                item.put("emptytip",ResManager.loadKDString("请输入备注",
                        "ConfirmEvalObjDetailEdit_4", "opmc-epa-formplugin"));
                map.put("item", item);
                parentView.updateControlMetadata("msg_approval", map);
            }
            // Sends the changes made to the parent view's controls so that they take effect there.
            getView().sendFormAction(parentView);
        }
    }



    /**
     * 表单渲染
     */
    private void formRender() {
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}的结果确认详情",
                "ConfirmEvalObjDetailEdit_1", "opmc-epa-formplugin",
                new Object[]{this.getModel().getDataEntity().getString("perffile.name")})));
        // A null here means getModelFormDb has already shown the missing-record error, so nothing
        // is embedded.
        DynamicObject evalObj = getModelFormDb();
        if(evalObj == null) {
            return;
        }
        Long pkId = evalObj.getLong("id");
        //将详页面加载到容器中
        BaseShowParameter show = new BaseShowParameter();
        show.setFormId(getFormId(evalObj));
        show.setPkId(pkId);
        show.setCustomParam("id",pkId);
        // Shown inside the confirmap container in view mode with rights set, while the map from
        // getPermMap is passed as the permMap custom parameter.
        show.getOpenStyle().setShowType(ShowType.InContainer);
        show.getOpenStyle().setTargetKey("confirmap");
        show.setCustomParam("permMap", this.getPermMap(evalObj));
        //活动ID
        show.setCustomParam("activity", evalObj.getLong("activity.id"));
        show.setHasRight(true);
        show.setBillStatus(BillOperationStatus.VIEW);
        this.getView().showForm(show);
    }

    /**
     * Picks the detail form from two flags gathered over the time plan entries: whether any
     * entry's activity is the EVAL_PROCESS node and whether any is the PERF_SUM node. The reverse
     * loop order does not matter because the flags are only ever set. Without PERF_SUM, a
     * HANDWORK_INPUT or NOPART_EVAL finish type gives epa_confirmmsg_suminfo and any other type
     * gives epa_confirmmsg_info. With PERF_SUM, epa_confirmmsg_mpinfo needs the eval node, a
     * finish type that is neither of those two, and iscurperiod true. For example, the same plan
     * with iscurperiod false yields epa_confirmmsg_mpsuminfo.
     */
    private String getFormId(DynamicObject evalObj) {
        Long activityId = evalObj.getLong("activity.id");
        DynamicObject activityDy = ACTIVITY_ENTITY_SERVICE.queryScoreAndLevelConfigByActivity(activityId);
        boolean isContainEval = false;
        boolean isContainMp = false;
        DynamicObjectCollection timeplanentry = activityDy.getDynamicObjectCollection("timeplanentry");
        for (int i = timeplanentry.size() - 1; i >= 0; i--) {
            DynamicObject entry = timeplanentry.get(i);
            if(entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.EVAL_PROCESS.getNodeId()) {
                isContainEval = true;
            }
            else if(entry.getDynamicObject("activity").getLong("id") == NodeTabMapEnum.PERF_SUM.getNodeId()) {
                isContainMp = true;
            }
        }
        if(!isContainMp) {
            if(HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalObj.getString("evalfinishtype")) || HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalObj.getString("evalfinishtype"))) {
                return "epa_confirmmsg_suminfo";
            }
            else {
                return "epa_confirmmsg_info";
            }
        }
        else {
            if(isContainEval && !HRStringUtils.equals(EvalfinishtypeEnum.HANDWORK_INPUT.getType(), evalObj.getString("evalfinishtype")) && !HRStringUtils.equals(EvalfinishtypeEnum.NOPART_EVAL.getType(), evalObj.getString("evalfinishtype")) && evalObj.getBoolean("iscurperiod")) {
                return "epa_confirmmsg_mpinfo";
            }
            else {
                return "epa_confirmmsg_mpsuminfo";
            }
        }

    }

    /**
     * 权限处理
     */
    private Map<String,Object> getPermMap(DynamicObject evalObj) {
        // Otherwise settings are looked up for the object's person and the model's activity at the
        // CONFIRMING node, while the confirm-list case gets an empty map.
        if(this.getView().getPageId().contains("confirmlist")) {
            //结果确认列表上点击查看评估结果跳转，不关联权限,把所有都放开
            return new HashMap<>(16);
        }
        else {
            //需要加载权限
            return ListUtils.queryPermSettingByPersonId(evalObj.getLong("person.id"), this.getModel().getDataEntity().getLong("activity.id"), AssessNodeStatusEnum.CONFIRMING.getNodeId());
        }
    }



    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only confirm_complete is vetted here; disagree is checked inside disagreeHandle after
        // its operation completes.
        final AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if (HRStringUtils.equals(CONFIRM_COMPLETE, operateKey)) {
            //被考核人确认,需要校验确认状态
            agreeHandleBeforeDoOperation(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // DISAGREE reacts after the operation because it only opens the modal, and the actual
        // disagreement is submitted from closedCallBack.
        switch (operateKey) {
            case DISAGREE:
                disagreeHandle();
                break;
            case CONFIRM_COMPLETE:
                //被考核人确认
                agreeHandleAfterDoOperation(afterDoOperationEventArgs);
                break;
            default:
                break;
        }
    }

    /**
     * Repeats the node and status checks of agreeHandleBeforeDoOperation, but on failure it only
     * shows a message, because the operation has already run. When the checks pass, it opens the
     * disagreement modal.
     */
    private void disagreeHandle() {
        DynamicObject evalObj = getModelFormDb();
        if(evalObj == null) {
            return;
        }
        DynamicObject assessNode = evalObj.getDynamicObject("assessnode");
        // The task stays valid only while the object's node id equals the CONFIRMING node id.
        if(assessNode == null || assessNode.getLong("id")  !=  AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
            return;
        }
        if(!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("确认状态已改变，无法执行此操作。",
                    "ConfirmEvalObjDetailEdit_5", "opmc-epa-formplugin"));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(EPA_CONFIRMTPL_DISAGREE);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The callback action id lets closedCallBack tell this modal's result apart.
        showParameter.setCloseCallBack(new CloseCallBack(this, EPA_CONFIRMTPL_DISAGREE));
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 获取弹出页面参数
        Object returnData = closedCallBackEvent.getReturnData();
        // Closing the modal without returning data submits nothing.
        if (returnData == null) {
            return;
        }
        if(HRStringUtils.equals(closedCallBackEvent.getActionId(), EPA_CONFIRMTPL_DISAGREE)) {
            // The returned text is stored as description before the operation so that
            // confirm_disagree receives it with the entity.
            this.getModel().getDataEntity().set("description", returnData);
            OperationServiceImpl operationService = new OperationServiceImpl();
            // Runs confirm_disagree in-process on the current data entity with default options,
            // and its result is reported the same way as a confirmation.
            OperationResult operationResult = operationService.localInvokeOperation("confirm_disagree", new DynamicObject[]{this.getModel().getDataEntity(true)}, OperateOption.create());
            this.operationResultHandle(operationResult, ResManager.loadKDString("结果不认同，已反馈。", "ConfirmEvalObjDetailEdit_6","opmc-epa-formplugin"));
        }
    }

    /**
     * Cancels confirm_complete unless a fresh read shows the object at the CONFIRMING node with
     * CONFIRMING status. For example, a node status already changed to CONFIRMED gives the
     * state-changed tip and cancels.
     */
    private void agreeHandleBeforeDoOperation(BeforeDoOperationEventArgs args) {
        //判断当前是否是该评估变更的确认节点
        DynamicObject evalObj = getModelFormDb();
        if(evalObj == null) {
            // No extra message is shown here, since getModelFormDb has already reported the
            // missing record.
            args.setCancel(true);
            return;
        }
        DynamicObject assessNode = evalObj.getDynamicObject("assessnode");
        if(assessNode == null || assessNode.getLong("id")  !=  AssessNodeStatusEnum.CONFIRMING.getNodeId()) {
            this.getView().showErrorNotification(ResManager.loadKDString("该确认任务已失效", "ConfirmEvalObjDetailEdit_0", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
        if(!AssessNodeStatusEnum.CONFIRMING.getStatus().equals(evalObj.getString("nodestatus"))) {
            this.getView().showTipNotification(ResManager.loadKDString("确认状态已改变，无法执行此操作。",
                    "ConfirmEvalObjDetailEdit_5", "opmc-epa-formplugin"));
            args.setCancel(true);
            return;
        }
    }

    private void agreeHandleAfterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        operationResultHandle(operationResult, ResManager.loadKDString("结果确认已完成", "ConfirmEvalObjDetailEdit_7","opmc-epa-formplugin"));
    }

    /**
     * Failure shows the error text that ListUtils.getOperationResultErrorMes builds from the
     * result. Success shows the given message and hides both buttons so the action cannot be sent
     * again from this page.
     */
    private void operationResultHandle(OperationResult operationResult, String successStr) {
        if (!operationResult.isSuccess()) {
            String operationResultErrorMes = ListUtils.getOperationResultErrorMes(operationResult);
            this.getView().showErrorNotification(operationResultErrorMes);

        } else {
            this.getView().showSuccessNotification(successStr);
            this.getView().setVisible(Boolean.FALSE, AGREE, DISAGREE);
        }
    }

    /**
     * Reads the evaluation object from the service by the model's id. When the model id is null,
     * it falls back to the pkId custom parameter, which must then hold a numeric String.
     */
    private DynamicObject getModelFormDb() {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Long pkId = this.getModel().getDataEntity().getLong("id");
        if(pkId == null && parameter.getCustomParam("pkId") != null) {
            pkId = Long.valueOf((String) parameter.getCustomParam("pkId"));
        }
        DynamicObject[] evalObjs = EVALUATION_OBJECT_DOMAIN_SERVICE.queryEvalObjWithScoreById(Collections.singletonList(pkId));
        // A null or empty result shows an error naming perffile.name and returns null, and each
        // caller stops on null.
        if(evalObjs == null || evalObjs.length == 0) {
           this.getView().showErrorNotification(ResManager.loadKDString("{0}的评估记录不存在。",
                    "ConfirmEvalObjDetailEdit_8", "opmc-epa-formplugin", new Object[]{this.getModel().getDataEntity().getString("perffile.name")}));
           return null;
        }
        return evalObjs[0];
    }



}
