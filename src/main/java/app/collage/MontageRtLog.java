/*
 * Adapter that routes the montage SDK's logging calls into the app Logger under one fixed tag,
 * keeping the SDK's own tag as a bracketed prefix; for example, tag "Player" and message "ready"
 * are logged as "[Player] ready". Messages are built inside suppliers, so formatting happens only
 * if the Logger evaluates them. Plain debug, info and verbose calls map to debug, info and trace,
 * while error and warning both go to error level. Every overload that takes a Throwable logs at
 * error level with the cause attached, whatever its nominal level, and every method returns true.
 */
package app.collage;

import com.gallavio.util.Logger;
import com.altarel.util.RtCustomLog;

public class MontageRtLog implements RtCustomLog {

    /**
     * All SDK output shares this tag; the SDK's own tag survives only inside the message text.
     */
    private static final String MY_TAG = "RtLog";

    @Override
    public boolean d(String tag, String message) {
        Logger.debugWith(MY_TAG, () -> formatDebug(tag, message));
        return true;
    }

    @Override
    public boolean e(String tag, String message) {
        Logger.errorWith(MY_TAG, () -> formatError(tag, message));
        return true;
    }

    @Override
    public boolean i(String tag, String message) {
        Logger.info(MY_TAG, () -> formatInfo(tag, message));
        return true;
    }

    @Override
    public boolean v(String tag, String message) {
        Logger.traceWith(MY_TAG, () -> formatVerbose(tag, message));
        return true;
    }

    @Override
    public boolean w(String tag, String message) {
        Logger.errorWith(MY_TAG, () -> formatWarning(tag, message));
        return true;
    }

    @Override
    public boolean d(String tag, String message, Throwable e) {
        Logger.errorWithCause(MY_TAG, () -> formatDebugWithCause(tag, message), e);
        return true;
    }

    @Override
    public boolean e(String tag, String message, Throwable e) {
        Logger.errorWithCause(MY_TAG, () -> formatErrorWithCause(tag, message), e);
        return true;
    }

    @Override
    public boolean i(String tag, String message, Throwable e) {
        Logger.errorWithCause(MY_TAG, () -> formatInfoWithCause(tag, message), e);
        return true;
    }

    @Override
    public boolean v(String tag, String message, Throwable e) {
        Logger.errorWithCause(MY_TAG, () -> formatVerboseWithCause(tag, message), e);
        return true;
    }

    @Override
    public boolean w(String tag, String message, Throwable e) {
        Logger.errorWithCause(MY_TAG, () -> formatWarningWithCause(tag, message), e);
        return true;
    }

    /**
     * All ten formatters produce the same "[tag] message" text and differ only by name.
     */
    private static String formatDebug(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatError(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatInfo(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatVerbose(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatWarning(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatDebugWithCause(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatErrorWithCause(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatInfoWithCause(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatVerboseWithCause(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

    private static String formatWarningWithCause(String tag, String message) {
        return String.format("[%s] %s", tag, message);
    }

}
