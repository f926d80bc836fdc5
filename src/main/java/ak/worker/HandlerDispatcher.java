/*
 * initilize creates a single-thread executor whose thread is a daemon, addHandler queues each
 * DbTask wrapped in error logging and restarts the executor when needed, and destroy shuts it
 * down; all three synchronize on the dispatcher, so these calls never overlap.
 */
package ak.worker;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import ak.im.utils.Log;
import app.chat.handler.DbTask;

/** Runs tasks one after another on its own named thread. */
public class HandlerDispatcher {
    private ExecutorService executor;
    private String name = "handler-dispatcher";

    /** Starts the worker thread (the name is [sic] kept as the callers spell it). */
    public synchronized void initilize(String threadName) {
        // While an executor is running, a repeated call changes nothing, not even the thread name.
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        name = threadName.trim();
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    public synchronized void addHandler(DbTask task) {
        if (executor == null || executor.isShutdown()) {
            // After destroy, queueing a task starts a new worker under the last name used.
            initilize(name);
        }
        try {
            executor.execute(() -> {
                try {
                    task.execute();
                } catch (Throwable e) {
                    Log.e(name, "task failed: " + task, e);
                }
            });
        } catch (RejectedExecutionException e) {
            Log.w(name, "task rejected: " + task);
        }
    }

    public synchronized void destroy() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }
}
