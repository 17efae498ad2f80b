package taskexecutor;

import java.util.concurrent.Executor;

/**
 * An {@link Executor} that can tell whether tasks handed to it are still waiting to run.
 */
public interface ConcurrentExecutor extends Executor {

    boolean hasPendingTasks();
}
