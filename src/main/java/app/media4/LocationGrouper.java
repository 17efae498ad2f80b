/*
 * Static rules that decide whether a sequence of media items keeps extending a location group. An
 * item belongs when it is within 2.5 of the group's locations or shares one of its place names. An
 * item that does not belong still extends the group unless it shows the group has moved. Even
 * after a move, the group continues, flagged as a moment change, if one of the next two items
 * belongs again and is within an hour of the group's last item, or if the move implies a speed
 * above 900. Distances come from the group's location set, and times from the items' sort dates.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.MediaObject;

import java.util.List;

public class LocationGrouper {
    static boolean belongsToGroup(MediaItemGroup group, MediaItem item) {
        boolean match = false;

        if (group.hasGeoLocation() && item.hasGeoLocation()) {
            // Geographic nearness is tried first; the place-name check only runs when that fails
            // or either side lacks coordinates.
            match = group.getLocations().isNear(item, kMaxSiblingDistance);
        }
        if (!match) {
            String placeName = item.getLocationName();
            if (placeName != null) {
                match = group.getLocations().containsPlaceName(placeName);
            }
        }

        return match;
    }

    /**
     * isMomentChange is a one-element out array that this method only sets to true and never
     * clears, so the caller must reset it.
     */
    static boolean canExtendGroup(MediaItemGroup group, List<? extends MediaObject> items, int i, boolean[] isMomentChange) {
        MediaItem item = (MediaItem) items.get(i);

        if (belongsToGroup(group, item))
            return true; // continue

        int nextIdx = i + 1;
        MediaItem next1 = null;
        MediaItem next2 = null;

        if (nextIdx < items.size()) {
            next1 = (MediaItem) items.get(nextIdx);
        }
        if ((i + 2) < items.size()) {
            next2 = (MediaItem) items.get(i + 2);
        }

        // If the group accumulates location then make it stop at location boundaries unless they look familiar.
        boolean hasGroupMoved = (group.hasLocationPlaceNames() && item.getLocationName() != null);
        if (!hasGroupMoved && (group.hasGeoLocation() && item.hasGeoLocation())) {
            hasGroupMoved = !(distanceFromGroup(group, item) <= 22.5);
        }

        if (hasGroupMoved) {
            MediaItem newMoment = null;
            if ((next1 != null) && belongsToGroup(group, next1)) {
                newMoment = next1;
            } else if ((next2 != null) && belongsToGroup(group, next2)) {
                newMoment = next2;
            }

            // A return candidate is required in both cases, because the speed test sits inside the
            // parentheses. For example, an item 30 away and 0.02 h after the group's last item
            // gives 1500 > 900, so the group continues when next1 or next2 belongs.
            if ((newMoment != null) && (timeDifference(group, newMoment) <= 3600 * 1000
                    || travelSpeed(group, item) > 900.0)) {
                // Moved beyond the distance limit, but then came back.
                // Keep going, but flag the moment change.
                isMomentChange[0] = true;
                return true; // continue
            } else {
                return false; // break
            }
        }

        return true; // continue
    }

    private static double distanceFromGroup(MediaItemGroup group, MediaItem item) {
        return group.getLocations().distanceFrom(item.getLocation());
    }

    private static long timeDifference(MediaItemGroup group, MediaItem item) {
        long timeDifference = Math.abs(group.getLastItem().getSortDate().getTime() - item.getSortDate().getTime());
        return timeDifference;
    }

    private static double travelSpeed(MediaItemGroup group, MediaItem item) {
        // A zero time gap makes dspan 0, so a positive distance gives Infinity, which counts as
        // above 900.
        double dspan = (double) timeDifference(group, item) / (1000.0 * 3600.0); // in hours
        double dist   = distanceFromGroup(group, item);
        return dist / dspan;
    }

    // Maximum distance for an item to count as near the group's locations
    static final private double kMaxSiblingDistance = 2.5;
}
