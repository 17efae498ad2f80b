/*
 * Plays single tracks through an Android MediaPlayer, remembering which Record is loaded so that a
 * repeat request resumes instead of reloading. startPlayback either resumes the loaded track at
 * the playback's stored position, or discards the native instance, sets the new data source and
 * starts an asynchronous prepare. onPrepared then starts playback if the player is still active
 * and the callback belongs to the current instance. The player field is swapped for a fresh
 * instance after several kinds of failure, and callbacks compare their argument with it to ignore
 * stale instances. pause writes the native position back into the shared playback that
 * startPlayback reads.
 */
package app.music;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;

import app.plugins.SyncSource;

import com.gallavio.android.controller.ItemPlayer2;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;
import com.gallavio.util.Logger;

import java.io.IOException;

public class EmbeddedMediaPlayer extends ItemPlayer2
	implements MediaPlayer.OnPreparedListener,
			MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {

	/**
	 * Listener supplied by the caller; createPlayer installs it, rather than this object, as the
	 * completion listener of every native player it creates.
	 */
	private final OnCompletionListener completionListener;

	/**
	 * The current native instance. It is replaced when a failure forces release and re-creation,
	 * and callbacks compare their MediaPlayer argument against it to tell stale instances apart.
	 */
	private MediaPlayer player;

	/**
	 * Record of the track loaded into the player; null means nothing is loaded, so the next
	 * startPlayback loads from scratch. It is cleared on load failures and by stopForGood.
	 */
	private TrackIdentity trackIdentity;

	public EmbeddedMediaPlayer (Controller controller, SyncSource syncPlugin, OnCompletionListener completionListener) {
		// Starts with status -2, the same value stopForGood restores.
		super(controller, syncPlugin, -2);
		this.completionListener = completionListener;
		player = createPlayer();
	}

	/**
	 * Builds a native player tagged as music media, with this object handling the prepared and
	 * error events.
	 */
	private MediaPlayer createPlayer() {
		Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getRecreatingMessage);
		MediaPlayer player = new MediaPlayer();
		Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getCompletionListenerMessage);
		player.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(completionListener);
		player.setOnErrorListener(this);
		return player;
	}

	private static String getTrackPositionErrorMessage() {
		return "Failed to retrieve track position";
	}

	private static String getAbortedMessage() {
		return "Playback was aborted during preparation";
	}

	private static String getAlreadyPausedMessage() {
		return "Native media player is already in pause";
	}

	private static String getAlreadyPlayingMessage() {
		return "The native player is playing, nothing to do";
	}

	private static String getBrokenPlayerMessage() {
		return "The native player was broken and it is not ready to play yet";
	}

	private static String getCompletionListenerMessage() {
		return "setting completion listener";
	}

	private static String getDirtyStatusMessage() {
		return "Native media player in dirty status";
	}

	private static String getIllegalArgumentMessage(IllegalArgumentException e) {
		return "Illegal argument exception from player " + e;
	}

	private static String getIllegalStateMessage(IllegalStateException e) {
		return "Illegal state exception from player " + e.getMessage();
	}

	private static String getIoErrorMessage(IOException e) {
		return "I/O error while playing file: " + e.getMessage();
	}

	private static String getNativeCompletionMessage() {
		return "Completion of track by native media player";
	}

	private static String getNativeErrorMessage(int what, int extra) {
		return "Error " + what + ", " + extra + " in native media player, resetting it!";
	}

	private static String getNoContextMessage() {
		return "No context, or null urlOrPath, unable to play";
	}

	private static String getNotStartingMessage() {
		return "Not starting";
	}

	private static String getNullifyMessage() {
		return "Nullifying all listeners of the native player";
	}

	private static String getOnPreparedMessage() {
		return "onPrepared";
	}

	private static String getOtherInstanceCompletionMessage() {
		return "Completion of track by another instance of the native media player";
	}

	private static String getPauseErrorMessage() {
		return "Error while trying to pause the track";
	}

	private static String getPausingMessage() {
		return "Pausing play";
	}

	private static String getPickingMessage() {
		return "Picking the track";
	}

	private static String getPlayerChangedMessage() {
		return "Native media player in use has changed";
	}

	private static String getPreparingMessage() {
		return "Preparing the player";
	}

	private static String getRecreatingMessage() {
		return "Recreating player";
	}

	private static String getReleaseErrorMessage() {
		return "Unable to release player";
	}

	private static String getReleasingMessage() {
		return "Releasing the native player";
	}

	private static String getResetAndReleaseMessage() {
		return "resetAndRelease";
	}

	private static String getResetErrorMessage() {
		return "Unable to reset player";
	}

	private static String getResettingMessage() {
		return "Resetting the native player";
	}

	private static String getSameTrackMessage() {
		return "It's still the same track as before";
	}

	private static String getSetDataSourceErrorMessage() {
		return "Cannot set data source, trying to stop and recreate the media player";
	}

	private static String getStopForGoodMessage() {
		return "stopForGood";
	}

	private static String getStopPreviousMessage() {
		return "Stopping play of the previous track";
	}

	private String getPositionSetMessage() {
		return "Playback position set to " + getPlayback().getPosition();
	}

	private String getRequestedPositionMessage() {
		return "Position requested: " + getPlayback().getPosition();
	}

	private String getResumeMessage() {
		return "Resuming play from position " + player.getCurrentPosition();
	}

	private String getStoppingMessage() {
		return "Stopping player " + player + " @ " + player.getCurrentPosition();
	}

	/**
	 * Static, so it acts on whatever instance is passed, including a stale one from a callback. It
	 * resets only a looping or playing player, then releases it; each step's IllegalStateException
	 * is logged and swallowed so release is still attempted, and the listeners are cleared at the
	 * end whatever happened.
	 */
	private static void releasePlayer(MediaPlayer player) {
		Logger.traceWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getResetAndReleaseMessage);
		try {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getResettingMessage);
			if (player.isLooping() || player.isPlaying()) {
				player.reset();
			}
		}
		catch (IllegalStateException e) {
			Logger.errorWithCause("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getResetErrorMessage, e);
		}
		try {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getReleasingMessage);
			player.release();
		}
		catch (IllegalStateException e) {
			Logger.errorWithCause("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getReleaseErrorMessage, e);
		}
		finally {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getNullifyMessage);
			player.setOnPreparedListener(null);
			player.setOnCompletionListener(null);
			player.setOnErrorListener(null);
			player.setOnBufferingUpdateListener(null);
			player.setOnVideoSizeChangedListener(null);
		}
	}

	/**
	 * Pause the playback. The current position is maintained, so that the
	 * playback can resume.
	 */
	@Override
	public boolean pause() {
		// Returns true only when the native player was playing and got paused.
		boolean ret = false;
		try {
			if (player.isPlaying()) {
				Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getPausingMessage);
				player.pause();
				// Copies the native position into the shared playback under the current track
				// index, so a later startPlayback for the same track can compare it with the
				// native position; skipped when the playback is empty.
				Integer currentTrack = getPlayback().getPosition().getIndex();
				if(getPlayback().size() > 0) {
					try {
						// Set  position
						getPlayback().setPosition(getPlayback().new Position(currentTrack, (long) player.getCurrentPosition()));
					} catch (IllegalArgumentException e) {
						Logger.errorWithCause("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getPauseErrorMessage, e);
					}
				}
				Logger.debugWith("EmbeddedMediaPlayer", this::getPositionSetMessage);
				ret = true;
			}
			else {
				Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getAlreadyPausedMessage);
				ret = false;
			}
		}
		catch (IllegalStateException e) {
			// The most likely reason why this occurs is when the media player
			// is in a dirty status, and we need to reset it in order to reuse
			// it.
			Logger.errorWithCause("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getDirtyStatusMessage, e);
			// Releases the native instance; the field is not replaced here.
			releasePlayer(player);
		}
		finally {
			// Status stays 0 if it was 0; any other value becomes -2, whether or not the pause
			// happened.
			if (getStatus() == 0) {
				setStatusOnly(0);
			}
			else {
				setStatusOnly(-2);
			}
		}
		return ret;
	}

	@Override
	public void onPlaybackChanging() {
		// playback is a superclass field; it is reset only when one is set.
		if (playback != null) {
			playback.reset();
		}
	}

	@Override
	public void release() {
		// Releases without replacing the field, so later calls reach the released instance.
		if (player != null) {
			releasePlayer(player);
		}
	}

	@Override
	public void onTrackChanged(int index) {
		// Rewinds the native player, then stores the position it reports for the current track
		// index in the playback.
		player.seekTo(0);
		Integer currentTrack = getPlayback().getPosition().getIndex();
		long currTime = player.getCurrentPosition();
		getPlayback().setPosition(getPlayback().new Position(currentTrack, currTime));
	}

	@Override
	protected boolean startPlayback(String urlOrPath, String itemKey, Context context, Runnable cancelDownload, boolean encodeUrl, Record item) {
		// Missing context or address fails early, leaving player, identity and status untouched.
		if (context == null || urlOrPath == null) {
			Logger.errorWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getNoContextMessage);
			return false;
		}

		// If we are asked to play the same track as before
		if (trackIdentity != null && trackIdentity.matches(item)) {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getSameTrackMessage);
			try {
				// Let's try to play again, if we are not already playing
				if (player.isPlaying()) {
					Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getAlreadyPlayingMessage);
					setStatusOnly(2);
				}
				else {
					Logger.info("EmbeddedMediaPlayer", this::getResumeMessage);
					Logger.info("EmbeddedMediaPlayer", this::getRequestedPositionMessage);
					// Resume rule comparing native and stored positions: equal and zero means
					// nothing has played, so it does not start; equal and nonzero starts in place;
					// different seeks first. Example: stored 42000 ms, native 0, so it seeks to
					// 42000 and starts.
					if (player.getCurrentPosition() == getPlayback().getPosition().getTimeMs()) {
						if (player.getCurrentPosition() == 0) {
							Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getNotStartingMessage);
						} else {
							player.start();
							setStatusOnly(2);
						}
					} else {
						player.seekTo(getPlayback().getPosition().getTimeMs().intValue());
						player.start();
						setStatusOnly(2);
					}
				}
				// Returns true without touching the data source, since the track is already
				// loaded.
				return true;
			} catch (IllegalStateException e) {
				// The native player was broken, recreate it and prepare the track again
				Logger.errorWithCause("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getBrokenPlayerMessage, e);
				// The fresh player is empty, so control falls through to load the same track again
				// while keeping trackIdentity.
				releasePlayer(player);
				player = createPlayer();
			}
		} else {
			// This is not the same track as before, let's try to stop the
			// player and get it ready to play the new track
			if (trackIdentity != null) {
				Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getStopPreviousMessage);
				releasePlayer(player);
				player = createPlayer();
			}
			trackIdentity = new TrackIdentity(item);
		}

		// Optionally encode the last path segment
		String url;
		if (encodeUrl) {
			url = urlOrPath.substring(0, urlOrPath.lastIndexOf("/") + 1) + Uri.encode(urlOrPath.substring(urlOrPath.lastIndexOf("/") + 1));
		} else {
			url = urlOrPath;
		}

		// toPlayableUri is a superclass helper that also receives the item key.
		Uri itemPath = ItemPlayer2.toPlayableUri(url, itemKey, context);
		try {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getPickingMessage);

			// One retry with a fresh player; a second IllegalStateException falls to the outer
			// catch.
			try {
				player.setDataSource(context, itemPath);
			} catch (IllegalStateException e) {
				Logger.errorWithCause("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getSetDataSourceErrorMessage, e);
				releasePlayer(player);
				player = createPlayer();
				player.setDataSource(context, itemPath);
			}

			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getPreparingMessage);
			// Status 1 is set before the asynchronous prepare, and onPrepared starts playback
			// later; returning true means only that preparation began.
			setStatusOnly(1);
			player.prepareAsync();
			return true;
		} catch (IOException e) {
			// Each failure clears trackIdentity so a repeat request reloads rather than taking the
			// resume path, and sets status 0; only the I/O case also runs cancelDownload, when one
			// is given.
			Logger.errorWith("EmbeddedMediaPlayer", () -> getIoErrorMessage(e));
			trackIdentity = null;
			setStatusOnly(0);
			if (cancelDownload != null) {
				cancelDownload.run();
			}
			return false;
		} catch (IllegalStateException e) {
			Logger.errorWith("EmbeddedMediaPlayer", () -> getIllegalStateMessage(e));
			trackIdentity = null;
			setStatusOnly(0);
			return false;
		} catch (IllegalArgumentException e) {
			Logger.errorWith("EmbeddedMediaPlayer", () -> getIllegalArgumentMessage(e));
			trackIdentity = null;
			setStatusOnly(0);
			return false;
		}
	}

	@Override
	public int getDuration() {
		// -1 when no track is loaded or the record has no readable duration.
		return trackIdentity != null ? trackIdentity.getDuration() : -1;
	}

	@Override
	public int getCurrentPosition() {
		// Any Throwable is logged and reported as position 0.
		try {
			return player.getCurrentPosition();
		} catch (Throwable t) {
			Logger.errorWithCause("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getTrackPositionErrorMessage, t);
		}
		return 0;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Only the current instance is released; completions from replaced instances are only
		// logged.
		if (mp == player) {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getNativeCompletionMessage);
			releasePlayer(mp);
		}
		else {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getOtherInstanceCompletionMessage);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Releases whichever instance failed, even a stale one, and sets status 0; returning true
		// tells MediaPlayer the error is handled, so it does not also call the completion
		// listener.
		Logger.errorWith("EmbeddedMediaPlayer", () -> getNativeErrorMessage(what, extra));
		setStatusOnly(0);
		releasePlayer(mp);
		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Logger.traceWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getOnPreparedMessage);

		// isActive comes from the superclass; when it is false the prepared player is left idle
		// and status stays as it was.
		if (!isActive()) {
			Logger.info("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getAbortedMessage);
			return;
		}

		// A prepare can finish after the field has been replaced; only the current instance is
		// started.
		if (mp == player) {
			setStatusOnly(1);
			player.start();
			setStatusOnly(2);
		}
		else {
			Logger.debugWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getPlayerChangedMessage);
		}
	}

	/**
	 * Stop the previous track and will be not able to play it until it is not
	 * reinitialized from the beginning
	 */
	public boolean stopForGood() {
		// Stops, then releases. If stop throws, release is skipped and false is returned; either
		// way the finally block clears trackIdentity and sets status -2, so the next startPlayback
		// loads from scratch.
		Logger.traceWith("EmbeddedMediaPlayer", EmbeddedMediaPlayer::getStopForGoodMessage);
		try {
			Logger.debugWith("EmbeddedMediaPlayer", this::getStoppingMessage);
			player.stop();
			releasePlayer(player);
			return true;
		} catch (IllegalStateException e) {
			return false;
		} finally {
			trackIdentity = null;
			setStatusOnly(-2);
		}
	}

	/**
	 * Identifies a loaded track by the name, size and item_etag fields of its Record, and lazily
	 * caches its trackDuration field.
	 */
	private static class TrackIdentity {

		/**
		 * -1 marks the value as unread; a failed read leaves it at -1, so the next call tries
		 * again.
		 */
		private int duration = -1;
		public Record item;

		TrackIdentity(Record item) {
			this.item = item;
		}

		int getDuration() {
			if (duration == -1) {
				try {
					duration = item.getNumberField(item.getFieldIndex("trackDuration")).intValue();
				} catch (Exception ignored) {
				}
			}
			return duration;
		}

		String getEtag(Record item) {
			int eTagIndex = item.getFieldIndex("item_etag");
			String eTag = item.getStringField(eTagIndex);
			return eTag;
		}

		String getName(Record item) {
			int nameIndex = item.getFieldIndex("name");
			String name = item.getStringField(nameIndex);
			return name;
		}

		Long getSize(Record item) {
			int eTagIndex = item.getFieldIndex("size");
			Long size = item.getLongField(eTagIndex);
			return size;
		}

		/**
		 * Null on both sides counts as equal and one null as different; a null record never
		 * matches.
		 */
		boolean sameEtag(Record item1, Record item2) {
			if (item1 == null || item2 == null) {
				return false;
			}
			String tag1 = getEtag(item1);
			String tag2 = getEtag(item2);
			if (tag1 != null && tag2 != null) {
				return tag1.equals(tag2);
			} else {
				return (tag1 == null && tag2 == null);
			}
		}

		/**
		 * Has no null check for the records; matches rules those out before calling it.
		 */
		boolean sameName(Record item1, Record item2) {
			String name1 = getName(item1);
			String name2 = getName(item2);
			if (name1 != null && name2 != null) {
				return name1.equals(name2);
			} else {
				return (name1 == null && name2 == null);
			}
		}

		boolean sameSize(Record item1, Record item2) {
			if (item1 == null || item2 == null) {
				return false;
			}
			Long size1 = getSize(item1);
			Long size2 = getSize(item2);
			if (size1 != null && size2 != null) {
				return size1.equals(size2);
			} else {
				return (size1 == null && size2 == null);
			}
		}

		/**
		 * Compares name, then size, then etag, stopping at the first mismatch.
		 */
		boolean matches(Record item) {
			return this.item != null && item != null && sameName(this.item, item) && sameSize(this.item, item)
																										&& sameEtag(this.item, item);
		}
	}
}
