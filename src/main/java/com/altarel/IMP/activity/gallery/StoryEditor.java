package com.altarel.IMP.activity.gallery;

import android.Manifest;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.transfermanager.transfer.Transfer;
import com.altarel.IMP.ui.application.StoryEditorActivity;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.application.PermissionRequestManager;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.MediaTransferObserver;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.realtimes.Story;
import com.altarel.realtimes.StoryCustomAction;
import com.altarel.realtimes.StoryGenerationType;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.realtimes.StoryType;
import com.altarel.util.IMPUtil;
import com.altarel.util.URL;
import com.altarel.widget.FadingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import app.resources.ResourceIds2;
import media.NotificationCenter;
import app.media4.NetworkMonitor;
import app.media4.PlaybackListener;
import app.media4.SeekCompletionListener;
import app.media4.CustomActionRegistry;
import app.media4.StoryPlayerSession;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.media4.FrameSaveListener;
import app.media4.MediaErrorListener;
import app.media4.AppConfigHolder;
import app.media4.NotificationHandler;

public final class StoryEditor
        implements SurfaceHolder.Callback,
        Choreographer.FrameCallback, PrepareListener, SeekCompletionListener, PlaybackListener,
        MediaErrorListener, RealTimesGroup.ProgressHandler, FrameSaveListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationHandler,
        CoachMarkPopover.CompletionHandler, MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener,
        WindowInsetsChangeListener {

    public static final String SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_NAME = "rtcreator.should.skip.coachmark.popup";
    /**
     * Milliseconds.
     */
    private static final long CONFIG_APPLY_DELAY = 330L;
    private static final long FIVE_SECONDS_MILIS = 5000L;
    /**
     * Milliseconds.
     */
    private static final long PROGRESS_FADE_OUT_ANIM_DURATION = 150L;
    /**
     * Progress values run from 0 to this maximum, i.e. percent.
     */
    private static final int PROGRESS_MAX = 100;
    private static final long SECONDS_IN_HOUR  = 3600L;
    private static final long SECONDS_IN_MINUTE = 60L;
    private static final int POSITION_UNINITIALIZED = -1;
    private static final String MUSIC_TYPE_VOICE_OVER = "Voice_over";
    private static final String MUSIC_TYPE_EXTERNAL = "External_music";
    private static final String MUSIC_TYPE_PERSONAL = "Personal_music";
    private static final String MUSIC_TYPE_FREE_TRACK = "Free_Track";
    private static final String MUSIC_TYPE_PREMIUM_TRACK = "Premium_Track";
    private static final String MUSIC_TYPE_AUDIO_FROM_VIDEO = "Audio_from_video";

    public static final int STORY_EDIT_SCENES_RESULT = 256;

    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    private Activity mActivity;
    private LifecycleOwner lifecycleOwner;

    private boolean mIsPageDestroyed;

    private final Object mLock = new Object();

    private boolean mShouldConsumeAutoStartMode;
    private boolean mAutoStartModeEnabled;
    private Composition mComposition;
    private CompositionPlayer mCompositionPlayer;

    private boolean mIsSuspended;
    private View mRootView;
    private boolean mSkipAutoHideOverlayMode;

    private RealTimesSurfaceView mPlayerSurfaceView;
    private FadingProgressBar mFadingProgressBar;
    private ViewGroup mProgressBarOverlay;
    private TextView mProgressText;

    private EglCore mEglCore;
    private boolean mIsEglInitComplete = false;
    private EglWindowSurface mDisplaySurface;

    private StoryEditorHeaderView mStoryEditorHeaderView;
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorOverlayView mStoryEditorOverlayView;
    private StoryEditorConfigView mStoryEditorConfigView;
    private StoryEditorOverlayController mStoryEditorOverlayController;
    private StoryAudioOptionsController mStoryAudioOptionsController;
    private NavigationBarVisibilityController mNavigationBarVisibilityController;

    private GestureDetector mGestureDetector;
    private SurfaceHolder mSurfaceHolder;

    private boolean mIsUserSeeking;

    private boolean mIsPlaybackRequested;
    private boolean mIsPlaybackReady;

    private boolean mIsErrorState;

    private boolean mIsDisplayingError;

    private boolean mIsNetworkDisconnected;

    /**
     * Starts true: no playback has begun when the editor is created.
     */
    private boolean mIsPlaybackStopped = true;

    private boolean mIsPresentationPaused;

    private boolean mIsUserRequestedPause;

    private boolean mIsResumedAfterMusicPicker;

    private boolean mEditSlideTitle;
    private boolean mEditSlideDescrip;

    private MediaItem mRecordingAudioItem;
    private boolean mIsRecordingIntroDone;
    private int mCurrentRecordingMaxAmplitude;
    private Runnable mAnimateRecordingButtonRunnable;
    private HelperAsyncTask mSaveRecordingAsyncTask;

    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<>();
    private boolean mIsLoadingAudioTracks;
    private DefaultAudioPreparerTask mDefaultAudioTrackPreparer;
    private AudioTrackPreparerAsyncTask mAudioTracksPreparer;

    private final HashMap<String, MediaItem> mSelectedLocalTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedFeaturedTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedNarrationTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedBundledTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks = new HashMap<>();
    private final HashMap<String, MediaItem> mSelectedExternalTracks = new HashMap<>();
    private int mSelectedPhotoCnt;
    private int mSelectedVideoCnt;
    private int mDeselectedPhotoCnt;
    private int mDeselectedVideoCnt;

    private long mCurrentDuration;
    /**
     * -1 means the seek bar has not been updated yet.
     */
    private long mLastSeekBarUpdate = -1L;
    private long mPostrollStartPos;

    private boolean mIsPlaybackCompleted;
    private boolean mWasMusicPickerCanceled;
    private boolean mDidEditAudioTracks;
    private boolean mSaved;
    private boolean mSavedAs;
    private RealTimesGroup mMediaEntity;
    private CustomMediaTransferObserver mMediaTransferObserver;

    private boolean mSaveResetGroupOnCompositionResolve;
    private int mCompositionResolveRequestCnt;
    private CompositionAvailabilityValidatorAsyncTask mCompositionValidator;

    private boolean mUserHasConfirmedIntentionToExit;

    private boolean mShouldUpdateLastPlayedPosition;
    private boolean mIsSeekToPositionIssued;
    private int mSelectFilterCount;
    private int mSelectTransitionCount;
    private int mSelectContentCount;
    private int mSelectMusicCount;

    private boolean mWasPlayingPriorToSeek;
    private boolean mWasPausedBeforeEdit;

    private boolean mIsSpecialGroupType;

    private boolean mResetSurfaceSizeBeforePlayback;

    private Theme mLastSavedTheme;
    private RealTimesGroup mLastStableGroup;
    private Handler mRestartPlaybackOnDialogChangesHandler;
    private boolean mRestartPlaybackOnDialogDeactivated;

    private int mRemixCount;

    /**
     * -1, the value of POSITION_UNINITIALIZED, means no position has been stored.
     */
    private int mOnSuspendPosition = -1;
    private int mOnReleaseResourcesPosition = -1;
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;
    StoryEditorBroadcastEvent broadcastEvent = new StoryEditorBroadcastEvent();

    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private Runnable mStartPlaybackRunnable;

    private PowerManager.WakeLock mWakeLock;

    private int mSurfaceWidth;
    private int mSurfaceHeight;

    private int mVideoPlayCount = 1;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    private boolean mShouldRestartPlaybackOnStop;

    private boolean mIsInitialResolve = true;

    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    private StoryPlayer.StoryWatermarkPosition mWatermarkPosition;
    private ViewGroup mWatermarkOverlay;
    private ViewGroup mWatermarkOverlayBackupRef;

    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    private boolean mIsStoryEditorActive = true;

    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;


    private class CustomMediaTransferObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String notificationName, Object sender, Object argument) {

            if (notificationName.equals("transfer.state.change")) {
                Transfer transfer =  (Transfer)argument;
                if (isPageBoundToMediaEntity(transfer.getMediaItem())) {

                    // Only transfers whose type flags equal exactly 8 reach the cloud upload
                    // callbacks. States 5 and 6 both end as an upload failure. States not listed
                    // are ignored.
                    if (transfer.getTypeFlags() == 8) {
                        switch (transfer.getState()) {
                            case 2:
                                onCloudUploadStarted();
                                break;
                            case 4:
                                onCloudUploadCompleted();
                                break;
                            case 5: // intentional fall through
                            case 6:
                                onCloudUploadFailed();
                                break;
                        }

                    } else {
                        // Any other transfer type reacts only to state 4, the same state that
                        // counts as upload completion above.
                        if (transfer.getState() == 4) {
                            onTransferCompleted();
                        }
                    }
                }
            }

            // Runs for every notification, bound or not, so the base observer sees everything this
            // override sees.
            super.handleNotification(notificationName, sender, argument);
        }


    }

    // Runs only while the page is alive and the application is not finishing.
    private abstract class SafeRunnable implements Runnable {
        abstract void safeRun();

        @Override
        public final void run() {

            // Both checks run before every safeRun, so a runnable posted long before still sees
            // the current page and app state.
            if (mIsPageDestroyed) {
                return;
            }

            if (ApplicationState.getInstance().isFinishedOrDestroyed()) {
                return;
            }

            safeRun();
        }
    }

    /**
     * Runs the first runnable on a worker thread and the second on the UI thread after it
     * finishes. Both must be non-null. If the task is cancelled, AsyncTask skips onPostExecute, so
     * the UI runnable does not run.
     */
    private final class HelperAsyncTask extends AsyncTask<Void, Void, Void> {
        private Runnable mUiRunnable;
        private Runnable mBackgroundRunnable;

        HelperAsyncTask(Runnable backgroundRunnable, Runnable uiRunnable) {
            this.mBackgroundRunnable = backgroundRunnable;
            this.mUiRunnable = uiRunnable;
        }

        @Override
        protected Void doInBackground(Void... params) {
            this.mBackgroundRunnable.run();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            this.mUiRunnable.run();
        }
    }

    private void configRequestVoiceNarrationAudioTrack() {

        // The narration item is created before the permission check, so it exists on both paths.
        mRecordingAudioItem = RealTimesMediaItems.createNarrationItem(getBoundMediaEntity());

        ApplicationState applicationState = ApplicationState.getInstance();
        String permission = Manifest.permission.RECORD_AUDIO;
        if (applicationState.isPermissionGranted(permission)) {
            applicationState.requestPermission(permission, new PermissionRequestManager.PermissionResultCallback() {
                @Override
                public void onRequestCompleted(String[] permissions, boolean[] grantResults) {
                    // Only one permission is requested, so only the first result is checked.
                    if (grantResults[0]) {
                        // Delayed 300 ms inside a SafeRunnable, so the request is dropped if the
                        // page is destroyed or the app finishes meanwhile.
                        new Handler().postDelayed(new SafeRunnable() {
                            @Override
                            public void safeRun() {
                                requestVoiceNarrationAudioTrack();
                            }
                        }, 300);
                    }
                }
            });
        } else {
            requestVoiceNarrationAudioTrack();
        }

    }

    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        CompositionAvailabilityValidatorAsyncTask() {}

        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {

            RealTimesGroup mediaGroup= params[0];
            // Resolution may go ahead while offline if the group can play offline. This runs on a
            // background thread, and the result is handled on the UI thread.
            return NetworkMonitor.getInstance().isConnected() || mediaGroup.isPlayableInOfflineMode();
        }

        @Override
        protected void onPostExecute(Boolean connected) {
            if (connected) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    public StoryEditor( Activity activity, LifecycleOwner lifecycleOwner ) {
        mActivity = activity;
        this.lifecycleOwner = lifecycleOwner;
        this.mIsPageDestroyed = false;
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
        // Observers are matched by exact name string, so each name must stay identical to the one
        // used when posting.
        notificationCenter.addObserver(this, "com.altarel.nm.didConnect");
        notificationCenter.addObserver(this, "com.altarel.nm.didDisconnect");
        notificationCenter.addObserver(this, "app.screen_orientation_changed");
        notificationCenter.addObserver(this, "actvitiy.music_picker.did_finish");
        notificationCenter.addObserver(this, "activity.music_picker.canceled");
        notificationCenter.addObserver(this, "activity.external.music_picker.did_finish");
        notificationCenter.addObserver(this, "activity.external.music_picker.canceled");
        notificationCenter.addObserver(this, "activity.story.edit.scene.canceled");
        notificationCenter.addObserver(this, "activity.story.edit.scene.did_finish");
        notificationCenter.addObserver(this, "featuredtracks.activity.did_finish");
        notificationCenter.addObserver(this, "featuredtracks.activity.canceled");
    }

    private void applyTrack(MediaItem audioTrack,  Theme.AudioAssetType audioAssetType) {
        if (this.mStoryEditorConfigView == null) {
            return;
        }

        // Applied 330 ms later, the same value as CONFIG_APPLY_DELAY. SafeRunnable skips the
        // change if the page is gone by then.
        mStoryEditorConfigView.postDelayed(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    Theme theme = StoryEditor.this.getTheme();
                    String trackId = audioTrack.getGlobalPersistentID();
                    // Audio taken from a video is stored through setAudioFromVideo; every other
                    // asset type goes through setAudio with its type.
                    if (audioAssetType == Theme.AudioAssetType.ASSET_TYPE_VIDEO) {
                        theme.setAudioFromVideo(trackId);
                    } else {
                        theme.setAudio( trackId, audioAssetType );
                    }
                    // The theme is saved first and the engine reset second, once the new track is
                    // set on the theme.
                    StoryEditor.this.saveThemeSettings();
                    StoryEditor.this.resetEngineForCompositionChange();
                } catch (Exception e) {

                }

            }
        }, 330L);

    }

    private void checkWatermarkVisibility(RealTimesGroup group) {
        Theme theme = group.getTheme();
        theme.setLoaded(false);
        // Premium groups follow their own theme's watermark setting. All other groups follow the
        // global setting.
        if (group.getPremiumFlag()) {
            if (theme.hasWatermark()) {
                restoreWatermarkOverlay();
            } else {
                disableWatermarkOverlay();
            }
        } else if (IMPUtil.isWatermarkEnabled()) {
            restoreWatermarkOverlay();
        } else {
            disableWatermarkOverlay();
        }
    }

    private String composeTextForHeaderTitle() {
        // Returns an empty string rather than null, so callers can set the title directly.
        RealTimesGroup boundMediaEntity = getBoundMediaEntity();
        if (boundMediaEntity != null) {
            Theme themeObject = boundMediaEntity.getTheme();
            if (themeObject != null) {
                int selectedCount = themeObject.getSelectedSceneCount();
                int totalCount = themeObject.getSceneCount();
                // The format arguments are the selected scene count first, then the total scene
                // count.
                return getResources().getString(ResourceIds2.story_editor_header_title, selectedCount, totalCount);
            }
        }

        // An empty title is shown when there is no bound group or it has no theme.
        return "";
    }

    private void configAudioTracksDidCancelChange() {
        mStoryEditorConfigView.close();
        // Playback resumes only if it was not paused before the edit. A prepared player just
        // resumes; otherwise the engine is rebuilt.
        if (!mWasPausedBeforeEdit) {
            if (mIsPlaybackReady) {
                requestPlaybackInternal();
            } else {
                resetEngineForCompositionChange();
            }
        }
    }


    private void enableRecordingModeUi() {
        mStoryEditorControlsView.setRecordingMode();
        mStoryEditorConfigView.setRecordingMode(true);
    }

    private void enablePlayingModeUi() {
        mStoryEditorConfigView.setRecordingMode(false);
        mStoryEditorControlsView.setPlaybackMode();
    }


    private void deleteFeaturedTrack( @NonNull MediaItem track ) {
        // The file is deleted before the library entries. A failed file delete is only logged and
        // does not stop the library cleanup.
        deleteAudioFile( track );

        MediaLibrary library = MediaLibrary.getInstance();
        List<?> matchedEntities = library.queryEntitiesQuietly(MediaPropertyQuery.forGlobalPersistentId(track.getGlobalPersistentID()));

        for ( int i = 0; i < matchedEntities.size(); i++ ) {
            MediaItem item = (MediaItem) matchedEntities.get( i );
            // Only library entries with bit 0x4000 set in their device type mask are deleted.
            // Other entries sharing the same global id stay.
            if ( (item.getDeviceTypeMask() & 0x4000) != 0 ) {
                int deleted = library.deleteMediaEntitiesQuietly( Collections.singletonList( item ) );
                // Each call deletes a single-item list, so 1 means this entry was removed.
                if ( deleted == 1 ) {
                    RtLog2.info( "RP-RealTimes", "Removed audio track " + track.getTitle() + " from media library" );
                }
            }
        }
    }

    private void deleteAudioFile( @NonNull MediaItem track ) {
        URL assetUrl = track.getAssetUrl();
        if ( assetUrl != null ) {
            try {
                // Only file URLs are touched. Any exception is logged and not rethrown, and a
                // false result from delete() is silent.
                if ( assetUrl.isFile() ) {
                    File targetFile = assetUrl.toFile();
                    if ( targetFile != null ) {
                        if ( targetFile.delete() ) {
                            RtLog2.info( "RP-RealTimes", "Deleted audio file " + targetFile );
                        }
                    }
                }
            } catch ( Exception e ) {
                RtLog2.errorWithCause( "RP-RealTimes", "Deleting music file failed", e );
            }
        }
    }

    private void disableWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            // Pending position updates are removed before hiding, so a queued runnable cannot move
            // the hidden overlay.
            if (mUpdateWatermarkPositionRunnable != null) {
                mWatermarkOverlay.removeCallbacks(mUpdateWatermarkPositionRunnable);
            }
            mWatermarkOverlay.setVisibility(View.GONE);
            // Dropping the reference makes later calls no-ops until the overlay is restored.
            mWatermarkOverlay = null;
        }
    }

    private void dismissPlayer() {
        // Special group types finish the session with a result and never reach finishPlayer.
        if (mIsSpecialGroupType) {
            StoryPlayerSession.getInstance().finishWithResult();
            return;
        }
        RealTimesGroup group = getBoundMediaEntity();
        // Requires the hosting activity to be a StoryEditorActivity, or the cast throws
        // ClassCastException.
        StoryPlayerSession.getInstance().finishPlayer(group, (StoryEditorActivity)mActivity);
    }

    private synchronized boolean getIsEditingMode() {
        return this.mStoryEditorConfigView.isInEditMode();
    }

    private void executeCustomAction() {
        if (AppConfigHolder.getAppConfig().isCustomActionEnabled()) {
            StoryCustomAction action = CustomActionRegistry.getStoryAction();
            if (action != null) {
                broadcastEvent.incrementCustomActionCount();
                RealTimesGroup group = getBoundMediaEntity();
                String identifier = StoryPlayerSession.getInstance().getStoryId();
                StoryType storyType = StoryPlayerSession.getInstance().getStoryType();
                StoryGenerationType generationType = StoryPlayerSession.getInstance().getGenerationType();
                // The story type and generation type are passed as enum ordinals, so reordering
                // either enum's constants changes the values the action receives.
                action.execute(Story.fromStoryProxy(group.toStoryProxy(identifier,
                        storyType.ordinal(),
                        generationType.ordinal())));
            }

            // The player is dismissed whenever custom actions are enabled, even when no action is
            // registered.
            dismissPlayer();
        }
    }

    /**
     * Collects the distinct media items behind the scenes. Scenes without an item are skipped, so
     * an empty or item-less list gives an empty set.
     */
    private Set<MediaItem> extractMediaItems(List<SceneSelection> sceneSelections) {
        Set<MediaItem> mediaItems = new HashSet<>();
        for (SceneSelection sceneSelection : sceneSelections) {
            MediaItem item = sceneSelection.getScene().getMediaItem();
            if (item != null) {
                mediaItems.add(item);
            }
        }
        return mediaItems;
    }

    private void doEngineCleanup(boolean cleanupCompositionPlayer, boolean resetMediaPlayer) {
        // Same as the three-argument form with the last flag false.
        doEngineCleanup( cleanupCompositionPlayer, resetMediaPlayer, false );
    }

    private boolean doRestartPlaybackAfterDialogDeactivated(Object dialog) {
        return true;
    }

    /**
     * Safe to call from any thread: the work is moved to the UI thread.
     */
    private void dismissProgress( final boolean bStartPlaying) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hide();
                if (mProgressBarOverlay != null) {
                    // Text and bar state are reset only when the overlay was actually visible, so
                    // repeated calls do not reset twice.
                    if (mProgressBarOverlay.getVisibility() != View.GONE) {
                        mProgressBarOverlay.setVisibility(View.GONE);
                        mFadingProgressBar.setText(null);
                        mFadingProgressBar.reset();
                    }

                    // If the overlay view is null, bStartPlaying has no effect and playback is not
                    // started here.
                    if (bStartPlaying) {
                        setHeaderOptionsEnabled(true);
                        mStoryEditorConfigView.setConfigControlsEnabled(true);
                        // Posted rather than run directly, so playback starts after this runnable
                        // returns and the overlay is already gone.
                        mProgressBarOverlay.post(mStartPlaybackRunnable);
                    }
                }
            }
        });
    }

    private List<MediaItem> getNewItems() {
        List<MediaItem> res = new ArrayList<>();

        Set<Object> oldItems = new HashSet<>();

        if (mLastSavedTheme != null) {
            for (SceneSelection sceneSelection : mLastSavedTheme.getSceneSelections()) {
                oldItems.add(sceneSelection.getScene().getIdentifier());
            }

        }

        // With no saved theme, every selected scene counts as new. Scenes are compared by
        // identifier, and unselected scenes are never returned.
        for (SceneSelection sceneSelection : getBoundMediaEntity().getTheme().getSceneSelections()) {
            if (sceneSelection.isSelected() && !oldItems.contains(sceneSelection.getScene().getIdentifier())) {
                res.add(sceneSelection.getScene().getMediaItem());
            }
        }
        return res;
    }

    private Theme.AudioAssetType getAudioAssetType(String trackId) {
        Theme.AudioAssetType audioAssetType;

        // Precedence rule: an "external_track" prefix or an entry in the external map wins over
        // every other map, and the remaining maps are checked in this fixed order, so an id held
        // in several maps gets the first match. An id found nowhere throws
        // IllegalArgumentException, and a null id throws NullPointerException at startsWith.
        if (!trackId.startsWith("external_track") && !mSelectedExternalTracks.containsKey(trackId)) {
            if (mSelectedFeaturedTracks.containsKey(trackId)) {
                audioAssetType = Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
            } else if (mSelectedLocalTracks.containsKey(trackId)) {
                audioAssetType = Theme.AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
            } else if (mSelectedBundledTracks.containsKey(trackId)) {
                audioAssetType = Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
            } else if (mSelectedAudioFromVideoTracks.containsKey(trackId)) {
                audioAssetType = Theme.AudioAssetType.ASSET_TYPE_VIDEO;  // audio taken from a video uses the video type
            } else if (mSelectedNarrationTracks.containsKey(trackId)) {
                audioAssetType = Theme.AudioAssetType.ASSET_TYPE_NARRATION;
            } else {
                throw new IllegalArgumentException("unknown track");
            }
        } else {
            audioAssetType = Theme.AudioAssetType.ASSET_TYPE_EXTERNAL_TRACK;
        }
        return audioAssetType;
    }
}
