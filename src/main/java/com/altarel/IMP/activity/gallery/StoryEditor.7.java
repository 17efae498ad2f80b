package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.RealTimesContentFilterViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.util.IMPUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.resources.ResourceIds2;
import app.media4.PlaybackListener;
import app.media4.DeviceType;
import app.media4.SeekCompletionListener;
import app.media4.StoryPlayerSession;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.media4.FrameSaveListener;
import app.media4.MediaErrorListener;
import app.media4.StoryProxies;
import app.media4.AppConfigHolder;
import app.media4.NotificationHandler;

/**
 * Story editor that drives a composition player and reacts to its playback, seek and error
 * callbacks, edit dialogs, saving and overlay changes.
 */
public final class StoryEditor implements SurfaceHolder.Callback, Choreographer.FrameCallback, PrepareListener, SeekCompletionListener,
        PlaybackListener, MediaErrorListener, RealTimesGroup.ProgressHandler, FrameSaveListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationHandler, CoachMarkPopover.CompletionHandler,
        MediaActionViewController.Delegate, NavigationBarVisibilityController.NavigationBarVisibilityChangeListener, WindowInsetsChangeListener {

    /**
     * Guards mIsDisplayingError and the surface check in onError.
     */
    private final Object mLock = new Object();
    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<String, MediaItem>();
    private final HashMap<String, MediaItem> mSelectedFeaturedTracks = new HashMap<String, MediaItem>();
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<String, MediaItem>();
    private StoryEditorConfigView mStoryEditorConfigView;
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorOverlayController mStoryEditorOverlayController;
    private StoryEditorOverlayView mStoryEditorOverlayView;
    private Activity mActivity;
    private SurfaceHolder mSurfaceHolder;
    private boolean mUserHasConfirmedIntentionToExit;
    private boolean mIsUserSeeking;
    private boolean mIsUserRequestedPause;
    private boolean mWasPlayingPriorToSeek;
    /**
     * Starts true, is set false when playback starts and true again when it stops.
     */
    private boolean mIsPlaybackStopped = true;
    /**
     * -1 means no pending position. onPlaybackStarted seeks to a set value and resets it.
     */
    private int mOnSuspendPosition = -1;
    private int mOnReleaseResourcesPosition = -1;
    private boolean mIsDisplayingError;
    private boolean mIsSeekToPositionIssued;
    StoryEditorBroadcastEvent broadcastEvent = new StoryEditorBroadcastEvent();
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    private boolean mShouldUpdateLastPlayedPosition;
    private boolean mShouldConsumeAutoStartMode;
    private boolean mShouldRestartPlaybackOnStop;
    private boolean mSaveResetGroupOnCompositionResolve;
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;
    private boolean mIsStoryEditorActive = true;
    private boolean mSkipAutoHideOverlayMode;
    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;
    private int mDeselectedVideoCnt;
    private int mDeselectedPhotoCnt;
    private int mSelectedVideoCnt;
    private int mSelectedPhotoCnt;
    private int mSelectContentCount;
    private boolean mEditSlideTitle;
    private boolean mSaved;
    private boolean mSavedAs;
    private boolean mEditSlideDescrip;
    private boolean mDidEditAudioTracks;
    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private boolean mWasPausedBeforeEdit;
    private CompositionPlayer mCompositionPlayer;
    private Composition mComposition;

    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    enum PlaybackState {
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED,
        UNSET
    }

    /**
     * Entering edit mode records whether playback was already paused and posts a pause. Leaving it
     * saves the three track selections only if audio tracks were edited. The player restarts only
     * in PLAYING mode.
     */
    void onConfigEditModeChanged(boolean inEditMode) {
        if (inEditMode) {
            setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
            mWasPausedBeforeEdit = (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PAUSED);
            mDidEditAudioTracks = false;
            getRootView().post(mDoPauseRunnable);
        } else {
            if (mDidEditAudioTracks) {
                final String featuredPrefsKey = "selected_featured_tracks_gpids";
                saveSelectedTrackGpIdsToPrefs(featuredPrefsKey, new ArrayList<MediaItem>(mSelectedFeaturedTracks.values()));
                final String usersPrefsKey = "selected_local_tracks_gpids";
                saveSelectedTrackGpIdsToPrefs(usersPrefsKey, new ArrayList<MediaItem>(mSelectedLocalTracks.values()));
                final String bundlesPrefsKey = "selected_bundled_tracks_gpids";
                saveSelectedTrackGpIdsToPrefs(bundlesPrefsKey, new ArrayList<MediaItem>(mSelectedBundledTracks.values()));
            }
            if (mPlayerMode == PlayerMode.PLAYING) {
                restartPlayerAfterReleaseIfNeeded();
            }
        }
    }

    void onCustomAction() {
        performSaveAsAction(new MediaActionViewController.Delegate() {
            @Override
            public void mediaActionViewControllerActionDidComplete(MediaActionViewController controller, int id, Object data) {
                final int STORY_EDITOR_SAVE = 38;
                if (STORY_EDITOR_SAVE == id) {
                    broadcastEvent.incrementStorySaveCount();
                    RealTimesGroup modifiedGroup = (RealTimesGroup) data;
                    executeCustomAction();
                }
            }

            @Override
            public void mediaActionViewControllerWillPerformAction(MediaActionViewController controller,
                                                                   int actionId) {
            }

            @Override
            public void mediaActionViewControllerPresentationDidComplete(
                    MediaActionViewController controller, int actionId,
                    boolean isPresented) {
            }

        });
    }

    void onDoPerfomSeek(int position) {
    }

    /**
     * onPlaybackPaused leaves the controls state alone while mIsUserSeeking is set, so the
     * controls still show the state from before the seek began. mIsUserSeeking is cleared even
     * when there is no player.
     */
    void onDoSeekPostprocess(int progress) {
        if (mCompositionPlayer != null) {
            mWasPlayingPriorToSeek = (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING);

            // Set before seekTo so that onPlaybackStarted keeps the controls disabled while this
            // seek is outstanding. The artwork is cleared so a stale frame is not left over the
            // new position.
            mIsSeekToPositionIssued = true;
            mStoryEditorOverlayView.setArtworkImage(null, false);
            mCompositionPlayer.seekTo(progress);
        }
        mIsUserSeeking = false;
    }

    /**
     * mIsUserSeeking must be set before pausing, so the paused callback neither marks the controls
     * PAUSED nor shows the paused overlay for a seek.
     */
    void onDoSeekPreprocess() {
        mIsUserSeeking = true;
        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);

        if (mCompositionPlayer != null) {
            mCompositionPlayer.pause();
        }
    }

    void onEditAudioTrack(MediaItem mediaItem) {
        final Theme theme = getTheme();
        final String audioGPid = mediaItem.getGlobalPersistentID();
        // Returns silently unless the item is the theme's current audio.
        if (!theme.getAudioGpid().equals(audioGPid)) {
            return; //wrong media item
        }
        int currentSelectedAudioStartTime = theme.getAudioStartTime();
        //create a duplicate audio object
        TrackSection sectionZero;
        // The editor gets a copy holding one section that spans the whole source of section 0,
        // with trim end equal to the source duration. Only the chosen start time is written back
        // to the theme.
        final AudioTrack narrationTrackCopy;
        {
            final AudioTrack narrationTrack = mComposition.getNarrationTrack();
            sectionZero = narrationTrack.audioSectionAt(0L);
            narrationTrackCopy = new AudioTrack(narrationTrack.getAudioTrackType());
            {
                AudioTrackSection narrationSection = new AudioTrackSection(sectionZero.getUrl(), 0, -1, 0, -1, AudioTrackSection.AudioEffect.None, 0);
                int trimEnd = AudioExtractor.getSourceDuration(sectionZero, mActivity);
                narrationSection.setTrimEnd(trimEnd);
                narrationSection.setSourceDuration(trimEnd);
                narrationTrackCopy.addSection(narrationSection);
            }
        }
        //now set that audio object on audio edit popover
        final WaveformViewController waveformViewController = new WaveformViewController();

        String trackName, artistName;
        {
            final String audioArtist = mediaItem.getArtist();
            final String audioTitle = mediaItem.getTitle();
            final boolean isTitleAvlbl = IMPUtil.isNotEmpty(audioTitle);
            final boolean isArtistAvlbl = IMPUtil.isNotEmpty(audioArtist);
            // With both values this gives "Title - Artist". Without an artist the title is used as
            // is, even when empty. With an artist only, the artist is used.
            if (isArtistAvlbl && isTitleAvlbl) {
                trackName = audioTitle;
                artistName = audioArtist;
                trackName += " - " + artistName;
            } else if (!isArtistAvlbl) {
                trackName = audioTitle;
            } else {
                trackName = audioArtist;
            }
        }
        //set and show
        waveformViewController.setTrackName(trackName);
        waveformViewController.setAudioTrack(narrationTrackCopy);
        // The theme start time is scaled by 1000 for the waveform view, so 12 becomes 12000.
        waveformViewController.setAudioStartPosition(currentSelectedAudioStartTime * 1000);

        waveformViewController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                //close the config view
                mStoryEditorConfigView.close();

                // The config view closes whatever the result. Only result 1 applies the new start
                // time and rebuilds the engine.
                if (resultCode == 1) {
                    theme.setBackgroundItemStartTime(waveformViewController.getStartTime());
                    resetEngineForCompositionChange();
                }
            }
        });
    }

    /**
     * Does nothing unless the theme has scene selections. On result 1 it records which slide
     * fields were edited, saves the theme and rebuilds the engine.
     */
    void onEditedPreroll() {
        final RealTimesGroup didModifyGroup = getBoundMediaEntity();
        if (didModifyGroup.getTheme().getSceneSelections() != null) {
            final TitleSlideEditController tsec = new TitleSlideEditController(broadcastEvent);
            tsec.setGroup(didModifyGroup);
            tsec.showModal(new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                    if (resultCode == 1) {
                        mEditSlideDescrip = tsec.isDescriptionEdited();
                        mEditSlideTitle = tsec.isTileEdited();
                        saveThemeSettings();
                        resetEngineForCompositionChange();
                    }
                }
            });
        }
    }

    /**
     * If some activity handles the scene-edit action, the story is sent there with request code
     * 256. Otherwise the built-in content filter edits it, working on a copy of broadcastEvent
     * that is adopted only on result 1.
     */
    void onEditedScenes() {
        //check feature is available
        final Intent intent = new Intent();
        intent.setAction("com.altarel.sdk.STORY_EDIT_SCENES_INTENT_ACTION");

        final boolean isAvailable = (intent.resolveActivity(mActivity.getPackageManager()) != null);

        if (isAvailable) {
            final StoryPlayerSession session = StoryPlayerSession.getInstance();
            intent.putExtra("extras_key_edited_story", StoryProxies.toStory(getBoundMediaEntity().toStoryProxy(session.getStoryId(), session.getStoryType().ordinal(), session.getGenerationType().ordinal())));
            mActivity.startActivityForResult(intent, 256);
        } else {
            final RealTimesContentFilterViewController contentFilterController = new RealTimesContentFilterViewController(new StoryEditorBroadcastEvent(broadcastEvent));
            contentFilterController.startEditing(getBoundMediaEntity(), (int) getDuration(), new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                    final RealTimesContentFilterViewController contentFilter = (RealTimesContentFilterViewController) viewController;
                    if (resultCode == 1) {
                        broadcastEvent = contentFilterController.getBroadcastEvent();
                        RealTimesGroup modifiedGroup = getBoundMediaEntity();
                        Theme modifiedTheme = modifiedGroup.getTheme();

                        saveStableState(modifiedGroup);

                        final List<SceneSelection> selections = contentFilter.getSelections();

                        contentFilter.getPendingIndex();
                        // Unchanged selections only resume playback, 330 ms later. Changed ones
                        // reset the random seed to 0 and rebuild the engine.
                        if (!modifiedTheme.sameSelectionsAs(selections)) {
                            reconcileContent(modifiedGroup, selections);
                            modifiedTheme.setRandomSeed(0L);
                            modifiedTheme.setSceneSelections(selections);

                            mSelectContentCount++;

                            Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    resetEngineForCompositionChange();
                                }
                            };
                            r.run();
                        } else { //no change, resume playback
                            Runnable resumeCallback = new Runnable() {
                                @Override
                                public void run() {
                                    getRootView().postDelayed(mDoPlayRunnable, 330);
                                }
                            };
                            resumeCallback.run();
                        }
                    }
                    // These counters are added whatever the result code, so edits made in a
                    // cancelled session still count.
                    mTrimCount += contentFilter.getEditCount();
                    mDuplicateSceneCount += contentFilter.getInsertCount();
                    mDeselectedPhotoCnt += contentFilter.getUnselectedPhotoCount();
                    mDeselectedVideoCnt += contentFilter.getUnselectedVideoCount();
                    mSelectedPhotoCnt += contentFilter.getSelectedPhotoCount();
                    mSelectedVideoCnt += contentFilter.getSelectedVideoCount();
                }
            });
        }

    }

    /**
     * Every path returns true. Listed producer and code pairs are ignored, -1001 and -1002 rebuild
     * the engine, and any other error is logged and reported in one dialog.
     */
    @Override
    public boolean onError(MediaProducerWrapper mp, int what, long extra) {
        if ((mp.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4007) ||
                (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor && what == -4001) ||
                (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer && what == -2003)) {
            return true;
        }
        if (what == -1001) {
            resetEngineForResourceRelease();
            return true;
        } else if (what == -1002) {
            resetEngineForResourceAcquire();
            return true;
        } else {
            RtLog2.error("RP-RealTimes", "Error has occured in player. MPW=" + mp.getProducerType() + " What=" + what + " Extra=" + extra);
        }

        // Only one error dialog is shown at a time, and none once the surface is gone. The flag is
        // cleared only after the dialog is dismissed and the player has been dismissed.
        synchronized (mLock) {
            if (mIsDisplayingError // don't stack errors
                    || (null == mSurfaceHolder)) { // if surface is destroyed already
                return true;
            }
            mIsDisplayingError = true;
        }

        // The generic title and message are used unless a composition player code below replaces
        // them.
        String message = mActivity.getString(ResourceIds2.genericErrorMessage);
        int titleRsrcId = ResourceIds2.genericErrorTitle;
        if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            if (what == -2007) {
                titleRsrcId = ResourceIds2.videoErrorTitle;
                message = getVideoErrorMessage(1, extra);
            } else if (what == -2008) {
                message = mActivity.getString(ResourceIds2.unknownErrorMessage);
            } else if (what == -2006) {
                message = mActivity.getString(ResourceIds2.audioErrorMessage);
            } else if (what == -2010) {
                // The device name is inserted into the free-memory message format.
                final String tarFor = DeviceType.getInstance().isPhone() ? mActivity.getString(ResourceIds2.phoneDeviceName) : mActivity.getString(ResourceIds2.tabletDeviceName);
                titleRsrcId = ResourceIds2.freeMemoryTitle;
                message = String.format(mActivity.getString(ResourceIds2.freeMemoryMessageFormat), tarFor);
            }
        }

        OptionDialogController.showWithTitleResource(titleRsrcId,
                message, ResourceIds2.okButtonLabel, new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(
                            ViewController viewController, int resultCode) {
                        dismissPlayer();
                        synchronized (mLock) {
                            mIsDisplayingError = false;
                        }
                    }
                });
        return true;
    }

    @Override
    public void onLastFrameSaved(Bitmap lastFrame) {
        setArtworkImage((null != lastFrame) ? Bitmap.createBitmap(lastFrame) : null);
    }

    /**
     * Item 38 is save-as and 37 is save. Either one dismisses the player if the user already chose
     * to exit or the app config asks to show the story after saving.
     */
    void onMenuActionDidComplete(int itemId, Object data) {
        if (38 == itemId) {
            broadcastEvent.incrementStorySaveCount();
            if (data instanceof RealTimesGroup) {
                final RealTimesGroup modifiedGroup = (RealTimesGroup) data;
                final List<SceneSelection> newSelection = modifiedGroup.getTheme().getSceneSelections();
                // A null scene selection marks a reset. Storage is updated when the non-free
                // option state differs between the groups, or on a reset. Both flags are applied
                // later, when the composition resolves.
                final boolean isReset = (null == newSelection);
                final boolean updatePersistentStorage = (getBoundMediaEntity().hasNonFreeOptionsSet() != modifiedGroup.hasNonFreeOptionsSet()) || isReset;

                mSaveResetGroupOnCompositionResolve = isReset;
                mUpdateLastSavedDataOnCompositionResolve = updatePersistentStorage;
                mSavedAs = true;

                handleRealtimesSaveAsDidComplete(modifiedGroup);

                boolean showStoryAfterSave = AppConfigHolder.getInstance().shouldShowStoryAfterSave();
                if (mUserHasConfirmedIntentionToExit || showStoryAfterSave) {
                    dismissPlayer();
                }
            }
        } else if (37 == itemId) {
            updateLastSavedData(getBoundMediaEntity());
            updateLastPlayedInfo();
            mSaved = true;

            boolean showStoryAfterSave = AppConfigHolder.getInstance().shouldShowStoryAfterSave();
            if (mUserHasConfirmedIntentionToExit || showStoryAfterSave) {
                dismissPlayer();
            }
        }
    }

    void onMenuWillShow() {
        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
    }

    @Override
    public void onNavBarDidHide() {
        if (mStoryEditorOverlayController != null) {
            mStoryEditorOverlayController.onNavBarDidHide();
        }
    }

    @Override
    public void onNavBarDidShow() {
        if (mStoryEditorOverlayController != null) {
            mStoryEditorOverlayController.onNavBarDidShow();
        }
    }

    boolean onPauseButtonClick() {
        return requestPause(true);
    }

    /**
     * A play click clears auto-start mode before playback is requested.
     */
    public boolean onPlayButtonClick() {
        mShouldConsumeAutoStartMode = false;

        return requestPlaybackInternal();
    }

    @Override
    public void onPlaybackPaused() {
        RtLog2.debug("RP-RealTimes", "Playback paused.");
        if ((null != mStoryEditorControlsView) && !mIsUserSeeking) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.PAUSED);
            if (mPlayerMode != PlayerMode.VOICE_RECORDING) {
                if (mIsUserRequestedPause) {
                    showPlaybackPausedOverlay();
                }
            }
        }
    }

    @Override
    public void onPlaybackProgressUpdate(long msec, long totalDurationMsec) {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.onPlaybackProgressUpdate(msec, totalDurationMsec);
        }
        updateWatermarkVisibilityForPosition(msec);

        // Set once the position reaches 5000 ms and not cleared here.
        if (!mShouldUpdateLastPlayedPosition && (msec >= 5 * 1000)) {
            mShouldUpdateLastPlayedPosition = true;
        }
    }

    @Override
    public void onPlaybackSizeUpdate(int width, int height) {
        setWatermarkPosition(width, height);
    }

    /**
     * Picks the overlay mode, restores any pending position and enables the controls only when no
     * seek is outstanding and no coach mark is due. Playback is paused straight away while editing
     * or when the editor is inactive.
     */
    @Override
    public void onPlaybackStarted(boolean isResuming) {
        RtLog2.debug("RP-RealTimes", "Playback started. IsResuming=" + isResuming);
        mIsPlaybackStopped = false;

        boolean isShowingCoachmarkPopover = (null != mStoryEditorConfigView) && mStoryEditorConfigView.isShowingCoachmarkPopup();
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.PLAYING);
        }
        if (mStoryEditorControlsView != null) {
            if (mPlayerMode == PlayerMode.VOICE_RECORDING || getIsEditingMode()) {
                setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
            } else {
                // Auto-hide is used only on a fresh start of an active editor with no coach mark
                // showing and no one-shot skip request.
                final StoryEditorOverlayController.Mode overlayMode =
                        (mIsStoryEditorActive && !isShowingCoachmarkPopover && !mSkipAutoHideOverlayMode && !isResuming) ?
                                StoryEditorOverlayController.Mode.AUTO_HIDE :
                                StoryEditorOverlayController.Mode.TOGGLE;
                setOverlayMode(overlayMode);
            }
            showWatermarkOverlay();
        }
        // The auto-hide skip applies to a single start only.
        mSkipAutoHideOverlayMode = false;
        // Each pending position is applied once and then reset to -1. If both are set, both seeks
        // are issued and the release position is issued last. This step relies on
        // mCompositionPlayer being non-null here.
        if (-1 != mOnSuspendPosition) {
            mIsSeekToPositionIssued = true;
            mCompositionPlayer.seekTo(mOnSuspendPosition);
            mOnSuspendPosition = -1;
        }
        if (-1 != mOnReleaseResourcesPosition) {
            mIsSeekToPositionIssued = true;
            mCompositionPlayer.seekTo(mOnReleaseResourcesPosition);
            mOnReleaseResourcesPosition = -1;
        }
        if (!mIsSeekToPositionIssued && !shouldShowCoachmarkPopover()) {
            setControlsEnabled(true);
        }
        if (getIsEditingMode() || !mIsStoryEditorActive) {
            requestPause(false);
        }
        if (isShowingCoachmarkPopover) {
            // Posted, so the pause runs after this callback returns.
            mStoryEditorConfigView.post(new Runnable() {
                @Override
                public void run() {
                    requestPause(false);
                }
            });
        }
    }

    @Override
    public void onPlaybackStopped(boolean isPlaybackCompleted) {
        RtLog2.debug("RP-RealTimes", "Playback stopped. Completed=" + isPlaybackCompleted);

        hideWatermarkOverlay();

        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(isPlaybackCompleted ? PlaybackState.COMPLETED : PlaybackState.STOPPED);
        }

        mIsPlaybackStopped = true;

        if (mShouldRestartPlaybackOnStop) {
            mShouldRestartPlaybackOnStop = false;

            if (PlayerMode.PLAYING == mPlayerMode) {
                initPlayback();
                startMediaUrlResolving(getBoundMediaEntity());
            }
        } else if (isPlaybackCompleted) {
            // After completion the screen may turn off. Voice recording shows its completion
            // overlay, and other modes reset the engine for a restart.
            setKeepScreenOn(false);

            if (PlayerMode.VOICE_RECORDING == mPlayerMode) {
                showRecordingCompletionOverlay();
            } else {
                resetEngineForRestart();
            }
        }
    }
}
