/*
 * Handles the confirm operation of a disagree dialog. It checks that a reason was entered, then
 * either marks the reason field with an error or passes the reason back to the parent page.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FieldTip;
import kd.bos.form.events.AfterDoOperationEventArgs;

public class ConfirmTplDisagreePlugin extends AbstractBasePlugIn {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // Other operation keys get only the default handling.
        if ("confirm".equals(operateKey)) {
            returnData2ParentPage(args);
        }
    }

    private void returnData2ParentPage(AfterDoOperationEventArgs args) {
        // 不同意原因字段
        Object reason = this.getModel().getValue("reason");
        // 原因为空时提示并终止操作，否则将原因返回父页面
        if (ObjectUtils.isEmpty(reason)) {
            this.getView().showFieldTip(new FieldTip(FieldTip.FieldTipType.Error, "reason", ResManager.loadKDString("值不能为空", "ConfirmTplDisagreePlugin_0", "opmc-epa-formplugin")));
            // Marking the operation failed and suppressing its message leaves the field tip as the
            // only feedback.
            args.getOperationResult().setSuccess(Boolean.FALSE);
            args.getOperationResult().setShowMessage(Boolean.FALSE);
        } else {
            this.getView().returnDataToParent(reason);
        }

    }
}
