package com.altarel.IMP.activity.gallery;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.altarel.IMP.eventtracker.StoryEditorBroadcastEvent;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.engine.CompositionPlayer;
import com.altarel.IMP.realtimes.engine.PhotoExtractor;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.IMP.ui.viewcontroller.MediaActionViewController;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.widget.FadingProgressBar;
import app.media4.AppConfigHolder;
import app.media4.FrameSaveListener;
import app.media4.MediaErrorListener;
import app.media4.NotificationHandler;
import app.media4.PlaybackListener;
import common.PreferenceStore;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.media4.SeekCompletionListener;
import java.util.ArrayList;
import java.util.List;
import app.resources.ResourceIds2;

/**
 * Editor screen that drives a CompositionPlayer and reacts to its surface, frame, playback, error
 * and UI callbacks. Engine recreation in recording mode is serialized on mLock.
 */
public final class StoryEditor implements SurfaceHolder.Callback, Choreographer.FrameCallback,
        PrepareListener, SeekCompletionListener, PlaybackListener,
        MediaErrorListener, RealTimesGroup.ProgressHandler, FrameSaveListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener,
        NotificationHandler, CoachMarkPopover.CompletionHandler, MediaActionViewController.Delegate,
        NavigationBarVisibilityController.NavigationBarVisibilityChangeListener, WindowInsetsChangeListener {
    private static final String TAG = "RP-RealTimes";
    private static final int VIEW_POSITION_ANIM_DURATION = 110;
    /**
     * Play is posted this long after an engine restart: 220 + 110 = 330 ms, so it starts only
     * after the 110 ms view position animation has finished.
     */
    private static final int PLAY_CALL_DELAY_DURATION = 220 + VIEW_POSITION_ANIM_DURATION;

    private Composition mComposition;
    private ViewGroup mWatermarkOverlay;
    private CompositionPlayer mCompositionPlayer;
    private Runnable mDoPlayRunnable;
    private boolean mWasPlayingPriorToSeek;
    private boolean mShouldRestartPlaybackOnStop;
    private boolean mIsPlaybackReady;
    private boolean mIsPlaybackCompleted;
    private boolean mIsPageDestroyed;
    private boolean mIsPlaybackRequested;
    private boolean mIsSuspended;
    private boolean mIsSeekToPositionIssued;
    private boolean mIsRecordingIntroDone;
    private int mSurfaceWidth;
    private int mSurfaceHeight;
    /**
     * -1 means no playback position has been saved.
     */
    private int mOnReleaseResourcesPosition = -1;

    private ViewGroup mProgressBarOverlay;
    private TextView mProgressText;
    private FadingProgressBar mFadingProgressBar;
    private ViewGroup mWatermarkOverlayBackupRef;
    private UpdateWatermarkPositionRunnable mUpdateWatermarkPositionRunnable;

    private StoryEditorHeaderView mStoryEditorHeaderView;
    private StoryEditorControlsView mStoryEditorControlsView;
    private StoryEditorConfigView mStoryEditorConfigView;
    private StoryEditorOverlayController mStoryEditorOverlayController;
    private StoryEditorOverlayView mStoryEditorOverlayView;

    private Activity mActivity;
    private View mRootView;

    private boolean mShouldConsumeAutoStartMode;

    private RealTimesGroup mLastStableGroup;

    private final Object mLock = new Object();

    private PhotoExtractor.Scaling mScaleMode = PhotoExtractor.Scaling.aspectFit;

    StoryEditorBroadcastEvent broadcastEvent = new StoryEditorBroadcastEvent();

    private MediaItem mRecordingAudioItem;
    private int mSelectContentCount;
    private int mSelectFilterCount;
    private int mSelectMusicCount;
    private int mSelectTransitionCount;
    private int mRemixCount;
    private int mVideoPlayCount = 1;
    private boolean mSaved;
    private boolean mSavedAs;
    private boolean mWasPausedBeforeEdit;
    private boolean mIsNetworkDisconnected;

    private enum PlayerMode {
        PLAYING, VOICE_RECORDING
    }

    enum PlaybackState {
        PREPARED,
        PLAYING,
        PAUSED,
        COMPLETED,
        STOPPED,
        UNSET
    }

    private PlayerMode mPlayerMode = PlayerMode.PLAYING;
    /**
     * Posted work can run after the page or the app has gone away, so the body runs only while
     * neither is finished or destroyed.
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
    /**
     * Reset engine state for disconnected state.
     */
    private void resetEngineForDisconnectedState() {
        if (mStoryEditorControlsView != null) {
            mStoryEditorControlsView.setPlaybackState(PlaybackState.STOPPED);
        }

        // In auto-start mode the startup overlay replaces the progress display. Otherwise the
        // progress is only dismissed.
        if (mShouldConsumeAutoStartMode) {
            showStartupOverlay();
        } else {
            dismissProgress(false);
        }

        // The request flag is cleared before cleanup, and only when a player exists.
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

        // The flag resets, the narration change and the player recreation happen together under
        // mLock.
        synchronized (mLock) {
            mIsRecordingIntroDone = false;
            mIsNetworkDisconnected = false;
            mIsSeekToPositionIssued = false;
            // The narration is set from the recording item before the player is recreated below.
            mComposition.setNarration(mRecordingAudioItem.getAssetUrl());

            if (mCompositionPlayer != null) {
                // The old player is released and restart-on-stop is turned off before the
                // three-argument cleanup runs, so its stop does not restart playback.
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
        // While suspended, a resource acquire is ignored entirely.
        if (mIsSuspended) {
            return;
        }

        mIsNetworkDisconnected = false;

        initPlayback();
        if (mStoryEditorControlsView != null) {
            // The player is created on a later pass of the controls view's queue, after
            // initPlayback. The view is checked again because it may be cleared by then.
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
        // All playback flags are cleared first, so nothing still treats the dropped player as
        // ready or requested.
        mWasPlayingPriorToSeek = false;
        mShouldRestartPlaybackOnStop = false;
        mIsPlaybackRequested = false;
        mIsNetworkDisconnected = false;
        mIsPlaybackReady = false;

        if (mCompositionPlayer != null) {
            // The playback position is kept before the player is dropped. The initial value of -1
            // means no position was recorded.
            mOnReleaseResourcesPosition = mCompositionPlayer.getCurrentPosition();

            // Source, listeners, options and renderer are cleared before the reference is dropped,
            // so the released player keeps nothing pointing back into this editor.
            mCompositionPlayer.setSource(null);
            mCompositionPlayer.setProgressListener(null);
            mCompositionPlayer.setOptions(null);
            mCompositionPlayer.setRenderer(null);
            mCompositionPlayer.setResumeListener(null);
            mCompositionPlayer = null;
        }

        // View updates are routed through runOnUiThread.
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

        // Marking playback completed stops restartPlayerAfterReleaseIfNeeded from starting it
        // again.
        mIsPlaybackCompleted = true;

        showPlaybackCompletionOverlay();
        showPostRollPopupIfNeeded();
    }

    /**
     * Restarts playback if possible if an engine recreate has to happen.
     */
    private void restartPlayerAfterReleaseIfNeeded() {
        // A completed playback or a missing composition never restarts; resetEngineForRestart sets
        // mIsPlaybackCompleted for this purpose.
        if (mIsPlaybackCompleted || mComposition == null) {
            return;
        }

        // If playback was running before the edit, play is posted after the delay. If it was
        // paused and the player is not ready, the player and playback are rebuilt without playing.
        // The 0 ms post defers this to a later pass of the message loop, where SafeRunnable skips
        // it if the page is gone.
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
        // The play count resets to 1, matching its initial value, not to 0.
        mVideoPlayCount = 1;

        mSavedAs = false;
        mSaved = false;
    }

    /**
     * Restores back the watermark overlay.
     */
    private void restoreWatermarkOverlay() {
        // Reinstates the overlay reference from the backup held in mWatermarkOverlayBackupRef.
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

    private void saveSelectedTrackGpIdsToPrefs(String key, List<MediaItem> originalSelectionList) {
        if (originalSelectionList == null) {
            return;
        }

        // The old list is always removed first. An empty selection leaves the key absent rather
        // than storing an empty list, and a null selection leaves preferences untouched.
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
        // Only the first stable state is kept. Later calls are ignored while mLastStableGroup is
        // non-null.
        if (mLastStableGroup != null) {
            // we've already saved.
            return;
        }

        // A copy is stored so that later edits to the live group do not change the saved state.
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
        // Setting the same mode again does nothing, so the mode UI is switched only on a real
        // change.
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

    private void setNewSurfaceSize() {
        // adjustView returns the scale mode to use next time, and it is kept for the following
        // call. Offsets are 0,0 and scale is 1.0.
        mScaleMode = mCompositionPlayer.adjustView(mScaleMode, mSurfaceWidth, mSurfaceHeight, 0, 0, 1.0f);
    }

    private void setOverlayMode(final StoryEditorOverlayController.Mode mode) {
        // The destroyed check is repeated inside the posted runnable, because the page can be
        // destroyed between posting and running.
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

    private void setWatermarkPosition(int x, int y) {
        if (mWatermarkOverlay != null) {
            // One runnable is created lazily and reused. Reposting it carries the latest surface
            // position.
            if (mUpdateWatermarkPositionRunnable == null) {
                mUpdateWatermarkPositionRunnable = new UpdateWatermarkPositionRunnable();
            }
            mUpdateWatermarkPositionRunnable.setSurfacePosition(x, y);
            mWatermarkOverlay.post(mUpdateWatermarkPositionRunnable);
        }
    }

    private boolean shouldShowCoachmarkPopover() {
        // The popover shows only when config enables it and the skip preference is not true. A
        // missing preference counts as false.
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
                // The choice is null when the prompt is dismissed without a selection, and then no
                // exit action runs. Cancel carries 0 as its data.
                if (choice != null) {
                    Integer exitAction = (Integer)choice.getData();
                    onExitOptionSelected(exitAction);
                }
            }
        });
    }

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
                                // Result 1 runs the confirm action and 0 runs the cancel action.
                                // dismissPlayer runs for any result unless one of the actions
                                // throws, in which case it is skipped.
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

    private void showProgress(boolean enabled, final int resId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.hide();
                // A resId of 0 keeps the current progress text.
                if (mProgressBarOverlay != null && resId != 0) {
                    mProgressText.setText(resId);
                }

                // The bar is started and the text visibility set only when the overlay goes from
                // hidden to visible. Repeat calls while it is visible only hide the overlay view
                // and update the text.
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

    private void showRemoveWatermarkAlert(boolean isDownloaded) {
        if (isDownloaded) {
            showRemoveWatermarkAlertForFreeUser();
        } else {
            showRemoveWatermarkAlertForPremiumUser();
        }
    }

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
                // Button 1 is the remove-watermark confirmation and 0 is cancel. Playback resumes
                // after either.
                if (dismissOptionIndex == 1) {
                    // remove watermark in-memory
                    getBoundMediaEntity().getTheme().setUseWatermark(false);
                    disableWatermarkOverlay();
                }

                resumePlaybackAfterWatermarkCompletion();
            }
        });
    }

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
                        // "Once" only suppresses the watermark on the theme. "Forever" below also
                        // turns off useWatermark on the bound entity and stores false under
                        // "useWatermark" in preferences.
                        getTheme().setWatermarkSuppressed(true);
                        disableWatermarkOverlay();
                        broadcastEvent.setWatermark("Once");
                        break;
                    }

                    case 1: { // Forever
                        // remove watermark in-memory
                        getBoundMediaEntity().getTheme().setUseWatermark(false);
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

    private void showStartupOverlay() {
        dismissProgress(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mStoryEditorOverlayView.showStartupOverlay();
            }
        });
    }

    private void showWatermarkOverlay() {
        // The change is posted only when the overlay is not already visible. The runnable rechecks
        // the field because it may be cleared before it runs.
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
}
