// Stand-in for the host platform's thread pools: tasks run at once in the calling thread.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        task.run();
    }

    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        return (task, context) -> task.run();
    }
}
