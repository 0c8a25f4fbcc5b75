package kd.opmc.epa.business.domain.activitymanage.extpoint;

import java.math.BigDecimal;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 扩展点：评估得分的取值区间
 */
public interface IEvalScoreRange {

    /**
     * 考核活动中按评估表单评估时的得分区间（最小值，最大值）
     */
    Tuple<BigDecimal, BigDecimal> getEvalScoreRange(Long activityId, DynamicObject assessForm);
}
