/*
 * Runs each submitted task at once on the calling thread, before execute returns.
 */
package executor;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;

public class DirectExecutor implements Executor {
    @Override
    public void execute(@NonNull Runnable command) {
        command.run();
    }
}
