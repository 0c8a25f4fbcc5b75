/*
 * Checks the return reason when the dialog's "confirm" operation runs, then passes the reason back
 * to the parent view and closes the dialog. beforeDoOperation cancels the operation for an empty
 * reason or one longer than 255 characters, and afterDoOperation hands back the text it accepted.
 */
package kd.opmc.epa.formplugin.web.interview.interviewobj;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 访谈评估目标管理中的退回功能单据页面校验
 */
public class InterviewReturnDialogPlugin extends HRDynamicFormBasePlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // The reason is required: empty text cancels the operation and shows an error
        // notification.
        if ("confirm".equals(operateKey)) {
            String reason = (String)this.getModel().getValue("reason");
            if(HRStringUtils.isEmpty(reason)){
                args.setCancel(true);
                this.getView().showErrorNotification(ResManager.loadKDString("请填写退回原因。",
                    "InterviewReturnDialogPlugin_0", "opmc-epa-formplugin", new Object[0]));
                return;
            }
            // Length is counted in chars, so a 255-character reason passes and a 256-character one
            // is cancelled.
            if(reason.length()>255){
                this.getView().showErrorNotification(ResManager.loadKDString("请填写长度不超过255的退回原因。",
                    "InterviewReturnDialogPlugin_1", "opmc-epa-formplugin", new Object[0]));
                args.setCancel(Boolean.TRUE);
            }
        }
    }

    /**
     * 退回原因带回操作
     * @param args 操作结果集
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (HRStringUtils.equals("confirm", operateKey)) {
            // The reason is read again from the model and returned as the dialog's result before
            // the dialog closes.
            String reason = (String)this.getModel().getValue("reason");
            this.getView().returnDataToParent(reason);
            this.getView().close();
        }

    }
}
