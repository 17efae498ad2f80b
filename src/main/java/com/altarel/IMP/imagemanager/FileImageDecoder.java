/*
 * Decodes images reachable through the content resolver in two steps. resolve opens the image
 * (through a device stream when a device claims the URL), reads its EXIF orientation and bounds,
 * swaps the bounds for rotated orientations, picks a power-of-two sample size for the target and
 * packs orientation and sample size into the ImageRequest index. decode unpacks that index,
 * decodes the stream with the sample size and a few copied options from the request, and returns a
 * DecodedImage flagged full-size only when the sample size is 1. A stream that decodes to nothing
 * is reported as FileNotFoundException. isAsync reports false.
 */
package com.altarel.IMP.imagemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Point;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.exifinterface.media.ExifInterface;

import com.altarel.IMP.device.Device;
import com.altarel.IMP.ui.application.ApplicationState;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import app.media4.DeviceManager;

public class FileImageDecoder extends ImageFetcher
{
    /**
     * Returns the smallest power of two not below the larger integer ratio of source to target
     * size, e.g. 4000x3000 into 900x900 gives max(4, 3) = 4, so 1, 2, 4 stops at 4. A negative
     * target dimension keeps 1 (full size); a zero one makes the integer division throw
     * ArithmeticException.
     */
    private int computeSampleSize(int decodeWidth, int decodeHeight, int sizeWidth, int sizeHeight)
    {
        int s = 1;
        if (decodeWidth >= 0 && decodeHeight >= 0)
        {
            int maxFactor = Math.max(sizeWidth / decodeWidth, sizeHeight / decodeHeight);
            for (; s < maxFactor; s *= 2) {}
        }
        return s;
    }

    /**
     * EXIF value 0 (undefined) is normalized to ORIENTATION_NORMAL so it never reaches callers;
     * the stream is closed in finally even when parsing throws.
     */
    private static int readOrientation(ContentResolver contentResolver, Uri uri) throws IOException
    {
        InputStream stream = contentResolver.openInputStream(uri);
        try
        {
            ExifInterface exif = new ExifInterface(stream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            return orientation != 0 ? orientation : ExifInterface.ORIENTATION_NORMAL;
        }
        finally
        {
            stream.close();
        }
    }

    /**
     * EXIF orientations 5 to 8 include a quarter-turn, so width and height are swapped, e.g.
     * 4000x3000 with orientation 6 becomes 3000x4000, and the sample size is then computed against
     * the displayed shape.
     */
    @NonNull
    private Point readBounds(Uri uri, ContentResolver contentResolver, int orientation) throws IOException
    {
        Point result = readImageBounds(contentResolver, uri);

        // If the source is rotated, take its size with the same orientation
        if (orientation >= 5 && orientation <= 8)
        {
            int temp = result.x;
            result.x = result.y;
            result.y = temp;
        }

        return result;
    }

    private app.media4.ImageRequest buildSource(URL url, int orientation, int sampleSize, boolean cacheable)
    {
        // Packs orientation into bits 8-11 and sample size into bits 0-7, e.g. orientation 6 with
        // sample size 4 gives 0x604; decode unpacks the same layout, and a sample size above 255
        // would lose its high bits.
        int info = (orientation & 0xf) << 8 | (sampleSize & 0xff) << 0;
        app.media4.ImageRequest result = new app.media4.ImageRequest(url, info, cacheable);
        return result;
    }

    private static Point readImageBounds(ContentResolver contentResolver, Uri uri) throws IOException
    {
        InputStream stream = contentResolver.openInputStream(uri);
        try
        {
            Options options = new Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(stream, null, options);
            return new Point(options.outWidth, options.outHeight);
        }
        finally
        {
            stream.close();
        }
    }

    @Override
    public DecodedImage decode(ImageRequest request, app.media4.ImageRequest source, Context context) throws IOException
    {
        URL url = source.getUrl();

        int info = source.getIndex();
        // Mirrors buildSource's packing: the low byte is the sample size and bits 8-11 the
        // orientation.
        int sampleSize = info >>> 0 & 0xff;
        int orientation = (byte) (info >>> 8 & 0xf);
        Options options = new Options();
        // Only dither, config and quality preference are copied, so setting inSampleSize here
        // leaves the request's own options object unchanged.
        Options requestOptions = request.getBitmapOptions();
        options.inDither = requestOptions.inDither;
        options.inPreferredConfig = requestOptions.inPreferredConfig;
        options.inPreferQualityOverSpeed = requestOptions.inPreferQualityOverSpeed;
        options.inSampleSize = sampleSize;

        final Uri bitmapUri = Uri.parse(url.toString());
        InputStream stream = context.getContentResolver().openInputStream(bitmapUri);
        Bitmap result;
        try
        {
            result = BitmapFactory.decodeStream(stream, null, options);
        }
        finally
        {
            stream.close();
        }
        if (result != null)
        {
            // The full-size flag is true only for sample size 1, and the packed info is passed on
            // as the index.
            return new DecodedImage(result, orientation, sampleSize == 1, info);
        }
        throw new FileNotFoundException(url.toString());
    }

    @Override
    public app.media4.ImageRequest resolve(URL url, int decodeWidth, int decodeHeight) throws IOException
    {
        app.media4.ImageRequest result;

        Uri bitmapUri;
        // When a device claims the URL, metadata is read from its stream URL; otherwise the URL is
        // parsed as a URI directly.
        Device device = DeviceManager.getInstance().findDeviceByUrl(url);
        if (device != null)
        {
            URL streamUrl = device.createStream(url, 0, 0, true).getUrl();
            bitmapUri = streamUrl != null ? Uri.parse(streamUrl.toString()) : null;
        }
        else
        {
            bitmapUri = Uri.parse(url.toString());
        }

        ContentResolver contentResolver = ApplicationState.getInstance().getContentResolver();
        int orientation = readOrientation(contentResolver, bitmapUri);
        Point size = readBounds(bitmapUri, contentResolver, orientation);
        int sampleSize = computeSampleSize(decodeWidth, decodeHeight, size.x, size.y);
        // The request keeps the original URL, not the stream URL, and is cacheable only at full
        // resolution.
        result = buildSource(url, orientation, sampleSize, sampleSize == 1);

        return result;
    }

    @Override
    public boolean isAsync()
    {
        return false;
    }
}
