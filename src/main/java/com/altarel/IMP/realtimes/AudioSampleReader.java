/*
 * Builds a loudness envelope of one audio source on a background thread. It opens the first
 * section's source as an asset or file descriptor, samples the audio stream with MediaExtractor at
 * fixed time steps, decodes each picked sample with MediaCodec, and stores one normalized peak per
 * decoded output buffer in a shared AudioSampleInfo. start runs a pass on a new thread that first
 * waits for the prior pass. The first pass decodes from time 0 and records its frame count; later
 * passes continue from the envelope's end time until that many more frames arrive. Progress, data
 * and errors go to the listener, and cancel sets a volatile flag that the decode loop polls.
 */
package com.altarel.IMP.realtimes;

import android.content.res.AssetFileDescriptor;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.altarel.IMP.device.VerizonDevice;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.util.URL;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import app.media4.RtLog2;

public class AudioSampleReader {

    private final URL sourceUrl;
    private AudioDecodeListener listener;
    /**
     * Format of the first track whose MIME contains "audio"; it is found once and reused, so every
     * pass decodes the same track.
     */
    private MediaFormat trackFormat;
    private int audioTrackIndex;
    /**
     * Spacing in microseconds between sampled input frames, never below 200,000 after the
     * constructor: a requested 50,000 becomes 200,000, while 500,000 is kept.
     */
    private final long stepUs;
    private long durationLimitUs; //-1 for unlimited;
    /**
     * Frame count produced by the pass that started at time 0; later passes stop once they have
     * added exactly this many frames.
     */
    private int expectedFrames;
    /**
     * prepareSource opens only one of these two descriptors, chosen by the URL scheme, and decode
     * prefers the asset descriptor when it is set.
     */
    private FileDescriptor fileDescriptor;
    private AssetFileDescriptor assetFileDescriptor;
    private boolean seekable;
    private final AudioSampleInfo sampleInfo;
    /**
     * Guards descriptor opening and the replacement of decodeThread in start.
     */
    private Object lock = new Object();
    private Thread decodeThread;
    /**
     * Written by cancel and polled both inside the decode loop and by the decode thread after
     * decode returns.
     */
    private volatile boolean stopped;

    public AudioSampleReader(AudioTrack mAudioTrack, AudioDecodeListener listener, final long stepUs, long durationLimitUs) {
        super();

        if (mAudioTrack == null || listener == null) {
            throw new IllegalArgumentException("you can't pass null as argument");
        }

        // Only the first section's URL is read, so the reader decodes that one source.
        this.sourceUrl = mAudioTrack.audioSectionAt(0).getUrl();
        this.seekable = isSeekableFormat(sourceUrl.getDecodedPath());

        this.listener = listener;
        //won't let you sample more often than 5/s
        this.stepUs = Math.max(stepUs, 1000_000l / 5);
        this.durationLimitUs = durationLimitUs;

        this.sampleInfo = new AudioSampleInfo();
    }

    /**
     * Every callback is made from the decode thread, not from the thread that called start.
     */
    public static interface AudioDecodeListener {
        void onDataReady(AudioSampleInfo sampleInfo);

        void onProgressChanged(float v);

        void onError(Exception e);
    }

    private static AssetFileDescriptor openAssetDescriptor(String path) throws IOException {
        return ApplicationState.getInstance().getActivity().getAssets().openFd(path);
    }

    /**
     * The path depends on the scheme: file uses the URL path, vzw is mapped to a device path
     * through toDeviceUrl, and http or https use the full spec. Any other scheme yields null.
     */
    private static FileDescriptor openSourceDescriptor(URL url) throws IOException, InterruptedException {
        FileDescriptor fileDescriptor = null;
        String scheme = url.getScheme();
        if (scheme.equalsIgnoreCase("file")) {
            fileDescriptor = openLocalDescriptor(url.getPath());
        } else if (scheme.equalsIgnoreCase("vzw")) {
            fileDescriptor = openLocalDescriptor(VerizonDevice.toDeviceUrl(url).getSpec());
        } else if (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) {
            fileDescriptor = openLocalDescriptor(url.getSpec());
        }
        return fileDescriptor;
    }

    /**
     * Runs one decoding pass from startTimeUs into mAudioSample. The extractor, decoder and
     * metadata retriever are released on every exit: normal end, stop request, or a thrown error,
     * which is rethrown after cleanup.
     */
    private void decode(long startTimeUs, AudioSampleInfo mAudioSample, AudioDecodeListener mListener) throws Exception {
        long startMs = System.currentTimeMillis();
        final MediaExtractor extractor = new MediaExtractor();
        MediaCodec decoder = null;
        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
        try {
            if (assetFileDescriptor != null) {
                extractor.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                metadata.setDataSource(assetFileDescriptor.getFileDescriptor(), assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
            } else {
                // A descriptor that is no longer valid is reopened before a later pass reuses it.
                if (!fileDescriptor.valid()) {
                    prepareSource();
                }
                extractor.setDataSource(fileDescriptor);
                metadata.setDataSource(fileDescriptor);
            }

            // The track lookup runs only while trackFormat is unset, and the break keeps the first
            // audio track found.
            if (trackFormat == null) {
                for (int i = 0, tc = extractor.getTrackCount(); i < tc; i++) {
                    String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
                    if (mime.contains("audio")) {
                        audioTrackIndex = i;
                        trackFormat = extractor.getTrackFormat(i);
                    }
                    if (trackFormat != null)
                        break;
                }
            }

            if (trackFormat == null) {
                throw new IOException("Failed to decode  media format");
            }
            boolean bRegularDecode = startTimeUs == 0;  // the regular decode is used only for the beginning section of the track

            int channels = trackFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            String mime = trackFormat.getString(MediaFormat.KEY_MIME);
            int sampleRate = trackFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // The metadata duration is in milliseconds; if the key is missing, parseInt throws,
            // and the catch below rethrows after releasing resources.
            long duration = Integer.parseInt(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            duration *= 1000; // ms to us
            mAudioSample.setDuration(duration);


            // Example: with a 30 s track, a pass starting at 10 s with a 5 s limit decodes min(5
            // s, 20 s) = 5 s; with -1 it decodes the remaining 20 s.
            long decodeDuration = durationLimitUs == -1 ? duration - startTimeUs : Math.min(durationLimitUs, duration - startTimeUs);
            if (RtLog2.isLoggable("RP-RealTimes", Log.DEBUG)) {
                RtLog2.debug("RP-RealTimes", "Track info: mime:" + mime + " sampleRate:" + sampleRate + " channels:" + channels + " duration(us):" + duration);
            }

            decoder = MediaCodec.createDecoderByType(mime);
            if (decoder == null) {
                throw new IOException("Failed to create decoder for type: " +  trackFormat.toString());
            }
            decoder.configure(trackFormat, null, null, 0);
            decoder.start();
            ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();
            ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
            extractor.selectTrack(audioTrackIndex);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // The extractor is placed at the pass start, and each queued sample then moves it
            // stepUs further, so the input is sampled rather than read in full.
            seekExtractor(extractor, startTimeUs);
            long sampletimeUs = startTimeUs;
            long presentationTime = 0;
            long decodedSamplesDuration = 0;
            int emptyCount = 0;
            boolean isInputDone = false;
            boolean isDecodingDone = false;
            long decodedSamples = 0;

            //enter decoding loop
            while (!isDecodingDone && emptyCount < 10) {
                // emptyCount counts loop turns since the last output buffer that carried data; ten
                // such turns in a row end the loop even without end of stream.
                emptyCount++;
                if (!isInputDone) {
                    int index = decoder.dequeueInputBuffer(5000);
                    if (index >= 0) {
                        ByteBuffer buffer = decoderInputBuffers[index];
                        int sampleSize = extractor.readSampleData(buffer, 0);
                        // A negative size means the extractor has no more data. An empty buffer is
                        // then queued with the end-of-stream flag so the decoder flushes its
                        // remaining output.
                        if (sampleSize < 0) {
                            isInputDone = true;
                            sampleSize = 0;
                        } else {
                            presentationTime = extractor.getSampleTime();
                            // Progress counts sampled steps, not decoded bytes. Example: stepUs
                            // 200,000 and decodeDuration 10,000,000 add 0.02 per queued sample.
                            decodedSamplesDuration += stepUs;
                            float progress = duration == 0 ? 0 : decodedSamplesDuration * 1f / decodeDuration ;
                            mListener.onProgressChanged(progress);
                        }
                        decoder.queueInputBuffer(index, 0, sampleSize, presentationTime, isInputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                        if (!isInputDone) {
                            // After queueing, the extractor jumps one step past the last target
                            // time instead of to the next frame, so each input frame stands for
                            // stepUs of audio.
                            if (stepUs != 0) {
                                sampletimeUs += stepUs;
                                seekExtractor(extractor, sampletimeUs);
                            } else {
                                extractor.advance();
                            }
                        }
                    }
                }

                // Output is polled on every turn, even after input ends, until a buffer carries
                // the end-of-stream flag.
                final int index = decoder.dequeueOutputBuffer(info, 5000);
                if (index >= 0) {
                    emptyCount = info.size > 0 ? 0 : emptyCount;

                    // The PCM output is read as 16-bit values in native byte order. Channels are
                    // interleaved, so frame i of channel c sits at index i * channels + c.
                    ShortBuffer samples = decoderOutputBuffers[index].order(ByteOrder.nativeOrder()).asShortBuffer();
                    decoderOutputBuffers[index].clear();
                    float maxSample = 0;
                    if (info.size > 0) {
                        final int numSamples = samples.remaining() / channels;    // number of samples per channel.
                        int[] maxSamples = new int[channels];
                        for (int i = 0; i < numSamples; i++) {
                            for (int c = 0; c < channels; c++) {
                                maxSamples[c] = Math.max(Math.abs(samples.get(i * channels + c)), maxSamples[c]);
                            }
                        }

                        for (int ma : maxSamples) {
                            maxSample = Math.max(maxSample, ma);
                        }
                        // Each output buffer with data adds one value: the largest absolute sample
                        // over all channels divided by Short.MAX_VALUE. Example: a peak of 16,384
                        // gives about 0.5.
                        mAudioSample.addSample(maxSample / (float) Short.MAX_VALUE);
                        decodedSamples++;
                    }
                    // The buffer goes back to the codec without rendering, and the end-of-stream
                    // check uses the flags already copied into info.
                    decoder.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        isDecodingDone = true;
                    }
                } else if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // When the codec replaces its output buffers, the cached array is refreshed so
                    // later indices point to the right buffer.
                    decoderOutputBuffers = decoder.getOutputBuffers();
                }

                // The first pass stops once the stepped time exceeds decodeDuration. Later passes
                // stop when this pass has added exactly expectedFrames frames, so each
                // continuation matches the first in size.
                if (bRegularDecode ? decodedSamplesDuration > decodeDuration : decodedSamples == expectedFrames) {
                    break;
                }
                // On cancel the pass releases everything and returns without setting the end time
                // or reporting final progress.
                if (stopped) {
                    decoder.stop();
                    decoder.release();
                    metadata.release();
                    extractor.release();
                    return;
                }
            }


            // This end time becomes the start time of the next pass in start.
            mAudioSample.setEndTime(startTimeUs + decodeDuration);
            // Gives the average frame span over the whole envelope: an end time of 10,000,000 us
            // with 50 frames gives 200,000 us. With no frames, the long division throws
            // ArithmeticException, which the catch below rethrows.
            mAudioSample.setFrameDuration(mAudioSample.getEndTime() / mAudioSample.getSampleCount());

            if (bRegularDecode) {
                // Recorded only by the pass that starts at time 0, as the frame target for later
                // passes.
                expectedFrames = mAudioSample.getSampleCount();
            }
        } catch (Throwable e) {
            if (decoder!=null) {
                decoder.stop();
                decoder.release();
            }
            metadata.release();
            extractor.release();
            throw e;
        }
        decoder.stop();
        decoder.release();
        metadata.release();
        extractor.release();
        if (RtLog2.isLoggable("RP-RealTimes", Log.DEBUG)) {
            RtLog2.debug("RP-RealTimes", "Completed in: " + (System.currentTimeMillis() - startMs));
            RtLog2.debug("RP-RealTimes", "Frame #: " + mAudioSample.getSampleCount());
        }
        // Final progress is reported only when a pass completes.
        mListener.onProgressChanged(1f);
    }

    /**
     * A non-seekable source is advanced frame by frame until its sample time reaches the target,
     * or until getSampleTime returns -1 at the end of data.
     */
    private void seekExtractor(MediaExtractor mediaExtractor, long sampletimeUs) {
        if (seekable) {
            mediaExtractor.seekTo(sampletimeUs, MediaExtractor.SEEK_TO_CLOSEST_SYNC);
        } else {
            long presentationTime = mediaExtractor.getSampleTime();
            while (presentationTime != -1 && presentationTime < sampletimeUs) {
                mediaExtractor.advance();
                presentationTime = mediaExtractor.getSampleTime();
            }
        }
    }

    /**
     * An asset URL takes its asset path from the query parameter p; every other scheme goes
     * through openSourceDescriptor.
     */
    private void prepareSource() throws Exception {
        synchronized (lock) {
            if (sourceUrl.getScheme().equalsIgnoreCase("asset")) {
                assetFileDescriptor = openAssetDescriptor(sourceUrl.getQueryParam("p"));
            } else {
                fileDescriptor = openSourceDescriptor(sourceUrl);
            }
        }
    }

    /**
     * Seeking is turned off only when the decoded path equals "flac"; such sources then advance
     * linearly in seekExtractor.
     */
    private static boolean isSeekableFormat(String decodedPath) {
        return !"flac".equals(decodedPath);
    }

    /**
     * The stream is left open, because closing a FileInputStream also closes the descriptor it
     * returns.
     */
    private static FileDescriptor openLocalDescriptor(String path) throws IOException {
        File audioFile = new File(path);
        FileInputStream fileInputStream = new FileInputStream(audioFile);
        return fileInputStream.getFD();
    }

    /**
     * Growable buffer of normalized peaks; only the first sampleCount entries are meaningful.
     */
    public static class AudioSampleInfo {
        private float[] samples;
        private int sampleCount;
        private int capacity;
        private long durationUs;
        private long frameDurationUs;
        private long endTimeUs;

        public AudioSampleInfo() {
            samples = new float[1024];
            sampleCount = 0;
            capacity = 1024;
        }

        /**
         * Grows by a factor of 1.6 and copies the old contents: 1024 becomes 1638, then 2620.
         */
        private void grow() {
            float[] newbuffer = new float[capacity = (int) (this.capacity * 1.6f)];
            System.arraycopy(samples, 0, newbuffer, 0, samples.length);
            this.samples = newbuffer ;
        }

        /**
         * The post-increment gives the slot index, and the array grows when that index reaches
         * capacity. A single grow is enough because only one slot is added per call.
         */
        protected void addSample(float abs) {
            int i = sampleCount++;
            if (capacity <= i) {
                grow();
            }
            this.samples[i] = abs;
        }

        protected void setDuration(long duration) {
            this.durationUs = duration;
        }

        public long getDuration() {
            return durationUs;
        }

        protected void setEndTime(long endTime) {
            this.endTimeUs = endTime;
        }

        /**
         * Returns a new array trimmed to sampleCount, so callers never see unused slots or later
         * writes.
         */
        public float[] getSamples() {
            //this can be improved (pool the float[]) but easy for now.
            float[] smp = new float[sampleCount];
            System.arraycopy(samples, 0, smp, 0, sampleCount);
            return smp;
        }

        public long getEndTime() {
            return endTimeUs;
        }

        protected void setFrameDuration(long frameDuration) {
            frameDurationUs = frameDuration;
        }

        public long getFrameDuration() {
            return frameDurationUs;
        }

        public int getSampleCount() {
            return sampleCount;
        }
    }

    /**
     * The decode loop sees stopped on its next turn and releases the codec. Clearing listener
     * stops the thread's error path from calling back, and the interrupt ends a thread still
     * waiting in join for an earlier pass.
     */
    public void cancel() {
        stopped = true;
        listener = null;
        if (decodeThread != null) {
            decodeThread.interrupt();
            decodeThread = null;
        }
    }

    /**
     * Each call decodes from the envelope's current end time, which is 0 on the first call, once
     * the earlier call's pass has ended. The thread is created and started under the lock.
     */
    public void start() {
        synchronized (lock) {
            // The previous thread is interrupted, then joined by the new thread, so two passes
            // never write the shared sampleInfo at the same time.
            final Thread previous = decodeThread;
            if (decodeThread != null) {
                decodeThread.interrupt();
                decodeThread = null;
            }
            decodeThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (previous != null) {
                            previous.join();
                        }
                        // prepareSource sets only one of the two descriptors, so the source is
                        // opened only while both are still null.
                        if (assetFileDescriptor == null && fileDescriptor == null) {
                            prepareSource();
                        }
                        decode(sampleInfo.getEndTime(), sampleInfo, listener);
                        // A pass cut short by cancel reports no data.
                        if (stopped) {
                            return;
                        }
                        listener.onDataReady(sampleInfo);
                    } catch (Exception e) {
                        // Errors are reported only while a listener is still set; after cancel
                        // they are dropped.
                        if (listener!=null) {
                            listener.onError(e);
                        }
                    }
                }
            }, "AudioSampleReader");
            decodeThread.start();
        }
    }
}
