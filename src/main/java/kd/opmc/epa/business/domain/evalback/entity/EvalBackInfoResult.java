/*
 * Immutable pair of an evaluation object id and the reason text its rollback was refused.
 * EvalBackDomainService builds one for each request it rejects.
 */
package kd.opmc.epa.business.domain.evalback.entity;

/**
 * 一个评估对象退回失败的原因
 */
public class EvalBackInfoResult {

    private final Long evalObjId;

    private final String dealReason;

    public EvalBackInfoResult(Long evalObjId, String dealReason) {
        this.evalObjId = evalObjId;
        this.dealReason = dealReason;
    }

    public Long getEvalObjId() {
        return evalObjId;
    }

    public String getDealReason() {
        return dealReason;
    }
}
