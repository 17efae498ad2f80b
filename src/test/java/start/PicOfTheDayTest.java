package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.alvelin.ui.POTDPreviewActivity;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;

/**
 * Picture of the day: with a picture in the gallery, the signed-in user opens the picture
 * of the day (as its gallery card does, by screen id); it shows the day's picture, made from the
 * device picture, saving it puts it in the gallery,
 * "go to date" opens the gallery at it, sharing sends it, and discarding closes the preview.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PicOfTheDayTest {

    private static int galleryRows() {
        try {
            return Controller.getInstance().getTaskQueue().getSource(2048).getTable().count();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void thePictureOfTheDayIsSavedSharedAndDiscarded() throws Exception {
        Browse.galleryWithScreenshots("pol", "secret", Color.BLUE);
        int before = galleryRows();

        Activity preview = SignedIn.open(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID);
        assertEquals(POTDPreviewActivity.class, preview.getClass());
        GallavioSubsamplingScaleImageView image = preview.findViewById(R.id.openitem_image);
        Ui.await(() -> image.hasImage() ? image : null);

        assertTrue(shadowOf(preview).clickMenuItem(R.id.menuid_local_pic_of_the_day_import));
        Ui.await(() -> galleryRows() > before ? Boolean.TRUE : null);
        assertEquals("Saving the picture of the day to your gallery…", ShadowToast.getTextOfLatestToast());

        // The user goes to the picture's day in the gallery.
        shadowOf(preview).clickMenuItem(R.id.menuid_pic_of_the_day_go_to_date);
        Intent day = Ui.await(() -> shadowOf(preview.getApplication()).getNextStartedActivity());
        assertEquals(AndroidMainScreen.class.getName(), day.getComponent().getClassName());

        // Back on the preview, the user shares it.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.menuid_pic_of_the_day_share));
        Intent shared = Ui.await(() -> {
            Intent next = shadowOf(preview.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        Intent send = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Share via", shared.getStringExtra(Intent.EXTRA_TITLE));

        // Then discards it: the preview asks, and closes once the user confirms.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.menuid_pic_of_the_day_discard));
        AlertDialog question = (AlertDialog) Ui.await(ShadowDialog::getLatestDialog);
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Ui.await(() -> preview.isFinishing() ? Boolean.TRUE : null);
    }
}
