package start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;

import server.UploadEndpoints;

/**
 * The server's check of an upload goes on longer than the upload waits for it (a minute);
 * the app leaves it to ContentValidationWorker (in 10 s, once connected). By then the server has found the picture
 * infected; the worker learns so and the main screen tells it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ContentValidationTest {

    @Test
    public void aLongValidationIsFinishedByTheWorker() throws Exception {
        UploadEndpoints.validating("IMG_0001.jpg");
        Activity main = Browse.activityOf(Browse.galleryWithScreenshots("vera", "secret", Color.RED));
        Thread.sleep(60_000);

        WorkSpec later = Work.await("ContentValidationWork", spec -> true);
        UploadEndpoints.infected("IMG_0001.jpg");
        Work.runAfter(later, 10_000);

        assertNotNull(Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return Ui.withText(main.getWindow().getDecorView(), "Could not back up an infected file");
        }));
    }
}
