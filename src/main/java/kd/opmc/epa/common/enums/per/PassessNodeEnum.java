/*
 * Assessment process node ids used by permission settings for evaluation, result confirmation and
 * completion check; getValue returns the boxed id.
 */
package kd.opmc.epa.common.enums.per;

/**
 * 流程权限设置：考核流程节点（epa_perfworkflow 的 node / passnode）
 */
public enum PassessNodeEnum {

    // 绩效评估
    PERFORMANCE_EVALUATION(4L),
    // 结果确认
    RESULT_CONFIRMATION(8L),
    // 完成检查
    COMPLETE_CHECK(1500000000000000000L);

    private final Long value;

    PassessNodeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
