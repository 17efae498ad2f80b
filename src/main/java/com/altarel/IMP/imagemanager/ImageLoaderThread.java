/*
 * Runs a single low-priority worker that takes image requests from a priority queue and loads them
 * one at a time until it dequeues a request without a URL. Each dequeued request is attached to
 * this thread with setLoader, so its delivery step can call scaleBitmap, which draws with the
 * canvas and paint created at the start of run. stopThread sets the stop flag, queues a URL-less
 * request, interrupts and joins. Requests taken after the flag is set are cancelled rather than
 * fetched, and the image cache is closed when the loop ends.
 */
package com.altarel.IMP.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

import androidx.annotation.NonNull;

import com.altarel.util.URL;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import app.media4.ImageRequestListener;
import app.media4.ImageRequestOptions;
import app.media4.RtLog2;

final class ImageLoaderThread extends Thread
{
    /**
     * Unbounded despite the initial capacity of 5, so put never blocks; take hands out the lowest
     * request by ImageRequest.compareTo first.
     */
    private final PriorityBlockingQueue<ImageRequest> queue;
    private final AtomicBoolean stopRequested;
    private final BitmapCache cache;
    private final ImageCache imageCache;
    private final Context context;
    /**
     * Reused on every scaleBitmap call, so scaleBitmap is only usable from this thread.
     */
    private final RectF bounds;
    /**
     * Set only in run; scaleBitmap needs it, so scaleBitmap must run on this thread after run has
     * begun.
     */
    private Canvas canvas;
    private Paint paint;

    public ImageLoaderThread(@NonNull Context context, @NonNull BitmapCache cache, @NonNull ImageCache imageCache, @NonNull String name)
    {
        super("IRE[" + name + "]");

        this.context = context;
        this.queue = new PriorityBlockingQueue<ImageRequest>(5);
        this.cache = cache;
        this.imageCache = imageCache;
        bounds = new RectF();
        stopRequested = new AtomicBoolean();
        setPriority(Thread.MIN_PRIORITY);
    }

    public int queueSize()
    {
        return queue.size();
    }

    public Bitmap scaleBitmap(DecodedImage current, Matrix orientationMatrix)
    {
        Bitmap sourceBitmap = current.getBitmap();

        // Maps the decoded size through the transform to get the output size; for example a
        // 400x300 image under a 90-degree rotation with scale 0.5 gives 150x200 bounds.
        bounds.set(0, 0, current.getWidth(), current.getHeight());
        orientationMatrix.mapRect(bounds);

        Bitmap scaledBitmap;

        scaledBitmap = Bitmap.createBitmap((int)bounds.width(), (int)bounds.height(), sourceBitmap.getConfig());
        canvas.setBitmap(scaledBitmap);
        canvas.drawBitmap(sourceBitmap, orientationMatrix, paint);
        // Detaches the output bitmap so the shared canvas does not keep referring to it.
        canvas.setBitmap(null);
        return scaledBitmap;
    }

    public ImageRequest enqueue(URL url, int width, int height, int scaleMode, ImageRequestOptions options, ImageRequestListener callback)
    {
        boolean stopping;
        ImageRequest request;

        // Once stopping, the arguments are dropped and a URL-less request is queued instead, so
        // the caller gets back a request that ends the loop rather than loading anything.
        stopping = isStopping();
        if (!stopping)
        {
            request = new ImageRequest(context, url, width, height, scaleMode, options, callback, cache, imageCache);
        }
        else // stop has been requested; queue a terminating request instead
        {
            request = new ImageRequest(context);
        }
        queue.put(request);
        return request;
    }

    public boolean isStopping()
    {
        return stopRequested.get();
    }

    public void stopThread()
    {
        stopRequested.set(true);
        try
        {
            queue.put(new ImageRequest(context));
            interrupt();
            join();
        }
        catch (InterruptedException ignore)
        {
        }
    }

    @Override
    public void run()
    {
        ImageRequest request;

        canvas = new Canvas();
        paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (;;)
        {
            try
            {
                // take blocks until a request arrives; an interrupt from stopThread lands in the
                // catch, and the loop goes round again to pick up the stop request already in the
                // queue.
                request = queue.take();
                request.setLoader(this);
            }
            catch (InterruptedException e)
            {
                continue;
            }
            // A URL-less request is the stop signal; its priority and sequence are both 0, so it
            // sorts ahead of any request whose priority is 0 or more.
            if (request.isMissingUrl())
            {
                break;
            }
            else if (stopRequested.get())
            {
                // Cancelling before load makes load finish as cancelled and notify the listener
                // without fetching.
                request.cancel();
            }

            boolean retry = false;
            try
            {
                request.load();
            }
            catch (Throwable thr)
            {
                thr.printStackTrace();
                if (thr instanceof OutOfMemoryError)
                {
                    // Drops the bitmap cache after running out of memory, before deciding whether
                    // to retry.
                    cache.clear();
                }
                if (request.shouldRetry(thr)) // determine if a retry is needed
                {
                    retry = true;
                }
                else
                {
                    request.fail(thr);
                    RtLog2.debug("RP-Images", "failedRequest(" + request.getUrl() + ") -> " + thr);
                }
            }
            // Detached before requeueing; the next take attaches it again.
            request.setLoader(null);
            if (retry)
            {
                // Goes back in with its original priority and sequence, so it sorts ahead of later
                // requests of the same priority.
                queue.put(request);
            }
        }
        try
        {
            // Closed here on the worker thread once the loop has ended; errors from close are
            // ignored.
            imageCache.close();
        }
        catch (Exception ignore)
        {
        }
        RtLog2.debug("RP-Images", "IM thread terminated");
    }
}
