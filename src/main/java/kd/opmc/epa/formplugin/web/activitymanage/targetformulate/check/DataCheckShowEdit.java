/*
 * Shows a check-failure dialog whose hint text depends on which operation opened it, and lets the
 * user download the error details. afterBindData picks a localized message from the opKey custom
 * parameter. afterDoOperation uses the downloadurl parameter from the same show parameters.
 */
package kd.opmc.epa.formplugin.web.activitymanage.targetformulate.check;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.hr.metadata.form.control.Hint;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.common.util.HRStringUtils;

public class DataCheckShowEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // opKey is set by the form that opened this dialog. Each of the three known keys picks its
        // own localized failure tip. Any other key leaves tip null.
        String opKey = (String) this.getView().getFormShowParameter().getCustomParam("opKey");
        String tip = null;
        if(opKey.equals("startprocess")) {
            tip = ResManager.loadKDString("启动制定流程失败，请核对详情后重试", "DataCheckShowEdit_0", "opmc-epa-formplugin", new Object[0]);
        }else if(opKey.equals("unifieddist")) {
            tip = ResManager.loadKDString("统一派发失败，请核对详情后重试", "DataCheckShowEdit_1", "opmc-epa-formplugin", new Object[0]);
        }else if("addinterobj".equals(opKey)){
            tip = ResManager.loadKDString("添加面谈对象失败，请核对详情后重试", "DataCheckShowEdit_2", "opmc-epa-formplugin", new Object[0]);
        }
        LocaleString localeString = new LocaleString(tip);
        // The tip goes into the hint control named tips as the value for the current locale.
        Hint tips = this.getControl("tips");
        tips.setConent(localeString.getLocaleValue());
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Only downerrorinfo does anything here; every other operation key reaches default and
        // ends.
        switch (operateKey) {
            case "downerrorinfo":
                String exporturl = (String) this.getView().getFormShowParameter().getCustomParam("downloadurl");
                // A missing or empty downloadurl sends nothing, so clicking the button has no
                // visible effect.
                if( !HRStringUtils.isEmpty(exporturl)) {
                    // The client view proxy queues a download action carrying the export URL for
                    // the client side.
                    IClientViewProxy clientViewProxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
                    clientViewProxy.addAction("download", exporturl);
                }
            default:
                break;
        }
    }
}
