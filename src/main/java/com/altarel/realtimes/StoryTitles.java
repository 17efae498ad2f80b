/*
 * Builds stories and their titles. generateTitle tries three sources in order: a calendar-event
 * title, a place title from the story's StoryLocations name slots, then a date-range title. It
 * records whether the result was inferred before identifiers are computed. Trip stories get "Trip
 * to" or "Trip on" wording. A static Calendar, zone offset and medium date format for the default
 * locale are created once at class load and shared by all calls.
 */
package com.altarel.realtimes;

import android.content.Context;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class StoryTitles
{
	static final Calendar calendar = Calendar.getInstance();
	/**
	 * Read once at class load, so it keeps the offset in effect at that time.
	 */
	static long zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
	// DateFormat is not reentrant because it maintains calendar state.
    static final SimpleDateFormat dateFormat = (SimpleDateFormat) DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());

    static Story createStory(MediaItem mediaItem, StoryType storyType)
	{
		Story story = new Story(storyType, StoryGenerationType.STANDARD);
		story.addMediaItem(mediaItem);
		story.addItemToLocation(mediaItem);
		return story;
	}

	public static Story generateTitle(Story story, Location location, Context context, StoryBuilder storyBuilder)
	{
		int numberOfLocations = story.getLocations().getLocationCount();
        boolean isTrip = story.getStoryType() == StoryType.TRIP_EVENT;
        boolean inferred = true;

        // The place title is tried only when the story has at least one geolocated location.
        String title = CalendarEventsStoryNaming.buildStoryCalendarTitleGenerator().titleForStory(story);

        if (title == null && numberOfLocations > 0)
        {
            title = buildPlaceTitle(story, location, context);
        }
        // inferred stays true only for the date title, or when no title was built at all; calendar
        // and place titles are stored as not inferred.
        if (title == null)
        {
            title = buildDateTitle(story, isTrip, context);
        }
        else
        {
            inferred = false;
        }

        // The passed story is changed in place and returned.
        story.setTitle(title, inferred);
        story.populateIdentifiersToMediaItems();
        story.computeIdentifier();

        return story;
	}

    static Story copyStoryAs(Story story, StoryType storyType)
    {
        return copyStory(story, storyType, StoryGenerationType.STANDARD);
    }

    static Story copyStory(Story story, StoryType storyType, StoryGenerationType storyGenerationType)
    {
        Story newStory = new Story(storyType, storyGenerationType);
        // addAll adds the same MediaItem references, so both stories share item objects. Locations
        // are initialized only after the items are in place.
        newStory.getItems().addAll(story.getItems());
        newStory.initializeLocations();
        return newStory;
    }

    public static String pickPlaceName(Story story)
    {
        StoryLocations storyLocations = story.getLocations();
        StoryLocations.PlaceNameSlot countries = storyLocations.getCountries();
        StoryLocations.PlaceNameSlot regions = storyLocations.getRegions();
        StoryLocations.PlaceNameSlot cities = storyLocations.getCities();
        StoryLocations.PlaceNameSlot placeNames = storyLocations.getPlaceNames();

        // Each level requires every level above it to hold a single name. One country, one region
        // and two cities yields the region; two countries yield null.
        final boolean kOneCountry = hasOnlyFirstName(countries);
        final boolean kOneRegion = kOneCountry && hasOnlyFirstName(regions);
        final boolean kOneCity = kOneRegion && hasOnlyFirstName(cities);
        final boolean kOnePlace = kOneCity && hasOnlyFirstName(placeNames);

        String s;
        if (kOnePlace)
        {
            s = placeNames.getFirstName();
        }
        else if (kOneCity)
        {
            s = cities.getFirstName();
        }
        else if (kOneRegion)
        {
            s = regions.getFirstName();
        }
        else
        {
            s = null;
        }
        return s;
    }

    static String buildPlaceTitle(Story story, Location location, Context context)
    {
        String s;
        boolean isTrip = story.getStoryType() == StoryType.TRIP_EVENT;
        StoryLocations storyLocations = story.getLocations();
        String placeName = storyLocations.getPlaceNames().getFirstName();
        String placeName2 = storyLocations.getPlaceNames().getSecondName();

        // Non-trip stories use the first place name alone, or "second - first" when two were seen.
        // For example, names A then B give "B - A".
        if (!isTrip)
        {
            if (placeName == null || placeName2 == null)
            {
                s = placeName;
            }
            else
            {
                s = placeName2 + " - " + placeName;
            }
        }
        else
        {
            String city = storyLocations.getCities().getFirstName();
            String city2 = storyLocations.getCities().getSecondName();

            String region = storyLocations.getRegions().getFirstName();
            String region2 = storyLocations.getRegions().getSecondName();

            String country = storyLocations.getCountries().getFirstName();
            String country2 = storyLocations.getCountries().getSecondName();

            String place = null;
            // Trip titles come from the most specific unambiguous level: one place name, then one
            // city with one region, then one region, then one country, then two countries. The
            // location argument is compared with the story's names: if its region or country
            // differs, that story region or country is named.
            if (placeName2 == null)
            {
                if (placeName != null)
                {
                    place = buildTripToPlace(placeName, context);
                }
            }
            else if (city != null && city2 == null && region2 == null)
            {
                place = buildTripToPlace(city, context);
            }
            else if (region != null && region2 == null)
            {
                String thisRegion = location != null ? location.getRegion() : null;
                if (thisRegion != null && !thisRegion.equals(region))
                {
                    place = buildTripToPlace(region, context);
                }
                else
                {
                    // When the location has no region or shares the story's region, two cities are
                    // named if two were seen.
                    if (city2 != null)
                    {
                        place = buildTripToTwoPlaces(city2, city, context);
                    }
                }
            }
            else if (country != null && country2 == null)
            {
                String thisCountry = location != null ? location.getCountry() : null;
                if (thisCountry != null && !thisCountry.equals(country))
                {
                    place = buildTripToPlace(country, context);
                }
                else
                {
                    if (region2 != null)
                    {
                        place = buildTripToTwoPlaces(region2, region, context);
                    }
                }
            }
            else if (country2 != null)
            {
                // If the location is in the later country, the latest region recorded there is
                // paired with the first country. If it is in the first country, the later country
                // is paired with that country's earliest region. Otherwise both countries are
                // named.
                String thisCountry = location != null ? location.getCountry() : null;
                if (thisCountry != null && thisCountry.equals(country2))
                {
                    String region1 = storyLocations.findRegionForCountry(thisCountry, false);
                    if (region1 != null)
                    {
                        place = buildTripToTwoPlaces(region1, country, context);
                    }
                }
                else if (thisCountry != null && thisCountry.equals(country))
                {
                    String region2nd = storyLocations.findRegionForCountry(thisCountry, true);
                    if (region2nd != null)
                    {
                        place = buildTripToTwoPlaces(country2, region2nd, context);
                    }
                }
                else
                {
                    place = buildTripToTwoPlaces(country2, country, context);
                }
            }

            // Any branch that produced nothing falls back to the place names, two if available,
            // else one; the result may still be null.
            if (place == null)
            {
                if (placeName != null && placeName2 != null)
                {
                    place = buildTripToTwoPlaces(placeName2, placeName, context);
                }
                else if (placeName != null)
                {
                    place = buildTripToPlace(placeName, context);
                }
            }
            s = place;
        }
        return s;
    }

	private static String buildDateTitle(Story story, boolean isTrip, Context context)
	{
		String s = null;

        Date d1 = story.getStartDate();
        Date d2 = story.getEndDate();

        if (d1 != null && d2 != null)
        {
            // After this step d1 holds the later date and d2 the earlier one.
            if (!d2.before(d1))
            {
                Date date = d1;
                d1 = d2;
                d2 = date;
            }

            Calendar calDay = Calendar.getInstance();
            Calendar calWeeks = Calendar.getInstance();
            calWeeks.setTime(d1);
            calDay.setTime(d2);
            // Same day means equal YEAR and DAY_OF_YEAR; only then is a single date printed.
            boolean soioOnSameDay = calWeeks.get(Calendar.YEAR) == calDay.get(Calendar.YEAR) && calWeeks.get(Calendar.DAY_OF_YEAR) == calDay.get(Calendar.DAY_OF_YEAR);
            if (soioOnSameDay)
            {
                s = dateFormat.format(d1);
            }
            else
            {
                // The earlier date comes first.
                s = dateFormat.format(d2) + " - " + dateFormat.format(d1);
            }
        }

		// A missing start or end date leaves s null, so no trip wording is added.
		if (isTrip && s != null)
		{
			s = buildTripOnTitle(s, context);
		}
		return s;
	}

    private static String buildTripOnTitle(String title, Context context)
    {
        final String kTripOn = "Trip on %1$s";
        return formatTitle(title, kTripOn);
    }

    private static String formatTitle(String title, String formatSpec)
    {
        return String.format(formatSpec, title);
    }

	private static String buildTripToTwoPlaces(String place2, String place, Context context)
    {
        String s = null;
        // Returns null unless both names exist; place2 is printed first.
        boolean both = (place != null) & (place2 != null);
        final String kPluralTitle = "Trip to %1$s and %2$s";
        if (both)
        {
            s = String.format(kPluralTitle, place2, place);
        }
        return s;
    }

    private static boolean hasOnlyFirstName(StoryLocations.PlaceNameSlot slot)
    {
        // True when exactly one distinct name was recorded for the field.
        return slot.getFirstName() != null && slot.getSecondName() == null;
    }

    private static String buildTripToPlace(String place, Context context)
    {
        final String kTrip = "Trip to %1$s";
        // A null place gives a null title instead of formatting "null" into the text.
        return place == null ? null : String.format(kTrip, place);
    }
}
