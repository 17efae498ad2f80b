/*
 * Base for sync sources that hold their pending items in arrays filled by subclass hooks and count
 * progress while a session runs. setSyncMode starts a session: it calls the hooks for the given
 * mode and derives the per-kind and overall totals from the array lengths. sendItems then applies
 * items one by one through the abstract add, update and delete methods, and sync ends the session
 * by dropping the arrays and zeroing the counters. Name, type, anchor and status are read straight
 * from the configuration.
 */
package sync.source;

import com.gallavio.sync.SyncException;
import com.gallavio.util.AppLogger;

import java.util.List;
import java.util.Vector;

import app.sync.model.SyncAnchor;
import app.sync.model.SyncItem;
import app.sync.model.SyncSource;
import app.sync.model.SyncSourceConfig;

public abstract class BaseSyncSource implements SyncSource {

    /**
     * Configuration object used to store parameters related to this sync source.
     */
    protected SyncSourceConfig config;

    /** Mode used with setSyncMode() */
    protected int mode;

    /**
     * Filled by prepareSend in modes 201 and 203; its length becomes totalCount there.
     */
    protected SyncItem[] clientItems;

    /**
     * This array and the two below are filled by the subclass hooks, and their lengths give
     * newTotal, updatedTotal and deletedTotal in that order.
     */
    protected SyncItem[] updatedItems;

    protected SyncItem[] deletedItems;

    protected SyncItem[] conflictItems;

    protected int sentCount;

    protected int receivedCount;

    protected int processedCount;
    protected int pendingCount;

    private List<String> filters;

    /* -- Values returned by the properties -- */
    private int totalCount;
    /**
     * Together with totalCount these are -1 until a valid mode is set.
     */
    private int newTotal;
    private int updatedTotal;
    private int deletedTotal;
    private int lastTotal;

    public BaseSyncSource(SyncSourceConfig _config) {
        config = _config;

        mode = 0;
        clientItems = null;
        updatedItems = null;
        deletedItems = null;
        conflictItems = null;
        sentCount = 0;
        receivedCount = 0;
        processedCount = 0;
        pendingCount = 0;

        lastTotal = -1;
        totalCount = -1;
        newTotal = -1;
        updatedTotal = -1;
        deletedTotal = -1;
    }


    /**
     * Processes the given items according to their kind and sets the resulting
     * status on each of them.
     *
     * @param items the items to sync
     * @throws SyncException in case of error in SyncML engine.
     */
    @Override
    public void sendItems(Vector<SyncItem> items) throws SyncException {

        SyncItem item = null;

        // Items are handled in order, and each one gets a status even when its handler throws.
        for (int i=0; i<items.size(); ++i) {

            item = items.elementAt(i);
            int status = 1;

            try {
                // Any kind other than 'N' or 'U' is treated as a deletion, keyed by the item name.
                if (item.getKind() == 'N') {
                    status = addItem(item);
                } else if (item.getKind() == 'U') {
                    status = updateItem(item);
                } else {
                    status = deleteItem(item.getName());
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
        // Only logs and resets the items and counters; the totals and mode keep their values.
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("BaseSyncSource", "End sync for source " + getName());
        }

        // Cleanup
        clientItems     = null;
        updatedItems    = null;
        deletedItems    = null;
        conflictItems   = null;
        sentCount       = 0;
        receivedCount   = 0;
        processedCount  = 0;
        pendingCount    = 0;
    }

    @Override
    public int getStatus() {
        // Reports the configured maximum item count as the status.
        return config.getMaxItems();
    }

    @Override
    public SyncAnchor getAnchor() {
        return config.getAnchor();
    }

    @Override
    public void setSyncMode(int _mode) throws SyncException {
        if (AppLogger.isLoggable(1)) {
            AppLogger.info("BaseSyncSource", "Begin sync for source '" + getName() + "' with mode " + _mode);
        }

        switch (_mode) {
            // The hooks run in this order: loadAddedItems, loadDeletedItems, then prepareReceive;
            // if any throws, the counters, totals and mode stay as they were.
            case 200:
            case 202:
                loadAddedItems();
                loadDeletedItems();
                prepareReceive();

                // Reset the counters
                sentCount      = 0;
                receivedCount  = 0;
                processedCount = 0;

                // Set the correct kind of totals
                newTotal     = updatedItems  != null ? updatedItems.length  : 0;
                updatedTotal = deletedItems  != null ? deletedItems.length  : 0;
                deletedTotal = conflictItems != null ? conflictItems.length : 0;
                totalCount = newTotal + updatedTotal + deletedTotal;
                break;
            case 201:
            case 203:
                prepareSend();

                // Reset the pending counter
                pendingCount = 0;

                // Set the correct kind of totals
                totalCount   = clientItems   != null ? clientItems.length   : 0;
                newTotal     = updatedItems  != null ? updatedItems.length  : 0;
                updatedTotal = deletedItems  != null ? deletedItems.length  : 0;
                deletedTotal = conflictItems != null ? conflictItems.length : 0;
                break;
            // Modes 204 and 205 take the same path: no hook runs, every array except clientItems
            // is dropped, and every counter and total except pendingCount is zeroed.
            case 204:
                updatedItems  = null;
                deletedItems  = null;
                conflictItems = null;

                // Reset the counters
                sentCount      = 0;
                receivedCount  = 0;
                processedCount = 0;

                // Set the correct kind of totals
                totalCount   = 0;
                newTotal     = 0;
                updatedTotal = 0;
                deletedTotal = 0;
                break;
            case 205:
                updatedItems  = null;
                deletedItems  = null;
                conflictItems = null;

                // Reset the counters
                sentCount      = 0;
                receivedCount  = 0;
                processedCount = 0;

                // Set the correct kind of totals
                totalCount   = 0;
                newTotal     = 0;
                updatedTotal = 0;
                deletedTotal = 0;
                break;
            default:
                // An unknown mode throws before mode is assigned, so the previous mode is kept.
                throw new SyncException(SyncException.ErrorCode.SERVER_ERROR,
                        "SyncSource " + getName() + ": invalid sync mode " + _mode);
        }
        mode = _mode;
    }

    @Override
    public void deleteKeys(List<String> keys) {
        // Stores the given list itself as the filter list returned by getFilters; no key is
        // deleted here.
        filters = keys;
    }

    public List<String> getFilters() {
        return filters;
    }

    @Override
    public SyncSourceConfig getConfig() {
        return config;
    }

    @Override
    public String getName() {
        // The name is the configured source URI, and the type is the target URI.
        return config.getSourceUri();
    }

    @Override
    public String getType() {
        return config.getTargetUri();
    }

    /******************** Abstract Methods *********************/

    protected abstract void prepareSend() throws SyncException;
    protected abstract void prepareReceive() throws SyncException;
    protected abstract void loadAddedItems() throws SyncException;
    protected abstract void loadDeletedItems() throws SyncException;
    /**
     * The int returned by each item handler becomes that item's status in sendItems.
     */
    public abstract int addItem(SyncItem item) throws SyncException;
    public abstract int updateItem(SyncItem item) throws SyncException;
    public abstract int deleteItem(String key) throws SyncException;
}
