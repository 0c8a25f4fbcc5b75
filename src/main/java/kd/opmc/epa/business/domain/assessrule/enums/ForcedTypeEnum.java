/*
 * Codes for the forced control type of an area's score, compared against forcedtype on area
 * instances through getValue.
 */
package kd.opmc.epa.business.domain.assessrule.enums;

/**
 * 区域分值的强制控制类型（区域实例的 forcedtype）
 */
public enum ForcedTypeEnum {

    // 最低限制：区域分值为区域的最低分
    MIN_LIMIT("1"),
    // 最高限制：区域分值为区域的最高分
    MAX_LIMIT("2");

    private final String value;

    ForcedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
