package start;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.appcompat.widget.Toolbar;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;

import server.DownloadEndpoints;

/**
 * Issue 34, notifications: the user swipes away the download notification of a failed save; the system removes it
 * and sends its delete intent to DownloadNotificationDismissedReceiver, which records the dismissal: the next failed
 * save is not announced (TransferNotifier holds failed and paused downloads back until a download runs again).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DownloadNotificationDismissTest {

    @Test
    public void aFailedSaveAfterTheSwipeIsNotAnnounced() throws Exception {
        byte[] bytes = "the bytes of dune.jpg".getBytes(StandardCharsets.UTF_8);
        Activity preview = DownloadRetryTest.refusedSave("ivo", "dune.jpg", bytes);
        Notification failed = UploadNotificationRetryTest.offering(4587775, "Retry");
        String firstRetry = Work.queued("DownloadRetryWork", spec -> true).id;
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

        notifications.cancel(4587775);
        failed.deleteIntent.send();
        ShadowLooper.idleMainLooper();

        // The user saves the picture again and the server refuses again (the engine asks for one more retry); the
        // app tells a failure once it has lasted 5 s (TransferViewModel's debounce): by then no notification tells it.
        DownloadEndpoints.refuse(1);
        ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menuid_savetogallery, 0);
        Work.queued("DownloadRetryWork", spec -> !spec.id.equals(firstRetry));
        Thread.sleep(8000);
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(notifications).getNotification(4587775));
    }
}
