/*
 * Status code of an interview activity; its only constant, JOINED, stands for the to-be-executed
 * state with code "10".
 */
package kd.opmc.epa.business.domain.intactivity.enums;

/**
 * 面谈活动的状态（待执行的活动未加入任何面谈对象）
 */
public enum InterviewActivityStatus {

    /** 待执行 */
    JOINED("10");

    private final String status;

    InterviewActivityStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
