package start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.adapter.DataSourceAdapter;
import ly.img.android.pesdk.ui.adapter.DataSourceInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.ColorOptionStickerInkToolPanel;
import ly.img.android.pesdk.ui.panels.StickerOptionToolPanel;
import ly.img.android.pesdk.ui.panels.item.OptionItem;

/**
 * Stickers with ink: behind the licence gate (stickers licensed), a shape sticker chosen in the sticker panel
 * is added to the picture and selected, so its options panel opens; its colour option opens the ink colour panel, and
 * the colour chosen there is the sticker's ink.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditStickerInkTest {

    @Test
    public void aShapeStickerTakesTheInkChosenInItsColourPanel() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.STICKER);
        FragmentActivity preview = EditPictureTest.pictureScreen("edin");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        UiStateMenu menu = state.getStateModel(UiStateMenu.class);
        View window = editor.getWindow().getDecorView();

        // Sticker: the first shape badge of the list is added and its options panel opens
        Ui.clickable(Ui.await(() -> Ui.withText(window, "Sticker"))).performClick();
        View stickerPanel = Ui.await(() -> menu.currentPanel().getView());
        int badge = 0;
        for (ImageStickerAsset sticker : state.getStateModel(AssetConfig.class).getConfigMap(ImageStickerAsset.class)) {
            if (sticker.getId().equals("imgly_sticker_shapes_badge_01")) {
                break;
            }
            badge++;
        }
        RecyclerView stickers = stickerPanel.findViewById(R.id.imgly_option_list);
        stickers.scrollToPosition(badge);
        int position = badge;
        Ui.clickable(Ui.await(() -> {
            RecyclerView.ViewHolder holder = stickers.findViewHolderForAdapterPosition(position);
            return holder == null ? null : holder.itemView;
        })).performClick();
        ImageStickerLayerSettings layer = (ImageStickerLayerSettings) state.getStateModel(LayerListSettings.class).getSelected();
        assertEquals("imgly_sticker_shapes_badge_01", layer.getStickerConfigValue().getId());
        StickerOptionToolPanel options = Ui.await(() -> menu.currentPanel() instanceof StickerOptionToolPanel
                ? (StickerOptionToolPanel) menu.currentPanel() : null);

        // Its colour option (ink) opens the ink panel; the blue swatch is the sticker's ink
        RecyclerView optionList = Ui.await(() -> options.getView().findViewById(R.id.optionList));
        Ui.clickable(Ui.await(() -> item(optionList, 2))).performClick();
        ColorOptionStickerInkToolPanel ink = Ui.await(() -> menu.currentPanel() instanceof ColorOptionStickerInkToolPanel
                ? (ColorOptionStickerInkToolPanel) menu.currentPanel() : null);
        RecyclerView colours = Ui.await(() -> ink.getView().findViewById(R.id.imgly_option_list));
        Ui.clickable(Ui.await(() -> colours.getChildAt(4))).performClick();
        assertEquals(0xff6686ff, layer.getInkColor());
    }

    /** The shown item of this option of a layer's options panel (StickerOptionToolPanel's, TextOptionToolPanel's values), or null. */
    static View item(RecyclerView list, int value) {
        List<? extends DataSourceInterface> items = ((DataSourceAdapter) list.getAdapter()).getData();
        for (int i = 0; i < list.getChildCount(); i++) {
            int position = list.getChildAdapterPosition(list.getChildAt(i));
            if (position >= 0 && ((OptionItem) items.get(position)).getValue() == value) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
