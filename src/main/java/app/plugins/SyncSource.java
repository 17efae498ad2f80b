/*
 * Contract shared by every source. It covers identity, configuration, sync state, item queries,
 * display templates, the backing table and the observer that keeps table rows current. The default
 * methods derive values from other members: the metadata table comes from getTable, the suffix,
 * message suffix and name key from getLabel, and the source type from getUri. An implementation
 * that overrides one of these changes it for every caller that goes through the default.
 */
package app.plugins;

import app.display.ScreenContainer;
import app.mediametadata.MetadataQuery;
import app.search.media.MediaQuerySource;


import com.gallavio.client.controller.ItemPlayer;
import com.gallavio.client.controller.ThumbnailsGridViewController;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.source.KeyResolver;
import com.gallavio.client.source.TableObserver;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.ui.ThumbnailsGridView;
import com.gallavio.sapisync.SyncTask;

import java.util.Map;
import java.util.Vector;


/**
 * Interface that defines the operations performed on any source.
 */
public interface SyncSource {

    /**
     * Also the key SourceManager files the source under and the suffix of the keys SourceConfig
     * stores.
     */
    int getId();

    SourceConfig getConfig();

    boolean isActive();

    ScreenContainer getTemplate();

    SyncTask getSyncParams();

    boolean isSyncable();

    app.sync.model.SyncSource getSource();

    boolean isSyncing();

    ScreenContainer getMediaCache();

    MediaQuerySource getItems();

    Table getTable();

    /**
     * SourceManager's neighbouring refresher is one such observer; it is told of changed rows and
     * table resets.
     */
    TableObserver getContentResolver();

    ItemPreviewDownloader createSyncEngine(Record record);

    MetadataQuery getAdapter(Record record);

    ItemPlayer getItemPlayer();

    boolean isReadOnly();

    boolean isEditable();

    boolean isVisible();

    String getUri();

    int getCountFor(int state);

    MediaQuerySource getItemsSortedBy(ThumbnailsGridViewController.ViewOrder viewOrder);

    ScreenContainer getTemplateData();

    KeyResolver getCache();

    String getTitle();

    String getLabel();

    String getName();

    /**
     * SourceManager hands out sources in ascending order of this value.
     */
    int getPriority();

    String[] getFields();

    MediaQuerySource getItemsInOrder(ThumbnailsGridViewController.ViewOrder viewOrder);

    ThumbnailsGridView.LayoutType getLayoutType();

    Vector<String> getKeys();

    Map<String, String> getProperties();

    /**
     * An extra capability of the source; none by default.
     */
    default extension.PluginExtension getExtension() {
        return null;
    }

    /**
     * The metadata table is the source's table.
     */
    default Table getMetadataTable() {
        return getTable();
    }

    /**
     * The suffix of the source's localized strings is its label.
     */
    default String getSuffix() {
        return getLabel();
    }

    default String getMessageSuffix() {
        // Both this and getNameKey go through getSuffix, so overriding getSuffix alone changes all
        // three.
        return getSuffix();
    }

    default String getNameKey() {
        return getSuffix();
    }

    /**
     * The source's type name, which a source keeps as its uri.
     */
    default String getSourceType() {
        // Relies on the uri holding the type name; a source whose uri differs must override this
        // method.
        return getUri();
    }
}
