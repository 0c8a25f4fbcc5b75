/*
 * Rolls an evaluation task back to its previous workflow node when the dialog's OK button is
 * clicked. The return reason is checked first, and the aborting checks run before any workflow
 * call: the task id and merged task batches are read from the show parameters, indicator data must
 * be unchanged, and the tasks' workflow status must be empty. On a status hit or a successful
 * rollback, a message goes to the parent, or to the grandparent for the multi-evaluation page. The
 * nodeview mutex locks of every involved task are then released, the parent is refreshed in view
 * mode and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.area;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;
import kd.opmc.epa.common.enums.activitymanage.EvaluatingProcessTaskEnum;
import kd.opmc.epa.formplugin.web.utils.ObjEvaluationUtils;
import kd.opmc.pbs.business.application.service.workflow.FlowRuProcApplicationService;
import kd.opmc.pbs.business.domain.workflow.entity.FlowValidateResultBo;
import kd.opmc.pbs.business.domain.workflow.model.RollbackParamBo;

/**
 * 退回确认 插件
 */
public class EvalBackConfirmDynamicPlugin extends AbstractFormPlugin {

    /**
     * Performs the actual rollback in rollbackEvaTask through rollbackToLastNodeOrRole.
     */
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();
    public static final String BTNOK = "btnok";
    /**
     * Used only by checkTaskStatus to load workflow task rows by id.
     */
    private static final FlowRuProcApplicationService FLOW_RU_PROC_APPLICATION_SERVICE = FlowRuProcApplicationService.getInstance();
    private static final Log LOG = LogFactory.getLog(EvalBackConfirmDynamicPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never called for the OK button.
        this.addClickListeners(BTNOK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes only controls raise click events here.
        Control source = (Control) evt.getSource();

        String key = source.getKey();

        // 处理不同控件key的点击事件
        switch (key) {
            case BTNOK:
                // 确定 按钮
                rollbackEvaTask();
                break;
            default:
                break;
        }
    }

    /**
     * 校验必填
     */
    public boolean checkMustInput() {
        // 默认无错误
        boolean hasError = false;

        // 退回原因
        String reason = this.getView().getModel().getDataEntity().getString("reason");

        // 退回原因不能为空
        if (HRStringUtils.isBlank(reason)) {
            String tips = ResManager.loadKDString("请填写退回原因。", "EvalBackConfirmDynamicPlugin_0", "opmc-epa-formplugin");
            this.getView().showTipNotification(tips);
            hasError = true;
            // 校验[0,255]
        } else if (reason.length() > 255) {
            // Length is counted in Java chars, so 255 characters pass and 256 fail.
            String tips = ResManager.loadKDString("“退回原因”字段输入长度超出限定范围，最大长度[0,255]。", "EvalBackConfirmDynamicPlugin_1", "opmc-epa-formplugin");
            this.getView().showTipNotification(tips);
            hasError = true;
        }

        // The result is true when validation failed, so callers abort on true.
        return hasError;
    }

    /**
     * 校验工作流任务状态
     *
     * @param taskIdList 当前任务ID集合
     * @return 返回任务状态,null表示校验通过,有值表示校验不通过
     */
    public EvaluatingProcessTaskEnum checkTaskStatus(List<Long> taskIdList) {
        // Any null array or null rows fall through to the null result.
        DynamicObject[] ruTasks = FLOW_RU_PROC_APPLICATION_SERVICE.queryNoOperateTasksById(taskIdList);
        if (ruTasks != null) {
            for (DynamicObject task : ruTasks) {
                if (task != null) {
                    String taskStatus = task.getString("taskstatus");
                    // Only the first non-null row decides; any later rows are not checked.
                    return EvaluatingProcessTaskEnum.getEvaluatingProcessTaskEnum(taskStatus);
                }
            }
        }
        return null;
    }

    /**
     * 候选退回
     */
    public void rollbackEvaTask() {
        // Validation runs first, so a missing reason changes nothing and leaves the dialog open.
        if (this.checkMustInput()) {
            return;
        }
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The opener passes the id as a String, and parseLong below throws on non-numeric text.
        String taskId = (String) formShowParameter.getCustomParam("taskId");
        if (HRStringUtils.isBlank(taskId)) {
            return;
        }
        Long taskIdLong = Long.parseLong(taskId);
        // 当前任务维护指标的分值
        String taskIndCountMapStr = (String) formShowParameter.getCustomParam("taskIndCountMapStr");
        // 合并的任务
        String mergeTaskIdsStr = (String) formShowParameter.getCustomParam("mergeTaskIdsStr");

        // 组织跨范围交叉节点进行并发控制
        List<Long> crossTaskIdList = new ArrayList<>(10);
        // With taskId "5" and mergeTaskIdsStr "[[6,7],[8]]", this list becomes [5,6,7,8], covering
        // every task whose lock is released later.
        crossTaskIdList.add(taskIdLong);
        if (!HRStringUtils.isBlank(mergeTaskIdsStr)) {
            List<List<Long>> batchTaskList = JSON.parseObject(mergeTaskIdsStr, List.class);
            List<Long> mergeTaskIds = batchTaskList.stream().flatMap(Collection::stream).collect(Collectors.toList());
            if (mergeTaskIds != null) {
                crossTaskIdList.addAll(mergeTaskIds);
            }
        }

        // 校验当前任务指标数据是否发生变化
        boolean indicatorChangeOfCross = ObjEvaluationUtils.isIndicatorChangeOfCross(taskIndCountMapStr, crossTaskIdList);
        // A change stops the rollback before the status check, lock release or workflow call, and
        // the dialog stays open.
        if (indicatorChangeOfCross) {
            this.getView().showTipNotification(ResManager.loadKDString("当前任务指标数据已发生变动，请刷新界面。", "EvalBackConfirmDynamicPlugin_2", "opmc-epa-formplugin"));
            return;
        }


        // batchTaskList keeps the per-batch grouping for the rollback parameters, and taskList is
        // the flat form for the status check. Unlike crossTaskIdList, taskList holds only the
        // merged ids, not the current task id; with no merged ids it holds the current task id.
        List<List<Long>> batchTaskList = HRStringUtils.isBlank(mergeTaskIdsStr)
                ? Collections.singletonList(Collections.singletonList(taskIdLong))
                : JSON.parseObject(mergeTaskIdsStr, List.class);
        // For "[[6,7],[8]]" this gives [6,7,8]; with no merged ids it gives [5] from the singleton
        // batch.
        List<Long> taskList = batchTaskList.stream().flatMap(Collection::stream).collect(Collectors.toList());
        // 退回原因
        this.getView().getModel().getDataEntity().getString("reason");

        // 校验工作流任务状态
        EvaluatingProcessTaskEnum taskStatusEnum = checkTaskStatus(taskList);
        // A non-null status stops the rollback; the user is told why and the dialog still cleans
        // up and closes.
        if (taskStatusEnum != null) {
            String tips = "";
            if (EvaluatingProcessTaskEnum.RETURNED == taskStatusEnum) {
                tips = ResManager.loadKDString("退回失败,任务已被他人操作退回", "EvalBackConfirmDynamicPlugin_3", "opmc-epa-formplugin");
            } else {
                tips = ResManager.loadKDString("退回失败，任务{0}。", "EvalBackConfirmDynamicPlugin_4", "opmc-epa-formplugin", taskStatusEnum.getText());
            }
            // 评价单，多评,评价中心列表页面 退回时  特殊处理
            if (this.getView().getParentView().getParentView() != null) {
                String parentViewEntityId = this.getView().getParentView().getParentView().getEntityId();
                // On the multi-evaluation page the message and refresh go to the grandparent,
                // because the direct parent is nested inside it.
                if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                    IFormView gradParentView = this.getView().getParentView().getParentView();
                    gradParentView.showErrorNotification(tips);
                    // 重新加载本页面
                    gradParentView.getPageCache().put("isEmptyPage", "true");
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    gradParentView.invokeOperation("refresh", option);
                    gradParentView.getPageCache().put("isEmptyPage", "false");
                    // Pushes the actions queued on the grandparent back with this dialog's
                    // response.
                    this.getView().sendFormAction(gradParentView);
                } else {
                    this.getView().getParentView().showErrorNotification(tips);
                }
            } else {
                this.getView().getParentView().showErrorNotification(tips);
            }
            // Locks are keyed by entity "epa_actevalobj_eval", group "nodeview" and the task id as
            // text.
            boolean release = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskId);
            LOG.info("acteval mutex release taskid:{},release:{}", taskId, release);
            if (crossTaskIdList != null) {
                for (Long taskIDTmp : crossTaskIdList) {
                    if (taskIDTmp == null) {
                        continue;
                    }
                    // 当前用户释放评价任务互斥锁
                    boolean release1 = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskIDTmp.toString());
                    LOG.info("acteval mutex release taskid:{},release:{}", taskIDTmp.toString(), release1);
                }
            }
            // The parent is put into view status and refreshed with ishasright set to "true"
            // before this dialog closes.
            this.getView().getParentView().setStatus(OperationStatus.VIEW);
            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright", "true");
            this.getView().getParentView().invokeOperation("refresh", option);
            this.getView().sendFormAction(this.getView().getParentView());

            this.getView().close();
        } else {
            // One rollback parameter is built per batch, so "[[6,7],[8]]" yields two parameters.
            List<RollbackParamBo> rollbackParamBo = assembleRollbackParam(batchTaskList);
            FlowValidateResultBo resultBo = APP_SERVICE.rollbackToLastNodeOrRole(rollbackParamBo);
            if (resultBo != null) {
                String resultBoCode = resultBo.getCode();
                // Code "-1" means failure and "1" means success; a null result or any other code
                // shows nothing, releases no lock and keeps the dialog open.
                if ("-1".equals(resultBoCode)) {
                    Map<Long, String> validateMap = resultBo.getValidateMap();
                    // A message for the current task id in validateMap takes precedence over the
                    // general result message.
                    if (validateMap != null && !validateMap.isEmpty() && !HRStringUtils.isBlank(validateMap.get(taskIdLong))) {
                        String msg = validateMap.get(taskIdLong);
                        this.getView().getParentView().showErrorNotification(msg);
                    } else {
                        // 退回失败
                        String message = resultBo.getMessage();
                        this.getView().getParentView().showErrorNotification(message);
                    }
                } else if ("1".equals(resultBoCode)) {
                    // 退回成功
                    String tips = ResManager.loadKDString("退回成功", "EvalBackConfirmDynamicPlugin_5", "opmc-epa-formplugin");
                    // 评价单，多评,评价中心列表页面 退回时  特殊处理
                    if (this.getView().getParentView().getParentView() != null) {
                        String parentViewEntityId = this.getView().getParentView().getParentView().getEntityId();
                        if ("epa_actevalobj_eval_multi".equals(parentViewEntityId)) {
                            IFormView gradParentView = this.getView().getParentView().getParentView();
                            gradParentView.showSuccessNotification(tips);
                            // 重新加载本页面
                            gradParentView.getPageCache().put("isEmptyPage", "true");
                            OperateOption option = OperateOption.create();
                            option.setVariableValue("ishasright", "true");
                            gradParentView.invokeOperation("refresh", option);
                            gradParentView.getPageCache().put("isEmptyPage", "false");
                            this.getView().sendFormAction(gradParentView);
                        } else {
                            this.getView().getParentView().showSuccessNotification(tips);
                        }
                    } else {
                        this.getView().getParentView().showSuccessNotification(tips);
                    }
                    // Success releases the same locks as the status failure branch, then refreshes
                    // the parent and closes.
                    boolean release = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskId);
                    LOG.info("acteval mutex release taskid:{},release:{}", taskId, release);
                    if (crossTaskIdList != null) {
                        for (Long taskIDTmp : crossTaskIdList) {
                            if (taskIDTmp == null) {
                                continue;
                            }
                            // 当前用户释放评价任务互斥锁
                            boolean release1 = MutexHelper.release("epa_actevalobj_eval", "nodeview", taskIDTmp.toString());
                            LOG.info("acteval mutex release taskid:{},release:{}", taskIDTmp.toString(), release1);
                        }
                    }
                    this.getView().getParentView().setStatus(OperationStatus.VIEW);
                    OperateOption option = OperateOption.create();
                    option.setVariableValue("ishasright", "true");
                    this.getView().getParentView().invokeOperation("refresh", option);
                    this.getView().sendFormAction(this.getView().getParentView());
                    this.getView().close();
                }
            }
        }
    }

    /**
     * 组装退回调用参数
     * @param taskIdList 任务 List<List<Long>>
     * @return 组装参数
     */
    private List<RollbackParamBo> assembleRollbackParam(List<List<Long>> taskIdList) {
        // 退回原因
        String reason = this.getView().getModel().getDataEntity().getString("reason");
        // Output has one entry per inner list, in the same order.
        List<RollbackParamBo> rollbackParamBoList = new ArrayList<>(10);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 流程ID(流程实例)
        Long ruProcId = (Long) formShowParameter.getCustomParam("ruProcId");
        // 节点ID(流程实例的节点)
        Long ruNodeId = (Long) formShowParameter.getCustomParam("ruNodeId");

        // get(0) requires at least one batch, and the first batch's size decides merge mode for
        // every batch.
        List<Long> firstTaskList = taskIdList.get(0);
        for (int i = 0; i < taskIdList.size(); i++) {
            List<Long> mergeTaskIds = taskIdList.get(i);

            // 组装退回参数
            RollbackParamBo rollbackParamBo = new RollbackParamBo();
            rollbackParamBo.setRuProcId(ruProcId);
            rollbackParamBo.setRuNodeId(ruNodeId);
            // 退回上一节点/角色（1表示退回上一角色，2表示退回上一节点）
            rollbackParamBo.setRollbackType("2");

            // For [[6,7],[8]] both parameters are merged, carrying [6,7] and [8]; for [[5]] one
            // unmerged parameter carries task id 5.
            if (firstTaskList.size() > 1) {
                rollbackParamBo.setMergeTask(true);
                // 合并的任务ID集合，精确匹配
                rollbackParamBo.setMergeTaskIds(mergeTaskIds);
            } else {
                rollbackParamBo.setMergeTask(false);
                // In unmerged mode only the first id of each batch is sent.
                rollbackParamBo.setRuTaskId(mergeTaskIds.get(0));
            }
            rollbackParamBo.setReason(reason);

            rollbackParamBoList.add(rollbackParamBo);
        }


        return rollbackParamBoList;
    }

}
