package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.alvelin.ui.POTDPreviewActivity;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;

/**
 * Issue 5, picture of the day: with a picture in the gallery, the signed-in user opens the picture
 * of the day (as its gallery card does, by screen id); it shows the day's picture, made from the
 * device picture, saving it puts it in the gallery
 * and sharing sends it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PicOfTheDayTest {

    private static int galleryRows() throws Exception {
        return Controller.getInstance().getTaskQueue().getSource(2048).getTable().count();
    }

    @Test
    public void thePictureOfTheDayIsShownAndSaved() throws Exception {
        Browse.galleryWithScreenshots("pol", "secret", Color.BLUE);
        int before = galleryRows();

        Activity preview = SignedIn.open(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID);
        assertEquals(POTDPreviewActivity.class, preview.getClass());
        GallavioSubsamplingScaleImageView image = preview.findViewById(R.id.openitem_image);
        Ui.await(() -> image.hasImage() ? image : null);

        assertTrue(shadowOf(preview).clickMenuItem(R.id.menuid_local_pic_of_the_day_import));
        try {
            Ui.await(() -> {
                try {
                    return galleryRows() > before ? Boolean.TRUE : null;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
        } catch (AssertionError none) {
            System.out.println("not saved; toast: " + ShadowToast.getTextOfLatestToast());
            throw none;
        }
        assertEquals("Saving the picture of the day to your gallery…", ShadowToast.getTextOfLatestToast());

        // Then the user shares it.
        assertTrue(shadowOf(preview).clickMenuItem(R.id.menuid_pic_of_the_day_share));
        Intent shared = Ui.await(() -> shadowOf(preview.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        Intent send = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals("Share via", shared.getStringExtra(Intent.EXTRA_TITLE));
    }
}
