package app.media4;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide store of the video scene candidates found per item, keyed by the item's global
 * persistent id, so a story rebuild does not analyse the same video twice. Keeps the most recently
 * used {@link #MAX_ENTRIES} items; an empty candidate list is a valid, cached answer.
 */
public final class ItemCacheRegistry implements ItemStore {

    /** How many items' candidates are kept before the least recently used one is dropped. */
    public static final int MAX_ENTRIES = 500;

    private static ItemCacheRegistry instance;

    private final Map<String, List<ItemRecord>> records =
            new LinkedHashMap<String, List<ItemRecord>>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, List<ItemRecord>> eldest) {
                    return size() > MAX_ENTRIES;
                }
            };

    private ItemCacheRegistry() {
    }

    public static synchronized ItemCacheRegistry getInstance() {
        if (instance == null) {
            instance = new ItemCacheRegistry();
        }
        return instance;
    }

    /** True when candidates for the item are stored, so no analysis is needed for it. */
    public synchronized boolean isCached(String gpid) {
        return gpid != null && records.containsKey(gpid);
    }

    /** A copy of the stored candidates, or null when the item has not been analysed. */
    @Override
    public synchronized List<ItemRecord> loadItems(String gpid) {
        List<ItemRecord> stored = gpid != null ? records.get(gpid) : null;
        return stored != null ? new ArrayList<>(stored) : null;
    }

    /** Stores a copy of the candidates; a null list forgets the item. */
    @Override
    public synchronized void saveItems(String gpid, List<ItemRecord> candidates) {
        if (gpid == null) {
            return;
        }
        if (candidates == null) {
            records.remove(gpid);
        } else {
            records.put(gpid, new ArrayList<>(candidates));
        }
    }

    /** Forgets every stored item. */
    public synchronized void clear() {
        records.clear();
    }
}
