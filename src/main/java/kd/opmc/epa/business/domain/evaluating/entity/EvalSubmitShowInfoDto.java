/*
 * One row shown on submit: a name paired with a BigDecimal score. The score may be null until set
 * and keeps whatever scale the caller gives it.
 */
package kd.opmc.epa.business.domain.evaluating.entity;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 评估提交时的提示行：名称与分数
 */
public class EvalSubmitShowInfoDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private BigDecimal score;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getScore() {
        return score;
    }

    public void setScore(BigDecimal score) {
        this.score = score;
    }
}
