/*
 * Runs one transcode through TranscodeManager and lets a caller block until it ends. The
 * constructor opens a session with this object as listener, choosing the bitrate from the profile
 * and the source item. When the transcoder reports a final state, onStateReported stores it,
 * records a TranscodingException for every state other than the two finished ones, and releases a
 * semaphore created with no permits, so awaitCompletion returns only after that report. Callers
 * then read getError, null on success, and getState.
 */
package com.altarel.IMP.realtimes;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.transcoder.HelixVideoTranscoder;
import com.altarel.transcoder.TranscodeManager;
import com.altarel.transcoder.TranscodingException;

import java.io.File;
import java.util.concurrent.Semaphore;

import app.media4.RtLog2;

public final class TranscodeJob implements HelixVideoTranscoder.TranscodingListener
{

    public interface ProgressListener
    {
        void onProgress(TranscodeJob job, float progress);
    }

    /**
     * Starts with zero permits; each report adds one and each awaitCompletion takes one, so a
     * second wait after a single report blocks.
     */
    private final Semaphore completion;
    private final ProgressListener listener;
    /**
     * Stays at this initial value until the first onStateReported call.
     */
    private HelixVideoTranscoder.State state = HelixVideoTranscoder.State.STATE_UKNOWN;
    private Exception error;

    /**
     * Stops the manager's current session, whichever job started it.
     */
    public static void cancelAll() {
        TranscodeManager.getInstance().stopCurrent();
    }

    public TranscodeJob(File input, File output, HelixVideoTranscoder.Profile profile, HelixVideoTranscoder.TimeRange range, MediaItem item, ProgressListener listener)
    {
        this.listener = listener;
        completion = new Semaphore(0);
        TranscodeManager manager = TranscodeManager.getInstance();

        // Example with a profile bitrate of 4,000,000 and no adjustment: a source at 5,000,000 is
        // below 6,000,000 and its own bitrate is used; a source at 8,000,000 or a null item takes
        // the default session.
        int bitrate = profile.getAdjustedBitrate();
        if (bitrate != profile.getBitrate()) {
            RtLog2.error("RP-Transcode", "Temporary bitrate override. Using bitrate=" + bitrate);
            manager.createSession(input, output, profile, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, range, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, bitrate, this);
        } else if (item != null && item.getVideoBitrate() < profile.getBitrate() * 1.5) {
            manager.createSession(input, output, profile, HelixVideoTranscoder.Format.FORMAT_MP4_NON_PROGRESSIVE, range, HelixVideoTranscoder.TranscodingEngine.AUTO_DETECTED, null, item.getVideoBitrate(), this);
        } else {
            manager.createDefaultSession(input, output, profile, range, this);
        }
    }


    // TranscodingListener implementation

    @Override
    public void onStateChanged(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
        RtLog2.debug("RP-Application", "trans state: " + state);
    }

    @Override
    public void onStateReported(HelixVideoTranscoder.State state, HelixVideoTranscoder transcoder) {
        RtLog2.debug("RP-Application", "trans done: " + state);
        // The state is written outside the lock while the error is written inside it; both getters
        // are synchronized.
        this.state = state;
        synchronized (this) {
            switch (state) {
                case STATE_FINISHED_NO_TRANSCODING_NEEDED:
                case STATE_FINISHED:
                    // success, nothing to be done
                    break;
                // A cancel is recorded as an error like any other non-finished state, so callers
                // see a TranscodingException after cancelAll.
                case STATE_CANCELED:
                    this.error = new TranscodingException(state);
                    break;
                default:
                    this.error = new TranscodingException(state);
                    break;
            }
        }

        // always release semaphore
        completion.release();
    }

    @Override
    public void onProgress(float progress, HelixVideoTranscoder transcoder) {
        // Rescales the transcoder's 0 to 100 progress to 0 to 1, so 50 becomes 0.5.
        if (listener != null) {
            listener.onProgress(this, progress / 100.0f);
        }
    }

    // Public API

    public synchronized Exception getError() {
        return error;
    }

    public synchronized HelixVideoTranscoder.State getState() {
        return state;
    }

    /**
     * Blocks the calling thread until onStateReported has run; an interrupt while waiting throws
     * and leaves the permit unused.
     */
    public void awaitCompletion() throws InterruptedException {
        completion.acquire();
    }
}
