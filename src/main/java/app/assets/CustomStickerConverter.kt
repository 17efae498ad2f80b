/*
 * Turns one CustomSticker model into the editor's sticker objects. toStickerCategoryItem gives a
 * category entry with the cover and one ImageStickerItem per asset, and toStickerAssets gives the
 * matching list of ImageStickerAsset. Each URL is first resolved to a local file through
 * manager.loadAssetFile and then wrapped as an ImageSource, so both methods may block and may
 * throw.
 */
package app.assets

import android.net.Uri
import app.marketing.MarketingPackageSync
import com.gallavio.marketingpackage.model.CustomSticker
import java.util.concurrent.ExecutionException
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.ui.panels.item.ImageStickerItem
import ly.img.android.pesdk.ui.panels.item.StickerCategoryItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

class CustomStickerConverter(private val customSticker: CustomSticker, private val manager: MarketingPackageSync) {

    /**
     * The id depends on the list index. For example, sticker id "x" at index 2 gives
     * "sticker_x_2", so the item and the asset built for the same position share an id.
     */
    private fun stickerId(i: Int): String {
        return "sticker_${customSticker.id}_$i"
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun loadImageSource(uriString: String): ImageSource {
        val uri = Uri.fromFile(manager.loadAssetFile(uriString))
        return ImageSource.create(uri)
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun buildStickerItems(): DataSourceIdItemList<ImageStickerItem> {
        var list =  DataSourceIdItemList<ImageStickerItem>()
        for (i in 0 until customSticker.assets.size) {
            list.add(ImageStickerItem(stickerId(i), stickerId(i), loadImageSource(customSticker.assets[i].url)))
        }
        return list
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun toStickerCategoryItem(): StickerCategoryItem {
        // The sticker's id fills both of the first two arguments, and the cover and every asset
        // image are loaded here.
        return StickerCategoryItem(
            customSticker.id, customSticker.id, loadImageSource(customSticker.cover), buildStickerItems()
        )
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun toStickerAssets(): ArrayList<ImageStickerAsset> {
        var list = ArrayList<ImageStickerAsset>()
        for (i in 0 until customSticker.assets.size) {
            list.add(ImageStickerAsset(stickerId(i), loadImageSource(customSticker.assets[i].url)))
        }
        return list
    }
}
