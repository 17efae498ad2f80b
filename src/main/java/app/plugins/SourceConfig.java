/*
 * Holds one source's sync state: status, last sync end time, pending origins and config version.
 * It persists this state into the shared Configuration under keys suffixed with the source id. A
 * serialized SyncSourceConfig is kept separately as a byte blob under "SOURCE_CONFIG" plus the id.
 * load reads everything once per instance; the setters mark the state dirty. save always rewrites
 * the blob but writes the other keys only when dirty, then clears dirty and notifies the
 * configuration. close saves pending changes and then flushes the configuration to storage.
 */
package app.plugins;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import app.sync.model.SyncSourceConfig;

/**
 * Stored configuration and sync state of a source.
 */
public class SourceConfig  {

    /**
     * Set by setStatus and setLastSyncEndTime, cleared only by save after the keys are written.
     */
    protected boolean dirty = false;


    /**
     * 128 is both the initial status and the value load falls back to when none is stored.
     */
    protected int status = 128;

    /**
     * -1 stands for no recorded sync end; SourceManager.resetAll sets it back to -1.
     */
    private long lastSyncEndTime = -1;

    /**
     * Once true, later load calls return at once, so values stored afterwards are not re-read by
     * this instance.
     */
    protected boolean loaded = false;
    /**
     * The config version stored for the source
     */
    protected String configVersion;

    /**
     * Stays null unless load finds a non-blank stored string.
     */
    private List<String> pendingOrigins;

    protected SyncSource source;

    protected Configuration configuration;
    protected Customization customization;

    public SourceConfig(SyncSource source, Customization customization, Configuration configuration)
    {
        this.source = source;
        this.configuration = configuration;
        this.customization = customization;
    }

    public void close() {
        // Only unsaved changes trigger save; the configuration is flushed to storage in either
        // case.
        if (dirty) {
            this.save();
        }
        configuration.saveToStorage();
    }

    public void onDestroy() {
    }

    public int getStatus() {
        return status;
    }

    public List<String> getPendingOrigins() {
        return pendingOrigins;
    }

    public long getLastSyncEndTime() {
        return lastSyncEndTime;
    }

    public boolean isDirty() {
        return dirty;
    }


    /**
     * Loads what the configuration holds for the source, without a serialized sync config.
     */
    public void load() {
        load(null);
    }

    /**
     * A non-null storedConfig is filled from the stored blob via readFrom. A read failure is
     * logged and the rest of the load still runs. A null storedConfig skips the blob entirely.
     */
    public void load(SyncSourceConfig storedConfig) {

        if(loaded)
            return;
        int id = source.getId();

        configVersion = configuration.getStringValue("SYNC_SOURCE_CONFIG_VERSION-" + id, null);

        if(storedConfig!=null) {
            try {
                String key = "SOURCE_CONFIG" + id;
                byte[] data = configuration.getBytesValue(key, null);
                if (data != null) {
                    Logger.debugWith(LOG_TAG,()->{return getDataFoundMessage();});
                    DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));
                    storedConfig.readFrom( is);
                    is.close();
                }
            } catch (Exception ex) {
                Logger.errorWith(LOG_TAG,()->{return getReadErrorMessage(storedConfig, ex);});
            }
        }
        status = configuration.getIntValue("SOURCE_STATUS-" + id, 128);
        // The current value, -1 on a fresh instance, serves as the default when nothing is stored.
        lastSyncEndTime = configuration.getLongValue("SERVER_LAST_SYNC_END_TIME-" + id, lastSyncEndTime);

        String pendingOriginsString =
                configuration.getStringValue("CONF_KEY_PENDING_ORIGINS-" + id, null);
        // The string is split on commas, for example "a,b" gives [a, b] and "a,,b" gives [a, "",
        // b]; String.split drops trailing empty parts.
        if (StringUtil.isNotBlank(pendingOriginsString)) {
            pendingOrigins = new Vector<>();
            String[] values = pendingOriginsString.split(",");
            Collections.addAll(pendingOrigins, values);
        }
        // The default version "5" is set in memory only; it does not mark the config dirty.
        if (configVersion == null) {
            configVersion = "5";
        }
        loaded = true;
    }

    private static final String LOG_TAG = "RefreshablePluginConfig";

    public synchronized void save() {
        int id = source.getId();
        // The blob is rewritten on every save, before the dirty check, so it is stored even when
        // nothing else changed.
        saveSourceConfig();
        if(!dirty)
            return;
        configuration.putString("SYNC_SOURCE_CONFIG_VERSION-" + id, configVersion);
        configuration.putInt("SOURCE_STATUS-" + id, getStatus());
        configuration.putLong("SERVER_LAST_SYNC_END_TIME-" + id, getLastSyncEndTime());

        String pendingOriginsKey = "CONF_KEY_PENDING_ORIGINS-" + id;
        // A null or empty list writes nothing, so any previously stored pending origins value
        // stays in the configuration.
        if (pendingOrigins != null && !pendingOrigins.isEmpty()) {
            configuration.putString(pendingOriginsKey, StringUtil.joinWithComma(pendingOrigins));
        }

        dirty = false;
        // Observers are notified only after dirty is cleared, so they see a saved state.
        configuration.notifySourceChanged(source);
    }

    public void saveSourceConfig() {
        int id = source.getId();
        app.sync.model.SyncSource pluginSource = source.getSource();
        // A source without a sync model object has no blob to store, and the call returns without
        // writing.
        if(pluginSource==null)
            return;
        SyncSourceConfig storedConfig = pluginSource.getConfig();
        try {
            String key = "SOURCE_CONFIG" + id;
            // 512 is only the starting buffer size; the stream grows as writeTo needs.
            ByteArrayOutputStream os = new ByteArrayOutputStream(512);
            DataOutputStream dataOutputStream = new DataOutputStream(os);
            storedConfig.writeTo(dataOutputStream);
            configuration.putBytes(key, os.toByteArray());
            dataOutputStream.close();
        } catch (Exception ex) {
            Logger.errorWithCause (LOG_TAG,()->{return getStoreErrorMessage(storedConfig);},ex);
        }
    }

    // a status of 159 can only be replaced by 128
    public void setStatus(int status) {
        // For example, with the current status 159, setStatus(130) is ignored and dirty stays
        // unchanged, while setStatus(128) applies. With the current status 128, setStatus(159)
        // applies.
        if(status != 128 ){
            if(this.status != 159){
                this.status = status;
                dirty = true;
            }
        }
        else {
            this.status = status;
            dirty = true;
        }
    }

    /**
     * Any value is accepted, including -1, and always marks the config dirty.
     */
    public void setLastSyncEndTime(long lastEndTime) {
        this.lastSyncEndTime = lastEndTime;
        dirty = true;
    }

    private static String getDataFoundMessage() {
        return "Data Found";
    }

    private static String getReadErrorMessage(SyncSourceConfig storedConfig, Exception e) {
        return "Exception while initializating (reading) of SourceConfig [" + storedConfig.getSourceUri() + "] " + e;
    }

    private static String getStoreErrorMessage(SyncSourceConfig storedConfig) {
        return "Exception while storing SourceConfig [" + storedConfig.getSourceUri() + "] ";
    }
}
