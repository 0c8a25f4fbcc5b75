// Stand-in for the HR import/export app's task service: task records are "hies_taskinfo" rows of the run's store.
package kd.hr.hies.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.MemoryStore;

public class HRImExptTaskServiceHelper {
    /** The task's record (if any) gets status "terminated". */
    public static void terminatorTask(String taskId, String type) {
        DynamicObject task = MemoryStore.get().find("hies_taskinfo", taskId);
        if (task != null) {
            task.set("status", "terminated");
            MemoryStore.get().save(task);
        }
    }

    /** Hands the task to the page's background-task ball; nothing a run shows. */
    public static void createBallTask(String taskId, String type, String fileName, IFormView view) {
    }
}
