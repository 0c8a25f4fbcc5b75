/*
 * Immutable summary of one push (reminder) run: object and task counts, success and failure
 * counts, and a failure message, all set once in the constructor.
 */
package kd.opmc.epa.business.domain.activitymanage.entity;

/**
 * 催办结果：勾选的对象数、可催办的任务数、成功与失败数及失败原因
 */
public class PushResultBo {

    private final long objCount;
    private final long taskCount;
    private final long successCount;
    /**
     * The counts are not cross-checked, so success plus failure need not equal taskCount.
     */
    private final long failCount;
    /**
     * May be null or empty when nothing failed; the constructor accepts either.
     */
    private final String failMessage;

    public PushResultBo(long objCount, long taskCount, long successCount, long failCount, String failMessage) {
        this.objCount = objCount;
        this.taskCount = taskCount;
        this.successCount = successCount;
        this.failCount = failCount;
        this.failMessage = failMessage;
    }

    public long getObjCount() {
        return objCount;
    }

    public long getTaskCount() {
        return taskCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
