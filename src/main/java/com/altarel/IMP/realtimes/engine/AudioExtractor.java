/*
 * Decodes the audio of a track's sections into raw byte chunks on a background thread, using
 * MediaExtractor to read samples and a MediaCodec decoder to turn them into output buffers.
 * openSource prepares the extractor and decoder and seeks to the section's source start, and
 * startDecodeThread then runs decodeLoop once per pass, reopening the source at a growing time
 * offset to repeat regular audio tracks. After each non-empty chunk the decode thread tells the
 * callback and blocks on frameLock until onPosition reports the chunk consumed, then hands it to
 * the AudioEncoder. State changes under stateLock let other threads poll isPlaying or block in
 * waitForStop. Static helpers read a source's duration, count a file's samples and join compressed
 * audio files into one muxed output.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaMuxer;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

import app.media4.PositionListener;
import app.media4.RtLog2;

public class AudioExtractor implements PositionListener {
    /**
     * Retrieving is set when a decode thread starts, Playing once the first non-empty chunk is
     * decoded, and Stopped when decodeLoop ends or gives up; reads and writes go through
     * stateLock.
     */
    public enum State {
        Retrieving,
        Stopped,
        Playing
    }

    /**
     * Monitor shared by decodeLoop's wait and onPosition's notify; frameConsumed records the
     * consumption so a wakeup by timeout can be told apart from a real one.
     */
    private final Object frameLock;
    private final Object stateLock;
    protected MediaExtractor extractor;
    private VisualExtractor.FrameOutputListener callback;
    /**
     * Kept equal to seekPositionUs / 1000 by setSeekPosition.
     */
    private volatile long seekPositionMs;
    private volatile long seekPositionUs;
    /**
     * Set by the decode thread from the source's file extension; chooses between seekTo and
     * stepping sample by sample in seekExtractor, and stays false until that thread sets it.
     */
    private boolean seekable;
    protected MediaCodec codec;
    /**
     * Reset to 0 in startDecodeThread and raised on every input-buffer dequeue attempt, whether or
     * not a buffer was obtained.
     */
    protected int inputDequeueCount;
    protected int inputBufferIndex;
    private volatile boolean frameConsumed;
    protected int trackIndex;
    protected AudioTrack audioTrack;
    /**
     * Cleared before each decode pass; set by requestStop, by the consumption timeout and by every
     * end of decodeLoop, so it reads true once a pass has ended.
     */
    protected volatile Boolean stopRequested;
    private AudioEncoder outputListener;
    protected int sampleRate;
    protected int channelCount;
    private Thread decodeThread;
    State state;

    /**
     * The state passes through Retrieving to Stopped under stateLock, so a fresh extractor reports
     * Stopped and waitForStop returns true at once.
     */
    public AudioExtractor(VisualExtractor.FrameOutputListener callback, AudioTrack track) {
        this.frameLock = new Object();
        this.stateLock = new Object();
        this.stopRequested = false;
        this.state = State.Retrieving;
        synchronized (stateLock) {
            this.state = State.Stopped;
        }
        this.callback = callback;
        this.audioTrack = track;
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 when there
     * is none.
     */
    private static int findAudioTrack(MediaExtractor extractor) {
        int result = -1;
        int trackCount = extractor.getTrackCount();
        for (int i = 0; i < trackCount; i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * File sources use their path, assets an opened descriptor range, and HTTP streams the URL
     * string with an empty header map. The metadata value at key 9 is parsed as an int; any
     * failure, including an asset that won't open, an unknown source type or an unparsable value,
     * is logged and gives -1, and the retriever is released in every case.
     */
    public static int getSourceDuration(final TrackSection audioSection, final Activity activity) {
        MediaMetadataRetriever mediaMetadataRetriever = null;
        try {
            mediaMetadataRetriever = new MediaMetadataRetriever();
            final TrackSection.SourceType type = audioSection.getSourceType();
            if (type == TrackSection.SourceType.file) {
                mediaMetadataRetriever.setDataSource(audioSection.getPath());
            } else if (type == TrackSection.SourceType.asset) {
                final AssetManager assets = activity.getAssets();
                try {
                    final AssetFileDescriptor fd = assets.openFd(audioSection.getAssetName());
                    mediaMetadataRetriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                } catch (IOException ignored) {
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            } else {
                if (type != TrackSection.SourceType.httpStream) {
                    throw new RuntimeException("AudioTrackSection source type unknown!");
                }
                mediaMetadataRetriever.setDataSource(audioSection.getUrl().toString(), new HashMap());
            }
            final String duration = mediaMetadataRetriever.extractMetadata(9);
            return Integer.parseInt(duration);
        } catch (Throwable t) {
            t.printStackTrace();
            RtLog2.error("RP-RT-Engine", "AudioXtract Cannot determine audio source length!");
            return -1;
        } finally {
            if (mediaMetadataRetriever != null) {
                try {
                    mediaMetadataRetriever.release();
                } catch (IOException ignored2) {
                }
            }
        }
    }

    /**
     * Reports time n with the given status to the callback, passing this extractor as the source;
     * does nothing when there is no callback.
     */
    private void notifyOutput(final long n, final VisualExtractor.OutputStatus status) {
        if (this.callback != null) {
            this.callback.onFrameOutput(this, n, status, null);
        }
    }

    /**
     * When seekable, seekTo with mode 2 is used. Otherwise samples are stepped forward from the
     * current position until one at or after n, or the end (-1), is reached; this only moves
     * forward, so an extractor already past n stays where it is.
     */
    private void seekExtractor(final MediaExtractor mediaExtractor, final long n) {
        if (this.seekable) {
            mediaExtractor.seekTo(n, 2);
        } else {
            for (long sampleTime = mediaExtractor.getSampleTime(); sampleTime != -1L && sampleTime < n; sampleTime = mediaExtractor.getSampleTime()) {
                mediaExtractor.advance();
            }
        }
    }

    /**
     * Joins the audio tracks of the input files into one output. The muxer track takes its format
     * from the first input that yields samples, so later inputs are written under that format.
     * Each file's timestamps are shifted by muxOffsetUs, which grows by the last sample time of
     * every file before it.
     */
    public static void mergeAudioFiles(final String outputPath, ArrayList<String> inputFiles) {
        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        try {
            muxer = new MediaMuxer(outputPath, 0);
            // Starts at 1024 bytes and is replaced by a larger buffer whenever a track's
            // KEY_MAX_INPUT_SIZE is bigger, so one buffer fits every sample read afterwards.
            ByteBuffer byteBuffer = ByteBuffer.allocate(1024);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            boolean formatFound = false;
            int muxTrackIndex = -1;
            long muxOffsetUs = 0L;
            for (int i = 0; i < inputFiles.size(); ++i) {
                final String path = inputFiles.get(i);
                // countSamples gives -1 on failure and 0 when advance never succeeds; such files
                // are skipped entirely.
                final int samples = countSamples(path);
                if (samples >= 1) {
                    extractor = new MediaExtractor();
                    extractor.setDataSource(inputFiles.get(i));
                    final int audioTrack = findAudioTrack(extractor);
                    if (audioTrack < 0) {
                        throw new RuntimeException("Cannot find audio track in given file");
                    }
                    extractor.selectTrack(audioTrack);
                    final MediaFormat inputFormat = extractor.getTrackFormat(audioTrack);
                    if (inputFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE) && inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) > byteBuffer.capacity()) {
                        byteBuffer = ByteBuffer.allocate(inputFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                    if (!formatFound) {
                        muxTrackIndex = muxer.addTrack(extractor.getTrackFormat(audioTrack));
                        formatFound = true;
                        // The muxer can only be started after its track is added, and muxerStarted
                        // tells the cleanup paths whether stop may be called.
                        muxer.start();
                        muxerStarted = true;
                    }
                    boolean eos = false;
                    int wroteSamplesCount = 0;
                    long writeLastSampleTimeUs = 0L;
                    while (!eos) {
                        bufferInfo.offset = 0;
                        bufferInfo.size = extractor.readSampleData(byteBuffer, 0);
                        if (bufferInfo.size < 0) {
                            eos = true;
                            bufferInfo.size = 0;
                            // For example, a first file whose last sample is at 2,000,000 µs
                            // shifts the next file, so its sample at 23,220 µs is written at
                            // 2,023,220 µs.
                            muxOffsetUs += writeLastSampleTimeUs;
                        } else {
                            writeLastSampleTimeUs = extractor.getSampleTime();
                            bufferInfo.presentationTimeUs = extractor.getSampleTime() + muxOffsetUs;
                            bufferInfo.flags = extractor.getSampleFlags();
                            extractor.getSampleTrackIndex();
                            // Each file except the last writes only as many samples as
                            // countSamples reported, which is the number of successful advance
                            // calls; the last file writes every sample it reads.
                            if (wroteSamplesCount < samples || inputFiles.size() - 1 == i) {
                                muxer.writeSampleData(muxTrackIndex, byteBuffer, bufferInfo);
                            }
                            extractor.advance();
                            ++wroteSamplesCount;
                        }
                    }
                    extractor.release();
                    // already released; keeps the error paths from releasing it again
                    extractor = null;
                }
            }
        } catch (IOException ex) {
            RtLog2.error("RP-RT-Engine", "Error merging compressed audio: " + ex);
            ex.printStackTrace();
            if (extractor != null) {
                extractor.release();
            }
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
            return;
        } catch (Throwable t) {
            if (extractor != null) {
                extractor.release();
            }
            if (muxer != null) {
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
            throw t;
        }
        // When no input yielded samples the muxer was never started, so it is only released.
        if (muxerStarted) {
            muxer.stop();
        }
        muxer.release();
    }

    /**
     * Decodes from the already opened source until the decoder reports end of stream (returning
     * true) or the pass ends early (returning false). n is the pass offset in milliseconds on the
     * track timeline. The loop gives up after 50 iterations in a row without a non-empty output
     * buffer; each iteration offers at most one input sample and takes at most one output buffer,
     * with decodeFrameWaitMs as each dequeue timeout.
     */
    private boolean decodeLoop(final long n) {
        final AudioTrackSection audioSectionAt = this.audioTrack.audioSectionAt(n);
        final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        final int decodeFrameWaitMs = 2000;
        boolean b = false;
        boolean inputEos = false;
        int decodeLoopCount = 0;
        while (!b && decodeLoopCount < 50 && !this.stopRequested) {
            ++decodeLoopCount;
            if (!inputEos) {
                this.inputBufferIndex = this.codec.dequeueInputBuffer(decodeFrameWaitMs);
                ++this.inputDequeueCount;
                if (this.inputBufferIndex >= 0) {
                    final ByteBuffer inputBuffer = this.codec.getInputBuffer(this.inputBufferIndex);
                    int s = this.extractor.readSampleData(inputBuffer, 0);
                    long presentationTimeUs = 0L;
                    if (s < 0) {
                        presentationTimeUs = 0L;
                        s = 0;
                        // An empty buffer is still queued so the decoder receives flag 4, the same
                        // bit tested on output to see the end of the stream.
                        inputEos = true;
                        RtLog2.debug("RP-RT-Engine", "AudioXtract saw input EOS.");
                    } else {
                        presentationTimeUs = this.extractor.getSampleTime();
                    }
                    this.codec.queueInputBuffer(this.inputBufferIndex, 0, s, presentationTimeUs, inputEos ? 4 : 0);
                    // The extractor moves on only after a real sample was queued.
                    if (!inputEos) {
                        this.extractor.advance();
                    }
                } else {
                    // A negative index means no input buffer was free within the timeout; the
                    // output side is still polled in this iteration.
                    RtLog2.warn("RP-RT-Engine", "AudioXtract Error, cannot get input buffers! inputBufIndex " + this.inputBufferIndex);
                }
            }
            final int dequeueOutputBuffer = this.codec.dequeueOutputBuffer(info, decodeFrameWaitMs);
            if ((info.flags & 0x4) != 0x0) {
                b = true;
                RtLog2.debug("RP-RT-Engine", "AudioXtract saw output EOS.");
            }
            if (dequeueOutputBuffer >= 0 && !b) {
                // Any real output restarts the 50-iteration budget, so long sources are not cut
                // off.
                if (info.size > 0) {
                    decodeLoopCount = 0;
                }
                final ByteBuffer outputBuffer = this.codec.getOutputBuffer(dequeueOutputBuffer);
                // The bytes are copied out so the codec buffer can be released below while the
                // copy is handed on.
                final byte[] dst = new byte[info.size];
                outputBuffer.get(dst);
                ((Buffer)outputBuffer).clear();
                if (dst.length > 0) {
                    synchronized (this.stateLock) {
                        this.state = State.Playing;
                    }
                    // Places the chunk on the track timeline in µs. For example, a section with
                    // source start 2000 ms, n=0 and pts 2,500,000 gives 500,000.
                    long trackOffsetUs = n * 1000L + info.presentationTimeUs - audioSectionAt.getSourceStart() * 1000;
                    synchronized (this.frameLock) {
                        // frameLock is held across the notification and the wait; wait releases
                        // it, which lets onPosition enter and set frameConsumed.
                        this.notifyOutput(trackOffsetUs, VisualExtractor.OutputStatus.newFrame);
                        try {
                            // wait until the frame has been consumed (see onPosition)
                            this.frameLock.wait(5000L);
                            // After 5 seconds without consumption, a pass that is not stopping
                            // tears down the codec, marks Stopped and throws, which ends the
                            // decode thread; a pass being stopped just leaves the loop.
                            if (!this.frameConsumed) {
                                if (!this.stopRequested) {
                                    RtLog2.error("RP-RT-Engine", "Audio Output NOT consumed with Original Timestamp: " + info.presentationTimeUs);
                                    this.releaseCodec();
                                    synchronized (this.stateLock) {
                                        this.state = State.Stopped;
                                        this.stateLock.notifyAll();
                                    }
                                    this.stopRequested = true;
                                    throw new RuntimeException("Waiting for output consumed timeout!");
                                }
                                break;
                            } else {
                                // Cleared so the next chunk waits for its own consumption.
                                this.frameConsumed = false;
                            }
                        } catch (InterruptedException ie) {
                            break;
                        }
                    }
                    if (this.outputListener != null) {
                        // The volume lookup is in milliseconds on the track timeline. For example,
                        // pts 1,500,000 µs, n=10000 and start 0 give 11500.
                        this.outputListener.submitFrame(dst, trackOffsetUs, audioSectionAt.getVolumeAt((int)(trackOffsetUs / 1000L)));
                    }
                }
                // Returned to the codec without rendering, since the bytes were already copied.
                this.codec.releaseOutputBuffer(dequeueOutputBuffer, false);
            } else if(dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                RtLog2.debug("RP-RT-Engine", "output buffers have changed.");
            } else if (dequeueOutputBuffer == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED){
                final MediaFormat outputFormat = this.codec.getOutputFormat();
                RtLog2.debug("RP-RT-Engine", "output format has changed to " + outputFormat);
            } else {
                RtLog2.debug("RP-RT-Engine", "dequeueOutputBuffer returned " + dequeueOutputBuffer);
            }
        }
        // Every normal exit, including the 50-iteration limit and interrupts, releases the codec,
        // marks Stopped, wakes waitForStop callers and flags the stop.
        RtLog2.debug("RP-RT-Engine", "AudioXtract stopping...");
        this.releaseCodec();
        synchronized (this.stateLock) {
            this.state = State.Stopped;
            this.stateLock.notifyAll();
        }
        this.stopRequested = true;
        RtLog2.debug("RP-RT-Engine", "AudioXtract Stop completed");
        return b;
    }

    /**
     * Only the exact lowercase extension "flac" counts as not seekable; any other value, null
     * included, is treated as seekable.
     */
    private static boolean isSeekableFormat(final String anObject) {
        return !"flac".equals(anObject);
    }

    /**
     * Counts successful advance calls on track 0 and returns -1 on any failure; the extractor is
     * released on every path.
     */
    public static int countSamples(final String path) {
        final MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(path);
            extractor.selectTrack(0);
            int count;
            for (count = 0; extractor.advance(); ++count) {}
            return count;
        }
        catch (Throwable t) {
            return -1;
        }
        finally {
            extractor.release();
        }
    }

    /**
     * The reported time is not used; the call only marks the pending chunk consumed and wakes the
     * decode thread waiting in decodeLoop.
     */
    @Override
    public void onPosition(long currentTimeUs) {
        synchronized (this.frameLock) {
            this.frameConsumed = true;
            this.frameLock.notifyAll();
        }
    }

    public int getChannelCount() {
        return this.channelCount;
    }

    /**
     * Opens the section that lies at time n (milliseconds on the track timeline), starts a decoder
     * for its audio track and positions the extractor at the section's source start. Only file and
     * asset sources are handled here; any failure while setting the data source becomes a "Cannot
     * load data" RuntimeException.
     */
    public void openSource(final long n, final Activity activity) throws IOException {
        if (this.extractor != null) {
            this.extractor.release();
        }
        this.extractor = new MediaExtractor();
        MediaFormat trackFormat = null;
        // Defaults that the track format overwrites below once the decoder is configured.
        this.sampleRate = 44100;
        this.channelCount = 2;
        final TrackSection audioSectionAt;
        TrackSection.SourceType type;
        try {
            audioSectionAt = this.audioTrack.audioSectionAt(n);
            type = audioSectionAt.getSourceType();
            if (type == TrackSection.SourceType.file) {
                this.extractor.setDataSource(audioSectionAt.getPath());
            } else {
                if (type != TrackSection.SourceType.asset) {
                    throw new RuntimeException("AudioTrackSection source type unknown!");
                }
                final AssetManager assets = activity.getAssets();
                try {
                    final AssetFileDescriptor fd = assets.openFd(audioSectionAt.getAssetName());
                    this.extractor.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                    fd.close();
                } catch (IOException ignored) {
                    throw new RuntimeException("AudioTrackSection can't open file descriptor!");
                }
            }
        } catch (Exception ignored) {
            throw new RuntimeException("Cannot load data from the source!");
        }
        final int audioTrack = findAudioTrack(this.extractor);
        String mime = null;
        trackFormat = this.extractor.getTrackFormat(audioTrack);
        mime = trackFormat.getString(MediaFormat.KEY_MIME);
        this.codec = MediaCodec.createDecoderByType(mime);
        this.codec.configure(trackFormat, null, null, 0);
        this.codec.start();
        this.sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        this.channelCount = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        RtLog2.debug("RP-RT-Engine", "AudioXtract mime " + mime);
        RtLog2.debug("RP-RT-Engine", "AudioXtract sampleRate " + this.sampleRate);
        RtLog2.debug("RP-RT-Engine", "AudioXtract numChannels " + this.channelCount);
        this.extractor.selectTrack(audioTrack);
        final long startSeekToRequest = audioSectionAt.getSourceStart();
        RtLog2.debug("RP-RT-Engine", "AudioXtract startSeekToRequested " + startSeekToRequest);
        // The source start is in milliseconds and the extractor seeks in µs; for example a start
        // of 1500 ms seeks to 1,500,000 µs.
        this.seekExtractor(this.extractor, startSeekToRequest * 1000L);
        RtLog2.debug("RP-RT-Engine", "AudioXtract startSeekToObtained " + this.extractor.getSampleTime());
    }

    /**
     * Runs decode passes on a new thread, relying on openSource having prepared codec and
     * extractor, since decodeLoop uses both. Any throwable, including the consumption timeout, is
     * printed and ends the thread.
     */
    public void startDecodeThread(final Activity activity) {
        synchronized (this.stateLock) {
            this.state = State.Retrieving;
        }
        this.inputDequeueCount = 0;
        this.trackIndex = -1;
        (this.decodeThread = new Thread("AudioDecoder Loop") {
            @Override
            public void run() {
                try {
                    final AudioTrack audioTrack = AudioExtractor.this.audioTrack;
                    long loopOffsetMs = 0L;
                    // The section at time 0 supplies both the loop length and the seekable flag
                    // for every pass.
                    final TrackSection audioSection = audioTrack.audioSectionAt(0L);
                    final long audioSourceLength = getSourceDuration(audioSection, activity);
                    RtLog2.info("RP-RT-Engine", "Audio source length = " + audioSourceLength);
                    AudioExtractor.this.seekable = AudioExtractor.isSeekableFormat(app.media4.PathUtils.getExtension(audioSection.getUrl().getPath()));
                    boolean playTrackAgain = true;
                    while (playTrackAgain) {
                        // decodeLoop always leaves stopRequested true, so it must be cleared
                        // before each pass.
                        AudioExtractor.this.stopRequested =  false;
                        playTrackAgain = AudioExtractor.this.decodeLoop(loopOffsetMs);
                        // For example, with a source length of 30000 ms the second pass opens the
                        // section at 30000 and its chunks are placed 30 seconds later.
                        loopOffsetMs += audioSourceLength;
                        // Another pass runs only when this one reached end of stream and the track
                        // is RegularAudio; otherwise the encoder is told to stop audio.
                        if (!playTrackAgain || AudioExtractor.this.audioTrack.getAudioTrackType() != AudioTrack.AudioTrackType.RegularAudio) {
                            RtLog2.debug("RP-RT-Engine", "Finished audio extraction. Closing audio stream.");
                            AudioExtractor.this.stopRequested = true;
                            playTrackAgain = false;
                            if (AudioExtractor.this.outputListener != null) {
                                AudioExtractor.this.outputListener.stopAudio();
                            }
                        } else {
                            AudioExtractor.this.openSource(loopOffsetMs, activity);
                        }
                        RtLog2.debug("RP-RT-Engine", "AudioXtract Audio track finished. Will loop again=" + playTrackAgain + " Time offset for next playback=" + loopOffsetMs);
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }).start();
    }

    public void setOutputListener(final AudioEncoder outputListener) {
        this.outputListener = outputListener;
    }

    public int getSampleRate() {
        return this.sampleRate;
    }

    /**
     * Repeated positions are ignored; the millisecond copy is derived from the µs value.
     */
    public void setSeekPosition(final long seekPositionUs) {
        if (seekPositionUs == this.seekPositionUs) {
            return;
        }
        this.seekPositionUs = seekPositionUs;
        this.seekPositionMs = this.seekPositionUs / 1000L;
    }

    public boolean isPlaying() {
        synchronized (this.stateLock) {
            return this.state == State.Playing;
        }
    }

    /**
     * Stops and releases the decoder and clears the field, so later calls do nothing.
     */
    public void releaseCodec() {
        if (this.codec != null) {
            this.codec.stop();
            this.codec.release();
            this.codec = null;
        }
    }

    /**
     * With n > 0 the wait lasts one period of n ms, and false is returned if the state is not
     * Stopped by then; with n <= 0 it waits without limit. Returns true once Stopped, and false
     * when interrupted.
     */
    public boolean waitForStop(final long n) {
        final boolean b = true;
        synchronized (this.stateLock) {
            while (this.state != State.Stopped) {
                try {
                    if (n > 0L) {
                        this.stateLock.wait(n);
                        if (this.state == State.Stopped) {
                            continue;
                        }
                        RtLog2.warn("RP-RT-Engine", "AudioXtract Waiting for stop elapsed allowed acceptable period");
                        return false;
                    }
                    this.stateLock.wait();
                } catch (InterruptedException e1) {
                    RtLog2.warn("RP-RT-Engine", "AudioXtract Waiting for stop interrupted.");
                    return false;
                }
            }
            return b;
        }
    }

    /**
     * Looks up the section at the seek position converted to milliseconds.
     */
    public boolean hasSectionAtSeekPosition() {
        return this.audioTrack.audioSectionAt(this.seekPositionUs / 1000L) != null;
    }

    /**
     * The interrupt wakes a decode thread blocked on frameLock, and the flag ends the decode loop
     * at its next check.
     */
    public void requestStop() {
        RtLog2.debug("RP-RT-Engine", "AudioXtract Stop requested");
        if (this.decodeThread != null) {
            this.decodeThread.interrupt();
        }
        this.stopRequested = true;
    }
}
