package com.gallavio.util;

/**
 * The log facade under the name the app layer uses; it writes through Logger.
 */
public final class AppLogger extends Logger {

    private AppLogger() {
    }
}
