package app.contacts.sync;

import android.content.Context;

/**
 * Checks whether a feature is available.
 */
public interface AvailabilityChecker {

    /**
     * Determines if a specific feature is available for use.
     *
     * @param context The Android {@link Context}.
     * @return {@code true} if the feature is available; {@code false} otherwise.
     */
    boolean isAvailable(Context context);
}
