/*
 * Callback asked to rerun transfers after a given delay.
 */
package transfer;

import java.util.concurrent.TimeUnit;

public interface RetryScheduler {
    void schedule(int delay, TimeUnit unit);
}
