/*
 * Supplies local file paths for an item's thumbnail and preview images, either by generating them
 * from the local media or by downloading them from remote URLs. Each new path is written back into
 * the item's table row. observeThumbnailsForSize chooses the local or remote route per
 * subscription, and both routes run on the I/O scheduler. After every step they re-read the files
 * on disk and emit a ThumbnailInfo, stopping once the images on disk suffice or the subscriber is
 * gone. Downloads go through fetchToFile, which deletes a partial file on failure, and fall back
 * to URLs fetched by a sync request when the stored link is rejected. getPreviewPath and
 * getThumbnailPath do the same download work synchronously.
 */
package com.gallavio.client.source;

import app.dialog.FeatureFlags;
import app.dialog.PlatformLocator;
import app.media3.MediaItem2;
import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.DigitalLifeThumbnailsTask;
import com.gallavio.client.storage.Record;
import com.gallavio.client.storage.Table;
import com.gallavio.sapisync.SyncTask;
import com.gallavio.sapisync.source.util.DownloadException;
import com.gallavio.sapisync.source.util.Downloader;
import com.gallavio.util.BaseMediaUtils;
import com.gallavio.util.FileConnection;
import com.gallavio.util.ImageSize2;
import com.gallavio.util.Logger;
import com.gallavio.util.MediaFolder;
import com.gallavio.util.StringUtil;
import com.gallavio.util.ThumbnailUtil;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.core.ObservableSource;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import json.JsonArray;

import media.plugin.MediaTypePlugin;
import media.plugin.MediaTypePluginManager;

public class ThumbnailsProvider {
    /**
     * Pair of local paths, either of which may be null. equals and hashCode cover both fields, so
     * distinctUntilChanged can drop repeated states.
     */
    public static class ThumbnailInfo {
        public String thumbnailPath;
        public String previewPath;

        public ThumbnailInfo(String thumbnailPath, String previewPath) {
            this.thumbnailPath = thumbnailPath;
            this.previewPath = previewPath;
        }

        public enum Kind {THUMBNAIL, PREVIEW}

        public String getPath(Kind kind) {
            switch (kind) {
                case PREVIEW:
                    return previewPath;
                case THUMBNAIL:
                default:
                    return thumbnailPath;
            }
        }

        /**
         * Prefers the preview when it is non-blank; otherwise returns the thumbnail path, even if
         * that is null or blank.
         */
        public String getBestPath() {
            if (hasPath(Kind.PREVIEW)) {
                return getPath(Kind.PREVIEW);
            }
            return getPath(Kind.THUMBNAIL);
        }

        public boolean hasPath(Kind kind) {
            return StringUtil.isNotBlank(getPath(kind));
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ThumbnailInfo that = (ThumbnailInfo) o;
            if (!Objects.equals(thumbnailPath, that.thumbnailPath)) return false;
            return Objects.equals(previewPath, that.previewPath);
        }

        @Override
        public int hashCode() {
            int result = thumbnailPath != null ? thumbnailPath.hashCode() : 0;
            result = 31 * result + (previewPath != null ? previewPath.hashCode() : 0);
            return result;
        }
    }

    private final SyncTask syncClient;
    private final KeyResolver pathResolver;
    private final FeatureFlags networkPolicy;
    /**
     * Filled from getThumbnailSize, while maxHeight is filled from getPreviewSize. Both only bound
     * the URLs picked in resolveDownloadUrls.
     */
    private final MediaFolder maxWidth;
    private final MediaFolder maxHeight;
    /**
     * Display density, multiplied into on-disk image dimensions in isSizeSufficient before they
     * are compared with the requested size.
     */
    private final double density;

    /**
     * Uses the source's sync parameters as the sync client and its cache as the key resolver that
     * names the download files.
     */
    public ThumbnailsProvider(SyncSource source, Controller controller) {
        this(source.getSyncParams(), source.getCache(), controller);
    }

    public ThumbnailsProvider(SyncTask syncTask, KeyResolver keyResolver, FeatureFlags networkPolicy, Controller controller) {
        syncClient = syncTask;
        pathResolver = keyResolver;
        this.networkPolicy = networkPolicy;
        maxWidth = controller.getMessageHelper().getThumbnailSize();
        maxHeight = controller.getMessageHelper().getPreviewSize();
        density = controller.getConfiguration().getDisplayDensity();
    }

    /**
     * Takes the network policy from the platform feature flags.
     */
    public ThumbnailsProvider(SyncTask syncTask, KeyResolver keyResolver, Controller controller) {
        this(syncTask, keyResolver, PlatformLocator.getFeatures(), controller);
    }

    /**
     * Every download builds a fresh Downloader through this method, which a subclass can override.
     */
    protected Downloader createDownloader() {
        return new Downloader();
    }

    public Observable<ThumbnailInfo> observeThumbnails(Record item, SyncSource source) {
        return observeThumbnailsForSize(item, source, ImageSize2.DEFAULT_SIZE);
    }

    /**
     * The local-only check runs at subscription, not when the Observable is built. Infos with both
     * paths null are dropped. distinctUntilChanged suppresses an emission equal to the previous
     * one, so a step that changed nothing on disk produces no new value.
     */
    public Observable<ThumbnailInfo> observeThumbnailsForSize(Record item, SyncSource source, ImageSize2 size) {
        return Observable.fromCallable(() -> isMarkedItem(item))
                .flatMap(isLocalMarked -> selectSource(item, source, size, isLocalMarked))
                .filter(ThumbnailsProvider::hasAnyPath)
                .distinctUntilChanged();
    }

    private static Boolean isMarkedItem(Record item) throws Exception {
        boolean isLocalMarked = MediaMetadataUtils.isLocalOnly(item);
        return isLocalMarked;
    }

    /**
     * Local-only items, and every item while cloud use is disabled, get locally generated images;
     * all others get downloads.
     */
    private ObservableSource<ThumbnailInfo> selectSource(Record item, SyncSource source, ImageSize2 size, Boolean isLocalMarked) throws Throwable {
        return (isLocalMarked || !networkPolicy.isCloudEnabled()) ? createLocalSource(item, source)
              : createRemoteSource(item, source, size);
    }

    /**
     * Checks for null only, because getLocalThumbnailInfo already maps missing or empty files to
     * null.
     */
    private static boolean hasAnyPath(ThumbnailInfo info) throws Throwable {
        return info.previewPath != null || info.thumbnailPath != null;
    }

    private Observable<ThumbnailInfo> createLocalSource(Record item, SyncSource source) {
        return Observable
              .create(new LocalThumbnailSource(item, source))
              .subscribeOn(Schedulers.io());
    }

    private Observable<ThumbnailInfo> createRemoteSource(Record item, SyncSource source, ImageSize2 minSize) {
        return Observable
              .create(new RemoteThumbnailSource(item, source, minSize))
              .subscribeOn(Schedulers.io());
    }

    /**
     * Generates the preview and then the thumbnail from local media, emitting the on-disk state
     * before and after each step.
     */
    private class LocalThumbnailSource implements ObservableOnSubscribe<ThumbnailInfo> {
        private final Record item;
        private final SyncSource source;

        public LocalThumbnailSource(Record item, SyncSource source) {
            this.item = item;
            this.source = source;
        }

        @Override
        public void subscribe(ObservableEmitter<ThumbnailInfo> emitter) throws Exception {
            // emitAndCheck completes the stream and returns false once both paths exist or the
            // subscriber has disposed, so the later steps are skipped.
            if (!emitAndCheck(emitter)) return;

            markPreviewDone(item, source);
            if (!emitAndCheck(emitter)) return;

            markThumbnailDone(item, source);
            if (!emitAndCheck(emitter)) return;

            emitter.onComplete();
        }

        private boolean needsMoreWork(ThumbnailInfo info) {
            return StringUtil.isBlank(info.thumbnailPath) || StringUtil.isBlank(info.previewPath);
        }

        private boolean emitAndCheck(ObservableEmitter<ThumbnailInfo> emitter) {
            ThumbnailInfo info = getLocalThumbnailInfo(item);
            emitter.onNext(info);
            if (!emitter.isDisposed() && needsMoreWork(info)) {
                return true;
            }
            emitter.onComplete();
            return false;
        }
    }

    /**
     * Downloads the thumbnail, waits one second, then downloads the preview, emitting the on-disk
     * state before and after each step.
     */
    private class RemoteThumbnailSource implements ObservableOnSubscribe<ThumbnailInfo> {

        private final Record item;

        private final SyncSource source;

        private final ImageSize2 size;

        public RemoteThumbnailSource(Record item, SyncSource source, ImageSize2 size) {
            this.item = item;
            this.source = source;
            this.size = size;
        }

        @Override
        public void subscribe(ObservableEmitter<ThumbnailInfo> emitter) throws Exception {
            if (!emitAndCheck(emitter)) return;

            downloadThumbnail(item, source);
            if (!emitAndCheck(emitter)) return;

            pause();
            downloadPreview(item, source);
            if (!emitAndCheck(emitter)) return;

            emitter.onComplete();
        }

        /**
         * An interrupt only ends the one-second wait early; the preview download still follows.
         */
        private void pause() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // mute
            }
        }

        /**
         * Fetching stops when a thumbnail exists whose scaled size beats the request, or when any
         * preview exists. Example with density 2.0: a 200x200 thumbnail scales to 400x400. That
         * satisfies a 300x300 request. It fails a 400x400 request because the comparison is
         * strict, so fetching goes on unless a preview is present.
         */
        private boolean needsRemoteFetch(ThumbnailInfo info) {
            if (StringUtil.isNotBlank(info.thumbnailPath) && isSizeSufficient(size, BaseMediaUtils.getImageSize(info.thumbnailPath))) {
                return false;
            }
            return !StringUtil.isNotBlank(info.previewPath);
        }

        private boolean emitAndCheck(ObservableEmitter<ThumbnailInfo> emitter) {
            ThumbnailInfo info = getLocalThumbnailInfo(item);
            emitter.onNext(info);
            if (!emitter.isDisposed() && needsRemoteFetch(info)) {
                return true;
            }
            emitter.onComplete();
            return false;
        }
    }

    private boolean isSizeSufficient(ImageSize2 size, ImageSize2 imageSize) {
        return imageSize.height() * density > size.height() &&
              imageSize.width() * density > size.width();
    }

    /**
     * Returns both paths null for a null item, or for one whose plugin reports canDelete false.
     * Each stored path is kept only if its file exists with a non-zero length. Any exception is
     * logged and also gives both null.
     */
    public static ThumbnailInfo getLocalThumbnailInfo(Record item) {
        try {
            if (item == null || !MediaTypePluginManager.findPluginFor(item).canDelete()) {
                return new ThumbnailInfo(null, null);
            }
            String thumbnailPathStr = MediaMetadataUtils.getThumbnailPath(item);
            thumbnailPathStr = isExistingNonEmptyFile(thumbnailPathStr) ? thumbnailPathStr : null;

            String previewPathStr = MediaMetadataUtils.getPreviewPath(item);
            previewPathStr = isExistingNonEmptyFile(previewPathStr) ? previewPathStr : null;
            return new ThumbnailInfo(thumbnailPathStr, previewPathStr);
        } catch (Exception e) {
            Logger.errorWithCause(ThumbnailsProvider.class.getSimpleName(), ThumbnailsProvider::getLocalThumbnailErrorMessage, e);
            return new ThumbnailInfo(null, null);
        }
    }

    private static String getLocalThumbnailErrorMessage() {
        return "Failed to retrieve local thumbnail";
    }

    private static boolean isExistingNonEmptyFile(String path) {
        if (StringUtil.isBlank(path)) {
            return false;
        }
        File file = new File(path);
        return file.exists() && file.length() > 0;
    }

    private String getPreviewRemoteUrl(Record item) {
        return item.getNullableString(item.indexOf("preview_remote_url"));
    }

    private String getThumbnailRemoteUrl(Record item) {
        return item.getNullableString(item.indexOf("thumbnail_remote_url"));
    }

    /**
     * Does nothing and returns normally if the link or path is blank. Otherwise it creates the
     * file, streams the download into it, and deletes the file on any failure so no partial file
     * remains. An IllegalArgumentException is rethrown as DownloadException with code 3, which
     * callers handle like 400, 403 and 404.
     */
    private void fetchToFile(String link, String path) throws IOException, DownloadException {
        if (StringUtil.isBlank(link) || StringUtil.isBlank(path)) {
            return;
        }
        FileConnection fileConnection = new FileConnection(path);
        fileConnection.create();
        try (OutputStream os = fileConnection.openOutputStream()) {
            createDownloader().download(link, os);
        } catch (IllegalArgumentException err) {
            fileConnection.delete();
            throw new DownloadException("invalid url", 0L, 3);
        } catch (Throwable e) {
            fileConnection.delete();
            throw e;
        }
    }

    /**
     * Skips unavailable items, local-only items and disabled cloud use. The link is the item's
     * thumbnail_remote_url, or the first URL from resolveDownloadUrls when that is blank. The file
     * name comes from pathResolver.getGuid.
     */
    private void downloadThumbnail(Record item, SyncSource source) {
        if (!isItemAvailable(item)) {
            // the item is not available, do nothing
            return;
        }
        if (MediaMetadataUtils.isLocalOnly(item)) {
            return;
        }
        if (!networkPolicy.isCloudEnabled()) {
            return;
        }
        Table table = source.getTable();
        String link = getThumbnailRemoteUrl(item);
        if (StringUtil.isBlank(link)) {
            link = getFallbackThumbnailUrl(item);
        }
        if (!StringUtil.isNotBlank(link)) {
            return;
        }
        String path = pathResolver.getGuid(item);
        try {
            fetchToFile(link, path);
            File file = new File(path);
            // An empty file after a normal return counts as a failed download and gets one quiet
            // retry of the same link.
            if (file.exists() && file.length() > 0L) {
                updateThumbnailPath(item, path, table);
            } else {
                // the thumbnail retrieved is empty, retry once
                if (downloadQuietly(link, path)) {
                    updateThumbnailPath(item, path, table);
                }
            }
        } catch (DownloadException e) {
            // For codes 400, 403, 404 and the invalid-url code 3, the link is treated as unusable
            // and a fresh URL is requested through resolveDownloadUrls. For other codes, and for
            // IOException, the same link is retried once.
            if (e.getCode() == 403 || e.getCode() == 404 || e.getCode() == 400 || e.getCode() == 3) {
                String fallbackUrl = getFallbackThumbnailUrl(item);
                if (fallbackUrl != null && downloadQuietly(fallbackUrl, path)) {
                    updateThumbnailPath(item, path, table);
                }
            } else if (downloadQuietly(link, path)) {
                updateThumbnailPath(item, path, table);
            }
        } catch (IOException e) {
            if (downloadQuietly(link, path)) {
                updateThumbnailPath(item, path, table);
            }
        }
    }

    /**
     * Follows downloadThumbnail for the preview, using preview_remote_url, the second fallback URL
     * and pathResolver.getParentGuid for the file name. Here a fetch that returns normally records
     * the path without a size check.
     */
    private void downloadPreview(Record item, SyncSource source) {
        if (!isItemAvailable(item)) {
            // the item is not available, do nothing
            return;
        }
        if (MediaMetadataUtils.isLocalOnly(item)) {
            return;
        }
        if (!networkPolicy.isCloudEnabled()) {
            return;
        }
        String link = getPreviewRemoteUrl(item);
        if (StringUtil.isBlank(link)) {
            link = getFallbackPreviewUrl(item);
        }
        if (StringUtil.isNotBlank(link)) {
            Table table = source.getTable();
            String path = pathResolver.getParentGuid(item);
            try {
                fetchToFile(link, path);
                updatePreviewPath(item, path, table);
            } catch (DownloadException e) {
                if (e.getCode() == 403 || e.getCode() == 404 || e.getCode() == 400 || e.getCode() == 3) {
                    String fallbackUrl = getFallbackPreviewUrl(item);
                    if (fallbackUrl != null && downloadQuietly(fallbackUrl, path)) {
                        updatePreviewPath(item, path, table);
                    }
                } else if (downloadQuietly(link, path)) {
                    updatePreviewPath(item, path, table);
                }
            } catch (IOException e) {
                if (downloadQuietly(link, path)) {
                    updatePreviewPath(item, path, table);
                }
            }
        }
    }

    /**
     * Downloads the link into the given path, logging any failure instead of throwing it.
     */
    private boolean downloadQuietly(String link, String path) {
        // A true result means fetchToFile returned normally, which includes its silent no-op for a
        // blank link or path.
        try {
            fetchToFile(link, path);
            return true;
        } catch (Exception e) {
            Logger.errorWithCause(ThumbnailsProvider.class.getSimpleName(), ThumbnailsProvider::getDownloadFailedMessage, e);
            return false;
        }
    }

    /**
     * Takes index 1 of the resolved URLs for previews, while getFallbackThumbnailUrl takes index
     * 0. Every call sends a new sync request, and a failed lookup gives null.
     */
    private String getFallbackPreviewUrl(Record item) {
        String[] urls = resolveDownloadUrls(item);
        String url = null;
        if (urls != null && urls.length > 0) {
            url = urls[1];
        }
        return url;
    }

    private String getFallbackThumbnailUrl(Record item) {
        String[] urls = resolveDownloadUrls(item);
        String url = null;
        if (urls != null && urls.length > 0) {
            url = urls[0];
        }
        return url;
    }

    /**
     * Requests the item's thumbnails facet from the sync client by guid, passing the origin label
     * guid. ThumbnailUtil then picks URLs bounded by maxWidth and maxHeight for the item's source
     * id. A null guid, an empty result or any exception gives null, and failures are logged with
     * the guid.
     */
    private String[] resolveDownloadUrls(Record item) {
        String link = null;
        try {
            if (item.isNull(item.indexOf("guid"))) {
                return null;
            }

            link = item.getString(item.indexOf("guid"));
            JsonArray facets = new JsonArray();
            facets.add("thumbnails");
            String origin = LabelUtils.findOriginLabelGuid(item);
            SyncTask.Result result = syncClient.sync(link, facets, origin);
            if (result == null || result.data == null || result.data.json == null) {
                return null;
            }
            MediaItem2 mediaItem = new MediaItem2(result.data.json, result.data.metadata);
            return ThumbnailUtil.getUrls(mediaItem.getThumbnails(), maxWidth, maxHeight, mediaItem.getSourceId());
        } catch (Exception e) {
            // The lambda needs an effectively final copy, with a placeholder when the guid was
            // never read.
            String link1 = link == null ? "<null>" : link;
            Logger.errorWithCause(ThumbnailsProvider.class.getSimpleName(), () -> getRemoteUrlErrorMessage(link1), e);
            return null;
        }
    }

    private static String getRemoteUrlErrorMessage(String link) {
        return "Failed to retrieve remote url for item with guid " + link;
    }

    private static String getDownloadFailedMessage() {
        return "Thumbnail download failed";
    }

    /**
     * Builds the thumbnail locally through DigitalLifeThumbnailsTask. Nothing is emitted here; the
     * caller re-reads the disk afterwards.
     */
    private void markThumbnailDone(Record item, SyncSource source) {
        if (!isItemAvailable(item)) {
            // the item is not available, do nothing
            return;
        }
        DigitalLifeThumbnailsTask task = new DigitalLifeThumbnailsTask(source.getTable(), item, source);
        task.createThumbnails();
    }

    private void markPreviewDone(Record item, SyncSource source) {
        if (!isItemAvailable(item)) {
            // the item is not available, do nothing
            return;
        }
        DigitalLifeThumbnailsTask task = new DigitalLifeThumbnailsTask(source.getTable(), item, source);
        task.createPreviewThumbnails();
    }

    /**
     * Available means a plugin exists for the item and reports canDelete true, the same test used
     * by the public path getters.
     */
    private boolean isItemAvailable(Record item) {
        if (MediaTypePluginManager.findPluginFor(item) == null) {
            return false;
        }
        return MediaTypePluginManager.findPluginFor(item).canDelete();
    }

    private void updateThumbnailPath(Record item, String path, Table table) {
        updatePathColumn(item, path, "thumbnail_path", table);
    }

    private void updatePreviewPath(Record item, String path, Table table) {
        updatePathColumn(item, path, "preview_path", table);
    }

    private void updatePathColumn(Record item, String path, String columnName, Table table) {
        try {
            Record update = table.newRecordForKey(item.getKey());
            update.setString(item.indexOf(columnName), "file://" + path);
            item.setString(item.indexOf(columnName), "file://" + path);
            table.open();
            table.updateRecordWithNotify(update, false);
        } catch (Exception e) {
            Logger.errorWithCause(ThumbnailsProvider.class.getSimpleName(), ThumbnailsProvider::getPathUpdateErrorMessage, e);
        }
    }

    private static String getPathUpdateErrorMessage() {
        return "Failed to update thumbnail local path";
    }

    public String getPreviewPath(Record item, Table table) {
        MediaTypePlugin plugin = MediaTypePluginManager.findPluginFor(item);
        if (plugin == null) {
            return null;
        }
        if (!plugin.canDelete()) {
            return null;
        }
        if (!networkPolicy.isCloudEnabled()) {
            return null;
        }
        String link = getPreviewRemoteUrl(item);
        if (StringUtil.isBlank(link)) {
            link = getFallbackPreviewUrl(item);
        }
        String path = null;
        if (StringUtil.isNotBlank(link)) {
            path = pathResolver.getParentGuid(item);
            try {
                fetchToFile(link, path);

                File file = new File(path);
                if (file.exists() && file.length() > 0L) {
                    updatePreviewPath(item, path, table);
                } else {
                    // the preview retrieved is empty, retry once
                    if (downloadQuietly(link, path)) {
                        updatePreviewPath(item, path, table);
                    } else {
                        path = null;
                    }
                }
            } catch (DownloadException e) {
                if (e.getCode() == 403 || e.getCode() == 404 || e.getCode() == 400 || e.getCode() == 3) {
                    String fallbackUrl = getFallbackPreviewUrl(item);
                    if (fallbackUrl != null && downloadQuietly(fallbackUrl, path)) {
                        updatePreviewPath(item, path, table);
                    } else {
                        path = null;
                    }
                } else if (downloadQuietly(link, path)) {
                    updatePreviewPath(item, path, table);
                } else {
                    path = null;
                }
            } catch (IOException e) {
                if (downloadQuietly(link, path)) {
                    updatePreviewPath(item, path, table);
                } else {
                    path = null;
                }
            }
        }
        return path;
    }

    /**
     * Synchronous thumbnail download with the same guards and fallback rules as getPreviewPath. It
     * returns the plain path, or null from the guards, a missing link, or a failed fallback or
     * retry after an exception.
     */
    public String getThumbnailPath(Record item, Table table) {
        if (MediaTypePluginManager.findPluginFor(item) == null) {
            return null;
        }
        if (!MediaTypePluginManager.findPluginFor(item).canDelete()) {
            return null;
        }
        if (!networkPolicy.isCloudEnabled()) {
            return null;
        }
        String link = getThumbnailRemoteUrl(item);
        if (StringUtil.isBlank(link)) {
            link = getFallbackThumbnailUrl(item);
        }
        String path = null;
        if (StringUtil.isNotBlank(link)) {
            path = pathResolver.getGuid(item);
            try {
                fetchToFile(link, path);

                File file = new File(path);
                if (file.exists() && file.length() > 0L) {
                    updateThumbnailPath(item, path, table);
                } else {
                    // the thumbnail retrieved is empty, retry once
                    if (downloadQuietly(link, path)) {
                        updateThumbnailPath(item, path, table);
                    }
                }
            } catch (DownloadException e) {
                if (e.getCode() == 403 || e.getCode() == 404 || e.getCode() == 400 || e.getCode() == 3) {
                    String fallbackUrl = getFallbackThumbnailUrl(item);
                    if (fallbackUrl != null && downloadQuietly(fallbackUrl, path)) {
                        updateThumbnailPath(item, path, table);
                    } else {
                        path = null;
                    }
                } else if (downloadQuietly(link, path)) {
                    updateThumbnailPath(item, path, table);
                } else {
                    path = null;
                }
            } catch (IOException e) {
                if (downloadQuietly(link, path)) {
                    updateThumbnailPath(item, path, table);
                } else {
                    path = null;
                }
            }
        }
        return path;
    }
}
