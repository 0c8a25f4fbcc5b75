// Stand-in for the host platform's state of a background task: id, status, whether it ended, its result data (JSON).
package kd.bos.schedule.api;

/**
 * JobForm.run fills this and sends it as JSON in the close callback; desc has no setter, so in
 * this stub it stays null.
 */
public class TaskInfo {
    private String id;
    private String status;
    private boolean taskEnd;
    private String data;
    private int progress;
    private String desc;
    private String failureReason;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return taskEnd;
    }

    public void setTaskEnd(boolean taskEnd) {
        this.taskEnd = taskEnd;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }
}
