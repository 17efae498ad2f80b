package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.view.WindowInsetsCompat;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.widget.FadingProgressBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.media4.AppConfigHolder;
import app.media4.NotificationCenter;
import app.media4.NotificationHandler;
import app.media4.FrameSaveListener;
import app.media4.ExitNarrationPrompt;
import app.media4.MediaErrorListener;
import app.media4.PlaybackListener;
import app.media4.PrepareListener;
import app.media4.SeekCompletionListener;

public final class StoryEditor implements SurfaceHolder.Callback, Choreographer.FrameCallback,
        PrepareListener, SeekCompletionListener, PlaybackListener, MediaErrorListener,
        RealTimesGroup.ProgressHandler, FrameSaveListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationHandler,
        CoachMarkPopover.CompletionHandler, MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener,
        WindowInsetsChangeListener {
    /**
     * Gates delayed work on page and app state. A callback posted before destroy() that fires
     * afterwards becomes a no-op instead of touching fields that destroy() has nulled.
     */
    private abstract class SafeRunnable implements Runnable {

        @Override
        public final void run() {
            if (!mIsPageDestroyed && !ApplicationState.getInstance().isFinishedOrDestroyed()) {
                safeRun();
            }
        }

        abstract void safeRun();
    }

    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    /**
     * Runs the first runnable on a worker thread and then the second on the UI thread. If the task
     * is cancelled, AsyncTask skips onPostExecute, so the UI runnable does not run.
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {
        private Runnable mBackgroundRunnable;
        private Runnable mUiRunnable;

        HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
            mBackgroundRunnable = backgroundRunnable;
            mUiRunnable = uiRunnable;
        }

        @Override
        protected Void doInBackground(Void... args) {
            mBackgroundRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mUiRunnable.run();
        }
    }

    /**
     * Reacts only to state changes of transfers whose media item is bound to this page. Every
     * notification is still passed to the base observer.
     */
    private class CustomMediaTransferObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String notificationName, Object object, Object extraInfo) {
            if (notificationName.equals("transfer.state.change")) {
                Transfer transfer = (Transfer) extraInfo;
                if (isPageBoundToMediaEntity(transfer.getMediaItem())) {
                    if (transfer.getTypeFlags() == 8) {
                        // Cloud upload: report start, completion and failure
                        switch (transfer.getState()) {
                            case 2:
                                onCloudUploadStarted();
                                break;
                            case 4:
                                onCloudUploadCompleted();
                                break;
                            case 5:
                            case 6:
                                onCloudUploadFailed();
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Any other transfer: only its completion is of interest
                        if (transfer.getState() == 4) {
                            onTransferCompleted();
                        }
                    }
                }
            }

            // Called for every notification, filtered or not, so the base observer's own handling
            // is unaffected by the checks above.
            super.handleNotification(notificationName, object, extraInfo);
        }
    }

    private final Object mLock = new Object();

    private Activity mActivity;

    private StoryEditorHeaderView mStoryEditorHeaderView;
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorConfigView mStoryEditorConfigView;

    private ViewGroup mProgressBarOverlay;
    private FadingProgressBar mFadingProgressBar;
    private TextView mProgressText;

    private View mRootView;

    private RealTimesSurfaceView mPlayerSurfaceView;
    private StoryEditorOverlayView mStoryEditorOverlayView;
    private CompositionPlayer mCompositionPlayer;

    private CustomMediaTransferObserver mMediaTransferObserver;
    private RealTimesGroup mMediaEntity;
    private boolean mIsSpecialGroupType;

    private boolean mIsResumedAfterMusicPicker;
    private boolean mWasMusicPickerCanceled;
    private boolean mIsNetworkDisconnected;

    private AudioTrackPreparerAsyncTask mAudioTracksPreparer;
    private DefaultAudioPreparerTask mDefaultAudioTrackPreparer;

    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedFeaturedTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<>();

    private long mLastSeekBarUpdate = -1;

    private StoryAudioOptionsController mStoryAudioOptionsController;
    private MediaItem mRecordingAudioItem;

    private CompositionAvailabilityValidatorAsyncTask mCompositionValidator;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    private HelperAsyncTask mSaveRecordingAsyncTask;

    private boolean mIsRecordingIntroDone;
    private boolean mShouldUpdateLastPlayedPosition;
    private boolean mRestartPlaybackOnDialogDeactivated;
    private Handler mRestartPlaybackOnDialogChangesHandler;
    private boolean mIsErrorState;
    private boolean mIsPageDestroyed;
    private boolean mIsStoryEditorActive = true;

    private ViewGroup mWatermarkOverlay;
    private ViewGroup mWatermarkOverlayBackupRef;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private Runnable mAnimateRecordingButtonRunnable;

    private Runnable mStartPlaybackRunnable;

    private NavigationBarVisibilityController mNavigationBarVisibilityController;

    private StoryEditorOverlayController mStoryEditorOverlayController;

    private PowerManager.WakeLock mWakeLock;

    /**
     * Order matters here. The theme and last-played updates go through getBoundMediaEntity(), so
     * they must run before mMediaEntity is nulled further down. Setting mIsPageDestroyed early
     * turns any pending SafeRunnable into a no-op. The setStoryEditor(null) calls assume
     * instantiate() has already run.
     */
    final synchronized void destroy() {
        if (!mIsSpecialGroupType) {
            reportRealTimesCreatorEvent();

            resetRealTimesCreatorEventCountersAndFlags();
            Theme theme = getTheme();
            theme.cancelPreparation();

            // register the theme as unloaded
            theme.setLoaded(false);

            if (mShouldUpdateLastPlayedPosition) {
                updateLastPlayedInfo();
            }
        }

        // From here on, SafeRunnable bodies no longer execute.
        mIsPageDestroyed = true;

        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        notificationCenter.removeObserver(this, "com.altarel.nm.didConnect");
        notificationCenter.removeObserver(this, "com.altarel.nm.didDisconnect");
        notificationCenter.removeObserver(this, "app.screen_orientation_changed");
        notificationCenter.removeObserver(this, "actvitiy.music_picker.did_finish");
        notificationCenter.removeObserver(this, "activity.music_picker.canceled");
        notificationCenter.removeObserver(this, "activity.external.music_picker.did_finish");
        notificationCenter.removeObserver(this, "activity.external.music_picker.canceled");
        notificationCenter.removeObserver(this, "activity.story.edit.scene.canceled");
        notificationCenter.removeObserver(this, "activity.story.edit.scene.did_finish");
        notificationCenter.removeObserver(this, "featuredtracks.activity.did_finish");
        notificationCenter.removeObserver(this, "featuredtracks.activity.canceled");

        mActivity = null;

        if (mNavigationBarVisibilityController != null) {
            mNavigationBarVisibilityController.doCleanUp();
            mNavigationBarVisibilityController = null;
        }

        if (mStoryEditorOverlayController != null) {
            mStoryEditorOverlayController.cleanup();
            mStoryEditorOverlayController = null;
        }

        // Engine teardown and view unbinding happen under mLock, the same lock that guards
        // mIsErrorState reads in handlePlaybackAction().
        synchronized (mLock) {
            doEngineCleanup(true, true);

            if (mPlayerSurfaceView != null) {
                mPlayerSurfaceView.doCleanup();
                mPlayerSurfaceView = null;
            }

            if (mCompositionValidator != null) {
                mCompositionValidator.cancel(true);
                mCompositionValidator = null;
            }

            mStoryEditorControlsView.setStoryEditor(null);

            mStoryEditorHeaderView.setTransferObserver(null);
            mStoryEditorHeaderView.setStoryEditor(null);

            mStoryEditorConfigView.setStoryEditor(null);

            mStoryEditorOverlayView.setStoryEditor(null);

            mFadingProgressBar = null;
            mProgressBarOverlay = null;
            mProgressText = null;

            mWatermarkOverlay = null;
            mWatermarkOverlayBackupRef = null;

            mDoPauseRunnable = null;
            mDoPlayRunnable = null;
            mStartPlaybackRunnable = null;
            mAnimateRecordingButtonRunnable = null;
            mUpdateWatermarkPositionRunnable = null;
        }

        // Released only after the engine cleanup above.
        CompositionEngine.releaseWakeLock(mWakeLock);

        if (mMediaTransferObserver != null) {
            mMediaTransferObserver.setMediaEntity(null);
            mMediaTransferObserver.setDisplay(null);
        }
        mMediaEntity = null;

        if (mDefaultAudioTrackPreparer != null) {
            mDefaultAudioTrackPreparer.cancel(true);
            mDefaultAudioTrackPreparer = null;
        }

        if (mAudioTracksPreparer != null) {
            mAudioTracksPreparer.cancel(true);
            mAudioTracksPreparer = null;
        }

        if (mMediaTransferObserver != null) {
            mMediaTransferObserver.setDisplay(null);
            mMediaTransferObserver = null;
        }

        mRootView = null;
    }

    /**
     * Drops any restart still queued from an earlier deactivation, so the dialog opening now is
     * not interrupted by playback.
     */
    void dialogDidActivated() {
        if (mRestartPlaybackOnDialogChangesHandler != null) {
            mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
            mRestartPlaybackOnDialogChangesHandler = null;
        }

        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
        mIsStoryEditorActive = false;

        // While the playback completion overlay is shown there is nothing to pause.
        if (isPlaybackCompletionOverlayActive()) {
            return;
        }

        pauseForDialog();
    }

    /**
     * Playback restarts only if the restart flag is set and the editor is active again. The
     * restart is delayed by 350 ms, and any earlier pending restart is replaced, so rapid dialog
     * changes trigger at most one.
     */
    void dialogDidDeactivated(Object sender, boolean isStoryEditorActive) {
        mIsStoryEditorActive = isStoryEditorActive;

        if (mRestartPlaybackOnDialogDeactivated && isStoryEditorActive) {
            if (doRestartPlaybackAfterDialogDeactivated(sender)) {
                if (mRestartPlaybackOnDialogChangesHandler != null) {
                    mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
                }

                mRestartPlaybackOnDialogChangesHandler = new Handler();
                mRestartPlaybackOnDialogChangesHandler.postDelayed(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        // The flag is cleared only when the delayed restart actually runs. A later
                        // dialogDidActivated() that cancels the handler keeps the flag for the
                        // next deactivation.
                        mRestartPlaybackOnDialogDeactivated = false;
                        // No restart while a recording is being saved. The save's UI step resets
                        // the engine itself.
                        if (mSaveRecordingAsyncTask == null) {
                            initPlayback();
                        }
                    }
                }, 350L);
            }
        }
    }

    /**
     * Re-posts itself every frame while a player exists. The chain ends once mCompositionPlayer is
     * null.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        if (mCompositionPlayer != null) {
            mCompositionPlayer.syncPlayback(frameTimeNanos);

            // mCompositionPlayer may be cleared during syncPlayback
            if (mCompositionPlayer != null) {
                if (mCompositionPlayer.isReady()) {
                    // 100000000 ns is 100 ms, so the timestamp advances at most ten times a
                    // second. The initial -1 lets the first ready frame pass.
                    if ((frameTimeNanos - mLastSeekBarUpdate) > 100000000) {
                        mLastSeekBarUpdate = frameTimeNanos;
                    }
                }

                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }

    /**
     * Tracks are keyed by global persistent ID. A track already selected is ignored, and prefs are
     * rewritten only when the set grows.
     */
    void finishAddingFeatureTrack(MediaItem item) {
        if (!mSelectedFeaturedTracks.containsKey(item.getGlobalPersistentID())) {
            mSelectedFeaturedTracks.put(item.getGlobalPersistentID(), item);
            saveSelectedTrackGpIdsToPrefs("selected_featured_tracks_gpids", new ArrayList<MediaItem>(mSelectedFeaturedTracks.values()));
        }
    }

    final synchronized RealTimesGroup getBoundMediaEntity() {
        return mMediaEntity;
    }

    /**
     * Returns 0 when there is no player, for example before preparation or after cleanup.
     */
    public long getCurrentPosition() {
        if (mCompositionPlayer != null) {
            return mCompositionPlayer.getCurrentPosition();
        }
        return 0;
    }

    public long getDuration() {
        if (mCompositionPlayer != null) {
            return mCompositionPlayer.getDuration();
        }
        return 0;
    }

    /**
     * mActivity is null after destroy(), so this must not be called from then on.
     */
    protected Resources getResources() {
        return mActivity.getResources();
    }

    final synchronized View getRootView() {
        return mRootView;
    }

    protected String getString(int resId) {
        return getResources().getString(resId);
    }

    /**
     * Dereferences the bound entity, which destroy() sets to null.
     */
    protected Theme getTheme() {
        return getBoundMediaEntity().getTheme();
    }

    /**
     * During the recording intro, the countdown is paused while the prompt is open. It resumes if
     * the prompt is dismissed without discarding or committing.
     */
    void handleCancelRecordingAction() {
        if (!mIsRecordingIntroDone) {
            mStoryEditorOverlayView.pauseTimer();
        }

        new ExitNarrationPrompt(mIsRecordingIntroDone).setListener(new ExitNarrationPrompt.NarrationListener() {
            @Override
            public void handleExitNarrationRecordingPromptSelection(int selection) {
                switch (selection) {
                    case 0:
                        resetEngineForCanceledRecording();
                        break;
                    case 1:
                        handleCommitRecordingAction();
                        break;
                    case 2:
                    default:
                        if (!mIsRecordingIntroDone) {
                            mStoryEditorOverlayView.resumeTimer();
                        }
                        break;
                }
            }
        });
    }

    /**
     * The commit button is disabled first, and a non-null mSaveRecordingAsyncTask blocks a second
     * save. Repeated taps therefore start only one save.
     */
    void handleCommitRecordingAction() {
        if (mStoryEditorHeaderView != null) {
            mStoryEditorHeaderView.setCommitRecordingButtonEnabled(false);
        }

        if (mSaveRecordingAsyncTask == null) {
            showProgress(false);

            mSaveRecordingAsyncTask = new HelperAsyncTask(new Runnable() {
                @Override
                public void run() {
                    // The player can be cleared while the task is queued, so the save is skipped
                    // in that case.
                    if (mCompositionPlayer != null) {
                        mCompositionPlayer.saveRecording();
                    }
                }
            }, new Runnable() {
                @Override
                public void run() {
                    mStoryEditorOverlayView.resetCountDownTimer();

                    mStoryEditorHeaderView.setRecorderModeEnabled(false);
                    setCurrentMode(PlayerMode.PLAYING);
                    mStoryEditorOverlayView.hide();

                    // The narration GPID is stored on the theme and saved before the engine reset,
                    // so the rebuilt composition picks up the recording.
                    getBoundMediaEntity().getTheme().setVoiceNarrationGpid(mRecordingAudioItem.getGlobalPersistentID());
                    saveThemeSettings();

                    resetEngineForCompositionChange();

                    // Cleared last. dialogDidDeactivated() will not restart playback until the
                    // whole commit sequence has finished.
                    mSaveRecordingAsyncTask = null;
                }
            });
            mSaveRecordingAsyncTask.execute();
        }
    }

    @Override
    public void handleNotification(String notificationName, Object sender, Object info) {
        switch (notificationName) {
            case "com.altarel.nm.didDisconnect": {
                mIsNetworkDisconnected = true;
                break;
            }
            case "app.screen_orientation_changed": {
                if (mUpdateWatermarkPositionRunnable != null) {
                    mUpdateWatermarkPositionRunnable.initDisplay(true);
                }
                break;
            }
            case "actvitiy.music_picker.did_finish":
            case "activity.external.music_picker.did_finish":
            case "featuredtracks.activity.did_finish": {
                // Only flags the return from the picker. The chosen track arrives through the
                // audio options listener.
                mIsResumedAfterMusicPicker = true;
                break;
            }
            case "activity.music_picker.canceled":
            case "activity.external.music_picker.canceled":
            case "featuredtracks.activity.canceled": {
                mIsResumedAfterMusicPicker = true;
                mWasMusicPickerCanceled = true;
                // Dropping the controller lets onAudioOptions() build a fresh one next time.
                mStoryAudioOptionsController = null;
                break;
            }
            case "activity.story.edit.scene.canceled": {
                // do nothing
                break;
            }
            case "activity.story.edit.scene.did_finish": {
                // The result intent arrives as the notification sender.
                handleStoryEditScenesResult((Intent) sender);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * mIsErrorState is read under mLock and then acted on outside it. In the error state, media
     * URLs are resolved again instead of playing.
     */
    void handlePlaybackAction() {
        boolean isErrorState;
        synchronized (mLock) {
            isErrorState = mIsErrorState;
        }

        if (isErrorState) {
            startMediaUrlResolving(getBoundMediaEntity());
        } else {
            initPlayback();
        }
    }

    void handleRecordAgainAction() {
        resetEngineForRecordingMode();
    }

    void handleResumeRecordingAction() {
        requestPlaybackInternal();
    }

    void handleShareButton() {
        handleShareAction();
    }

    synchronized View instantiate(ViewGroup parent) {
        LayoutInflater inflater = mActivity.getLayoutInflater();

        // Created before the layout is inflated, so it exists while the views are being set up.
        mMediaTransferObserver = new CustomMediaTransferObserver();
        mRootView = inflateLayout(inflater, parent);

        return mRootView;
    }

    @Override
    public final void mediaActionViewControllerActionDidComplete(MediaActionViewController mediaActionViewController, int action, final Object info) {
        // Forwarded through runOnUiThread so the completion handling runs on the UI thread
        // whichever thread reports it.
        runOnUiThread(new Runnable() {
            public void run() {
                onMenuActionDidComplete(action, info);
            }
        });
    }

    @Override
    public final void mediaActionViewControllerPresentationDidComplete(MediaActionViewController mediaActionViewController, int action, boolean success) {
        // no-op
    }

    @Override
    public final void mediaActionViewControllerWillPerformAction(MediaActionViewController mediaActionViewController, int action) {
        // no-op
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat windowInsets) {
        // mRootView is null before instantiate() and after destroy(). Insets arriving then are
        // ignored.
        if (mRootView != null) {
            mStoryEditorHeaderView.onApplyWindowInsets(windowInsets);
            mStoryEditorConfigView.onApplyWindowInsets(windowInsets);
            mStoryEditorControlsView.onApplyWindowInsets(windowInsets);
        }
    }

    /**
     * Only one options controller exists at a time. It is released by cleanup(), onCanceled() and
     * the picker-canceled notifications.
     */
    void onAudioOptions() {
        if (mStoryAudioOptionsController != null) {
            return;
        }

        mStoryAudioOptionsController = new StoryAudioOptionsController(getBoundMediaEntity(), mActivity, new StoryAudioOptionsController.onOptionSelectedListener() {
            private void cleanup() {
                if (mStoryEditorConfigView != null) {
                    mStoryEditorConfigView.close();
                }

                mStoryAudioOptionsController = null;
            }

            @Override
            public void onAmazonTrackSelected(List<MediaItem> tracks) {
                onLocalTracksChanged(tracks);

                cleanup();
            }

            @Override
            public void onBundledTrackSelected(MediaItem track) {
                onBundledTrackChanged(track);

                cleanup();
            }

            // Unlike the selection paths, cancelling leaves the config view open.
            @Override
            public void onCanceled() {
                mStoryAudioOptionsController = null;
            }

            @Override
            public void onExternalTrackSelected(MediaItem track) {
                onExternalTrackChanged(track);

                cleanup();
            }

            @Override
            public void onFeaturedTrackDownloadCanceled() {

                configAudioTracksDidCancelChange();
                cleanup();
            }

            @Override
            public void onFeaturedTrackSelected(MediaItem track) {
                onFeaturedTrackChanged(track);

                cleanup();
            }

            @Override
            public void onLocalTrackSelected(MediaItem track) {
                onLocalTrackChanged(track);

                cleanup();
            }

            @Override
            public void onVideoTrackSelected(MediaItem track) {
                onVideoTrackChanged(track);

                cleanup();
            }

            public void onVoiceNarrationSelected() {
                configRequestVoiceNarrationAudioTrack();

                cleanup();
            }
        });
        // The controller receives new lists of the current selections rather than the maps
        // themselves.
        mStoryAudioOptionsController.setSelectedLocalTracks(new ArrayList<MediaItem>(mSelectedLocalTracks.values()));
        mStoryAudioOptionsController.setSelectedBundledTracks(new ArrayList<MediaItem>(mSelectedBundledTracks.values()));
        mStoryAudioOptionsController.showOptions();
    }

    /**
     * Back is handled in priority order: special groups dismiss at once, then an open config panel
     * closes, then an active recording asks for confirmation. Only after that is exiting
     * considered. Always returns true, so the key is always consumed.
     */
    boolean onBackKeyPressed() {
        if (mIsSpecialGroupType) {
            dismissPlayer();

            return true;
        } else if (mStoryEditorConfigView != null) {
            if (mStoryEditorConfigView.close()) {
                return true;
            } else if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                handleCancelRecordingAction();

                return true;
            }
        }

        RealTimesGroup mediaEntity = getBoundMediaEntity();
        // A premium flag that is already set is written back through setAndSavePremiumFlag before
        // leaving.
        if (mediaEntity.getPremiumFlag()) {
            mediaEntity.setAndSavePremiumFlag(true);
        }

        // The exit confirmation appears only when there are unsaved changes and the app config
        // enables it. Otherwise the player is dismissed directly.
        if (hasUnsavedChanges() && app.media4.AppConfigHolder.getAppConfig().isExitConfirmationEnabled()) {
            showOnExitDialog();
        } else {
            dismissPlayer();
        }

        return true;
    }
}
