package com.gallavio.android;

import com.gallavio.util.Logger;

/**
 * Lock that can be held by a single owner at a time, identified by a lock id.
 */
public class SyncLock {

    private int lockId = 0;
    private boolean locked = false;

    /**
     * Acquire the lock. If the lock is already acquired, -1 is returned.
     * use the identifier returned when {@link #release(int)} must be invoked.
     *
     * @return a non negative identifier of the lock, that can be used for releasing the lock.
     * -1 if the lock is not acquired.
     */
    public synchronized int acquire() {
        if (locked) {
            return -1;
        }
        if (Logger.isLoggable(Logger.TRACE)) {
            Logger.trace("SyncLock", "Sync lock acquired");
        }
        locked = true;
        // The id is only advanced on release, so each acquisition hands out a new id: 0, then 1,
        // and so on.
        return lockId;
    }

    /**
     * Release the lock, if the identifier matches the one of the lock acquired.
     *
     * @param id the lock identifier
     */
    public synchronized void release(int id) {
        // A stale id from an earlier acquisition is ignored, so a late release cannot free a lock
        // held by a later owner.
        if (id != lockId) {
            if (Logger.isLoggable(Logger.DEBUG)) {
                Logger.debug("SyncLock", "Ignoring release for the wrong lock id");
            }
            return;
        }
        locked = false;
        lockId = lockId + 1;
    }
}
