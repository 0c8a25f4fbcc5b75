// Stand-in for the host platform's background job description: the task class to run and its parameters.
package kd.bos.schedule.api;

import java.util.Map;

/**
 * JobForm.run reads the id, task class name and parameters; in this stub the job type and run-by
 * user can be set but are never read.
 */
public class JobInfo {
    private String id;
    private String appId;
    private JobType jobType;
    private long runByUserId;
    private String taskClassname;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
