package start;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import analytics.AnalyticsManager;
import ly.img.android.Feature;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;

/**
 * Editor analytics: behind the licence gate (frames and stickers licensed), opening the frame tool and the
 * sticker tool from the editor's main menu fires UiStateMenu.ENTER_TOOL, which the event registry hands to the app's
 * tracker: the app's analytics records "open frame" and "open sticker". This build has no analytics provider (monitor
 * off), so the record shows in the event debug that the debug tool's "Toggle event debug" turns on: a toast per event.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class EditAnalyticsTest {

    @Test
    public void openingTheFrameAndStickerToolsIsTracked() throws Exception {
        EditPictureTest.behindTheLicenceCheck(Feature.FRAME, Feature.STICKER);
        FragmentActivity preview = EditPictureTest.pictureScreen("edan");
        AnalyticsManager.preferences.setDebugMode(true);
        Intent toEditor = EditPictureTest.edit(preview);
        PhotoEditorActivity editor = Robolectric.buildActivity(PhotoEditorActivity.class, toEditor).setup().get();
        View window = editor.getWindow().getDecorView();

        Ui.clickable(Ui.await(() -> Ui.withText(window, "Frame"))).performClick();
        Ui.await(() -> ShadowToast.showedToast("Event: event_edit_picture_open_frame") ? true : null);
        assertTrue(!ShadowToast.showedToast("Event: event_edit_picture_open_sticker"));

        editor.onBackPressed(); // the frame list, which the frame tool opens on a picture with no frame
        editor.onBackPressed(); // the frame tool
        Ui.clickable(Ui.await(() -> Ui.withText(window, "Sticker"))).performClick();
        Ui.await(() -> ShadowToast.showedToast("Event: event_edit_picture_open_sticker") ? true : null);
    }
}
