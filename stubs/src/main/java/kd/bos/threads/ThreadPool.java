// Stand-in for the host platform's thread pool: a task runs at once in the calling thread.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public interface ThreadPool {
    void execute(Runnable task, RequestContext context);
}
