/*
 * Switches the scheme wizard's tab when a step control is clicked, saving first where needed, then
 * restyles the marker and label of every step. Related control keys are derived by swapping the
 * clicked key's suffix. wizardSwitch returns true only when the tab actually changed.
 */
package kd.opmc.epa.formplugin.web.scheme;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.opmc.epa.business.domain.activity.enums.ActivityStatusEnum;
import kd.opmc.pbs.common.utils.OpmcPermissionUtils;

/**
 * 考核方案切换
 */
public class AssessSchemeViewUtils {

    public static boolean wizardSwitch(String key, String[] wizards, IFormView view, String msg) {
        final Tab tabAp = view.getControl("tabap");
        // Keys that are not in the wizard list return false without touching the view.
        boolean match = Arrays.stream(wizards).anyMatch(wizard -> HRStringUtils.equals(key, wizard));
        if (!match) return false;
        // The suffix length decides what is cut, so "baseinfoap" becomes "baseinfotab" and
        // "baseinfostep" also becomes "baseinfotab". With no known suffix nothing is cut and "tab"
        // is appended.
        int endNumber = 0;
        if (key.endsWith("ap")) {
            endNumber = 2;
        } else if (key.endsWith("step")) {
            endNumber = 4;
        } else if (key.endsWith("lab")) {
            endNumber = 3;
        }
        StringBuilder tab = new StringBuilder(key).replace(key.length() - endNumber, key.length(), "tab");
        boolean dataChanged = view.getModel().getDataChanged();
        // 获取当前单据状态
        OperationStatus status = view.getFormShowParameter().getStatus();
        // 点击的是当前页签且数据有变更或为新增状态，直接return
        if (HRStringUtils.equals(tabAp.getCurrentTab(), tab.toString()) && (dataChanged || status.equals(OperationStatus.ADDNEW))) {
            return false;
        }
        // 考核活动页面需先判断有没有编辑权限
        if (HRStringUtils.equals(view.getFormShowParameter().getFormId(), "epa_activity")) {
            // On the activity form, a user without edit permission is stopped first. An activity
            // in staging status is then stopped with the caller's message.
            if (!OpmcPermissionUtils.checkPermission("24E05ECYZ6K0", "epa_activity", "4715a0df000000ac")) {
                view.showTipNotification(ResManager.loadKDString("无考核活动的编辑权限", "AssessSchemeViewUtils_0", "opmc-epa-formplugin"));
                return false;
            }
            String activityStatus = (String) view.getModel().getValue("activitystatus");
            if (HRStringUtils.equals(activityStatus, ActivityStatusEnum.STAGING.getValue())) {
                view.showTipNotification(msg);
                return false;
            }
        }
        // 进一步判断是否需要保存，若dataChanged为true,表示未保存，切换页签前需要先进行保存
        if (dataChanged || status.equals(OperationStatus.ADDNEW)) {
            // Saves through the form's "save" operation. If the save fails, the current tab stays.
            OperationResult result = view.invokeOperation("save");
            // 保存失败，则不切换页签
            if (!result.isSuccess()) {
                return false;
            }
        }
        // 切换到点击的页签去
        tabAp.activeTab(tab.toString());
        // The clicked key's suffix length is applied to every wizard entry, so all entries need
        // the same suffix; for example, "costap" gives "coststep" and "costlab".
        for (String wizard : wizards) {
            boolean isSelected = HRStringUtils.equals(key, wizard);
            Map<String, Object> stepLabMap = new HashMap<>();
            // 选中步骤符号的前景色设为白色，背景色设为主题色
            stepLabMap.put("fc", isSelected ? "#ffffff" : "#212121");
            stepLabMap.put("bc", isSelected ? "themeColor" : "#ffffff");
            // 步骤符号的样式：边框及背景色
            Map<String, Object> style = new HashMap<>();
            Map<String, Object> rBorder = new HashMap<>();
            // The border map is left empty.
            style.put("b", rBorder);
            style.put("bc", isSelected ? "themeColor" : "#ffffff");
            stepLabMap.put("s", style);
            StringBuilder stepLab = new StringBuilder(wizard).replace(wizard.length() - endNumber, wizard.length(), "step");
            view.updateControlMetadata(stepLab.toString(), stepLabMap);
            // 选中步骤描述前景色设为主题色
            Map<String, Object> labMap = new HashMap<>();
            labMap.put("fc", isSelected ? "themeColor" : "#212121");
            StringBuilder lab = new StringBuilder(wizard).replace(wizard.length() - endNumber, wizard.length(), "lab");
            view.updateControlMetadata(lab.toString(), labMap);
        }
        return true;
    }
}
