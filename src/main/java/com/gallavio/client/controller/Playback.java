/*
 * Defines an ordered list of item locations with a current Position (an index plus a time in ms)
 * and a playback mode. Subclasses supply the items, size, getItem and removeItem; Position is an
 * inner class so its navigation wraps using the enclosing list's size. getCurrentItem caches the
 * item at the position and falls back to index 0 when the index is past the end. setMode notifies
 * the listener, and receiveMessage keeps the list in step with metadata bus messages by reloading
 * changed items and removing deleted ones.
 */
package com.gallavio.client.controller;

import app.plugins.SyncSource;
import com.gallavio.client.source.MetadataBusMessage;
import com.gallavio.client.source.MetadataMultipleOperationsBusMessage;
import com.gallavio.util.Logger;
import com.gallavio.util.bus.BusMessage;

public abstract class Playback {
	protected PlaybackListener listener;
	/**
	 * Per-instance marker with null index and time; it is the starting position and what
	 * findPosition returns when nothing matches.
	 */
	public final Position emptyPosition = new EmptyPosition();

	protected Position position = emptyPosition;
    protected PlaybackMode mode = PlaybackMode.UNDEFINED;

	/**
	 * Cache of the last item returned by getCurrentItem.
	 */
	private ItemLocation currentItem;


	protected Playback() {
	}

	public ItemLocation getCurrentItem() {
        // The cache is reused only when its id equals, and its source is the same object as, those
        // of the item at the current position.
        if(currentItem != null && currentItem.getId().equals(getItem(position).getId()) && currentItem.getItemSource() == getItem(position).getItemSource()) {
            return currentItem;
        }

		if(position == emptyPosition) return ItemLocation.EMPTY;

		if (size() == 0) return ItemLocation.EMPTY;


		// An index left past the end, for example 5 after the list shrinks to 3 items, is reset to
		// Position(0) with time 0.
		if (position.getIndex() >= this.size()) {
			position = new Position(0);
		}

		return currentItem = getItem(position);
	}

	public Long getPositionMs(){
		return position.getTimeMs();
	}

    public PlaybackMode getMode() {
        return mode;
    }

    @Override
    public boolean equals(Object other) {
		// Identity first; otherwise only an ItemLocationArrayPlayback can be equal, and it must
		// have the same size, the same current item object, the same time, and every item of this
		// list at the same index in the other.
		if(super.equals(other)) return true;
		if(other instanceof ItemLocationArrayPlayback) {
			ItemLocationArrayPlayback otherPlayback = (ItemLocationArrayPlayback) other;
			if (size() != otherPlayback.size()) return false;

			if (this.getCurrentItem() != otherPlayback.getCurrentItem()) return false;
			if (!this.getPositionMs().equals(otherPlayback.getPositionMs())) return false;

			for (ItemLocation location : getItems()) {
				Position myItemPosition = findPosition(location.getId(), location.getItemSource());
				Position otherItemPosition = otherPlayback.findPosition(location.getId(), location.getItemSource());
				if (!myItemPosition.getIndex().equals(otherItemPosition.getIndex())) return false;
			}
			return true;
		} else {
			return false;
		}
    }

	public Position getPosition() {
		return position;
	}

	/**
	 * Linear scan returning the first item matching both id and source; id must be non-null
	 * because equals is called on it.
	 */
	public Position findPosition(Long id, SyncSource itemSource) {
		ItemLocation[] locations = this.getItems();
		for (int idx = 0; idx < this.size(); idx++) {
			ItemLocation location = locations[idx];
			if (id.equals(location.getId()) && itemSource.equals(location.getItemSource())) {
				return new Position(idx);
			}
		}
		return emptyPosition;
	}

	public abstract ItemLocation[] getItems();

	/**
	 * True if at least one item has a local source; false for an empty list.
	 */
	public boolean anyItemMarkedPrimary() {
		ItemLocation[] locations = getItems();
		for(ItemLocation location : locations) {
			if(location.getLocation().hasLocalSource()) return true;
		}
		return false;
	}

	/**
	 * True if at least one item is remote-only; false for an empty list.
	 */
	public boolean anyItemMarkedSecondary() {
		ItemLocation[] locations = getItems();
		for(ItemLocation location : locations) {
			if(location.getLocation().isRemoteOnly()) return true;
		}
		return false;
	}

	public class Position {
		private Integer index;
		private Long timeMs;

		public Position(Integer index, Long timeMs) {
			this.index = index;
			this.timeMs = timeMs;
		}

		public Position(int index) {
			this.index = index;
			this.timeMs = 0l;
		}

		public Long getTimeMs() {
			return timeMs;
		}

		/**
		 * New positions start at time 0; with size 3, index 2 wraps to 0.
		 */
		public Position next() {
			if(this.isEmptyPosition()) return emptyPosition;        // empty
			else if ( this.isLast() ) return new Position(0);       // wrap around to the first
			else return new Position(index + 1);
		}

		public Position previous() {
			if(this.isEmptyPosition()) return emptyPosition;
			else if ( this.isFirst() ) return new Position(size() - 1);
			else return new Position(index - 1);
		}

		public Integer getIndex() {
			return index;
		}

		protected boolean isFirst() {
			return index == 0;
		}

		@Override
		public boolean equals(Object o) {
			if ((o instanceof Position) == false) return false;

			Position other = (Position) o;

			// Two empty positions are equal whatever their times; otherwise index and time must
			// both match, with null equal only to null.
			if (this.isEmptyPosition() && other.isEmptyPosition()) return true;

			boolean idxEquals;
			if (other.getIndex() != null) idxEquals = other.getIndex().equals(this.getIndex());
			else idxEquals = this.getIndex() == null;

			boolean timeMsEquals;
			if (other.getTimeMs() != null) timeMsEquals = other.getTimeMs().equals(this.getTimeMs());
			else timeMsEquals = this.getTimeMs() == null;

			return idxEquals && timeMsEquals;
		}

		protected boolean isLast() {
			// Uses >=, so an index beyond the end also counts as last and next() returns index 0.
			return index >= size() - 1;
		}

		public boolean isEmptyPosition() {
			// A position is empty exactly when its index is null, because a non-null index never
			// equals the empty marker's null index.
			return getIndex() != null ? getIndex().equals(emptyPosition.getIndex()) : true;
		}

		public void resetTime () {
			this.timeMs = 0l;
		}

		public String toString() {
			return "#" + index + " @ " + timeMs + "ms";
		}
	}

	protected class EmptyPosition extends Position {
		public EmptyPosition() {
			super(null, null);
		}
	};


	public abstract int size();


	public abstract ItemLocation getItem(Position position);
	public abstract boolean removeItem(Long id, SyncSource itemSource);

	/**
	 * Does nothing by default; subclasses may override it.
	 */
	public void reset() {
	}

    public enum PlaybackMode {
        UNDEFINED, PENDING, LOCAL_ONLY, LOCAL_AND_REMOTE
    }

	public void setModeListener(PlaybackListener listener) {
		if (Logger.isLoggable(3)) {
			Logger.trace("Playback", "setting playbackmodechangelistener to " + listener);
		}	
		this.listener = listener;
	}
	public void setPosition(Position position) {
		// Only the upper bound is checked: with size 3, index 3 throws and index 2 is accepted.
		if (position.getIndex() >= this.size()) {
			throw new IllegalArgumentException("Invalid position: " + position + " script size is " + size());
		}
		this.position = position;
	}
	public void setMode(PlaybackMode mode) {
        // The listener is called on every call, even when the mode is unchanged.
        this.mode = mode;

		if (this.listener != null) {
			this.listener.onPlayback(this);
		}
	}

	public void receiveMessage(BusMessage receivedMsg) {
		if(receivedMsg instanceof MetadataBusMessage) {
			MetadataBusMessage msg = (MetadataBusMessage) receivedMsg;
			// Operation type 1 reloads the item in place; when getItem returns ItemLocation.EMPTY
			// nothing is reloaded.
			if (msg.getOperationType() == 1){
				Position pos = this.findPosition((Long) msg.getKey(), msg.getSource());
				ItemLocation location = getItem(pos);
				if (location != ItemLocation.EMPTY) {
					if(Logger.isLoggable(2)) {
						Logger.debug("Playback", "Refreshing from DB the position of item " + location.getId());
					}
					location.reload();
				}
			} else if (msg.getOperationType() == 2){
				if(Logger.isLoggable(2)) {
					Logger.debug("Playback", "Removing the deleted item " + msg.getKey());
				}
				this.removeItem((Long) msg.getKey(), msg.getSource());
			}
		} else if (receivedMsg instanceof MetadataMultipleOperationsBusMessage) {
			MetadataMultipleOperationsBusMessage multipleMessage = (MetadataMultipleOperationsBusMessage) receivedMsg;
			// Each bundled message is handled as if it had arrived alone.
			for(MetadataBusMessage message : multipleMessage.getMessages()) {
				receiveMessage(message);
			}
		}
	}
}
