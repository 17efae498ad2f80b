/*
 * Keeps a Display in step with the transfers of one MediaEntity. Setting the entity or the display
 * re-syncs: while both are set it subscribes to the NotificationCenter names transfer.progress and
 * transfer.state.change, and otherwise it unsubscribes. Each notification whose transfer matches
 * the entity is posted to a main-looper Handler. That handler refetches the entity's transfers
 * from TransferManager and reduces them to one status code, an average progress and the longest
 * remaining time. It then pushes a bar color, status, info and percent text, and the progress to
 * the Display.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.res.ResourcesCompat;

import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.TransferManager;
import app.resources.ColorIds;
import app.resources.ResourceIds2;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationState;

import java.util.List;

/**
 * Registered as a NotificationHandler only while both a MediaEntity and a Display are set;
 * syncProgressDisplay is the single place that adds or removes it.
 */
public class MediaTransferObserver implements NotificationHandler {
    /**
     * Implemented by the view that shows the progress bar; all calls to it come from this
     * observer, and those made for notifications run on the main looper.
     */
    public static interface Display {
        /**
         * A place to filter transfers if needed
         */
        public List<Transfer> filterTransfers(List<Transfer> transfers);

        /**
         * Here true hides the bar, so callers pass hidden, not shown.
         */
        public void setProgressBarVisibility(boolean hidden, boolean animated);
        public void setTransferStatusText(String statusText);
        public void setTransferInfoText(String infoText);
        public void setTransferPercentText(String percentText);
        public void setTransferProgressBarColor(int progressBarColor);
        /**
         * Progress is a fraction, since getProgressPercent multiplies it by 100 to get the
         * percent.
         */
        public void setOverallProgress(float overallProgress, boolean animated);
        /**
         * Returns a bitmask of the TRANSFER_DISPLAY_OPTION flags; only the long-status bit is
         * tested.
         */
        public int getTransferDisplayOptions();
    }

    public static final int TRANSFER_DISPLAY_OPTION_NONE                = 0x0;
    /**
     * A bit flag; when set, status text uses the long resource variants and paused messages are
     * prefixed with the purpose text.
     */
    public static final int TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT    = 0x1;

    /**
     * Volatile because handleNotification reads it on the thread that delivers the notification,
     * while the posted runnables read it on the main looper.
     */
    private volatile MediaEntity mMediaEntity;
    private Display mDisplay;
    private boolean mIsObserving;

    private Handler mHandler;

    /**
     * Position in the animated waiting dots, always kept in 0..WAIT_CYCLE_LENGTH-1 and advanced
     * once per waiting message.
     */
    private int mWaitCycle = 0;

    private static final int WAIT_CYCLE_LENGTH = 4;

    /**
     * Compared against the mean average rate of active transfers; for example, rates 10000 and
     * 30000 average to 20000, which is under 20480, so the status is slow.
     */
    private static final float SLOW_TRANSFER_RATE_THRESHOLD = 20.0f * 1024.0f;
    /**
     * Compared against the mean current rate; below this, a running set is treated as stalled.
     */
    private static final float STALLING_TRANSFER_RATE_THRESHOLD = 1.0f;
    private static final float SLOW_TRANSFER_REMAINING_TIME_LIMIT = 5.0f;

    /**
     * Status codes from getStatusForTransfers, which pick the bar color and the message in
     * getStatusMessageWithProgress.
     */
    private static final int TRANSFER_STATUS_RUNNING = 0;
    private static final int TRANSFER_STATUS_SLOW = 1;
    private static final int TRANSFER_STATUS_PAUSED_NO_CONNECTION = 2;
    private static final int TRANSFER_STATUS_PAUSED_WIFI = 3;
    private static final int TRANSFER_STATUS_PAUSED_STREAMING = 4;
    private static final int TRANSFER_STATUS_PAUSED_QUEUED = 5;
    private static final int TRANSFER_STATUS_QUEUED = 6;
    private static final int TRANSFER_STATUS_WAITING = 7;
    private static final int TRANSFER_STATUS_TRANSCODING = 8;

    /**
     * Imperative levels above NONE select the capitalized purpose strings; ALL also selects the
     * "all" variants for purpose 16.
     */
    private static final int IMPERATIVE_LEVEL_NONE = 0;
    private static final int IMPERATIVE_LEVEL_SOME = 1;
    private static final int IMPERATIVE_LEVEL_ALL = 2;

    public MediaTransferObserver() {
        // Bound to the main looper so the posted updates can touch the Display from the main
        // thread.
        mHandler = new Handler(Looper.getMainLooper());
    }

    public Display getDisplay() {
        return mDisplay;
    }

    public MediaEntity getMediaEntity() {
        return mMediaEntity;
    }

    public void setDisplay(Display display) {
        // An identity check, so setting the same display again does not trigger a re-sync.
        if (mDisplay != display) {
            mDisplay = display;
            syncProgressDisplay();
        }
    }

    /**
     * Each real change re-syncs, which also moves the subscription on or off as the entity becomes
     * null or non-null.
     */
    public void setMediaEntity(MediaEntity mediaEntity) {
        if (mediaEntity != mMediaEntity) {
            mMediaEntity = mediaEntity;
            syncProgressDisplay();
        }
    }

    private void registerForNotifications() {
        // The flag prevents adding this observer twice for the same name when syncs repeat.
        if (!mIsObserving) {
            NotificationCenter.getInstance().addObserver(this, "transfer.progress");
            NotificationCenter.getInstance().addObserver(this, "transfer.state.change");
            mIsObserving = true;
        }
    }

    private void deregisterFromNotifications() {
        if (mIsObserving) {
            NotificationCenter notificationCenter = NotificationCenter.getInstance();
            // The null check lets teardown proceed without a notification center; the flag is
            // cleared either way.
            if (notificationCenter != null) {
                notificationCenter.removeObserver(this, "transfer.progress");
                notificationCenter.removeObserver(this, "transfer.state.change");
            }
            mIsObserving = false;
        }
    }

    // NotificationHandler
    @Override
    public void handleNotification(String notificationName, Object target, Object info) {
        // Snapshots the fields so the null checks and the entity match below all use the same
        // values, even if a setter runs concurrently.
        final MediaEntity mediaEntity = mMediaEntity;
        final Display display = mDisplay;

        if (mediaEntity == null || display == null || TransferManager.getInstance() == null) {
            return;
        }
        // Both names take a Transfer as info; only transfers whose media item matches the observed
        // entity cause work on the main looper.
        if ("transfer.state.change" == notificationName) {
            final Transfer transfer = (Transfer) info;
            if (sameMediaEntities(mediaEntity, transfer.getMediaItem())) {
                // The runnable rereads mMediaEntity when it runs, so it reflects the entity
                // current at that time, not the snapshot.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        transferStateDidChange(transfer);
                    }
                });
            }
        }
        else if ("transfer.progress" == notificationName) {
            final Transfer transfer = (Transfer) info;
            if (sameMediaEntities(mediaEntity, transfer.getMediaItem())) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        transferDidChangeProgress(transfer);
                    }
                });
            }
        }
    }

    private void onFbUploadFinished() {
        updateProgressBarVisibility(true, true);
    }

    private void syncProgressDisplay() {
        // Passed as the hidden argument, so it ends false (bar shown) only when the entity already
        // has transfers.
        boolean showProgressBar = true;
        if (mMediaEntity == null || mDisplay == null) {
            deregisterFromNotifications();
        } else {
            registerForNotifications();

            List<Transfer> transfers = TransferManager.getInstance().getTransfersFor(mMediaEntity);
            if (transfers.size() > 0) {
                // Fills in the texts and color before the bar is made visible, so it never appears
                // with stale content.
                updateProgressBarForTransfers(transfers);
                showProgressBar = false;
            }
        }

        updateProgressBarVisibility(showProgressBar, false);
    }

    private void transferStateDidChange(Transfer transfer) {
        List<Transfer> transfers = TransferManager.getInstance().getTransfersFor(mMediaEntity);
        boolean updateProgress = true;

        int transferStatus = transfer.getState();
        // State 2 is the one getStatusForTransfers counts as running; states 0, 2 and 7 show the
        // bar with animation.
        if (transferStatus == 0 || transferStatus == 2) {
            updateProgressBarVisibility(false, true);
        }
        else if (transferStatus == 4 ||
                 transferStatus == 5 ||
                 transferStatus == 6) {
            boolean transfersArePaused = true;
            // Stays true only when every listed transfer is this same object, or when the list is
            // empty; then the bar is hidden and no progress is drawn.
            for (Transfer t : transfers) {
                if (t != transfer) {
                    transfersArePaused = false;
                }
            }
            if (transfersArePaused) {
                updateProgressBarVisibility(true, true);
                updateProgress = false;
            }
        }
        else if (transferStatus == 7){
            updateProgressBarVisibility(false, true);
        }
        if (updateProgress) {
            updateProgressBarForTransfers(transfers);
        }
    }

    private void transferDidChangeProgress(Transfer transfer) {
        // Skipped when TransferManager has no instance; the transfer argument is unused, because
        // all of the entity's transfers are recomputed.
        if (TransferManager.getInstance() != null) {
            updateProgressBarForTransfers(TransferManager.getInstance().getTransfersFor(mMediaEntity));
        }
    }


    private void updateProgressBarForTransfers(List<Transfer> transfers) {
        // XXX - allow striping through a filter
        if (mDisplay == null) {
            return;
        }

        // Filtering happens before the empty check, so the averaging below never divides by a
        // count of zero.
        transfers = mDisplay.filterTransfers(transfers);
        if (transfers.isEmpty()) {
            return;
        }



        // Single-element arrays act as out parameters that getStatusForTransfers fills in.
        int[] transferPurpose = {0};
        int[] transferPurposeData = {0};
        int[] transferType = {0};
        int status = getStatusForTransfers(transfers, transferPurpose, transferPurposeData, transferType);
        int transferPurposeBitmask = transferPurpose[0];
        int transferPurposeDataBitmask = transferPurposeData[0];
        int bitmaskOfTransferTypes = transferType[0];
        float progress = getOverallProgressForTransfers(transfers);

        ApplicationState state = ApplicationState.getInstance();
        // The activity context supplies the theme used when resolving the bar color.
        Context activity = state.getActivity();

        int progressBarColor = getStatusBarColorWithProgress(status, activity);
        String infoString;
        // Waiting and no-connection states show no remaining-time text.
        if (status == TRANSFER_STATUS_WAITING || status == TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
            infoString = null;
        }
        else {
            infoString = getTimeRemainingTextForTransfers(transfers);
        }

        String statusText;

        if ((mDisplay.getTransferDisplayOptions() & TRANSFER_DISPLAY_OPTION_LONG_STATUS_TEXT) != 0) {
            statusText = getStatusMessageWithProgress(
                                                      progress,
                                                      transferPurposeBitmask,
                                                      transferPurposeDataBitmask,
                                                      status,
                                                      bitmaskOfTransferTypes,
                                                      true);
        }
        else {
            statusText = getStatusMessageWithProgress(
                                                      progress,
                                                      transferPurposeBitmask,
                                                      transferPurposeDataBitmask,
                                                      status,
                                                      bitmaskOfTransferTypes,
                                                      false);
        }
        String percentString;
        // The percent text is set only while waiting, because the waiting message itself carries
        // no percent; the other messages append it inline.
        if (status == TRANSFER_STATUS_WAITING) {
            percentString = getProgressPercent(progress);
        }
        else {
            percentString = null;
        }

        mDisplay.setTransferProgressBarColor(progressBarColor);
        mDisplay.setTransferStatusText(statusText);
        mDisplay.setTransferInfoText(infoString);
        mDisplay.setTransferPercentText(percentString);
        // Pushed without animation, since updates arrive on every progress notification.
        mDisplay.setOverallProgress(progress, false);
    }

    private void updateProgressBarVisibility(boolean hidden, boolean animated) {
        if (mDisplay != null) {
            mDisplay.setProgressBarVisibility(hidden, animated);
        }
    }

    private float getOverallProgressForTransfers(List<Transfer> transfers) {
        int numTransfers = transfers.size();
        float progress = 0;

        for (Transfer transfer : transfers) {
            progress += transfer.getProgress();
        }

        // A plain mean of the per-transfer progress values; for example, 0.2 and 0.6 give 0.4.
        // Callers ensure the list is non-empty.
        return progress / numTransfers;
    }

    private String getProgressPercent(float progress) {
        float percent = progress * 100.0f;
        // Rounds up, so 0.421 becomes 42.1 and then "43%"; any non-zero progress shows at least
        // 1%.
        return (int)Math.ceil(percent) + "%";
    }

    private String getStatusMessageWithProgress(float progress, int transferTypeBitmask, int transferTypeDataBitmask, int status, int payload, boolean longMessage) {
        Resources resources = ApplicationState.getInstance().getResources();
        String progressString = " " + getProgressPercent(progress);
        String message = null;

        // The message ends as null for any status without a case here, such as the -1 that
        // getStatusForTransfers can return.
        switch (status) {
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_STREAMING:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                if (longMessage) {
                    // Long paused messages start with the capitalized purpose text, joined to the
                    // pause reason by two spaces.
                    message = getStatusMessageForTransferPurpose(transferTypeBitmask, false, IMPERATIVE_LEVEL_SOME, payload);
                }

                int pausedMessageResourceId;
                if (status == TRANSFER_STATUS_PAUSED_NO_CONNECTION) {
                    pausedMessageResourceId = ResourceIds2.transferPausedNoConnection;
                }
                else if (status == TRANSFER_STATUS_PAUSED_WIFI) {
                    pausedMessageResourceId = ResourceIds2.transferPausedWifi;
                }
                else if (status == TRANSFER_STATUS_PAUSED_STREAMING && longMessage) {
                    pausedMessageResourceId = ResourceIds2.transferPausedStreamingLong;
                }
                else {
                    pausedMessageResourceId = ResourceIds2.transferPaused;
                }

                String pausedMessage = resources.getString(pausedMessageResourceId);

                if (message != null) {
                    message = message + "  " + pausedMessage;
                }
                else {
                    message = pausedMessage;
                }
                break;
            case TRANSFER_STATUS_SLOW:
                int slowMessageResourceId;
                if (longMessage) {
                    slowMessageResourceId = ResourceIds2.transferSlowLong;
                }
                else {
                    slowMessageResourceId = ResourceIds2.transferSlow;
                }

                // The result reads purpose, percent, then the slow notice, for example "purpose
                // 43%: slow text".
                message = getStatusMessageForTransferPurpose(transferTypeBitmask, longMessage, IMPERATIVE_LEVEL_NONE, payload) + progressString + ": " + resources.getString(slowMessageResourceId);
                break;
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_TRANSCODING:
                message = getStatusMessageForTransferPurpose(transferTypeBitmask, longMessage, IMPERATIVE_LEVEL_NONE, payload)  + progressString;
                break;
            case TRANSFER_STATUS_WAITING:
                message = resources.getString(ResourceIds2.transferWaiting);
                // Trace: cycles 0, 1, 2, 3 give 3, 0, 1, 2 dots. Spaces pad to 3 slots of two
                // characters each, so the message width stays constant while the dots animate.
                int numberOfDots = (mWaitCycle + WAIT_CYCLE_LENGTH - 1) % WAIT_CYCLE_LENGTH;
                for (int i = 0; i < numberOfDots; i++) {
                    message = message + " .";
                }
                int numberOfSpaces = WAIT_CYCLE_LENGTH - numberOfDots - 1;
                for (int i = 0; i < numberOfSpaces; i++) {
                    message = message + "  ";
                }
                mWaitCycle++;
                if (mWaitCycle >= WAIT_CYCLE_LENGTH) {
                    mWaitCycle = 0;
                }
                break;
            case TRANSFER_STATUS_QUEUED:
                String typeMessage = getStatusMessageForTransferPurpose(transferTypeBitmask, longMessage, IMPERATIVE_LEVEL_ALL, payload);
                // The queued format string receives the purpose text at imperative level ALL, so
                // the capitalized variant is used.
                message = String.format(resources.getString(ResourceIds2.transferQueuedFormat), typeMessage);
                break;
        }
        return message;
    }

    private String getStatusMessageForTransferPurpose(int transferTypeBitmask, boolean longMessage, int imperativeLevel, int payload) {
        boolean isCapitalized = imperativeLevel > IMPERATIVE_LEVEL_NONE;
        Resources resources = ApplicationState.getInstance().getResources();
        int transferPurposeResourceId;
        // Matches only exact values, so a combined bitmask of several purposes, such as 3, falls
        // through to the default string.
        switch (transferTypeBitmask) {
            case 1:
                // Payload is the transfer type of the last transfer in the list; type 8 switches
                // purposes 1 and 4 to the system-save wording.
                if (payload == 8) {
                    transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeSystemSaveImperative : ResourceIds2.transferPurposeSystemSave;
                }
                else {
                    transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeStandardImperative : ResourceIds2.transferPurposeStandard;
                }

                break;
            case 8:
                transferPurposeResourceId = ResourceIds2.transferPurposeProcessing;
                break;
            case 32:
                transferPurposeResourceId = ResourceIds2.transferPurposeProcessing;
                break;
            case 256:
                transferPurposeResourceId = ResourceIds2.transferPurposeProcessing;
                break;
            case 4:
                if (payload == 8) {
                    transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeSystemSaveImperative : ResourceIds2.transferPurposeSystemSave;
                }
                else {
                    transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeStandardImperative : ResourceIds2.transferPurposeStandard;
                }
                break;
            case 2:
                transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeSaveMediaImperative : ResourceIds2.transferPurposeSaveMedia;
                break;
            case 16:
                if (imperativeLevel < IMPERATIVE_LEVEL_ALL) {
                    transferPurposeResourceId = longMessage ? ResourceIds2.transferPurposeOtherLong : ResourceIds2.transferPurposeOther;
                } else {
                    transferPurposeResourceId = longMessage ? ResourceIds2.transferPurposeOtherAllLong : ResourceIds2.transferPurposeOtherAll;
                }
                break;
            case 128:
                if (longMessage) {
                    transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeSystemSaveLongImperative : ResourceIds2.transferPurposeSystemSaveLong;
                } else {
                    transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeSystemSaveImperative : ResourceIds2.transferPurposeSystemSave;
                }

                break;
            default:
                transferPurposeResourceId = isCapitalized ? ResourceIds2.transferPurposeDefaultImperative : ResourceIds2.transferPurposeDefault;
                break;
        }
        return resources.getString(transferPurposeResourceId);
    }

    private String getTimeRemainingTextForTransfers(List<Transfer> transfers) {
        boolean[] anyTransfersHaveRemainingText = {false};
        int maxRemainingSeconds = getMaxTimeRemainingForTransfers(transfers, anyTransfersHaveRemainingText);
        String timeRemaining = null;

        if (anyTransfersHaveRemainingText[0]) {
            // Picks the unit by size: 45 gives "45s", 90 gives "1m", and 3725 gives 62 total
            // minutes, so "1h, 2m".
            if (maxRemainingSeconds < 60) {
                timeRemaining = Integer.toString(maxRemainingSeconds) + "s";
            }
            else if (maxRemainingSeconds < 60 * 60) {
                timeRemaining = Integer.toString(maxRemainingSeconds / 60) + "m";
            }
            else {
                int totalMinutes = maxRemainingSeconds / 60;
                int hours = totalMinutes / 60;
                int minutes = totalMinutes % 60;
                timeRemaining = Integer.toString(hours) + "h, " + Integer.toString(minutes) + "m";
            }
        }
        return timeRemaining;
    }

    /**
     * Takes the maximum, not the sum, so the text shows when the slowest transfer should finish.
     * Only transfers reporting an average rate count. anyValid tells a real 0 apart from having no
     * estimate at all.
     */
    private int getMaxTimeRemainingForTransfers(List<Transfer> transfers, boolean[] anyValid) {
        int maxRemainingSeconds = 0;
        boolean atLeastOneWithRemainingTime = false;

        for (Transfer transfer : transfers) {
            if (transfer.hasAverageRate()){
                maxRemainingSeconds = Math.max(maxRemainingSeconds, transfer.getRemainingSeconds());
                atLeastOneWithRemainingTime = true;
            }
        }

        if (anyValid != null) {
            anyValid[0] = atLeastOneWithRemainingTime;
        }

        return maxRemainingSeconds;
    }

    private int getStatusBarColorWithProgress(int status, Context context) {
        int color;
        switch (status) {
            case TRANSFER_STATUS_RUNNING:
            case TRANSFER_STATUS_QUEUED:
            case TRANSFER_STATUS_PAUSED_STREAMING:
                // Running, queued, paused-streaming and any unlisted status, including -1, all use
                // the running color.
                color = ResourcesCompat.getColor(context.getResources(), ColorIds.progressBarRunning, context.getTheme());
                break;
            case TRANSFER_STATUS_PAUSED_NO_CONNECTION:
            case TRANSFER_STATUS_PAUSED_WIFI:
            case TRANSFER_STATUS_PAUSED_QUEUED:
                color = ResourcesCompat.getColor(context.getResources(), ColorIds.progressBarPaused, context.getTheme());
                break;
            case TRANSFER_STATUS_SLOW:
                color = ResourcesCompat.getColor(context.getResources(), ColorIds.progressBarSlow, context.getTheme());
                break;
            default:
                color = ResourcesCompat.getColor(context.getResources(), ColorIds.progressBarRunning, context.getTheme());
                break;
        }
        return color;
    }

    /**
     * Reduces the list to one status. It also returns, through single-element arrays, the OR of
     * all type flags, an always-zero purpose-data mask, and the OR of all transfer flags. The
     * payload and transferType values reflect only the last transfer in the list.
     */
    private int getStatusForTransfers(List<Transfer> transfers, int[] transferPurposeBitmask, int[] transferPurposeDataBitmask, int[] imperativeTransferBitmask) {
        boolean atLeast1PercentDone = false;

        boolean anyRunning = false;
        boolean allWaiting = true;

        int bitmaskOfTransferTypes = 0x0;
        int payload = 0x0;
        int transferType = 0;
        int bitmaskOfImperativeTransferData = 0x0;

        for (Transfer transfer : transfers) {
            int transferStatus = transfer.getState();

            payload = transfer.getTransferType();

            if (transferStatus != 7) {
                allWaiting = false;
            }

            // Any transfer with progress over 0.1 marks the set as already started, which turns an
            // all-waiting set into PAUSED_QUEUED instead of QUEUED.
            if (!atLeast1PercentDone && transfer.getProgress() > 0.1f) {
                atLeast1PercentDone = true;
            }

            if (transferStatus == 2) {
                anyRunning = true;
            }

            bitmaskOfTransferTypes |= transfer.getTypeFlags();

            transferType = transfer.getTransferType();

            bitmaskOfImperativeTransferData |= transfer.getFlags();
        }

        if (transferPurposeBitmask != null) {
            transferPurposeBitmask[0] = bitmaskOfTransferTypes;
        }

        if (transferPurposeDataBitmask != null) {
            transferPurposeDataBitmask[0] = 0;
        }

        if (imperativeTransferBitmask != null) {
            imperativeTransferBitmask[0] = bitmaskOfImperativeTransferData;
        }

        if (anyRunning) {
            boolean slowTransferRate = false;
            boolean stalled = false;

            boolean infoValid[] = {false};
            // Uses average rates for the slow test; the second call reuses infoValid and
            // overwrites it with the validity of the current rates.
            float averageRate = getAverageTransferRateForTransfers(transfers, false, infoValid);
            if (infoValid[0] && averageRate < SLOW_TRANSFER_RATE_THRESHOLD) {
                slowTransferRate = true;
            }

            float averageRemainingRate = getAverageTransferRateForTransfers(transfers, true, infoValid);
            if (infoValid[0] && averageRemainingRate < STALLING_TRANSFER_RATE_THRESHOLD) {
                stalled = true;
            }

            // For transfer type 9, payload 1 means waiting, payload 2 means transcoding, and any
            // other payload gives -1. The rate tests do not apply.
            if (transferType == 9) {
                if (payload == 1) {
                    return TRANSFER_STATUS_WAITING;
                }
                if (payload == 2) {
                    return  TRANSFER_STATUS_TRANSCODING;
                }
                return -1;
            }

            // A running set whose current rate is under the stall threshold skips these returns
            // and ends as PAUSED_NO_CONNECTION.
            if (!stalled) {
                if (slowTransferRate) {
                    return TRANSFER_STATUS_SLOW;
                }
                else {
                    return TRANSFER_STATUS_RUNNING;
                }
            }
        }
        else if (allWaiting) {
            if (atLeast1PercentDone) {
                return TRANSFER_STATUS_PAUSED_QUEUED;
            }
            else {
                return TRANSFER_STATUS_QUEUED;
            }
        }

        // Also reached when nothing is running and at least one transfer is not in state 7.
        return TRANSFER_STATUS_PAUSED_NO_CONNECTION;
    }

    private float getAverageTransferRateForTransfers(List<Transfer> transfers, boolean remainingRate, boolean[] outIsInfoValid) {
        float totalRate = 0.0f;
        int numWithValidInfo = 0;

        for (Transfer transfer : transfers) {
            // When remainingRate is true it averages current rates instead of average rates; only
            // transfers that are active and have that rate are counted.
            boolean transferInfoValid = remainingRate ? transfer.hasCurrentRate() : transfer.hasAverageRate();
            if (transfer.isActive() && transferInfoValid) {
                totalRate += remainingRate ? transfer.getCurrentRate() : transfer.getAverageRate();
                numWithValidInfo++;
            }
        }

        if (numWithValidInfo > 0) {
            if (outIsInfoValid != null) {
                outIsInfoValid[0] = true;
            }

            // The out flag is cleared when no transfer qualifies, so callers never act on the 0.0
            // returned in that case.
            return totalRate / numWithValidInfo;
        }
        else if (outIsInfoValid != null) {
            outIsInfoValid[0] = false;
        }

        return 0.0f;
    }

    private boolean isTransferManagerPaused() {
        return TransferManager.getInstance().isPaused();
    }

    private boolean sameMediaEntities(MediaEntity mediaEntity1, MediaEntity mediaEntity2) {
        if (mediaEntity1 == mediaEntity2) {
            return true;
        }

        if (mediaEntity1 == null || mediaEntity2 == null) {
            return false;
        }

        // Check object IDs first
        long oid1 = mediaEntity1.getObjectID();
        long oid2 = mediaEntity2.getObjectID();
        // Object IDs of 0 count as unset and never match each other.
        if (oid1 != 0 && oid2 != 0 && oid1 == oid2) {
            return true;
        }

        String gid1 = mediaEntity1.getGlobalPersistentID();
        String gid2 = mediaEntity2.getGlobalPersistentID();
        // A null gid1 skips this test even when gid2 is also null.
        if (gid1 != null && gid1.equals(gid2)) {
            return true;
        }

        String pid1 = mediaEntity1.getPersistentID();
        String pid2 = mediaEntity2.getPersistentID();
        // Example: a video story with persistent ID "abc" matches an entity whose global
        // persistent ID is "abc123".
        if (mediaEntity1.isVideoStory() && gid2 != null && pid1 != null) {
            // A video story's persistentID may prefix the other entity's global persistentID
            if (gid2.startsWith(pid1)) {
                return true;
            }
        }
        if (mediaEntity2.isVideoStory() && gid1 != null && pid2 != null) {
            // A video story's persistentID may prefix the other entity's global persistentID
            if (gid1.startsWith(pid2)) {
                return true;
            }
        }

        // Match a group against a media item it contains
        if ((mediaEntity1 instanceof MediaItemGroup) &&
            (mediaEntity2 instanceof MediaItem)) {
            if (doesGroupContainsMediaItem((MediaItemGroup) mediaEntity1, (MediaItem) mediaEntity2)) {
                return true;
            }
        }

        if ((mediaEntity1 instanceof MediaItem) &&
            (mediaEntity2 instanceof MediaItemGroup)) {
            if (doesGroupContainsMediaItem((MediaItemGroup) mediaEntity2, (MediaItem) mediaEntity1)) {
                return true;
            }
        }

        return false;
    }

    private boolean doesGroupContainsMediaItem(MediaItemGroup group, MediaItem mediaItem) {
        // Membership compares global persistent IDs only; an item without one never matches, and
        // group items with a null ID are skipped.
        String persistentID = mediaItem.getGlobalPersistentID();
        if (persistentID != null) {
            List<MediaItem> groupItems = group.getItems();
            for (MediaItem item : groupItems) {
                String itemPersistentID = item.getGlobalPersistentID();
                if (itemPersistentID != null && itemPersistentID.equals(persistentID)) {
                    return true;
                }
            }
        }

        return false;
    }
}
