/*
 * Maps evaluation task status codes to the label shown on a process card; the codes are those of
 * AssessStatusEnum plus "10" for not active and "50" for waiting.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 评估过程卡片上的任务状态（评估任务的 taskstatus）及其显示名称
 */
public enum EvaluatingProcessTaskEnum {

    // 未激活
    NOT_ACTIVE("10", "未激活"),
    // 待评估
    WAITING("20", "待评估"),
    // 评估中
    PROCESSING("30", "评估中"),
    // 已评估
    PROCESSED("40", "已评估"),
    // 等待中
    BE_WAITING("50", "等待中"),
    // 已失效
    EXPIRED("60", "已失效"),
    // 已退回
    RETURNED("80", "已退回"),
    // 已挂起
    PENDING("90", "已挂起");

    private final String code;

    private final String text;

    EvaluatingProcessTaskEnum(String code, String text) {
        this.code = code;
        this.text = text;
    }

    public String getCode() {
        return code;
    }

    public String getText() {
        return text;
    }

    /**
     * 任务状态对应的枚举；未知时为null
     */
    public static EvaluatingProcessTaskEnum getEvaluatingProcessTaskEnum(String taskStatus) {
        // Linear scan in declaration order; "50" returns BE_WAITING, while null or an unlisted
        // code such as "70" returns null.
        for (EvaluatingProcessTaskEnum value : values()) {
            if (value.code.equals(taskStatus)) {
                return value;
            }
        }
        return null;
    }
}
