package com.altarel.IMP.realtimes.engine;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import app.media4.RtLog2;

/**
 * Feeds the extracted story audio (16-bit PCM) into AVEncoderCore's audio encoder on its own
 * "AudioEncoder" thread, scaled by the section volume. stopAudio ends the stream; stopRecording
 * lets the queued work finish and ends the thread.
 */
public class AudioEncoder
{
	private final AVEncoderCore encoderCore;
	private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> new Thread(r, "AudioEncoder"));
	private volatile long lastTimestampUs;
	private boolean streamEnded;

	public AudioEncoder(AVEncoderCore encoderCore)
	{
		this.encoderCore = encoderCore;
	}

	public void submitFrame(byte[] pcm, final long timestampUs, float volume)
	{
		final byte[] frame = volume == 1f ? pcm : scale(pcm, volume);
		lastTimestampUs = timestampUs;
		execute(() -> encoderCore.fillAudioEncoder(frame, timestampUs, false));
	}

	public void requestDrain()
	{
		execute(() -> encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, false));
	}

	/** Marks the end of the audio stream and drains what the encoder still holds. */
	public void stopAudio()
	{
		execute(() -> {
			if (streamEnded) {
				return;
			}
			streamEnded = true;
			encoderCore.fillAudioEncoder(new byte[0], lastTimestampUs, true);
			encoderCore.drainEncoder(AVEncoderCore.EncoderType.audio, true);
		});
	}

	public void stopRecording()
	{
		stopAudio();
		thread.shutdown();
	}

	/** Returns false if the thread is still busy after timeoutMs or the wait was interrupted. */
	public boolean awaitStop(long timeoutMs)
	{
		try {
			return thread.awaitTermination(timeoutMs, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			RtLog2.warn("RP-RT-Engine", "Audio Encoder Waiting for stop interrupted!");
			return false;
		}
	}

	private void execute(Runnable work)
	{
		if (!thread.isShutdown()) {
			thread.execute(work);
		}
	}

	// Little-endian 16-bit samples, clamped after scaling.
	private static byte[] scale(byte[] pcm, float volume)
	{
		byte[] out = new byte[pcm.length];
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
			sample = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(sample * volume)));
			out[i] = (byte) sample;
			out[i + 1] = (byte) (sample >> 8);
		}
		return out;
	}
}
