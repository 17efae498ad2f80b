package app.contacts.sync;

import s9.ScreenTargets;

import com.gallavio.contacts.sync.SyncConfigInfo;
import com.gallavio.contacts.syncml.spds.SyncmlDeviceConfig;

/**
 * Sync settings.
 */
public interface SyncSettings {

    /**
     * Sets the number of retry attempts for synchronization.
     *
     * @param count The number of retry attempts to be set.
     */
    void setRetryCount(int count);

    /**
     * Indicates whether deletion is allowed in the sync settings.
     *
     * @return {@code true} if deletion is allowed; {@code false} otherwise.
     */
    boolean isDeletionAllowed();

    /**
     * Encrypts the given value and returns the result as a byte array.
     *
     * @param key The key used for encryption.
     * @param value The value to encrypt.
     * @return The encrypted value as a byte array.
     */
    byte[] encryptValue(String key, byte[] value);

    /**
     * Retrieves the number of retry attempts for synchronization.
     *
     * @return The number of retry attempts.
     */
    int getRetryCount();

    /**
     * Retrieves the URL of the server used for synchronization.
     *
     * @return The server URL.
     */
    String getServerUrl();

    /**
     * Indicates whether a synchronization process is currently running.
     *
     * @return {@code true} if a sync is running; {@code false} otherwise.
     */
    boolean isSyncRunning();

    /**
     * Gets the password for accessing the synchronization server.
     *
     * @return The password.
     */
    String getPassword();

    /**
     * Gets the username for accessing the synchronization server.
     *
     * @return The username.
     */
    String getUsername();

    /**
     * Gets the device ID.
     *
     * @return The device ID.
     */
    String getDeviceId();

    /**
     * Gets the synchronization configuration.
     *
     * @return The sync configuration.
     */
    ScreenTargets getSyncConfig();

    /**
     * Indicates whether synchronization is enabled.
     *
     * @return {@code true} if sync is enabled; {@code false} otherwise.
     */
    boolean isEnabled();

    /**
     * Gets the source of the contacts to synchronize.
     *
     * @return The contacts source.
     */
    SyncConfigInfo getContactsSource();

    /**
     * Indicates whether this is the first synchronization.
     *
     * @return {@code true} if this is the first sync; {@code false} otherwise.
     */
    boolean isFirstSync();

    /**
     * Stores a string value associated with the given key.
     *
     * @param key The key for the value to store.
     * @param value The string value to store.
     */
    void putString(String key, String value);

    /**
     * Stores a byte array associated with the given key.
     *
     * @param key  The key for the value to store.
     * @param value The byte array to store.
     */
    void putBytes(String key, byte[] value);

    /**
     * Removes the value associated with the specified key.
     *
     * @param key The key for the value to remove.
     */
    void removeKey(String key );

    /**
     * Gets the synchronization mode used for synchronizing data.
     *
     * @return The synchronization mode.
     */
    SyncmlDeviceConfig getSyncMode();

    /**
     * Sets whether synchronization is enabled or disabled.
     *
     * @param enabled {@code true} to enable synchronization; {@code false} to disable it.
     */
    void setEnabled(boolean enabled);
}
