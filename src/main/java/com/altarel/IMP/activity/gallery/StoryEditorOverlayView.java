package com.altarel.IMP.activity.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Overlay over the story player: the startup artwork, the narration countdown, and the paused and
 * completed states of playback and recording. Tapping a state overlay runs its editor action:
 * playback completed or paused plays again, recording paused resumes, recording completed records
 * again.
 */
public class StoryEditorOverlayView extends FrameLayout implements CountdownTimer.TickHandler {

    private static final long COUNTDOWN_MS = 3000;
    private static final long TICK_MS = 1000;

    private enum State { NONE, STARTUP, COUNTDOWN, PLAYBACK_PAUSED, PLAYBACK_COMPLETED, RECORDING_PAUSED, RECORDING_COMPLETED }

    private final ImageView artworkView;
    private final TextView countdownView;
    private StoryEditor storyEditor;
    private CountdownTimer countdownTimer;
    private State state = State.NONE;

    public StoryEditorOverlayView(Context context) {
        this(context, null);
    }

    public StoryEditorOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        artworkView = new ImageView(context);
        artworkView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(artworkView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        countdownView = new TextView(context);
        countdownView.setTextColor(0xffffffff);
        countdownView.setTextSize(72);
        countdownView.setGravity(Gravity.CENTER);
        addView(countdownView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOverlayTapped();
            }
        });
        hide();
    }

    public void setStoryEditor(StoryEditor storyEditor) {
        this.storyEditor = storyEditor;
    }

    public void setArtworkImage(Bitmap image, boolean visible) {
        artworkView.setImageBitmap(image);
        artworkView.setVisibility(image != null && visible ? VISIBLE : GONE);
    }

    public void showStartupOverlay() {
        show(State.STARTUP);
    }

    public void hideStartupOverlay() {
        hideState(State.STARTUP);
    }

    public void showCountdownOverlay() {
        show(State.COUNTDOWN);
    }

    public void showPlaybackPausedOverlay() {
        show(State.PLAYBACK_PAUSED);
    }

    public void showPlaybackCompletionOverlay() {
        show(State.PLAYBACK_COMPLETED);
    }

    public void hidePlaybackCompletionOverlay() {
        hideState(State.PLAYBACK_COMPLETED);
    }

    public boolean isPlaybackCompletionOverlayActive() {
        return state == State.PLAYBACK_COMPLETED;
    }

    public void showRecordingPausedOverlay() {
        show(State.RECORDING_PAUSED);
    }

    public void hideRecordingPausedOverlay() {
        hideState(State.RECORDING_PAUSED);
    }

    public void showRecordingCompletionOverlay() {
        show(State.RECORDING_COMPLETED);
    }

    /** Counts down from three, then tells the editor to start recording. */
    public void startRecordingCountdown() {
        resetCountDownTimer();
        show(State.COUNTDOWN);
        countdownTimer = new CountdownTimer(COUNTDOWN_MS, TICK_MS, this);
        countdownTimer.resume();
    }

    public void pauseTimer() {
        if (countdownTimer != null) {
            countdownTimer.pause();
        }
    }

    public void resumeTimer() {
        if (countdownTimer != null) {
            countdownTimer.resume();
        }
    }

    public void resetCountDownTimer() {
        if (countdownTimer != null) {
            countdownTimer.doCleanup();
            countdownTimer = null;
        }
        countdownView.setText(null);
    }

    public void hide() {
        state = State.NONE;
        countdownView.setText(null);
        setVisibility(GONE);
    }

    @Override
    public void onTick(long ticks) {
        countdownView.setText(String.valueOf(ticks));
    }

    @Override
    public void onCountdown() {
        countdownTimer = null;
        hide();
        if (storyEditor != null) {
            storyEditor.onRecordingCountdown();
        }
    }

    private void show(State newState) {
        state = newState;
        setVisibility(VISIBLE);
    }

    private void hideState(State shown) {
        if (state == shown) {
            hide();
        }
    }

    private void onOverlayTapped() {
        if (storyEditor == null) {
            return;
        }
        switch (state) {
            case PLAYBACK_PAUSED:
            case PLAYBACK_COMPLETED:
                hide();
                storyEditor.handlePlaybackAction();
                break;
            case RECORDING_PAUSED:
                hide();
                storyEditor.handleResumeRecordingAction();
                break;
            case RECORDING_COMPLETED:
                hide();
                storyEditor.handleRecordAgainAction();
                break;
            default:
                break;
        }
    }
}
