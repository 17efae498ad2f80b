/*
 * Holds the shared state and helpers for a video transcoder whose decode, encode and drain loop is
 * left to subclasses, with create choosing the subclass. It works out the output frame size from
 * the input format, the chosen Profile and the stored rotation, and scales the bitrate down on
 * some device models. Progress, state changes and reports are sent to every registered listener,
 * and cancel sets a flag that throwIfCanceled turns into a TranscodingException. Subclasses must
 * set inputFormat before configureOutputSize, set videoTrack or audioTrack before startMuxer, and
 * call the release methods to free the codecs and the writer.
 */
package com.altarel.transcoder;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import app.media4.RtLog2;

public abstract class HelixVideoTranscoder {

    private static final String TAG = "RP-Transcode";
    /**
     * Pairs of exclusive lower and upper widths; adjustWidthForNexus4 snaps a width that falls
     * strictly inside a pair to the nearer end.
     */
    protected static final int[][] widthRanges = { { 416, 610 }, { 896, 1250 } };

    protected Context context;
    protected File inputFile;
    protected File outputFile;
    /**
     * Written and read only through synchronized methods, so a cancel from another thread is seen
     * by the transcoding thread.
     */
    protected boolean canceled = false;
    protected Profile profile = Profile.HD720;
    protected MediaCodec decoder = null;
    protected MediaCodec encoder;
    protected MediaFormat inputFormat = null;
    protected MediaOutputWriter muxer;
    protected int videoTrack = -1;
    protected int audioTrack = -1;
    protected int bitrate = 2000000; // 2Mbps
    protected int outputWidth;
    protected int outputHeight;
    protected int outputBufferIndex = -1;
    protected static int kiloBit = 1024;
    /**
     * 1024 * 1024 = 1048576, so HD720's 9*megaBit is 9437184 bits per second.
     */
    protected static int megaBit = kiloBit * kiloBit;
    protected static int flagOne = 0x01;
    protected static int flagFour = 0x04;
    protected static int flagEight = 0x08;
    protected static int flagSixteen = 0x10;
    protected static int flagThirtyTwo = 0x20;

    protected byte[] codecSpecificData = null;

    protected int videoBufferIndex = -1;
    protected MediaCodec.BufferInfo bufferInfo;

    protected int audioBufferIndex = -1;
    protected byte[] audioBuffer = null;

    protected int frameIndex = -1;

    protected LinkedList<BufferEntry> pendingInput = new LinkedList<BufferEntry>();
    protected LinkedList<BufferEntry> pendingOutput = new LinkedList<BufferEntry>();

    protected State state = State.STATE_IDLE;

    protected ByteBuffer[] inputBuffers;
    protected ByteBuffer[] outputBuffers;

    protected Exception error = null;
    protected List<TranscodingListener> listeners = new ArrayList<TranscodingListener>();
    /**
     * Static, so these values are shared by every transcoder instance, unlike trimRange, which
     * each instance keeps for itself.
     */
    public static long startTime = -1;
    public static long endTime = -1;
    public static long duration;
    protected TimeRange trimRange;
    /**
     * Percent from 0 to 100, raised by updateProgress and forced to 100 by notifyProgressComplete.
     */
    protected float progress = 0;
    protected long totalBytes;
    protected long processedBytes;
    protected long bytesWritten = 0;
    protected int frameCount = 0;
    protected int videoMuxerTrack = -1;
    protected int audioMuxerTrack = -1;
    public static String tag;
    private boolean muxerStarted = false;
    protected boolean endOfStream = false;
    protected long lastPresentationTimeUs = 0;
    protected long startTimeUs = 0;
    protected int sampleCount = 0;
    protected final Object lock = new Object();
    protected boolean inputDone = false;
    protected boolean decoderDone = false;
    protected boolean encoderDone = false;
    protected Format containerFormat;

    // Flags returned by drainEncoder2.
    protected static final int RESULT_VIDEO_EXTRACTED = 0x01;
    /**
     * Uses a separate bit from RESULT_VIDEO_EXTRACTED, so both can be ORed into one result.
     */
    protected static final int RESULT_NO_MORE_VIDEO = 0x02;

    public enum State {
        STATE_IDLE, STATE_TRANSCODING, STATE_FINISHED, STATE_CANCELED, STATE_FINISHED_NO_TRANSCODING_NEEDED, STATE_ERROR_NOT_ENOUGH_RESOURCES, STATE_FAILED, STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, STATE_UKNOWN
    }

    public enum TranscodingEngine {
        AUTO_DETECTED, SURFACE_ANDROID_WRITER, SURFACE_HELIX_WRITER, BUFFERED_ENCODING
    }

    public enum Format {
        FORMAT_MP4_NON_PROGRESSIVE(0x20), FORMAT_MP4_PROGRESSIVE(0x21), FORMAT_HLS(0x22), FORMAT_DASH(0x23), FORMAT_TS(0x24)
        ;
        /**
         * Numeric code paired with each container format, from 0x20 to 0x24.
         */
        private final int mVal;

        Format(int val) {
            mVal = val;
        }
    }

    public static int rotation;

    /**
     * Starts from the input size and shrinks it only when the profile resizes and its suggested
     * width is below the input width, keeping the aspect ratio. Example: 1920x1080 with HD720
     * gives a suggested 1280x720; 1280 < 1920, the width stays 1280 after alignment and the height
     * is 1280*1080/1920 = 720. Returns false when the size is left as it is because the input is
     * already small enough, and true for NOCOMPRESS-free profiles that do not resize.
     */
    protected boolean configureOutputSize() {
        boolean isResized = false;

        int inputWidth = inputFormat.getInteger(MediaFormat.KEY_WIDTH);
        int inputHeight = inputFormat.getInteger(MediaFormat.KEY_HEIGHT);

        RtLog2.debug(TAG, "Input width = " + inputWidth + " height = " + inputHeight);
        RtLog2.debug(TAG, "profile.isResizing: " + profile.isResizing());

        outputWidth = inputWidth;
        outputHeight = inputHeight;

        // default outputWidth and outputHeight
        int suggestedOutputWidth = profile.getWidth();
        int suggestedOutputHeight = profile.getHeight();

        // For portrait input the profile's width and height swap, so a 1080x1920 clip compares
        // against 720x1280.
        if (inputWidth < inputHeight) {
            suggestedOutputWidth = profile.getHeight();
            suggestedOutputHeight = profile.getWidth();
            RtLog2.info(TAG, "Height is bigger than width PORTRAIT, inputWidth =" + inputWidth + ", inputHeight = " + inputHeight);
        }

        if (profile != Profile.NOCOMPRESS) {
            isResized = true;
            if (!profile.isResizing()) {
                RtLog2.verbose(TAG, "mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);
            } else if (suggestedOutputWidth < outputWidth) {
                if (inputWidth < inputHeight) {
                    outputHeight = adjustWidthForNexus4(suggestedOutputHeight);
                    outputWidth = (outputHeight * inputWidth) / inputHeight;
                } else {
                    outputWidth = adjustWidthForNexus4(suggestedOutputWidth);

                    // Align the width to a multiple of 32
                    outputWidth = alignTo(outputWidth, 32);
                    // Height follows from the aligned width, so a rounded-up width can give a
                    // slightly taller frame than the profile height.
                    outputHeight = (outputWidth * inputHeight) / inputWidth;
                }
                RtLog2.verbose(TAG,"suggestedOutputWidth :"+suggestedOutputWidth+"suggestedOutputHeight :"+suggestedOutputHeight);
                RtLog2.verbose(TAG, "mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);
            } else {
                isResized = false;
            }
        }

        int videoRotation = getRotation();

        // A 90 or 270 degree rotation swaps the final width and height, so rotated frames are
        // sized as they will be displayed.
        if (videoRotation == 90 || videoRotation == 270) {
            int temp = outputWidth;
            outputWidth = outputHeight;
            outputHeight = temp;
        }
        RtLog2.verbose(TAG,"rotation : "+videoRotation+", mOutputWidht =" + outputWidth + ", mOutputHeight = " + outputHeight);
        return isResized;
    }

    /**
     * Rounds up to the next multiple; e.g. 700 with 32 gives (700 + 31) / 32 * 32 = 22 * 32 = 704,
     * and an exact multiple stays unchanged.
     */
    private int alignTo(int value, int multiple) {
        int padding = multiple - 1;
        int aligned = (value + padding) / multiple * multiple;
        return aligned;
    }

    /**
     * Target width, height and bitrate per quality level. Enum constants are single shared
     * objects, so setBitrate and setResizeMode change the profile for every user of that constant.
     */
    public enum Profile {
        STANDARD(864, 486, 1536*kiloBit),
        ENHANCED(896, 504, 3584*kiloBit),
        HD720(1280, 720, 9*megaBit),
        HD1080P(1920, 1080, 36*megaBit),
        ENHANCED_PLUS(896, 504, 5500*kiloBit),
        ENHANCED_ULTRA(896, 504, 6500*kiloBit),
        NEAR_HD720(1252, 704, 7000*kiloBit),
        HD720_PLUS(1280, 720, 11*megaBit),
        HD720_ULTRA(1280, 720, 13*megaBit),
        HLSLOWCASTING(896, 503, 3500*kiloBit),
        HLSLOWNOCASTING(864, 486, 1500*kiloBit),
        HLSMEDIACASTING(1250, 703, 6500*kiloBit),
        HLSMEDIANOCASTING(896, 503, 3500*kiloBit),
        HLSHIGHCASTING(1280, 720, 11*megaBit),
        HLSHIGHNOCASTING(1248, 703, 6500*kiloBit),
        /**
         * The maximum int size means no input is ever larger, and configureOutputSize skips all
         * resizing for this profile.
         */
        NOCOMPRESS(Integer.MAX_VALUE, Integer.MAX_VALUE, 36*megaBit);

        private final int mWidth;
        private final int mHeight;
        private int mBitrate;
        private ResizeMode mResize;

        Profile(int width, int height, int bitrate) {
            mWidth = width;
            mHeight = height;
            mBitrate = bitrate;
            mResize = ResizeMode.FROM_PROFILE;
        }

        /**
         * Any ordinal outside values(), including a negative one, makes the array access throw and
         * falls back to ENHANCED.
         */
        public static Profile fromOrdinal(int ord) {
            Profile value = ENHANCED; // Default.
            try {
                value = values()[ord];
            } catch (Exception e) {
                RtLog2.warn(TAG, "Selecting ordinal profile number which is no longer available");
            }
            return value;
        }

        // Getters.
        public int getAdjustedBitrate() { return adjustBitrate(mBitrate); }
        public int getBitrate() { return mBitrate; }
        /**
         * FROM_PROFILE uses the profile's own size, while any other ResizeMode overrides it with
         * its fixed size.
         */
        public int getHeight() { return mResize.isFromProfile() ? mHeight : mResize.getHeight(); }
        public int getWidth() { return mResize.isFromProfile() ? mWidth : mResize.getWidth(); }
        public boolean isResizing() { return mResize.isResizable(); }

        // Setters.
        public void setResizeMode(ResizeMode resize) { mResize = resize; }
        public void setBitrate(int bitrate) { mBitrate = bitrate; }
    }

    /**
     * MIN_VALUE in both fields marks FROM_PROFILE, meaning use the profile size; MAX_VALUE in both
     * marks NORESIZE, meaning no resize.
     */
    public enum ResizeMode {
        FROM_PROFILE(Integer.MIN_VALUE, Integer.MIN_VALUE), SIZE_720(1280, 720), SIZE_414(736, 414), NORESIZE(Integer.MAX_VALUE, Integer.MAX_VALUE);

        private final int mWidth;
        private final int mHeight;

        ResizeMode(int width, int height) {
            mWidth = width;
            mHeight = height;
        }

        // Getters.
        public int getHeight() { return mHeight; }
        public int getWidth() { return mWidth; }
        /**
         * Only NORESIZE returns false; FROM_PROFILE counts as resizable.
         */
        public boolean isResizable() {
            return !((mWidth == Integer.MAX_VALUE) && (mHeight == Integer.MAX_VALUE));
        }
        
        // Predicates.
        boolean isFromProfile() {
            return ((mWidth == Integer.MIN_VALUE) && (mHeight == Integer.MIN_VALUE));
        }
    }

    /**
     * Trim window in milliseconds; a start at or below zero is stored as 0, and the end is stored
     * as given, so the default end of -1 is kept.
     */
    public static class TimeRange {
        private final long startMs;
        private final long endMs;

        public TimeRange(long startMs, long endMs) {
            if (startMs > 0) {
                this.startMs = startMs;
            } else {
                this.startMs = 0;
            }
            this.endMs = endMs;
        }

        long getStartMs() {
            return startMs;
        }

        long getEndMs() {
            return endMs;
        }

        @Override
        public String toString() {
            return "Range : From " + startMs + " ms ---> to :" + endMs + " ms";
        }
    }

    /**
     * Registers the one listener passed in through addListener, so it is not added twice.
     */
    protected HelixVideoTranscoder(File inputFile, File outputFile, Format containerFormat, Profile profile, TranscodingListener listener, Context context) {
        this.inputFile = inputFile;
        this.outputFile = outputFile;
        this.profile = profile;
        this.context = context;
        this.containerFormat = containerFormat;

        addListener(listener);
        // Each instance starts with its own range of (0, -1).
        trimRange = new TimeRange(0, -1);
    }

    /**
     * AUTO_DETECTED and SURFACE_ANDROID_WRITER both build an EncoderDrainer; every other engine
     * throws with STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE.
     */
    public static HelixVideoTranscoder create(File src, File dst, Format containerFormat, Profile profile, TranscodingListener listener, TranscodingEngine transcodingEngine, Context context) throws TranscodingException {
        if (transcodingEngine == TranscodingEngine.AUTO_DETECTED) {
            return EncoderDrainer.create(src, dst, containerFormat, profile, listener, context);
        } else if (transcodingEngine == TranscodingEngine.SURFACE_ANDROID_WRITER) {
            return EncoderDrainer.create(src, dst, containerFormat, profile, listener, context);
        }

        throw new TranscodingException(State.STATE_FAILED_NOT_SUPPORTED_BY_THIS_DEVICE, "This device does not support transcoding");
    }

    public void addListener(TranscodingListener listener) {
        // contains compares with equals, so an equal listener is registered only once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Ignored once the state leaves STATE_IDLE, and a null range keeps the current one.
     */
    public void setTrimRange(TimeRange range) {

        if (this.state != State.STATE_IDLE) {
            return;
        }
        if (range != null) {
            trimRange = range;
        }
    }

    /**
     * The target is a static field, so the tag set here is shared by all instances.
     */
    public void setTag(String TAG) {
        this.tag = TAG;
    }

    public static interface TranscodingListener {
        void onStateChanged(State state, HelixVideoTranscoder sender);

        void onProgress(float progress, HelixVideoTranscoder sender);

        void onStateReported(State state, HelixVideoTranscoder sender);
    };

    /**
     * Listeners hear onStateChanged only when the state really changes; setting the same state
     * twice sends nothing.
     */
    protected void setState(State newState) {
        if (newState != state) {
            state = newState;
            for (TranscodingListener listener : listeners) {
                listener.onStateChanged(newState, this);
            }
        }
    }

    /**
     * Unlike setState, this always notifies and does not change the stored state.
     */
    protected void notifyStateReported(State state2) {
        for (TranscodingListener listener : listeners) {
            listener.onStateReported(state2, this);
        }
    }

    /**
     * Sends onProgress only if progress was below 100, so a second call stays silent.
     */
    protected void notifyProgressComplete() {
        float old = progress;
        progress = 100;
        if (progress > old) {
            for (TranscodingListener listener : listeners) {
                listener.onProgress(progress, this);
            }
        }
    }

    /**
     * A zero count is ignored. The division is on longs, so progress moves in whole percent; e.g.
     * 455 of 1000 bytes gives 45500 / 1000 = 45. Listeners are told only when the value rises.
     */
    protected void updateProgress(int bytesProcessed) {
        if (bytesProcessed != 0) {
            float old = progress;
            processedBytes += bytesProcessed;
            // With an unknown or zero total, progress is reported as 0 rather than dividing by
            // zero.
            if (totalBytes > 0) {
                progress = processedBytes * 100 / totalBytes;
            } else {
                progress = 0.0f;
            }
            if (progress > old) {
                for (TranscodingListener listener : listeners) {
                    listener.onProgress(progress, this);
                }
            }
        }
    }

    public State getState() {
        return state;
    }

    /**
     * Only sets the flag; the work stops at the next throwIfCanceled or isCanceled check.
     */
    public synchronized void cancel() {
        canceled = true; // Will finish processing the buffer, and terminate.
    }

    synchronized void throwIfCanceled() throws TranscodingException {
        if (canceled) {
            throw new TranscodingException(State.STATE_CANCELED, " The transcode was canceled from outside source");
        }
    }

    /**
     * Default keeps every frame; subclasses may override it to drop some.
     */
    public boolean shouldSkipFrame(int currentFrame) {
        return false;
    }

    protected synchronized boolean isCanceled() {
        return canceled;
    }

    public File getOutputFile() {
        return outputFile;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Reads the rotation tag from the input file each time it is called. A missing tag makes
     * Integer.parseInt throw, which is caught, so the result is 0.
     */
    public int getRotation() {
        MediaMetadataRetriever mmr = null;
        int rotation = 0;
        try {
            mmr = new MediaMetadataRetriever();
            mmr.setDataSource(inputFile.getAbsolutePath());
            String rotationValue = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            rotation = Integer.parseInt(rotationValue);
            RtLog2.debug(TAG, "rotationValue : " + rotation);
        } catch (Exception e) {
            RtLog2.debug(TAG, "get METADATA_KEY_VIDEO_ROTATION failed : " + inputFile);
        } finally {
            try {
                mmr.release();
            } catch (IOException ioe) {

            }

        }
        return rotation;
    }

    /**
     * Pairs a codec buffer with its BufferInfo and codec index so it can sit in pendingInput or
     * pendingOutput.
     */
    class BufferEntry {

        ByteBuffer buffer;
        MediaCodec.BufferInfo info;
        int index;

        public BufferEntry(ByteBuffer buffer) {
            this();
            this.buffer = buffer;
        }

        public BufferEntry() {
            info = new MediaCodec.BufferInfo();
        }

        /**
         * Clears the metadata and moves the buffer position back to 0 so the entry can be reused.
         */
        void reset() {
            info.set(0, 0, 0, 0);
            if (buffer != null)
                buffer.rewind();

        }

        public void set(int idx, long time, int flags, int length, int offset) {
            info.flags = flags;
            info.offset = offset;
            info.presentationTimeUs = time;
            info.size = length;
            index = idx;
        }
    }

    protected static boolean isNexus4Device() {
        return android.os.Build.MODEL.equals("Nexus 4");
    }

    /**
     * Example: HD720's 9437184 on a matched device becomes (int)(9437184 * 0.5f) = 4718592.
     */
    protected static int adjustBitrate(int inBitrate) {

        if (isDefectiveDevice()) {
            float f = 0.5f;
            int outBitrate = (int) ((float) inBitrate * f);
            RtLog2.debug(TAG, "adjustBitrateOfSpecificDev : isNexus4Device = true inBitrate :" + inBitrate + ", outBitrate: " + outBitrate);
            inBitrate = outBitrate;
        }
        return inBitrate;

    }

    /**
     * Only changes widths on a device whose model is exactly "Nexus 4". Example: 1000 lies inside
     * (896, 1250); it is 250 from the top and 104 from the bottom, so it becomes 896.
     */
    protected static int adjustWidthForNexus4(int inWidth) {

        if (isNexus4Device()) {
            int outWidth = inWidth;
            for (int i = 0; i < widthRanges.length; i++) {
                int[] widthRange = widthRanges[i];
                // Bounds are exclusive, so a width equal to 416, 610, 896 or 1250 is left
                // unchanged.
                if (inWidth > widthRange[0] && inWidth < widthRange[1]) {
                    int upperDiff = widthRange[1] - inWidth;
                    int lowerDiff = inWidth - widthRange[0];
                    if (upperDiff > lowerDiff) {
                        outWidth = widthRange[0];
                    } else {
                        outWidth = widthRange[1];
                    }
                }
            }
            RtLog2.debug(TAG, "adjustWidthofNexus4 : isNexus4Device = true inWidth :" + inWidth + ", outWidth: " + outWidth);
            inWidth = outWidth;
        }
        return inWidth;

    }

    /**
     * Logs the build properties, then marks "Nexus 4" and "HTC One" models as defective, and a
     * samsung device whose board is on the list unless the matching hardware entry exempts it.
     */
    protected static boolean isDefectiveDevice() {

        final String DEVICES_WITH_DEFECTIVE_SIZE[] = { "smdk4x12", "MSM8960", "universal5410", "universal5420", "universal5422" };

        // Matches DEVICES_WITH_DEFECTIVE_SIZE by index; a null entry means that board has no
        // hardware exemption.
        final String DEVICES_WITH_DEFECTIVE_HARDWARE[] = { null, null, null, null, "universal5422" };

        boolean isDefectiveDevice = false;

        boolean hadDefect = false;

        String modelName = android.os.Build.MODEL;

        RtLog2.debug(TAG, "Version release :" + Build.VERSION.RELEASE);

        RtLog2.debug(TAG, "Model :" + modelName);

        RtLog2.debug(TAG, "Display :" + Build.DISPLAY);

        RtLog2.debug(TAG, "MANUFACTURER :" + Build.MANUFACTURER);

        RtLog2.debug(TAG, "HARDWARE :" + Build.HARDWARE);

        RtLog2.debug(TAG, "PRODUCT :" + Build.PRODUCT);

        RtLog2.debug(TAG, "Board :" + Build.BOARD);

        RtLog2.debug(TAG, "BRAND :" + Build.BRAND);

        RtLog2.debug(TAG, "DEVICE :" + Build.DEVICE);

        RtLog2.debug(TAG, "FINGERPRINT :" + Build.FINGERPRINT);

        RtLog2.debug(TAG, "HOST :" + Build.HOST);

        RtLog2.debug(TAG, "ID :" + Build.ID);

        RtLog2.debug(TAG, "TAGS :" + Build.TAGS);

        RtLog2.debug(TAG, "TYPE :" + Build.TYPE);

        RtLog2.debug(TAG, "UNKNOWN :" + Build.UNKNOWN);

        for (int i = 0; i < DEVICES_WITH_DEFECTIVE_SIZE.length; i++) {

            String deviceName = DEVICES_WITH_DEFECTIVE_SIZE[i];

            if (deviceName.equals(Build.BOARD)) {

                String deviceHWName = DEVICES_WITH_DEFECTIVE_HARDWARE[i];

                RtLog2.info(TAG, "board with defect :" + Build.BOARD);

                // A board paired with a matching hardware name is exempt and leaves hadDefect
                // false.
                if (deviceHWName != null && deviceHWName.equals(Build.HARDWARE)) {
                    RtLog2.info(TAG, "hardware no defect excepetion used for: " + Build.HARDWARE);

                } else {
                    RtLog2.error(TAG, "hardware with defect for: " + Build.HARDWARE);

                    hadDefect = true;
                }
                // Stops after the first matching board, so only one pair is checked.
                break;

            }
        }

        if (modelName.equals("Nexus 4") || (Build.MANUFACTURER.equals("samsung") && hadDefect)) {
            isDefectiveDevice = true;
        } else if (modelName.equals("HTC One")) {
            isDefectiveDevice = true;

        }

        return isDefectiveDevice;
    }

    public ByteBuffer getOutputBuffer(MediaCodec codec, int index) {
        return codec.getOutputBuffer(index);
    }

    /**
     * A failing flush or stop is logged and swallowed so release still runs; the field is cleared,
     * so a second call does nothing.
     */
    protected void releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.flush();
                decoder.stop();
            } catch (Exception ex) {
                RtLog2.debug(TAG, "releaseDecoder flush/stop failed");
            }
            decoder.release();
            decoder = null;
        }
    }

    protected void releaseEncoder() {
        RtLog2.debug(TAG, "releasing encoder objects");
        if (encoder != null) {
            try {
                encoder.flush();
                encoder.stop();
            } catch (Exception ex) {
                RtLog2.debug(TAG, "releaseEncoder flush/stop failed");
            }
            encoder.release();
            encoder = null;
        }
    }

    /**
     * Stop and release share one try, so if stop throws, release is skipped, but the field is
     * still cleared.
     */
    protected void releaseMuxer() {
        if (muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            muxer = null;
        }
    }

    /**
     * Creates the writer and starts it once; later calls do nothing while muxerStarted is true.
     * Tracks must be added before start, and only the tracks whose input index is not -1 are
     * added.
     */
    protected void startMuxer(MediaFormat outputVideoFormat, MediaFormat outputAudioFormat) throws Exception {
        if (!muxerStarted) {
            RtLog2.debug(TAG, "InputFile : " + inputFile.getAbsolutePath());
            RtLog2.debug(TAG, "OutputFile : " + outputFile.getAbsolutePath());
            RtLog2.debug(TAG, "OutputFile : " + containerFormat);
            muxer = MediaOutputWriter.create(inputFile.getAbsolutePath(), outputFile.getAbsolutePath(), containerFormat, context);

            if (videoTrack != -1) {
                videoMuxerTrack = muxer.addTrack(outputVideoFormat);
                RtLog2.verbose(TAG,"Selecting Muxer format to be outputVideoFormat mime: " +  outputVideoFormat.getString(MediaFormat.KEY_MIME));
            }
            if (audioTrack != -1) {
                audioMuxerTrack = muxer.addTrack(outputAudioFormat);
                RtLog2.verbose(TAG,"Selecting Muxer format to be outputAudioFormat mime: " +  outputAudioFormat.getString(MediaFormat.KEY_MIME));
            }

            // Each added track is recorded in videoMuxerTrack or audioMuxerTrack, which the
            // subclasses use as the track index when writing samples.
            muxer.start();
            muxerStarted = true;
        }
    }

    /**
     * Subclasses report their final state here.
     */
    abstract State getResultState();

    /**
     * Empty hook that subclasses may override to act once a decoder is ready.
     */
    public void onCodecReady(MediaCodec decoder) {
    }

}
