package contactsync;

/**
 * Told of each user activity that the contacts sync sees, for the analytics.
 */
public interface UserActivityTracker {

    void trackUserActivity();
}
