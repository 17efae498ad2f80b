/*
 * Decides which media folders are watched for automatic import and keeps per-bucket sync
 * timestamps, reading and writing both through the application Configuration. Buckets come from
 * DCIM subdirectories, whose ids are hashes of their names, and from user-selected auto-upload
 * ids. isFolderWatched checks both, plus a fallback based on the DCIM description. Subclasses
 * supply createBucketItem, which runs when a folder is selected.
 */
package com.gallavio.client.source;

import android.os.Build;
import android.os.Environment;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.util.AppLogger;

import io.reactivex.rxjava3.core.Completable;

import java.util.ArrayList;
import java.util.List;

public abstract class WatchFolderHandler {

    public List<Integer> getAllBucketIds() {
        final List<Integer> bucketIds = new ArrayList<>();
        // DCIM-derived ids come first, then the auto-upload ids; an id present in both lists
        // appears twice.
        bucketIds.addAll(getMediaStoreBucketIds());
        final List<Integer> autoUploadBucketIds = Controller.getInstance().getConfiguration().getAutoUploadBucketIds();
        bucketIds.addAll(autoUploadBucketIds);
        return bucketIds;
    }

    public List<Integer> getMediaStoreBucketIds() {
        List<Integer> bucketIds = new ArrayList<>();
        final List<String> bucketNames = Controller.getInstance().getMessageHelper().getDcimSubdirectories();
        for (String bucketName : bucketNames) {
            // The id is the hash of the lowercased name, so "Camera" and "camera" give the same
            // id; isFolderWatched compares against these ids when scoped storage is off.
            final int bucketId = bucketName.toLowerCase().hashCode();
            bucketIds.add(bucketId);
        }
        return bucketIds;
    }

    public List<String> getWatchedFolderNames() {
        return Controller.getInstance().getMessageHelper().getCameraFolderNames();
    }

    public long getLastSyncTime(final String bucketId) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        return configuration.getWatchfolderUpdateTimestamp(bucketId, System.currentTimeMillis());
    }

    public void markFolderSynced(String bucketId) {
        // Writes back the timestamp that getLastSyncTime reads, which stores it again and fires
        // notifyChanged.
        saveLastSyncTime(bucketId, getLastSyncTime(bucketId));
    }

    protected boolean isScopedStorage() {
        // Android 10 (API level 29, Q) and above use scoped storage.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public boolean isFolderWatched(Integer bucketId, String bucket, String bucketDescription) {
        AppLogger.info("WatchFolderHandler", () -> bucketDescription(bucketId, bucket));

        // Under scoped storage, buckets are matched by folder name; before it, they are matched by
        // the hashed DCIM subdirectory id.
        if (isScopedStorage()) {
            if (getWatchedFolderNames().contains(bucket)) {
                return true;
            }
        } else if (getMediaStoreBucketIds().contains(bucketId)) {
            return true;
        }

        if (Controller.getInstance().getConfiguration().getAutoUploadBucketIds().contains(bucketId)) {
            return true;
        }

        // MediaStore bucket ids rarely change,
        // but if they do we have a fallback using the description
        if (bucketDescription != null) {
            // As a fallback, a description containing the public DCIM directory's name, compared
            // case-insensitively, counts as watched.
            return bucketDescription.toLowerCase().contains(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    .getName().toLowerCase()
            );
        }
        return false;
    }

    public boolean isEnabled() {
        return Controller.getInstance().getConfiguration().isAutomaticImportEnabled();
    }

    /**
     * Invoked when a folder selection is requested.
     *
     * @param bucketId the bucket id
     * @param selected the selection status
     */
    public Completable setFolderSelected(Integer bucketId, boolean selected) {
        final List<Integer> autoUploadBucketIds = Controller.getInstance().getConfiguration().getAutoUploadBucketIds();
        if (selected) {
            autoUploadBucketIds.add(bucketId);
        } else {
            // bucketId is an Integer, so this removes that value rather than the element at that
            // index.
            autoUploadBucketIds.remove(bucketId);
        }

        // The changed list is written back explicitly. A bucket-item Completable is returned only
        // when selecting; deselecting completes at once.
        Controller.getInstance().getConfiguration().setAutoUploadBucketIds(autoUploadBucketIds);

        return selected ? createBucketItem(bucketId) : Completable.complete();
    }

    protected abstract Completable createBucketItem(int bucketId);

    private static String bucketDescription(Integer bucketId, String bucket) {
        return "Bucket id=" + bucketId + ", name=" + bucket;
    }

    public void markSyncedNow(String bucketId) {
        saveLastSyncTime(bucketId, System.currentTimeMillis());
    }

    public void saveLastSyncTime(String bucketId, final long timestamp) {
        Configuration configuration = Controller.getInstance().getConfiguration();
        configuration.putWatchfolderTimestamp(bucketId, timestamp);
        // Each save is followed by notifyChanged, including the saves made by markFolderSynced and
        // markSyncedNow.
        configuration.notifyChanged();
    }
}
