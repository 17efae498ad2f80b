/*
 * Loads and saves lists of item records, keyed by a date string.
 */
package app.media4;

import java.util.List;

public interface ItemStore {
    List<ItemRecord> loadItems(String dateString);
    void saveItems(String dateString, List<ItemRecord> records);
}
