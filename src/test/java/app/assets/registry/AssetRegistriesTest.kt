/*
 * Runs the asset registries one after another on a single fresh SettingsList and checks the
 * AssetConfig they fill. Blend modes, overlays and filters are checked by count. A font and an
 * emoticon sticker are checked by their loaded content, frames by their sourceless flag and layout
 * mode, and one LUT filter by its tile grid.
 */
package app.assets.registry

import android.app.Application
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.filter.LutColorFilterAsset
import ly.img.android.pesdk.backend.frame.FrameLayoutMode
import ly.img.android.pesdk.backend.model.config.BlendModeAsset
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.OverlayAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AssetRegistriesTest {

    @Test
    fun registriesFillTheAssetConfig() {
        val list = SettingsList()
        // Each call adds its assets to the same list, so every check below reads the combined
        // result; frames come from two separate calls, both made before the frame checks.
        FontAssetRegistry.registerFontAssets(list)
        BlendModeAssets.addBlendModes(list)
        OverlayAssetRegistry.registerOverlayAssets(list)
        EmoticonStickerAssets.addEmoticonStickers(list)
        FrameAssetSetup.addFrameAssets(list)
        FrameAssetRegistry.registerFrameAssets(list)
        FilterAssetRegistry.registerFilterAssets(list)
        val config = list.getSettings(AssetConfig::class.java)
        assertEquals(9, config.getConfigMap(BlendModeAsset::class.java).size())
        assertNotNull(config.findAsset(FontAsset::class.java, "imgly_font_lobster")!!.typeface)
        assertEquals(7, config.getConfigMap(OverlayAsset::class.java).size())
        // The check reads the sticker's bitmap, so the drawable must actually load and not merely
        // be registered under this id.
        assertNotNull(config.findAsset(ImageStickerAsset::class.java, "imgly_sticker_emoticons_grin")!!.stickerSource.bitmap)
        val frames = config.getConfigMap(FrameAsset::class.java)
        assertTrue(frames.findById("imgly_frame_none")!!.isSourceless)
        assertEquals(FrameLayoutMode.HorizontalInside, frames.findById("imgly_frame_dia")!!.customPatch!!.layoutMode)
        val filters = config.getConfigMap(FilterAsset::class.java)
        assertEquals(70, filters.size())
        // The LUT is checked through its tile grid, so any layout whose vertical and horizontal
        // tile counts multiply to 16 passes, such as 4 by 4.
        assertEquals(16, (filters.findById("imgly_lut_ad1920") as LutColorFilterAsset).run { verticalTiles * horizontalTiles })
        // Releases the settings list once every check has read from it.
        list.release()
    }
}
