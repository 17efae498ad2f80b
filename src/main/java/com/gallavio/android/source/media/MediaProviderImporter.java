/*
 * Imports images into local storage, selected either by bucket ids or by bucket names. For each
 * source URI of the MediaSourcePlugin it queries the content provider for id, data path, display
 * name and size, newest modified first. It then hands the cursor to a ProviderItemImporter, which
 * closes it afterwards. The results are combined across URIs, and an import report is sent once if
 * any URI imported something.
 */
package com.gallavio.android.source.media;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore.Images.ImageColumns;

import analytics.AnalyticsManager;

import reporting.ImportReporter;

import com.gallavio.client.source.BaseSource;
import com.gallavio.contentprovider.ContentProviderQuery;
import com.gallavio.contentprovider.media.MediaContentProviderQuery;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.Logger;

import java.util.List;
import java.util.Vector;

/**
 * Imports media items from the Android content provider into the local storage.
 */
public class MediaProviderImporter {
    
    private static final String TAG_LOG = "MediaProviderImporter";

    private final Context context;
    private final BaseSource source;

    public MediaProviderImporter(BaseSource source, Context context) {
        this.source = source;
        this.context = context;
    }
 
    public boolean importFromIds(final List<Integer> ids, final SizeLimiter sizeLimit) {
        // The cast requires the source to be a MediaSourcePlugin; any other BaseSource throws
        // ClassCastException.
        Vector<Uri> uris = ((MediaSourcePlugin)source).getSourceUris();
        
        if (uris == null || uris.isEmpty()) {
            Logger.debugWith(TAG_LOG, this::missingProviderLogMessage);
            return false;
        }
        boolean some = false;
        for (Uri uri: uris) {
            // The query runs before "|| some", so every URI is processed even after an earlier one
            // succeeded.
            if (queryIdsAndImport(uri, ids, sizeLimit) || some) {
                some = true;
            }
        }
        if (some) {
            showSyncStatus();
        }
        return some;
    }

    public boolean importFromPaths(final List<String> paths, final SizeLimiter sizeLimit) {
        Vector<Uri> uris = ((MediaSourcePlugin)source).getSourceUris();
        
        if (uris == null || uris.isEmpty()) {
            Logger.debugWith(TAG_LOG, this::missingProviderMessage);
            return false;
        }
        boolean some = false;
        for (Uri uri: uris) {
            // Same pattern as importFromIds: one URI succeeding is enough for a true result and a
            // report.
            if (queryPathsAndImport(uri, paths, sizeLimit) || some) {
                some = true;
            }
        }
        if (some) {
            showSyncStatus();
        }
        return some;
    }

    private String missingProviderMessage() {
        return "No media provider found for source: " + source.getName();
    }

    private String missingProviderLogMessage() {
        return "No media provider found for source: " + source.getName();
    }

    private void showSyncStatus() {
        // Sends a single import report for the source with the flag false.
        new ImportReporter(AnalyticsManager.monitor).reportImport(false, source);
    }

    private boolean queryPathsAndImport(final Uri uri, final List<String> paths, final SizeLimiter sizeLimit) {
        String[] projection = new String[] {
                ImageColumns._ID,
                ImageColumns.DATA, 
                ImageColumns.DISPLAY_NAME,
                ImageColumns.SIZE
        };
        // Filters by bucket names, so paths must match names the provider stores; a null cursor
        // counts as nothing imported.
        final Cursor imageCursor = new MediaContentProviderQuery(this.context)
            .queryByBucketNames(uri, projection, ImageColumns.DATE_MODIFIED, ContentProviderQuery.SortDirection.DESCENDING, null, paths);
        if (imageCursor == null) {
            return false;
        }
        return importCursor(uri, imageCursor, sizeLimit);
    }
    
    private boolean queryIdsAndImport(final Uri uri, final List<Integer> ids, final SizeLimiter sizeLimit) {
        String[] projection = new String[] {
                ImageColumns._ID,
                ImageColumns.DATA, 
                ImageColumns.DISPLAY_NAME,
                ImageColumns.SIZE
        };
        // Filters by bucket ids; a null cursor counts as nothing imported for this URI.
        final Cursor imageCursor = new MediaContentProviderQuery(this.context)
            .queryByBucketIds(uri, projection, ImageColumns.DATE_MODIFIED, ContentProviderQuery.SortDirection.DESCENDING, null, ids);
        if (imageCursor == null) {
            return false;
        }
        return importCursor(uri, imageCursor, sizeLimit);
    }
    
    private boolean importCursor(final Uri uri, final Cursor imageCursor, final SizeLimiter sizeLimit) {
        // A new importer and item handler are built for each cursor, so no state carries over
        // between URIs.
        final ProviderItemImporter importer = new ProviderItemImporter(source, new LocalItemHandler(source, context));
        // The cursor is closed on success and on failure; any exception is logged and counts as
        // nothing imported.
        try(imageCursor) {
            return importer.importItems(uri, imageCursor, sizeLimit);
        } catch (Exception e) {
            Logger.errorWithCause(TAG_LOG, MediaProviderImporter::cursorErrorMessage, e);
            return false;
        }
    }

    private static String cursorErrorMessage() {
        return "Error while adding media cursor.";
    }

}
