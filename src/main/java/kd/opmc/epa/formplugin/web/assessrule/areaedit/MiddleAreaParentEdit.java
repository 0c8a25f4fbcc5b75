/*
 * Shared base for the area panels that can be moved and deleted; NormalAreaEdit and
 * PlusMinusAreaEdit extend it. beforeDoOperation blocks moves past either end of the list, using
 * the "index" and "size" parameters passed by the opener. After a delete or a move,
 * afterDoOperation reports the operation to the parent through setReturnData and closes the panel;
 * subclasses also call setReturnData to report an edited config.
 */
package kd.opmc.epa.formplugin.web.assessrule.areaedit;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.common.constants.AreaConfigConstants;

/**
 * description:平铺区域和增扣分区域父类
 */
public class MiddleAreaParentEdit extends HRDataBaseEdit implements AreaConfigConstants {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate source = (AbstractOperate) args.getSource();
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        // Both parameters must be set, because a missing one fails when it is unboxed to int. The
        // index is zero-based: with a size of 4, moving up is blocked at index 0 and moving down
        // is blocked at index 3.
        int index = (int) formShowParameter.getCustomParam("index");
        int size = (int) formShowParameter.getCustomParam("size");
        switch (source.getOperateKey()) {
            case "moveareaup":
                if (index == 0) {
                    getView().showTipNotification(ResManager.loadKDString("该区域已置顶",
                            "MiddleAreaParentEdit_0", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
                break;
            case "moveareadown":
                if (index == size - 1) {
                    getView().showTipNotification(ResManager.loadKDString("该区域已置底",
                            "MiddleAreaParentEdit_1", "opmc-epa-formplugin"));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        switch (key) {
            case "delarea":
            case "moveareaup":
            case "moveareadown":
                // No config id applies to these operations, so confid is sent as null.
                this.setReturnData(key, null);
                break;
            default:
                break;
        }
    }

    /**
     * 关闭当前界面并返回数据
     *
     * @param opCode 操作编码
     * @param confId 配置id
     */
    protected void setReturnData(String opCode, Long confId) {
        // The parent receives opcode, this panel's own index and confid, for example
        // {opcode=editarea, index=2, confid=<new id>} after an edit.
        Map<String, Object> returnMap = new HashMap<>(16);
        returnMap.put("opcode", opCode);
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        returnMap.put("index", formShowParameter.getCustomParam("index"));
        returnMap.put("confid", confId);
        getView().returnDataToParent(returnMap);
        getView().close();
    }
}
