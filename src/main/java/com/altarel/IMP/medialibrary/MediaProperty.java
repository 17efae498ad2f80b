package com.altarel.IMP.medialibrary;

/**
 * A named property of a media object. The name is also the property's database column. The mask
 * is the property's change bit: comparing two value sets ORs together the masks of the properties
 * that differ. Properties are compared by identity, as PropertyMap and PropertySet do.
 */
public final class MediaProperty {
    private final String name;
    private final long mask;
    final int hash;

    public MediaProperty(String name, long mask) {
        this.name = name;
        this.mask = mask;
        int h = name.hashCode();
        this.hash = h ^ (h >>> 16);
    }

    public String getName() {
        return name;
    }

    public long getMask() {
        return mask;
    }

    public String getColumnName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
