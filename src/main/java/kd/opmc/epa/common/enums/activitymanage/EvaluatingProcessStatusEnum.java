/*
 * Maps running-node status codes to the key prefix of the icon control that shows that status;
 * getEvaluatingProcessStatusEnum resolves a stored code to its constant.
 */
package kd.opmc.epa.common.enums.activitymanage;

/**
 * 评估过程中节点的状态（运行节点的 nodestatus）及其状态图标控件的标识前缀（控件标识 = 前缀 + 节点序号）
 */
public enum EvaluatingProcessStatusEnum {

    // 未激活
    NOT_ACTIVE("10", "notactivevector"),
    // 进行中
    RUNNING("20", "processingvector"),
    // 已完成
    FINISHED("40", "finishedvector"),
    // 已退回
    RETURNED("80", "returnedvector");

    private final String code;

    /**
     * Prefix only; appending the node's sequence number forms the control key, e.g. FINISHED for
     * node 2 gives "finishedvector2".
     */
    private final String key;

    EvaluatingProcessStatusEnum(String code, String key) {
        this.code = code;
        this.key = key;
    }

    public String getCode() {
        return code;
    }

    public String getKey() {
        return key;
    }

    /**
     * 节点状态对应的枚举；未知时为null
     */
    public static EvaluatingProcessStatusEnum getEvaluatingProcessStatusEnum(String code) {
        // A null or unknown code returns null, so callers must handle a missing constant.
        for (EvaluatingProcessStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value;
            }
        }
        return null;
    }
}
