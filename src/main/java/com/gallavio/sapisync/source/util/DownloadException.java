package com.gallavio.sapisync.source.util;

/**
 * A failed download: code is the HTTP status, or 0 (other failure), 1 (cancelled), 2 (stream on the
 * device could not be opened), 3 (invalid url); bytes is how much had been written.
 */
public class DownloadException extends Exception {

    private final long bytes;
    private final int code;

    public DownloadException(String message, long bytes, int code) {
        super(message + " (code: " + code + ", bytes: " + bytes + ")");
        this.bytes = bytes;
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public long getBytes() {
        return bytes;
    }
}
