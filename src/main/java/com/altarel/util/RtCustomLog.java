package com.altarel.util;

/**
 * Log sink that the SDK's host app may set (RealTimesSDK.initLog). Each call returns true when it
 * took the message; false lets RtLog2 print it to android.util.Log.
 */
public interface RtCustomLog {
    boolean d(String tag, String message);

    boolean d(String tag, String message, Throwable cause);

    boolean e(String tag, String message);

    boolean e(String tag, String message, Throwable cause);

    boolean i(String tag, String message);

    boolean i(String tag, String message, Throwable cause);

    boolean v(String tag, String message);

    boolean v(String tag, String message, Throwable cause);

    boolean w(String tag, String message);

    boolean w(String tag, String message, Throwable cause);
}
