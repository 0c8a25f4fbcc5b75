/*
 * Keeps the attachment-count label on the parent form in step with this attachment form. After a
 * save, after a cancel (which then closes this view) and when a child form closes, it asks the
 * application service for the count of the parent's record. It then rewrites the label text on the
 * parent's client. Every path runs through refreshAttachmentCount, which needs a parent view whose
 * data entity has a Long primary key.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaluating.ActEvalObjDetailApplicationService;

/**
 * @description: 查看附件
 */
public class ActEvalDetailAttachmentEdit extends HRDataBaseEdit {

    private static final String ATTACHMENT_AP = "attachmentap";
    private static final String CANCEL = "cancel";
    private static final ActEvalObjDetailApplicationService APP_SERVICE = ActEvalObjDetailApplicationService.getInstance();

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey =  args.getOperateKey();
        switch (operateKey) {
            // The count is refreshed before close(), so the parent label is updated while this
            // view and its parent link are still open.
            case CANCEL:
                this.refreshAttachmentCount();
                this.getView().close();
                break;
            case "save":
                this.refreshAttachmentCount();
                break;
            default:break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Refreshed before delegating, so the parent shows the new count when a child form closes.
        this.refreshAttachmentCount();
        super.closedCallBack(closedCallBackEvent);
    }

    private void refreshAttachmentCount() {
        IFormView parentView = this.getView().getParentView();
        // The parent's record id is the key for the count query; the cast assumes a Long primary
        // key.
        Long actEvalObjId = (Long)parentView.getModel().getDataEntity().getPkValue();
        int attchmentCount = APP_SERVICE.queryAttachmentCount(actEvalObjId);
        // The proxy belongs to the parent view, so the property change is queued on the parent's
        // client, not on this form.
        IClientViewProxy proxy = (IClientViewProxy)this.getView().getParentView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(ATTACHMENT_AP, "text", ResManager.loadKDString("附件 ({0})", "ActEvalDetailAttachmentEdit_0", "opmc-epa-formplugin", new Object[] {attchmentCount}));
        // Pushes the parent's queued client actions out; without it the new label text would not
        // reach the parent page.
        this.getView().sendFormAction(parentView);
    }
}
