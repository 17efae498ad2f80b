/*
 * Copies a fixed set of EXIF attributes from a source ExifInterface into the file at a given path,
 * then saves that file. The tag lists are built lazily on the first copy: API N and newer get many
 * extra tags, older versions a short core set. Each value is copied as its string form. Tags
 * missing from the source are skipped, and values the destination rejects are ignored. The result
 * is the destination interface, or null on an IOException.
 */
package app.media4;

import android.os.Build;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class ExifTagCopier {
    /**
     * Filled once by initTagLists. The initialized flag stops later calls from rebuilding them.
     */
    private static String[] dateAndGpsTags;
    private static String[] rationalTags;
    private static String[] otherTags;
    private static boolean initialized;

    /**
     * The destination file must already exist for ExifInterface to open it. Any IOException from
     * opening or saving prints a stack trace and returns null.
     */
    public static ExifInterface copyExif(String destinationFileName, ExifInterface sourceExifAttributes) {
        try {
            initTagLists();
            // The destination's existing attributes are loaded. Copied tags replace matching
            // values, and all other tags stay as they were.
            ExifInterface destinationExifAttributes = new ExifInterface(destinationFileName);
            copyTags(destinationExifAttributes, sourceExifAttributes, dateAndGpsTags);
            copyTags(destinationExifAttributes, sourceExifAttributes, otherTags);
            copyTags(destinationExifAttributes, sourceExifAttributes, rationalTags);
            // Writes the changes back into the file. Without this call they exist only in memory.
            destinationExifAttributes.saveAttributes();
            return destinationExifAttributes;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void initTagLists() {
        if (initialized) {
            return;
        }

        // On API N and newer each of the three lists gets many extra tags after its core entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dateAndGpsTags = new String[]{
                    //dateAndGpsTags
                    ExifInterface.TAG_DATETIME,
                    ExifInterface.TAG_GPS_DATESTAMP,
                    ExifInterface.TAG_GPS_LATITUDE_REF,
                    ExifInterface.TAG_GPS_LONGITUDE_REF,
                    ExifInterface.TAG_GPS_PROCESSING_METHOD,
                    ExifInterface.TAG_GPS_TIMESTAMP,
                    ExifInterface.TAG_MODEL,
                    ExifInterface.TAG_MAKE,

                    //other
                    ExifInterface.TAG_ARTIST,
                    ExifInterface.TAG_COPYRIGHT,
                    ExifInterface.TAG_DATETIME_ORIGINAL,
                    ExifInterface.TAG_DATETIME_DIGITIZED,
                    ExifInterface.TAG_DEVICE_SETTING_DESCRIPTION,
                    ExifInterface.TAG_EXIF_VERSION,
                    ExifInterface.TAG_FILE_SOURCE,
                    ExifInterface.TAG_GPS_DEST_BEARING_REF,
                    ExifInterface.TAG_GPS_DEST_DISTANCE_REF,
                    ExifInterface.TAG_GPS_DEST_LATITUDE_REF,
                    ExifInterface.TAG_GPS_DEST_LONGITUDE_REF,
                    ExifInterface.TAG_GPS_IMG_DIRECTION_REF,
                    ExifInterface.TAG_GPS_MAP_DATUM,
                    ExifInterface.TAG_GPS_MEASURE_MODE,
                    ExifInterface.TAG_GPS_SATELLITES,
                    ExifInterface.TAG_GPS_SPEED_REF,
                    ExifInterface.TAG_GPS_STATUS,
                    ExifInterface.TAG_GPS_TRACK_REF,
                    ExifInterface.TAG_GPS_VERSION_ID,
                    ExifInterface.TAG_IMAGE_DESCRIPTION,
                    ExifInterface.TAG_INTEROPERABILITY_INDEX,
                    ExifInterface.TAG_MAKER_NOTE,
                    ExifInterface.TAG_OECF,
                    ExifInterface.TAG_SCENE_TYPE,
                    ExifInterface.TAG_SOFTWARE,
                    ExifInterface.TAG_USER_COMMENT,
            };
            // Focal length and GPS coordinates lead the list, followed on this branch by aperture,
            // exposure, GPS destination and resolution values.
            rationalTags = new String[]{
                    //rationalTags
                    ExifInterface.TAG_FOCAL_LENGTH,
                    ExifInterface.TAG_GPS_LATITUDE,
                    ExifInterface.TAG_GPS_LONGITUDE,

                    //other
                    ExifInterface.TAG_APERTURE_VALUE,
                    ExifInterface.TAG_BRIGHTNESS_VALUE,
                    ExifInterface.TAG_COMPRESSED_BITS_PER_PIXEL,
                    ExifInterface.TAG_EXPOSURE_INDEX,
                    ExifInterface.TAG_FLASH_ENERGY,
                    ExifInterface.TAG_GPS_DEST_BEARING,
                    ExifInterface.TAG_GPS_DEST_DISTANCE,
                    ExifInterface.TAG_GPS_DEST_LATITUDE,
                    ExifInterface.TAG_GPS_DEST_LONGITUDE,
                    ExifInterface.TAG_GPS_DOP,
                    ExifInterface.TAG_GPS_IMG_DIRECTION,
                    ExifInterface.TAG_GPS_SPEED,
                    ExifInterface.TAG_GPS_TRACK,
                    ExifInterface.TAG_MAX_APERTURE_VALUE,
                    ExifInterface.TAG_REFERENCE_BLACK_WHITE,
                    ExifInterface.TAG_SHUTTER_SPEED_VALUE,
                    ExifInterface.TAG_WHITE_POINT,
                    ExifInterface.TAG_X_RESOLUTION,
                    ExifInterface.TAG_Y_RESOLUTION
            };
            // Flash, image dimensions, orientation and white balance lead the list, followed by
            // colour, exposure and pixel layout settings.
            otherTags = new String[]{
                    ExifInterface.TAG_FLASH,
                    ExifInterface.TAG_IMAGE_LENGTH,
                    ExifInterface.TAG_IMAGE_WIDTH,
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.TAG_WHITE_BALANCE,

                    ExifInterface.TAG_COLOR_SPACE,
                    ExifInterface.TAG_COMPRESSION,
                    ExifInterface.TAG_CONTRAST,
                    ExifInterface.TAG_DNG_VERSION,
                    ExifInterface.TAG_EXPOSURE_MODE,
                    ExifInterface.TAG_EXPOSURE_PROGRAM,
                    ExifInterface.TAG_GPS_DIFFERENTIAL,
                    ExifInterface.TAG_LIGHT_SOURCE,
                    ExifInterface.TAG_PIXEL_X_DIMENSION,
                    ExifInterface.TAG_PIXEL_Y_DIMENSION,
                    ExifInterface.TAG_SAMPLES_PER_PIXEL,
                    ExifInterface.TAG_SATURATION,
                    ExifInterface.TAG_SHARPNESS,
                    ExifInterface.TAG_TRANSFER_FUNCTION
            };
        } else {
            // Below API N only eight date and GPS tags, three rational tags and five other tags
            // are copied.
            dateAndGpsTags = new String[]{
                    ExifInterface.TAG_DATETIME,
                    ExifInterface.TAG_GPS_DATESTAMP,
                    ExifInterface.TAG_GPS_LATITUDE_REF,
                    ExifInterface.TAG_GPS_LONGITUDE_REF,
                    ExifInterface.TAG_GPS_PROCESSING_METHOD,
                    ExifInterface.TAG_GPS_TIMESTAMP,
                    ExifInterface.TAG_MODEL,
                    ExifInterface.TAG_MAKE,
            };
            rationalTags = new String[]{
                    ExifInterface.TAG_FOCAL_LENGTH,
                    ExifInterface.TAG_GPS_LATITUDE,
                    ExifInterface.TAG_GPS_LONGITUDE
            };
            otherTags = new String[]{
                    ExifInterface.TAG_FLASH,
                    ExifInterface.TAG_IMAGE_LENGTH,
                    ExifInterface.TAG_IMAGE_WIDTH,
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.TAG_WHITE_BALANCE,
            };
        }
        // Set only after all three arrays are assigned, so any later call sees complete lists.
        initialized = true;
    }

    /**
     * A null value means the source lacks the tag. Exceptions from setAttribute are swallowed per
     * tag, so one bad value does not stop the others.
     */
    private static void copyTags(ExifInterface destinationExifAttributes, ExifInterface sourceExifAttributes, String[] tags) {
        for (String tag : tags) {
            String value = sourceExifAttributes.getAttribute(tag);
            if (value != null) {
                try {
                    destinationExifAttributes.setAttribute(tag, value);
                } catch (Exception e) {
                    //do nothing
                }
            }
        }
    }
}
