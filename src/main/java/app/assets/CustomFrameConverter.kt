/*
 * Turns one CustomFrame model into the photo editor's frame objects. toFrameAsset builds a
 * FrameAsset whose CustomPatchFrameAsset holds one image group per side, and toFrameItem builds
 * the menu entry that shows the frame's cover. Each image URL is first resolved to a local file by
 * manager.loadAssetFile and then wrapped as an ImageSource, so both public methods may block and
 * may throw InterruptedException or ExecutionException. The asset and the item share the id from
 * frameId.
 */
package app.assets

import android.net.Uri
import app.marketing.MarketingPackageSync
import com.gallavio.marketingpackage.model.CustomFrame
import java.util.concurrent.ExecutionException
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.frame.FrameImageGroup
import ly.img.android.pesdk.backend.frame.FrameLayoutMode
import ly.img.android.pesdk.backend.frame.FrameTileMode
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.ui.panels.item.FrameItem

class CustomFrameConverter(private val customFrame: CustomFrame, private val manager: MarketingPackageSync) {

    /**
     * Only VERTICAL maps to VerticalInside; every other style falls back to HorizontalInside.
     */
    private fun toLayoutMode(style: CustomFrame.Style): FrameLayoutMode {
        return if (style == CustomFrame.Style.VERTICAL) FrameLayoutMode.VerticalInside else FrameLayoutMode.HorizontalInside
    }

    /**
     * REPEAT tiles the image; every other mode stretches it.
     */
    private fun toTileMode(mode: CustomFrame.Asset.Mode): FrameTileMode {
        return if (mode == CustomFrame.Asset.Mode.REPEAT) FrameTileMode.Repeat else FrameTileMode.Stretch
    }

    private fun frameId(): String {
        return "frame_${customFrame.id}"
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun buildImageGroup(position: CustomFrame.Asset.Position): FrameImageGroup? {
        // Uses the first asset for this side and returns null when there is none, which leaves
        // that side of the patch frame empty.
        val asset = customFrame.assets.firstOrNull { it.position == position } ?: return null

        // The start and end images are used only when both URLs are set; if either is missing,
        // only the middle image is loaded.
        return if (asset.startURL != null && asset.endURL != null) {
            FrameImageGroup(
                loadImageSource(asset.startURL!!),
                loadImageSource(asset.midURL),
                toTileMode(asset.mode),
                loadImageSource(asset.endURL!!),
            )
        } else {
            FrameImageGroup(loadImageSource(asset.midURL), toTileMode(asset.mode))
        }
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    private fun loadImageSource(uriString: String): ImageSource {
        val uri = Uri.fromFile(manager.loadAssetFile(uriString))
        return ImageSource.create(uri)
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun toFrameAsset(): FrameAsset {
        return FrameAsset(
            frameId(),
            CustomPatchFrameAsset(
                toLayoutMode(customFrame.style),
                buildImageGroup(CustomFrame.Asset.Position.TOP),
                buildImageGroup(CustomFrame.Asset.Position.LEFT),
                buildImageGroup(CustomFrame.Asset.Position.RIGHT),
                buildImageGroup(CustomFrame.Asset.Position.BOTTOM)
            ),
            customFrame.relativeScale
        )
    }

    @Throws(InterruptedException::class, ExecutionException::class)
    fun toFrameItem(): FrameItem {
        return FrameItem(frameId(), EditorThemeIds.EDITOR_THEME, loadImageSource(customFrame.cover))
    }
}
