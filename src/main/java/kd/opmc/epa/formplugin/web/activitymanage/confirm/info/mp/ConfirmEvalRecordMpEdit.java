/*
 * Adapts the confirm-evaluation-record form for mobile: area visibility is set through
 * MpInfoHelper before the inherited bind logic runs.
 */
package kd.opmc.epa.formplugin.web.activitymanage.confirm.info.mp;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.formplugin.web.activitymanage.confirm.ConfirmEvalRecordEdit;

public class ConfirmEvalRecordMpEdit extends ConfirmEvalRecordEdit {

    @Override
    public void afterBindData(EventObject e) {
        // 移动端隐藏/显示区域
        MpInfoHelper.mpAreaHandle(getView());

        // 执行原模板的业务逻辑
        super.afterBindData(e);
    }

    /**
     * Replaces the inherited summary display instead of calling super, so the summary area only
     * gets its sop and ole values from the assess form.
     */
    @Override
    protected void showSumAreaView(DynamicObject assessformDy) {
        MpInfoHelper.setSopAndOle(getView(), assessformDy);
    }

}
