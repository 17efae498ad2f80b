package sync.source;

import com.gallavio.sync.client.TrackerException;

import java.util.Enumeration;

import app.sync.model.SyncItem;

/**
 * A ChangeTracker computes the data to be synchronized in the next synchronization
 * operation. This is necessary for TrackableSyncSource and its derived classes
 * to select the right items to be synchronized.
 */
public interface ChangeTracker {

    /**
     * Handles the change tracking initialization when a synchronization session is
     * initialized.
     * This method is called from the TrackableSyncSource#setSyncMode(int) method.
     * @param mode sync mode
     * @throws TrackerException in case of errors initializing the tracker
     */
    public void beginSync(int mode) throws TrackerException;

    /**
     * This method is called at the end of the synchronization session.
     * @throws TrackerException in case of errors completing the tracker
     */
    public void end() throws TrackerException;

    /**
     * The TrackableSyncSource constructor calls this with itself when a tracker is given. That
     * source calls beginSync from setSyncMode and turns its TrackerException into a CLIENT_ERROR
     * SyncException. It uses hasItem to decide an item's status and calls end() from sync(). In
     * mode 205, empty() is called only when local deletion is allowed.
     */
    public void setSource(TrackableSyncSource source);

    /**
     * @return true if the data was changed.
     */
    public boolean isChanged();

    /**
     * Checks if a given item is tracked or not
     * @param key item to be checked
     * @return true if the item is tracked
     */
    public boolean hasItem(SyncItem key) throws TrackerException;

    /**
     * @return the number of items to be added
     */
    public int countAdded() throws TrackerException;
 
    /**
     * @return the number of items to be replaced
     */
    public int countUpdated() throws TrackerException;
 
    /**
     * @return the number of items to be deleted
     */
    public int countDeleted() throws TrackerException;
 
    /**
     * @return the keys of the items to be added
     */
    public Enumeration getAddedKeys() throws TrackerException;

    /**
     * @return the keys of the items to be replaced
     */
    public Enumeration getUpdatedKeys() throws TrackerException;

    /**
     * @return the keys of the items to be deleted
     */
    public Enumeration getDeletedKeys() throws TrackerException;

    /**
     * Resets changes tracking
     */
    public void empty() throws TrackerException;

}
