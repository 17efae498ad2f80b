/*
 * Wraps a MediaType so it serializes as a version int followed by its name string. writeValue
 * stores the name from getTypeName, and readValue maps it back through parseMediaType.
 */
package com.altarel.realtimes.sdksupport;

import com.altarel.realtimes.MediaType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import app.media4.SerializationUtils;

public class MediaTypeProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private MediaType mValue;

    public MediaTypeProxy(MediaType value) {
        mValue = value;
    }

    public MediaType getValue() { return mValue; }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        // The version is read and discarded; only one layout is understood.
        in.readInt(); /* version number */
        readValue(in);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(1); /* version number */
        writeValue(out);
    }

    /**
     * Only "VIDEO" is matched; "PHOTO" and any unrecognised name map to PHOTO.
     */
    static MediaType parseMediaType(String str) {
        if (str.equals("VIDEO")) {
            return MediaType.VIDEO;
        }
        return MediaType.PHOTO;
    }

    /**
     * The default branch yields null, which writeValue stores as a null string.
     */
    public String getTypeName() {
        switch (mValue) {
            case PHOTO:
                return "PHOTO";
            case VIDEO:
                return "VIDEO";
            default:
                return null;
        }
    }

    private void readValue(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        final String s = SerializationUtils.readNullableString(in);
        mValue = parseMediaType(s);
    }

    private void writeValue(final ObjectOutputStream out) throws IOException {
        final String s = getTypeName();
        SerializationUtils.writeNullableString(out, s);
    }
}
