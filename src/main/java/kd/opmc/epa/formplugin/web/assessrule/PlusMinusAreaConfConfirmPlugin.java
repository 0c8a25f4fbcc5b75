/*
 * Shows a confirmation dialog warning that the plus/minus scoring area allows only a score of 0
 * (bounds 0~0). When the user confirms, it runs the parent form's save operation, so the rule is
 * saved by the parent.
 */
package kd.opmc.epa.formplugin.web.assessrule;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.pbs.business.external.hrcs.IHRCSTipService;

/**
 * @Description 加减分项区评分值确认Plugin
 */
public class PlusMinusAreaConfConfirmPlugin extends HRDataBaseEdit {
    private static final String TIP_TEXT = "tiptext";
    private static final IHRCSTipService IHRCS_TIP_SERVICE = IHRCSTipService.getInstance();

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // The warning text is loaded through ResManager with a fixed resource key and set before
        // data binding, so it does not come from the model.
        Label labelap = this.getControl("labelap");
        labelap.setText(ResManager.loadKDString("加减分项区：可评分值为0（评分上下限：0~0），\n 请确认是否继续保存", "PlusMinusAreaConfConfirmPlugin_0", "opmc-epa-formplugin", new Object[0]));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        switch (key) {
            case "confirm":
                // 对应父页面的保存规则按钮
                this.getView().getParentView().invokeOperation("save");
                break;
            default:
                break;
        }
    }

}
