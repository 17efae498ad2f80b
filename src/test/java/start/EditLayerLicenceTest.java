package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

/**
 * The layers' licence lock: in the editor the app opens on a picture, behind the licence gate (no sticker
 * licence), a sticker layer added to the picture's layers (as the sticker panel adds the sticker chosen) is bound and
 * initialised, so its values are locked: the sticker chosen and the ink given it (as the ink panel sets it) are not
 * stored, and it keeps its defaults. Without the licence the menu lists no sticker tool, so the layer is added where
 * the panel would add it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditLayerLicenceTest {

    @Test
    public void aStickerLayerWithoutTheStickerLicenceKeepsItsDefaults() throws Exception {
        StateHandler state = Robolectric.buildActivity(PhotoEditorActivity.class,
                EditPictureTest.edit(EditPictureTest.pictureScreen("edlc"))).setup().get().getStateHandler();

        ImageStickerAsset sticker = state.getStateModel(AssetConfig.class).getConfigMap(ImageStickerAsset.class).iterator().next();
        ImageStickerLayerSettings layer = new ImageStickerLayerSettings(sticker);
        state.getStateModel(LayerListSettings.class).addLayer(layer);
        layer.setInkColor(0xff6686ff);

        assertNull(layer.getStickerConfigValue());
        assertEquals(0, layer.getInkColor());
    }
}
