/*
 * Drives the app through a refused upload and checks that the Retry action on its upload
 * notification brings the picture to the server. The test reuses UploadRetryTest's setup, waits
 * through offering until notification 987450 shows Retry as its first action, and sends that
 * action's pending intent. It then polls the server's uploads for the user, running main-thread
 * work before each look. offering is shared with other notification tests, such as the pause test.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.UploadEndpoints;

/**
 * Notifications: the server refuses an upload; the upload notification offers "Retry"; tapping it reaches
 * UploadTransferViewIntentReceiver, which starts the queue over at once, and the picture reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class UploadNotificationRetryTest {

    @Test
    public void retryOnTheUploadNotificationUploadsThePictureAtOnce() throws Exception {
        byte[] bytes = UploadRetryTest.refusedCameraPicture("rhea");

        Notification failed = offering(987450, "Retry");
        // The refused first attempt left the server without an upload, so any upload found later
        // follows the tap.
        assertTrue(UploadEndpoints.uploadsOf("rhea").isEmpty());

        failed.actions[0].actionIntent.send();
        UploadEndpoints.Upload upload = Ui.await(() -> {
            // Runs what the sent intent queued on the main thread before each look at the server's
            // uploads.
            ShadowLooper.idleMainLooper();
            return UploadEndpoints.uploadsOf("rhea").isEmpty() ? null : UploadEndpoints.uploadsOf("rhea").get(0);
        });
        System.out.println("uploaded after the tap: " + upload.name + " " + upload.bytes.length + " bytes");
        // The bytes must match the camera picture exactly, not just any upload.
        assertArrayEquals(bytes, upload.bytes);
    }

    /** The app's notification of the id once its first action is the one named. */
    static Notification offering(int id, String action) throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification shown = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            Notification posted = shadowOf(notifications).getNotification(id);
            // Yields null until a notification of the id exists, has actions, and its first action
            // has that title, so await keeps polling. For example, while the notification offers
            // Pause, a call that expects "Resume" keeps waiting. Only the first action is checked.
            return posted != null && posted.actions != null && action.contentEquals(posted.actions[0].title) ? posted : null;
        });
        System.out.println("notification: " + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + " / action " + action);
        return shown;
    }
}
