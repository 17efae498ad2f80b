/*
 * Drains the video encoder on its own looper thread. The constructor starts that thread and blocks
 * until its handler exists. queueFrame posts at most one pending drain request at a time.
 * requestStop posts a final drain that signals end of stream and quits the looper, and awaitStop
 * blocks until that final drain has finished. startLock guards startup and handler publication;
 * queueLock guards stop completion.
 */
package com.altarel.IMP.realtimes.engine;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import app.media4.RtLog2;

public class VideoEncoder implements Runnable
{
	private final Object queueLock = new Object();
	private final Object startLock = new Object();

	private volatile EncoderHandler handler;
	private AVEncoderCore encoderCore;

	private boolean ready;
	private boolean running;
	/**
	 * Counts the 2 ms sleeps in queueFrame and is read only for the log at stop.
	 */
	private int waitCount = 0;

	/**
	 * Blocks the caller until run has published the handler, so queueFrame and requestStop work as
	 * soon as construction returns.
	 */
	public VideoEncoder(AVEncoderCore encoderCore)
	{
		RtLog2.debug("RP-RT-Engine", "VideoEncoder: startRecording()");
		this.encoderCore = encoderCore;

		synchronized (startLock)
		{
			if (running)
			{
				RtLog2.warn("RP-RT-Engine", "VideoEncoder thread already running");
				return;
			}
			running = true;
			new Thread(this, "VideoEncoder").start();
			while (!ready)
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

	@Override
	public void run()
	{
		Looper.prepare();

		synchronized (startLock)
		{
			handler = new EncoderHandler(this);
			ready = true;
			startLock.notify();
		}


		Looper.loop();

		RtLog2.debug("RP-RT-Engine", "Video Encoder thread exiting");
		synchronized (startLock)
		{
			running = false;
			ready = false;
			handler = null;
		}

	}

	private static class EncoderHandler extends Handler
	{
		private WeakReference<VideoEncoder> encoderRef;

		public EncoderHandler(VideoEncoder encoder)
		{
			encoderRef = new WeakReference<>(encoder);
		}

		@Override
		public void handleMessage(Message inputMessage)
		{
			int what = inputMessage.what;

			VideoEncoder encoder = encoderRef.get();
			if (encoder == null)
			{
				RtLog2.warn("RP-RT-Engine", "Video Encoder Handler.handleMessage: encoder is null");
				return;
			}

			switch (what)
			{
				case 2: // encode
					encoder.handleEncode();
					break;
				case 1: // stop
					encoder.handleStop();
					// After quitSafely, run exits and clears handler and ready, so later
					// queueFrame calls return without posting.
					Looper.myLooper().quitSafely();
					break;
				default:
					throw new RuntimeException("Unhandled msg what=" + what);
			}
		}
	}

	private void handleStop()
	{
		RtLog2.debug("RP-RT-Engine", "Video Encoder handle StopRecording");
		// true asks for the end-of-stream drain. running is then cleared and any thread waiting in
		// awaitStop is woken.
		encoderCore.drainEncoder(AVEncoderCore.EncoderType.video, true);
		synchronized (queueLock)
		{
			running = false;
			RtLog2.info("RP-RT-Engine", "Total video encoder queue waits (2ms): " + waitCount);
			RtLog2.info("RP-RT-Engine", "Stop video encoding completed");
			queueLock.notifyAll();
		}
	}

	private void handleEncode()
	{
		encoderCore.drainEncoder(AVEncoderCore.EncoderType.video, false);
	}

	/**
	 * Frames are dropped before the thread is ready. Otherwise the caller sleeps 2 ms at a time
	 * while a drain message is still queued, so at most one drain waits and the caller is held to
	 * the encoder thread's pace.
	 */
	public void queueFrame()
	{
		EncoderHandler h;
		synchronized (startLock)
		{
			if (!ready)
				return;
			h = handler;
		}

		while (h.hasMessages(2))
		{
			try
			{
				waitCount++;
				Thread.sleep(2, 0);
			}
			catch (InterruptedException ignored)
			{
			}
		}

		h.sendMessage(h.obtainMessage(2));
	}

	/**
	 * timeoutMs <= 0 waits without limit. Otherwise it makes one timed wait and returns false if
	 * running is still set, e.g. awaitStop(500) returns false when handleStop has not finished
	 * within 500 ms. An interrupt also returns false.
	 */
	public boolean awaitStop(final long timeoutMs)
	{
		synchronized (queueLock)
		{
			while (running)
			{
				try
				{
					if (timeoutMs <= 0)
						queueLock.wait();
					else
					{
						queueLock.wait(timeoutMs);
						if (running)
						{
							RtLog2.warn("RP-RT-Engine", "Video Encoder Waiting for stop elapsed allowed acceptable period");
							return false;
						}
					}
				}
				catch (InterruptedException e)
				{
					RtLog2.warn("RP-RT-Engine", "Video Encoder Waiting for stop interrupted!");
					return false;
				}
			}
			return true;
		}
	}

	/**
	 * Uses handler directly, so it must be called while the encoder thread is alive. The stop
	 * message is queued behind any pending drain.
	 */
	public void requestStop()
	{
		RtLog2.debug("RP-RT-Engine", "Video Encoder Sending StopRecording message");
		handler.sendMessage(handler.obtainMessage(1));
	}
}
