package com.altarel.realtimes;

import com.altarel.realtimes.sdksupport.LocationProxy;

import java.io.Serializable;

public class Location implements Serializable {

    private static final long serialVersionUID = 1;

    private double mLongitude;
    private double mLatitude;

    private String mCountry;
    private String mRegion;
    private String mCity;
    private String mPlaceName;
    /**
     * True by default; setCoordinates sets it again. isWithinRadius ignores locations without it.
     */
    boolean mHasGeoLocation = true;

    /**
     * Folds the 64 bits of the double into an int, as Double.hashCode does.
     */
    private int hashDouble(double d) {
        long bits = Double.doubleToLongBits(d);
        return (int) (bits ^ bits >>> 32);
    }

    /**
     * Create a new Location given the (longitude, latitude) coordinates.
     * latitude is a double between -90.0 and +90.0. The sign of lat indicates whether the latitude is North or South;
     * a negative sign indicates South.
     * longitude is a double between -180.0 and +180.0. The sign of long indicates whether the longitude is East or West;
     * a negative sign indicates West.
     *
     * @param longitude longitude as a double, [-180, 180]
     * @param latitude  latitude as a double, [-90, 90]
     */
    public Location(double longitude, double latitude) {
        // Bounds are inclusive: -180, 180, -90 and 90 are accepted.
        if (longitude < -180.0f || longitude > 180.0f) {
            throw new IllegalArgumentException("Longitude must be withing range [-180, 180]");
        }
        if (latitude < -90.0f || latitude > 90.0f) {
            throw new IllegalArgumentException("Latitude must be within range [-90, 90]");
        }
        mLongitude = longitude;
        mLatitude = latitude;
    }

    /**
     * Create a new Location with given (longitude, latitude) coordinates and an address and place
     * name.  latitude is a double between -90.0 and +90.0. The sign of lat indicates whether the
     * latitude is North or South; a negative sign indicates South.  longitude is a double between
     * -180.0 and +180.0. The sign of long indicates whether the longitude is East or West; a
     * negative sign indicates West.
     *
     * @param longitude    longitude as a double, [-180, 180]
     * @param latitude     latitude as a double, [-90, 90]
     * @param placeName    a Place Name associated with the longitude, latitude
     * @param country      an address associated with the longitude, latitude
     * @param region       an address associated with the longitude, latitude
     * @param city         an address associated with the longitude, latitude
     */
    public Location(double longitude, double latitude, String country, String region, String city, String placeName ) {
        if (longitude < -180.0f || longitude > 180.0f) {
            throw new IllegalArgumentException("Longitude must be withing range [-180, 180]");
        }
        if (latitude < -90.0f || latitude > 90.0f) {
            throw new IllegalArgumentException("Latitude must be within range [-90, 90]");
        }

        mPlaceName = placeName;
        mLongitude = longitude;
        mLatitude = latitude;
        mCountry = country;
        mRegion = region;
        mCity = city;
    }

    /**
     * Absolute distance in miles: latitudes 10 and 12 give 137.372.
     */
    static double latitudeDistance(double lat1, double lat2) {
        // Miles per degree of latitude
        final double miles_per_latitude_degree = 68.686;
        double d = (lat1 - lat2) * miles_per_latitude_degree;
        return (d < 0) ? -d : d;
    }

     /**
      * Flat-plane approximation: the two axis distances in miles combined by Pythagoras.
      */
     double distanceTo(Location o) {
        double latDiff = latitudeDistance(mLatitude, o.getLatitude());
        double longDiff = longitudeDistance(mLongitude, o.getLongitude(), mLatitude, o.getLatitude());

        return Math.sqrt((latDiff * latDiff) + (longDiff * longDiff));
    }

    void setCoordinates(double longitude, double latitude) {
        mHasGeoLocation = true;
        mLongitude = longitude;
        mLatitude = latitude;
    }

    /**
     * Only coordinates count; names are ignored. Double.compare makes 0.0 and -0.0 differ.
     */
    @Override
    public boolean equals(Object other) {
        if (other instanceof Location) {
            Location l = (Location) other;
            return (Double.compare(mLongitude, l.mLongitude) == 0 && Double.compare(mLatitude, l.mLatitude) == 0);
        }

        return false;
    }

    /**
     * @return the city name associated with this Location, if it was ever set
     */
    /**
     * True when the great-circle distance to other is at most maxMiles (3.10686 miles is 5 km).
     */
    public boolean isWithinDistance(Location other, double maxMiles) {
        double lat1 = Math.toRadians(getLatitude());
        double lat2 = Math.toRadians(other.getLatitude());
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(other.getLongitude() - getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        double miles = 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
        return miles <= maxMiles;
    }

    public String getCity() {
        return mCity;
    }

    /**
     * @return the country name associated with this Location, if it was ever set
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * @return latitude, where -90.0 <= latitude <= +90.0
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * @return longitude, where -180.0 <= longitude <= +180.0
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * @return the place name associated with this Location, if it was ever set
     */
    public String getPlacename() {
        return mPlaceName;
    }

    /**
     * @return the region name associated with this Location, if it was ever set
     */
    public String getRegion() {
        return mRegion;
    }


    /**
     * Uses only the coordinates, matching equals.
     */
    @Override
    public int hashCode() {
        int hash = 17;

        hash = hash + hashDouble(mLongitude);
        hash = hash * 31 + hashDouble(mLatitude);

        return hash;
    }

    /**
     * Test if the specified point is in the radius.
     *
     * @param longitude the longitude of the point to test
     * @param latitude  the latitude of the point to test
     * @param radius    the maximum distance from "this" point to test
     * @return true if (longitude, latitude) is within radius of "this" location
     */
    public boolean inRadius(double longitude, double latitude, double radius) {
        // Cheap per-axis checks first; the circle test runs only when both axis distances are
        // within the radius.
        double dy = latitudeDistance(latitude, mLatitude);
        if (dy <= radius) {
            double dx = longitudeDistance(longitude, mLongitude, latitude, mLatitude);
            if (dx <= radius) {
                return (dy * dy) + (dx * dx) <= (radius * radius);
            }
        }
        // we can also have two same locations, whose distance is 0
        else if (dy == 0 && (longitude - mLongitude == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Set the city for this Location
     */
    public void setCity(String city) {
        mCity = city;
    }

    /**
     * Set the country for this Location
     */
    public void setCountry(String country) {
        mCountry = country;
    }

    /**
     * Set the place name for this Location
     */
    public void setPlacename(String placename) {
        mPlaceName = placename;
    }

    /**
     * Set the region for this Location
     */
    public void setRegion(String region) {
        mRegion = region;
    }


    /**
     * Generate a textual representation of the contents of this Location. Output is suitable for diagnostic logging.
     *
     * @return the textual representation
     */
    @Override
    public String toString() {
        final String header = "Location = {\n";
        final String latitideLine = "   latitude = " + mLatitude + ";\n";
        final String longitudeLine = "   longitude = " + mLongitude + ";\n";
        final String countryLine = "   country = \"" + mCountry + "\";\n";
        final String regionLine = "   region = \"" + mRegion + "\";\n";
        final String cityLine = "   city = \"" + mCity + "\";\n";
        final String placenameLine = "   placename = \"" + mPlaceName + "\";\n";
        final String footer = "}";
        return header + latitideLine + longitudeLine + countryLine + regionLine + cityLine + placenameLine + footer;
    }

    /**
     * A degree of longitude shrinks with the cosine of the mean latitude: one degree at latitude
     * 60 gives about 34.59 miles.
     */
    static double longitudeDistance(double lon1, double lon2, double lat1, double lat2) {
        final double miles_per_longitude_degree = 69.171;
        double d = (lon1 - lon2) * miles_per_longitude_degree * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return (d < 0) ? -d : d;
    }

    /**
     * Goes through the range-checked constructor, so out-of-range proxy coordinates throw
     * IllegalArgumentException.
     */
    static Location fromProxy(LocationProxy loc) {
        if (loc == null) {
            return null;
        } else {
            Location result = new Location(loc.getLongitude(), loc.getLatitude());
            result.mCountry = loc.getCountry();
            result.mRegion = loc.getRegion();
            result.mCity = loc.getCity();
            result.mPlaceName = loc.getPlacename();
            return result;
        }
    }

    LocationProxy toProxy() {
        LocationProxy result = new LocationProxy(mLongitude, mLatitude, mCountry, mRegion, mCity, mPlaceName);

        return result;
    }

    boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    boolean isWithinRadius(Location far, double radiusMiles) {
        // False when far is null or either location lacks coordinates.
        if (far == null) {
            return false;
        }

        if (far.hasGeoLocation() && hasGeoLocation()) {
            return inRadius(far.getLongitude(), far.getLatitude(), radiusMiles);
        }

        return false;
    }
}
