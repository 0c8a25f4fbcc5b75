/*
 * Immutable triple of ids describing one cross-evaluation to add: a flow role, an evaluation
 * object and a cross indicator.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 新增交叉评估：流程角色、评估对象、交叉评估指标
 */
public class AddEvalCrossVo {

    private final Long flowRuRole;

    private final Long actEvalObj;

    private final Long crossIndicator;

    /**
     * The ids are boxed Longs and are not checked, so any of them may be null.
     */
    public AddEvalCrossVo(Long flowRuRole, Long actEvalObj, Long crossIndicator) {
        this.flowRuRole = flowRuRole;
        this.actEvalObj = actEvalObj;
        this.crossIndicator = crossIndicator;
    }

    public Long getFlowRuRole() {
        return flowRuRole;
    }

    public Long getActEvalObj() {
        return actEvalObj;
    }

    public Long getCrossIndicator() {
        return crossIndicator;
    }
}
