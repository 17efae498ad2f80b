package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.ProductServer;
import server.UploadEndpoints;

/**
 * Transfers paused and resumed: as the backup of a new picture gets ready, the user taps Pause on the
 * upload notification (PauseIntent -> UploadControlHandler -> TransferControlStore); a picture taken then waits;
 * Resume (PlayIntent) lets the backup go on and the picture reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class UploadPauseTest {

    @Test
    public void aPausedBackupWaitsUntilResumed() throws Exception {
        // The server's check of the first picture goes on until the test ends it: its backup stays at work.
        UploadEndpoints.validating("IMG_0001.jpg");
        ProductServer.start().addAccount("paul", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        Browse.grantMediaAccess();
        DeviceMedia.install();
        Browse.logInToMainScreen("paul", "secret");
        UploadTest.takeCameraPicture(app, "IMG_0001.jpg", "the first jpeg".getBytes("UTF-8"));

        // While the backup is at work the user taps Pause; the notification offers Resume.
        UploadNotificationRetryTest.offering(987450, "Pause").actions[0].actionIntent.send();
        UploadNotificationRetryTest.offering(987450, "Resume");
        byte[] bytes = "the second jpeg".getBytes("UTF-8");
        UploadTest.takeCameraPicture(app, "IMG_0002.jpg", bytes);
        Notification waiting = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            Notification now = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(987450);
            return "2 files waiting".contentEquals(now.extras.getCharSequence(Notification.EXTRA_TEXT)) ? now : null;
        });
        System.out.println("paused: " + waiting.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + waiting.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Backup paused", waiting.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertNull(uploaded("IMG_0002.jpg"));

        UploadEndpoints.passes("IMG_0001.jpg");
        waiting.actions[0].actionIntent.send();
        UploadEndpoints.Upload second = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return uploaded("IMG_0002.jpg");
        });
        assertArrayEquals(bytes, second.bytes);
    }

    private static UploadEndpoints.Upload uploaded(String name) {
        for (UploadEndpoints.Upload upload : UploadEndpoints.uploadsOf("paul")) {
            if (upload.name.equals(name)) {
                return upload;
            }
        }
        return null;
    }
}
