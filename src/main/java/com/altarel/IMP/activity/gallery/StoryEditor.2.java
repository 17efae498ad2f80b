package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.TranscodingException;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.media4.AppConfigHolder;
import app.media4.FrameSaveListener;
import app.media4.MediaErrorListener;
import app.media4.NotificationHandler;
import app.media4.PlaybackListener;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.media4.SeekCompletionListener;
import app.media4.StoryProxies;

public final class StoryEditor implements SurfaceHolder.Callback, Choreographer.FrameCallback, PrepareListener,
        SeekCompletionListener, PlaybackListener, MediaErrorListener, RealTimesGroup.ProgressHandler, FrameSaveListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationHandler, CoachMarkPopover.CompletionHandler,
        MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener, WindowInsetsChangeListener {

    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    /*
     * Possible player states
     */
    enum PlaybackState {
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED,
        UNSET
    }

    private EglCore mEglCore;

    private EglWindowSurface mDisplaySurface;

    private SurfaceHolder mSurfaceHolder;

    private RealTimesSurfaceView mPlayerSurfaceView;

    private FadingProgressBar mFadingProgressBar;

    private boolean mIsEglInitComplete = false;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    private boolean mIsSpecialGroupType;

    private GestureDetector mGestureDetector;

    /**
     * Resolve results are only applied when this count is back to zero, so an older result
     * arriving late is ignored.
     */
    private int mCompositionResolveRequestCnt;

    private ViewGroup mProgressBarOverlay;

    private TextView mProgressText;

    private ViewGroup mWatermarkOverlay;

    private ViewGroup mWatermarkOverlayBackupRef;

    private StoryPlayer.StoryWatermarkPosition mWatermarkPosition;

    private Activity mActivity;

    /**
     * Stays true until the first composition resolve has been handled. Until then
     * hasUnsavedChanges reports no changes.
     */
    private boolean mIsInitialResolve = true;

    private boolean mAutoStartModeEnabled;

    private Composition mComposition;

    private CompositionPlayer mCompositionPlayer;

    private Theme mLastSavedTheme;

    StoryEditorBroadcastEvent broadcastEvent = new StoryEditorBroadcastEvent();

    /**
     * The entity is only rebound when the result is a saved story. The watermark check runs for
     * any non-null result.
     */
    private void handleRealtimesSaveAsDidComplete(final RealTimesGroup saveAsGroup) {
        if (saveAsGroup != null) {
            if (saveAsGroup.isSavedStory()) {
                xSetBoundMediaEntity(saveAsGroup);
            }

            checkWatermarkVisibility(saveAsGroup);
        }
    }

    /**
     * Before the first resolve there is never anything unsaved. After it, a missing saved theme
     * counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        RealTimesGroup boundMediaEntity = getBoundMediaEntity();
        if (mIsInitialResolve) {
            return false;
        } else {
            // While a new composition is still being generated, the previously bound group stands
            // in for the bound one.
            RealTimesGroup stableGroup = (mLastStableGroup != null) ? mLastStableGroup : boundMediaEntity;
            return (mLastSavedTheme == null) || !mLastSavedTheme.isSameAs(stableGroup.getTheme());
        }
    }

    /**
     * Expects the edited story as a serializable extra. It opens a new presentation holding that
     * single group rather than updating this editor.
     */
    private void handleStoryEditScenesResult(Intent intent){
        Story story = (Story)intent.getSerializableExtra("extras_key_edited_story");
        RealTimesGroup group = RealTimesGroup.fromStoryProxy(StoryProxies.toStoryProxy(story));
        List<MediaEntity> mediaEntities = new ArrayList<>();
        mediaEntities.add(group);

        MediaPresentationInfo presentationInfo = MediaPresentationInfo.getPresentationInfoForEntities(group,
                mediaEntities);

        GalleryViewController.startPresentation(presentationInfo, mActivity);
    }

    /**
     * The masks passed here and in getSelectedPhotosCount share no bits, so one item is never
     * counted by both. An item counts if any bit of the mask is set.
     */
    private int getSelectedVideosCount() {
        return getSelectedItemsNumberByType(65280);
    }

    private int getSelectedPhotosCount() {
        return getSelectedItemsNumberByType(65536);
    }

    // Counts the selected theme items whose media type matches the given bit mask.
    private int getSelectedItemsNumberByType(int type){
        int result = 0;
        RealTimesGroup mediaEntity = getBoundMediaEntity();
        if(mediaEntity != null){
            Theme theme = mediaEntity.getTheme();
            if (theme != null) {
                List<MediaItem> mediaItems = theme.getSelectedMediaItems();

                if (mediaItems != null) {
                    for (MediaItem item : mediaItems) {
                        if ((item.getMediaType() & type) != 0) {
                            result++;
                        }
                    }
                }
            }
        }

        return result;
    }
    /**
     * Returns null when nothing is bound. Any audio asset type not listed maps to the personal
     * music label.
     */
    private String getSelectedMusicType(){
        RealTimesGroup mediaEntity = getBoundMediaEntity();
        if(mediaEntity != null) {
            switch (mediaEntity.getTheme().getAudioAssetType()) {

                case ASSET_TYPE_NARRATION:
                    return "Voice_over";
                case ASSET_TYPE_BUNDLED_TRACK:
                    return "Free_Track";
                case ASSET_TYPE_FEATURED_TRACK:
                    return "Premium_Track";
                case ASSET_TYPE_VIDEO:
                    return "Audio_from_video";
                case ASSET_TYPE_EXTERNAL_TRACK:
                    return "External_music";
                default: return "Personal_music";

        }
    } else{
            return null;
        }
    }

    /**
     * Picks the unit from the duration. For example, 45 gives "45" seconds. Exactly 60 or 3600
     * uses the single-unit text. 61 rounds up to 2 minutes, and 3599 rounds up to 60 minutes. 5400
     * gives "1.5" hours, with the decimal separator taken from the default locale.
     */
    private String getOptimisingVideoMessage(long seconds) {
        Resources res = getResources();
        int unitResId;
        String amount;
        if (seconds < 60L) {
            unitResId = ResourceIds2.secondsUnit;
            amount = Long.toString(seconds);
        } else if (seconds == 60L) {
            unitResId = ResourceIds2.minuteUnit;
            amount = res.getString(ResourceIds2.singleUnitCount);
        } else if (seconds < 3600L) {
            unitResId = ResourceIds2.minutesUnit;
            amount = Integer.toString((int) Math.ceil(seconds / 60.0F));
        } else if (seconds == 3600L) {
            unitResId = ResourceIds2.hourUnit;
            amount = res.getString(ResourceIds2.singleUnitCount);
        } else {
            unitResId = ResourceIds2.hoursUnit;
            amount = String.format("%.1f", Float.valueOf(seconds / 3600.0F));
        }
        return res.getString(ResourceIds2.optimisingVideoMessage, amount, res.getString(unitResId));
    }

    private String getVideoErrorMessage(int errorType, Object errorData) {
        switch (errorType) {
            case 1:
                // Code 1 expects the seconds as a Long. Any other payload is shown as 0 seconds.
                return getOptimisingVideoMessage(errorData instanceof Long ? ((Long) errorData).longValue() : 0L);
            case 2:
                return getString(ResourceIds2.videoErrorForCodeTwo);
            case 3:
                return getString(ResourceIds2.videoErrorDefault);
            case 4:
                return getString(ResourceIds2.videoErrorForCodeFour);
            case 5:
                return getString(ResourceIds2.videoErrorForCodeFive);
            default:
                return getString(ResourceIds2.videoErrorDefault);
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true claims the down event, so the touch listener keeps receiving the rest of
         * the gesture.
         */
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            handleDoubleTap(e);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            handleSingleTap();
            return true;
        }
    }

    /**
     * Runnable that only runs while the page is alive and the application is not finishing.
     */
    private abstract class SafeRunnable implements Runnable {
        /**
         * The checks run when the task executes, not when it is posted, so a task posted before
         * teardown does nothing afterwards.
         */
        @Override
        public final void run() {
            if (!mIsPageDestroyed && !ApplicationState.getInstance().isFinishedOrDestroyed()) {
                safeRun();
            }
        }

        abstract void safeRun();
    }

    private final Object mLock = new Object();

    private Runnable mDoPauseRunnable;

    private Runnable mDoPlayRunnable;

    private Runnable mAnimateRecordingButtonRunnable;

    private int mCurrentRecordingMaxAmplitude;

    private StoryEditorControlsView mStoryEditorControlsView;

    private StoryEditorHeaderView mStoryEditorHeaderView;

    private StoryEditorConfigView mStoryEditorConfigView;

    private StoryEditorOverlayView mStoryEditorOverlayView;

    private boolean mIsErrorState;

    private boolean mIsNetworkDisconnected;

    private StoryEditorOverlayController mStoryEditorOverlayController;

    private Runnable mStartPlaybackRunnable;
    /**
     * List of available music tracks
     */
    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<>();

    /**
     * Wake lock handed to the composition player
     */
    private PowerManager.WakeLock mWakeLock;

    private boolean mIsPlaybackRequested;

    private boolean mIsPlaybackReady;

    /**
     * Flag that indicates if the current playback has ended.
     */
    private boolean mIsPlaybackCompleted;

    /**
     * Flag that indicates whether the presentation is paused
     */
    private boolean mIsPresentationPaused;

    /**
     * Flag that indicates whether we're currently seeking to another presentation position.
     */
    private boolean mIsUserSeeking;

    /***
     * Flag that indicates whether the editor is suspended
     */
    private boolean mIsSuspended;

    /**
     * Indicates whether the surface size is reset before playback starts
     */
    private boolean mResetSurfaceSizeBeforePlayback;

    /**
     * Reference to previously bound group.
     */
    private RealTimesGroup mLastStableGroup;

    private NavigationBarVisibilityController mNavigationBarVisibilityController;

    private void handleShareAction() {
        performShareAction();
    }

    private void handleDoubleTap(MotionEvent event) {
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleAspectMode();
        }
    }

    private void handleSingleTap() {
        if (mIsSpecialGroupType) {
            return;
        }

        // A tap first closes an open config panel. The overlay only toggles when nothing was
        // closed. Taps are ignored while recording voice.
        if (mPlayerMode == PlayerMode.PLAYING && !mStoryEditorConfigView.close()) {
            toggleOverlay();
        }
    }

    private void handleWatermarkClick() {
        requestPause(false);
        showRemoveWatermarkAlert(false);
    }

    private void hideRecordingPausedOverlay() {
        // Overlay changes are posted to the UI thread so these helpers can be called from player
        // callbacks on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hideRecordingPausedOverlay();
            }
        });
    }

    private void hidePlaybackCompletionOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hidePlaybackCompletionOverlay();
            }
        });
    }

    private void hideStartupOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hideStartupOverlay();
            }
        });
    }

    private void hideOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hide();
            }
        });
    }

    private void hideWatermarkOverlay() {
        // The null check is repeated inside the posted task because the field may change before
        // the task runs.
        if ((mWatermarkOverlay != null) && (mWatermarkOverlay.getVisibility() != View.GONE)) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (mWatermarkOverlay != null) {
                        mWatermarkOverlay.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    private View inflateLayout(LayoutInflater inflater, ViewGroup container) {
        View rootView = inflater.inflate(LayoutIds.storyEditor, container, false);
        final Resources res = rootView.getResources();

        mPlayerSurfaceView = rootView.findViewById(ResourceIds.playerSurfaceView);
        mPlayerSurfaceView.getHolder().addCallback(this);
        // Keeps the video surface below the window so the header, controls and overlays draw on
        // top of it.
        mPlayerSurfaceView.setZOrderOnTop(false);
        mPlayerSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleSingleTap();
            }
        });
        mPlayerSurfaceView.setOnDoubleTapListener(this);

        AppConfig config = AppConfigHolder.getAppConfig();
        if (config.isWatermarkEnabled()) {
            mWatermarkOverlay = rootView.findViewById(ResourceIds.watermarkOverlay);
            inflater.inflate(config.getWatermarkLayout(), mWatermarkOverlay, true);
            mWatermarkPosition = config.getWatermarkPosition();

            // This value is used as a drawable resource id. Zero leaves the layout's own image in
            // place.
            int res2 = config.getOutputQuality();
            ImageView watermarkX = mWatermarkOverlay.findViewById(ResourceIds.watermarkImage);
            if ((res2 != 0) && (watermarkX != null)) {
                watermarkX.setImageDrawable(mActivity.getDrawable(res2));
            }

            // The watermark only reacts to clicks when the feature is available, and not during
            // voice recording.
            if (AppConfigHolder.getAppConfig().isFeatureAvailable()) {
                mWatermarkOverlay.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (mPlayerMode == PlayerMode.PLAYING) {
                            handleWatermarkClick();
                        }
                    }
                });
            }
        } else {
            mWatermarkOverlay = null;
        }

        // Holds the watermark overlay even if mWatermarkOverlay is cleared later. It is null when
        // the watermark is disabled.
        mWatermarkOverlayBackupRef = mWatermarkOverlay;

        mProgressBarOverlay = rootView.findViewById(ResourceIds.progressBarOverlay);
        mProgressText = rootView.findViewById(ResourceIds.progressText);
        mProgressText.setText(ResourceIds2.progressInitialText);
        mFadingProgressBar = rootView.findViewById(ResourceIds.fadingProgressBar);
        mFadingProgressBar.setTextColor(0xffffffff);
        mFadingProgressBar.setTextSize(res.getDimension(DimenIds.progressTextSize));
        mFadingProgressBar.setHideAnimationDuration(150);

        mStoryEditorHeaderView = rootView.findViewById(ResourceIds.storyEditorHeader);
        mStoryEditorControlsView = rootView.findViewById(ResourceIds.storyEditorControls);
        mStoryEditorConfigView = rootView.findViewById(ResourceIds.storyEditorConfig);
        mStoryEditorOverlayView = rootView.findViewById(ResourceIds.storyEditorOverlay);
        mStoryEditorControlsView.setStoryEditor(this);
        mStoryEditorHeaderView.setStoryEditor(this);
        mStoryEditorConfigView.setStoryEditor(this);
        mStoryEditorConfigView.setBroadcastEvent(broadcastEvent);
        mStoryEditorOverlayView.setStoryEditor(this);
        mStoryEditorControlsView.setPlaybackState(PlaybackState.UNSET);
        mGestureDetector = new GestureDetector(mActivity, new GestureListener());
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return mGestureDetector.onTouchEvent(event);
            }
        });

        mDoPauseRunnable = new Runnable() {
            @Override
            public void run() {
                requestPause(false);
            }
        };

        // Plays straight away when the player is ready. Otherwise it resets the engine so the
        // pending composition change is picked up.
        mDoPlayRunnable = new SafeRunnable() {
            @Override
            void safeRun() {
                if (mIsPlaybackReady) {
                    requestPlaybackInternal();
                } else {
                    resetEngineForCompositionChange();
                }
            }
        };

        mStartPlaybackRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsSpecialGroupType && (mCompositionPlayer != null) && (mStoryEditorControlsView != null)) {
                    PlaybackState currentState = mStoryEditorControlsView.getPlaybackState();
                    // Starts only from the paused or prepared state. A pending surface size reset
                    // is applied once, before the first start that follows it.
                    if ((currentState == PlaybackState.PAUSED) || (currentState == PlaybackState.PREPARED)) {

                        RtLog2.debug("RP-RealTimes", "Requesting system garbage collection..");
                        System.gc();

                        if (mResetSurfaceSizeBeforePlayback) {
                            mResetSurfaceSizeBeforePlayback = false;
                            setNewSurfaceSize();
                        }

                        // A paused presentation keeps the player stopped even though the start was
                        // requested.
                        if (!mIsPresentationPaused) mCompositionPlayer.start();
                    }
                }
            }
        };

        mAnimateRecordingButtonRunnable = new Runnable() {
            @Override
            public void run() {
                mStoryEditorControlsView.animateRecordingButton(mCurrentRecordingMaxAmplitude);
            }
        };

        // Header options stay disabled until a composition is available.
        setHeaderOptionsEnabled(false);
        mNavigationBarVisibilityController = new NavigationBarVisibilityController(rootView, this);
        mStoryEditorOverlayController = new StoryEditorOverlayController(mNavigationBarVisibilityController);
        return rootView;
    }

    private void initEgl() {
        synchronized (mLock) {
            if (mIsSpecialGroupType) {
                return;
            }

            // Runs at most once per successful init, and needs a surface holder to create the
            // window surface. The lock keeps this in step with initCompositionPlayer, which calls
            // in while holding the same lock.
            if (!mIsEglInitComplete && mSurfaceHolder != null) {
                mEglCore = new EglCore(null, 3);
                mDisplaySurface = new EglWindowSurface(mEglCore, mSurfaceHolder.getSurface(), true, false);
                // The context has to be current on this thread before any GLES20 call below takes
                // effect.
                mDisplaySurface.makeCurrent(false);

                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                EglCore.checkGlError("Main Activity EGL check");

                mIsEglInitComplete = true;
            }
        }
    }

    private void initCompositionPlayer() {
        boolean isImmersive = ApplicationState.getInstance().isFinishedOrDestroyed();
        synchronized(mLock) {
            if (mIsSpecialGroupType || isImmersive) {
                return;
            }

            // Returns without creating a second player when one already exists. It also returns
            // when there is neither a composition nor a display surface.
            if (mCompositionPlayer != null || (mComposition == null && mDisplaySurface == null)) {
                return;
            }

            // EGL is set up lazily. It stays incomplete until a surface holder is available, so
            // this call returns, and a later call can create the player once the surface exists.
            if (!mIsEglInitComplete) {
                initEgl();
            }
            if (!mIsEglInitComplete) {
                RtLog2.warn("RP-RealTimes", "InitCompositionPlayer skipping init since EGL init is not complete!");
                return;
            }

            mCompositionPlayer = new CompositionPlayer(mDisplaySurface, mComposition, mActivity);
            mCompositionPlayer.setPrepareListener(this);
            mCompositionPlayer.setSeekCompletionListener(this);
            mCompositionPlayer.prepareAsync(mWakeLock);
            mCompositionPlayer.setPlaybackListener(this);
            mCompositionPlayer.setErrorListener(this);
            mCompositionPlayer.setFrameSaveListener(this);

            // Choreographer runs a posted frame callback only once, for the next frame.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Applies a resolve result only when no other resolve request is outstanding, the editor is
     * not suspended, the page is alive and still bound to this group, and the application is not
     * finishing. Otherwise the result is dropped and only logged.
     */
    private void handleCompositionDidResolved(final RealTimesGroup resolvedGroup, final Composition composition, final Throwable error) {
        boolean didCompleteResolve = false;
        synchronized (mLock) {
            didCompleteResolve = mCompositionResolveRequestCnt == 0;
        }

        if (didCompleteResolve && !mIsSuspended && !isPageDestroyed() && isPageBoundToMediaEntity(resolvedGroup) && !ApplicationState.getInstance().isFinishedOrDestroyed()) {
            String headerText = composeTextForHeaderTitle();
            mStoryEditorHeaderView.setTitle(headerText);

            boolean validComposition = true;
            mStoryEditorConfigView.setAudioTracks(mAvailableTracks, resolvedGroup.getTheme().getAudioGpid());

            if (composition != null && error == null) {
                // nothing to do here
            } else {
                // A cancellation is only logged and does not set the error state by itself. Every
                // other failure, including a null composition with no error, marks the editor as
                // errored.
                if (error != null && error instanceof CancellationException) {
                    RtLog2.warn("RP-RealTimes", "Composition preparation was cancelled");
                } else {
                    synchronized (mLock) {
                        mIsErrorState = true;
                    }
                }

                if (mIsErrorState) {
                    MediaProducerWrapper wrapper = new MediaProducerWrapper(mCompositionPlayer);

                    // Each failure class maps to its own error code. An ACMCloudException only
                    // takes the dismissable path when a composition came back with it.
                    // Unrecognised errors fall through to the generic code.
                    if ((error != null) && (error instanceof TranscodingException)) {
                        // Transcoding problem.
                        onError(wrapper, -2008, -1L);
                    } else if((error != null) && (error instanceof ACMCloudException) && (composition != null)) {
                        error.getCause();
                        onDismissableError(composition, wrapper, -2009, -1L);

                    } else if ((error != null) && (error instanceof NotEnoughStorageException)) {
                        onError(wrapper, -2010, -1L);
                    } else {
                        if (IMPUtil.isDebuggable()) {
                            RtLog2.errorWithCause("RP-RealTimes", "RT Player - Unknown error", error);
                        }

                        onError(wrapper, -2006, -1L);
                    }

                    validComposition = false;

                    // After an error is reported, the engine is reset so that a later resolve
                    // starts from a clean state.
                    resetEngineForCleanStart(false);
                }
            }

            // Clearing mLastStableGroup here makes hasUnsavedChanges compare against the bound
            // group again.
            if (validComposition) {
                mLastStableGroup = null;
                RtLog2.debug("RP-RealTimes", "Bound group reached stable state (composition generation complete)");
                getTheme().setPreparing(false);
                mComposition = composition;
                mIsNetworkDisconnected = false;
                
                initCompositionPlayer();
            }
        } else {
            RtLog2.debug("RP-RealTimes", "Skipping handleCompositionDidResolved: cnt: " + mCompositionResolveRequestCnt
                    + " susp: " + mIsSuspended);
        }
    }

    private void handlePostResolveCompositionAvailabilityCheck(final RealTimesGroup resolvedGroup, final Composition composition, final Throwable error) {
        if ((composition != null) && !composition.isEnabled()) {
            // A disabled composition shows a notice first. The resolve is applied after the dialog
            // closes, whatever its result code.
            OptionDialogController.showFromResources(ResourceIds2.compositionCheckTitle,
                    ResourceIds2.compositionCheckMessage,
                    ResourceIds2.compositionCheckButton,
                    new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController controller, int resultCode) {
                            handleCompositionDidResolved(resolvedGroup, composition, error);
                        }
                    });
        } else {
            handleCompositionDidResolved(resolvedGroup, composition, error);
        }
    }

    private boolean initPlayback() {
        // Nothing starts while a seek is in progress.
        if (mIsUserSeeking) {
            // Exit if we're seeking to another position.
            return false;
        }

        setKeepScreenOn(true);

        mIsPlaybackCompleted = false;
        mIsPlaybackRequested = true;

        ImageManager.getInstance().clearCache();

        // When the network was lost, composition is rebuilt first and playback is not started by
        // this call.
        if (mIsNetworkDisconnected) {
            startCompositionInitialization();
            return false;
        }

        showProgress(true);

        boolean playbackInitialized = startVideoIfNeeded();
        // Screen keep-on is released again when starting fails, so it is only held while playback
        // was actually initialised.
        if (!playbackInitialized) {
            setKeepScreenOn(false);
        }

        return playbackInitialized;
    }

    /**
     * Flag that indicates should we auto-start mode active
     *
     * @return True if auto-start mode is active, false otherwise.
     */
    private synchronized boolean isAutoStartModeEnabled() {
        return mAutoStartModeEnabled;
    }
}
