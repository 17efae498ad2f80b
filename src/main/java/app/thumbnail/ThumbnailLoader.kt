/*
 * Turns a Uri into a thumbnail Bitmap by trying Glide, then Picasso, then the platform
 * ContentResolver, and logs the start and result of each try to analytics. load joins the three
 * with onErrorResumeNext, so only an error moves on to the next loader. A loader that completes
 * empty ends the chain with no bitmap. Each loader wraps a callback or a blocking call in
 * Maybe.create and subscribes on the IO scheduler. The constructor is private, so instances come
 * only from the Factory companion.
 */
package app.thumbnail

import analytics.Analytics2 as Analytics
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.Size
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import com.gallavio.analytics.constants.Event
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import io.reactivex.rxjava3.core.Maybe
import io.reactivex.rxjava3.schedulers.Schedulers

// The ThumbnailLoader is a thin wrapper around image loading libraries.
class ThumbnailLoader private constructor(
    private val context: Context,
    private val analytics: Analytics
) : ThumbnailSource {
    /**
     * Through JvmStatic, Java callers can use both ThumbnailLoader.create and
     * ThumbnailLoader.Factory.create.
     */
    companion object Factory {
        @JvmStatic
        fun create(context: Context, analytics: Analytics) =
            ThumbnailLoader(context, analytics)
    }

    // Tries Glide first, then falls back to Picasso and finally to the platform thumbnail loader.
    override fun load(uri: Uri, width: Int, height: Int): Maybe<Bitmap> =
        Maybe.just(uri).map {
            // Because this runs inside map, the start event fires on each subscription rather than
            // when load is called.
            analytics.trackEvent(Event.BITMAP_PROVIDER_LOAD_STARTED)
            it
        }.
        flatMap { glideThumbnail(uri, width, height) }.
        onErrorResumeNext { picassoThumbnail(uri, width, height)}.
        onErrorResumeNext { nativeThumbnail(uri = uri, width = width, height = height) }

    /**
     * Last fallback. Below API 29 loadThumbnail is not available, so this completes empty instead
     * of failing, and load then emits nothing.
     */
    private fun nativeThumbnail(uri: Uri, width: Int, height: Int) =
        Maybe.create<Bitmap> { emitter ->
            analytics.trackEvent(Event.BITMAP_PROVIDER_NATIVE_LOAD_STARTED)
            try {
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    // The CancellationSignal is null, so once this call has started it cannot be
                    // cancelled.
                    val bitmap = context.contentResolver.loadThumbnail(
                        uri,
                        Size(width, height),
                        null
                    )
                    analytics.trackEvent(Event.BITMAP_PROVIDER_NATIVE_LOAD_SUCCESS)
                    emitter.onSuccess(bitmap)
                } else {
                    analytics.trackEvent(Event.BITMAP_PROVIDER_NATIVE_LOAD_OLD_API)
                    emitter.onComplete()
                }
            } catch (t: Throwable) {
                analytics.trackEvent(Event.BITMAP_PROVIDER_NATIVE_LOAD_FAILED)
                emitter.onError(t)
            }
        }.
        subscribeOn(Schedulers.io())

    /**
     * Skips the disk cache and center-crops to width by height. The result comes through
     * callbacks, so the Maybe ends only when the listener or the target calls the emitter.
     */
    private fun glideThumbnail(uri: Uri, width: Int, height: Int) =
        Maybe.create<Bitmap> { emitter ->
            analytics.trackEvent(Event.BITMAP_PROVIDER_GLIDE_LOAD_STARTED)
            Glide.with(context)
                .asBitmap()
                .load(uri)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .listener(object: RequestListener<Bitmap> {
                    // Returning false lets Glide pass the bitmap on to the target below, which
                    // emits it.
                    override fun onResourceReady(
                        resource: Bitmap,
                        model: Any,
                        target: Target<Bitmap>?,
                        dataSource: DataSource,
                        isFirstResource: Boolean
                    ) = false

                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>,
                        isFirstResource: Boolean
                    ): Boolean {
                        // When there is an exception, this emits an error so load falls back to
                        // Picasso, and returns true so Glide skips the target's onLoadFailed. With
                        // a null exception it returns false, and the target completes the Maybe
                        // empty.
                        var res = false
                        if (e != null) {
                            res = true
                            analytics.trackEvent(Event.BITMAP_PROVIDER_GLIDE_LOAD_FAILED)
                            emitter.onError(e)
                        }
                        return res
                    }

                })
                .into(object : CustomTarget<Bitmap>(width, height){
                    override fun onLoadCleared(placeholder: Drawable?) {}

                    override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) {
                        analytics.trackEvent(Event.BITMAP_PROVIDER_GLIDE_LOAD_SUCCESS)
                        emitter.onSuccess(resource)
                    }

                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        // Reached only when the listener returned false. The Maybe completes
                        // empty, so neither Picasso nor the native loader is tried.
                        emitter.onComplete()
                    }
                })
        }.
        subscribeOn(Schedulers.io())

    /**
     * Builds a new Picasso instance on each call and skips both the memory and the network caches.
     * get() loads synchronously, so this must stay off the main thread, which the IO scheduler
     * ensures.
     */
    private fun picassoThumbnail(uri: Uri, width: Int, height: Int) =
        Maybe.create<Bitmap> { emitter ->
            analytics.trackEvent(Event.BITMAP_PROVIDER_PICASSO_LOAD_STARTED)
            try {
                val bitmap = Picasso
                    .Builder(context)
                    .build()
                    .load(uri)
                    .memoryPolicy(MemoryPolicy.NO_CACHE)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .resize(width, height)
                    .centerCrop()
                    .get()

                // A null bitmap completes empty and ends load without trying the native loader.
                // Only a thrown error falls through to it.
                if (bitmap == null) {
                    analytics.trackEvent(Event.BITMAP_PROVIDER_PICASSO_LOAD_FAILED)
                    emitter.onComplete()
                } else {
                    analytics.trackEvent(Event.BITMAP_PROVIDER_PICASSO_LOAD_SUCCESS)
                    emitter.onSuccess(bitmap)
                }
            } catch (t: Throwable) {
                analytics.trackEvent(Event.BITMAP_PROVIDER_PICASSO_LOAD_FAILED)
                emitter.onError(t)
            }
        }.
        subscribeOn(Schedulers.io())
}
