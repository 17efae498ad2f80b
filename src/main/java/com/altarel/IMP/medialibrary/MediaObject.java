package com.altarel.IMP.medialibrary;

import androidx.annotation.NonNull;

import com.altarel.util.URL;

import java.util.Collections;
import java.util.Date;
import java.util.Set;

/**
 * Base of everything the media library stores: a row id and a map of property values. Each write
 * records the property in the set of changed properties, so a save writes what changed.
 */
public abstract class MediaObject {
    /**
     * The row id column of every entity table.
     */
    public static final MediaProperty COLUMN_PRIMARY_KEY = new MediaProperty("_id", 0L);

    private long objectID;
    private boolean dirty;
    private PropertyMap values;
    private PropertySet changedProperties;

    public MediaObject() {
        this(null, true);
    }

    /**
     * A new object, not in the library yet.
     * @param properties Initial values, copied; may be null.
     * @param commitProperty Whether the initial values count as changes to be written.
     */
    public MediaObject(PropertyMap properties, boolean commitProperty) {
        this.objectID = 0;
        this.dirty = true;
        this.values = properties != null ? new PropertyMap(properties) : new PropertyMap(8);
        this.changedProperties = new PropertySet(8);
        if (properties != null && commitProperty) {
            for (MediaProperty property : properties) {
                changedProperties.add(property);
            }
        }
    }

    /**
     * An object read from the library.
     * @param id Id of object.
     * @param dirty Dirty object flag.
     * @param properties Properties of the object.
     * @param intProperties Properties already changed.
     */
    public MediaObject(long id, boolean dirty, PropertyMap properties, @NonNull PropertySet intProperties) {
        this.objectID = id;
        this.dirty = dirty;
        this.values = properties != null ? properties : new PropertyMap(8);
        this.changedProperties = intProperties;
    }

    public long getObjectID() {
        return objectID;
    }

    public void setObjectID(long objectID) {
        this.objectID = objectID;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty) {
            changedProperties = new PropertySet(8);
        }
    }

    public PropertyMap getValues() {
        return values;
    }

    public PropertyMap getAllProperties() {
        return values;
    }

    public PropertySet getChangedProperties() {
        return changedProperties;
    }

    public boolean hasValueForProperty(MediaProperty property) {
        return values.get(property) != null;
    }

    public Object getValueForProperty(MediaProperty property) {
        return values.get(property);
    }

    public void setValueForProperty(Object value, MediaProperty property) {
        Object old = values.get(property);
        if (old == value || (old != null && old.equals(value))) {
            return;
        }
        if (value == null) {
            values.remove(property);
        } else {
            values.put(property, value);
        }
        updatePropertyChanges(property);
    }

    protected void updatePropertyChanges(MediaProperty property) {
        changedProperties.add(property);
        dirty = true;
    }

    public Date getValueForDateProperty(MediaProperty property) {
        Object value = values.get(property);
        if (value instanceof Long) {
            return new Date((Long) value);
        }
        return (Date) value;
    }

    protected double getValueForDoubleProperty(MediaProperty property) {
        Object value = values.get(property);
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public float getValueForFloatProperty(MediaProperty property) {
        Object value = values.get(property);
        return value instanceof Number ? ((Number) value).floatValue() : 0f;
    }

    public int getValueForIntProperty(MediaProperty property) {
        Object value = values.get(property);
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }

    public long getValueForLongProperty(MediaProperty property) {
        Object value = values.get(property);
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    public String getValueForStringProperty(MediaProperty property) {
        Object value = values.get(property);
        return value != null ? value.toString() : null;
    }

    public URL getValueForURLProperty(MediaProperty property) {
        Object value = values.get(property);
        if (value instanceof String) {
            return new URL((String) value);
        }
        return (URL) value;
    }

    protected void setValueForDateProperty(MediaProperty property, Date value) {
        setValueForProperty(value, property);
    }

    protected void setValueForDoubleProperty(MediaProperty property, double value) {
        setValueForProperty(value, property);
    }

    protected void setValueForFloatProperty(MediaProperty property, float value) {
        setValueForProperty(value, property);
    }

    protected void setValueForIntProperty(MediaProperty property, int value) {
        setValueForProperty(value, property);
    }

    protected void setValueForLongProperty(MediaProperty property, long value) {
        setValueForProperty(value, property);
    }

    protected void setValueForStringProperty(MediaProperty property, String value) {
        setValueForProperty(value, property);
    }

    protected void setValueForURLProperty(MediaProperty property, URL value) {
        setValueForProperty(value, property);
    }

    /**
     * Keeps a date from moving back in time.
     * @return The new date when the stored one is absent or not later, else null.
     */
    protected Date doNotMoveBackDate(Date newDate, MediaProperty property) {
        Date current = getValueForDateProperty(property);
        if (newDate == null || current == null || !current.after(newDate)) {
            return newDate;
        }
        return null;
    }

    /**
     * Compares the given values with this object's.
     * @return The OR of the masks of the properties whose values differ, 0 when all are equal.
     */
    protected long contentValuesEquals(PropertyMap propertySet, boolean sourceIsClient) {
        return contentValuesEquals(propertySet, Collections.<MediaProperty>emptySet(), sourceIsClient);
    }

    protected long contentValuesEquals(PropertyMap propertySet, Set<MediaProperty> excluded, boolean sourceIsClient) {
        long differences = 0;
        for (MediaProperty property : propertySet) {
            if (excluded.contains(property)) {
                continue;
            }
            Object theirs = propertySet.get(property);
            Object ours = values.get(property);
            if (ours == null ? theirs != null : !ours.equals(theirs)) {
                differences |= property.getMask();
            }
        }
        return differences;
    }

    public boolean mediaEntityContainedItemEqual(Object obj) {
        return obj == this;
    }

    /**
     * Called before the object is written to the library.
     */
    public void prepareForSave() {
    }
}
