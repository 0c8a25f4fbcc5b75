// Stand-in for the performance base services' operations on a running flow.
package kd.opmc.pbs.common.enums;

public enum FLowOpEnum {
    ROLLBACK("rollback", "退回");

    private final String value;
    private final String text;

    FLowOpEnum(String value, String text) {
        this.value = value;
        this.text = text;
    }

    public String getValue() {
        return value;
    }

    public String getText() {
        return text;
    }
}
