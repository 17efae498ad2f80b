/*
 * Implements ImageLoader with one process-wide Picasso instance that downloads through the OkHttp
 * client of a ClientSession. Every load path builds its request with buildRequest, which applies
 * the caller's ImageLoadOptions. display loads asynchronously into a view. loadBitmap wraps
 * Picasso's blocking get in a Maybe on the io scheduler. displayWithFallback first tries the cache
 * only, showing a placeholder on a miss, then issues a second normal request into the same view.
 */
package com.gallavio.domain.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.gallavio.util.AppLogger;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Downloader;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.http.ClientSession;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeEmitter;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class PicassoImageLoader implements ImageLoader {

    /**
     * Singleton
     */

    private static PicassoImageLoader instance;
    /**
     * Provides the OkHttp client for Picasso's downloader; read only once, while the Picasso
     * instance is built.
     */
    private final ClientSession okHttpClient;
    private final Context context;
    /**
     * Built once in the constructor and shared by all requests and by invalidate.
     */
    private Picasso picasso;

    /**
     * Both fields must be assigned before initPicasso runs, because it reads them.
     */
    private PicassoImageLoader(Context context, ClientSession okHttpClient) {
        this.context = context;
        this.okHttpClient = okHttpClient;
        initPicasso();
    }

    /**
     * Null options return the request unchanged. Each set flag is applied in the fixed order
     * below, onto the same RequestCreator.
     */
    private RequestCreator applyOptions(RequestCreator request, ImageLoadOptions options) {
        if (options == null) {
            return request;
        }

        if (options.fit) {
            request = request.fit();
        }

        if (options.centerInside) {
            request = request.centerInside();
        }

        if (options.centerCrop) {
            request = request.centerCrop();
        }

        if (options.placeholderResId != 0) {
            request = request.placeholder(options.placeholderResId);
        }

        // Bypasses Picasso's memory cache and the HTTP cache for this request only.
        if (options.noCache) {
            request = request.memoryPolicy(MemoryPolicy.NO_CACHE).networkPolicy(NetworkPolicy.NO_CACHE);
        }

        return request;
    }

    /**
     * Locks on the class, so concurrent first calls create only one instance. Later calls ignore
     * their arguments and return the existing loader.
     */
    public static PicassoImageLoader getInstance(Context context, ClientSession okHttpClient) {
        synchronized (PicassoImageLoader.class) {
            if (instance == null) {
                instance = new PicassoImageLoader(context, okHttpClient);
            }
            return instance;
        }
    }

    private void initPicasso() {
        Downloader downloader = new OkHttp3Downloader(okHttpClient.getClient());
        picasso = new Picasso.Builder(context)
                .downloader(downloader)
                .build();
    }

    private RequestCreator buildRequest(String url, ImageLoadOptions options) {
        return applyOptions(picasso.load(url), options);
    }

    /**
     * get() blocks until the image arrives, which is why loadBitmap subscribes on the io
     * scheduler. A null bitmap completes the Maybe empty; any throwable is logged and passed to
     * the subscriber.
     */
    private void fetchBitmap(String url, ImageLoadOptions options, MaybeEmitter<Bitmap> emitter) {
        try {
            Bitmap loadedImage = buildRequest(url, options).get();
            if (loadedImage == null) {
                emitter.onComplete();
            } else {
                emitter.onSuccess(loadedImage);
            }
        } catch (Throwable error) {
            // The message is passed as a method reference, so the logger builds it only when it
            // uses it.
            AppLogger.errorWithCause("PicassoImageLoader", PicassoImageLoader::errorMessage, error);
            emitter.onError(error);
        }
    }

    private static String errorMessage() {
        return "Error loading the image from network";
    }

    @Override
    public void display(String url, ImageView imageView, ImageLoadOptions options) {
        // Asynchronous; Picasso sets the result on the view when the load finishes.
        buildRequest(url, options).into(imageView);
    }

    @Override
    public Maybe<Bitmap> loadBitmap(String url, ImageLoadOptions options) {
        // Nothing loads until subscription, and each subscription runs a new request.
        return Maybe.<Bitmap>create(emitter -> fetchBitmap(url, options, emitter))
                .subscribeOn(Schedulers.io());
    }

    @Override
    public void displayWithFallback(String url, ImageView imageView, ImageLoadOptions options, int placeholderId, boolean invalidateCache) {
        Callback callback = new Callback() {
            @Override
            public void onSuccess() {
                // Runs only when a cached copy was found offline; dropping it makes the reload
                // below fetch a new copy.
                if (invalidateCache) {
                    invalidate(url);

                }
                // noPlaceholder keeps the cached image on screen while the reload runs, instead of
                // replacing it first.
                requestFor(PicassoImageLoader.this, url, options).noPlaceholder().into(imageView);
            }

            @Override
            public void onError(Exception e) {
                // On a cache miss the placeholder from the offline attempt stays visible while the
                // image is loaded normally.
                requestFor(PicassoImageLoader.this, url, options).noPlaceholder().into(imageView);
            }
        };
        // display the placeholder if there is no image in the cache.
        buildRequest(url, options)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .placeholder(placeholderId)
                .into(imageView, callback);
    }

    /**
     * Removes the cached bitmaps Picasso holds for this URL in its memory cache.
     */
    public void invalidate(String url) {
        picasso.invalidate(url);
    }

    /**
     * Static helper that lets the anonymous Callback build a request on the outer loader.
     */
    static RequestCreator requestFor(PicassoImageLoader picassoImageLoader, String url, ImageLoadOptions options) {
        return picassoImageLoader.buildRequest(url, options);
    }
}
