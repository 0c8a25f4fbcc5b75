// Stand-in for the host platform's watcher of a background task; a run's tasks end at once, so there is nothing to watch.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;

public class BackgroundTaskSubscriber implements Runnable {
    public BackgroundTaskSubscriber(RequestContext context, JobFormInfo info, String taskId) {
    }

    @Override
    public void run() {
    }
}
