/*
 * Exposes a sync scheduler and a reset action to sync callers.
 */
package app.contacts.sync;

import com.gallavio.contacts.work.SyncScheduler;

public interface ContactsSyncHost {
     SyncScheduler getWorker();
     void reset();
}
