package kd.opmc.epa.common.constants;

import java.math.BigDecimal;

/**
 * 结果汇总常量
 */
public interface PerformSummaryConstants {

    /**
     * 汇总得分上限（无表单分数范围时；分数字段可存的最大值）
     */
    BigDecimal MAX_SCORE_BIG = new BigDecimal("9999999999999.99");

    /**
     * 汇总得分下限
     */
    BigDecimal MIN_SCORE_BIG = new BigDecimal("-9999999999999.99");
}
