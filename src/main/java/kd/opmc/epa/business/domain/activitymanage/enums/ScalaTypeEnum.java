/*
 * Links each rounding code stored on an assessment form to a java.math.RoundingMode. It exposes
 * that mode's ordinal for use with legacy integer-based rounding.
 */
package kd.opmc.epa.business.domain.activitymanage.enums;

import java.math.RoundingMode;

/**
 * 评估表单的舍入方式（scaletype）与对应的BigDecimal舍入模式
 */
public enum ScalaTypeEnum {

    /**
     * 四舍五入
     */
    ROUND_HALF_UP("1", RoundingMode.HALF_UP),

    /**
     * 舍位
     */
    ROUND_DOWN("2", RoundingMode.DOWN),

    /**
     * 进位
     */
    ROUND_UP("3", RoundingMode.UP);

    private final String value;

    private final RoundingMode roundingMode;

    ScalaTypeEnum(String value, RoundingMode roundingMode) {
        this.value = value;
        this.roundingMode = roundingMode;
    }

    /**
     * 舍入方式编码（评估表单的 scaletype）
     */
    public String getValue() {
        return value;
    }

    /**
     * BigDecimal.setScale 用的舍入模式编号
     */
    public int getType() {
        // Relies on RoundingMode's declaration order matching BigDecimal's legacy ROUND_
        // constants. UP gives 0, DOWN gives 1 and HALF_UP gives 4, the same values as ROUND_UP,
        // ROUND_DOWN and ROUND_HALF_UP.
        return roundingMode.ordinal();
    }

    /**
     * 按舍入方式取枚举，未知的为null
     */
    public static ScalaTypeEnum get(String value) {
        // For example, get("2") returns ROUND_DOWN; null or an unknown code returns null.
        for (ScalaTypeEnum scalaType : values()) {
            if (scalaType.value.equals(value)) {
                return scalaType;
            }
        }
        return null;
    }
}
