/*
 * Contract for cancelling, scheduling and resetting contacts sync work.
 */
package com.gallavio.contacts.work;

public interface SyncScheduler {

    void cancel();

    void scheduleSync(boolean singleSync);

    void resetSync(int resetDirection);
}
