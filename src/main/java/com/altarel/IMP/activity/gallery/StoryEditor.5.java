package com.altarel.IMP.activity.gallery;

import android.os.AsyncTask;
import android.os.PowerManager;
import android.util.Log;
import android.view.Choreographer;
import android.view.SurfaceHolder;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.realtimes.sdksupport.StoryStyleFilter;
import com.altarel.realtimes.sdksupport.StoryStyleInfo;
import com.altarel.realtimes.sdksupport.StoryStyleTitleAlignment;
import com.altarel.realtimes.sdksupport.StoryStyleTransitions;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import app.media4.MediaLibrarySaveListener;
import app.media4.MediaPropertyPredicate;
import app.media4.ExternalTracks;
import app.media4.FrameSaveListener;
import app.media4.MediaErrorListener;
import app.media4.NetworkMonitor;
import app.media4.NotificationHandler;
import app.media4.PlaybackListener;
import app.media4.PrepareListener;
import common.PreferenceStore;
import common.RtLog;
import app.media4.SeekCompletionListener;
import resources.ResourceIds;

public final class StoryEditor implements
        SurfaceHolder.Callback,
        Choreographer.FrameCallback,
        PlaybackListener,
        PrepareListener,
        SeekCompletionListener,
        MediaErrorListener,
        RealTimesGroup.ProgressHandler,
        FrameSaveListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener,
        NotificationHandler,
        CoachMarkPopover.CompletionHandler,
        MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener,
        WindowInsetsChangeListener {

    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING,
    }

    // the bound group
    private RealTimesGroup mMediaEntity;

    private Theme mLastSavedTheme;

    private boolean mWasPausedBeforeEdit;

    // set when the bound group is a placeholder group with a spinner
    private boolean mIsSpecialGroupType;

    // set to true when an auto-started editor has triggered playback
    private boolean mIsPlaybackRequested;

    // set to true when an editor has a flag to trigger playback as soon as it's ready
    private boolean mAutoStartModeEnabled;

    private boolean mShouldConsumeAutoStartMode;

    // set when composition player has been configured and ready
    private boolean mIsPlaybackReady;

    private boolean mIsPlaybackStopped = true;

    // playback position from which the postroll starts
    private long mPostrollStartPos;

    private PowerManager.WakeLock mWakeLock;

    private Composition mComposition;
    private CompositionPlayer mCompositionPlayer;
    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    private FadingProgressBar mFadingProgressBar;
    private CustomMediaTransferObserver mMediaTransferObserver;
    private StoryEditorConfigView mStoryEditorConfigView;
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorHeaderView mStoryEditorHeaderView;
    private StoryEditorOverlayController mStoryEditorOverlayController;
    private StoryEditorOverlayView mStoryEditorOverlayView;

    // The object used to synchronize access to the fields below
    private final Object mLock = new Object();

    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<>();
    // tracks the audio track selected from the local device's music library
    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<>();
    // tracks the audio track selected from featured tracks
    private final HashMap<String, MediaItem> mSelectedFeaturedTracks = new HashMap<>();
    // tracks the audio track selected from narration tracks
    private final HashMap<String, MediaItem> mSelectedNarrationTracks = new HashMap<>();
    // tracks the audio track selected from the bundled tracks
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<>();
    // tracks the audio track selected from video track list
    private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks = new HashMap<>();
    // tracks the audio track selected from external track list
    private final HashMap<String, MediaItem> mSelectedExternalTracks = new HashMap<>();
    // async task that loads audio tracks previously selected for this group
    private AudioTrackPreparerAsyncTask mAudioTracksPreparer;

    private boolean mIsLoadingAudioTracks;

    // tracks the aspect ratio selected for this group
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;
    private CompositionAvailabilityValidatorAsyncTask mCompositionValidator;

    private int mSelectFilterCount;
    private int mSelectTransitionCount;

    private DefaultAudioPreparerTask mDefaultAudioTrackPreparer;

    private abstract class SafeRunnable implements Runnable {
        @Override
        public final void run() {
            // Deferred UI work is dropped silently once the page is destroyed or the application
            // is finishing, so posted runnables never touch torn-down views.
            if ( ! mIsPageDestroyed && ! ApplicationState.getInstance().isFinishedOrDestroyed()) {
                safeRun();
            }
        }

        abstract void safeRun();
    }

    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {

        CompositionAvailabilityValidatorAsyncTask() {}

        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {
            // Callers must pass exactly one group to execute.
            RealTimesGroup group = params[0];
            return NetworkMonitor.getInstance().isConnected() || group.isPlayableInOfflineMode();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Never null, since doInBackground always returns a boxed boolean; a cancelled task
            // skips this callback, so a superseded validator cannot start resolution.
            if (result.booleanValue()) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }

    }



    @MainThread
    private void startCompositionInitialization() {
        // Placeholder groups never load audio or a composition.
        if (mIsSpecialGroupType) {
            return;
        }
        // cancel any audio track task started earlier
        if (mAudioTracksPreparer != null)
            mAudioTracksPreparer.cancel(true);

        // The preparer fills these same collections on a background thread, so they are cleared
        // under the lock before it is started.
        synchronized(mLock) {
            mIsLoadingAudioTracks = true;
            // erase audio file lists, they will be populated by the audio tracks preparer
            mAvailableTracks.clear();
            mSelectedBundledTracks.clear();
            mSelectedFeaturedTracks.clear();
            mSelectedNarrationTracks.clear();
            mSelectedLocalTracks.clear();
            mSelectedAudioFromVideoTracks.clear();
        }

        if (mCompositionValidator != null)
            mCompositionValidator.cancel(true);

        // A new wake lock replaces the old one only when there is none or it is not held.
        if (mWakeLock == null || ! mWakeLock.isHeld())
            mWakeLock = CompositionEngine.createWakeLock();

        // start loading audio assets in the background
        mAudioTracksPreparer = new AudioTrackPreparerAsyncTask(
                mAvailableTracks,
                mSelectedLocalTracks,
                mSelectedFeaturedTracks,
                mSelectedNarrationTracks,
                mSelectedBundledTracks,
                mSelectedAudioFromVideoTracks,
                mSelectedExternalTracks
        );

        // Both tasks run on the same bound group, and they may finish in either order.
        mAudioTracksPreparer.execute(getBoundMediaEntity());
        mCompositionValidator = new CompositionAvailabilityValidatorAsyncTask();
        mCompositionValidator.execute(getBoundMediaEntity());

        if (mStoryEditorConfigView != null && shouldShowCoachmarkPopover() &&
                isAutoStartModeEnabled()) {
            // the coachmark is eventually seen, no need to trigger it again
            PreferenceStore.putBoolean("rtcreator.should.skip.coachmark.popup", true);
            mStoryEditorConfigView.postDelayed(new SafeRunnable() {
                @Override
                void safeRun() {
                    if (mStoryEditorConfigView != null) {
                        mStoryEditorConfigView.showCoachMarkPopup(StoryEditor.this);
                    }
                }
            }, 200);
        }

    }

    /**
     * Falls back to the bundled silent track as a bundled-track asset.
     */
    private void useNoAudio() {
        Theme theme = getTheme();
        theme.setAudio("asset://audio?p=no_audio.m4a",
                Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
    }

    @Override
    public void coachmarkPopupDidDismiss(boolean dismissed) {
        // Playback starts only when the popup reports it was dismissed.
        if (dismissed) {
            initPlayback();
        }
    }

    @Override
    public void coachmarkPopupDidShow() {}

    /**
     * Handle loading of the media URL of audio tracks of the bound group.
     * @param group The group with items to be processed.
     */
    @MainThread
    private void startMediaUrlResolving(MediaEntity group) {
        if (mIsSpecialGroupType) {
            showProgress(false);
            return;
        }

        // In auto-start mode playback is marked as requested up front, so it starts as soon as the
        // composition is ready.
        if (mAutoStartModeEnabled) {
            mIsPlaybackRequested = true;
            hidePlaybackCompletionOverlay();
            hideStartupOverlay();
            showProgress(true);
        }

        // The entity must be a RealTimesGroup, and its theme must have a non-null audio GPID, or
        // the cast or the string checks throw.
        Theme theme = ((RealTimesGroup) group).getTheme();
        String gpid = theme.getAudioGpid();

        MediaEntity silentAudioItem = RealTimesMediaItems.getSilentItem();
        // the theme uses the default track, make sure it is available
        if (gpid.compareTo(silentAudioItem.getGlobalPersistentID()) == 0) {
            // Only a silent item with this device ID goes through the download task; otherwise
            // initialization starts at once.
            if ("RTACloud".equals(silentAudioItem.getDeviceID())) {
                mDefaultAudioTrackPreparer = new DefaultAudioPreparerTask(
                        new DefaultAudioPreparerTask.CompletionCallback() {
                    @Override
                    public void onCompleted(MediaItem mediaItem) {
                        // the application is going away, nothing to do
                        if (ApplicationState.getInstance().isFinishedOrDestroyed()) {
                            return;
                        }
                        // remember the track among the selected featured tracks
                        if (mediaItem != null) {
                            String gpid = mediaItem.getGlobalPersistentID();
                            List<String> selectedIds = PreferenceStore.getStringList(
                                    "selected_featured_tracks_gpids");
                            // Nothing is stored when no list exists yet, and a track already in
                            // the list is not added twice.
                            if (selectedIds != null && !selectedIds.contains(gpid)) {
                                selectedIds.add(gpid);
                                PreferenceStore.putStringList("selected_featured_tracks_gpids",
                                        selectedIds);
                            }
                        } else {
                            useNoAudio();
                        }
                        if (mAutoStartModeEnabled)
                            showProgress(true, ResourceIds.PREPARING_TEXT);

                        // Initialization continues whether or not the default track arrived, so a
                        // failed download falls back to silence instead of blocking playback.
                        startCompositionInitialization();
                    }

                    @Override
                    public void onDownloadStarted() {
                        if (mAutoStartModeEnabled) {
                            showProgress(true, ResourceIds.DOWNLOADING_TEXT);
                        }
                    }

                    @Override
                    public void onDownloadProgressChanged(final float progress) {
                        // Download progress is pushed to the UI thread before it touches the
                        // progress bar.
                        ApplicationState.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getRootView() != null) {
                                    // Progress runs from 0 to 1 and is truncated, so 0.374 shows
                                    // as "37%".
                                    mFadingProgressBar.setText((int) (progress * 100) + "%");
                                }
                            }
                        });
                    }
                });
                mDefaultAudioTrackPreparer.execute();
            } else {
                // no need to check for the default music track
                startCompositionInitialization();
            }
        }
        // don't run the check if the theme audio GPID is known
        else if (Theme.getDefaultAudioGpids().contains(gpid)) {
            startCompositionInitialization();
        }
        // check if the selected track .mp3 is available as a .m4a file
        else if (gpid.endsWith(".mp3") && gpid.contains("rt_")) {
            // The suffix is known to be ".mp3", so only it is replaced; "rt_song.mp3" becomes
            // "rt_song.m4a".
            String m4aGpid = gpid.substring(0, gpid.lastIndexOf(".mp3")) + ".m4a";
            if (Theme.getDefaultAudioGpids().contains(m4aGpid)) {
                theme.setAudio(m4aGpid, Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
                startCompositionInitialization();
            } else {
                new ValidateSelectedAudioTrackAsyncTask(gpid).execute();
            }
        }
        // trigger a check for the bundles track availability
        else {
            new ValidateSelectedAudioTrackAsyncTask(gpid).execute();
        }

    }

    @MainThread
    private void startRecordingCountdown() {
        mStoryEditorOverlayView.startRecordingCountdown();
    }

    /**
     * Returns true only when playback was requested, the player is ready and the root view exists;
     * the recording-paused overlay is hidden even without a root view.
     */
    @MainThread
    private boolean startVideoIfNeeded() {
        if (mIsPlaybackRequested && mIsPlaybackReady && mCompositionPlayer != null) {
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                hideRecordingPausedOverlay();
            }
            if (getRootView() != null) {
                dismissProgress(true);
                hidePlaybackCompletionOverlay();
                hideStartupOverlay();
                setKeepScreenOn(true);
                return true;
            }
        }
        return false;
    }

    /**
     * A null value makes the switch throw NullPointerException; an unmapped constant reaches the
     * RuntimeException below.
     */
    private RealTimesFilter toRTFilter(StoryStyleFilter filter) {
        switch (filter) {
            case ORIGINAL:
                return RealTimesFilter.ORIGINAL;
            case LIVELY:
                return RealTimesFilter.LIVELY;
            case LIVELY_WARM:
                return RealTimesFilter.LIVELY_WARM;
            case LIVELY_FRESH:
                return RealTimesFilter.LIVELY_FRESH;
            case INSTANT:
                return RealTimesFilter.INSTANT;
            case VIBRANT:
                return RealTimesFilter.VIBRANT;
            case NOSTALGIA:
                return RealTimesFilter.NOSTALGIA;
            case POSTER:
                return RealTimesFilter.POSTER;
            case AVANTGARDE:
                return RealTimesFilter.AVANTGARDE;
            case NIGHT_FALL:
                return RealTimesFilter.NIGHT_FALL;
            case NOIR:
                return RealTimesFilter.NOIR;
            case SEPIA:
                return RealTimesFilter.SEPIA;
            case BLACK_AND_WHITE:
                return RealTimesFilter.BLACK_AND_WHITE;
            case AZURE:
                return RealTimesFilter.AZURE;
            case SURREAL:
                return RealTimesFilter.SURREAL;
        }

        throw new RuntimeException("Unknown StoryStyleFilter " + filter);
    }

    private TextAlignment toRTTextAlignment(StoryStyleTitleAlignment alignment) {
        switch (alignment) {
            case CENTER:
                return TextAlignment.CENTER;
            case LEFT:
                return TextAlignment.LEFT;
            case RIGHT:
                return TextAlignment.RIGHT;
        }

        throw new RuntimeException("Unknown TextAlignment " + alignment);
    }

    private RealTimesTransition toRTTransition(StoryStyleTransitions transitions) {
        switch (transitions) {
            case BLEND:
                return RealTimesTransition.BLEND;
            case SWIPE:
                return RealTimesTransition.SWIPE;
            case BAR_SWIPE:
                return RealTimesTransition.BAR_SWIPE;
            case SQUARES:
                return RealTimesTransition.SQUARES;
            case FLASH:
                return RealTimesTransition.FLASH;
            case CUT:
                return RealTimesTransition.CUT;
            case ACTION:
                return RealTimesTransition.ACTION;
            case HEARTS:
                return RealTimesTransition.HEARTS;
            case PARTY:
                return RealTimesTransition.PARTY;
            case MEMORIES:
                return RealTimesTransition.MEMORIES;
            case COMIC:
                return RealTimesTransition.COMIC;
            case BIRTHDAY:
                return RealTimesTransition.BIRTHDAY;
        }

        throw new RuntimeException("Unknown StoryStyleTransitions " + transitions);
    }

    /**
     * Copies the engine's current scaling into mScaleMode, and only while playback is ready and
     * not stopped.
     */
    private void toggleAspectMode() {
        CompositionEngine engine = mCompositionPlayer;
        if (engine != null && mIsPlaybackReady && ! mIsPlaybackStopped) {
            mScaleMode = engine.getScaling();
        }
    }

    private void toggleOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayController.toggleOverlay();
            }
        });
    }

    private void updateLastPlayedInfo() {
        try {
            RealTimesGroup group = getBoundMediaEntity();
            // Groups made only of external items are never stamped as played.
            if (IMPUtil.allExternal(group.getItems())) {
                return;
            }

            // beginChanges is paired with endChanges in the save callback, which also runs when
            // the save fails.
            group.beginChanges();
            // One Date is used for both fields and both update operations, so in-memory and stored
            // values match.
            Date now = new Date();
            group.setLastPlayedDate(now);
            group.setLastModificationDate(now);

            MediaPropertyQuery query = new MediaPropertyQuery(1);
            query.addPredicate(new MediaPropertyPredicate(group.getPersistentID(),
                    MediaEntity.PROPERTY_PERSISTENT_ID, 0));
            List<UpdateOperation> ops = new ArrayList<>(2);
            UpdateOperation op1 = new UpdateOperation(now,
                    RealTimesGroup.PROPERTY_LAST_GROUP_PLAYED_DATE, UpdateOperation.OperationType.SET);
            UpdateOperation op2 = new UpdateOperation(now,
                    MediaEntity.PROPERTY_LAST_MODIFICATION_DATE, UpdateOperation.OperationType.SET);
            ops.add(op1);
            ops.add(op2);

            MediaLibrary.getInstance().applyUpdatesAsync(query, ops, new MediaLibrarySaveListener() {
                @Override
                public void mediaLibraryDidSave(MediaLibrary library, Exception error) {
                    group.endChanges();
                }
            });
        } catch (Exception ex) {
            // log the error and go on
            RtLog.error("RP-RealTimes", "updateLastPlayedInfo error " + ex);
        }
    }

    private void updateLastSavedData(RealTimesGroup group) {
        mLastSavedTheme = new Theme(group.getTheme());
    }

    @MainThread
    private void updateMediaTransferObserver() {
        if (mMediaTransferObserver != null)
            mMediaTransferObserver.setMediaEntity(mMediaEntity);
    }

    private void updateWatermarkVisibilityForPosition(long position) {
        // The watermark is hidden from the postroll start on; with a postroll at 30000, position
        // 30000 hides it and 29999 shows it.
        if (position >= mPostrollStartPos) {
            hideWatermarkOverlay();
        } else {
            showWatermarkOverlay();
        }
    }

    /**
     * Shares the instance monitor with bindGroup, which calls it while already holding that lock.
     */
    private synchronized void xSetBoundMediaEntity(RealTimesGroup group) {
        mMediaEntity = group;
        updateMediaTransferObserver();
    }

    void applyStyle(@NonNull StoryStyleInfo info) {
        try {
            Theme theme = getTheme();
            theme.setTitle(info.getTitle());
            getBoundMediaEntity().setTitle(info.getTitle());
            theme.setSubtitle(info.getSubtitle());

            String gpid = ExternalTracks.INSTANCE.getTrackGpid(info.getMusicTrack());
            // A music track with no known GPID falls back to the bundled silent asset.
            if (gpid != null) {
                theme.setAudio(gpid, getAudioAssetType(gpid));
            } else {
                Log.e("RP-RealTimes", "Failed to set style music track. Falling back to no audio");
                useNoAudio();
            }

            // the title alignment goes with a changed font only
            int fontId = info.getFont().getFontId();
            // A font ID of 0 or an unchanged font leaves both the font and the title alignment as
            // they are.
            if (fontId != 0 && theme.getFontId() != fontId) {
                theme.setFontId(fontId);
                theme.setTitleAlignment(toRTTextAlignment(info.getTitleAlignment()));
            }

            theme.setFilterType(toRTFilter(info.getFilter()));
            theme.setRealTransitionType(toRTTransition(info.getTransition()));
            // The theme is saved before the live engine is updated; the engine is reset afterwards
            // in every case.
            saveThemeSettings();

            if (mCompositionPlayer != null) {
                mComposition.setFilter(toRTFilter(info.getFilter()));
                mCompositionPlayer.setFilter(toRTFilter(info.getFilter()));
                // The seed picks which of four transition slots gets the new transition; seed 10
                // gives slot 2. Java's remainder keeps the seed's sign, so the index lies in 0..3
                // only for a non-negative seed.
                int transitionIndex = (int)(theme.getRandomSeed() % 4);
                mComposition.addTransition(toRTTransition(info.getTransition()), transitionIndex);
                mCompositionPlayer.setTransition(toRTTransition(info.getTransition()));
            }
            resetEngineForCompositionChange();
        } catch (Exception ex) {
            Log.e("RP-RealTimes", "ERROR APPLYING STYLE #######", ex);
        }
    }

    /**
     * The raised target duration is set only on boundGroup, which is passed to
     * checkWatermarkVisibility; the group bound below is the one passed in, unchanged. Ad hoc
     * groups keep their own duration.
     */
    synchronized void bindGroup(RealTimesGroup group, boolean autoStart) {
        mIsSpecialGroupType = group instanceof GalleryRealTimesGroupWithSpinner;
        if (!mIsSpecialGroupType) {
            // adjust the target duration on a copy of the group
            RealTimesGroup boundGroup = new RealTimesGroup(group);
            Theme theme = boundGroup.getTheme();
            long targetDuration = Theme.getDefaultTargetDuration();
            if (!boundGroup.isAdHocRtGroup() && theme.getTargetDuration() < targetDuration) {
                theme.setTargetDuration(targetDuration);
            }
            checkWatermarkVisibility(boundGroup);
        }
        xSetBoundMediaEntity(group);

        mStoryEditorHeaderView.setTransferObserver(mMediaTransferObserver);

        mAutoStartModeEnabled = autoStart;
        // Consumption of auto-start mode is always the inverse of the requested mode.
        mShouldConsumeAutoStartMode = !mAutoStartModeEnabled;

        // set the group title on the title label
        mStoryEditorHeaderView.setTitle(mMediaEntity.getTitle());

        if (!isAutoStartModeEnabled()) {
            // without auto start the startup overlay is shown until playback is started
            showStartupOverlay();
        }

        // For placeholder groups this only hides the progress indicator.
        startMediaUrlResolving(mMediaEntity);

        if (!mIsSpecialGroupType) {
            // pass info to the overlay controller
            mStoryEditorOverlayController.setHeaderView(mStoryEditorHeaderView);
            mStoryEditorOverlayController.setConfigView(mStoryEditorConfigView);
            mStoryEditorOverlayController.setControlsView(mStoryEditorControlsView);
        }
    }

    void configAudioTrackDidChange(MediaItem track) {
        // A null track is passed on as a null GPID.
        String gpid = track != null ? track.getGlobalPersistentID() : null;
        configAudioTrackDidChange(gpid);
    }

    void configFilterTypeDidChange(final RealTimesFilter filter,
                                   boolean playing, int selection) {
        mSelectFilterCount += 1;

        // The flag is set only when the edit happens during playback.
        if (playing) {
            mWasPausedBeforeEdit = true;
        }

        // The config view is closed first, and the filter is applied after its 330 ms closing
        // animation.
        mStoryEditorConfigView.close();

        final int delay = 330 /* animation duration */;
        mStoryEditorConfigView.postDelayed(new SafeRunnable() {
            @Override
            void safeRun() {
                try {
                    getTheme().setFilterType(filter);
                    saveThemeSettings();
                    applyFilterChange();
                } catch (Exception ignore) {}
            }

            private void applyFilterChange() {
                // With a live player the composition and player are updated in place; without one
                // the engine is reset.
                if (mCompositionPlayer != null) {
                    mComposition.setFilter(filter);
                    mCompositionPlayer.setFilter(filter);
                } else resetEngineForCompositionChange();
            }

        }, delay);
    }

    void configStyleDidChange(@NonNull final StoryStyleInfo style) {
        // Posted to the view's queue so the style is applied after pending UI work; errors are
        // logged, not rethrown.
        mStoryEditorConfigView.post(new SafeRunnable() {
            @Override
            void safeRun() {
                try {
                    mStoryEditorConfigView.close();

                    applyStyle(style);
                } catch (Exception ex) {
                    Log.e("RP-RealTimes", "ERROR SETTING STYLE " + style, ex);
                }
            }
        });
    }

    void configTransitionTypeDidChange(final RealTimesTransition transition,
                                       boolean playing, int selection) {
        mSelectTransitionCount += 1;

        if (playing) {
            mWasPausedBeforeEdit = true;
        }

        // Unlike a filter change, the config view is not closed here before the delayed apply.
        final int delay = 330 /* animation duration */;
        mStoryEditorConfigView.postDelayed(new SafeRunnable() {
            @Override
            void safeRun() {
                try {
                    Theme theme = getTheme();
                    // The slot is derived from the theme's random seed, as in applyStyle, so a
                    // seed of 7 always targets slot 3.
                    int transitionIndex = (int)(theme.getRandomSeed() % 4);

                    theme.setRealTransitionType(transition);
                    saveThemeSettings();

                    applyTransitionChange(transitionIndex);
                } catch (Exception ignore) {}
            }

            private void applyTransitionChange(final int transitionIndex) {
                if (mCompositionPlayer != null) {
                    mComposition.addTransition(transition, transitionIndex);
                    mCompositionPlayer.setTransition(transition);
                } else resetEngineForCompositionChange();
            }

        }, delay);
    }

}
