package com.gallavio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * The FileLogWriter writes the logs into a file.
 */
public class FileLogWriter implements LogWriter {

    private final String logFileName = "allsynclog.txt";
    private String baseUrl = "file:///root1/";
    private String currentUrl = baseUrl;
    private String logFileUrl = baseUrl + "synclog.txt";
    private final String savSuffix = ".sav.txt";

    private FileConnection currentFile;

    /**
     * Size threshold for rotation: 512 * 1024 = 524288 bytes.
     */
    private long maxSize = 512 * 1024;
    private OutputStream outputStream;
    private boolean inMemory = false;

    /**
     * Guards outputStream and currentFile in open, log, collect and close. These methods call each
     * other while holding it, which works because Java monitors are reentrant.
     */
    private final Object lock = new Object();

    public FileLogWriter(String basePath, String fileName) {
        if (basePath != null && fileName != null) {
            if (basePath.endsWith("/")) {
                logFileUrl = basePath + fileName;
                baseUrl = basePath;
            } else {
                logFileUrl = basePath + "/" + fileName;
                baseUrl = basePath + "/";
            }
            this.currentUrl = baseUrl;
        }
        outputStream = null;
    }

    /**
     * Copy the content of the input stream in the given output stream.
     * @param is the input stream
     * @param os the output stream
     * @throws IOException if the source stream cannot be read or if there is an
     *                     error writing to the target stream.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        int read = 0;
        // Copies in 4 KiB chunks and stops when read returns 0 or -1.
        byte[] buf = new byte[4 * 1024];
        do {
            read = is.read(buf);
            if (read > 0) {
                os.write(buf, 0, read);
                os.flush();
            }
        } while (read > 0);
    }

    @Override
    public void open() {

        synchronized(lock) {
            try {
                // The previous stream is closed first, so reopening never leaves two streams on
                // the file.
                close();
                currentFile = new FileConnection(logFileUrl);
                outputStream = currentFile.openOutputStream(true);
            } catch (Exception e) {
                // An open failure is only printed and never reaches the caller. If outputStream
                // was null before, log() then writes nothing.
                System.out.println("Cannot open or create file at: " + logFileUrl);
            }
        }
    }

    @Override
    public void log(String level, String message) {

        synchronized(lock) {
            try {
                if (outputStream != null) {
                    // Write the tag
                    Date now = new Date();
                    // Each entry is the date, the level in brackets, the message and then CRLF.
                    outputStream.write((now + " [" + level + "] ").getBytes());

                    // Write the message
                    try {
                        outputStream.write(message.getBytes());
                    } catch (OutOfMemoryError t) {
                        // If the message runs out of memory while being converted, a placeholder
                        // is written so the entry still ends with CRLF.
                        outputStream.write("This message is too big and generated an OOM".getBytes());
                    }
                    outputStream.write("\r\n".getBytes());

                    // Flush the output
                    outputStream.flush();

                    // Size is read after the flush so it includes the entry just written.
                    long size = currentFile.fileSize();
                    if (size > maxSize) {
                        try {
                            // Rename the file as the sav one.
                            String savUrl = logFileUrl + savSuffix;
                            FileConnection savFile = new FileConnection(savUrl);
                            if (savFile.exists()) {
                                savFile.delete();
                            }
                            currentFile.rename(savUrl);
                            currentFile.close();
                            // Creates a new file at logFileUrl. This happens while holding the
                            // lock.
                            open();
                        } catch (Exception ex) {
                            System.out.println("Exception while renaming " + ex);
                        }
                    }
                }
            } catch (Throwable e) {
                // Any Throwable, not just IOException, closes the file and reopens it, so the next
                // call starts with a new stream.
                System.out.println("Exception while logging. " + e);
                try {
                    currentFile.close();
                } catch (Exception ex) {
                    // Not much to do here.
                } finally {
                    open();
                }
            }
        }
    }

    @Override
    public LogContent collect() throws IOException {

        int type = 1; // in memory
        String content = null;
        InputStream savFileIS = null;
        OutputStream os = null;
        FileConnection currentAll = null;
        FileConnection currentFileConnection = null;

        synchronized(lock) {
            try {
                // The order in which files are appended is important.
                // We need the recent log at the end.
                try {
                    savFileIS = (new FileConnection(logFileUrl + savSuffix)).openInputStream();
                } catch (Exception e) {
                    // A missing archive is not an error; only the current log is collected.
                    System.out.println("Sav file not found or not accessible");
                    savFileIS = null;
                }

                if (inMemory) {
                    os = new ByteArrayOutputStream();
                } else {
                    type = 0; // in file
                    // In file mode, both logs are merged into logFileName under currentUrl. The
                    // path returned below uses baseUrl, which holds the same value here.
                    currentAll = new FileConnection(currentUrl + logFileName);
                    os = currentAll.openOutputStream();
                }

                if (savFileIS != null) {
                    copyStream(savFileIS, os);
                }

                // Collect the current log
                outputStream.close();
                // The current log is closed before it is reread; the finally block reopens it with
                // open().
                currentFile.close();

                currentFileConnection = new FileConnection(logFileUrl);
                InputStream is = null;
                try {
                    is = currentFileConnection.openInputStream();
                    copyStream(is, os);
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }

                currentFileConnection.close();
                if (inMemory) {
                    // Converts using the platform default charset.
                    content = os.toString();
                } else {
                    currentAll.close();
                }
            } catch(Exception e) {
                System.out.println("Cannot prepare log content:" + e);
                closeQuietly(currentFileConnection);
                closeQuietly(currentAll);
                // Every failure is reported as a plain IOException. The finally block still closes
                // the streams and reopens the log.
                throw new IOException("Cannot prepare log content");
            } finally {
                if (savFileIS != null) {
                    try {
                        savFileIS.close();
                    } catch (IOException ioe) {
                        // Not much to do here
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ioe) {
                        // Not much to do here
                    }
                }
                // Reopen the current log file
                open();
            }
            LogContent res;
            if (inMemory) {
                res = new LogContent(type, content);
            } else {
                res = new LogContent(type, baseUrl + logFileName);
            }
            return res;
        }
    }

    private void closeQuietly(FileConnection fc) {
        if (fc != null) {
            try {
                fc.close();
            } catch (Exception e) {
                // Not much to do here
            }
        }
    }

    @Override
    public void setLogLevel(int level) {
    }

    public void close() {
        synchronized(lock) {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (currentFile != null) {
                    currentFile.close();
                }
            } catch (IOException e) {
                // Nothing to do here
            }
        }
    }

    /**
     * Read only by collect(), so a change takes effect on the next collect.
     */
    public void setInMemory(boolean inMemory) {
        this.inMemory = inMemory;
    }

    /**
     * Set the max size of the file that will contain the logs. This avoids
     * that the log files can fill the memory available on the client.
     * Every time the file has a size bigger than the one specified as parameter,
     * the file will be archived, and a new file will be created to contain new
     * log traces. Values not bigger than 1024 are ignored.
     * @param maxSize the max size of the log file.
     */
    public void setMaxSize(long maxSize) {
        if (maxSize > 1024) {
            this.maxSize = maxSize;
        }
    }
}
