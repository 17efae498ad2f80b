package com.altarel.realtimes;

import androidx.annotation.NonNull;

import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import app.media4.RtLog2;

/**
 * Generates stories titles using external Calendar events.
 * <p>
 * Each CalendarEventStoryNaming instance is aware of a set of {@link StoryNamingEvent events} and can
 * be asked to generate a title for a {@link Story}.</p>
 * <p>
 * A story matches an event when the event's dates enclose the story's dates and the story's
 * country, region and city match those of the event ({@link StoryNamingEvent#LOCATION_ANY}
 * matches any location). The first matching event in the list provides the title template.</p>
 */
public class CalendarEventsStoryNaming {

    /**
     * Shared by every generator built afterwards; setStoryNamingEvents replaces it with a new
     * list, so generators built earlier keep the old events.
     */
    private static List<StoryNamingEvent> storyNamingEvents;

    /**
     * The list of naming rules in use.
     */
    private List<StoryNamingEvent> events;

    /**
     * Only constructor for CalendarEventStoryNaming
      * @param events the list of additional {@link StoryNamingEvent events} to apply to
     *                     the current Stories.
     *                     <p>An empty list means no event are used for story naming, and
     *                      titleForStory() will return null;</p>
     */

    CalendarEventsStoryNaming(@NonNull List<StoryNamingEvent> events) {
        this.events = events;
    }

    /**
     * The first matching event in list order wins; later matches are ignored.
     */
    private StoryNamingEvent findMatchingEvent(@NonNull Story story){
        //check for all events if they match this story, and select the first one
        for (StoryNamingEvent event : events) {
            if (matchesEvent(story, event))
                return event;
        }
        return null;
    }

    private String buildStoryTitle(@NonNull Story story,
                                   @NonNull StoryNamingEvent event) {
        //get template with all possible placeholders
        String titleTemplate = event.getStoryTitleTemplate();
        RtLog2.debug("RP-Grouping", "Story for calendar event template " + titleTemplate);
        // A template without "<location>" is returned unchanged; every occurrence is replaced.
        // Returns null when the story has no usable location name.
        if (titleTemplate.contains("<location>")) {
            String storyLocationName = getLocationName(story);
            // no location name means no title
            if (IMPUtil.isNotEmpty(storyLocationName)) {
                titleTemplate = titleTemplate.replace("<location>", storyLocationName);
            } else {
                titleTemplate = null;
            }
        }
        return titleTemplate;
    }

    public static CalendarEventsStoryNaming buildStoryCalendarTitleGenerator() {
        List<StoryNamingEvent> events = (storyNamingEvents == null) ?
                new ArrayList<StoryNamingEvent>() :
                storyNamingEvents;

        return new CalendarEventsStoryNaming(events);
    }

    /**
     * True only for a slot holding exactly one name: a non-empty first name and no second name.
     */
    private boolean isTopLevelLocation(StoryLocations.PlaceNameSlot nameSlot) {
        return nameSlot != null && IMPUtil.isNotEmpty(nameSlot.getFirstName()) && nameSlot.getSecondName() == null;
    }

    private boolean matchesLocation(StoryLocations.PlaceNameSlot slot, String name){
        // LOCATION_ANY matches even when the story has no slot; otherwise a null event name never
        // matches.
        return (matchesAnyLocation(name) || (slot != null && isSameName(name, slot.getFirstName())));
    }

    private boolean matchesAnyLocation(String name) {
        return Objects.equals(StoryNamingEvent.LOCATION_ANY,name);
    }

    private boolean isSameName(String name, String name1) {
        return name != null && name.equals(name1);
    }

    /**
     * Picks the most specific single name: city when country, region and city each hold one name;
     * region when only city does not; country when region does not; null when country does not.
     */
    private String getLocationName(@NonNull Story story) {
        StoryLocations.PlaceNameSlot cityNameSlot = story.getLocations().getCities();
        StoryLocations.PlaceNameSlot regionNameSlot = story.getLocations().getRegions();
        StoryLocations.PlaceNameSlot countryNameSlot = story.getLocations().getCountries();
        String storyLocationName = null;
        if (isTopLevelLocation(countryNameSlot)) {
            if (isTopLevelLocation(regionNameSlot)) {
                storyLocationName = isTopLevelLocation(cityNameSlot) ?
                        cityNameSlot.getFirstName() :
                        regionNameSlot.getFirstName();
            } else {
                storyLocationName = countryNameSlot.getFirstName();
            }
        }
        return storyLocationName;
    }

    private boolean coversStoryDates(@NonNull Story story, @NonNull StoryNamingEvent event) {
        Date storyStartDate = story.getStartDate();
        Date storyEndDate = story.getEndDate();
        // Strict comparisons: an event starting or ending at the same instant as the story does
        // not cover it.
        return (event.getStart().compareTo(storyStartDate) < 0 &&
                event.getEnd().compareTo(storyEndDate) > 0);
    }

    private boolean matchesLocations(@NonNull Story story, @NonNull StoryNamingEvent event) {
        StoryLocations storyLocations = story.getLocations();
        return  (matchesLocation(storyLocations.getCountries(), event.getCountryName())) &&
                (matchesLocation(storyLocations.getRegions(), event.getRegionName())) &&
                (matchesLocation(storyLocations.getCities(), event.getCityName()));
    }

    private boolean matchesEvent(@NonNull Story story, @NonNull StoryNamingEvent event){
        return coversStoryDates(story, event) && matchesLocations(story, event);
    }

    /**
     * Sets the external calendar events to be used for story naming.
     * <p>
     * Events are taken into account by {@link Story} naming in the direct order of the list.
     * Null or invalid events are logged and left out.</p>
     * <p>
     * An empty list means no event are used for story naming, and {@link #titleForStory(Story)}
     * will return null;</p>
     *
     * @param events the list of {@link StoryNamingEvent} to use.
     */
    public static void setStoryNamingEvents(@NonNull List<StoryNamingEvent> events) {
        storyNamingEvents = new ArrayList<>();
        for (StoryNamingEvent event : events) {
            if ((event != null) && (event.isValid())) {
                storyNamingEvents.add(event);
            } else {
                RtLog2.error("RP-Grouping", "Error setting story naming events: " +
                        "Event is null or invalid. Event: " +
                        ((event != null) ? event.getStoryTitleTemplate() : "null"));
            }
        }
        // A null entry was already logged in the loop; this adds one more general message.
        if (events.contains(null)) {
            RtLog2.error("RP-Grouping", "Error setting story naming events: " +
                    "Event cannot be null");
        }
    }

    /**
     * Returns a title for the Story from calendarEvents passed to the CalendarEventStoryNaming, or
     * null.
     *
     * @param story the story whose name must match some of the naming events
     * @return the generated title for the story if one of the naming events "matches", null otherwise
     */
    public String titleForStory(@NonNull Story story) {

        // Any exception while matching or building the title is logged and yields null.
        try {
            StoryNamingEvent event = findMatchingEvent(story);
            if (event != null) {
                return buildStoryTitle(story, event);
            }
        } catch (Exception e) {
            RtLog2.error("RP-Grouping", "Error generating story title: " +
                           e.getMessage());
        }
        return null;
    }
}
