/*
 * Robolectric checks of the photo editor's settings model. A StateHandler built for the PESDK
 * product hands out AssetConfig, PhotoEditorSaveSettings, WatermarkSettings and the HistoryState
 * model, while a bare SettingsList is used for parceling and feature checks. The parcel test
 * writes one list, rewinds the parcel and rebuilds a copy through CREATOR, so both the list and
 * the copy are released at the end.
 */
package ly.img.android.pesdk

import android.app.Application
import android.os.Parcel
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.filter.DuotoneFilterAsset
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.config.CropAspectAsset
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.PhotoEditorSaveSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EditorSettingsTest {

    @Test
    fun assetConfigKeepsDefaultCropsAndAddedFilters() {
        val handler = StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.PESDK)
        val config = handler.getSettings(AssetConfig::class.java)
        // Eight crop aspects are present before anything is added, so this count pins the default
        // set.
        assertEquals(8, config.getConfigMap(CropAspectAsset::class.java).size())
        // The duotone asset is later looked up by its id "duo" under its FilterAsset base class,
        // so findAsset has to resolve it through that class.
        config.addConfigs(DuotoneFilterAsset("duo", 1, 2))
        assertNotNull(config.findAsset(FilterAsset::class.java, "duo"))
    }

    @Test
    fun settingsListSurvivesParcelWithItsAssets() {
        val list = SettingsList()
        list.getSettings(AssetConfig::class.java).addConfigs(DuotoneFilterAsset("duo", 1, 2))
        val parcel = Parcel.obtain()
        list.writeToParcel(parcel, 0)
        // A Parcel reads from its current position, which sits at the end after writing; without
        // rewinding to 0 the copy would read nothing.
        parcel.setDataPosition(0)
        val copy = SettingsList.CREATOR.createFromParcel(parcel)
        assertNotNull(copy.getSettings(AssetConfig::class.java).findAsset(FilterAsset::class.java, "duo"))
        parcel.recycle()
        list.release()
        copy.release()
    }

    @Test
    fun editorFeaturesStayLockedWithoutLicence() {
        val list = SettingsList()
        // With no licence loaded, TRANSFORM reports as unavailable.
        assertFalse(list.hasFeature(Feature.TRANSFORM))
        list.release()
    }

    @Test
    fun saveLocationGoesToTheGalleryUnderADatedName() {
        val handler = StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.PESDK)
        val save = handler.getSettings(PhotoEditorSaveSettings::class.java)
        // A folder name with a null file name should give a gallery URI output and the default
        // name pattern with its date placeholders.
        save.setOutputLocation("Pictures", null)
        assertEquals(OutputType.GALLERY_URI, save.outputType)
        assertEquals("img_<yyyy_MM_dd_HH_mm_ss>", save.outputName)
    }

    @Test
    fun historyUndoesRedoesAndRevertsATool() {
        val handler = StateHandler(RuntimeEnvironment.getApplication(), IMGLYProduct.PESDK)
        val watermark = handler.getSettings(WatermarkSettings::class.java)
        val history = handler.getStateModel(HistoryState::class.java)
        // The first save records the starting TOP_RIGHT alignment and the second the CENTER
        // change, both on history level 1, so one undo goes back to TOP_RIGHT.
        history.saveState(1, WatermarkSettings::class.java)
        watermark.alignment = WatermarkSettings.Alignment.CENTER
        history.saveState(1, WatermarkSettings::class.java)
        // Directly after a save there is nothing to redo.
        assertFalse(history.hasRedoState(1))
        history.undo(1)
        assertEquals(WatermarkSettings.Alignment.TOP_RIGHT, watermark.alignment)
        history.redo(1)
        assertEquals(WatermarkSettings.Alignment.CENTER, watermark.alignment)
        // revertLevel returns level 1 to its first saved state and leaves no undo step, as the
        // last two assertions check.
        history.revertLevel(1)
        assertEquals(WatermarkSettings.Alignment.TOP_RIGHT, watermark.alignment)
        assertFalse(history.hasUndoState(1))
    }
}
