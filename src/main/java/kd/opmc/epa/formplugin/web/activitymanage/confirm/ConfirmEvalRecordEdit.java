/*
 * Detail page for a confirmation result that shows every area. After binding, it fills the
 * activity and person headers, loads the activity's executing assessment form, builds the area
 * forms and the summary area, and sets the approval record panel and the title. Clicking either
 * the icon or the label opens the summary-area template in a modal window.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;

public class ConfirmEvalRecordEdit extends ConfirmEvalRecordBaseEdit {

    private static final String VECTORAP3 = "vectorap3";
    private static final String LABELAP2 = "labelap2";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both controls are wired to the same dialog in click.
        this.addClickListeners(new String[]{VECTORAP3});
        this.addClickListeners(new String[]{LABELAP2});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if (HRStringUtils.equals(VECTORAP3, key) || HRStringUtils.equals(LABELAP2, key)) {
            // The dialog receives the activity's assessment form id, the object id, the inherited
            // permMap and the flow instance id as a string.
            long assessFormId = this.getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("epa_confirm_sumareatpl");
            showParameter.setCustomParam("assessformId", assessFormId);
            showParameter.setCustomParam("actevalobj", this.getModel().getDataEntity().getLong("id"));
            showParameter.setCustomParam("permMap", this.getView().getFormShowParameter().getCustomParam("permMap"));
            showParameter.setCustomParam("evalflowins", String.valueOf(getModel().getDataEntity().getLong("evalflowins.id")));
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(showParameter);

        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setActivityInfo();
        setPersonInfo();
        DynamicObject evalObj = getModel().getDataEntity();

        long assessFormId = this.getModel().getDataEntity().getDynamicObject("activity").getLong("assessform.id");
        // One query serves both area building and summary building.
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        // 加载各个区域属性
        showAreaEvaluationView(assessformDy);
        showSumAreaView(assessformDy);
        this.getView().setVisible(isShowApprovalRecord(evalObj), new String[]{"flowinfoap"});
        // The title places the person's file name into the localized pattern.
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-确认结果详情页", "ConfirmEvalRecordEdit_0", "opmc-epa-formplugin", getModel().getDataEntity().getString("perffile.name"))));
    }

}
