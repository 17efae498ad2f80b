package com.altarel.realtimes;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.altarel.realtimes.photoutils.editor.PhotoEditorOptions;

import java.io.File;

import app.media4.PhotoEditorIntentFactory;

/**
 * Helper class for starting the photo editor.
 */
public class MediaItemEditor {

    private Activity activity;

    public MediaItemEditor(Activity activity) {
        this.activity = activity;
    }

    /**
     * Starts the Photo Editor with given MediaItem and options
     * @param mediaItem Photo to edit, must be of type PHOTO
     * @param options - PhotoEditor options
     * @param requestCode request code to be returned in onActivityResult
     * @exception RealTimesException Generic SDK exception
     */
    @Deprecated
    public void startPhotoEditor(MediaItem mediaItem, PhotoEditorOptions options, int requestCode) throws RealTimesException {
        startPhotoEditor(mediaItem, options, requestCode, null);
    }

    /**
     * Starts the Photo Editor with given MediaItem and options
     * @param mediaItem Photo to edit, must be of type PHOTO
     * @param options - PhotoEditor options
     * @param requestCode request code to be returned in onActivityResult
     * @param saveLocation the save directory used when the options have none. If null, the public Downloads directory is used.
     * @see PhotoEditorOptions#setSaveDir(File)
     * @exception RealTimesException Generic SDK exception
     */
    @Deprecated
    public void startPhotoEditor(MediaItem mediaItem, PhotoEditorOptions options, int requestCode, File saveLocation) throws RealTimesException {

        // Validation runs first, so a rejected item throws before the options object is touched.
        if(mediaItem == null || mediaItem.getAssetUri() == null || mediaItem.getMediaType() != MediaType.PHOTO) {
            throw new RealTimesException("Error starting photo editor: media item must be valid photo.");
        }

        // options must be non-null. Its own save dir wins, then saveLocation, then the public
        // Downloads directory.
        File saveDir = options.getSaveDir();

        if(saveDir == null) {

            if(saveLocation != null) {
                saveDir = saveLocation;
            } else {
                saveDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            }

            // The chosen directory is written back into the caller's options, so a later call with
            // the same object reuses it.
            options.setSaveDir(saveDir);
        }

        // The key is checked only after the save dir is resolved, so options may already hold the
        // new directory when this throws.
        RealTimesSDK.validateKey();

        String photoUri = mediaItem.getAssetUri().toString();
        String sdkCallerName = "App";
        Intent photoEditorActivityIntent = PhotoEditorIntentFactory.createIntent(activity, photoUri, options, sdkCallerName);

        activity.startActivityForResult(photoEditorActivityIntent, requestCode);

    }
}
