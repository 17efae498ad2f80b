package com.gallavio.android;

import android.content.Context;

import com.gallavio.util.MediaFolder;

import app.android.AndroidMediaUtils;

/**
 * State that the sources share for the whole process: the frame that imported media is scaled to
 * and the frame of their thumbnails, read once from the device's display resources.
 */
public class SharedState {

    private final Context context;
    private final AndroidConfiguration settings;

    private MediaFolder mediaFolder;
    private MediaFolder thumbnailFolder;

    public SharedState(Context context, AndroidConfiguration settings, AndroidCustomization customization) {
        this.context = context;
        this.settings = settings;
    }

    public synchronized MediaFolder getMediaFolder() {
        if (mediaFolder == null) {
            mediaFolder = new AndroidMediaUtils(context).getPreviewSize();
        }
        return mediaFolder;
    }

    public synchronized MediaFolder getThumbnailFolder() {
        if (thumbnailFolder == null) {
            thumbnailFolder = new AndroidMediaUtils(context).getThumbnailSize();
        }
        return thumbnailFolder;
    }

    /**
     * Forgets the shared state of the signed-out user: the frames are read again and the settings
     * go back to the defaults of the customization.
     */
    public synchronized void clear() {
        mediaFolder = null;
        thumbnailFolder = null;
        settings.resetToDefaults();
    }
}
