/*
 * Configures the shared export flow for collages: JPEG files in the public Pictures directory,
 * collage alert text, the collage save event, and file names taken from the asset's file name.
 */
package app.media.export;

import android.os.Environment;

import com.gallavio.analytics.constants.Event;
import com.gallavio.util.StringUtil;
import com.altarel.realtimes.MediaItem;

import java.io.File;

import app.localization.MessageResolver;

public class CollageExporter extends MediaExporter {

    @Override
    protected String getSavedMessage(MessageResolver messageResolver) {
        return messageResolver.getString("collage_saved_snackbar_message");
    }

    @Override
    protected String getViewActionLabel(MessageResolver messageResolver) {
        return messageResolver.getString("collage_saved_snackbar_view_action");
    }

    /**
     * The title argument is ignored, so "collage.final.jpg" gives the base "collage.final" and
     * files such as "collage.final.jpg" or "collage.final(1).jpg".
     */
    @Override
    protected String sanitizeName(String name, String mediaName) {
        return StringUtil.stripLastExtension(mediaName);
    }

    @Override
    protected Event getSaveEvent() {
        return Event.COLLAGE_SAVE;
    }

    @Override
    protected String getExtension() {
        return "jpg";
    }

    @Override
    protected File getSaveDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }

    @Override
    protected String getMediaType() {
        return "picture";
    }

    /**
     * Returning the asset path makes the record's thumbnail and preview point at the source asset.
     * On API 29+ the source file then equals the thumbnail path, so it is kept after import.
     */
    @Override
    protected String getThumbnailPath(MediaItem mediaItem) {
        return super.getAssetPath(mediaItem);
    }

}
