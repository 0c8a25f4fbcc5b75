/*
 * Checks that indicator fields hold numbers when the indicator is quantitative. opValidate checks
 * a set of form fields at save time; removeNotValidateField first takes the actual-result field
 * out of that set. opValidateEntryQualityRes checks that field on an entry row as it changes. Both
 * show the same error, with the field's display name.
 */
package kd.opmc.epa.business.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

/**
 * 指标数值字段的校验
 */
public final class NumberValidateUtils {

    /**
     * 定量指标
     */
    private static final String QUANTITATIVE = "20";

    /**
     * Allows an optional sign, digits and an optional fraction. For example, "12" and "-3.5" pass,
     * while "1e3", ".5" and "5." fail.
     */
    private static final String NUMBER = "^[-+]?\\d+(\\.\\d+)?$";

    private NumberValidateUtils() {
    }

    /**
     * 去掉设置指标时不按数值校验的字段：评估时才填的实际完成值
     */
    public static void removeNotValidateField(Set<String> fields) {
        fields.remove("qualityres");
    }

    /**
     * 定量指标（evaltype 为 20）保存时，字段中已填的值须为数值；第一个不是数值的字段报错并返回false
     */
    public static boolean opValidate(IFormView view, Set<String> fields) {
        // evaltype is read through String.valueOf, so a null value becomes "null" and skips
        // validation.
        if (!QUANTITATIVE.equals(String.valueOf(view.getModel().getValue("evaltype")))) {
            return true;
        }
        for (String key : fields) {
            Object value = view.getModel().getValue(key);
            String text = value == null ? "" : value.toString().trim();
            // Blank values pass. The loop returns at the first failing field, so only that field
            // is reported.
            if (!text.isEmpty() && !text.matches(NUMBER)) {
                view.showErrorNotification(ResManager.loadKDString("[{0}]只能输入数字。", "NumberValidateUtils_0", "opmc-epa-business",
                        view.getModel().getProperty(key).getDisplayName().getLocaleValue()));
                return false;
            }
        }
        return true;
    }

    /**
     * 评估时填的实际完成值（分录字段 qualityres）：定量指标的行填了非数值时报错并还原为原值
     */
    public static void opValidateEntryQualityRes(IFormView view, ChangeData changeData) {
        DynamicObject row = changeData.getDataEntity();
        String text = changeData.getNewValue() == null ? "" : changeData.getNewValue().toString().trim();
        if (QUANTITATIVE.equals(row.getString("indicator.evaltype")) && !text.isEmpty() && !text.matches(NUMBER)) {
            view.showErrorNotification(ResManager.loadKDString("[{0}]只能输入数字。", "NumberValidateUtils_0", "opmc-epa-business",
                    view.getModel().getProperty("qualityres").getDisplayName().getLocaleValue()));
            // The previous value is written back to the same row, so an invalid entry does not
            // stay in the model.
            view.getModel().setValue("qualityres", changeData.getOldValue(), changeData.getRowIndex());
        }
    }
}
