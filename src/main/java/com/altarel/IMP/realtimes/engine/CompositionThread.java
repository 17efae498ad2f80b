/*
 * Runs a dedicated looper thread that owns the EglVisualSurface and carries out render commands
 * posted through its RenderHandler. A caller builds it for one of two outputs: window output with
 * a viewport listener, or a shared surface feeding a VideoEncoder. The caller starts it and calls
 * awaitStarted before using getRenderHandler. Handler messages are applied on this thread. A
 * shutdown message quits the looper, after which run releases the visual surface and, when
 * releaseOnExit is set, the window surface and its EglCore. The running flag, guarded by
 * startLock, ties together startup, shutdown and waitForQuit.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Looper;

import com.altarel.IMP.realtimes.RealTimesFilter;
import com.altarel.IMP.realtimes.RealTimesTransition;
import com.altarel.IMP.realtimes.compositor.TransitionTrack;
import com.altarel.IMP.realtimes.compositor.VisualTrackSection;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.realtimes.gles.EglVisualSurface;
import com.altarel.IMP.realtimes.gles.EglWindowSurface;
import com.altarel.transcoder.HelixVideoTranscoder;

import app.media4.PositionListener;
import app.media4.RtLog2;

public class CompositionThread extends Thread
{
	/**
	 * Created in run on this thread, so it binds to this thread's looper. It stays null until
	 * then, which is why callers must wait in awaitStarted first.
	 */
	private volatile RenderHandler renderHandler = null;

	private final Object startLock = new Object();
	private final Object surfaceLock = new Object();

	/**
	 * Guarded by startLock. It is true from just after renderHandler is set until run finishes,
	 * including when run fails.
	 */
	private boolean running = false;
	/**
	 * Guarded by surfaceLock. It is set once by onSurfaceCreated and never cleared here.
	 */
	private boolean surfaceReady = false;
	/**
	 * Picks which EglVisualSurface constructor run uses. Only the encoder constructor sets it.
	 */
	private boolean useSharedSurface = false;
	private EglWindowSurface windowSurface;
	private EglVisualSurface visualSurface;
	private VideoEncoder encoder;
	private int width;
	private int height;
	private final TransitionTrack compositorInput;
	private final HelixVideoTranscoder.Profile profile;
	/**
	 * When true, run releases the window surface and its EglCore after the looper quits. Both
	 * constructors default it to true.
	 */
	private boolean releaseOnExit;
	private EglVisualSurface.ViewportListener surfaceCallback;

	public CompositionThread(EglWindowSurface windowSurface, EglVisualSurface.ViewportListener surfaceCallback, int width, int height, HelixVideoTranscoder.Profile profile, TransitionTrack compositorInput)
	{
		this.windowSurface = windowSurface;
		this.width = width;
		this.height = height;
		this.compositorInput = compositorInput;
		this.profile = profile;
		this.releaseOnExit = true;
		this.surfaceCallback = surfaceCallback;
	}

	/**
	 * Shared-surface variant: the visual surface is built with the encoder instead of a viewport
	 * listener.
	 */
	public CompositionThread(EglWindowSurface windowSurface, VideoEncoder encoder, int width, int height, HelixVideoTranscoder.Profile profile, TransitionTrack compositorInput)
	{
		this.useSharedSurface = true;
		this.windowSurface = windowSurface;
		this.encoder = encoder;
		this.width = width;
		this.height = height;
		this.compositorInput = compositorInput;
		this.profile = profile;
		this.releaseOnExit = true;
	}

	/**
	 * This and the other methods that touch visualSurface need run to have created it first. They
	 * are meant to run after awaitStarted, normally dispatched by RenderHandler on this thread.
	 */
	protected void releaseSurface()
	{
		visualSurface.clearSurface(windowSurface);
	}

	protected void setVisible(int visible)
	{
		visualSurface.redraw(visible != 0, false);
	}

	protected void onSurfaceChanged(int width, int height)
	{
		RtLog2.debug("RP-RT-Engine", "Composition Thread -> surfaceChanged " + width + "x" + height);
	}

	public void setFilter(RealTimesFilter filter)
	{
		visualSurface.setFilter(filter);
	}

	public void setTransition(RealTimesTransition transition)
	{
		visualSurface.setTransition(transition);
	}

	/**
	 * Holds CompositionEngine.instanceLock so the swap-interval change and the texture upload do
	 * not interleave with other holders of that lock.
	 */
	protected void extractPhoto(PhotoExtractor task)
	{
		synchronized (CompositionEngine.instanceLock)
		{
			windowSurface.setSwapInterval(false);
			task.uploadTexture();
		}
	}

	protected void finishEncoder(RTEncoder encoder)
	{
		encoder.stopRecorders();
	}


	protected void setSections(SectionUpdate sections)
	{
		visualSurface.renderFrame(sections);
	}

	protected void applySource(SourceUpdate sources)
	{
		sources.source.onPosition(sources.sourceTimeUs);
	}

	public void setOverlay(Object overlay)
	{
		visualSurface.saveFrame(overlay);
	}

	public void setReleaseOnExit(boolean releaseOnExit)
	{
		this.releaseOnExit = releaseOnExit;
	}

	public RenderHandler getRenderHandler()
	{
		return renderHandler;
	}

	protected void extractPhotoAt(int slot)
	{
		synchronized (CompositionEngine.instanceLock)
		{
			windowSurface.setSwapInterval(false);
			PhotoExtractor.deleteTexture(slot);
		}
	}

	protected void applySections(SectionUpdate sections)
	{
		visualSurface.dropFrames(sections.timeUs, sections.fromStart, sections.toEnd, sections.startSection, sections.endSection);
	}

	public EglVisualSurface getVisualSurface()
	{
		return visualSurface;
	}

	/**
	 * Reached through RenderHandler on this thread, so myLooper is this thread's looper.
	 * quitSafely lets messages already due run before Looper.loop returns in run. Does nothing
	 * once running is false.
	 */
	protected void onShutdown()
	{
		synchronized (startLock)
		{
			if (!running)
				return;
		}

		RtLog2.debug("RP-RT-Engine", "Composition thread shutdown");
		Looper.myLooper().quitSafely();
	}

	/**
	 * Textures are created before surfaceReady is published, so a thread released from
	 * awaitSurfaceCreated sees them already made.
	 */
	public void onSurfaceCreated()
	{
		RtLog2.debug("RP-RT-Engine", "Composition Thread -> surfaceCreated");

		visualSurface.createTextures();
		synchronized (surfaceLock)
		{
			surfaceReady = true;
			surfaceLock.notify();
		}
	}

	/**
	 * Blocks the caller until onSurfaceCreated has run. Interrupts are swallowed and the wait
	 * resumes.
	 */
	public void awaitSurfaceCreated()
	{
		synchronized (surfaceLock)
		{
			while (!surfaceReady)
			{
				try
				{
					surfaceLock.wait();
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}
	}

	@Override
	public void run()
	{
		try
		{
			// Must come before creating renderHandler, whose Handler binds to the looper prepared
			// here.
			Looper.prepare();
			if (this.useSharedSurface)
				visualSurface = new EglVisualSurface(windowSurface, encoder, width, height, compositorInput, profile);
			else
				visualSurface = new EglVisualSurface(windowSurface, width, height, compositorInput, profile, this.surfaceCallback);

			renderHandler = new RenderHandler(this);

			// running is published only after renderHandler exists, so getRenderHandler is
			// non-null once awaitStarted returns.
			synchronized (startLock)
			{
				running = true;
				startLock.notify();
			}
			// Blocks here, processing messages, until onShutdown quits the looper.
			Looper.loop();
			RtLog2.debug("RP-RT-Engine", "Composition thread looper quit");

			// The visual surface is released while the EGL context is still current; only then is
			// the context detached from this thread.
			visualSurface.release();
			if (windowSurface != null && windowSurface.getEglCore() != null)
				windowSurface.getEglCore().makeNothingCurrent();
			else
				RtLog2.error("RP-RT-Engine", "Warning! Did not succeed to make current surface not current!");

			if (releaseOnExit)
			{
				RtLog2.debug("RP-RT-Engine", "Starting to release EGL resources...");
				// A failure while releasing the window surface is only logged, so the EglCore
				// release below still happens.
				try
				{
					windowSurface.setSwapInterval(false);
					EglCore.checkEglError("MakeDisplayCurrent");
					windowSurface.release();
					EglCore.checkEglError("DisplaySurfaceRelease");
				}
				catch (Exception e)
				{
					RtLog2.warn("RP-RT-Engine", "Failed to make OutputSurface current when releasing");
				}
				windowSurface.getEglCore().release();
				RtLog2.debug("RP-RT-Engine", "EGL resources released...");
			}
		}
		catch (Throwable e)
		{
			RtLog2.error("RP-RT-Engine", "Error in CompositionThread Main Method!");
			e.printStackTrace();
		}
		finally
		{
			// Reset in finally so waitForQuit and onShutdown see the thread as stopped even after
			// an error.
			synchronized (startLock)
			{
				running = false;
			}
		}
	}

	/**
	 * Blocks until run has set running. Interrupts are swallowed.
	 */
	public void awaitStarted()
	{
		synchronized (startLock)
		{
			while (!running)
			{
				try
				{
					startLock.wait();
				}
				catch (InterruptedException ignored)
				{
				}
			}
		}
	}

	/**
	 * Polls running every 50 ms and gives up after about 2500 ms, roughly 50 sleeps. If the thread
	 * is still running then, it logs an error and returns anyway.
	 */
	public void waitForQuit()
	{
		long start = System.currentTimeMillis();
		do
		{
			synchronized (startLock)
			{
				if (!running)
					break;
			}
			RtLog2.debug("RP-RT-Engine", "Waiting for compositionThread to quit...");

			try
			{
				Thread.sleep(50);
				long tookFinish = Math.abs(System.currentTimeMillis() - start);
				if (tookFinish > 2500)
				{
					RtLog2.error("RP-RT-Engine", "Error while waiting for compositionThread to quit!");
					break;
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
		while (true);
	}


	/**
	 * A class to update the sources
	 */
	public static class SourceUpdate
	{
		/**
		 * Position to hand to source.onPosition when applySource runs on the composition thread.
		 */
		public final PositionListener source;
		public final long sourceTimeUs;


		public SourceUpdate(PositionListener source, long sourceTimeUs)
		{
			this.source = source;
			this.sourceTimeUs = sourceTimeUs;
		}
	}

	/**
	 * A class to update the sections
	 */
	public static class SectionUpdate
	{
		/**
		 * setSections passes the update whole to renderFrame, while applySections unpacks these
		 * fields into dropFrames.
		 */
		public final long timeUs;
		public final boolean fromStart;
		public final boolean toEnd;
		public final VisualTrackSection startSection;
		public final VisualTrackSection endSection;


		public SectionUpdate(long timeUs, boolean fromStart, boolean toEnd, VisualTrackSection startSection, VisualTrackSection endSection)
		{
			this.timeUs = timeUs;
			this.fromStart = fromStart;
			this.toEnd = toEnd;
			this.startSection = startSection;
			this.endSection = endSection;
		}
	}
}
