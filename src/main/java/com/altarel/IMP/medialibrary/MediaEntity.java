package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.media4.DeviceManager;
import app.media4.RtLog2;

/**
 * Base media related object.
 */
public abstract class MediaEntity extends MediaObject {
    private static final String TAG = "RP-MediaLibrary";

    /**
     * All bits are set, so as a mask it matches any flag combination.
     */
    public static final int FLAGS_ANY = -1;

    public static final int SHARE_DURATION_NOT_RESTRICTED = 0;

    /**
     * Share states are single bits of the share-state property and may be combined.
     */
    public static final int SHARE_STATE_UNKNOWN        = 0x00;
    public static final int SHARE_STATE_MINE           = 0x01;
    public static final int SHARE_STATE_BY_ME          = 0x02;
    public static final int SHARE_STATE_TO_ME          = 0x04;
    public static final int SHARE_STATE_TO_ME_AS_ROOT  = 0x08;
    public static final int SHARE_STATE_PUBLIC         = 0x10;

    /**
     * Covers every share-state bit above (0x01 to 0x10), plus three higher bits that no constant
     * here uses.
     */
    public static final int SHARE_STATE_ANY            = 0xFF;

    /**
     * These are 1 << 8 and 1 << 9, and the flag bits below must not reuse them.
     */
    public static final int FLAGS_SCREENSHOT           = 0x100;
    public static final int FLAGS_TITLE_UNEDITABLE     = 0x200;

    /**
     * Each flag holds its own bit of the flags property. Bits 3, 5 to 13 and 15 to 24 are taken
     * across this list, so a new flag needs a free bit.
     */
    public static final int FLAGS_WAS_AUTO_INSERTED            = 1 << 3;
    public static final int FLAGS_ANALYSED                     = 1 << 12;
    public static final int FLAGS_EDITED                       = 1 << 13;
    public static final int FLAGS_FEATURED                     = 1 << 15;
    public static final int FLAGS_GROUP_PREMIUM			   = 1 << 16;
    public static final int FLAGS_FACES                        = 1 << 17;
    public static final int FLAGS_ITEM_LOCAL_TRANSIENT         = 1 << 18;
    public static final int FLAGS_NOTIFIED                     = 1 << 20;
    public static final int FLAGS_HIDDEN                       = 1 << 19;
    public static final int FLAGS_PREVIEW                      = 1 << 23;
    public static final int FLAGS_FUZZY_CANDIDATE              = 1 << 22;
    public static final int FLAGS_ZERO_RATED                   = 1 << 21;
    public static final int FLAGS_DEFAULT_ITEM                 = 1 << 5;
    // Media was auto-titled
    public static final int FLAGS_AUTO_GENERATED_DATE_TITLE      = 1 << 6;
    // Location name of media was auto-generated
    public static final int FLAGS_AUTO_GENERATED_LOCATION_TITLE  = 1 << 7;
    // Media has an auto-generated title/name
	public static final int FLAGS_AUTO_GENERATED_TITLE  = FLAGS_AUTO_GENERATED_DATE_TITLE
			| FLAGS_AUTO_GENERATED_LOCATION_TITLE;

	// Group flags
	public final static int FLAGS_GROUP_AWAY_FROM_HOME  = 1 << 10;
	public final static int FLAGS_GROUP_TRIP            = 1 << 11;
	public final static int FLAGS_GROUP_FLASHBACK		= 1 << 24;

    public static final char SEARCH_STRING_KEYWORD_SEPARATOR                      = ' ';

    /**
     * Property that holds the persistent ID of the entity.
     */
    public static final MediaProperty PROPERTY_PERSISTENT_ID        = new MediaProperty("PERSISTENTID", 0x00000008L);

    /**
     * Property that holds the global persistent ID of the entity.
     */
    public static final MediaProperty PROPERTY_GLOBAL_PERSISTENT_ID = new MediaProperty("GLOBALPERSISTENTID", 0x00000004L);

    /**
     * Property that holds the title of the entity.
     */
    public static final MediaProperty PROPERTY_TITLE                   = new MediaProperty("TITLE", 0x00000010L);

    /**
     * Property that holds the title of the entity normalized so it can be compared with another title.
     */
    public static final MediaProperty PROPERTY_TITLE_NORMALIZED       = new MediaProperty("TITLE_NORMALIZED", 0x00000001L);

    /**
     * Property that holds the ID of the device where the entity is located.
     */
	public static final MediaProperty PROPERTY_DEVICE_ID              = new MediaProperty("DEVICEID", 0x00000020L);

    /**
     * Property that holds the last modification date of the entity.
     */
    public static final MediaProperty PROPERTY_LAST_MODIFICATION_DATE = new MediaProperty("LASTMODIFICATIONDATE", 0x00000040L);

    /**
     * Property that holds the insertion date of the entity into the library.
     */
	public static final MediaProperty PROPERTY_LIBRARY_INSERTION_DATE = new MediaProperty("LIBRARYINSERTIONDATE", 0x00000080L);

    /**
     * Property that holds the text description of the entity.
     */
	public static final MediaProperty PROPERTY_DESCRIPTION            = new MediaProperty("DESCRIPTION", 0x00000100L);

    /**
     * Property that holds the share state (and type) of the entity.
     */
	public static final MediaProperty PROPERTY_SHARE_STATE            = new MediaProperty("SHARESTATE", 0x00000200L);

    /**
     * Property that holds the flags associated with the entity.
     */
	public static final MediaProperty PROPERTY_FLAGS                  = new MediaProperty("FLAGS", 0x00000400L);

    /**
     * Property that holds the location name associated with the entity.
     */
	public static final MediaProperty PROPERTY_LOCATION_NAME          = new MediaProperty("LOCATION_NAME", 0x00000800L);

	public static final MediaProperty PROPERTY_LOCATION_CITY          = new MediaProperty("CITY", 0x00000001L);

	public static final MediaProperty PROPERTY_LOCATION_REGION        = new MediaProperty("REGION", 0x00000001L);

	public static final MediaProperty PROPERTY_LOCATION_COUNTRY       = new MediaProperty("COUNTRY", 0x00000001L);

    /**
     * Property that holds the release date.
     */
	public static final MediaProperty PROPERTY_RELEASE_DATE           = new MediaProperty("RELEASEDATE", 0x00001000L);

    /**
     * Property that holds the owner ID associated with the entity.
     */
	public static final MediaProperty PROPERTY_OWNERID     = new MediaProperty("OWNERID", 0x00000002L);

    /**
     * Property that holds the share object associated with the creation
     * of this media entity as a conversation element.
     */
    private ShareEvent mConversationEvent = null;

    /**
     * Property that holds the participants this media entity is shared to.
     */
    private List<ShareParticipant> mSharedToParticipant  = null;

    /**
     * Property that holds the participants this media entity is shared from.
     */
    private List<ShareParticipant> mSharedFromParticipant  = null;

    /**
     * Default constructor.
     */
    public MediaEntity() {
        // Null properties with commit enabled, matching the single-argument constructor.
        this(null, true);
    }

    /**
     * Constructor.
     */
    public MediaEntity(PropertyMap properties) {
        this(properties, true);
    }

    /**
     * Constructor.
     */
    public MediaEntity(PropertyMap properties, boolean commitProperty) {
        super(properties, commitProperty);
    }

    /**
     * Constructor.
     * @param id Id of object.
     * @param dirty Dirty object flag.
     * @param properties Properties of the object.
     * @param intProperties Internal properties.
     */
    public MediaEntity(long id, boolean dirty, PropertyMap properties, @NonNull PropertySet intProperties) {
        super(id, dirty, properties, intProperties);
    }

	/**
	 * Returns the augmented title of this media entity, if there is one.
	 * By default this is the title of the entity.
	 *
	 * @return The augmented title
	 */
	public String getAugmentedTitle() {
        // Subclasses may override this to return something other than the plain title.
        return getTitle();
    }

    /**
     * Returns the share event that created this media entity, as well
     * as subsequent conversation elements associated with this conversation.
     *
     * @return A ShareEvent containing media.
     */
    public ShareEvent getConversationEvent() {
        return mConversationEvent;
    }

    /**
     * Returns the text description associated with this media entity.
     *
     * @return The text description associated with this media entity.
     */
    public String getDescription() {
        return getValueForStringProperty(PROPERTY_DESCRIPTION);
    }

    /**
     * Returns the device associated with this media entity.
     *
     * @return A Device instance.
     */
    public Device getDevice() {
        // Looked up through the device manager on every call; nothing is cached here.
        return DeviceManager.getInstance().getDeviceByKey(getDeviceID());
    }

    /**
     * Returns the ID of the device where this media entity is located.
     *
     * @return The ID of the device where this media entity is located.
     */
    public String getDeviceID() {
        return getValueForStringProperty(PROPERTY_DEVICE_ID);
    }

    /**
     * Return the device type mask of this media entity.
     * @return Bit mask of the device type, or 0 for no device
     */
    public int getDeviceTypeMask(){
        Device device = getDevice();
        // Returns 0 when the device ID maps to no device.
        return device != null ? device.getType() : 0;
    }

    /**
     * Returns the flags associated with this media entity.
     *
     * @return The flags associated with this media entity.
     */
    public int getFlags() {
        // A bit set of the FLAGS_* constants above.
        return getValueForIntProperty(PROPERTY_FLAGS);
    }

    /**
     * Returns the persistent ID of this media entity (across all devices).
     *
     * @return The global persistent ID of this media entity (across all devices).
     */
    public String getGlobalPersistentID() {
        return getValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID);
    }

    /**
     * Returns the date when the media entity was last modified.
     *
     * @return The date when the media entity was last modified.
     */
    public Date getLastModificationDate() {
        return getValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE);
    }

    /**
     * Returns the date with time when media entity was inserted into the library
     * to indicate age
     *
     * @return The insertion date of this media entity.
     */
    public Date getLibraryInsertionDate()
    {
        return getValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE);
    }

    /**
     * Returns the location city associated with this media entity.
     *
     * @return The location city associated with this media entity.
     */
    public String getLocationCity() {
        // The base location getters return "" rather than null, and subclasses may override them.
        return "";
    }

    /**
     * Returns the location country associated with this media entity.
     *
     * @return The location country associated with this media entity.
     */
    public String getLocationCountry() {
        return "";
    }

    /**
     * Returns the location name associated with this media entity.
     *
     * @return The location name associated with this media entity.
     */
    public String getLocationName() {
        // Does not read PROPERTY_LOCATION_NAME, which setLocationName writes, so it returns ""
        // unless overridden.
        return "";
    }

    /**
     * Returns the location region associated with this media entity.
     *
     * @return The location region associated with this media entity.
     */
    public String getLocationRegion() {
        return "";
    }

    /**
     * Returns the owner ID associated with this media entity.
     *
     * @return The owner ID.
     */
    public String getOwnerID() {
        return getValueForStringProperty(PROPERTY_OWNERID);
    }

    /**
     * Returns the persistent ID of this media entity (on the device where it is located).
     *
     * @return The persistent ID of this media entity (on the device where it is located).
     */
    public String getPersistentID() {
        return getValueForStringProperty(PROPERTY_PERSISTENT_ID);
    }

    /**
     * Return the root most share note for this object
     *
     * @return The share note id for the conversation this media item relates to
     */
    public String getRelatedShareID() {
        // Null when there is no conversation event.
        String result = null;
        ShareEvent conversationEvent = getConversationEvent();
        if (conversationEvent != null) {
            result = conversationEvent.getShareNote();
        }
        return result;
    }


     /**
     * Returns the release date of this media.
     *
     * @return The content release date of this media.
     */
	public Date getReleaseDate() {
        return getValueForDateProperty(PROPERTY_RELEASE_DATE);
    }

    /**
     * Returns the share duration limit of this media entity.
     *
     * @return The share duration limit, or 0 if sharing is not restricted.
     */
    public double getShareDurationLimit() {
        // Always SHARE_DURATION_NOT_RESTRICTED here, unless a subclass overrides it.
        return 0;
    }

    /**
     * Returns the date when this media entity was shared.
     *
     * @return The date when this media entity was shared
     */
    public Date getShareDate() {
        // Null when there is no conversation event.
        Date result = null;
        ShareEvent shareEvent = getConversationEvent();
        if (shareEvent != null) {
            result = shareEvent.getShareDate();
        }
        return result;
    }

    /**
     * Returns the share state for this media entity.
     *
     * @return The share state ({@link #SHARE_STATE_MINE}, {@link #SHARE_STATE_BY_ME},
     * or {@link #SHARE_STATE_TO_ME}).
     */
    public int getShareState() {
        // Stored as an int. The SHARE_STATE_* values are distinct bits.
        return getValueForIntProperty(PROPERTY_SHARE_STATE);
    }

    /**
     * Returns the participants this media entity is shared from.
     *
     * @return The participants this media entity is shared from
     */
    public List<ShareParticipant> getSharedFromParticipants() {
        // Created lazily, including after setSharedFromParticipants(null), so callers never get
        // null. The stored list itself is returned, so adding to it changes this entity.
        if (mSharedFromParticipant == null) {
            mSharedFromParticipant = new ArrayList<ShareParticipant>(1);
        }
        return mSharedFromParticipant;
    }

    /**
     * Returns the participants this media entity is shared to.
     *
     * @return The participants this media entity is shared to
     */
	public List<ShareParticipant> getSharedToParticipants() {
		// Lazy creation works the same way as for the shared-from list.
		if (mSharedToParticipant == null) {
			mSharedToParticipant = new ArrayList<ShareParticipant>(1);
		}
		return mSharedToParticipant;
	}

    /**
     * Returns the title of the media entity.
     *
     * @return The title of the media entity.
     */
    public String getTitle() {
        return getValueForStringProperty(PROPERTY_TITLE);
    }

    /**
     * Returns whether or not this media entity is an album.
     *
     * @return TRUE if this media entity is an album, or FALSE otherwise.
     */
    public boolean isAlbum() {
        return false;
    }

    /**
     * @return TRUE if this media entity is an audio object, or FALSE otherwise.
     */
    public boolean isAudio() {
        return false;
    }

	/**
	 * @return TRUE if this is a Curated Video Story
	 */
	public boolean isCuratedVideoStory() {
		return false;
		}

	/**
	 * @return TRUE if this is a CustomAction
	 */
	public boolean isCustomAction() {
		return false;
	}

    /**
     * @return TRUE if this media entity is the default item in the album.
     */
    public final boolean isDefaultItem() {
        // Final, so the answer always follows the FLAGS_DEFAULT_ITEM bit.
        return (getFlags() & MediaEntity.FLAGS_DEFAULT_ITEM) != 0;
    }

    /**
     * Return whether or not this media entity is a dynamic media item group.
     *
     * @return TRUE if this media entity is a dynamic group, or FALSE otherwise.
     */
    public boolean isDynamicGroup() {
        return false;
    }

    /**
     * @return TRUE if this media entity is edited.
     */
    public boolean isEdited() {
        // Not final, unlike isDefaultItem and isPreview, so subclasses may answer without the
        // flag.
        return (getFlags() & MediaEntity.FLAGS_EDITED) != 0;
    }

    /**
     * @return TRUE if this media entity is an event group.
     */
    public boolean isEventGroup() {
        return false;
    }

    /**
     * Returns whether or not this media entity is external to the library.
     *
     * @return TRUE if this media entity is external to the library, or FALSE otherwise.
     */
    public boolean isExternal() {
        return false;
    }

    /**
     * @return TRUE if this media entity is hidden.
     */
    public boolean isHidden() {
        return (getFlags() & MediaEntity.FLAGS_HIDDEN) != 0;
    }

    /**
     * @return TRUE if this media entity is new (not read), or FALSE otherwise.
     */
    public boolean isNew() {
        // New only when a conversation event exists, is owned and is not flagged. With no event
        // the entity is not new.
        boolean result = false;
        ShareEvent conversationEvent = getConversationEvent();
        if (conversationEvent != null) {
            if (conversationEvent.isShareOwned() && !conversationEvent.isFlagged()) {
                result = true;
            }
        }
        return result;
    }

    /**
     * @return TRUE if this media entity is a photo, or FALSE otherwise.
     */
    public boolean isPhoto() {
        return false;
    }

    /**
     * Returns whether or not this media entity is a photo collage.
     *
     * @return TRUE if this media entity is a photo collage, or FALSE otherwise.
     */
    public boolean isPhotoCollage() {
        return false;
    }

    /**
     * Returns whether or not this media entity is a photo collage image.
     *
     * @return TRUE if this media entity is a photo collage image, or FALSE otherwise.
     */
    public boolean isPhotoCollageImage() {
        return false;
    }

    /**
     * @return TRUE if this media entity is playable, or FALSE otherwise.
     */
    public boolean isPlayable() {
        return false;
    }

    /**
     * @return TRUE if this media entity is a preview photo, or FALSE otherwise.
     */
    public final boolean isPreview() {
        return (getFlags() & MediaEntity.FLAGS_PREVIEW) != 0;
    }

	/*
	 * @return true if this is a real times video
	 */
	public boolean isRealTimesVideo() {
		return false;
	}

    /**
     * @return TRUE if this media entity is saved story, or FALSE otherwise.
     */
    public boolean isSavedStory() {
        return false;
    }

    /**
     * @return TRUE if this media entity is stickered photo image, or FALSE otherwise.
     */
    public boolean isStickeredPhoto() {
        return false;
    }


	/**
	 * @return TRUE if this is a story.
	 */
	public boolean isStory() {
		return false;
	}

	/**
	 * @return TRUE if this is a suggested story.
	 */
	public boolean isSuggestedStory() {
		return false;
	}

    /**
     * @return TRUE if this media entity is a video, or FALSE otherwise.
     */
    public boolean isVideo() {
        return false;
    }

	/**
	 * @return true if this is a videoStory.
	 */
	public boolean isVideoStory() {
		return false;
}

    /**
     * @return TRUE if this media entity is virtual, or FALSE otherwise.
     */
    public boolean isVirtual() {
        return false;
    }

    /**
     * Resets the search flag of this media object by clearing the normalized title.
     */
    protected void resetSearchFlag() {
        // Clearing the normalized title marks the search data of this entity as stale.
        setValueForStringProperty(PROPERTY_TITLE_NORMALIZED, null);
    }

    /**
     * Sets the share event associated with the creation/first appearance of
     * this media entity as a conversation element.
     *
     * @param conversationEvent The share event.
     */
    public void setConversationEvent(final ShareEvent conversationEvent) {
        // Held as a field, not in the property map, so property-based storage does not include it.
        mConversationEvent = conversationEvent;
    }

    /**
     * Sets the text description associated with this media entity.
     *
     * @param description The description text.
     */
    public void setDescription(String description) {
        setValueForStringProperty(PROPERTY_DESCRIPTION, description);
    }

    /**
     * Sets the ID of the device where this media entity is located.
     *
     * @param deviceID The ID of the device where this media entity is located.
     */
    public void setDeviceID(String deviceID) {
        setValueForStringProperty(PROPERTY_DEVICE_ID, deviceID);
    }

    /**
     * Sets the flags associated with this media entity.
     *
     * @param flags The flags associated with this media entity.
     */
    public void setFlags(int flags) {
        setValueForIntProperty(PROPERTY_FLAGS, flags);
    }

    /**
     * Sets the global persistent ID of this media entity.
     *
     * @param globalPersistentID The global persistent ID of this media entity.
     */
    public void setGlobalPersistentID(String globalPersistentID) {
        // Logs every value at verbose level, including null.
        RtLog2.verbose(TAG, "setGlobalPersistentID: " + globalPersistentID);
        setValueForStringProperty(PROPERTY_GLOBAL_PERSISTENT_ID, globalPersistentID);
    }

    /**
     * Sets whether or not this media entity is hidden.
     *
     * @param isHidden Whether or not this media entity is hidden.
     */
    public void setHidden(boolean isHidden) {
        int flags = getFlags();

        // Only the hidden bit changes. For example, flags 0x2000 (edited) become 0x82000 when
        // hidden and go back to 0x2000 when shown.
        setFlags(isHidden ? flags | FLAGS_HIDDEN : flags & ~FLAGS_HIDDEN);
    }

    public final void setIsPreview(boolean isPreview) {
        // Same read-modify-write as setHidden, for the preview bit 1 << 23.
        setFlags(isPreview ? getFlags() | FLAGS_PREVIEW : getFlags() & ~FLAGS_PREVIEW);
    }

    /**
     * Sets the date when the media entity was last modified.
     *
     * @param lastModificationDate The date when the media entity was last modified.
     */
    public void setLastModificationDate(Date lastModificationDate) {
        // A non-null date is stored only when doNotMoveBackDate returns non-null for it. Otherwise
        // the property is left unchanged.
        if (lastModificationDate != null) {
            if ( doNotMoveBackDate(lastModificationDate, PROPERTY_LAST_MODIFICATION_DATE) != null) {
                setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, lastModificationDate );
            }
        } else {
            // Null always clears the date and skips the check.
            setValueForDateProperty(PROPERTY_LAST_MODIFICATION_DATE, lastModificationDate );
        }
    }

    /**
     * Sets the date with time when media entity was inserted into the library
     * to indicate age
     *
     * @param libraryInsertionDate The insertion date, or null to clear it.
     */
    public void setLibraryInsertionDate(Date libraryInsertionDate)
    {
        if (libraryInsertionDate != null) {
            // Same rule as setLastModificationDate: a non-null date is guarded, and null clears
            // the property unconditionally.
            if (doNotMoveBackDate(libraryInsertionDate, PROPERTY_LIBRARY_INSERTION_DATE) != null) {
                setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, libraryInsertionDate);
            }
        } else {
            setValueForDateProperty(PROPERTY_LIBRARY_INSERTION_DATE, libraryInsertionDate);
        }
    }

    /**
     * Sets the location name associated with this media entity.
     *
     * @param locationName The location name associated with this media entity.
     */
    public void setLocationName(String locationName) {
		setValueForStringProperty(PROPERTY_LOCATION_NAME, locationName);
        // Called after every change, even when the same name is written again.
        resetSearchFlag();
    }

    /**
     * Sets the owner ID associated with this media entity.
     *
     * @param ownerID The owner ID associated with this media entity.
     */
    public void setOwnerID(String ownerID) {
        setValueForStringProperty(PROPERTY_OWNERID, ownerID);
    }

    /**
     * Sets the persistent ID of this media entity.
     *
     * @param persistentID The persistent ID of this media entity.
     */
    public void setPersistentID(String persistentID) {
        setValueForStringProperty(PROPERTY_PERSISTENT_ID, persistentID);
    }

	/**
	 * Sets the release date of this media item.
	 * 
	 * @param releaseDate The release date to be set.
	 */
	public void setReleaseDate(final Date releaseDate) {
		setValueForDateProperty(PROPERTY_RELEASE_DATE, releaseDate);
	}

    /**
     * Sets the share state for this media entity.
     *
     * @param shareState The share state ({@link #SHARE_STATE_MINE}, {@link #SHARE_STATE_BY_ME},
     * or {@link #SHARE_STATE_TO_ME}).
     */
    public void setShareState(int shareState) {
        setValueForIntProperty(PROPERTY_SHARE_STATE, shareState);
    }

    /**
     * Sets the shared from participants for this media entity.
     *
     * @param sharedFromParticipant New shared from participant of this media entity.
     */
	public void setSharedFromParticipants(List<ShareParticipant> sharedFromParticipant) {
        // Stores the caller's list itself, so later changes to it show through the getter. Null is
        // allowed and becomes an empty list on the next get.
        mSharedFromParticipant = sharedFromParticipant;
    }

    /**
     * Sets the shared to participants for this media entity.
     *
     * @param sharedToParticipant New shared to participant of this media entity.
     */
	public void setSharedToParticipants(List<ShareParticipant> sharedToParticipant) {
        // Same ownership and null handling as setSharedFromParticipants.
        mSharedToParticipant = sharedToParticipant;
    }

    /**
     * Sets the title of the media entity.
     *
     * @param title The title of the media entity.
     */
	public void setTitle(String title) {
		// Like setLocationName, this resets the search flag.
		setValueForStringProperty(PROPERTY_TITLE, title);
		resetSearchFlag();
    }

	/**
	 * Creates a new ShareEvent reflecting a MediaItem shared by the local
	 * user.
	 *
	 * @return an descendant of ShareEvent
	 */
	public abstract ShareEvent createNewShareByMeEvent();

	/**
	 * Creates a new ShareEvent reflecting a MediaItem shared to the local
	 * user.
	 *
	 * @return an descendant of ShareEvent
	 */
	public abstract ShareEvent createNewShareToMeEvent();
}
