/*
 * Represents one image load: it holds the target size, scale mode and options, orders itself in
 * the loader queue by a priority built from quality and URL kind, and carries the work from cache
 * lookup through fetching, scaling and caching to one listener callback. The loader thread calls
 * load, and on a thrown error asks shouldRetry, then either requeues the request or calls fail.
 * Cancellation can come from any thread: cancelled, completed, successful and the in-flight
 * fetcher are guarded by the request's monitor. A URL-less instance serves only as the loader's
 * stop signal.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;

import androidx.annotation.NonNull;

import com.altarel.IMP.device.Device;
import com.altarel.util.URL;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLException;

import app.media4.DeviceManager;
import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.media4.RtLog2;
import app.media4.AppConfigHolder;

public final class ImageRequest implements Comparable<ImageRequest>
{
    /**
     * Indexed by timeoutRetries, which shouldRetry raises only on a socket timeout and never past
     * 2, so the index stays within the three entries.
     */
    private static final int[] RETRY_DELAYS = new int[]{2000, 4000, 8000};
    /**
     * Gives each real request an increasing sequence starting at 1, used to break priority ties in
     * arrival order; the stop request keeps 0.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger(1);
    private final Context context;
    private final URL url;
    private final int width;
    private final int height;
    private final int scaleMode;
    private final ImageRequestOptions options;
    private ImageRequestListener listener;
    /**
     * Retries granted so far; shouldRetry allows at most two and pins it at 2 to refuse any more.
     */
    private byte retryCount;
    private ImageLoaderThread loaderThread;
    private byte timeoutRetries;
    private boolean cancelled;
    private boolean completed;
    private boolean successful;
    private final int sequence;
    private final int priority;
    private final BitmapFactory.Options decodeOptions;
    private final String cacheKey;
    private boolean lastOutOfMemory;
    private final BitmapCache cache;
    private final ImageCache imageCache;
    /**
     * Set only while decode may run, so cancel on another thread can reach it; guarded by this.
     */
    private ImageFetcher fetcher;

    /**
     * Creates a request whose only purpose is to stop the image loader thread.
     * @param context the context
     */
    ImageRequest(Context context)
    {
        this.context = context;
        this.url = null;
        this.width = -1;
        this.height = -1;
        this.scaleMode = 1;
        this.options = null;
        this.retryCount = 0;
        this.timeoutRetries = 0;
        this.sequence = 0;
        this.priority = 0;
        this.cacheKey = null;
        this.cache = null;
        this.imageCache = null;
        this.decodeOptions = null;
    }

    /**
     * Creates a new image request given the URL, size, scale type, and request options.
     * @param context the context
     * @param url the URL for the image
     * @param width the requested width
     * @param height the requested height
     * @param scaleMode the scale mode into the specified width and height
     * @param options the request options
     */
    ImageRequest(Context context, URL url, int width, int height, int scaleMode, ImageRequestOptions options,
                 ImageRequestListener listener, BitmapCache cache, ImageCache imageCache)
    {
        // The device stream URL is swapped in first, so the priority, the cache key and equals all
        // use the resolved URL rather than the one passed in.
        url = resolveDeviceUrl(url);

        int quality = options.getQuality();
        int urlType = url.isResource() ? 0 : (url.isLocal() ? 1 : 2);

        this.context = context;
        this.url = url;
        this.width = width;
        this.height = height;
        this.scaleMode = scaleMode;
        this.options = options;
        this.listener = listener;
        this.retryCount = 0;
        this.timeoutRetries = 0;
        this.sequence = SEQUENCE.getAndIncrement();
        // Lower values are taken first; for example quality 0 over the network gives 0*3+2 = 2,
        // while quality 1 for a resource gives 3, so the network request runs first.
        this.priority = quality * 3 + urlType;
        this.cacheKey = this.url.getSpec();
        this.cache = cache;
        this.imageCache = imageCache;

        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

        // Upscaled output decodes to ARGB_8888 without dithering; otherwise it uses RGB_565 with
        // dithering, at half the bytes per pixel.
        decodeOptions.inDither = !options.isUpscale();
        decodeOptions.inPreferredConfig = options.isUpscale() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        this.decodeOptions = decodeOptions;
    }

    private DecodedImage lookupCache(DecodedImage current)
    {
        // With an image already in memory, the disk cache is skipped when either size is negative
        // or the orientation option is 0.
        if ((current != null) && ((width < 0) || (height < 0) || (options.getOrientation() == 0)))
        {
            return null;
        }

        DecodedImage bitmap = imageCache.getBitmap(cacheKey, width, height, getDecodeOptions(), 0);

        if (bitmap == null)
        {
            return null;
        }
        if (current == null)
        {
            return bitmap;
        }

        // use the cached bitmap only if its scale is smaller along both width and height

        PointF currentScale = current.getRelativeScale(width, height, scaleMode);
        PointF bitmapScale = bitmap.getRelativeScale(width, height, scaleMode);

        // Both relative scales must be strictly smaller; an equal scale on either axis keeps the
        // in-memory image.
        if ((bitmapScale.x < currentScale.x) && (bitmapScale.y < currentScale.y))
        {
            return bitmap;
        }
        return null;
    }

    private static URL resolveDeviceUrl(URL url) {
        Device device = DeviceManager.getInstance().findDeviceByUrl(url);
        if (device != null) {
            URL streamUrl = device.createStream(url, 0, 0 , true).getUrl();
            if (streamUrl != null) {
                return streamUrl;
            }
        }
        return url;
    }

    int retryDelay()
    {
        return RETRY_DELAYS[timeoutRetries];
    }

    /**
     * Connect and read timeout in milliseconds: 10 s, doubled for each retry after a timeout.
     */
    int getTimeout()
    {
        // Gives 10000, 20000 and 40000 ms for zero, one and two timeout retries.
        return 10000 << timeoutRetries;
    }

    private void complete(DecodedImage image, Throwable thr)
    {
        boolean canceled;

        // Both flags are handled under the lock, so cancel either sees completed and does nothing,
        // or sets cancelled before it is read here.
        synchronized (this)
        {
            canceled = cancelled;
            completed = true;
            successful = !canceled && thr == null && image != null;
        }
        if (canceled)
        {
            // A cancelled request is reported with neither image nor error, even if loading
            // succeeded.
            image = null;
            thr = null;
        }
        if (thr == null)
        {
            RtLog2.info("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + image);
        }
        else
        {
            RtLog2.error("RP-Images", "Request[" + (canceled ? "CANCELED" : "DONE") + "]: " + this + " -> " + image + ", " + thr);
        }

        // Listener exceptions are printed and swallowed, so they never reach the loader's retry
        // handling for a request that is already complete.
        try
        {
            listener.imageRequestDidComplete(this, image, thr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public int getDecodeWidth()
    {
        return width;
    }

    public int getDecodeHeight()
    {
        return height;
    }

    public String getCacheKey()
    {
        return cacheKey;
    }

    public BitmapFactory.Options getBitmapOptions()
    {
        return decodeOptions;
    }

    public BitmapFactory.Options getDecodingOptions()
    {
        return decodeOptions;
    }


    public BitmapCache getCache()
    {
        return cache;
    }

    public URL getUrl()
    {
        return url;
    }

    public synchronized boolean isCancelled()
    {
        return cancelled;
    }

    public synchronized boolean isCompleted()
    {
        return completed;
    }

    /** True once the request completed with an image, not cancelled and without an error. */
    public synchronized boolean isSuccessful()
    {
        return successful;
    }

    boolean isMissingUrl()
    {
        return this.url == null;
    }

    private void deliver(DecodedImage current, boolean fromCache, boolean doCacheImage)
    {
        // The sample size option picks the policy: 1 only shrinks, 2 scales up or down to the
        // target, and any other value keeps the decoded size.
        int sampleSize = options.getSampleSize();
        boolean isolate = options.isCacheEnabled();
        Bitmap bitmap = current.getBitmap();
        int orientation = current.getOrientation();
        boolean freshImage = current.isNativeSize();
        int cacheId = current.getCacheId();
        // With the cache option on, the image's orientation transform is applied; otherwise
        // scaling starts from identity and the stored orientation is passed on unchanged.
        Matrix orientationMatrix = isolate ? current.getOrientationMatrix() : new Matrix();

        float scaleX = 1.0f, scaleY = 1.0f;

        switch (sampleSize)
        {
            case 1: // scale only when the image is larger than the target
            {
                PointF scale = current.getScale(width, height, scaleMode);
                if (scale.x < 1.0f || scale.y < 1.0f)
                {
                    scaleX = scale.x;
                    scaleY = scale.y;
                }
                break;
            }
            case 2: // always scale to the target
            {
                PointF scale = current.getScale(width, height, scaleMode);
                scaleX = scale.x;
                scaleY = scale.y;
                break;
            }
            default:
                break;
        }

        // keep the output image within the configured pixel count and dimension limits

        int maxWidth = AppConfigHolder.getAppConfig().getMaxDimension();
        int maxHeight = AppConfigHolder.getAppConfig().getMaxDimension();
        int maxPixels = AppConfigHolder.getAppConfig().getMaxPixels();
        int w = (int) (current.getDisplayHeight() * scaleX);
        int h = (int) (current.getDisplayWidth() * scaleY);
        int t = w * h;

        // Both scales shrink by the square root of the excess so the area lands on the limit; an
        // 8,000,000-pixel result against a 2,000,000 limit gives q = 2, halving each side and
        // quartering the area.
        if (t > maxPixels) // scale down if this exceeds max pixel count
        {
            double q = Math.sqrt((double) t / maxPixels);
            scaleX /= q;
            scaleY /= q;
            w = (int) (current.getDisplayHeight() * scaleX);
            h = (int) (current.getDisplayWidth() * scaleY);
        }
        if (w > maxWidth || h > maxHeight) // scale by width or height constraints
        {
            // The smaller of the two ratios is applied to both axes, keeping the aspect ratio
            // while bringing the larger overshoot within its limit.
            float q = Math.min((float) maxWidth / w, (float) maxHeight / h);
            scaleX *= q;
            scaleY *= q;
        }

        orientationMatrix.postScale(scaleX, scaleY);

        // An identity matrix means no rotation or scaling, so the decoded bitmap is delivered as
        // it is and nothing is redrawn.
        if (!orientationMatrix.isIdentity()) // if the transform is not identity then create a transformed bitmap
        {
            int cbDecodedImage = current.getWidth() * current.getHeight();

            bitmap = loaderThread.scaleBitmap(current, orientationMatrix);

            int cbScaledImage = bitmap.getWidth() * bitmap.getHeight();

            // When the orientation transform was applied, it is now part of the pixels, so the
            // reported orientation becomes 1.
            orientation = isolate ? 1 : orientation;
            // The redrawn bitmap differs from the one in memory, so it qualifies for caching.
            fromCache = false;
            // Comparing pixel counts marks the image as not native size once scaling changed it; a
            // pure 90-degree rotation keeps the count and the flag.
            if (cbDecodedImage != cbScaledImage)
            {
                freshImage = false;
            }
        }
        // Whether to cache is decided by the keep-aspect option that load passes in.
        if (doCacheImage && !fromCache && !isCancelled())
        {
            PointF scale = current.getScale(width, height, scaleMode);
            boolean proportional = Math.abs(scale.x - scale.y) < 0.001;
            // Bit 1 marks a native-size bitmap, bit 2 a uniform scale, meaning the two axis scales
            // differ by less than 0.001.
            int cacheType = freshImage ? 1 : 0;

            if (proportional)
            {
                cacheType |= 2;
            }
            cache.put(cacheKey, bitmap, orientation, cacheId, 1, cacheType);
        }
        complete(new DecodedImage(bitmap, orientation, freshImage, cacheId), null);
    }

    private void finishCancelled()
    {
        complete(null, null);
    }

    private void finishWithError(Throwable thr)
    {
        complete(null, thr);
    }

    @Override
    public int compareTo(@NonNull ImageRequest another)
    {
        int a = priority, b = another.priority;
        // Lower priority first, then lower sequence, so equal priorities are served in creation
        // order; 0 only when both priority and sequence match.
        if ((a < b) || ((a == b) && (sequence < another.sequence)))
        {
            return -1;
        }
        else if ((a == b) && (sequence == another.sequence))
        {
            return 0;
        }
        return 1;
    }

    public void cancel()
    {
        ImageFetcher fetcher;

        synchronized (this)
        {
            // After completion a late cancel changes nothing, so the listener is never told twice.
            if (completed)
            {
                return; // no more callbacks or delivery
            }
            fetcher = this.fetcher; // this value may be null
            cancelled = true;
        }
        // Called outside the lock, so load can still take the monitor while fetcher.cancel runs.
        if (fetcher != null)
        {
            fetcher.cancel();
        }
    }

    @Override
    public boolean equals(Object obj)
    {
        boolean b = false;
        if (obj instanceof ImageRequest)
        {
            ImageRequest another = (ImageRequest) obj;
            // Compares the listener by identity and ignores priority, sequence, retries and state,
            // so two requests for the same image from the same listener are equal.
            if (this.url.equals(another.url) && (this.width == another.width) && (this.height == another.height) && (this.scaleMode == another.scaleMode)
                && (this.listener == another.listener))
            {
                b = true; // ignore retryCount and state, determines if another request is the same as this one
            }
        }
        return b;
    }

    @Override
    public int hashCode()
    {
        int hash = (listener != null ? listener.hashCode() : 0);
        hash |= (url != null ? url.hashCode() : 0);
        hash |= (width << 7) | (height << 2) | (scaleMode << 1);
        return hash;
    }

    void setLoader(ImageLoaderThread loaderThread)
    {
        this.loaderThread = loaderThread;
    }

    /**
     * Called by the loader once no retry is granted; a request cancelled meanwhile reports as
     * cancelled instead of with the error.
     */
    void fail(Throwable thr)
    {
        boolean canceled;

        synchronized (this)
        {
            canceled = cancelled;
        }
        if (canceled)
        {
            finishCancelled();
        }
        else
        {
            finishWithError(thr);
        }
    }

    void load() throws IOException
    {
        int orientation = options.getOrientation();
        boolean keepAspect = options.isKeepAspect();
        boolean fastMode = options.isFastMode();
        boolean canceled;

        synchronized (this)
        {
            canceled = cancelled;
        }
        if (canceled)
        {
            finishCancelled();
            return;
        }

        // Memory first, then the disk cache, which may offer a smaller-scale copy to use in place
        // of the memory image.
        DecodedImage memory = lookupMemory();
        DecodedImage current = memory;
        DecodedImage cacheSmall = lookupCache(current);

        if (cacheSmall != null)
        {
            current = cacheSmall;
        }

        ImageFetcher fetcher;

        fetcher = ImageProviderSelector.select(url);
        // The stream is resolved even when a cached image exists, so a missing stream ends the
        // request with FileNotFoundException, which shouldRetry treats as final.
        app.media4.ImageRequest bucket = fetcher.resolve(url, width, height);

        if (bucket == null)
        {
            throw new FileNotFoundException(url.toString());
        }
        else if (current != null && orientation == 1 && current.getCacheId() != bucket.getIndex())
        {
            current = null; // invalidated, reload
        }
        if (cacheSmall != null && current == cacheSmall)
        {
            // A disk cache hit that survived the check is read again with the final argument 1
            // before use.
            current = imageCache.getBitmap(cacheKey, width, height, getDecodeOptions(), 1);
        }
        if (current == null)
        {
            synchronized (this)
            {
                canceled = cancelled;
                // Published under the lock so cancel on another thread can stop this fetch.
                this.fetcher = fetcher; // keep a reference to the current (cancellable) fetcher
            }
            // Reduces to fastMode or a synchronous fetcher; in non-fast mode an async fetcher is
            // not called, current stays null and the request ends with FileNotFoundException.
            if (!canceled && (fastMode || (!fastMode && !fetcher.isAsync())))
            {
                RtLog2.info("RP-Images", "Request(" + url + ")" + ".loadImage(" + bucket + ")");
                current = this.fetcher.decode(this, bucket, context);
            }
        }
        synchronized (this)
        {
            // Re-read after the fetch, so a cancel that arrived during decode wins over the
            // result.
            canceled = cancelled;
            this.fetcher = null;
        }
        if (canceled)
        {
            finishCancelled();
        }
        else if (current == null)
        {
            finishWithError(new FileNotFoundException(url.getSpec()));
        }
        else
        {
            // Only the unchanged memory image counts as coming from cache; anything else is cached
            // in deliver when keepAspect is set.
            deliver(current, (current == memory) ? true : false, keepAspect);
        }
    }

    private DecodedImage lookupMemory()
    {
        return cache.get(cacheKey, width, height, 3);
    }

    boolean shouldRetry(Throwable thr)
    {
        boolean retry = false;

        // Cancelled requests, and those already retried twice, are never retried.
        if (isCancelled())
        {
            return retry;
        }
        else if (retryCount >= 2)
        {
            return retry;
        }
        // These errors are final, and retryCount is pinned at 2 so later calls refuse too. An
        // OutOfMemoryError is final only if the previous failure was one as well, so the first one
        // gets a retry.
        if ((lastOutOfMemory && (thr instanceof OutOfMemoryError)) || (thr instanceof SocketException)
            || (thr instanceof ImageLoadingException)
            || (thr instanceof ProtocolException)
            || (thr instanceof UnknownHostException)
            || (thr instanceof UnknownServiceException)
            || (thr instanceof UnsupportedEncodingException)
            || (thr instanceof ConnectException)
            || (thr instanceof NoRouteToHostException)
            || (thr instanceof PortUnreachableException)
            || (thr instanceof SSLException)
            || (thr instanceof FileNotFoundException)
            || (thr instanceof NullPointerException)
            || (thr instanceof IllegalArgumentException)
            || thr instanceof IllegalStateException
            )
        {
            retryCount = 2; // no retry
        }
        else
        {
            lastOutOfMemory = (thr instanceof OutOfMemoryError);
            // Each timeout also raises timeoutRetries, doubling getTimeout and moving retryDelay
            // to the next entry; after a second timeout these are 40000 ms and 8000 ms. Other
            // retried errors leave both unchanged.
            if (thr instanceof SocketTimeoutException)
            {
                timeoutRetries++;
            }
            retryCount++;
            retry = true;
        }
        return retry;
    }

    BitmapFactory.Options getDecodeOptions()
    {
        return decodeOptions;
    }

    String getKey()
    {
        return cacheKey;
    }

    public ImageRequestOptions getOptions()
    {
        return options;
    }

    @Override
    public String toString()
    {
        String log = "ImageRequest = {" + (("\n seq: " + sequence) + (", pri: " + priority) + ("\n " + url) + ("\n (" + width + ", " + height + ")") + (
            "\n " + ImageManager.scaleTypeName(scaleMode)) + ("\n retry: " + (int)retryCount) + ("\n}\n"));
        return log;
    }

    public ImageCache getImageCache()
    {
        return imageCache;
    }

    int getHeight()
    {
        return height;
    }

    int getWidth()
    {
        return width;
    }
}
