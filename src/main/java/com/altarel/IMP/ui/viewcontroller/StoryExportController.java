/*
 * Exports one or more story groups to MP4 video files, one group at a time, and reports the
 * results through an ExportCompletionHandler. For each group, exportGroups first reuses a saved
 * video or cached asset that still exists on disk. Any group left over is sent through
 * startNextGroup, which has the group resolve a playable composition; startExport then hands that
 * composition to an EncoderController. The encoder callbacks record errors and durations and then
 * call startNextGroup again, which runs finishCurrentComposition to build and import the
 * MediaItem. Progress from resolution (step 0) and encoding (step 1) is weighted per group in a
 * ProgressSegment and shown in a modal progress dialog when one is used.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Activity;
import android.media.MediaMetadataRetriever;
import android.os.PowerManager;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.AssetCacheManager;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.resources.ResourceIds2;

import app.media4.AppConfigHolder;
import app.media4.DeviceManager;
import app.media4.DeviceType;
import app.media4.DisplayUtils;
import app.media4.LocalDevice;
import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.PathUtils;
import app.media4.RtLog2;
import app.media4.StorageLocator;
import app.media4.VideoMetadataEditor;

/**
 * Acts as encoder listener, group progress and completion handler, dialog completion handler and
 * notification observer, so all export callbacks come back to this one instance and share its
 * mutable state.
 */
public class StoryExportController
        implements com.altarel.IMP.realtimes.engine.EncoderController.EncoderListener,
        RealTimesGroup.ProgressHandler, RealTimesGroup.CompletionHandler,
        ViewController.PresentationCompletionHandler,
        NotificationHandler {
    /**
     * Held weakly so a running export does not keep the activity alive; every use must handle a
     * null result.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Null when progress is not shown; dismissOrFinish and the suspend handler choose between
     * dismissing the dialog and finishing directly based on whether this is set.
     */
    protected ProgressDialogController progressDialog;
    /**
     * String resource shown as the progress dialog message; it defaults to the export progress
     * message in the constructor.
     */
    private int progressTitleRes;
    /**
     * When non-null, it replaces the group title on created MediaItems and in retry dialog text,
     * and when also non-empty it replaces the progress dialog title.
     */
    protected String customTitle;
    /**
     * Set to true in the constructor; when false, exportGroups starts the first group directly
     * with no modal dialog.
     */
    private boolean showProgress;
    /**
     * Guards presenting so that acquirePresentation and releasePresentation see a consistent
     * value.
     */
    private final Object lock = new Object();
    /**
     * True while an error or retry dialog is showing; a second error report during that time is
     * dropped by handleExportError.
     */
    private boolean presenting;
    /**
     * Final MP4 name for a non-cached export, set in startExport; getCurrentOutputFile returns
     * null while it is unset.
     */
    private String fileName;

    /**
     * Groups still waiting to export, kept at the same index as pendingSegments; startNextGroup
     * removes the head of both lists together.
     */
    private ArrayList<RealTimesGroup> pendingGroups;
    /**
     * MediaItems collected for this run, both reused saved videos and newly built ones; handed to
     * the completion handler.
     */
    protected ArrayList<MediaItem> items;
    /**
     * Cache key reserved for the current group in cached mode; finishCurrentComposition validates
     * the asset under this key.
     */
    private String cacheKey;
    /**
     * Subfolder of the local device folder that receives non-cached exports, read from the app
     * config in the constructor.
     */
    private String exportSubfolder;

    /**
     * Caller's callback; notifyCompletion clears it after one call, so each export run reports
     * once.
     */
    private ExportCompletionHandler completionHandler;
    /**
     * Encoder for the current composition; finishCurrentComposition stops it and sets this to
     * null.
     */
    private com.altarel.IMP.realtimes.engine.EncoderController exporter;
    /**
     * File the encoder writes into: a reserved cache asset in cached mode, or a .tmp sibling of
     * fileName in the export folder otherwise.
     */
    private File exportFile;
    /**
     * Thumbnail the encoder writes, stored in the app media directory; its URL becomes the
     * MediaItem artwork URL.
     */
    private File artworkFile;
    /**
     * Group being exported right now; it stays set after the run ends, which lets the retry dialog
     * re-export it.
     */
    protected RealTimesGroup currentGroup;
    /**
     * Most recent error from resolution, encoding, cache validation or item building;
     * finishCurrentComposition compares it with its earlier value to detect new failures.
     */
    private Throwable lastError;
    /**
     * Chooses between writing into the asset cache (true) and writing into the export folder and
     * importing into the device library (false).
     */
    private boolean cachedExportMode;
    /**
     * Encoded length in milliseconds from the encoder result; reset to zero for each composition
     * and stored in seconds as the playback duration.
     */
    private long exportedDuration;
    /**
     * Size of the last output file, used only to choose and fill in the storage-full message.
     */
    private long exportedBytes;

    /**
     * Only selects the watermark position in startExport; whether a watermark is drawn at all is
     * decided per group in realTimesGroupDidResolvePlayableComposition.
     */
    private boolean watermarkEnabled;
    /**
     * When true, computeSegments adds half the suggested duration as encoding time and gives that
     * share to the third progress step.
     */
    private boolean includeTransitions;

    /**
     * Added to the weighted progress fraction just before it is sent to the dialog.
     */
    private float progressOffset;

    /**
     * Groups that did not produce a MediaItem; a non-empty list sends invokeCompletionHandler down
     * the error path unless the run was cancelled.
     */
    private ArrayList<RealTimesGroup> failedGroups;

    /**
     * Progress weighting for one group: ratios[0] is the resolution share, ratios[1] the encoding
     * share and ratios[2] the transitions share of durationMs, and together they add up to 1
     * whenever durationMs is positive.
     */
    private class ProgressSegment {
        long durationMs;
        double scale;
        double[] ratios = new double[3];
    }

    /**
     * Built by computeSegments in the same order as pendingGroups.
     */
    private ArrayList<ProgressSegment> pendingSegments;
    /**
     * Segment of the group being exported; updateProgress reads and rewrites its ratios.
     */
    private ProgressSegment currentSegment;
    /**
     * Step index from the previous updateProgress call, set to -1 at the start of a run so the
     * first call cannot count as a step jump.
     */
    private int lastStep;
    /**
     * Time of the last progress update shown; it is reset to 0 at the start of a run so the first
     * update passes the 100 ms throttle.
     */
    private long lastProgressTime;
    /**
     * Fraction from the previous updateProgress call, used together with lastStep to spot a step
     * that goes straight from 0 to 1.
     */
    private double lastFraction;
    /**
     * Composition being encoded; buildMediaItem reads its profile for the video size and uses it
     * to derive the persistent ID.
     */
    private Composition composition;

    /**
     * Held only while no gallery presentation is active, and released under the same condition in
     * invokeCompletionHandler.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Registers for app suspension so that an export in progress is cancelled, and keeps the
     * device awake and background activity allowed until invokeCompletionHandler undoes both.
     */
    public StoryExportController(Activity activity) {
        activityRef = new WeakReference<Activity>(activity);
        progressTitleRes = ResourceIds2.exportProgressMessage;
        customTitle = null;
        showProgress = true;
        exportSubfolder = AppConfigHolder.getAppConfig().getExportFolderName();

        // Removed again in invokeCompletionHandler; until then, handleNotification may cancel the
        // export.
        NotificationCenter.getInstance().addObserver(this, "app.suspending");

        // A running gallery presentation is left to manage the wake lock and background state, so
        // neither is touched here or at completion.
        if (!GalleryViewController.isPresentationActive()) {
            if (wakeLock == null || !wakeLock.isHeld()) {
                wakeLock = CompositionEngine.createWakeLock();
            }
        }
        if (!GalleryViewController.isPresentationActive()) {
            // Allow App to do Background Activity
            NotificationCenter.getInstance().postNotification("app.suspend.background.activity", null, this);
        }
    }

    /**
     * Builds a MediaItem for a group from a cached video keyed by the group signature, reading
     * duration and size from the file itself; returns null when no asset exists or the file cannot
     * be read.
     */
    private MediaItem buildItemFromSavedFile(RealTimesGroup group) {
        MediaItem mediaItem = null;
        String signature = group.getSignature();

        // In cached mode the key is only the signature, while startExport reserves assets under
        // getOutputFileName, so the two keys differ unless the cache maps them.
        String cacheKey = signature;
        // See if a cached asset can be used
        File file = AssetCacheManager.getInstance().findAsset(cacheKey);

        // Besides returning the item, a successful path also leaves artworkFile pointing at the
        // artwork derived from this file name.
        if (file != null) {
            LocalDevice device = getDevice();
            String gpid = group.getGPIDForSavedRealTimes();

            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
                mmr.setDataSource(file.getAbsolutePath());

                // extractMetadata may return null for a missing key, and parsing null throws,
                // which lands in the catch below and discards the cache entry.
                long durationMs = Long.parseLong(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                int width = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                int height = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));

                URL url = URL.fromFile(file);

                MediaItem mi = new MediaItem();
                mi.setDeviceID(device.getDeviceId());
                mi.setLibraryInsertionDate(new Date());
                mi.setAssetUrl(url);

                mi.setReleaseDate(getStoryReleaseDate(group));
                mi.setTitle(customTitle != null ? customTitle : group.getTitle());
                mi.setLocationName(group.getLocationName());
                mi.setFileName(url.getParentPath());

                StorageLocator storageLocator = StorageLocator.getInstance();
                File mediaFolder = storageLocator.getAppMediaDir();
                // The artwork name is the video's file name with dots changed to underscores,
                // passed through PathUtils.replaceExtension to get a jpg extension.
                artworkFile = new File(mediaFolder, PathUtils.replaceExtension(mi.getFileName().replace('.', '_'), "jpg"));

                mi.setArtworkURL(URL.fromFile(artworkFile));

                mi.setLocalFileOrigin(256);
                mi.setLocalFileLocation(129);
                mi.setMediaType(16384);
                mi.setAssetSource("realtimes_android");
                mi.setFileSize(file.length());
                mi.setGlobalPersistentID(gpid);

                mi.setVideoWidth(width);
                mi.setVideoHeight(height);
                mi.setVideoCodecs(1);
                mi.setAudioCodecs(1);
                mi.setContainerFileType(1);
                mi.setPlaybackDuration(durationMs / 1000d);

                mediaItem = mi;
            } catch (Exception e) {
                // A problem with the cache file was detected...
                AssetCacheManager.getInstance().deleteAsset(cacheKey);
                // Reached for any read or parse failure; the asset was already deleted above so
                // the next export encodes it again.
                e.printStackTrace();
            } finally {
                try {
                    // Released in finally so the retriever's native resources are freed on both
                    // success and failure.
                    mmr.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return mediaItem;
    }

    /**
     * Takes the first device that getDevicesMatching(1) returns and casts it to LocalDevice, so
     * callers rely on such a device existing.
     */
    private LocalDevice getDevice() {
        DeviceManager mgr = DeviceManager.getInstance();
        return (LocalDevice) mgr.getDevicesMatching(1).get(0);
    }

    /**
     * Routes a failed run to one dialog: storage errors get the storage message, and other errors
     * get a retry dialog when saving exports to video is enabled, or a plain error otherwise.
     */
    private void handleExportError(List<MediaItem> items, List<RealTimesGroup> groups, Throwable error, boolean cancelled) {
        // If a dialog is already up, this report is dropped without showing anything or notifying
        // the caller.
        if (!acquirePresentation()) {
            return;
        }

        AppConfig appParameters = AppConfigHolder.getAppConfig();
        // The flag passed to showStorageError only switches between the "save" and the plain
        // storage-full wording.
        if (appParameters.isSaveExportsToVideoEnabled()) {
            if (error instanceof NotEnoughStorageException) {
                showStorageError(items, groups, error, cancelled, true);
            } else {
                showRetryDialog(items, groups, error, cancelled);
            }
        } else {
            if (error instanceof NotEnoughStorageException) {
                showStorageError(items, groups, error, cancelled, false);
            } else {
                showGenericError(items, groups, error, cancelled);
            }
        }
    }

    /**
     * Offers to export currentGroup again; choosing any other option passes the original results
     * on to the caller.
     */
    private void showRetryDialog(final List<MediaItem> items, final List<RealTimesGroup> groups, final Throwable error, final boolean cancelled) {
        Activity activity = activityRef.get();
        if (activity != null) {
            String title = null;

            // The title comes from the first failed group if there is one, otherwise from
            // customTitle, otherwise from a fixed phrase.
            if (groups.size() != 0) {
                title = groups.get(0).getTitle();
            } else if (customTitle != null) {
                title = customTitle;
            } else {
                title = "your story";
            }

            String message = activity.getString(ResourceIds2.exportRetryTitle);
            String description = String.format(activity.getString(ResourceIds2.exportRetryMessage), title);
            String primaryButton = activity.getString(ResourceIds2.retryButton);
            String secondaryButton = activity.getString(ResourceIds2.cancelButton);
            ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int which) {
                    releasePresentation();
                    // Index 1 is the primary (retry) button; it re-exports only currentGroup with
                    // the stored handler, which still holds because notifyCompletion has not run.
                    if (which == 1) {
                        exportGroup(currentGroup, cachedExportMode, StoryExportController.this.completionHandler);
                    } else {
                        notifyCompletion(items, groups, error, cancelled);
                    }
                }
            };

            OptionDialogController.showList(message, description, primaryButton, secondaryButton, null, completionHandler);
        }
    }

    /**
     * Returns the export subfolder under the local device folder and creates it when it is
     * missing.
     */
    private File getExportDirectory() {
        LocalDevice device = getDevice();
        File deviceDir = device.getFolder();
        File folder = new File(deviceDir, exportSubfolder);

        // The folder is set up only when it is first created, so an existing folder without a
        // marker file is left as it is.
        if (!folder.exists()) {
            folder.mkdirs();

            // A .nomedia file keeps the Android media scanner from indexing the folder; it is
            // added only for the configured export folder name.
            if (exportSubfolder.equals(AppConfigHolder.getAppConfig().getExportFolderName())) {
                try {
                    new File(folder, ".nomedia").createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return folder;
    }

    /**
     * Final step of every run: tears down the suspension observer, wake lock and background state,
     * and then either shows an error dialog or notifies the caller.
     */
    private void invokeCompletionHandler(List<MediaItem> items, List<RealTimesGroup> groups, Throwable error, boolean cancelled) {
        // Removed first so that a suspension arriving after completion cannot start a second
        // cancel.
        NotificationCenter.getInstance().removeObserver(this, "app.suspending");

        if (!GalleryViewController.isPresentationActive()) {
            // Disallow App to do Background Activity
            NotificationCenter.getInstance().postNotification("app.resume.background.activity", null, this);
            CompositionEngine.releaseWakeLock(wakeLock);
        }

        RtLog2.debug("RP-RealTimes", "invokeCompletionHandler: " + items.size() + "/" + groups.size() + "/" + error + "/ " + cancelled);

        // A cancelled run never shows an error dialog; a finished run shows one when any group
        // failed or an error was recorded.
        if ((groups.size() > 0 || error != null) && !cancelled) {
            handleExportError(items, groups, error, cancelled);
        } else {
            notifyCompletion(items, groups, error, cancelled);
        }
    }

    /**
     * In non-cached mode this is the final .mp4 path in the export folder, not the .tmp file the
     * encoder writes; it is null before startExport has named the file.
     */
    private File getCurrentOutputFile() {
        if (cachedExportMode) {
            return exportFile;
        } else {
            File dir = getExportDirectory();
            return fileName == null ? null : new File(dir, fileName);
        }
    }

    /**
     * Test-and-set under the lock; it returns true only to the caller that switched presenting
     * from false to true.
     */
    private boolean acquirePresentation() {
        synchronized (lock) {
            if (presenting) {
                return false;
            }

            presenting = true;
            return true;
        }
    }

    /**
     * Called from each dialog's completion callback before any follow-up, so the next error report
     * can present again.
     */
    private void releasePresentation() {
        synchronized (lock) {
            presenting = false;
        }
    }

    /**
     * Rewrites the encoder output with story metadata from VideoMetadataEditor, keeping the
     * encoder's file if the rewrite fails; it does nothing when the encoder produced no file.
     */
    private void updateExportedMetadata() {
        if (!exportFile.exists()) {
            return;
        }

        // Write the metadata into a new file and restore the encoder's
        // original file if that fails

        File tmp = new File(exportFile.getAbsolutePath() + ".tmp");
        // After this rename exportFile names no file, so the editor can write its fresh copy at
        // that path.
        exportFile.renameTo(tmp);

        // On success the editor has written exportFile from tmp, so the temporary copy is no
        // longer needed.
        if (updateFileMetadata(tmp, exportFile)) {
            tmp.delete();
            RtLog2.error("RP-RealTimes", "Exporting story - metadata updated");
        } else {
            RtLog2.error("RP-RealTimes", "Exporting story - metadata not updated");
            // Removes any partial output the editor left so the rename back can take the name.
            if (exportFile.getAbsoluteFile().exists()) {
                exportFile.delete();
            }
            tmp.renameTo(exportFile);
            RtLog2.error("RP-RealTimes", "Exporting story - original restored");
        }
    }

    /**
     * Builds the library item for the just-encoded group: its URL is the final output path while
     * its size is read from the file passed in.
     */
    private MediaItem buildMediaItem(File file, LocalDevice device) throws IOException {
        final String gpid = currentGroup.getGPIDForSavedRealTimes(composition);
        // In non-cached mode this names the .mp4 in the export folder, which differs from the .tmp
        // file passed as file.
        URL url = URL.fromFile(getCurrentOutputFile());

        MediaItem mi = new MediaItem();
        mi.setDeviceID(device.getDeviceId());
        mi.setLibraryInsertionDate(new Date());
        mi.setAssetUrl(url);
        mi.setReleaseDate(getStoryReleaseDate(currentGroup));
        mi.setTitle(customTitle != null ? customTitle : currentGroup.getTitle());
        mi.setFileName(url.getParentPath());

        RtLog2.verbose("RP-RealTimes", "Setting location onto saved object");

        // Location is copied from the theme's first media item; a missing item or copy error is
        // only logged and the item is still returned.
        Theme theme = currentGroup.getTheme();
        MediaItem themeFirstItem = theme.getFirstMediaItem();
        if (themeFirstItem != null) {
            try {
                mi.copyLocationFrom(themeFirstItem, true);
                RtLog2.verbose("RP-RealTimes", "Setting location onto saved object - SUCCESS - took data from MI: " + themeFirstItem.getAssetUrl());
            } catch (Exception e) {
                RtLog2.error("RP-RealTimes", "Error setting geo location for saved story " + e.getMessage());
            }
        } else {
            RtLog2.error("RP-RealTimes", "Error determining first item in the story");
        }
        // Artwork is set only when startExport or buildItemFromSavedFile produced an artwork path.
        if (artworkFile != null) {
            mi.setArtworkURL(URL.fromFile(artworkFile));
        }

        mi.setLocalFileOrigin(256);
        mi.setLocalFileLocation(129);
        mi.setMediaType(16384);
        mi.setAssetSource("realtimes_android");
        // Length of the file the encoder wrote, read before finishCurrentComposition deletes it in
        // non-cached mode.
        mi.setFileSize(file.length());
        mi.setGlobalPersistentID(gpid);

        mi.setVideoWidth(composition.getProfile().getWidth());
        mi.setVideoHeight(composition.getProfile().getHeight());
        mi.setVideoCodecs(1);
        mi.setAudioCodecs(1);
        mi.setContainerFileType(1);
        // exportedDuration is in milliseconds; for example 45250 ms gives 45.25 seconds.
        mi.setPlaybackDuration(exportedDuration / 1000d);
        mi.setPlayCount(1);

        return mi;
    }

    /**
     * Name format is "realtime_" plus the group end date as year_month_day, an underscore and a
     * numeric index; startExport appends ".mp4".
     */
    private String buildExportFileName(RealTimesGroup group, String extension) {
        Date date = group.getEndDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("'realtime_'yyyy_MM_dd", Locale.US);
        String prefix = dateFormat.format(date) + "_";
        String suffix = makeUniqueFileName(prefix, extension);

        return prefix + suffix;
    }

    /**
     * The index comes from IMPUtil.nextFileIndex, which looks at the export directory for names
     * starting with prefix and ending with extension.
     */
    private String makeUniqueFileName(String prefix, String extension) {
        return "" + IMPUtil.nextFileIndex(prefix, extension, getExportDirectory());
    }

    /**
     * Estimates how long each pending group takes (resolution time plus encoding time) and splits
     * that into per-step progress ratios.
     */
    private void computeSegments() {
        pendingSegments = new ArrayList<ProgressSegment>(pendingGroups.size());
        long totalDuration = 0;

        for (RealTimesGroup group : pendingGroups) {
            long prepareTime = group.getEstimatedTimeForResolvingPlayableComposition();
            long suggestedDuration = group.getTheme().getFixedDuration();
            // A theme fixed duration of -1 means none is set, so the group computes its suggested
            // duration for the activity instead.
            if (suggestedDuration == -1) {
                Activity activity = activityRef.get();
                group.computeSuggestedDuration(activity);
                suggestedDuration = group.getSuggestedDuration();
            }
            // With transitions, encoding counts as 1.5 times the duration; for example 10000 ms
            // suggested gives 15000 ms.
            long encodingTime = suggestedDuration + (includeTransitions ? suggestedDuration / 2 : 0);
            long duration = prepareTime + encodingTime;

            ProgressSegment segment = new ProgressSegment();
            segment.durationMs = duration;

            // With prepare 2000 and suggested 10000 plus transitions, duration is 17000, giving
            // ratios of about 0.118, 0.588 and 0.294.
            if (duration > 0) {
                final double dDur = duration;
                segment.ratios[0] = prepareTime / dDur;
                segment.ratios[1] = suggestedDuration / dDur;
                // The transitions share is whatever remains, so the three ratios add up to exactly
                // 1.
                segment.ratios[2] = includeTransitions ? (1 - segment.ratios[0] - segment.ratios[1]) : 0;
            }

            pendingSegments.add(segment);
            totalDuration += duration;
        }

        // Runs after the totals are known so each scale is the whole run's duration divided by
        // this segment's duration.
        for (ProgressSegment segment : pendingSegments) {
            if (segment.durationMs > 0) {
                // Segments of zero duration keep scale 0 and ratios of 0, so they add nothing to
                // the progress shown.
                segment.scale = (double) totalDuration / segment.durationMs;
            }

            RtLog2.debug("RP-Application", "rt(" + segment.ratios[0] + ", " + segment.ratios[1] + ", " + segment.ratios[2] + ")");
        }
    }

    /**
     * Picks the output and artwork files for currentGroup, then builds and starts an
     * EncoderController that reports back to this object.
     */
    private void startExport(Composition composition, boolean enabled, long postRollTime) {
        RtLog2.debug("RP-RealTimes", "startExportOfComposition: " + composition);

        this.composition = composition;
        exportedDuration = 0;

        StorageLocator storageLocator = StorageLocator.getInstance();
        File mediaFolder = storageLocator.getAppMediaDir();

        // Cached output goes into a reserved cache slot keyed by getOutputFileName; otherwise a
        // dated, indexed .mp4 name is picked in the export folder.
        if (cachedExportMode) {
            final long size_unknown = -1;

            // The key is kept so finishCurrentComposition can validate the same asset.
            cacheKey = getOutputFileName(currentGroup);

            // A size of -1 tells the cache the final size is not known yet.
            exportFile = AssetCacheManager.getInstance().reserveAsset(cacheKey, size_unknown);

            artworkFile = new File(mediaFolder, PathUtils.replaceExtension(exportFile.getName().replace('.', '_'), "jpg"));
        } else {
            // The extension passed here only limits the index search; the name returned does not
            // contain it, so it is appended on the next line.
            fileName = buildExportFileName(currentGroup, ".mp4");
            fileName += ".mp4";

            File dir = getExportDirectory();
            // The encoder writes to a .tmp file next to the final name; a stale file from an
            // earlier run is deleted first.
            exportFile = new File(dir, PathUtils.replaceExtension(fileName, "tmp"));
            if (exportFile.exists()) {
                exportFile.delete();
            }

            artworkFile = new File(mediaFolder, PathUtils.replaceExtension(fileName.replace('.', '_'), "jpg"));
        }

        // An old thumbnail with the same name is removed so that the encoder's new one is the one
        // that gets used.
        if (artworkFile.exists()) {
            artworkFile.delete();
        }

        // This controller is the listener, so onStarted, onProgress and onFinished arrive here.
        exporter = new com.altarel.IMP.realtimes.engine.EncoderController(this.composition, exportFile, artworkFile, this, activityRef.get());
        exporter.setEnabled(enabled);

        // When a watermark applies, the app identifier is used as its text together with the
        // theme's post-roll time.
        if (enabled) {
            AppConfig appParameters = AppConfigHolder.getAppConfig();
            String text = appParameters.getAppIdentifier();
            StoryPlayer.StoryWatermarkPosition position;
            // The field watermarkEnabled forces the bottom-centre position; otherwise the position
            // comes from the app config.
            if (watermarkEnabled) {
                position = StoryPlayer.StoryWatermarkPosition.BOTTOM_CENTER;
            } else {
                position = appParameters.getWatermarkPosition();
            }
            exporter.setWatermark(text, postRollTime, position);
        }

        exporter.start();
    }

    /**
     * Calls the caller's handler at most once per run; any exception it throws is printed and does
     * not reach the export code.
     */
    private void notifyCompletion(List<MediaItem> items, List<RealTimesGroup> groups, Throwable error, boolean cancelled) {
        if (completionHandler != null) {
            try {
                completionHandler.onExportFinished(this, items, groups, error, cancelled);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Cleared in finally so that a handler that throws is still not called a second
                // time.
                completionHandler = null;
            }
        }
    }

    /**
     * Shows a storage-full message naming phone or tablet storage, including the size written when
     * that size is known.
     */
    private void showStorageError(final List<MediaItem> items, final List<RealTimesGroup> groups, final Throwable error, final boolean cancelled, boolean isSaveExportError) {
        Activity activity = activityRef.get();
        if (activity != null) {

            final DeviceType deviceType = DeviceType.getInstance();
            String location = deviceType.isPhone() ? activity.getString(ResourceIds2.phoneStorageName) : activity.getString(ResourceIds2.tabletStorageName);
            String description;

            // Zero means no output size was measured (File.length gives 0 for a missing file), so
            // the message without a size is used.
            if (exportedBytes == 0) {
                if (isSaveExportError) {
                    description = String.format(activity.getString(ResourceIds2.storageFullSaveMessage), location);
                } else {
                    description = String.format(activity.getString(ResourceIds2.storageFullMessage), location);
                }
            } else {
                // Formats the byte count against 1024 * 1024, so 5242880 bytes is shown as five
                // megabytes.
                String size = DisplayUtils.formatSize(exportedBytes, 1024.0 * 1024.0);
                description = String.format(activity.getString(ResourceIds2.storageFullWithSizeMessage), location, size);
            }

            ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController vc, int which) {
                    releasePresentation();
                    notifyCompletion(items, groups, error, cancelled);
                }
            };
            OptionDialogController.showWithTitleResource(ResourceIds2.storageErrorTitle, description, ResourceIds2.okButton, completionHandler);
        }
    }

    /**
     * Copies originalFile to newFile with metadata from currentGroup and returns false on any
     * exception, which the caller uses to restore the original.
     */
    private boolean updateFileMetadata(File originalFile, File newFile) {
        boolean success = false;
        try {
            VideoMetadataEditor metadataEditor = new VideoMetadataEditor(originalFile.getCanonicalPath());
            Date modificationDate;
            // With the cache disabled the modification date is the current time; otherwise it is
            // the story release date, so re-exports of a group carry a stable date.
            if (!AppConfigHolder.getAppConfig().isCacheEnabled()) {
                modificationDate = new Date();
            } else {
                modificationDate = getStoryReleaseDate(currentGroup);
            }
            metadataEditor.updateMetadata(currentGroup, modificationDate, newFile.getCanonicalPath());
            success = true;
        } catch (Exception e) {
            RtLog2.error("RP-RealTimes", "Failed to update story video file metadata!" + e.toString());
        }

        return success;
    }

    /**
     * Offsets the group release date by 1000 ms and then adds one millisecond per video already
     * created plus one; a group with 2 videos gets release time minus 997 ms, so each new save
     * sorts just after the previous one.
     */
    private Date getStoryReleaseDate(RealTimesGroup group) {
        Date storyDate = new Date(group.getReleaseDate().getTime() - 1000 + (group.getNumberOfCreatedVideos() + 1));
        return storyDate;
    }

    /**
     * Subclasses may return an action to run in place of the immediate completion when every group
     * was satisfied from saved videos; this class returns null.
     */
    protected Runnable createFinishAction() {
        return null;
    }

    /**
     * Moves the run forward: finishes the current composition if there is one, then starts
     * resolving the next pending group or ends the run.
     */
    private void startNextGroup() {
        Activity activity = activityRef.get();

        // Also runs when the activity has gone, so the current output is finalised even though the
        // next group may not resolve.
        if (currentGroup != null || activity == null) {
            finishCurrentComposition(false);
        }

        // The group and its segment are removed together so that the two lists stay aligned.
        if (!pendingGroups.isEmpty()) {
            currentGroup = pendingGroups.remove(0);
            currentSegment = pendingSegments.remove(0);

            currentGroup.resolvePlayableComposition(this, this, activity);
        } else {
            dismissOrFinish();
        }
    }

    /**
     * Plain error dialog; closing it frees the presentation slot and passes the results on to the
     * caller.
     */
    private void showGenericError(final List<MediaItem> items, final List<RealTimesGroup> groups, final Throwable error, final boolean cancelled) {
        ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int which) {
                releasePresentation();
                notifyCompletion(items, groups, error, cancelled);
            }
        };
        OptionDialogController.showFromResources(ResourceIds2.exportErrorTitle, ResourceIds2.exportErrorMessage, ResourceIds2.okButton, completionHandler);
    }

    /**
     * Ends the run as cancelled, which skips every error dialog.
     */
    protected void finishWithCancel() {
        invokeCompletionHandler(items, failedGroups, null, true);
    }

    /**
     * Normal end of the queue: dismissing the dialog leads to viewControllerDidFinishPresentation,
     * which calls finishWithFailure; without a dialog that is called directly.
     */
    protected void dismissOrFinish() {
        if (progressDialog != null) {
            progressDialog.dismiss(ViewController.RESULT_OK);
        } else {
            finishWithFailure();
        }
    }

    /**
     * Also the success path: invokeCompletionHandler treats the run as failed only when
     * failedGroups is non-empty or lastError is set.
     */
    protected void finishWithFailure() {
        invokeCompletionHandler(items, failedGroups, lastError, false);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // EncoderController.EncoderListener
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStarted(long contentDurationMs) {
        // Encoding is step 1 of the segment, starting at zero.
        updateProgress(1, 0.0);
    }

    /**
     * May be called off the UI thread; the metadata rewrite runs there and the bookkeeping is
     * posted to the UI thread.
     */
    @Override
    public void onFinished(final com.altarel.IMP.realtimes.engine.EncoderController.EncodeResult result, final Throwable error) {
        // Runs before the error check, so a partial file is also rewritten when the encoder
        // produced one.
        updateExportedMetadata();

        ApplicationState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RtLog2.error("RP-RealTimes", "Exporting story - completed");

                // A group recorded as failed here is seen as already failed by
                // finishCurrentComposition, which then builds no MediaItem for it.
                if (error != null) {
                    RtLog2.error("RP-RealTimes", "onCompleted: " + error + "/ " + currentGroup);
                    lastError = error;
                    failedGroups.add(currentGroup);
                } else {
                    exportedDuration = result.getDurationMs();
                }

                startNextGroup();
            }
        });
    }

    /**
     * Turns encoder position into a clamped fraction for step 1.
     */
    @Override
    public void onProgress(long positionMs, long fullDurationMs) {
        // A zero or negative full duration gives 0; for example position 5000 of 4000 gives 1.25,
        // which is clamped to 1.0 below.
        double p = fullDurationMs > 0 ? (double) positionMs / fullDurationMs : 0;
        p = Math.min(p, 1.0);
        p = Math.max(p, 0.0);

        updateProgress(1, p);
    }

    /**
     * Builds type_yyyy_MM_dd_signature.mp4, used as the cache key in cached mode.
     */
    public String getOutputFileName(RealTimesGroup group) {
        String prefix = AppConfigHolder.getAppConfig().getRealtimeType();
        Date date = group.getEndDate();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd", Locale.US);
        String middle = dateFormat.format(date);
        // The date comes from the group argument while the signature comes from currentGroup.
        String suffix = currentGroup.getSignature();
        String fileName = prefix + "_" + middle + "_" + suffix + ".mp4";

        return fileName;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // NotificationHandler
    ///////////////////////////////////////////////////////////////////////////////////

    @Override
    public void handleNotification(String name, Object sender, Object data) {
        // On suspension the current output is finished as cancelled, then the dialog is dismissed
        // with a cancel result or the run ends as cancelled directly.
        if (name.equals("app.suspending")) {
            finishCurrentComposition(true);

            if (progressDialog != null) {
                progressDialog.dismiss(ViewController.RESULT_CANCEL);
            } else {
                finishWithCancel();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    // public
    ///////////////////////////////////////////////////////////////////////////////

    public final void setProgressTitle(int titleRes) {
        progressTitleRes = titleRes;
    }

    /**
     * Combines a step and its fraction into overall progress for the current segment and updates
     * the dialog at most once per 100 ms.
     */
    protected void updateProgress(int complete, double fraction) {
        final long rateInMs = 100;

        long now = System.currentTimeMillis();
        // The gap must be strictly over 100 ms; lastProgressTime is reset to 0 at the start of a
        // run, so the first call always passes.
        boolean enoughTimePassed = (now - lastProgressTime) > rateInMs;

        // A step seen at 0 and then at 1 with no updates in between means its work was skipped, so
        // its weight is moved onto the later steps and this update is not shown.
        if (lastFraction == 0.0 && fraction == 1.0 && lastStep == complete) {
            // Transition to next step - update probability ratios
            // Distribute previous step weight to remaining steps evenly
            int remaining = currentSegment.ratios.length - (complete + 1);
            // With ratios [0.2, 0.5, 0.3] and complete = 1, remaining is 1, so 0.5 moves to index
            // 2, giving [0.2, 0, 0.8].
            double sharedPart = currentSegment.ratios[complete] / remaining;
            for (int i = 0; i < remaining; i++) {
                currentSegment.ratios[complete + 1 + i] += sharedPart;
            }
            currentSegment.ratios[complete] = 0;
            // Suppressing this update stops the bar from jumping forward by the weight just moved.
            enoughTimePassed = false;
        }

        lastFraction = fraction;
        lastStep = complete;

        // Throttled calls still update lastFraction and lastStep above, so the step-jump check
        // always sees the newest values.
        if (enoughTimePassed) {
            if (currentSegment != null) {
                double p = 0.0;
                // Earlier steps count in full; with ratios [0.2, 0.5, 0.3], step 1 at 0.4 gives
                // 0.2 + 0.5 * 0.4 = 0.4, shown as 40.
                for (int i = 0; i < complete; i++) {
                    p += currentSegment.ratios[i];
                }

                p += currentSegment.ratios[complete] * fraction;

                fraction = p;
            }

            // The dialog maximum is 100, so the fraction is scaled by 100 and truncated.
            fraction += progressOffset;
            lastProgressTime = now;

            if (progressDialog != null) {
                progressDialog.updateProgress((int) (fraction * 100.0));
            }
        }
    }

    /**
     * Called once per run with the items produced, the groups that failed, the last error and
     * whether the run was cancelled.
     */
    public interface ExportCompletionHandler {
        void onExportFinished(StoryExportController controller, List<MediaItem> items, List<RealTimesGroup> groups, Throwable error, boolean cancelled);
    }

    /**
     * Wraps a single group in a list; the retry dialog also calls this to export currentGroup
     * again.
     */
    public void exportGroup(RealTimesGroup group, boolean cached, ExportCompletionHandler completionHandler) {
        ArrayList<RealTimesGroup> groups = new ArrayList<RealTimesGroup>();
        groups.add(group);
        RtLog2.debug("RP-RealTimes", "exportRealTimes: " + group);
        exportGroups(groups, cached, completionHandler);
    }

    /**
     * Entry point for a run: resets per-run state, reuses existing videos, computes progress
     * weights and then starts the queue either behind the progress dialog or directly.
     */
    public void exportGroups(Collection<RealTimesGroup> groups, boolean cached, ExportCompletionHandler completionHandler) {

        // The groups are copied, so removing already-saved groups does not change the caller's
        // collection.
        pendingGroups = new ArrayList<RealTimesGroup>(groups);
        this.completionHandler = completionHandler;
        cachedExportMode = cached;
        Runnable finalAction = null;

        // An empty request finishes at once with empty lists and no error.
        if (groups == null || groups.size() == 0) {
            invokeCompletionHandler(new ArrayList<MediaItem>(), new ArrayList<RealTimesGroup>(), null, false);
            return;
        }

        // Per-run lists and error state are reset here; finishCurrentComposition reads
        // failedGroups, so the first group must not start before this point.
        items = new ArrayList<MediaItem>();
        failedGroups = new ArrayList<RealTimesGroup>();
        lastError = null;
        currentGroup = null;
        // Iterate over a copy since already saved groups are removed from the pending list
        for (final RealTimesGroup group : new ArrayList<RealTimesGroup>(pendingGroups)) {
            // A reused item counts only if its file still exists; otherwise the group stays
            // pending and is encoded again.
            MediaItem mi = group.getMostRecentlySavedRealTimesVideo(33795);
            if (cachedExportMode && mi == null) {
                mi = buildItemFromSavedFile(group);
            }

            if (mi != null) {
                // check if the saved video file exists
                File file = mi.getAssetUrl().toFile();
                // Groups whose saved video still exists count as done and are never encoded.
                if(file != null && file.exists()) {
                    items.add(mi);
                    pendingGroups.remove(group);
                }
            }
        }

        // When every group was reused, the caller is notified at once unless a subclass supplies a
        // final action.
        if (pendingGroups.size() == 0) {
            // A non-null action from a subclass replaces the default one that would start the
            // queue.
            finalAction = createFinishAction();
            if (finalAction == null) {
                invokeCompletionHandler(items, failedGroups, null, false);
            }
        }

        // Compute progress segment ratios
        computeSegments();
        // Reset so the first progress update is shown and cannot be mistaken for a step jump.
        lastProgressTime = 0;
        lastStep = -1;
        lastFraction = 0.0;

        // With a dialog, the queue starts from the dialog's action; without one it starts here and
        // dismissOrFinish later calls finishWithFailure directly.
        if (showProgress) {
            final int PROGRESS_MAX = 100;
            String title;

            if (customTitle != null && customTitle.length() > 0) {
                title = customTitle;
            } else {
                // items.get(0) is reached only when every group was reused, and each reuse added
                // an item, so items is not empty here.
                title = pendingGroups.size() != 0 ? pendingGroups.get(0).getTitle() : items.get(0).getTitle();
            }

            progressDialog = new ProgressDialogController();
            progressDialog.setTitleText(title);
            progressDialog.setMessageResId(progressTitleRes);
            progressDialog.setProgressMax(PROGRESS_MAX);

            // The default action keeps the screen on for the length of the encode and starts the
            // first group.
            if (finalAction == null) {
                finalAction = new Runnable() {
                    @Override
                    public void run() {
                        RtLog2.debug("RP-RealTimes", "Keep Screen -> ON");
                        progressDialog.getView().setKeepScreenOn(true);
                        startNextGroup();
                    }
                };
            }
            // This controller is the dialog's completion handler, so dismissing the dialog leads
            // to viewControllerDidFinishPresentation.
            progressDialog.presentModalWithAction(finalAction, this);
        } else {
            // Without a dialog the queue is started at once on the calling thread.
            startNextGroup();
        }
    }

    /**
     * Called by the group once resolution ends; work moves to the UI thread, where the other queue
     * callbacks also run.
     */
    @Override
    public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group, final Composition composition, final Throwable error) {
        // Queue state is only changed on the UI thread, in line with onFinished.
        ApplicationState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A resolution error marks the group as failed and moves on to the next group
                // without encoding this one.
                if (error != null) {
                    RtLog2.error("RP-RealTimes", "realTimesGroupDidResolvePlayableComposition: " + error);
                    lastError = error;
                    failedGroups.add(group);

                    startNextGroup();
                    return;
                }

                AppConfig parameters = AppConfigHolder.getAppConfig();
                boolean watermarkEnabled = parameters.isWatermarkEnabled();
                Theme theme = group.getTheme();

                // A watermark needs the app config flag; it is then dropped for a loaded theme,
                // set by the theme for premium groups and decided by IMPUtil otherwise.
                if (watermarkEnabled) {
                    if (theme.isLoaded()) {
                        watermarkEnabled = false;
                    } else if (group.getPremiumFlag()) {
                        watermarkEnabled = theme.hasWatermark();
                    } else {
                        watermarkEnabled = IMPUtil.isWatermarkEnabled();
                    }
                }
                // The post-roll length goes to setWatermark and is used only when a watermark is
                // enabled.
                long postRollTime = theme.getPostrollDuration();

                startExport(composition, watermarkEnabled, postRollTime);
            }
        });
    }

    /**
     * Resolution progress counts as step 0 of the current segment.
     */
    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup group, int status, float fraction) {
        // The float fraction is widened to double; a jump from 0 to 1 here moves the resolution
        // weight onto the encoding steps.
        updateProgress(0, fraction);
    }

    /**
     * Finalises currentGroup: validates the cache entry, builds and records its MediaItem when it
     * succeeded, marks new failures, stops the encoder and removes temporary output.
     */
    protected void finishCurrentComposition(boolean cancelled) {
        // Errors reported by the callbacks for this group have already placed it in failedGroups.
        boolean alreadyFailed = failedGroups.contains(currentGroup);
        // Kept so that an error raised inside this method can be told apart from one recorded
        // before it.
        Throwable previousError = lastError;
        // A cancelled group or one that already failed gets no MediaItem, and its cache entry is
        // validated with false.
        boolean addMediaItem = !alreadyFailed && !cancelled;

        // Null in non-cached mode before a file name was chosen, in which case the size and cache
        // steps are skipped.
        File outputFile = getCurrentOutputFile();
        if (outputFile != null) {
            // Stored for showStorageError, which uses it to word the storage-full message.
            exportedBytes = outputFile.length();
            // The boolean tells the cache whether to keep the asset; a failure here cancels the
            // item and records the error.
            if (cachedExportMode && cacheKey != null) {
                try {
                    // Catches Throwable so that any cache failure becomes lastError rather than
                    // ending the queue.
                    AssetCacheManager.getInstance().validateAsset(cacheKey, addMediaItem);
                } catch (Throwable e) {
                    addMediaItem = false;
                    lastError = e;
                    RtLog2.error("RP-RealTimes", "ACM endCachingAsset failed with error " + e);
                }
            }
        }

        // Building the item can throw; the error is then recorded and the group is marked failed
        // below.
        if (addMediaItem) {
            try {
                LocalDevice device = getDevice();
                MediaItem mi = buildMediaItem(exportFile, device);
                // Raising the count moves getStoryReleaseDate one millisecond later for the next
                // video of this group.
                currentGroup.setNumberOfCreatedVideos(currentGroup.getNumberOfCreatedVideos() + 1);

                // Non-cached output is imported into the device library and always tracked; cached
                // output is tracked only when all the group's items are external.
                if (!cachedExportMode) {
                    device.importItem(mi, exportFile);
                    EventTracker.getInstance().trackRealTimePublished(mi);
                } else {
                    // Cached exports are tracked as published only when every source item is
                    // external.
                    if (IMPUtil.allExternal(currentGroup.getItems())) {
                        EventTracker.getInstance().trackRealTimePublished(mi);
                    }
                }
                items.add(mi);
            } catch (Exception e) {
                lastError = e;
                e.printStackTrace();
            }
        }

        RtLog2.debug("RP-RealTimes", "finishExportOfCurrentComposition: " + lastError + " / " + cancelled);

        // Only an error that appeared during this method adds the group here; earlier failures
        // were added by their callbacks.
        if (lastError != previousError && !alreadyFailed) {
            failedGroups.add(currentGroup);
        }

        // The encoder is stopped here on every path, including cancel and failure, and the
        // reference is dropped.
        if (exporter != null) {
            exporter.stopEncoder(true);
            exporter = null;
        }

        // In non-cached mode the encoder's .tmp file is deleted after the import; cached files
        // stay in the cache.
        if (exportFile != null) {
            if (!cachedExportMode) {
                exportFile.delete();
            }
        }
    }

    /**
     * Called when the progress dialog closes; index 0 ends the run as cancelled, and every other
     * index takes the normal or error completion path.
     */
    @Override
    public void viewControllerDidFinishPresentation(final ViewController vc, int buttonIndex) {
        RtLog2.debug("RP-RealTimes", "Keep Screen -> OFF");
        // Keep-screen-on is switched off on the UI thread, undoing the default start action.
        ApplicationState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vc.getView().setKeepScreenOn(false);
            }
        });

        // The current composition is finished as cancelled before the cancel is reported, so its
        // encoder stops and no item is added.
        if (buttonIndex == 0) {
            finishCurrentComposition(true);
            finishWithCancel();
        } else {
            finishWithFailure();
        }
    }
}
