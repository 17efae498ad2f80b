package sync.source;

import com.gallavio.sync.SyncException;
import com.gallavio.sync.client.TrackerException;
import com.gallavio.util.AppLogger;

import java.util.Enumeration;
import java.util.Vector;

import app.sync.model.SyncAnchor;
import app.sync.model.SyncItem;
import app.sync.model.SyncSource;
import app.sync.model.SyncSourceConfig;

/**
 * Generic sync source that uses a {@link ChangeTracker} instance to track the local
 * changes. Subclasses have to implement {@link #getLocalKeys()}.
 * Optionally it is possible to override the following methods:<ul>
 *   <li>{@link #getRemoteCount()}</li>
 *   <li>{@link #shouldFilter(String, boolean)}</li>
 *   <li>{@link #isLocalDeletionAllowed()}</li>
 *   <li>{@link #handleNewItem(SyncItem)}</li>
 *   <li>{@link #handleUpdatedItem(SyncItem)}</li>
 *   <li>{@link #handleDeletedItem(String)}</li>
 * </ul>
 */
public abstract class TrackableSyncSource implements SyncSource {

    /** Flag to indicate that the operation has been cancelled */
    private volatile boolean cancelled = false;

    /**
     * These counts are set by setSyncMode for each session.
     */
    protected int totalCount;
    protected int addedCount;
    protected int updatedCount;
    protected int deletedCount;

    protected int syncMode;

    /**
     * Configuration object used to store parameters related to this sync source.
     */
    protected SyncSourceConfig config;

    /** Tracks the local changes */
    protected ChangeTracker tracker;

    /**
     * Each enumeration is single-pass. All four are null outside a session and are filled by
     * setSyncMode according to the mode.
     */
    protected Enumeration newKeys = null;
    protected Enumeration deletedKeys = null;
    protected Enumeration updatedKeys = null;
    protected Enumeration addedKeys = null;


    /**
     * A null tracker is accepted here, but setSyncMode then fails with CLIENT_ERROR.
     */
    public TrackableSyncSource(SyncSourceConfig _config, ChangeTracker _tracker) {
        config = _config;
        tracker = _tracker;
        if (tracker != null) {
            tracker.setSource(this);
        }
    }


    /**
     * Processes the given items according to their kind and sets the resulting
     * status on each of them. If a handler throws, the item keeps the default status.
     *
     * @param items the items to sync
     *
     * @throws SyncException if the operation has been cancelled
     */
    @Override
    public void sendItems(Vector<SyncItem> items) throws SyncException {

        for (SyncItem item : items) {
            // Cancellation is checked before each item, so items already handled keep their status
            // and the rest are never given one.
            checkCancelled();

            // Status 1 is the default and is kept when a handler throws.
            int status = 1;

            try {
                if (item.getKind() == 'N') {
                    status = handleNewItem(item);
                } else if (item.getKind() == 'U') {
                    status = handleUpdatedItem(item);
                } else {
                    // Any kind other than 'N' or 'U' is handled as a deletion, keyed by the item
                    // name.
                    status = handleDeletedItem(item.getName());
                }
            }
            catch (Exception e) {
                // The item keeps the default status
            }
            item.setStatus(status);
        }
    }

    @Override
    public void sync() throws SyncException {
        // The tracker is ended before the keys are dropped. A null tracker throws
        // NullPointerException here.
        tracker.end();

        // Cleanup
        newKeys = null;
        deletedKeys = null;
        updatedKeys = null;
        addedKeys = null;
    }

    @Override
    public void cancel() {
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("TrackableSyncSource", "Cancelling any current operation");
        }
        // The flag is only read through isCancelled and is cleared again by the next setSyncMode.
        cancelled = true;
    }

    @Override
    public int getStatus() {
        return config.getMaxItems();
    }

    @Override
    public SyncAnchor getAnchor() {
        return config.getAnchor();
    }

    /**
     * Defines the synchronization mode for the next synchronization and performs
     * all necessary actions for the initialization of a synchronization.
     * In modes 201 and 203, {@link #getLocalKeys()} is invoked at this point.
     * @throws SyncException in case of error in the underlying tracker or an invalid mode
     */
    @Override
    public void setSyncMode(int _syncMode) throws SyncException {
        // Stored before any check, so a rejected mode still remains recorded.
        this.syncMode = _syncMode;

        // Reset any previous cancel flag
        cancelled = false;

        if (tracker == null) {
            throw new SyncException(
                    SyncException.ErrorCode.CLIENT_ERROR,
                    "Trackable source without tracker"
            );
        }

        try {
            tracker.beginSync(_syncMode);
        } catch (TrackerException e) {
            AppLogger
                    .errorWith(
                            "TrackableSyncSource",
                            () -> trackingErrorMessage(e)
                    );
            // The tracker failure is reported as CLIENT_ERROR, with the exception's string as the
            // message.
            throw new SyncException(SyncException.ErrorCode.CLIENT_ERROR, String.valueOf(e));
        }

        // Cleared first so that no mode leaves enumerations from the previous session behind.
        newKeys = null;
        deletedKeys = null;
        updatedKeys = null;
        addedKeys = null;

        switch (_syncMode) {
            case 200:
            case 202:
                // Keys and counts come from the tracker. For example, 2 updated, 1 deleted and 3
                // added give a totalCount of 6.
                deletedKeys = tracker.getDeletedKeys();
                updatedKeys = tracker.getUpdatedKeys();
                addedKeys   = tracker.getAddedKeys();
                // Set the correct kind of totals
                updatedCount = tracker.countUpdated();
                deletedCount = tracker.countDeleted();
                addedCount = tracker.countAdded();
                totalCount = updatedCount + deletedCount + addedCount;
                break;
            case 201:
            case 203:
                // The local keys are filtered. The total is the remote count, which defaults to -1
                // for unknown, and the per-kind counts are zero.
                newKeys   = getLocalKeys();
                newKeys   = filterKeys(newKeys);
                addedCount = 0;
                totalCount = getRemoteCount();
                updatedCount = 0;
                deletedCount = 0;
                break;
            case 204:
                deletedKeys = null;
                updatedKeys = null;
                addedKeys   = null;
                totalCount   = 0;
                updatedCount = 0;
                deletedCount = 0;
                addedCount = 0;
                break;
            case 205:
                // The tracker is emptied unless a subclass disallows local deletion.
                if (this.isLocalDeletionAllowed()) {
                    this.clearTracker();
                } else {
                    AppLogger.debug(
                            "TrackableSyncSource",
                            "Skipping deletion of local items"
                    );
                }
                deletedKeys = null;
                updatedKeys = null;
                addedKeys   = null;
                totalCount   = 0;
                updatedCount = 0;
                deletedCount = 0;
                addedCount = 0;
                break;
            default:
                throw new SyncException(SyncException.ErrorCode.SERVER_ERROR,
                        "SyncSource " + getName() + ": invalid sync mode " + _syncMode);
        }
    }

    /**
     * Returns null or an empty enumeration unchanged. Otherwise it consumes the input and returns
     * a new enumeration over the keys that were kept.
     */
    private Enumeration filterKeys(Enumeration keys) {

        if (keys == null || !keys.hasMoreElements()) {
            return keys;
        }

        Vector result = new Vector();
        while (keys.hasMoreElements()) {
            // Every key must be a String, or this cast throws ClassCastException.
            String key = (String)keys.nextElement();
            if (!shouldFilter(key, false)) {
                result.addElement(key);
            } else {
                if (AppLogger.isLoggable(3)) {
                    AppLogger.trace("TrackableSyncSource", "Item with key " + key + " was filtered out");
                }
            }
        }
        return result.elements();
    }

    @Override
    public SyncSourceConfig getConfig() {
        return config;
    }

    @Override
    public String getName() {
        return config.getSourceUri();
    }

    @Override
    public String getType() {
        return config.getTargetUri();
    }

    /**
     * @return the tracker
     */
    public final ChangeTracker getTracker() {
        return tracker;
    }

    /**
     * @throws SyncException if the operation has been cancelled
     */
    protected void checkCancelled() throws SyncException {
        if (isCancelled()) {
            throw new SyncException(SyncException.ErrorCode.CANCELLED, "Cancelled");
        }
    }

    protected boolean isCancelled()
            throws SyncException {
        return cancelled;
    }

    /**
     * setSyncMode calls this only after its null check on the tracker.
     */
    protected void clearTracker() {
        tracker.empty();
    }

    /**
     * Handles an item received as new.
     */
    protected int handleNewItem(SyncItem item) throws SyncException {
        return isUntracked(item);
    }

    /**
     * Handles an item received as updated.
     */
    protected int handleUpdatedItem(SyncItem item) throws SyncException {
        return isUntracked(item);
    }

    /**
     * Returns 0 if the tracker holds the item, 1 otherwise.
     */
    protected int isUntracked(SyncItem item) {
        // Returns 0 when the tracker holds the item and 1 otherwise; a null tracker also gives 1.
        int status = 0;

        boolean isInTracker = tracker != null && tracker.hasItem(item);

        if (!isInTracker) {
            status = 1;
        }

        return status;
    }

    /**
     * Handles the key of an item received as deleted.
     */
    protected int handleDeletedItem(String key) throws SyncException {
        // A deletion has only a key, so a 'D' item is built from the key and getType() for the
        // tracker lookup.
        SyncItem item = new SyncItem(key, getType(), 'D', null);
        return isUntracked(item);
    }

    // ---------------------------------------------- Optional Methods to be overridden

    protected boolean isLocalDeletionAllowed() {
        return true;
    }

    /**
     * Used in modes 201 and 203 for verifying if an item should be filtered out or not.
     */
    public boolean shouldFilter(String key, boolean newItem) {
        // By default every key is kept. filterKeys always passes false for newItem.
        return false;
    }

    // -------------------------------------------- Abstract Methods to be implemented
    /**
     * Returns the local keys of items, used in modes 201 and 203.
     */
    public abstract Enumeration getLocalKeys() throws SyncException;

    /**
     * Returns the total count used in modes 201 and 203.
     * @return remote count or -1 if unknown
     * @throws SyncException in case the count cannot be determined
     */
    public int getRemoteCount() throws SyncException {
        // The default of -1 makes the total unknown in modes 201 and 203.
        return -1;
    }

    // --------------------------------------------------------------- Private methods

    private static String trackingErrorMessage(TrackerException e) {
        return "Cannot track changes: " + e;
    }
}
