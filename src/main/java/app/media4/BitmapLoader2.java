/*
 * Decodes an image from a file path or a content URI into a reduced-size RGB_565 bitmap, then
 * rotates it by its EXIF orientation and scales it so neither side exceeds maxDimension.
 * loadBitmap picks the file or content path. Each path first reads only the image bounds (unless
 * fastMode is set on the file path) and turns the longer side into a power-of-two sample size. It
 * then decodes and hands the result to rotateAndScale, which recycles the decoded bitmap whenever
 * it builds a new one.
 */
package app.media4;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader2 {

    private static int maxDimension = 640;
    /**
     * When set, the file path skips the bounds pass and decodes at full size, leaving all size
     * reduction to rotateAndScale.
     */
    private final boolean fastMode;
    private final boolean filterEnabled;
    /**
     * Bit length of maxDimension: 640 needs 10 bits, so this is 10. It is computed once at class
     * load, so it and maxDimension must change together.
     */
    private static int sizeShift = (32 - Integer.numberOfLeadingZeros(maxDimension));

    public BitmapLoader2(boolean fastMode, boolean filterEnabled) {
        this.fastMode = fastMode;
        this.filterEnabled = filterEnabled;
    }

    /**
     * Any orientation other than the three plain rotations, including flipped or transposed ones,
     * maps to 0 degrees.
     */
    private static int exifToDegrees(int exifOrientation) {
        int angle = 0;

        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
            angle = 90;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
            angle = 180;
        } else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
            angle = 270;
        }

        return angle;
    }

    private int readImageBounds(Uri imageUri, ContentResolver contentResolver) throws IOException {
        InputStream inputStream = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        try {
            inputStream = contentResolver.openInputStream(imageUri);
            BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }

        // Only the longer side matters for sampling. If the header can't be parsed the sizes are
        // not positive, so computeSampleSize falls back to 1.
        return Math.max(options.outHeight, options.outWidth);
    }

    private int readExifOrientation(String path) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;

        try {
            ExifInterface exif = new ExifInterface(path);

            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignore) {
        }
        return orientation;
    }

    private Bitmap rotateAndScale(Bitmap bitmap, float rotation) {
        Bitmap bitmap1 = bitmap;

        // Rotations from exifToDegrees are 0, 90, 180 or 270, none of which equals
        // ORIENTATION_NORMAL, so this branch runs for every bitmap passed in by this class and
        // scaling happens even without rotation.
        if (rotation != ExifInterface.ORIENTATION_NORMAL) {
            // The fit factor is capped at 1 so small images are never enlarged; e.g. 1000x750
            // gives min(1, 0.64, 0.853) = 0.64, about 640x480.
            float scale = Math.min(1, Math.min((float) maxDimension / bitmap1.getWidth(),
              (float) maxDimension / bitmap1.getHeight()));
            Matrix m = new Matrix();
            m.setScale(scale, scale);
            // preRotate applies the rotation before the scale; createBitmap shifts the result into
            // its own bounds, so 90 or 270 degrees swap width and height.
            m.preRotate(rotation);
            bitmap1 = Bitmap.createBitmap(bitmap1,
                    0,
                    0,
                    bitmap1.getWidth(),
                    bitmap1.getHeight(),
                    m,
                    filterEnabled);
            // createBitmap may return the source itself when the transform changes nothing, so the
            // input is recycled only when a distinct bitmap replaced it; callers must not use the
            // passed-in bitmap afterwards.
            if (bitmap != bitmap1) {
                bitmap.recycle();
            }
        }

        return bitmap1;
    }

    private Bitmap rotateByExif(Uri imageUri, Bitmap bitmap, ContentResolver contentResolver) {
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        InputStream inputStream = null;
        try {
            // A fresh stream is needed because the decode stream was already read and closed.
            inputStream = contentResolver.openInputStream(imageUri);
            ExifInterface exif = new ExifInterface(inputStream);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // On any read failure orientation stays ORIENTATION_NORMAL, which maps to 0 degrees.
        int rotation = exifToDegrees(orientation);

        return rotateAndScale(bitmap, rotation);
    }

    private Bitmap rotateByFileExif(String path, Bitmap bitmap) {
        int orientation = readExifOrientation(path);
        int rotation = exifToDegrees(orientation);

        return rotateAndScale(bitmap, rotation);
    }

    private int computeSampleSize(int srcDimension) {
        int sampleSize = 1;

        if (srcDimension > maxDimension) {
            int log2dimension = (32 - Integer.numberOfLeadingZeros(srcDimension));
            // Shrinks by a factor of two for each bit the source length has beyond maxDimension's:
            // a 4000-pixel side has 12 bits, giving 1 << (12 - 10) = 4 and a 1000-pixel decode.
            // Sides from 641 to 1023 pixels still give 1, leaving the rest to rotateAndScale.
            sampleSize = 1 << (log2dimension - sizeShift);
        }

        return sampleSize;
    }

    private int readFileBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        return Math.max(options.outHeight, options.outWidth);
    }

    /**
     * Opens the URI three times, once for bounds, once to decode and once for EXIF, since a
     * content stream can't be rewound. Returns null when decoding yields nothing or any
     * IOException occurs, including a failure to open the URI.
     */
    private Bitmap decodeUri(Uri imageUri, ContentResolver contentResolver) {
        Bitmap decodedBitmap = null;

        try {
            int imageDimension = readImageBounds(imageUri, contentResolver);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = computeSampleSize(imageDimension);
            // RGB_565 stores two bytes per pixel and keeps no alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            InputStream inputStream = null;
            Bitmap rawBitmap;

            try {
                inputStream = contentResolver.openInputStream(imageUri);
                rawBitmap = BitmapFactory.decodeStream(inputStream, null, options);

                if (rawBitmap == null) {
                    // Returning here still runs the finally block, so the stream is closed.
                    return null;
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            decodedBitmap = rotateByExif(imageUri, rawBitmap, contentResolver);
        } catch (IOException ignore) {
        }

        return decodedBitmap;
    }

    private Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        if (fastMode) {
            options.inSampleSize = 1;
        } else {
            int imageDimension = readFileBounds(path);

            options.inSampleSize = computeSampleSize(imageDimension);
        }

        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);

        if (bitmap == null) {
            return null;
        }

        return rotateByFileExif(path, bitmap);
    }

    /**
     * File URIs are decoded from their path and need no resolver. Content URIs need a non-null
     * resolver. Any other URI, or a content URI with a null resolver, yields null.
     */
    public Bitmap loadBitmap(Uri uri, ContentResolver contentResolver) {
        Bitmap bitmap = null;

        if (UriFileCopier.isFileUri(uri)) {
            bitmap = decodeFile(uri.getPath());
        } else if (contentResolver != null) {
            if (UriFileCopier.isContentUri(uri)) {
                bitmap = decodeUri(uri, contentResolver);
            }
        }

        return bitmap;
    }
}
