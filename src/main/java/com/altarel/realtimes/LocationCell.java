package com.altarel.realtimes;

import java.util.ArrayList;

/**
 * A group of nearby item locations used to find the user's home area: every location within
 * {@link #RADIUS_MILES} of the cell's first location belongs to it. The center is the mean of the
 * added locations.
 */
class LocationCell {

    /** How far from the cell's anchor (its first location) a location may be, in miles. */
    static final double RADIUS_MILES = 25.0;

    private final Location anchor;
    private final ArrayList<Location> locations = new ArrayList<>();
    private double latitudeSum;
    private double longitudeSum;

    LocationCell(Location first) {
        anchor = first;
        addLocation(first);
    }

    /** True when the location lies within the cell's radius of its anchor. */
    boolean contains(Location location) {
        return location != null && anchor.isWithinRadius(location, RADIUS_MILES);
    }

    void addLocation(Location location) {
        locations.add(location);
        latitudeSum += location.getLatitude();
        longitudeSum += location.getLongitude();
    }

    /** Makes this the cell the following items are compared with first; returns the cell. */
    LocationCell activate() {
        return this;
    }

    /** A new Location at the mean position of the added locations, without place names. */
    Location getCenter() {
        int count = locations.size();
        return new Location(longitudeSum / count, latitudeSum / count);
    }

    /** The added locations, in the order they were added. */
    ArrayList<Location> getLocations() {
        return locations;
    }

    int getCount() {
        return locations.size();
    }
}
