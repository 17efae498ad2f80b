/*
 * Wraps one AudioAssetType constant so it crosses Java serialization as a version int followed by
 * the constant's name as a nullable string. writeObject stores the name from getTypeName through
 * writeValue; readObject discards the version, and readValue turns the stored name back into a
 * constant with parseAssetType.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import app.media4.SerializationUtils;

public class AudioAssetTypeProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private AudioAssetType mValue;

    public AudioAssetTypeProxy(AudioAssetType value) {
        mValue = value;
    }

    public AudioAssetType getValue() { return mValue; }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The version is read only to stay aligned with the stream; its value does not change what
        // is read next.
        in.readInt(); /* version number */
        readValue(in);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(1); /* version number */
        writeValue(out);
    }

    /**
     * Exact, case-sensitive match on the names getTypeName writes. Anything else, including
     * "ASSET_TYPE_EXTERNAL_TRACK" itself, falls through to ASSET_TYPE_EXTERNAL_TRACK, so
     * "asset_type_music" yields EXTERNAL_TRACK, not MUSIC.
     */
    static AudioAssetType parseAssetType(String str) {
        if (str.equals("ASSET_TYPE_BUNDLED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_BUNDLED_TRACK;
        }
        if (str.equals("ASSET_TYPE_FEATURED_TRACK")) {
            return AudioAssetType.ASSET_TYPE_FEATURED_TRACK;
        }
        if (str.equals("ASSET_TYPE_LOCAL_TRACK")) {
            return AudioAssetType.ASSET_TYPE_LOCAL_TRACK;
        }
        if (str.equals("ASSET_TYPE_MUSIC")) {
            return AudioAssetType.ASSET_TYPE_MUSIC;
        }
        if (str.equals("ASSET_TYPE_NARRATION")) {
            return AudioAssetType.ASSET_TYPE_NARRATION;
        }
        if (str.equals("ASSET_TYPE_VIDEO")) {
            return AudioAssetType.ASSET_TYPE_VIDEO;
        }
        return AudioAssetType.ASSET_TYPE_EXTERNAL_TRACK;
    }

    /**
     * Returns the literal constant name, which is the form parseAssetType accepts, so writing then
     * reading restores the same constant.
     */
    public String getTypeName() {
        switch (mValue) {
            case ASSET_TYPE_BUNDLED_TRACK:
                return "ASSET_TYPE_BUNDLED_TRACK";
            case ASSET_TYPE_FEATURED_TRACK:
                return "ASSET_TYPE_FEATURED_TRACK";
            case ASSET_TYPE_LOCAL_TRACK:
                return "ASSET_TYPE_LOCAL_TRACK";
            case ASSET_TYPE_MUSIC:
                return "ASSET_TYPE_MUSIC";
            case ASSET_TYPE_NARRATION:
                return "ASSET_TYPE_NARRATION";
            case ASSET_TYPE_VIDEO:
                return "ASSET_TYPE_VIDEO";
            case ASSET_TYPE_EXTERNAL_TRACK:
                return "ASSET_TYPE_EXTERNAL_TRACK";
            default:
                return null;
        }
    }

    private void readValue(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String s = SerializationUtils.readNullableString(in);
        mValue = parseAssetType(s);
    }

    private void writeValue(final ObjectOutputStream out) throws IOException {
        final String s = getTypeName();
        SerializationUtils.writeNullableString(out, s);
    }

    /**
     * Streams store names, not ordinals, so reordering these leaves existing streams readable. A
     * new constant needs a case in getTypeName, or it is written as null, and a branch in
     * parseAssetType, or it reads back as EXTERNAL_TRACK.
     */
    public enum AudioAssetType {
        ASSET_TYPE_MUSIC,
        ASSET_TYPE_FEATURED_TRACK,
        ASSET_TYPE_NARRATION,
        ASSET_TYPE_VIDEO,
        ASSET_TYPE_BUNDLED_TRACK,
        ASSET_TYPE_LOCAL_TRACK,
        ASSET_TYPE_EXTERNAL_TRACK
    }
}
