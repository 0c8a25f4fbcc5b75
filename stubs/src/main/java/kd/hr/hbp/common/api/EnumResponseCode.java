// Stand-in for the HR base app's response codes.
package kd.hr.hbp.common.api;

public enum EnumResponseCode {
    SUCCESS("200");

    private final String code;

    EnumResponseCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
