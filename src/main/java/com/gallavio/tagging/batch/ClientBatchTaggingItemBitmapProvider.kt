/*
 * Supplies a tagging item's bitmap by building its large thumbnail URL from the item's remote id
 * and passing it to the image loader with caching turned off. The returned Maybe is the loader's
 * own, so when the download runs and how failure is signalled are decided there.
 */
package com.gallavio.tagging.batch

import android.graphics.Bitmap
import app.syvebex.SyveBexItem
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ThumbnailUrlProvider
import com.gallavio.util.Logger
import io.reactivex.rxjava3.core.Maybe

class ClientBatchTaggingItemBitmapProvider(
    private val imageUrlProvider: ThumbnailUrlProvider,
    private val imageLoader: ImageLoader
) : ThumbnailProvider {

    override fun loadThumbnail(item: SyveBexItem): Maybe<Bitmap> {
        val thumbnailUrl = imageUrlProvider.getLargeThumbnailUrl(item.remoteId.toString())

        Logger.debugWith(TAG) {
            "Downloading item bitmap for $item from $thumbnailUrl"
        }

        val options = ImageLoadOptions()
        options.noCache = true

        return imageLoader.loadBitmap(thumbnailUrl, options)
    }


    private companion object {
        private val TAG = "ClientBatchTaggingItemBitmapProvider"
    }
}
