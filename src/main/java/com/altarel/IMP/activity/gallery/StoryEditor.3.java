package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import androidx.lifecycle.LifecycleOwner;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealTimesCreator;
import com.altarel.IMP.externalMusic.ExternalMusicUtilsKt;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.widget.FadingProgressBar;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import app.media4.AppConfigHolder;
import app.media4.EditorAnalytics;
import app.media4.FrameSaveListener;
import core.GroupRegistry;
import app.media4.MediaErrorListener;
import app.media4.NotificationHandler;
import app.media4.PlaybackListener;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.media4.SeekCompletionListener;
import app.resources.ResourceIds2;

/**
 * Editor screen that acts as the listener for its surface, frame, player, error, save-action,
 * coach-mark and inset callbacks, so most of its state is changed from those callbacks.
 */
public final class StoryEditor implements SurfaceHolder.Callback, Choreographer.FrameCallback, PrepareListener,
        SeekCompletionListener, PlaybackListener, MediaErrorListener, RealTimesGroup.ProgressHandler,
        FrameSaveListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationHandler,
        CoachMarkPopover.CompletionHandler, MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener, WindowInsetsChangeListener {

    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    private LifecycleOwner lifecycleOwner;
    private boolean mIsPageDestroyed;
    private synchronized boolean isPageDestroyed() {
        return mIsPageDestroyed;
    }
    /**
     * A media entity matches when its global persistent ID starts with the edited group's ID, so
     * an ID such as "abc/1" matches a group "abc". The result is false if the bound entity, the
     * argument or mMediaEntity is null.
     */
    private boolean isPageBoundToMediaEntity(MediaEntity mediaEntity) {
        if (getBoundMediaEntity() == null || mediaEntity == null || mMediaEntity == null) {
            return false;
        }
        String gpid = mMediaEntity.getGlobalPersistentID();
        return gpid != null && mediaEntity.getGlobalPersistentID().startsWith(gpid);
    }
    private boolean isPlaybackCompletionOverlayActive() {
        return mStoryEditorOverlayView.isPlaybackCompletionOverlayActive();
    }


    private final Object mLock = new Object();
    private StoryEditorHeaderView mStoryEditorHeaderView;
    private StoryEditorOverlayView mStoryEditorOverlayView;
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorConfigView mStoryEditorConfigView;
    private FadingProgressBar mFadingProgressBar;
    private Activity mActivity;
    private boolean mIsLoadingAudioTracks;
    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<>();
    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedExternalTracks = new HashMap<>();
    StoryEditorBroadcastEvent broadcastEvent = new StoryEditorBroadcastEvent();

    private boolean mAutoStartModeEnabled;
    private boolean mSaved;
    private boolean mSavedAs;
    private int mRemixCount;
    private int mSelectContentCount;
    private int mSelectFilterCount;
    private int mSelectMusicCount;
    private int mSelectTransitionCount;
    /**
     * Starts at 1 so the first playback is counted, and each replay adds one.
     */
    private int mVideoPlayCount = 1;
    private boolean mSaveResetGroupOnCompositionResolve;
    private RealTimesGroup mMediaEntity;
    private RealTimesGroup mLastStableGroup;
    private Composition mComposition;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    private boolean mUserHasConfirmedIntentionToExit;
    private MediaItem mRecordingAudioItem;
    private boolean mIsInitialResolve = true;
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;
    private Runnable mAnimateRecordingButtonRunnable;
    private boolean mIsRecordingIntroDone;
    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;
    private boolean mEditSlideTitle;
    private boolean mEditSlideDescrip;
    private boolean mIsSpecialGroupType;
    private int mSelectedPhotoCnt;
    private int mSelectedVideoCnt;
    private int mDeselectedPhotoCnt;
    private int mDeselectedVideoCnt;
    private CompositionPlayer mCompositionPlayer;
    private int mCompositionResolveRequestCnt;
    private long mCurrentDuration;
    private boolean mIsNetworkDisconnected;

    private boolean mIsUserSeeking;
    private boolean mIsUserRequestedPause;
    private boolean mIsPlaybackRequested;
    private boolean mIsPlaybackReady;


    /**
     * The music counter goes up even when nothing is applied. A first-time track is recorded and
     * always applied. A track already seen is applied only if it differs from the theme's current
     * audio.
     */
    private void onVideoTrackChanged(MediaItem mediaItem) {
        mSelectMusicCount++;
        if (!mSelectedAudioFromVideoTracks.containsKey(mediaItem.getGlobalPersistentID())) {
            mSelectedAudioFromVideoTracks.put(mediaItem.getGlobalPersistentID(), mediaItem);
        } else if (getTheme().getAudioGpid().equals(mediaItem.getGlobalPersistentID())){
            return;
        }
        applyTrack(mediaItem, Theme.AudioAssetType.ASSET_TYPE_VIDEO);
    }

    /**
     * Cleared under mLock, the same lock the resolve handler holds while it checks this flag.
     */
    private void onTracksAvailable() {
        synchronized(mLock) {
            mIsLoadingAudioTracks = false;
        }
    }

    /**
     * The progress callback receives a fraction and the bar shows it as a percentage, so 0.42
     * becomes "42%". Negative values leave the text unchanged. Only in auto-start mode do 0 and 1
     * switch the label to loading and processing. Each track ID is added to the available list
     * only once.
     */
    private void requestExternalAudio() {

        MediaItem mediaItem = ExternalMusicUtilsKt.prepareThemeMusic(
                getTheme(),
                lifecycleOwner,
                (Double progressPercent) -> {
                    if(mAutoStartModeEnabled) {
                        if (progressPercent == 0) {
                            showProgress(true, ResourceIds2.externalAudioLoadingText);
                        } else if (progressPercent == 1) {
                            showProgress(true, ResourceIds2.externalAudioProcessingText);
                        }
                    }
                    if (mFadingProgressBar != null && progressPercent >= 0) {
                        mFadingProgressBar.setText((int)(progressPercent*100) + "%");
                    }
                    // The Kotlin function type expects a Unit result.
                    return Unit.INSTANCE;
                }
        );
        if (mediaItem != null) {
            if (!mSelectedExternalTracks.containsKey(mediaItem.getGlobalPersistentID())) {
                mSelectedExternalTracks.put(mediaItem.getGlobalPersistentID(), mediaItem);
                mAvailableTracks.add(mediaItem);
                mStoryEditorConfigView.setAudioTracks(mAvailableTracks);
            }
        }
    }

    /**
     * Narration is restored on the composition and cleared from the theme before the engine is
     * reset for the composition change.
     */
    private void resetEngineForCanceledRecording() {
        mStoryEditorOverlayView.resetCountDownTimer();
        mStoryEditorHeaderView.setRecorderModeEnabled(false);
        setCurrentMode(PlayerMode.PLAYING);
        hideOverlay();
        if (mComposition != null) {
            mComposition.restoreNarration();
        }
        getTheme().clearVoiceNarration();
        resetEngineForCompositionChange();
    }

    /**
     * Player cleanup and re-creation happen only when a player exists. With a null player, only
     * the view state, network flag and progress are reset.
     */
    private void resetEngineForCleanStart(boolean reinitialize) {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }
        mIsNetworkDisconnected = false;
        showProgress(false);
        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
            if (reinitialize) {
                initCompositionPlayer();
            }
        }
    }

    private void performSaveAction(MediaActionViewController.Delegate delegate) {
        MediaActionViewController controller = new MediaActionViewController();
        controller.setDelegate(delegate);
        controller.configure(new Selection(getBoundMediaEntity()), null);
        controller.setNotifyOnFinish(AppConfigHolder.getAppConfig().isNotifyOnFinish());
        controller.performAction(37);
    }

    private void performSaveAsAction(MediaActionViewController.Delegate delegate) {
        MediaActionViewController controller = new MediaActionViewController();
        controller.setDelegate(delegate);
        controller.configure(new Selection(getBoundMediaEntity()), null);
        controller.setNotifyOnFinish(AppConfigHolder.getAppConfig().isNotifyOnFinish());
        controller.performAction(38);
    }

    private void performShareAction() {
        MediaActionViewController controller = new MediaActionViewController();
        controller.setDelegate(new MediaActionViewController.Delegate() {
            @Override
            public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController mediaActionViewController, int action, boolean cancelled) {
                // Cancelled share flows are not counted.
                if (!cancelled) {
                    broadcastEvent.incrementStoryShareCount();
                }
            }

            @Override
            public void mediaActionViewControllerActionDidComplete(MediaActionViewController mediaActionViewController, int action, Object error) {

            }

            @Override
            public void mediaActionViewControllerWillPerformAction(MediaActionViewController mediaActionViewController, int action) {

            }
        });
        controller.configure(new Selection(getBoundMediaEntity()), null);
        controller.performAction(1);
    }

    private void onRecordingPauseButtonClick() {
        // Pause clicks are ignored until the recording intro is done.
        if (mIsRecordingIntroDone) {
            requestPause(true);
        }
    }

    private void onRecordingStartButtonClick() {
        // Start clicks are ignored until the recording intro is done.
        if (mIsRecordingIntroDone) {
            initPlayback();
        }
    }

    /**
     * A non-null last stable group is saved in place of the bound group. The exit intention is
     * marked before dispatching, whatever the option. Options 37 and 38 are the codes the save and
     * save-as actions use, and only 37 passes the new items. Option 0 dismisses the player, and
     * any other option does nothing more.
     */
    private void onExitOptionSelected(int option) {
        MediaActionViewController controller = new MediaActionViewController();

        RealTimesGroup mediaEntity = getBoundMediaEntity();
        if (mLastStableGroup != null) {
            RtLog2.debug("RP-RealTimes", "Using last stable group for save instead of bound group");
            mediaEntity = mLastStableGroup;
        }
        mUserHasConfirmedIntentionToExit = true;
        controller.configure(new Selection(mediaEntity), null);
        controller.setDelegate(this);

        switch (option) {
            case 0:
                dismissPlayer();
                break;
            case 37:
                controller.dispatchAction(option, getNewItems());
                break;
            case 38:
                controller.dispatchAction(option, null);
                break;
            default:
                break;
        }
    }


    /**
     * The user is asked before recording only when a narration file exists for the recording item
     * and the theme already holds a narration. Only exit option 1 proceeds, and any other choice
     * leaves the current narration in place. mRecordingAudioItem must be non-null.
     */
    private void requestVoiceNarrationAudioTrack() {
        boolean didLaunch = false;

        if (RealTimesMediaItems.hasNarrationFile(mRecordingAudioItem.getGlobalPersistentID())) {
            if (getTheme().getVoiceNarrationGpid() != null) {
                // An existing narration is present, so ask before starting a new recording.
                OptionDialogController.showListFromResources(ResourceIds2.narrationReplaceTitle, ResourceIds2.narrationReplaceMessage,
                                ResourceIds2.narrationReplaceConfirm, ResourceIds2.narrationReplaceCancel, null,
                        new ViewController.PresentationCompletionHandler() {
                            @Override
                            public void viewControllerDidFinishPresentation(ViewController viewController, int exitOption) {
                                if (1 == exitOption) {
                                    resetEngineForRecordingMode();
                                }
                            }
                        });
                didLaunch = true;
            }
        }

        if (!didLaunch) {
            resetEngineForRecordingMode();
        }
    }

    private void onCloudUploadStarted() {
    }

    private void onTransferCompleted() {
    }

    private void onCloudUploadFailed() {
    }

    private void onCloudUploadCompleted() {
    }

    private void onBundledTrackChanged(MediaItem mediaItem) {
        mSelectMusicCount++;
        if (!mSelectedBundledTracks.containsKey(mediaItem.getGlobalPersistentID())) {
            mSelectedBundledTracks.put(mediaItem.getGlobalPersistentID(), mediaItem);
            saveSelectedTrackGpIdsToPrefs("selected_bundled_tracks_gpids", new ArrayList<>(mSelectedBundledTracks.values()));
        } else if (getTheme().getAudioGpid().equals(mediaItem.getGlobalPersistentID())) {
            return;
        }
        applyTrack(mediaItem, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
    }

    private void onLocalTracksChanged(final List<MediaItem> localTracks) {

        // An empty list returns without counting a selection.
        if (localTracks.size() == 0) {
            return;
        }
        mSelectMusicCount++;
        for (MediaItem localTrack : localTracks) {
            if (!mSelectedLocalTracks.containsKey(localTrack.getGlobalPersistentID())) {
                mSelectedLocalTracks.put(localTrack.getGlobalPersistentID(), localTrack);
                saveSelectedTrackGpIdsToPrefs("selected_local_tracks_gpids", new ArrayList<>(mSelectedLocalTracks.values()));
            }
        }
        // Every new track is recorded, but only the first one in the list is applied. Unlike the
        // single-track handlers, it is skipped whenever it is already the theme's audio, even if
        // it was newly recorded.
        MediaItem mediaItem = localTracks.get(0);
        if (getTheme().getAudioGpid().equals(mediaItem.getGlobalPersistentID())) {
            return;
        }
        applyTrack(mediaItem, Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
    }

    private void onLocalTrackChanged(MediaItem mediaItem) {
        mSelectMusicCount++;
        if (!mSelectedLocalTracks.containsKey(mediaItem.getGlobalPersistentID())) {
            mSelectedLocalTracks.put(mediaItem.getGlobalPersistentID(), mediaItem);
            saveSelectedTrackGpIdsToPrefs("selected_local_tracks_gpids", new ArrayList<>(mSelectedLocalTracks.values()));
        } else if (getTheme().getAudioGpid().equals(mediaItem.getGlobalPersistentID())) {
            return;
        }
        applyTrack(mediaItem, Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK);
    }

    /**
     * Featured tracks have no duplicate check and are always applied.
     */
    private void onFeaturedTrackChanged(MediaItem mediaItem) {
        mSelectMusicCount++;
        finishAddingFeatureTrack(mediaItem);
        applyTrack(mediaItem, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
    }

    /**
     * External tracks are applied even when already current.
     */
    private void onExternalTrackChanged(MediaItem mediaItem) {
        mSelectMusicCount++;
        if (!mSelectedExternalTracks.containsKey(mediaItem.getGlobalPersistentID())) {
            mSelectedExternalTracks.put(mediaItem.getGlobalPersistentID(), mediaItem);
        }
        applyTrack(mediaItem, Theme.AudioAssetType.ASSET_TYPE_EXTERNAL_TRACK);
    }

    private boolean onDismissableError(Composition composition, MediaProducerWrapper wrapper, int errorCode, long position) {
        return onDismissableError(composition, wrapper, errorCode, position, true);
    }

    /**
     * Returns false and changes nothing while seeking, when no playback was requested, before the
     * player is ready, or when there is no player.
     */
    private boolean requestPause(boolean userRequested) {
        if (mIsUserSeeking || !mIsPlaybackRequested || !mIsPlaybackReady || mCompositionPlayer == null) {
            return false;
        }

        // Set before the mode branch, which reads it.
        mIsUserRequestedPause = userRequested;

        mIsPlaybackRequested = false;
        mCompositionPlayer.pause();
        broadcastEvent.incrementStoryPauseCount();

        if (PlayerMode.VOICE_RECORDING == mPlayerMode) {
            // If the user paused playback, show the recording paused overlay; stop the
            // recording button animation either way.
            if (mIsUserRequestedPause) {
                showRecordingPausedOverlay();
            }
            if (mStoryEditorControlsView != null) {
                mStoryEditorControlsView.removeCallbacks(mAnimateRecordingButtonRunnable);
            }
        } else {
            // The keep-screen-on flag is cleared only outside recording mode, so the screen stays
            // on while a recording is paused.
            setKeepScreenOn(false);
        }
        return true;
    }

    /**
     * When the completion overlay is showing, this counts as a replay: the play count goes up and
     * the player is rebuilt before playback starts.
     */
    private boolean requestPlaybackInternal() {
        mStoryEditorConfigView.close();
        if (isPlaybackCompletionOverlayActive()) {
            mVideoPlayCount++;
            initCompositionPlayer();
        }
        return initPlayback();
    }

    /**
     * Brings the group in line with the scene selections using two set differences. For example, a
     * group {A, B, C} and a selection {B, C, D} remove A and add D, and B and C are not touched.
     * Matching depends on MediaItem equality and hashing.
     */
    private void reconcileContent(RealTimesGroup group, List<SceneSelection> sceneSelections) {
        Set<MediaItem> selectedItems = extractMediaItems(sceneSelections);
        Set<MediaItem> groupItems = extractMediaItems(group);
        // Items in the group that are no longer selected
        Set<MediaItem> removedItems = new HashSet<>(groupItems);
        removedItems.removeAll(selectedItems);
        // Selected items that the group does not hold yet
        Set<MediaItem> addedItems = new HashSet<>(selectedItems);
        addedItems.removeAll(groupItems);
        // Removals run before additions.
        for (MediaItem item : removedItems) {
            group.removeMediaItem(item);
        }
        for (MediaItem item : addedItems) {
            group.addMediaItem(item);
        }
    }

    /**
     * Does nothing for special group types. The request counter goes up under mLock and comes down
     * in the completion handler, so a non-zero count means a resolve is still pending.
     */
    private void requestResolvePlayableComposition() {
        if (mIsSpecialGroupType) {
            return;
        }
        setKeepScreenOn(true);
        ImageManager.getInstance().trimMemory();
        RealTimesGroup boundGroup;
        synchronized (mLock) {
            boundGroup = getBoundMediaEntity();
            if (boundGroup == null) {
                return;
            }
            mCompositionResolveRequestCnt++;
        }
        boundGroup.resolvePlayableComposition(this, new RealTimesGroup.CompletionHandler() {
            @Override
            public void realTimesGroupDidResolvePlayableComposition(final RealTimesGroup group, final Composition composition,
                    final Throwable error) {
                synchronized (mLock) {
                    // Wait for the audio tracks to finish loading
                    while (mIsLoadingAudioTracks) {
                        try {
                            Thread.sleep(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mCompositionResolveRequestCnt--;
                }
                // Everything after the counter update runs on the UI thread, because it touches
                // views and the library.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The flag is cleared before saving, so the reset group is saved at most
                        // once per request. A failed save is ignored. This happens before the
                        // bound-entity check, so it still runs after the page has been unbound.
                        if (mSaveResetGroupOnCompositionResolve) {
                            mSaveResetGroupOnCompositionResolve = false;
                            try {
                                MediaLibrary.getInstance().saveGroup(group, null);
                            } catch (Exception e) {
                            }
                        }
                        if (getBoundMediaEntity() == null) {
                            return;
                        }
                        if (mUpdateLastSavedDataOnCompositionResolve) {
                            updateLastSavedData(group);
                            mUpdateLastSavedDataOnCompositionResolve = false;
                        }
                        // Only the first resolve registers the group and records the last-saved
                        // data. For ad-hoc groups, or when the initial save is skipped, a failed
                        // first resolve with a null composition never reaches the availability
                        // check. mIsInitialResolve is cleared in every case.
                        if (mIsInitialResolve) {
                            if (AppConfigHolder.getAppConfig().isGroupRegistrationEnabled()) {
                                GroupRegistry.getInstance().register(group);
                            }
                            if (!group.isAdHocRtGroup() && !AppConfigHolder.getAppConfig().shouldSkipInitialSave()) {
                                updateLastSavedData(group);
                                handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                            } else if (composition != null) {
                                handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                            }
                            mIsInitialResolve = false;
                        } else {
                            handlePostResolveCompositionAvailabilityCheck(group, composition, error);
                        }
                    }
                });
            }
        }, mActivity);
    }


    /**
     * Requires a bound group with a theme.
     */
    private void reportRealTimesCreatorEvent() {
        RealTimesGroup group =  getBoundMediaEntity();
        RealTimesCreator rtc = new RealTimesCreator();

        RTEventTrackerWrapper.GenerationType generationType = group.getGenerationType();
        RTEventTrackerWrapper.SelectionType selectType = group.getSelectType();
        RTEventTrackerWrapper.GenerationType baseType = group.getBaseType();

        String persistentId = group.getPersistentID();
        int videoCount = getSelectedVideosCount();
        int photoCount = getSelectedPhotosCount();
        String musicType = getSelectedMusicType();

        Theme theme = group.getTheme();

        String themeValue = theme.getFilterType().toString();
        String transitionValue = theme.getRealTransitionType().toString();

        rtc.setGenerationType(generationType);
        rtc.setSelectType(selectType);
        rtc.setBaseType(baseType);
        rtc.setSaved(mSaved);
        rtc.setSavedAs(mSavedAs);
        rtc.setPersistentId(persistentId);
        rtc.setRemixCount(mRemixCount);
        rtc.setSelectContentCount(mSelectContentCount);
        rtc.setSelectFilterCount(mSelectFilterCount);
        rtc.setSelectMusicCount(mSelectMusicCount);
        rtc.setSelectTransitionCount(mSelectTransitionCount);
        rtc.setSubtitleUsed(false);
        //video played count
        rtc.setVideoPlayCount(mVideoPlayCount);
        //number of photos on the story
        rtc.setPhotoCount(photoCount);
        //number of videos on the story
        rtc.setVideoCount(videoCount);
        rtc.setItemCount(group.getCount());
        //select which music type
        rtc.setMusicType(musicType);
        //select which theme
        rtc.setTheme(themeValue);
        //select which transition type
        rtc.setTransition(transitionValue);
        // num of times the user trim any of his slides (0, 1, 2...)
        rtc.setTrimCount(mTrimCount);
        // num of times the user created duplicate scene/s (0, 1, 2...)
        rtc.setDuplicateSceneCount(mDuplicateSceneCount);

        // user edit slide title
        rtc.setEditSlideTitle(mEditSlideTitle);
        // user edit slide description
        rtc.setEditSlideDescription(mEditSlideDescrip);

        // if the theme applies the watermark
        rtc.setHasWatermark(theme.hasWatermark());

        rtc.setSelectedPhotoCount(mSelectedPhotoCnt);
        rtc.setSelectedVideoCount(mSelectedVideoCnt);
        rtc.setDeselectedPhotoCount(mDeselectedPhotoCnt);
        rtc.setDeselectedVideoCount(mDeselectedVideoCnt);

        EventTracker.getInstance().trackRealTimesCreation(rtc);
        // The duration is converted from milliseconds to whole seconds by truncation, so 90500
        // becomes 90.
        broadcastEvent.setContentLength(mCurrentDuration / 1000L);

        broadcastEvent.setItemCount(group.getCount());
        broadcastEvent.setVideoCount(group.getVideoCount());
        broadcastEvent.setPhotoCount(group.getPhotoCount());
        broadcastEvent.setSelectedFilter(theme.getFilterType());
        broadcastEvent.setSelectedEffect(theme.getRealTransitionType());
        broadcastEvent.setStoryPlayCount(mVideoPlayCount);
        broadcastEvent.setSelectedMusicSource(group.getTheme());

        new EditorAnalytics().reportStoryEditor(mActivity, broadcastEvent);
    }
    enum PlaybackState {
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED,
        UNSET
    }


}
