// Stands in for the IMG.LY PhotoEditor SDK's ExifMode (ly.img.android.pesdk.backend.exif.modes), which is not
// served: which Exif data of the source an exported photo keeps. It travels with the save settings.
package ly.img.android.pesdk.backend.exif.modes;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.exif.Exify;

public abstract class ExifMode implements Serializable {
    /** Tags of the source that copying modes keep. */
    protected static final String[] COMMON_TAGS = {
            ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL, ExifInterface.TAG_DATETIME,
            ExifInterface.TAG_DATETIME_ORIGINAL, ExifInterface.TAG_DATETIME_DIGITIZED, ExifInterface.TAG_ARTIST,
            ExifInterface.TAG_COPYRIGHT, ExifInterface.TAG_SOFTWARE, ExifInterface.TAG_EXPOSURE_TIME,
            ExifInterface.TAG_F_NUMBER, ExifInterface.TAG_ISO_SPEED_RATINGS, ExifInterface.TAG_FOCAL_LENGTH,
            ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_GPS_LATITUDE,
            ExifInterface.TAG_GPS_LATITUDE_REF, ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
            ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF, ExifInterface.TAG_GPS_TIMESTAMP,
            ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_IMAGE_DESCRIPTION, ExifInterface.TAG_USER_COMMENT};

    private final HashMap<String, String> values = new HashMap<>();

    /** The source's tags this mode keeps; none by default. */
    protected String[] copiedTags() {
        return new String[0];
    }

    /** Sets a tag of the written image, over what the source has. */
    public void set(Exify.TAG tag, short value) {
        values.put(tag.exifName, Short.toString(value));
    }

    /**
     * Writes the JPEG of jpegIn to out with the kept tags of source (may be null) and the set ones. A JPEG that Exif
     * can't be written into (e.g. a header alone) is written as it is.
     */
    public void write(InputStream source, InputStream jpegIn, OutputStream out, boolean closeOutput) throws IOException {
        File temp = File.createTempFile("exif", ".jpg");
        try {
            try (FileOutputStream tempOut = new FileOutputStream(temp)) {
                copy(jpegIn, tempOut);
            }
            try {
                ExifInterface target = new ExifInterface(temp.getAbsolutePath());
                if (source != null) {
                    ExifInterface from = new ExifInterface(source);
                    for (String tag : copiedTags()) {
                        String value = from.getAttribute(tag);
                        if (value != null) target.setAttribute(tag, value);
                    }
                }
                for (Map.Entry<String, String> entry : values.entrySet()) {
                    target.setAttribute(entry.getKey(), entry.getValue());
                }
                target.saveAttributes();
            } catch (IOException | RuntimeException e) {
                // left as it is
            }
            try (FileInputStream in = new FileInputStream(temp)) {
                copy(in, out);
            }
            out.flush();
        } finally {
            //noinspection ResultOfMethodCallIgnored
            temp.delete();
            if (closeOutput) out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
    }
}
