/*
 * Runs a dialog that lists only the evaluation objects whose ids the parent passes in
 * "evalObjectIdList", sorted by person number, and shows just the button named in
 * "operationButton". The confirm operation returns the selected ids to the parent at once. Remove
 * and copy-indicator first ask the user; after "Yes", confirmCallBack returns the ids and closes
 * the dialog. Any operation with no row selected is cancelled with a tip.
 */
package kd.opmc.epa.formplugin.web.activitymanage.assignindicator;

import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDynamicFormBasePlugin;

/**
 * 评估对象弹框插件，用于选择、移除评估对象或者复制评估对象的绩效指标
 */
public class EvaluationObjectSelectDialogPlugin extends HRDynamicFormBasePlugin {
    /**
     * Key of the list control that every handler reads its rows or selection from.
     */
    private static final String BILLLISTAP = "billlistap";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        BillList billList = (BillList) getControl(BILLLISTAP);
        //父界面过滤条件
        List<Long> evalObjectIdList = (List<Long>) this.getView().getFormShowParameter().getCustomParam("evalObjectIdList");
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(new QFilter("id", "in", evalObjectIdList));
        billList.setFilterParameter(filterParameter);
        //指定排序字段
        billList.setOrderBy("person.number");
        
        // All three action buttons start hidden. Only the one whose key comes in "operationButton"
        // is shown again, and none is shown when that parameter is empty.
        this.getView().setVisible(Boolean.FALSE, "btnok", "btncopyindicator", "btnremove");
        String button = (String) this.getView().getFormShowParameter().getCustomParam("operationButton");
        if(!StringUtils.isEmpty(button)) {
        	this.getView().setVisible(Boolean.TRUE, button);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        BillList billList = (BillList) getControl(BILLLISTAP);
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // This check runs before the operation key is tested, so every operation, confirm
        // included, needs at least one selected row.
        int size = selectedRows.size();
        if (size <= 0) {
            //至少选中一行数据
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("请至少选择一名评估对象", "EvaluationObjectSelectDialogPlugin_0", "opmc-epa-formplugin"));
            return;
        }
        // Confirm returns the ids without asking and does not close the dialog here.
        if (HRStringUtils.equals(operateKey, "confirm")) {
            List<Long> evalObjectIdList = selectedRows.stream().map(selectRow ->
                            Long.parseLong(String.valueOf(selectRow.getPrimaryKeyValue())))
                    .collect(Collectors.toList());
            this.getView().returnDataToParent(evalObjectIdList);
        } else if (HRStringUtils.equals(operateKey, "remove")) {
            // The callback id is the operation key, which is how confirmCallBack tells remove from
            // copy-indicator.
            this.getView().showConfirm(ResManager.loadKDString("点击确定后所有被选中的评估对象都将被移出当前指标制定名单", "EvaluationObjectSelectDialogPlugin_1", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
        } else if (HRStringUtils.equals(operateKey, "copyindicator")) {
            this.getView().showConfirm(ResManager.loadKDString("被选中的所有人员的绩效指标都将被覆盖，确认要复制吗？", "EvaluationObjectSelectDialogPlugin_2", "opmc-epa-formplugin"), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(operateKey, this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        // The selection is read again after the message box closes, and ids go back only for "Yes"
        // on one of the two confirmed operations.
        if ((HRStringUtils.equals(callBackId, "remove") || HRStringUtils.equals(callBackId, "copyindicator"))
                && event.getResult() == MessageBoxResult.Yes) {
            BillList billList = (BillList) getControl(BILLLISTAP);
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<Long> evalObjectIdList = selectedRows.stream().map(selectRow ->
                            Long.parseLong(String.valueOf(selectRow.getPrimaryKeyValue())))
                    .collect(Collectors.toList());
            this.getView().returnDataToParent(evalObjectIdList);
            // The dialog closes only after the ids have been handed to the parent.
            this.getView().close();
        }
    }


}
