/*
 * Feeds the external image collection to the shared import pass and filters new images by the
 * watched-folder settings of the source factory. Its projection carries the columns that the base
 * class and isAllowedItem read. The relative path and bucket display name are added only from
 * Android Q.
 */
package app.autoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

public class ImageImportTask extends MediaImportTask {

    public static final Uri contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    public ImageImportTask(Context context, Controller controller){
        super(context, controller);
    }

    @Override
    protected boolean isAllowedItem(Cursor itemCursor) {
        // A disabled source factory rejects every row, so new images are skipped and modified ones
        // go through with the handler disabled.
        if (!controller.getSourceFactory().isEnabled()) {
            return false;
        }

        String itemName = null;
        int itemBucketId = itemCursor.getInt(
                itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_ID));
        String itemBucketName = null;
        // RELATIVE_PATH exists only from Android Q, so older devices pass the bucket id and two
        // nulls to isFolderWatched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            itemName = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.RELATIVE_PATH));
            itemBucketName = itemCursor.getString(itemCursor.getColumnIndex(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
        }

        return controller.getSourceFactory().isFolderWatched(itemBucketId, itemBucketName, itemName);
    }

    @Override
    protected String[] getProjection() {
        // Column order does not matter here, since every read in these classes looks the column up
        // by name through getColumnIndex.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns.RELATIVE_PATH,
                    MediaStore.Images.ImageColumns.DATA,
            };
        } else {
            return new String[]{
                    MediaStore.Images.ImageColumns.BUCKET_ID,
                    MediaStore.Images.ImageColumns.SIZE,
                    MediaStore.Images.ImageColumns.DATE_MODIFIED,
                    MediaStore.Images.ImageColumns.DATE_ADDED,
                    MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.DATA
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
