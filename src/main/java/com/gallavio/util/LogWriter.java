package com.gallavio.util;

import java.io.IOException;

/**
 * A destination of log messages (logcat, file, or several at once), written to by Logger.
 * A writer gives its log content back either as getLogContent or as collect.
 */
public interface LogWriter {

    default void open() {
    }

    void log(String severity, String message) throws IOException;

    default void flush() {
    }

    default LogContent getLogContent() throws IOException {
        return collect();
    }

    default LogContent collect() throws IOException {
        return getLogContent();
    }

    default void setLimit(int records) {
    }

    default void setLogLevel(int level) {
    }
}
