/*
 * Provides two file helpers: a byte-for-byte copy, and a creation-time lookup that prefers a
 * photo's EXIF original capture date over the file's last-modified time.
 */
package com.gallavio.util;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

/**
 * File utilities
 *
 */
public class FileUtils {

    /**
     * The output stream is opened on dst, which replaces any existing content, and it is closed
     * before the input stream. The loop stops when read returns -1 at end of stream.
     */
    public static void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src)) {
            try (OutputStream out = new FileOutputStream(dst)) {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public static long getCreationTime(File f) {
        long ct = f.lastModified();

        try {
            ExifInterface exif =
                    new ExifInterface(f.getPath()
            );

            // The EXIF attribute is reformatted by removing colons and apostrophes and turning the
            // space into "T" before DateUtil.parseDate. Milliseconds are then cleared, so the
            // result is whole seconds.
            if (exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null) {
                String createdOrig = exif.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                String formattedCreatedOrig = StringUtil.replaceAllOccurrences(createdOrig, ":", "");
                formattedCreatedOrig = StringUtil.replaceAllOccurrences(formattedCreatedOrig, "'", "");
                formattedCreatedOrig = StringUtil.replaceAllOccurrences(formattedCreatedOrig, " ", "T");

                Calendar cal = DateUtil.parseDate(formattedCreatedOrig);
                cal.set(Calendar.MILLISECOND, 0);

                ct = cal.getTime().getTime();
            }
        } catch (Exception | StackOverflowError e) {
            // Any exception or StackOverflowError from reading or parsing EXIF leaves ct at the
            // last-modified time and only logs a debug message.
            AppLogger.debugWith("FileUtils", () -> exifErrorMessage(f));
        }

        // A result under 5000 ms, within five seconds of the epoch, is treated as unusable and
        // replaced by the last-modified time.
        if (ct < 5000) {
            ct = f.lastModified();
        }

        return ct;
    }

    private static String exifErrorMessage(File file) {
        return "Unable to extract EXIF creation date info from local file " + file.getPath();
    }

}
