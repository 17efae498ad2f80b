/*
 * Connects audio to the media type plugin system by overriding its factories. Each display size
 * gets its own audio view class, the list view has marks disabled, and the grid view is null. Keys
 * are resolved through AudioFileQuery, built from the data argument cast to a Context. The cache
 * directory is the public Music folder, and the extra data is the external MediaStore audio URI.
 */
package com.gallavio.android.mediatype.audio;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.gallavio.android.activities.CollectionItemPreviewFragment;
import com.gallavio.android.activities.SourceHolderFragment;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.client.ui.view.ThumbnailView;

import app.display.BaseScreen;

import media.plugin.MediaTypePlugin;

import media.plugin.ContentKeyResolver;

import java.io.File;

public class AudioMediaType extends audio.AudioMediaType {

    @Override
    public Object getSourceKey() {
        return new CollectionItemPreviewFragment();
    }

    @Override
    public ThumbnailView createGridView(BaseScreen activity) {
        // No grid view exists for audio, so callers get null here.
        return null;
    }

    @Override
    public ThumbnailView createListView(BaseScreen activity) {
        // The same view class as the detail and large views, but with marks disabled.
        return new AudioThumbnailView((Activity) activity).disableMarks();
    }

    @Override
    public ThumbnailView createDetailView(BaseScreen activity) {
        return new AudioThumbnailView((Activity) activity);
    }

    @Override
    public Object getMetadata(Record r) {
        return new SourceHolderFragment();
    }

    @Override
    public ThumbnailView createCompactView(BaseScreen activity) {
        return new AudioLabelView((Activity) activity);
    }

    @Override
    public ThumbnailView createSmallView(BaseScreen activity) {
        return new AudioRowThumbnailView((Activity) activity);
    }

    @Override
    public ContentKeyResolver createKeyResolver(Controller controller,
                                                Object data) {
        // The data argument must be a Context, or the cast throws ClassCastException.
        return new AudioFileQuery(controller, (Context) data);
    }

    @Override
    public ThumbnailView createLargeView(BaseScreen activity) {
        return new AudioThumbnailView((Activity) activity);
    }

    @Override
    public ThumbnailView createPreviewView(BaseScreen activity) {
        return new MusicTrackThumbnailView((Activity) activity);
    }

    @Override
    public int getPriority() {
        return 3;
    }

    @Override
    public File getCacheDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
    }

    @Override
    public Object getExtraData() {
        return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    }
}
