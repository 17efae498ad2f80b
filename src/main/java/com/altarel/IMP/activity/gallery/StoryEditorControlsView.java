package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowInsetsCompat;

import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;

import com.altarel.IMP.ui.view.RealTimesRecordingButton;
import com.altarel.util.IMPUtil;

/**
 * Provides user interface of the playback and recording controls of the story editor
 */

public class StoryEditorControlsView extends FrameLayout implements View.OnClickListener,
                                                                    WindowInsetsChangeListener
{
    // Max seek bar progress value
    private static final int     MAX_PROGRESS = 100;

    // Reference to playback host, responsible for playback events
    // processing
    private StoryEditor          mStoryEditor;

    // Wether current mode is recording mode
    private boolean              mIsRecordingMode;

    // Playback state
    private StoryEditor.PlaybackState mPlaybackState;

    // Wether seek bar position is being changed by user
    private boolean              mIsTrackingTouch;

    // Wether seek bar should be explicitly disabled
    private boolean              mIsExplicitlyDisabled;

    // Wether recording state (recording <---> not recording) is being changed
    private boolean              mIsRecordingStateBeingChanged;

    // Save references to view components to provide custom behaviour
    private View                 mPlayerFrame;
    private View                 mRecordingFrame;
    private View                 mPlayerPlayButton;
    private View                 mPlayerPauseButton;
    private View                 mPlayerVolumeButton;
    private SeekBar              mPlayerSeekBar;
    private TextView             mPlayerCurrentPosition;
    private TextView             mPlayerDuration;
    private TextView             mAudioRecorderCurrentPosition;
    private TextView             mAudioRecorderDuration;
    private RealTimesRecordingButton mAudioRecorderButton;
    private ProgressBar          mAudioRecorderProgressBar;

    public StoryEditorControlsView(Context contex)
    {
        this(contex, null);
    }

    public StoryEditorControlsView(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public StoryEditorControlsView(Context context, AttributeSet attributeSet, int defaultStyleRes)
    {
        super(context, attributeSet, defaultStyleRes);

        // inflate UI of the controls view
        LayoutInflater.from(context).inflate(LayoutIds.storyEditorControls, this);

        // initialize UI
        init();
    }

    // Whether progress could be updated
    private boolean canUpdateProgress()
    {
        // STOPPED and COMPLETED freeze the position label and progress bars. A state that was
        // never set (null) still counts as updatable.
        return mPlaybackState != StoryEditor.PlaybackState.STOPPED
                && mPlaybackState != StoryEditor.PlaybackState.COMPLETED;
    }

    public void animateRecordingButton(int amplitude)
    {
        // Amplitude values that arrive outside recording mode are dropped, so the recording button
        // animates only while its frame is shown.
        if (mIsRecordingMode) {
            mAudioRecorderButton.setMaxAmplitude(amplitude);
        }
    }

    // Obtain current playback position
    private long getCurrentPosition()
    {
        // Without an editor the position reads as 0, so the labels show a zero time instead of
        // failing.
        if (mStoryEditor != null) {
            return mStoryEditor.getCurrentPosition();
        } else {
            return 0;
        }
    }

    // Obtain total playback duration
    private long getDuration()
    {
        if (mStoryEditor != null) {
            return mStoryEditor.getDuration();
        } else {
            return 0;
        }
    }

    // Find UI components and configure from them from code,
    // where it's impossible to do from XML layout file
    private void init()
    {
        mPlayerFrame = findViewById(ResourceIds.playerFrame);
        mPlayerPlayButton = findViewById(ResourceIds.playerPlayButton);
        mPlayerPauseButton = findViewById(ResourceIds.playerPauseButton);
        mPlayerVolumeButton = findViewById(ResourceIds.playerVolumeButton);
        mPlayerSeekBar = (SeekBar) findViewById(ResourceIds.playerSeekBar);
        mPlayerCurrentPosition = (TextView) findViewById(ResourceIds.playerCurrentPosition);
        mPlayerDuration = (TextView) findViewById(ResourceIds.playerDuration);

        mRecordingFrame = findViewById(ResourceIds.recordingFrame);
        mAudioRecorderButton = (RealTimesRecordingButton)findViewById(ResourceIds.audioRecorderButton);
        mAudioRecorderProgressBar = (ProgressBar) findViewById(ResourceIds.audioRecorderProgressBar);
        mAudioRecorderCurrentPosition = (TextView) findViewById(ResourceIds.audioRecorderCurrentPosition);
        mAudioRecorderDuration = (TextView) findViewById(ResourceIds.audioRecorderDuration);

        mAudioRecorderProgressBar.setProgress(0);
        mAudioRecorderProgressBar.setEnabled(false);
        // The progress bar shares MAX_PROGRESS with the seek bar, so a percentage from
        // updateProgress fits either bar.
        mAudioRecorderProgressBar.setMax(MAX_PROGRESS);

        mAudioRecorderButton.setOnClickListener(this);

        mPlayerSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        // we need to save the seek bar thumb offset because replacing seek
        // bar
        // thumb resets the offset
        int prevThumbOffset = mPlayerSeekBar.getThumbOffset();
        mPlayerSeekBar.setMax(MAX_PROGRESS);
        mPlayerSeekBar.setThumb(ResourcesCompat.getDrawable(getResources(), DrawableIds.seekBarThumb, null));
        mPlayerSeekBar.setThumbOffset(prevThumbOffset);

        mPlayerPlayButton.setOnClickListener(this);
        mPlayerPauseButton.setOnClickListener(this);
        mPlayerVolumeButton.setOnClickListener(this);

        // The view starts in playback mode: the player frame is visible and the recorder frame is
        // hidden.
        setPlaybackMode();
    }

    @Override
    public void onApplyWindowInsets(WindowInsetsCompat insets)
    {
        // Only the left and bottom insets are applied here; the top and right padding are kept as
        // they are.
        setPadding(insets.getSystemWindowInsetLeft(), getPaddingTop(), getPaddingRight(),
                   insets.getSystemWindowInsetBottom());
    }

    @Override
    public void onClick(View view)
    {
        if (view == mPlayerPlayButton) {
            onPlayButtonClick();
        } else if (view == mPlayerPauseButton) {
            onPauseButtonClick();
        } else if (view == mPlayerVolumeButton) {
            onVolumeButtonClick();
        } else if (view == mAudioRecorderButton) {
            onRecordingButtonClick();
        }

    }

    public void onPlaybackProgressUpdate(long position, long duration)
    {
        // While the user drags the thumb, playback updates are ignored so the thumb does not jump
        // back under the finger.
        if (mIsTrackingTouch) {
            return;
        }
        updateProgress(position, duration);
    }

    // Notifies {@link mStoryEditor} about pause button click
    private void onPauseButtonClick()
    {
        mStoryEditor.onPauseButtonClick();
    }

    // Notifies {@link mStoryEditor} about perform seek request
    private void onPerformSeek(int progress)
    {
        if (mStoryEditor != null) {
            mStoryEditor.onDoPerfomSeek(progress);
        }
    }

    // Notifies {@link mStoryEditor} about play button click
    private void onPlayButtonClick()
    {
        mStoryEditor.onPlayButtonClick();
    }

    // Notifies {@link mStoryEditor} about recording button click
    private void onRecordingButtonClick()
    {
        // Amplitude animation is stopped on every tap, including ignored ones.
        // setPauseButtonsVisibility turns it back on when recording resumes.
        mAudioRecorderButton.setIsReceivingAmplitudeUpdates(false);

        // Repeated taps are ignored until setPlaybackState clears the flag, so the editor gets one
        // toggle per state change.
        if (mIsRecordingStateBeingChanged) {
            return;
        }

        mIsRecordingStateBeingChanged = true;
        mStoryEditor.onRecordingButtonClick();
    }

    // Notifies {@link mStoryEditor} about perform seek post-process
    // request
    private void onSeekPostprocess(int progress)
    {
        if (mStoryEditor != null) {
            mStoryEditor.onDoSeekPostprocess(progress);
        }
    }

    // Notifies {@link mStoryEditor} about perform seek pre-process
    // request
    private void onSeekPreprocess()
    {
        if (mStoryEditor != null) {
            mStoryEditor.onDoSeekPreprocess();
        }
    }

    // Creates system UI about volume level change
    private void onVolumeButtonClick()
    {
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

        // ADJUST_SAME leaves the volume level unchanged. FLAG_SHOW_UI only brings up the system
        // volume panel.
        audioManager.adjustVolume(AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    }

    public synchronized StoryEditor.PlaybackState getPlaybackState()
    {
        return mPlaybackState;
    }

    // Set duration label value
    private void setDurationText(String text)
    {
        if (mIsRecordingMode) {
            mAudioRecorderDuration.setText(text);
        } else {
            mPlayerDuration.setText(text);
        }
    }

    // Shows/hides pause button accordingly
    private void setPauseButtonsVisibility(boolean visible)
    {
        // In recording mode the playing state is shown by the recording button itself, not by
        // separate play and pause buttons.
        if (mIsRecordingMode) {
            if (visible) {
                mAudioRecorderButton.resume();
                mAudioRecorderButton.setIsReceivingAmplitudeUpdates(true);
            } else {
                mAudioRecorderButton.pause();
            }
        } else {
            // pause button is shown while playing
            mPlayerPauseButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

            // play button is shown otherwise
            mPlayerPlayButton.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    // Switches controls to playback mode
    public void setPlaybackMode()
    {
        mIsRecordingMode = false;
        setPlayerControlsVisibility(true);
        setAudioRecorderControlsVisibility(false);
    }

    public synchronized void setPlaybackState(final StoryEditor.PlaybackState playbackState)
    {
        mPlaybackState = playbackState;
        // Any state report ends a pending recording toggle, so the recording button accepts taps
        // again.
        mIsRecordingStateBeingChanged = false;
        // The view updates are posted to the UI thread's queue. The runnable reads mPlaybackState
        // when it runs, so it shows the latest state, which may not be the one passed here.
        post(new Runnable()
        {
            @Override
            public void run()
            {
                // if our View is not currently attached to a window,
                // bail
                if (!isAttachedToWindow())
                    return;

                setPauseButtonsVisibility(mPlaybackState == StoryEditor.PlaybackState.PLAYING);

                // While mIsExplicitlyDisabled is set, a state change leaves the seek bar's enabled
                // flag as it is.
                if (!mIsExplicitlyDisabled) {
                    // Seeking is allowed only while playing or paused.
                    setSeekBarEnabled(mPlaybackState == StoryEditor.PlaybackState.PLAYING
                            || mPlaybackState == StoryEditor.PlaybackState.PAUSED);
                }

                // This is the same condition as canUpdateProgress: a stopped or completed playback
                // keeps its last labels and progress.
                if (mPlaybackState != StoryEditor.PlaybackState.STOPPED
                        && mPlaybackState != StoryEditor.PlaybackState.COMPLETED) {
                    setDurationText(IMPUtil.formatDuration(getDuration()));
                    setPositionText(IMPUtil.formatDuration(getCurrentPosition()));

                    long position = mStoryEditor != null ? mStoryEditor.getCurrentPosition() : 0;
                    updateProgress(position);
                }
            }

        });
    }

    // Set position value
    private void setPositionText(String text)
    {
        if (mIsRecordingMode) {
            mAudioRecorderCurrentPosition.setText(text);
        } else {
            mPlayerCurrentPosition.setText(text);
        }
    }

    // Sets if play controls are visible or not
    public void setPlayerControlsVisibility(boolean visible)
    {
        mPlayerFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Enables or disables the seek bar and the play and pause buttons.
     */
    public void setControlsEnabled(boolean enabled)
    {
        // The flag is set while disabled; enabling clears it so later playback state changes
        // drive the seek bar again.
        mIsExplicitlyDisabled = !enabled;
        setSeekBarEnabled(enabled);
        mPlayerPauseButton.setEnabled(enabled);
        mPlayerPlayButton.setEnabled(enabled);
    }

    // Configures audio record frame visibility
    public void setAudioRecorderControlsVisibility(boolean visible)
    {
        mRecordingFrame.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    // Switches controls to recording mode
    public void setRecordingMode()
    {
        mIsRecordingMode = true;
        setAudioRecorderControlsVisibility(true);
        setPlayerControlsVisibility(false);
    }

    // Enables/disables seek bar
    public void setSeekBarEnabled(boolean enabled)
    {
        mPlayerSeekBar.setEnabled(enabled);
    }

    // Updates progress of seek bar or recording progress bar
    // (according to current mode)
    private void updateProgress(long position)
    {
        if (!canUpdateProgress()) {
            return;
        }
        updateProgress(position, getDuration());
    }

    // Updates progress of seek bar or recording progress bar
    // (according to current mode)
    private void updateProgress(long position, long duration)
    {
        if (!canUpdateProgress()) {
            return;
        }
        if (mIsRecordingMode) {
            long val = duration > 0 ? MAX_PROGRESS * position / duration : 0;

            mAudioRecorderProgressBar.setProgress((int) val);
        } else {
            if (mPlayerSeekBar != null && duration > 0) {
                // Multiplying before dividing in long arithmetic keeps the integer percentage
                // exact. For example, position 2500 of duration 10000 gives 100 * 2500 / 10000 =
                // 25. The duration check skips the update while the length is unknown.
                mPlayerSeekBar.setProgress((int) (MAX_PROGRESS * position / duration));
            }
        }
        setPositionText(IMPUtil.formatDuration(position));
    }

    // Sets the story editor handling control events
    public void setStoryEditor(StoryEditor storyEditor)
    {
        mStoryEditor = storyEditor;
    }


    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        // Position we moved seek bar for
        private int  mNewCurrentTime;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            if (fromUser) {
                if ((mPlayerSeekBar == null)) {
                    return;
                }
                // Seek bar progress is mapped back to a position. For example, progress 25 with
                // duration 10000 and max 100 gives 25 * 10000 / 100 = 2500.
                mNewCurrentTime = progress * (int) getDuration() / seekBar.getMax();

                onPerformSeek(mNewCurrentTime);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            mIsTrackingTouch = true;

            // remember the current position as the seek target,
            // progress updates are ignored while tracking
            mNewCurrentTime = (int) getCurrentPosition();

            onSeekPreprocess();
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            mIsTrackingTouch = false;
            // The last target set while dragging is handed to the editor. If the user never moved
            // the thumb, this is the position recorded when the touch started.
            onSeekPostprocess(mNewCurrentTime);
        }
    };

};
