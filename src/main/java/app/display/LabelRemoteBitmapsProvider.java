/*
 * Supplies a cover bitmap for a label, either from the remote metadata service or from a local
 * file cache. getCover picks the source by the cloud feature flag. The remote path requests
 * thumbnails, chooses between the first two, downloads the image and writes it to the cache file
 * that the offline path reads later. Both paths use one file-naming scheme under the message
 * helper's root directory and return null when no cover is found.
 */
package app.display;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.gallavio.client.controller.Controller;
import org.json.JSONException;
import com.gallavio.util.AppLogger;
import com.gallavio.util.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;

import app.dialog.PlatformLocator;
import json.JsonArray;
import json.JsonObject;
import app.network.MediaRemoteApi;

public class LabelRemoteBitmapsProvider {

    /**
     * A cache file name is this prefix plus the numeric label id, e.g. id 42 gives "COVER_42".
     */
    private final String coverPrefix = "COVER_";

    private final MediaRemoteApi metadataClient;

    public LabelRemoteBitmapsProvider(MediaRemoteApi metadataClient) {
        this.metadataClient = metadataClient;
    }

    private String buildCoverFileName(long labelId) {
        return coverPrefix + labelId;
    }

    /**
     * Only the first two entries are compared, a missing "size" counts as 0, and a tie goes to the
     * first. For example, sizes "120" and "300" pick entry 1, and a lone entry is always picked. A
     * non-numeric size makes parseInt throw, which the caller's catch handles.
     */
    private String pickThumbnailUrl(JsonArray result) throws JSONException {
        String urlToReturn = null;
        if (result == null || result.length() <= 0) {
            return null;
        }

        int bigger0SizeFactor = Integer.parseInt(result.getJsonObject(0).optString("size", "0"));
        int bigger1SizeFactor = (result.length() > 1) ? Integer.parseInt(result.getJsonObject(1).optString("size", "0")) : 0;
        if (bigger0SizeFactor >= bigger1SizeFactor) {
            urlToReturn = result.getJsonObject(0).getString("url");
        } else {
            urlToReturn = result.getJsonObject(1).getString("url");
        }
        return urlToReturn;
    }

    /**
     * The file is resolved through the Controller singleton on every call, under the message
     * helper's root directory.
     */
    private File getCoverFile(long labelRemoteId) {
        File cachePath = Controller.getInstance().getMessageHelper().getRootDir();
        return new File(cachePath, buildCoverFileName(labelRemoteId));
    }

    /**
     * Returns null when the file is absent. BitmapFactory.decodeFile also returns null for a file
     * it cannot decode.
     */
    private Bitmap loadCachedCover(long labelId) {
        File coverFile = getCoverFile(labelId);
        if (coverFile.exists()) {
            return BitmapFactory.decodeFile(coverFile.getPath());
        }
        return null;
    }

    /**
     * Requests only the "thumbnails" field for the label. A null result, a result with no
     * thumbnails, or any exception from the request, parsing or download gives null after the
     * failure is logged.
     */
    private Bitmap fetchRemoteCover(long labelId, String operationId) {
        try {
            String urlToDownload = null;
            Bitmap labelBitmap = null;
            JsonArray tpfields = new JsonArray();
            tpfields.put("thumbnails");

            JsonObject result = metadataClient.saveItem(labelId, tpfields, operationId);
            if (result != null) {
                boolean thumbnailPresent = result.has("thumbnails");
                JsonArray thumbnailResult = null;
                if (thumbnailPresent) {
                    thumbnailResult = result.getJsonArray("thumbnails");
                    urlToDownload = pickThumbnailUrl(thumbnailResult);
                }
            } else {
                AppLogger.errorWith("LabelRemoteBitmapsProvider", () -> {
                    return "unable to get item metadata for remote label " + operationId;
                });
            }

            if (urlToDownload != null) {
                labelBitmap = BitmapUtils.INSTANCE.downloadBitmap(urlToDownload);
                // Caching the download lets the offline branch of getCover find it later. A failed
                // write is only logged, and the bitmap is still returned.
                saveCover(labelBitmap, labelId);
                return labelBitmap;
            }
        } catch (Exception e) {
            AppLogger.errorWithCause("LabelRemoteBitmapsProvider", () -> {
                return "Failed to get album cover";
            }, e);
        }
        return null;
    }

    private void saveCover(Bitmap bitmap, long labelRemoteId) {
        File coverFile = getCoverFile(labelRemoteId);

        try (FileOutputStream fos = new FileOutputStream(coverFile)) {
            // JPEG at quality 90, so the cached copy is lossy and carries no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
        } catch (Exception ex) {
            AppLogger.errorWith("LabelRemoteBitmapsProvider", () -> {
                return "Unable to save bitmap to cache";
            });
        }
    }

    // Downloads the cover when online, otherwise reads it from the local cache
    public Bitmap getCover(long labelId, String labelRemoteId) {
        Bitmap cover;
        // The branch follows the cloud feature flag, not connectivity. With the flag on, a failed
        // download returns null without reading the cache.
        if (PlatformLocator.getFeatures().isCloudEnabled()) {
            cover = fetchRemoteCover(labelId, labelRemoteId);
        } else {
            cover = loadCachedCover(labelId);
        }
        return cover;
    }
}
