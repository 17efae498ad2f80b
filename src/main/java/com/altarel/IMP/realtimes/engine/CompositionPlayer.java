/*
 * Plays a composition in real time. Each timestamp passed to syncPlayback becomes a playback
 * position. The left and right decoded frame times are compared with that position, and the render
 * handler is told to draw, drop or refresh sections. A background sync thread starts once the
 * decoders report ready and then pushes the position to the extractors and audio players about
 * every 5 ms. prepareAsync builds the audio players or narration recorder, the renderer and the
 * composition thread, then sets up the extractors on another thread. Seeks and release each run on
 * their own thread, and a seek ends only when every producer has reported onSeekComplete.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.os.PowerManager;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;

import app.media4.NarrationRecorder;
import app.media4.RtLog2;
import app.media4.TransitionRenderer2;

/**
 * Playback engine that drives a composition from an external timestamp in syncPlayback, with
 * seeking and release each done on their own threads. The wake lock is held from start until
 * pause or stop.
 */
public class CompositionPlayer extends CompositionEngine
		implements EglVisualSurface.ViewportListener
{
    /**
     * Zero point of the playback clock, on the same scale as resumeTime. -1 means the clock has
     * not started yet, and the sync thread keeps looping only while this is at or above zero.
     */
    protected volatile long playbackStartTime = -1;
	private Thread syncThread;
	private MediaProducerWrapper mediaProducer = new MediaProducerWrapper(this);
	/**
	 * Number of producer seek completions still expected. While it is above zero, seekTo rejects
	 * new seeks.
	 */
	private volatile int pendingSeeks = 0;
	/**
	 * Guards seekInProgress and pendingSeeks across seekTo, onSeekComplete and the UI-thread
	 * runnable that ends a seek.
	 */
	private final Object seekLock = new Object();
	private Thread seekThread;
	private Thread prepareThread;
	private PowerManager.WakeLock wakeLock;
	/**
	 * True when the caller's wake lock was already held at prepare time. releasePlayer then passes
	 * null to finish, leaving that lock to the caller.
	 */
	private boolean wakeLockHeld;
	private ReleaseThread releaseThread;

	@Override
	protected void stopComposition()
	{
		super.stopComposition();
	}

	public CompositionPlayer(EglWindowSurface windowSurface, Composition composition, Activity activity)
	{
		super(windowSurface, composition, activity);
		// With encodingMode false, performSeek also seeks the audio players and counts their
		// completions.
		encodingMode = false;
		
		// Only created here. It is started once, in syncPlayback, when the playback clock first
		// starts.
		syncThread = new Thread("CP - SyncThread")
		{
	    	private long lastSyncedTime = -1;
	    	
	    	@Override
			public void run()
	    	{
				try
				{
					// The loop also ends when resume() sets audioPlayer to null, which
					// releasePlayer triggers.
					while (playbackStartTime>=0 && audioPlayer!=null)
					{
						// lastSyncedTime skips the calls when the position has not moved since the
						// last pass, so nothing is pushed twice for one position.
						if (currentTime != lastSyncedTime && playing)
						{
							// Extractors receive resumeTime, which performSeek sets as
							// milliseconds times 1000. Audio players receive currentTime in
							// milliseconds.
							leftExtractor.setCurrentTime(resumeTime, false);
							rightExtractor.setCurrentTime(resumeTime, false);
							audioPlayer.onProgress(currentTime);
							if (firstAudioPlayer!=null)
								firstAudioPlayer.onProgress(currentTime);
							if (secondAudioPlayer != null)
								secondAudioPlayer.onProgress(currentTime);
							lastSyncedTime = currentTime;
						}
						try
						{
							// An interrupt only cuts the sleep short, and the loop condition is
							// then checked again.
							Thread.sleep(5);
						}
						catch (InterruptedException e) {}
					}
				}
				catch (Throwable e)
				{
					// Any error ends the sync thread for good and is reported as -2004 with the
					// current position.
					RtLog2.errorWithCause("RP-RT-Engine", "Error occured in player sync thread: ", e);
					e.printStackTrace();
					if (errorHandler != null)
						errorHandler.onError(mediaProducer, -2004, (int) currentTime);
				}
			}
		};
	}
	
	public void syncPlayback(long timestampUs)
	{
		try
		{
			// After this division the timestamp is on the same scale as resumeTime and
			// playbackStartTime.
			timestampUs /= 1000;
        	
            // Remember the pause position once
            if (paused && lastTimestamp == -1 && !stopped)
            {
                // lastTimestamp doubles as a flag. -1 means no pause position is stored, and the
                // resume branch below restores from the stored value.
                lastTimestamp = resumeTime;
                RtLog2.info("RP-RT-Engine", "RTPlayer Pausing at "+(lastTimestamp/1000));
                // The pause is not announced while a seek is running.
                if (progressListener != null && !seekInProgress)
                	progressListener.onPlaybackPaused();
            }
            // If composition is not in play mode, no syncing will be executed
            if (!playing)
            	return;
            // If playback resumes after pause
            if (!paused && lastTimestamp != -1)
            {
            	RtLog2.info("RP-RT-Engine", "RTPlayer Resuming at "+(lastTimestamp/1000));
            	if (progressListener != null && !audioStartDeferred)
            		progressListener.onPlaybackStarted(true);
                // Shifts the clock so elapsed time continues from the pause position. Example:
                // paused at 5,000,000 and resumed at a timestamp of 20,000,000 gives a start of
                // 15,000,000, so resumeTime comes out as 5,000,000 again.
                playbackStartTime = timestampUs - lastTimestamp;
                lastTimestamp = -1;
				// A side whose ready frame comes from a photo section gets its sections sent once
				// at the resume position.
				boolean needLeft = leftVisualReady && leftTrackSection != null && leftTrackSection.isPhoto();
				boolean needRight = rightVisualReady && rightTrackSection != null && rightTrackSection.isPhoto();
				if (needLeft || needRight)
					renderHandler.sendSectionsOnce(resumeTime / 1000, needLeft, needRight, leftTrackSection, rightTrackSection);
            }
			if (renderHandler != null)
			{
				// Start the playback clock once both decoders are ready
				if (playbackStartTime == -1)
				{
					// Each flag is true when that track reports no pending items.
					boolean leftCheckDrop = (leftVisualTrack.pendingCount(0) == 0);
					boolean rightCheckDrop = (rightVisualTrack.pendingCount(0) == 0);
					// The clock starts only when left audio is ready and, on each side, the visual
					// ready flag equals the empty-queue flag.
					if (leftAudioReady && leftCheckDrop == leftVisualReady
							&& rightCheckDrop == rightVisualReady)
					{
						RtLog2.info("RP-RT-Engine", "RTPlayer Both decoders ready at: "+timestampUs);
						// The first qualifying timestamp becomes time zero. This branch and
						// syncThread.start() are skipped while playbackStartTime stays at or above
						// zero.
						playbackStartTime = timestampUs;
						if (progressListener != null)
							progressListener.onPlaybackStarted(false);
						syncThread.start();
					}
				}
				if (playbackStartTime >= 0)
				{
					resumeTime = timestampUs - playbackStartTime;
					currentTime = resumeTime/1000;
					// Listeners are updated only after the position has moved more than 50 ms from
					// startTime. Playback progress is further limited to moves of more than 500 ms
					// from seekTime. Example: with startTime 1000, seekTime 600 and currentTime
					// 1060, startTime becomes 1060, but 460 is not above 500, so no progress
					// update is sent. performSeek sets startTime to -1 to force the next update.
					if (!paused && Math.abs(currentTime-startTime)>50)
					{
						startTime = currentTime;
						if (progressListener != null)
						{
							if (Math.abs(currentTime-seekTime)>500)
							{
								seekTime = currentTime;
								progressListener.onPlaybackProgressUpdate(currentTime, duration);
							}
							if (audioPlayer instanceof NarrationRecorder)
								progressListener.onRecordingProgressUpdate(((NarrationRecorder) audioPlayer).getMaxAmplitude());
						}
					}
					// If we pass the end of the composition, stop playback
					if (currentTime > duration)
					{
						if (resumeListener != null)
							attachResumeListener(resumeListener);
						if (errorListener!=null)
							errorListener.onCompletion(new MediaProducerWrapper(this));
						if (progressListener != null)
						{
							progressListener.onPlaybackProgressUpdate(duration, duration);
							progressListener.onPlaybackStopped(true);
						}
						// stop() is called only if playback is still active.
						if (playing)
							stop();
						return;
					}
		            
		            boolean needLeftDrop = false;
		            boolean needLeftUpload = false;
		            // The ready flag is read and cleared under outputLock, so each ready frame is
		            // handled by one call only.
		            synchronized (outputLock)
		            {
			            // A positive advance means the frame is ahead of playback. A frame is due
			            // when it is not later than playback or within 33,000 of it, and it is
			            // uploaded only if it is fresh and within 34,000. Example: frame 1,000,000
			            // and resumeTime 1,040,000 give an advance of -40,000. The frame is due,
			            // but it is over the limit, so it is dropped and counted in framesLost.
			            long leftFrameAdvance = (leftFrameTime - resumeTime);
		            	if (leftVisualReady && (leftFrameTime <= resumeTime || Math.abs(leftFrameAdvance) <= 33 * 1000))
			            {
			            	leftVisualReady = false;
		            		// With audioStartDeferred set, the frame is uploaded whatever its
		            		// timing or freshness.
		            		if (audioStartDeferred || Math.abs(leftFrameAdvance) <= 34 * 1000 && leftNewFrame)
		            			needLeftUpload = true;
		            		else
		            		{
		            			RtLog2.warn("RP-RT-Engine", "Jitter too high on LEFT! IntoPlay="+currentTime+" Value="+leftFrameAdvance+" Media="+leftTrackSection.getUrl() + " FrameFresh="+leftNewFrame);
			            		++framesLost;
			            		needLeftDrop = true;
		            		}
			            }
		            }
		            // Same due, upload and drop rules as the left side, applied to the right
		            // track.
		            boolean needRightDrop = false;
		            boolean needRightUpload = false;
		            synchronized (outputLock)
		            {
		            	long rightFrameAdvance = (rightFrameTime - resumeTime);
			            if (rightVisualReady && (rightFrameTime <= resumeTime || Math.abs(rightFrameAdvance) <= 33 * 1000))
			            {
			            	rightVisualReady = false;
			            	if (audioStartDeferred || Math.abs(rightFrameAdvance) <= 34  * 1000 && rightNewFrame)
			            		needRightUpload = true;
			            	else
			            	{
			            		RtLog2.warn("RP-RT-Engine", "Jitter too high on RIGHT! IntoPlay="+currentTime+" Value="+rightFrameAdvance+" Media="+rightTrackSection.getUrl() + " FrameFresh="+rightNewFrame);
			            		++framesLost;
			            		needRightDrop = true;
			            	}
			            }
		            }
		            // Drop late frames that are fresh
		            if (needLeftDrop && leftNewFrame || needRightDrop && rightNewFrame)
		            {
			            if (needLeftDrop || needRightDrop)
			            	renderHandler.sendSectionsOnce(resumeTime/1000, needLeftDrop && leftNewFrame, needRightDrop && rightNewFrame, leftTrackSection, rightTrackSection);
		            	if (needLeftDrop)
		                {
		                    renderHandler.sendSourceUpdate(leftExtractor, (resumeTime + 16 * 1000));
		                }
		            	if (needRightDrop)
		                {
		                	renderHandler.sendSourceUpdate(rightExtractor, (resumeTime + 16 * 1000));
		                }
		            }
            
		            // Any uploaded side forces the ready frames to be drawn at the current
		            // position.
		            boolean forceRefresh = needLeftUpload || needRightUpload;
		            // Render whatever frames we have ready
		            if (forceRefresh)
		            {
		            	renderHandler.sendSections(resumeTime/1000, needLeftUpload, needRightUpload, leftTrackSection, rightTrackSection);
		            	
		            	// Jump to pending time on first frame to start playback
		            	if (audioStartDeferred && pendingTime != -1)
		            	{
		            		resumeTime = pendingTime;
		            		currentTime = resumeTime/1000;
		            		pendingTime = -1;
		            	}
		            	
		            	if (needLeftUpload)
			                renderHandler.sendSourceUpdate(leftExtractor, (resumeTime + 16 * 1000));
		            	if (needRightUpload)
			                renderHandler.sendSourceUpdate(rightExtractor, (resumeTime + 16 * 1000));
		            	
		            	// Deferred start shows exactly one frame: the flag is cleared and playback
		            	// pauses right after drawing.
		            	if (audioStartDeferred)
		            	{
		            		audioStartDeferred = false;
		            		RtLog2.debug("RP-RT-Engine", "Pausing due to one frame playback at "+resumeTime+" left="+leftFrameTime+" right="+rightFrameTime);
		            		pause();
		            	}
		            }
				}
			}
	    }
	    catch (Throwable e)
	    {
	    	// Errors in this method are only logged. No error callback is made and the call simply
	    	// returns.
	    	RtLog2.error("RP-RealTimes", "Exception in CompositionPlayer loop: "+e.getMessage());
	    }
	}

	public void setFilter(RealTimesFilter filter)
	{
		RtLog2.info("RP-RT-Engine", "RTPlayer Setting new filter: "+filter);
		// renderHandler is set to null by resume(), so calling this after release throws, and the
		// exception is not caught here.
		renderHandler.sendFilter(filter);
		if (paused)
			renderHandler.sendVisible(false);
	}
	
	public void setTransition(RealTimesTransition transition)
	{
		RtLog2.info("RP-RT-Engine", "RTPlayer Setting new transition: "+transition);
		renderHandler.sendTransition(transition);
		if (paused)
			renderHandler.sendVisible(false);
	}
	
	/**
	 * Prepares without a caller's wake lock; the player takes its own.
	 */
	@Override
	public void prepare()
	{
		// Passing null makes prepareAsync create its own wake lock and mark it as not held by a
		// caller.
		prepareAsync(null);
	}

	public void prepareAsync(PowerManager.WakeLock wakeLockObj)
	{
		try
		{
			RtLog2.debug("RP-RT-Engine", "RTPlayer Async preparation started...");
			claimEngineInstance();
			long waitStarted = System.currentTimeMillis();
			// release() sets resourcesBusy. Preparation polls every 50 ms and gives up after 5
			// seconds with error -2001. That timeout returns before the extractor thread below is
			// started.
			while (resourcesBusy)
			{
				RtLog2.warn("RP-RT-Engine", "RTPlayer Delaying async preparation until previous release completes...");
				try
				{
					Thread.sleep(50);
					if (Math.abs(System.currentTimeMillis()-waitStarted)>5*1000)
					{
						RtLog2.error("RP-RT-Engine", "Error while preparing encoder: previous release wait timeout");
						if (errorHandler!=null)
							errorHandler.onError(mediaProducer, -2001, -1);
						return;
					}
				}
				catch (InterruptedException e) {}
			}
			// A caller's lock is used as is, and its held state is recorded so release knows
			// whether to hand it to finish.
			if (wakeLockObj != null)
			{
				wakeLock = wakeLockObj;
				wakeLockHeld = wakeLock.isHeld();
			}
			else
			{
				wakeLock = createWakeLock();
				wakeLockHeld = false;
			}
			// Narration tracks get a NarrationRecorder and no pass-through players. Other tracks
			// get a music player plus one pass-through player for each non-empty first or second
			// track.
			if (audioTrack.getAudioTrackType() != AudioTrack.AudioTrackType.RecordingNarration)
			{
				audioPlayer = new AudioPlayer(audioTrack, activity, AudioPlayer.AudioPlayerType.StoryMusicPlayer, 1);
				
				if (firstAudioTrack != null && firstAudioTrack.getSections().size()>0)
				{
					firstAudioPlayer = new AudioPlayer(firstAudioTrack, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1);
					firstAudioPlayer.setOptions(this);
					firstAudioPlayer.setEventListener(this);
					firstAudioPlayer.setRenderer(this);
					firstAudioPlayer.setSource(this);
					firstAudioPlayer.prepare();
				}
				if (secondAudioTrack != null && secondAudioTrack.getSections().size() > 0)
				{
					secondAudioPlayer = new AudioPlayer(secondAudioTrack, activity, AudioPlayer.AudioPlayerType.StoryPassThroughPlayer, 1);
					secondAudioPlayer.setOptions(this);
					secondAudioPlayer.setEventListener(this);
					secondAudioPlayer.setRenderer(this);
					secondAudioPlayer.setSource(this);
					secondAudioPlayer.prepare();
				}
			}
			else
			{
				audioPlayer = new NarrationRecorder(audioTrack);
			}
			// Each player is wired to this engine for options, events, rendering and source before
			// prepare is called.
			audioPlayer.setOptions(this);
			audioPlayer.setEventListener(this);
			audioPlayer.setRenderer(this);
			audioPlayer.setSource(this);
			audioPlayer.prepare();
			
			// The window surface is disabled before the composition thread takes it over.
			windowSurface.setEnabled(false);
			renderer = new TransitionRenderer2(filter, RealTimesTransition.BLEND);
			renderer.initPrograms();
			compositionThread = new CompositionThread(windowSurface, this, windowSurface.getWidth(), windowSurface.getHeight(),
					mProfile, overlayTrack);
			compositionThread.setName("Composition Thread");
			compositionThread.start();
			// Blocks until the composition thread has started, so getVisualSurface below can
			// return its surface.
			compositionThread.awaitStarted();
			visualSurface = compositionThread.getVisualSurface();
			visualSurface.setRenderer(renderer);
			// Releases the EGL context from the calling thread once setup is done.
			windowSurface.getEglCore().detachCurrent();
		}
		catch (Throwable e)
		{
			RtLog2.error("RP-RT-Engine", "Error while preparing RTPlayer "+e.getMessage());
			e.printStackTrace();
			if (errorHandler!=null)
				errorHandler.onError(mediaProducer, -2001, -1);
		}
		// This part runs even after an exception in the block above. Any earlier prepare thread is
		// interrupted first.
		try
		{
			if (prepareThread != null)
			{
				prepareThread.interrupt();
				prepareThread = null;
			}
		}
		catch (Exception e) {}
		prepareThread = new Thread(" CP - CompositionPlayer prepare")
		{
			public void run()
			{
				try
				{
					// Extractor setup runs off the caller's thread, and its failures are reported
					// as -2001.
					setupExtractors();
				}
				catch (Throwable e)
				{
					RtLog2.errorWithCause("RP-RT-Engine", "Error occured in RTPlayer preparation: ", e);
					e.printStackTrace();
					if (errorHandler!=null)
						errorHandler.onError(mediaProducer, -2001, (int) currentTime);
				}
			}
		};
		prepareThread.start();
	}

	public void emitFinalFrame()
	{
		// Re-attaches the resume listener, the same step syncPlayback takes when playback passes
		// the end.
		if (resumeListener != null)
			attachResumeListener(resumeListener);
	}
	
	public void saveRecording()
	{
		// Only valid when prepareAsync built a NarrationRecorder, that is, for narration tracks.
		// Otherwise a RuntimeException is thrown.
		if (!(audioPlayer instanceof NarrationRecorder))
        	throw new RuntimeException("Invoking save() while player is not in recording mode");
		((NarrationRecorder)audioPlayer).save();
	}
	
	/**
	 * Stops drawing into the window surface; the surface itself is released only when asked.
	 */
	public void detachSurface(boolean releaseSurface)
	{
		if (releaseSurface && windowSurface != null) {
			windowSurface.release();
		}
		// Runs whether or not the surface was released.
		setWindowSurface(null);
	}

	@Override
	public void release()
	{
		// Set before the release thread starts, so a prepareAsync that reads resourcesBusy waits
		// for it to be cleared.
		resourcesBusy = true;
		releaseThread = new ReleaseThread(this);
		releaseThread.start();
	}
	
	/**
	 * Keeps the player only for the length of run. Exceptions from releasePlayer are swallowed
	 * here.
	 */
	private static class ReleaseThread extends Thread
	{
		CompositionPlayer player;
 		public ReleaseThread(CompositionPlayer player)
		{
			super("CP - PlayerReleaseThread");
			this.player = player;
		}
		
		public void run()
		{
			try
			{
				player.releasePlayer();
			}
			catch (Exception e) {}
			player = null;
		}
	}
	
	/**
	 * Order matters here. The clock and sync thread are stopped first, then the composition, wake
	 * lock, audio players and helper threads. resume() finally drops the references, and
	 * resumePreviousInstance in finally runs even on error.
	 */
	private void releasePlayer()
	{
		try
		{
			// Setting 0 does not end the sync loop by itself. Interrupting it and then nulling
			// audioPlayer in resume() does.
			playbackStartTime = 0;
			syncThread.interrupt();
			syncThread = null;
			if (playing || paused)
				stopComposition();
			// finish receives the wake lock only when this player owns it, meaning it created the
			// lock or the caller's lock was not held at prepare.
			if (wakeLockHeld)
				finish(null);
			else
				finish(wakeLock);
			if (audioPlayer != null)
				audioPlayer.release();
			if (firstAudioPlayer != null)
				firstAudioPlayer.release();
			if (secondAudioPlayer != null)
				secondAudioPlayer.release();
			if (progressListener != null)
				progressListener.onPlaybackStopped(false);
			try
			{
				if (seekThread != null)
				{
					seekThread.interrupt();
					seekThread = null;
				}
			}
			catch (Exception e) {}
			try
			{
				if (prepareThread != null)
				{
					prepareThread.interrupt();
					prepareThread = null;
				}
			}
			catch (Exception e) {}
			// Resumes and then nulls the players, composition thread, surface, render handler,
			// producer wrapper and wake lock.
			resume();
		}
		catch (Throwable e)
		{
			RtLog2.errorWithCause("RP-RT-Engine", "Error occured in RTPlayer release: ", e);
			e.printStackTrace();
			if (errorHandler!=null)
				errorHandler.onError(mediaProducer, -2003, (int) currentTime);
		}
		finally
		{
			resumePreviousInstance();	
		}
		// releaseThread is the thread running this method, so interrupting it only sets its own
		// interrupt flag.
		try
		{
			if (releaseThread != null)
			{
				releaseThread.interrupt();
				releaseThread = null;
			}
		}
		catch (Exception e) {}
	}

	@Override
	public void onViewportChanged(EglVisualSurface.Viewport viewport) {
		if (progressListener != null)
			progressListener.onPlaybackSizeUpdate(viewport.width, viewport.height);
	}

	@Override
	public void pause()
	{
		// The wake lock is released before the base pause runs.
		releaseWakeLock(wakeLock);
		super.pause();
	}

	@Override
	public void resume()
	{
		// Besides the base resume, each audio player is resumed and its reference dropped. Methods
		// that use these fields will throw NullPointerException afterwards.
		super.resume();
		if (audioPlayer!=null)
		{
			audioPlayer.resume();
			audioPlayer = null;
		}
		if (firstAudioPlayer!=null)
		{
			firstAudioPlayer.resume();
			firstAudioPlayer = null;
		}
		if (secondAudioPlayer!=null)
		{
			secondAudioPlayer.resume();
			secondAudioPlayer = null;
		}
		compositionThread = null;
		visualSurface = null;
		renderHandler = null;
		mediaProducer = null;
		wakeLock = null;
	}
	
	@Override
	public void seekTo(final int timestampMs)
	{
		synchronized (seekLock)
		{
			// A seek is rejected while another is in progress or while producer completions are
			// still pending. The flag is set under seekLock, so only one caller gets through.
			if (seekInProgress || pendingSeeks > 0)
			{
				RtLog2.warn("RP-RT-Engine", "RTPlayer Trying to seek while seek still in progress!");
				return;
			}
			seekInProgress = true;
			try
			{
				if (seekThread!=null)
				{
					seekThread.interrupt();
					seekThread = null;
				}
			}
			catch (Exception e) {}
		}
		// The seek itself runs on a new thread, and its errors are reported as -2004.
		seekThread = new Thread("CP - VideoPlayerSeek")
		{
			public void run()
			{
				try
				{
					performSeek(timestampMs);
				}
				catch (Throwable e)
				{
					RtLog2.errorWithCause("RP-RT-Engine", "Error occured during sync: ", e);
					e.printStackTrace();
					if (errorHandler!=null)
						errorHandler.onError(mediaProducer, -2004, (int) currentTime);
				}
			}
		};
		seekThread.start();
	}
	
	private void performSeek(long timestampMs)
	{
		RtLog2.info("RP-RT-Engine", "RTPlayer Seeking to "+timestampMs);
		
		// Photo sections on ready sides are sent once at the old position, before the ready flags
		// are cleared.
		boolean needLeftDrop = (leftVisualReady && leftTrackSection.isPhoto());
		boolean needRightDrop = (rightVisualReady && rightTrackSection.isPhoto());
		if (needLeftDrop || needRightDrop)
		{
			RtLog2.debug("RP-RT-Engine", "RTPlayer Dropping frames sections: Left="+leftTrackSection+" Right="+rightTrackSection);
			renderHandler.sendSectionsOnce(resumeTime/1000, needLeftDrop, needRightDrop, leftTrackSection, rightTrackSection);
		}
		
		rightVisualReady = false;
		leftVisualReady = false;
		audioFrameTime = -1;
		leftFrameTime = -1;
		currentTime = timestampMs;
		resumeTime = timestampMs * 1000;
		// Storing the target as the pause position lets syncPlayback's resume branch restart the
		// clock from it.
		lastTimestamp = resumeTime;
		if (isReady())
			pause();
		try
		{
			Thread.sleep(160);
		}
		catch (InterruptedException e) {}
		// The position is set again after the 160 ms wait, overwriting anything syncPlayback wrote
		// in the meantime.
		currentTime = timestampMs;
		resumeTime = timestampMs * 1000;
		startTime = -1;
		visualSurface.invalidate((int)timestampMs);
		// Audio players only take part in the seek when not encoding
		if (!encodingMode)
		{
			// The count is 3 when not encoding: the main player plus the two extractors, plus one
			// for each pass-through player. Example: with both pass-through players, 5 completions
			// are expected. When encoding, only the two extractors count.
			pendingSeeks = 3;
			if (firstAudioPlayer != null)
				pendingSeeks++;
			if (secondAudioPlayer != null)
				pendingSeeks++;
			audioPlayer.seekTo((int)timestampMs);
			if (firstAudioPlayer != null)
				firstAudioPlayer.seekTo((int)timestampMs);
			if (secondAudioPlayer != null)
				secondAudioPlayer.seekTo((int)timestampMs);
		}
		else
		{
			pendingSeeks = 2;
		}
		leftExtractor.seekTo((int)timestampMs);
		rightExtractor.seekTo((int)timestampMs);
	}
	
	@Override
	public void onSeekComplete(MediaProducerWrapper producer)
	{
		synchronized (seekLock)
		{
			if (!seekInProgress)
			{
				RtLog2.warn("RP-RT-Engine", "RTPlayer Ignoring seek complete from producer "+producer.getProducerType()+" as seek is not in progress");
			}
			// The count is decremented even when no seek is running, in which case the mismatch is
			// only logged.
			pendingSeeks--;
			RtLog2.debug("RP-RT-Engine", "RTPlayer Received seek complete from producer "+producer.getProducerType()+" seeks waiting to complete: "+pendingSeeks);
			if (pendingSeeks <= 0)
			{
				RtLog2.info("RP-RT-Engine", "RTPlayer Seeking complete");
				// The runnable finishes on the UI thread. seekInProgress stays true until it runs,
				// so seekTo keeps rejecting new seeks until then.
				activity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						synchronized (seekLock)
						{
							try
							{
								if (progressListener != null)
									progressListener.onPlaybackProgressUpdate(currentTime, duration);
								if (completionListener != null)
									completionListener.onSeekComplete(mediaProducer);
								seekInProgress = false;
								// Reset to zero as well, so extra late completions cannot leave
								// the count negative for the next seek.
								pendingSeeks = 0;
							}
							catch (Throwable e)
							{
								RtLog2.errorWithCause("RP-RT-Engine", "Error occured completing sync ", e);
								if (errorHandler != null)
									errorHandler.onError(mediaProducer, -2005, (int) currentTime);
							}
						}
					}
				});
			}
		}
	}

	@Override
	public void start()
	{
		// The wake lock is acquired before the base start.
		acquireWakeLock(wakeLock);
		super.start();
	}
	
	@Override
	public void stop()
	{
		// Releases the wake lock, then stops the composition directly without calling
		// super.stop().
		releaseWakeLock(wakeLock);
		stopComposition();
	}
}
