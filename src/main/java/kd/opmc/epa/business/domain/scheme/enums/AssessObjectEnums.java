/*
 * Codes "1" to "4" for how an evaluation object takes part in assessment periods; getValue returns
 * the code.
 */
package kd.opmc.epa.business.domain.scheme.enums;

/**
 * 评估对象参与考核周期的方式
 */
public enum AssessObjectEnums {

    /**
     * 参与全部考核周期
     */
    PARTAKE_ALL("1"),

    /**
     * 从指定周期开始参与
     */
    PARTAKE_START_TIME("2"),

    /**
     * 参与到指定周期为止
     */
    PARTAKE_END_TIME("3"),

    /**
     * 不参与考核
     */
    NOT_PARTAKE("4");

    private final String value;

    AssessObjectEnums(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
