package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.ArrayList;

/**
 * Media item group marked as an album. Every constructor sets group type 2 after the superclass
 * constructor runs.
 */
public class AlbumGroup extends MediaItemGroup {

    /**
     * Constructor.
     *
     * @param items      The list of items for the group *
     * @param properties A property map *
     */
    public AlbumGroup(ArrayList<MediaItem> items, PropertyMap properties) {
        // Commits properties by default, the same as the no-argument constructor.
        this(items, properties, true);
    }

    /**
     * Constructor.
     *
     * @param items          An array list of media items *
     * @param properties     A PropertyMap object *
     * @param commitProperty A boolean value *
     */
    public AlbumGroup(ArrayList<MediaItem> items, PropertyMap properties, boolean commitProperty) {
        super(items, properties, commitProperty);

        // Runs after super(...), so it overrides any group type set during superclass
        // construction.
        setGroupType(2);
    }

    /**
     * Default constructor.
     */
    public AlbumGroup() {
        this(null, null);
    }

    /**
     * Constructor.
     *
     * @param properties     A property map *
     * @param commitProperty A boolean value *
     */
    public AlbumGroup(PropertyMap properties, boolean commitProperty) {
        this(null, properties, commitProperty);
    }

    /**
     * Constructor.
     *
     * @param id            A long value *
     * @param dirty         A boolean value *
     * @param properties    A PropertyMap object *
     * @param intProperties A PropertySet object *
     */
    public AlbumGroup(long id, boolean dirty, PropertyMap properties, @NonNull PropertySet intProperties) {
        super(id, dirty, properties, intProperties);

        setGroupType(2);
    }

    @Override
    public final boolean isAlbum() {
        return true;
    }

    @Override
    public String generateGroupPid(Object... payload) {
        // The payload is ignored, so the ID depends only on the persistent ID. A null persistent
        // ID gives the text "null" after "pid=".
        return "rltms://album/?pid=" + getPersistentID();
    }
}
