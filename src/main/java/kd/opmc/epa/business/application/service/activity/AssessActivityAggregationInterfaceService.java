/*
 * Exposes one aggregation entry point that passes a batch of reset-and-rollback requests for
 * evaluation objects straight to the EvalBackDomainService singleton and returns its batch result.
 */
package kd.opmc.epa.business.application.service.activity;

import java.util.List;

import kd.opmc.epa.business.domain.evalback.entity.EvalBatchBackResult;
import kd.opmc.epa.business.domain.evalback.entity.EvalObjResetAndRollBackReqVO;
import kd.opmc.epa.business.domain.evalback.service.EvalBackDomainService;

/**
 * 考核活动聚合接口服务
 */
public class AssessActivityAggregationInterfaceService {

    /**
     * 评估对象退回到节点（重置并回退）
     */
    public EvalBatchBackResult evalObjResetAndRollBack(List<EvalObjResetAndRollBackReqVO> requests) {
        return EvalBackDomainService.getInstance().evalObjResetAndRollBack(requests);
    }
}
