/*
 * Stores a video on the server, syncs the gallery and taps its thumbnail. It builds whatever
 * activity the tap starts, then polls the server's transcoding status for the stored item until it
 * reads "P". The id returned when the video is stored links the upload to that status lookup.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;
import server.TranscodingEndpoints;

/**
 * Background work: a video another client uploaded still needs transcoding on the server; when the user opens it
 * from the gallery, the app has the server transcode it (TriggerTranscodingWorker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TranscodingTest {

    @Test
    public void openingAnUntranscodedCloudVideoHasTheServerTranscodeIt() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("tina", "secret"));
        // The returned id is the server's id for the clip, used below to read its transcoding
        // status.
        String id = MediaSyncTest.storeOnServer(key, "video", "clip.mp4",
                "the bytes of clip.mp4".getBytes(StandardCharsets.UTF_8));
        RecyclerView grid = MediaSyncTest.syncedGallery("tina", "secret");
        // The activity that owns the grid provides the application whose started intents are read.
        Activity main = Browse.activityOf(grid);

        Browse.find(grid, MediaBaseThumbnailView.class).performClick();
        Intent toPreview = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        // The preview class is taken from the intent, so it is loaded by name and narrowed to
        // Activity; asSubclass throws ClassCastException for a class that is not an Activity.
        Robolectric.buildActivity(Class.forName(toPreview.getComponent().getClassName()).asSubclass(Activity.class),
                toPreview).setup();

        // Putting "P" first in the equals call keeps a null status from throwing, and the null
        // result keeps await polling.
        String status = Ui.await(() -> "P".equals(TranscodingEndpoints.statusOf(id)) ? "P" : null);
        assertEquals("P", status);
    }
}
