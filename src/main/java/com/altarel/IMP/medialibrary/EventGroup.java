package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Media item group marked as an event. Every constructor sets group type 4 after the superclass
 * constructor.
 */
public class EventGroup extends MediaItemGroup {

    /**
     * Constructor.
     *
     * @param items      The list of items for the group
     * @param properties A property map
     */
    public EventGroup(ArrayList<MediaItem> items, PropertyMap properties, boolean commitProperty) {
        super(items, properties, commitProperty);
        setGroupType(4);
    }

    /**
     * Default constructor
     */
    public EventGroup() {
        // Empty group with no properties, which commits properties by default.
        this(null, null, true);
    }

    /**
     * Constructor.
     *
     * @param properties     A property map
     * @param commitProperty A boolean value
     */
    public EventGroup(PropertyMap properties, boolean commitProperty) {
        this(null, properties, commitProperty);
    }

    /**
     * Constructor.
     *
     * @param id            A long value
     * @param dirty         A boolean value
     * @param properties    A PropertyMap object
     * @param intProperties A PropertySet object
     */
    public EventGroup(long id, boolean dirty, PropertyMap properties, @NonNull PropertySet intProperties) {
        super(id, dirty, properties, intProperties);
        setGroupType(4);
    }

    @Override
    public final boolean isEventGroup() {
        // Final, so subclasses cannot clear the event marker.
        return true;
    }
}
