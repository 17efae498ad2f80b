/*
 * Provides the shared skeleton for a media source. A subclass supplies the sync parameters,
 * config, sync handler and label, and initialize wires these to the controller's storage,
 * customization and configuration. initialize must run before most getters return anything useful:
 * it builds the config, sync handler and item player from one SyncSourceConfig, and it derives the
 * URI and the priority. Capabilities default to off or empty (not visible, not syncable, empty
 * cursors, null templates), so a subclass overrides only what it supports. The query helpers
 * funnel into queryOrdered, which in this base class returns an empty cursor.
 */
package com.gallavio.client.source;


import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.EmptyStorageCursor;
import com.gallavio.client.controller.ExtensionsFilter;
import com.gallavio.client.controller.FileLocation;
import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.NoItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.customization.Customization;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Table;
import com.gallavio.manualbackup.MediaStoreRepository;
import com.gallavio.sapisync.SapiSyncSettings;
import com.gallavio.sapisync.SyncTask;

import app.dialog.DeviceInfo;

import app.display.ScreenContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import app.localization.MessageResolver;

import app.media3.MediaSourceProvider;

import app.sync.model.SyncAnchor;
import app.sync.model.SyncSourceConfig;

import org.joda.time.DateTime;

import app.plugins.SourceConfig;
import app.plugins.SyncSource;

import app.search.media.MediaQuerySource;

public abstract class BaseSource implements SyncSource {

    /**
     * Resolved in initialize from storage, keyed by the label; getUri returns it.
     */
    private String sourceType;
    /**
     * The label's position in the customization's UI order, or sourceId when no order is
     * configured; getPriority returns it.
     */
    private int typeIndex;
    /**
     * Built by createHandler in initialize; null until then, or when a subclass returns null,
     * which hasHandler reports.
     */
    private app.sync.model.SyncSource syncHandler;
    private SourceConfig config;
    private ItemPlayer itemPlayer;

    protected Controller controller;
    protected MessageResolver storage;
    protected Customization customization;
    protected Configuration configuration;
    protected DeviceInfo dataStore;
    /**
     * Also serves as the fallback priority when the customization has no UI order.
     */
    private final int sourceId;
    private final String name;

    protected abstract SyncSourceConfig createParams();

    protected abstract SourceConfig createConfig(SyncSourceConfig config);

    public abstract Vector<String> getSupportedTypes();

    public abstract boolean isReadOnly2();

    public abstract boolean canUpload();

    public abstract boolean canDownload();

    public abstract String getLabel2();

    protected abstract app.sync.model.SyncSource createHandler(SyncSourceConfig params);

    @Override
    public abstract MediaQuerySource getItems();

    @Override
    public abstract TableObserver getContentResolver();

    public BaseSource(int sourceId, String name) {
        this.sourceId = sourceId;
        this.name = name;
    }

    @Override
    public app.sync.model.SyncSource getSource() {
        return syncHandler;
    }

    @Override
    public boolean isSyncing() {
        return false;
    }

    @Override
    public ScreenContainer getTemplate() {
        return null;
    }

    @Override
    public Map<String, String> getProperties() {
        return null;
    }

    protected ItemPlayer createItemPlayer() {
        return new NoItemPlayer(this, configuration);
    }

    public ScreenContainer getItemInfo() {
        return null;
    }

    public Collection<ExtensionsFilter> getExtensionsFilters() {
        return Collections.emptyList();
    }

    /**
     * Reaches the folder source through the controller's task queue and its root source, so
     * controller must already be set by initialize.
     */
    protected FolderSource getSettings() {
        return controller.getTaskQueue().getRootSource().getFolderSource();
    }

    public Cursor2 createCursor(DateTime dt) {
        return new EmptyStorageCursor();
    }

    /**
     * Wraps the single sort key in an ordered map and delegates with limit -1; the generic key and
     * its direction are passed as the limit field and its reversal flag.
     */
    public Cursor2 queryFiltered(String[] columns, String specificKey, boolean specificAscending, String genericKey, boolean genericAscending) {
        LinkedHashMap<String, Boolean> orderList = new LinkedHashMap<>();
        orderList.put(specificKey, specificAscending);
        return queryOrdered(columns, orderList, genericKey, genericAscending, -1);
    }

    public Cursor2 queryOrdered(String[] columns, LinkedHashMap<String, Boolean> orderList, String limitField, boolean fieldReversing, long limit) {
        return new EmptyStorageCursor();
    }

    public MediaStoreRepository getManualBackup() {
        return null;
    }

    /**
     * Linear search of the UI order. When the type is absent, the result equals priority.length,
     * which ranks it after every listed type: for example, order {"a","b"} with type "c" gives 2.
     * With no order configured, the source's id is used instead.
     */
    protected int findTypeIndex(String sourceType, Customization stringConfig) {
        String[] priority = stringConfig.getRefreshablesUiOrder();
        if (priority == null) {
            return sourceId;
        }

        int index = 0;
        for (; index < priority.length && !priority[index].equals(sourceType); ++index) {
        }
        return index;
    }

    /**
     * Asks for the single given column, ordered by _id ascending, with "1" as the limit field. It
     * records whether any row exists and closes the cursor before returning. With the base
     * queryOrdered, the answer is false.
     */
    public boolean hasItem(String field) {
        String[] limit = {field};
        Cursor2 c = queryFiltered(limit, "_id", true, "1", false);
        boolean hasMoreElements = c.hasMoreElements();
        c.close();
        return hasMoreElements;
    }

    /**
     * Order matters here. Storage and customization must be set before the label lookups, and
     * createParams runs only once, so the config and the handler share the same parameters.
     */
    public void initialize(Controller controller) {
        this.controller = controller;
        this.storage = controller.getStorage();
        this.customization = controller.getCustomization();
        this.configuration = controller.getConfiguration();
        // Requires a non-null configuration, because its store is read immediately.
        this.dataStore = configuration.getStore();
        sourceType = storage.getStringForSuffix("type", getLabel());
        typeIndex = findTypeIndex(getLabel(), customization);
        SyncSourceConfig actions = this.createParams();
        config = this.createConfig(actions);
        syncHandler = this.createHandler(actions);
        // Created last, because the default NoItemPlayer reads configuration, which is assigned
        // above.
        itemPlayer = this.createItemPlayer();
    }

    /**
     * The location is ignored; visibility falls back to the no-argument form.
     */
    public boolean isVisible(FileLocation fileLocation) {
        return isVisible();
    }

    public boolean isVisible() {
        return false;
    }

    @Override
    public String getUri() {
        return sourceType;
    }

    public boolean hasHandler() {
        return syncHandler != null;
    }

    /**
     * Clears the handler's sync anchor if there is one, then sets the config's status to 128 and
     * saves it. Each step is skipped when its object is null, so before initialize nothing
     * happens.
     */
    public void resetState() {
        app.sync.model.SyncSource source = getSource();
        if (source != null) {
            SyncAnchor anchor = source.getAnchor();
            if (anchor != null) {
                anchor.reset();
            }
        }

        SourceConfig sourceConfig = getConfig();
        if (sourceConfig != null) {
            sourceConfig.setStatus(128);
            sourceConfig.save();
        }
    }

    @Override
    public ScreenContainer getMediaCache() {
        return null;
    }

    @Override
    public Table getTable() {
        return null;
    }

    @Override
    public String getLabel() {
        return name;
    }

    /**
     * The ordering argument is ignored in this base class; the items come back from getItems
     * unchanged.
     */
    @Override
    public MediaQuerySource getItemsInOrder(ThumbnailsGridViewController.ViewOrder viewOrder) {
        return getItems();
    }

    @Override
    public int getPriority() {
        return typeIndex;
    }

    /**
     * A handler that is a MediaSourceProvider doubles as the KeyResolver; any other handler, or no
     * handler, gives null.
     */
    @Override
    public KeyResolver getCache() {
        if (!(syncHandler instanceof MediaSourceProvider)) {
            return null;
        }
        return (MediaSourceProvider) syncHandler;
    }

    @Override
    public SourceConfig getConfig() {
        return config;
    }

    @Override
    public int getId() {
        return sourceId;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean isSyncable() {
        return false;
    }

    public boolean isSearchable() {
        return false;
    }

    // Which label origins besides DEFAULT a search of this source matches; all by default.
    public boolean isFaceLabelsEnabled() {
        return true;
    }

    public boolean isTaggedLabelsEnabled() {
        return true;
    }

    public boolean isGeoLabelsEnabled() {
        return true;
    }

    /**
     * Accepts only directions 1 and 0, each mapped to its own fixed count; any other value throws
     * IllegalArgumentException.
     */
    @Override
    public int getCountFor(int refreshDirection) {
        switch (refreshDirection) {
        case 1:
            return 0xcb;
        case 0:
            return 0xcd;
        default:
            throw new IllegalArgumentException("Invalid refresh direction " + refreshDirection);
        }
    }

    /**
     * Like getItemsInOrder, this ignores the order and returns getItems().
     */
    @Override
    public MediaQuerySource getItemsSortedBy(ThumbnailsGridViewController.ViewOrder viewOrder) {
        return getItems();
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    public String getMediaType() {
        return null;
    }

    @Override
    public ItemPlayer getItemPlayer() {
        return itemPlayer;
    }

    /**
     * Builds a new task on each call, using the configuration from Controller.getInstance() rather
     * than the field set in initialize. Returns null when the handler is not a
     * MediaSourceProvider.
     */
    @Override
    public SyncTask getSyncParams() {
        SyncTask task = null;
        if (syncHandler instanceof MediaSourceProvider) {
            MediaSourceProvider mediaProvider = (MediaSourceProvider)syncHandler;
            task = mediaProvider.createSyncTask(new SapiSyncSettings(Controller.getInstance().getConfiguration()));
        }
        return task;
    }

    @Override
    public String[] getFields() {
        return null;
    }
}
