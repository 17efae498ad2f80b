/*
 * Feeds the external video collection to the shared import pass and filters new videos by the
 * watched folders of the source factory, the same way images are filtered. It differs from the
 * image task mainly in its one-hour age threshold. That threshold keeps an invalid video stopping
 * the pass, and asking for a reschedule, for longer.
 */
package app.autoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

import java.util.concurrent.TimeUnit;

public class VideoImportTask extends MediaImportTask {

    public static final Uri contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    public VideoImportTask(Context context, Controller controller){
        super(context, controller);
    }

    @Override
    protected boolean isAllowedItem(Cursor itemCursor) {
        // With the source factory disabled nothing is allowed, so new videos are skipped while
        // modified ones are still imported with the handler disabled.
        if (!controller.getSourceFactory().isEnabled()) {
            return false;
        }

        String itemName = null;
        int itemBucketId = itemCursor.getInt(
                itemCursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_ID));
        String itemBucketName = null;
        // Before Android Q the relative path and bucket display name columns are not projected, so
        // only the bucket id is read.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            itemName = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Video.VideoColumns.RELATIVE_PATH));
            itemBucketName = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME));
        }

        return controller.getSourceFactory().isFolderWatched(itemBucketId, itemBucketName, itemName);
    }

    // Videos get a longer age threshold than the other items
    @Override
    protected long getAgeThreshold() {
        // Example: an invalid video added 30 minutes ago is under 3,600,000 ms old, so call stops
        // and reports a reschedule. An image of the same age is past the one-minute default and is
        // skipped.
        return TimeUnit.HOURS.toMillis(1);
    }

    @Override
    protected String[] getProjection() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.RELATIVE_PATH,
                    MediaStore.Video.VideoColumns.DATA,
            };
        } else {
            return new String[]{
                    MediaStore.Video.VideoColumns.BUCKET_ID,
                    MediaStore.Video.VideoColumns.SIZE,
                    MediaStore.Video.VideoColumns._ID,
                    MediaStore.Video.VideoColumns.DATE_MODIFIED,
                    MediaStore.Video.VideoColumns.DATE_ADDED,
                    MediaStore.Video.VideoColumns.DATA,
            };
        }
    }

    @Override
    protected int getBatchSize() {
        return 2048;
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }

}
