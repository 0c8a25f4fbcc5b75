/*
 * Confirmation dialog for returning tasks to an earlier step. Before binding, it picks the message
 * from the form id that opened the parent list: one text each for formulation and interview, and
 * the evaluation text for any other id. It fills in the number of selected records. Confirm is
 * cancelled when the activity permission check fails or the reason exceeds 255 characters. After
 * confirm, the reason text goes to the parent and the dialog closes.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate.evaluatinglist;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;
import kd.opmc.epa.business.utils.EvalObjUtils;

/**
 * 退回任务
 *
 */
public class ReturnTaskDialogPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // The caller passes the number of selected records as an Integer in dataCount.
        Integer dadaCount = (Integer) this.getView().getFormShowParameter().getCustomParam("dataCount");
        Label tipsLab = this.getControl("tipslab");

        // The id comes from the parent view's show parameter, that is, the page that opened the
        // list which opened this dialog.
        String parentFormId = this.getView().getParentView().getFormShowParameter().getParentFormId();
        // 按来源页面提示退回制定、退回面谈或退回评估的信息
        String msg = "epa_formulateprocess".equals(parentFormId) ? ResManager.loadKDString("已选择 {0} 条数据，将执行退回制定操作，已完成的任务将依次重新处理。确定继续？", "ReturnTaskDialogPlugin_0", "opmc-epa-formplugin") :
                "epa_interprocess".equals(parentFormId) ? ResManager.loadKDString("已选择 {0} 条数据，将执行退回面谈操作，已完成的任务将依次重新处理。确定继续？", "ReturnTaskDialogPlugin_1", "opmc-epa-formplugin") :
                        ResManager.loadKDString("已选择 {0} 条数据，将执行退回评估操作，已完成的任务将依次重新处理。确定继续？", "ReturnTaskDialogPlugin_2", "opmc-epa-formplugin");
        // The count replaces the {0} placeholder, so a count of 3 shows three selected records in
        // the tip.
        tipsLab.setText(ResManager.loadKDString(msg, "ReturnTaskDialogPlugin_0", "opmc-epa-opplugin", dadaCount));

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("confirm".equals(operateKey)) {
            boolean actPerm = EvalObjUtils.checkActivityPermission(this.getView());
            if (!actPerm) {
                args.setCancel(true);
                return;
            }

            String reason = (String) this.getModel().getValue("reason");
            // Reasons of up to 255 characters pass; 256 or more show the error and cancel the
            // confirm.
            if (reason.length() > 255) {
                this.getView().showErrorNotification(ResManager.loadKDString("字段“原因”输入长度超出限定范围[0,255]。", "ReturnTaskDialogPlugin_3", "opmc-epa-formplugin"));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("confirm", operateKey)) {
            String reason = (String) this.getModel().getValue("reason");
            // The parent receives the reason as a plain string.
            this.getView().returnDataToParent(reason);
            this.getView().close();
        }
    }
}
