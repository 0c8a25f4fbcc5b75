/*
 * Fills the mobile summary page of a confirmed evaluation record after data binding. It sets
 * mobile area visibility, runs the base bind logic, and fills activity and person info. It then
 * loads the bound activity's assess form, which decides whether the person-area template is hidden
 * and supplies sop and ole. Last, it toggles the approval-record area and titles the form with the
 * performance file name.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmEvalRecordBaseEdit;

public class ConfirmEvalRecordSumMpEdit extends ConfirmEvalRecordBaseEdit {


    @Override
    public void afterBindData(EventObject e) {
        // 移动端隐藏/显示区域
        MpInfoHelper.mpAreaHandle(getView());

        // 执行原模板的业务逻辑
        super.afterBindData(e);

        // 显示活动信息
        setActivityInfo();

        // 显示被评估人信息
        setPersonInfo();

        // 查询评估表，无评估表时隐藏人员区域模板
        long assessFormId = getModel().getDataEntity().getDynamicObject("activity")
            .getLong("assessform.id");
        DynamicObject assessFormDyn = APP_SERVICE.queryAssessForm(assessFormId);
        personAreaTplHiddenWhileNoAssessForm(assessFormDyn);

        // 设置sop和ole
        MpInfoHelper.setSopAndOle(getView(), assessFormDyn);

        // The approval-record area flowinfoap is shown only when isShowApprovalRecord accepts the
        // bound record.
        DynamicObject evalObj = getModel().getDataEntity();
        getView().setVisible(
            isShowApprovalRecord(evalObj), "flowinfoap");

        // 设置标题
        getView().setFormTitle(new LocaleString(ResManager.loadKDString(
            "{0}-确认结果详情页",
            "ConfirmEvalRecordSumMpEdit_0", "opmc-epa-formplugin",
            getModel().getDataEntity().getString("perffile.name"))));

    }
}
