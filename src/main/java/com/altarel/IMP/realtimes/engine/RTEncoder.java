/*
 * Exports a Composition to an output file by running the shared composition engine step by step
 * rather than against a clock. prepare opens the audio source and builds the encoder core, whose
 * input surface becomes the EGL window surface. It then starts the composition thread and sets up
 * the extractors on a worker thread, while a separate loop thread calls encodeStep over and over.
 * Each step waits until every decoder has a frame for the current timeline position and hands the
 * matching frames to the render handler. The timeline moves 33000 microseconds only when no frame
 * was dropped or held. Failures on these threads reach errorHandler as -3001 (prepare), -3002
 * (loop) or -3003 (release).
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import app.media4.RtLog2;
import app.media4.TransitionRenderer2;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;

import java.io.File;
import java.io.IOException;

public class RTEncoder extends CompositionEngine {

    private EglCore eglCore;
    private EglWindowSurface windowSurface2;

    private AudioEncoder audioEncoder;

    private VideoEncoder videoEncoder;
    private AVEncoderCore encoderCore;

    private File outputFile;
    private File secondaryFile;

    private PowerManager.WakeLock wakeLock;
    /**
     * Passed as the source in every errorHandler.onError report made by this class.
     */
    private MediaProducerWrapper producer = new MediaProducerWrapper(this);
    /**
     * Timeline position in milliseconds past which the secondary file is sent once as an overlay;
     * prepare sets it from computeMidpoint.
     */
    private int midpointOffset;
    private boolean markerWritten;

    boolean pendingStart = false;
    boolean timelineInitialized = false;

    /**
     * Counts the 4 ms sleeps taken while stalled; it is only reported in the closing log line.
     */
    private int loopWaits = 0;

    /**
     * Wall-clock time of the last step that was not stalled; a gap of more than 2500 ms from it
     * aborts the loop.
     */
    private long lastProgressTime;
    /**
     * Set when the audio frame was behind the timeline. While set, the next step skips the video
     * stall checks and video frame selection, and the timeline does not advance, so only audio
     * catches up.
     */
    private boolean frameHeld = false;

    /**
     * Wall-clock start of encoding, used for the readiness and total-duration log lines.
     */
    long startTimeMillis;

    boolean stalled;

    public RTEncoder(File outputFile, File secondaryFile, EglCore core, Composition composition, Activity activity) {
        super(composition, activity);
        this.outputFile = outputFile;
        this.secondaryFile = secondaryFile;
        encodingMode = true;
        eglCore = core;
    }

    /**
     * Sample rate and channel count come from the opened audio source, so the encoded audio keeps
     * the input format. Both encoders share encoderCore, and windowSurface2 wraps its input
     * surface, so whatever is drawn there is what the video encoder receives.
     */
    private void startRecording(EglCore eglCore, int sampleRate, int channelCount) {
        RtLog2.debug("RP-RT-Engine", "RTEncoder starting to record");

        int bitrate = mProfile.getAdjustedBitrate();
        int outWidth = mProfile.getWidth();
        int outHeight = mProfile.getHeight();

        try {
            encoderCore = new AVEncoderCore(outWidth, outHeight,
                    bitrate, 30,
                    128000, sampleRate, channelCount, outputFile);
        } catch (IOException ioe) {
            // Rethrown unchecked; when called from prepare this lands in its catch, which reports
            // -3001.
            throw new RuntimeException(ioe);
        }

        windowSurface2 = new EglWindowSurface(eglCore, encoderCore.getInputSurface(), true, true);

        audioEncoder = new AudioEncoder(encoderCore);
        videoEncoder = new VideoEncoder(encoderCore);
    }

    /**
     * An export runs from the start to the end of the composition, so a seek is not taken.
     */
    @Override
    public void seekTo(int msec) {
        RtLog2.warn("RP-RT-Engine", "RTEncoder ignores seek to " + msec);
    }

    @Override
    public void onSeekComplete(MediaProducerWrapper wrapper) {

    }

    /**
     * Midpoint of the first section on the right visual track: a section with target start 4000
     * and duration 3000 gives 4000 + 1500 = 5500. A null first section gives 0.
     */
    private int computeMidpoint() {

        TrackSection leftSection = rightVisualTrack.getSections().get(0);
        if(leftSection != null)
            return leftSection.getTargetStart() + (leftSection.getDuration() / 2);
        else return 0;
    }

    private void encodeStep() {

        // Runs on the first call only: the timeline starts at -1, meaning not started, and stays
        // there until the decoders report ready.
        if(!timelineInitialized) {
            currentTime = -1;
            resumeTime = currentTime;
            startTimeMillis = System.currentTimeMillis();
            timelineInitialized = true;
        }

        if(currentTime <= duration) {
            if(!playing || renderHandler == null) return;

            // While at -1, each track's readiness flag is compared with whether that track has a
            // boundary at 0, and the timeline moves to 0 only when all three match. Until then
            // resumeTime stays -1 and the return below is taken with no sleep and no 2500 ms
            // progress check.
            if(currentTime == -1) {
                boolean leftChecked = leftVisualTrack.nextBoundary(0) == 0;
                boolean rightChecked = rightVisualTrack.nextBoundary(0) == 0;
                boolean audioChecked = audioTrack.nextBoundary(0) == 0;

                if (leftChecked == leftVisualReady && rightChecked == rightVisualReady && audioChecked == audioOutputReady) {
                    RtLog2.info("RP-RT-Engine", "RTEncoder All decoders ready after: " + (System.currentTimeMillis() - startTimeMillis) + "ms from start.");
                    resumeTime = 0;
                    currentTime = resumeTime;
                    lastProgressTime = System.currentTimeMillis();
                    if(progressListener != null) {
                        progressListener.onPlaybackStarted(false);
                    }
                }
            }

            if (resumeTime < 0) return;

            // Progress reports are throttled to one per 500 ms of timeline time; currentTime is in
            // milliseconds, while resumeTime is in microseconds.
            if(!paused && currentTime - startTime > 500) {
                startTime = currentTime;
                if(progressListener != null) {
                    progressListener.onPlaybackProgressUpdate(currentTime, duration);
                }
            }

            stalled = false;

            // The extractors are pointed at the position the next frame is needed for before
            // readiness is checked.
            leftExtractor.setCurrentTime(resumeTime, false);
            rightExtractor.setCurrentTime(resumeTime, false);
            audioExtractor.setSeekPosition(resumeTime);

            synchronized (outputLock) {

                // A video track stalls the step when it has a pending section but no frame ready
                // yet. These checks are skipped while frameHeld is set.
                if(frameHeld == false) {

                    if(leftExtractor.isReady() && leftExtractor.hasPendingSection() && !leftVisualReady) {
                        stalled = true;
                    }

                    if(rightExtractor.isReady() && rightExtractor.hasPendingSection() && !rightVisualReady) {
                        stalled = true;
                    }

                    if (!leftExtractor.isReady() && leftExtractor.hasPendingSection()) {
                        stalled = true;
                    }

                    if (!rightExtractor.isReady() && rightExtractor.hasPendingSection()) {
                        stalled = true;
                    }
                }

                // Audio stalls the step when it is playing with no output ready, or when it is not
                // playing yet has a section at the seek position.
                if (audioExtractor.isPlaying() && !audioOutputReady) {
                    stalled = true;
                }

                if (!audioExtractor.isPlaying() && audioExtractor.hasSectionAtSeekPosition()) {
                    stalled = true;
                }
            }

            // The exception is caught in startLoopThread and reported as -3002.
            if(Math.abs(lastProgressTime - System.currentTimeMillis()) > 2500) {
                throw new RuntimeException("Encoder loop not progressing!");
            }

            // A decoder has not delivered its frame yet: wait briefly and retry
            if (stalled) {
                loopWaits++;
                try {
                    Thread.sleep(4);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                return;
            } else {
                // Only a step that is not stalled refreshes the progress timestamp.
                lastProgressTime = System.currentTimeMillis();
            }


            boolean leftSeek = false;
            boolean rightSeek = false;
            boolean audioSeek = false;
            boolean leftSkip = false;
            boolean rightSkip = false;

            // A new frame within 33333 microseconds of resumeTime is consumed for rendering. A
            // ready frame that is older or not new is dropped with a jitter warning, and a ready
            // frame whose extractor is not ready is also dropped. For example, with resumeTime
            // 660000 a frame at 640000 differs by 20000 and is rendered, while one at 600000
            // differs by 60000 and is older, so it is dropped.
            synchronized (outputLock) {
                if(frameHeld == false) {
                    if (leftNewFrame && leftVisualReady && Math.abs(leftFrameTime - resumeTime) <= 33333L) {
                        leftVisualReady = false;
                        leftSeek = true;
                    } else if (leftVisualReady && (leftFrameTime < resumeTime || !leftNewFrame)) {
                        leftVisualReady = false;
                        leftSkip = true;
                        RtLog2.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on LEFT! IntoPlay=" + currentTime + " Value=" + Math.abs(leftFrameTime - resumeTime) + " Media="+leftTrackSection.getMediaType());
                    } else if (leftVisualReady && !leftExtractor.isReady()) {
                        leftVisualReady = false;
                        leftSkip = true;
                    }

                    if (rightNewFrame && rightVisualReady && Math.abs(rightFrameTime - resumeTime) <= 33333L) {
                        rightVisualReady = false;
                        rightSeek = true;
                    } else if (rightVisualReady && (rightFrameTime < resumeTime || !rightNewFrame)) {
                        rightVisualReady = false;
                        rightSkip = true;
                        RtLog2.warn("RP-RT-Engine", "RTEncoder WARNING! Jitter too high on RIGHT! IntoPlay=" + currentTime + " Value=" + Math.abs(rightFrameTime - resumeTime) + " Media="+rightTrackSection.getMediaType());
                    } else if (rightVisualReady && !rightExtractor.isReady()) {
                        rightVisualReady = false;
                        rightSkip = true;
                    }
                }
                // Cleared here so a hold lasts exactly one step, unless the audio branch below
                // sets it again.
                frameHeld = false;

                // Audio within one frame is consumed. Audio that is behind is also consumed, but
                // it sets frameHeld so the timeline stays put while audio catches up.
                if (audioOutputReady && Math.abs(audioFrameTime - resumeTime) <= 33333L) {
                    audioOutputReady = false;
                    audioSeek = true;
                } else if (audioOutputReady && audioFrameTime < resumeTime) {
                    audioOutputReady = false;
                    frameHeld = true;
                    audioSeek = true;
                }
            }

            // A dropped frame is still sent through sendSectionsOnce, but only if it was new.
            // Every source update asks for the frame one step (33000 microseconds) past
            // resumeTime.
            if ((leftSkip && leftNewFrame) || (rightSkip && rightNewFrame)) {
                if(leftSkip || rightSkip) {
                    renderHandler.sendSectionsOnce(currentTime, leftSkip, rightSkip, leftTrackSection, rightTrackSection);
                }
                if (leftSkip) {
                    renderHandler.sendSourceUpdate(leftExtractor, resumeTime + 33000L);
                }
                if (rightSkip) {
                    renderHandler.sendSourceUpdate(rightExtractor, resumeTime + 33000L);
                }
            }

            if (leftSeek || rightSeek) {
                renderHandler.sendSections(currentTime, leftSeek, rightSeek, leftTrackSection, rightTrackSection);
            }

            if (leftSeek) {
                renderHandler.sendSourceUpdate(leftExtractor, resumeTime + 33000L);
            }
            if (rightSeek) {
                renderHandler.sendSourceUpdate(rightExtractor, resumeTime + 33000L);
            }


            if (audioSeek) {
                renderHandler.sendSourceUpdate(audioExtractor, resumeTime + 33000L);
            }

            // The secondary file is sent as an overlay once, when the timeline passes the
            // midpoint. With a null secondaryFile, markerWritten stays false and the check repeats
            // on every step.
            if(!markerWritten && currentTime > midpointOffset) {
                if(secondaryFile != null) {
                  renderHandler.sendOverlay(secondaryFile.toString());
                  markerWritten = true;
                }
            }

            // Advance the timeline by one frame (in microseconds) unless a frame was dropped
            if (!leftSkip && !rightSkip && !frameHeld) {
                resumeTime += 33000L;
            } else if(!frameHeld) {

                // On a drop, the timeline stays put, and a photo section on either side gets its
                // extractor's photo timestamp reset.
                if((leftSkip || rightSkip) && leftTrackSection != null && leftTrackSection.getMediaType() ==VisualTrackSection.MediaType.photo) {
                    leftExtractor.resetPhotoTimestamp();
                }
                if((leftSkip || rightSkip) && rightTrackSection != null && rightTrackSection.getMediaType() == VisualTrackSection.MediaType.photo) {
                            rightExtractor.resetPhotoTimestamp();
                }

                RtLog2.info("RP-RT-Engine", "RTEncoder not moving forward with timeline as frame was dropped. Trying to catch up on sync");
            }
            // Converts microseconds to milliseconds: after 31 advancing steps resumeTime is
            // 1023000, so currentTime is 1023.
            currentTime = resumeTime / 1000;
        } else {
            // Past the end, stop runs stopComposition, but only if still playing; the closing logs
            // are written on each such call.
            if(playing) {
                stop();
            }
            RtLog2.info("RP-RT-Engine", "Main encoding loop ending. Total loop waits (4ms):" + loopWaits);
            RtLog2.info("RP-RT-Engine", "Encoding took: " + (System.currentTimeMillis() - startTimeMillis) + "ms for " + duration + "ms composition.");
        }
    }

    /**
     * Runs on the loop thread, where one iteration is one encodeStep. A stalled step costs a 4 ms
     * sleep, while a step waiting for the start returns at once.
     */
    private void runEncodingLoop() {
        while(playing) {
            encodeStep();
        }


        RtLog2.info("RP-RT-Engine", "RTEncoder loop finished");
    }

    /**
     * Any Throwable from the loop, including the progress timeout, is reported as -3002 with the
     * current time in milliseconds.
     */
    protected void startLoopThread() {
        Thread loopThread = new Thread("Encoder Loop") {
            @Override
            public void run() {
                try {
                    runEncodingLoop();
                } catch (Throwable t) {
                    RtLog2.errorWithCause("RP-RT-Engine", "Error occured in RTEncoder loop: ", t);
                    if (errorHandler != null) {
                        errorHandler.onError(producer, -3002, (int) currentTime);
                    }
                }
            }
        };

        loopThread.start();
    }

    /**
     * Stops video first, then audio, waiting up to 2000 for each. The completion and stopped
     * callbacks fire only if an audio encoder existed, and clearing both fields makes a second
     * call a no-op.
     */
    public void stopRecorders() {
        if(videoEncoder != null) {
            RtLog2.debug("RP-RT-Engine", "RTEncoder stopping recorder, VideoEncoder=" + videoEncoder);
            videoEncoder.requestStop();
            RtLog2.debug("RP-RT-Engine", "waiting for video recorder to stop...");
            videoEncoder.awaitStop(2000);
            videoEncoder = null;
        }

        if(audioEncoder != null) {
            RtLog2.debug("RP-RT-Engine", "RTEncoder stopping recorder, AudioEncoder=" + audioEncoder);
            audioEncoder.stopRecording();
            RtLog2.debug("RP-RT-Engine", "waiting for audio recorder to stop...");
            audioEncoder.awaitStop(2000);
            if(errorListener != null) {
                errorListener.onCompletion(new MediaProducerWrapper(this));
            }

            if(progressListener != null) {
                progressListener.onPlaybackStopped(true);
            }
            audioEncoder = null;
        }
    }

    @Override
    public void stop() {
        stopComposition();
    }

    @Override
    public void release() {
        // Set before the release thread starts, so a prepare that follows waits in its polling
        // loop.
        resourcesBusy = true;
        Thread releaseThread = new Thread("EncoderReleaseThread") {

            @Override
            public void run() {
                try {
                    if(playing) {
                        stopComposition();
                    }
                    // Release steps run on their own thread in this order. resumePreviousInstance
                    // in the finally block runs even when a step throws.
                    finish(wakeLock);
                    if(audioExtractor != null) {
                        audioExtractor.releaseCodec();
                    }

                    // This goes through the override below, so the encoder input surface is
                    // released before the base resume.
                    RTEncoder.this.resume();
                    RtLog2.debug("RP-RT-Engine", "RTEncoder Release completed");
                } catch (Throwable t) {
                    RtLog2.error("RP-RT-Engine", "Error occured releasing RTEncoder " + t.getMessage());
                    t.printStackTrace();
                    if(errorHandler != null) {
                        errorHandler.onError(producer, -3003, (int)currentTime);
                    }
                } finally {
                    resumePreviousInstance();
                }
            }
        };

        releaseThread.start();
    }

    /**
     * The synchronous part runs on the caller's thread. Any failure there reports -3001 and
     * returns before the extractor thread is started.
     */
    @Override
    public void prepare() {
        try {
            RtLog2.debug("RP-RT-Engine", "RTEncoder Async preparation started...");

            claimEngineInstance();

            // Polls every 50 ms, for up to 5000 ms, for a previous release to finish; a timeout
            // reports -3001. An InterruptedException is ignored and polling goes on.
            long startWait = System.currentTimeMillis();
            while (resourcesBusy) {
                RtLog2.warn("RP-RT-Engine", "RTEncoder Delaying async preparation until previous release completes...");
                try {
                    Thread.sleep(50);
                    if (Math.abs(System.currentTimeMillis() - startWait) > 5000) {
                        RtLog2.error("RP-RT-Engine", "Error while preparing encoder: previous release wait timeout");
                        if(errorHandler != null) {
                            errorHandler.onError(producer, -3001, -1L);
                        }
                        return;
                    }
                } catch (InterruptedException ie) {
                }
            }

            wakeLock = CompositionEngine.createWakeLock();
            midpointOffset = computeMidpoint();
            markerWritten = false;

            audioExtractor = new AudioExtractor(this, audioTrack);
            try {
                audioExtractor.openSource(0, activity);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            // Read after openSource and passed to startRecording, so the encoder is built for the
            // input audio format.
            int inSampleRate = audioExtractor.getSampleRate();
            int inChannels = audioExtractor.getChannelCount();
            RtLog2.debug("RP-RT-Engine", "Determined input audio sample rate: " + inSampleRate);

            startRecording(eglCore, inSampleRate, inChannels);
            // Must follow startRecording, which creates windowSurface2.
            setWindowSurface(windowSurface2);

            audioExtractor.setOutputListener(audioEncoder);

            videoEncoder.queueFrame();

            // This check runs after the encoders are created; the throw goes to the catch below as
            // -3001.
            if (audioTrack.getAudioTrackType() == AudioTrack.AudioTrackType.RecordingNarration) {
                throw new RuntimeException("Encoder does not support Audio Recording!");
            }
            audioEncoder.requestDrain();

            windowSurface.setPreviewMode(false);

            renderer = new TransitionRenderer2(filter, RealTimesTransition.BLEND);
            renderer.initPrograms();

            compositionThread = new CompositionThread(windowSurface, videoEncoder, windowSurface.getWidth(), windowSurface.getHeight(), mProfile, overlayTrack);
            compositionThread.setName("Composition Thread");
            compositionThread.start();
            // Waits for the composition thread before asking it for the visual surface it
            // provides.
            compositionThread.awaitStarted();
            visualSurface = compositionThread.getVisualSurface();
            visualSurface.setRenderer(renderer);
            // Releases the EGL context from the calling thread; an EGL context can be current on
            // only one thread at a time.
            windowSurface.getEglCore().makeNothingCurrent();

        } catch (Throwable t) {
            RtLog2.errorWithCause("RP-RT-Engine", "Error while preparing RTEncoder ", t);
            if(errorHandler != null) {
                errorHandler.onError(producer, -3001, -1L);
            }
            return;
        }

        // setupExtractors runs in the background; a failure there is reported as -3001 with the
        // current time.
        Thread prepThread = new Thread("CompositionEncoder prepare") {

            @Override
            public void run() {
                try {
                    setupExtractors();
                } catch (Throwable t) {
                    RtLog2.errorWithCause("RP-RT-Engine", "Error occured preparing RTEncoder ", t);
                    if (errorHandler != null) {
                        errorHandler.onError(producer, -3001, (int) currentTime);
                    }
                }
            }
        };

        prepThread.start();
    }

    @Override
    public void resume() {
        // Releases the encoder input surface and clears the field, so a repeated resume skips this
        // step.
        if(encoderCore != null) {
            encoderCore.releaseInputSurface();
            encoderCore = null;
        }

        super.resume();
    }
}
