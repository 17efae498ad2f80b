/*
 * Forwards log messages to the Android log under a fixed tag, putting the current date in front of
 * each one and splitting long text into pieces. Flushing and setting a limit do nothing here.
 * Asking for the stored log content always fails with an IOException.
 */
package com.gallavio.util;

import android.util.Log;

import java.io.IOException;
import java.util.Date;

/**
 * A log writer that appends written log messages to the standard Android log.
 */
public class AndroidLogger implements LogWriter {

    private String tag;

    public AndroidLogger(String tag) {
        this.tag = tag;
    }

    /** {@inheritDoc} */
    @Override
    public void log(String severity, String message) {
        String messageWithTimestamp = new Date().toString() + " " + message;

        // Split the message into chunks of at most 4K characters.
        final int maxNumMessageCharacters = 4 * 1024;
        int position = 0;
        while (position < messageWithTimestamp.length()) {
            // Each chunk is 4096 characters except the last, which takes what remains. For
            // example, a 9000-character message goes out as 4096, 4096 and 808 characters, each in
            // its own Log call at the same severity.
            int newPosition = maxNumMessageCharacters + position < messageWithTimestamp.length() ?
                    maxNumMessageCharacters : messageWithTimestamp.length() - position;
            newPosition += position;
            String messageSubstring = messageWithTimestamp.substring(position, newPosition);
            switch (severity) {
                case "DEBUG":
                    Log.d(tag, messageSubstring);
                    break;
                case "INFO":
                    Log.i(tag, messageSubstring);
                    break;
                case "ERROR":
                    Log.e(tag, messageSubstring);
                    break;
                // Any severity other than DEBUG, INFO or ERROR is logged at verbose level, and a
                // null severity throws from the String switch.
                default:
                    Log.v(tag, messageSubstring);
                    break;
            }
            position = newPosition;
        }
    }

    /** {@inheritDoc} */
    @Override
    public void flush() {

    }

    /** {@inheritDoc} */
    @Override
    public LogContent getLogContent() throws IOException {
        throw new IOException("Cannot get log content");
    }

    /** {@inheritDoc} */
    @Override
    public void setLimit(int messages) {

    }
}
