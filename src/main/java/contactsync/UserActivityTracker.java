package contactsync;

/**
 * Told when the user is active, so contacts sync can report the activity.
 */
@FunctionalInterface
public interface UserActivityTracker {

    void trackUserActivity();
}
