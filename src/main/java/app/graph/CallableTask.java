/*
 * Each call() runs RemoteConfigDefaults.fetchDefaults with null and returns its result.
 */
package app.graph;

import java.util.concurrent.Callable;

public final class CallableTask implements Callable {
    public CallableTask(RemoteConfigDefaults.Callback callback) {
    }

    @Override
    public final Object call() {
        return RemoteConfigDefaults.fetchDefaults(null);
    }
}
