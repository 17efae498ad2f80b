/*
 * Lets the user pick an audio start position by showing a track's decoded samples as a waveform,
 * playing the track, and confirming or cancelling with Done or Cancel. When the controller becomes
 * visible it starts an AudioSampleReader. The first decoded chunk records the duration, places the
 * waveform at the requested start, builds the player and may show a one-time hint. The waveform
 * pulls samples back through the DataSource methods and asks for more with requestNextChunk.
 * Player readiness applies any pending seek, a Handler polls the played position every 200 ms
 * during playback, and drags on the waveform pause that polling and seek when they end.
 */
package com.altarel.IMP.activity.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.realtimes.AudioSampleReader;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.engine.AudioPlayer;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.util.IMPUtil;
import com.altarel.widget.FadingProgressBar;

import app.resources.ResourceIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds2;
import app.resources.StyleRes;

import app.media4.MediaCompletionListener;
import app.media4.SeekCompletionListener;
import app.media4.PrepareListener;
import app.media4.ToastNotifier;

/**
 *	Controller that lets the user pick an audio start position on a waveform.
 *
 */
public final class WaveformViewController extends ViewController
    implements View.OnClickListener,
               AudioSampleReader.AudioDecodeListener,
               WaveformView.DataSource,
               PrepareListener,
               WaveformView.WaveformOnPositionChangeListener,
               MediaCompletionListener,
               SeekCompletionListener {

    //--------------------------------------------------------------------------------------------
    // Instance Member Variables

    private AudioTrack mAudioTrack;

    /**
     * Never null once setTrackName has run, because a null argument becomes an empty string; it is
     * copied into the name view whenever the content view is built.
     */
    private String mTrackName;

    private ImageButton mCancelButton;
    private Button mDoneButton;
    private ImageButton mResetPositionButton;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;

    private TextView mTrackNameView;

    /**
     * The waveform reads its data from this controller as its DataSource and reports drags back to
     * it.
     */
    private WaveformView mWavefromView;

    /**
     * Assigned only on the first data callback; the buffer fields below are read from it on every
     * callback.
     */
    private AudioSampleReader.AudioSampleInfo mData;

    /**
     * Decoded sample values, read by index through getSampleAtIndex.
     */
    private float[] mSamples;

    /**
     * Time covered by one sample. It stays zero until data arrives, which indexOfSampleAtTime
     * guards against.
     */
    private long mPerSampleRangeUS;
    /**
     * End time of the decoded data, the upper bound used by hasAvailableDataForTime.
     */
    private long mSampleBufferRangeUS;
    private long mDurationUS;
    /**
     * Millisecond copy of the duration. Play and pause do nothing once the chosen position reaches
     * it.
     */
    private int  mDurationMS;

    /**
     * Start position given by the caller. It places the waveform on first data and sets where the
     * sample reader stops.
     */
    private long mStartPositionUS;
    /**
     * Currently chosen position in milliseconds. It is updated live while dragging, is what
     * getStartTime returns, and is where reset and restarted players seek.
     */
    private int  mTargetSeekPositionMS;

    private AudioSampleReader mAudioSampleReader;

    private AudioPlayer mAudioPlayer;

    /**
     * Created with each content view and nulled in onDestroyView, so polling starts only while
     * views exist.
     */
    private ProgressHandler mProgressHandler;

    private FadingProgressBar mProgressBar;

    /**
     * True from onPrepared until playback completes; the play, pause and reset buttons do nothing
     * while it is false.
     */
    private boolean mIsPlayerPrepared;

    /**
     * Set on the first data callback and never cleared. It keeps first-time setup from running
     * twice and allows state restore after a configuration change.
     */
    private boolean mIsPositionInitializationDone;

    /**
     * Seek to apply when the next player finishes preparing. Zero means no seek, and
     * onSeekComplete resets it to zero.
     */
    private int mOnPreparedSeekPositionMS;

    /**
     * True from the start to the end of a waveform drag. While set, progress polling stops and the
     * played marker is not moved.
     */
    private boolean mIsPositionChangeInProgress;

    //--------------------------------------------------------------------------------------------
    // Nested Classes

    private static final class ProgressHandler extends Handler {

        //----------------------------------------------------------------------------------------
        // Instance Member Variables

        private final WaveformViewController mController;

        //----------------------------------------------------------------------------------------
        // Constructors

        public ProgressHandler(WaveformViewController controller) {
            mController = controller;
        }

        //----------------------------------------------------------------------------------------
        // Handler

        @Override
        public void handleMessage(Message msg) {
            // Each message updates progress and schedules the next one. The loop ends when the
            // player is not ready, a drag is in progress, or pending messages are removed, and
            // only startTrackingPlaybackProgress restarts it.
            if (msg.what == SHOW_PROGRESS_MSG && mController.canUpdateProgress()) {
                mController.updateProgress();
                sendMessageDelayed(obtainMessage(SHOW_PROGRESS_MSG), PROGRESS_CHECK_INTERVAL);
            }
        }

    } // ProgressHandler

    //--------------------------------------------------------------------------------------------
    // Constants

    private static final long MIN_SELECTABLE_RANGE_US = 3 * 1000 * 1000; // 3 seconds

    /**
     * The product, 300,000,000, fits in an int before widening. The reader stops at the start
     * position plus this length.
     */
    private static final long AUDIO_SEGMENT_LENGTH_US = 300 * 1000 * 1000; // 5 minutes

    private static final long SAMPLE_SKIP_OFFSET_US = 500 * 1000; // .5 seconds

    private static final int SHOW_PROGRESS_MSG = 0x01;

    /**
     * Decoding progress is a fraction scaled to percent, so 0.42 shows as 42%.
     */
    private static final int PROGRESS_MAX = 100;

    /**
     * Delay in milliseconds passed to Handler.sendMessageDelayed.
     */
    private static final long PROGRESS_CHECK_INTERVAL = 200;

    //--------------------------------------------------------------------------------------------
    // View.OnClickListener

    @Override
    public void onClick(View view) {
        // Play and pause share one handler, which decides the action from the player's state.
        if (mPlayButton == view || mPauseButton == view) {
            handlePlayPauseButton();
        } else if (mResetPositionButton == view) {
            handleResetPositionButton();
        } else if (mCancelButton == view) {
            // Cancelled.
            dismiss(RESULT_CANCEL);
        } else if (mDoneButton == view) {
            // Confirmed.
            dismiss(RESULT_OK);
        }
    }

    //--------------------------------------------------------------------------------------------
    // 'Public' Methods

    /**
     * Setting audio start time.
     *
     * @param startPosition position in microseconds.
     */
    public void setAudioStartPosition(long startPosition) {
        // Integer division truncates, so 12,345,678 us gives 12345 ms. The chosen position and the
        // seek pending on prepare both start from this value.
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS = (int) (startPosition / 1000);
        mStartPositionUS = startPosition;
    }

    /**
     * Set the track to extract audio from.
     *
     * @param audioTrack audio track.
     */
    public void setAudioTrack(AudioTrack audioTrack) {
        mAudioTrack = audioTrack;
    }

    /**
     * Set the track name to show.
     *
     * @param trackName track name; null is shown as an empty name.
     */
    public void setTrackName(String trackName) {
        mTrackName = (trackName != null) ? trackName : "";
        if (mTrackNameView != null) {
            mTrackNameView.setText(mTrackName);
        }
    }

    //--------------------------------------------------------------------------------------------
    // Internal Methods

    private boolean canUpdateProgress() {
        // Polling continues only while the player reports ready and the user is not dragging.
        return mAudioPlayer != null && mAudioPlayer.isReady() && !mIsPositionChangeInProgress;
    }

    /**
     * Detaches the data source and click listeners so views being discarded, on a configuration
     * change or on destroy, no longer call into this controller.
     */
    private void cleanupUIReferences() {
        if (mWavefromView != null) {
            mWavefromView.setDataSource(null);
        }

        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(null);
        }

        if (mDoneButton != null) {
            mDoneButton.setOnClickListener(null);
        }

        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(null);
        }

        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(null);
        }

        if (mResetPositionButton != null) {
            mResetPositionButton.setOnClickListener(null);
        }
    }

    private long getCurrentPosition() {
        if (mAudioPlayer == null) {
            return 0;
        }

        // Player position in microseconds, increased by half a millisecond.
        return mAudioPlayer.getCurrentPosition() * 1000L + 500;
    }

    private void handlePlayPauseButton() {
        // Ignored before the player is prepared, or when the chosen position is at or past the
        // end. For example, a 180,000 ms track with the target at 180,000 ms does nothing.
        if (!mIsPlayerPrepared || mTargetSeekPositionMS >= mDurationMS) {
            return;
        }

        // isReady() is treated as the playing state here: when true the tap pauses, otherwise it
        // starts playback.
        if (mAudioPlayer.isReady()) {
            requestPause();
        }
        else {
            requestPlay();
        }
    }

    private void handleResetPositionButton() {
        if (mIsPlayerPrepared) {
            // Moves the waveform and the player back to the last chosen position, not to the
            // caller's original start.
            mWavefromView.setStartPosition(mTargetSeekPositionMS * 1000L);
            mWavefromView.reload();
            mAudioPlayer.seekTo(mTargetSeekPositionMS);
        }
    }

    private void hideProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.hide();
        }
    }

    private void initializePlayer() {
        // Any earlier player is torn down first so only one player exists. This controller is
        // registered through all three setters, and readiness comes back through onPrepared.
        releasePlayer();

        mAudioPlayer = new AudioPlayer(mAudioTrack, getActivity(), AudioPlayer.AudioPlayerType.SimpleAudioPlayer, 0.0F);

        mAudioPlayer.setOptions(this);
        mAudioPlayer.setEventListener(this);
        mAudioPlayer.setRenderer(this);
        mAudioPlayer.prepare();
    }

    private void releasePlayer() {
        // Listeners are detached before the player is stopped and released. Exceptions during
        // teardown are swallowed.
        try {
            if (mAudioPlayer != null) {
                mAudioPlayer.setOptions(null);
                mAudioPlayer.setEventListener(null);
                mAudioPlayer.setRenderer(null);
                mAudioPlayer.stop();
                mAudioPlayer.release();
                mAudioPlayer = null;
            }
        } catch (Exception e) {

        }
    }

    /**
     * Both requestPause and requestPlay check isReady(), so a repeated call in the same state does
     * nothing.
     */
    private void requestPause() {
        if (mAudioPlayer.isReady()) {
            mAudioPlayer.pause();
            stopTrackingPlaybackProgress();
            updatePlayPauseButtonState(false);
        }
    }

    private void requestPlay() {
        if (!mAudioPlayer.isReady()) {
            mAudioPlayer.start();
            startTrackingPlaybackProgress();
            updatePlayPauseButtonState(true);
        }
    }

    /**
     * A freshly inflated waveform has none of the earlier state, so position, minimum range,
     * played marker and button state are applied to it again.
     */
    private void restoreWaveformViewState() {
        mWavefromView.reload();
        mWavefromView.setStartPosition(mTargetSeekPositionMS * 1000L);
        mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);

        if (mAudioPlayer != null) {
            mWavefromView.setPlayedPosition(getCurrentPosition());
            updatePlayPauseButtonState(mAudioPlayer.isReady());
        }
    }

    private void showFirstUsageHintIfNeeded() {
        // The flag is cleared before the message is shown, so the hint appears only once.
        if (IMPUtil.isAudioStratTimeEnabled()) {
            IMPUtil.setAudioStratTimeEnabled(false);
            ToastNotifier.getInstance().showMessage(ResourceIds2.audio_start_time_hint);
        }
    }

    private void showProgressBar() {
        if (mProgressBar != null) {
            mProgressBar.show();
        }
    }

    private void startTrackingPlaybackProgress() {
        // sendEmptyMessage runs the first update at once, and the handler then reschedules itself.
        mProgressHandler.sendEmptyMessage(SHOW_PROGRESS_MSG);
    }

    private void stopTrackingPlaybackProgress() {
        // Removing the queued message ends the polling loop.
        mProgressHandler.removeMessages(SHOW_PROGRESS_MSG);
    }

    /**
     * Exactly one of the play and pause buttons is visible at a time.
     */
    private void updatePlayPauseButtonState(boolean isPlaying) {
        mPauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        mPlayButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    private void updateProgress() {
        if (mAudioPlayer != null && mWavefromView != null) {
            if (!mIsPositionChangeInProgress) {
                mWavefromView.setPlayedPosition(getCurrentPosition());
            }
        }
    }

    //--------------------------------------------------------------------------------------------
    // WaveformView.DataSource

    @Override
    public long getFileDuration() {
        // Stays 0 until the first data callback sets it.
        return mDurationUS;
    }

    //--------------------------------------------------------------------------------------------
    // ViewController

    @Override
    public int getModalTheme() {
        return StyleRes.modal_theme;
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Old views lose their listeners before they are replaced.
        cleanupUIReferences();

        LayoutInflater inflater = LayoutInflater.from(getActivity());

        ViewGroup containerView = (ViewGroup)getView();
        containerView.removeAllViews();
        // The layout is rebuilt inside the same container instead of recreating the controller.
        containerView.addView(initUI(inflater, containerView, null));

        if (mWavefromView != null) {
            // State is restored after 100 ms, and only if data has arrived; otherwise the first
            // onDataReady sets up the new view.
            mWavefromView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mIsPositionInitializationDone) {
                        restoreWaveformViewState();
                    }
                }
            }, 100);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater,
                                       ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(LayoutIds.waveform_view_controller, container, false);

        TextView titleView = (TextView) view.findViewById(ResourceIds.title);
        titleView.setText(ResourceIds2.audio_start_time_title);

        mCancelButton = (ImageButton) view.findViewById(ResourceIds.negative_button);
        mCancelButton.setOnClickListener(this);

        mDoneButton = (Button) view.findViewById(ResourceIds.positive_button);
        mDoneButton.setText(ResourceIds2.done);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);

        mResetPositionButton = (ImageButton)view.findViewById(ResourceIds.reset_position_button);
        mResetPositionButton.setOnClickListener(this);

        mPlayButton = (ImageButton)view.findViewById(ResourceIds.play_button);
        mPlayButton.setOnClickListener(this);

        mPauseButton = (ImageButton)view.findViewById(ResourceIds.pause_button);
        // The pause button starts hidden, so the initial state is not playing.
        mPauseButton.setVisibility(View.GONE);
        mPauseButton.setOnClickListener(this);

        mProgressBar = (FadingProgressBar) view.findViewById(ResourceIds.progress_bar);

        mWavefromView = (WaveformView)view.findViewById(ResourceIds.waveform_view);
        mWavefromView.setOnPositionChangeListener(this);
        mWavefromView.setDataSource(this);

        mTrackNameView = (TextView) view.findViewById(ResourceIds.track_name);
        mTrackNameView.setText(mTrackName);

        // A new handler comes with each content view, and onDestroyView clears it.
        mProgressHandler = new ProgressHandler(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Pending polls are removed before the handler is dropped, and the reader and player are
        // shut down before the view references are cleared.
        if (mProgressHandler != null) {
            mProgressHandler.removeCallbacksAndMessages(null);
            mProgressHandler = null;
        }

        if (mAudioSampleReader != null) {
            mAudioSampleReader.cancel();
            mAudioSampleReader = null;
        }

        releasePlayer();

        cleanupUIReferences();

        mCancelButton = null;
        mDoneButton = null;
        mResetPositionButton = null;
        mPlayButton = null;
        mPauseButton = null;
        mProgressBar = null;
        mWavefromView = null;
        mTrackNameView = null;

        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Leaving the screen pauses playback and stops polling.
        if (mAudioPlayer != null) {
            requestPause();
        }

        super.onPause();
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // initSampleReader returns early when a reader exists, so becoming visible again does not
        // restart decoding.
        initSampleReader();
    }

    //--------------------------------------------------------------------------------------------
    // AudioSampleReader.AudioDecodeListener

    @Override
    public void onDataReady(final AudioSampleReader.AudioSampleInfo info) {
        // Decoder callbacks are moved to the UI thread because they touch views and state shared
        // with UI callbacks.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();

                // First-time setup runs once; later chunks only refresh the sample buffer.
                if (!mIsPositionInitializationDone) {
                    mIsPositionInitializationDone = true;

                    mData = info;
                    mDurationUS = mData.getDuration();
                    // For example, 183,456,789 us gives 183,456 ms.
                    mDurationMS = (int) (mDurationUS / 1000);

                    mWavefromView.setMinSelectableRange(MIN_SELECTABLE_RANGE_US);
                    mWavefromView.setStartPosition(mStartPositionUS);

                    initializePlayer();

                    showFirstUsageHintIfNeeded();
                }

                mSampleBufferRangeUS = mData.getEndTime();
                mSamples = mData.getSamples();
                mPerSampleRangeUS = mData.getFrameDuration();

                mWavefromView.reload();
            }
        });
    }

    @Override
    public void onError(Exception exception) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideProgressBar();
            }
        });
    }

    //--------------------------------------------------------------------------------------------
    // WaveformView.DataSource

    @Override
    public float getSampleAtIndex(int index) {
        // An index out of range, or no data yet, returns -1.
        if (mSamples != null && index < mSamples.length && index >= 0)  {
            return mSamples[index];
        }

        return -1;
    }

    public int getStartTime() {
        return mTargetSeekPositionMS;
    }

    @Override
    public boolean hasAvailableDataForTime(long timeUS) {
        // The range is inclusive at both ends, and negative times are rejected.
        return timeUS >= 0 && timeUS <= mSampleBufferRangeUS;
    }

    @Override
    public void requestNextChunk() {
        // Restarts the same reader to decode more. It does nothing after onDestroyView has
        // cancelled the reader.
        if (mAudioSampleReader != null) {
            showProgressBar();
            mAudioSampleReader.start();
        }
    }

    @Override
    public long getSampleBufferRange() {
        return mSampleBufferRangeUS;
    }

    @Override
    public long getPerSampleRange() {
        return mPerSampleRangeUS;
    }

    @Override
    public int indexOfSampleAtTime(long timeUS) {
        // Guards the division below before the first data callback has set the per-sample
        // duration.
        if (mPerSampleRangeUS == 0) {
            return -1;
        }

        // Truncating division: with 20,000 us per sample, time 1,000,000 us gives index 50.
        return (int)(timeUS / mPerSampleRangeUS);
    }

    //--------------------------------------------------------------------------------------------
    // WaveformView.WaveformOnPositionChangeListener

    @Override
    public void onPositionChange(long positionUS) {
        // Only records the position during a drag; the seek happens when the drag ends.
        mTargetSeekPositionMS = (int) (positionUS / 1000);
    }

    @Override
    public void onPositionChangeDidEnd() {
        // Cleared before seeking so that the restarted polling passes canUpdateProgress.
        mIsPositionChangeInProgress = false;

        if (mAudioPlayer != null) {
            mAudioPlayer.seekTo(mTargetSeekPositionMS);
            startTrackingPlaybackProgress();
        }
    }

    @Override
    public void onPositionChangeWillBegin() {
        // Stops polling so the played marker does not move under the user's drag.
        mIsPositionChangeInProgress = true;
        stopTrackingPlaybackProgress();
    }

    //--------------------------------------------------------------------------------------------
    // Internal Methods

    private void initSampleReader() {
        // Only one reader is created per view lifetime; later chunks come from requestNextChunk.
        if (mAudioSampleReader != null) {
            return;
        }

        showProgressBar();

        // Start new audio sample reader.
        mAudioSampleReader = new AudioSampleReader(mAudioTrack, this, SAMPLE_SKIP_OFFSET_US, mStartPositionUS + AUDIO_SEGMENT_LENGTH_US);
        // Decoding covers the start position plus five minutes: a start of 10,000,000 us ends at
        // 310,000,000 us.
        mAudioSampleReader.start();
    }

    //--------------------------------------------------------------------------------------------
    // MediaCompletionListener

    @Override
    public void onCompletion(MediaProducerWrapper wrapper) {
        // After playback ends, the player is rebuilt and will seek to the chosen position once it
        // is prepared.
        mIsPlayerPrepared = false;
        mOnPreparedSeekPositionMS = mTargetSeekPositionMS;

        initializePlayer();

        updatePlayPauseButtonState(false);
    }

    //--------------------------------------------------------------------------------------------
    // PrepareListener

    @Override
    public void onPrepared(MediaProducerWrapper wrapper, boolean canSeek) {
        mIsPlayerPrepared = true;
        // A pending position of 0 skips the seek.
        if (mOnPreparedSeekPositionMS != 0) {
            mAudioPlayer.seekTo(mOnPreparedSeekPositionMS);
        }
    }

    //--------------------------------------------------------------------------------------------
    // SeekCompletionListener

    @Override
    public void onSeekComplete(MediaProducerWrapper wrapper) {
        // Clears the pending seek and moves the played marker to where the player now is.
        mOnPreparedSeekPositionMS = 0;

        mWavefromView.setPlayedPosition(getCurrentPosition());
    }

    //--------------------------------------------------------------------------------------------
    // Decoding progress

    @Override
    public void onProgressChanged(final float progress) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mProgressBar != null) {
                    // Casting truncates: progress 0.427 gives 42.7, which shows as "42%". The null
                    // check covers updates that arrive after the views are gone.
                    mProgressBar.setText(((int) (progress * PROGRESS_MAX)) + "%");
                }
            }
        });
    }
}
