package app.media4;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaObject;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MediaSortUtils {

    /**
     * Sorts a given {@link List} of {@link MediaObject} objects by release date (descending),
     * and by persistent id (descending) in case of duplicates.
     *
     * @param mediaList The list of {@link MediaObject} objects to be sorted
     * @param <E> The type of media object (extends {@link MediaObject})
     */
    public static <E extends MediaObject> void sortByReleaseDate(List<E> mediaList) {
        if (mediaList == null) {
            return;
        }
        // Sorts the list in place. The list must be modifiable.
        Collections.sort(mediaList, new Comparator<E>() {
            @Override
            public int compare(E lhs, E rhs) {
                Date lhsDate = getReleaseDate2(lhs);
                Date rhsDate = getReleaseDate2(rhs);
                int result;
                // Reference comparison. This branch handles both dates being null, or both being
                // the same Date instance. Equal but distinct Date objects are handled by the
                // compareTo branch below.
                if (lhsDate == rhsDate) {
                    String lhsId = getPersistentId(lhs);
                    String rhsId = getPersistentId(rhs);

                    // Ties are broken by persistent id, descending. An item without an id sorts
                    // before one with an id. When both ids are null, the items compare as equal.
                    result = (lhsId != null && rhsId != null) ? rhsId.compareTo(lhsId) : (lhsId == rhsId ? 0 : (lhsId != null ? 1 : -1));
                } else if (lhsDate == null || rhsDate == null) {
                    // An undated item sorts before any dated item.
                    result = lhsDate == null ? -1 : 1;
                } else {
                    // Newer dates come first.
                    result = rhsDate.compareTo(lhsDate);
                    if (result == 0) {
                        String lhsId = getPersistentId(lhs);
                        String rhsId = getPersistentId(rhs);

                        result = lhsId != null && rhsId != null ? rhsId.compareTo(lhsId) : (lhsId == rhsId ? 0 : (lhsId != null ? 1 : -1));
                    }
                }

                return result;
            }
        });
    }

    /**
     * Retrieves the release date of a {@link MediaObject}.
     *
     * @param mediaObject The media object
     * @param <E> The type of media object (extends {@link MediaObject})
     * @return The release date or null if not available
     */
    public static <E extends MediaObject> Date getReleaseDate2(E mediaObject) {
        if (mediaObject == null) {
            return null;
        }

        // Only groups and items carry a release date. Any other MediaObject yields null and so
        // sorts with the undated items.
        if (mediaObject instanceof MediaItemGroup) {
            return ((MediaItemGroup)mediaObject).getReleaseDate();
        } else if (mediaObject instanceof MediaItem) {
            return ((MediaItem)mediaObject).getReleaseDate();
        }

        return null;
    }

    /**
     * Gets the global persistent ID of a {@link MediaObject}.
     *
     * @param mediaObject The media object
     * @param <E> The type of media object (extends {@link MediaObject})
     * @return The persistent ID or null if not available
     */
    public static <E extends MediaObject> String getPersistentId(E mediaObject) {
        // The instanceof test already rejects null.
        if (mediaObject != null && mediaObject instanceof MediaEntity) {
            return ((MediaEntity)mediaObject).getGlobalPersistentID();
        }
        return null;
    }
}
