package com.altarel.IMP.activity.gallery;

import android.graphics.Color;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.realtimes.RealTimesMediaItems;
import com.altarel.IMP.ui.view.ImageView;

import java.util.ArrayList;
import java.util.Objects;

import app.media4.PlaceholderBitmaps;
import app.resources.DrawableIds;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import resources.StringIds;

/**
 * The adapter for the music recycler view items.
 */
public class StoryMusicAdapter extends RecyclerView.Adapter {
	/**
	 * This indexes audioItems, which includes the add command row. It is 0 when no track matches,
	 * so the first row is highlighted.
	 */
	private int selectedPosition = 0;
	/**
	 * This is the row showing the remove button. NO_POSITION means the adapter is not in delete
	 * mode.
	 */
	private int deletePosition = RecyclerView.NO_POSITION;
	private final ArrayList<AudioSelectionItem> audioItems;
	private final StoryAudioItemClickListener audioTrackListener;
	private final DeleteAudioTrackListener deleteAudioTrackListener;
	private final View.OnClickListener mOnItemClickedListener;
	private final View.OnLongClickListener longClickListener;

	/**
	 * Creates the adapter for music selections.
	 *
	 * @param mediaItems list of all audio media items used for the main music selection.
	 * @param selectedTrackGpid which track (if any) is selected.
	 * @param listener the listener, should not be null.
	 */
	public StoryMusicAdapter(ArrayList<MediaItem> mediaItems, String selectedTrackGpid, StoryAudioItemClickListener listener) {
		audioTrackListener = listener;
		deleteAudioTrackListener = new DeleteAudioTrackListener() {
			@Override
			public void onDeleteAudioItem(@NonNull AudioSelectionItem audioItem) {
				// Delete mode is cleared without a refresh. Redrawing the list is left to whatever
				// the deletion callback does.
				exitTrackDeletionMode(false);

				listener.onAudioDeleted(audioItem.getMediaItem());
			}
		};
		mOnItemClickedListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (listener == null) {
					return;
				}

				// The order matters. A command row always runs the command. Any other click made
				// while in delete mode only leaves delete mode. Only then does a click select a
				// track.
				AudioSelectionItem tag = (AudioSelectionItem) view.getTag();
				if (tag.itemType.isCommand()) {
					listener.onAddAudioCommandClick();
					exitTrackDeletionMode(true);
				} else if (deletePosition != RecyclerView.NO_POSITION && audioItems.indexOf(tag) == deletePosition) {
					exitTrackDeletionMode(true);
				} else if (deletePosition != RecyclerView.NO_POSITION) {
					exitTrackDeletionMode(true);
				} else if (getSelectedItem() != tag && tag.getItemType().isAudio()) {
					listener.onAudioSelected(tag.getMediaItem());
				}
			}
		};
		longClickListener = new View.OnLongClickListener() {
			public boolean onLongClick(View view) {
				if (listener == null) {
					return false;
				}

				AudioSelectionItem tag = (AudioSelectionItem) view.getTag();
				if (tag.getItemType().isAudio()) {
					// indexOf uses the default identity equals, so this finds this exact row
					// object.
					deletePosition = audioItems.indexOf(tag);
					// A full refresh is needed because every audio row hides its edit button while
					// in delete mode.
					notifyDataSetChanged();
				}
				// The long press is consumed even on the command row, so no click follows it.
				return true;
			}
		};
		// audioItems must be built before getIndexForGpid, which scans it.
		audioItems = createItems(mediaItems);
		selectedPosition = getIndexForGpid(selectedTrackGpid);
	}

	/**
	 * Takes the incoming list of media items and creates the corresponding selection items with the
	 * add command where appropriate (more than 1 item = after the first, otherwise at the end).
	 *
	 * @param mediaItems list of all incoming audio media items.
	 * @return the new list, will be neither null nor empty.
	 */
	@NonNull
	private ArrayList<AudioSelectionItem> createItems(@NonNull ArrayList<MediaItem> mediaItems) {
		ArrayList<AudioSelectionItem> items = new ArrayList<>();

		for (MediaItem item : mediaItems) {
			items.add(new AudioSelectionItem(item));
		}

		// The add command is always present
		if (items.size() > 1) {
			// Add the add command to position 1 (after first)
			items.add(1, AudioSelectionItem.createAddAudioCommand());
		} else {
			// Add the add command to the end
			items.add(AudioSelectionItem.createAddAudioCommand());
		}

		return items;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.layoutAudioItem, parent, false);
		view.setOnClickListener(mOnItemClickedListener);
		view.setOnLongClickListener(longClickListener);
		return new AudioItemHolder(view, audioTrackListener, deleteAudioTrackListener);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		AudioItemHolder item = (AudioItemHolder) holder;
		AudioSelectionItem audioItem = audioItems.get(position);
		item.itemView.setTag(audioItem);
		// This must be set before bind, which reads it. Only the long-pressed real track gets the
		// button, and never the silent track.
		item.mShowRemoveButton = deletePosition == position && audioItem.getItemType() == AudioItemType.AUDIO && !RealTimesMediaItems.isSilentAudio(audioItem.getMediaItem().getGlobalPersistentID());
		if (audioItem.getItemType().isCommand()) {
			item.bindCommand(audioItem, DrawableIds.drawableAddAudio, StringIds.rstr_add_audio);
		} else {
			// While any row is in delete mode, every track row hides its edit button.
			item.bind(audioItem, selectedPosition == position, deletePosition != RecyclerView.NO_POSITION);
		}
	}

	@Override
	public int getItemCount() {
		return audioItems.size();
	}

	public int getSelectedPosition() {
		return selectedPosition;
	}

	/**
	 * Gets the index for the provided track gpid.
	 *
	 * @param gpid can be null.
	 * @return will always be >= 0, 0 if not found or not specified.
	 */
	public int getIndexForGpid(String gpid) {
		int index = 0;

		if (gpid != null) {
			for (int i = 0; i < audioItems.size(); i++) {
				AudioSelectionItem item = audioItems.get(i);

				// Command rows are skipped because their media item is null.
				if (!item.itemType.isCommand() && gpid.equals(item.getMediaItem().getGlobalPersistentID())) {
					return i;
				}
			}
		}

		return index;
	}

	/**
	 * Causes the adapter to recalculate its state based on the new set of data.
	 *
	 * @param mediaItems list of all media items, should not be null.
	 * @param selectedGpid which single track (if any) is selected.
	 */
	public void updateData(ArrayList<MediaItem> mediaItems, String selectedGpid) {
		// The list is refilled in place because audioItems is final. deletePosition is left as it
		// is.
		audioItems.clear();
		audioItems.addAll(createItems(mediaItems));
		selectedPosition = getIndexForGpid(selectedGpid);
		notifyDataSetChanged();
	}

	/**
	 * Exits the track deletion mode.
	 *
	 * @param notify true if the adapter's contents should be notified, otherwise false.
	 */
	private void exitTrackDeletionMode(boolean notify) {
		// The adapter is notified only when delete mode was actually active.
		if (deletePosition != RecyclerView.NO_POSITION) {
			deletePosition = RecyclerView.NO_POSITION;
			if (notify) {
				notifyDataSetChanged();
			}
		}
	}

	/**
	 * Gets the current selected item if there is one, otherwise gets null.
	 *
	 * @return null if not defined.
	 */
	private AudioSelectionItem getSelectedItem() {
		if (audioItems != null && audioItems.size() > selectedPosition) {
			return audioItems.get(selectedPosition);
		}

		return null;
	}

	/**
	 * The interface for the item click callbacks.
	 */
	public interface StoryAudioItemClickListener {
		void onAudioSelected(@NonNull MediaItem mediaItem);
		void onAudioDeleted(@NonNull MediaItem mediaItem);
		void onEditAudio(@NonNull MediaItem mediaItem);
		void onAddAudioCommandClick();
	}

	/**
	 * Handler for when the X button on a track is clicked.
	 */
	private interface DeleteAudioTrackListener {
		/**
		 * Handles deletion of the audio item.
		 *
		 * @param audioItem should not be null.
		 */
		void onDeleteAudioItem(@NonNull AudioSelectionItem audioItem);
	}

	/**
	 * The audio types known to this adapter for use in displaying and selecting items.
	 */
	public enum AudioItemType {
		AUDIO,
		COMMAND_ADD_AUDIO;

		public boolean isAudio() {
			return this == AUDIO;
		}

		public boolean isCommand() {
			// Any type other than AUDIO counts as a command, so a new type is treated as a command
			// by default.
			return this != AUDIO;
		}
	}

	/**
	 * The item being held within each audio entry in the recycler view, the audio item type is
	 * either a track or one of the commands.  Is immutable.
	 */
	private static class AudioSelectionItem {
		private final AudioItemType itemType;
		private final MediaItem mediaItem;

		public AudioSelectionItem(@NonNull MediaItem mediaItem) {
			this(mediaItem, AudioItemType.AUDIO);
		}

		public static AudioSelectionItem createAddAudioCommand() {
			return new AudioSelectionItem(null, AudioItemType.COMMAND_ADD_AUDIO);
		}

		private AudioSelectionItem(MediaItem mediaItem, AudioItemType itemType) {
			this.mediaItem = mediaItem;
			this.itemType = itemType;
		}

		public AudioItemType getItemType() {
			return itemType;
		}

		public MediaItem getMediaItem() {
			return mediaItem;
		}
	}

	/**
	 * The view holder for the audio item.
	 */
	public static final class AudioItemHolder extends RecyclerView.ViewHolder {
		private final TextView mTextView;
		private final ImageView mImageView;
		private final ImageView mImageArtwork;
		private final ImageButton mRemoveAudioItem;
		private final ImageButton mEditAudioItem;
		private final View mSelectedOverlay;
		private final StoryAudioItemClickListener audioTrackListener;
		private final DeleteAudioTrackListener deleteAudioTrackListener;
		private AudioSelectionItem item;
		private boolean mShowRemoveButton;

		public AudioItemHolder(View view, StoryAudioItemClickListener audioListener, DeleteAudioTrackListener deleteTrackListener) {
			super(view);
			view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			audioTrackListener = audioListener;
			deleteAudioTrackListener = deleteTrackListener;
			mTextView = (TextView) view.findViewById(ResourceIds.idTitle);
			mImageView = (ImageView) view.findViewById(ResourceIds.idAudioBackground);
			mImageArtwork = (ImageView) view.findViewById(ResourceIds.idAudioArtwork);
			mSelectedOverlay = view.findViewById(ResourceIds.idSelectedOverlay);
			mRemoveAudioItem = (ImageButton) view.findViewById(ResourceIds.idRemoveAudio);
			mEditAudioItem = (ImageButton) view.findViewById(ResourceIds.idEditAudio);
			mImageView.setContentMode(3);
			mEditAudioItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// item is whatever was bound last, because this holder is reused across rows.
					if (item != null && item.getItemType().isAudio()) {
						audioTrackListener.onEditAudio(item.getMediaItem());
					}
				}
			});
			mRemoveAudioItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (item != null) {
						deleteAudioTrackListener.onDeleteAudioItem(item);
					}
				}
			});
		}

		/**
		 * Binds the provided audio selection item to this UI.  A command must not be passed.
		 *
		 * @param audioItem not null.
		 * @param selected true if this audio item is selected.
		 * @param deleteMode true if the adapter is in delete mode.
		 */
		public void bind(@NonNull AudioSelectionItem audioItem, boolean selected, boolean deleteMode) {
			item = audioItem;
			MediaItem mediaItem = audioItem.getMediaItem();
			boolean isSilence = RealTimesMediaItems.isSilentAudio(mediaItem.getGlobalPersistentID());
			// Every view is set on both branches so a recycled row does not keep artwork or
			// colours from a previous track.
			if (isSilence) {
				mImageView.setPlaceholderImage(null);
				mImageView.setBackgroundColor(Color.BLACK);
				mImageArtwork.setImageURL(null);
				mImageArtwork.setImageResource(DrawableIds.drawableSilentAudio);
			} else {
				mImageView.setPlaceholderImage(PlaceholderBitmaps.getShadowImage());
				mImageView.setBackgroundColor(PlaceholderBitmaps.pickColor(Objects.hashCode(mediaItem.getGlobalPersistentID())));
				mImageArtwork.setImageURL(mediaItem.getArtworkURL());
			}
			mTextView.setText(mediaItem.getTitle());
			mSelectedOverlay.setVisibility(selected ? View.VISIBLE : View.GONE);
			mRemoveAudioItem.setVisibility(mShowRemoveButton ? View.VISIBLE : View.GONE);
			// The edit button appears only on the selected, non-silent track, and only when no
			// remove button or delete mode is showing.
			mEditAudioItem.setVisibility(selected && !mShowRemoveButton && !isSilence && !deleteMode ? View.VISIBLE : View.GONE);
		}

		/**
		 * Binds the provided command to this UI.  The audio item type must be a command.
		 *
		 * @param audioItem not null.
		 * @param imageResourceId the command resource identifier.
		 * @param titleResourceId the command title resource identifier.
		 */
		public void bindCommand(@NonNull AudioSelectionItem audioItem, int imageResourceId, int titleResourceId) {
			item = audioItem;

			mImageView.setPlaceholderImage(null);
			mImageView.setBackgroundColor(Color.BLACK);
			mImageArtwork.setImageURL(null);
			mImageArtwork.setImageResource(imageResourceId);
			mTextView.setText(titleResourceId);
			mSelectedOverlay.setVisibility(View.GONE);
			mRemoveAudioItem.setVisibility(View.GONE);
			mEditAudioItem.setVisibility(View.GONE);
		}
	}
}
