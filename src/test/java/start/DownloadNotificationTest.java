package start;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.app.Notification;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Notifications: saving a cloud picture fails once; the download notification offers "Retry"; tapping it
 * reaches DownloadTransferViewIntentReceiver, which starts the download over at once, and the picture lands on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DownloadNotificationTest {

    @Test
    public void retryOnTheDownloadNotificationSavesThePictureAtOnce() throws Exception {
        byte[] bytes = "the bytes of dune.jpg".getBytes(StandardCharsets.UTF_8);
        Activity preview = DownloadRetryTest.refusedSave("ivo", "dune.jpg", bytes);
        Notification failed = UploadNotificationRetryTest.offering(4587775, "Retry");
        failed.actions[0].actionIntent.send();

        Uri saved = Ui.await(() -> MediaSyncTest.savedPicture(preview, "dune"));
        System.out.println("downloaded after the tap: " + saved);
        try (InputStream in = preview.getContentResolver().openInputStream(saved)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
