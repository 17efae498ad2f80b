/*
 * Collects a story's geolocated places and keeps running statistics over them. The statistics are
 * the average and last coordinates, and for place name, city, region and country a slot with the
 * first name seen and a later differing one. addLocation is the only method that changes this
 * state, and addItemLocation feeds it from a media item. isNear, hasPlaceName, distanceFactor and
 * findRegionForCountry read the last point, the average and the slots to judge whether an item
 * belongs to the story and to pick title names.
 */
package com.altarel.realtimes;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

// Class holds the locations of a story and statistics on their place, city, region and country names.
class StoryLocations
{
    private List<Location> locationList = new ArrayList<Location>();
    /**
     * Set with every append to locationList, so it is true exactly when the list is non-empty.
     */
    boolean anyAdded = false;

    private double avgLongitude = 0;
    private double avgLatitude = 0;
    private double lastLongitude = 0;
    private double lastLatitude = 0;

    /**
     * Keeps at most two distinct names per field: the first non-null name, and the latest name
     * that differs from it. For names A, B, A, C the slot holds first A and second C.
     */
    class PlaceNameSlot
    {
        // When only get one, we want null when we try to get the second
        private String first = null;
        private String second = null;

        private void addName(String name)
        {
            if (name != null)
            {
                if (first == null)
                {
                    first = name;
                }
                else if (!first.equals(name))
                {
                    // Overwritten on each differing name, so second tracks the most recent one
                    // rather than the second one seen.
                    second = name;
                }
            }
        }

        public String getSecondName()
        {
            return second;
        }

        String getFirstName()
        {
            return first;
        }
    }

    private PlaceNameSlot placeNames = new PlaceNameSlot();
    private PlaceNameSlot cities = new PlaceNameSlot();
    private PlaceNameSlot regions = new PlaceNameSlot();
    private PlaceNameSlot countries = new PlaceNameSlot();

    public StoryLocations()
    {
    }

    // Compute running average of position--this does not analyze for outliers.
    private void updateAverage(double longitude, double latitude)
    {
        // Runs after the location is appended, so number already counts it. With n locations the
        // new average is x/n plus the old average times (n-1)/n. For longitudes 10 then 20: n=1
        // gives weight 0 and average 10; n=2 gives 20/2 + 10*0.5 = 15.
        double number = getLocationCount();
        if (number != 0.)
        {
            double thisWeight = (number - 1) / number;
            avgLongitude = (longitude / number) + (avgLongitude * thisWeight);
            avgLatitude = (latitude / number) + (avgLatitude * thisWeight);
        }
        // isNear measures from these last coordinates, not from the average.
        lastLongitude = longitude;
        lastLatitude = latitude;
    }

    /**
     * The middle of the story's places: the running average of their positions.
     */
    public Location getMainLocation()
    {
        // Builds a new Location on each call; null until a geolocated location has been added.
        return getLocationCount() > 0 ? new Location(avgLongitude, avgLatitude) : null;
    }

    public Location getLastLocation()
    {
        Location location = null;
        final int count = getLocationCount();
        if (count > 0)
        {
            location = locationList.get(count - 1);
        }
        return location;
    }

    public String findRegionForCountry(String countryName, boolean awayFromEnd)
    {
        String region = null;

        if (countryName != null)
        {
            // Both directions return the region of the first location, in search order, whose
            // country equals countryName and whose region is non-null. Matches with a null region
            // are skipped, and null comes back when none qualifies. From the end this finds the
            // most recent such region; from the start, the earliest.
            if (!awayFromEnd)
            {
                // Normal search, from the end toward the start.
                ListIterator<Location> listIterator = locationList.listIterator(locationList.size());
                while (listIterator.hasPrevious())
                {
                    Location location = listIterator.previous();
                    String country = location.getCountry();
                    if (country != null && country.equals(countryName))
                    {
                        region = location.getRegion();
                        if (region != null)
                        {
                            break;
                        }
                    }
                }
            }
            else
            {
                // Search from the start toward the end.
                for (Location location : locationList)
                {
                    String country = location.getCountry();
                    if (country != null && country.equals(countryName))
                    {
                        region = location.getRegion();
                        if (region != null)
                        {
                            break;
                        }
                    }
                }
            }
        }

        return region;
    }

    public void addLocation(Location location)
    {
        // Locations without coordinates are dropped entirely, so their names never reach the slots
        // or the count. A null location is filtered by addItemLocation, not here.
        if (location.hasGeoLocation())
        {
            locationList.add(location);

            placeNames.addName(location.getPlacename());
            cities.addName(location.getCity());
            regions.addName(location.getRegion());
            countries.addName(location.getCountry());

            updateAverage(location.getLongitude(), location.getLatitude());

            anyAdded = true;
        }
    }

    public void addItemLocation(MediaItem mediaItem)
    {
        Location location = mediaItem.getLocation();
        if (location != null)
        {
            addLocation(location);
        }
    }

    public boolean isNear(MediaItem mediaItem, double searchDistanceFactor)
    {
        boolean isNear = false;
        Location location = mediaItem.getLocation();
        // A place-name match counts as near before any distance test, even for an item without
        // coordinates.
        String name = location != null ? location.getPlacename() : null;
        if (hasPlaceName(name))
        {
            isNear = true;
        }
        else if (location != null && location.hasGeoLocation() && hasLocations())
        {
            // The radius is centred on the last added point; hasLocations keeps this test off the
            // initial zero coordinates.
            isNear = location.inRadius(lastLongitude, lastLatitude, searchDistanceFactor);
        }
        return isNear;
    }

    public boolean hasPlaceName(String name)
    {
        if (name != null)
        {
            // Once a second distinct name exists, only it matches; the first name matches only
            // while it is the sole name. After names A then B, "B" matches and "A" does not.
            if (placeNames.getSecondName() != null && placeNames.getSecondName().equals(name))
            {
                return true;
            }
            else if (placeNames.getSecondName() == null && placeNames.getFirstName() != null && placeNames.getFirstName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Return the distance of a location from the average location.
     * @param location  Location to measure from.
     * @return  The distance to the average location.
     */
    double distanceFactor(Location location)
    {
        // Measures to the running average from updateAverage, unlike isNear, which uses the last
        // point.
        Location averageLocation = new Location(avgLongitude,avgLatitude);
        double distance = location.distanceTo(averageLocation);
        return distance;
    }

    public PlaceNameSlot getCities()
    {
        return cities;
    }

    public PlaceNameSlot getCountries()
    {
        return countries;
    }

    public PlaceNameSlot getPlaceNames()
    {
        return placeNames;
    }

    public PlaceNameSlot getRegions()
    {
        return regions;
    }

    boolean hasLocations()
    {
        return anyAdded;
    }

    public boolean hasPrimaryPlaceName()
    {
        return placeNames.getFirstName() != null;
    }

    public int getLocationCount()
    {
        return locationList.size();
    }
}
