/*
 * Backs a confirmation dialog for returning selected records. Its prompt states the "dataCount"
 * parameter and picks its wording from the form that opened the parent view. Any operation is
 * cancelled when the interview-process permission check fails, and "confirm" also requires a
 * reason of 1 to 255 characters. After confirm, the reason is handed back to the parent and the
 * dialog closes.
 */
package kd.opmc.epa.formplugin.web.interview.process;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.utils.InterViewObjUtils;

/**
 * @Description 面谈退回确认对话框
 */
public class InterviewReturnDialogPlugin extends HRDynamicFormBasePlugin {

    /**
     * 数据绑定时
     * @param e
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        //获取数据条数
        Integer dadaCount = (Integer) this.getView().getFormShowParameter().getCustomParam("dataCount");
        Label tipsLab = this.getControl("tipslab");
        // The parent view's own parent form id selects the wording: formulation, interview, or
        // evaluation as the fallback.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        String msg = "epa_formulateprocess".equals(parentFormId) ? ResManager.loadKDString("已选择 {0} 条数据执行退回制定操作，已完成的节点和角色将依次重新制定，确定继续吗？", "InterviewReturnDialogPlugin_2", "opmc-epa-formplugin", new Object[0]) :
                "epa_interprocess".equals(parentFormId) ? ResManager.loadKDString("已选择 {0} 条数据执行退回面谈操作，已完成的节点和角色将依次重新面谈，确定继续吗？", "InterviewReturnDialogPlugin_3", "opmc-epa-formplugin", new Object[0]) :
                        ResManager.loadKDString("已选择 {0} 条数据执行退回评估操作，已完成的节点和角色将依次重新评估，确定继续吗？", "InterviewReturnDialogPlugin_4", "opmc-epa-formplugin", new Object[0]);
        // The chosen text is passed through loadKDString again under a fixed key so that {0} is
        // filled with the record count.
        tipsLab.setText(ResManager.loadKDString(msg, "ReturnTaskDialogPlugin_0", "opmc-epa-opplugin", new Object[]{dadaCount}));
    }

    /**
     * 操作之前
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        //判断权限
        boolean hasPermission = InterViewObjUtils.checkInterViewProcessPermission(this.getView());
        //无权限则取消操作
        if (!hasPermission) {
            args.setCancel(true);
            return;
        }
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // 确认退回
        if ("confirm".equals(operateKey)) {
            Object reason = this.getModel().getValue("reason");
            this.validateReturnFormulate((String) reason, args);
        }
    }

    private void validateReturnFormulate(String reason, BeforeDoOperationEventArgs args) {
        if (HRStringUtils.isEmpty(reason)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写退回原因。", "InterviewReturnDialogPlugin_0", "opmc-epa-formplugin"));
            args.setCancel(Boolean.TRUE);
            return;
        }
        // Exactly 255 characters is still accepted; only longer reasons cancel the operation.
        if (reason.length() > 255) {
            this.getView().showErrorNotification(ResManager.loadKDString("请填写长度不超过255的退回原因。", "InterviewReturnDialogPlugin_1", "opmc-epa-formplugin"));
            args.setCancel(Boolean.TRUE);
        }
    }
    /**
     * 处理事件
     *
     * @param args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("confirm", operateKey)) {
            String reason = (String) this.getModel().getValue("reason");
            // The typed reason is handed back to the parent view before this dialog closes.
            this.getView().returnDataToParent(reason);
            this.getView().close();
        }
    }
}
