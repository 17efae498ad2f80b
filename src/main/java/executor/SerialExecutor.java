/*
 * Runs submitted tasks one at a time, in submission order, on a wrapped executor. Each task is
 * queued inside a wrapper; when the wrapped task finishes or throws, the wrapper starts the next
 * queued task while holding the shared lock.
 */
package executor;

import androidx.annotation.NonNull;

import taskexecutor.ConcurrentExecutor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

public class SerialExecutor implements ConcurrentExecutor {

    private final Executor executor;
    private final ArrayDeque<Task2> taskQueue;

    /**
     * Null when no task is running, so the next submission starts at once.
     */
    private Runnable activeTask;

    final Object lock;

    public SerialExecutor(@NonNull Executor executor) {
        this.executor = executor;
        taskQueue = new ArrayDeque<>();
        lock = new Object();
    }

    @Override
    public boolean hasPendingTasks() {
        synchronized (lock) {
            // The running task has already been polled off the queue, so only tasks still waiting
            // are counted.
            return !taskQueue.isEmpty();
        }
    }

    @Override
    public void execute(@NonNull Runnable task) {
        synchronized (lock) {
            taskQueue.add(new Task2(this, task));
            if (activeTask == null) scheduleNext();
        }
    }

    /**
     * Callers must hold lock.
     */
    void scheduleNext() {
        Runnable runnable = taskQueue.poll();
        activeTask = runnable;
        if (runnable != null) {
            executor.execute(runnable);
        }
    }

    static class Task2 implements Runnable {
        final SerialExecutor owner;
        final Runnable task;

        Task2(@NonNull SerialExecutor executor, @NonNull Runnable runnable) {
            this.owner = executor;
            this.task = runnable;
        }

        @Override public void run() {
            try {
                task.run();
            } finally {
                synchronized (owner.lock) {
                    // Java monitors are reentrant, so this also works when the wrapped executor
                    // runs tasks on the calling thread.
                    owner.scheduleNext();
                }
            }
        }
    }
}
