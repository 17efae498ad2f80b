/*
 * Opens the photo editor, with only the focus feature licensed, on a picture screen for its own
 * user. Through the editor's state handler, it checks that the focus mode moves from none to
 * radial when the focus tool's Radial entry is tapped.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ly.img.android.Feature;
import ly.img.android.pesdk.backend.model.state.FocusSettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.FocusToolPanel;

/**
 * Focus: behind the licence gate (focus licensed), the editor opens on its only tool, the focus tool, which
 * lists the focus modes; the radial mode chosen there is the picture's focus.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditFocusTest {

    @Test
    public void theRadialModeChosenInTheFocusToolIsThePicturesFocus() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.FOCUS);
        FragmentActivity preview = EditPictureTest.pictureScreen("edfo");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        UiStateMenu menu = state.getStateModel(UiStateMenu.class);

        // The starting mode is checked first, so RADIAL afterwards can only come from the tap.
        assertEquals(FocusSettings.MODE.NO_FOCUS, state.getStateModel(FocusSettings.class).getFocusMode2());
        // The search root is the focus panel's own view, once the menu shows that panel, so the
        // Radial text is found inside it.
        View panel = Ui.await(() -> menu.currentPanel() instanceof FocusToolPanel ? menu.currentPanel().getView() : null);
        Ui.clickable(Ui.await(() -> Ui.withText(panel, "Radial"))).performClick();
        // The mode is read straight after the click with no wait, so the setting must change
        // within the click itself.
        assertEquals(FocusSettings.MODE.RADIAL, state.getStateModel(FocusSettings.class).getFocusMode2());
    }
}
