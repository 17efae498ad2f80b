package resolver;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

import media.plugin.ContentKeyResolver;

/**
 * Resolves an item of the cloud to the local file of the same media on the device, by querying
 * the device's media store under the content URIs of the media type.
 */
public abstract class MediaStoreKeyResolver extends ContentKeyResolver {

    protected final Controller controller;
    protected final Context context;

    public MediaStoreKeyResolver(Controller controller, Context context) {
        this.controller = controller;
        this.context = context;
    }

    /** The media store URIs searched, in order. */
    protected abstract Uri[] getContentUris();

    /** The local path of the file matching the item, or null when there is none. */
    public abstract String findLocalPath(Record item);

    @Override
    public String resolveKey(Record record) {
        return findLocalPath(record);
    }

    /**
     * The value of the given column in the first row matching the selection, searching the content
     * URIs in order; null when no URI has a match.
     */
    protected String queryColumn(String[] projection, String selection, String[] selectionArgs, String column) {
        for (Uri uri : getContentUris()) {
            try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(cursor.getColumnIndexOrThrow(column));
                }
            }
        }
        return null;
    }
}
