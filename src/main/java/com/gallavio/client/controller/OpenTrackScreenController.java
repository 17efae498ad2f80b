/*
 * Controls the screen for an opened audio track: it fills the detail panel from a storage record
 * and keeps a track-progress display refreshed once a second through an Android Handler.
 * showItemInfo builds parallel label and value vectors, so index i of one pairs with index i of
 * the other, and hands them to the screen if one is attached. The progress runnable reposts itself
 * while the player is active; reloadItem, attachScreen and restartProgressTimer start it, and
 * stopProgressTimer cancels it. The constructor removes this controller from connectivity-change
 * messages on the shared bus.
 */
package com.gallavio.client.controller;

import android.os.Handler;

import app.bus.MessageBus;
import app.mediametadata.MediaMetadataUtils;
import app.mediametadata.MetadataQuery;
import com.gallavio.client.collection.StorageAudioItem;
import com.gallavio.client.storage.Record;
import com.gallavio.network.ConnectivityChangeMessage;
import com.gallavio.util.Logger;
import com.gallavio.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Controller of the open track screen.
 */
public class OpenTrackScreenController extends BaseRemotePlayController {
	/**
	 * Linked maps keep insertion order, so details are listed as artist, album, duration, genre,
	 * number, file name, source, then size. Keys are record columns and values are localizer keys.
	 */
	private static final Map<String, String> primaryLabels = new LinkedHashMap<String, String>();
	private static final Map<String, String> secondaryLabels = new LinkedHashMap<String, String>();
	static {
		primaryLabels.put("trackArtist", "open_track_artist");
		primaryLabels.put("trackAlbum", "open_track_album");
		secondaryLabels.put("trackGenre", "open_track_genre");
		secondaryLabels.put("trackNumber", "open_track_number");
		secondaryLabels.put("name", "open_track_file_name");
		secondaryLabels.put("origin", "open_track_file_source");
	}

	/**
	 * Shows position and duration only while the player reports paused and a screen exists. It
	 * keeps rescheduling itself as long as the player is active, so the loop ends when playback
	 * stops.
	 */
	private final Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Show progress
			if (isPlayerPaused() && screen != null) {
				screen.updateTrackProgress(itemPlayer.getCurrentPosition(),
						itemPlayer.getDuration());
			}

			// Reschedule ourselves after 1 second
			if (progressHandler != null && itemPlayer.isActive()) {
				progressHandler.postDelayed(this, 1000);
			}
		}
	};

	private final Handler progressHandler = new Handler();
	private boolean playPostponed;

	public OpenTrackScreenController() {
		super();
		MessageBus.getInstance().removeHandler(
				ConnectivityChangeMessage.class, this);
	}

	private void addLabelEntry(Vector<String> labels, Vector<String> values,
			Record item, Map.Entry<String, String> entry) {

		String itemLabel = entry.getKey();
		String itemValue = entry.getValue();

		// Null columns add nothing, so both vectors stay the same length.
		int index = item.getColumnIndex(itemLabel);
		if (!item.isNull(index)) {
			String value = item.getString(index);

			// The source entry is skipped for omh items
			if (itemValue.equals("open_track_file_source")
					&& value.equals("omh")) {
				return;
			}

			labels.add(localizer.getString(itemValue));
			values.add(value);
		}
	}

	private void addDurationDetail(Vector<String> labels,
			Vector<String> values, Record item) {
		int index = item.getColumnIndex("trackDuration");
		if (!item.isNull(index)) {
			Long trackDuration = item.getLong(index);
			// Example: 125000 ms gives sec 5, padded to 05, and minutes 2; these replace ${S} and
			// ${M} in the localized template.
			if (trackDuration > 0) {
				String durationValue = localizer
						.getString("open_track_duration_value");
				long sec = (trackDuration / 1000) % 60;
				String secString = sec < 10 ? "0" + sec : "" + sec;
				String minString = String.valueOf(trackDuration / 1000 / 60);
				String desc = StringUtil.replaceAllOccurrences(durationValue,
						"${S}", secString);
				desc = StringUtil.replaceAllOccurrences(desc, "${M}", minString);
				values.add(desc);
				labels.add(localizer.getString("open_track_duration"));
			}
		}
	}

	private void addSizeDetail(Vector<String> labels, Vector<String> values,
			Record item) {
		Long itemSize = getItemSize(item);
		// Example: 1572864 bytes is 1.5 MiB and is formatted with two decimals as 1.50 before
		// replacing ${M}.
		if (itemSize > 0) {
			String sizeValue = localizer.getString("open_track_size_value");
			String sizeString = StringUtil.replaceAllOccurrences(sizeValue,
					"${M}", String.format("%1.2f",
							((float) itemSize / 1024 / 1024)));
			values.add(sizeString);
			labels.add(localizer.getString("open_track_size"));
		}
	}

	private static String postponedPlayMessage() {
		return "running postponed play";
	}

	private void runPostponedPlay() {
		Logger.traceWith("OpenTrackScreenController", () -> postponedPlayMessage());
		startProgressTimer();
	}

	private static String pasteOnlyCurrentPositionMessage() {
		return "Can paste item only on current position";
	}

	@Override
    protected boolean isZoomable() {
		return false;
	}

	/**
	 * Without an attached screen the start is queued as a pending task; otherwise playback and the
	 * progress timer start at once.
	 */
	@Override
	public void reloadItem() {
		super.reloadItem();
		if (screen == null) {
			addPendingTask(() -> runPostponedPlay());
		} else {
			startProgressTimer();
		}
	}

	/**
	 * Empty override, so this screen restarts no hide timer.
	 */
	@Override
    public void restartHideTimer() {
	}

	public void restartProgressTimer() {
		if (progressHandler != null) {
			// Removing first leaves at most one pending update from this call.
			progressHandler.removeCallbacks(progressUpdater);
			progressHandler.postDelayed(progressUpdater, 1000);
		}
	}

	public void seekTrack(int seconds) {
		Playback playback = itemPlayer.getPlayback();
		// Keeps the current item index and moves to the given number of seconds.
		itemPlayer.seekTo(playback.new Position(playback.getPosition().getIndex(), (long) seconds), 0);
	}

	@Override
	protected void showItemInfo(Record item) {
		Vector<String> labels = new Vector<String>();
		Vector<String> values = new Vector<String>();
		for (Map.Entry<String, String> entry : primaryLabels.entrySet()) {
			addLabelEntry(labels, values, item, entry);
		}

		// Duration
		addDurationDetail(labels, values, item);

		for (Map.Entry<String, String> entry : secondaryLabels.entrySet()) {
			addLabelEntry(labels, values, item, entry);
		}

		// Size
		addSizeDetail(labels, values, item);

		StorageAudioItem storageItem = new StorageAudioItem(item);
		String title = storageItem.getTitle();

		// For items not coming from omh the details are replaced by the relations
		try {
			Object itemOrigin = item.getValue(item
					.getColumnIndex("origin"));
			if (!"omh".equals(itemOrigin)) {
				List<MetadataQuery.QueryRow> relations = source.getAdapter(
						item).queryRelations(item, null, localizer);

				labels = new Vector<String>();
				values = new Vector<String>();
				for (MetadataQuery.QueryRow row : relations) {
					if ("name".equals(row.key)) {
						continue;
					}
					labels.add(row.value);
					values.add(row.extra);
				}
			}
		} catch (Exception e) {
		}

		if (screen != null) {
			screen.setDetails(title, getItemSize(item), labels, values,
					MediaMetadataUtils.isUploadStatusSix(item));
		}
	}

	private void startProgressTimer() {
		// Starts remote playback, then posts the first update one second later; an update already
		// posted is not cancelled here.
		playRemote();

		progressHandler.postDelayed(progressUpdater, 1000);
	}

	public void stopProgressTimer() {
		if (progressHandler != null) {
			progressHandler.removeCallbacks(progressUpdater);
		}
	}

	public boolean isPlayPostponed() {
		return playPostponed;
	}

	public void togglePlayPostponed() {
		playPostponed = !playPostponed;
	}

	@Override
	protected boolean confirmDeleteItem() {
		// Deletion is refused with a localized message while the track is paused or playing.
		if (isPlayerPaused() || isPlayerPlaying()) {
			controller.getConnectionManager().showMessage(screen,
					controller.getStorage()
							.getString("open_item_cannot_delete_track_being_played"));
			return false;
		}

		return super.confirmDeleteItem();
	}

	@Override
	public void attachScreen() {
		super.attachScreen();

		// Adds track progress update handlers
		progressHandler.postDelayed(progressUpdater, 1000);
	}

	@Override
	protected void updatePlaybackView(Playback.Position position) {
		// Only the current playback index recolors the icon, using a color chosen from the item
		// size; any other index is logged as an error.
		if (position.getIndex().equals(getPlaybackState().getIndex())) {
			screen.setColorAsImage(customization.getTrackIconColor(getItemSize(item)));
		} else {
			Logger.errorWith("OpenTrackScreenController", () -> pasteOnlyCurrentPositionMessage());
		}
	}
}
