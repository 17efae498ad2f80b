/*
 * Resolves a list of item ids for one sync account into share items, each a readable Uri plus its
 * media type. resolveAll emits the id list, moves to the io scheduler and resolves the ids in
 * order. The first id that cannot be resolved fails the whole list with that exception. Each item
 * is tried in turn: its stored Uri if the resolver reports it exists, then a local file path, then
 * a media-type-specific downloader. Local and downloaded files are turned into content Uris
 * through Storage, and cached files go under Storage's root directory, which is created on demand.
 */
package com.gallavio.client.share.intent.impl;

import android.content.Context;
import android.net.Uri;

import app.mediametadata.MediaMetadataUtils;
import app.plugins.SyncSource;

import com.gallavio.android.UriResolver;
import com.gallavio.client.engine.ItemDownloader;
import com.gallavio.client.engine.ItemPreviewDownloader;
import com.gallavio.client.engine.RemoteUrlItem;
import com.gallavio.client.source.MediaSyncSource;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Storage;
import com.gallavio.util.StringUtil;

import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import java.util.Optional;

public class LocalItemsResolver {

    protected final List<Long> itemIds;
    protected final SyncSource account;
    protected final Context context;
    protected final Storage storage;

    public LocalItemsResolver(List<Long> itemIds, SyncSource account, Context context, Storage storage) {
        this.itemIds = itemIds;
        this.account = account;
        this.context = context;
        this.storage = storage;
    }

    /**
     * Nothing is resolved until subscription; the per-item lookups, file checks and downloads then
     * all run on the io scheduler.
     */
    public Single<List<ShareItem>> resolveAll() {
        return Single
                .just(itemIds)
                .observeOn(Schedulers.io())
                .map(this::resolveItems);
    }

    private List<ShareItem> resolveItems(List<Long> itemIds)
            throws LocalContentNotReadyException, FullDownloadRequiredException {
        List<ShareItem> itemUris = new ArrayList<>();
        for (Long item : itemIds) {
            itemUris.add(resolveItem(item));
        }
        return itemUris;
    }

    /**
     * Order matters: a stored Uri that already resolves wins, a file on disk comes next, and only
     * then is a download attempted.
     */
    private ShareItem resolveItem(Long item) throws LocalContentNotReadyException, FullDownloadRequiredException {
        Record itemRecord = MediaMetadataUtils.findItemByKey(item, account.getTable());
        String sourceType = MediaMetadataUtils.getMediaTypeColumn(itemRecord);
        String itemUri = MediaMetadataUtils.getItemUri(itemRecord);
        // The blank check guards Uri.parse and the existence check against empty or missing stored
        // Uris.
        if (StringUtil.isNotBlank(itemUri) && isAccessible(Uri.parse(itemUri))) {
            return new ShareItem(Uri.parse(itemUri), sourceType);
        }

        String itemPath = localPath(itemRecord);
        if (StringUtil.isNotBlank(itemPath) && new File(itemPath).exists()){
            return new ShareItem(toUri(itemPath), sourceType);
        }

        // For media types other than picture and video, createFullSource throws
        // FullDownloadRequiredException here, so that exception escapes instead of the one at the
        // end.
        Optional<ItemDownloader> downloader = createFullSource(itemRecord);
        if (downloader.isPresent()) {
            String fullPath = downloader.get().download();
            if (StringUtil.isNotBlank(fullPath) && new File(fullPath).exists()){
                return new ShareItem(toUri(fullPath), sourceType);
            }
        }

        // Reached when the downloader yields a blank path or a path with no file behind it.
        throw new LocalContentNotReadyException();
    }

    /**
     * mkdirs also creates any missing parent directories.
     */
    private File ensureDirectory(File directory) {
        if(!directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    private boolean isAccessible(Uri item) {
        return UriResolver.Companion.create(context).exists(item);
    }

    /**
     * Builds a file path named after the item inside the cache directory, with spaces encoded,
     * e.g. cache dir "c" and name "my clip" give "c/my%20clip".
     */
    private String thumbnailPath(Record itemRecord) {
        return new File(
                cacheDirectory(),
                MediaMetadataUtils.getItemName(itemRecord))
                .getPath()
                .replaceAll(" ","%20");
    }

    protected Optional<ItemDownloader> createFullSource(Record itemRecord) throws FullDownloadRequiredException {
        switch (MediaMetadataUtils.getMediaTypeColumn(itemRecord)) {
            case "picture": return Optional.of(new ItemPreviewDownloader(itemRecord, controllerSource().getTable(), controllerSource().getTempDir(), cacheDirectory().getPath(), controllerSource()));
            case "video": return Optional.of(new RemoteUrlItem(itemRecord, controllerSource().getTable(), controllerSource().getTempDir(), cacheDirectory().getPath(), controllerSource()));
            // The count passed is the size of the whole requested id list, not only the failing
            // item; ShareWithChooser uses it to pick a plural message.
            default: throw new FullDownloadRequiredException(account.getLabel(), itemIds.size());
        }
    }

    /**
     * Items uploaded without a local path fall back to a preview path for pictures and a
     * cache-directory thumbnail path for videos. Other types return null, which sends resolveItem
     * on to the download step.
     */
    protected String localPath(Record itemRecord) {
        if (MediaMetadataUtils.isUploadedWithoutLocalPath(itemRecord)) {
            switch (MediaMetadataUtils.getMediaTypeColumn(itemRecord)) {
                case "picture":
                    return MediaMetadataUtils.getPreviewPath(itemRecord);
                case "video":
                    return thumbnailPath(itemRecord);
                default:
                    return null;
            }
        } else {
            return MediaMetadataUtils.getItemPath(itemRecord);
        }
    }

    protected File cacheDirectory() {
        return ensureDirectory(storage.getRootDir());
    }

    protected Uri toUri(String fullPath) {
        return storage.getContentUri(new File(fullPath));
    }

    /**
     * The account's source must be a MediaSyncSource, otherwise this cast throws
     * ClassCastException.
     */
    protected MediaSyncSource controllerSource() {
        return (MediaSyncSource) account.getSource();
    }

}
