/*
 * Receives the network status on which a later transfer attempt should be woken.
 */
package transfer;

import com.gallavio.network.NetworkStatus;

public interface WakeupScheduler {
    void scheduleWakeup(NetworkStatus status);
}
