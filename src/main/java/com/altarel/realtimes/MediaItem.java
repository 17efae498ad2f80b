package com.altarel.realtimes;

import android.net.Uri;

import com.altarel.realtimes.sdksupport.CurationInfoProxy;
import com.altarel.realtimes.sdksupport.LocationProxy;
import com.altarel.realtimes.sdksupport.MediaItemProxy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

/**
 * Photos and videos used by the SDK are wrapped into MediaItem instances.
 * <p>
 * A MediaItem is a content object and a collection of metadata describing it. The content object is the actual
 * photo or video and the metadata provides information such as duration, location, and creation time.
 * </p>
 */
public class MediaItem implements Serializable {

    /**
     * The serialized form is the MediaItemProxy written by writeObject, not these fields.
     */
    private static final long serialVersionUID = 1;
    private Uri mAssetUri;
    private int width;
    private int height;
    private CustomData customData;
    private String mIdentifier;
    private MediaType mMediaType;
    private String mTitle;
    private Location mLocation;

    private Uri mThumbnailUri;
    private Date mCreationDate;
    private CurationInfo mCurationInfo;
    private long mDuration;

    /**
     * Constructs a {@link MediaItem}
     *
     * @param mediaType  [required] MediaType of item
     * @param identifier [required] This identifier must uniquely identify a MediaItem within its application.
     *                   It is application's responsibility to ensure uniqueness of identifiers within the application.
     */
    public MediaItem(MediaType mediaType, String identifier) {
        // The media type is not checked here.
        if (identifier == null || identifier.length() == 0) {
            throw new IllegalArgumentException("Identifier can not be null or empty");
        }
        mMediaType = mediaType;
        mIdentifier = identifier;
    }

    /**
     * Copy constructor
     */
    MediaItem(MediaItem item) {
        // The creation date is deep-copied and must not be null; other references, including
        // location and curation info, are shared.
        mIdentifier = item.getIdentifier();
        mMediaType = item.getMediaType();
        mTitle = item.getTitle();
        mAssetUri = item.getAssetUri();
        mCreationDate = new Date(item.getCreationDate().getTime());
        mCurationInfo = item.getCurationInfo();
        mDuration = item.getDuration();
        mLocation = item.getLocation();
        mThumbnailUri = item.getThumbnailUri();
        width = item.getWidth();
        height = item.getHeight();
        customData = item.getCustomData();
    }

    /**
     * Constructs a {@link MediaItem} with {@link CustomData}
     *
     * @param mediaType  [required] MediaType of item
     * @param identifier [required] This identifier must uniquely identify a MediaItem within its application.
     *                   It is application's responsibility to ensure uniqueness of identifiers within the application.
     * @param customData Application specific data to be stored as part of MediaItem metadata.
     */
    public MediaItem(MediaType mediaType, String identifier, CustomData customData) {
        this(mediaType, identifier);
        this.customData = customData;
    }

    /**
     * Counterpart of writeObject: the stream holds only a proxy, from which every field is
     * rebuilt.
     */
    @SuppressWarnings({"unused", "RedundantSuppression"})
    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        MediaItem.copyFromProxy(this, (MediaItemProxy) stream.readObject());
    }

    /**
     * Writes the proxy alone, without defaultWriteObject, so readObject must read exactly one
     * object.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.writeObject(toProxy());
    }

    String getPlaceName() {
        Location loc = getLocation();

        if (loc != null) {
            return loc.getPlacename();
        }

        return null;
    }

    boolean hasGeoLocation() {
        Location loc = getLocation();

        // No location means no geolocation.
        return (loc != null) ? loc.hasGeoLocation() : false;
    }

    /**
     * mMediaType must be non-null here. Location and curation info are converted only when
     * present.
     */
    MediaItemProxy toProxy() {

        LocationProxy locationProxyToPass = mLocation == null ? null : mLocation.toProxy();
        CurationInfoProxy curationInfoProxyToPass = mCurationInfo != null ? mCurationInfo.toProxy() : null;

        MediaItemProxy result = new MediaItemProxy(
                mIdentifier,
                mTitle,
                mAssetUri,
                mThumbnailUri,
                mCreationDate,
                locationProxyToPass,
                mMediaType.toProxy(),
                curationInfoProxyToPass,
                mDuration,
                width,
                height,
                customData
        );

        return result;
    }

    /**
     * Two MediaItem instances are equal when the other object is a MediaItem with an equal identifier.
     *
     * @param o object to compare with
     * @return true if o is a MediaItem whose identifier equals the identifier of this MediaItem, false otherwise
     */
    @Override
    public boolean equals(Object o) {
        // Identity is the identifier alone, so an item rebuilt from a proxy equals the original.
        // hashCode uses the same field, so equal items hash alike.
        if (o instanceof MediaItem) {
            MediaItem m = (MediaItem) o;
            return m.getIdentifier().equals(mIdentifier);
        } else {
            return false;
        }
    }

    /**
     * Returns location data for a MediaItem.
     *
     * @return the Location of the MediaItem, or null if none was set
     * @see Location
     */
    public Location getLocation() {
        return mLocation;
    }

    /**
     * Returns the duration of the media item in ms. Always 0 for a photo MediaItem.
     */
    public long getDuration() {
        return mDuration;
    }

    /**
     * Returns the identifier for the media item.
     * This identifier must uniquely identify a MediaItem within its application.
     * It is application's responsibility to ensure uniqueness of identifiers within the application.
     *
     * @return identifier of mediaItem
     * @see MediaItem#MediaItem(MediaType, String)
     */
    public String getIdentifier() {
        return mIdentifier;
    }

    /**
     * Returns the type of the media item.
     *
     * @return type of the mediaItem, either {@link MediaType#PHOTO} or {@link MediaType#VIDEO}.
     */
    public MediaType getMediaType() {
        return mMediaType;
    }

    /**
     * Returns the title of the media item.
     *
     * @return title of mediaItem, can be null
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Returns the Uri of the asset used for this media item.
     *
     * @return uri of asset for mediaItem
     */
    public Uri getAssetUri() {
        return mAssetUri;
    }


    /**
     * Sets the Uri of the asset used for this media item.
     *
     * @param assetUri source uri of asset for mediaItem
     */
    public void setAssetUri(Uri assetUri) {
        mAssetUri = assetUri;
    }

    /**
     * Returns the uri of the thumbnail image used for this media item.
     *
     * @return uri of thumbnail for mediaItem
     */
    public Uri getThumbnailUri() {
        return mThumbnailUri;
    }

    /**
     * Returns the creation date of the media item.
     *
     * @return creation date of mediaItem
     */
    public Date getCreationDate() {
        return mCreationDate;
    }

    /**
     * Returns the result of the automatic curation of a MediaItem, or null if the MediaItem has not been curated.
     *
     * @return Scores from curation for a MediaItem
     */
    public CurationInfo getCurationInfo() {
        return mCurationInfo;
    }

    public CustomData getCustomData() {
        return customData;
    }

    /**
     * Returns the width of the media item.
     *
     * @return width of media item
     */
    public int getWidth() {
        return width;
    }

    /**
     * Returns the height of the media item.
     *
     * @return height of mediaItem
     */
    public int getHeight() {
        return height;
    }

    @Override
    public int hashCode() {
        // The public constructors reject a null identifier.
        return mIdentifier.hashCode();
    }

    /**
     * Returns true if the MediaItem instance has curation info.
     *
     * @return <code>true</code> if the MediaItem instance is analysed by the RealTimes SDK; <code>false</code> otherwise
     */
    public boolean isAnalysed() {
        return (mCurationInfo != null);
    }

    /**
     * Used set the duration for a video media item
     *
     * @param duration >= 0 ms of video; must be 0 for a photo
     */
    public void setDuration(long duration) {
        // Zero is allowed for every type; a photo accepts only zero.
        if (duration < 0) {
            throw new IllegalArgumentException("Duration has to be positive");
        }

        if (mMediaType == MediaType.PHOTO) {
            if (duration != 0) {
                throw new IllegalArgumentException("Duration of PHOTO MediaItems is always 0");
            }
        }

        mDuration = duration;
    }

    /**
     * Used to set the location of the media item
     *
     * @param location available place and coordinates
     */
    public void setLocation(Location location) {
        // Null clears the location; getPlaceName and hasGeoLocation then return null and false.
        mLocation = location;
    }

    /**
     * Set the scores from curating a MediaItem, see {@link CurationInfo}.
     */
    public void setCurationInfo(CurationInfo curationInfo) {
        mCurationInfo = curationInfo;
    }

    /**
     * Set the creation date for the media item.
     *
     * @param date the creation date for a media itmen
     */
    public void setCreationDate(Date date) {
        // No null check here; the copy constructor needs a creation date.
        mCreationDate = date;
    }

    /**
     * Set the custom data
     */
    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    /**
     * Set the height of the media item
     *
     * @param height the height of the media item >= 0
     */
    public void setHeight(int height) {
        // Zero is allowed; only negative heights are rejected.
        if (height < 0) {
            throw new IllegalArgumentException("height has to be positive");
        }

        this.height = height;
    }

    /**
     * Set the thumbnail URI for the media item.
     *
     * @param thumbnailUri uri of thumbnail bitmap of the media item
     */
    public void setThumbnailUri(Uri thumbnailUri) {
        mThumbnailUri = thumbnailUri;
    }

    /**
     * Set the title of the MediaItem.
     *
     * @param title the media item title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Set the width of the media item
     *
     * @param width the width of the media item >=0
     */
    public void setWidth(int width) {
        // Zero is allowed; only negative widths are rejected.
        if (width < 0) {
            throw new IllegalArgumentException("Width has to be positive");
        }

        this.width = width;
    }

    /**
     * Textual representation of this MediaItem, suitable for diagnostic logging.
     */
    @Override
    public String toString() {
        final String header = "MediaItem(" + mIdentifier + ") = {\n";
        final String mediaTypeLine = "   type = " + mMediaType + ";\n";
        final String titleLine = "   title = \"" + mTitle + "\";\n";
        final String assetUriLine = "   assetUri = \"" + mAssetUri + "\";\n";
        final String thumbnailUriLine = "   thumbnailUri = \"" + mThumbnailUri + "\";\n";
        final String creationDateLine = "   creationDate = " + mCreationDate + ";\n";
        final String durationLine = "   duration = " + Long.toString(mDuration) + "ms;\n";
        final String sizeLine = "   size = (" + width + ", " + height + " );\n";
        final String footer = "}";

        return header + mediaTypeLine + titleLine + assetUriLine + thumbnailUriLine + creationDateLine + durationLine + sizeLine + footer;
    }

    static MediaItem fromProxy(MediaItemProxy proxy) {
        // The private constructor skips the identifier check; every field comes from the proxy.
        final MediaItem result = new MediaItem(); // Serialization of MediaItem uses MediaItemProxy.
        MediaItem.copyFromProxy(result, proxy);
        return result;
    }

    private static void copyFromProxy(MediaItem mediaItem, MediaItemProxy proxy) {
        mediaItem.mIdentifier = proxy.getIdentifier();
        mediaItem.mMediaType = proxy.getMediaType().getValue();
        mediaItem.mTitle = proxy.getTitle();
        mediaItem.mAssetUri = proxy.getAssetUri();
        mediaItem.mCreationDate = proxy.getCreationDate();
        mediaItem.mCurationInfo = CurationInfo.fromProxy(proxy.getCurationInfo());
        mediaItem.mDuration = proxy.getDuration();
        mediaItem.mLocation = Location.fromProxy(proxy.getLocation());
        mediaItem.mThumbnailUri = proxy.getThumbnailUri();
        mediaItem.width = proxy.getWidth();
        mediaItem.height = proxy.getHeight();
        // The cast throws ClassCastException if the proxy holds something other than CustomData.
        mediaItem.customData = (CustomData) proxy.getCustomData();
    }

    /**
     * Only for fromProxy; every field stays unset until copyFromProxy runs.
     */
    private MediaItem() {
    }
}
