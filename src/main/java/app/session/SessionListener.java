package app.session;

/**
 * A screen that takes part in the user's session reporting; SessionMonitor adds the report call.
 */
public interface SessionListener {
}
