package start;

import static org.junit.Assert.assertEquals;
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

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import java.awt.Color;
import java.util.concurrent.TimeUnit;

import server.UploadEndpoints;

/**
 * Upload results: a picture whose upload the server's validation fails ("F") each time is uploaded again
 * (ItemUploadFailStatusHandler, at the upload retry) until the third failure blacklists it (UploadPermanentErrorHandler); the main
 * screen's banner tells so, its details naming the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BlacklistTest {

    @Test
    public void aPictureFailingThreeTimesIsNoLongerBackedUp() throws Exception {
        UploadEndpoints.broken("IMG_0001.jpg");
        Activity main = Browse.activityOf(Browse.galleryWithScreenshots("bela", "secret", Color.BLUE));

        // Each failed upload waits for the upload retry (ten minutes later): that time goes by and it runs.
        for (int failed = 1; failed < 3; failed++) {
            int uploaded = failed;
            Ui.await(() -> UploadEndpoints.uploadsOf("bela").size() >= uploaded ? Boolean.TRUE : null);
            WorkSpec retry = Work.await("UploadRetryWork", spec -> spec.state == WorkInfo.State.ENQUEUED);
            Work.runAfter(retry, TimeUnit.MINUTES.toMillis(11));
        }
        View banner = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return Ui.withText(main.getWindow().getDecorView(), "Could not back up a file");
        });
        assertNotNull(banner);
        assertEquals(3, UploadEndpoints.uploadsOf("bela").size());
        Dialog earlier = Browse.latestDialog();
        main.getWindow().getDecorView().findViewById(R.id.crouton_layout).performClick();
        Dialog details = Browse.nextDialog(earlier);
        assertNotNull(Ui.withText(details.getWindow().getDecorView(),
                "IMG_0001.jpg failed to upload several times and will not be backed up."));
    }
}
