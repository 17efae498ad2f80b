package app.sync.model;

/**
 * The settings a sync needs from the client configuration.
 */
public interface SyncConfig {

    /** The URL of the server to sync with. */
    String getSyncUrl();
}
