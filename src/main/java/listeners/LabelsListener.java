package listeners;

import app.family.SessionMonitor;

/**
 * A labels screen, reported to the session monitor when it is shown.
 */
public interface LabelsListener extends SessionMonitor {
}
