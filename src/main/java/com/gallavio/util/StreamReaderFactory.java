package com.gallavio.util;

/**
 * A factory for stream readers.
 *
 * It always returns a shared DefaultStreamReader, which uses a
 * ByteArrayOutputStream to collect bytes read from the input stream.
 */
public class StreamReaderFactory {

    private static DefaultStreamReader instance;

    /**
     * impl is not read. The reader is created on the first call and reused afterwards.
     */
    public static StreamReader getReader(String impl) {
        if (instance == null) {
            instance = new DefaultStreamReader();
        }
        return instance;
    }
}
