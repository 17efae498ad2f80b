package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import app.media4.AppConfigHolder;
import app.media4.ExternalTracks;
import app.media4.FrameSaveListener;
import app.media4.MediaErrorListener;
import app.media4.NotificationHandler;
import app.media4.PlaybackListener;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.media4.SeekCompletionListener;
import app.resources.ResourceIds2;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.widget.FadingProgressBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class StoryEditor
        implements
        SurfaceHolder.Callback,
        Choreographer.FrameCallback,
        PrepareListener,
        SeekCompletionListener,
        PlaybackListener,
        MediaErrorListener,
        RealTimesGroup.ProgressHandler,
        FrameSaveListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener,
        NotificationHandler,
        CoachMarkPopover.CompletionHandler,
        MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener,
        WindowInsetsChangeListener {

    enum PlaybackState {
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED,
        UNSET
    }

    /**
     * Decides whether onPrepared starts video or the recording countdown, and whether
     * surfaceCreated builds the player.
     */
    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    // Lock to use around sections that initialize or release components used last to display frames.
    private final Object mLock = new Object();

    // Engine related members.
    private Activity mActivity;
    /**
     * Set when the surface changes size while not playing, and applied on the next video start.
     */
    private boolean mResetSurfaceSizeBeforePlayback;
    private CompositionPlayer mCompositionPlayer;
    private EglCore mEglCore;
    private boolean mIsDisplayingError;
    private boolean mIsPlaybackReady;
    /**
     * Starts true, so surface size changes before the first start are deferred.
     */
    private boolean mIsPlaybackStopped = true;
    private boolean mIsPlaybackRequested;
    private boolean mWasPlayingPriorToSeek;
    private boolean mIsEglInitComplete = false;
    private long mCurrentDuration;
    private long mPostrollStartPos;
    /**
     * A value of -1 means no saved position; both fields are reset on every composition change.
     */
    private int mOnReleaseResourcesPosition = -1;
    private int mOnSuspendPosition = -1;

    // Model.
    private Composition mComposition;
    private MediaItem mRecordingAudioItem;

    // User interface.
    private RealTimesSurfaceView mPlayerSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private int mSurfaceHeight;
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorConfigView mStoryEditorConfigView;
    private StoryEditorOverlayView mStoryEditorOverlayView;
    private StoryEditorHeaderView mStoryEditorHeaderView;
    private FadingProgressBar mFadingProgressBar;
    private int mSurfaceWidth;
    private int mVideoPlayCount = 1; // incremented on every composition change
    private boolean mIsPlaybackCompleted;

    // Call-back communication support.
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    private boolean mIsRecordingIntroDone;
    private int mCurrentRecordingMaxAmplitude;
    private boolean mDidEditAudioTracks;
    private int mSelectMusicCount;
    private boolean mIsSuspended;
    private boolean mIsResumedAfterMusicPicker;
    private boolean mWasMusicPickerCanceled;
    private boolean mIsPresentationPaused;
    private boolean mIsUserRequestedPause;
    private boolean mIsStoryEditorActive = true;
    private boolean mIsSeekToPositionIssued;
    private boolean mRestartPlaybackOnDialogDeactivated;
    private boolean mShouldRestartPlaybackOnStop;
    private boolean mShouldConsumeAutoStartMode;
    private boolean mSkipAutoHideOverlayMode;
    private boolean mIsSpecialGroupType;

    private boolean mIsNetworkDisconnected;

    /**
     * All available audio tracks, as a list.
     */
    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<>();

    /**
     * User-selected (local, i.e. in-device audio tracks).
     */
    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<>();

    /**
     * User-selected (featured tracks).
     */
    private final HashMap<String, MediaItem> mSelectedFeaturedTracks = new HashMap<>();

    /**
     * User-selected (voice narration tracks).
     */
    private final HashMap<String, MediaItem> mSelectedNarrationTracks = new HashMap<>();

    /**
     * User-selected (bundled tracks).
     */
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<>();

    /**
     * User-selected (audio extracted from the video tracks).
     */
    private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks = new HashMap<>();

    /**
     * User-selected (external tracks).
     */
    private final HashMap<String, MediaItem> mSelectedExternalTracks = new HashMap<>();

    /**
     * Runs one runnable in the background and another one on the UI thread afterwards.
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {

        private Runnable mBackgroundRunnable;
        private Runnable mUiRunnable;

        /**
         * Both runnables are run without a null check, so both must be non-null. The UI runnable
         * runs only after the background one returns.
         */
        HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
            mBackgroundRunnable = backgroundRunnable;
            mUiRunnable = uiRunnable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            mBackgroundRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            mUiRunnable.run();
        }
    }

    /**
     * Handles {@code MediaEntity} upload notifications.
     */
    private class CustomMediaTransferObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String name, Object sender, Object data) {
            // Only state changes for the bound entity are handled. Every notification still
            // reaches super afterwards.
            if (name.equals("transfer.state.change")) {
                Transfer transfer = (Transfer) data;
                if (isPageBoundToMediaEntity(transfer.getMediaItem())) {
                    int typeFlags = transfer.getTypeFlags();
                    if (typeFlags == 8) {
                        // Cloud upload: 2 started, 4 completed, 5 and 6 failed.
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
                        }
                    } else if (transfer.getState() == 4) {
                        onTransferCompleted();
                    }
                }
            }
            super.handleNotification(name, sender, data);
        }
    }

    private Runnable mAnimateRecordingButtonRunnable;

    @Override
    public void onPrepared(MediaProducerWrapper producer, boolean startImmediate) {
        RtLog2.debug("RP-RealTimes", "Playback prepared. StartImmediate=" + startImmediate);

        // Only the composition player drives state here; prepare events from other producers are
        // only logged.
        if (producer.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            mIsPlaybackReady = true;
            if (mStoryEditorControlsView != null) {
                mStoryEditorControlsView.setPlaybackState(PlaybackState.PREPARED);
            }
            // Extract the length of postroll from the theme and subtract it from the duration of
            // the composition in order to get initial value for the location of the postroll.
            mCurrentDuration = getDuration();
            // Example: a 30000 ms composition with a 4000 ms postroll gives a postroll start of
            // 26000 ms.
            mPostrollStartPos = mCurrentDuration - getTheme().getPostrollDuration();

            // Set the initial visibility of the watermark (position = 0 ms).
            updateWatermarkVisibilityForPosition(0);

            if (mPlayerMode == PlayerMode.PLAYING) {
                startVideoIfNeeded();
            } else {
                // In recording mode the countdown starts 500 ms later. SafeRunnable skips it if
                // the page or app has gone away by then.
                mStoryEditorControlsView.postDelayed(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        startRecordingCountdown();
                    }
                }, 500);
            }
        }
    }

    /**
     * Invoked by UI element when recording button is clicked.
     */
    void onRecordingButtonClick() {
        // During recording a PLAYING state means recording is in progress, so a click pauses it.
        if (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING) {
            onRecordingPauseButtonClick();
        } else {
            onRecordingStartButtonClick();
        }
    }

    /**
     * The commit button is enabled through runOnUiThread, which does nothing when there is no
     * activity. Intro-done is set before playback is initialized.
     */
    void onRecordingCountdown() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorHeaderView.setCommitRecordingButtonEnabled(true);
            }
        });

        mIsRecordingIntroDone = true;
        initPlayback();
    }

    @Override
    public void onRecordingProgressUpdate(int maxAmplitude) {
        if (mStoryEditorControlsView != null) {
            // The amplitude is stored under mLock before the animation runnable is posted to the
            // controls view.
            synchronized (mLock) {
                mCurrentRecordingMaxAmplitude = maxAmplitude;
                mStoryEditorControlsView.post(mAnimateRecordingButtonRunnable);
            }
        }
    }

    void onSaveAction() {
        RealTimesGroup item = getBoundMediaEntity();
        // Saving in place requires an already-saved story and app config permission; otherwise the
        // story is saved as new.
        if (item.isSavedStory() && AppConfigHolder.getAppConfig().canSaveInPlace()) {
            performSaveAction(this);
        } else {
            performSaveAsAction(this);
        }
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper mediaProducerWrapper) {
        RtLog2.debug("RP-RealTimes", "Seek completed. Was playing prior to seek=" + mWasPlayingPriorToSeek);
        // We ignore seek complete/position updates when seeking due explicit user request.
        if (mIsSeekToPositionIssued) {
            setControlsEnabled(true);
            if (mWasPlayingPriorToSeek) {
                mWasPlayingPriorToSeek = false;
                // If we are in editing mode we wont restart playback, we would like to keep paused.
                if (!getIsEditingMode()) {
                    if (mIsStoryEditorActive) {
                        if (mCompositionPlayer != null) {
                            mCompositionPlayer.start();
                        } else {
                            showPlaybackPausedOverlay();
                            onPlaybackPaused();
                        }
                    } else {
                        showPlaybackPausedOverlay();
                        onPlaybackPaused();
                    }
                }
            } else {
                showPlaybackPausedOverlay();
                onPlaybackPaused();
            }
            mIsSeekToPositionIssued = false;
        }
    }

    /**
     * Pausing the player when playback modal dialog is displayed.
     */
    public void pauseForDialog() {
        // The restart flag is set only when the pause request succeeded, so closing the dialog
        // does not start playback that was not running.
        boolean paused = (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PAUSED);
        if (mIsPlaybackRequested && !paused) {
            if (requestPause(false)) {
                mRestartPlaybackOnDialogDeactivated = true;
            }
        }
    }

    // ------------------------------------------------------------------------
    // StoryEditor orchestration
    // ------------------------------------------------------------------------

    void pausePresentation() {
        // Calling this twice has the same effect as calling it once until
        // resumePresentationAfterPause clears the flag.
        if (!mIsPresentationPaused) {
            mIsPresentationPaused = true;
            mIsUserRequestedPause = false;

            // Pause the composition player / recorder.
            if (mIsPlaybackReady && mCompositionPlayer != null) {
                // This reuses the seek flag to remember whether playback was running.
                // resumePresentationAfterPause forces it to true when returning from the music
                // picker.
                mWasPlayingPriorToSeek = (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING);
                if (mWasPlayingPriorToSeek) {
                    mCompositionPlayer.pause();
                }
                if (mComposition != null) {
                    // The position is kept in mOnSuspendPosition. emitFinalFrame is called only
                    // when the player was not already playing.
                    mOnSuspendPosition = mCompositionPlayer.getCurrentPosition();
                    if (!mWasPlayingPriorToSeek) {
                        mCompositionPlayer.emitFinalFrame();
                    }
                }
                // In recording mode the button animation is stopped. Otherwise the keep-screen-on
                // request is released.
                if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                    if (mStoryEditorControlsView != null) {
                        mStoryEditorControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
                    }
                } else {
                    setKeepScreenOn(false);
                }
            }
        }
    }

    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup group, int index, final float progress) {
        ApplicationState.getInstance().runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (getRootView() != null) {
                    // Progress is a fraction mapped to a percent. The cast truncates, so 0.425
                    // shows as "42%". It is skipped when the root view is gone.
                    mFadingProgressBar.setText((int) (progress * 100.0F) + "%");
                }
            }
        });
    }

    void removeAudioTrack(MediaItem mediaItem) {

        // The silent track is left alone, and in that case the edit flag is not touched either.
        if (RealTimesMediaItems.isSilentAudio(mediaItem.getGlobalPersistentID())) {
            // The silent track cannot be removed.
            return;
        }

        boolean didRemove = false;
        String gpid = mediaItem.getGlobalPersistentID();

        // Is this one of the featured audio tracks ?
        if (mSelectedFeaturedTracks.remove(gpid) != null) {
            deleteFeaturedTrack(mediaItem);
            didRemove = true;
        }

        // Is this one of the local audio tracks ?
        else if (mSelectedLocalTracks.remove(gpid) != null) {
            didRemove = true;
        }

        // Is this one of the bundled audio tracks ?
        else if (mSelectedBundledTracks.remove(gpid) != null) {
            didRemove = true;
        }

        // Is this one of the audio tracks extracted from the video ?
        else if (mSelectedAudioFromVideoTracks.remove(gpid) != null) {
            getTheme().clearAudioFromVideo();
            didRemove = true;
        }

        // Is this one of the voice recording track ?
        else if (mSelectedNarrationTracks.remove(gpid) != null) {
            RealTimesGroup mediaEntity = getBoundMediaEntity();
            mediaEntity.deleteAssociatedVoiceNarrationFile();
            didRemove = true;
        }

        // Is this one of the external audio tracks ?
        else if (mSelectedExternalTracks.remove(gpid) != null) {
            ExternalTracks.INSTANCE.removeTrack(gpid);
            didRemove = true;
        }

        // The available list and the config view change only when one of the maps held the gpid.
        if (didRemove) {
            // also, remove it from the list of available tracks
            mAvailableTracks.remove(mediaItem);

            // signal observers
            mStoryEditorConfigView.setAudioTracks(mAvailableTracks);
        }

        // remember that we did edit the track list
        mDidEditAudioTracks = true;
    }

    /**
     * Every composition change increments mVideoPlayCount. The controls are stopped and disabled
     * before the engine state is cleared under mLock.
     */
    public void resetEngineForCompositionChange() {
        ++mVideoPlayCount;

        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
            setControlsEnabled(false);
        }

        synchronized (mLock) {
            // Discard last composition reference by clearing mIsNetworkDisconnected, mIsSeekToPositionIssued and mComposition.
            mIsNetworkDisconnected = false;
            mIsSeekToPositionIssued = false;
            mComposition = null;
            mRecordingAudioItem = null;

            // mOnReleaseResourcesPosition holds the latest position when mCompositionPlayer is released
            mOnReleaseResourcesPosition = -1;

            // mOnSuspendPosition holds the last known position when the composition player is paused.
            mOnSuspendPosition = -1;

            // With a live player, the restart flag is set before cleanup runs. suspendPresentation
            // clears this flag. Without a player, initialization starts directly.
            if (mCompositionPlayer != null) {
                mShouldRestartPlaybackOnStop = true;
                doEngineCleanup(false, false);
            } else {
                initPlayback();
                startCompositionInitialization();
            }

            hidePlaybackCompletionOverlay();
            showProgress(true);
        }
    }

    void resumePresentationAfterPause() {
        if (!mIsPresentationPaused) {
            return;
        }

        mIsPresentationPaused = false;
        if (mPlayerSurfaceView != null) {
            mPlayerSurfaceView.setVisibility(View.VISIBLE);
        }

        mSkipAutoHideOverlayMode = true;

        // Returning from the music picker forces a resume as if playback had been running. On
        // cancel, if EGL is not yet ready, the player is built later in surfaceCreated.
        if (mIsResumedAfterMusicPicker) {
            mIsResumedAfterMusicPicker = false;
            mWasPlayingPriorToSeek = true;

            // Check if we came back from cancel.
            if (mWasMusicPickerCanceled) {
                mWasMusicPickerCanceled = false;

                // If egl presentation is suspended, we will come to start composition as soon as surfaceCreated is received.
                if (mIsEglInitComplete) {
                    initCompositionPlayer();
                }

                // No further changes after MP cancel.
                configAudioTracksDidCancelChange();
            }
        } else {
            // Otherwise one of three things happens, in priority order: the completion overlay,
            // the startup overlay, or playback, and playback only while a gallery dialog is
            // active.
            if (mIsPlaybackCompleted) {
                mStoryEditorOverlayView.showPlaybackCompletionOverlay();
            } else {
                if (mShouldConsumeAutoStartMode) {
                    mStoryEditorOverlayView.showStartupOverlay();
                } else {
                    if (GalleryViewController.isActiveDialog()) {
                        initPlayback();
                    }
                }
            }
        }
    }

    void resumePresentationAfterSuspend() {
        if (!mIsSuspended) {
            return;
        }

        mIsSuspended = false;
        dismissProgress(false);
        mSkipAutoHideOverlayMode = true;

        // After a suspend, the composition is rebuilt only in playing mode, only when it was
        // discarded, and not when coming back from the music picker.
        if (!mIsResumedAfterMusicPicker) {
            if (mPlayerMode == PlayerMode.PLAYING && mComposition == null) {
                startCompositionInitialization();
            }
        }
    }

    /**
     * The runnable is silently dropped when there is no activity.
     */
    protected final void runOnUiThread(Runnable runnable) {
        Activity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Prompt dialogs always get callbacks; other dialog types get them only outside special group
     * types.
     */
    boolean shouldReceiveDialogActivationCallbacks(Object type) {
        return (type instanceof Prompt) || !mIsSpecialGroupType;
    }

    @Override
    public boolean surfaceViewOnDoubleTap(MotionEvent event) {
        toggleAspectMode();
        return true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        // The new size is applied now only while a ready player is playing. Otherwise it is
        // deferred to the next start.
        if (mCompositionPlayer != null && mIsPlaybackReady && !mIsPlaybackStopped) {
            setNewSurfaceSize();
        } else {
            mResetSurfaceSizeBeforePlayback = true; // Flag and apply it on next video start.
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;

        // The player is built here only when a composition exists and the editor is not recording.
        // Otherwise it is built later, once those conditions hold.
        if (mComposition != null && mPlayerMode == PlayerMode.PLAYING) {
            initCompositionPlayer();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Losing the surface also releases the EGL state, so a later surfaceCreated starts from
        // scratch.
        doEngineCleanup(true, false);
    }

    /**
     * Calling this twice has the same effect as calling it once. It hides the surface, drops
     * pending seek and restart flags and closes the config view. In playing mode the engine is
     * cleaned up only when fully ready; recording mode cancels the recording instead.
     */
    void suspendPresentation() {
        if (mIsSuspended) {
            return;
        }

        if (mPlayerSurfaceView != null) {
            mPlayerSurfaceView.setVisibility(View.GONE);
        }

        mIsSuspended = true;
        mIsSeekToPositionIssued = false;
        mShouldRestartPlaybackOnStop = false;
        mStoryEditorConfigView.close();

        if (mPlayerMode == PlayerMode.PLAYING) {
            if (mIsPlaybackReady && mCompositionPlayer != null && mComposition != null) {
                doEngineCleanup(false, false);
            }
            resetEngineForCleanStart(false);
        } else {
            resetEngineForCanceledRecording();
        }
    }

    /**
     * Runs entirely under mLock, so teardown never overlaps other locked sections that set up or
     * use the display components. The player field is always nulled, but its listeners are cleared
     * only when clearListeners is true.
     */
    private void doEngineCleanup(boolean releaseSurface, boolean clearListeners, boolean discardResources) {
        synchronized (mLock) {
            mIsPlaybackReady = false;

            // Dropping the holder and EGL core forces them to be rebuilt on the next
            // surfaceCreated before a player can draw again.
            if (releaseSurface) {
                mSurfaceHolder = null;
                mIsEglInitComplete = false;
                mEglCore = null;
            }

            if (mCompositionPlayer != null) {
                // The frame callback is removed before the player is detached and released, so no
                // further frame is scheduled against it.
                Choreographer.getInstance().removeFrameCallback(this);
                mCompositionPlayer.detachSurface(releaseSurface);
                mCompositionPlayer.release();
                if (discardResources) {
                    mCompositionPlayer.discardResources();
                }
                if (clearListeners) {
                    mCompositionPlayer.setPrepareListener(null);
                    mCompositionPlayer.setSeekCompletionListener(null);
                    mCompositionPlayer.setPlaybackListener(null);
                    mCompositionPlayer.setErrorListener(null);
                    mCompositionPlayer.setFrameSaveListener(null);
                }
                mCompositionPlayer = null;
            }
        }
    }

    /**
     * Always returns true. Only one error dialog is shown at a time, and errors arriving while
     * there is no surface are ignored. Only codes -2007 and -2009 from the composition player
     * produce a dialog; every other error dismisses the player.
     */
    private boolean onDismissableError(final Composition composition,
                                       final MediaProducerWrapper mediaProducerWrapper,
                                       int what, long extra, boolean showRetry) {
        RtLog2.error("RP-RealTimes", "Error has occured in player. MPW=" + mediaProducerWrapper.getProducerType() +
                " What=" + what + " Extra=" + extra);

        String msg = null;
        int title = 0;

        // The check and the set happen together under mLock, so two concurrent errors cannot both
        // open a dialog.
        synchronized (mLock) {
            if (mIsDisplayingError || mSurfaceHolder == null) {
                return true;
            }
            mIsDisplayingError = true;
        }

        if (mediaProducerWrapper.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            if (what == -2007) {
                msg = getOptimisingVideoMessage(extra);
                title = ResourceIds2.optimisingVideoTitle;
            } else if (what == -2009) {
                msg = getString(ResourceIds2.playbackErrorMessage);
                title = ResourceIds2.playbackErrorTitle;
            }
        }

        if (msg != null && title != 0) {

            if (showRetry) {
                OptionDialogController.showWithButtonResources(title, msg,
                        ResourceIds2.retryButtonTitle,
                        ResourceIds2.cancelButtonTitle,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int responseCode) {
                                // Retry restores the composition captured when the error occurred
                                // and rebuilds the player. Any other response resets the engine
                                // and dismisses the player. The display flag is cleared on every
                                // path.
                                if (responseCode == 1) { // RETRY
                                    mComposition = composition;
                                    mIsNetworkDisconnected = false;

                                    String title = composeTextForHeaderTitle();
                                    mStoryEditorHeaderView.setTitle(title);
                                    getTheme().setPreparing(true);

                                    initCompositionPlayer();
                                } else {
                                    resetEngineForCleanStart(false);
                                    dismissPlayer();
                                }
                                synchronized (mLock) {
                                    mIsDisplayingError = false;
                                }
                            }
                        });
            } else {
                OptionDialogController.showWithTitleResource(
                        title,
                        msg,
                        ResourceIds2.okButtonTitle,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int responseCode) {
                                // OK retries the same way as Retry. Any other response only clears
                                // the display flag.
                                if (responseCode == 1) { // OK

                                    mComposition = composition;
                                    mIsNetworkDisconnected = false;

                                    String title = composeTextForHeaderTitle();
                                    mStoryEditorHeaderView.setTitle(title);
                                    getTheme().setPreparing(true);

                                    initCompositionPlayer();
                                }

                                synchronized (mLock) {
                                    mIsDisplayingError = false;
                                }
                            }
                        });
            }
            return true;
        }

        dismissPlayer();

        return true;
    }

    private void showProgress(boolean show) {
        showProgress(show, 0);
    }

    /**
     * Null gpids and the currently selected gpid are ignored. The change is applied 330 ms after
     * the config view closes. An exception in any step skips the later steps and is not
     * propagated.
     */
    void configAudioTrackDidChange(final String audioTrackGPID) {
        if (audioTrackGPID != null && !audioTrackGPID.equals(getTheme().getAudioGpid())) {
            ++mSelectMusicCount;
            mStoryEditorConfigView.close();
            mStoryEditorConfigView.postDelayed(new SafeRunnable() {
                @Override
                public void safeRun() {
                    try {
                        getTheme().setAudio(audioTrackGPID, getAudioAssetType(audioTrackGPID));
                        saveThemeSettings();
                        resetEngineForCompositionChange();
                    } catch (Exception unused) {
                    }
                }
            }, 330);
        }
    }

    /**
     * Items are collected into a set, so equal items appear once.
     */
    private Set<MediaItem> extractMediaItems(RealTimesGroup group) {
        Set<MediaItem> result = new HashSet<>();
        for (MediaItem item : group.getItems()) {
            result.add(item);
        }
        return result;
    }

    /**
     * The check happens when the runnable runs, not when it is posted, so delayed work is dropped
     * once the page is destroyed or the app is finishing.
     */
    private abstract class SafeRunnable implements Runnable {

        abstract void safeRun();

        @Override
        public final void run() {
            if (!mIsPageDestroyed && !ApplicationState.getInstance().isFinishedOrDestroyed()) {
                safeRun();
            }
        }
    }
}
