package imaging

import android.widget.ImageView
import com.gallavio.domain.service.ImageLoadOptions
import com.gallavio.domain.service.ImageLoader
import com.gallavio.domain.service.ThumbnailUrlProvider
import com.gallavio.media.model.Item

/**
 * Shows a cloud item's thumbnail in an image view: the server's small thumbnail of the item,
 * addressed by its id and etag (so a changed item is fetched again), through the image loader. The
 * name and media type the list passes along do not change the request.
 */
class ItemImageHelper(
    private val thumbnailUrls: ThumbnailUrlProvider,
    private val imageLoader: ImageLoader
) {
    fun loadItemImage(guid: Long, name: String, mediaType: String, etag: String?, imageView: ImageView) {
        imageLoader.display(thumbnailUrls.getSmallThumbnailUrl(guid.toString(), etag), imageView, ImageLoadOptions.defaults())
    }

    fun loadItemImage(item: Item, imageView: ImageView) {
        imageLoader.display(thumbnailUrls.getSmallThumbnailUrl(item.guid.toString(), item.etag), imageView, ImageLoadOptions.defaults())
    }
}
