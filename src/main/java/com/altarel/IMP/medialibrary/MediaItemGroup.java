/*
 * Holds a group's items and child groups next to its stored properties. Both lists are loaded from
 * MediaLibrary on first use, and ITEMCOUNT is rewritten to the list size whenever items are added,
 * removed or replaced. Start and end dates come from the items' sort dates unless a start date has
 * been stored, which takes precedence. Locations come from the items' geo data.
 */
package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * A group of media items (album, event, story, ...), stored in ZMEDIAGROUP. Its items and child
 * groups come from the join tables; a group made in memory holds its own list until it is saved.
 * The group type tells the concrete class: 2 album, 4 event, 8 story, 16 collage, 32 stickered
 * photo.
 */
public abstract class MediaItemGroup extends MediaEntity {

    /**
     * Each property pairs a column name with a bit mask; these masks are single bits running
     * upward from 0x2000.
     */
    public static final MediaProperty PROPERTY_EDITABLE = new MediaProperty("EDITABLE", 0x00002000L);
    public static final MediaProperty PROPERTY_ORDERED = new MediaProperty("ORDERED", 0x00004000L);
    /**
     * Shares its 0x8000 mask with PARENTGROUPPERSISTENTIDS below.
     */
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_ID = new MediaProperty("PARENTGROUPPERSISTENTID", 0x00008000L);
    /** Not a column: a query predicate on the parent groups, joined through ZMEDIAGROUPTOGROUP. */
    public static final MediaProperty PROPERTY_PARENT_GROUP_PERSISTENT_IDS = new MediaProperty("PARENTGROUPPERSISTENTIDS", 0x00008000L);
    public static final MediaProperty PROPERTY_ITEM_COUNT = new MediaProperty("ITEMCOUNT", 0x00010000L);
    public static final MediaProperty PROPERTY_GROUP_TYPE = new MediaProperty("GROUPTYPE", 0x00020000L);
    public static final MediaProperty PROPERTY_GROUP_SUBTYPE = new MediaProperty("GROUPSUBTYPE", 0x00040000L);
    public static final MediaProperty PROPERTY_START_DATE = new MediaProperty("STARTDATE", 0x00080000L);
    public static final MediaProperty PROPERTY_ARTWORK_URL = new MediaProperty("ARTWORKURL", 0x00100000L);
    /** Not columns: predicates on the participants a group is shared from/to. */
    public static final MediaProperty PROPERTY_SHARED_FROM_IDS = new MediaProperty("SHAREDFROMIDS", 0x00200000L);
    public static final MediaProperty PROPERTY_SHARED_TO_IDS = new MediaProperty("SHAREDTOIDS", 0x00400000L);

    /**
     * Null until first read for a group loaded from the database; the in-memory constructor always
     * sets a list here.
     */
    private List<MediaItem> items;
    /**
     * Filled on the first getGroups call; an unsaved group (object id 0) gets an empty list
     * without any query.
     */
    private List<MediaItemGroup> groups;

    public MediaItemGroup() {
        // Builds an empty in-memory group whose item list is already set, so getItems never
        // queries the library for it.
        this(null, null, true);
    }

    public MediaItemGroup(List<MediaItem> items, PropertyMap properties, boolean commitProperty) {
        super(properties, commitProperty);
        // Copies the caller's list so that later changes to it do not reach the group.
        this.items = items != null ? new ArrayList<>(items) : new ArrayList<MediaItem>();
    }

    public MediaItemGroup(long id, boolean dirty, PropertyMap properties, @NonNull PropertySet intProperties) {
        // Leaves items null so that the first getItems call reads the group's entries from the
        // library.
        super(id, dirty, properties, intProperties);
    }

    /**
     * The start date as a number, for the persistent ids of generated groups.
     */
    public static long getGroupStartDateNumber(MediaItemGroup group) {
        Date date = group.getStartDate();
        // Returns 0 when there is neither a stored date nor any item sort date, so all such groups
        // get the same date part in their pids.
        return date != null ? date.getTime() : 0L;
    }

    /**
     * The group's items, read from the library the first time for a stored group.
     */
    public List<MediaItem> getItems() {
        if (items == null) {
            // Needs an acquired MediaLibrary; for an unsaved group getGroupItems returns an empty
            // list.
            items = MediaLibrary.getInstance().getGroupItems(this);
        }
        return items;
    }

    public void setItems(List<MediaItem> newItems) {
        items = new ArrayList<>(newItems);
        setValueForIntProperty(PROPERTY_ITEM_COUNT, items.size());
    }

    public List<MediaItemGroup> getGroups() {
        if (groups == null) {
            groups = getObjectID() != 0 ? MediaLibrary.getInstance().getChildGroups(this) : new ArrayList<MediaItemGroup>();
        }
        return groups;
    }

    public int getCount() {
        // Uses the loaded list when there is one, so counting a stored group does not load its
        // items; otherwise the saved ITEMCOUNT is returned.
        if (items != null) {
            return items.size();
        }
        return getValueForIntProperty(PROPERTY_ITEM_COUNT);
    }

    public void addMediaItem(MediaItem item) {
        // getItems loads the list first, which is why items is non-null on the next line.
        getItems().add(item);
        setValueForIntProperty(PROPERTY_ITEM_COUNT, items.size());
    }

    public void addMediaItems(List<MediaItem> newItems) {
        getItems().addAll(newItems);
        setValueForIntProperty(PROPERTY_ITEM_COUNT, items.size());
    }

    public void removeMediaItem(MediaItem item) {
        // ITEMCOUNT is rewritten only when the item was actually in the list.
        if (getItems().remove(item)) {
            setValueForIntProperty(PROPERTY_ITEM_COUNT, items.size());
        }
    }

    public MediaItem getLastItem() {
        List<MediaItem> list = getItems();
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * Items of this group and of its child groups, for making a story of it.
     */
    public List<MediaItem> getNestedItemsForRealTimes() {
        // Depth first: this group's items come first, then each child's nested items in child
        // order. An item that sits in several groups appears once per group.
        List<MediaItem> result = new ArrayList<>(getItems());
        for (MediaItemGroup group : getGroups()) {
            result.addAll(group.getNestedItemsForRealTimes());
        }
        return result;
    }

    public byte[] getValueForBlobProperty(MediaProperty property) {
        Object value = getValueForProperty(property);
        // Returns null both when the property is unset and when its value is not a byte array.
        return value instanceof byte[] ? (byte[]) value : null;
    }

    public void setValueForBlobProperty(MediaProperty property, byte[] value) {
        setValueForProperty(value, property);
    }

    public int getGroupType() {
        return getValueForIntProperty(PROPERTY_GROUP_TYPE);
    }

    public void setGroupType(int type) {
        setValueForIntProperty(PROPERTY_GROUP_TYPE, type);
    }

    public int getGroupSubtype() {
        return getValueForIntProperty(PROPERTY_GROUP_SUBTYPE);
    }

    public void setGroupSubtype(int subtype) {
        setValueForIntProperty(PROPERTY_GROUP_SUBTYPE, subtype);
    }

    public boolean isEditable() {
        return getValueForIntProperty(PROPERTY_EDITABLE) != 0;
    }

    public boolean isOrdered() {
        return getValueForIntProperty(PROPERTY_ORDERED) != 0;
    }

    public String getParentGroupPersistentID() {
        return getValueForStringProperty(PROPERTY_PARENT_GROUP_PERSISTENT_ID);
    }

    public void setParentGroupPersistentID(String pid) {
        setValueForStringProperty(PROPERTY_PARENT_GROUP_PERSISTENT_ID, pid);
    }

    public com.altarel.util.URL getArtworkURL() {
        return getValueForURLProperty(PROPERTY_ARTWORK_URL);
    }

    public void setArtworkURL(com.altarel.util.URL url) {
        setValueForURLProperty(PROPERTY_ARTWORK_URL, url);
    }

    public Date getStartDate() {
        // A stored start date wins; otherwise the earliest item sort date is used, and null
        // results when no item has one.
        Date date = getValueForDateProperty(PROPERTY_START_DATE);
        if (date != null) {
            return date;
        }
        for (MediaItem item : getItems()) {
            Date d = item.getSortDate();
            if (d != null && (date == null || d.before(date))) {
                date = d;
            }
        }
        return date;
    }

    public void setStartDate(Date date) {
        setValueForDateProperty(PROPERTY_START_DATE, date);
    }

    public Date getEndDate() {
        Date date = null;
        for (MediaItem item : getItems()) {
            Date d = item.getSortDate();
            if (d != null && (date == null || d.after(date))) {
                date = d;
            }
        }
        // With no item sort dates this falls back to getStartDate, so a group with only a stored
        // start date reports that date as both start and end.
        return date != null ? date : getStartDate();
    }

    /**
     * @param localized Whether the date is moved by the device's time zone offset.
     */
    public Date getStartDate(boolean localized) {
        return localize(getStartDate(), localized);
    }

    public Date getEndDate(boolean localized) {
        return localize(getEndDate(), localized);
    }

    private static Date localize(Date date, boolean localized) {
        if (date == null || !localized) {
            return date;
        }
        // Adds the default zone's offset at that instant; for example, 7,200,000 ms are added in a
        // zone two hours ahead of UTC.
        return new Date(date.getTime() + TimeZone.getDefault().getOffset(date.getTime()));
    }

    public boolean hasGeoLocation() {
        for (MediaItem item : getItems()) {
            if (item.hasGeoLocation()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasLocationPlaceNames() {
        for (MediaItem item : getItems()) {
            String name = item.getLocationName();
            // Empty names count as absent.
            if (name != null && name.length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The locations of the group's items.
     */
    public Locations getLocations() {
        Locations locations = new Locations();
        for (MediaItem item : getItems()) {
            // Only items with geo data are taken; a place name alone adds no location here.
            if (item.hasGeoLocation()) {
                locations.add(new Location(item));
            }
        }
        return locations;
    }

    /**
     * The story made of this group, when it is one.
     */
    public RealTimesGroup getIntrinsicRealTimesGroup() {
        return this instanceof RealTimesGroup ? (RealTimesGroup) this : null;
    }

    public boolean isAdHocRtGroup() {
        return false;
    }

    /**
     * Playable offline when every item is on this device.
     */
    public boolean isPlayableInOfflineMode() {
        for (MediaItem item : getItems()) {
            // The group is not playable as soon as one item's device type mask shares no bit with
            // 0x8403; an empty group counts as playable.
            if ((item.getDeviceTypeMask() & 0x8403) == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * A persistent id for a group the library made itself, built from what the group holds.
     */
    public String generateGroupPid(Object... payload) {
        StringBuilder pid = new StringBuilder("grp://").append(getGroupType()).append("/?date=").append(getGroupStartDateNumber(this));
        for (Object part : payload) {
            pid.append('&').append(part);
        }
        return pid.toString();
    }

    @Override
    public boolean mediaEntityContainedItemEqual(Object obj) {
        // Loads the items if needed; true only for a MediaItem that the list finds by equals.
        return obj instanceof MediaItem && getItems().contains(obj);
    }

    @Override
    public ShareEvent createNewShareByMeEvent() {
        return new ShareToGroupEvent();
    }

    @Override
    public ShareEvent createNewShareToMeEvent() {
        return new ShareFromGroupEvent();
    }
}
