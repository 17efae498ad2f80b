/*
 * Implements AssetLoader with Glide. preloadAssets walks the frames and stickers of each active
 * package and submits a download-only request for every cover and asset URL, so later lookups can
 * be served from Glide's cache. getAssetFile submits the same kind of request, waits for the file,
 * then clears the target.
 */
package app.marketing

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.request.FutureTarget
import com.gallavio.marketingpackage.model.CustomFrame
import com.gallavio.marketingpackage.model.CustomSticker
import com.gallavio.marketingpackage.model.MarketingPackages
import java.io.File

internal class GlideAssetLoader(private val context: Context) : AssetLoader {

    /**
     * A null package list does nothing, and inactive packages are skipped.
     */
    override fun preloadAssets(packages: MarketingPackages) {
        packages
            .packages
            ?.filter { it.isActive }
            ?.forEach {
                it.frames.forEach(::preloadFrame)
                it.stickers.forEach(::preloadSticker)
            }
    }

    override fun getAssetFile(uriString: String): File {
        val target = preloadAsset(uriString)
        try {
            // get() blocks the calling thread until the download finishes or fails.
            return target.get()
        } finally {
            // Clearing in finally releases the request whether get() returned or threw.
            Glide.with(context).clear(target)
        }
    }

    private fun preloadFrame(frame: CustomFrame) {
        frame.let { customFrame ->
            preloadAsset(customFrame.cover)

            customFrame.assets.forEach { customAsset ->
                customAsset.startURL?.let(::preloadAsset)
                preloadAsset(customAsset.midURL)
                customAsset.endURL?.let(::preloadAsset)
            }
        }
    }

    private fun preloadSticker(sticker: CustomSticker) {
        sticker.let { customSticker ->
            preloadAsset(customSticker.cover)

            customSticker.assets.forEach { customStickerItem ->
                preloadAsset(customStickerItem.url)
            }
        }
    }

    private fun preloadAsset(uriString: String): FutureTarget<File> {
        return Glide.with(context)
            .downloadOnly()
            .load(uriString)
            .submit()
    }
}
