package com.altarel.IMP.medialibrary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The locations of a set of media items, with the place names they share.
 */
public class Locations extends ArrayList<Location> {

    /**
     * A place name level (country, region, city): the most frequent name and, if the items name a
     * second place at that level, that one as the alias.
     */
    public static final class Area {
        private final String name;
        private final String alias;

        Area(String name, String alias) {
            this.name = name;
            this.alias = alias;
        }

        public String getName() {
            return name;
        }

        public String getAlias() {
            return alias;
        }
    }

    private interface NameOf {
        String of(Location location);
    }

    public boolean isNear(MediaItem item, double maxDistance) {
        Location location = item.getLocation();
        return location != null && findNearby(location, maxDistance) != null;
    }

    public Location findNearby(Location location, double maxDistance) {
        for (Location l : this) {
            if (l.hasGeoLocation() && l.isWithinDistance(location, maxDistance)) {
                return l;
            }
        }
        return null;
    }

    /**
     * The distance to the nearest of these locations; Double.MAX_VALUE when there is none.
     */
    public double distanceFrom(Location location) {
        double best = Double.MAX_VALUE;
        if (location == null) {
            return best;
        }
        for (Location l : this) {
            if (l.hasGeoLocation()) {
                best = Math.min(best, l.distanceTo(location));
            }
        }
        return best;
    }

    public boolean containsPlaceName(String placeName) {
        for (Location l : this) {
            if (placeName.equals(l.getLocationName()) || placeName.equals(l.getLocationCity())
                    || placeName.equals(l.getLocationRegion()) || placeName.equals(l.getLocationCountry())) {
                return true;
            }
        }
        return false;
    }

    public Area getCountryArea() {
        return area(new NameOf() { public String of(Location l) { return l.getLocationCountry(); } });
    }

    public Area getBaseArea() {
        return area(new NameOf() { public String of(Location l) { return l.getLocationRegion(); } });
    }

    public Area getLocality() {
        return area(new NameOf() { public String of(Location l) { return l.getLocationCity(); } });
    }

    /**
     * The finest level: the places' own names.
     */
    public Area getSubAdministrativeArea() {
        return area(new NameOf() { public String of(Location l) { return l.getLocationName(); } });
    }

    /**
     * The other name of a place at the finest level: its alias when asked for one and the name
     * is given, its name when the alias is given; null when the name is neither.
     */
    public String lookupName(String name, boolean wantAlias) {
        Area area = getSubAdministrativeArea();
        if (wantAlias) {
            return name.equals(area.getName()) ? area.getAlias() : null;
        }
        return name.equals(area.getAlias()) ? area.getName() : null;
    }

    private Area area(NameOf nameOf) {
        Map<String, Integer> counts = new HashMap<>();
        for (Location l : this) {
            String name = nameOf.of(l);
            if (name != null && name.length() > 0) {
                Integer c = counts.get(name);
                counts.put(name, c == null ? 1 : c + 1);
            }
        }
        String first = null;
        String second = null;
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (first == null || e.getValue() > counts.get(first)) {
                second = first;
                first = e.getKey();
            } else if (second == null || e.getValue() > counts.get(second)) {
                second = e.getKey();
            }
        }
        return new Area(first, second);
    }
}
