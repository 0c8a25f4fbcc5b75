// Stand-in for the host platform's kinds of background job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
