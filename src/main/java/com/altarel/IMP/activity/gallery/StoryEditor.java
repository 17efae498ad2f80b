/*
 * Runs a story editor page: it binds a story group, prepares its audio tracks and a playable
 * composition in the background, and plays that composition on an OpenGL surface. The usual order
 * is instantiate (inflate views), then bindGroup, then startMediaUrlResolving and
 * startCompositionInitialization, which start the audio track and connectivity tasks. Those lead
 * to requestResolvePlayableComposition, handleCompositionDidResolved and initCompositionPlayer,
 * with the player's onPrepared then triggering startVideoIfNeeded. User edits (music, filter,
 * transition, style, scenes, title slide, narration recording) change the bound group's theme,
 * save it with saveThemeSettings and rebuild the engine through resetEngineForCompositionChange.
 * Engine state is shared between the UI thread, background tasks and player callbacks and is
 * guarded by mLock, and destroy undoes the constructor's observer registrations and releases
 * views, tasks and the wake lock.
 */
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
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.annotation.MainThread;
import androidx.core.view.WindowInsetsCompat;
import app.media4.DeviceManager;
import app.media4.DeviceType;
import app.media4.DisplayUtils;
import app.media4.EditorAnalytics;
import app.media4.ExitNarrationPrompt;
import app.media4.ExternalTracks;
import app.media4.MediaLibrarySaveListener;
import app.media4.MediaPropertyPredicate;
import app.media4.NotificationCenter;
import app.media4.SortDescriptor;
import app.media4.StoryProxies;
import app.resources.DimenIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import com.altarel.IMP.configuration.AppConfig;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.eventtracker.realtimes.RTEventTrackerWrapper;
import com.altarel.IMP.eventtracker.realtimes.RealTimesCreator;
import com.altarel.IMP.exception.NotEnoughStorageException;
import com.altarel.IMP.externalMusic.ExternalMusicUtilsKt;
import com.altarel.IMP.imagemanager.ImageManager;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.UpdateOperation;
import com.altarel.IMP.realtimes.ACMCloudException;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.IMP.ui.text.TextAlignment;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.RealTimesContentFilterViewController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.sdksupport.StoryStyleFilter;
import com.altarel.realtimes.sdksupport.StoryStyleInfo;
import com.altarel.realtimes.sdksupport.StoryStyleTitleAlignment;
import com.altarel.realtimes.sdksupport.StoryStyleTransitions;
import com.altarel.transcoder.TranscodingException;
import core.GroupRegistry;
import java.util.Comparator;
import java.util.Date;
import java.util.concurrent.CancellationException;
import kotlin.Unit;
import app.media4.PreferenceStore;

/**
 * Page controller that receives callbacks from its surface, the frame Choreographer, the
 * composition player, the notification center, dialogs and navigation bar changes. Player
 * callbacks can arrive off the UI thread, so view updates are marshalled through runOnUiThread or
 * View.post. Views are assigned in inflateLayout, and most methods expect instantiate to have run
 * before they are called.
 */
public final class StoryEditor
        implements SurfaceHolder.Callback,
        Choreographer.FrameCallback, PrepareListener, SeekCompletionListener, PlaybackListener,
        MediaErrorListener, RealTimesGroup.ProgressHandler, FrameSaveListener,
        RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationHandler,
        CoachMarkPopover.CompletionHandler, MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener,
        WindowInsetsChangeListener {

    /**
     * Preference key read by shouldShowCoachmarkPopover and set to true by
     * startCompositionInitialization once the coachmark is scheduled. Those methods use the same
     * literal string, so both places must change together if the key changes.
     */
    public static final String SHOULD_SKIP_RT_CREATOR_COACHMARK_POPUP_PREF_NAME = "rtcreator.should.skip.coachmark.popup";
    private static final long CONFIG_APPLY_DELAY = 330L;
    private static final long FIVE_SECONDS_MILIS = 5000L;
    private static final long PROGRESS_FADE_OUT_ANIM_DURATION = 150L;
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

    /**
     * Request code passed to startActivityForResult when scenes are edited by an external activity
     * in onEditedScenes.
     */
    public static final int STORY_EDIT_SCENES_RESULT = 256;

    /**
     * Selects how shared callbacks behave: onPrepared, requestPause, onPlaybackStopped and the tap
     * and back handlers act differently while a voice narration is being recorded. setCurrentMode
     * swaps the matching UI.
     */
    private enum PlayerMode {
        PLAYING,
        VOICE_RECORDING
    }

    private Activity mActivity;
    private LifecycleOwner lifecycleOwner;

    private boolean mIsPageDestroyed;

    /**
     * Monitor for engine state touched from several threads: the player, EGL objects, the error
     * flags, the resolve request counter and the audio-loading flag. It is also the wait object
     * used while a resolved composition waits for audio tracks to finish loading.
     */
    private final Object mLock = new Object();

    /**
     * True when bindGroup ran without auto start; it stays true until the user presses play. While
     * it is set, a lost connection or a resume shows the startup overlay instead of starting
     * playback.
     */
    private boolean mShouldConsumeAutoStartMode;
    private boolean mAutoStartModeEnabled;
    private Composition mComposition;
    /**
     * Null whenever the engine is torn down by doEngineCleanup or resetEngineForResourceRelease,
     * so nearly every caller checks it before use.
     */
    private CompositionPlayer mCompositionPlayer;

    /**
     * Set by suspendPresentation and cleared by resumePresentationAfterSuspend;
     * handleCompositionDidResolved ignores results that arrive while it is set.
     */
    private boolean mIsSuspended;
    private View mRootView;
    private boolean mSkipAutoHideOverlayMode;

    private RealTimesSurfaceView mPlayerSurfaceView;
    private FadingProgressBar mFadingProgressBar;
    private ViewGroup mProgressBarOverlay;
    private TextView mProgressText;

    private EglCore mEglCore;
    /**
     * Set only by initEgl and cleared when doEngineCleanup releases the surface, so the next
     * initCompositionPlayer builds a fresh EGL context on the new surface.
     */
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

    /**
     * Playback starts only when this request flag and mIsPlaybackReady are both true and a player
     * exists (see startVideoIfNeeded). A request made before onPrepared is therefore honoured once
     * the player reports ready.
     */
    private boolean mIsPlaybackRequested;
    private boolean mIsPlaybackReady;

    /**
     * Set when the last composition resolve failed with anything other than a cancellation;
     * handlePlaybackAction then re-runs URL resolving instead of just playing.
     */
    private boolean mIsErrorState;

    /**
     * Stops error dialogs from stacking: onError and onDismissableError return early while a
     * dialog is up, and the dialog's completion handler clears the flag.
     */
    private boolean mIsDisplayingError;

    /**
     * When true, the next initPlayback restarts composition initialization instead of showing
     * progress and playing.
     */
    private boolean mIsNetworkDisconnected;

    /**
     * Starts true, is cleared by onPlaybackStarted and is set again by onPlaybackStopped.
     * surfaceChanged resizes immediately only while playback is running.
     */
    private boolean mIsPlaybackStopped = true;

    private boolean mIsPresentationPaused;

    /**
     * Remembers whether the latest pause came from the user, since only user pauses show the
     * paused overlay (playback) or the recording-paused overlay (recording).
     */
    private boolean mIsUserRequestedPause;

    /**
     * Set by music picker finish or cancel notifications, so resumePresentationAfterPause and
     * resumePresentationAfterSuspend take the music-picker path on return.
     */
    private boolean mIsResumedAfterMusicPicker;

    private boolean mEditSlideTitle;
    private boolean mEditSlideDescrip;

    /**
     * Narration item being recorded. It is created in configRequestVoiceNarrationAudioTrack, its
     * asset URL becomes the composition narration in resetEngineForRecordingMode, and it is
     * cleared by resetEngineForCompositionChange.
     */
    private MediaItem mRecordingAudioItem;
    private boolean mIsRecordingIntroDone;
    private int mCurrentRecordingMaxAmplitude;
    private Runnable mAnimateRecordingButtonRunnable;
    private HelperAsyncTask mSaveRecordingAsyncTask;

    /**
     * The same list object is handed to AudioTrackPreparerAsyncTask, which fills it on a
     * background thread; startCompositionInitialization clears it under mLock before each run.
     */
    private final ArrayList<MediaItem> mAvailableTracks = new ArrayList<>();
    private boolean mIsLoadingAudioTracks;
    private DefaultAudioPreparerTask mDefaultAudioTrackPreparer;
    private AudioTrackPreparerAsyncTask mAudioTracksPreparer;

    /**
     * These maps are keyed by global persistent id and record where a track came from;
     * getAudioAssetType looks an id up in them to pick the asset type, and removeAudioTrack uses
     * them to decide how a removal is cleaned up.
     */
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

    /**
     * Composition duration in milliseconds, captured in onPrepared and reported in whole seconds
     * by reportRealTimesCreatorEvent.
     */
    private long mCurrentDuration;
    /**
     * Frame time in nanoseconds of the last throttled update in doFrame, which fires at most once
     * every 100 ms.
     */
    private long mLastSeekBarUpdate = -1L;
    /**
     * Position in milliseconds where the postroll begins; from it onward the watermark is hidden.
     */
    private long mPostrollStartPos;

    private boolean mIsPlaybackCompleted;
    private boolean mWasMusicPickerCanceled;
    private boolean mDidEditAudioTracks;
    private boolean mSaved;
    private boolean mSavedAs;
    private RealTimesGroup mMediaEntity;
    private CustomMediaTransferObserver mMediaTransferObserver;

    /**
     * Set after a save-as that reset the scene selection, so the next composition resolve saves
     * the resolved group into the media library once.
     */
    private boolean mSaveResetGroupOnCompositionResolve;
    /**
     * Count of composition resolves still in flight. Only the callback that brings it back to zero
     * is applied, so with two overlapping requests the first result is skipped and the second is
     * used.
     */
    private int mCompositionResolveRequestCnt;
    private CompositionAvailabilityValidatorAsyncTask mCompositionValidator;

    private boolean mUserHasConfirmedIntentionToExit;

    /**
     * Becomes true once playback has passed five seconds; destroy then stamps the group's
     * last-played and modification dates.
     */
    private boolean mShouldUpdateLastPlayedPosition;
    /**
     * Marks that a seek was issued by this class (after a user seek, a suspend or a resource
     * release). onSeekComplete only reacts while it is set, and controls stay disabled on start
     * until it clears.
     */
    private boolean mIsSeekToPositionIssued;
    private int mSelectFilterCount;
    private int mSelectTransitionCount;
    private int mSelectContentCount;
    private int mSelectMusicCount;

    /**
     * Whether playback was running before a seek or a presentation pause, so onSeekComplete can
     * resume it. The music-picker return path forces it to true.
     */
    private boolean mWasPlayingPriorToSeek;
    /**
     * Recorded when the config view enters edit mode (or when a filter or transition is picked
     * while playing) and decides whether playback restarts after the edit.
     */
    private boolean mWasPausedBeforeEdit;

    /**
     * True for GalleryRealTimesGroupWithSpinner groups; most engine, EGL and composition paths
     * return early for them, and back or tap simply dismiss the player.
     */
    private boolean mIsSpecialGroupType;

    /**
     * Set when the surface changes size while nothing is playing; mStartPlaybackRunnable applies
     * the size on the next start.
     */
    private boolean mResetSurfaceSizeBeforePlayback;

    /**
     * Copy of the theme at the last save; hasUnsavedChanges and getNewItems compare the current
     * theme against it.
     */
    private Theme mLastSavedTheme;
    /**
     * Snapshot of the group taken before the first scene edit since the last successful resolve.
     * Exit saves prefer it over the bound group, and a valid composition clears it.
     */
    private RealTimesGroup mLastStableGroup;
    private Handler mRestartPlaybackOnDialogChangesHandler;
    /**
     * Set when pauseForDialog paused playback, so dialogDidDeactivated knows to restart it.
     */
    private boolean mRestartPlaybackOnDialogDeactivated;

    private int mRemixCount;

    /**
     * Position in milliseconds saved by pausePresentation; -1 means no seek is pending.
     * onPlaybackStarted seeks there once and resets it.
     */
    private int mOnSuspendPosition = -1;
    /**
     * Position saved when the player gave up its resources; -1 means none. onPlaybackStarted seeks
     * there and resets it.
     */
    private int mOnReleaseResourcesPosition = -1;
    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;
    /**
     * Analytics accumulator shared with the config view; onEditedScenes may replace it with the
     * content filter's copy, and destroy reports it.
     */
    StoryEditorBroadcastEvent broadcastEvent = new StoryEditorBroadcastEvent();

    /**
     * These three runnables are built in inflateLayout and set to null in destroy, so posts made
     * after destroy would carry null.
     */
    private Runnable mDoPauseRunnable;
    private Runnable mDoPlayRunnable;
    private Runnable mStartPlaybackRunnable;

    /**
     * Wake lock handed to prepareAsync; startCompositionInitialization replaces it when it is null
     * or not held, and destroy releases it.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Surface size from surfaceChanged. UpdateWatermarkPositionRunnable.setSurfacePosition
     * overwrites it with the playback size, and both setNewSurfaceSize and watermark placement
     * read it.
     */
    private int mSurfaceWidth;
    private int mSurfaceHeight;

    /**
     * Starts at 1 for the first play; it grows on each replay after completion and on each
     * composition rebuild, and is reset to 1 with the other analytics counters.
     */
    private int mVideoPlayCount = 1;

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;

    /**
     * Set when a composition change tears down a live player; the following onPlaybackStopped
     * consumes it to restart initialization instead of treating the stop as completion.
     */
    private boolean mShouldRestartPlaybackOnStop;

    /**
     * True until the first composition resolve has been handled; while true hasUnsavedChanges
     * returns false and the resolve path registers the group and records the saved baseline.
     */
    private boolean mIsInitialResolve = true;

    /**
     * Set after a save-as that changed premium options or reset the scenes, so the next resolve
     * refreshes the saved baseline from the resolved group.
     */
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;

    private StoryPlayer.StoryWatermarkPosition mWatermarkPosition;
    /**
     * Current watermark view, or null when it is disabled. The backup reference keeps the inflated
     * view so restoreWatermarkOverlay can bring it back.
     */
    private ViewGroup mWatermarkOverlay;
    private ViewGroup mWatermarkOverlayBackupRef;

    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    /**
     * False while a dialog covers the editor; onPlaybackStarted pauses again and onSeekComplete
     * does not resume while it is false.
     */
    private boolean mIsStoryEditorActive = true;

    private int mTrimCount = 0;
    private int mDuplicateSceneCount = 0;


    /**
     * Transfer observer that filters "transfer.state.change" notifications for the bound group.
     * Transfers whose type flags equal 8 are routed by state code to the cloud-upload handlers;
     * any other transfer only reports state 4 to onTransferCompleted. The superclass still
     * receives every notification afterwards.
     */
    private class CustomMediaTransferObserver extends MediaTransferObserver {

        @Override
        public void handleNotification(String notificationName, Object sender, Object argument) {

            if (notificationName.equals("transfer.state.change")) {
                Transfer transfer =  (Transfer)argument;
                // Filters by global persistent id prefix, so transfers for other groups are passed
                // straight to the superclass.
                if (isPageBoundToMediaEntity(transfer.getMediaItem())) {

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
                        if (transfer.getState() == 4) {
                            onTransferCompleted();
                        }
                    }
                }
            }

            super.handleNotification(notificationName, sender, argument);
        }


    }

    // Runs only while the page is alive and the application is not finishing.
    private abstract class SafeRunnable implements Runnable {
        abstract void safeRun();

        @Override
        public final void run() {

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
     * Runs one runnable on the AsyncTask background thread and, when it finishes, another on the
     * UI thread; handleCommitRecordingAction uses it to save a recording and then rebuild the
     * engine.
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

        // Built before any permission step so requestVoiceNarrationAudioTrack can read its id and
        // asset URL whichever branch runs.
        mRecordingAudioItem = RealTimesMediaItems.createNarrationItem(getBoundMediaEntity());

        ApplicationState applicationState = ApplicationState.getInstance();
        String permission = Manifest.permission.RECORD_AUDIO;
        if (applicationState.isPermissionGranted(permission)) {
            applicationState.requestPermission(permission, new PermissionRequestManager.PermissionResultCallback() {
                @Override
                public void onRequestCompleted(String[] permissions, boolean[] grantResults) {
                    if (grantResults[0]) {
                        // The retry is delayed 300 ms and wrapped in a SafeRunnable so it is
                        // dropped if the page has been destroyed meanwhile.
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

    /**
     * Background check run by startCompositionInitialization. It yields true when the network is
     * connected or the group can play offline, and onPostExecute then either starts the
     * composition resolve or shows the not-connected alert.
     */
    private final class CompositionAvailabilityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        CompositionAvailabilityValidatorAsyncTask() {}

        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {

            RealTimesGroup mediaGroup= params[0];
            // The connectivity check runs in doInBackground so it does not block the UI thread.
            return NetworkMonitor.getInstance().isConnected4() || mediaGroup.isPlayableInOfflineMode();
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

    /**
     * Registers for network, orientation, music picker, scene editor and featured-track
     * notifications; destroy removes exactly this set, so both lists must change together.
     */
    public StoryEditor( Activity activity, LifecycleOwner lifecycleOwner ) {
        mActivity = activity;
        this.lifecycleOwner = lifecycleOwner;
        this.mIsPageDestroyed = false;
        NotificationCenter notificationCenter = NotificationCenter.getInstance();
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

    /**
     * Applies a chosen track to the theme after a 330 ms delay on the config view's queue. Video
     * tracks go through setAudioFromVideo and every other type through setAudio with its asset
     * type, followed by saving and an engine rebuild. Returns at once when the config view is
     * missing, and any exception silently skips the remaining steps.
     */
    private void applyTrack(MediaItem audioTrack,  Theme.AudioAssetType audioAssetType) {
        if (this.mStoryEditorConfigView == null) {
            return;
        }

        mStoryEditorConfigView.postDelayed(new SafeRunnable() {
            @Override
            public void safeRun() {
                try {
                    Theme theme = StoryEditor.this.getTheme();
                    String trackId = audioTrack.getGlobalPersistentID();
                    if (audioAssetType == Theme.AudioAssetType.ASSET_TYPE_VIDEO) {
                        theme.setAudioFromVideo(trackId);
                    } else {
                        theme.setAudio( trackId, audioAssetType );
                    }
                    StoryEditor.this.saveThemeSettings();
                    StoryEditor.this.resetEngineForCompositionChange();
                } catch (Exception e) {

                }

            }
        }, 330L);

    }

    /**
     * Premium groups follow the theme's own watermark flag; other groups follow the global
     * watermark setting. The theme is marked not loaded first.
     */
    private void checkWatermarkVisibility(RealTimesGroup group) {
        Theme theme = group.getTheme();
        theme.setLoaded(false);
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

    /**
     * Builds the header title from the selected and total scene counts, for example 8 and 12 for a
     * story showing 8 of its 12 scenes. Returns an empty string when there is no bound group or
     * theme.
     */
    private String composeTextForHeaderTitle() {
        RealTimesGroup boundMediaEntity = getBoundMediaEntity();
        if (boundMediaEntity != null) {
            Theme themeObject = boundMediaEntity.getTheme();
            if (themeObject != null) {
                int selectedCount = themeObject.getSelectedSceneCount();
                int totalCount = themeObject.getSceneCount();
                return getResources().getString(ResourceIds2.story_editor_header_title, selectedCount, totalCount);
            }
        }

        return "";
    }

    /**
     * Undoes the edit pause after an audio change is abandoned. If playback was running before the
     * edit, it resumes on a ready player or rebuilds the engine otherwise; if it was paused, it
     * stays paused.
     */
    private void configAudioTracksDidCancelChange() {
        mStoryEditorConfigView.close();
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


    /**
     * Deletes the track file, then removes library entries with the same global id whose device
     * type mask has bit 0x4000 set. Entries without that bit are kept, and the log line appears
     * only when the delete call reports exactly one removal.
     */
    private void deleteFeaturedTrack( @NonNull MediaItem track ) {
        deleteAudioFile( track );

        MediaLibrary library = MediaLibrary.getInstance();
        List<?> matchedEntities = library.queryEntitiesQuietly(MediaPropertyQuery.forGlobalPersistentId(track.getGlobalPersistentID()));

        for ( int i = 0; i < matchedEntities.size(); i++ ) {
            MediaItem item = (MediaItem) matchedEntities.get( i );
            if ( (item.getDeviceTypeMask() & 0x4000) != 0 ) {
                int deleted = library.deleteMediaEntitiesQuietly( Collections.singletonList( item ) );
                if ( deleted == 1 ) {
                    RtLog2.info( "RP-RealTimes", "Removed audio track " + track.getTitle() + " from media library" );
                }
            }
        }
    }

    /**
     * Only file URLs are deleted; a missing URL does nothing, and exceptions are logged rather
     * than thrown so track removal carries on.
     */
    private void deleteAudioFile( @NonNull MediaItem track ) {
        URL assetUrl = track.getAssetUrl();
        if ( assetUrl != null ) {
            try {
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

    /**
     * Removes any pending position update and hides the overlay, then nulls the field so later
     * show calls skip it; the backup reference still holds the view for restoreWatermarkOverlay.
     */
    private void disableWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            if (mUpdateWatermarkPositionRunnable != null) {
                mWatermarkOverlay.removeCallbacks(mUpdateWatermarkPositionRunnable);
            }
            mWatermarkOverlay.setVisibility(View.GONE);
            mWatermarkOverlay = null;
        }
    }

    /**
     * Special groups end the session with a result; other groups finish the player with the bound
     * group and the hosting StoryEditorActivity, so mActivity must be that type here.
     */
    private void dismissPlayer() {
        if (mIsSpecialGroupType) {
            StoryPlayerSession.getInstance().finishWithResult();
            return;
        }
        RealTimesGroup group = getBoundMediaEntity();
        StoryPlayerSession.getInstance().finishPlayer(group, (StoryEditorActivity)mActivity);
    }

    /**
     * Synchronized on this and reads the config view without a null check, so callers must run
     * before destroy clears things.
     */
    private synchronized boolean getIsEditingMode() {
        return this.mStoryEditorConfigView.isInEditMode();
    }

    /**
     * With custom actions enabled, the player is dismissed whether or not an action is registered.
     * A registered action receives the group converted to a Story using the session's id, type and
     * generation type.
     */
    private void executeCustomAction() {
        if (AppConfigHolder.getAppConfig().isCustomActionEnabled()) {
            StoryCustomAction action = CustomActionRegistry.getStoryAction();
            if (action != null) {
                broadcastEvent.incrementCustomActionCount();
                RealTimesGroup group = getBoundMediaEntity();
                String identifier = StoryPlayerSession.getInstance().getStoryId();
                StoryType storyType = StoryPlayerSession.getInstance().getStoryType();
                StoryGenerationType generationType = StoryPlayerSession.getInstance().getGenerationType();
                action.execute(Story.fromStoryProxy(group.toStoryProxy(identifier,
                        storyType.ordinal(),
                        generationType.ordinal())));
            }

            dismissPlayer();
        }
    }

    /**
     * Collects the media item behind each scene segment into a set, so duplicated scenes of the
     * same item count once and segments without an item are skipped.
     */
    private Set<MediaItem> extractMediaItems(List<SceneSelection> sceneSelections) {
        Set<MediaItem> mediaItems = new HashSet<>();
        for (SceneSelection sceneSelection : sceneSelections) {
            MediaItem item = sceneSelection.getSegment().getMediaItem();
            if (item != null) {
                mediaItems.add(item);
            }
        }
        return mediaItems;
    }

    private void doEngineCleanup(boolean cleanupCompositionPlayer, boolean resetMediaPlayer) {
        doEngineCleanup( cleanupCompositionPlayer, resetMediaPlayer, false );
    }

    /**
     * Always true, so dialogDidDeactivated restarts playback for any dialog sender.
     */
    private boolean doRestartPlaybackAfterDialogDeactivated(Object dialog) {
        return true;
    }

    /**
     * Runs on the UI thread. It always hides the overlay view, and resets the progress bar only if
     * it is visible. When bStartPlaying is true it re-enables header and config controls and posts
     * mStartPlaybackRunnable, which is what actually starts the player after preparation.
     */
    private void dismissProgress( final boolean bStartPlaying) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hide();
                if (mProgressBarOverlay != null) {
                    if (mProgressBarOverlay.getVisibility() != View.GONE) {
                        mProgressBarOverlay.setVisibility(View.GONE);
                        mFadingProgressBar.setText(null);
                        mFadingProgressBar.reset();
                    }

                    if (bStartPlaying) {
                        setHeaderOptionsEnabled(true);
                        mStoryEditorConfigView.setConfigControlsEnabled(true);
                        mProgressBarOverlay.post(mStartPlaybackRunnable);
                    }
                }
            }
        });
    }

    /**
     * Returns items from selected scenes whose segment cache key was absent from the last saved
     * theme. For example, if the saved theme had keys A and B and the current selection is B and
     * C, only C's item is returned. With no saved theme every selected item counts as new.
     */
    private List<MediaItem> getNewItems() {
        List<MediaItem> res = new ArrayList<>();

        Set<Object> oldItems = new HashSet<>();

        if (mLastSavedTheme != null) {
            for (SceneSelection sceneSelection : mLastSavedTheme.getSceneSelections()) {
                oldItems.add(sceneSelection.getSegment().getCacheKey());
            }

        }

        for (SceneSelection sceneSelection : getBoundMediaEntity().getTheme().getSceneSelections()) {
            if (sceneSelection.isSelected() && !oldItems.contains(sceneSelection.getSegment().getCacheKey())) {
                res.add(sceneSelection.getSegment().getMediaItem());
            }
        }
        return res;
    }

    /**
     * Ids starting with "external_track" or found in the external map are external. Otherwise the
     * maps are checked in order: featured, local, bundled, audio-from-video, narration. An id in
     * none of them throws IllegalArgumentException, which the callers' catch blocks absorb.
     */
    private Theme.AudioAssetType getAudioAssetType(String trackId) {
        Theme.AudioAssetType audioAssetType;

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

    /**
     * A save-as result is bound to the page only when it is a saved story, but its watermark
     * visibility is checked in both cases.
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
     * Reports no changes before the first resolve completes. After that, compares the last saved
     * theme with the stable snapshot if one exists, or with the bound group otherwise; a missing
     * saved theme counts as a change.
     */
    private boolean hasUnsavedChanges() {
        RealTimesGroup boundMediaEntity = getBoundMediaEntity();
        if (mIsInitialResolve) {
            return false;
        } else {
            RealTimesGroup stableGroup = (mLastStableGroup != null) ? mLastStableGroup : boundMediaEntity;
            return (mLastSavedTheme == null) || !mLastSavedTheme.isSameAs(stableGroup.getTheme());
        }
    }

    /**
     * Rebuilds a group from the edited Story returned by the scene editor and starts a new gallery
     * presentation with it as the only entity.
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
     * Both counters pass a fixed media-type mask to getSelectedItemsNumberByType.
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
                        // An item is counted once if its media type shares any bit with the mask,
                        // however many bits match.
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
     * Maps the theme's audio asset type to an analytics label; any type not listed, local tracks
     * included, falls to the personal label. Returns null when no group is bound.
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
     * Picks a unit and an amount for the wait message. For example, 45 gives "45" seconds, 60
     * gives the single-unit text with minute, 90 gives ceil(90/60) = 2 minutes, 3600 gives one
     * hour, and 5400 gives "1.5" hours via %.1f.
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
                // Type 1 expects the seconds as a Long; any other value is treated as 0 seconds.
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

    /**
     * onDown returns true because GestureDetector drops the rest of a gesture when onDown declines
     * it, which would stop taps and double taps from being reported.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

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

    private void handleShareAction() {
        performShareAction();
    }

    /**
     * Double taps only act in playback mode, so they do nothing while a narration is recorded.
     */
    private void handleDoubleTap(MotionEvent event) {
        if (mPlayerMode == PlayerMode.PLAYING) {
            toggleAspectMode();
        }
    }

    /**
     * A tap first tries to close the config view, and the overlay is toggled only if nothing was
     * closed. Taps are ignored for special groups and during recording.
     */
    private void handleSingleTap() {
        if (mIsSpecialGroupType) {
            return;
        }

        if (mPlayerMode == PlayerMode.PLAYING && !mStoryEditorConfigView.close()) {
            toggleOverlay();
        }
    }

    /**
     * Pauses without marking it as user-requested and opens the watermark dialog; passing false
     * selects the dialog with once and forever options.
     */
    private void handleWatermarkClick() {
        requestPause(false);
        showRemoveWatermarkAlert(false);
    }

    /**
     * This helper and the ones after it post their overlay change to the UI thread because player
     * callbacks can call them from other threads.
     */
    private void hideRecordingPausedOverlay() {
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

    /**
     * The field is re-checked inside the post because disableWatermarkOverlay or destroy may null
     * it before the queued runnable runs.
     */
    private void hideWatermarkOverlay() {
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
        // Registers this class as the surface callback, so surfaceCreated, surfaceChanged and
        // surfaceDestroyed drive EGL and player setup.
        mPlayerSurfaceView.getHolder().addCallback(this);
        mPlayerSurfaceView.setZOrderOnTop(false);
        mPlayerSurfaceView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleSingleTap();
            }
        });
        mPlayerSurfaceView.setOnDoubleTapListener(this);

        AppConfig config = AppConfigHolder.getAppConfig();
        // With the watermark disabled in config the overlay stays null, and every later watermark
        // call becomes a no-op.
        if (config.isWatermarkEnabled()) {
            mWatermarkOverlay = rootView.findViewById(ResourceIds.watermarkOverlay);
            inflater.inflate(config.getWatermarkLayout(), mWatermarkOverlay, true);
            mWatermarkPosition = config.getWatermarkPosition();

            // The value from getOutputQuality is used as a drawable resource id for the watermark
            // image; zero or a missing image view leaves the inflated default.
            int res2 = config.getOutputQuality();
            ImageView watermarkX = mWatermarkOverlay.findViewById(ResourceIds.watermarkImage);
            if ((res2 != 0) && (watermarkX != null)) {
                watermarkX.setImageDrawable(mActivity.getDrawable(res2));
            }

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

        // Kept even when the live reference is later nulled, so restoreWatermarkOverlay can
        // reattach the same view.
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
        // UNSET until the first onPrepared sets PREPARED, which mStartPlaybackRunnable requires
        // before starting.
        mStoryEditorControlsView.setPlaybackState(PlaybackState.UNSET);
        mGestureDetector = new GestureDetector(mActivity, new GestureListener());
        // Root-view touches go through the gesture detector; the surface view has its own click
        // and double-tap handling.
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

        // Used to resume after edits: plays again on a ready player or rebuilds the engine
        // otherwise, and is skipped if the page was destroyed.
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

        // Starts the player only from PAUSED or PREPARED and never for special groups. A surface
        // size change recorded while stopped is applied first, and a paused presentation keeps the
        // player from starting.
        mStartPlaybackRunnable = new Runnable() {
            @Override
            public void run() {
                if (!mIsSpecialGroupType && (mCompositionPlayer != null) && (mStoryEditorControlsView != null)) {
                    PlaybackState currentState = mStoryEditorControlsView.getPlaybackState();
                    if ((currentState == PlaybackState.PAUSED) || (currentState == PlaybackState.PREPARED)) {

                        RtLog2.debug("RP-RealTimes", "Requesting system garbage collection..");
                        System.gc();

                        if (mResetSurfaceSizeBeforePlayback) {
                            mResetSurfaceSizeBeforePlayback = false;
                            setNewSurfaceSize();
                        }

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

        // Header options stay disabled until dismissProgress(true) or setControlsEnabled(true)
        // turns them on once playback is ready.
        setHeaderOptionsEnabled(false);
        mNavigationBarVisibilityController = new NavigationBarVisibilityController(rootView, this);
        mStoryEditorOverlayController = new StoryEditorOverlayController(mNavigationBarVisibilityController);
        return rootView;
    }

    /**
     * Needs the surface holder from surfaceCreated; without it nothing happens and the completion
     * flag stays false. Runs under mLock so it cannot race doEngineCleanup clearing the EGL
     * fields.
     */
    private void initEgl() {
        synchronized (mLock) {
            if (mIsSpecialGroupType) {
                return;
            }

            if (!mIsEglInitComplete && mSurfaceHolder != null) {
                mEglCore = new EglCore(null, 3);
                mDisplaySurface = new EglWindowSurface(mEglCore, mSurfaceHolder.getSurface(), true, false);
                mDisplaySurface.makeCurrent(false);

                GLES20.glDisable(GLES20.GL_DEPTH_TEST);
                GLES20.glDisable(GLES20.GL_CULL_FACE);
                EglCore.checkGlError("Main Activity EGL check");

                mIsEglInitComplete = true;
            }
        }
    }

    private void initCompositionPlayer() {
        // Reads whether the application is finishing or destroyed; no player is created in that
        // case.
        boolean isImmersive = ApplicationState.getInstance().isFinishedOrDestroyed();
        synchronized(mLock) {
            if (mIsSpecialGroupType || isImmersive) {
                return;
            }

            // A second call returns without creating another player, so callers may call this
            // whenever a composition or surface becomes available.
            if (mCompositionPlayer != null || (mComposition == null && mDisplaySurface == null)) {
                return;
            }

            // EGL is initialized lazily here; if there is still no surface the method logs and
            // returns, and surfaceCreated calls it again later.
            if (!mIsEglInitComplete) {
                initEgl();
            }
            if (!mIsEglInitComplete) {
                RtLog2.warn("RP-RealTimes", "InitCompositionPlayer skipping init since EGL init is not complete!");
                return;
            }

            mCompositionPlayer = new CompositionPlayer(mDisplaySurface, mComposition, mActivity);
            mCompositionPlayer.setOptions(this);
            mCompositionPlayer.setRenderer(this);
            // Preparation is asynchronous and ends in onPrepared; the listeners set here route
            // progress, errors, seeks and playback state back to this class.
            mCompositionPlayer.prepareAsync(mWakeLock);
            mCompositionPlayer.setProgressListener(this);
            mCompositionPlayer.setSource(this);
            mCompositionPlayer.setResumeListener(this);

            // Starts the frame loop; doFrame re-posts itself while a player exists, and
            // doEngineCleanup removes it.
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    /**
     * Applies a composition resolve result only when it is the last one outstanding, the page is
     * live, not suspended, and still bound to the same group. A valid result becomes mComposition
     * and creates the player; errors are mapped to player error codes and the engine is reset. A
     * cancellation is logged and leaves no error state and no player.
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
            synchronized (mLock) {
                mIsErrorState = false;
            }
            mStoryEditorConfigView.setAudioTracks(mAvailableTracks, resolvedGroup.getTheme().getAudioGpid());

            // A composition with no error needs no error handling, so the method falls through to
            // the valid-composition path below.
            if (composition != null && error == null) {
                // nothing to do here
            } else {
                if (error != null && error instanceof CancellationException) {
                    RtLog2.warn("RP-RealTimes", "Composition preparation was cancelled");
                } else {
                    synchronized (mLock) {
                        mIsErrorState = true;
                    }
                }

                if (mIsErrorState) {
                    // The wrapper may hold a null player here; it only carries the producer type
                    // for the error dialogs.
                    MediaProducerWrapper wrapper = new MediaProducerWrapper(mCompositionPlayer);

                    // Transcoding errors map to -2008, cloud errors with a composition to the
                    // dismissable -2009 path, storage errors to -2010, and anything else to -2006;
                    // onError turns these into specific messages.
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

                    resetEngineForCleanStart(false);
                }
            }

            if (validComposition) {
                // A successful resolve ends the edit session's snapshot, so the next scene edit
                // captures a fresh stable copy.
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

    /**
     * A composition that is present but disabled shows an information dialog first;
     * handleCompositionDidResolved runs after the dialog closes, whatever button was used.
     */
    private void handlePostResolveCompositionAvailabilityCheck(final RealTimesGroup resolvedGroup, final Composition composition, final Throwable error) {
        if ((composition != null) && !composition.isEnabled()) {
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

    /**
     * Marks playback as requested and returns whether it actually started. A user seek in progress
     * returns false without requesting anything. A disconnected state restarts initialization
     * instead, and the screen keep-on flag is dropped when playback could not start.
     */
    private boolean initPlayback() {
        if (mIsUserSeeking) {
            // Exit if we're seeking to another position.
            return false;
        }

        setKeepScreenOn(true);

        mIsPlaybackCompleted = false;
        mIsPlaybackRequested = true;

        // The image cache is cleared before each playback attempt, as it is before each
        // composition resolve.
        ImageManager.getInstance().clearCache();

        if (mIsNetworkDisconnected) {
            startCompositionInitialization();
            return false;
        }

        showProgress(true);

        boolean playbackInitialized = startVideoIfNeeded();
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
    private synchronized boolean isPageDestroyed() {
        return mIsPageDestroyed;
    }
    /**
     * Matches by prefix of the bound group's global id, so an entity whose id is the bound id plus
     * a suffix counts as bound; for example "abc" matches "abc/7". Returns false if either side is
     * missing.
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


    /**
     * A new video id is registered and applied. An id already known and already the theme's audio
     * is ignored, and a known id that is not current is applied again.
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
     * Clearing the flag under mLock releases the wait loop in the composition resolve callback.
     */
    private void onTracksAvailable() {
        synchronized(mLock) {
            mIsLoadingAudioTracks = false;
        }
    }

    /**
     * Called from AudioTrackPreparerAsyncTask's background work. Progress 0 and 1 switch the
     * progress text to loading and processing in auto-start mode, and values are shown as percent,
     * e.g. 0.42 becomes "42%". A returned item not seen before is added to the external map and
     * the available list, and the config view gets a copied snapshot on the UI thread.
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
                    return Unit.INSTANCE;
                }
        );
        if (mediaItem != null) {
            if (!mSelectedExternalTracks.containsKey(mediaItem.getGlobalPersistentID())) {
                mSelectedExternalTracks.put(mediaItem.getGlobalPersistentID(), mediaItem);
                mAvailableTracks.add(mediaItem);
                final ArrayList<MediaItem> tracks = new ArrayList<>(mAvailableTracks);
                runOnUiThread(() -> mStoryEditorConfigView.setAudioTracks(tracks));
            }
        }
    }

    /**
     * Leaves recording mode, restores the composition's previous narration and clears the theme's
     * voice narration, then rebuilds the engine for playback.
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
     * Shows STOPPED, clears the disconnected flag and shows progress. An existing player is torn
     * down, and only when reinitialize is true is a new one built from the current composition.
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

    /**
     * Save and save-as differ only in the action id, 37 and 38; the delegate receives the
     * completion and onMenuActionDidComplete uses the same ids.
     */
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

    /**
     * Uses action id 1 with a delegate that counts a share only when the presentation was not
     * cancelled.
     */
    private void performShareAction() {
        MediaActionViewController controller = new MediaActionViewController();
        controller.setDelegate(new MediaActionViewController.Delegate() {
            @Override
            public void mediaActionViewControllerPresentationDidComplete(MediaActionViewController mediaActionViewController, int action, boolean cancelled) {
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

    /**
     * Recording buttons are ignored until onRecordingCountdown sets mIsRecordingIntroDone.
     */
    private void onRecordingPauseButtonClick() {
        if (mIsRecordingIntroDone) {
            requestPause(true);
        }
    }

    private void onRecordingStartButtonClick() {
        if (mIsRecordingIntroDone) {
            initPlayback();
        }
    }

    /**
     * The selected exit choice carries an action id: 0 dismisses, 37 saves with the newly added
     * items, 38 saves as. A stable snapshot, if present, is saved instead of the bound group, and
     * marking the exit intention makes onMenuActionDidComplete dismiss the player after saving.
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
     * Asks before replacing only when a narration file already exists for the item and the theme
     * has a narration; choice 1 proceeds. In every other case recording mode starts at once.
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

    /**
     * A new bundled track is remembered and its id list persisted before applying. A known track
     * that is already the theme's audio is not applied again.
     */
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

    /**
     * An empty list returns before the selection counter changes. New tracks are remembered and
     * persisted, and only the first track in the list is applied, unless it is already the theme's
     * audio.
     */
    private void onLocalTracksChanged(final List<MediaItem> localTracks) {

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
     * Featured tracks are applied even if already current, which rebuilds the engine each time.
     */
    private void onFeaturedTrackChanged(MediaItem mediaItem) {
        mSelectMusicCount++;
        finishAddingFeatureTrack(mediaItem);
        applyTrack(mediaItem, Theme.AudioAssetType.ASSET_TYPE_FEATURED_TRACK);
    }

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
     * Pauses only when playback was requested, the player is ready and no user seek is running,
     * and returns whether it paused. Recording mode stops the button animation and shows the
     * paused overlay for user pauses; playback mode releases the keep-screen-on flag instead.
     */
    private boolean requestPause(boolean userRequested) {
        if (mIsUserSeeking || !mIsPlaybackRequested || !mIsPlaybackReady || mCompositionPlayer == null) {
            return false;
        }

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
            setKeepScreenOn(false);
        }
        return true;
    }

    /**
     * Closes the config view first. Replaying after completion counts another play and recreates
     * the player, since the old one was torn down when playback finished.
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
     * Brings the group's items in line with the selected scenes using set differences. For
     * example, group {A, B} with selections {B, C} removes A and adds C, and B is left untouched.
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
        for (MediaItem item : removedItems) {
            group.removeMediaItem(item);
        }
        for (MediaItem item : addedItems) {
            group.addMediaItem(item);
        }
    }

    /**
     * Issues one asynchronous composition resolve for the bound group and counts it in
     * mCompositionResolveRequestCnt. The callback decrements the counter and hands the result to
     * handlePostResolveCompositionAvailabilityCheck on the UI thread.
     */
    private void requestResolvePlayableComposition() {
        if (mIsSpecialGroupType) {
            return;
        }
        setKeepScreenOn(true);
        ImageManager.getInstance().clearCache();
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
                            mLock.wait(10L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    mCompositionResolveRequestCnt--;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A pending reset-group save runs once; failures are swallowed so the
                        // resolve continues.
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
                        // The first resolve registers the group when registration is enabled and
                        // records the saved baseline unless it is ad hoc or initial save is
                        // skipped. In the skip case a missing composition is not forwarded, so no
                        // error dialog appears for the first resolve.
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
     * Gathers creation analytics from the bound group, its theme and this page's counters, sends
     * them to the event tracker, then fills the shared broadcast event and reports it. destroy
     * calls it before the counters are reset.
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
        // Duration is reported in whole seconds by integer division, e.g. 63500 ms becomes 63.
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
    private static final String TAG = "RP-RealTimes";
    private static final int VIEW_POSITION_ANIM_DURATION = 110;
    /**
     * 220 plus the 110 ms view animation gives 330 ms, the same delay used after config edits.
     */
    private static final int PLAY_CALL_DELAY_DURATION = 220 + VIEW_POSITION_ANIM_DURATION;
    /**
     * Reset engine state for disconnected state.
     */
    private void resetEngineForDisconnectedState() {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }

        if (mShouldConsumeAutoStartMode) {
            showStartupOverlay();
        } else {
            dismissProgress(false);
        }

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }

        mIsNetworkDisconnected = true;
        setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
    }

    /**
     * Reset engine state for recording mode.
     */
    private void resetEngineForRecordingMode() {
        // Clean up previous recording voice narration file if we have one.
        getBoundMediaEntity().deleteAssociatedVoiceNarrationFile();

        saveThemeSettings();
        hideOverlay();

        mStoryEditorHeaderView.setRecorderModeEnabled(true);
        setCurrentMode(PlayerMode.VOICE_RECORDING);

        mStoryEditorConfigView.close();
        mStoryEditorHeaderView.setCommitRecordingButtonEnabled(false);
        setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);

        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }

        synchronized (mLock) {
            mIsRecordingIntroDone = false;
            mIsNetworkDisconnected = false;
            mIsSeekToPositionIssued = false;
            // Dereferences mComposition and mRecordingAudioItem directly, so recording mode can
            // only be entered after a composition resolve and a narration request.
            mComposition.setNarration(mRecordingAudioItem.getAssetUrl());

            if (mCompositionPlayer != null) {
                mCompositionPlayer.releaseResources();
                mShouldRestartPlaybackOnStop = false;
                doEngineCleanup(false, true, true);
            }
            initCompositionPlayer();
            showCountdownOverlay();
        }
    }

    /**
     * Reset engine state for resource acquire.
     */
    private void resetEngineForResourceAcquire() {
        if (mIsSuspended) {
            return;
        }

        mIsNetworkDisconnected = false;

        initPlayback();
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.post(new Runnable() {
                @Override
                public void run() {
                    if (mStoryEditorControlsView != null) {
                        initCompositionPlayer();
                    }
                }
            });
        }
    }

    /**
     * Reset engine state for resource release.
     */
    private void resetEngineForResourceRelease() {
        mWasPlayingPriorToSeek = false;
        mShouldRestartPlaybackOnStop = false;
        mIsPlaybackRequested = false;
        mIsNetworkDisconnected = false;
        mIsPlaybackReady = false;

        if (mCompositionPlayer != null) {
            mOnReleaseResourcesPosition = mCompositionPlayer.getCurrentPosition();

            mCompositionPlayer.setSource(null);
            mCompositionPlayer.setProgressListener(null);
            mCompositionPlayer.setOptions(null);
            mCompositionPlayer.setRenderer(null);
            mCompositionPlayer.setResumeListener(null);
            mCompositionPlayer = null;
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorConfigView.close();
                mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
                setControlsEnabled(false);
                showProgress(false);
            }
        });
    }

    /**
     * Reset engine state for restart playback after playback completion.
     */
    private void resetEngineForRestart() {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }

        if (mCompositionPlayer != null) {
            mIsPlaybackRequested = false;
            doEngineCleanup(false, false);
        }

        mIsNetworkDisconnected = false;

        mIsPlaybackCompleted = true;

        showPlaybackCompletionOverlay();
        showPostRollPopupIfNeeded();
    }

    /**
     * Restarts playback if possible if an engine recreate has to happen.
     */
    private void restartPlayerAfterReleaseIfNeeded() {
        if (mIsPlaybackCompleted || mComposition == null) {
            return;
        }

        if (!mWasPausedBeforeEdit) {
            getRootView().postDelayed(mDoPlayRunnable, PLAY_CALL_DELAY_DURATION);
        } else if (!mIsPlaybackReady) {
            getRootView().postDelayed(new SafeRunnable() {
                @Override
                public void safeRun() {
                    initCompositionPlayer();
                    initPlayback();
                }
            }, 0);
        }
    }

    /**
     * Resets the editing event counters and flags.
     */
    private void resetRealTimesCreatorEventCountersAndFlags() {
        mSelectContentCount = 0;
        mSelectFilterCount = 0;
        mSelectMusicCount = 0;
        mSelectTransitionCount = 0;
        mRemixCount = 0;
        mVideoPlayCount = 1;

        mSavedAs = false;
        mSaved = false;
    }

    /**
     * Restores back the watermark overlay.
     */
    private void restoreWatermarkOverlay() {
        mWatermarkOverlay = mWatermarkOverlayBackupRef;
        showWatermarkOverlay();
        if (mUpdateWatermarkPositionRunnable != null) {
            mUpdateWatermarkPositionRunnable.updatePosition();
        }
    }

    /**
     * Resumes stuff after watermark dialog completes.
     */
    private void resumePlaybackAfterWatermarkCompletion() {
        if (mIsPlaybackReady) {
            // resume playback that was happening prior to showing watermark
            requestPlaybackInternal();
        } else {
            // playback is not ready, so the engine has to be restarted
            resetEngineForCompositionChange();
        }
    }

    /**
     * Stores the global ids of the given tracks under the key. The old list is removed first and
     * nothing is written for an empty list, so an empty selection leaves the key absent. A null
     * list leaves the stored value unchanged.
     */
    private void saveSelectedTrackGpIdsToPrefs(String key, List<MediaItem> originalSelectionList) {
        if (originalSelectionList == null) {
            return;
        }

        PreferenceStore.removeStringList(key);
        List<String> oldSelectionList = new ArrayList<>();
        for (MediaItem mediaItem : originalSelectionList) {
            oldSelectionList.add(mediaItem.getGlobalPersistentID());
        }

        if (oldSelectionList.size() > 0) {
            PreferenceStore.putStringList(key, oldSelectionList);
        }
    }

    /**
     * Saves the stable state so it can be restored later.
     * @param group the group to copy.
     */
    private void saveStableState(RealTimesGroup group) {
        if (mLastStableGroup != null) {
            // we've already saved.
            return;
        }

        mLastStableGroup = new RealTimesGroup(group);
    }


    /**
     * Updates theme settings from the active theme.
     */
    private void saveThemeSettings() {
        getBoundMediaEntity().prepareForSave();
    }

    private void setArtworkImage(Bitmap image) {
        mStoryEditorOverlayView.setArtworkImage(image, true);
    }

    /**
     * Enables or disables the controls on the UI thread.
     * @param enable whether or not to enable it.
     */
    private void setControlsEnabled(final boolean enable) {
        if (mStoryEditorControlsView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mStoryEditorControlsView != null) {
                        mStoryEditorControlsView.setControlsEnabled(enable);

                        setHeaderOptionsEnabled(enable);
                    }

                    if (mStoryEditorConfigView != null) {
                        mStoryEditorConfigView.setConfigControlsEnabled(enable);
                    }
                }
            });
        }
    }

    /**
     * Tracks current mode of the player
     * @param mode the new mode; the mode's UI is enabled when it changes.
     */
    private void setCurrentMode(PlayerMode mode) {
        if (mPlayerMode != mode) {
            mPlayerMode = mode;
            if (mPlayerMode == PlayerMode.VOICE_RECORDING) {
                enableRecordingModeUi();
            } else {
                enablePlayingModeUi();
            }
        }
    }

    /*
    * Enables or disables the header's player options
    * */
    private void setHeaderOptionsEnabled(boolean controlsEnabled) {
        mStoryEditorHeaderView.setPlayerOptionsEnabled(controlsEnabled);
    }

    /**
     * Sets screen to be kept on or not, via thread safe UI call.
     * @param keepOn whether or not screen should be kept on.
     */
    private void setKeepScreenOn(final boolean keepOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View rootView = getRootView();
                if (rootView != null) {
                    RtLog2.debug(TAG, "Screen Keep On -> " + keepOn);
                    rootView.setKeepScreenOn(keepOn);
                }
            }
        });
    }

    /**
     * Lets the player recompute scaling for the stored surface size and keeps the scaling mode it
     * returns; callers ensure a player exists.
     */
    private void setNewSurfaceSize() {
        mScaleMode = mCompositionPlayer.adjustView(mScaleMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 1.0f);
    }

    /**
     * Checks the destroyed flag before posting and again when the post runs, since destroy nulls
     * the overlay controller in between.
     */
    private void setOverlayMode(final StoryEditorOverlayController.Mode mode) {
        if (mIsPageDestroyed) {
            return;
        }

        mRootView.post(new Runnable() {
            @Override
            public void run() {
                if (!mIsPageDestroyed) {
                    mStoryEditorOverlayController.setOverlayMode(mode);
                }
            }
        });
    }

    /**
     * Creates the position runnable lazily, records the playback size and posts the update so it
     * runs after layout. A disabled watermark skips everything.
     */
    private void setWatermarkPosition(int x, int y) {
        if (mWatermarkOverlay != null) {
            if (mUpdateWatermarkPositionRunnable == null) {
                mUpdateWatermarkPositionRunnable = new UpdateWatermarkPositionRunnable();
            }
            mUpdateWatermarkPositionRunnable.setSurfacePosition(x, y);
            mWatermarkOverlay.post(mUpdateWatermarkPositionRunnable);
        }
    }

    /**
     * The popover shows only when enabled in config and not yet marked as seen in preferences.
     */
    private boolean shouldShowCoachmarkPopover() {
        return AppConfigHolder.getAppConfig().isCoachmarkPopoverEnabled()
                && !PreferenceStore.getBoolean2("rtcreator.should.skip.coachmark.popup", false);
    }

    private void showCountdownOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.showCountdownOverlay();
            }
        });
    }

    /**
     * Shows an alert to inform user that the composition could not be prepared without a connection.
     */
    private void showNotConnectedAlertForCompositionPrepare() {
        int titleId = ResourceIds2.notConnectedTitle;
        int messageId = ResourceIds2.notConnectedMessage;
        int cancelId = ResourceIds2.notConnectedButtonLabel;
        OptionDialogController.showFromResources(titleId, messageId, cancelId, new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int dismissOption) {
                // don't let user change settings if we can't prepare the composition
                resetEngineForDisconnectedState();
            }
        });
    }

    /**
     * Builds exit choices that carry action ids: 37 (save) only for saved stories, 38 (save as)
     * with a label that depends on whether the group is ad hoc or suggested, and 0 to cancel.
     * onExitOptionSelected acts on the chosen id; closing without a choice does nothing.
     */
    private void showOnExitDialog() {
        final Prompt prompt = new Prompt();

        prompt.setTitleResource(ResourceIds2.exitPromptTitle);

        RealTimesGroup group = getBoundMediaEntity();

        if (group.isSavedStory()) {
            prompt.addChoiceWithData(group.isSavedStory() ? ResourceIds2.exitChoiceLabel : ResourceIds2.exitAlternateChoiceLabel,
                    Integer.valueOf(37));
        }

        prompt.addChoiceWithData(group.isAdHocRtGroup() || group.isSuggestedStory() ? ResourceIds2.exitChoiceLabel : ResourceIds2.exitStoryChoiceLabel,
                Integer.valueOf(38));

        prompt.addChoiceWithData(ResourceIds2.exitCancelLabel, Integer.valueOf(0));

        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int dismissOptionIndex) {
                Prompt.Choice choice = prompt.getSelectedChoice();
                if (choice != null) {
                    Integer exitAction = (Integer)choice.getData();
                    onExitOptionSelected(exitAction);
                }
            }
        });
    }

    /**
     * Progress is dismissed first, then the seek bar is disabled and the overlay locked while the
     * completion screen shows.
     */
    private void showPlaybackCompletionOverlay() {
        dismissProgress(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.showPlaybackCompletionOverlay();
                mStoryEditorControlsView.setSeekBarEnabled(false);
                setOverlayMode(StoryEditorOverlayController.Mode.LOCKED);
            }
        });
    }

    private void showPlaybackPausedOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.showPlaybackPausedOverlay();
            }
        });
    }

    /**
     * Shown only when the config supplies popup info. Result 1 runs the confirm action and 0 runs
     * the cancel action; either way the player is then dismissed, and exceptions are swallowed.
     */
    private void showPostRollPopupIfNeeded() {
        final PostrollPopupInfo ppi = AppConfigHolder.getAppConfig().getPostrollPopupInfo(mActivity);
        if (ppi != null) {
            OptionDialogController.showList(ppi.getTitle(),
                    ppi.getMessage(),
                    ppi.getConfirmActionText(),
                    ppi.getCancelActionText(), null, new ViewController.PresentationCompletionHandler() {
                        @Override
                        public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                            try {
                                if (result == 1) {
                                    Runnable runnableOnOk = ppi.getConfirmActionRunnable();
                                    if (runnableOnOk != null) {
                                        runnableOnOk.run();
                                    }
                                } else if (result == 0) {
                                    Runnable runnableOnCancel = ppi.getCancelActionRunnable();
                                    if (runnableOnCancel != null) {
                                        runnableOnCancel.run();
                                    }
                                }

                                dismissPlayer();
                            } catch (Exception ignored) {
                            }
                        }
                    });
        }
    }

    /**
     * A resId of 0 keeps the current progress text. The bar is started only if it is not already
     * visible, and the boolean argument decides whether the text line is visible or just takes
     * space.
     */
    private void showProgress(boolean enabled, final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hide();
                if (mProgressBarOverlay != null && resId != 0) {
                    mProgressText.setText(resId);
                }

                if (mProgressBarOverlay != null && mProgressBarOverlay.getVisibility() != View.VISIBLE) {
                    mProgressBarOverlay.setVisibility(View.VISIBLE);

                    mProgressText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
                    mFadingProgressBar.setText(null);
                    mFadingProgressBar.start();
                }
            }
        });
    }

    private void showRecordingCompletionOverlay() {
        mStoryEditorOverlayView.showRecordingCompletionOverlay();
    }

    private void showRecordingPausedOverlay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.showRecordingPausedOverlay();
            }
        });
    }

    /**
     * True selects the single-button removal dialog; false selects the dialog with once and
     * forever choices.
     */
    private void showRemoveWatermarkAlert(boolean isDownloaded) {
        if (isDownloaded) {
            showRemoveWatermarkAlertForFreeUser();
        } else {
            showRemoveWatermarkAlertForPremiumUser();
        }
    }

    /**
     * Option 1 removes the watermark from the theme in memory only; playback resumes for any
     * result.
     */
    private void showRemoveWatermarkAlertForFreeUser() {
        Resources res = getResources();

        OptionDialogController dialog = new OptionDialogController();

        dialog.setTitle(res.getString(ResourceIds2.removeWatermarkTitle));
        dialog.setMessage(res.getString(ResourceIds2.removeWatermarkMessage));
        dialog.setButtonLabel(res.getString(ResourceIds2.removeWatermarkConfirmLabel), 1);
        dialog.setButtonLabel(res.getString(ResourceIds2.cancelLabel), 0);
        dialog.setMode(0);
        dialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int dismissOptionIndex) {
                if (dismissOptionIndex == 1) {
                    // remove watermark in-memory
                    getBoundMediaEntity().getTheme().setHasWatermark(false);
                    disableWatermarkOverlay();
                }

                resumePlaybackAfterWatermarkCompletion();
            }
        });
    }

    /**
     * Choice results arrive offset by 1000. Once suppresses the watermark for this theme; forever
     * also clears the theme flag and stores false under "useWatermark". Cancel changes nothing,
     * and playback resumes in every case.
     */
    private void showRemoveWatermarkAlertForPremiumUser() {
        final List<OptionDialogController.OptionItem2> removeWaterMarkOptionItems = new ArrayList<>();
        OptionDialogController.OptionItem2 onceOnlyItem = new OptionDialogController.OptionItem2(ResourceIds2.removeWatermarkOnceLabel, false);
        OptionDialogController.OptionItem2 foreverItem = new OptionDialogController.OptionItem2(ResourceIds2.removeWatermarkForeverLabel, false);
        onceOnlyItem.setMaxLines(1);
        foreverItem.setMaxLines(1);

        removeWaterMarkOptionItems.add(onceOnlyItem);
        removeWaterMarkOptionItems.add(foreverItem);

        Resources res = getResources();

        OptionDialogController dialog = new OptionDialogController();

        dialog.setTitle(res.getString(ResourceIds2.removeWatermarkTitle));
        dialog.setButtonLabel(res.getString(ResourceIds2.cancelLabel), 0);
        dialog.setItems(removeWaterMarkOptionItems);
        dialog.setDismissOnSelect(true);
        dialog.setMode(0);
        dialog.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int dismissOptionIndex) {
                // item results start at 1000
                switch (dismissOptionIndex - 1000) {

                    case 0: { // Once
                        getTheme().setWatermarkSuppressed(true);
                        disableWatermarkOverlay();
                        broadcastEvent.setWatermark("Once");
                        break;
                    }

                    case 1: { // Forever
                        // remove watermark in-memory
                        getBoundMediaEntity().getTheme().setHasWatermark(false);
                        // remove watermark in preferences
                        PreferenceStore.putBoolean("useWatermark", false);
                        broadcastEvent.setWatermark("Permanently");

                        getTheme().setWatermarkSuppressed(true);
                        disableWatermarkOverlay();
                        break;
                    }
                }
                resumePlaybackAfterWatermarkCompletion();
            }
        });
    }

    /**
     * Progress is dismissed first so the startup overlay is not hidden behind it.
     */
    private void showStartupOverlay() {
        dismissProgress(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.showStartupOverlay();
            }
        });
    }

    /**
     * Posted to the overlay's queue, and the field is checked again because it may be nulled
     * before the post runs.
     */
    private void showWatermarkOverlay() {
        if (mWatermarkOverlay != null && mWatermarkOverlay.getVisibility() != View.VISIBLE) {
            // The visibility change is posted to the overlay's message queue.
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    if (null != mWatermarkOverlay) {
                        mWatermarkOverlay.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }



    /**
     * Restarts audio-track loading and the connectivity check for the bound group. Earlier tasks
     * are cancelled and the track maps cleared under mLock before new tasks start; the external
     * map is not cleared. The coachmark is scheduled once, with the skip preference written before
     * it shows.
     */
    @MainThread
    private void startCompositionInitialization() {
        if (mIsSpecialGroupType) {
            return;
        }
        // cancel any audio track task started earlier
        if (mAudioTracksPreparer != null)
            mAudioTracksPreparer.cancel(true);

        synchronized(mLock) {
            // Set before the preparer runs so a composition resolve arriving early waits for the
            // new track list.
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
     * Sets the theme to the bundled silent asset named by this URL.
     */
    private void useNoAudio() {
        Theme theme = getTheme();
        theme.setAudio("asset://audio?p=no_audio.m4a",
                Theme.AudioAssetType.ASSET_TYPE_BUNDLED_TRACK);
    }

    /**
     * Dismissing the coachmark starts playback, since onPlaybackStarted pauses while it is
     * showing.
     */
    @Override
    public void coachmarkPopupDidDismiss(boolean dismissed) {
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

        if (mAutoStartModeEnabled) {
            mIsPlaybackRequested = true;
            hidePlaybackCompletionOverlay();
            hideStartupOverlay();
            showProgress(true);
        }

        Theme theme = ((RealTimesGroup) group).getTheme();
        String gpid = theme.getAudioGpid();

        MediaEntity silentAudioItem = RealTimesMediaItems.getSilentItem();
        // the theme uses the default track, make sure it is available
        if (gpid.compareTo(silentAudioItem.getGlobalPersistentID()) == 0) {
            // Only a silent item belonging to this device id needs downloading; any other device
            // skips straight to initialization.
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
                            // A downloaded item's id is added to the stored featured list, if that
                            // list exists. A failed download returns null and the theme falls back
                            // to no audio.
                            String gpid = mediaItem.getGlobalPersistentID();
                            List<String> selectedIds = PreferenceStore.getStringList(
                                    "selected_featured_tracks_gpids");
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
                        ApplicationState.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getRootView() != null) {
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
        else if (Theme.getDefaultAudioGPIDs().contains(gpid)) {
            startCompositionInitialization();
        }
        // check if the selected track .mp3 is available as a .m4a file
        else if (gpid.endsWith(".mp3") && gpid.contains("rt_")) {
            // Swaps the extension, e.g. "rt_song.mp3" becomes "rt_song.m4a"; the theme uses it
            // only if it is a known default id.
            String m4aGpid = gpid.substring(0, gpid.lastIndexOf(".mp3")) + ".m4a";
            if (Theme.getDefaultAudioGPIDs().contains(m4aGpid)) {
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
     * Returns true only when playback is requested, the player is ready and the root view exists.
     * Overlays and progress are then cleared, and dismissProgress(true) posts the actual start.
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
     * These three converters map each style enum to its engine counterpart one to one; a value
     * without a case throws RuntimeException, which applyStyle catches and logs.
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

    /**
     * Stamps the same Date as last-played and modification time on the group and queues a matching
     * library update. A group made only of external items is skipped. endChanges runs in the save
     * listener whether or not the update failed, and any exception is logged and ignored.
     */
    private void updateLastPlayedInfo() {
        try {
            RealTimesGroup group = getBoundMediaEntity();
            if (IMPUtil.allExternal(group.getItems())) {
                return;
            }

            group.beginChanges();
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
            RtLog2.error("RP-RealTimes", "updateLastPlayedInfo error " + ex);
        }
    }

    /**
     * Copies the theme so later edits to the group do not change the saved baseline.
     */
    private void updateLastSavedData(RealTimesGroup group) {
        mLastSavedTheme = new Theme(group.getTheme());
    }

    @MainThread
    private void updateMediaTransferObserver() {
        if (mMediaTransferObserver != null)
            mMediaTransferObserver.setMediaEntity(mMediaEntity);
    }

    /**
     * Positions at or past the postroll start hide the watermark. For example, with
     * mPostrollStartPos at 55000, 54999 shows it and 55000 hides it.
     */
    private void updateWatermarkVisibilityForPosition(long position) {
        if (position >= mPostrollStartPos) {
            hideWatermarkOverlay();
        } else {
            showWatermarkOverlay();
        }
    }

    /**
     * Synchronized with getBoundMediaEntity, and keeps the transfer observer pointed at the new
     * group.
     */
    private synchronized void xSetBoundMediaEntity(RealTimesGroup group) {
        mMediaEntity = group;
        updateMediaTransferObserver();
    }

    /**
     * Copies title, subtitle, music, font, filter and transition from the style into the theme and
     * saves it. A live player gets the filter and transition immediately, and the engine is then
     * rebuilt anyway. An unknown music track falls back to no audio; any exception is logged and
     * skips the remaining steps.
     */
    void applyStyle(@NonNull StoryStyleInfo info) {
        try {
            Theme theme = getTheme();
            theme.setPresentationTitle(info.getTitle());
            getBoundMediaEntity().setTitle(info.getTitle());
            theme.setPresentationDescription(info.getSubtitle());

            String gpid = ExternalTracks.INSTANCE.getTrackGpid(info.getMusicTrack());
            if (gpid != null) {
                theme.setAudio(gpid, getAudioAssetType(gpid));
            } else {
                Log.e("RP-RealTimes", "Failed to set style music track. Falling back to no audio");
                useNoAudio();
            }

            // the title alignment goes with a changed font only
            int fontId = info.getFonts().getFontId();
            // Alignment changes only together with a different non-zero font.
            if (fontId != 0 && theme.getTitleFontId() != fontId) {
                theme.setTitleFontId(fontId);
                theme.setTitleAlignment(toRTTextAlignment(info.getTitleAlignment()));
            }

            theme.setFilterType(toRTFilter(info.getFilter()));
            theme.setRealTransitionType(toRTTransition(info.getTransitions()));
            saveThemeSettings();

            if (mCompositionPlayer != null) {
                mComposition.setFilter(toRTFilter(info.getFilter()));
                mCompositionPlayer.setFilter(toRTFilter(info.getFilter()));
                // The slot is the random seed modulo 4, e.g. seed 10 gives slot 2 for a
                // non-negative seed.
                int transitionIndex = (int)(theme.getRandomSeed() % 4);
                mComposition.addTransition(toRTTransition(info.getTransitions()), transitionIndex);
                mCompositionPlayer.setTransition(toRTTransition(info.getTransitions()));
            }
            resetEngineForCompositionChange();
        } catch (Exception ex) {
            Log.e("RP-RealTimes", "ERROR APPLYING STYLE #######", ex);
        }
    }

    /**
     * The raised target duration is set on the theme of the group passed in, which is the one
     * bound below; the copy boundGroup is passed to checkWatermarkVisibility. Ad hoc groups keep
     * their own duration.
     */
    synchronized void bindGroup(RealTimesGroup group, boolean autoStart) {
        mIsSpecialGroupType = group instanceof GalleryRealTimesGroupWithSpinner;
        if (!mIsSpecialGroupType) {
            // check the watermark on a copy; adjust the target duration on the group itself
            RealTimesGroup boundGroup = new RealTimesGroup(group);
            Theme theme = group.getTheme();
            long targetDuration = Theme.getDefaultTargetDuration();
            if (!boundGroup.isAdHocRtGroup() && theme.getTargetDuration() < targetDuration) {
                theme.setTargetDuration(targetDuration);
            }
            checkWatermarkVisibility(boundGroup);
        }
        xSetBoundMediaEntity(group);

        mStoryEditorHeaderView.setTransferObserver(mMediaTransferObserver);

        mAutoStartModeEnabled = autoStart;
        // Without auto start the page waits for the user; onPlayButtonClick clears this flag.
        mShouldConsumeAutoStartMode = !mAutoStartModeEnabled;

        // set the group title on the title label
        mStoryEditorHeaderView.setTitle(mMediaEntity.getTitle());

        if (!isAutoStartModeEnabled()) {
            // without auto start the startup overlay is shown until playback is started
            showStartupOverlay();
        }

        // Starts the audio and composition preparation chain for the newly bound group.
        startMediaUrlResolving(mMediaEntity);

        if (!mIsSpecialGroupType) {
            // pass info to the overlay controller
            mStoryEditorOverlayController.setHeaderView(mStoryEditorHeaderView);
            mStoryEditorOverlayController.setConfigView(mStoryEditorConfigView);
            mStoryEditorOverlayController.setControlsView(mStoryEditorControlsView);
        }
    }

    void configAudioTrackDidChange(MediaItem track) {
        String gpid = track != null ? track.getGlobalPersistentID() : null;
        configAudioTrackDidChange(gpid);
    }

    /**
     * Records the edit, closes the config view, and after 330 ms saves the filter. A live player
     * receives it directly without a rebuild; without one the engine is rebuilt. Exceptions are
     * swallowed. Picking while playing marks playback as paused before the edit, so it does not
     * resume afterwards.
     */
    void configFilterTypeDidChange(final RealTimesFilter filter,
                                   boolean playing, int selection) {
        mSelectFilterCount += 1;

        if (playing) {
            mWasPausedBeforeEdit = true;
        }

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
                if (mCompositionPlayer != null) {
                    mComposition.setFilter(filter);
                    mCompositionPlayer.setFilter(filter);
                } else resetEngineForCompositionChange();
            }

        }, delay);
    }

    /**
     * Posted so the style applies after the current UI event; errors are logged with the style.
     */
    void configStyleDidChange(@NonNull final StoryStyleInfo style) {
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

    /**
     * Like the filter change, but the transition slot is taken from the theme's random seed before
     * the new transition is stored; a live player gets it without a rebuild.
     */
    void configTransitionTypeDidChange(final RealTimesTransition transition,
                                       boolean playing, int selection) {
        mSelectTransitionCount += 1;

        if (playing) {
            mWasPausedBeforeEdit = true;
        }

        final int delay = 330 /* animation duration */;
        mStoryEditorConfigView.postDelayed(new SafeRunnable() {
            @Override
            void safeRun() {
                try {
                    Theme theme = getTheme();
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

    /**
     * Reports analytics before the counters are reset, cancels theme preparation and stamps
     * last-played info if playback passed five seconds. The destroyed flag is set next so queued
     * SafeRunnables stop, then observers are removed and the activity nulled, which makes
     * runOnUiThread a no-op. Engine, surface view and view links are cleared under mLock, followed
     * by the wake lock, background tasks and the transfer observer.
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
     * A dialog on top cancels any pending restart, makes the overlay transient and marks the
     * editor inactive. Playback is paused unless the completion overlay is showing.
     */
    void dialogDidActivated() {
        if (mRestartPlaybackOnDialogChangesHandler != null) {
            mRestartPlaybackOnDialogChangesHandler.removeCallbacksAndMessages(null);
            mRestartPlaybackOnDialogChangesHandler = null;
        }

        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);
        mIsStoryEditorActive = false;

        if (isPlaybackCompletionOverlayActive()) {
            return;
        }

        pauseForDialog();
    }

    /**
     * Restarts playback 350 ms after the last dialog closes, but only if pauseForDialog paused it
     * and the editor is active again. A recording save in progress skips the restart; a newer
     * deactivation replaces the pending one.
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
                        mRestartPlaybackOnDialogDeactivated = false;
                        if (mSaveRecordingAsyncTask == null) {
                            initPlayback();
                        }
                    }
                }, 350L);
            }
        }
    }

    /**
     * Drives the player from the display frame clock. The frame callback is re-posted only while a
     * player exists, so teardown ends the loop. The 100000000 ns check limits the timestamp update
     * to once every 100 ms.
     */
    @Override
    public void doFrame(long frameTimeNanos) {
        if (mCompositionPlayer != null) {
            mCompositionPlayer.syncPlayback(frameTimeNanos);

            // mCompositionPlayer may be cleared during syncPlayback
            if (mCompositionPlayer != null) {
                if (mCompositionPlayer.isReady()) {
                    if ((frameTimeNanos - mLastSeekBarUpdate) > 100000000) {
                        mLastSeekBarUpdate = frameTimeNanos;
                    }
                }

                Choreographer.getInstance().postFrameCallback(this);
            }
        }
    }

    /**
     * Adds a featured track once and persists the featured id list; repeated ids change nothing.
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
     * Both getters return 0 while no player exists, for example between a teardown and the next
     * onPrepared.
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
     * Depends on mActivity, which destroy sets to null, so calls after destroy throw
     * NullPointerException.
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
     * Assumes a bound group; before bindGroup or after destroy this throws NullPointerException.
     */
    protected Theme getTheme() {
        return getBoundMediaEntity().getTheme();
    }

    /**
     * Before the countdown finishes its timer is paused while the prompt is open. Selection 0
     * cancels the recording, 1 commits it, and anything else resumes the countdown.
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
     * Runs at most one save at a time. The recording is saved off the UI thread, then the UI
     * returns to playback, the narration id is stored on the theme and saved, and the engine is
     * rebuilt. Clearing the task field at the end allows the next save and lets
     * dialogDidDeactivated restart playback again.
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

                    getBoundMediaEntity().getTheme().setVoiceNarration(mRecordingAudioItem.getGlobalPersistentID());
                    saveThemeSettings();

                    resetEngineForCompositionChange();

                    mSaveRecordingAsyncTask = null;
                }
            });
            mSaveRecordingAsyncTask.execute();
        }
    }

    /**
     * Network loss only sets a flag that initPlayback reads. Music picker finish or cancel marks a
     * return from the picker, with cancel also dropping the audio options controller. A finished
     * scene edit arrives as the sender Intent. "com.altarel.nm.didConnect" is registered but falls
     * to the default branch.
     */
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
                mIsResumedAfterMusicPicker = true;
                break;
            }
            case "activity.music_picker.canceled":
            case "activity.external.music_picker.canceled":
            case "featuredtracks.activity.canceled": {
                mIsResumedAfterMusicPicker = true;
                mWasMusicPickerCanceled = true;
                mStoryAudioOptionsController = null;
                break;
            }
            case "activity.story.edit.scene.canceled": {
                // do nothing
                break;
            }
            case "activity.story.edit.scene.did_finish": {
                handleStoryEditScenesResult((Intent) sender);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * After a failed resolve, pressing play starts the whole preparation chain again; otherwise it
     * just requests playback.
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

    /**
     * Must run before bindGroup, which uses the views and transfer observer created here.
     */
    synchronized View instantiate(ViewGroup parent) {
        LayoutInflater inflater = mActivity.getLayoutInflater();

        mMediaTransferObserver = new CustomMediaTransferObserver();
        mRootView = inflateLayout(inflater, parent);

        return mRootView;
    }

    /**
     * Action completion is moved to the UI thread before onMenuActionDidComplete handles it.
     */
    @Override
    public final void mediaActionViewControllerActionDidComplete(MediaActionViewController mediaActionViewController, int action, final Object info) {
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

    /**
     * Skipped once destroy has cleared the root view.
     */
    @Override
    public void onApplyWindowInsets(WindowInsetsCompat windowInsets) {
        if (mRootView != null) {
            mStoryEditorHeaderView.onApplyWindowInsets(windowInsets);
            mStoryEditorConfigView.onApplyWindowInsets(windowInsets);
            mStoryEditorControlsView.onApplyWindowInsets(windowInsets);
        }
    }

    /**
     * Only one audio options controller exists at a time. Each selection updates the track and
     * closes the config view, a cancelled featured download also undoes the edit pause, and plain
     * cancel only drops the controller so options can be opened again.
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
        mStoryAudioOptionsController.setSelectedLocalTracks(new ArrayList<MediaItem>(mSelectedLocalTracks.values()));
        mStoryAudioOptionsController.setSelectedBundledTracks(new ArrayList<MediaItem>(mSelectedBundledTracks.values()));
        mStoryAudioOptionsController.showOptions();
    }

    /**
     * Special groups dismiss at once. Otherwise back first closes an open config view, then
     * cancels an active recording. Only then does it save the premium flag and either ask about
     * unsaved changes, if exit confirmation is enabled, or dismiss. It always reports the key as
     * handled.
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
        if (mediaEntity.getPremiumFlag()) {
            mediaEntity.setAndSavePremiumFlag(true);
        }

        if (hasUnsavedChanges() && app.media4.AppConfigHolder.getAppConfig().isExitConfirmationEnabled()) {
            showOnExitDialog();
        } else {
            dismissPlayer();
        }

        return true;
    }

    /**
     * Entering edit mode makes the overlay transient, records whether playback was paused and
     * pauses on the next pass. Leaving it persists track id lists if tracks were removed and, in
     * playback mode, restarts playback as recorded.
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

    /**
     * Counts a save only for action 38 and then runs the custom action, which dismisses the
     * player.
     */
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
     * Remembers whether playback was running so onSeekComplete can resume it, then seeks. The
     * artwork is cleared first so no stale frame shows during the seek. The user-seek flag is
     * cleared even without a player.
     */
    void onDoSeekPostprocess(int progress) {
        if (mCompositionPlayer != null) {
            mWasPlayingPriorToSeek = (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING);

            mIsSeekToPositionIssued = true;
            mStoryEditorOverlayView.setArtworkImage(null, false);
            mCompositionPlayer.seekTo(progress);
        }
        mIsUserSeeking = false;
    }

    /**
     * Setting mIsUserSeeking blocks initPlayback and requestPause until the seek finishes.
     */
    void onDoSeekPreprocess() {
        mIsUserSeeking = true;
        setOverlayMode(StoryEditorOverlayController.Mode.TRANSIENT);

        if (mCompositionPlayer != null) {
            mCompositionPlayer.pause();
        }
    }

    /**
     * Opens the waveform editor for the theme's current track only; other items return. The editor
     * gets a one-section copy of the composition's narration track whose trim end and source
     * duration equal the source duration. OK stores the new start time and rebuilds the engine.
     */
    void onEditAudioTrack(MediaItem mediaItem) {
        final Theme theme = getTheme();
        final String audioGPid = mediaItem.getGlobalPersistentID();
        if (!theme.getAudioGpid().equals(audioGPid)) {
            return; //wrong media item
        }
        int currentSelectedAudioStartTime = theme.getAudioStartTime();
        //create a duplicate audio object
        TrackSection sectionZero;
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
            // Uses "title - artist" when both are present, e.g. "Song - Band"; otherwise whichever
            // one exists, or the title when the artist is empty.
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
        // The theme's start time is scaled by 1000 for the waveform view.
        waveformViewController.setAudioStartPosition(currentSelectedAudioStartTime * 1000);

        waveformViewController.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                //close the config view
                mStoryEditorConfigView.close();

                // The config view closes whatever the result. Only RESULT_OK applies the new start
                // time and rebuilds the engine.
                if (resultCode == ViewController.RESULT_OK) {
                    theme.setAudioStartTime(waveformViewController.getStartTime());
                    resetEngineForCompositionChange();
                }
            }
        });
    }

    /**
     * Opens the title slide editor only when the theme has scene selections. OK records which
     * texts changed, saves, and rebuilds.
     */
    void onEditedPreroll() {
        final RealTimesGroup didModifyGroup = getBoundMediaEntity();
        if (didModifyGroup.getTheme().getSceneSelections() != null) {
            final TitleSlideEditController tsec = new TitleSlideEditController(broadcastEvent);
            tsec.setGroup(didModifyGroup);
            tsec.showModal(new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode) {
                    if (resultCode == ViewController.RESULT_OK) {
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
     * Uses an external scene editor when an activity answers the intent action, sending the story
     * and getting a result with request code 256. Otherwise the built-in content filter runs. On
     * OK, changed selections update the group and rebuild the engine, and unchanged ones resume
     * playback after 330 ms. Edit counters accumulate whatever the result.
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
                    if (resultCode == ViewController.RESULT_OK) {
                        broadcastEvent = contentFilterController.getBroadcastEvent();
                        RealTimesGroup modifiedGroup = getBoundMediaEntity();
                        Theme modifiedTheme = modifiedGroup.getTheme();

                        // The snapshot is taken before the group changes so an exit save can use
                        // the pre-edit state.
                        saveStableState(modifiedGroup);

                        final List<SceneSelection> selections = contentFilter.getSelections();

                        contentFilter.getPendingIndex();
                        if (!modifiedTheme.sameSelectionsAs(selections)) {
                            reconcileContent(modifiedGroup, selections);
                            // A zero seed is stored with the new selections before the engine is
                            // rebuilt.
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
     * Some producer and code pairs are ignored, -1001 and -1002 release or reacquire resources,
     * and every other error shows one dialog whose OK dismisses the player. A dialog already
     * showing, or a destroyed surface, suppresses the new one. Always returns true.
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

        synchronized (mLock) {
            if (mIsDisplayingError // don't stack errors
                    || (null == mSurfaceHolder)) { // if surface is destroyed already
                return true;
            }
            mIsDisplayingError = true;
        }

        String message = mActivity.getString(ResourceIds2.genericErrorMessage);
        int titleRsrcId = ResourceIds2.genericErrorTitle;
        // Only composition-player errors get specific text: -2007 an optimising message with the
        // seconds from extra, -2008 unknown, -2006 audio, -2010 free storage naming phone or
        // tablet.
        if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            if (what == -2007) {
                titleRsrcId = ResourceIds2.videoErrorTitle;
                message = getVideoErrorMessage(1, extra);
            } else if (what == -2008) {
                message = mActivity.getString(ResourceIds2.unknownErrorMessage);
            } else if (what == -2006) {
                message = mActivity.getString(ResourceIds2.audioErrorMessage);
            } else if (what == -2010) {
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
        // A copy of the frame is used as artwork, so the caller may recycle its bitmap.
        setArtworkImage((null != lastFrame) ? Bitmap.createBitmap(lastFrame) : null);
    }

    /**
     * Action 38 (save as) records the save, arranges resolve-time baseline updates when premium
     * options differ or the scenes were reset, and may rebind the page. Action 37 (save) refreshes
     * the baseline and last-played info at once. Either one dismisses the player if the user chose
     * to exit or the config shows the story after saving.
     */
    void onMenuActionDidComplete(int itemId, Object data) {
        if (38 == itemId) {
            broadcastEvent.incrementStorySaveCount();
            if (data instanceof RealTimesGroup) {
                final RealTimesGroup modifiedGroup = (RealTimesGroup) data;
                final List<SceneSelection> newSelection = modifiedGroup.getTheme().getSceneSelections();
                final boolean isReset = (null == newSelection);
                // A null scene selection on the result means the save reset it; that, or a change
                // in premium options, makes the next resolve refresh the saved baseline.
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
     * Pressing play ends the startup-overlay state before requesting playback.
     */
    public boolean onPlayButtonClick() {
        mShouldConsumeAutoStartMode = false;

        return requestPlaybackInternal();
    }

    /**
     * Ignored during a user seek, whose pause is internal. The paused overlay appears only for
     * user pauses outside recording.
     */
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

        // Passing five seconds, i.e. msec of 5000 or more, sets the flag once for the rest of the
        // page's life.
        if (!mShouldUpdateLastPlayedPosition && (msec >= 5 * 1000)) {
            mShouldUpdateLastPlayedPosition = true;
        }
    }

    @Override
    public void onPlaybackSizeUpdate(int width, int height) {
        setWatermarkPosition(width, height);
    }

    /**
     * Playback start decides the overlay mode: locked when recording or editing, auto-hide for a
     * fresh start with the editor active and no coachmark, toggle otherwise. Saved suspend or
     * release positions are sought once and reset to -1, and that seek keeps the controls disabled
     * until onSeekComplete. Starts during editing, behind a dialog or under a coachmark are paused
     * again.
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
                final StoryEditorOverlayController.Mode overlayMode =
                        (mIsStoryEditorActive && !isShowingCoachmarkPopover && !mSkipAutoHideOverlayMode && !isResuming) ?
                                StoryEditorOverlayController.Mode.AUTO_HIDE :
                                StoryEditorOverlayController.Mode.TOGGLE;
                setOverlayMode(overlayMode);
            }
            showWatermarkOverlay();
        }
        mSkipAutoHideOverlayMode = false;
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
            mStoryEditorConfigView.post(new Runnable() {
                @Override
                public void run() {
                    requestPause(false);
                }
            });
        }
    }

    /**
     * A stop caused by a composition change restarts initialization in playback mode. A completed
     * stop shows the recording completion overlay or resets for replay. Any other stop only
     * updates state.
     */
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
            setKeepScreenOn(false);

            if (PlayerMode.VOICE_RECORDING == mPlayerMode) {
                showRecordingCompletionOverlay();
            } else {
                resetEngineForRestart();
            }
        }
    }

    /**
     * Only the composition player's readiness matters. The postroll start is duration minus
     * postroll, e.g. 60000 − 5000 = 55000 ms. Playback mode starts at once if requested; recording
     * mode starts the countdown after 500 ms.
     */
    @Override
    public void onPrepared(MediaProducerWrapper producer, boolean startImmediate) {
        RtLog2.debug("RP-RealTimes", "Playback prepared. StartImmediate=" + startImmediate);

        if (producer.getProducerType() == MediaProducerWrapper.MediaProducerType.compositionPlayer) {
            mIsPlaybackReady = true;
            if (mStoryEditorControlsView != null) {
                mStoryEditorControlsView.setPlaybackState(PlaybackState.PREPARED);
            }
            // Extract the length of postroll from the theme and subtract it from the duration of
            // the composition in order to get initial value for the location of the postroll.
            mCurrentDuration = getDuration();
            mPostrollStartPos = mCurrentDuration - getTheme().getPostrollDuration();

            // Set the initial visibility of the watermark (position = 0 ms).
            updateWatermarkVisibilityForPosition(0);

            if (mPlayerMode == PlayerMode.PLAYING) {
                startVideoIfNeeded();
            } else {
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
        if (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING) {
            onRecordingPauseButtonClick();
        } else {
            onRecordingStartButtonClick();
        }
    }

    /**
     * Enables commit and marks the countdown done, which unlocks the recording buttons, then
     * starts recording playback.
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

    /**
     * The amplitude is written and the animation posted under mLock so the posted runnable reads
     * the latest value.
     */
    @Override
    public void onRecordingProgressUpdate(int maxAmplitude) {
        if (mStoryEditorControlsView != null) {
            synchronized (mLock) {
                mCurrentRecordingMaxAmplitude = maxAmplitude;
                mStoryEditorControlsView.post(mAnimateRecordingButtonRunnable);
            }
        }
    }

    /**
     * Saved stories are saved in place when the config allows it; everything else goes through
     * save as.
     */
    void onSaveAction() {
        RealTimesGroup item = getBoundMediaEntity();
        if (item.isSavedStory() && AppConfigHolder.getAppConfig().canSaveInPlace()) {
            performSaveAction(this);
        } else {
            performSaveAsAction(this);
        }
    }

    /**
     * Reacts only to seeks this class issued. It re-enables controls, and resumes when playback
     * was running before, unless editing; when the editor is inactive or the player is gone it
     * shows the paused state instead. Otherwise the paused overlay is shown.
     */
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
        if (!mIsPresentationPaused) {
            mIsPresentationPaused = true;
            mIsUserRequestedPause = false;

            // Pause the composition player / recorder.
            if (mIsPlaybackReady && mCompositionPlayer != null) {
                mWasPlayingPriorToSeek = (mStoryEditorControlsView.getPlaybackState() == PlaybackState.PLAYING);
                if (mWasPlayingPriorToSeek) {
                    mCompositionPlayer.pause();
                }
                if (mComposition != null) {
                    mOnSuspendPosition = mCompositionPlayer.getCurrentPosition();
                    if (!mWasPlayingPriorToSeek) {
                        mCompositionPlayer.emitFinalFrame();
                    }
                }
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

    /**
     * Progress is a fraction; 0.375 shows as "37%" because the cast truncates.
     */
    @Override
    public void realTimesGroupDidUpdateProgress(RealTimesGroup group, int index, final float progress) {
        ApplicationState.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getRootView() != null) {
                    mFadingProgressBar.setText((int) (progress * 100.0F) + "%");
                }
            }
        });
    }

    /**
     * Removes a track from the first source map that holds its id and does that source's cleanup:
     * a featured file and library entry, the theme's audio-from-video, the narration file, or the
     * external registration. The silent track is never removed. The edited flag is set even when
     * nothing matched, so leaving edit mode persists the lists.
     */
    void removeAudioTrack(MediaItem mediaItem) {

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
     * Invalidates the current composition and saved positions under mLock. A live player is torn
     * down with restart-on-stop set, so onPlaybackStopped restarts preparation. Without a player,
     * playback is requested and initialization starts directly. Each call counts one more play.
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

    /**
     * Returns from a pause. After the music picker, playback resumes once the new track applies; a
     * cancel recreates the player and undoes the edit pause. Otherwise it shows completion or
     * startup overlays as appropriate, or requests playback when the gallery has an active dialog.
     */
    void resumePresentationAfterPause() {
        if (!mIsPresentationPaused) {
            return;
        }

        mIsPresentationPaused = false;
        if (mPlayerSurfaceView != null) {
            mPlayerSurfaceView.setVisibility(View.VISIBLE);
        }

        mSkipAutoHideOverlayMode = true;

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

    /**
     * After a suspend in playback mode with no composition left, initialization restarts unless
     * the return came from the music picker, which has its own path.
     */
    void resumePresentationAfterSuspend() {
        if (!mIsSuspended) {
            return;
        }

        mIsSuspended = false;
        dismissProgress(false);
        mSkipAutoHideOverlayMode = true;

        if (!mIsResumedAfterMusicPicker) {
            if (mPlayerMode == PlayerMode.PLAYING && mComposition == null) {
                startCompositionInitialization();
            }
        }
    }

    /**
     * Uses the activity captured at call time; after destroy the runnable is dropped.
     */
    protected final void runOnUiThread(Runnable runnable) {
        Activity activity = mActivity;
        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    /**
     * Special groups receive dialog callbacks only for prompts.
     */
    boolean shouldReceiveDialogActivationCallbacks(Object type) {
        return (type instanceof Prompt) || !mIsSpecialGroupType;
    }

    @Override
    public boolean surfaceViewOnDoubleTap(MotionEvent event) {
        toggleAspectMode();
        return true;
    }

    /**
     * Resizes immediately while playing; otherwise the size is flagged for the next start, because
     * resizing needs a running player.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        mSurfaceWidth = width;
        mSurfaceHeight = height;

        if (mCompositionPlayer != null && mIsPlaybackReady && !mIsPlaybackStopped) {
            setNewSurfaceSize();
        } else {
            mResetSurfaceSizeBeforePlayback = true; // Flag and apply it on next video start.
        }
    }

    /**
     * A composition already resolved in playback mode gets its player now that the surface exists.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceHolder = holder;

        if (mComposition != null && mPlayerMode == PlayerMode.PLAYING) {
            initCompositionPlayer();
        }
    }

    /**
     * Releases the EGL surface with the player so a new surface builds fresh EGL state.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        doEngineCleanup(true, false);
    }

    /**
     * Hides the surface and stops everything: in playback mode the engine is torn down for a clean
     * start; in recording mode the recording is cancelled.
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
     * Marks the engine not ready under mLock. releaseSurface also drops the holder and EGL state.
     * Any player has its frame loop removed, is detached and released, optionally releases
     * resources and listeners, and is dropped.
     */
    private void doEngineCleanup(boolean releaseSurface, boolean clearListeners, boolean discardResources) {
        synchronized (mLock) {
            mIsPlaybackReady = false;

            if (releaseSurface) {
                mSurfaceHolder = null;
                mIsEglInitComplete = false;
                mEglCore = null;
            }

            if (mCompositionPlayer != null) {
                Choreographer.getInstance().removeFrameCallback(this);
                mCompositionPlayer.detachSurface(releaseSurface);
                mCompositionPlayer.release();
                if (discardResources) {
                    mCompositionPlayer.releaseResources();
                }
                if (clearListeners) {
                    mCompositionPlayer.setOptions(null);
                    mCompositionPlayer.setRenderer(null);
                    mCompositionPlayer.setProgressListener(null);
                    mCompositionPlayer.setSource(null);
                    mCompositionPlayer.setResumeListener(null);
                }
                mCompositionPlayer = null;
            }
        }
    }

    /**
     * Shows a retry or OK dialog for -2007 (optimising, with seconds from extra) and -2009
     * (playback) from the composition player. Retry or OK restores the failed composition and
     * rebuilds the player; cancel resets and dismisses. Other codes dismiss at once.
     */
    private boolean onDismissableError(final Composition composition,
                                       final MediaProducerWrapper mediaProducerWrapper,
                                       int what, long extra, boolean showRetry) {
        RtLog2.error("RP-RealTimes", "Error has occured in player. MPW=" + mediaProducerWrapper.getProducerType() +
                " What=" + what + " Extra=" + extra);

        String msg = null;
        int title = 0;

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
     * Ignores null and the current track. Otherwise it counts the change, closes the config view
     * and, after 330 ms, stores the track with its asset type, saves and rebuilds; an unknown id
     * throws inside and is swallowed.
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
     * Collects the group's items into a set so reconcileContent can take differences.
     */
    private Set<MediaItem> extractMediaItems(RealTimesGroup group) {
        Set<MediaItem> result = new HashSet<>();
        for (MediaItem item : group.getItems()) {
            result.add(item);
        }
        return result;
    }

    /**
     * Background check that the theme's audio id is still usable. It returns true for a known
     * external track, a theme video with that id, a library video, or a library entry still listed
     * among the selected ids. A missing entry is also dropped from the stored lists, and any
     * exception counts as unavailable.
     */
    private final class ValidateSelectedAudioTrackAsyncTask extends AsyncTask<Void, Void, Boolean> {
        private String mAudioAssetGpid;

        ValidateSelectedAudioTrackAsyncTask(String aGpid) {
            mAudioAssetGpid = aGpid;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            try {
                // check whether this is really within external tracks
                ExternalTracks externalTracks = ExternalTracks.INSTANCE;
                if (externalTracks.isExternalGpid(mAudioAssetGpid)) {
                    return externalTracks.hasTrack(mAudioAssetGpid);
                }

                // specially handling theme ext songs
                if (mAudioAssetGpid.startsWith("ext")) { // theme based external, ones within theme group
                    MediaItemGroup group = getBoundMediaEntity();
                    if (group == null) {
                        return false;
                    }
                    for (MediaItem item : group.getItems()) {
                        if (item.isVideo() && item.getGlobalPersistentID().equals(mAudioAssetGpid)) {
                            return true;
                        }
                    }
                }

                MediaEntity entity = null;
                // make sure we still have track for it
                List<? extends MediaEntity> list = MediaLibrary.getInstance().queryEntitiesQuietly(MediaPropertyQuery.forGlobalPersistentId(mAudioAssetGpid));

                if ((list != null) && (list.size() > 0)) {
                    entity = list.get(0);
                }

                if ((entity != null) && entity.isVideo()) {
                    return true;
                }
                // selected tracks lists
                List<String> bundledTracksGpids = PreferenceStore.getStringList("selected_bundled_tracks_gpids");
                List<String> featuredTracksGpids = PreferenceStore.getStringList("selected_featured_tracks_gpids");
                List<String> localTracksGpids = PreferenceStore.getStringList("selected_local_tracks_gpids");


                // A library entry that no longer exists is removed from every stored selection
                // list before reporting unavailable.
                if (entity == null) { // track is not available anymore, unselect it from any set

                    if ((bundledTracksGpids != null) && bundledTracksGpids.contains(mAudioAssetGpid)) {
                        bundledTracksGpids.remove(mAudioAssetGpid);
                        PreferenceStore.putStringList("selected_bundled_tracks_gpids", bundledTracksGpids);
                    }

                    if ((featuredTracksGpids != null) && featuredTracksGpids.contains(mAudioAssetGpid)) {
                        featuredTracksGpids.remove(mAudioAssetGpid);
                        PreferenceStore.putStringList("selected_featured_tracks_gpids", featuredTracksGpids);
                    }

                    if ((localTracksGpids != null) && localTracksGpids.contains(mAudioAssetGpid)) {
                        localTracksGpids.remove(mAudioAssetGpid);
                        PreferenceStore.putStringList("selected_local_tracks_gpids", localTracksGpids);
                    }

                    return false;

                } else if ((bundledTracksGpids != null) && !bundledTracksGpids.contains(mAudioAssetGpid)
                        && (featuredTracksGpids != null) && !featuredTracksGpids.contains(mAudioAssetGpid)
                        && (localTracksGpids != null) && !localTracksGpids.contains(mAudioAssetGpid)) {
                    // The entry exists but none of the three lists names it; this branch needs all
                    // three lists present, otherwise the track is accepted.
                    return false;
                } else {
                    return true;
                }
            } catch (Exception e) { // any error falls back to the default audio
                return false;
            }
        }

        /**
         * An unavailable track is replaced: narration is cleared when its file is gone, audio from
         * video is cleared, and anything else gets the default audio. The theme is saved and the
         * engine reset for a rebuild. Initialization starts afterwards in every case.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            if (!result) {

                try {

                    Theme theme = getTheme();

                    if ((mAudioAssetGpid != null) && (mAudioAssetGpid.equals(theme.getVoiceNarrationGpid()))) {
                        if (!RealTimesMediaItems.hasNarrationFile(mAudioAssetGpid)) {
                            theme.clearVoiceNarration();
                        }
                    } else if ((mAudioAssetGpid != null) && (mAudioAssetGpid.equals(theme.getAudioFromVideoGpid()))) {
                        theme.clearAudioFromVideo();
                    } else {
                        Theme.initDefaultAudio(theme);
                    }

                    saveThemeSettings();

                    resetEngineForCleanStart(true);

                } catch (Exception e) {
                    // this normally should not happen, but just in case
                }
            }

            startCompositionInitialization();
        }
    }

    // --------------------------------------------------------------------------------------------
    // Tracks (audio) selection
    // ---------------------------------------------------------------------------------------------

    private class AudioTrackPreparerAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {
        /**
         * Global ids already added in this run; it keeps a track listed by several sources from
         * appearing twice.
         */
        private final HashSet<String> mGpids = new HashSet<>();

        private final ArrayList<MediaItem> mAvailableTracks;

        private final HashMap<String, MediaItem> mSelectedLocalTracks;
        private final HashMap<String, MediaItem> mSelectedFeaturedTracks;
        private final HashMap<String, MediaItem> mSelectedNarrationTracks;
        private final HashMap<String, MediaItem> mSelectedBundledTracks;
        private final HashMap<String, MediaItem> mSelectedAudioFromVideoTracks;
        private final HashMap<String, MediaItem> mSelectedExternalTracks;

        /**
         * Holds the editor's own list and maps, not copies, so doInBackground fills them directly
         * while startCompositionInitialization waits on mIsLoadingAudioTracks.
         */
        AudioTrackPreparerAsyncTask(ArrayList<MediaItem> availableTracks,
                                    HashMap<String, MediaItem> selectedLocalTracks,
                                    HashMap<String, MediaItem> selectedFeaturedTracks,
                                    HashMap<String, MediaItem> selectedNarrationTracks,
                                    HashMap<String, MediaItem> selectedBundledTracks,
                                    HashMap<String, MediaItem> selectedAudioFromVideoTracks,
                                    HashMap<String, MediaItem> selectedExternalTracks) {
            mAvailableTracks = availableTracks;
            mSelectedLocalTracks = selectedLocalTracks;
            mSelectedFeaturedTracks = selectedFeaturedTracks;
            mSelectedNarrationTracks = selectedNarrationTracks;
            mSelectedBundledTracks = selectedBundledTracks;
            mSelectedAudioFromVideoTracks = selectedAudioFromVideoTracks;
            mSelectedExternalTracks = selectedExternalTracks;
        }

        /**
         * Adds a track once per id, appending with index -1 or inserting at the given position.
         * Null or repeated tracks return false so callers skip recording them.
         */
        private boolean addTrackIfNeeded(MediaItem track, int index) {

            if (track == null) {
                return false;
            }

            String gpid = track.getGlobalPersistentID();

            if (mGpids.add(gpid)) {
                if (index == -1) {
                    mAvailableTracks.add(track);
                } else {
                    mAvailableTracks.add(index, track);
                }
                return true;
            }

            return false;
        }

        /**
         * Loads external, featured and local tracks, then external theme music, and sorts by
         * title. Narration, audio-from-video and bundled tracks are then inserted at the front. A
         * failure in any one source skips only that source. A cancelled task or null group returns
         * false, which keeps onTracksAvailable from running.
         */
        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {
            final RealTimesGroup group = params[0];

            if (isCancelled() || (group == null)) {
                return Boolean.FALSE;
            }

            try {
                // external tracks

                for (MediaItem track : ExternalTracks.INSTANCE.getAllMediaItems()) {
                    if (addTrackIfNeeded(track, -1)) {
                        mSelectedExternalTracks.put(track.getGlobalPersistentID(), track);
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            try {
                // featured tracks

                final List<String> selectedFeaturedTracksGpids = PreferenceStore.getStringList("selected_featured_tracks_gpids");
                if (!selectedFeaturedTracksGpids.isEmpty()) {
                    final SortDescriptor sortDescriptor = new SortDescriptor(MediaEntity.PROPERTY_TITLE, true);

                    // only from the thumb server device
                    final List<String> deviceIdsList = new ArrayList<>();
                    // Featured tracks are looked up only on the device found with flag 64.
                    deviceIdsList.add(DeviceManager.getInstance().findDeviceByFlags(64).getDeviceId());

                    MediaPropertyQuery mediaQuery = MediaPropertyQuery.forGlobalAndDeviceLists(selectedFeaturedTracksGpids, deviceIdsList, sortDescriptor);

                    List<MediaItem> itemsList = MediaLibrary.getInstance().queryEntitiesQuietly(mediaQuery);
                    for (MediaItem track : itemsList) {
                        if (addTrackIfNeeded(track, -1)) {
                            mSelectedFeaturedTracks.put(track.getGlobalPersistentID(), track);
                        }
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            try {
                // local tracks

                final List<String> selectedLocalTracksGpids = PreferenceStore.getStringList("selected_local_tracks_gpids");
                if (!selectedLocalTracksGpids.isEmpty()) {

                    final SortDescriptor sortDescriptor = new SortDescriptor(MediaEntity.PROPERTY_TITLE, true);
                    // devices matching the local audio flag mask
                    final MediaPropertyQuery mediaQuery = MediaPropertyQuery.forGlobalAndDeviceLists(
                            selectedLocalTracksGpids,
                            DeviceManager.getInstance().getDeviceKeysByFlags(33795),
                            sortDescriptor);

                    List<MediaItem> itemsList = MediaLibrary.getInstance().queryEntitiesQuietly(mediaQuery);
                    for (MediaItem track : itemsList) {
                        if (addTrackIfNeeded(track, -1)) {
                            mSelectedLocalTracks.put(track.getGlobalPersistentID(), track);
                        }
                    }
                }
            } catch (Exception e) {
                // no-op
            }

            // request external audio

            requestExternalAudio();

            // sort

            Collections.sort(mAvailableTracks,
                    new Comparator<MediaItem>() {
                        @Override
                        public int compare(MediaItem lhs, MediaItem rhs) {
                            String lhsTitle = lhs.getTitle();
                            if (lhsTitle == null) {
                                lhsTitle = "";
                            }

                            String rhsTitle = rhs.getTitle();
                            if (rhsTitle == null) {
                                rhsTitle = "";
                            }

                            return lhsTitle.compareToIgnoreCase(rhsTitle);
                        }
                    });

            // narration

            MediaItem item = RealTimesMediaItems.getNarrationItemForGroup(group);
            // Front insertions run after the sort, so the final order is bundled tracks (last
            // added first), then the video item, then narration, then the sorted rest.
            if (addTrackIfNeeded(item, 0)) {
                mSelectedNarrationTracks.put(item.getGlobalPersistentID(), item);
            }

            // audio from video item

            item = RealTimesMediaItems.getVideoItemForGroup(group);
            if (addTrackIfNeeded(item, 0)) {
                mSelectedAudioFromVideoTracks.put(item.getGlobalPersistentID(), item);
            }

            // bundled

            List<MediaItem> featuredItems = RealTimesMediaItems.getFeaturedItems();
            for (MediaItem featuredItem : featuredItems) {
                // Bundled items are recorded in the map even when their id was already added from
                // another source.
                mSelectedBundledTracks.put(featuredItem.getGlobalPersistentID(), featuredItem);
                addTrackIfNeeded(featuredItem, 0);
            }

            return Boolean.TRUE;
        }

        /**
         * Only a successful run clears the loading flag; a failed or cancelled run leaves the
         * resolve callback waiting until a new run succeeds.
         */
        @Override
        protected void onPostExecute(Boolean success) {
            if (success) {
                onTracksAvailable();
            }
        }
    }

    /**
     * Computes watermark margins from the real display size, the playback height and the overlay's
     * size, and runs on the overlay's queue so the view is laid out.
     */
    private class UpdateWatermarkPositionRunnable implements Runnable {
        private int mWidthOffset;
        private int mHeightOffset;
        private int mNavBarVerticalOffset;
        private int mNavBarHorizontalOffset;
        private boolean mHasNavBar;
        private Point mDisplayPosition;

        UpdateWatermarkPositionRunnable() {
            mHasNavBar = DisplayUtils.hasNavigationBar(mActivity);

            initDisplay(false);
        }

        /**
         * The vertical letterbox is (display height − surface height) / 2. For a 1920 display and
         * 1080 surface that is 420, so top positions use y = 420 and bottom positions y = 1920 −
         * 420 − overlay height. Unknown positions default to bottom right.
         */
        private void updatePosition() {

            if ((mWatermarkOverlay == null) || (mActivity == null)) {
                return;
            }

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mWatermarkOverlay.getLayoutParams();

            int x = 0;
            int y = 0;
            if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.TOP_LEFT) {
                x = 0;
                y = (mDisplayPosition.y - mSurfaceHeight) / 2;
            } else if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.TOP_RIGHT) {
                x = mDisplayPosition.x - mWidthOffset - mNavBarHorizontalOffset;
                y = (mDisplayPosition.y - mSurfaceHeight) / 2;
            } else if (mWatermarkPosition == StoryPlayer.StoryWatermarkPosition.BOTTOM_CENTER) {
                x = (mDisplayPosition.x - mWidthOffset) / 2;
                y = mDisplayPosition.y - ((mDisplayPosition.y - mSurfaceHeight) / 2) - mHeightOffset;
            } else {
                x = 0; // default to bottom left
                y = mDisplayPosition.y - ((mDisplayPosition.y - mSurfaceHeight) / 2) - mHeightOffset - mNavBarVerticalOffset;

                if (mWatermarkPosition != StoryPlayer.StoryWatermarkPosition.BOTTOM_LEFT) { // in any other case default to bottom right
                    x = mDisplayPosition.x - mWidthOffset - mNavBarHorizontalOffset;
                }
            }

            params.setMargins(x, y, params.rightMargin, params.bottomMargin);
            mWatermarkOverlay.setLayoutParams(params);
        }

        /**
         * Reads the real display size and the overlay's current size; before layout the view size
         * is 0. updateNow re-applies margins, as after an orientation change.
         */
        void initDisplay(boolean updateNow) {
            WindowManager wm = mActivity.getWindowManager();
            Display display = wm.getDefaultDisplay();

            mDisplayPosition = new Point();
            display.getRealSize(mDisplayPosition);

            mWidthOffset = mWatermarkOverlay.getWidth();
            mHeightOffset = mWatermarkOverlay.getHeight();

            if (mHasNavBar) {
                Point navBarSize = DisplayUtils.getNavigationBarSize(mActivity);

                // do not account for nav bar now
                if (navBarSize.x > navBarSize.y) { // nav bar is on the bottom
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = 0;
                } else { // nav bar is on the side
                    mNavBarVerticalOffset = 0;
                    mNavBarHorizontalOffset = 0;
                }
            }

            if (updateNow) {
                updatePosition();
            }
        }

        @Override
        public void run() {
            updatePosition();
        }

        /**
         * Writes the editor's surface size fields, so setNewSurfaceSize later uses the playback
         * size reported here.
         */
        void setSurfacePosition(int w, int h) {
            mSurfaceWidth = w;
            mSurfaceHeight = h;
        }
    }

    // --------------------------------------------------------------------------------------------
    // helper types
    // --------------------------------------------------------------------------------------------

    public interface ConfigStylePrepareCallback {
        void onStylePrepared();
    }
}
