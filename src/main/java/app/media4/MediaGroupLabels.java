/*
 * Builds display strings for a media group: a location title and a date-range label, filled into
 * string resources from ResourceIds2. The title comes from the group's Locations. Without the
 * 0x800 flag (isGps) it is a plain country-area string. With the flag, the code walks base area,
 * locality and sub-administrative area, checks them against the given location, and falls back to
 * the country area. Dates use one shared medium-style format for the default locale, and isSameDay
 * compares two dates by local calendar day.
 */
package app.media4;

import android.content.Context;

import app.resources.ResourceIds2;

import com.altarel.IMP.medialibrary.Location;
import com.altarel.IMP.medialibrary.Locations;
import com.altarel.IMP.medialibrary.MediaItemGroup;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class MediaGroupLabels
{

    /**
     * Shared by the class; isSameDay reads only its time zone, which is the default zone when the
     * class loads.
     */
    private final static Calendar calendar = Calendar.getInstance();
    /**
     * A final long read once at class load, in milliseconds, so later changes to the default zone
     * do not reach it.
     */
    private final static long timeZoneOffset = (long) calendar.get(Calendar.ZONE_OFFSET);   // Time zone in effect at the time represented by the Calendar

    /**
     * Created once at class load with the default locale; buildDateRange formats both ends of a
     * range with it.
     */
    private final static SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(SimpleDateFormat.MEDIUM, Locale.getDefault());

    /**
     * Returns null when no branch finds a name. Without the flag, the country-area alias and name
     * are joined by " - ", or the name is used alone, and neither goes through a resource format.
     * With the flag, every result goes through the location or location-pair resource format.
     */
    public static String buildGroupTitle(MediaItemGroup mediaItemGroup, Location location, Context context)
    {
        String result = null;

        boolean isGps = (mediaItemGroup.getFlags() & 0x800) != 0;

        final Locations locations = mediaItemGroup.getLocations();
        final String locationCA = locations.getCountryArea().getName();
        final String locationCAAlias = locations.getCountryArea().getAlias();

        // This path has no fallback: a country-area alias without a name leaves the result null.
        if (!isGps) {
            if (locationCA != null && locationCAAlias != null) {
                result = locationCAAlias + " - " + locationCA;
            }
            else if (locationCA != null) {
                result = locationCA;
            }
        }
        else {
            final String  locationBwq =       locations.getBaseArea().getName();
            final String  locationBwqAlias =  locations.getBaseArea().getAlias();
            final String  locationL =         locations.getLocality().getName();
            final String  locationLAlias =    locations.getLocality().getAlias();
            final String  locationSa =        locations.getSubAdministrativeArea().getName();
            final String  locationSaAlias =   locations.getSubAdministrativeArea().getAlias();

            // Only the first matching branch runs, and a null result from it is left to the
            // fallback below. Without a country-area alias, the title is the country-area name
            // alone.
            if (locationCAAlias == null) {
                if (locationCA != null)
                    result = formatLocation(locationCA, context);
            }
            else if (locationBwq != null && locationBwqAlias == null && locationLAlias == null) {
                // Reached when the country area has an alias and neither the base area nor the
                // locality has one.
                result = formatLocation(locationBwq, context);
            }
            else if (locationL != null && locationLAlias == null) {
                // If the location's city is known and differs from the locality, the locality is
                // shown. Otherwise, including a null city, the base-area alias and name are
                // paired, but only when that alias exists.
                String firstPhotoLoc = location.getLocationCity();
                if (firstPhotoLoc != null && !firstPhotoLoc.equals(locationL))
                    result = formatLocation(locationL, context);
                else
                    if (locationBwqAlias != null)
                        result = formatLocationPair(locationBwqAlias, locationBwq, context);
            }
            else if (locationSa != null && locationSaAlias == null) {
                // Same pattern one level up: a known location name that differs from the
                // sub-administrative area shows that area. Otherwise the locality alias and name
                // are paired.
                String firstPhotoLoc = location.getLocationName();
                if (firstPhotoLoc != null && !firstPhotoLoc.equals(locationSa))
                    result = formatLocation(locationSa, context);
                else
                if (locationLAlias != null)
                    result = formatLocationPair(locationLAlias, locationL, context);
            }
            else {
                // A location name equal to the alias is looked up with false and paired before the
                // area name. One equal to the area name is looked up with true and paired after
                // the alias. Anything else pairs the alias and name as they are. A failed lookup
                // leaves null for the fallback.
                if (locationSaAlias != null) {
                    String firstPhotoLoc = location.getLocationName();
                    if (firstPhotoLoc != null && firstPhotoLoc.equals(locationSaAlias)) {
                        String newName = locations.lookupName(firstPhotoLoc, false);
                        if (newName != null)
                            result = formatLocationPair(newName, locationSa, context);
                    } else if (firstPhotoLoc != null && firstPhotoLoc.equals(locationSa)) {
                        String newName = locations.lookupName(firstPhotoLoc, true);
                        if (newName != null)
                            result = formatLocationPair(locationSaAlias, newName, context);
                    } else {
                        result = formatLocationPair(locationSaAlias, locationSa, context);
                    }
                }
            }
            // fall back to the country area
            if (result == null) {
                // Unlike the path without the flag, the alias and name here go through the
                // location-pair resource format.
                if (locationCA != null && locationCAAlias != null) {
                    result = formatLocationPair(locationCAAlias, locationCA, context);
                }
                else if (locationCA != null) {
                    result = formatLocation(locationCA, context);
                }
            }
        }

        return result;
    }

    /**
     * Returns null when either date is missing, whether or not toized is set.
     */
    public static String buildDateRange(MediaItemGroup mediaItemGroup, boolean toized, boolean localized, Context context)
    {
        String dateString = null;

        final Date startDate = mediaItemGroup.getStartDate(localized);
        final Date endDate = mediaItemGroup.getEndDate(localized);

        if (startDate != null && endDate != null) {
            // Starts by assuming end comes before start and swaps unless end is strictly earlier;
            // e.g. start 5 June and end 2 June keep earlier = 2 June, later = 5 June.
            Date dateEarlier = endDate;
            Date dateLater = startDate;

            if (!dateEarlier.before(dateLater)) {
                dateEarlier = startDate;
                dateLater = endDate;
            }

            Calendar calendarEarlier = Calendar.getInstance();
            Calendar calendarLater = Calendar.getInstance();
            calendarEarlier.setTime(dateEarlier);
            calendarLater.setTime(dateLater);
            // Same year and day of year in the default zone means one day; e.g. 10:00 and 22:00 on
            // one date give a single date, taken from the later one.
            boolean startEndDateSame = calendarEarlier.get(Calendar.YEAR) == calendarLater.get(Calendar.YEAR) && calendarEarlier.get(Calendar.DAY_OF_YEAR) == calendarLater.get(Calendar.DAY_OF_YEAR);

            if (!startEndDateSame)
                dateString = dateFormat.format(dateEarlier) + " - " + dateFormat.format(dateLater);
            else
                dateString = dateFormat.format(dateLater);
        }

        // With toized, the text is wrapped in the date label resource format; a null string skips
        // this, so null is returned.
        if (toized && dateString != null)
            dateString = formatDateLabel(dateString, context);

        return dateString;
    }

    /**
     * Uses the resource string as a String.format pattern, with p as its only argument.
     */
    private static String formatWithResource(String p, int res, Context context)
    {
        return String.format(context.getResources().getString(res), p);
    }

    private static String formatDateLabel(String p, Context context)
    {
        return formatWithResource(p, ResourceIds2.dateLabelFormat, context);
    }

    /**
     * A null p returns null instead of being formatted.
     */
    private static String formatLocation(String p, Context context)
    {
        String result = null;
        if (p != null) {
            result = context.getResources().getString(ResourceIds2.locationFormat, p);
        }
        return result;
    }

    private static String formatLocationPair(String p0, String p1, Context context)
    {
        // Each ternary yields 1 only for a non-null string, so the AND is 1 only when both are
        // present; otherwise null is returned.
        final int hasP0P1 = (p0 != null ? 1 : 0) & (p1 != null ? 1 : 0);
        String result = null;
        if (hasP0P1 != 0) {
            result = context.getResources().getString(ResourceIds2.locationPairFormat, p0, p1);
        }

        return result;
    }

    /**
     * Dates more than 86,400,000 ms apart are never the same day. Otherwise each is shifted by
     * the zone offset in effect at it, daylight saving included, and divided into day numbers.
     * Example with UTC+1 (3,600,000): 23:00 UTC on day 0 becomes day 1, and 01:00 UTC on day 0
     * stays day 0, so they differ.
     */
    public static boolean isSameDay(Date date1, Date date2)
    {
        // The same reference, including two nulls, counts as the same day; a single null never
        // does.
        if (date1 == date2) return true;
        if (date1 == null || date2 == null) return false;
        long ts1 = date1.getTime();
        long ts2 = date2.getTime();
        long delta = (ts1 > ts2) ? ts1 - ts2: ts2 - ts1;
        if (delta > (long)(24 * 60 * 60 * 1000)) return false;
        // Each timestamp gets the offset at its own instant, so the two shifts can differ across a
        // daylight-saving change.
        ts1 = ts1 + calendar.getTimeZone().getOffset(ts1);
        ts2 = ts2 + calendar.getTimeZone().getOffset(ts2);
        ts1 = ts1 / (long)(24 * 60 * 60 * 1000);
        ts2 = ts2 / (long)(24 * 60 * 60 * 1000);
        return (ts1 == ts2) ? true : false;
    }

}
