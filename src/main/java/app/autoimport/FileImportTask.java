/*
 * Runs the shared import pass of MediaImportTask over the external files collection, with no size
 * or path validity check.
 */
package app.autoimport;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.gallavio.client.controller.Controller;

public class FileImportTask extends MediaImportTask {

    public static final Uri contentUri = MediaStore.Files.getContentUri("external");

    public FileImportTask(Context context, Controller controller){
        super(context, controller);
    }

    /**
     * Always false, so handleNewItem skips rows whose added time is at or after their modified
     * time, while modified rows are still imported with the handler disabled.
     */
    @Override
    protected boolean isAllowedItem(Cursor cursor) {
        return false;
    }

    @Override
    protected boolean isInvalidItem(Cursor cursor) {
        // no check for files
        return false;
    }

    @Override
    protected String[] getProjection() {
        return new String[]{
                MediaStore.Files.FileColumns.SIZE,
                MediaStore.Files.FileColumns.DATE_MODIFIED,
                MediaStore.Files.FileColumns.DATE_ADDED,
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns._ID,
        };
    }

    @Override
    protected int getBatchSize() {
        // This value is also the key passed to the task queue's getPlugin.
        return 256;
    }

    @Override
    protected Uri getContentUri() {
        return contentUri;
    }
}
