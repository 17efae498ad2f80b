package com.gallavio.client.collection;

/**
 * Reads picture fields from the item's exif object by tag name. Each getter returns null when
 * getExif() returns null.
 */
public class ExifPictureItem extends CollectionItemProperties implements PictureMetadata2 {

    public ExifPictureItem(ob.c_2 o) {
        super(o);
    }

    /**
     * Height comes from the "Exif Image Length" tag, not an "Exif Image Height" tag.
     */
    @Override
    public String getHeight() {
        ob.c_2 exif = getExif();
        if (exif != null) {
            return exif.u("Exif Image Length", null);
        }
        return null;
    }

    @Override
    public String getWidth() {
        ob.c_2 exif = getExif();
        if (exif != null) {
            return exif.u("Exif Image Width", null);
        }
        return null;
    }

    @Override
    public String getDeviceModel() {
        ob.c_2 exif = getExif();
        if (exif != null) {
            return exif.u("Model", null);
        }
        return null;
    }
}
