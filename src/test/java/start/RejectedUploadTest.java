package start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;

import androidx.test.core.app.ApplicationProvider;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.nio.charset.StandardCharsets;

import server.UploadEndpoints;

/**
 * Upload results: a backed-up picture that the server's virus scan finds infected ("X" once validated,
 * ItemTransferDispatcher's infected status handler) leaves the backup; so does a later camera picture that its
 * content check finds illicit ("I", the illicit status handler). The main screen tells of each in a banner, whose
 * details name the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class RejectedUploadTest {

    @Test
    public void infectedAndIllicitUploadsAreToldOnTheMainScreen() throws Exception {
        UploadEndpoints.infected("IMG_0001.jpg");
        UploadEndpoints.illicit("IMG_0002.jpg");
        Activity main = Browse.activityOf(Browse.galleryWithScreenshots("ines", "secret", Color.RED));
        assertTold(main, "Could not back up an infected file",
                "IMG_0001.jpg was found infected and was removed from your backup.");

        UploadTest.takeCameraPicture(ApplicationProvider.getApplicationContext(), "IMG_0002.jpg",
                "a jpeg from the camera".getBytes(StandardCharsets.UTF_8));
        assertTold(main, "Could not back up a file against the terms of use",
                "IMG_0002.jpg goes against the terms of use and was removed from your backup.");
    }

    /** The banner shows the text; tapped, its details dialog tells the details, and is closed. */
    private static void assertTold(Activity main, String banner, String details) throws Exception {
        Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return Ui.withText(main.getWindow().getDecorView(), banner);
        });
        System.out.println("banner: " + StartRunner.visibleTexts(main));
        Dialog earlier = Browse.latestDialog();
        main.getWindow().getDecorView().findViewById(R.id.crouton_layout).performClick();
        Dialog dialog = Browse.nextDialog(earlier);
        assertNotNull(Ui.withText(dialog.getWindow().getDecorView(), details));
        dialog.dismiss();
    }
}
