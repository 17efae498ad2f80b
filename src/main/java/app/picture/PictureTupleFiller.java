/*
 * Maps picture payloads into database records on top of MediaItemMapper, always running the
 * superclass handling first so these columns are written after the base mapping. On first handling
 * it stores the best thumbnail's aspect ratio as a percentage. On change it also reads the
 * payload's EXIF table into device maker, model, width, height and orientation columns, then
 * recomputes the aspect ratio, using the EXIF size when no thumbnail is available. thumbnailFormat
 * and previewFormat come from the superclass and steer which thumbnail counts as best.
 */
package app.picture;

import com.gallavio.client.source.FolderSource;
import com.gallavio.client.source.PayloadItem;
import com.gallavio.client.source.ScaleFactor;
import com.gallavio.client.storage.Record;
import com.gallavio.media.model.Item;
import com.gallavio.media.model.Thumbnail;
import com.gallavio.util.AppLogger;
import com.gallavio.util.Storage;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailUtil;

import java.util.Hashtable;

import app.media3.MediaItem2;

import media.plugin.MediaItemMapper;

public class PictureTupleFiller extends MediaItemMapper {

    /**
     * Log tag passed with every message this class writes.
     */
    private final String tag = "PictureTupleFiller";

    // Log messages
    private static String exifFoundMessage() {
        return "Found exif in picture metadata, saving to db";
    }

    private static String invalidExifWidthMessage(String exifWidth) {
        // These builders are handed to the logger as method references or lambdas rather than as
        // ready-built strings.
        return "Received invalid exif width " + exifWidth;
    }

    private static String invalidExifWidthDetail(String exifDetail) {
        // Used when the EXIF height string fails to parse.
        return "Received invalid exif width " + exifDetail;
    }

    public PictureTupleFiller(FolderSource source, Storage storage) {
        super(source, storage);
    }

    @Override
    public void handleItem(Record item, Item mediaResource) {
        super.handleItem(item, mediaResource);

        // Store the aspect ratio of the best thumbnail
        if (item.hasColumn("thumbnail_aspect_ratio")) {
            Thumbnail[] thumbnails = ThumbnailUtil.pickBestThumbnails(mediaResource.getThumbnails(), thumbnailFormat, previewFormat);
            // With no thumbnails, or a null first entry, the ratio is 0.0f, which is still
            // converted and stored rather than leaving the column untouched.
            float aspectRatio = (thumbnails.length > 0) && (thumbnails[0] != null) ?
                    ScaleFactor.ratioOf(thumbnails[0].getWidth(), thumbnails[0].getHeight()) : 0.0f;
            long percent = ScaleFactor.toPercent(aspectRatio);
            item.setNumber(item.getColumnIndex("thumbnail_aspect_ratio"), percent);
        }
    }

    @Override
    public void handleItemChange(Record dbItem, Record prevDbItem, PayloadItem payloadItem) {
        super.handleItemChange(dbItem, prevDbItem, payloadItem);

        // Read the exif data from the item and save it to the db
        MediaItem2 mediaResource = payloadItem.getPayload();
        // Raw Hashtable: each value read below is cast to String, so a non-String value under one
        // of these keys would throw ClassCastException.
        Hashtable exif = mediaResource.getExif();

        // Set default values
        long exifWidth = -1;
        long exifHeight = -1;

        if (exif != null) {
            AppLogger.debugWith(tag, PictureTupleFiller::exifFoundMessage);

            String exifDeviceModel = (String)exif.get("Model");
            String exifDeviceMaker = (String)exif.get("Make");
            String exifWidthString = (String)exif.get("Exif Image Width");
            String exifHeightString = (String)exif.get("Exif Image Length");
            String exifOrientation = (String)exif.get("Orientation");

            if (exifWidthString != null) {
                try {
                    // Any parse failure is caught and logged, so "4032" becomes 4032 while
                    // "4032px" leaves the width at -1.
                    exifWidth = Long.parseLong(exifWidthString);
                } catch (Exception e) {
                    AppLogger.errorWith(tag, () -> invalidExifWidthMessage(exifWidthString));
                }
            }
            if (exifHeightString != null) {
                try {
                    exifHeight = Long.parseLong(exifHeightString);
                } catch (Exception e) {
                    AppLogger.errorWith(tag, () -> invalidExifWidthDetail(exifHeightString));
                }
            }
            // A null maker or model becomes an empty string; otherwise every single quote is
            // removed, so "a'b" is stored as "ab".
            if (exifDeviceMaker == null) {
                exifDeviceMaker = "";
            } else {
                exifDeviceMaker = StringUtil.replaceAllOccurrences(exifDeviceMaker, "'", "");
            }
            if (exifDeviceModel != null) {
                exifDeviceModel = StringUtil.replaceAllOccurrences(exifDeviceModel, "'", "");
            } else {
                exifDeviceModel = "";
            }

            // These columns are only written when an EXIF table exists; orientation is stored
            // unchanged and may be null.
            dbItem.setString(dbItem.getColumnIndex("exif_device_model"), exifDeviceModel);
            dbItem.setString(dbItem.getColumnIndex("exif_device_maker"), exifDeviceMaker);
            dbItem.setNumber(dbItem.getColumnIndex("exif_width"), exifWidth);
            dbItem.setNumber(dbItem.getColumnIndex("exif_height"), exifHeight);
            dbItem.setString(dbItem.getColumnIndex("exif_orientation"), exifOrientation);
        }

        // Fall back to the exif size when no thumbnail is available
        if (dbItem.hasColumn("thumbnail_aspect_ratio")) {
            // Recomputed on every change: the best thumbnail wins, then the EXIF size, and 0.0f
            // when neither is usable.
            Thumbnail[] thumbnails = ThumbnailUtil.pickBestThumbnails(mediaResource.getThumbnails(), thumbnailFormat, previewFormat);
            float aspectRatio = 0.0f;
            if (thumbnails.length > 0 && thumbnails[0] != null) {
                aspectRatio = ScaleFactor.ratioOf(thumbnails[0].getWidth(), thumbnails[0].getHeight());
            } else if (exifWidth > 0 && exifHeight > 0) {
                // EXIF sizes are narrowed from long to int before the ratio is taken.
                aspectRatio = ScaleFactor.ratioOf((int)exifWidth, (int)exifHeight);
            }
            long percent = ScaleFactor.toPercent(aspectRatio);
            dbItem.setNumber(dbItem.getColumnIndex("thumbnail_aspect_ratio"), percent);
        }
    }
}
