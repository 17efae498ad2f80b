/*
 * Resolves where an item can be opened from (local path, local URI, remote path or transcoded
 * playback URL) and which MIME type to report. The constructor normalises the raw strings, and
 * fromCursor reads them from a Record's columns. withItem, withTranscodeState and withMimeType
 * attach optional context afterwards. getLocation and getMimeType read this combined state at call
 * time. An active transcode overrides the remote address and the stored MIME type. A missing MIME
 * type is inferred from the stored item's name, then from the location, then from the item's media
 * type plugin.
 */
package com.gallavio.client.controller;

import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import app.dialog.FileNameParser;
import app.dialog.PlatformLocator;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import media.plugin.MediaTypePluginManager;

public class FileLocation {

    /**
     * Stays null until withItem is called. Without it, the name lookup and the media-type fallback
     * in inferMimeType both yield nothing.
     */
    private SyncSource storedItem = null;
    private String localPath = null;
    private String localUri = null;
    protected String remotePath = null;
    protected String mimeType = null;

    /**
     * Starts as PlaybackInfo.EMPTY, and withTranscodeState ignores null, so this field is never
     * null and is queried without checks.
     */
    protected PlaybackInfo transcodeState = PlaybackInfo.EMPTY;

    protected FileLocation(String localPath, String localUri, String remotePath, long itemId) {

        if (StringUtil.isNotBlank(localPath)) {
            if (localPath.startsWith("file://") && localPath.length() > "file://".length()) {
                this.localPath = localPath.substring("file://".length());
            } else if (localPath.startsWith("/")) {
                this.localPath = localPath;
            }
        } else {
            this.localPath = null;
        }
        // Blank values become null, so hasRemoteSource and hasLocalSource only need a null test.
        if (StringUtil.isNotBlank(remotePath)) {
            this.remotePath = remotePath;
        } else {
            this.remotePath = null;
        }
        if (StringUtil.isNotBlank(localUri)) {
            this.localUri = localUri;
        } else {
            this.localUri = null;
        }
        this.itemId = itemId;
    }

    public static FileLocation fromCursor(Record result) {
        String localPath = result.getString(result.getColumnIndex("item_path"));
        String localUri = result.getString(result.getColumnIndex("item_uri"));
        String remotePath = result.getString(result.getColumnIndex("item_remote_url"));
        String mimeType = result.getString(result.getColumnIndex("mime"));

        // The record's id is cast to Long and unboxed into itemId; a null id would fail here.
        return new FileLocation(localPath, localUri, remotePath, (Long) result.getId() )
                .withMimeType(mimeType);
    }

    /**
     * Looks up the item's record in the stored item's table by id and returns its "name" column.
     * Returns null when there is no stored item or no matching record.
     */
    private String lookupItemName(long itemId) {
        if (getStoredItem() != null) {
            Record result = MediaMetadataUtils.findItemByKey(itemId, getStoredItem().getTable());
            if (result != null) {
                return result.getStringValue(result.getColumnIndex("name"));
            }
        }
        return null;
    }

    /**
     * Tries three sources in order and stops at the first non-blank result: the extension of the
     * item's stored name, then the name parsed from getLocation(), then the media type plugin
     * category. May still return null or blank.
     */
    private String inferMimeType() {
        String mime = null;
        FileNameParser parser = PlatformLocator.getNameParser();

        String name = lookupItemName(itemId);
        if (StringUtil.isNotBlank(name) && StringUtil.isNotBlank(parser.getExtension(name))) {
            mime = parser.stripExtension(parser.getExtension(name));

            if (Logger.isLoggable(2)) {
                Logger.debug(TAG, "MIME type inferred from filename is  " + mime);
            }
        }

        if (StringUtil.isBlank(mime)) {
            mime = parser.stripExtension(parser.getNameFromUrl(getLocation()));
            if (Logger.isLoggable(2)) {
                Logger.debug(TAG, "MIME type inferred from  url is  " + mime);
            }
        }

        if (StringUtil.isNotBlank(mime)) {
            if (Logger.isLoggable(2)) {
                Logger.debug(TAG, "MIME type inferred as " + mime);
            }
        } else {
            // Last fallback, reached only when a stored item and its record exist: the category of
            // the plugin registered for the record's "media_type" column.
            if (getStoredItem() != null) {
                Record result = MediaMetadataUtils.findItemByKey(itemId, getStoredItem().getTable());
                if (result != null) {
                    mime = MediaTypePluginManager.getPlugin(result.getStringValue(result.getColumnIndex("media_type"))).getCategory();
                }
            }
        }
        return mime;
    }

    private String transcodedMimeLogMessage() {
        return "Using MIME type of transcoded version" + transcodeState.getMimeType();
    }

    private String storedMimeLogMessage() {
        return "Using stored MIME type: " + mimeType;
    }

    private String transcodedUrlLogMessage() {
        return "Using URL of transcoded version: " + transcodeState.getPlaybackUrl();
    }

    private static String unknownTranscodedMimeLogMessage() {
        return "MIME type of transcoded version is unknown";
    }

    private static String noLocalPathLogMessage() {
        return "No local path available";
    }

    private static String noAddressLogMessage() {
        return "No local or remote address available";
    }

    private final long itemId;

    private static final String TAG = "FileLocation";

    public FileLocation withItem(SyncSource storedItem) {
        this.storedItem = storedItem;
        return this;
    }

    public FileLocation withTranscodeState(PlaybackInfo transcodeState) {
        if (transcodeState != null) {
            this.transcodeState = transcodeState;
        }
        return this;
    }

    public String getLocalPath() {
        return localPath;
    }

    /**
     * While transcoding, the stored mimeType is ignored. The transcoded MIME type is used, or an
     * inferred one when it is unknown. Otherwise the stored value wins unless it is blank.
     */
    public String getMimeType() {
        if (transcodeState.isTranscoding()) {
            if (transcodeState.hasMimeType()) {
                Logger.debugWith(TAG, this::transcodedMimeLogMessage);
                return transcodeState.getMimeType();
            }
            Logger.debugWith(TAG, FileLocation::unknownTranscodedMimeLogMessage);
            return inferMimeType();
        }

        if (StringUtil.isBlank(mimeType)) {
            return inferMimeType();
        } else {
            Logger.debugWith(TAG, this::storedMimeLogMessage);
            return mimeType;
        }
    }

    public String getLocation() {
        if (localUri != null) {
            return localUri;
        }
        if (hasLocalSource()) {
            return "file://" + getLocalPath();
        } else if (hasRemoteSource()) {
            Logger.debugWith(TAG, FileLocation::noLocalPathLogMessage);
            if (transcodeState.isTranscoding()) {
                Logger.debugWith(TAG, this::transcodedUrlLogMessage);
                return transcodeState.getPlaybackUrl();
            } else {
                return getRemotePath();
            }

        } else {
            Logger.debugWith(TAG, FileLocation::noAddressLogMessage);
            return null;
        }
    }

    public SyncSource getStoredItem() {
        return storedItem;
    }

    public String getRemotePath() {
        return remotePath;
    }

    public boolean hasLocalSource() {
        return localPath != null || localUri != null;
    }

    /**
     * A local source is either a path or a URI; the "only" checks are true when exactly one side
     * exists.
     */
    public boolean isLocalOnly() {
        return hasLocalSource() && !hasRemoteSource();
    }

    public boolean hasRemoteSource() {
        return remotePath != null;
    }

    public boolean isRemoteOnly() {
        return hasRemoteSource() && !hasLocalSource();
    }

    public boolean isTranscoding() {
        return transcodeState.isTranscoding();
    }

    /**
     * False whenever any local copy exists; otherwise the result depends only on whether the
     * transcode is pending, not on the remote path.
     */
    public boolean isTranscodedOnly() {
        if (hasLocalSource()) {
            return false;
        }

        return transcodeState.isPending();
    }

    @Override
    public String toString() {
        return "localPath=" + localPath + " localUri=" + localUri + " remote=" + remotePath + " xcoded=" + transcodeState.getPlaybackUrl();
    }

    public FileLocation withMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
}
