/*
 * Interview status of an interview object, from waiting (10) through in progress (20) and
 * completed (30) to ended (40), exposed as its string code.
 */
package kd.opmc.epa.business.domain.interview.enums;

/**
 * 面谈对象的面谈状态（epa_interobj.interstatus）
 */
public enum InterStatusEnum {

    /** 待面谈 */
    JOINED("10"),
    /** 面谈中 */
    HAVE_IN_HAND("20"),
    /** 已完成 */
    COMPLETED("30"),
    /** 已结束（活动结束时未完成的面谈） */
    ENDED("40");

    private final String status;

    InterStatusEnum(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
