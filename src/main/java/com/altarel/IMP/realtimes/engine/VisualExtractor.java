/*
 * Plays one visual track section by section. Video sections are demuxed with MediaExtractor and
 * decoded by MediaCodec onto a SurfaceTexture on a playback thread, while photo sections are
 * loaded through PhotoExtractor and re-emitted by a photo thread every photoIntervalUs.
 * setCurrentTime and seekTo pick the section from the VisualTrack and prepare it on a short-lived
 * thread; onPrepareComplete then reports to the prepare listener, and start() launches the loop
 * that matches mediaType. Each emitted frame goes to the FrameOutputListener, and the loop blocks
 * on frameLock until onPosition acknowledges it or frameWaitMs runs out. stateLock guards idle,
 * which the loops clear on entry and set again on exit for awaitStop and release.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.view.Surface;

import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.compositor.PhotoTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;

import java.io.IOException;
import java.nio.ByteBuffer;

import app.media4.RtLog2;
import app.media4.MediaCompletionListener;
import app.media4.MediaErrorListener;
import app.media4.Player;
import app.media4.PositionListener;
import app.media4.PrepareListener;
import app.media4.SeekCompletionListener;

/** Plays back visual (video & photo) track */
@SuppressWarnings("ThrowableResultOfMethodCallIgnored")
public class VisualExtractor implements PositionListener, Player, Runnable,
    SurfaceTexture.OnFrameAvailableListener, PhotoExtractor.TextureListener
{
    /**
     * Shared log tag; each message adds "VE" plus the per-instance tag to tell extractors apart.
     */
    private static final String TAG = "RP-RT-Engine";

    /**
     * Receives every frame notification. The timestamp is on the output timeline, which for video
     * is presentation time times playbackRate plus timeOffsetUs. It is called from
     * onFrameAvailable, from the frame-skip path of decodeLoop and from photoLoop.
     */
    public interface FrameOutputListener {
        void onFrameOutput(PositionListener extractor, long timestampUs, OutputStatus status, TrackSection section);
    }
    /**
     * Wrapper around this instance that is handed to every error and seek callback;
     * onPrepareComplete builds a separate wrapper for the prepare callback.
     */
    private MediaProducerWrapper producer;
    /**
     * Guards the idle transitions. Both loop threads notifyAll on it when they exit, and awaitStop
     * waits on it.
     */
    private final Object stateLock = new Object();
    /**
     * Handshake lock between a loop waiting for its frame to be consumed and onPosition, which
     * sets frameAcknowledged and notifies.
     */
    private final Object frameLock = new Object();

    /**
     * Receives the loaded or placeholder PhotoExtractor after a photo prepare, and the photo
     * texture id when a photo section stops.
     */
    private RenderHandler outputSink;
    /**
     * Created once in the constructor and reused for every photo section and placeholder;
     * release() frees it.
     */
    private PhotoExtractor photoExtractor;
    private String tag;
    private boolean prepared;
    /**
     * Set to currentSection when the decoder emits end-of-stream and cleared at the start of each
     * decodeLoop; hasPendingSection reads it.
     */
    private VisualTrackSection finishedSection;
    /**
     * Section being prepared or played. Null means none is selected, and selectSection then looks
     * one up from sectionProvider.
     */
    private VisualTrackSection currentSection;
    private volatile boolean preparing; // set during an async prepare

    private PrepareListener preparedListener;
    private MediaErrorListener errorListener;
    private volatile boolean seeking; // set during an async seek
    /**
     * -1 means no pending seek. performSeek sets it when the target lies in another section, and
     * finishSeek consumes it once that section is prepared or when no section is found.
     */
    private int pendingSeekMs; // set when a seek is requested before file is prepared
    private SeekCompletionListener seekListener;
    private MediaCompletionListener completionListener;
    /**
     * Last timeline time passed to setCurrentTime. prepareAsync resets it to -1 so the next
     * setCurrentTime is never skipped as unchanged.
     */
    private volatile long currentTimeUs;
    private volatile boolean stopRequested;
    /**
     * True when no loop thread is running. The constructor sets it, each loop clears it on entry,
     * and each loop's finally sets it again.
     */
    private volatile boolean idle; // safe to stop (nothing is happening)
    private volatile boolean paused; // pause requested
    /**
     * Output dimensions used for video aspect fitting, photo allocation and placeholder sections.
     */
    private HelixVideoTranscoder.Profile profile;
    private Activity activity;
    private volatile boolean started; // prevent multiple calls to start

    /**
     * The two thread fields below are interrupted by pause() and by stop(true) to break out of
     * sleeps and frame waits.
     */
    private Thread playbackThread;
    private Thread photoThread;

    private FrameOutputListener outputListener;
    /**
     * Set by onPosition under frameLock and reset to false by the waiting loop once it has read
     * it, so each acknowledgement covers one frame.
     */
    private volatile boolean frameAcknowledged;
    /**
     * Maps decoder time to the timeline as pts * playbackRate + timeOffsetUs, and prepareVideo
     * sets it to targetStart minus sourceStart in microseconds. With sourceStart 2000 ms and
     * targetStart 10000 ms it is 8,000,000; a frame at pts 2,500,000 and rate 1 then maps to
     * 10,500,000 µs.
     */
    private long timeOffsetUs;

    private EglWindowSurface eglSurface;
    private final VisualTrack sectionProvider;
    private SurfaceTexture surfaceTexture;

    /**
     * Selects the prepare and start paths: video, photo, or unknown when no section is active, in
     * which case start() and the prepare thread do nothing.
     */
    private VisualTrackSection.MediaType mediaType;
    private MediaCodec decoder; // used to decode main video stream
    private MediaExtractor extractor;
    private MediaCodec.BufferInfo bufferInfo;
    /**
     * Index of the selected video track, checked against each sample's track and used to read the
     * format in startVideo.
     */
    private int videoTrack;
    /**
     * Section speed read in prepareVideo. It scales presentation times only, not timeOffsetUs.
     */
    private float playbackRate;
    /**
     * -1 means no silent seek. Otherwise it holds the seek target pts; decoded frames at or before
     * it are released unrendered, and the first later frame clears it.
     */
    private long silentSeekTargetUs = -1;
    /**
     * Texture id from the last onTextureReady, forwarded to outputSink when a photo section stops.
     */
    private int photoId;
    /**
     * When true, prepareVideo accepts videos whose shorter side exceeds 720.
     */
    private boolean allowHighResolution;
    /**
     * Minimum timeline gap between photo frame notifications. A timestamp of -photoIntervalUs - 1
     * makes the very next check emit.
     */
    private long photoIntervalUs = -1;
    /**
     * Milliseconds a loop waits for onPosition after emitting a frame; it goes to Object.wait,
     * where 0 means waiting without limit.
     */
    private long frameWaitMs = -1;
    /**
     * nextDrawTimeUs is the last output position reported by onPosition, and video frames more
     * than 33 ms before it are dropped. photoTimestampUs is the timeline time of the last photo
     * frame emitted.
     */
    private volatile long nextDrawTimeUs, photoTimestampUs;

    /**
     * Stores the collaborators and starts with no section, no time (-1) and no pending seek,
     * marked idle. profile must be non-null because its size is read here, and this object is
     * registered as the PhotoExtractor's texture listener.
     */
    public VisualExtractor(long photoIntervalUs, long frameExpectationTimeout, RenderHandler outputSink, VisualTrack source, EglWindowSurface eglSurface, SurfaceTexture surfaceTexture, FrameOutputListener outputListener, HelixVideoTranscoder.Profile requestedProfile, String mediaTag, Activity activity) {
        producer = new MediaProducerWrapper(this);

        bufferInfo = new MediaCodec.BufferInfo();
        this.activity = activity;
        this.photoIntervalUs = photoIntervalUs;
        this.frameWaitMs = frameExpectationTimeout;
        this.surfaceTexture = surfaceTexture;
        prepared = preparing = false;
        this.outputListener = outputListener;
        sectionProvider = source;
        profile = requestedProfile;
        synchronized (stateLock) {
            idle = true;
        }
        timeOffsetUs = 0;
        this.outputSink = outputSink;
        this.eglSurface = eglSurface;
        currentTimeUs = -1;
        tag = mediaTag;
        photoExtractor = new PhotoExtractor(profile.getWidth(), profile.getHeight(), this);

        pendingSeekMs = -1;
        seeking = false;
        // Preparing texture size
        photoExtractor.preallocateForTrack(source, profile.getWidth(), profile.getHeight());
    }

    public void setAllowHighResolution(boolean allowHighResolution) {
        this.allowHighResolution = allowHighResolution;
    }

    /**
     * Returns the index of the first track whose MIME type begins with "video/", or -1 if there is
     * none, so audio-first containers still resolve to their video track.
     */
    public static int findVideoTrack(MediaExtractor extractor, String tag) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; ++i) {
            MediaFormat format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/")) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Reads rotation metadata from a file path or an asset descriptor. A missing or non-numeric
     * value yields 0, because Integer.parseInt throws NumberFormatException for both, and the
     * retriever is released in finally on every path. An unknown source type or an unopenable
     * asset throws RuntimeException.
     */
    public static int readRotation(TrackSection section, String tag, Activity activity) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (section.getSourceType() == TrackSection.SourceType.file) {
            mediaMetadataRetriever.setDataSource(section.getPath());
        } else if (section.getSourceType() == TrackSection.SourceType.asset) {
            AssetManager assetManager = activity.getAssets();
            try {
                AssetFileDescriptor fileDescriptor = assetManager.openFd(section.getAssetName());
                mediaMetadataRetriever.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                fileDescriptor.close();
            } catch (IOException e) {
                throw new RuntimeException("TrackSection can't open file descriptor!");
            }
        } else {
            throw new RuntimeException("TrackSection source type unknown!");
        }
        String orientation = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);

        try {
            RtLog2.info(TAG, "VE" + tag + " Video rotation read: " + orientation);
            return Integer.parseInt(orientation);
        } catch (NumberFormatException e) {
            return 0;
        } finally {
            try {
                mediaMetadataRetriever.release();
            } catch (IOException e) {
                // A failed release does not affect the content.
            }
        }
    }

    /**
     * Fits the displayed video into the profile and stores the result on currentSection. For 90 or
     * 270 degrees the width and height are swapped first, so a 1920x1080 source rotated 90 is
     * fitted as 1080x1920; a scale of 0.375 would then give 405x720.
     */
    private void scaleToOutput(int width, int height, int rotation) {
        int targetWidth = profile.getWidth();
        int targetHeight = profile.getHeight();

        // swap dimensions for rotated video
        if (rotation == 90 || rotation == 270) {
            int temp = height;
            height = width;
            width = temp;
        }
        double scale = PhotoExtractor.computeScale(PhotoExtractor.Scaling.aspectFit, width, height, targetWidth, targetHeight);
        int pictureDisplayWidth = (int)(scale * width);
        int pictureDisplayHeight = (int)(scale * height);
        RtLog2.info(TAG, "VE" + tag + " (Scaled) video to output size (w/h):" + pictureDisplayWidth + "  " + pictureDisplayHeight);
        currentSection.setSize(pictureDisplayWidth, pictureDisplayHeight);
        // Video sections store 0 here, while preparePhoto stores the photo orientation in the same
        // slot.
        currentSection.setTrackIndex(0);
    }

    /**
     * Does nothing when no output listener is set; otherwise tags the frame with the current
     * section.
     */
    private void notifyOutput(long timestampUs, OutputStatus status) {
        if (outputListener != null) {
            outputListener.onFrameOutput(this, timestampUs, status, currentSection);
        }
    }

    /**
     * Runs on the prepare thread. It replaces any old extractor, opens the source and selects its
     * video track. It then checks the resolution, fits the size and computes the timeline offset
     * before reporting prepare complete. On any failure it reports an error code and switches to
     * an empty photo section, so playback of the track can go on with a placeholder.
     */
    private void prepareVideo(TrackSection videoSection) {
        final int testVideoDimension = 720;
        timeOffsetUs = 0;

        if (extractor != null) {
            extractor.release();
            extractor = null;
        }

        try {
            extractor = new MediaExtractor();
            if (videoSection.getSourceType() == TrackSection.SourceType.file) {
                extractor.setDataSource(videoSection.getPath());
            } else if (videoSection.getSourceType() == TrackSection.SourceType.asset) {
                AssetManager assetManager = activity.getAssets();
                AssetFileDescriptor fileDescriptor = assetManager.openFd(videoSection.getAssetName());
                try {
                    extractor.setDataSource(fileDescriptor.getFileDescriptor(), fileDescriptor.getStartOffset(), fileDescriptor.getLength());
                } finally {
                    fileDescriptor.close();
                }
            } else {
                throw new RuntimeException("TrackSection source type unknown!");
            }
            // No video track gives error -4003, and the section then plays as a placeholder.
            int trackIndex = findVideoTrack(extractor, tag);
            if (trackIndex < 0) {
                if (errorListener != null) {
                    errorListener.onError(producer, -4003, (int)(currentTimeUs / 1000));
                }
                extractor.release();
                extractor = null;
                useEmptyPhotoSection();
                return;
            }
            extractor.selectTrack(trackIndex);
            MediaFormat format = extractor.getTrackFormat(trackIndex);
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            RtLog2.info(TAG, "VE" + tag + " Original Video size is " + width + "x" + height);

            // Will not play >720p videos
            int shorterDimension = height > width ? width : height;
            if (shorterDimension > testVideoDimension && !allowHighResolution) {
                RtLog2.error(TAG, "VE" + tag + " Error in video prepare! Current section: " + currentSection + " Current time=" + currentTimeUs + " Video quality too high! (cannot play >" + testVideoDimension + "p videos!");
                if (errorListener != null) {
                    errorListener.onError(producer, -4015, (int)(currentTimeUs / 1000));
                }
                extractor.release();
                extractor = null;
                useEmptyPhotoSection();
                return;
            }
            // Rotation comes from a separate MediaMetadataRetriever, because MediaFormat from the
            // extractor is not consulted for it here.
            int orientation = readRotation(videoSection, tag, activity);
            scaleToOutput(width, height, orientation);

            // Log playback rate
            playbackRate = currentSection.getSpeed();
            if (playbackRate != 1.0f)
                RtLog2.info(TAG, "VE" + tag + " Video will be playing at rate=" +  playbackRate);

            videoTrack = trackIndex;
            RtLog2.info(TAG, "VE" + tag + " Async video preparation complete...");
            // Start at time offset if specified
            if (currentSection.getSourceStart() != 0) {
                timeOffsetUs -= currentSection.getSourceStart() * 1000L;
                seekWithinVideo(currentSection.getSourceStart());
            }
            if (currentSection.getTargetStart() != 0) {
                timeOffsetUs += currentSection.getTargetStart() * 1000L;
            }
            // Starts the 33 ms drop window at the section's timeline start. This overrides the -1
            // set by seekWithinVideo until onPosition reports a real position.
            nextDrawTimeUs = timeOffsetUs;
            // A pending seek suppresses auto-start; onPrepareComplete then finishes that seek
            // first.
            onPrepareComplete(pendingSeekMs == -1); // do not auto start if seek is pending
        } catch (Exception e) {
            RtLog2.errorWithCause(TAG, "VE" + tag + " Error in video prepare! Current section: " + currentSection + " Current time=" + currentTimeUs + " Seeking=" + pendingSeekMs + " Error=" + e.getMessage(), e);
            e.printStackTrace();
            if (extractor != null) {
                extractor.release();
            }
            if (errorListener != null) {
                errorListener.onError(producer, -4004, (int)(currentTimeUs / 1000));
            }
            useEmptyPhotoSection();
        }
    }

    /**
     * A pending seek is completed before prepared is set, while the new section is already
     * current, so performSeek takes the within-section branch. preparing is cleared last, so
     * prepareAsync, seekTo and stop, which wait on it, stay blocked until the listener has
     * returned.
     */
    private void onPrepareComplete(boolean autoStart) {
        if (pendingSeekMs != -1) {
            finishSeek();
        }
        prepared = true;
        if (preparedListener != null) {
            preparedListener.onPrepared(new MediaProducerWrapper(this), autoStart);
        }
        preparing = false;
    }

    /**
     * Loads the photo from a path or an asset descriptor, copies its size and orientation onto the
     * section and hands the extractor to outputSink. This method does not report prepare complete;
     * that happens in onTextureReady.
     */
    private void preparePhoto(TrackSection section) {
        try {
            if (section.getSourceType() == TrackSection.SourceType.file) {
                photoExtractor.loadPhoto(null, section.getPath());
            } else if (section.getSourceType() == TrackSection.SourceType.asset) {
                AssetManager assetManager = activity.getAssets();
                AssetFileDescriptor fileDescriptor = assetManager.openFd(section.getAssetName());
                photoExtractor.loadPhoto(fileDescriptor, null);
                fileDescriptor.close();
            } else {
                throw new RuntimeException("Section source type unknown!");
            }
            currentSection.setSize(photoExtractor.getWidth(), photoExtractor.getHeight());
            currentSection.setTrackIndex(photoExtractor.getOrientation());
            outputSink.sendPhotoExtract(photoExtractor);
        } catch (Throwable e) {
            RtLog2.errorWithCause(TAG, "VE" + tag + " Error in photo prepare! Current section: " + currentSection + " Current time=" + currentTimeUs + " Seeking=" + pendingSeekMs + " Error=" + e.getMessage(), e);
            e.printStackTrace();
            if (errorListener != null) {
                errorListener.onError(producer, -4002, (int)(currentTimeUs / 1000));
            }
            useEmptyPhotoSection();
        }
    }

    private void useEmptyPhotoSection() {
        // Falls back to an empty photo section of the output profile size so playback can go on
        mediaType = VisualTrackSection.MediaType.photo;
        // Without a section, a placeholder photo section of profile size is created so later code
        // has a section to report frames against.
        if (currentSection == null) {
            RtLog2.error(TAG, "VE Creating new empty section for missing current section!");
            currentSection = new PhotoTrackSection(Segment.placeholderImageUrl, null, 0, 0, profile.getWidth(), profile.getHeight());
        }
        // Marking it rendered sends later seeks within it through seekWithinSection, which only
        // resets the photo timestamp.
        currentSection.markRendered();
        photoExtractor.createEmptyBitmap(profile.getWidth(), profile.getHeight());
        outputSink.sendPhotoExtract(photoExtractor);
    }

    /**
     * Indicates one of several outcomes of rendering a video frame
     */
    public enum OutputStatus {
        newFrame,       // we rendered and displayed a new frame
        sameFrame       // no new frame was available
        , endOfStream
    }

    // Called by the surface texture when a new frame is available
    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Frame time is calculated from the decoder buffer time
        notifyOutput((long)(bufferInfo.presentationTimeUs * playbackRate + timeOffsetUs), OutputStatus.newFrame);
    }

    /**
     * Body of the video playback thread. The decoder is kept when the thread ends because of a
     * pause with no pending seek, so start() can resume with startVideo(true) without
     * reconfiguring. The extractor is kept on any pause. Setting idle and notifying in finally
     * wakes awaitStop however the loop ended.
     */
    @Override
    public void run() {
        try {
            decodeLoop();
        } catch (final Throwable ex) {
            RtLog2.errorWithCause(TAG, "VE" + tag + " Exception occured in video loop: ", ex);
            ex.printStackTrace();
            if (errorListener != null)
               errorListener.onError(producer, -4011, (int)(currentTimeUs / 1000));
        } finally {
            // Decoder is kept while paused, unless a seek is pending
            if (decoder != null && (!paused || pendingSeekMs != -1)) {
                RtLog2.debug(TAG, "VE" + tag + " Releasing decoder");
                try {
                    decoder.stop();
                } catch (Exception stopException) {
                    RtLog2.warn(TAG, "VE" + tag + " Error while stopping decoder. Will try to release it.");
                }
                try {
                    if (decoder != null) {
                        decoder.release();
                    }
                } catch (Exception stopException) {
                    RtLog2.warn(TAG, "VE" + tag + " Error releasing decoder");
                }
                decoder = null;
            }
            if (extractor != null && !paused) {
                RtLog2.debug(TAG, "VE" + tag + " Releasing extractor");
                extractor.release();
                extractor = null;
            }
            synchronized (stateLock) {
                idle = true;
                RtLog2.info(TAG, "VE" + tag + " Stop video completed");
                stateLock.notifyAll();
            }
        }
    }

    /**
     * Each pass feeds at most one sample and drains at most one output buffer, each with a 2 ms
     * timeout. The loop ends on stop or pause, on an end-of-stream output, on an unacknowledged
     * frame that cannot be recovered, or when interrupted during a frame wait.
     */
    private void decodeLoop() {
        ByteBuffer[] decoderInputBuffers = decoder.getInputBuffers();

        int outputBufferIndex;
        boolean decoderInputFinished = false;
        boolean decoderOutputFinished = false;
        long startupWorkTime = -1;

        // Cleared so hasPendingSection reflects only the end-of-stream reached by this run.
        finishedSection = null;
        synchronized (stateLock) { // Set idle mode out of stateLock
            idle = false;
        }

        while (!decoderOutputFinished) { // until output from decoder is finished
            // Checked once per pass; pause() and stop(true) also interrupt the thread so that a
            // frame wait ends at once.
            if (stopRequested || paused) {
                RtLog2.debug(TAG, "VE" + tag + " Stopping/pausing video play.");
                break;
            }
            boolean doRender = true;

            // Feed more data to the decoder.
            if (!decoderInputFinished) {
                // The timeout is in microseconds; a negative index means no input buffer is free
                // yet, and the pass moves on to draining.
                int inputBufIndex = decoder.dequeueInputBuffer(2000);
                if (inputBufIndex >= 0) {
                    if (startupWorkTime == -1) {
                        startupWorkTime = System.nanoTime();
                    }

                    ByteBuffer inputBuf = decoderInputBuffers[inputBufIndex];
                    inputBuf.rewind();

                    // Read the sample data into the ByteBuffer.  This neither respects nor
                    // updates inputBuf's position, limit, etc.
                    int chunkSize = extractor.readSampleData(inputBuf, 0);
                    // A negative size means the extractor has no more samples, so an empty buffer
                    // flagged end-of-stream is queued and no further input is fed.
                    if (chunkSize < 0) {
                        // End of stream -- send empty frame with EOS flag set.
                        decoder.queueInputBuffer(inputBufIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        decoderInputFinished = true;
                    } else {
                        // A sample from another track is only logged and is still queued to the
                        // decoder.
                        if (extractor.getSampleTrackIndex() != videoTrack) {
                            RtLog2.warn(TAG, "VE" + tag + " WEIRD: got sample from track " + extractor.getSampleTrackIndex() + ", expected " + videoTrack);
                        }
                        long presentationTimeUs = extractor.getSampleTime();

                        decoder.queueInputBuffer(inputBufIndex, 0, chunkSize,
                                presentationTimeUs, 0 /*flags*/);
                        // Advance to the next sample.
                        extractor.advance();
                    }
                }
            }

            // Drain output from the decoder.
            if (!decoderOutputFinished) {
                // Also a 2000 µs timeout; the negative info codes handled below are not buffers
                // and are never released.
                outputBufferIndex = decoder.dequeueOutputBuffer(bufferInfo, 2000);
                switch (outputBufferIndex) {
                    case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED:
                        // not important for us, since we're using surface
                        break;
                    case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED:
                        decoder.getOutputFormat();
                        break;
                    case MediaCodec.INFO_TRY_AGAIN_LATER:
                        break;
                    default:
                        // Any other negative value is reported as -4008, with the raw code as the
                        // second argument, and the pass continues.
                        if (outputBufferIndex < 0) {
                            RtLog2.error(TAG, "VE" + tag + " Unexpected result from decoder.dequeueOutputBuffer: " + outputBufferIndex);
                            if (errorListener != null) {
                                errorListener.onError(producer, -4008, outputBufferIndex);
                            }
                            break;
                        }
                        // Track startup lag at the start of each sequence
                        if (startupWorkTime != 0) {
                            long decodeTime = System.nanoTime();
                            RtLog2.debug(TAG, "VE" + tag + " startup lag " + ((decodeTime - startupWorkTime) / 1000000.0) + " ms");
                            startupWorkTime = 0;
                        }

                        // The end-of-stream buffer is still handled below, but it is the last one,
                        // and the section is remembered as finished.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            finishedSection = currentSection;
                            decoderOutputFinished = true;
                        }

                        // Empty buffers such as a bare end-of-stream marker are released without
                        // rendering.
                        doRender = (bufferInfo.size != 0);

                        // Propagate progress, note the multiplication with playbackRate
                        long realPlaybackTime = (long) (bufferInfo.presentationTimeUs * playbackRate + timeOffsetUs);

                        // Seeking to 5000 ms sets the target to 5,000,000. If the extractor landed
                        // on a sync frame at 4,000,000, frames from 4.0 s through exactly 5.0 s
                        // are decoded but not drawn, and the first frame after that renders and
                        // clears the target.
                        if (silentSeekTargetUs != -1 && bufferInfo.presentationTimeUs <= silentSeekTargetUs) {
                            RtLog2.debug(TAG, "VE" + tag + " Silent seeking from I-frame at " + (realPlaybackTime / 1000));
                            doRender = false;
                        } else {
                            silentSeekTargetUs = -1;

                            // Frames arriving well before the next expected draw time are not drawn
                            if (realPlaybackTime < (nextDrawTimeUs - 33000L)) {
                                RtLog2.warn(TAG, "VE" + tag + "  Skip surface drawing frame with timestamp:" + (realPlaybackTime / 1000) + " as next draw time is:" + (nextDrawTimeUs / 1000));
                                // notify output with the same frame flag instead of the frame not being consumed
                                notifyOutput((long) (bufferInfo.presentationTimeUs * playbackRate + timeOffsetUs), OutputStatus.sameFrame);
                                doRender = false;
                            }
                        }

                        // Rendering to the surface makes the SurfaceTexture call onFrameAvailable,
                        // which reports the frame as newFrame using the same bufferInfo.
                        decoder.releaseOutputBuffer(outputBufferIndex, doRender);
                        if (doRender) { // We actually have a new frame in surface.
                            synchronized(frameLock) {
                                try {
                                    // Put the thread in wait for notification from onPosition
                                    frameLock.wait(frameWaitMs);
                                } catch (InterruptedException e) {
                                    frameAcknowledged = false;
                                    return;
                                }

                                // With no acknowledgement, a stop or pause that happened during
                                // the wait simply ends the loop. Otherwise the error listener
                                // decides whether to continue.
                                if (!frameAcknowledged) {
                                    if (!stopRequested && !paused) {
                                        RtLog2.error(TAG, "VE" + tag + " Video Output NOT consumed with Timestamp: " + (bufferInfo.presentationTimeUs + timeOffsetUs) / 1000);

                                        if (errorListener == null) {
                                            RtLog2.error(TAG, "VE" + tag + " Error not handled. Stopping video playback. ");
                                            decoderOutputFinished = true;
                                            // This break leaves only the switch; the loop ends
                                            // because decoderOutputFinished is now true.
                                            break;
                                        }

                                        // true if error has been handled and playback should continue or false if it should stop
                                        boolean recoverWorked = errorListener.onError(producer, -4007, (int)((bufferInfo.presentationTimeUs + timeOffsetUs) / 1000));

                                        RtLog2.error(TAG, "VE" + tag + " Error handled (playback will try to continue): " + recoverWorked);
                                        if (!recoverWorked) {
                                            decoderOutputFinished = true;
                                            break;
                                        }
                                    } else {
                                        decoderOutputFinished = true;
                                        break;
                                    }
                                } else {
                                    // The acknowledgement is consumed here, so the next frame must
                                    // get its own onPosition.
                                    frameAcknowledged = false;
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    public VisualTrackSection.MediaType getMediaType() {
        return mediaType;
    }

    public String getTag() {
        return "VE" + tag;
    }

    public SurfaceTexture getSurfaceTexture() {
        return surfaceTexture;
    }

    public int getPhotoId() {
        return photoId;
    }

    /**
     * Handles three cases. If the target lies in the current section, the seek stays inside it: at
     * section 10000 ms with source start 2000, seeking to 13000 gives 3000 ms into the section and
     * a source position of 5000. If the target lies in another section and no seek is pending, the
     * section is cleared and re-selected with a forced prepare. If a seek is already pending and
     * the target has a section, the seek reports -4009 and completes without moving.
     */
    private void performSeek(int seekTo) {
        VisualTrackSection section = sectionProvider.visualSectionAt(seekTo);
        if (section == currentSection && section != null) {
            // Seek within current section
            int timeWithin = seekTo - currentSection.getTargetStart();
            int offset = currentSection.getSourceStart();

            RtLog2.debug(TAG, "VE" + tag + " Seeking in current section (offset=" + offset + ") to (within=" + timeWithin + ")");

            if (currentSection.isPhoto() || currentSection.isRendered()) {
                seekWithinSection(offset + timeWithin);
            } else if (currentSection.isVideo()) {
                seekWithinVideo(offset + timeWithin);
            } else {
                throw new RuntimeException("Cannot handle visual section of unknown type");
            }
            // When called from finishSeek, pendingSeekMs is still set, so completion is left to
            // finishSeek to avoid a double notification.
            if (pendingSeekMs == -1) { // if did not get re-prepared after seek
                RtLog2.debug(TAG, "VE" + tag + " Seek(short) complete to " + seekTo);
                notifySeekComplete();
            }
        } else if (pendingSeekMs == -1) { // if not in the middle of another seek
            // Trigger of prepare async to load new section at time of seek
            // Step 1. Remove current entities
            mediaType = VisualTrackSection.MediaType.unknown;
            currentSection = null;

            // Step 2. Perform prepareAsync with correct new section
            pendingSeekMs = seekTo;
            // The true flag makes prepareAsync skip waiting on seeking, which seekTo has already
            // set for this very seek.
            selectSection(seekTo, true);
        } else {
            if (section != null) {
                RtLog2.error(TAG, "VE" + tag + " Error while seeking on visualExtractor! CurrentExtractorTime=" + currentTimeUs + " seekTo=" + seekTo);
                if (errorListener != null) {
                    errorListener.onError(producer, -4009, (int)(photoTimestampUs / 1000));
                }
                pendingSeekMs = -1;
                notifySeekComplete();
            }
        }
    }

    /**
     * The position is not used, because a photo shows the same image anywhere in its span.
     * Resetting the timestamp makes the photo loop emit again right away.
     */
    private void seekWithinSection(int position) {
        // if rendered we only have to reset photo timestamp
        resetPhotoTimestamp();
    }

    /**
     * Re-runs performSeek for the stored target, which now falls into the freshly prepared
     * section. It clears paused, then clears the pending target before notifying so the listener
     * sees no seek outstanding.
     */
    private void finishSeek() {
        performSeek(pendingSeekMs);
        paused = false;
        RtLog2.debug(TAG, "VE" + tag + " Seek(long) complete to " + pendingSeekMs);
        pendingSeekMs = -1;
        notifySeekComplete();
    }

    /*
     ********* PHOTO LOOP *********************************************************************
     **
     */

    public boolean isPaused() {
        // Reflects the pause flag only; start() clears it.
        return paused;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Resets the photo timestamp so that the next photo frame is sent right away
     */
    public void resetPhotoTimestamp() {
        // With an interval of 1,000,000, the timestamp becomes -1,000,001, so any time of 0 or
        // more already satisfies time >= timestamp + interval.
        photoTimestampUs = -photoIntervalUs - 1; // reset slideshow counter
    }

    @Override
    public void onPosition(long currentTime) {
        synchronized (frameLock) {
            nextDrawTimeUs = currentTime;
            frameAcknowledged = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Polls currentTimeUs about every 5 ms and emits a newFrame once at least photoIntervalUs has
     * passed since the last one. After each emission it waits for onPosition before polling again,
     * so at most one photo frame is outstanding.
     */
    private void photoLoop() {

        synchronized (stateLock) { // Set idle mode out of stateLock
            idle = false;
        }
        photoTimestampUs = -photoIntervalUs - 1; // reset slideshow counter

        while (!stopRequested && !paused) {
            long timeUs = currentTimeUs;

            // reset if photo from other channel has just been activated
            if (currentSection == null || timeUs / 1000 < currentSection.getTargetStart()) {
                photoTimestampUs = timeUs;
            }

            // An equal timestamp means this exact time was already handled, so the loop only
            // sleeps.
            if (photoTimestampUs != timeUs) {
                if (timeUs >= photoTimestampUs + photoIntervalUs) {
                    photoTimestampUs = timeUs;

                    notifyOutput(timeUs, OutputStatus.newFrame);
                    // Put thread in wait until onPosition event with notification lock occurs
                    synchronized(frameLock) {
                        try {
                            frameLock.wait(frameWaitMs);
                        } catch (InterruptedException e) {
                            frameAcknowledged = false;
                            return;
                        }
                        if (!frameAcknowledged) {
                            if (!stopRequested && !paused) {
                                // photoTimestampUs equals timeUs here unless resetPhotoTimestamp
                                // ran during the wait. A gap of more than three intervals is only
                                // logged as stalled; otherwise -4001 is reported.
                                if (Math.abs(photoTimestampUs - timeUs) > (photoIntervalUs * 3)) {
                                    // Lower level of logging for a stalled output
                                    RtLog2.warn(TAG, "VE" + tag + " (Stalled) Photo Output NOT consumed with Timestamp: " + photoTimestampUs);
                                } else {
                                    RtLog2.error(TAG, "VE" + tag + " Photo Output NOT consumed with Timestamp: " + photoTimestampUs);
                                    if (errorListener != null) {
                                        errorListener.onError(producer, -4001, (int)(photoTimestampUs / 1000));
                                    }
                                }
                            } else {
                                RtLog2.debug(TAG, "VE" + tag + " Stopping/pausing photo play...");
                                break;
                            }
                        } else {
                            frameAcknowledged = false;
                        }
                    }
                    // Skips the 5 ms sleep so the next interval is checked at once after an
                    // acknowledged frame.
                    continue;
                }
            }

            // short sleep to keep photo intervals precise
            try { Thread.sleep(5); } catch(InterruptedException e) {break;}
        }
    }

    /**
     * Starts the photo loop on its own thread. A Throwable from the loop is reported as -4012, and
     * finally marks the extractor idle and wakes awaitStop.
     */
    private void startPhotoThread() {
        photoThread = new Thread("VisualExtractor photo " + tag) {
            @Override
            public void run() {
                try {
                    photoLoop();
                } catch (final Throwable ex) {
                    RtLog2.errorWithCause(TAG, "VE" + tag + " Exception occured in photo loop: ", ex);
                    if (errorListener != null) {
                        errorListener.onError(producer, -4012, (int)(currentTimeUs / 1000));
                    }
                } finally {
                    synchronized(stateLock) {
                        RtLog2.info(TAG, "VE" + tag + " Stop photo completed");
                        idle = true;
                        stateLock.notifyAll();
                    }
                }
            }
        };
        photoThread.start();
    }

    /**
     * Unchanged times are ignored unless force is set; the section lookup uses milliseconds, so
     * 1,500,000 µs becomes 1500.
     */
    public void setCurrentTime(long timeUs, boolean force) {
        if (timeUs != currentTimeUs || force) {
            currentTimeUs = timeUs;
            selectSection(timeUs / 1000, false);
        }
    }

    @Override
    public void prepare() {
        prepareAsync(false);
    }

    /**
     * Waits up to about 2.5 s, in 50 ms steps, for an earlier prepare or seek, then proceeds
     * anyway. It then marks preparing and prepares the current section on a new thread according
     * to mediaType. forced skips waiting on seeking for seeks that trigger their own prepare.
     */
    private void prepareAsync(boolean forced) {
        RtLog2.debug(TAG, "VE" + tag + " Async preparation starting...");
        // Max duration of preparation
        long startAt = System.currentTimeMillis();
        while (preparing || (seeking && !forced)) {
            RtLog2.warn(TAG, "VE" + tag + " (PrepareAsync) Waiting for previous preparation/seek to complete in order to start new...");
            try {
                Thread.sleep(50);
                if (Math.abs(System.currentTimeMillis() - startAt) > 2500) {
                    RtLog2.error(TAG, "VE: Error while preparing extractor: previous prepare wait timeout");
                    break;
                }
            } catch (InterruptedException e) {}
        }
        preparing = true;
        prepared = false;
        // Forces the next setCurrentTime to re-run section selection, whatever time it carries.
        currentTimeUs = -1;

        Thread t = new Thread("VisualExtractor prepare " + tag) {
            @Override
            public void run() {
                try {
                    if (mediaType == VisualTrackSection.MediaType.video) {
                        prepareVideo(currentSection);
                    } else if (mediaType == VisualTrackSection.MediaType.photo) {
                        preparePhoto(currentSection);
                    }
                } catch (Throwable ex) {
                    RtLog2.errorWithCause(TAG, "VE" + tag + " Error occured preparing playback section: ", ex);
                    ex.printStackTrace();
                    if (errorListener != null) {
                        errorListener.onError(producer, -4010, (int)(currentTimeUs / 1000));
                    }
                }
            }
        };
        t.start();
    }

    /**
     * With no current section, it takes the section at the target time. If there is none but the
     * next boundary is less than 750 ms away, it prefetches that section: at 9400 ms with a
     * boundary at 10000, 10000 < 10150 prefetches. With a current section, playback stops only
     * when the time is in no section and the next boundary is 750 ms or more away. Any pending
     * seek is finished at the end.
     */
    private void selectSection(long targetTimeMs, boolean seek) {
        if (currentSection == null) {
            currentSection = sectionProvider.visualSectionAt(targetTimeMs);
            if (currentSection == null) {
                if (sectionProvider.nextBoundary(targetTimeMs) < targetTimeMs + 750) { // within margin of error
                    RtLog2.info(TAG, "VE" + tag + " Prefetching next section at " + targetTimeMs);
                    currentSection = sectionProvider.visualSectionAt(sectionProvider.nextBoundary(targetTimeMs));
                    mediaType = currentSection.getMediaType();
                    prepareAsync(seek);
                } else { // if no next section is detected or it's too far
                    mediaType = VisualTrackSection.MediaType.unknown;
                    if (pendingSeekMs != -1) {
                        finishSeek();
                    }
                }
            } else {
                mediaType = currentSection.getMediaType();
                prepareAsync(seek);
            }
        } else {
            // Stop playback only when current section is not near next action
            if (sectionProvider.visualSectionAt(targetTimeMs) == null &&
                    sectionProvider.nextBoundary(targetTimeMs) >= targetTimeMs + 750)  {
                synchronized (stateLock) {
                    if (!stopRequested) {
                        // stop takes stateLock again, which Java monitors allow from the same
                        // thread.
                        stop(true);
                    }
                    // The section is cleared only if the loop has already exited. Otherwise it
                    // stays, and a later call repeats the idle check because stop is not requested
                    // twice.
                    if (idle) {
                        mediaType = VisualTrackSection.MediaType.unknown;
                        currentSection = null;
                    }
                }
            }
            if (pendingSeekMs != -1) {
                finishSeek();
            }
        }
    }

    /**
     * True when a section covers the current time. If that section is the one whose video already
     * reached end-of-stream, it reports false, so a finished video counts as done for the rest of
     * its span.
     */
    public boolean hasPendingSection() {
        if (finishedSection != null)
            if (finishedSection == sectionProvider.visualSectionAt(currentTimeUs / 1000)) {
                return false; // to prevent subsequent queries from triggering this
            }

        if (sectionProvider.visualSectionAt(currentTimeUs / 1000) != null)
            return true;

        return false;
    }

    /**
     * Keeps the texture id for sendPhotoIndex on stop and completes the photo prepare,
     * auto-starting only when no seek is pending.
     */
    @Override
    public void onTextureReady(int texture) {
        photoId = texture;
        RtLog2.info(TAG, "VE" + tag + " Async photo preparation complete...");
        onPrepareComplete(pendingSeekMs == -1);
    }

    /*
     ********* PLAYER IMPLEMENTATION **********************************************************
     **
     */

    @Override
    public void start() {
        RtLog2.info(TAG, "VE" + tag + " Start playing " + mediaType);
        synchronized (stateLock) {
            if (!idle && !paused) {
                RtLog2.warn(TAG, "VE" + tag + " Trying to start playing while previous not finished!");
                return;
            }
        }
        if (started) {
            RtLog2.error(TAG, "VE" + tag + " Already started!");
            return;
        }
        started = true;
        stopRequested = false;
        try {
            if (mediaType == VisualTrackSection.MediaType.video) {
                if (paused) {
                    paused = false;
                    startVideo(true);
                } else {
                    startVideo(false);
                }
            } else if (mediaType == VisualTrackSection.MediaType.photo) {
                paused = false;
                startPhotoThread();
            }
        } catch (Exception e) {
            RtLog2.error(TAG, "VE: Error starting to play media. Previous callback provided more details.");
            e.printStackTrace();
        } finally {
            started = false;
        }
    }

    /**
     * Runs run() and therefore decodeLoop on a new thread; startVideo configures the decoder
     * first.
     */
    public void startVideoThread() {
        playbackThread = new Thread(this, "Visual Extractor video " + tag);
        playbackThread.start();
    }

    @Override
    public boolean isReady() {
        return !idle;
    }

    /**
     * Loops until idle, so a positive timeout only sets how often a warning is logged between
     * waits; it does not end the wait. A timeout of zero or less waits without limit, and false is
     * returned only when interrupted.
     */
    public boolean awaitStop(long timeout) {
        synchronized (stateLock) {
            while (!idle) {
                try {
                    if (timeout > 0) {
                        stateLock.wait(timeout);
                        if (!idle) {
                            RtLog2.warn(TAG, "VE" + tag + " Waiting for stop elapsed allowed acceptable period");
                        }
                    } else {
                        stateLock.wait();
                    }
                } catch (InterruptedException e) {
                    RtLog2.warn(TAG, "VE" + tag + " Waiting for stop interrupted.");
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void stop() {
        stop(true);
    }

    /**
     * Stops playback if it is running and no stop was requested, then waits without limit for the
     * loop to exit before freeing codec resources. Errors while freeing the decoder or extractor
     * are reported as -4013; the photo extractor is released after that in every case.
     */
    @Override
    public void release() {

        RtLog2.debug(TAG, "VE" + tag + " Releasing");

        // if playback is active, stop it and wait until it is actually stopped
        // before releasing the decoder and extractor
        if (!idle && !stopRequested) { // trigger stop
            stop();
        }
        awaitStop(-1);

        try {
            if (decoder != null) {
                decoder.release();
            }
            if (extractor != null) {
                extractor.release();
            }
        } catch (Throwable ex) {
            RtLog2.errorWithCause(TAG, "VE" + tag + " Error releasing video resources: ", ex);
            if (errorListener != null) {
                errorListener.onError(producer, -4013, (int)(currentTimeUs / 1000));
            }
        }

        photoExtractor.release();
        RtLog2.debug(TAG, "VE" + tag + " Released");
    }

    @Override
    public void setEventListener(MediaCompletionListener completionListener) {
        // The stored completion listener is not called anywhere in this class.
        this.completionListener = completionListener;
    }

    @Override
    public void setOptions(PrepareListener preparedListener) {
        // This listener is called by onPrepareComplete with the auto-start flag.
        this.preparedListener = preparedListener;
    }

    @Override
    public void setSource(MediaErrorListener errorListener) {
        // Every error path in this class reports through this listener when it is set, with a
        // negative code and a time or detail value.
        this.errorListener = errorListener;
    }

    @Override
    public void setRenderer(SeekCompletionListener seekListener) {
        // notifySeekComplete calls this listener after each seek, including seeks abandoned on
        // timeout.
        this.seekListener = seekListener;
    }

    /**
     * Waits up to about 1 s for an earlier seek or prepare; on timeout it reports the seek
     * complete without seeking. After any wait it sleeps another 200 ms. seeking stays true until
     * notifySeekComplete, which blocks overlapping seeks and non-forced prepares.
     */
    @Override
    public void seekTo(int msec) {
        long startAt = System.currentTimeMillis();
        boolean slept = false;
        while (seeking ||preparing) {
            RtLog2.warn(TAG, "VE" + tag + " (SeekTo) Waiting for previous seek/preparing to complete in order to start new...");
            try {
                Thread.sleep(50);
                if (Math.abs(System.currentTimeMillis() - startAt) > 1000) {
                    RtLog2.error(TAG, "VE: Error while seeking: previous prepare/seek wait timeout");
                    notifySeekComplete();
                    return;
                }
            } catch (InterruptedException e) {}
            slept = true;
        }
        if (slept) {
            try { Thread.sleep(200); } catch (InterruptedException e) {}
        }
        // Discards any stale target, so performSeek treats this as a fresh seek.
        pendingSeekMs = -1;
        seeking = true;
        RtLog2.debug(TAG, "VE" + tag + " Seeking to " + msec);
        // Different modes of operation depending on current media and requested seek position
        performSeek(msec);
    }

    @Override
    public void pause() {
        RtLog2.info(TAG, "VE" + tag + " Pausing...");
        paused = true;
        if (photoThread != null) {
            photoThread.interrupt();
        }
        if (playbackThread != null) {
            playbackThread.interrupt();
        }
    }

    @Override
    public void resume() {
        activity = null;
    }

    /********* END PLAYER IMPLEMENTATION *************************************************************** **/

    private void startVideo(boolean resuming) {
        RtLog2.debug(TAG, "VE" + tag + " Start playing, resume=" + resuming);
        long startedAt = System.currentTimeMillis();
        while (!prepared) {
            RtLog2.warn(TAG, "VE" + tag + " Delaying video start until it's prepare completes...");
            try {
                Thread.sleep(50);
                if (Math.abs(System.currentTimeMillis() - startedAt) > 500) {
                    RtLog2.error(TAG, "VE" + tag + " Error while starting video play: prepare wait timeout");
                    if (errorListener != null) {
                        errorListener.onError(producer, -4005, (int)(currentTimeUs / 1000));
                    }
                    return;
                }
            } catch (InterruptedException e) {}
        }
        try {
            if (!resuming) { // if we're not resuming decoder, we're creating new instance
                RtLog2.debug(TAG, "VE" + tag + " Starting decoder");
                if (extractor == null) {
                    RtLog2.error(TAG, "VE" + tag + " Call to video start without extractor ready!");
                    return;
                }

                // The decoder is configured with the format from the extractor,
                // which carries the codec-specific data.
                MediaFormat format = extractor.getTrackFormat(videoTrack);

                String mime = format.getString(MediaFormat.KEY_MIME);

                // Any decoder left from a previous section or pause is stopped and released before
                // a new one is created.
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }
                decoder = MediaCodec.createDecoderByType(mime);

                // The local Surface is only needed to hand the SurfaceTexture to configure; the
                // decoder keeps rendering to the texture after the wrapper is released.
                Surface surface = new Surface(surfaceTexture);

                decoder.configure(format, surface, null, 0 /* flags */);
                surface.release();
                decoder.start();
            }

            startVideoThread();
        } catch (Exception ex) {
            RtLog2.error(TAG, "VE" + tag + " Error preparing video decoder " + ex.getMessage());
            ex.printStackTrace();
            if (decoder != null) {
                decoder.stop();
                decoder.release();
                decoder = null;
            }
            if (extractor != null) {
                extractor.release();
                extractor = null;
            }
            if (errorListener != null) {
                errorListener.onError(producer, -4006, (int)(currentTimeUs / 1000));
            }
        }
    }

    /**
     * Moves the extractor to the sync sample at or before the target plus 1 ms, so a sync sample
     * up to 1 ms after the target also qualifies. Frames between that sync sample and the target
     * are then decoded silently.
     */
    private void seekWithinVideo(int timeWithin) {
        RtLog2.debug(TAG, "VE" + tag + " Seeking within video to timestamp " + timeWithin);

        // just skip to the proper location without performing rendering of non valid frames
        long timeWithinUs = timeWithin * 1000L;
        extractor.seekTo(timeWithinUs + 1000, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);

        // With -1 no non-negative frame time falls below -33,001, so frames are not dropped until
        // onPosition reports a position.
        nextDrawTimeUs = -1;

        try {
            if (decoder != null && decoder.getCodecInfo() != null) {
                decoder.flush();
            }
        } catch (IllegalStateException ex) {
            // MediaCodec can only be flushed when it is running
            RtLog2.error(TAG, "VE" + tag + " MediaCodec flush thrown exception e" + ex.getLocalizedMessage());
        }

        // Arms silent seeking in decodeLoop for frames up to this source time.
        silentSeekTargetUs = timeWithinUs;
        String message = "VE" + tag + " Seeked to actual position: " + (extractor.getSampleTime() / 1000);

        RtLog2.debug(TAG, message);
    }

    /**
     * Waits up to 1 s for a running prepare. On timeout it reports -4014 and returns without
     * requesting the stop. A critical stop also interrupts both loop threads; stopRequested is
     * what ends the loops at their next check.
     */
    private void stop(boolean critical) {
        RtLog2.info(TAG, "VE" + tag + " Stop requested");
        // Safety wait until previous prepare completes (for max duration of preparation)
        long startAt = System.currentTimeMillis();
        while (preparing) {
            RtLog2.warn(TAG, "VE" + tag + " Delaying stop until previous prepare completes...");
            try {
                Thread.sleep(50);
                if (Math.abs(System.currentTimeMillis() - startAt) > 1000) {
                    RtLog2.error(TAG, "VE" + tag + " Error while stopping extractor: previous prepare wait timeout");
                    if (errorListener != null) {
                        errorListener.onError(producer, -4014, -1);
                    }
                    return;
                }
            } catch (InterruptedException e) {}
        }

        if (critical) {
            if (photoThread != null) {
                photoThread.interrupt();
            }
            if (playbackThread != null) {
                playbackThread.interrupt();
            }
        }

        synchronized (stateLock) {
            stopRequested = true;
        }

        // Prepare image for async to prevent flickering
        if (currentSection != null && currentSection.getMediaType() == VisualTrackSection.MediaType.photo) {
            // The photo texture id goes to the sink before the section is cleared.
            outputSink.sendPhotoIndex(photoId);
        }
    }

    /** This is called to propagate notification that seek has been completed */
    private void notifySeekComplete() {
        // Clearing the flag first lets seekTo and prepareAsync calls that are waiting on it
        // proceed, even if the listener is absent.
        seeking = false;
        if (seekListener != null) {
            seekListener.onSeekComplete(producer);
        }
    }
}
