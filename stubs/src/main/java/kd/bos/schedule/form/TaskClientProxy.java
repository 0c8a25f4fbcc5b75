// Stand-in for the host platform's client side of background tasks: the tasks handed to the background are remembered.
package kd.bos.schedule.form;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;

public class TaskClientProxy {
    private static final Set<String> BACKGROUND = new HashSet<>();

    public static void setProgressPageId(String taskId, String pageId) {
    }

    public static void suspend(JobFormInfo info, String taskId) {
    }

    public static synchronized boolean isExistTask(String taskId) {
        return BACKGROUND.contains(taskId);
    }

    public static synchronized void addTask(IFormView view, JobFormInfo info, TaskInfo task) {
        BACKGROUND.add(task.getId());
    }
}
