package app.dialog;

/**
 * Every method here reads a value. The interface offers no way to store one.
 */
public interface PreferenceStore {
    long getCount(String pref);

    long getLong(String pref);

    long getTimestamp(String pref);

    long getDuration(String pref);

    boolean hasValue(String pref, String value);

    String getVersion();

    boolean isLoggedIn();

    String getUserId();
}
