/*
 * Lists media folders by querying content URIs through the ContentResolver for an id and a name
 * column. Rows with camera-style names are dropped, and the rows of all URIs are merged into one
 * set keyed by bucket id.
 */
package app.watchfolder;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.gallavio.util.StringUtil;

import java.util.HashSet;
import java.util.Vector;

public class WatchFolderBucketQuery implements WatchFolderBucketProvider {

    private Uri[] uris;
    private String idColumn;
    private String nameColumn;
    private Context context;

    public WatchFolderBucketQuery(Context context, Uri[] uris, String idColumn, String nameColumn) {
        this.uris = uris;
        this.idColumn = idColumn;
        this.nameColumn = nameColumn;
        this.context = context;
    }

    /**
     * On API 29 and above every media row comes back, one per item, and getBuckets collapses the
     * repeats by id.
     */
    private Cursor queryCursor(Uri uri, String[] projection) {
        // Before API 29 the selection is used to inject a GROUP BY on the id column
        if (Build.VERSION.SDK_INT < 29)
            return context.getContentResolver().query(uri, projection, "1) GROUP BY (" + idColumn, null, null);
        else
            return context.getContentResolver().query(uri, projection, null, null, null);
    }

    private boolean isUserFolder(String name) {
        // Rejects blank names and names starting with dsc_, img_ or vid_ in any letter case.
        return StringUtil.isNotBlank(name) && !name.toLowerCase().startsWith("dsc_")
                && !name.toLowerCase().startsWith("img_")
                && !name.toLowerCase().startsWith("vid_");

    }

    @Override
    public Vector<WatchFolderBucket> getBuckets() {
        HashSet<WatchFolderBucket> set = new HashSet<>();
        for (Uri uri : uris) {
            // Closes the cursor after each URI and skips a null cursor.
            try (Cursor cursor = queryCursor(uri, new String[]{idColumn, nameColumn})) {

                if (cursor != null)
                    while (cursor.moveToNext()) {
                        String name = cursor.getString(cursor.getColumnIndex(nameColumn));
                        if (!isUserFolder(name))
                            continue;
                        Integer id = cursor.getInt(cursor.getColumnIndex(idColumn));
                        if (name != null)
                            set.add(new WatchFolderBucket(id, name));
                    }
            }
        }
        // The order of the returned list follows the set's hashing, not the query order.
        return new Vector<>(set);
    }
}
