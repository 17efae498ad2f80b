/*
 * Value key made of a property name, a value and a position, with equality and hashing on those
 * three fields, so instances can serve as map or set keys; the property object and isDefault play
 * no part.
 */
package app.media4;

import com.altarel.IMP.medialibrary.MediaProperty;

public final class MediaPropertyKey {
    public MediaProperty property;
    public String name, value;
    public int position;
    public boolean isDefault;

    public MediaPropertyKey(MediaProperty property, String value, int position) {
        this.property = property;
        this.name = property.getName();
        this.value = value;
        this.position = position;
        // isDefault is true only when the name equals the schema's id property name.
        this.isDefault = MediaDatabaseSchema.idProperty.getName().equals(name);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof MediaPropertyKey) {
            MediaPropertyKey other = (MediaPropertyKey) obj;
            result = other.name.equals(name)
                    && other.value.equals(value)
                    && other.position == position;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return name.hashCode() + value.hashCode() + (position << 3);
    }

    @Override
    public String toString() {
        return name + " " + value + " " + position;
    }

    public MediaPropertyKey(String name, String value) {
        property = null;
        this.name = name;
        this.value = value;
        // Keys built here carry no property, position -1 and isDefault false.
        position = -1;
    }
}
