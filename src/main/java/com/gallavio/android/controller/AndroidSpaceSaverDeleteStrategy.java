package com.gallavio.android.controller;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.gallavio.android.UriResolver;
import com.gallavio.android.source.media.MediaSource;
import com.gallavio.client.controller.SpaceSaverController;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.io.File;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

/**
 * Item filter that removes an item's local copy. accept returns true only when something was
 * removed or, from Android Q, the item is already gone.
 */
public class AndroidSpaceSaverDeleteStrategy implements SpaceSaverController.ItemFilter {

    private Context context;

    public AndroidSpaceSaverDeleteStrategy(Context context) {
        this.context = context;
    }

    @Override
    public boolean accept(SyncSource syncSource, Record record) {
        // From Android Q on, only the stored content uri is used; older versions work from the
        // file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return deleteFromMediaStore(record);
        }
        return deleteFromFiles(syncSource, record);
    }

    /**
     * Deletes an item through the media store entries matching its local path and, if none was deleted,
     * deletes the local file directly.
     * @param syncSource sync source of the item
     * @param record item meta data
     * @return true if an item was successfully deleted
     */
    private boolean deleteFromFiles(SyncSource syncSource, Record record) {
        String strippedFilePath = MediaMetadataUtils.getItemPath(record);
        String path = stripFilePrefix(strippedFilePath);

        Uri[] mediaUris = MediaSource.getUrisForSourceType(syncSource);
        for (Uri mediaUri : mediaUris) {
            boolean deleted = deleteByDataPath(path, mediaUri);
            if (deleted) {
                return true;
            }
        }
        // fall back to deleting the file directly
        try {
            // A missing file counts as not deleted and yields false.
            File localFile = new File(path);
            return localFile.exists()? localFile.delete() : localFile.exists();
        }
        catch (Exception e){}
        return false;
    }

    /**
     * Looks up the media store entry whose data column matches the given path and deletes it.
     * @param filePath stripped file path
     * @param mediaUri media uri
     * @return true if the entry was deleted
     */
    private boolean deleteByDataPath(String filePath, Uri mediaUri) {
        String[] projection = new String[]{"_id"};
        ContentResolver resolver = context.getContentResolver();
        // Matches rows whose _data column equals the path exactly; only the first matching row is
        // deleted.
        Cursor cursor = resolver.query(mediaUri, projection, "_data=?", new String[]{filePath}, null);
        if (cursor == null) {
            return false;
        }
        int count = cursor.getCount();
        if (count == 0) {
            cursor.close();
            return false;
        }
        cursor.moveToFirst();
        int id = cursor.getInt(cursor.getColumnIndex("_id"));
        cursor.close();
        // The row id is appended to the media uri, e.g. id 42 becomes that uri followed by "/42".
        final Uri deleteUri = ContentUris.withAppendedId(mediaUri, id);
        return context.getContentResolver().delete(deleteUri, null, null) > 0;
    }

    /**
     * Deletes an item by its media store uri. If UriResolver reports the uri as no longer existing,
     * the item is treated as already deleted.
     * @param record item record
     * @return true if the item was deleted or no longer exists
     */
    private boolean deleteFromMediaStore(Record record) {
        String mediaUri = MediaMetadataUtils.getItemUri(record);
        if (StringUtil.isNotBlank(mediaUri)) {
            try {
                Uri deletableUri = Uri.parse(mediaUri);
                // If UriResolver reports the uri as gone, the item counts as already deleted and
                // true is returned.
                if (isLocalDeleteRequired(deletableUri)) {
                    return context.getContentResolver().delete(deletableUri, null, null) > 0;
                }
                return true;
            } catch (Throwable failedToParseUri) {
                Logger.errorWithCause("AndroidSpaceSaverControllerDeleteStrategy", AndroidSpaceSaverDeleteStrategy::getDeleteErrorMessage, failedToParseUri);
                return false;
            }
        }
        return false;
    }

    private static String getDeleteErrorMessage() {
        return "Unable to delete item";
    }

    private boolean isLocalDeleteRequired(Uri uri) {
        UriResolver uriResolver = UriResolver.Companion.create(context);
        return uriResolver.exists(uri);
    }

    private String stripFilePrefix(String filePath) {
        if (filePath.startsWith("file://")) {
            return filePath.replace("file://", "");
        } else {
            return filePath;
        }
    }
}
