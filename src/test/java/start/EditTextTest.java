package start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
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

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.AbstractToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionTextForegroundToolPanel;
import ly.img.android.pesdk.ui.panels.TextFontOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextToolPanel;

/**
 * Text with fonts and colours: behind the licence gate (text licensed), the text entered in the text tool is
 * added to the picture and selected, so its options panel opens; its font option lists the app's fonts, and the font
 * chosen there (Lobster, registered by the app's font registry) is the text's font; back in the options, its colour
 * option opens the text colour panel, and the colour chosen there is the text's colour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditTextTest {

    @Test
    public void theTextEnteredTakesTheFontAndColourChosenInItsOptions() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.TEXT);
        FragmentActivity preview = EditPictureTest.pictureScreen("edtx");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        UiStateMenu menu = state.getStateModel(UiStateMenu.class);

        // Text: the text entered is a new text layer, selected, and its options panel opens
        Ui.clickable(Ui.await(() -> Ui.withText(editor.getWindow().getDecorView(), "Text"))).performClick();
        View textPanel = Ui.await(() -> panel(menu, TextToolPanel.class)).getView();
        EditText textField = Ui.await(() -> Browse.find(textPanel, EditText.class));
        textField.setText("Happy days");
        textField.onEditorAction(EditorInfo.IME_ACTION_DONE);
        TextLayerSettings layer = (TextLayerSettings) state.getStateModel(LayerListSettings.class).getSelected();
        assertEquals("Happy days", layer.getStickerConfig().getText());
        TextOptionToolPanel options = Ui.await(() -> panel(menu, TextOptionToolPanel.class));
        RecyclerView optionList = Ui.await(() -> options.getView().findViewById(R.id.imgly_option_list));

        // Its font option: Lobster chosen in the font list is the text's font
        Ui.clickable(Ui.await(() -> EditStickerInkTest.item(optionList, 2))).performClick();
        TextFontOptionToolPanel fonts = Ui.await(() -> panel(menu, TextFontOptionToolPanel.class));
        ScanEditPageTest.pick(Ui.await(() -> fonts.getView().findViewById(R.id.imgly_option_list)), "Lobster");
        assertEquals("imgly_font_lobster", layer.getStickerConfig().getFont().getId());

        // Back to its options; its colour option: the blue swatch is the text's colour
        editor.onBackPressed();
        Ui.await(() -> panel(menu, TextOptionToolPanel.class));
        Ui.clickable(Ui.await(() -> EditStickerInkTest.item(optionList, 3))).performClick();
        ColorOptionTextForegroundToolPanel colour = Ui.await(() -> panel(menu, ColorOptionTextForegroundToolPanel.class));
        RecyclerView colours = Ui.await(() -> colour.getView().findViewById(R.id.imgly_option_list));
        Ui.clickable(Ui.await(() -> colours.getChildAt(5))).performClick();
        assertEquals(0xff6686ff, layer.getStickerConfig().getForegroundColor());
    }

    /** The editor's open tool panel if it is of this type, or null. */
    private static <T extends AbstractToolPanel> T panel(UiStateMenu menu, Class<T> type) {
        return type.isInstance(menu.currentPanel()) ? type.cast(menu.currentPanel()) : null;
    }
}
