/*
 * Routes every log call through one private write step that checks the level, formats the text and
 * hands it to the current LogWriter under a severity name. init swaps the writer and pushes the
 * level to it. setLevel and forceLevel change the shared level that isLoggable reads, and the
 * forced flag turns later setLevel calls into no-ops. Writer failures are caught, so a logging
 * call never throws into its caller.
 */
package com.gallavio.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.function.Supplier;

/**
 * The application's log facade. Messages go to one LogWriter (logcat until init gives another)
 * when their level is not above the current one: 0 error, 1 info, 2 debug, 3 trace.
 * Messages given as suppliers are only built when they are written.
 */
public class Logger {

    /**
     * Lower numbers are more severe, so with the default INFO, ERROR (0) and INFO (1) are written
     * while DEBUG (2) and TRACE (3) are dropped.
     */
    public static final int ERROR = 0;
    public static final int INFO = 1;
    public static final int DEBUG = 2;
    public static final int TRACE = 3;

    /**
     * Indexed by the level number, so its order must match the constants above.
     */
    private static final String[] SEVERITIES = {"ERROR", "INFO", "DEBUG", "TRACE"};

    /**
     * Volatile so that a writer or level set on one thread is seen by logging calls on other
     * threads.
     */
    private static volatile LogWriter writer = new AndroidLogger("ExampleSync");
    private static volatile int level = INFO;
    private static volatile boolean forced = false;

    protected Logger() {
    }

    public static synchronized void init(LogWriter logWriter, int logLevel) {
        // The writer is assigned and opened before setLevel so that the new writer also receives
        // the level. While forceLevel is in effect, setLevel does nothing and the new writer is
        // told no level.
        writer = logWriter;
        writer.open();
        setLevel(logLevel);
    }

    public static void initLog(LogWriter logWriter, int logLevel) {
        init(logWriter, logLevel);
    }

    /** Sets the level, unless forceLevel has fixed one. */
    public static void setLevel(int logLevel) {
        if (!forced) {
            level = logLevel;
            writer.setLogLevel(logLevel);
        }
    }

    /** Fixes the level: later setLevel calls leave it. */
    public static void forceLevel(int logLevel) {
        // The flag is cleared first so that setLevel applies this level, then set again so that
        // any later setLevel call is ignored.
        forced = false;
        setLevel(logLevel);
        forced = true;
    }

    public static int getLogLevel() {
        return level;
    }

    public static boolean isLoggable(int logLevel) {
        // With the level at DEBUG (2), isLoggable(TRACE) checks 3 <= 2 and is false.
        return logLevel <= level;
    }

    public static LogWriter getLogWriter() {
        return writer;
    }

    public static LogContent getLogFile() throws IOException {
        // Flushed first so that records the writer still buffers are part of the returned content.
        writer.flush();
        return writer.getLogContent();
    }

    private static void write(int logLevel, String tag, Supplier<String> message, Throwable cause) {
        // Checked before any text is built, so a dropped message never calls its supplier's get.
        if (!isLoggable(logLevel)) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (tag != null) {
            // A tag "Sync" and a message "done" give "[Sync] done".
            text.append('[').append(tag).append("] ");
        }
        // A null supplier, or one that returns null, puts the text "null" into the record.
        text.append(message == null ? null : message.get());
        if (cause != null) {
            StringWriter trace = new StringWriter();
            cause.printStackTrace(new PrintWriter(trace));
            text.append('\n').append(trace);
        }
        try {
            // The level is clamped to 0..3 to index SEVERITIES: a level of 7 is written as TRACE,
            // and -1 as ERROR.
            writer.log(SEVERITIES[Math.max(0, Math.min(logLevel, TRACE))], text.toString());
        } catch (IOException | RuntimeException e) {
            // A failing writer must not break the caller, so the failure goes to standard output
            // instead of being rethrown.
            System.out.println("Cannot write log: " + e);
        }
    }

    // error

    public static void error(String message) {
        // The String overloads wrap a ready message in a supplier, so its text is built by the
        // caller even when the message is dropped.
        write(ERROR, null, () -> message, null);
    }

    public static void error(String tag, String message) {
        write(ERROR, tag, () -> message, null);
    }

    public static void error(String tag, Supplier<String> message) {
        write(ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable cause) {
        write(ERROR, tag, () -> message, cause);
    }

    public static void error(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void e(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void errorWith(String tag, String message) {
        write(ERROR, tag, () -> message, null);
    }

    public static void errorWith(String tag, Supplier<String> message) {
        write(ERROR, tag, message, null);
    }

    public static void errorWith(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void errorWithCause(String tag, String message, Throwable cause) {
        write(ERROR, tag, () -> message, cause);
    }

    public static void errorWithCause(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void errorWithCauseLazy(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void errorWithException(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void errorWithThrowable(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void errorLazy(String tag, Supplier<String> message) {
        write(ERROR, tag, message, null);
    }

    public static void errorLazy(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    public static void errorLazyWithCause(String tag, Supplier<String> message, Throwable cause) {
        write(ERROR, tag, message, cause);
    }

    // warnings are written at info level, the level below error

    public static void warn(String tag, Supplier<String> message) {
        write(INFO, tag, message, null);
    }

    // info

    public static void info(String tag, String message) {
        write(INFO, tag, () -> message, null);
    }

    public static void info(String tag, Supplier<String> message) {
        write(INFO, tag, message, null);
    }

    public static void i(String tag, Supplier<String> message) {
        write(INFO, tag, message, null);
    }

    public static void log(String tag, Supplier<String> message) {
        write(INFO, tag, message, null);
    }

    public static void infoMessage(String tag, String message) {
        write(INFO, tag, () -> message, null);
    }

    public static void infoWith(String tag, Supplier<String> message) {
        write(INFO, tag, message, null);
    }

    public static void infoWithCause(String tag, Supplier<String> message, Throwable cause) {
        write(INFO, tag, message, cause);
    }

    // debug

    public static void debug(String tag, String message) {
        write(DEBUG, tag, () -> message, null);
    }

    public static void debug(String tag, Supplier<String> message) {
        write(DEBUG, tag, message, null);
    }

    public static void debugWith(String tag, Supplier<String> message) {
        write(DEBUG, tag, message, null);
    }

    // trace

    public static void trace(String message) {
        write(TRACE, null, () -> message, null);
    }

    public static void trace(String tag, String message) {
        write(TRACE, tag, () -> message, null);
    }

    public static void trace(String tag, Supplier<String> message) {
        write(TRACE, tag, message, null);
    }

    public static void traceWith(String tag, Supplier<String> message) {
        write(TRACE, tag, message, null);
    }
}
