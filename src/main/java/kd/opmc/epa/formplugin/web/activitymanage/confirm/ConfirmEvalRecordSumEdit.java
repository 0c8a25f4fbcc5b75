/*
 * Summary-only variant of the confirm detail page. After binding, it fills the headers and the
 * summary area from the activity's executing assessment form without building per-area forms, then
 * sets approval record visibility and the title.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;

public class ConfirmEvalRecordSumEdit extends ConfirmEvalRecordBaseEdit {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setActivityInfo();
        setPersonInfo();
        DynamicObject evalObj = getModel().getDataEntity();

        long assessFormId = evalObj.getDynamicObject("activity").getLong("assessform.id");
        DynamicObject assessformDy = APP_SERVICE.queryExecuteAssessForm(assessFormId);
        showSumAreaView(assessformDy);
        this.getView().setVisible(isShowApprovalRecord(evalObj), new String[]{"flowinfoap"});
        this.getView().setFormTitle(new LocaleString(ResManager.loadKDString("{0}-确认结果详情页", "ConfirmEvalRecordSumEdit_0", "opmc-epa-formplugin", getModel().getDataEntity().getString("perffile.name"))));
    }
}
