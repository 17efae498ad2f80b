package app.mediametadata;

/**
 * This is the MediaMetadata implementation for gallery items, photos and videos.
 *     
 */
public class GalleryMetadata extends BaseMetadata {

    /**
     * Extra columns specific to the gallery.
     */
    protected final static String[] extraColumns = {"exif_width",
        "exif_height",
        "exif_device_model",
        "exif_device_maker",
        "exif_orientation",
        "duration",
        "tags",
        "thumbnail_aspect_ratio"};
    
    /**
     * There is one flag per extraColumns entry, in the same order. Both arrays are appended after
     * the base arrays, so their lengths must stay equal.
     */
    protected final static int[] extraFlags = {
        1, // exif_width
        1,  // exif_height
        0, // exif_device_model
        0,  // exif_device_maker
        0,  // exif_orientation
        1, // duration
        0,  // tags
        1 // thumbnail_aspect_ratio
    };
    
    public GalleryMetadata() {
        super("gallery");
    }

    @Override
    protected int[] getBaseColumnFlags() {
        // These flags extend the base flags in step with getColumns() below.
        return concatInts(super.getBaseColumnFlags(),extraFlags);
    }

    @Override
    protected String[] getColumns() {
        // Appended after the base columns, matching the order used for the flags.
        return concatStrings(super.getColumns(), extraColumns);
    }
   
}
