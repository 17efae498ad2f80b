package com.gallavio.sapisync;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.contacts.sync.SyncConfigInfo;
import com.gallavio.contacts.syncml.spds.SyncmlDeviceConfig;
import com.gallavio.sync.SyncException;
import com.gallavio.util.Logger;

import app.media3.MediaSourceProvider;
import app.sync.model.ItemTransformer;
import app.sync.model.SyncItem;
import app.sync.model.SyncListener;
import app.sync.model.SyncSource;
import json.JsonArray;
import json.JsonObject;

import java.util.Vector;

/**
 * Runs one source's sync: sets the mode (two-way, or slow when asked), hands a media source (one
 * with media types) the
 * server's items it does not hold yet (by guid, or as a twin of a local item), then lets the source
 * exchange its items. A cancel reaches the source that is running.
 */
public class SyncEngine implements SyncListener {

    private static final String TAG_LOG = "SyncEngine";

    /** SyncML modes the sources take in setSyncMode. */
    private static final int TWO_WAY = 200;
    private static final int SLOW = 201;

    private final SyncConfigInfo deviceInfo;
    private final SyncmlDeviceConfig deviceConfig;
    private final Configuration configuration;

    private SyncSource running;
    private volatile boolean cancelled;

    public SyncEngine(SyncConfigInfo deviceInfo, SyncmlDeviceConfig deviceConfig, Configuration configuration) {
        this.deviceInfo = deviceInfo;
        this.deviceConfig = deviceConfig;
        this.configuration = configuration;
    }

    @Override
    public void onSourceSynced(SyncSource source, int status, boolean slowSync) throws SyncException {
        synchronized (this) {
            if (cancelled) {
                return;
            }
            running = source;
        }
        long started = System.currentTimeMillis();
        try {
            Logger.info(TAG_LOG, "sync of " + source.getName() + " (status " + status + ", slow " + slowSync + ")");
            source.setSyncMode(slowSync ? SLOW : TWO_WAY);
            if (source instanceof MediaSourceProvider && ((MediaSourceProvider) source).getSupportedTypes() != null) {
                receiveItems(source, (MediaSourceProvider) source);
            }
            source.sync();
            // The sync's time is the anchor that SyncTask saves and the next changes are asked from.
            ((app.sapi.SyncAnchor) source.getAnchor()).setOffset(started);
        } finally {
            synchronized (this) {
                running = null;
            }
        }
    }

    /** Walks the ids of the source's remote items in batches and sends the new ones to the source. */
    private void receiveItems(SyncSource source, MediaSourceProvider provider) throws SyncException {
        SyncTask task = provider.createSyncTask(new SapiSyncSettings(configuration));
        Vector<SyncItem> items = new Vector<>();
        try {
            SyncTask.Cursor cursor = null;
            do {
                SyncTask.PageResult page = task.retrieveNextBatch(cursor, null);
                cursor = page.cursor;
                JsonArray json = page.items == null ? new JsonArray() : page.items.items;
                for (int i = 0; i < json.length(); i++) {
                    JsonObject item = json.getJsonObject(i);
                    String guid = item.getString("id");
                    if (provider.resolveMimeType(guid) != null) {
                        continue;
                    }
                    SyncItem entry = provider.createItem(guid, item.getNullableString("mediatype"), 'N', null, item,
                            page.items.url);
                    if (!(source instanceof ItemTransformer) || ((ItemTransformer) source).transform(entry) == null) {
                        items.add(entry);
                    }
                }
            } while (cursor != null && !cancelled);
        } catch (SapiException | org.json.JSONException e) {
            Logger.error(TAG_LOG, "cannot get the items of " + source.getName() + ": " + e);
            throw new SyncException(e instanceof SapiException.NoConnection ? SyncException.ErrorCode.CONN_NOT_FOUND
                    : SyncException.ErrorCode.SERVER_ERROR, String.valueOf(e));
        }
        Logger.info(TAG_LOG, items.size() + " new item(s) for " + source.getName());
        if (!items.isEmpty()) {
            source.sendItems(items);
        }
    }

    public synchronized void cancel() {
        cancelled = true;
        if (running != null) {
            running.cancel();
        }
    }
}
