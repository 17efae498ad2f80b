/*
 * Media entity for one participant in shares. Its name, email, IDs, status, authentication mode,
 * sources and last-shared dates are kept as MediaProperty values through the inherited typed
 * accessors. Two plain lists, filled by addSharedFrom and addSharedItem, take part in equals on
 * top of the inherited comparison. A copy constructor builds a participant from an existing one
 * plus the entity it came from, and contentValuesEquals hands a fixed set of four properties to
 * the inherited three-argument overload. Flags, share state and release date are not stored: their
 * getters return 0 or null and their setters do nothing.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public class ShareParticipant extends MediaEntity {

	public static final MediaProperty PROPERTY_SHARE_ID_TYPE = new MediaProperty("SHAREIDTYPE", 9007199254740992L);
	public static final MediaProperty PROPERTY_STATUS = new MediaProperty("STATUS", 18014398509481984L);
	public static final MediaProperty PROPERTY_LAST_SHARED_FROM_DATE = new MediaProperty("LASTSHAREDFROMDATE", 36028797018963968L);
	public static final MediaProperty PROPERTY_LAST_SHARED_TO_DATE = new MediaProperty("LASTSHAREDTODATE", 72057594037927936L);
	public static final MediaProperty PROPERTY_EMAIL = new MediaProperty("EMAIL", 144115188075855872L);
	public static final MediaProperty PROPERTY_FIRST_NAME = new MediaProperty("FIRSTNAME", 288230376151711744L);
	public static final MediaProperty PROPERTY_IMAGE_URL = new MediaProperty("IMAGEURL", 1L);
	public static final MediaProperty PROPERTY_LAST_NAME = new MediaProperty("LASTNAME", 576460752303423488L);
	public static final MediaProperty PROPERTY_SHARED_ID = new MediaProperty("SHAREDID", 1152921504606846976L);
	public static final MediaProperty PROPERTY_USER_ID = new MediaProperty("USERID", 2305843009213693952L);
	public static final MediaProperty PROPERTY_MDN = new MediaProperty("MDN", 4611686018427387904L);
    public static final MediaProperty PROPERTY_AUTH_MODE = new MediaProperty("AUTHMODE", 1L);
    public static final MediaProperty PROPERTY_SOURCES = new MediaProperty("SOURCES", 1L);
    public static final MediaProperty PROPERTY_ITEMS_SHARED_FROM = new MediaProperty("ITEMSSHAREDFROM", 1L);
    public static final MediaProperty PROPERTY_SHARED_FROM = new MediaProperty("SHAREDFROM", 1L);
    public static final MediaProperty PROPERTY_ITEM_SHARED_TO = new MediaProperty("ITEMSHAREDTO", 1L);
    public static final MediaProperty PROPERTY_SHARED_TO = new MediaProperty("SHAREDTO", 1L);

    /**
     * Kept apart from the property accessors; both lists are returned by reference from their
     * getters.
     */
    private List<MediaEntity> sharedFromEntities = new ArrayList<>();
    private List<MediaEntity> sharedItems = new ArrayList<>();


    public ShareParticipant() {
    }

	public ShareParticipant(long persistentID, boolean valid, PropertyMap cachedProperties, @NonNull PropertySet dirtyPropTable) {
        super(persistentID, valid, cachedProperties, dirtyPropTable);
    }
    public ShareParticipant(PropertyMap propertySet, boolean valid) {
        super(propertySet,valid);
    }
    public ShareParticipant(PropertyMap propertySet) {
        super(propertySet);
    }

    /**
     * Copies only the last-shared-to date, shared ID, last modification date, email, status, share
     * date and owner ID; names, user ID, MDN and both lists are not copied. The new participant's
     * shared-from list starts with just sourceEntity.
     */
    public ShareParticipant(ShareParticipant srcParticipant, MediaEntity sourceEntity) {
        super();
        setLastSharedToDate(srcParticipant.getLastSharedToDate());
        setSharedId(srcParticipant.getSharedId());
        setLastModificationDate(srcParticipant.getLastModificationDate());

        setEmail(srcParticipant.getEmail());
        setStatus(srcParticipant.getStatus());
        // The share date goes through the generic get and set because it is a ShareEvent property
        // with no typed accessor on this class.
        setValueForProperty(srcParticipant.getValueForProperty(ShareEvent.PROPERTY_SHARE_DATE), ShareEvent.PROPERTY_SHARE_DATE);

        addSharedFrom(sourceEntity);

        setOwnerID(srcParticipant.getOwnerID());
    }

    /**
     * Builds the four-property set afresh on each call and passes it with propertySet and
     * sourceIsClient to the overload, returning that overload's result unchanged.
     */
    @Override
    protected long contentValuesEquals(PropertyMap propertySet, boolean sourceIsClient) {
        HashSet<MediaProperty> fieldsToExula = new HashSet<>(2);
        fieldsToExula.add(PROPERTY_LAST_MODIFICATION_DATE);
        fieldsToExula.add(PROPERTY_LIBRARY_INSERTION_DATE);
        fieldsToExula.add(ShareEvent.PROPERTY_SHARE_NOTE);
        fieldsToExula.add(ShareEvent.PROPERTY_EVENT_ID);

        return contentValuesEquals(propertySet, fieldsToExula ,sourceIsClient);
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
		return null;
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
		return null;
    }

	/**
	 * Always returns 0, and setFlags discards its argument.
	 */
	@Override
	public int getFlags() {
		return 0;
	}

    @Override
    public Date getReleaseDate() {
        return null;
    }

    @Override
    public void setFlags(int flags) {
    }

    @Override
    public void setReleaseDate(Date date) {
    }

    /**
     * Nothing is stored; getShareState always returns 0.
     */
    @Override
    public void setShareState(int shareState) {
    }

    @Override
    public int getShareState() {
        return 0;
    }

    public int getAuthMode(){
        return getValueForIntProperty(PROPERTY_AUTH_MODE);
    }

    public void setAuthMode(int authMode){
        setValueForIntProperty(PROPERTY_AUTH_MODE, authMode);
    }

    public Date getLastSharedFromDate() {
        return getValueForDateProperty(PROPERTY_LAST_SHARED_FROM_DATE);
    }
    public Date getLastSharedToDate() {
        return getValueForDateProperty(PROPERTY_LAST_SHARED_TO_DATE);
    }

	/**
	 * Retrieves the shared ID of this participant
	 */
	public String getSharedId() {
		return getValueForStringProperty(PROPERTY_SHARED_ID);
    }


    public int getShareIdType(){
        return getValueForIntProperty(PROPERTY_SHARE_ID_TYPE);
    }
    public void setShareIdType(int type){
        setValueForIntProperty(PROPERTY_SHARE_ID_TYPE, type);
    }

	/**
	 * Retrieves the MDN of the user associated with the participant
	 */
	public String getMdn() {
		return getValueForStringProperty(PROPERTY_MDN);
	}

	/**
	 * Retrieves the user ID of the user associated with the participant
	 */
	public String getUserId() {
		return getValueForStringProperty(PROPERTY_USER_ID);
	}

	/**
	 * Returns the user's email address
	 */
	public String getEmail() {
		return getValueForStringProperty(PROPERTY_EMAIL);
	}

	/**
	 * Returns the user's first name
	 */
	public String getFirstName() {
		return getValueForStringProperty(PROPERTY_FIRST_NAME);
	}

	/**
	 * Returns the user's last name
	 */
	public String getLastName() {
		return getValueForStringProperty(PROPERTY_LAST_NAME);
	}

	/**
	 * Sets the shared ID of this participant
	 */
	public void setSharedId(String recordID) {
		setValueForStringProperty(PROPERTY_SHARED_ID, recordID);
	}

	/**
	 * Sets the user ID of the user associated with the participant
	 */
	public void setUserId(String userId) {
		setValueForStringProperty(PROPERTY_USER_ID, userId);
	}

	/**
	 * Sets the MDN of the user associated with the participant
	 */
	public void setMdn(String mdn) {
		setValueForStringProperty(PROPERTY_MDN, mdn);
	}

	/**
	 * Sets the user's email address
	 */
	public void setEmail(String email) {
		setValueForStringProperty(PROPERTY_EMAIL, email);
	}

	public void setLastSharedToDate(Date date) {
		setValueForDateProperty(PROPERTY_LAST_SHARED_TO_DATE, date);
	}

	@Override
	public boolean equals(Object object) {
		// Both lists are compared with List.equals, so order and each element's equals count: the
		// same entities in a different order make the participants unequal.
		if (!super.equals(object))
			return false;
        ShareParticipant participant = (ShareParticipant) object;

		List<MediaEntity> itemsSharedFromMe = getSharedFromEntities();
		List<MediaEntity> itemsSharedToMe = participant.getSharedFromEntities();
        if(!getSharedItems().equals(participant.getSharedItems()) ||
         !itemsSharedFromMe.equals(itemsSharedToMe))
            return false;
        return true;
	}

    /**
     * Sets the user's first name
     */
    public void setFirstName(String firstName) {
        setValueForStringProperty(PROPERTY_FIRST_NAME, firstName);
    }

    /**
     * Sets the user's last name
     */
    public void setLastName(String lastName) {
        setValueForStringProperty(PROPERTY_LAST_NAME, lastName);
    }

    public void setStatus(int status) {
        setValueForIntProperty(PROPERTY_STATUS, status);
    }

    public int getStatus() {
        return getValueForIntProperty(PROPERTY_STATUS);
    }

    public void setSources(int sources) {
        setValueForIntProperty(PROPERTY_SOURCES, sources);
    }

    public int getSources() {
        return getValueForIntProperty(PROPERTY_SOURCES);
    }


    /**
     * Appends with no duplicate check, so the same entity can appear twice.
     */
    public void addSharedItem(MediaEntity entity){
        sharedItems.add(entity);
    }
    public void addSharedFrom(MediaEntity entity){
        sharedFromEntities.add(entity);
    }

    /**
     * Returns the live list, so a caller's edits change this participant and what equals sees.
     */
    public List<MediaEntity> getSharedFromEntities(){
        return sharedFromEntities;
    }



    public List<MediaEntity> getSharedItems(){
        return sharedItems;
    }

}
