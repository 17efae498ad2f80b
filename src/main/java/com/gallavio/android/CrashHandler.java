/*
 * Records uncaught exceptions. install makes a CrashHandler the process-wide default handler and
 * keeps the previous one. Each crash is logged, written as a dated stack trace into the
 * Configuration given by setConfiguration, and then passed on to the previous handler.
 */
package com.gallavio.android;

import androidx.annotation.NonNull;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.util.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler defaultHandler;
    private Configuration configuration;

    public CrashHandler(Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    /**
     * A second call reuses the CrashHandler already registered instead of wrapping it in another
     * one, which would log and store each crash twice.
     */
    public static CrashHandler install() {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        CrashHandler crashHandler;
        if (!(defaultHandler instanceof CrashHandler)) {
            crashHandler = new CrashHandler(defaultHandler);
            Thread.setDefaultUncaughtExceptionHandler(crashHandler);
        } else {
            crashHandler = (CrashHandler) defaultHandler;
        }
        return crashHandler;
    }

    private static String buildMessage(Thread thread) {
        return "Caught unhandled exception in thread " + thread;
    }

    public void setConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void uncaughtException(@NonNull Thread thread, @NonNull Throwable ex) {
        try {
            Logger.errorWithCause("AppDefaultUncaughtExceptionHandler", () -> buildMessage(thread), ex);
            try {
                StringWriter sw = new StringWriter();
                sw.append("local date: ").append((new Date()).toString()).append("\n");
                PrintWriter pw = new PrintWriter(sw);
                ex.printStackTrace(pw);
                // Until setConfiguration has been called, crashes are only logged and forwarded,
                // and no report is stored.
                if (configuration != null) {
                    configuration.setLastCrashReport(sw.toString());
                    configuration.notifyChanged();
                }
            } catch (Throwable ignored) {
            }
            // The inner catch lets the previous handler still run when building or saving the
            // report fails. The outer catch keeps any throwable raised in this method from
            // escaping.
            defaultHandler.uncaughtException(thread, ex);
        } catch (Throwable t) {
        }
    }
}
