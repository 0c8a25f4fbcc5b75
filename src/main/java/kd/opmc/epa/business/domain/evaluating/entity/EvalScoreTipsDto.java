/*
 * One row of a score-range tip: an indicator name and its range. The range is held as display text
 * rather than as numbers, so it cannot be compared directly.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;

/**
 * 评分范围提示中的一行：指标名称与其分值范围
 */
public class EvalScoreTipsDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String indicatorName;

    private String scoreRange;

    public String getIndicatorName() {
        return indicatorName;
    }

    public void setIndicatorName(String indicatorName) {
        this.indicatorName = indicatorName;
    }

    public String getScoreRange() {
        return scoreRange;
    }

    public void setScoreRange(String scoreRange) {
        this.scoreRange = scoreRange;
    }
}
