/*
 * Default score range for an assessment form. A form with the total-score limit on uses its own
 * limit bounds; otherwise the bounds come from the form's score system. It returns null when
 * neither source is available. The activity id is not used.
 */
package kd.opmc.epa.business.domain.activitymanage.extpoint.impl;

import java.math.BigDecimal;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.opmc.epa.business.domain.activitymanage.extpoint.IEvalScoreRange;

/**
 * 评估得分区间的默认实现：评估表单开启了总分限制时取限制的上下限，否则取表单分数体系的上下限
 */
public class EvalScoreRange implements IEvalScoreRange {

    @Override
    public Tuple<BigDecimal, BigDecimal> getEvalScoreRange(Long activityId, DynamicObject assessForm) {
        if (assessForm == null) {
            // Null means there is no range, and callers must handle it rather than expect default
            // bounds.
            return null;
        }
        if (assessForm.getBoolean("evasumlimit")) {
            // The limit fields are returned as read, with no check that min is at most max and no
            // null check.
            return new Tuple<>(assessForm.getBigDecimal("limitminscore"), assessForm.getBigDecimal("limitmaxscore"));
        }
        DynamicObject scoreSystem = assessForm.getDynamicObject("scoresystem");
        if (scoreSystem == null) {
            // A form with the limit off and no score system yields no range.
            return null;
        }
        // The tuple is ordered (min, max), the same as the limit branch above.
        return new Tuple<>(scoreSystem.getBigDecimal("minscore"), scoreSystem.getBigDecimal("maxscore"));
    }
}
