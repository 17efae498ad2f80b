/*
 * Media type for videos that supplies the video preview and metadata fragments, picks a thumbnail
 * view class for each display mode, and builds a VideoMediaQuery to find local files. Unlike
 * pictures, thumbnail loading hands the path straight to Storage.createThumbnail with no rotation
 * lookup. Cached files go to the shared Movies directory.
 */
package com.gallavio.android.mediatype.video;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import app.display.BaseScreen;
import app.media.video.VideoSource2;
import media.plugin.ContentKeyResolver;

import com.gallavio.android.activities.CollectionVideoItemPreviewFragment;
import com.gallavio.android.activities.VideoSourceHolderFragment;
import com.gallavio.android.mediatype.picture.MosaicVideoThumbnail;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.util.Storage;

import java.io.File;

public class VideoMediaType extends VideoSource2 {
    @Override
    public Object getSourceKey() {
        return new CollectionVideoItemPreviewFragment();
    }

    @Override
    public ThumbnailView createGridView(BaseScreen screen) {
        // DimensionVideoThumbnail already turns marks off in its constructor; disableMarks is
        // called on the result as well.
        return new DimensionVideoThumbnail((Activity)screen).disableMarks();
    }

    @Override
    public ThumbnailView createListView(BaseScreen screen) {
        return new VideoThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createLargeView(BaseScreen screen) {
        return new MosaicVideoThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createDetailView(BaseScreen screen) {
        return new VideoThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createPreviewView(BaseScreen screen) {
        // Previews use the mosaic view with the play image hidden and marks off.
        return new MosaicVideoNoPlayThumbnail((Activity)screen);
    }

    @Override
    public ThumbnailView createCompactView(BaseScreen screen) {
        // Compact mode is the plain video thumbnail with marks disabled.
        return new VideoThumbnail((Activity)screen).disableMarks();
    }

    @Override
    public ContentKeyResolver createKeyResolver(Controller controller, Object extra) {
        // extra must be a Context, or the cast throws ClassCastException.
        return new VideoMediaQuery(controller, (Context)extra);
    }

    @Override
    public boolean canLoadThumbnailFromPath(Storage storage, String localPath,
            int thumbWidth, int thumbHeight, ScaleFactor scaleFactor, Context applicationContext) {
        // Returns whatever createThumbnail reports; no second attempt is made.
        return storage.createThumbnail(localPath, thumbWidth, thumbHeight, scaleFactor);
    }

    @Override
    public ThumbnailView createSmallView(BaseScreen screen) {
        return new VideoThumbnail((Activity)screen);
    }

    @Override
    public Object getMetadata(Record record) {
        return new VideoSourceHolderFragment();
    }

    @Override
    public int getPriority() {
        return 1;
    }

    @Override
    public File getCacheDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    @Override
    public Object getExtraData() {
        return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
    }
}
