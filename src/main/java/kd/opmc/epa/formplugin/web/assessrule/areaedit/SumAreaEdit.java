/*
 * Renders the summary area panel from the sum config named by "confid": afterBindData sets the
 * area caption and shows each enabled algorithm field under its custom name. afterDoOperation
 * opens epa_sumconf for edit or view, and closedCallBack passes the child form's non-null result
 * straight to this panel's parent and closes the panel. Unlike NormalAreaEdit and
 * PlusMinusAreaEdit, this class does not extend MiddleAreaParentEdit, so its result is forwarded
 * unwrapped rather than built by setReturnData.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.AssessRuleApplicationService;
import kd.opmc.epa.common.constants.AreaConfigConstants;

/**
 * description:汇总区域编辑界面
 */
public class SumAreaEdit extends HRDataBaseEdit implements AreaConfigConstants {

    private static final AssessRuleApplicationService ASSESS_RULE_APP_SERVICE = AssessRuleApplicationService.getInstance();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // 视图中将操作按钮隐藏，显示小图标按钮
        if (OperationStatus.VIEW == formShowParameter.getStatus()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaopap"});
            this.getView().setVisible(Boolean.TRUE, new String[]{"areaviewap"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"areaviewap"});
        }
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        // No fields are copied into the model; everything shown comes from visibility and control
        // metadata updates.
        DynamicObject conf = ASSESS_RULE_APP_SERVICE.querySumConfigByPk(confId);
        // 绘制区域名称
        Map<String, Object> areaNameMap = new HashMap<>(16);
        areaNameMap.put("caption", conf.get("areacustname"));
        this.getView().updateControlMetadata("lblareaname", areaNameMap);
        // 动态绘制算法字段显示名称
        DynamicObjectCollection entryEntity = conf.getDynamicObjectCollection("entryentity");
        // Unlike EmpInfoAreaEdit, every row is checked, and controls are keyed by the field's
        // number rather than by the row index. The form therefore needs a control named after each
        // shown field number, and rows whose isshow is false are left as the form defines them.
        for (DynamicObject fieldInfo : entryEntity) {
            if (fieldInfo.getBoolean("isshow")) {
                Map<String, Object> fieldNameMap = new HashMap<>(16);
                fieldNameMap.put("caption", fieldInfo.get("fieldcustname"));
                String fieldKey = fieldInfo.getString("areafield.number");
                // Visibility is only ever turned on here, never off, so a field that is hidden by
                // default stays hidden unless its row is shown.
                this.getView().setVisible(Boolean.TRUE, new String[]{fieldKey});
                this.getView().updateControlMetadata(fieldKey, fieldNameMap);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Edit and view open the same config form. Edit calls getConfId, which copies the config
        // unless the type is "confedit"; view opens the original config.
        if ("editarea".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_sumconf",
                    this.getConfId(formShowParameter),
                    new CloseCallBack(this, "epa_sumconf"));
            this.getView().showForm(confShowParam);
        }
        if ("view".equals(key)) {
            BaseShowParameter confShowParam = DrawAreaUtils.getConfShowParam("epa_sumconf",
                    (Long) formShowParameter.getCustomParam("confid"),
                    new CloseCallBack(this, "epa_sumconf"));
            confShowParam.setStatus(OperationStatus.VIEW);
            this.getView().showForm(confShowParam);
        }
    }

    /**
     * "confedit" keeps the original id; otherwise a copy of the sum config is made each time edit
     * is run.
     */
    private Long getConfId(FormShowParameter formShowParameter) {
        Long confId = (Long) formShowParameter.getCustomParam("confid");
        if ("confedit".equals(formShowParameter.getCustomParam("conftype"))) {
            return confId;
        }
        // 需要复制获取一份新的配置
        return ASSESS_RULE_APP_SERVICE.copySumConfigByPk(confId);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (null != returnData) {
            if ("epa_sumconf".equals(actionId)) {
                // The child form's result is forwarded as it is, with no opcode or index added.
                this.getView().returnDataToParent(returnData);
                this.getView().close();
            }
        }
    }
}
