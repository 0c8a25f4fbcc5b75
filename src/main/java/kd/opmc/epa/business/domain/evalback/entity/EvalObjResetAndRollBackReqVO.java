/*
 * One rollback request: businessType is compared with node ids 1 and 4 to choose a flow rollback,
 * and any other value takes the reset-to-summary path. In every case the value must also appear in
 * the activity's time plan.
 */
package kd.opmc.epa.business.domain.evalback.entity;

/**
 * 评估对象重置并退回的请求：退回到的考核环节（businessType：1 指标制定、4 绩效评估、5 结果汇总）及退回内容
 */
public class EvalObjResetAndRollBackReqVO {

    private Long businessType;

    private EvalBatchBackDto evalBatchBackDto;

    public Long getBusinessType() {
        return businessType;
    }

    public void setBusinessType(Long businessType) {
        this.businessType = businessType;
    }

    public EvalBatchBackDto getEvalBatchBackDto() {
        return evalBatchBackDto;
    }

    public void setEvalBatchBackDto(EvalBatchBackDto evalBatchBackDto) {
        this.evalBatchBackDto = evalBatchBackDto;
    }
}
