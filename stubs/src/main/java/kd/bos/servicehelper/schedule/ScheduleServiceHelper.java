// Stand-in for the host platform's schedule service: a dispatched job runs at once (as JobForm runs it) and its task is kept by id.
// The job travels as JSON, as the host's does: its task gets the params back parsed (whole numbers as Long).
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;

public class ScheduleServiceHelper {
    private static final Map<String, TaskInfo> TASKS = new HashMap<>();

    /** Runs the job's task; its task id (the job's id, or a new one). */
    public static synchronized String dispatch(JobInfo job) {
        if (job.getId() == null) {
            job.setId(String.valueOf(DB.genGlobalLongId()));
        }
        if (job.getParams() != null) {
            job.setParams(SerializationUtils.fromJsonString(SerializationUtils.toJsonString(job.getParams()), Map.class));
        }
        TaskInfo task = JobForm.run(job);
        TASKS.put(task.getId(), task);
        return task.getId();
    }

    public static synchronized TaskInfo queryTask(String taskId) {
        return TASKS.get(taskId);
    }

    /** A dispatched task has already ended; nothing is left to stop. */
    public static void stopTask(String taskId) {
    }
}
