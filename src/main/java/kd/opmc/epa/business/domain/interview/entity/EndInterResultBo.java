/*
 * Immutable summary returned when interviews are ended: how many objects were selected, how many
 * succeeded and failed, and the failure messages one per line. The constructor does not check that
 * the counts add up.
 */
package kd.opmc.epa.business.domain.interview.entity;

/**
 * 结束面谈的结果：所选对象数、成功数、失败数和失败原因（每行一条）
 */
public class EndInterResultBo {

    private final int objCount;

    private final int successCount;

    private final int failCount;

    private final String failMessage;

    public EndInterResultBo(int objCount, int successCount, int failCount, String failMessage) {
        this.objCount = objCount;
        this.successCount = successCount;
        this.failCount = failCount;
        this.failMessage = failMessage;
    }

    public int getObjCount() {
        return objCount;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public int getFailCount() {
        return failCount;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
