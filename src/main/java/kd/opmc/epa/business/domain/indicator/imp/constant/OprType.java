/*
 * Operation type of an import task; the single constant maps to the string code "import" that
 * getValue returns.
 */
package kd.opmc.epa.business.domain.indicator.imp.constant;

/**
 * 引入引出任务的操作类型
 */
public enum OprType {

    // 引入
    IMPORT("import");

    private final String value;

    OprType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
