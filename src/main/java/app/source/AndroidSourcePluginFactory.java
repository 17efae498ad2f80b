/*
 * Maps a numeric source type to a new AndroidSourcePlugin and gives it the factory's Context. Only
 * 512, 256 and 2048 produce a source; any other value logs an error and returns null, so callers
 * must handle null.
 */
package app.source;

import android.content.Context;

import app.files.FileMediaSource;
import app.music.MusicMediaSource;
import com.gallavio.android.source.media.gallery.GallerySource;
import com.gallavio.client.source.BaseSource;
import com.gallavio.client.source.SourceFactory;
import com.gallavio.util.Logger;

public class AndroidSourcePluginFactory implements SourceFactory {

    private final Context context;

    public AndroidSourcePluginFactory(Context context) {
        this.context = context;
    }

    @Override
    public BaseSource createSource(int type) {
        AndroidSourcePlugin result = null;
        switch (type) {
            case 512:
                result = new MusicMediaSource();
                break;
            case 256:
                result = new FileMediaSource();
                break;
            case 2048:
                result = new GallerySource();
                break;
            default:
                Logger.errorWith("AndroidSourcePluginFactory", "Cannot find plugin for source: " + type);
                return null;
        }

        // The context is set before returning because AndroidSourcePlugin.initialize throws
        // IllegalStateException when no context has been set.
        result.setContext(context);
        return result;
    }
}
