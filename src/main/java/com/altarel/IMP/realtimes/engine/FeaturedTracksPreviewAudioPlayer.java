/*
 * Plays an audio URL by pulling samples from a MediaExtractor, decoding them to 16-bit PCM with a
 * MediaCodec and writing them to a streaming AudioTrack, all on a worker thread. play2 clears the
 * stop flag and starts that thread, which runs prepareDecoder and then decodeLoop. stop and
 * abandon set flags that the loop checks between buffers. State and both flags are guarded by one
 * lock, and each setState wakes awaitStopped callers. Listener callbacks are posted to the
 * constructor's Handler, so they run on that handler's thread rather than on the worker.
 */
package com.altarel.IMP.realtimes.engine;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Handler;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Map;

public class FeaturedTracksPreviewAudioPlayer {
    public enum FeaturedTracksPreviewAudioPlayerError {
        ITEM_TO_PREVIEW_NOT_SET,
        ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET,
        MEDIA_EXTRACTOR_DATASOURCE_ERROR,
        MEDIA_FORMAT_ERROR,
        WRONG_MIME_TYPE,
        MEDIA_CODEC_IO_ERROR,
        MEDIA_CODEC_INIT_ERROR,
        UNSPECIFIED_ERROR,
    }

    public enum FeaturedTracksPreviewAudioPlayerState {
        RETRIEVING,
        PLAYING,
        STOPPED,
    }

    public interface Listener {
        void onStateChanged(FeaturedTracksPreviewAudioPlayerState state);
        void onError(FeaturedTracksPreviewAudioPlayerError error);
    }

    //
    // Instance Variables
    //

    private Listener listener;

    /**
     * The constructor overwrites this with its argument; if that argument is null, notifyError and
     * notifyState post nothing.
     */
    private Handler handler = new Handler();

    /**
     * Format values read from track 0 by prepareDecoder and zeroed by releaseResources; sampleTime
     * keeps the last sample timestamp so the end-of-stream buffer can reuse it.
     */
    private String mime = null;
    private int sampleRate = 0, channelCount = 0;
    private long sampleTime = 0;

    private MediaExtractor extractor;
    private MediaCodec codec;
    private AudioTrack audioTrack;

    private FeaturedTracksPreviewAudioPlayerState state = FeaturedTracksPreviewAudioPlayerState.RETRIEVING;

    /**
     * stopRequested is cleared by play2 and set by stop and at the end of decodeLoop; abandoned is
     * only ever set to true, so after abandon every later play2 returns at once.
     */
    private boolean stopRequested = false;
    private boolean abandoned = false;

    private Thread thread;

    //
    // Lifecycle
    //

    public FeaturedTracksPreviewAudioPlayer(Handler handler) {
        // lock is declared below, but field initializers run before the constructor body, so it is
        // already non-null here.
        synchronized (lock) {
            state = FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }

        this.handler = handler;
    }

    //
    // Private
    //

    private final Object lock = new Object();

    /**
     * Each pass feeds at most one extractor sample to the codec and drains at most one decoded
     * buffer, with 1000 µs dequeue timeouts, until the output carries the end-of-stream flag or a
     * stop or abandon is seen.
     */
    private void decodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int inputIndex, outputIndex;
        ByteBuffer buffer;

        FeaturedTracksPreviewAudioPlayerState playbackState = FeaturedTracksPreviewAudioPlayerState.PLAYING;
        setState(playbackState);
        notifyState(playbackState);

        boolean isEOS = false, isBufferEOS = false;
        while (!isEOS && !isStopRequested() && !isAbandoned()) {
            // Input
            if (!isBufferEOS) {
                inputIndex = codec.dequeueInputBuffer(1000);
                if (inputIndex >= 0) {
                    buffer = codec.getInputBuffer(inputIndex);
                    int sampleCount;

                    sampleCount = extractor.readSampleData(buffer, 0);
                    // A negative count means the extractor has no more samples, so an empty buffer
                    // is queued carrying the end-of-stream flag and the previous timestamp.
                    if (sampleCount < 0) {
                        sampleCount = 0;
                        isBufferEOS = true;
                    } else {
                        sampleTime = extractor.getSampleTime();
                    }

                    codec.queueInputBuffer(inputIndex, 0,
                            sampleCount, sampleTime,
                            isBufferEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);

                    // The extractor is not advanced past its end, so no input is offered after the
                    // end-of-stream buffer.
                    if (!isBufferEOS)
                        extractor.advance();
                }
            }

            // Output
            outputIndex = codec.dequeueOutputBuffer(info, 1000);
            // Negative indices such as INFO_TRY_AGAIN_LATER are skipped and the loop simply tries
            // again on its next pass.
            if (outputIndex >= 0) {
                byte[] buf;
                ByteBuffer _buf = codec.getOutputBuffer(outputIndex);
                // info.size is the decoded byte count, e.g. 1024 stereo 16-bit frames give 1024 ×
                // 2 × 2 = 4096 bytes.
                buf = new byte[info.size];
                _buf.get(buf);
                ((Buffer) _buf).clear();

                if (buf.length > 0) {
                    // This write overload blocks in streaming mode until all bytes are queued,
                    // which keeps decoding at playback speed.
                    audioTrack.write(buf, 0, buf.length);
                }

                // The buffer must go back to the codec after copying or later dequeues run out;
                // false because there is no output surface.
                codec.releaseOutputBuffer(outputIndex, false);

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    isEOS = true;
                }
            }
        }

        // Resources are freed before STOPPED is published, so a thread woken by awaitStopped does
        // not see codec or track still held.
        releaseResources();

        setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
        setStopRequested(true);
        notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
    }

    /**
     * The listener field is read again when the runnable runs on the handler thread, not when it
     * is posted.
     */
    private void notifyError(final FeaturedTracksPreviewAudioPlayerError errorType) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(errorType);
                }
            });
        }
    }

    private void notifyState(final FeaturedTracksPreviewAudioPlayerState state) {
        if (listener != null && handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStateChanged(state);
                }
            });
        }
    }

    private void setAbandoned(boolean abandoned) {
        synchronized (lock) {
            this.abandoned = abandoned;
        }
    }

    /**
     * Returns false right after posting a specific error, and the caller then also posts
     * ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET, so the listener gets two errors for one failure.
     */
    private boolean prepareDecoder(String url, Map<String, String> headers) {
        int buffSize;

        if (isAbandoned()) {
            return false;
        }

        // Set thread priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        // Init extractor
        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);
        notifyState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);

        extractor = new MediaExtractor();

        // Set extractor data source
        if (url != null) {
            try {
                if (headers != null && !headers.isEmpty()) {
                    extractor.setDataSource(url, headers);
                } else {
                    extractor.setDataSource(url);
                }
            } catch (Exception err) {
                notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_EXTRACTOR_DATASOURCE_ERROR);
                return false;
            }
        }

        // Prepare media format
        MediaFormat mediaFormat;
        try {
            // Only track 0 is used; if it is not audio the call fails with WRONG_MIME_TYPE even
            // when later tracks are audio.
            mediaFormat = extractor.getTrackFormat(0);

            // getInteger throws when a key is missing, which is reported as MEDIA_FORMAT_ERROR.
            mime = mediaFormat.getString(MediaFormat.KEY_MIME);
            sampleRate = mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            channelCount = mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        } catch (Exception err) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_FORMAT_ERROR);
            return false;
        }

        // Check mime type
        if (!mime.startsWith("audio/")) {
            // A type such as video/avc lacks the audio/ prefix and is rejected here.
            notifyError(FeaturedTracksPreviewAudioPlayerError.WRONG_MIME_TYPE);
            return false;
        }

        // Init codec
        try {
            codec = MediaCodec.createDecoderByType(mime);
        } catch (IOException err) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_IO_ERROR);
            return false;
        }

        if (codec == null) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.MEDIA_CODEC_INIT_ERROR);
            return false;
        }
        codec.configure(mediaFormat, null, null, 0);
        codec.start();

        // Only a count of 1 gives mono; any other count, e.g. 6, is played as stereo.
        int channelConfig = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;

        buffSize = AudioTrack.getMinBufferSize(sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT
        );

        audioTrack = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                sampleRate,
                channelConfig,
                AudioFormat.ENCODING_PCM_16BIT,
                buffSize,
                AudioTrack.MODE_STREAM
        );

        audioTrack.play();
        // Track 0 must be selected before decodeLoop calls readSampleData.
        extractor.selectTrack(0);

        return true;
    }

    private void setState(FeaturedTracksPreviewAudioPlayerState state) {
        synchronized (lock) {
            this.state = state;
            // Wakes awaitStopped waiters on every change, not only on STOPPED.
            lock.notifyAll();
        }
    }

    private void setStopRequested(boolean stopRequested) {
        synchronized (lock) {
            this.stopRequested = stopRequested;
        }
    }

    private boolean isAbandoned() {
        synchronized (lock) {
            return abandoned;
        }
    }

    private boolean isStopRequested() {
        synchronized (lock) {
            return stopRequested;
        }
    }

    /**
     * The null checks let this run after a partial prepareDecoder, releasing only what was
     * created, and a second call does nothing.
     */
    private void releaseResources() {
        if (codec != null) {
            codec.stop();
            codec.release();

            codec = null;
        }

        if (audioTrack != null) {
            audioTrack.flush();
            audioTrack.release();

            audioTrack = null;
        }

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        mime = null;
        sampleRate = 0;
        channelCount = 0;
        sampleTime = 0;
    }

    //
    // Public
    //

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * With the state already STOPPED it returns true at once; with timeoutMs 0 or less it returns
     * false otherwise. It waits only once: any state change, e.g. RETRIEVING to PLAYING, the
     * timeout or an interrupt ends with false, while a STOPPED set within timeoutMs returns true.
     */
    public boolean awaitStopped(long timeoutMs) {
        synchronized (lock) {
            while (state != FeaturedTracksPreviewAudioPlayerState.STOPPED) {
                if (timeoutMs > 0) {
                    try {
                        lock.wait(timeoutMs);
                        FeaturedTracksPreviewAudioPlayerState currentState = state;
                        if (currentState != FeaturedTracksPreviewAudioPlayerState.STOPPED)
                            return false;

                    } catch (Exception e) {
                        return false;
                    }

                } else {
                    return false;
                }
            }

            return true;
        }
    }

    /**
     * State becomes RETRIEVING before the thread starts, so isStopped is false and awaitStopped
     * waits as soon as this returns; the thread field holds only the latest worker.
     */
    public void play2(final String url, final Map<String, String> headers) {
        if (isAbandoned()) {
            return;
        }

        if (url == null || url.isEmpty()) {
            notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_TO_PREVIEW_NOT_SET);
            return;
        }

        setStopRequested(false);
        setState(FeaturedTracksPreviewAudioPlayerState.RETRIEVING);
        thread = new Thread("FeaturedTracksPreviewAudioPlayer Loop") {
            @Override
            public void run() {
                try {
                    if (prepareDecoder(url, headers)) {
                        decodeLoop();
                    } else {
                        releaseResources();
                        notifyError(FeaturedTracksPreviewAudioPlayerError.ITEM_DID_NOT_RESOLVE_PLAYABLE_ASSET);
                    }
                } catch (Throwable t) {
                    // Any throwable from preparation or decoding ends here, publishing STOPPED
                    // before UNSPECIFIED_ERROR so listeners see the stop first.
                    releaseResources();
                    setState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    notifyState(FeaturedTracksPreviewAudioPlayerState.STOPPED);
                    notifyError(FeaturedTracksPreviewAudioPlayerError.UNSPECIFIED_ERROR);
                    t.printStackTrace();
                }
            }
        };

        thread.start();
    }

    public boolean isPlaying() {
        synchronized (lock) {
            return state == FeaturedTracksPreviewAudioPlayerState.PLAYING;
        }
    }

    public boolean hasAbandonRequest() {
        synchronized (lock) {
            return abandoned;
        }
    }

    public boolean isStopped() {
        synchronized (lock) {
            return state == FeaturedTracksPreviewAudioPlayerState.STOPPED;
        }
    }

    /**
     * A running decodeLoop sees this at its next check and stops; the flag is never cleared.
     */
    public void abandon() {
        setAbandoned(true);
    }

    /**
     * Returns without waiting; decodeLoop ends after its current pass, and awaitStopped can be
     * used to wait for STOPPED.
     */
    public void stop() {
        if (thread != null) {
            thread.interrupt();
        }

        setStopRequested(true);
    }

}
