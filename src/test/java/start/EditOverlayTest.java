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
import ly.img.android.pesdk.backend.model.state.OverlaySettings;
import ly.img.android.pesdk.backend.model.state.manager.StateHandler;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.ui.panels.OverlayToolPanel;

/**
 * Overlays: behind the licence gate (overlays licensed), the editor opens on its only tool, the overlay tool,
 * which lists the overlays that the app's registry holds; the golden overlay chosen there is the picture's overlay.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditOverlayTest {

    @Test
    public void theOverlayChosenInTheOverlayToolIsThePicturesOverlay() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.OVERLAY);
        FragmentActivity preview = EditPictureTest.pictureScreen("edov");
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        StateHandler state = editor.getStateHandler();
        UiStateMenu menu = state.getStateModel(UiStateMenu.class);

        assertEquals("imgly_overlay_none", state.getStateModel(OverlaySettings.class).getOverlayAsset().getId());
        View panel = Ui.await(() -> menu.currentPanel() instanceof OverlayToolPanel ? menu.currentPanel().getView() : null);
        Ui.clickable(Ui.await(() -> Ui.withText(panel, "Golden"))).performClick();
        assertEquals("imgly_overlay_golden", state.getStateModel(OverlaySettings.class).getOverlayAsset().getId());
    }
}
