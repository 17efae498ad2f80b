/*
 * Media type for pictures that hands out the preview and metadata fragments, picks a thumbnail
 * view class for each display mode, and builds a PictureMediaQuery to map records to local files.
 * Thumbnail loading first reads the picture's rotation, from its media store row or else from its
 * EXIF tag. It then tries to save the thumbnail through Storage into the media store and falls
 * back to resizing the file. The cache directory and the extra data both point at shared external
 * picture locations.
 */
package com.gallavio.android.mediatype.picture;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import app.display.BaseScreen;
import app.picture.PictureSource;
import media.plugin.ContentKeyResolver;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.PictureSourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Logger;
import com.gallavio.util.Storage;

import java.io.File;

/**
 * The media type for the pictures
 */
public class PictureMediaType extends PictureSource {

    @Override
    public Object getSourceKey() {
        return new CollectionItemPreviewFragment();
    }

    /**
     * Grid mode uses LargePictureThumbnail, which fills its parent and has no border.
     */
    @Override
    public ThumbnailView createGridView(BaseScreen screen) {
        // The screen must be an Activity; any other BaseScreen fails here with a
        // ClassCastException. The same holds for every create*View method below.
        return new LargePictureThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createListView(BaseScreen screen) {
        return new PictureThumbnail((Activity)screen);
    }
    
    @Override
    public ThumbnailView createSmallView(BaseScreen screen) {
        return new PictureThumbnail((Activity)screen);
    }

    /**
     * Large mode uses the mosaic picture layout.
     */
    @Override
    public ThumbnailView createLargeView(BaseScreen screen) {
        return new MosaicPictureThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createDetailView(BaseScreen screen) {
        return new PictureThumbnail((Activity)screen);
    }

    /**
     * Previews fill their parent with marks turned off.
     */
    @Override
    public ThumbnailView createPreviewView(BaseScreen screen) {
        return new FillPictureThumbnail((Activity)screen);
    }
    
    @Override
    public Object getMetadata(Record record) {
        return new PictureSourceHolderFragment();
    }

    /**
     * Compact mode uses the fixed size from the formatter's thumbnail folder.
     */
    @Override
    public ThumbnailView createCompactView(BaseScreen screen) {
        return new SizedPictureThumbnail((Activity)screen);
    }    

    /**
     * extra must be a Context, or the cast throws ClassCastException.
     */
    @Override
    public ContentKeyResolver createKeyResolver(Controller controller, Object extra) {
        return new PictureMediaQuery(controller, (Context)extra);
    }

    @Override
    public boolean canLoadThumbnailFromPath(Storage storage,
                                    String path,
                                    int thumbWidth,
                                    int thumbHeight,
                                    ScaleFactor scaleFactor,
                                    Context applicationContext) {
        int rotation = readRotationAngle(path, applicationContext);
        // Because of the ||, resizeImage runs only when saveToMediaStore returns false, so at most
        // one fallback attempt is made.
        boolean ok = storage.saveToMediaStore(path, thumbWidth, thumbHeight, rotation, scaleFactor, applicationContext);
        return ok || storage.resizeImage(path, thumbWidth, thumbHeight, scaleFactor);
    }

    /**
     * Returns 90, 180 or 270 from EXIF, or whatever the ORIENTATION column holds on the media
     * store path; every other case leaves 0.
     */
    private static int readRotationAngle(String path, Context context) {

        ContentResolver cr = context.getContentResolver();
        int rotationAngle = 0;
        // The path is parsed as a URI and queried with an empty projection; a null cursor sends
        // the lookup to the EXIF branch instead.
        Cursor cursor = cr.query(Uri.parse(path), new String[] {},
            null, null, null);
        
        if (cursor != null) {
            try {
                // Only a single matching row is read; zero or several rows leave the angle at 0.
                if (cursor.getCount() == 1) {
                    cursor.moveToFirst();
                    rotationAngle = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                }
            } finally {
                cursor.close();
            }
        } else {
            try {
                // Any exception or StackOverflowError while reading EXIF is caught below and
                // leaves the angle at 0.
                ExifInterface ei = new ExifInterface(path);
                // A missing tag defaults to ORIENTATION_NORMAL, and flip or transpose values match
                // no branch, so both give 0.
                int exifRotation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (ExifInterface.ORIENTATION_ROTATE_90 == exifRotation) {
                    rotationAngle = 90;
                } else if (ExifInterface.ORIENTATION_ROTATE_180 == exifRotation) {
                    rotationAngle = 180;
                } else if (ExifInterface.ORIENTATION_ROTATE_270 == exifRotation) {
                    rotationAngle = 270;
                }
            }catch (Exception|StackOverflowError e) {
                // nothing to do
            }
        }
        if (Logger.isLoggable(Logger.INFO)) {
            Logger.info("AndroidPictureMediaTypePlugin", "Rotation angle found is " + rotationAngle);
        }
       return rotationAngle;
    }

    @Override
    public int getPriority() {
        return 4;
    }

    @Override
    public File getCacheDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public Object getExtraData() {
        return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }
}
