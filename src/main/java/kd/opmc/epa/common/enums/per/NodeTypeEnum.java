/*
 * Node type ids of process definition nodes for indicator audit, batch total adjustment, interview
 * entry and interview audit; getValue returns the boxed id.
 */
package kd.opmc.epa.common.enums.per;

/**
 * 流程节点类型（流程定义节点的 nodetype）
 */
public enum NodeTypeEnum {

    // 指标审核
    AUDIT_FORMULATE(2L),
    // 批量调整总分
    BATCH_ADJUST(7L),
    // 面谈填写
    INTERVIEW_FILL_IN(8L),
    // 面谈审核
    INTERVIEW_AUDIT(9L);

    private final Long value;

    NodeTypeEnum(Long value) {
        this.value = value;
    }

    public Long getValue() {
        return value;
    }
}
