/*
 * Sort panel for batch evaluation, opened from a parent view. After each successful operation it
 * hides the no-data label. Reset restores the default order way and sort values. Cancel is
 * forwarded to the parent as filter_cancel, the same key the filter panel uses, and save is
 * forwarded as order_confirm. Each forward is pushed to the parent's client.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaluate;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;

/**
 * @description  ：批量评价 排序表单插件
 */
public class ActEvalObjBatchOrder extends HRDataBaseEdit {

    private static final String ORDERWAY = "orderway";
    private static final String ORDERSORT = "ordersort";
    private static final String NODATALABELAP = "nodatalabelap";
    private static final String RESET = "reset";
    private static final String CANCEL = "cancel";
    private static final String FILTER_CANCEL = "filter_cancel";
    private static final String ORDER_CONFIRM = "order_confirm";

    /**
     * Only delegates; the order fields get no setup on bind.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // A missing or failed result skips everything, so neither the fields nor the parent
        // change.
        if (HRObjectUtils.isEmpty(args.getOperationResult()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        this.getView().setVisible(Boolean.FALSE,new String[]{NODATALABELAP});
        FormOperate operate = (FormOperate)args.getSource();
        if(RESET.equals(operate.getOperateKey())){
            // Reset writes fixed default codes for the two order fields.
            this.getModel().setValue(ORDERWAY,"40");
            this.getModel().setValue(ORDERSORT,"10");
        }
        if(CANCEL.equals(operate.getOperateKey())){
            // The parent's filter_cancel handles cancel for both this panel and the filter panel.
            this.getView().getParentView().invokeOperation(FILTER_CANCEL);
            this.getView().sendFormAction(this.getView().getParentView());
        }
        if(HRStringUtils.equals("save", operate.getOperateKey())){
            // Save applies the chosen order through the parent's order_confirm; sendFormAction
            // delivers the result to the parent's client.
            this.getView().getParentView().invokeOperation(ORDER_CONFIRM);
            this.getView().sendFormAction(this.getView().getParentView());
        }
    }
}
