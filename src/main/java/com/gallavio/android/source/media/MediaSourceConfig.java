/*
 * Persists two per-source settings for a media source: the last save location and the metadata
 * version. Each is stored under a configuration key suffixed with the source id. On load, an
 * active source whose stored version is not "13" has its table data upgraded before the base
 * config loads.
 */
package com.gallavio.android.source.media;

import app.plugins.SourceConfig;
import app.sync.model.SyncSourceConfig;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.customization.Customization;

public class MediaSourceConfig  extends SourceConfig {
    protected String metadataVersion = "13";
    protected String lastSaveLocation = null;

    public MediaSourceConfig(MediaSourcePlugin source, Customization customization, Configuration configuration) {
        super(source, customization, configuration);
    }

    @Override
    public void load(SyncSourceConfig syncSourceConfig) {
        final int sourceId = source.getId();
        // Keys carry the source id, so each source keeps its own values. For source id 4 the
        // version key is CONF_KEY_METADATA_VERSION-4.
        lastSaveLocation = configuration.getStringValue("CONF_KEY_LAST_SAVE_TO_LOCATION-" + sourceId, null);
        metadataVersion = configuration.getStringValue("CONF_KEY_METADATA_VERSION-" + sourceId, null);

        if (source.isActive()) {
            // A source with no stored version and no SYNC_SOURCE_CONFIG_VERSION key counts as
            // fresh, so it starts at "13" and skips the upgrade.
            if (metadataVersion == null
                    && configuration.getStringValue("SYNC_SOURCE_CONFIG_VERSION-" + sourceId, null) == null) {
                metadataVersion = "13";
            }

            // Metadata stored with another version gets upgraded
            if (!"13".equals(metadataVersion)) {
                MediaSourcePlugin mediaSource = (MediaSourcePlugin) source;
                mediaSource.getTableHolder().upgrade(metadataVersion);

                metadataVersion = "13";
                dirty = true;
            }
        }

        super.load(syncSourceConfig);
    }

    @Override
    public void save() {
        int sourceId = source.getId();
        configuration.putString("CONF_KEY_LAST_SAVE_TO_LOCATION-" + sourceId, lastSaveLocation);
        configuration.putString("CONF_KEY_METADATA_VERSION-" + sourceId, metadataVersion);

        super.save();
    }

    public String getLastSaveLocation() {
        return lastSaveLocation;
    }

    public void setLastSaveLocation(String lastSaveLocation) {
        this.lastSaveLocation = lastSaveLocation;
    }
}
