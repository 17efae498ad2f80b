/*
 * Opens one HttpURLConnection per call, checks the status, then streams the body into the caller's
 * stream through an 8 KB buffer. It counts from the offset, so progress and total are absolute.
 * The cancelled flag is volatile and is checked before connecting and after every read; once set
 * it stays set, so later calls on the same instance fail at once.
 */
package com.gallavio.sapisync.source.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Copies a URL's content into a stream, from the start or from an offset (HTTP Range), telling
 * the listener the total size and the bytes written so far. cancel() stops a running copy.
 */
public class Downloader {

    public interface DownloadListener {
        default void onStarted(long total) {
        }

        default void onSizeUpdated(long totalSize) {
        }

        default void onProgress(long downloaded) {
        }
    }

    private static final int BUFFER_SIZE = 8192;

    private DownloadListener listener;
    private volatile boolean cancelled;

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void cancel() {
        cancelled = true;
    }

    public void download(String url, OutputStream os) throws DownloadException, IOException {
        HttpURLConnection conn = open(url);
        try {
            // Anything but 200 fails with the status as code and 0 bytes.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new DownloadException("Download failed", 0, status);
            }
            copy(conn, os, 0);
        } finally {
            conn.disconnect();
        }
    }

    /** Goes on from offset bytes already in os; a server that does not answer 206 gives a ResumeException. */
    public void resume(String url, OutputStream os, long offset) throws ResumeException, DownloadException, IOException {
        HttpURLConnection conn = open(url);
        try {
            conn.setRequestProperty("Range", "bytes=" + offset + "-");
            int status = conn.getResponseCode();
            // A 200 means the server ignored the range and would send the whole content, so it is
            // refused with httpError 0 rather than appended after the existing bytes.
            if (status != HttpURLConnection.HTTP_PARTIAL) {
                throw new ResumeException("Resume refused", status == HttpURLConnection.HTTP_OK ? 0 : status);
            }
            copy(conn, os, offset);
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String url) throws DownloadException, IOException {
        if (cancelled) {
            throw new DownloadException("Download cancelled", 0, 1);
        }
        try {
            return (HttpURLConnection) new URL(url).openConnection();
        } catch (MalformedURLException | ClassCastException e) {
            throw new DownloadException("invalid url", 0, 3);
        }
    }

    private void copy(HttpURLConnection conn, OutputStream os, long offset) throws DownloadException, IOException {
        long length = conn.getContentLengthLong();
        // The total counts the bytes already held: offset 1000 with 500 announced gives 1500, and
        // an unknown length gives -1.
        long total = length < 0 ? -1 : offset + length;
        if (listener != null) {
            listener.onStarted(total);
            listener.onSizeUpdated(total);
        }
        long written = offset;
        byte[] buffer = new byte[BUFFER_SIZE];
        try (InputStream is = conn.getInputStream()) {
            int n;
            while ((n = is.read(buffer)) != -1) {
                // Checked after a read and before the write, so the chunk just read is dropped and
                // the exception reports only the bytes already written.
                if (cancelled) {
                    throw new DownloadException("Download cancelled", written, 1);
                }
                os.write(buffer, 0, n);
                written += n;
                if (listener != null) {
                    listener.onProgress(written);
                }
            }
        }
        // Flushes only on success; the caller's stream is never closed here.
        os.flush();
    }
}
