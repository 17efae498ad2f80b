/*
 * Maps a video content item into a storage record. After the inherited mapping, it writes the
 * duration, stores the transcoding status keyed by the item id, and, when the record has the
 * column, writes the aspect ratio of the best thumbnail as a percentage.
 */
package app.media.video;

import app.mediametadata.TranscodingRelation;
import app.media3.MediaItem2;
import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.PayloadItem;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.storage.Record;
import com.gallavio.media.model.Thumbnail;
import com.gallavio.util.Logger;
import com.gallavio.util.Storage;
import com.gallavio.util.ThumbnailUtil;

import java.util.Hashtable;

import media.plugin.MediaItemMapper;

/**
 * Video tuple values filler handler
 *
 */
public class VideoTupleFiller extends MediaItemMapper {

    /**
     * Tag used for error logs from this class.
     */
    private final String fillerName = "VideoTupleFiller";

    public VideoTupleFiller(FolderSource source, Storage mfm) {
        super(source, mfm);
    }

    @Override
    public void handleItemChange(Record item, Record updatedItem, PayloadItem contentItem) {
        super.handleItemChange(item, updatedItem, contentItem);
        MediaItem2 mediaItem = contentItem.getPayload();

        // Fill video duration from the item metadata
        long duration = -1;
        Hashtable metadata = mediaItem.getMetadata();
        if ((metadata != null) && metadata.containsKey("duration")) {
        	String sDuration = (String)metadata.get("duration");
            try {
                duration = Long.parseLong(sDuration);
            } catch(Exception ex) {
                Logger.errorWithCause(fillerName, "Invalid duration " + sDuration, ex);
            }
        }
        // Written on every change, so an older duration in the record is overwritten, even with
        // -1.
        item.put(item.getColumnIndex("duration"), duration);

        // Save video transcoding status
        TranscodingRelation transcodingStatus = new TranscodingRelation();
        // A new TranscodingRelation saves the status for every item, whatever columns the record
        // has.
        transcodingStatus.saveStatus(mediaItem.getId(), mediaItem.getTranscodingStatus());

        if (item.hasColumn("thumbnail_aspect_ratio")) {
            // Save video thumbnail aspect ratio
            Thumbnail[] thumbnails = ThumbnailUtil.pickBestThumbnails(mediaItem.getThumbnails(),
                                                                      thumbnailFormat,
                                                                      previewFormat);
            float ratio = 0;
            // The ratio stays 0 when no thumbnail is picked or the first slot is null.
            if ((thumbnails.length > 0) && (thumbnails[0] != null)) {
                ratio = ScaleFactor.ratioOf(thumbnails[0].getWidth(), thumbnails[0].getHeight());
            }
            item.put(item.getColumnIndex("thumbnail_aspect_ratio"),
                    ScaleFactor.toPercent(ratio));
        }
    }
}
