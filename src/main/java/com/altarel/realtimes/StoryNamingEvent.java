package com.altarel.realtimes;

import androidx.annotation.NonNull;

import java.util.Date;

/**
 * Immutable, describes an event, used to assign custom title names for {@link Story} instances.
 */
public class StoryNamingEvent {

    /**
     * Placeholder token that a title template may contain.
     */
    public final static String TITLE_TEMPLATE_LOCATION = "<location>";
    /**
     * Null stands for "any" in the location fields, matching the constructor's null-means-any
     * rule.
     */
    public final static String LOCATION_ANY = null;


    private final Date start;
    private final Date end;
    private final String countryName;
    private final String regionName;
    private final String cityName;
    private final String storyTitleTemplate;

    /**
     * Constructs an event.
     * @param start start date.
     * @param end end date.
     * @param countryName country name or null for any country.
     * @param regionName region name (such as "California") or null for any region.
     * @param cityName city name or null for any city.
     * @param storyTitleTemplate template for stories title.
     */
    public StoryNamingEvent(@NonNull Date start, @NonNull Date end,
                            String countryName, String regionName, String cityName,
                            @NonNull String storyTitleTemplate) {
        // The dates are stored as the caller passed them, not copied, so later changes the caller
        // makes to those Date objects show through here.
        this.start = start;
        this.end = end;
        this.countryName = countryName;
        this.regionName = regionName;
        this.cityName = cityName;
        this.storyTitleTemplate = storyTitleTemplate;
    }

    /**
     * city name.
     * @return name.
     */
    public String getCityName() {
        return cityName;
    }

    /**
     * country name
     * @return name.
     */
    public String getCountryName() {
        return countryName;
    }

    public Date getEnd() {
        return end;
    }

    /**
     * region name, example: California.
     * @return name.
     */
    public String getRegionName() {
        return regionName;
    }


    public Date getStart() {
        return start;
    }

    /**
     * template to use when generating stories titles
     * @return the template.
     */
    public String getStoryTitleTemplate() {
        return storyTitleTemplate;
    }

    /**
     * checks the validity of this event.
     * @return true if valid, false otherwise.
     */
    public boolean isValid() {
        // Valid only when start is strictly before end; equal instants fail.
        if (start == null || start == end || start.compareTo(end) >= 0) {
            return false;
        }
        // An empty template is rejected as well as a null one.
        if (storyTitleTemplate == null || storyTitleTemplate.length() < 1) {
            return false;
        }

        return true;
    }
}
