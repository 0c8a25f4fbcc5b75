/*
 * Edits the attachment area of an assessment form, driven by the config id passed in the "confid"
 * custom parameter. The area layout is drawn from that attach config while control metadata loads.
 * New data takes the config's description, and the form status decides whether the operation or
 * the view panel is shown. The editarea and view operations open the attach config form, with
 * editarea first copying the config unless conftype is "confedit". An id returned when that form
 * closes is passed to setReturnData under "editarea".
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;

/**
 * kd.opmc.epa.formplugin.web.assessrule.areaedit
 * <附加项区编辑>
 */
public class AttachAreaEdit extends MiddleAreaParentEdit {

    /**
     * A single service instance shared by every instance of this plugin, used for config queries
     * and copies.
     */
    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        // confid is read as a Long custom parameter, and the config it names drives the drawn
        // layout.
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryAttachConfigByPk(confId);
        DrawAreaUtils.drawArea(args, conf);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // View status hides the operation panel and shows the read-only panel; any other status
        // hides only the read-only panel.
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryAttachConfigByPk(confId);
        DynamicObject model = this.getModel().getDataEntity();
        // Each new area starts with the description of its attach config.
        model.set("description", conf.get("description"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // editarea and view open the same config form with the same callback id. view differs only
        // in forcing VIEW status and opening the original config instead of getConfId's.
        if ("editarea".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils
                    .getConfShowParam("epa_attachconf", getConfId(formShowParameter),
                            new CloseCallBack(this, "epa_attachconf"));
            this.getView().showForm(confShowParam);
        }
        if ("view".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils
                    .getConfShowParam("epa_attachconf", (Long) formShowParameter.getCustomParam("confid"),
                            new CloseCallBack(this, "epa_attachconf"));
            confShowParam.setStatus(OperationStatus.VIEW);
            this.getView().showForm(confShowParam);
        }
    }

    private Long getConfId(FormShowParameter formShowParameter) {
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        //是否编辑配置 还是同步配置
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))) {
            return confId;
        } else {
            return ASSESS_RULE_APP_SERVICE.copyAttachConfigByPk(confId);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();

        // Nothing is passed on when the config form closes without returning data; otherwise the
        // returned value is cast to a Long config id.
        if (returnData != null && "epa_attachconf".equals(actionId)) {
            this.setReturnData("editarea", (Long) returnData);
        }
    }
}
