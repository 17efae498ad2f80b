package com.altarel.realtimes;

/**
 * The kind of story: made by the user, or an event at home, away or on a trip. Stories pass the
 * ordinal across the SDK boundary, so the order is fixed.
 */
public enum StoryType {
    AD_HOC,
    HOME_EVENT,
    AWAY_EVENT,
    TRIP_EVENT
}
