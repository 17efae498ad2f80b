/*
 * Sends each log, flush, open and limit call to every registered LogWriter in the order they were
 * added, so one call can reach several destinations. Writers can be added and removed at runtime
 * through the shared vector.
 */
package com.gallavio.util;

import java.io.IOException;
import java.util.Vector;

public class CompositeLogger implements LogWriter {

    private final Vector<LogWriter> loggers;

    public CompositeLogger() {
        loggers = new Vector<>();
    }

    /** {@inheritDoc} */
    public void open() {
        for (LogWriter l : loggers) {
            l.open();
        }
    }

    /** {@inheritDoc} */
    public void flush() {
        for (LogWriter l : loggers) {
            l.flush();
        }
    }

    /** {@inheritDoc} */
    public void log(String severity, String message) throws IOException {
        // An IOException from one writer stops the loop, so the writers after it do not get the
        // message.
        for (LogWriter l : loggers) {
            l.log(severity, message);
        }
    }

    /** {@inheritDoc} */
    public LogContent getLogContent() throws IOException {
        LogContent content = null;
        for (LogWriter l : loggers) {
            // The first writer that returns content wins and writers that throw are skipped. This
            // method throws only when all writers fail or none are registered.
            try {
                content = l.getLogContent();
                break;
            } catch (IOException ignored) {}
        }
        if (content != null) {
            return content;
        }
        throw new IOException("Cannot get log content");
    }

    /** {@inheritDoc} */
    public void setLimit(int records) {
        for (LogWriter l : loggers) {
            l.setLimit(records);
        }
    }

    public void addLogger(LogWriter l) {
        loggers.addElement(l);
    }

    public Vector<LogWriter> getLoggers() {
        // Returns the live vector rather than a copy, so changes made through it change which
        // writers are called.
        return loggers;
    }

    public boolean removeLogger(LogWriter l) {
        return loggers.removeElement(l);
    }
}
