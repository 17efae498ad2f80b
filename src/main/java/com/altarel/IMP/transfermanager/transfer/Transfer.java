/*
 * Holds the common state of a media transfer between two devices and drives its lifecycle. The
 * createTransfer factory picks a subclass from the device type bits, and the constructors capture
 * the source and target devices' ids, names and types at that moment. State is a plain int whose
 * meanings are listed in stateCodes; changes made through setState save the source item for some
 * states and post notifications. Subclasses write progress while a TransferMonitor measures speed
 * and an optional ProgressTicker shows an early simulated ramp; start, pause, fail and cancel
 * start or stop both together.
 */
package com.altarel.IMP.transfermanager.transfer;

import android.content.Context;
import android.os.SystemClock;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaProperty;
import com.altarel.IMP.medialibrary.PropertyMap;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.util.URL;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import app.media4.DeviceManager;
import app.media4.DnsResolver;
import app.media4.MediaLibrarySaveListener;
import app.media4.NotificationCenter;
import app.media4.PathUtils;
import app.media4.RtLog2;
import app.media4.TransferListener;
import app.media4.TransferManager;
import app.media4.TransferMonitor;

public abstract class Transfer implements MediaLibrarySaveListener, TransferListener {
    /**
     * Kinds of request a subclass can serve; DownloadTransfer branches on DOWNLOAD_PHOTO and
     * DOWNLOAD_CLOUD_MP4.
     */
    public enum RequestType {
        PING, DOWNLOAD, DOWNLOAD_CLOUD_MP4, PROGRESSIVE_DOWNLOAD, DOWNLOAD_PHOTO
    }

    /**
     * Shared counter that each construction reads and then increments to form id.
     */
    protected static long nextId = 0;
    /**
     * Maps state names to the ints held in state; the methods below compare against the raw
     * numbers, e.g. 7 for Waiting and 4 for Completed.
     */
    public static HashMap<String, Integer> stateCodes;

    static {
        stateCodes = new HashMap<>();
        stateCodes.put("NotStarted", 0);
        stateCodes.put("Started", 2);
        stateCodes.put("Paused", 3);
        stateCodes.put("Completed", 4);
        stateCodes.put("Cancelled", 5);
        stateCodes.put("Error", 6);
        stateCodes.put("Waiting", 7);
        stateCodes.put("Restarting", 8);
    }

    public abstract int getTransferType();

    // Ramps a simulated progress value up to 4% while the real progress is still low.
    public static class ProgressTicker implements Runnable {
        private Transfer owner;

        private Thread worker;
        /**
         * Read by the owner through isRunning while the worker writes it; cleared by stop and by
         * run when the ramp ends.
         */
        private boolean running = false;
        /**
         * Last value published by the ramp; getDisplayProgress reads it both during and after the
         * run.
         */
        private float progress;

        public ProgressTicker(Transfer transfer) {
            owner = transfer;
        }

        public float getProgress() {
            return progress;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Each call makes a new worker thread; running is set before start so the loop does not
         * exit at once.
         */
        public void start() {
            worker = new Thread(this, "PS");
            running = true;
            worker.start();
        }

        /**
         * Clears the flag and waits for the worker to leave its loop, which can take one 200 ms
         * sleep; an interrupt while waiting is ignored, and with no worker only the flag changes.
         */
        public void stop() {
            running = false;
            if (worker != null) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                }
                worker = null;
            }
        }

        @Override
        public void run() {
            float accumulator = 0;
            progress = 0;
            // Runs about 20 times (0.04 / 0.002), once every 200 ms, so the ramp lasts roughly
            // four seconds unless stop clears running.
            while (running && accumulator < 0.04f) {
                // Inside the loop accumulator is below 0.04, so with non-negative owner progress
                // this branch publishes the larger of accumulator and real progress; e.g.
                // accumulator 0.01 with real 0.005 publishes 0.01, with real 0.03 publishes 0.03.
                if (accumulator < (0.04f + owner.progress / 2)) {
                    if (owner.progress < accumulator) {
                        progress = accumulator;
                    } else {
                        progress = owner.progress;
                    }
                } else {
                    if (progress < owner.progress) {
                        progress = owner.progress;
                    }
                }
                // Each tick posts a progress notification through the owner, so listeners see the
                // ramp as it grows.
                owner.notifyProgress();

                accumulator += 0.002f;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
            }
            // Marks the ramp finished so getDisplayProgress switches to blending the last ramp
            // value with real progress.
            running = false;
        }
    }

    protected Device sourceDevice;
    protected Device targetDevice;

    protected MediaItem mediaItem;
    protected MediaItem libraryItem;
    protected int preferredQuality;
    protected int defaultQuality;

    protected TransferListener listener;
    /**
     * Real progress as a fraction up to 1, written by subclasses and read by the ticker and
     * getDisplayProgress.
     */
    protected float progress = 0;

    protected float speed = -1;
    /**
     * Set by setStartOffsetIfUnset only while it is still 0.
     */
    protected long firstByteTime;
    protected long resumeOffset;
    protected int priority = 0;

    protected boolean selected;
    protected int retryCount;
    protected int flags;

    private boolean paused = false;
    /**
     * Current state code; setState posts notifications on change, while queue and pauseWithFlag
     * also assign it directly.
     */
    protected int state = 0;
    protected RequestType requestType;
    protected int errorCode;
    protected List<String> groupIds;

    protected final long id = nextId++;
    /**
     * Target device type bits captured by the constructor, or -1 without a target; logStateSummary
     * and notifyStateChange test them.
     */
    protected int typeFlags;

    protected long startOffset = 0;
    /**
     * Number of parts; isMultiPart, stopOrPause and notifyProgress branch on it, and reset sets it
     * to 1.
     */
    protected int partCount;

    /**
     * Resolved from the application state at construction, so that state must exist before any
     * transfer is built.
     */
    protected Context context = ApplicationState.getInstance().getApplicationContext();
    protected URL sourceUrl;
    protected URL targetUrl;
    protected URL thumbUrl;
    protected URL artworkUrl;

    /**
     * Builds the ticker and monitor that the other constructor relies on; the stop calls in
     * cancel, fail and abort use both without null checks.
     */
    protected Transfer() {
        progressTicker = new ProgressTicker(this);
        createdAt = SystemClock.elapsedRealtime();

        progressTracker = new TransferMonitor(this);
    }

    public static Transfer createTransfer(Device target, MediaItem mediaItem, HelixVideoTranscoder.Profile profile, int extraFlags) {
        Transfer transfer = null;
        int targetFlags = target.getType();
        String itemDeviceId = mediaItem.getDeviceID();
        // Null is returned when the item's device is unknown to the device manager or when the
        // type test below does not match.
        Device source = DeviceManager.getInstance().getDeviceByKey(itemDeviceId);
        if (source != null) {
            int sourceFlags = source.getType();
            if (mediaItem.isVirtual()) {
                // A virtual item is swapped for its copy on the source device before the transfer
                // is built on it.
                mediaItem = mediaItem.matchDevice(itemDeviceId);
            }
            // A download is chosen when the target type has any bit of 0x8403 or the 0x4000 bit
            // and the source type has none of 0x8403; e.g. target 0x0001 with source 0x0010 yields
            // a DownloadTransfer, while source 0x0400 yields null.
            if (((targetFlags & 0x8403) != 0
                    || (targetFlags & 0x4000) != 0)
                    && (sourceFlags & 0x8403) == 0) {
                transfer = new DownloadTransfer(target, mediaItem);
            }
            if (transfer != null) {
                logStateSummary(transfer);
            }
            // Flags of 0 leave the default flags and task priority untouched.
            if (transfer != null && extraFlags != 0) {
                transfer.setFlags(extraFlags);
            }
        }
        return transfer;
    }

    public static String trimFileName(String fileName, int targetLength) {
        Charset utf8 = Charset.forName("UTF-8");
        String suffix = PathUtils.getExtension(fileName);
        String baseName = PathUtils.getFileNameWithoutExtension(fileName);
        int trimmedLength = baseName.length();

        // Byte budget for the base name: 250 minus the caller's reserved length, the extension and
        // its dot; e.g. targetLength 20 and extension mp4 leave 226 bytes.
        int maxLen = 250 - targetLength - suffix.length() - 1;

        byte[] utf8bytes = baseName.getBytes(utf8);
        // Drops one char per pass until the UTF-8 encoding fits, so a name of multi-byte chars
        // loses fewer chars than the bytes it was over.
        while (utf8bytes.length > maxLen) {
            trimmedLength--;
            baseName = baseName.substring(0, trimmedLength);
            utf8bytes = baseName.getBytes(utf8);
        }

        // Names without an extension come back with no trailing dot.
        if (suffix.length() > 0) {
            baseName = baseName + "." + suffix;
        }
        RtLog2.verbose("RP-Transfer", "trimmed " + fileName + " to " + baseName);

        return baseName;
    }

    protected static void logStateSummary(Transfer transfer) {
        int typeFlags = transfer.getTypeFlags();
        MediaItem item = transfer.getMediaItem();
        Device target = transfer.getTargetDevice();

        // A virtual item is resolved to its source copy so the download event names the real
        // source device.
        MediaEntity entity = item.isVirtual() ? item.matchDevice(item.getDeviceID()) : item;

        // Event names are the item's global persistent id plus a suffix; bit 8 takes precedence
        // over 0x8403, and a type with neither is recorded as a send to the target.
        if ((typeFlags & 8) != 0) {
            EventTracker.getInstance().createEvent(item.getGlobalPersistentID() + "Cloud_Upload");
        } else if ((typeFlags & 0x8403) != 0) {
            EventTracker.getInstance().createEvent(item.getGlobalPersistentID() + "Download" + entity.getDeviceID());
        } else if ((typeFlags & 8) == 0 && (typeFlags & 0x8403) == 0) {
            EventTracker.getInstance().createEvent(item.getGlobalPersistentID() + "Send_To" + target.getDeviceId());
        }
    }

    public void setWaiting() {
        setState(7);
    }

    /**
     * In this class canResume is false, so every start resets progress and starts the monitor with
     * a refresh interval derived from the item's file size; the ticker runs only where
     * usesProgressTicker returns true.
     */
    public void start() {
        if (!canResume()) {
            progress = 0;
            if (usesProgressTicker()) {
                progressTicker.start();
            }
            progressTracker.updateRefreshInterval(mediaItem.getFileSize());
            progressTracker.start();
        }
        setState(2);
    }

    public void onStart() {

    }

    /**
     * The ticker is stopped, and its thread joined, before the state change, so the ramp posts
     * nothing after Cancelled.
     */
    public void cancel() {
        progressTracker.stop();
        progressTicker.stop();

        setState(5);
    }

    /**
     * Stops like cancel, but ends in the given state instead of Cancelled (5), e.g. a failure
     * state.
     */
    public void abort(int state) {
        progressTracker.stop();
        progressTicker.stop();

        setState(state);
    }

    protected MediaItem createLibraryItem(String persistentID) {
        logItem("Source", mediaItem);
        // Copies all properties of the source item, then overrides where it lives: target device
        // id, insertion time now, asset URL, the given persistent id, and the source's global id.
        MediaItem entity = new MediaItem(mediaItem.getAllProperties(), true);
        entity.setDeviceID(targetDevice.getDeviceId());
        entity.setLibraryInsertionDate(new Date());
        entity.setAssetUrl(targetUrl);
        entity.setPersistentID(persistentID);
        entity.setGlobalPersistentID(mediaItem.getGlobalPersistentID());
        // A non-zero preferred quality replaces the width and a non-zero target quality replaces
        // the height; zero keeps the source's dimension.
        int size = getPreferredQuality();
        entity.setVideoWidth(size != 0 ? size : mediaItem.getVideoWidth());
        size = getTargetQuality();
        entity.setVideoHeight(size != 0 ? size : mediaItem.getVideoHeight());

        // Kept so getLibraryItem returns this entry after the call.
        libraryItem = entity;

        return entity;
    }

    /**
     * Unlike fail, this skips the manager step when there is none, and it ends in Cancelled (5)
     * unless the state is already Error (6); the manager entry is removed and registered again.
     */
    public void failWithCode(int errorCode) {
        setErrorCode(errorCode);
        progressTracker.stop();
        progressTicker.stop();

        TransferManager manager = TransferManager.getInstance();
        if (manager != null) {
            manager.removeTransfer(this);
            manager.register(this);
        }
        if (state != 6) {
            setState(5);
        }
    }

    public void setResumeOffset(long resumeOffset) {
        this.resumeOffset = resumeOffset;
    }

    /**
     * Removes the transfer from the manager first, then, when an entity or group is given, hands
     * them to the library reconcile for the target device; a library error is only logged and the
     * state still becomes Completed (4).
     */
    protected void addToLibrary(MediaItem entity, MediaItemGroup group) {
        TransferManager.getInstance().removeTransfer(this);

        if (entity != null || group != null) {
            List<MediaItem> mediaItems = new ArrayList<MediaItem>();
            mediaItems.add(entity);

            List<MediaItemGroup> groups = null;
            if (group != null) {
                groups = new ArrayList<MediaItemGroup>();
                groups.add(group);
            }

            try {
                if (entity != null) {
                    logItem("Transfer New", entity);
                }
                MediaLibrary.getInstance().reconcileChangesForDevice(targetDevice.getDeviceId(),
                        null, mediaItems, null, groups, null,
                        2, null);
            } catch (Exception e) {
                RtLog2.error("RP-Transfer", "error updating library: " + e.getMessage());
            }
        }

        setState(4);
    }

    /**
     * Writes one debug entry: optional title, the item's hash in hex, then each property and its
     * value on its own tabbed line.
     */
    protected void logItem(String title, MediaItem mediaItem) {
        StringBuilder logBuilder = new StringBuilder();
        if (title != null) {
            logBuilder.append(title).append(' ');
        }
        logBuilder.append("MediaItem: " + Integer.toHexString(mediaItem.hashCode()));
        PropertyMap props = mediaItem.getAllProperties();
        for (MediaProperty property : props) {
            logBuilder.append("\n\t").append(property.toString()).append(": ");
            logBuilder.append(props.get(property));
        }
        RtLog2.debug("RP-Transfer", logBuilder.toString());
    }

    public void onRequest(String deviceId, URL url, HashMap<String, String> headers) {

    }

    public void setGroupIds(List<String> groupIds) {
        RtLog2.verbose("RP-Transfer", "setGroupIds " + groupIds);
        this.groupIds = groupIds;
    }

    /**
     * pauseInternal passes through Paused (3) with a notification; Waiting (7) is then written
     * directly, so no second notification fires before the manager requeues it with isSkipped.
     */
    public void pauseWithFlag(boolean isSkipped) {
        pauseInternal();
        state = 7;
        TransferManager.getInstance().requeue(this, isSkipped);
    }

    /**
     * Looks the source up again on each call; it counts as online when its device state equals 3.
     */
    public boolean isOnline() {
        Device source = DeviceManager.getInstance().getDeviceByKey(sourceDeviceId);
        return source != null && source.getState() == 3;
    }

    /**
     * Goes through failWithCode with code 0, so the error code is cleared and the state ends as
     * Cancelled unless it is already Error.
     */
    public void restart() {
        failWithCode(0);
    }

    /**
     * Unlike failWithCode, this uses the manager without a null check and always ends in Error
     * (6); retry calls it with code 1.
     */
    public void fail(int errorCode) {
        setErrorCode(errorCode);

        progressTracker.stop();
        progressTicker.stop();

        TransferManager manager = TransferManager.getInstance();
        manager.removeTransfer(this);
        manager.register(this);

        setState(6);
    }

    /**
     * The first call with a non-zero value sticks; later calls keep it.
     */
    public void setStartOffsetIfUnset(long startOffset) {
        if (firstByteTime == 0) {
            firstByteTime = startOffset;
        }
    }

    /**
     * Undoes queueWithFlag by writing back the saved location value; before any queueWithFlag
     * call, savedFlags still holds its default 0.
     */
    public void restoreFlags() {
        mediaItem.setLocalFileLocation(savedFlags);

        if (progressTracker != null) {
            progressTracker.stop();
        }
    }

    protected void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void onStop() {

    }

    protected long createdAt;
    protected int savedFlags;
    protected ProgressTicker progressTicker;
    protected TransferMonitor progressTracker;
    private int taskPriority = 2;
    private int retries;

    protected long lastProgressTime;
    protected String sourceDeviceName;
    protected String targetDeviceName;
    protected String sourceDeviceId;
    protected String targetDeviceId;

    protected int sourceDeviceType;

    /**
     * Compares and writes under the object lock, then saves and notifies only on a real change, so
     * repeating the current state does nothing. For states 2, 1 and 5 the source item gets a fresh
     * modification date, a play count raised from 0 to 1, and a save that reports to
     * mediaLibraryDidSave; save errors are only logged.
     */
    protected synchronized void setState(int state) {
        boolean changed;
        synchronized (this) {
            if (this.state != state) {
                this.state = state;
                changed = true;
            } else {
                changed = false;
            }
        }
        if (changed) {
            if (state == 2 || state == 1 || state == 5) {
                try {
                    MediaItem targetEntity = getMediaItem();
                    targetEntity.setLastModificationDate(new Date());
                    if (targetEntity.getPlayCount() == 0) {
                        targetEntity.setPlayCount(1);
                    }
                    MediaLibrary.getInstance().saveEntity(targetEntity, this);
                } catch (Exception e) {
                    RtLog2.error("RP-Transfer", "error updating library: " + e.getMessage());
                }
            }

            notifyStateChange();
        }
    }

    public void retry() {
        fail(1);
    }

    /**
     * Flag bits 0x20 or 0x100 lower taskPriority from the default 2 to 1; nothing here raises it
     * again when later flags lack them.
     */
    public void setFlags(int flags) {
        this.flags = flags;

        if ((flags & 0x20) != 0 || (flags & 0x100) != 0) {
            taskPriority = 1;
        }
    }

    public float getProgress() {
        return progress;
    }

    public float getSpeed() {
        return progressTracker.getShortTermSpeed();
    }

    // Rates in bytes per second from the monitor's moving averages, valid once an average is full.
    public boolean hasAverageRate() {
        return progressTracker.isLongTermSlow();
    }

    public float getAverageRate() {
        return progressTracker.getLongTermSpeed();
    }

    public boolean hasCurrentRate() {
        return progressTracker.isShortTermSlow();
    }

    public float getCurrentRate() {
        return progressTracker.getShortTermSpeed();
    }

    /** Seconds left for the bytes not yet moved at the average rate; 0 without a rate. */
    public int getRemainingSeconds() {
        float rate = getAverageRate();
        MediaItem item = getMediaItem();
        if (rate <= 0f || item == null) {
            return 0;
        }
        // E.g. 10,000,000 bytes, display progress 0.25 and a rate of 500,000 give 15 seconds; the
        // cast truncates toward zero.
        return (int) (item.getFileSize() * (1f - getDisplayProgress()) / rate);
    }

    /** The failure's error code as text, or null while nothing failed. */
    public String getErrorDescription() {
        return errorCode == 0 ? null : "Transfer error " + errorCode;
    }

    public long getResumeOffset() {
        return resumeOffset;
    }

    public long getFirstByteTime() {
        return firstByteTime;
    }

    public int getFlags() {
        return flags;
    }

    public List<String> getGroupIds() {
        RtLog2.verbose("RP-Transfer", "getGroupIds " + groupIds);
        return groupIds;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getTargetQuality() {
        return defaultQuality;
    }

    public int getRetries() {
        return retries;
    }

    public MediaItem getMediaItem() {
        return mediaItem;
    }

    /** The people whose groups hold the transferred item. */
    public List<String> getPersonIds() {
        return mediaItem != null ? mediaItem.getGroupPersonIds() : null;
    }

    public int getPreferredQuality() {
        return preferredQuality;
    }

    public MediaItem getLibraryItem() {
        return libraryItem;
    }

    /**
     * NotStarted (0) and Waiting (7) count as inactive; every other code, finished ones included,
     * counts as active.
     */
    public boolean isActive() {
        return state != 0 && state != 7;
    }

    public int getTaskPriority() {
        return taskPriority;
    }

    /**
     * Cancelled (5) and Error (6) count as done; Completed (4) does not.
     */
    public boolean isDone() {
        return state == 5 || state == 6;
    }

    /**
     * While the ramp runs, its value is shown alone. Afterwards an active transfer shows the last
     * ramp value plus half the real progress, never below the real progress and never above 1;
     * e.g. ramp 0.04 with real 0.02 shows 0.05, and with real 0.5 shows 0.5. An inactive one shows
     * its real progress capped at 1.
     */
    public float getDisplayProgress() {
        float result;
        if (progressTicker.isRunning()) {
            result = progressTicker.getProgress();
        } else {
            result = isActive() ? progressTicker.getProgress() + progress / 2 : 0;
            result = Math.min(Math.max(result, progress), 1);
        }

        return result;
    }

    /**
     * Subclasses return true to make start keep progress and skip starting the monitor and ticker.
     */
    protected boolean canResume() {
        return false;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isPaused() {
        return state == 3;
    }

    public Device getSourceDevice() {
        return sourceDevice;
    }

    /**
     * Subclasses return true to run the simulated ramp on start.
     */
    public boolean usesProgressTicker() {
        return false;
    }

    public String getSourceDeviceId() {
        return sourceDeviceId;
    }

    /**
     * Receives the result of saves started by setState; failures are only logged.
     */
    @Override
    public void mediaLibraryDidSave(MediaLibrary library, Exception exception) {
        if (exception != null) {
            RtLog2.debug("RP-Transfer", "Error saving media item");
        }
    }

    /**
     * Refreshes both device fields from the device manager, so later getters see the current
     * objects or null. Both devices must be in state 3. If the source type has any 0x188 bit, its
     * host is resolved with a 4000 limit; otherwise the target gets the same test. That single
     * lookup decides the result, and with neither bit set the result stays true.
     */
    public boolean checkDevicesReachable() {
        sourceDevice = DeviceManager.getInstance().getDeviceByKey(sourceDeviceId);
        targetDevice = DeviceManager.getInstance().getDeviceByKey(targetDeviceId);

        boolean result = sourceDevice != null && sourceDevice.getState() == 3;
        result = result && targetDevice != null && targetDevice.getState() == 3;

        if (result) {
            if ((sourceDevice.getType() & 0x188) != 0) {
                result = DnsResolver.resolveHost(sourceDevice.getUrlText(), 4000);
            } else if ((targetDevice.getType() & 0x188) != 0) {
                result = DnsResolver.resolveHost(targetDevice.getUrlText(), 4000);
            }
        }

        return result;
    }

    public int getSourceDeviceType() {
        return sourceDeviceType;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getState() {
        return state;
    }

    public boolean isMultiPart() {
        return partCount > 1;
    }

    public int getPartCount() {
        return partCount;
    }

    public boolean isStalled() {
        return progressTracker.isLongTermSlow();
    }

    public Device getTargetDevice() {
        return targetDevice;
    }

    public boolean isFinishing() {
        return progressTracker.isShortTermSlow();
    }

    public String getTargetDeviceId() {
        return targetDeviceId;
    }

    /**
     * Stops the ramp but only pauses the monitor, so monitoring can resume later; then moves to
     * Paused (3).
     */
    public void pauseInternal() {
        progressTracker.pauseMonitoring();
        progressTicker.stop();
        setState(3);
    }

    public String getTargetName() {
        return targetDeviceName;
    }

    /**
     * A part count of exactly 10 suppresses the progress notification, but the time of the call is
     * still recorded.
     */
    public void notifyProgress() {

        if (partCount != 10) {
            NotificationCenter.getInstance().postNotification("transfer.progress", null, this);
        }
        lastProgressTime = SystemClock.elapsedRealtime();
    }

    public int getTypeFlags() {
        return typeFlags;
    }

    /** The target device's type, captured at creation; -1 when there was no target. */
    public int getTargetDeviceType() {
        return typeFlags;
    }

    /** Lets the transfer manager force a state, e.g. 5 when starting the transfer failed. */
    public void setStatus(int status) {
        setState(status);
    }

    /**
     * Always posts the state change, and Completed also posts a completion notification with this
     * as sender. Tracking follows the same type bits as logStateSummary: 0x8403 counts as a
     * download, neither 0x8403 nor 8 counts as a send, and bit 8 alone tracks nothing.
     */
    protected void notifyStateChange() {
        NotificationCenter.getInstance().postNotification("transfer.state.change", null, this);
        if (getState() == 4) {
            NotificationCenter.getInstance().postNotification("transfer.complete", this, this);
        }

        if ((getTypeFlags() & 0x8403) != 0) {
            EventTracker.getInstance().trackDownload(getMediaItem(), getState());
        } else if ((getTypeFlags() & 8) == 0 && (getTypeFlags() & 0x8403) == 0) {
            EventTracker.getInstance().trackSendTo(getMediaItem(), getState(), getTargetDeviceId(), getTypeFlags());
        }

        RtLog2.debug("RP-Transfer", "posting state change notification: " + state);
    }

    /**
     * Saves the item's local file location and sets its 0x20 bit until restoreFlags writes the
     * saved value back.
     */
    public void queueWithFlag() {
        savedFlags = mediaItem.getLocalFileLocation();
        mediaItem.setLocalFileLocation(savedFlags | 0x20);
        setState(7);
    }

    /**
     * Same as pauseWithFlag with isSkipped set to true.
     */
    public void queue() {
        pauseInternal();
        state = 7;
        TransferManager.getInstance().requeue(this, true);
    }

    /**
     * Clears progress and the resume point and moves to Waiting before partCount becomes 1, so the
     * state notification still sees the old count; the summary event is then logged again.
     */
    public void reset() {
        this.progress = 0;
        this.resumeOffset = 0;
        setState(7);
        partCount = 1;

        logStateSummary(this);
    }

    /**
     * Unlike start, this keeps progress and the ramp as they are and only restarts the monitor.
     */
    public void resume() {
        progressTracker.updateRefreshInterval(mediaItem.getFileSize());
        progressTracker.start();
        setState(2);
    }

    /**
     * A single part goes back to Waiting (7), more parts to Started (2); either way the monitor
     * resumes.
     */
    public void stopOrPause() {
        if (partCount == 1) {
            setState(7);
        } else {
            setState(2);
        }
        progressTracker.resumeMonitoring();
    }

    /**
     * Captures source and target ids, names and types once, so later getters return them without
     * looking the devices up; a missing source gives type -1 and an empty name.
     */
    protected Transfer(Device target, MediaItem mediaItem) {
        this();
        this.targetDevice = target;
        this.mediaItem = mediaItem;
        sourceDevice = DeviceManager.getInstance().getDeviceByKey(mediaItem.getDeviceID());
        sourceDeviceId = mediaItem.getDeviceID();
        targetDeviceId = target != null ? target.getDeviceId() : null;

        sourceDeviceType = sourceDevice != null ? sourceDevice.getType() : -1;
        typeFlags = target != null ? target.getType() : -1;
        sourceDeviceName = sourceDevice != null ? sourceDevice.getDisplayName() : "";
        targetDeviceName = targetDevice != null ? targetDevice.getDisplayName() : "";
    }
}
