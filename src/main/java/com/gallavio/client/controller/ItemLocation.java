/*
 * Lazily resolves an item id within a sync source into its metadata record and a FileLocation for
 * playback. The table and metadata are loaded on first use, and the location starts as a
 * placeholder that getLocation replaces with one built from the metadata, its mime type and the
 * current transcode info. refreshUrls asks the source's MetadataRefresher for new transcode info
 * when an item lacks a guid, then reloads the record and rebuilds the location. EMPTY stands for
 * no item and never loads metadata.
 */
package com.gallavio.client.controller;

import com.gallavio.client.engine.MetadataRefresher;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.util.Logger;
import com.gallavio.util.TupleUtils;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

public class ItemLocation {

    public static final ItemLocation EMPTY = new ItemLocation(null, null);

    /**
     * Created before the constructor body runs, so the item source it attaches is still null;
     * getLocation compares against it by identity to tell an unresolved location.
     */
    public final DefaultLocation defaultLocation = new DefaultLocation(null, null, null, -1L);

    private final MetadataRefresher player;

    private SyncSource itemSource;

    private Long id;

    private Table table;

    private Record metadata;

    private PlaybackInfo xcodedInfo;

    private FileLocation location;

    public ItemLocation(Long id, SyncSource itemSource) {
        this.metadata = null; //Delay loading until we need it
        this.location = defaultLocation;
        this.xcodedInfo = null;
        this.id = id;
        this.itemSource = itemSource;
        // Refreshing is possible only when the source's underlying source is a MetadataRefresher;
        // otherwise player stays null and refreshUrls just logs an error.
        this.player = (itemSource != null && (itemSource.getSource() instanceof MetadataRefresher)) ? (MetadataRefresher) itemSource.getSource() : null;
    }

    static SyncSource itemSourceOf(ItemLocation itemLocation) {
        return itemLocation.itemSource;
    }

    private Table getTable() {
        if (table == null) {
            table = itemSource.getTable();
        }
        return table;
    }

    private String getMimeType(Record record) {
        // The record's own mime column wins; the transcode info's mime type is used only when that
        // column is null.
        String mime = record.getString(record.indexOf("mime"));
        if (mime == null) {
            if (xcodedInfo != null) {
                mime = xcodedInfo.getMimeType();
            }
        }
        return mime;
    }

    /**
     * Reads the table field directly, so metadata must have been loaded first, which getMetadata
     * ensures.
     */
    private boolean isMissingGuid(Record record) { return !record.hasValue(table.getColumnIndex("guid"));}


    public FileLocation getLocation() {
        // While metadata is missing, updateLocation leaves the placeholder, so every call retries
        // the lookup.
        if (location == defaultLocation) {
            updateLocation(null);
        }

        return location;
    }

    public Long getId() {
        return id;
    }

    public SyncSource getItemSource() {
        return itemSource;
    }

    public Record getMetadata() {
        if (metadata == null) {
            reloadMetadata();
        }

        return metadata;
    }

    public boolean needsRefresh() {
        // For a BaseSource, visibility of the location decides; any other non-null source always
        // needs refresh and a null source never does.
        return
                itemSource instanceof BaseSource ?
                (itemSource != null ? ((BaseSource) itemSource).isVisible(getLocation()) : false) :
                (itemSource != null ? true : false);
    }

    public void reload() {
        reloadMetadata();
        updateLocation(null);
    }

    public void refreshUrls() {
        if (Logger.isLoggable(3)) {
            Logger.trace("ItemLocation", "Refreshing urls from server for item " + this);
        }

        if (player == null) {
            Logger.error("ItemLocation", "null itemmetadatarefreher, unable to refresh metadata");
        } else if (TupleUtils.isDeleted(getMetadata()) || !isMissingGuid(getMetadata())) {
            // nothing to refresh
        } else {
            xcodedInfo = player.createView(getMetadata());
            Logger.debug("ItemLocation", "xcoded is " + xcodedInfo);
            // The record is reloaded after createView and before the location is rebuilt with the
            // new transcode info.
            reloadMetadata();
            updateLocation(xcodedInfo);
        }
    }

    protected void updateLocation(PlaybackInfo newState) {

        Record metadata = getMetadata();
        if (metadata == null) {
            return;
        }

        // With no new info, the transcode state of the current location is kept.
        if (newState == null) {
            newState = location.transcodeState;
            Logger.debug("ItemLocation" , "Keeping current xcoded");
        }

        if (Logger.isLoggable(2)) {
            Logger.debug("ItemLocation", "refreshLocationsFromTuple with xcoded = " + location.transcodeState);
        }

        String mimeType = getMimeType(metadata);
        FileLocation origin = FileLocation.fromCursor(metadata)
                .withTranscodeState(newState)
                .withMimeType(mimeType)
                .withItem(itemSource);

        setLocation(origin);
    }

    protected void reloadMetadata() {
        // EMPTY has no source, so getTable would dereference a null itemSource.
        if (this == ItemLocation.EMPTY) {
            // this is a hack to avoid making getTable() throw an exception
            metadata = null;
        } else {
            metadata = MediaMetadataUtils.findItemByKey(id, getTable());
        }
    }

    /**
     * Declared inner so each location can attach the owning item's source when built.
     */
    public abstract class BaseLocation extends FileLocation {
        public BaseLocation(String originUrl, String url, String mimeType, long networkInProgressToken) {
            super(originUrl, url, mimeType, networkInProgressToken);
            withItem(ItemLocation.itemSourceOf(ItemLocation.this));
        }
    }

    protected class DefaultLocation extends BaseLocation {

        public DefaultLocation(String originUrl, String url, String mimeType, Long needsNetworkToken) {
            super(originUrl, url, mimeType, needsNetworkToken);
        }
    }

    public void setLocation(FileLocation location) {
        this.location = location;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder
                .append(" id:        ").append(this.getId()).append("\n")
                .append(" full item: ").append(location).append("\n");
        return builder.toString();
    }

}
