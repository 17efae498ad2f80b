package app.contacts.sync;

/**
 * Controls the synchronization process.
 */
public interface SyncController {

    /**
     * Starts the synchronization process.
     */
    void start();

    /**
     * Releases the sync controller.
     */
    void release();
}
