/*
 * Turns a local database record or a remote JSON item into a MediaItem with an asset URI, a
 * creation date, an optional duration and, when present, parsed curation info. Both paths reject
 * an item by returning an empty Optional instead of throwing. The media sources use that empty
 * result to decide what to fetch remotely or to drop. Curation text is handed to
 * CurationInfoFactory with the raw media type string, and a failed parse just leaves the item
 * without curation info.
 */
package app.media2;

import android.net.Uri;

import com.gallavio.client.controller.CurationInfoProvider;
import com.gallavio.client.storage.Record;
import com.gallavio.upload.model.SupportedClientProperty;
import com.gallavio.util.StringUtil;
import com.gallavio.util.Logger;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import json.JsonArray;
import json.JsonObject;

import java.util.Optional;

import app.mediametadata.MediaMetadataUtils;

public class MediaItemFactory {
    /**
     * Lower-case extensions that exclude a local file. The check lower-cases the file's extension
     * before looking it up.
     */
    private static final Set<String> excludedExtensions = new HashSet<>();

    static {
        excludedExtensions.add("mov");
    }

    private static String localFileUri(String localPath) {
        return "file://localhost" + localPath;
    }

    public static Optional<MediaItem> createFromLocalItem(Record record) {
        MediaType mediaType;
        String uriStr;

        if (record == null) {
            return Optional.empty();
        }

        // There are three early rejections: no record, an excluded extension such as "CLIP.MOV"
        // (lower-cased to "mov"), and any record the metadata marks as a movie.
        if (!isAcceptableFile(record)) {
            return Optional.empty();
        }

        if (MediaMetadataUtils.isMovie(record)) {
            return Optional.empty();
        }

        long duration = 0L;

        String type = MediaMetadataUtils.getMediaTypeColumn(record);
        // A missing creation date defaults to 0, which later becomes a Date at the epoch rather
        // than null.
        long creationDate = record.getLong(record.getColumnIndex("creation_date"), 0L);
        if ("video".equals(type)) {
            mediaType = MediaType.VIDEO;
            duration = record.getLong(record.getColumnIndex("duration"), 0L);
            String path = MediaMetadataUtils.getItemPath(record);
            // Videos need their own file path, and no preview is considered. A blank path rejects
            // the item.
            if (!StringUtil.isNotBlank(path)) {
                return Optional.empty();
            }

            uriStr = localFileUri(path);
        } else {
            mediaType = MediaType.PHOTO;
            String previewPath = MediaMetadataUtils.getPreviewPath(record);
            String itemPath = MediaMetadataUtils.getItemPath(record);

            // Photos prefer the preview file and fall back to the original, each only if its path
            // is non-blank and the file exists on disk. With neither, the item is rejected.
            if (StringUtil.isNotBlank(previewPath) && fileExists(previewPath)) {
                uriStr = localFileUri(previewPath);
            } else if (StringUtil.isNotBlank(itemPath) && fileExists(itemPath)) {
                uriStr = localFileUri(itemPath);
            } else {
                return Optional.empty();
            }
        }

        MediaItem item = new MediaItem(mediaType, uriStr);
        item.setAssetUri(Uri.parse(uriStr));

        item.setCreationDate(new Date(creationDate));

        // Duration is set only when positive, so a video with no stored duration never has
        // setDuration called.
        if (mediaType.equals(MediaType.VIDEO) && duration > 0) {
            item.setDuration(duration);
        }

        CurationInfoProvider.CurationInfoUtil.readCurationInfo(record).ifPresent(curationJsonStr -> attachLocalCurationInfo(type, item, curationJsonStr));
        return Optional.of(item);
    }

    public static Optional<MediaItem> createFromRemoteJson(JsonObject jsonMediaItem) {
        MediaType mediaType;
        String uriStr;
        long duration = 0;

        if (jsonMediaItem == null) {
            return Optional.empty();
        }

        // Remote items without a mediatype are rejected before anything else is read.
        String type = jsonMediaItem.optString("mediatype");
        if (type == null) {
            return Optional.empty();
        }
        long creationDate = jsonMediaItem.optLong("creationdate", 0L);
        JsonArray thumbnails = jsonMediaItem.optArray("thumbnails");

        Optional<String> thumbnailUri = Optional.empty();
        // The first thumbnail's URL becomes the thumbnail URI. For photos with at least two
        // thumbnails, the second one is used as the asset itself.
        if (thumbnails != null && thumbnails.length() > 0) {
            thumbnailUri = Optional.of(thumbnails.optObject(0).optString("url"));
        }

        if ("video".equals(type)) {
            mediaType = MediaType.VIDEO;
            if (jsonMediaItem.has("metadata")) {
                JsonObject metadata = jsonMediaItem.optJsonObject("metadata");
                duration = metadata.optLong("duration", 0L);
            }

            // Videos prefer the playback URL and fall back to the plain URL when it is blank.
            uriStr = jsonMediaItem.optString("playbackurl");
            if (!StringUtil.isNotBlank(uriStr)) {
                uriStr = jsonMediaItem.optString("url");
            }
        } else {
            mediaType = MediaType.PHOTO;

            if (thumbnails != null && thumbnails.length() > 1) {
                JsonObject previewThumbnail = thumbnails.optObject(1);
                uriStr = previewThumbnail.optString("url");
            } else {
                uriStr = jsonMediaItem.optString("url");
            }
        }

        if (StringUtil.isBlank(uriStr)) {
            return Optional.empty();
        }

        String curationJson = null;
        JsonArray clientProperties = jsonMediaItem.optArray("clientproperties");
        if (clientProperties != null) {
            // The loop scans every property. A repeated curation entry overwrites the earlier one,
            // and a true is-movie flag rejects the item even after curation was found.
            for (int i = 0; i < clientProperties.length(); i++) {
                JsonObject clientProperty = clientProperties.optObject(i);
                String propertyName = clientProperty.optString("name");
                if (SupportedClientProperty.CURATION_INFO.getPropertyName().equals(propertyName)) {
                    curationJson = clientProperty.optString("value");
                } else if (SupportedClientProperty.IS_MOVIE.getPropertyName().equals(propertyName) && clientProperty.optBoolean("value")) {
                    return Optional.empty();
                }
            }
        }

        MediaItem item = new MediaItem(mediaType, uriStr);
        item.setAssetUri(Uri.parse(uriStr));
        final MediaItem itemFinal = item;
        thumbnailUri.ifPresent(url -> setThumbnailUri(itemFinal, url));

        item.setCreationDate(new Date(creationDate));

        // Remote duration comes only from the optional metadata object, which is read only for
        // videos. Photos keep 0 and never get a duration.
        if (duration > 0) {
            item.setDuration(duration);
        }

        CurationInfoProvider.CurationInfoUtil.decodeCurationInfo(curationJson).ifPresent(curationJsonStr -> attachRemoteCurationInfo(type, itemFinal, curationJsonStr));
        return Optional.of(item);
    }

    private static boolean fileExists(String localPath) {
        File file = new File(localPath);
        return file.exists();
    }

    private static boolean isAcceptableFile(Record record) {
        String fileName = MediaMetadataUtils.getStringColumn("name", record);
        String ext = StringUtil.getFileExtension(fileName);
        if (StringUtil.isNotBlank(ext)) {
            return !excludedExtensions.contains(ext.toLowerCase());
        }
        return true;
    }

    private static String localCurationMessage(String curationJsonStr) {
        return "Found local curation info: " + curationJsonStr;
    }

    private static void attachLocalCurationInfo(String type, MediaItem item, String curationJsonStr) {
        Logger.info("MediaItemFactory", () -> localCurationMessage(curationJsonStr));
        CurationInfoFactory.parseCurationInfo(curationJsonStr, type).ifPresent(item::setCurationInfo);
    }

    private static void setThumbnailUri(MediaItem item, String url) {
        item.setThumbnailUri(Uri.parse(url));
    }

    private static String remoteCurationMessage(String curationJsonStr) {
        return "Found remote curation info: " + curationJsonStr;
    }

    private static void attachRemoteCurationInfo(String type, MediaItem item, String curationJsonStr) {
        Logger.info("MediaItemFactory", () -> remoteCurationMessage(curationJsonStr));
        CurationInfoFactory.parseCurationInfo(curationJsonStr, type).ifPresent(item::setCurationInfo);
    }
}
