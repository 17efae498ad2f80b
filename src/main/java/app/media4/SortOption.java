/*
 * Immutable pair of an integer sort key and a direction. It maps the key to a MediaProperty and
 * wraps that in a SortDescriptor. getProperty serves group sorting and getItemProperty serves item
 * sorting, and the two agree except for keys 5 and 7. Key 2 maps to no property, so both create
 * methods return null for it. Keys outside 0..8 throw IllegalArgumentException. equals and
 * hashCode both use the key and the direction.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaProperty;

public final class SortOption {

    private final int sortKey;
    private final boolean ascending;

    public SortOption(int key, boolean ascending){
        this.sortKey = key;
        this.ascending = ascending;
    }

    /**
     * Returns null for key 2, so callers must handle a missing order. An out-of-range key throws
     * from getProperty.
     */
    public SortDescriptor createSortOrder() {
        MediaProperty key = getProperty();
        return key != null ? new SortDescriptor(key, ascending) : null;
    }

    public MediaProperty getProperty() {
        MediaProperty property;
        switch (sortKey) {
            case 0:
                property = MediaEntity.PROPERTY_RELEASE_DATE;
                break;
            case 1:
                property = MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE;
                break;
            case 2:
                property = null;
                break;
            case 3:
                property = MediaEntity.PROPERTY_TITLE;
                break;
            case 4:
                property = MediaEntity.PROPERTY_LOCATION_NAME;
                break;
            case 5:
                // For groups, key 5 sorts by item count; getItemProperty maps the same key to file
                // size.
                property = MediaItemGroup.PROPERTY_ITEM_COUNT;
                break;
            case 6:
                property = MediaEntity.PROPERTY_LAST_MODIFICATION_DATE;
                break;
            // For groups, key 7 gives the same property as key 1; for items it maps to genre.
            case 7:
                property = MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE;
                break;
            case 8:
                property = MediaEntity.PROPERTY_TITLE_NORMALIZED;
                break;
            default:
                throw new IllegalArgumentException();
        }
        return property;
    }

    public SortDescriptor createItemSortOrder() {
        MediaProperty key = getItemProperty();
        return key != null ? new SortDescriptor(key, ascending) : null;
    }

    public MediaProperty getItemProperty() {
        MediaProperty property;
        switch (sortKey) {
            case 0:
                property = MediaEntity.PROPERTY_RELEASE_DATE;
                break;
            case 1:
                property = MediaEntity.PROPERTY_LIBRARY_INSERTION_DATE;
                break;
            case 2:
                property = null;
                break;
            case 3:
                property = MediaEntity.PROPERTY_TITLE;
                break;
            case 4:
                property = MediaEntity.PROPERTY_LOCATION_NAME;
                break;
            case 5:
                property = MediaItem.fileSize;
                break;
            case 6:
                property = MediaEntity.PROPERTY_LAST_MODIFICATION_DATE;
                break;
            case 7:
                property = MediaItem.genre;
                break;
            case 8:
                property = MediaEntity.PROPERTY_TITLE_NORMALIZED;
                break;
            default:
                throw new IllegalArgumentException();
        }

        return property;
    }

    public int getSortKey() {
        return sortKey;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof SortOption)) {
            return false;
        }

        SortOption other = (SortOption) object;
        // Compares the same two fields that hashCode combines, so equal options always hash alike.
        return other.ascending == ascending && other.sortKey == sortKey;
    }

    public boolean isAscending() {
        return ascending;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The 1231 and 1237 values are the ones Boolean.hashCode uses. Example: key 3 ascending
        // gives (31 + 1231) * 31 + 3 = 39125.
        result = prime * result + (ascending ? 1231 : 1237);
        result = prime * result + sortKey;
        return result;
    }
}
