/*
 * Exports photo-scan output, choosing each type-dependent setting from the PhotoScannerResultType
 * given at construction. PDF results are saved as "pdf" files of media type "file" in Documents;
 * any other type is saved as "jpg" pictures in Pictures. saveScanResults wraps each result URI in
 * a MediaItem and hands it to the inherited save flow, which records no analytics event for scans.
 */
package app.media.export;

import android.net.Uri;
import android.os.Environment;

import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.montage.PhotoScannerResultType;
import com.gallavio.util.StringUtil;
import com.altarel.realtimes.MediaItem;
import com.altarel.realtimes.MediaType;

import app.collage.PhotoScanResult;

import java.io.File;

import app.localization.MessageResolver;
import app.plugins.SyncSource;
import app.story.PlaybackHost;

import java.util.Optional;

public class PhotoScanExporter extends MediaExporter {

    /**
     * Fixed per instance. A null type takes the non-PDF branch everywhere, because each check
     * calls equals on the PDF constant.
     */
    private final PhotoScannerResultType scanResultType;

    public PhotoScanExporter(PhotoScannerResultType resultType) {
        scanResultType = resultType;
    }

    /**
     * Nothing is saved unless the result is OK. Each URI becomes a PHOTO item whose identifier and
     * asset URI both come from that URI, and each save runs asynchronously on its own.
     */
    public void saveScanResults(PhotoScanResult photoScanResult, Optional<PlaybackHost> host) {
        if (photoScanResult.isOk()) {
            for (Uri uri : photoScanResult.getUris()) {
                MediaItem mediaItem = new MediaItem(MediaType.PHOTO, uri.toString());
                mediaItem.setAssetUri(uri);
                save(mediaItem, host);
            }
        }
    }

    @Override
    protected String sanitizeName(String name, String mediaName) {
        return StringUtil.stripLastExtension(mediaName);
    }

    /**
     * Null tells trackSaveEvent to skip analytics for scans.
     */
    @Override
    protected Event getSaveEvent() {
        return null;
    }

    @Override
    protected String getExtension() {
        return PhotoScannerResultType.PDF.equals(scanResultType) ? "pdf" : "jpg";
    }

    @Override
    protected String getMediaType() {
        return PhotoScannerResultType.PDF.equals(scanResultType) ? "file" : "picture";
    }

    /**
     * The source type is chosen by result type, and the numbers are passed to the task queue as
     * is.
     */
    @Override
    protected SyncSource getBitmapCache() {
        return PhotoScannerResultType.PDF.equals(scanResultType) ?
                Controller.getInstance().getTaskQueue().getSourceOfType(256) :
                Controller.getInstance().getTaskQueue().getSourceOfType(2048);
    }

    @Override
    protected String getSavedMessage(MessageResolver messageResolver) {
        return PhotoScannerResultType.PDF.equals(scanResultType) ?
                messageResolver.getString("document_scan_saved_snackbar_message") :
                messageResolver.getString("photo_scan_saved_snackbar_message");
    }

    @Override
    protected String getViewActionLabel(MessageResolver messageResolver) {
        return PhotoScannerResultType.PDF.equals(scanResultType) ?
                messageResolver.getString("document_saved_snackbar_view_action") :
                messageResolver.getString("photo_saved_snackbar_view_action");
    }

    @Override
    protected File getSaveDirectory() {
        return PhotoScannerResultType.PDF.equals(scanResultType) ?
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) :
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
    }
}
