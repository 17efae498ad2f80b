/*
 * Reads and writes app settings in one private SharedPreferences file. Every call resolves the
 * application context through ApplicationState, so that state must exist before any method runs.
 * Scalar values map one key to one entry, and string lists are spread over a size key plus one key
 * per index. Arbitrary objects are stored as Base64 text of their Java serialization. Each write
 * commits with apply and then posts a "prefsDidChange" notification through NotificationCenter.
 */
package app.media4;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.altarel.IMP.ui.application.ApplicationState;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A small persistence layer around SharedPreferences
 */
public class PreferenceStore {

    /**
     * Get the preferences name
     *
     * @param context context
     * @return The name of the preferences file; callers append "_preferences" to it
     */
    public static String getPreferencesName(Context context) {
        // The context is not consulted, so every caller shares this one fixed name.
        return "com.altarel.RealTimesSDK";
    }

    /**
     * Set a boolean preference.
     */
    public static void putBoolean(String name, boolean value) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putBoolean(name, value);
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // read right after this call already sees the new value.
        prefsEditor.apply();

        notifyPrefsChanged();
    }

    /**
     * Returns def when the key is absent.
     */
    public static boolean getBoolean2(String name, boolean def) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        return prefs.getBoolean(name, def);
    }

    /**
     * A list named "tags" with two items is stored as tags_size=2, tags_0 and tags_1. The list
     * must not be null. Index entries left from an earlier, longer list stay in storage, but
     * getStringList stops at the stored size and never returns them.
     */
    public static void putStringList(String name, List<String> list) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putInt(name + "_size", list.size());

        for (int i = 0; i < list.size(); i++)
            prefsEditor.putString(name + "_" + i, list.get(i));

        prefsEditor.apply();

        notifyPrefsChanged();
    }

    public static List<String> getStringList(String name) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        List<String> ret = new ArrayList<>();
        // A missing size key gives 0, so an unknown name yields an empty list. A missing index
        // entry comes back as an empty string.
        int size = prefs.getInt(name + "_size", 0);

        for (int i = 0; i < size; i++)
            ret.add(prefs.getString(name  + "_" + i, ""));

        return ret;
    }

    public static void removeStringList(String name) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        // The size is read before anything is removed, because it says how many index keys exist
        // under the same scheme putStringList uses.
        int size = prefs.getInt(name + "_size", 0);

        for (int i = 0; i < size; i++)
            prefsEditor.remove(name  + "_" + i);
        prefsEditor.remove(name + "_size");
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Set a long preference
     */
    public static void putLong(String name, long value) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putLong(name, value);
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Returns def when the key is absent. RtLog2 reads its per-tag log levels through this, using
     * the tag itself as the key.
     */
    public static long getLong2(String name, long def) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);

        return prefs.getLong(name, def);
    }

    /**
     * Set a String preference.
     */
    public static void putString(String name, String value) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();

        prefsEditor.putString(name, value);
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    public static String getString2(String name, String def) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        return prefs.getString(name, def);
    }

    /**
     * Returns def when the key is missing or empty, or when Base64 decoding or deserialization
     * fails. A failure is logged under the RP-Application tag and goes no further. The stored text
     * must have come from putObject, for a class that can still be deserialized.
     */
    public static Object getObject(String key, Object def) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        String s = prefs.getString(key, null);
        Object value = def;
        if (s != null && s.length() != 0)
        {
            try {
                byte [] data = Base64.decode(s, Base64.NO_WRAP);
                ObjectInputStream ois = new ObjectInputStream(
                        new ByteArrayInputStream(data));
                value = ois.readObject();
            } catch (Exception e) {
                RtLog2.errorWithCause("RP-Application", "Could not deserialize object", e);
            }
        }
        return value;
    }

    /**
     * Serializes the value with Java object streams and stores it as unwrapped Base64 text, so the
     * value's class must be Serializable. If the value is null or serialization fails, null is
     * stored, which SharedPreferences treats as removing the key, so getObject then returns its
     * default.
     */
    public static void putObject(String key, Object value) {
        Context context = ApplicationState.getInstance().getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences(getPreferencesName(context) + "_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        String s = null;
        if (value != null)
        {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(value);
                // Closing flushes the object stream's buffer into baos before its bytes are taken.
                oos.close();
                byte [] b = baos.toByteArray();

                s = Base64.encodeToString(b, Base64.NO_WRAP);
            } catch (Exception e) {
                RtLog2.errorWithCause("RP-Application", "Could not serialize object", e);
            }
        }

        prefsEditor.putString(key, s);
        prefsEditor.apply();
        notifyPrefsChanged();
    }

    /**
     * Posts with two null arguments, and does nothing if NotificationCenter has no instance yet.
     */
    public static void notifyPrefsChanged() {
        NotificationCenter center = NotificationCenter.getInstance();
        if (center != null) {
            center.postNotification("prefsDidChange", null, null);
        }
    }
}
