/*
 * Codes for how an evaluation object's summary node ends: "1" ends with a summary and "2" ends
 * without one.
 */
package kd.opmc.epa.business.domain.mp.enums;

/**
 * 结果汇总节点的结束方式（评估对象 mpsopendway）
 */
public enum MpSopEndWayEnum {

    // 结束汇总
    END_SUMMARY("1"),
    // 不汇总
    NOT_SUMMARY("2");

    private final String code;

    MpSopEndWayEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
