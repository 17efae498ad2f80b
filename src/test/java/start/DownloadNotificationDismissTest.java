package start;

import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;

import com.gallavio.android.receivers.DownloadNotificationDismissedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

/**
 * Notifications: the user swipes away the download notification of a failed save; the system removes it
 * and sends its delete intent to DownloadNotificationDismissedReceiver, which records the dismissal (failed and
 * paused downloads are then not announced until a download runs again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DownloadNotificationDismissTest {

    @Test
    public void swipingTheDownloadNotificationAwayIsRecorded() throws Exception {
        DownloadRetryTest.refusedSave("ivo", "dune.jpg", "the bytes of dune.jpg".getBytes(StandardCharsets.UTF_8));
        Notification failed = UploadNotificationRetryTest.offering(4587775, "Retry");
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        notifications.cancel(4587775);
        failed.deleteIntent.send();
        ShadowLooper.idleMainLooper();

        assertTrue(DownloadNotificationDismissedReceiver.isNotificationDismissed());
    }
}
