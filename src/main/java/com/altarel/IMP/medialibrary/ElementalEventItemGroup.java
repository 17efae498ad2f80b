package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Items of one moment (same day and place) made while grouping a timeline; kept in memory only.
 * Its place is that of the items added to its locations. A selector takes its items one at a time,
 * liveliest first.
 */
public class ElementalEventItemGroup extends MediaItemGroup {
    private final Locations locations = new Locations();
    private final List<MediaItem> selected = new ArrayList<>();

    public ElementalEventItemGroup(MediaItem firstItem) {
        super(null, null, false);
        setGroupType(4);
        addMediaItem(firstItem);
        addItemToLocation(firstItem);
    }

    public void addItemToLocation(MediaItem item) {
        if (item.hasGeoLocation() || item.getLocationName() != null) {
            locations.add(new Location(item));
        }
    }

    @Override
    public Locations getLocations() {
        return locations;
    }

    public int getSize() {
        return getItems().size();
    }

    public int getSelectedCount() {
        return selected.size();
    }

    /**
     * The liveliest item not taken yet; null when all are taken.
     */
    public MediaItem getBestItem() {
        List<MediaItem> candidates = new ArrayList<>(getItems());
        candidates.removeAll(selected);
        if (candidates.isEmpty()) {
            return null;
        }
        Collections.sort(candidates, new Comparator<MediaItem>() {
            @Override
            public int compare(MediaItem a, MediaItem b) {
                return Double.compare(b.getVivacity() + b.getFaces(), a.getVivacity() + a.getFaces());
            }
        });
        MediaItem best = candidates.get(0);
        selected.add(best);
        return best;
    }
}
