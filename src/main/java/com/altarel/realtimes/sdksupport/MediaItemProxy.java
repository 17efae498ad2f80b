/*
 * Holds one media item's identifier, title, asset and thumbnail URIs, creation date, location,
 * media type, curation info, duration, pixel size and a free-form serializable payload, and
 * serializes it in layers. writeObject tags the stream as version 4 and runs writeAllFields, which
 * calls writeSizeFields, writeTitle and writeBaseFields in turn, so each layer is appended after
 * the previous one. readObject uses the stored version to pick how deep the matching read chain
 * goes, so older streams still load.
 */
package com.altarel.realtimes.sdksupport;

import android.net.Uri;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;

import app.media4.SerializationUtils;

public class MediaItemProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mIdentifier;
    private String mTitle;
    private Uri mAssetUri;
    private Uri mThumbnailUri;
    private Date mCreationDate;
    private LocationProxy mLocation;
    private MediaTypeProxy mMediaType;
    private CurationInfoProxy mCurationInfo;
    private long mDuration;
    private int width;
    private int height;
    private Serializable customData;

    public MediaItemProxy(String identifier, String title, Uri assetUri, Uri thumbnailUri, Date creationDate,
                    LocationProxy location, MediaTypeProxy mediumType, CurationInfoProxy curationInfo,
                    long duration, int width, int height, Serializable customData) {
        mIdentifier = identifier;
        mTitle = title;
        mAssetUri = assetUri;
        mThumbnailUri = thumbnailUri;
        mCreationDate = creationDate;
        mLocation = location;
        mMediaType = mediumType;
        mCurationInfo = curationInfo;
        mDuration = duration;
        this.width = width;
        this.height = height;
        this.customData = customData;

        // Only the constructor substitutes Uri.EMPTY; readBaseFields restores a stored null as a
        // null Uri.
        if (assetUri == null) {
            mAssetUri = Uri.EMPTY;
        }
        if (thumbnailUri == null) {
            mThumbnailUri = Uri.EMPTY;
        }
    }

    public Uri getAssetUri() { return mAssetUri; }
    public Date getCreationDate() { return mCreationDate; }
    public CurationInfoProxy getCurationInfo() { return mCurationInfo; }
    public Serializable getCustomData() { return customData; }
    public long getDuration() { return mDuration; }
    public int getHeight() { return height; }
    public String getIdentifier() { return mIdentifier; }
    public LocationProxy getLocation() { return mLocation; }
    public MediaTypeProxy getMediaType() { return mMediaType; }
    public Uri getThumbnailUri() { return mThumbnailUri; }
    public String getTitle() { return mTitle; }
    public int getWidth() { return width; }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Version 1 reads only the base fields, 2 adds the title, 3 adds width and height, and 4
        // or any other value reads everything including customData. A version-2 stream therefore
        // leaves width and height at 0 and customData null, which are the Java defaults.
        final int version = in.readInt();
        switch (version) {
            case 1:
                readBaseFields(in);
                break;
            case 2:
                readTitle(in);
                break;
            case 3:
                readSizeFields(in);
                break;
            default:
                readAllFields(in);
        }
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(4); /* version number */
        writeAllFields(out);
    }

    private void readBaseFields(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The identifier uses readUTF/writeUTF with no null marker, unlike the other strings.
        mIdentifier = in.readUTF();
        String assetStr = SerializationUtils.readNullableString(in);
        if (assetStr != null) {
            mAssetUri = Uri.parse(assetStr);
        } else {
            mAssetUri = null;
        }
        String thumbStr = SerializationUtils.readNullableString(in);
        if (thumbStr != null) {
            mThumbnailUri = Uri.parse(thumbStr);
        } else {
            mThumbnailUri = null;
        }
        // Nested objects are read in write order, and LocationProxy and MediaTypeProxy then run
        // their own readObject. Each cast throws ClassCastException if the stream holds a
        // different type.
        mCreationDate = (Date) in.readObject();
        mLocation = (LocationProxy) in.readObject();
        mMediaType = (MediaTypeProxy) in.readObject();
        mCurationInfo = (CurationInfoProxy) in.readObject();
        mDuration = in.readLong();
    }

    private void readTitle(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Each read layer first runs the one below it, mirroring the write layers, so the stream
        // is consumed front to back.
        readBaseFields(in);
        mTitle = SerializationUtils.readNullableString(in);
    }

    private void readSizeFields(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        readTitle(in);
        width = in.readInt();
        height = in.readInt();
    }

    private void readAllFields(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        readSizeFields(in);
        customData = (Serializable) in.readObject();
    }

    private void writeBaseFields(final ObjectOutputStream out) throws IOException {
        // writeUTF throws NullPointerException on a null identifier, so an item needs a non-null
        // identifier to be written.
        out.writeUTF(mIdentifier);
        String assetStr = null, thumbStr = null;
        // URIs are stored in their toString form and rebuilt with Uri.parse on read; a null Uri is
        // written as a null string.
        if (mAssetUri != null) {
            assetStr = mAssetUri.toString();
        }
        SerializationUtils.writeNullableString(out, assetStr);
        if (mThumbnailUri != null) {
            thumbStr = mThumbnailUri.toString();
        }
        SerializationUtils.writeNullableString(out, thumbStr);
        out.writeObject(mCreationDate);
        out.writeObject(mLocation);
        out.writeObject(mMediaType);
        out.writeObject(mCurationInfo);
        out.writeLong(mDuration);
    }

    private void writeTitle(final ObjectOutputStream out) throws IOException {
        writeBaseFields(out);
        SerializationUtils.writeNullableString(out, mTitle);
    }

    private void writeSizeFields(final ObjectOutputStream out) throws IOException {
        writeTitle(out);
        out.writeInt(width);
        out.writeInt(height);
    }

    private void writeAllFields(final ObjectOutputStream out) throws IOException {
        // customData is last, so a new field can only be appended after it, under a higher version
        // number with a new case in readObject.
        writeSizeFields(out);
        out.writeObject(customData);
    }
}
