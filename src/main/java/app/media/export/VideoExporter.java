/*
 * Exports videos as "mp4" files into the public Movies directory, with movie alert text and the
 * montage save event. After import it extends the record update: it marks the item as a movie,
 * stores the duration, and points thumbnail and preview at a randomly named copy of the thumbnail.
 * File names come from the sanitized title, or from the asset file name when there is no title.
 */
package app.media.export;

import android.os.Environment;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.storage.Record;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.FileConnection;
import com.gallavio.util.StringUtil;
import com.altarel.realtimes.MediaItem;

import java.io.File;
import java.util.UUID;

import app.localization.MessageResolver;
import app.mediametadata.MediaMetadataUtils;

public class VideoExporter extends MediaExporter {

    @Override
    protected void setThumbnails(MediaItem mediaItem, Record importedItem) {
        // The super call writes the original thumbnail path first; the lines below overwrite both
        // columns with the copy's path.
        super.setThumbnails(mediaItem, importedItem);

        MediaMetadataUtils.updateItemProperty(
                (Long) importedItem.getId(),
                getBitmapCache().getTable(),
                SupportedClientProperty.IS_MOVIE,
                String.valueOf(true)
        );

        importedItem.setLong(
                importedItem.getColumnIndex("duration"),
                mediaItem.getDuration()
        );
        
        String thumbnailCachePath = getThumbnailPath(mediaItem);

        String thumbnailPath = copyWithRandomName(thumbnailCachePath);

        importedItem.setString(importedItem.getColumnIndex("thumbnail_path"), thumbnailPath);
        importedItem.setString(importedItem.getColumnIndex("preview_path"), thumbnailPath);
    }

    /**
     * Copies into the same directory under a UUID name ending in ".jpg". Any exception returns the
     * input path unchanged; a null input makes new File throw, so null comes back and both columns
     * are written as null.
     */
    private String copyWithRandomName(String thumbnailCachePath) {
        try {
            File source = new File(thumbnailCachePath);
            String filename = UUID.randomUUID().toString() + ".jpg";
            File target = new File(source.getParent(), filename);
            new FileConnection(source).copyTo(target.getPath());
            return target.getPath();
        } catch (Exception e) {
            return thumbnailCachePath;
        }
    }

    /**
     * Example: "  My trip: day 1!  " trims to "My trip: day 1!", loses ":" and "!" to become "My
     * trip day 1", then becomes "My_trip_day_1". A title made only of removed characters leaves an
     * empty base, giving ".mp4".
     */
    @Override
    protected String sanitizeName(String videoName, String mediaName) {
        if (videoName != null) {
            return StringUtil.replaceAllOccurrences(
                    videoName.trim().replaceAll("[\\\\/:*?,.!%&\"<>|]", ""), // removes / \ ,  . * ? " % ! & : < > |
                    " ",
                    "_"
            );
        } else {
            return StringUtil.stripLastExtension(mediaName);
        }
    }

    @Override
    protected Event getSaveEvent() {
        return Event.MONTAGE_SAVE;
    }

    @Override
    protected String getSavedMessage(MessageResolver messageResolver) {
        return messageResolver.getString("movie_saved_snackbar_message");
    }

    @Override
    protected String getViewActionLabel(MessageResolver messageResolver) {
        return messageResolver.getString("movie_saved_snackbar_view_action");
    }

    @Override
    protected String getExtension() {
        return "mp4";
    }

    @Override
    protected File getSaveDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    }

    @Override
    protected String getMediaType() {
        return "video";
    }
}
