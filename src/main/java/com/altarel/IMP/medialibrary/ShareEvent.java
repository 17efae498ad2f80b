/*
 * Abstract media object for a share event. The event ID, date, note, type and flags are kept as
 * MediaProperty values through the inherited typed accessors, while the participant and entity
 * lists are plain fields. Subclasses supply the entity and shared counts and whether the share is
 * owned.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("WeakerAccess")
public abstract class ShareEvent extends MediaObject {

    public static final MediaProperty PROPERTY_EVENT_ID = new MediaProperty("EVENTID", 1L);
    public static final MediaProperty PROPERTY_SHARE_DATE = new MediaProperty("SHAREDATE", 1L);
    public static final MediaProperty PROPERTY_SHARE_NOTE = new MediaProperty("SHARENOTE", 1L);
    public static final MediaProperty PROPERTY_EVENT_TYPE = new MediaProperty("EVENTTYPE", 1L);
    public static final MediaProperty PROPERTY_EVENT_FLAGS = new MediaProperty("EVENTFLAGS", 1L);


    /**
     * Held by reference: setParticipants stores the caller's list and getParticipants returns it,
     * so both sides see later changes.
     */
    private List<ShareParticipant> participants = new ArrayList<>();
    private List<MediaEntity> mediaEntities = new ArrayList<>();

    public ShareEvent() {
        super();
    }

    public ShareEvent(long persistentID, boolean valid, PropertyMap cachedProperties, @NonNull PropertySet dirtyPropTable) {
        super(persistentID, valid, cachedProperties, dirtyPropTable);
    }


    public int getEventType(){
        return getValueForIntProperty(PROPERTY_EVENT_TYPE);
    }

    protected void setEventType(int eventType) {
        setValueForIntProperty(PROPERTY_EVENT_TYPE, eventType);
    }

	public void setEventId(String eventId) {
		setValueForStringProperty(PROPERTY_EVENT_ID, eventId);
	}

	public void setShareDate(Date date) {
		// A non-null date is stored only when doNotMoveBackDate returns non-null for it; a null
		// date always goes on to setValueForDateProperty.
		if (date != null && doNotMoveBackDate(date, PROPERTY_SHARE_DATE) == null) {
			return;
		}
		setValueForDateProperty(PROPERTY_SHARE_DATE, date);
	}

	/**
	 * Keeps the caller's list itself, without copying it.
	 */
	public void setMediaEntities(List<MediaEntity> mediaEntities) {
		this.mediaEntities = mediaEntities;
	}

	public void setShareNote(String shareNote) {
		setValueForStringProperty(PROPERTY_SHARE_NOTE, shareNote);
	}

	public int getFlags() {
		return getValueForIntProperty(PROPERTY_EVENT_FLAGS);
	}
    public Date getShareDate() {
        return getValueForDateProperty(PROPERTY_SHARE_DATE);
    }
    public final void setParticipants(List<ShareParticipant> participants) {
        this.participants = participants;
    }

	// Returns the event ID property.
	public String getShareNote() {
		return getValueForStringProperty(PROPERTY_EVENT_ID);
	}

    public final List<ShareParticipant> getParticipants() {
        return participants;
    }

    public abstract long getEntityCount();
    public abstract long getSharedCount();

    public boolean isFlagged() {
        // Tests only the lowest bit; flags 3 gives true, flags 2 gives false.
        return (getFlags() & 1) != 0;
    }

    public void setFlags(int flags) {
        setValueForIntProperty(PROPERTY_EVENT_FLAGS, flags);
    }

    public abstract boolean isShareOwned();

}
