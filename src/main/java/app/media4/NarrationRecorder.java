/*
 * Records microphone narration as a series of numbered temp files and then turns them into one
 * audio file next to the track's first section. Each prepare() aims a MediaRecorder at a fresh
 * temp path, start() begins capture, pause() stops that part and prepares the next, and save()
 * stops and joins every part into the destination. The prepared, recording and joined flags carry
 * state between these calls: start() needs a successful prepare(), and save() is meant to come
 * last. Before joining, release() and cancel() delete the temp parts; after joining, cancel()
 * deletes the joined file instead.
 */
package app.media4;

import android.media.MediaPlayer;
import android.media.MediaRecorder;

import com.altarel.IMP.realtimes.compositor.AudioTrack;
import com.altarel.IMP.realtimes.compositor.AudioTrackSection;
import com.altarel.IMP.realtimes.compositor.TrackSection;
import com.altarel.IMP.realtimes.engine.AudioExtractor;
import com.altarel.IMP.realtimes.engine.MediaProducerWrapper;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NarrationRecorder implements com.altarel.IMP.realtimes.engine.AudioDevice, ProgressCallback, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

	// DEFINES
	private static final String kTrace = "RP-RT-Engine";
	/**
	 * Suffix that marks narration parts; deleteTempFiles matches on it alone, so it removes every
	 * file with this ending in the temp directory.
	 */
	private static final String kNarrationTempFileExt = ".vnr.tmp";

	// VARIABLES
	private int partCount = 0;
	private File directory;
	private File tempDirectory;
	private String fileName;
	private String baseName;
	/**
	 * Set once joinParts finishes; from then on joinParts returns early, release() keeps the
	 * output and cancel() deletes the destination rather than temp parts.
	 */
	private boolean joined = false;
	private MediaRecorder recorder;
	private boolean prepared;
	/**
	 * True only between a successful start() and the next stopRecorder(); isReady() reports it.
	 */
	private boolean recording;
	/**
	 * Passed to the listeners as the producer argument of their callbacks.
	 */
	private MediaProducerWrapper mediaProducer = new MediaProducerWrapper(this);

	private PrepareListener preparedListener;
	private MediaErrorListener errorListener;
	private MediaCompletionListener narrationListener;


	public NarrationRecorder(AudioTrack track) {
		TrackSection audioTrackSection = (AudioTrackSection) track.getSections().get(0);
		File src = new File(audioTrackSection.getPath());

		this.directory = src.getParentFile();
		this.tempDirectory = AppConfigHolder.getAppConfig().getTempDirectory(ApplicationState.getInstance().getApplicationContext(), true);
		this.fileName = src.getName();
		// The base name is the source name up to its first dot, so voice.m4a gives voice; the name
		// must contain a dot or substring throws.
		this.baseName = src.getName().substring(0, src.getName().indexOf('.'));
	}

	private void deleteTempFiles() {
		File[] files = tempDirectory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(kNarrationTempFileExt);
			}
		});

		for (File file : files) {
			file.delete();
		}
	}

	/**
	 * joinParts rebuilds paths for indices 1 through partCount with the same pattern, so partCount
	 * must end up as the highest index handed out here.
	 */
	private String nextTempFilePath() {
		// generate the next temp file path
		partCount = IMPUtil.nextFileIndex(baseName, kNarrationTempFileExt, tempDirectory);
		// For base name voice and index 3 this gives tempDirectory/voice3.vnr.tmp.
		return tempDirectory.getAbsolutePath() + '/' + baseName + partCount + kNarrationTempFileExt;
	}

	/**
	 * MediaRecorder.stop() throws a RuntimeException when no valid audio was captured, for
	 * instance right after start; it is swallowed so pause and save can go on, and both flags are
	 * cleared either way.
	 */
	private void stopRecorder () {
		if (recording) {
			try {
				recorder.stop();
			} catch (RuntimeException e) {

			}
		}
		recording = false;
		prepared = false;
	}

	private void joinParts() {
		// Nothing to do when no part was ever prepared or the parts were already joined.
		if (partCount < 1 || joined) {
			RtLog2.warn(kTrace, "Audio Recorder - No files to join");
			return;
		}

		// join on destination
		String dest = directory.getAbsolutePath() + '/' + this.fileName;

		final ArrayList<String> tmpFiles = new ArrayList<String>();

		for (int i = 1; i <= partCount; i++) {
			tmpFiles.add(tempDirectory.getAbsolutePath() + '/' + this.baseName + i + kNarrationTempFileExt);
		}

		// A single part is copied as is; two or more go through AudioExtractor.mergeAudioFiles in
		// index order.
		if (tmpFiles.size() == 1) {
			String singleTmpFile = tmpFiles.get(0);
			IMPUtil.copyFile(singleTmpFile, dest);
		} else {
			// combine them together
			AudioExtractor.mergeAudioFiles(dest, tmpFiles);
		}

		// delete all temp files
		deleteTempFiles();
		
		this.joined = true;

		RtLog2.info(kTrace, "Audio Recorder Joined " + this.partCount + " recording parts together");
	}

	@Override
	public void release() {
		// Releasing first frees the native recorder; cancel() then deletes the unjoined parts, so
		// narration that was never saved is discarded.
		if (recorder != null) recorder.release();
		prepared = false;
		recorder = null;

		if (!joined)
		{
			cancel();
		}
	}

	@Override
	public boolean isReady() {
		// Readiness means actively recording, not just prepared.
		return recording;
	}

	@Override
	public void prepare() {
		if (recorder == null)
			recorder = new MediaRecorder();

		// MediaRecorder needs the source set before the output format, and the encoder and output
		// settings after it, all before prepare().
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		// Each call takes a new part index, so every prepare, including the one inside pause(),
		// starts a new part file.
		recorder.setOutputFile(nextTempFilePath()); // sets to the next iteration of the recording
		recorder.setAudioSamplingRate(44100);
		recorder.setAudioEncodingBitRate(96000);

		try {
			recorder.prepare();
			prepared = true;
		} catch(IllegalStateException exception) {
			prepared = false;
			exception.printStackTrace();
		} catch(IOException exception) {
			prepared = false;
			exception.printStackTrace();
		}

		// The listener learns the outcome through the flag, so a failed prepare is reported here
		// rather than thrown.
		if (preparedListener != null)
			preparedListener.onPrepared(mediaProducer, prepared);
	}

	@Override
	public void pause() {
		RtLog2.debug(kTrace, "Audio Recorder Pause requested");
		stopRecorder();
		// reset() returns the recorder to its initial state so prepare() can configure it again
		// with the next part's path.
		recorder.reset();
		prepare(); // prepare for the next recording
	}

	@Override
	public void onProgress(long position) {

	}

	@Override
	public void resume() {

	}

	@Override
	public void setEventListener(MediaCompletionListener listener) {
		this.narrationListener = listener;
	}

	@Override
	public void setRenderer(SeekCompletionListener listener) {

	}

	@Override
	public void setSource(MediaErrorListener listener) {
		this.errorListener = listener;
	}

	@Override
	public void seekTo(int millis) {
		throw new RuntimeException("This method is not allowed on current implementation!");
	}

	@Override
	public void setOptions(PrepareListener listener) {
		this.preparedListener = listener;
	}

	public void cancel() {
		// clean up temp files
		RtLog2.debug(kTrace, "Audio Recorder Narration cancelled... cleaning up");
		// After joining, the parts are already gone, so cancel removes the joined destination file
		// instead.
		if (joined) {
			String dest = directory.getAbsolutePath() + '/' + this.fileName;
			File destFile = new File(dest);
			destFile.delete();
		} else {
			deleteTempFiles();
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {

	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {

	}

	/**
	 * Returns the maximum absolute amplitude that is sampled by the recorder. Meant to be called
	 * periodically while the recording is in progress.
	 */
	public int getMaxAmplitude() {
		if (recorder != null && prepared) {
			return recorder.getMaxAmplitude();
		}

		// -1 means there is no prepared recorder to sample.
		return -1;
	}

	/**
	 * Stops recording and merge all recording parts (files) together.
	 * This should be the final function called after all recording is complete.
	 */
	public void save() {
		RtLog2.debug(kTrace, "Audio Recorder Saving narration...");
		// Stopping first finishes writing the current part so joinParts reads complete files.
		stop();
		joinParts();
	}

	@Override
	public void start() {
		RtLog2.debug(kTrace, "Audio Recorder Start requested");
		// Without a successful prepare() the error listener gets code -7001 and the recorder is
		// not started.
		if (!prepared) {
			if (errorListener != null)
				errorListener.onError(mediaProducer, -7001, 0L);

			return;
		}

		recorder.start();
		recording = true;
	}

	@Override
	public void stop() {
		RtLog2.debug(kTrace, "Audio Recorder Stop requested");
		stopRecorder();
	}

}
