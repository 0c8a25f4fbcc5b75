package kd.opmc.epa.common.enums.activitymanage;

/**
 * 指标成绩引入的错误类型
 */
public enum IndImportErrorTypeEnum {

    // 考核活动不符
    ACTIVITY_ERROR,
    // 绩效档案不符
    PREF_FILE_ERROR,
    // 评估区域不符
    AREA_ERROR,
    // 指标不符
    INDICATOR_ERROR
}
