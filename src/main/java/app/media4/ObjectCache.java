/*
 * Holds one lazily created, lock-guarded instance that wraps a string-keyed map. clearAll empties
 * it and drops the instance, so the next getInstance builds a fresh one; errors during this are
 * swallowed.
 */
package app.media4;

import java.util.HashMap;

public class ObjectCache {

    private static ObjectCache instance;
    private HashMap<String, Object> entries = null;

    ObjectCache()
    {
        entries = new HashMap<String, Object>();
    }

    public static synchronized void clearAll() {

        try {
            ObjectCache.getInstance().clear();
            ObjectCache.instance = null;
        }
        catch (Exception ex)
        {

        }
    }

    public static synchronized ObjectCache getInstance() {

        if (instance == null) {
            instance = new ObjectCache();
        }

        return instance;
    }

    public synchronized void clear()
    {
        entries.clear();
    }
}
