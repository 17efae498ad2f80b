package com.gallavio.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * File input stream supporting mark and reset through the file channel position.
 */
class ResettableFileInputStream extends InputStream {

    private final FileInputStream f;
    /**
     * markPos starts at 0, so reset() without a prior mark() rewinds to the start of the file.
     */
    private long                  markPos; //-1 if marking failed

    /**
     * Constructor
     * @param srcFile the file to stream
     * @throws FileNotFoundException if the file does not exist, is a directory
     *         rather than a regular file, or for some other reason cannot be
     *         opened for reading.
     */
    ResettableFileInputStream(File srcFile) throws FileNotFoundException {
        f = new FileInputStream(srcFile);
        markPos = 0;
    }

    /** {@inheritDoc} */
    public void close() throws IOException {
        f.close();
    }

    /** {@inheritDoc} */
    public synchronized void mark(int readlimit) {
        try {
            // readlimit is ignored because the channel can seek to any earlier position however
            // much has been read since.
            markPos = f.getChannel().position();
        } catch (IOException e) {
            // -1 makes the next reset() throw instead of seeking to a stale position.
            markPos = -1;
        }
    }

    /** {@inheritDoc} */
    public boolean markSupported() {
        return true;
    }

    /** {@inheritDoc} */
    public int read() throws IOException {
        // Reads go through the same FileInputStream whose channel position mark and reset move, so
        // the two stay in step.
        return f.read();
    }

    /** {@inheritDoc} */
    public synchronized void reset() throws IOException {
        if(markPos < 0) {
            throw new IOException("Stream has to be marked before it can be reset!");
        }
        f.getChannel().position(markPos);
    }

    /** {@inheritDoc} */
    public long skip(long n) throws IOException {
        f.getChannel().position(f.getChannel().position() + n); //advances position by n
        return n;
    }

    /** {@inheritDoc} */
    public int read(byte[] b) throws IOException {
        return f.read(b);
    }

    /** {@inheritDoc} */
    public int read(byte[] b, int off, int len) throws IOException {
        return f.read(b, off, len);
    }
}
