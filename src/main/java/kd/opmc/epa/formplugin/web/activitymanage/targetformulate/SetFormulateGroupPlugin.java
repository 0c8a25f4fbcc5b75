package kd.opmc.epa.formplugin.web.activitymanage.targetformulate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.events.ListRowClickEvent;
import kd.hr.hbp.formplugin.web.HRDataBaseList;

public class SetFormulateGroupPlugin extends HRDataBaseList {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        String operateKey = source.getOperateKey();
        if ("close".equals(operateKey)) {
            return;
        }
        //选中oprateKey 返给父页面id  groupInfo:{ operateKey:opearte.PkValue }
        Map<Object, Object> returnData = new HashMap<>(16);
        // "confirm" returns only the first selected row's key; "addgroup" returns an empty string
        // as a marker. Any other operation, except the "close" invoked below, returns an empty map and closes the page.
        if ("confirm".equals(operateKey)) {
            // 被选中的行
            Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
            // With no row selected nothing is returned and the list stays open.
            if (primaryKeyValues.length == 0) {
                return;
            }
            returnData.put("confirm", primaryKeyValues[0]);
        } else if ("addgroup".equals(operateKey)) {
            returnData.put("addgroup", "");
        }
        // Data goes to the parent before the close so that the parent's close callback can read
        // it.
        getView().returnDataToParent(returnData);
        getView().invokeOperation("close");
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        super.listRowDoubleClick(evt);
        Map<Object, Object> returnData = new HashMap<>(16);
        // 被选中的行
        Object[] primaryKeyValues = this.getSelectedRows().getPrimaryKeyValues();
        returnData.put("doubleClick", primaryKeyValues[0]);
        getView().returnDataToParent(returnData);
        getView().invokeOperation("close");
    }
}
