package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

/**
 * Notification
 */

public abstract class Notification extends MediaObject {
    /**
     * Default constructor
     */
    public Notification() {
        // No properties, with commit enabled.
        this(null, true);
    }

    /**
     * Constructor
     * @param properties A PropertyMap instance
     * @param commitProperty A boolean value
     */
    public Notification(final PropertyMap properties, boolean commitProperty) {
        // commitProperty is passed through unchanged.
        super(properties, commitProperty);
    }

    /**
     * Constructor
     * @param id A long value
     * @param dirty A boolean value
     * @param properties A PropertyMap instance
     * @param intProperties A PropertySet instance
     */
    public Notification(long id, boolean dirty, PropertyMap properties, @NonNull PropertySet intProperties) {
        // intProperties must not be null.
        super(id, dirty, properties, intProperties);
    }

    /**
     * A specific notification ID
     */
    public static final MediaProperty notificationId = new MediaProperty("NOTIFICATIONID", 0x00000001L);

    /**
     * The type of the notice (comment notice, etc...)
     */
    public static final MediaProperty notificationType = new MediaProperty("PROPERTYNOTIFICATIONTYPE", 0x00000008L);

    /**
     * The persistent ID of the media entity the notice relates to, if there is one.
     */
    public static final MediaProperty mediaEntityPid = new MediaProperty("NOTIFICATIONMEDIAENTITYPID", 0x00000001L);

    /**
     * The type of media the notification is for - Is it for an album, etc?
     */
    public static final MediaProperty mediaEntityType = new MediaProperty("NOTIFICATIONMEDIAENTITYTYPE", 0x00000001L);

	/**
	 * Among the properties that follow, releaseDate and lastModificationDate reuse the names
	 * RELEASEDATE and LASTMODIFICATIONDATE from MediaEntity. releaseDate also reuses MediaEntity's
	 * second argument, while lastModificationDate does not.
	 */
	public static final MediaProperty userId = new MediaProperty("NOTIFICATIONUSERID", 0x00000040L);

    /**
     * The user name
     */
	public static final MediaProperty userName = new MediaProperty("NOTIFICATIONUSERNAME", 0x00000080L);

    /**
     * The user first name
     */
	public static final MediaProperty firstName = new MediaProperty("NOTIFICATIONFIRSTNAME", 0x00000100L);

    /**
     * The user last name
     */
	public static final MediaProperty lastName = new MediaProperty("NOTIFICATIONLASTNAME", 0x00000200L);

    /**
     * The user SNS name
     */
	public static final MediaProperty snsName = new MediaProperty("NOTIFICATIONSNAME", 0x00000400L);

    /**
     * The event ID
     */
    public static final MediaProperty eventId = new MediaProperty("NOTIFICATIONEVENTID", 0x00000001L);

    /**
     * The release date
     */
    public static final MediaProperty releaseDate = new MediaProperty("RELEASEDATE", 0x00001000L);

    /**
     * The last modification date
     */
    public static final MediaProperty lastModificationDate = new MediaProperty("LASTMODIFICATIONDATE", 0x00002000L);

    /**
     * The action comment, title, etc... for text based notices
     */
	public static final MediaProperty comment = new MediaProperty("NOTIFICATIONCOMMENT", 0x00004000L);

    /**
     * Various flags
     */
	public static final MediaProperty flags = new MediaProperty("NOTIFICATIONFLAGS", 0x00008000L);

    /**
     * The image URL for the user's profile picture.
     */
	public static final MediaProperty userPictureUrl = new MediaProperty("NOTIFICATIONUSERPICTUREURL", 0x00010000L);

    /**
     * The media url (picture thumbnail, etc...)
     */
	public static final MediaProperty mediaUrl = new MediaProperty("NOTIFICATIONMEDIAURL", 0x00020000L);

    /**
     * The full datetime of the activity
     */
	public static final MediaProperty activityDate = new MediaProperty("ACTIVITYDATE", 0x00040000L);

    /**
     * The media item title
     */
	public static final MediaProperty title = new MediaProperty("NOTIFICATIONTITLE", 0x00080000L);

	// The comment ID
	public static final MediaProperty commentId = new MediaProperty("NOTIFICATIONCOMMENT_ID", 0x00000001L);
	
    /**
     * Number of initiators
     */
    public static final MediaProperty initiatorsCount = new MediaProperty("INITIATORSCOUNT", 0x00000001L);

    /**
     * New item count in album
     */
    public static final MediaProperty newItemCount = new MediaProperty("NEWALITEMCOUNT", 0x00000001L);

    /**
     * Initiators of the action
     */
    public static final MediaProperty initiators = new MediaProperty("INITIATORS", 0x00000001L);

    /**
     * Gets the specific notification ID
     * @return the notification id as a String
     */
    public String getNotificationId()
    {
        // Read as a string property, keyed by notificationId.
        return getValueForStringProperty(notificationId);
    }
}
