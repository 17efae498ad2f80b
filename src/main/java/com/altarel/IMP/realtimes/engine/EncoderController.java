/*
 * Drives one offline encode of a Composition. start builds an EGL context on demand, creates an
 * RTEncoder with the stored watermark settings, registers this object for its callbacks and
 * prepares it. onPrepared then starts the encoder, and playback callbacks forward start and
 * progress to the EncoderListener. Completion, unless it follows a retry, reports an EncodeResult
 * and then tears down the encoder and EGL state. Encoder errors raise a single retry-or-cancel
 * dialog: retry restarts with a fresh EGL context, and any other choice reports a
 * CompositionException.
 */
package com.altarel.IMP.realtimes.engine;

import android.app.Activity;
import android.opengl.GLES20;

import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.CompositionException;
import com.altarel.IMP.realtimes.gles.EglCore;
import com.altarel.IMP.ui.viewcontroller.OptionDialogController;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.realtimes.StoryPlayer;

import java.io.File;
import java.lang.ref.WeakReference;

import app.media4.MediaCompletionListener;
import app.media4.MediaErrorListener;
import app.media4.PlaybackListener;
import app.media4.PrepareListener;
import app.media4.RtLog2;
import app.resources.ResourceIds2;

public class EncoderController implements PrepareListener, PlaybackListener, MediaErrorListener, MediaCompletionListener
{
	/**
	 * Held weakly, so the activity handed to RTEncoder is null if it has already been collected.
	 */
	private final WeakReference<Activity> activityRef;
	private Composition composition;
	private EncoderListener listener;
	private EglCore eglCore;
	private RTEncoder encoder;
	private File outputFile;
	private File tempFile;
	/**
	 * Cleared by stopEncoder(true), which also drops eglCore, so the next start creates a new
	 * context.
	 */
	private boolean eglReady = false;
	private final Object stateLock = new Object();
	private boolean enabled = true;
	private String watermarkText;
	private StoryPlayer.StoryWatermarkPosition watermarkPosition;
	private long watermarkTime;
	/**
	 * Guarded by stateLock. It is true while an error dialog is up, so later errors are absorbed.
	 */
	private boolean errorShown;
	/**
	 * Set when the user picks retry. The next onCompletion is then swallowed and clears it.
	 */
	private boolean retrying;

	public EncoderController(Composition composition, File outputFile, File tempFile, EncoderListener listener, Activity activity)
	{
		this.activityRef = new WeakReference<>(activity);
		this.composition = composition;
		this.listener = listener;
		this.outputFile = outputFile;
		this.tempFile = tempFile;
		this.errorShown = false;
		this.retrying = false;
	}

	private void startEncoder()
	{
		// Refuses to run while an encoder exists, so stopEncoder must run before any restart.
		if (encoder != null || composition == null)
		{
			RtLog2.error("RP-RealTimes", "Cannot start encoder init");
			return;
		}

		if (!eglReady)
			initEgl();

		Activity activity = activityRef.get();
		encoder = new RTEncoder(outputFile, tempFile, eglCore, composition, activity);
		encoder.setWatermarkEnabled(enabled);
		// Watermark values are read only here, so setWatermark after start affects only the next
		// encoder.
		if (enabled)
			encoder.setWatermark(watermarkText, watermarkTime, watermarkPosition);

		// This controller is registered for every listener the encoder takes. prepare leads to
		// onPrepared, which starts encoding.
		encoder.setOptions(this);
		encoder.setProgressListener(this);
		encoder.setSource(this);
		encoder.setEventListener(this);
		encoder.prepare();
	}

	private void initEgl()
	{
		if (eglReady)
			return;

		// Built at most once until stopEncoder(true) clears eglReady.
		eglCore = new EglCore(null, 3);
		GLES20.glDisable(GLES20.GL_DEPTH_TEST);
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		EglCore.checkGlError("Main Activity EGL check");

		eglReady = true;
	}

	public void setWatermark(String text, long duration, StoryPlayer.StoryWatermarkPosition position)
	{
		this.watermarkText = text;
		this.watermarkTime = duration;
		this.watermarkPosition = position;
	}

	/**
	 * Stops and releases the current encoder, and does nothing when there is none. all=true also
	 * forgets the EGL context, so the next start builds another.
	 */
	public void stopEncoder(boolean all)
	{
		if (encoder == null)
			return;

		encoder.stop();
		encoder.release();
		if (all)
		{
			eglReady = false;
			eglCore = null;
		}
		encoder = null;
	}

	/**
	 * Repeating the current value is ignored. Otherwise a live encoder gets the change
	 * immediately.
	 */
	public void setEnabled(boolean enabled)
	{
		if (this.enabled == enabled)
			return;

		this.enabled = enabled;
		if (encoder != null)
			encoder.setWatermarkEnabled(enabled);
	}

	public void start()
	{
		if (composition == null)
			return;

		startEncoder();
	}

	@Override
	public void onPrepared(MediaProducerWrapper producer, boolean b)
	{
		if (encoder != null)
			encoder.start();
	}

	@Override
	public void onPlaybackStarted(boolean useMotionVideoAsBackgroundAudio)
	{
		if (listener != null)
		{
			RTEncoder encoder = this.encoder;
			listener.onStarted(encoder.getDuration());
		}
	}

	@Override
	public void onRecordingProgressUpdate(int percent)
	{

	}

	@Override
	public void onPlaybackProgressUpdate(long time, long duration)
	{
		if (listener != null)
			listener.onProgress(time, duration);

	}

	@Override
	public void onCompletion(MediaProducerWrapper completedProducer)
	{
		// One completion after a retry is skipped. Otherwise the duration comes from the completed
		// producer, which is cast to RTEncoder.
		if (!retrying)
		{
			if (listener != null)
			{
				RTEncoder encoder = (RTEncoder) completedProducer.getProducer();
				EncodeResult result = new EncodeResult(outputFile, encoder.getDuration());
				listener.onFinished(result, null);
			}
			stopEncoder(true);
		}
		else
			retrying = false;
	}

	@Override
	public void onPlaybackPaused()
	{

	}

	@Override
	public void onPlaybackStopped(boolean reset)
	{

	}

	@Override
	public void onPlaybackSizeUpdate(int newWidth, int newHeight)
	{

	}

	@Override
	public boolean onError(MediaProducerWrapper producer, final int what, final long extra)
	{
		RtLog2.error("RP-RealTimes", "Error has occured in composition encoder MPW=" + producer.getProducerType() + " What=" + what + " Extra=" + extra);
		// Checked and set under stateLock so concurrent errors open only one dialog. Every path
		// returns true.
		synchronized (stateLock)
		{
			if (errorShown)
				return true;
			errorShown = true;
		}

		int resId = ResourceIds2.encoderErrorTitle;
		int cancelResId = ResourceIds2.encoderErrorCancel;
		int retryResId = ResourceIds2.encoderErrorRetry;
		int messgResId = ResourceIds2.encoderErrorMessage;

		ViewController.PresentationCompletionHandler completionHandler = new ViewController.PresentationCompletionHandler()
		{
			@Override
			public void viewControllerDidFinishPresentation(ViewController viewController, int actionResultIndex)
			{
				// Index 1 stops and restarts the encode with a fresh EGL context. Any other index
				// ends it with a CompositionException carrying what and extra.
				if (actionResultIndex == 1)
				{
					RtLog2.warn("RP-RealTimes", "Retrying encoding...");
					retrying = true;
					stopEncoder(true);
					startEncoder();
				}
				else
				{
					RtLog2.warn("RP-RealTimes", "Encoding failed because of encoder internal error!");
					if (listener != null)
					{
						CompositionException exception = new CompositionException("RealTimesCompositionEncoder", what, extra);
						listener.onFinished(null, exception);
					}
					stopEncoder(true);
				}

				// Cleared only after the choice is handled, so errors raised while the dialog was
				// open stay absorbed.
				synchronized (stateLock)
				{
					errorShown = false;
				}
			}
		};
		OptionDialogController.showListFromResources(resId, cancelResId, retryResId, messgResId, null, completionHandler);

		return true;
	}

	public interface EncoderListener
	{
		void onStarted(long videoDurationMs);

		void onProgress(long total, long completion);

		void onFinished(EncodeResult file, Throwable error);
	}

	public static final class EncodeResult
	{
		private final File outputFile;
		private final long durationMs;

		public EncodeResult(File outputFile, long durationMs)
		{
			this.durationMs = durationMs;
			this.outputFile = outputFile;
		}

		public long getDurationMs()
		{
			return durationMs;
		}
	}
}
