/*
 * Keeps an on-disk cache of media assets for story segments and prepares segments so each points
 * at a playable local file. A reference-counted singleton is created by acquire and torn down by
 * the last release. prepareAssets sorts segments into ready, remote and local work, makes room by
 * evicting the oldest cache files, then downloads remote items, transcodes local videos on the
 * calling thread, or crops panoramas on a single worker thread. Every item ends in completeItem,
 * which counts down under the shared lock and calls finishPrepare when none remain; finishPrepare
 * clears the run state and notifies the completion listener.
 */
package com.altarel.IMP.realtimes;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.exception.NoConnectionException;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.engine.VisualExtractor;
import com.altarel.IMP.scanner.MediaItemFactory;
import com.altarel.realtimes.sdksupport.ExternalMediaQualityOptions;
import com.altarel.transcoder.HelixVideoTranscoder.Profile;
import com.altarel.transcoder.HelixVideoTranscoder.State;
import com.altarel.transcoder.HelixVideoTranscoder.TimeRange;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.media4.AppConfigHolder;
import app.media4.RtLog2;
import app.media4.FileDownloadTask;
import app.media4.NetworkMonitor;
import app.media4.PathUtils;
import app.media4.PreferenceStore;
import app.media4.StorageLocator;
import app.media4.TransferListener;
import app.media4.TransferTask;
import app.media4.UriFileCopier;

/**
 * Receives download callbacks as a TransferListener and transcode progress as a
 * TranscodeJob.ProgressListener, routing both back to the PrepareItem being worked on.
 */
public final class AssetCacheManager
        implements TransferListener, TranscodeJob.ProgressListener {

    /**
     * Free-space floor: makeRoomFor succeeds only if usable disk space minus the still-needed
     * bytes stays at or above this.
     */
    private static final long MIN_STORAGE_SIZE        = 100L * 1024 * 1024;
    /**
     * Cap on the summed size of the cache folder; above it the oldest files are evicted, and if it
     * is still exceeded the whole cache is purged.
     */
    private static final long MAX_CACHE_FOLDER_SIZE   = 500L * 1024 * 1024;
    /**
     * Multiplied directly by the segment's getDuration() value in estimateAudioSize.
     */
    private static final long AUDIO_BYTES_PER_SECOND  = 256 * 8;

    private static final int MISC_WEIGHT              = 5;

    /**
     * Shared instance, non-null only between the first acquire and the matching last release.
     */
    private static AssetCacheManager instance;
    /**
     * Number of outstanding acquire calls; the instance is dropped when release brings it to zero
     * or below.
     */
    private static int instanceCount;

    /**
     * A side counts as panoramic when it is more than 2.5 times the other, in either orientation.
     * For example 3000x1000 gives 3000 / 2.5 = 1200 > 1000, so true, while 2400x1000 gives 960, so
     * false. A single zero dimension with a positive other side also returns true.
     */
    private static boolean isPanoramic(int aWidth, int aHeight) {
        final float PANORAMIC_THRESHOLD = 2.5f;

        return aWidth / PANORAMIC_THRESHOLD > aHeight ||
               aHeight / PANORAMIC_THRESHOLD > aWidth;
    }

    private final Context context;
    /**
     * Root folder for every cached file; all names built by cacheFileFor and assetFile live
     * directly in it.
     */
    private File cacheDir;
    /**
     * Created on first use by cropPanorama; being single-threaded, panorama crops run one after
     * another.
     */
    private Executor executor;
    /**
     * Guards the per-run preparation state below, separately from the instance monitor that the
     * file-level methods synchronize on.
     */
    private final Object lock;

    /**
     * Segments that are ready, handed to the completion listener; null outside a run.
     */
    private ArrayList<Segment> pendingSegments;
    /**
     * Items of the current run, summed by updateProgress to compute overall progress.
     */
    private ArrayList<PrepareItem> pendingItems;
    private PrepareCompletionListener completionListener;
    private PrepareProgressListener progressListener;
    /**
     * Set once any download starts; reported to the listener as aDownloaded.
     */
    private boolean downloadsStarted;
    /**
     * Items still outstanding; must be set before work is dispatched because asynchronous
     * completions decrement it.
     */
    private int remainingItemCount;
    /**
     * The item being transcoded, so onProgress can route job progress to it.
     */
    private PrepareItem currentItem;
    /**
     * Highest progress reported so far; reported progress never goes backwards.
     */
    private float totalProgress;
    /**
     * Maps each running download task back to its item, since the transfer callbacks only receive
     * the task.
     */
    private HashMap<FileDownloadTask, PrepareItem> activeDownloads;
    /**
     * Volatile so a cancel from another thread is seen by the dispatch loop in prepareAssets.
     */
    private volatile boolean cancelled;
    /**
     * Set when a download or device fetch fails; finishPrepare turns it and lastError into an
     * ACMCloudException if no other error ends the run.
     */
    private boolean failed;
    private Exception lastError;

    public static synchronized AssetCacheManager getInstance() {
        return instance;
    }

    /**
     * Only the first call constructs the manager, using the application context so no Activity is
     * held; later calls just add a reference.
     */
    public static synchronized void acquire(Context aCtx) {
        if (instanceCount == 0)
            instance = new AssetCacheManager(aCtx.getApplicationContext());

        ++instanceCount;
    }

    /**
     * Each call drops one reference; the shared instance is cleared only when the count falls to
     * zero or below, and extra releases reset the count to 0 rather than leaving it negative.
     */
    public static void release() {
        AssetCacheManager oldInstance = null;

        synchronized (AssetCacheManager.class) {
            // Returns early while other holders remain.
            if (--instanceCount > 0)
                return;

            oldInstance = instance;
            instanceCount = 0;
            instance = null;
        }

        // Shutdown happens outside the class lock, so a slow cancel cannot block acquire or
        // getInstance.
        if (oldInstance != null) {
            try {
                oldInstance.shutdownExecutor();
            }
            catch (Exception e) {
                // Nothing to do here.
            }
        }
    }

    /**
     * Stored as a long preference holding a Profile ordinal; when unset it defaults to the
     * ENHANCED ordinal.
     */
    public static int getSaveQualityProfile() {
        return (int) PreferenceStore.getLong2("pref_save_quality_for_rt_profile", Profile.ENHANCED.ordinal());
    }

    //--------------------- PRIVATE METHODS --------------------

    private AssetCacheManager(Context aCtx) {
        context = aCtx;
        cacheDir = defaultCacheDir();
        lock = new Object();
        // Version gate: when the stored version is lower than the current one, including the first
        // run where it defaults to 0, the whole cache is wiped once and the new version recorded.
        final long CURRENT_MANAGER_VERSION = 1L;
        final long PREVIOUS_MANAGER_VERSION = PreferenceStore.getLong2("AssetCacheManagerVersion", 0);
        if(CURRENT_MANAGER_VERSION > PREVIOUS_MANAGER_VERSION){
            purgeCache();
            PreferenceStore.putLong("AssetCacheManagerVersion", CURRENT_MANAGER_VERSION);
        }
    }

    /**
     * Cancels any running preparation and drops the executor reference, so a later cropPanorama
     * creates a fresh one.
     */
    private void shutdownExecutor() {
        cancel();

        if (executor != null)
            executor = null;
    }

    /**
     * Returns true when aNeededBytes can be stored: if the folder plus the new bytes would pass
     * the cap, files are deleted oldest first, skipping protected ones, until the deleted bytes
     * cover the need. Example: 450 MB used and 100 MB needed gives 550 > 500, so deleting a 60 MB
     * file leaves 40 needed and a 50 MB file leaves -10, which stops the loop. The final check
     * then uses that remainder, so the free-space test may become looser.
     */
    private boolean makeRoomFor(final long aNeededBytes, final ArrayList<Segment> aProtectedSegments) {
        long neededBytes = aNeededBytes;
        final File[] files = cacheDir.listFiles();

        // listFiles returns null when the folder is missing or unreadable, which is reported as no
        // room.
        if (files == null)
            return false;

        // Remove older unused files.
        //
        long usedSpace = 0;

        for (File f : files)
            usedSpace += f.length();

        // Eviction runs only when the folder would pass the cap; otherwise only the free-space
        // floor is checked.
        if (usedSpace + neededBytes > MAX_CACHE_FOLDER_SIZE) {
            ArrayList<File> sortedFileList = new ArrayList<File>(files.length);

            for (File f : files)
                sortedFileList.add(f);

            // Oldest files first.
            Collections.sort(sortedFileList, new Comparator<File>() {
                @Override
                public int compare(File a1, File a2) {
                    // Compares the long difference by sign instead of casting it to int, which
                    // could overflow for far-apart timestamps.
                    final long delta = a1.lastModified() - a2.lastModified();
                    if (delta < 0)
                        return -1;
                    if (delta > 0)
                        return 1;
                    return 0;
                }
            });

            // Thumbnails in the media folder are named after their cached assets and are
            // deleted together with them.
            //
            File thumbDir = StorageLocator.getInstance().getAppMediaDir();

            for (File f : sortedFileList) {

                // Don't delete the file which is currently being reused if someone gives us
                // a list of assets not to delete.
                if (aProtectedSegments != null) {

                    // A file is protected when its absolute path equals, ignoring case, the path
                    // of any protected segment's URL; segments without a URL protect nothing.
                    boolean isProtected = false;

                    for (Segment seg : aProtectedSegments) {

                        final URL      url  = seg.getUrl();
                        final String   path = (url != null) ? url.getPath() : null;

                        if (url != null && f.getAbsolutePath().equalsIgnoreCase(path)) {
                            isProtected = true;
                            break;
                        }
                    }

                    // Skip this file.
                    if (isProtected)
                        continue;
                }

                final long cachedFileSize = f.length();
                boolean deleted;

                deleted = f.delete();

                if (deleted) {
                    // The thumbnail name comes from the cached file's name with dots turned into
                    // underscores and a jpg extension applied.
                    File thumbFile = new File(thumbDir,
                            PathUtils.replaceExtension(f.getName().replace('.', '_'), "jpg"));

                    if (thumbFile.exists())
                        thumbFile.delete();

                    // Only files that were actually deleted count toward the freed space.
                    neededBytes -= cachedFileSize;
                    usedSpace   -= cachedFileSize;

                    // Stops as soon as enough bytes have been freed, keeping newer files.
                    if (neededBytes <= 0)
                        break;
                }
            }
        }

        // If protected or undeletable files keep the folder over the cap, everything is purged,
        // protected files included, and the call reports failure.
        if (usedSpace > MAX_CACHE_FOLDER_SIZE) {
            purgeCache();
            return false;
        }

        // Uses the remaining needed bytes, which may be zero or negative after eviction.
        return cacheDir.getUsableSpace() - neededBytes >= MIN_STORAGE_SIZE;
    }

    /**
     * Every cache file name ends with "<key>_<version>" for its item, so a suffix match over the
     * folder listing detects any cached variant of the item; aFiles must not be null.
     */
    private boolean isCachedIn(MediaItem aMi, String[] aFiles) {
        final String ver = itemKey(aMi) + "_" + itemVersion(aMi);

        for (String fname : aFiles) {
            if (fname.endsWith(ver))
                return true;
        }

        return false;
    }

    /**
     * Rough download size for a remote segment, chosen by segment type: video-for-audio by
     * duration, photos by profile pixels, videos by bitrate.
     */
    private long estimateSize(Segment aSeg, Profile aProfile) {

        final MediaItem mi = aSeg.getMediaItem();
        final long sz;

        // Offset 2 marks a video-for-audio segment, which is also named and searched for
        // differently in cacheFileFor and findExistingCacheFile.
        if (aSeg.getOffset() == 2) {
            // Estimate video for audio file at 800 KB per second.
            final int VIDEO_FOR_AUDIO_BPS = 800;
            // Duration is in milliseconds and is truncated to whole seconds, so 1500 ms counts as
            // 1 s; 10,000 ms gives 10 * 800 * 1024 = 8,192,000 bytes.
            sz = aSeg.getDuration() / 1000L * VIDEO_FOR_AUDIO_BPS * 1024;
            final long est = aSeg.getDuration() / 1000 * (mi.getVideoBitrate() + mi.getAudioBitrate());
            // A zero bitrate product means the bitrates are unknown, so the per-second default is
            // used alone.
            if (est == 0)
                return sz;
            // Otherwise the smaller value wins; with the 10 s example and bitrates summing to 628,
            // est is 6,280, so 6,280 is returned.
            return Math.min(est, sz);
        }
        else if (mi.isPhoto()) {
            // 4 bytes per pixel estimate for transcoded photos.
            sz = aProfile.getWidth() * aProfile.getHeight() * 4;
        } else {
            // Content URLs are copied rather than downloaded and always get the fixed figure
            // below, since the min never reaches the 10 MiB cap.
            if (UriFileCopier.isContentUrl(mi.getAssetUrl())) {
                final long MAX_TRANSFER_SIZE = 10 * 1024 * 1024;
                final long STORY_AVG_BPS = 3675;
                return Math.min(STORY_AVG_BPS, MAX_TRANSFER_SIZE);
            }

            // Estimate from the smaller of the profile bitrate and the device's maximum bitrate.
            final long MAX_TRANSFER_SIZE = 10 * 1024 * 1024;
            // The device's current maximum is scaled by 1024 before the comparison; for example a
            // profile of 2,000,000 and a device maximum of 1500 give min(2,000,000, 1,536,000) =
            // 1,536,000.
            final int transfBps = aProfile.getBitrate();
            final int effectiveBps = Math.min(transfBps, mi.getDevice().currentMaxBitrate() * 1024);
            // Six seconds' worth of bits converted to bytes: 1,536,000 * 6 / 8 = 1,152,000, then
            // capped at 10 MiB.
            sz = effectiveBps * 6 / 8;
            return Math.min(sz, MAX_TRANSFER_SIZE);
        }

        return sz;
    }

    /**
     * Named assets live directly in the cache folder; a null or empty name is rejected because it
     * would resolve to the folder itself.
     */
    private File assetFile(String aName) {
        if (aName == null || aName.length() == 0)
            throw new IllegalArgumentException("asset name");

        return new File(cacheDir, aName  + "");
    }

    /**
     * Prefers the file size in decimal, e.g. "2048". When the size is 0 it uses the last 16
     * characters of the persistent ID, encoded as URL-safe, unwrapped Base64 so the key is usable
     * in a file name.
     */
    private String itemKey(MediaItem aItem) {
        final long fs = aItem.getFileSize();
        if (fs != 0)
            return fs + "";

        String pid = aItem.getPersistentID();
        int len = pid.length();

        if (len > 16)
            pid = pid.substring(len - 16);

        // getBytes() uses the platform default charset.
        return Base64.encodeToString(pid.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /**
     * Version part of cache names: the file name, else the sort date in epoch milliseconds, else
     * null.
     */
    private String itemVersion(MediaItem aItem) {
        String ver = aItem.getFileName();
        if (ver != null)
            return ver;

        Date sortDate = aItem.getSortDate();

        if (sortDate != null)
            ver = sortDate.getTime() + "";

        // A null result becomes the text "null" when concatenated into cache names.
        return ver;
    }

    //-------------- helpers used during preparation ------------------

    private void cropPanorama(final PrepareItem aPrepItem, final Profile aProfile) {
        // Queued on the single worker so crops never overlap. The source is the segment's current
        // URL and the destination is the non-device cache file; for a remote photo both resolve to
        // the same cache file, so the crop replaces the download in place.
        try {
            if (executor == null)
                executor = Executors.newSingleThreadExecutor();

            final Runnable cropJob = new Runnable() {
                @Override
                public void run() {
                    try {
                        final Segment seg = aPrepItem.segment;

                        RtLog2.debug("RP-RealTimes", "Cropping panorama starting: " + seg.getUrl());
                        final PhotoExtractor extractor = new PhotoExtractor(aProfile.getWidth(), aProfile.getHeight(), null);
                        extractor.loadPhoto(null, seg.getUrl().getPath());
                        // Requires the segment URL to point at a local file; a null URL throws and
                        // lands in the catch below.
                        final File destFile = cacheFileFor(seg, false);
                        final float kFraction = 2.4f;
                        extractor.cropAndSave(destFile.getAbsolutePath(), kFraction);
                        extractor.release();

                        RtLog2.debug("RP-RealTimes", "Cropping panorama complete: " + seg.getUrl());

                        // Both success and failure report success here, so the item is always
                        // counted down; urlFor in completeItem then picks whatever file exists.
                        completeItem(aPrepItem, true);
                    }
                    catch (Throwable t) {
                        RtLog2.error("RP-RealTimes", "Error preparing cropped panorama: " + t.getMessage());
                        t.printStackTrace();
                        completeItem(aPrepItem, true);
                    }
                }
            };

            executor.execute(cropJob);
         }
        catch (Throwable t) {
            // Catches failures creating the executor or submitting the job, so the item is still
            // counted down and the run can finish.
            RtLog2.error("RP-RealTimes", "Error preparing cropped panorama: " + t.getMessage());
            t.printStackTrace();
            completeItem(aPrepItem, true);
        }
    }

    /**
     * Fallback when the item reports no dimensions. It opens the local file with MediaExtractor
     * and returns the smaller of the first video track's width and height. It returns 0 for
     * non-local items, when no video track exists, or on any error.
     */
    private int probeDimension(final MediaItem aMi) {

        RtLog2.warn("RP-RealTimes", "Trying to use fallback method to determine videoWidth/Height in ACM as mediaItem does not report it");

        MediaExtractor extractor = null;

        try {
            extractor = new MediaExtractor();

            // Only local files can be probed; remote items fall through to 0.
            if (aMi.isOnLocalDevice()) {
                extractor.setDataSource(aMi.getAssetUrl().getPath());

                final int track = VisualExtractor.findVideoTrack(extractor, "");
                if (track >= 0) {
                    extractor.selectTrack(track);
                    final MediaFormat format = extractor.getTrackFormat(track);

                    // getInteger throws if the track format lacks these keys, which the catch
                    // turns into a 0 result.
                    int height = format.getInteger("height");
                    int width = format.getInteger("width");
                    RtLog2.warn("RP-RealTimes", "Fallback method to determine videoWidth/Height in ACM got item width=" + width + " height=" + height);
                    // The smaller of both dimensions.
                    return (height >= width ? width : height);
                }
            }
        }
        catch (Throwable t) {
            RtLog2.error("RP-RealTimes", "Failed to use fallback method to determine videoHeight in ACM.");
        }
        finally {
            // The extractor holds native resources, so it is released on every path, including
            // errors.
            if (extractor != null)
                try { extractor.release(); } catch (Throwable t) { }
        }

        return 0;
    }

    /**
     * Fills in missing dimensions after a file is available, and only when width is still 0.
     * Videos are handed to MediaItemFactory.applyVideoMetadata; photos are read from the file's
     * bounds and EXIF orientation. Errors are only logged, leaving the item unchanged or partly
     * updated.
     */
    private void readImageDimensions(final MediaItem aMi, final String aFilePath) {
        if (aMi != null && aMi.getVideoWidth() == 0) {
            try {
                if (aMi.isVideo()) {
                    MediaItemFactory.applyVideoMetadata(aFilePath, aMi);
                }
                else if (aMi.isPhoto()) {
                    // resolve width/height
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // Bounds-only decoding fills outWidth/outHeight without allocating the bitmap.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(aFilePath, options);

                    aMi.setVideoWidth(options.outWidth);
                    aMi.setVideoHeight(options.outHeight);

                    // resolve orientation as well
                    final ExifInterface exif = new ExifInterface(aFilePath);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    // EXIF 0 means undefined orientation and is stored as normal instead.
                    if (orientation == 0)
                        orientation = ExifInterface.ORIENTATION_NORMAL;

                    aMi.setOrientation(orientation);
                }
            }
            catch (Exception e) {
                RtLog2.errorWithCause("RP-RealTimes", "Failed to retrieve image dimensions", e);
            }
        }
    }

    /**
     * Starts an asynchronous download into the non-device cache file, using the size estimate as
     * the expected length.
     */
    private void downloadItem(PrepareItem aPrepItem, URL aAssetUrl, Profile aProfile) {
        final FileDownloadTask load = MediaSourceFactory.createMediaSource(
                                        aPrepItem.segment.getMediaItem(),
                                        aAssetUrl,
                                        URL.fromFile(cacheFileFor(aPrepItem.segment, false)),
                                        estimateSize(aPrepItem.segment, aProfile),
                                        ExternalMediaQualityOptions.STORY);

        // The task is registered before start() so transfer callbacks, which may arrive on other
        // threads, can always find its item.
        synchronized (lock) {
            if (activeDownloads == null)
                activeDownloads = new HashMap<FileDownloadTask, PrepareItem>();

            activeDownloads.put(load, aPrepItem);
            downloadsStarted = true;
        }

        load.setListener(this);
        load.setPriority(2);
        load.start();
    }

    /**
     * Called once an item's file is in the cache. Panoramic photo segments are pointed at their
     * cached file and cropped asynchronously with the ENHANCED profile, and cropPanorama calls
     * completeItem later. All other items complete at once.
     */
    private void finishItem(PrepareItem aPrepItem) {
        if (aPrepItem.segment.getOffset() == 1 && isPanoramicSegment(aPrepItem.segment)) {
            final URL url = urlFor(aPrepItem.segment, true);
            aPrepItem.segment.setUrl(url);
            RtLog2.debug("RP-RealTimes", "New item URL: " + url);
            cropPanorama(aPrepItem, Profile.ENHANCED);
        }
        else {
            completeItem(aPrepItem, true);
        }
    }

    /**
     * Final step for every item: set its URL, record the result, count it down, and end the run
     * after the last one. Failed items get a placeholder URL, have partial files deleted and are
     * left out of the segments handed to the listener. Exceptions are swallowed so a callback
     * thread is never disrupted.
     */
    private void completeItem(PrepareItem aPrepItem, boolean aIsSuccess) {
        try {
            // Marks the item so updateProgress counts its full share.
            aPrepItem.started = true;

            // Placeholder URL used if the item could not be prepared.
            URL url = Segment.placeholderImageUrl;
            // Offset 1 segments get the image placeholder; every other offset gets the video
            // placeholder.
            if (aPrepItem.segment.getOffset() != 1)
                url = Segment.placeholderVideoUrl;

            if (aIsSuccess) {
                url = urlFor(aPrepItem.segment, true);
            }
            else {

                // Failed to process, delete any partially cached files.
                deleteCachedFile(aPrepItem.segment);
            }

            aPrepItem.segment.setUrl(url);
            RtLog2.debug("RP-RealTimes", "New item URL: " + url);

            boolean allDone = false;

            // After finishPrepare has run, such as after a cancel, pendingSegments is null and the
            // count is already 0. A late completion then drives the count negative and calls
            // finishPrepare again with no listener, which only logs a warning.
            synchronized (lock) {
                --remainingItemCount;

                if (aIsSuccess && pendingSegments != null)
                    pendingSegments.add(aPrepItem.segment);

                allDone = (remainingItemCount <= 0);
            }

            if (allDone)
                finishPrepare(null);
        }
        catch (Exception e) {
            // Nothing to do here other than trap the exception.
        }
    }

    /**
     * Overall progress is the full share of every started item plus the given item's share times
     * aWhole, its completed fraction. With no item, aWhole is reported as-is, which is how 0 at
     * the start and 1 at the end are sent. Example: shares 0.5, 0.3 and 0.2 with the first item
     * done and the second at 40% gives 0.5 + 0.3 * 0.4 = 0.62.
     */
    private void updateProgress(PrepareItem aPrepItem, float aWhole) {
        boolean report = true;

        try {
            float newProgress = aWhole;

            if (aPrepItem != null) {
                synchronized (lock) {
                    float done = 0;

                    // pendingItems is null outside a run; the resulting exception is caught below,
                    // so nothing is reported.
                    for (PrepareItem pi : pendingItems) {
                        final float w = pi.started ? pi.progressShare : 0;
                        done += w;
                    }

                    done += aPrepItem.progressShare * aWhole;

                    // Clamped so late or out-of-order updates never lower the reported value.
                    newProgress = Math.max(totalProgress, done);

                    // Changes of 0.001 or less are suppressed to avoid flooding the listener.
                    report = newProgress - totalProgress > 0.001;

                    if (report)
                        totalProgress = newProgress;
                }
            }

            // Read once into a local, so a concurrent finishPrepare clearing the field cannot
            // cause a null call.
            final PrepareProgressListener listener = progressListener;

            if (listener != null && report)
                listener.onProgress(this, newProgress);
        }
        catch (Exception e) {
            // Just trap and return.
        }
    }

    /**
     * Maps a segment to an existing file or null. Remote items use the exact cache path when
     * aDevQuality is set and otherwise the best existing match. Local items prefer their
     * device-quality cache file, such as a transcode or crop, and fall back to the original asset.
     */
    private synchronized File resolveFile(final Segment aSeg, boolean aDevQuality) {
        MediaItem mi = aSeg.getMediaItem().withDeviceMatch();
        File res = null;

        if (mi == null) {
            if (aDevQuality)
                res = cacheFileFor(aSeg, false);
            else
                res = findExistingCacheFile(aSeg);
        }
        else {
            res = cacheFileFor(aSeg, true);
            if (!res.exists())
                res = mi.getAssetUrl().toFile();
        }

        // Callers rely on null meaning that no usable file exists yet.
        if (res != null && !res.exists())
            res = null;

        return res;
    }

    /**
     * Ends the current run. Under the lock it snapshots the listener and results, then clears all
     * run state so a new prepareAssets call is accepted. A non-null aTerminate also stops the
     * dispatch loop and cancels all transcodes and downloads. The listener is called outside the
     * lock, and its exceptions are dropped.
     */
    private void finishPrepare(Throwable aTerminate) {
        final ArrayList<Segment> segs;
        final PrepareCompletionListener compl;
        final boolean didDownload;

        synchronized (lock) {
            segs = pendingSegments;
            compl = completionListener;
            didDownload = downloadsStarted;

            // Setting cancelled stops prepareAssets from dispatching further items.
            if (aTerminate != null) {
                cancelled = true;
                TranscodeJob.cancelAll();
                // Java monitors are reentrant, so cancelDownloads can take the same lock again
                // here.
                cancelDownloads();
            }

            pendingSegments = null;
            pendingItems = null;
            completionListener = null;
            progressListener = null;
            currentItem = null;
            downloadsStarted = false;
            remainingItemCount = 0;
            totalProgress = 0;
        }

        updateProgress(null, 1);

        synchronized (lock) {
            // A recorded download or fetch failure is reported even when the run otherwise reached
            // its end; an explicit termination error takes precedence.
            if (failed && aTerminate == null)
                aTerminate = new ACMCloudException(lastError);
        }

        try {
            if (compl != null) {
                compl.onPrepared(this, segs, didDownload, aTerminate);
                synchronized (lock) {
                    completionListener = null;
                }
            }
            else {
                RtLog2.warn("RP-RealTimes", "FinishCurrentPrepareAssets() finishing without invoking completion handler!");

            }
        }
        catch (Exception ex) {

        }
   }

    /**
     * Asks every registered task to cancel; entries stay in the map, so their later callbacks can
     * still find their items.
     */
    private void cancelDownloads() {

        synchronized (lock) {
            if (activeDownloads != null) {
                for (FileDownloadTask backend : activeDownloads.keySet())
                    backend.cancel();
            }
        }
    }

    /**
     * Decides transcoding from the smaller of width and height, so orientation does not matter:
     * 1920x1080 and 1080x1920 give 1080 > 720, so true, while 1280x720 gives false. Non-videos
     * never need it. When dimensions are unknown the file is probed, and if probing also yields 0
     * the video is transcoded.
     */
    private boolean needsTranscode(MediaItem mi) {
        int width;
        if (mi.getVideoWidth() < mi.getVideoHeight()) {
            width = mi.getVideoWidth();
        } else {
            width = mi.getVideoHeight();
        }
        if (mi.isVideo()) {
            if (width <= 0){
                width = probeDimension(mi);
                return width > 720 || width == 0;
            }
            return width > 720;
        }
        return false;
    }

    /**
     * Uses the media item's own dimensions, while isPanoramicSegment below uses the segment's.
     */
    private boolean isPanoramicItem(MediaItem mi) {
        return isPanoramic(mi.getVideoWidth(), mi.getVideoHeight());
    }

    private boolean isPanoramicSegment(Segment aSeg) {
        return isPanoramic(aSeg.getWidth(), aSeg.getHeight());
    }

    //---------------------------- transcoding/caching -----------------------------

    private File defaultCacheDir() {
        // Resolved through the app configuration against the application context.
        return AppConfigHolder.getAppConfig().getAssetCacheDir(context.getApplicationContext(), true);
    }

    /**
     * Builds the cache path for a segment; every name ends with "<key>_<version>", which
     * isCachedIn and findExistingCacheFile rely on. With aDevQuality the device-matched item
     * supplies key and version, and that match must exist. Example for a scene starting at 5000
     * with duration 3000, size 2048 and name IMG.MOV: "scene5000_3000_2048_IMG.MOV".
     */
    private File cacheFileFor(final Segment aSeg, boolean aDevQuality) {
        MediaItem mi = aSeg.getMediaItem();

        if (aDevQuality)
            mi = mi.withDeviceMatch();
        String name = null;
        final String id = itemKey(mi);
        final String ver = itemVersion(mi);

        // Video-for-audio names put the source duration right after the 16-character prefix so
        // findExistingCacheFile can parse it back.
        if (aSeg.getOffset() == 2)
            name = "video_for_audio_" + aSeg.getSourceDuration() + "_"  + id + "_" + ver;
        else if (mi.isPhoto())
            name = "photo_" + id + "_" + ver;
        else
            name = "scene" + aSeg.getSourceStartTime() + "_" + aSeg.getSourceDuration() + "_" + id + "_" + ver;

        return new File(cacheDir, name);
    }

    /**
     * For video-for-audio segments it reuses any cached file for the same item whose recorded
     * duration is at most the segment's getDuration(). Everything else, or a miss, returns the
     * exact expected path, which may not exist, so callers check exists().
     */
    private File findExistingCacheFile(final Segment aSeg) {
        if (aSeg.getOffset() == 2) {
            final MediaItem MI = aSeg.getMediaItem();
            final String ver = itemKey(MI) + "_" + itemVersion(MI);
            // The filter accepts either condition; non-matching names are then rejected by the
            // index check below.
            File[] bestFiles = cacheDir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    if (name.startsWith("video_for_audio_"))
                        return true;
                    if (name.endsWith(ver))
                        return true;
                    return false;
                }
            });

            for (File f : bestFiles) {
                final String name = f.getName();
                // Index of the underscore before the key and version. In
                // "video_for_audio_30000_2048_song.mp3" with version "2048_song.mp3", indexOf
                // gives 22, so idx is 21 and substring(16, 21) is "30000".
                final int idx = name.indexOf(ver) - 1;

                // Requires at least one duration character after the 16-character prefix; a
                // missing version gives -2 and is skipped.
                if (idx > 16) {
                    final long movdur = Long.parseLong(name.substring(16, idx));
                    if (movdur <= aSeg.getDuration())
                        return f;
                }
            }
        }

        // The first match in listing order wins, and the listing order is unspecified.
        return cacheFileFor(aSeg, false);
    }

    /**
     * Transcodes a local video's source range into its device-quality cache file and blocks the
     * caller until the job ends. On success the item moves on through finishItem. Any error
     * deletes the partial output and aborts the entire run, unlike download failures, which fail
     * only their own item.
     */
    private void transcodeItem(final PrepareItem aPrepItem, final Profile aProfile) {
        final MediaItem mi = aPrepItem.segment.getMediaItem();
        final long startMs = aPrepItem.segment.getSourceStartTime();
        final long durationMs = aPrepItem.segment.getSourceDuration();
        // The range is in source milliseconds, so the output is already trimmed to the segment.
        final TimeRange range = new TimeRange(startMs, startMs + durationMs);
        final File src = mi.getAssetUrl().toFile();
        final File dest = cacheFileFor(aPrepItem.segment, true);

        RtLog2.debug("RP-RealTimes", "Starting to transcode: " + src.getAbsolutePath() + " " + range.toString());

        // Published before the job starts so its progress callbacks are attributed to this item.
        currentItem = aPrepItem;

        final TranscodeJob job = new TranscodeJob(src, dest, aProfile, range, null, this);
        Exception err = null;

        try {
            // Waiting here serializes transcodes inside the dispatch loop of prepareAssets.
            job.awaitCompletion();

            RtLog2.debug("RP-RealTimes", "Transcode complete: " + src.getAbsolutePath() + " " + range.toString());

            err = job.getError();
        }
        catch (InterruptedException ex) {
            err = ex;
        }
        finally {
            currentItem = null;
        }

        RtLog2.debug("RP-RealTimes", "Transcoding done: " + src.getAbsolutePath() + "" + dest.getAbsolutePath() + " error: " + err);

        if (err != null) {
            dest.delete(); // Delete any partial transcode that's left
            RtLog2.error("RP-RealTimes", "Transcoding failed with error=" + err);
            this.finishPrepare(new TranscodingException(State.STATE_FAILED));
        } else {
            // A real transcode output starts at the trimmed start, hence the cached start time of
            // 0. When nothing was transcoded the output is deleted, so resolveFile falls back to
            // the original asset and its original start time.
            if (job.getState() != State.STATE_FINISHED_NO_TRANSCODING_NEEDED) {
                // Set the start to 0 offset as the trimming was already done in transcode.
                aPrepItem.segment.setCachedStartTime(0);
                RtLog2.debug("RP-RealTimes", "Setting source start time to: " + aPrepItem.segment.getSourceStartTime());
            } else {
                // Nothing was transcoded, so drop the cached output.
                dest.delete();
                RtLog2.warn("RP-RealTimes", "Warning! ACM sent item to transcode but it was not transcoded.");
            }
            finishItem(aPrepItem);
        }
    }

    //---------------------- TranscodeJob.ProgressListener -----------------------

    @Override
    public void onProgress(TranscodeJob aJob, float aPercentage) {
        PrepareItem pi;

        // Reads the current item under the lock and forwards the job's value as that item's
        // fraction.
        synchronized (lock) {
            pi = currentItem;
        }

        updateProgress(pi, aPercentage);
    }

    //---------------------- TransferListener -----------------------

    /* (non-Javadoc)
     * @see app.media4.TransferListener#onFailed(app.media4.TransferTask, java.lang.Exception)
     */
    @Override
    public void onFailed(TransferTask aLoad, Exception aError) {
        // Download failure path: synthesizes an error when none is given, unregisters the task,
        // records the failure for finishPrepare, and fails only this item.
        PrepareItem pi;
        final String response = aLoad != null ? ("code: " + aLoad.getResponseCode()) : "No response -- load is null!";

        Exception e = aError != null ? aError : new RuntimeException("Download failed but error not set. Response: " + response);

        RtLog2.warn("RP-RealTimes", "ACM Download Error for load: " + aLoad + "" + e);

        // A task not in the map yields a null item, and completeItem's catch absorbs the resulting
        // exception.
        synchronized (lock) {
            pi = activeDownloads.get(aLoad);

            if (pi != null)
                activeDownloads.remove(aLoad);

            failed = true;
            lastError = e;
        }

        completeItem(pi, false);
    }

    /* (non-Javadoc)
     * @see app.media4.TransferListener#onCompleted(app.media4.TransferTask)
     */
    @Override
    public void onCompleted(TransferTask aLoad) {
        // A null task cannot be mapped back to an item, so the callback is ignored.
        if (aLoad == null) {
            RtLog2.warn("RP-RealTimes", "ACM Download Complete - cannot determine load (probably cancelled!)");
            return;
        }

        RtLog2.debug("RP-RealTimes", "ACM Download Complete Load: " + aLoad + ", size: " + aLoad.getBaseBytes());

        PrepareItem item = null;

        synchronized (lock) {
            // Removing the entry keeps activeDownloads limited to tasks still running.
            item = activeDownloads.get(aLoad);

            if (item != null)
                activeDownloads.remove(aLoad);
        }

        // Downloaded photos and videos may lack dimensions, which isPanoramicSegment and later
        // steps need, so they are read from the file first.
        if (item != null)
            readImageDimensions(item.segment.getMediaItem(), aLoad.getAltUrl().getPath());

        finishItem(item);
    }

    /* (non-Javadoc)
     * @see app.media4.TransferListener#onStarted(app.media4.TransferTask)
     */
    @Override
    public void onStarted(TransferTask aLoad) {
        // Passes the task's getSpeed() value as the item's fraction; an unmapped task yields a
        // null item, so the value is reported directly as overall progress.
        final float PROGRESS_WHOLE = aLoad.getSpeed();
        PrepareItem pi;

        synchronized (lock) {
            pi = activeDownloads.get(aLoad);
        }

        updateProgress(pi, PROGRESS_WHOLE);
    }

    //----------------------------- ESTIMATION -------------------------------

    public long estimateTotalBytes(List<MediaItem> aItems,
                                   AudioSegment aAudio,
                                   final long aTarget,
                                   final long aPhotoSizeEstimate, final long aSceneSizeEstimate,
                                   final long aMinItemDuration,
                                   Profile aProfile) {

        // Estimates extra disk bytes needed to prepare aItems, mixing durations, counts and the
        // given per-scene and per-photo sizes. Items are split into local/cloud and photo/video,
        // durations are clamped to aMinItemDuration, and each part is weighted by its share of the
        // overall estimate. aTarget of -1 means automatic sizing. An empty or null list returns 0.
        if (aItems == null || aItems.size() == 0) {
            RtLog2.error("RP-RealTimes", "Estimation routine invoked for 0 items!");
            return 0;
        }

        String[] cacheFiles;

        synchronized (this) {
            // Taken under the instance monitor like the other file-level operations, giving a
            // consistent snapshot for the isCachedIn checks below.
            cacheFiles = cacheDir.list();
        }

        final long AUTO_SIZE = -1L;

        // numbers of different item types we need to handle
        int numLocalPhotos = 0;
        // Only panoramic photos not yet cached count as crops to do, both local and cloud.
        int numLocalPhotosToCrop = 0;
        int numCloudCachedVideos = 0;
        int numCloudVideos = 0;
        int numCloudPhotos = 0;
        int numCloudCachedPhotos = 0;
        int numCloudPhotosToCrop = 0;
        long videoDuration = 0;
        long videoProcessDuration = 0;
        long videoCachedCloudDuration = 0;
        long videoUncachedCloudDuration = 0;
        long videoNotProcessCloudDuration = 0; // Local videos that need no transcoding.
        final int AVG_PHOTO_CROPPED_SIZE = 1000;
        final int AVG_TILED_PHOTO_TRANSCODED_SIZE = 500;

        // count quantities / durations etc of local and cloud source items
        for (MediaItem mi : aItems) {
            // A device match means the file is on this device; otherwise it must come from the
            // cloud.
            final boolean deviceMatch = mi.withDeviceMatch() != null;

            if (deviceMatch) {
                if (mi.isPhoto()) {
                    ++numLocalPhotos;
                    if (isPanoramicItem(mi) && !isCachedIn(mi, cacheFiles))
                        ++numLocalPhotosToCrop;
                } else {
                    final long duration = (long)(mi.getPlaybackDuration() * 1000.0);
                    // Each video counts at least aMinItemDuration ms, so very short clips still
                    // cost something.
                    videoDuration += ((duration > aMinItemDuration) ? duration : aMinItemDuration);
                    // Local videos already cached or not needing a transcode go to the
                    // no-processing bucket, despite the variable's name.
                    if (isCachedIn(mi, cacheFiles) || !needsTranscode(mi))
                        videoNotProcessCloudDuration +=  ((duration > aMinItemDuration) ? duration : aMinItemDuration);
                    else
                        videoProcessDuration +=  ((duration > aMinItemDuration) ? duration : aMinItemDuration);
                }
            }
            else {
                if (mi.isVideo()) {
                    final long duration = (long)(mi.getPlaybackDuration() * 1000.0);
                    videoDuration += ((duration > aMinItemDuration) ? duration : aMinItemDuration);

                    if (isCachedIn(mi, cacheFiles))
                        videoCachedCloudDuration += ((duration > aMinItemDuration) ? duration : aMinItemDuration);
                    else
                        videoUncachedCloudDuration += ((duration > aMinItemDuration) ? duration : aMinItemDuration);

                    if (isCachedIn(mi, cacheFiles)) {
                        ++numCloudCachedVideos;
                    } else {
                        ++numCloudVideos;
                    }
                }
                else {
                    if (isCachedIn(mi, cacheFiles)) {
                        ++numCloudCachedPhotos;
                    } else {
                        ++numCloudPhotos;
                        if (isPanoramicItem(mi)) {
                            ++numCloudPhotosToCrop;
                        }
                    }
                }
            }
        }

        // Fraction of local video time that still needs transcoding, e.g. 30,000 of 40,000 ms
        // gives 0.75; with no local video it defaults to 1.
        final long localVideoTotal = videoProcessDuration + videoNotProcessCloudDuration;
        float localVideoRatio = localVideoTotal == 0 ? 1.0f : (float) videoProcessDuration / (float) localVideoTotal;

        final long cloudVideoTotal = videoCachedCloudDuration + videoUncachedCloudDuration;
        // Same ratio for cloud video time not yet cached.
        final float cloudVideoRatio = cloudVideoTotal == 0 ? 1.0f : (float) videoUncachedCloudDuration / (float) cloudVideoTotal;

        long targetDuration;

        if (aTarget == AUTO_SIZE) {
            // Automatic target: at least aSceneSizeEstimate and 10% of all video time, but never
            // more than that total. Example: 100,000 ms of video and a scene estimate of 5,000
            // give max(5,000, 10,000) = 10,000.
            targetDuration = Math.min(Math.max(aSceneSizeEstimate, (long)(videoDuration * 0.1)), videoDuration);
            // Low ratios are raised by 0.5, so 0.2 becomes 0.7.
            if (localVideoRatio < 0.5)
                localVideoRatio = (float)(localVideoRatio + 0.5);
        }
        else {
            // target duration can't exceed video duration of story
            targetDuration = Math.min(aTarget, videoDuration);
            // With a fixed target, ratios below 0.3 are raised by 0.3.
            if (localVideoRatio < 0.3)
                localVideoRatio = (float)(localVideoRatio + 0.3);
        }

        // estimate video size
        final long cloudVideoEstimate = (numCloudCachedVideos + numCloudVideos) * aSceneSizeEstimate;
        long localVideoEstimate;

        // Local video gets whatever the target leaves after cloud scenes, or 0 if the target
        // equals the cloud video time or the cloud estimate exceeds it.
        if (targetDuration - cloudVideoTotal != 0 && cloudVideoEstimate <= targetDuration)
            localVideoEstimate = targetDuration - cloudVideoEstimate;
        else
            localVideoEstimate = 0;

        // estimate photo size
        long localPhotoEstimate = numLocalPhotos * aPhotoSizeEstimate;
        // Cached cloud photos count toward the size here, though only uncached ones add to the
        // weighted total below.
        long cloudPhotoEstimate = (numCloudPhotos + numCloudCachedPhotos) * aPhotoSizeEstimate;

        final double TILED_PANO_TAX = 1.33;

        // A fixed target caps the photo estimates.
        if (aTarget != AUTO_SIZE) {
            // With a fixed target the cloud photo estimate is capped at 1.33 times the target, and
            // local photos may only fill what is left below the target.
            cloudPhotoEstimate = Math.min(cloudPhotoEstimate, (long)(aTarget * TILED_PANO_TAX));
            if (cloudPhotoEstimate < aTarget)
                localPhotoEstimate = Math.min(aTarget - cloudPhotoEstimate, localPhotoEstimate);
        }

        long audioEstimate = 0;

        if (aAudio != null) {
            MediaItem audioMedia = aAudio.getMediaItem();
            // Only remote audio counts, and only when no usable cached file exists; its duration
            // is the raw figure.
            if (audioMedia.withDeviceMatch() == null) {
                File cache = findExistingCacheFile(aAudio);
                if (!cache.exists()) {
                    audioEstimate += aAudio.getDuration();
                }
            }
        }

        // Audio is logged separately and is not part of this sum, so it does not dilute the other
        // shares.
        final long totalEstimate = localVideoEstimate + cloudVideoEstimate + localPhotoEstimate + cloudPhotoEstimate;
        RtLog2.debug("RP-RealTimes", "Estimation LocalVideo=" + localVideoEstimate + " CloudVideo=" + cloudVideoEstimate + " LocalPhoto=" + localPhotoEstimate + " CloudPhoto=" + cloudPhotoEstimate + " Audio=" + audioEstimate + " Overall=" + totalEstimate + " LocalPanosToCrop=" + numLocalPhotosToCrop + " CloudPanosToCrop=" + numCloudPhotosToCrop);

        // Weight each estimate by its share of the overall estimate.
        long totalDiskSize = (long) (localVideoEstimate * localVideoRatio) * localVideoEstimate / totalEstimate +
                                (long) (cloudVideoEstimate * cloudVideoRatio / 2.0f) * cloudVideoEstimate / totalEstimate +
                                numLocalPhotosToCrop * AVG_PHOTO_CROPPED_SIZE * localPhotoEstimate / totalEstimate +
                                (numCloudPhotos * AVG_TILED_PHOTO_TRANSCODED_SIZE + numCloudPhotosToCrop * AVG_PHOTO_CROPPED_SIZE) * cloudPhotoEstimate / totalEstimate +
                                audioEstimate / 4L;

        // The weighted total scales each part by its fraction of totalEstimate, adds a quarter of
        // the audio figure, and is logged with the ratios.
        RtLog2.debug("RP-RealTimes", "Estimation LclNonCacheF=" + localVideoRatio + " CloudNonCacheF=" + cloudVideoRatio + " Estimate=" + totalDiskSize);

        return totalDiskSize;
    }

    /**
     * Uses best-match resolution, so a remote video-for-audio segment may get a longer cached
     * file.
     */
    public synchronized File getCachedFile(final Segment aSeg) {
        return resolveFile(aSeg, false);
    }

    /**
     * Null when no matching file exists yet.
     */
    public URL urlFor(final Segment aSeg, boolean aDevQuality) {
        final File f = resolveFile(aSeg, aDevQuality);
        return f == null ? null : URL.fromFile(f);
    }


    /**
     * Ends any run with a CancellationException delivered to its listener. With no run active the
     * listener is already null, so this only cancels transcodes and downloads and logs a warning.
     */
    public void cancel() {
        finishPrepare(new CancellationException());
    }

    /**
     * Uses device-quality resolution, so a remote segment maps to its exact expected cache file,
     * not a best match.
     */
    public synchronized void deleteCachedFile(final Segment aSeg) {
        final File f = resolveFile(aSeg, true);

        if (f != null) {
            RtLog2.debug("RP-RealTimes", "Deleting ACM file: " + f.getAbsolutePath());
            f.delete();
        }
    }

    /**
     * Returns the named asset's file only if it exists, otherwise null.
     */
    public File findAsset(String aName) {
        File fd;
        boolean ok;

        synchronized (this) {
            fd = assetFile(aName);
            ok = fd.exists();
        }

        return ok ? fd : null;
    }

    /**
     * Relies on reentrant monitors, since findAsset synchronizes on the same object.
     */
    public synchronized void deleteAsset(String aName) {
        final File fd = findAsset(aName);

        if (fd != null && fd.exists())
            fd.delete();
    }

    /**
     * Deletes every entry directly in the cache folder without any protection; it is called on a
     * version change and when eviction cannot get under the cap.
     */
    public synchronized void purgeCache() {
        RtLog2.warn("RP-RealTimes", "ACM purging all cached assets!");

        for (File f : cacheDir.listFiles())
            f.delete();
    }

    /**
     * Returns a path for a new named asset after making room for aSize bytes, or null if room
     * cannot be made. Any old file under that name is deleted so the caller writes from scratch. A
     * size of 0 or less skips the space check. The file itself is not created.
     */
    public synchronized File reserveAsset(String aName, long aSize) {
        if (aSize > 0) {
            final boolean ok = makeRoomFor(aSize, null);

            if (!ok)
                return null;
        }

        final File f = assetFile(aName);
        if (f != null && f.exists())
            f.delete();

        return f;
    }

    /**
     * Confirms a named asset exists and fits the cache limits. Without aKeep the file is deleted
     * first, so its length reads as 0 and only the free-space floor is checked. If room cannot be
     * made the file is deleted and NotEnoughStorageException is thrown.
     */
    public synchronized void validateAsset(String aName, boolean aKeep) throws FileNotFoundException, NotEnoughStorageException {
        final File f = findAsset(aName);

        if (f == null)
            throw new FileNotFoundException("Cached asset under name: " + aName + " could not be found");

        if (!aKeep)
            f.delete();

        final long fsize = f.length();
        final boolean ok = makeRoomFor(fsize, null);

        if (!ok) {
            f.delete();
            throw new NotEnoughStorageException(fsize);
        }
    }

    /**
     * Starts one preparation run; it holds the instance monitor for the whole dispatch, including
     * synchronous transcodes. Ready segments are collected, missing work becomes PrepareItems, the
     * network and space are checked, progress weights are assigned, and each item is dispatched.
     * The completion listener is always called exactly once by finishPrepare, sometimes before
     * this method returns.
     */
    synchronized void prepareAssets(List<Segment> aAssets, Profile aProfile,
                                    PrepareProgressListener aPrgLstener, PrepareCompletionListener aComplLstener) {

        synchronized (lock) {
            // A listener still set means the previous run has not finished, and overlapping runs
            // are refused.
            if (completionListener != null)
                throw new IllegalStateException();

            failed = false;
        }

        RtLog2.info("RP-RealTimes", "Asset cache manager starting to cache items. Item count=" + aAssets.size());
        if (activeDownloads != null && activeDownloads.size() > 0)
            RtLog2.error("RP-RealTimes", "Size of download queue at start of ACM (stalled items in progress)=" + activeDownloads.size());

        completionListener = aComplLstener;
        progressListener = aPrgLstener;
        pendingSegments = new ArrayList<Segment>();
        cancelled = false;

        RtLog2.logTimeAtLevel("    Assets (" + aAssets.size() + ")", -1, MISC_WEIGHT);

        ArrayList<PrepareItem> pis = null;
        long expectedBytes = 0;
        boolean needNetwork = false;

        for (Segment seg : aAssets) {

            // Segments without a media item need no file and are passed through unchanged.
            if (seg.getMediaItem() == null) {
                pendingSegments.add(seg);
                continue;
            }

            final MediaItem item = seg.getMediaItem();
            // Only offset 1 segments, the photo case in completeItem, can be panoramas needing a
            // crop.
            final boolean isPano = (seg.getOffset() == 1) && isPanoramicSegment(seg);
            PrepareItem pi = null;

            if (item.withDeviceMatch() == null) {
                // Remote item - let's check if it is cached already
                final File existingCache = findExistingCacheFile(seg);

                // A remote miss needs a download; a hit only needs dimensions filled from the
                // cached file.
                if (!existingCache.exists()) {
                    pi = new PrepareItem(seg, false, isPano);
                    needNetwork = true;
                    RtLog2.logTimeAtLevel("      item to prepare: " + item.getGlobalPersistentID(), -1, MISC_WEIGHT);
                }
                else {
                    readImageDimensions(item, existingCache.getAbsolutePath());
                    RtLog2.debug("RP-RealTimes", "Cache hit: Cached file size: " + existingCache.length() + " MediaItem size: " + item.getFileSize() + "Cache file name= " +existingCache.getName());
                }
            }
            else {
                // Local items are only prepared when they need transcoding or panorama cropping.
                if ((seg.getOffset() == 0 && needsTranscode(item.withDeviceMatch())) ||
                    (isPano)) {

                    // Local work is skipped when its device-quality output already exists.
                    final File destFile = cacheFileFor(seg, true);
                    if (!destFile.exists()) {
                        pi = new PrepareItem(seg, true, isPano);
                        RtLog2.logTimeAtLevel("      local item to prepare " + item.getGlobalPersistentID(), -1, MISC_WEIGHT);
                    } else if (seg.getOffset() == 0) {
                        // An existing transcode was already trimmed, so playback starts at 0 in
                        // it.
                        seg.setCachedStartTime(0);
                    }
                }
            }

            if (pi != null) {
                if (pis == null)
                    pis = new ArrayList<PrepareItem>();

                pis.add(pi);
            }
            else {
                // complete immediately - we have the file in cache.
                seg.setUrl(urlFor(seg, false));
                // Segments needing no work are ready now, with URLs from best-match resolution.
                pendingSegments.add(seg);
            }
        }

        // Nothing to prepare, so the listener is called synchronously with all segments.
        if (pis == null) {
            // All items are ready to go.
            finishPrepare(null);
            RtLog2.logTimeAtLevel("    All assets prepared", -1, MISC_WEIGHT);
            return;
        }

        // The connectivity check matters only when a remote item needs fetching.
        if (needNetwork && !NetworkMonitor.getInstance().isConnected4()) {
            finishPrepare(new NoConnectionException());
            return;
        }

        RtLog2.logTimeAtLevel("    Prepare cache", -1, MISC_WEIGHT);

        // Local transcodes are sized with estimateAudioSize from the duration, local crops by the
        // source file size, and remote items by estimateSize.
        for (PrepareItem pi : pis) {
            expectedBytes += pi.local ? (pi.segment.getOffset() == 0 ? estimateAudioSize(pi.segment, aProfile) : pi.segment.getMediaItem().getFileSize()) :
                             estimateSize(pi.segment, aProfile);
        }

        // Segments already resolved are protected so eviction cannot remove files they point to.
        final boolean hasSpace = makeRoomFor(expectedBytes, pendingSegments);

        if (!hasSpace) {
            // Cleared so the listener receives an empty list alongside the storage error.
            pendingSegments.clear();
            finishPrepare(new NotEnoughStorageException(expectedBytes));
            return;
        }

        RtLog2.logTimeAtLevel("    Prepare items", -1, MISC_WEIGHT);

        // Estimate relative "weights" of each item, used by the progress handler to determine
        // each job's share of the overall progress.
        //
        double totalWeight = 0;
        for (PrepareItem pi : pis) {
            double weight = 0;
            final MediaItem item = pi.segment.getMediaItem();

            // getDuration() is integral, so these divisions truncate: a 4,500 ms remote video
            // weighs 2 and a 1,500 ms one weighs 0.
            if (!pi.local) {
                // Download: videos weigh half their playback seconds, photos a fixed amount.
                if (!item.isPhoto())
                    weight = pi.segment.getDuration() / 2000;
                else
                    weight = pi.panorama ? 1.5 : 0.5;
            }
            else if (item.isVideo()) {
                // Local video transcode: weighted by its playback seconds.
                weight = pi.segment.getDuration() / 1000;
            }
            else {
                // This is a local panorama to crop
                weight = pi.panorama ? 1.0 : 0.0;
            }

            // Local photos that are not panoramas weigh 0.
            pi.weight = weight;
            totalWeight += weight;
        }

        // Shares sum to 1 across the run, so finished items add up to full progress.
        for (PrepareItem pi : pis)
            pi.progressShare = (float)(pi.weight / totalWeight);

        pendingItems = pis;
        // Set before any dispatch because asynchronous completions count it down.
        remainingItemCount = pis.size();

        // Reports 0 now that a progress listener is set.
        updateProgress(null, 0);

        for (PrepareItem pi : pis) {
            // Checked between items; a transcode in progress is not interrupted by this check.
            if (cancelled) {
                RtLog2.warn("RP-RealTimes", "ACM preparation cancelled!");
                break;
            }

            long timey = RtLog2.now();

            // Remote items go through the device or content-URI path asynchronously, local offset
            // 0 items are transcoded on this thread, and other local items are cropped on the
            // worker.
            if (!pi.local)
                requestMedia(pi, aProfile);
            else if (pi.segment.getOffset() == 0)
                transcodeItem(pi, aProfile);
            else
                cropPanorama(pi, aProfile);

            RtLog2.logTimeAtLevel("      Item " + pi.segment.getMediaItem().getGlobalPersistentID(), timey, MISC_WEIGHT);
        }
    }

    /**
     * Continuation after the device answers for a remote item. An error fails this item and marks
     * the run failed. Otherwise a content URL is copied straight into the cache file and finished,
     * and anything else is downloaded.
     */
    private void onItemFetched(Device aDev, final PrepareItem aPrepItem, final Profile aProfile,
                               HashMap<MediaProperty, Object> aProperties, boolean aPartial, Exception aError) {
        MediaItem item = aPrepItem.segment.getMediaItem();

        if (aError != null) {
            synchronized (lock) {
                failed = true;
                lastError = aError;
            }

            completeItem(aPrepItem, false);
            return;
        }

        // A URL returned by the device overrides the item's stored one.
        final URL assetUrl = aProperties != null && aProperties.containsKey(MediaItem.assetUrl) ? (URL) aProperties.get(MediaItem.assetUrl) : item.getAssetUrl();
        if (UriFileCopier.isContentUrl(assetUrl)) {
            ContentResolver cr = context.getContentResolver();
            final File destFile = cacheFileFor(aPrepItem.segment, false);
            Uri uri = Uri.parse(assetUrl.toString());
            // The copy runs on the calling thread, before finishItem, so the cached file exists
            // when the item is finished.
            UriFileCopier.copyUriToFile(uri, cr, destFile);
            finishItem(aPrepItem);
            return;
        }

        downloadItem(aPrepItem, assetUrl, aProfile);
    }

    /**
     * Asks the item's device for a remote photo or video, sized for the profile, and continues in
     * onItemFetched. Content URLs skip the device and go straight to onItemFetched.
     */
    private void requestMedia(final PrepareItem aPrepItem, final Profile aProfile) {
        MediaItem item = aPrepItem.segment.getMediaItem();
        Device dev = item.getDevice();

        final int mask = 33795;

        if (item.isPhoto()) {
            final HashMap<MediaProperty, Object> opt = new HashMap<MediaProperty, Object>();

            // Ask for a photo somewhat larger than the profile, preserving its aspect ratio.
            final float overshoot = 1.55f;
            // For photos, the media item's videoWidth and videoHeight hold the image dimensions.
            int actualWidth = aPrepItem.segment.getMediaItem().getVideoWidth();
            int actualHeight = aPrepItem.segment.getMediaItem().getVideoHeight();
            // The box is 1.55 times the profile, e.g. 1280x720 gives 1984x1116.
            int desiredWidth = (int) (aProfile.getWidth() * overshoot);
            int desiredHeight = (int) (aProfile.getHeight() * overshoot);
            // Compute 'scale' : the ratio between the actual and desired dimensions
            double requiredScale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, actualWidth,
                    actualHeight, desiredWidth, desiredHeight);

            // The scale from computeScale is applied to the real dimensions, keeping the aspect
            // ratio.
            desiredWidth = (int) (actualWidth * requiredScale);
            desiredHeight = (int) (actualHeight * requiredScale);

            // Request a square box of the smaller of both dimensions.
            desiredWidth = Math.min(desiredWidth, desiredHeight);
            // A square of the smaller side is requested; a scaled 1488x1116 would become
            // 1116x1116.
            desiredHeight = desiredWidth;

            RtLog2.debug("RP-RealTimes", "Requesting image box of size: " + desiredWidth);
            opt.put(MediaItem.videoWidth, desiredWidth);
            opt.put(MediaItem.videoHeight, desiredHeight);

            if (UriFileCopier.isContentUrl(item.getAssetUrl())) {
                onItemFetched(dev, aPrepItem, aProfile, null, false, null);
            } else {
                // Photos use fetchItem, while videos below use queryItem.
                dev.fetchItem(item, mask, opt, false, new Device.ItemResultCallback() {
                    @Override
                    public void onResult(Device aDev, HashMap<MediaProperty, Object> aProperties, boolean aIsCached, Exception aError) {
                        onItemFetched(aDev, aPrepItem, aProfile, aProperties, aIsCached, aError);
                    }
                });
            }
        }
        else {
            int actualBitrate = aPrepItem.segment.getMediaItem().getVideoBitrate();

            // Upper bound for requested video bitrates.
            final int MAX_VIDEO_BITRATE = 1900;

            int bitRate = MAX_VIDEO_BITRATE;
            if (aPrepItem.segment.getOffset() == 2) {
                int audioOnlyBitrate = 800;
                // For video-for-audio the bitrate is at most 800 and follows the item's own
                // bitrate, which can be 0.
                bitRate = Math.min(audioOnlyBitrate, actualBitrate);
            }
            else {
                // Use 97% of a known bitrate, capped at the maximum.
                if (actualBitrate > 0)
                    bitRate = Math.min(MAX_VIDEO_BITRATE, (int)(actualBitrate * 0.97f));
            }

            RtLog2.debug("RP-RealTimes", "Requesting cloud video of profile size, with bitrate=" + bitRate);

            final HashMap<MediaProperty, Object> opt = new HashMap<MediaProperty, Object>();
            opt.put(MediaItem.videoBitrate, bitRate);

            // Known bitrates are reduced to 97% and capped, e.g. 1500 gives 1455 and 2500 gives
            // 2425, which becomes 1900; unknown bitrates use the maximum.
            int videoWidth, videoHeight;
            if (aPrepItem.segment.getOffset() == 2) {
                // Video-for-audio requests ask for 1x1 frames.
                videoWidth = videoHeight = 1;
            }
            else {
                videoWidth = aProfile.getWidth();
                videoHeight = aProfile.getHeight();
            }

            opt.put(MediaItem.videoWidth, videoWidth);
            opt.put(MediaItem.videoHeight, videoHeight);

            if (UriFileCopier.isContentUrl(item.getAssetUrl())) {
                onItemFetched(dev, aPrepItem, aProfile, null, false, null);
            } else {
                dev.queryItem(item, mask, opt, false, new Device.ItemResultCallback() {
                    @Override
                    public void onResult(Device aDev, HashMap<MediaProperty, Object> aProperties, boolean aIsCached, Exception aError) {
                        onItemFetched(aDev, aPrepItem, aProfile, aProperties, aIsCached, aError);
                    }
                });
            }
        }
    }

    /**
     * Multiplies the raw getDuration() value by AUDIO_BYTES_PER_SECOND; prepareAssets uses it for
     * local transcodes.
     */
    private long estimateAudioSize(final Segment aSeg, Profile aProfile) {
        // Estimated from the segment duration only.
        return aSeg.getDuration() * AUDIO_BYTES_PER_SECOND;
    }

    //---------------------- PRIVATE NESTED HELPERS ---------------------------------
    private class PrepareItem {

        /**
         * The segment whose URL and cached start time are updated as the item is prepared.
         */
        Segment segment;
        /**
         * True for device-local items, which are transcoded or cropped instead of fetched.
         */
        boolean local;
        /**
         * Set when an offset 1 segment is panoramic; it raises the item's progress weight.
         */
        boolean panorama;
        double weight;
        /**
         * This item's fraction of overall progress, computed from weight over the total of all
         * weights.
         */
        float progressShare;
        /**
         * Set by completeItem; started items count their full share in updateProgress.
         */
        boolean started;

        PrepareItem(Segment aSeg, boolean aLocal, boolean aPanorama) {
            segment = aSeg;
            local = aLocal;
            panorama = aPanorama;
        }
    }

    /**
     * Called from finishPrepare, which may run on the thread calling prepareAssets or cancel, on
     * the crop worker, or on download and device callback threads; exceptions it throws are caught
     * and dropped.
     */
    public interface PrepareCompletionListener {
        /**
         * Called after a call to AssetCacheManager.prepareAssets has completed.
         *
         * @param aManager the AssetCacheManager that finished preparing the assets.
         * @param aSegments the prepared segments
         * @param aDownloaded if any assets were downloaded as part of the process
         * @param aError error due to which the preparing was unsuccessful or null if the preparing
         *          was successful
         */
        public void onPrepared(AssetCacheManager aManager, List<Segment> aSegments,
                               boolean aDownloaded, Throwable aError);
    }


    /**
     * Receives 0 when items are dispatched; later values never decrease and each rises by more
     * than 0.001.
     */
    public interface PrepareProgressListener {
        /**
         * @param aManager the AssetCacheManager that is currently preparing the assets.
         * @param aProgress the overall progress of the cache preparing operation, as a floating point
         * value between 0 and 1 with 1 for 100% completed.
         */
        public void onProgress(AssetCacheManager aManager, float aProgress);
    }
}
