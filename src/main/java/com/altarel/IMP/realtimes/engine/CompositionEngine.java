package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.realtimes.StoryPlayer;
import com.altarel.transcoder.HelixVideoTranscoder;

import app.media4.FrameSaveListener;
import app.media4.MediaCompletionListener;
import app.media4.MediaErrorListener;
import app.media4.PlaybackListener;
import app.media4.Player;
import app.media4.PositionListener;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.media4.SeekCompletionListener;
import app.media4.TransitionRenderer2;

/**
 * Core playback engine. It manages everything that needs to happen
 * in order for a Composition to be played back or encoded. It extracts
 * visual and audio output from media and schedules it for rendering
 * on the configured Surface.
 *
 * Each visual track has a corresponding VisualExtractor which outputs
 * data from the respective media.
 */
public abstract class CompositionEngine implements VisualExtractor.FrameOutputListener, Player, MediaErrorListener,
        PrepareListener, MediaCompletionListener, SeekCompletionListener, PhotoExtractor.TextureListener
{

    // ------------------------------------------------------------------------
    // Protected Members
    // ------------------------------------------------------------------------

    // References
    protected EglWindowSurface      windowSurface;
    protected CompositionThread     compositionThread;
    protected TransitionRenderer2   renderer;
    protected Composition           composition;
    protected RenderHandler         renderHandler;
    protected VisualExtractor       leftExtractor;
    protected VisualExtractor       rightExtractor;
    protected TransitionTrack       overlayTrack;
    protected AudioExtractor        audioExtractor;
    protected Activity              activity;
    protected EglVisualSurface      visualSurface;

    // Event Listeners
    protected RealTimesFilter       filter;
    protected MediaCompletionListener errorListener;
    protected PrepareListener       preparedListener;
    protected PlaybackListener      progressListener;
    protected FrameSaveListener     resumeListener;
    protected SeekCompletionListener completionListener;
    protected MediaErrorListener    errorHandler;

    // Tracks and audio players
    protected VisualTrack                   leftVisualTrack;
    protected VisualTrack                   rightVisualTrack;
    protected AudioTrack                    audioTrack;
    protected AudioTrack                    firstAudioTrack;
    protected AudioTrack                    secondAudioTrack;
    protected volatile VisualTrackSection   leftTrackSection;
    protected volatile VisualTrackSection   rightTrackSection;
    protected AudioDevice                   audioPlayer;
    protected AudioPlayer                   firstAudioPlayer;
    protected AudioPlayer                   secondAudioPlayer;

    // Manages asynchronous preparation
    protected volatile boolean audioOutputReady;                    // feedback flag signaling that audio packet ready
    protected volatile boolean leftVisualReady;                     // feedback flag signaling that first photo,video ready
    protected volatile boolean rightVisualReady;                    // feedback flag signaling that second photo,video ready
    protected volatile boolean leftNewFrame;
    protected volatile boolean rightNewFrame;
    /**
     * -1 means no frame yet. stopComposition resets all three frame times to -1.
     */
    protected volatile long leftFrameTime         = -1;
    protected volatile long rightFrameTime        = -1;
    protected volatile long audioFrameTime        = -1;
    protected long leftFramesProduced;
    protected long rightFramesProduced;
    protected long audioFramesProduced;
    protected volatile boolean playing;
    protected volatile boolean paused;
    protected volatile boolean stopped;
    protected volatile boolean seekInProgress;
    protected volatile long currentTime = -1;                       // time stamp for the current video and audio frame
    protected volatile long lastTimestamp = -1;

    // ------------------------------------------------------------------------
    // Status Flags
    // ------------------------------------------------------------------------

    protected static CompositionEngine currentEngine;               // currently running Composition Engine instance
    protected static MediaErrorListener previousErrorListener;      // error listener of the previously running engine
    /**
     * This is cleared by resumePreviousInstance and polled by waitForRelease.
     */
    protected static volatile boolean resourcesBusy;                // flag indicating that CompositionEngine resources are busy
    /**
     * This is set by claimEngineInstance and cleared by resumePreviousInstance.
     */
    protected boolean resumingPrevious;                             // flag indicating that a previous instance was released and should be resumed
    protected boolean firstAudioPrepared;                           // first audio player is ready
    protected boolean secondAudioPrepared;                          // second audio player is ready
    protected boolean leftAudioReady;                               // primary audio is ready
    protected boolean looping = true;

    // Locks
    public static final Object instanceLock = new Object();
    protected boolean asyncPrepared;
    protected volatile boolean audioStartDeferred;                  // flag indicating that audio playback start should be delayed
    protected final Object preparedLock = new Object();
    protected final Object outputLock = new Object();               // lock guarding frame output state
    protected final Object engineLock = new Object();               // lock guarding the current engine instance

    // Playback state
    protected int framesLost;
    protected long seekTime = -1;
    protected boolean encodingMode;                                 // flag indicating that engine is running in encoding mode; NOTE: engine is
                                                                    //      either in playback or encoding mode
    protected long duration = -1;                                   // duration of playback
    protected boolean audioEnabled = true;                          // passed to the composition thread as release-on-exit flag
    protected long pendingTime = -1;
    private final int shortTimeout = 1000;
    private final int longTimeout = 5000;

    // Watermark and start/resume times
    protected String watermarkPath;                                 // Path of watermark asset to be loaded before encoding
    protected long watermarkDuration;                               // Duration of watermark timeframe
    protected StoryPlayer.StoryWatermarkPosition watermarkPosition; // Screen position where watermark should be shown
    protected boolean watermarkEnabled = true;                      // should a watermark be applied during encoding
    protected HelixVideoTranscoder.Profile mProfile;
    private int watermarkWidth;                                     // width of the watermark image
    private int watermarkHeight;                                    // height of the watermark image
    protected long startTime = -1;
    protected volatile long resumeTime = -1;                        // time from where the extractors should be resumed


    // ------------------------------------------------------------------------
    // Constructor / Destructor
    // ------------------------------------------------------------------------

    /**
     * Creates a CompositionEngine instance in Player mode.
     *
     * @param window
     *      the output surface
     * @param composition
     *      to be played back
     * @param activity
     *      the calling Activity
     */
    protected CompositionEngine(EglWindowSurface window, Composition composition, Activity activity)
    {
        // Initialize Members
        super();
        // The mode is fixed in the constructors and never changed in this class. Player mode
        // renders to the given window, while the encoding constructor leaves windowSurface null.
        windowSurface = window;

        // Player mode
        encodingMode = false;
        this.activity = activity;
        this.composition = composition;
        bindComposition(composition);
    }

    /**
     * Creates a CompositionEngine instance in encoding mode.
     *
     * @param composition
     *      to be encoded
     * @param activity
     *      the calling Activity
     */
    protected CompositionEngine(Composition composition, Activity activity)
    {
        windowSurface = null;

        // Encoding mode
        encodingMode = true;
        this.activity = activity;
        this.composition = composition;
        bindComposition(composition);
    }

    /**
     * Binds to Composition and extracts commonly used data
     *
     * @param composition
     *      composition to be bound
     */
    private void bindComposition(Composition composition)
    {
        // setupExtractors calls getDuration on both visual tracks, so tracks 0 and 1 must both
        // exist.
        leftVisualTrack = composition.getVisualTrack(0);
        rightVisualTrack = composition.getVisualTrack(1);
        overlayTrack = composition.getCompositionTrack();
        audioTrack = composition.getNarrationTrack();
        mProfile = composition.getProfile();
        filter = composition.getFilter();
        firstAudioTrack = composition.getAudioTrack(0);
        secondAudioTrack = composition.getAudioTrack(1);
    }

    /**
     * Creates and acquires a WakeLock (timeout set to 10 minutes)
     * @return
     *      an instance of WakeLock
     */
    public static PowerManager.WakeLock createWakeLock()
    {
        PowerManager.WakeLock wl = null;

        try {
            PowerManager pm = (PowerManager) ApplicationState.getInstance().getBaseContext().getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off.
            wl =  pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ServerWakeLock");

            // NOTE: Lock is acquired with a 10 minute timeout.
            wl = acquireWakeLock(wl);

        } catch (IllegalStateException err) {

            // null is returned here and also when acquiring fails, so callers must accept a null
            // lock.
            RtLog2.error("RP-RT-Engine", "Error instantiating WakeLock. Engine will work without it.");
            return null;

        }

        return wl;
    }

    /**
     * Prepares a watermark asset for encoding
     */
    private void prepareWatermark()
    {
        // This needs mProfile, activity, compositionThread and a watermarkPath from setWatermark.
        // Any failure becomes a RuntimeException, so encoding does not start without the
        // watermark.
        try {

            // Create a PhotoExtractor for loading the watermark
            PhotoExtractor photoExtractor = new PhotoExtractor(mProfile.getWidth(), mProfile.getHeight(), this);

            // Open watermark asset
            AssetManager assets = activity.getAssets();
            AssetFileDescriptor afd = assets.openFd(watermarkPath);

            // Load the watermark image
            photoExtractor.loadPhoto(afd, null);

            // Extract width/height of watermark image
            watermarkWidth = photoExtractor.getWidth();
            // The sizes are stored before the photo goes to the composition thread, because
            // onTextureReady passes them to the visual surface.
            watermarkHeight = photoExtractor.getHeight();

            // Pass the watermark to the composition thread
            compositionThread.extractPhoto(photoExtractor);

            // Close the asset and release the local PhotoExtractor
            afd.close();
            photoExtractor.release();

        } catch (Throwable err) {

            RtLog2.error("RP-RT-Engine", "Error while preparing watermark for encoding. Stopping!");
            err.printStackTrace();
            throw new RuntimeException("Cannot start encoding!");
        }
    }

    /**
     * Acquires an existing wakelock
     *
     * @param wl
     *      WakeLock to be acquired
     */
    public static PowerManager.WakeLock acquireWakeLock(PowerManager.WakeLock wl)
    {
        try {

            // Acquire a Wake Lock with a 10 minute timeout.
            if (wl != null && !wl.isHeld()) {

                // 10 * 60 * 1000 = 600000 ms. The system drops the lock after that even without
                // releaseWakeLock, which then finds it not held and only logs.
                wl.acquire(10 * 60 * 1000L);
                RtLog2.debug("RP-RT-Engine", "WakeLock acquired: " + wl.isHeld());

            } else
                RtLog2.warn("RP-RT-Engine", "WakeLock not acquired! Already held=" + ((wl != null) ? wl.isHeld() : false));

        } catch (IllegalStateException err) {

            RtLog2.error("RP-RT-Engine", "Error acquireing WakeLock. Engine will work without it.");
            return null;

        }

        // The same lock is returned whether or not it was acquired here. The result is null only
        // for null input or after an IllegalStateException.
        return wl;
    }

    /**
     * Releases an existing wakelock
     *
     * @param wl
     *      WakeLock to be released
     */
    public static void releaseWakeLock(PowerManager.WakeLock wl)
    {
        try {

            // Release previously claimed WakeLock
            if (wl != null && wl.isHeld()) {

                wl.release();
                RtLog2.debug("RP-RT-Engine", "WakeLock released.");

            } else
                RtLog2.warn("RP-RT-Engine", "WakeLock not released!");

        } catch (Throwable err) {

            // Any failure is logged and never thrown, so callers such as finish() still complete.
            RtLog2.error("RP-RT-Engine", "Error releasing WakeLock. WakeLock might remain held.");

        }
    }

    /**
     * Asks the render handler to release the surface content
     */
    public void releaseResources()
    {
        renderHandler.sendRelease();
    }

    /**
     * Possibly resumes a previously released CompositionEngine instance
     */
    protected void resumePreviousInstance()
    {
        // This pairs with claimEngineInstance. It clears currentEngine, notifies a displaced
        // predecessor at most once, then clears resourcesBusy so waitForRelease can return.
        synchronized (instanceLock) {

            // A failure while notifying is caught here, so resourcesBusy is still cleared below.
            // Otherwise waitForRelease would run to its full 2500 ms.
            try {

                // Un-set current instance
                if (currentEngine == this)
                    currentEngine = null;

                // If this instance caused a previous one to be released,
                // the previous instance is notified so that it can resume
                if (resumingPrevious) {

                    RtLog2.info("RP-RT-Engine", "Resuming previous engine instance");
                    // The flag is cleared before notifying, so a second call does not notify
                    // again.
                    resumingPrevious = false;

                    // Fire an event to the previous instance's error listener
                    if (previousErrorListener == null)
                        RtLog2.error("RP-RT-Engine", "Previous on error listener not recorded. Cannot resume previous instance!");
                    // These casts hold only when this engine is an RTEncoder in encoding mode or a
                    // CompositionPlayer in player mode.
                    if (isEncodingMode())
                        previousErrorListener.onError(new MediaProducerWrapper((RTEncoder) this), -1002, -1);
                    else if (isPlayerMode())
                        previousErrorListener.onError(new MediaProducerWrapper((CompositionPlayer) this), -1002, -1);
                    previousErrorListener = null;
                }


            } catch (Throwable err) {

            }

            // Release resources
            resourcesBusy = false;
        }
    }

    // -----------------------------------
    // Playback Operations
    // -----------------------------------

    /**
     * Stops playback of underlying composition and reverts to
     * initial state. All active extractors and players are stopped.
     */
    protected void stopComposition()
    {
        RtLog2.debug("RP-RT-Engine", "RTEngine Composition stopping...");
        // The state flags flip before any producer is touched, so isReady reports false from here
        // on.
        boolean wasPaused = paused;
        playing = false;
        paused = false;
        stopped = true;

        // Reset state
        lastTimestamp = -1;
        // Frame times go back to -1, meaning no frame yet, and the readiness flags clear for the
        // next preparation. asyncPrepared is not reset here.
        leftAudioReady = false;
        firstAudioPrepared = secondAudioPrepared = false;
        leftFrameTime = rightFrameTime = audioFrameTime = -1;
        rightVisualReady = leftVisualReady = false;
        rightNewFrame = leftNewFrame = false;
        RtLog2.debug("RP-RT-Engine", "Frames produced: ve0=" + leftFramesProduced + " ve1=" + rightFramesProduced);
        rightFramesProduced = leftFramesProduced = 0;
        audioOutputReady = false;
        audioFramesProduced = 0;
        resumeTime = -1;

        // Issue stop command to all active extractors and media producers
        boolean leftActive = false;
        // Only extractors that were ready are stopped and later awaited. All stops are issued
        // before any wait, so the producers wind down together.
        boolean rightActive = false;

        // Stop visual extractors.
        if (leftExtractor.isReady() || leftExtractor.isPaused()) {

            leftExtractor.stop();
            leftActive = true;

        }

        if (rightExtractor.isReady() || rightExtractor.isPaused()) {

            rightExtractor.stop();
            rightActive = true;

        }

        // Stop players.
        if (audioPlayer != null && (audioPlayer.isReady() || wasPaused))
            audioPlayer.stop();
        if (firstAudioPlayer != null && (firstAudioPlayer.isReady() || wasPaused))
            firstAudioPlayer.stop();
        if (secondAudioPlayer != null && (secondAudioPlayer.isReady() || wasPaused))
            secondAudioPlayer.stop();

        // Stop all audio producers.
        if (audioExtractor != null) {

            // request stop and wait for it
            audioExtractor.requestStop();
            // Each wait is bounded at 2000 ms. In the worst case the audio, left and right waits
            // add up to about 6000 ms.
            audioExtractor.waitForStop(2000);

        }

        // Wait for visual extractors to stop.
        if (leftActive)
            leftExtractor.awaitStop(2000);
        if (rightActive)
            rightExtractor.awaitStop(2000);

        // Clear the surface
        renderHandler.sendRelease();

        // Issue drain and stop commands
        if (encodingMode) {

            // The encoder finish is queued only after the producers were told to stop and awaited,
            // and after the surface release.
            renderHandler.sendEncoderFinish((RTEncoder) this);

        }

        // Done.
        RtLog2.info("RP-RT-Engine", "Total frames lost: " + framesLost);
        // The counter is logged and then reset, so the next run counts from zero.
        framesLost = 0;
    }

    /**
     * Returns the current position of the composition being played back
     *
     * @return
     *      integer describing numerical value of the video frame/audio
     *      packet being played
     */
    public int getCurrentPosition()
    {
        // currentTime is -1 until set, so -1 means no position yet. The cast narrows long to int.
        return (int) currentTime;
    }

    /**
     * Returns the duration of current composition
     *
     * @return
     *      numerical value of media duration
     */
    public int getDuration()
    {
        // This is -1 until setupExtractors computes the duration.
        return (int) duration;
    }

    /**
     * Initializes both visual extractors and seeks them to the
     * start of the composition
     */
    protected void setupExtractors()
    {
        // Retrieve rendering handler of the composition thread
        renderHandler = compositionThread.getRenderHandler();
        if (renderHandler != null) {

            renderHandler.sendSurfaceCreated();

        }

        // The extractors take visualSurface textures, so this blocks until the surface-created
        // message has been handled. The watermark, in encoding mode only, is prepared after this
        // and before the extractors exist.
        compositionThread.awaitSurfaceCreated();

        // Encoding uses 33000 against 16000 in playback, roughly doubling the frame interval. The
        // extractor interval is 5000 against 1000.
        long frameInterval = (encodingMode) ? 33000L : 16000L;
        long extractorFrameInterval = (encodingMode) ? 5000L : 1000L;

        // Setup watermark asset if needed
        if (encodingMode && watermarkEnabled)
            prepareWatermark();

        // Initialize and setup extractors
        leftExtractor = new VisualExtractor(frameInterval,      // frame interval
                                            extractorFrameInterval,      // extractor frame interval
                                            renderHandler,      // render handler
                                            leftVisualTrack,    // VisualTrack
                                            windowSurface,      // Window Surface
                                            visualSurface.getFrontTexture(),
                                            this,               // frameOutputListener
                                            mProfile,		    // HelixVideoTranscoder.Profile
                                            " L",               // tag
                                            activity);

        // The right extractor gets the back texture and the left one the front. onPrepared sets
        // the matching index for photos.
        rightExtractor = new VisualExtractor(frameInterval,
                                             extractorFrameInterval,
                                             renderHandler,
                                             rightVisualTrack,
                                             windowSurface,
                                             visualSurface.getBackTexture(),
                                             this,
                                             mProfile,
                                             " R",
                                             activity);

        // High resolution is allowed exactly when looping is true.
        leftExtractor.setAllowHighResolution(looping);
        rightExtractor.setAllowHighResolution(looping);
        leftExtractor.getSurfaceTexture().setOnFrameAvailableListener(leftExtractor);
        rightExtractor.getSurfaceTexture().setOnFrameAvailableListener(rightExtractor);

        // Attach prepare listeners
        leftExtractor.setOptions(this);
        // setOptions, setRenderer and setSource register this engine as the prepare, seek
        // completion and error listener. Extractor events therefore flow through onPrepared,
        // onError and the seek callback.
        rightExtractor.setOptions(this);

        // Attach seek completion listeners
        leftExtractor.setRenderer(this);
        rightExtractor.setRenderer(this);

        // Attach error listeners
        leftExtractor.setSource(this);
        rightExtractor.setSource(this);

        // Setup AutoScaling if needed
        EglVisualSurface.AutoScaling autoScaling = composition.computeAutoScaling();
        // Auto scaling applies only in playback, and only when both the lead-in and the transition
        // midpoints are known, that is, not -1.
        boolean useAutoScaling = (!encodingMode && (autoScaling != EglVisualSurface.AutoScaling.none));
        if (useAutoScaling) {

            // Determine AutoScaling start and end times
            long start = composition.getLeadInMidpoint();
            long end = composition.getTransitionMidpoint();
            RtLog2.debug("RP-RT-Engine", "AutoScaling should be used. AutoScaling mode=" + autoScaling + " start=" + start + " end=" + end);
            if (start != -1 && end != -1)
                visualSurface.setAutoScaling(autoScaling, start, end);
            else
                RtLog2.warn("RP-RT-Engine", "Autoscaling will not be used as either start or end time cannot be determined!");

        }

        // Seek both extractors to zero point
        leftExtractor.setCurrentTime(0, true);
        rightExtractor.setCurrentTime(0, true);

        // Duration is the longer of both visual tracks
        duration = leftVisualTrack.getDuration();
        // The duration is the longer visual track. For example, tracks of 8000 and 12000 give
        // 12000.
        if (rightVisualTrack.getDuration() > duration)
            duration = rightVisualTrack.getDuration();
        RtLog2.info("RP-RT-Engine", "Playback duration expected=" + duration);
    }

    /**
     * Alternates Scaling mode of visual content
     */
    public PhotoExtractor.Scaling getScaling()
    {
        // Clear the surface
        renderHandler.sendRelease();

        // Toggle visual surface scaling
        PhotoExtractor.Scaling scaling = visualSurface.toggleScaling();

        // Update surface content.
        if (paused)
            renderHandler.sendVisible(false);

        return scaling;
    }

    /**
     * Waits until previously created engine instance releases resources
     */
    public void waitForRelease()
    {
        // This polls resourcesBusy every 50 ms and gives up after about 2500 ms, roughly 50 polls.
        // It then proceeds even if resources are still held.
        long time = System.currentTimeMillis();
        while (resourcesBusy) {
            RtLog2.debug("RP-RT-Engine", "Waiting for CompositionEngine to release resources...");
            try {

                Thread.sleep(50);
                // Math.abs makes a large backward clock jump end the wait rather than stretch it.
                if (Math.abs(System.currentTimeMillis() - time) > 2500) {
                    RtLog2.error("RP-RT-Engine", "Error while waiting for CompositionEngine to release resources!");
                    break;
                }

            } catch (InterruptedException e) {

                // An interrupt is logged and polling continues. Only that pass skips the timeout
                // check.
                e.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------------
    // FrameOutputListener
    // ------------------------------------------------------------------------

    /**
     * This listener is invoked when a new frame is available from
     * any of the registered extractors.
     *
     * @param source
     *      object invoking this (left or right visual extractor, or audio extractor)
     * @param timestamp
     *      PTS of this frame
     * @param statusCode
     *      new frame or other output status
     * @param section
     *      source of current frame
     */
    @Override
    public void onFrameOutput(PositionListener source, long timestamp, VisualExtractor.OutputStatus statusCode, TrackSection section)
    {
        // Signal availability of new frame
        synchronized (outputLock) {

            // Sources are matched by identity, and any other source throws. outputLock keeps each
            // side's frame time, counter, flags and section changing together.
            if (source == leftExtractor) {

                // Only a newFrame status advances the time and the count. Other statuses keep the
                // previous time but still mark the side ready and replace its section.
                if (statusCode == VisualExtractor.OutputStatus.newFrame) {
                    leftFrameTime = timestamp;
                    leftFramesProduced++;
                    leftNewFrame = true;
                } else
                    leftNewFrame = false;

                leftVisualReady = true;
                leftTrackSection = (VisualTrackSection) section;

            } else if (source == rightExtractor) {

                if (statusCode == VisualExtractor.OutputStatus.newFrame) {
                    rightFrameTime = timestamp;
                    rightFramesProduced++;
                    rightNewFrame = true;
                } else
                    rightNewFrame = false;

                rightVisualReady = true;
                rightTrackSection = (VisualTrackSection) section;

            } else if (source == audioExtractor) {

                // Audio output has no status check, so every call counts as a frame.
                audioFrameTime = timestamp;
                audioFramesProduced++;
                audioOutputReady = true;

            } else
                throw new RuntimeException("Received onOutputReady from unknown source");

        }
    }

    /**
     * Reports whether this engine is currently playing
     *
     * @return
     *      true if engine is playing
     */
    @Override
    public boolean isReady()
    {
        // This is false before the first start as well as while paused or stopped.
        return playing;
    }

    // ------------------------------------------------------------------------
    // TextureListener
    // ------------------------------------------------------------------------

    /**
     * This method is invoked when the watermark image has been loaded
     * into a texture
     *
     * @param texture
     *      the index of the texture holding the watermark
     */
    @Override
    public void onTextureReady(int texture)
    {
        RtLog2.debug("RP-RT-Engine", "Watermark image loaded successfully!");
        visualSurface.setWatermark(texture, watermarkDuration, watermarkPosition, watermarkWidth, watermarkHeight);
        // This needs windowSurface, which the encoding constructor leaves null until
        // setWindowSurface is called.
        windowSurface.getEglCore().makeCurrent();
    }

    // ------------------------------------------------------------------------
    // Player
    // ------------------------------------------------------------------------

    /**
     * Pauses the playback of the current composition. Visual
     * extractors and audio players that are running will be paused.
     */
    @Override
    public void pause()
    {
        RtLog2.info("RP-RT-Engine", "RTEngine Pausing...");
        playing = false;
        paused = true;

        // Pause all audio and visual extractors
        visualSurface.resetTime();
        if (leftExtractor.isReady())
            leftExtractor.pause();
        if (rightExtractor.isReady())
            rightExtractor.pause();
        if (audioPlayer.isReady())
            audioPlayer.pause();
        if (firstAudioPlayer != null && firstAudioPlayer.isReady())
            firstAudioPlayer.pause();
        if (secondAudioPlayer != null && secondAudioPlayer.isReady())
            secondAudioPlayer.pause();

    }

    /**
     * Passes this call to both visual extractors and drops the
     * references held by this engine
     */
    @Override
    public void resume()
    {
        // Dereference the extractors, surfaces, tracks and listeners
        activity = null;
        // After this call the extractors, tracks, composition and listeners are null, so start,
        // pause and stopComposition can no longer run. finish() null-checks the extractors and
        // still works.
        if (leftExtractor != null) {
            leftExtractor.resume();
            leftExtractor = null;
        }
        if (rightExtractor != null) {
            rightExtractor.resume();
            rightExtractor = null;
        }
        windowSurface = null;
        renderer = null;
        overlayTrack = null;
        filter = null;
        leftTrackSection = rightTrackSection = null;
        leftVisualTrack = rightVisualTrack = null;
        audioTrack = null;
        composition = null;
        errorListener = null;
        errorHandler = null;
        preparedListener = null;
        completionListener = null;
        progressListener = null;
        resumeListener = null;
    }

    /**
     * Sets the listener which receives completion events
     *
     * @param listener
     *      instance that will receive this event
     */
    @Override
    public void setEventListener(MediaCompletionListener listener)
    {
        errorListener = listener;
    }

    /**
     * Sets the listener which receives seek completion events
     *
     * @param listener
     *      listener which will receive updates
     */
    @Override
    public void setRenderer(SeekCompletionListener listener)
    {
        completionListener = listener;
    }

    /**
     * Sets the listener which receives errors that this engine
     * does not handle itself
     *
     * @param listener
     *      listener which will receive this event
     */
    @Override
    public void setSource(MediaErrorListener listener)
    {
        errorHandler = listener;
    }

    /**
     * Sets the listener which is notified when preparation is complete
     *
     * @param listener
     *      instance that will receive this event
     */
    @Override
    public void setOptions(PrepareListener listener)
    {
        preparedListener = listener;
    }

    // ------------------------------------------------------------------------
    // Scaling
    // ------------------------------------------------------------------------

    /**
     * Callback invoked when the surface size changes.
     *
     * @param scalingMode
     *      Scaling mode (aspectToFill, aspectToFit)
     * @param xOffset
     *      X-Offset
     * @param yOffset
     *      Y-Offset
     * @param zoomLevel
     *      Zoom level if one is set
     */
    public PhotoExtractor.Scaling adjustView(PhotoExtractor.Scaling scalingMode, int width, int height, int xOffset, int yOffset, float zoomLevel)
    {
        RtLog2.info("RP-RT-Engine", "Adjusting view as surface size changed to w,h="+width+", "+height+" xOff,yOff="+xOffset+", "+yOffset+" Scaling=" + scalingMode.toString() + " Zoom="+zoomLevel);
        // Clear the surface
        renderHandler.sendRelease();

        // Apply visual surface scaling
        PhotoExtractor.Scaling scaling = visualSurface.setScaling(scalingMode, width, height, xOffset, yOffset, zoomLevel);

        // Update surface content.
        if (paused)
            renderHandler.sendVisible(false);

        return scaling;
    }

    /**
     * Sets a reference to WindowSurface which will be used during
     * playback
     *
     * @param windowSurface
     *      instance of WindowSurface
     */
    protected void setWindowSurface(EglWindowSurface windowSurface)
    {
        this.windowSurface = windowSurface;
    }

    // ------------------------------------------------------------------------
    // Media Producer Events
    // ------------------------------------------------------------------------

    /**
     * Should be called by a media provider to signal event
     * completion. This method should not be called by external
     * clients.
     *
     * @param mp
     *      instance of the provider generating the event
     */
    @Override
    public void onCompletion(MediaProducerWrapper mp)
    {
        if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer) {

            // Get reference to active audio player
            AudioPlayer audioPlayer = (AudioPlayer) mp.getProducer();

            // If the primary audio device completed, prepare it again
            if (audioPlayer == this.audioPlayer) {

                // Prepare for next loop
                leftAudioReady = false;
                // The primary device is prepared again for the next loop, and leftAudioReady stays
                // false until its onPrepared arrives. That callback sets leftAudioReady because
                // the device matches neither the first nor the second audio player.
                this.audioPlayer.prepare();
            } else if (audioPlayer == firstAudioPlayer) {

                // The first and second players are only marked unprepared. Nothing here prepares
                // them again.
                firstAudioPrepared = false;
            } else if (audioPlayer == secondAudioPlayer) {

                secondAudioPrepared = false;
            }
        }
    }

    /**
     * Should be called by a media provider to signal error conditions.
     * This method should not be called by external clients.
     *
     * @param mp
     *      instance of the provider generating the event
     * @param what
     *      error code
     * @param frameTime
     *      time when this error occurred
     * @return
     *      true if the error was handled
     */
    @Override
    public boolean onError(MediaProducerWrapper mp, int what, long frameTime)
    {
        // Check known conditions
        if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer && what == -8003) {

            // Report this as a non critical warning
            RtLog2.warn("RP-RT-Engine", "RTEngine Ignoring error because audio is silent");
            // The checks run in order and the first match wins. Every ignored case returns true,
            // so such errors never reach errorHandler.
            return true;
        }

        // Reported sometimes during seek operation.
        if (!encodingMode && seekInProgress && mp.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
            (what == -4006 || what == -4007 ||
             what == -4001 || what == -4011)) {

            // Report this as a non critical warning
            RtLog2.warn("RP-RT-Engine", "RTEngine Ignoring error because seek in progress");
            // This filter applies only in playback while seekInProgress is set. In encoding mode
            // the same codes fall through to the checks below.
            return true;
        }

        // Ignore frame errors which are too far off the current time.
        // The allowed margin is larger in encoding mode
        int timeoutDuration = (encodingMode) ? 5000 : 1000;
        // Frame-loss codes -4007 and -4001 are ignored when the frame lies more than 1.2 times the
        // margin from the current position. That is 1000 + 200 = 1200 in playback and 5000 + 1000
        // = 6000 in encoding. For example, frameTime 8000 at position 6500 differs by 1500, which
        // is ignored in playback but not in encoding.
        if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
            (what == -4007 || what == -4001) &&
            Math.abs(frameTime - getCurrentPosition()) > (timeoutDuration + (timeoutDuration * 0.2))) {

            // Report this as a non critical warning
            RtLog2.warn("RP-RT-Engine", "RTEngine Ignoring error because frame lost is too far off current time (probably due to previous seek or misplaced frame in video. Ftime="+frameTime+" Ptime="+getCurrentPosition());
            return true;
        }

        // Check if VisualExtractor generated an error during the preparation of the underlying
        // asset
        if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
            (what == -4002 ||
             what == -4004 || what == -4003)) {

            // Report this as a non critical warning
            RtLog2.warn("RP-RT-Engine", "RTEngine Ignoring error in asset preparation -- this will probably result in empty playback during this section!");
            return true;
        }

        // -4009 from a visual extractor is ignored in both modes, unlike the seek filter above.
        if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor &&
            (what == -4009)) {

            // Report this as a non critical warning
            RtLog2.warn("RP-RT-Engine", "RTEngine Ignoring error in seek!");
            return true;
        }

        // Pass the error on to the registered handler
        if (errorHandler != null)
            return errorHandler.onError(mp, what, frameTime);

        // This is reached only when no errorHandler is set. Returning false reports the error as
        // unhandled.
        RtLog2.error("RP-RT-Engine", "RTEngine Unhandled error received from MediaProducer of type="+mp.getProducerType()+" what="+what+" extra="+frameTime);
        return false;
    }

    /**
     * Should be called by a media provider to signal its preparation
     * status.  This method should not be called by external clients.
     *
     * @param mp
     *      instance of the provider generating the event
     * @param prepared
     *      true if the provider is prepared
     */
    @Override
    public void onPrepared(MediaProducerWrapper mp, boolean prepared)
    {
        // preparedLock serializes every prepare callback, so checking the readiness flags and
        // setting asyncPrepared happen as one step.
        synchronized (preparedLock) {

            if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.visualExtractor) {

                VisualExtractor ve = (VisualExtractor) mp.getProducer();
                RtLog2.debug("RP-RT-Engine", "CompositionEngine OnPrepared Caller=" + ve.getTag() + " CallerPlaying=" + ve.isReady() + " CallerPaused=" + ve.isPaused());

                // Assign proper texture index to the caller which has invoked this method
                if (ve == leftExtractor && ve.getMediaType() == VisualTrackSection.MediaType.photo)
                    visualSurface.setFrontTextureIndex(ve.getPhotoId());
                // The left extractor maps to the front texture and the right to the back, matching
                // the textures passed in setupExtractors. The photo index is assigned even when
                // prepared is false.
                if (ve == rightExtractor && ve.getMediaType() == VisualTrackSection.MediaType.photo)
                    visualSurface.setBackTextureIndex(ve.getPhotoId());

                // Start playback by the VE which is now ready
                if (prepared) {

                    // In encoding mode audio is considered ready
                    if (encodingMode) leftAudioReady = true;
                    // Completion fires at most once, because asyncPrepared is set before notifying
                    // and this method runs under preparedLock. One prepared extractor is enough.
                    // In encoding mode leftAudioReady was just forced true, so audio never holds
                    // preparation back.
                    if (!asyncPrepared &&
                            ((leftExtractor.isPrepared() || rightExtractor.isPrepared()) &&                    // left or right extractor ready
                                    leftAudioReady && preparedListener != null)) {                              // and audio ready

                        // This is set before the listener is called, so a later onPrepared cannot
                        // notify the listener a second time.
                        asyncPrepared = true;
                        RtLog2.debug("RP-RT-Engine", "RTEngine Async preparation complete (VE call)...");

                        // Issue an instance of composition engine to the caller
                        if (encodingMode) {
                            preparedListener.onPrepared(new MediaProducerWrapper((RTEncoder) this), true);
                        } else {
                            preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer) this), true);
                        }
                    } else if (asyncPrepared) {

                        // If VE has prepared after the engine was prepared, start it
                        // unless it is already playing or paused
                        if (!ve.isReady() && !ve.isPaused()) {
                            // This is reached only for an extractor that prepares after engine
                            // preparation finished and is neither running nor paused, so an
                            // existing pause is not undone.
                            RtLog2.debug("RP-RT-Engine", "Starting " + ve.getTag() + " from CompositionEngine.onPrepared");
                            ve.start();
                        }
                    }
                }

            } else if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer ||
                    mp.getProducerType() == MediaProducerWrapper.MediaProducerType.audioRecorder) {

                // Set correct flags according to the type of player which is ready.
                if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer &&
                        mp.getProducer() == firstAudioPlayer)
                    firstAudioPrepared = true;
                else if (mp.getProducerType() == MediaProducerWrapper.MediaProducerType.audioPlayer &&
                        mp.getProducer() == secondAudioPlayer)
                    secondAudioPrepared = true;
                else
                    leftAudioReady = true;

                // Players which exist must be prepared
                boolean primaryPrepared = (firstAudioPlayer != null);
                // Each flag is true exactly when that player exists. Just below, a call made while
                // no visual extractor is prepared returns early. The extractor's own onPrepared
                // then completes preparation, and that path checks only leftAudioReady, not the
                // first and second players.
                boolean secondaryPrepared = (secondAudioPlayer != null);

                // If no visual extractor is prepared yet, preparation is not complete
                if (!asyncPrepared && (leftExtractor == null || !leftExtractor.isPrepared()) && (rightExtractor == null || !rightExtractor.isPrepared()))
                    return;

                // Absent players count as prepared and present ones must have reported in. For
                // example, with the first player set and the second null, primaryPrepared is true
                // and secondaryPrepared is false. Completion then needs firstAudioPrepared true
                // and secondAudioPrepared false.
                if (!asyncPrepared &&
                        leftAudioReady &&
                        preparedListener != null &&
                        primaryPrepared == firstAudioPrepared &&
                        secondaryPrepared == secondAudioPrepared) {

                    asyncPrepared = true;
                    RtLog2.debug("RP-RT-Engine", "RTEngine Async preparation complete (MediaDevice call)...");

                    // Notify the prepare listener
                    if (encodingMode) {

                        preparedListener.onPrepared(new MediaProducerWrapper((RTEncoder) this), true);

                    } else {

                        preparedListener.onPrepared(new MediaProducerWrapper((CompositionPlayer) this), true);

                    }
                }
            }
        }
    }

    /**
     * Enables user to specify a watermark to be rendered during
     * encoding process
     *
     * @param path
     *      asset path of the watermark
     */
    public void setWatermark(String path, long duration, StoryPlayer.StoryWatermarkPosition position)
    {
        watermarkPath = path;
        watermarkDuration = duration;
        watermarkPosition = position;
    }

    /**
     * Passes a frame save listener to the render handler
     */
    protected void attachResumeListener(FrameSaveListener listener)
    {
        if (listener != null) {

            // A null listener is ignored. renderHandler exists only after setupExtractors, so this
            // must not run before it.
            renderHandler.sendOverlay(listener);

        }
    }

    // ------------------------------------------------------------------------
    // PlaybackListener
    // ------------------------------------------------------------------------

    /**
     * Sets the listener which receives playback progress
     *
     * @param listener
     *      client interface that receives progress updates
     */
    public void setProgressListener(PlaybackListener listener) {

        progressListener = listener;
    }

    // ------------------------------------------------------------------------
    // Audio Operations
    // ------------------------------------------------------------------------

    /**
     * Sets the flag which is passed to the composition thread as
     * release-on-exit flag when this engine finishes
     *
     * @param enabled
     *      boolean flag
     */
    public void setAudioEnabled(boolean enabled)
    {
        audioEnabled = enabled;
    }

    // ------------------------------------------------------------------------
    // CompositionEngine Control
    // ------------------------------------------------------------------------

    /**
     * Starts or resumes playback, or starts encoding in encoding mode.
     */
    @Override
    public void start()
    {
        if (paused && !encodingMode) {

            // Report resume
            RtLog2.debug("RP-RT-Engine", "RTEngine Composition resuming at " + currentTime);
            // On resume both extractors re-seek to resumeTime before starting. stopComposition
            // resets resumeTime to -1, so it must have been set again after the pause.
            leftExtractor.setCurrentTime(resumeTime, true);
            rightExtractor.setCurrentTime(resumeTime, true);

        } else {

            // Report start
            RtLog2.debug("RP-RT-Engine", "RTEngine Composition starting...");
        }

        // The flags are set before the producers start, so isReady reports true from this point.
        playing = true;
        paused = false;
        stopped = false;
        leftExtractor.start();
        rightExtractor.start();
        if (encodingMode) {

            // In encoding mode the audio decode thread starts before encoding, and this method
            // never starts audioPlayer.
            audioExtractor.startDecodeThread(activity);
            ((RTEncoder) this).startLoopThread();

        } else if (!audioStartDeferred) {

            // When audioStartDeferred is set, audio is not started here.
            audioPlayer.start();

        }
    }

    /**
     * Destroys engine components and waits until resources are released
     *
     * @param wl
     *      WakeLock to be released
     */
    protected void finish(PowerManager.WakeLock wl)
    {
        // Finish and free all remaining resources
        if (resumingPrevious) {

            // Let the surface release by itself
            compositionThread.setReleaseOnExit(false);

        } else
            compositionThread.setReleaseOnExit(audioEnabled);

        // The render handler quits first, then the composition thread is awaited, and the
        // extractors are released only after both. Release-on-exit, set above, is false while
        // resumingPrevious is set and audioEnabled otherwise. wl may be null, in which case
        // releaseWakeLock only logs.
        renderHandler.waitAndQuit();
        compositionThread.waitForQuit();

        // Release Left and Right VE.
        if (leftExtractor != null)
            leftExtractor.release();
        if (rightExtractor != null)
            rightExtractor.release();

        // Release wakelock
        releaseWakeLock(wl);
    }

    // ------------------------------------------------------------------------
    // Frame Listener
    // ------------------------------------------------------------------------

    /**
     * Sets the frame save listener of this engine
     *
     * @param listener
     *      implementation of frame listener
     */
    public void setResumeListener(FrameSaveListener listener)
    {
        resumeListener = listener;
    }

    // ------------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------------

    /**
     * Enables/disables watermark rendering
     *
     * @param enabled
     */
    public void setWatermarkEnabled(boolean enabled)
    {
        this.watermarkEnabled = enabled;
    }

    /**
     * This method queries engine to determine if it operates in
     * encoding mode or not. NOTE: The two modes are mutually exclusive
     * and current type is set upon a constructor call.
     *
     * @return
     *      TRUE if engine is in encode mode
     */
    public boolean isEncodingMode()
    {
        return encodingMode;
    }

    /**
     * This method queries engine to determine if it operates in
     * player mode or not. NOTE: The two modes are mutually exclusive
     * and current type is set upon a constructor call.
     *
     * @return
     *      TRUE if engine is in player mode
     */
    public boolean isPlayerMode()
    {
        return !encodingMode;
    }

    /**
     * Claims this engine as current engine instance. A previously
     * running player instance is asked to release.
     */
    protected void claimEngineInstance()
    {
        // Only one player-mode engine may be current. An encoding-mode engine held in
        // currentEngine is simply replaced, not released.
        synchronized (instanceLock) {

            // Ensure only one active player is running
            if (currentEngine != null && currentEngine.isPlayerMode()) {

                RtLog2.warn("RP-RT-Engine", "Detected previous running instance of CompositionPlayer. Requesting its release");

                // Raise an Engine error event to the active listener and release the previous instance
                previousErrorListener = currentEngine.errorHandler;
                // The previous engine's errorHandler is stored just above, before release, so
                // resumePreviousInstance can later send it -1002. That engine's own frame save
                // listener goes to its render handler before it is released.
                currentEngine.attachResumeListener(currentEngine.resumeListener);
                // The -1001 error passes through the previous engine's onError filters and, unless
                // one matches, reaches that engine's errorHandler.
                currentEngine.onError(new MediaProducerWrapper((CompositionPlayer) currentEngine), -1001, -1);
                // With audioEnabled false, that engine's finish() passes false as release-on-exit
                // to its composition thread in either branch.
                currentEngine.setAudioEnabled(false);
                currentEngine.release();

                // Remember to resume the previous instance once this one is released
                resumingPrevious = true;
            }
            // resumingPrevious stays set until resumePreviousInstance runs. Meanwhile it makes
            // this engine's finish() pass false as release-on-exit.
            currentEngine = this;
        }
    }

}
