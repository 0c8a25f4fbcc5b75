/*
 * Runs the dialog that collects a return reason for a batch of evaluation objects and passes it
 * back to the parent form. On confirm, it first requires that the parent supplied a non-empty
 * taskIdList, then that a reason was entered, then that the reason is at most 255 characters. Only
 * when all three hold is the reason returned under the key reason and the dialog closed; any
 * failed check keeps the dialog open.
 */
package kd.opmc.epa.formplugin.web.activitymanage.evaloverall;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.formplugin.web.HRDataBaseEdit;
import kd.opmc.epa.business.application.service.evaloverall.ActEvalObjOverallApplicationService;

/**
 * opmc-epa-formplugin
 * 批量退回的弹窗界面
 *
 */
public class EvaluateOverallBatchRejectEdit extends HRDataBaseEdit {
    private static final String CONFIRM = "confirm";
    /**
     * Key of the reason field, used both to read the entry and as the key of the returned data.
     */
    private static final String REASON = "reason";

    private static final ActEvalObjOverallApplicationService APP_SERVICE = ActEvalObjOverallApplicationService.getInstance();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(EvaluateOverallBatchRejectEdit.CONFIRM);
    }

    @Override
    public void click(EventObject evt) {

        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        // 点击 确定 按钮时
        if (StringUtils.equals(key, EvaluateOverallBatchRejectEdit.CONFIRM)) {
            String taskIdListStr = (String) this.getView().getFormShowParameter().getCustomParam("taskIdList");
            @SuppressWarnings("unchecked")
            List<List<Long>> taskIdList = JSON.parseObject(taskIdListStr, List.class);
            if (taskIdList.isEmpty()) {
                return;
            }

            String reason = this.getModel().getDataEntity().getString(EvaluateOverallBatchRejectEdit.REASON);

            if (HRStringUtils.isEmpty(reason)) {
                String tips = ResManager.loadKDString("请填写退回原因。", "EvaluateOverallBatchRejectEdit_0",
                        "opmc-epa-formplugin");
                this.getView().showTipNotification(tips);
                return;
            }

            // The limit is inclusive: 255 characters pass, while 256 show the tip and clear the
            // field, so the user must type the reason again.
            if (reason.length() > 255) {
                String tips = ResManager.loadKDString("“退回原因”字段输入长度超出限定范围，最大长度[0,255]。",
                        "EvaluateOverallBatchRejectEdit_1", "opmc-epa-formplugin");
                this.getView().showTipNotification(tips);
                this.getModel().setValue(EvaluateOverallBatchRejectEdit.REASON, new LocaleString(""));
                return;
            }

            Map<String, Object> returnData = new HashMap<>(16);
            returnData.put(EvaluateOverallBatchRejectEdit.REASON, reason);
            this.getView().returnDataToParent(returnData);
            this.getView().close();
        }
    }
}
