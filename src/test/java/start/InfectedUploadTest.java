package start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;

import server.UploadEndpoints;

/**
 * Upload results (issue 9): a backed-up picture that the server's virus scan finds infected ("X" once validated,
 * ItemTransferDispatcher's infected status handler) leaves the backup; the main screen tells so in a banner, whose
 * details name the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class InfectedUploadTest {

    @Test
    public void anInfectedUploadIsToldOnTheMainScreen() throws Exception {
        UploadEndpoints.infected("IMG_0001.jpg");
        Activity main = Browse.activityOf(Browse.galleryWithScreenshots("ines", "secret", Color.RED));

        View banner = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return Ui.withText(main.getWindow().getDecorView(), "Could not back up an infected file");
        });
        System.out.println("banner: " + StartRunner.visibleTexts(main));
        Dialog earlier = Browse.latestDialog();
        main.getWindow().getDecorView().findViewById(R.id.crouton_layout).performClick();
        Dialog details = Browse.nextDialog(earlier);
        assertNotNull(Ui.withText(details.getWindow().getDecorView(),
                "IMG_0001.jpg was found infected and was removed from your backup."));
    }
}
