/*
 * Keeps each item record of a source's table in step with what is on the device. When a record
 * changes, it checks whether the item's content uri or file path still resolves. Depending on the
 * result it leaves the record alone, stores a path found by a media-type resolver, clears the
 * record's paths or deletes the record. onTableReset opens the source table, selects rows with a
 * filter on item_path (and on item_uri from Android Q) and passes each row through onTupleChanged.
 * Paths are resolved through findMediaHandler, then getHandlerForType, then the key resolver of
 * the media type's plugin, built with the stored controller and context.
 */
package app.plugins;

import android.net.Uri;
import android.os.Build;

import app.mediametadata.MediaMetadataUtils;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.TableObserver;
import com.gallavio.client.storage.Cursor2;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.client.storage.TableFilter;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.File;

import media.plugin.ContentKeyResolver;
import media.plugin.MediaTypePluginManager;

/**
 * Table observer that checks whether the items of a source still exist locally
 * and refreshes their local paths.
 */
public class LocalPathRefresher implements TableObserver {

    /**
     * The source.
     */
    private SyncSource source;

    /**
     * Main controller related to this source.
     */
    private Controller controller;

    /**
     * Passed unchanged, together with the controller, to each key resolver requested from a media
     * type plugin.
     */
    private Object context;

    /**
     * Build an instance of LocalPathRefresher.
     * @param source the source
     */
    public LocalPathRefresher(SyncSource source, Controller controller, Object context) {
        this.source = source;
        this.controller = controller;
        this.context = context;
    }


    private static final String LOG_TAG = "RefreshablePluginContentResolver";

    /**
     * Checks whether the item of the given tuple still exists locally,
     * then updates its local path, clears its paths or deletes it.
     *
     * @param newTuple the new tuple
     */
    @Override
    public void onTupleChanged(Record newTuple, Table t) {
        // Either argument may be null; the call then does nothing and no record is changed or
        // saved.
        if (newTuple == null || t == null) {
            return;
        }
        // Only records that MediaMetadataUtils reports as OMH origin are checked; all other
        // records are ignored.
        if (!MediaMetadataUtils.isOmhOrigin(newTuple)) {
            return;
        }
        // Records for which isUploadStatusFourOrEight is true are left untouched, whatever the
        // state of their local file.
        if(MediaMetadataUtils.isUploadStatusFourOrEight(newTuple))
            return;

        // From Android Q on, a stored content uri is the check; the file path and resolver are
        // used only when the record has no uri. Before Q, uris are never consulted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            String uri = MediaMetadataUtils.getItemUri(newTuple);
            if (StringUtil.isNotBlank(uri)) {
                try {
                    // Existence is asked of the app settings for the parsed uri. Anything thrown
                    // here or by the updates below is logged, and the record stays as it was.
                    boolean canRead = controller.getAppSettings().exists(Uri.parse(uri));
                    if (!canRead) {
                        // A missing item whose upload is complete keeps its record with its paths
                        // cleared. Any other missing item has its record deleted by key.
                        if (MediaMetadataUtils.isUploadComplete(newTuple)) {
                            MediaMetadataUtils.clearItemPaths(newTuple, t);
                        } else {
                            MediaMetadataUtils.deleteItem(newTuple.getKey(), t);
                        }
                    }
                } catch (Throwable t2) {
                    Logger.errorWithCause (LOG_TAG,()->{return getUriCheckFailedMessage();},t2);
                }
            } else {
                String current = MediaMetadataUtils.getItemPath(newTuple);
                if (StringUtil.isNotBlank(current)) {
                    File local = new File(current);
                    if (!local.exists()) {
                        if (MediaMetadataUtils.isUploadComplete(newTuple)) {
                            MediaMetadataUtils.clearItemPaths(newTuple, t);
                        } else {
                            MediaMetadataUtils.deleteItem(newTuple.getKey(), t);
                        }
                    }
                } else {
                    String path = resolveLocalPath(newTuple);
                    if (path != null) {
                        newTuple.setStringField(newTuple.getFieldIndex("item_path"), "file://" + path);
                        newTuple.setLongField(newTuple.getFieldIndex("item_remote_dirty"), 0L);
                        MediaMetadataUtils.saveItem(newTuple, t);
                    }
                }
            }
        } else {
            // Before Q, an existing file ends the check. Otherwise a resolved path that differs
            // from the stored one is written. If nothing resolves, a stored path leads to clear or
            // delete, and no path means no change.
            String current = MediaMetadataUtils.getItemPath(newTuple);
            if (StringUtil.isNotBlank(current)) {
                File local = new File(current);
                if (local.exists()) {
                    return;
                }
            }
            String path = resolveLocalPath(newTuple);
            if (path != null) {
                if (!path.equals(current)) {
                    newTuple.setStringField(newTuple.getFieldIndex("item_path"), "file://" + path);
                    newTuple.setLongField(newTuple.getFieldIndex("item_remote_dirty"), 0L);
                    MediaMetadataUtils.saveItem(newTuple, t);
                }
            } else if (StringUtil.isNotBlank(current)) {
                if (MediaMetadataUtils.isUploadComplete(newTuple)) {
                    MediaMetadataUtils.clearItemPaths(newTuple, t);
                } else {
                    MediaMetadataUtils.deleteItem(newTuple.getKey(), t);
                }
            }
        }
    }

    private static String getUriCheckFailedMessage() {
        return "Failed to check if item uri exists locally";
    }

    /**
     * Given a tuple containing metadata, delegates to the matching
     * resolver the lookup of the item local path.
     *
     * @param metadataTuple the metadata
     *
     * @return the local path, or null if there is no resolver
     */
    private String resolveLocalPath(Record metadataTuple) {

        // Returns the resolver's answer directly, so a resolver that finds nothing also yields
        // null and leaves the caller's record as it is.
        ContentKeyResolver handler = findMediaHandler(metadataTuple);
        if (handler != null) {
            return handler.resolveKey(metadataTuple);
        }
        return null;
    }

    private ContentKeyResolver findMediaHandler(Record metadataTuple) {
        // The media_type field selects the plugin; a record's type string must be one
        // MediaTypePluginManager knows.
        String type = metadataTuple.getStringField(metadataTuple.getFieldIndex("media_type"));
        return getHandlerForType(type);
    }

    private ContentKeyResolver getHandlerForType(String type) {
        // A resolver is requested from the plugin on each lookup, with the controller and context
        // given to this refresher.
        return MediaTypePluginManager.getPlugin(type).createKeyResolver(controller,context);
    }

    private String getErrorMessage() {
        return "Error updating local deletes on " + source.getLabel();
    }

    @Override
    public void onTableReset() {
        Table t = source.getTable();
        TableFilter filter = t.newChange();
        Cursor2 c = null;
        try {
            // The table is opened before the filtered query. The cursor is closed in finally, and
            // errors from close are ignored.
            t.open();
            filter.addCondition(t.getColumnIndex("item_path"), false, 7, "");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                filter.addCondition(t.getColumnIndex("item_uri"), false, 7, "");
            }
            // Rows may be saved, cleared or deleted by onTupleChanged while this cursor is still
            // being read. An exception stops the scan, so the remaining rows go unchecked until
            // the next reset.
            c = t.queryFiltered(filter);
            if(c != null) {
                while (c.hasMoreElements()) {
                    Record tuple = c.nextElement();
                    onTupleChanged(tuple, source.getTable());
                }
            }
        } catch (Exception e) {
            Logger.errorWithCause (LOG_TAG,()->{return getErrorMessage();},e);
        } finally {
            try {
                if(c != null) {
                    c.close();
                }
            } catch (Exception e) {}
        }
    }

}
