/*
 * Carries a byte array, possibly null, through Java serialization as a version int followed by the
 * bytes written with the nullable-bytes helper; reading discards the version and restores the
 * array.
 */
package com.altarel.realtimes.sdksupport;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import app.media4.SerializationUtils;

public class SignatureProxy implements Serializable {
    private static final long serialVersionUID = 1L;
    private byte[] mBytes;

    public SignatureProxy(byte[] bytes) {
        mBytes = bytes;
    }

    /**
     * Returns the held array itself, and the constructor keeps the caller's array, so changes on
     * either side show through.
     */
    public byte[] getBytes() { return mBytes; }

    private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readInt(); /* version number */
        readBytes(in);
    }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        out.writeInt(1); /* version number */
        writeBytes(out);
    }

    private void readBytes(final ObjectInputStream in) throws IOException, ClassNotFoundException {
        mBytes = SerializationUtils.readNullableBytes(in);
    }

    private void writeBytes(final ObjectOutputStream out) throws IOException {
        SerializationUtils.writeNullableBytes(out, mBytes);
    }
}
