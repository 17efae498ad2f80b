package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings;
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings;
import ly.img.android.pesdk.backend.model.state.FilterSettings;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.widgets.AdjustSlider;

/**
 * Tool panels: behind the licence gate (filters, adjustments, text and stickers licensed), the editor's main
 * menu opens each panel on the gallery's picture. A filter chosen in the filter panel becomes the picture's filter; the
 * adjustment panel's brightness slider sets the picture's brightness; the text
 * entered in the text panel is added as a text layer; a sticker chosen in the sticker panel is added as a sticker layer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditPanelsTest {

    @Test
    public void filterAdjustTextAndStickerPanelsChangeThePicture() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.FILTER, Feature.ADJUSTMENTS, Feature.TEXT, Feature.STICKER);
        FragmentActivity preview = EditPictureTest.pictureScreen("edpa");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        View window = editor.getWindow().getDecorView();

        // Filter: the filter list; Breezy chosen is the picture's filter
        assertNull(state.getStateModel(FilterSettings.class).getFilter());
        View filterPanel = open(state, window, "Filter");
        Ui.clickable(Ui.await(() -> Ui.withText(filterPanel, "Breezy"))).performClick();
        assertEquals("imgly_duotone_breezy", state.getStateModel(FilterSettings.class).getFilter().getId());

        // Adjust: the brightness slider dragged to three quarters brightens the picture by half
        View adjustPanel = open(state, window, "Adjust");
        AdjustSlider brightness = Ui.await(() -> Browse.find(adjustPanel, AdjustSlider.class));
        float x = Ui.await(() -> brightness.getWidth() > 0 ? brightness.getWidth() * 0.75f : null);
        long now = SystemClock.uptimeMillis();
        brightness.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        brightness.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
        assertEquals(0.5f, state.getStateModel(ColorAdjustmentSettings.class).getBrightness(), 0.01f);

        // Text: the text entered is a new text layer
        View textPanel = open(state, window, "Text");
        EditText textField = Ui.await(() -> Browse.find(textPanel, EditText.class));
        textField.setText("Happy days");
        textField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        List<TextLayerSettings> texts = layers(state, TextLayerSettings.class);
        assertEquals(1, texts.size());
        assertEquals("Happy days", texts.get(0).getStickerConfig().getText());

        // Sticker: the first sticker of the list is a new sticker layer
        View stickerPanel = open(state, window, "Sticker");
        RecyclerView stickers = stickerPanel.findViewById(R.id.imgly_option_list);
        Ui.clickable(Ui.await(() -> stickers.getChildAt(0))).performClick();
        List<ImageStickerLayerSettings> stickerLayers = layers(state, ImageStickerLayerSettings.class);
        assertEquals(1, stickerLayers.size());
        System.out.println("sticker: " + stickerLayers.get(0).getStickerConfigValue().getId());
        assertEquals("imgly_sticker_emoticons_grin", stickerLayers.get(0).getStickerConfigValue().getId());
    }

    /** The main menu's tool with this label: returns its panel's view once the editor shows it. */
    private static View open(StateHandler state, View window, String tool) throws InterruptedException {
        Ui.clickable(Ui.await(() -> Ui.withText(window, tool))).performClick();
        UiStateMenu menu = state.getStateModel(UiStateMenu.class);
        return Ui.await(() -> menu.currentPanel().getView());
    }

    private static <T> List<T> layers(StateHandler state, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (AbsLayerSettings layer : state.getStateModel(LayerListSettings.class).getLayerSettingsList()) {
            if (type.isInstance(layer)) {
                found.add(type.cast(layer));
            }
        }
        return found;
    }
}
