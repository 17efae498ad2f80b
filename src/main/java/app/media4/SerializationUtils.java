/*
 * Base64 wrappers around android.util.Base64, plus helpers that write nullable strings and byte
 * arrays to object streams by swapping null for a fixed marker and back on read.
 */
package app.media4;

import android.util.Base64;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializationUtils {

    private static final String PAD_STRING = "112";

    public static String encodeBase64UrlSafe(byte[] bytes) throws NullPointerException {
        return Base64.encodeToString(bytes, 10);
    }

    public static byte[] decodeBase64UrlSafe(String base64UrlSafe) throws NullPointerException {
        return Base64.decode(base64UrlSafe, 10);
    }

    public static void writeNullableString(ObjectOutputStream os, String str) throws IOException {
        if (str == null) {
            // writeUTF cannot take null, so the marker is written in its place; readNullableString
            // maps it back to null.
            str = PAD_STRING;
        }
        os.writeUTF(str);
    }

    public static void writeNullableBytes(ObjectOutputStream os, byte[] bytes) throws IOException {
        if (bytes == null) {
            bytes = new byte[]{(byte) 112};
        }
        os.writeObject(bytes);
    }

    public static byte[] readNullableBytes(ObjectInputStream is) throws IOException {
        byte[] bytes = null;
        try {
            // A ClassNotFoundException is swallowed, leaving null; a one-byte array holding the
            // marker byte reads back as null, matching writeNullableBytes.
            bytes = (byte[]) is.readObject();
        } catch (ClassNotFoundException e) {
        }
        return (bytes == null || bytes.length != 1 || bytes[0] != (byte) 112) ? bytes : null;
    }

    public static String readNullableString(ObjectInputStream is) throws IOException {
        String str = is.readUTF();
        return (str == null || !PAD_STRING.equals(str)) ? str : null;
    }

    public static byte[] decodeBase64(String base64) throws NullPointerException {
        return Base64.decode(base64, 2);
    }
}
