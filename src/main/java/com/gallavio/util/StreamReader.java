package com.gallavio.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stream reader utility interface.
 *
 * A simple interface to read contents of an input stream.
 */
public interface StreamReader {
    /** Reads the whole contents of the given stream into a byte array. */
    byte[] readAll(InputStream is, int estimatedSize) throws IOException;
}
