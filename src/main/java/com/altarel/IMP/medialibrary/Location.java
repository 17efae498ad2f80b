package com.altarel.IMP.medialibrary;

import java.io.Serializable;

/**
 * Location.
 */
public class Location implements Serializable {
    /**
     * Keep this value unless the serialized fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String mLocationName;
    private String mLocationCity;
    private String mLocationRegion;
    private String mLocationCountry;
    private double mLongitude;
    private double mLatitude;

    /**
     * Returns the distance between two latitudinal points.
     *
     * @param lat1
     *            the first latitudinal point
     * @param lat2
     *            the second latitudinal point
     *
     * @return The distance (expressed in miles) between the given points
     */
    public static double latitudeDistance(double lat1, double lat2) {
        double ret;

        // 68.686 miles per degree of latitude. For example, latitudes 10 and 11 give 68.686. The
        // result is never negative.
        ret = 68.686 * (lat1 - lat2);

        return (ret < 0.0 ? -ret : ret);
    }

    /**
     * Returns the distance between two longitudinal points.
     *
     * @param long1
     *            the first longitudinal point
     * @param long2
     *            the second longitudinal point
     * @param lat1
     *            the latitude corresponding to the first longitude
     * @param lat2
     *            the latitude corresponding to the second longitude
     *
     * @return The distance (expressed in miles) between the given longitudinal
     *         points
     */
    public static double longitudeDistance(double long1, double long2,
                                           double lat1, double lat2) {
        double ret;

        // A degree of longitude shrinks with the cosine of the mean latitude. At a mean latitude
        // of 60 a degree is 69.171 × 0.5 ≈ 34.6 miles.
        ret = 69.171 * (long1 - long2) * Math.cos(Math.toRadians((lat1 + lat2) / 2));

        return (ret < 0.0 ? -ret : ret);
    }

    /**
     * Creates a location from the given media item.
     */
    public Location(MediaItem mediaItem) {
        // A virtual item takes its location from its first contained item, so it must contain at
        // least one.
        if (mediaItem.isVirtual()) {
            mediaItem = ((VirtualMediaItem)mediaItem).getItems().get(0);
        }

        // Without a geo location, the names stay null and the coordinates stay 0.
        mHasGeoLocation = mediaItem.hasGeoLocation();

        if (mHasGeoLocation) {
            setLocationName(mediaItem.getLocationName());
            setLocationCity(mediaItem.getLocationCity());
            setLocationRegion(mediaItem.getLocationRegion());
            setLocationCountry(mediaItem.getLocationCountry());
            setLongitude(mediaItem.getLongitude());
            setLatitude(mediaItem.getLatitude());
        }
    }

    /**
     * Constructor.
     *
     * @param longitude
     *            the longitude of this location
     * @param latitude
     *            the latitude of this location
     */
    public Location(double longitude, double latitude) {
        // Coordinates given this way always count as a geo location, including 0,0.
        setCoordinates(longitude, latitude);
    }

    /**
     * Package-visible. setCoordinates sets it to true and nothing in this class clears it.
     */
    boolean mHasGeoLocation;

    public boolean hasGeoLocation() {
        return mHasGeoLocation;
    }

    /**
     * Sets the coordinates of this location.
     *
     * @param longitude
     *            the longitude
     * @param latitude
     *            the latitude
     */
    public void setCoordinates(double longitude, double latitude) {
        mHasGeoLocation = true;
        setLongitude(longitude);
        setLatitude(latitude);
    }

    /**
     * @param location the other location
     * @param maxDistance in miles
     * @return true if both locations have coordinates and lie within the given distance
     */
    public boolean isWithinDistance(Location location, double maxDistance) {

        // Returns false when either side lacks a geo location, instead of comparing against
        // default 0,0 coordinates.
        if (location == null || !location.hasGeoLocation() || !hasGeoLocation()) {
            return false;
        }

        return isWithinRange(location.getLongitude(), location.getLatitude(), maxDistance);
    }

    /**
     * range is in miles. There is no geo-location check here, so a location without coordinates
     * compares as 0,0.
     */
    public boolean isWithinRange(double longitude, double latitude, double range) {
        double distance = latitudeDistance(latitude, mLatitude);

        // Too far in latitude alone means out of range. The inner test passes only for identical
        // points with a negative range, so a point equal to this one is always within range.
        if (distance > range) {
            if ((distance != 0) || ((longitude - mLongitude) != 0)) { // exclude the same locations
                return false;
            }
        } else {
            // Each axis is rejected on its own first. Then squared distances are compared against
            // range squared, which avoids a square root. For example, range 10 with 6 and 8 miles
            // gives 36 + 64 = 100, which is within range.
            double longitudeDistance = longitudeDistance(longitude, mLongitude, latitude, mLatitude);
            if (longitudeDistance > range) {
                return false;
            }
            distance = (longitudeDistance * longitudeDistance) + (distance * distance);
            if (distance > (range * range)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Computes the distance in miles between two Location objects instances.
     *
     * @param location
     *            the Location to compute the distance
     *
     * @return the distance in miles between this location and the other.
     */
    public double distanceTo(Location location) {
        // location must not be null. Unlike isWithinDistance, geo-location state is not checked.
        // This is a flat approximation: 3 miles north and 4 miles east give 5.
        double distanceLatitude = latitudeDistance(mLatitude, location
                .getLatitude());
        double distanceLongitude = longitudeDistance(mLongitude, location
                .getLongitude(), mLatitude, location.getLatitude());

        return Math.sqrt((distanceLatitude * distanceLatitude)
                + (distanceLongitude * distanceLongitude));
    }

    /**
     * Gets the name of the location.
     *
     * @return The name of the location
     */
    public String getLocationName() {
        return mLocationName;
    }

    /**
     * Gets the city of the location.
     *
     * @return The name of the city
     */
    public String getLocationCity() {
        return mLocationCity;
    }

    /**
     * Gets the region of the location.
     *
     * @return The name of the region
     */
    public String getLocationRegion() {
        return mLocationRegion;
    }

    /**
     * Gets the country of the location.
     *
     * @return The name of the country
     */
    public String getLocationCountry() {
        return mLocationCountry;
    }

    /**
     * Returns the location longitude (or horizontal coordinates).
     *
     * @return the longitude
     */
    public double getLongitude() {
        return mLongitude;
    }

    /**
     * Sets the location longitude (or horizontal coordinates).
     *
     * @param longitude
     *            the longitude
     */
    public void setLongitude(double longitude) {
        mLongitude = longitude;
    }

    /**
     * Returns the location latitude (or vertical coordinates).
     *
     * @return the latitude
     */
    public double getLatitude() {
        return mLatitude;
    }

    /**
     * Sets the location latitude (or vertical coordinates).
     *
     * @param latitude
     *            the latitude
     */
    public void setLatitude(double latitude) {
        mLatitude = latitude;
    }

    /**
     * Sets the name of the location.
     *
     * @param locationName the name of the location
     */
    public void setLocationName(String locationName) {
        mLocationName = locationName;
    }

    /**
     * Sets the city of the location.
     *
     * @param locationCity
     *            the name of the city
     */
    public void setLocationCity(String locationCity) {
        mLocationCity = locationCity;
    }

    /**
     * Sets the region of the location.
     *
     * @param locationRegion
     *            the name of the region
     */
    public void setLocationRegion(String locationRegion) {
        mLocationRegion = locationRegion;
    }

    /**
     * Sets the country of the location.
     *
     * @param locationCountry
     *            the name of the country
     */
    public void setLocationCountry(String locationCountry) {
        mLocationCountry = locationCountry;
    }

    @Override
    public String toString()
    {
        String retVal;

        // Without coordinates the output reflects only the name, which can be set even without a
        // geo location.
        if (hasGeoLocation()) {
            StringBuilder sb = new StringBuilder();
            if (mLocationName != null) {
                sb.append("Location name: ").append(mLocationName);
            }
            if (mLocationCity != null) {
                sb.append(" Location city: ").append(mLocationCity);
            }
            if (mLocationRegion != null) {
                sb.append(" Location region: ").append(mLocationRegion);
            }
            if (mLocationCountry != null) {
                sb.append(" Location country: ").append(mLocationCountry);
            }
            sb.append(" Lat/Long: ").append(mLatitude).append(",").append(mLongitude);
            retVal = sb.toString();
        } else {
            retVal = getLocationName();
            retVal = retVal != null ? "Edited location name: " + retVal : "Has no Geo location";
        }

        return retVal;
    }
}
