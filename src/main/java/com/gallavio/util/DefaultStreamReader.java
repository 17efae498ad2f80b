/*
 * Reads an input stream to its end into a byte array, using the caller's size estimate only to
 * presize the buffer.
 */
package com.gallavio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The generic StreamReader that blindly loads and buffers data from the
 * underlying stream
 */
public class DefaultStreamReader implements StreamReader {
    public byte[] readAll(InputStream is, int estimatedSize) throws IOException {
        final int MIN_INITIAL_CAPACITY = 512;
        final int initialCapacity;
        // A zero or negative estimate falls back to 512 bytes. The estimate never limits how much
        // is read, because the output stream grows as needed.
        if (estimatedSize <= 0) {
            initialCapacity = MIN_INITIAL_CAPACITY;
        } else {
            initialCapacity = estimatedSize;
        }

        // read all data
        ByteArrayOutputStream baos = new ByteArrayOutputStream(initialCapacity);
        byte[] buffer = new byte[512];
        int nread;
        // Loops until read returns -1 at end of stream; the stream is not closed here.
        while ((nread = is.read(buffer)) >= 0) {
            baos.write(buffer, 0, nread);
        }

        return baos.toByteArray();
    }
}
