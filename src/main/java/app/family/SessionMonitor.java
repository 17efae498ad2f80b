/*
 * A SessionListener with one added call, reportSessionToMonitor.
 */
package app.family;

import app.session.SessionListener;

public interface SessionMonitor extends SessionListener {
    void reportSessionToMonitor();
}
