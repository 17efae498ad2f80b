/*
 * Copies a media asset into shared device storage, registers the copy as a local item, then shows
 * a saved alert with a view action and records an analytics event. Subclasses supply naming,
 * extension, media type, target directory, messages and event through the abstract hooks. save()
 * runs the work on the io scheduler: the asset URI becomes a file, and createImportObservable
 * picks either the API 29+ downloads path or the older gallery-copy path. The importer's callback
 * then drives onDownloadReady. Each failure branch logs and yields an empty Maybe, and errors
 * thrown inside the chain go to the default error handler.
 */
package app.media.export;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.NonNull;

import analytics.AnalyticsManager;
import com.gallavio.analytics.constants.Event;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.ItemInfo;
import com.gallavio.client.controller.Previewer;
import com.gallavio.client.controller.SingleItemQueryResultProvider;
import com.gallavio.client.engine.AndroidQDownloadImporter;
import com.gallavio.client.storage.Record;
import com.gallavio.storage.LocalItemHandler;
import com.gallavio.util.FileConnection;
import com.gallavio.util.Logger;
import com.gallavio.util.RxUtils;
import com.gallavio.util.StringUtil;
import com.altarel.realtimes.MediaItem;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import app.localization.MessageResolver;
import app.plugins.SyncSource;
import app.story.PlaybackHost;

import java.util.Optional;

/**
 * A base implementation for saving operation of media items (e.g. video, photo, etc.)
 */
public abstract class MediaExporter {

    /**
     * Return a sanitized filename (without extension) based on the media item name and filename.
     * @param name the media item name
     * @param mediaName the media item filename
     * @return a sanitized filename (without extension)
     */
    protected abstract String sanitizeName(String name, String mediaName);

    /**
     * Return the event type for saving the media item
     * @return the event type for saving the media item
     */
    protected abstract Event getSaveEvent();

    /**
     * Return the filename extension
     * @return the filename extension
     */
    protected abstract String getExtension();

    /**
     * Return the media type
     * @return the media type
     */
    protected abstract String getMediaType();

    /**
     * Text for the alert shown after a save, resolved through the controller's storage in
     * showSavedSnackbar.
     */
    protected abstract String getSavedMessage(MessageResolver messageResolver);

    protected abstract String getViewActionLabel(MessageResolver messageResolver);

    /**
     * Both paths use this directory to decide the unique file name, but only the pre-29 path
     * writes the copy into it.
     */
    protected abstract File getSaveDirectory();

    /**
     * Save the provided media item.
     * <p>
     * On Android api level 28 and below: Save a copy of the provided media item asset (e.g. photo,
     * video) to device gallery and create the corresponding item in the local repository.
     * <p>
     * On Android api level 29 and up: Save a copy of the provided media item asset (e.g. photo,
     * video) to device download directory and create the corresponding item in the local repository.
     *
     * @param mediaItem the subject of saving operation
     */
    public void save(MediaItem mediaItem, Optional<PlaybackHost> playbackHost) {
        // Fire-and-forget: the method returns at once and the chain runs on an io thread. The
        // import result is discarded by the no-op consumer, and any thrown error reaches
        // RxUtils.defaultErrorHandler.
        Maybe.just(mediaItem)
                .subscribeOn(Schedulers.io())
                .map(this::toFilePath)
                .flatMap((File mediaFile) -> importFile(mediaItem, playbackHost, mediaFile))
                .subscribe(RxUtils.noOpConsumer(), RxUtils.defaultErrorHandler);
    }

    /**
     * Builds the file from getAssetPath, so "/localhost" is removed first; for example,
     * "/localhost/data/a.jpg" becomes "/data/a.jpg".
     */
    private File toFilePath(MediaItem mediaItem) throws Throwable {
        return new File(getAssetPath(mediaItem));
    }

    private MaybeSource importFile(MediaItem mediaItem, Optional<PlaybackHost> playbackHost,
                         File mediaFile) throws Throwable {
        return createImportObservable(mediaFile, mediaItem, playbackHost);
    }

    @NonNull
    private Maybe<LocalItemHandler.ImportResult> createImportObservable(
            File mediaFile,
            MediaItem mediaItem,
            Optional<PlaybackHost> playbackHost
    ) {
        Logger.info("MediaItemImport", () -> "Importing media item");
        // The importer needs the host's Context and the alert needs its Activity, so without a
        // host the save logs an error and ends with an empty result.
        if (playbackHost.isPresent()) {
            PlaybackHost host = playbackHost.get();

            // Handed to the importer along with the new record; each invocation places thumbnails,
            // shows the alert and tracks the save event.
            Function1<Record, Unit> updateProgress = (Record importedItem) -> {
                onDownloadReady(mediaItem, host, importedItem);
                return Unit.INSTANCE;
            };
            LocalItemHandler localItemImporter = new LocalItemHandler(getBitmapCache(), host.getContext());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String mediaType = getMediaType();
                AndroidQDownloadImporter fileImporter =
                        new AndroidQDownloadImporter(mediaType, host.getContext());
                String name = mediaItem.getTitle();

                // The title feeds sanitizeName, which subclasses may ignore. The name is checked
                // for collisions against getSaveDirectory(), not against the downloads location
                // the file is copied to.
                String filename = uniqueFile(name, mediaFile.getName(), getSaveDirectory()).getName();
                Uri resultUri = fileImporter.copyToDownloads(mediaFile, filename);

                // A null URI means the copy produced no entry; this is logged and the save ends
                // empty.
                if (resultUri != null) {
                    Logger.info("MediaItemImport", () -> "Importing media item from uri");
                    return localItemImporter
                            .importUri(resultUri, LocalItemHandler.OperationType.Manual, updateProgress)
                            .doOnSuccess(
                                    (importResult) -> {
                                        // The source asset is deleted only on this path, only
                                        // after the import result arrives, and only when the
                                        // record does not use it as its thumbnail. The pre-Q path
                                        // leaves the source in place.
                                        String thumbnailPath = getThumbnailPath(mediaItem);
                                        if (thumbnailPath == null
                                                || !new File(thumbnailPath).equals(mediaFile)) {
                                            mediaFile.delete();
                                        }
                                    })
                            .toMaybe();
                } else {
                    Logger.errorWith("MediaItemImport", () -> "Resulting media item uri is null");
                    return Maybe.empty();
                }
            } else {
                // The pre-29 path copies into the subclass directory under a unique name; a null
                // result means the copy threw an IOException.
                File resultFile = copyToGallery(mediaFile, mediaItem.getTitle(), getSaveDirectory());

                if (resultFile != null) {
                    Logger.info("MediaItemImport", () -> "Importing media item from file");
                    return localItemImporter
                            .importFile(resultFile,
                                    LocalItemHandler.OperationType.Manual,
                                    updateProgress)
                            .doOnSuccess(
                                    (importResult) -> {
                                        // Runs only after a successful import and asks the media
                                        // scanner to index the new file.
                                        broadcastMediaScan(resultFile, host.getContext());
                                    })
                            .toMaybe();
                } else {
                    Logger.errorWith("MediaItemImport", () -> "renamed media item file is null");
                    return Maybe.empty();
                }
            }
        } else {
            Logger.errorWith("MediaItemImport", () -> "Cannot import file, ui wrapper is empty");
            return Maybe.empty();
        }
    }

    /**
     * Returns Unit so it can serve as the body of the Kotlin Function1 callback. The record id is
     * cast to Long, so an id of any other type throws ClassCastException here.
     */
    private Unit onDownloadReady(MediaItem mediaItem, PlaybackHost host, Record importedItem) {
        setThumbnails(mediaItem, importedItem);
        showSavedSnackbar(
                ItemInfo.of((Long) importedItem.getId(), getBitmapCache()),
                host
        );

        trackSaveEvent();
        return Unit.INSTANCE;
    }

    /**
     * Writes the same path to both thumbnail_path and preview_path. When the item has no thumbnail
     * URI the record is left unchanged; overrides call super to keep this behaviour.
     */
    protected void setThumbnails(MediaItem mediaItem, Record importedItem) {
        String thumbnailPath = getThumbnailPath(mediaItem);
        if(thumbnailPath != null) {
            importedItem.setString(importedItem.getColumnIndex(
                    "thumbnail_path"),
                    thumbnailPath);
            importedItem.setString(importedItem.getColumnIndex(
                    "preview_path"),
                    thumbnailPath);
        }
    }

    /**
     * The result of mkdirs is not checked. A directory that cannot be created shows up as an
     * IOException from the copy, which is caught below, and the caller receives null.
     */
    private File copyToGallery(@NonNull File source, String title, @NonNull File directory) {
        try {
            if(!directory.exists()) {
                directory.mkdirs();
            }
            File target = uniqueFile(title, source.getName(), directory);
            new FileConnection(source).copyTo(target.getPath());
            return target;
        } catch (IOException e) {
            Logger.errorWithCause("MediaItemImport", () -> "Failed to rename file", e);
            return null;
        }
    }

    /**
     * A null event skips analytics, which is how PhotoScanExporter opts out.
     */
    private void trackSaveEvent() {
        Event event = getSaveEvent();
        if (event != null) {
            AnalyticsManager.monitor.trackEvent(event);
        }
    }

    private void broadcastMediaScan(File mediaFile, Context appContext) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(mediaFile);
        mediaScanIntent.setData(contentUri);
        appContext.sendBroadcast(mediaScanIntent);
    }

    /**
     * The alert's action opens the saved item in a Previewer; the final argument passes no second
     * callback.
     */
    private void showSavedSnackbar(ItemInfo itemInfo, PlaybackHost playbackHost) {
        MessageResolver messageResolver = Controller.getInstance().getStorage();
        Controller.getInstance().getConnectionProvider().showAlertDialog(
                playbackHost.getActivity(),
                getSavedMessage(messageResolver),
                getViewActionLabel(messageResolver),
                () -> showSavedItem(itemInfo),
                null
        );
    }

    private void showSavedItem(ItemInfo item) {
        openSavedItem(item);
    }

    private void openSavedItem(ItemInfo item) {
        SingleItemQueryResultProvider itemQueryResultProvider = new SingleItemQueryResultProvider(item);

        Previewer itemPreviewer = new Previewer(item.refreshablePlugin, Controller.getInstance());
        itemPreviewer.preview(itemQueryResultProvider, -1, null);
    }

    /**
     * Example: a sanitized name "trip", index 2 and extension "mp4" give "trip(2).mp4"; index 0
     * gives "trip.mp4" with no suffix.
     */
    private String buildFileName(String videoName, String mediaName, int index) {
        return sanitizeName(videoName, mediaName)
                + (index > 0 ? String.format("(%d)", index) : "")
                + '.'
                + getExtension();
    }

    /**
     * Tries indices 0 to 9 and returns the first name not present in the directory. If all ten
     * exist, it falls back to the index-0 name.
     */
    private File uniqueFile(String videoName, String mediaName, File directory) {
        int retries = 10;
        for (int index = 0; index < retries; index++) {
            File file = new File(directory, buildFileName(videoName, mediaName, index));
            if (!file.exists()) {
                return file;
            }
        }
        return new File(directory, buildFileName(videoName, mediaName, 0));
    }

    /**
     * Removes each "/localhost" occurrence from the asset URI's path. It is protected so
     * subclasses can reuse it, as CollageExporter does for thumbnails.
     */
    protected String getAssetPath(MediaItem mediaItem) {
        return StringUtil.replaceAllOccurrences(mediaItem.getAssetUri().getPath(), "/localhost", "");
    }

    /**
     * The source type number is passed to the task queue as is. PhotoScanExporter overrides this,
     * and the result is also used for ItemInfo in the alert and for VideoExporter's table.
     */
    protected SyncSource getBitmapCache() {
        return Controller.getInstance().getTaskQueue().getSourceOfType(2048);
    }

    /**
     * A null result makes setThumbnails skip the path columns, and lets the API 29+ path delete
     * the source after import.
     */
    protected String getThumbnailPath(MediaItem mediaItem) {
        Uri thumbnailUri = mediaItem.getThumbnailUri();
        if(thumbnailUri != null) {
            return StringUtil.replaceAllOccurrences(thumbnailUri.getPath(), "/localhost", "");
        }
        return null;
    }
}
