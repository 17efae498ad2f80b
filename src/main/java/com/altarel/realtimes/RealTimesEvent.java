/*
 * Turns an intent into an event by reading the name and property map from its "Event" bundle
 * extra. Callers go through the static createEvent, which logs any failure while reading and
 * returns null in that case.
 */
package com.altarel.realtimes;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.HashMap;

import app.media4.RtLog2;

/**
 * Represents SDK event.
 */
public class RealTimesEvent {
    public static final String EVENT_BROADCAST_ACTION = "com.altarel.realtimes.analytics.Event";

    private final String eventName;
    private final HashMap<String, Object> properties;

    private RealTimesEvent(Intent intent) {
        // A missing "Event" bundle makes the next line throw a NullPointerException, which
        // createEvent catches.
        Bundle bundle = intent.getBundleExtra("Event");
        eventName = bundle.getString("EventName");
        properties = (HashMap<String, Object>) bundle.getSerializable("EventProperties");
    }

    public static RealTimesEvent createEvent(@NonNull  Intent intent) {
        RealTimesEvent event = null;
        try {
            event = new RealTimesEvent(intent);
        } catch (Exception e) {
            RtLog2.error("RtEvent", "Error creating RealTimesEvent from intent. Exception: " + e.getMessage());
            e.printStackTrace();
        }
        // Null when reading the intent failed, so callers must check before use.
        return event;
    }

    /**
     * Returns the event name.
     * @return Event name
     */
    public String getEventName() {
        return eventName;
    }

    /**
     * Returns the event properties.
     * @return Event properties
     */
    public HashMap<String,Object> getProperties() {
        return properties;
    }
}
