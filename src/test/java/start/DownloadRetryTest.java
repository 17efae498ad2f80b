package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.net.Uri;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.work.impl.model.WorkSpec;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import server.DownloadEndpoints;
import server.ProductServer;

/**
 * Saving a cloud picture to the device fails once (a server error); the engine asks
 * DownloadRetryWorker to run in 10 minutes; when it does, the queue starts over and the picture lands on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DownloadRetryTest {

    @Test
    public void aFailedDownloadIsRetriedLater() throws Exception {
        byte[] bytes = "the bytes of beach.jpg".getBytes(StandardCharsets.UTF_8);
        Activity preview = refusedSave("dina", "beach.jpg", bytes);

        WorkSpec retry = Work.await("DownloadRetryWork", spec -> spec.initialDelay == TimeUnit.MINUTES.toMillis(10));
        Thread.sleep(2000);
        assertNull(MediaSyncTest.savedPicture(preview, "beach"));
        Work.runAfter(retry, TimeUnit.MINUTES.toMillis(10));

        Uri saved = Ui.await(() -> MediaSyncTest.savedPicture(preview, "beach"));
        System.out.println("downloaded after retry: " + saved);
        try (InputStream in = preview.getContentResolver().openInputStream(saved)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /** The user saves the one cloud picture of that name from its preview; the server refuses that download. */
    static Activity refusedSave(String user, String name, byte[] bytes) throws Exception {
        MediaSyncTest.storeOnServer(ProductServer.start().openSession(ProductServer.start().addAccount(user, "secret")), name, bytes);
        DownloadEndpoints.refuse(1);
        Activity preview = Browse.preview(MediaSyncTest.syncedGallery(user, "secret"));
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_savetogallery) != null && menu.findItem(R.id.menuid_savetogallery).isVisible()
                ? Boolean.TRUE : null);
        menu.performIdentifierAction(R.id.menuid_savetogallery, 0);
        return preview;
    }
}
