/*
 * Drives a plus/minus score area panel. loadCustomControlMetas draws controls from the plus/minus
 * config named by "confid", and afterCreateNewData copies only that config's description into the
 * model. Edit and view open epa_plusminusconf: edit uses the id from getConfId, and view uses the
 * original. A non-null id returned on close goes to the parent as an "editarea" result through the
 * inherited setReturnData, and move and delete handling comes from MiddleAreaParentEdit.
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
 * description:增扣分区域编辑界面
 */
public class PlusMinusAreaEdit extends MiddleAreaParentEdit {

    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs args) {
        super.loadCustomControlMetas(args);
        FormShowParameter formShowParameter = (FormShowParameter) args.getSource();
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // The config is queried again in afterCreateNewData; both reads use the same confid.
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(confId);
        DrawAreaUtils.drawArea(args, conf);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 视图中将操作按钮隐藏，显示小图标按钮
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.queryPlusMinusConfigByPk(confId);
        DynamicObject model = this.getModel().getDataEntity();
        // Description is the only field copied; score and weight are not set on this panel.
        model.set("description", conf.get("description"));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if ("editarea".equals(key) || "view".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_plusminusconf",
                    "view".equals(key) ? (Long) formShowParameter.getCustomParam("confid") : this.getConfId(formShowParameter),
                    new CloseCallBack(this, "epa_plusminusconf"));
            // Unlike NormalAreaEdit, the calculation way is relayed from this panel's own
            // parameters rather than read from the parent's model, and no score system, maximum or
            // limit values are passed.
            confShowParam.setCustomParam("scorecalcway", formShowParameter.getCustomParam("scorecalcway"));
            confShowParam.setCustomParam("evalway", formShowParameter.getCustomParam("evalway"));
            confShowParam.setCustomParam("numaccuracy", formShowParameter.getCustomParam("numaccuracy"));
            // View opens the original config with the same parameters and only switches status.
            if ("view".equals(key)) {
                confShowParam.setStatus(OperationStatus.VIEW);
            }
            this.getView().showForm(confShowParam);
        }

    }

    /**
     * "confedit" edits the config in place; otherwise each edit copies the plus/minus config and
     * opens the copy.
     */
    private Long getConfId(FormShowParameter formShowParameter) {
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))) {
            return confId;
        }
        // 需要复制获取一份新的配置
        return ASSESS_RULE_APP_SERVICE.copyPlusMinusConfigByPk(confId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();

        Object returnData = closedCallBackEvent.getReturnData();
        if (null != returnData) {
            if ("epa_plusminusconf".equals(actionId)) {
                // returnData must be the child form's Long config id; the parent receives it with
                // opcode editarea and this panel's index.
                this.setReturnData("editarea", (Long) returnData);
            }
        }


    }
}
