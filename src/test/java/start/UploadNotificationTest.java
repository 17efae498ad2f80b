package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;


import androidx.test.core.app.ApplicationProvider;

import com.gallavio.android.receivers.UploadNotificationDismissedReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.ProductServer;
import server.UploadEndpoints;

/**
 * Offline, a new camera picture waits; the upload notification says so, swiping it away reaches the
 * dismiss receiver, and once back online the backup uploads the picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class UploadNotificationTest {

    @Test
    public void theUploadNotificationWaitsForAConnectionAndCanBeSwipedAway() throws Exception {
        ProductServer.start().addAccount("ulla", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        Browse.grantMediaAccess();
        DeviceMedia.install();
        Browse.logInToMainScreen("ulla", "secret");

        // The device loses its connection; then a picture is taken.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        setNetwork(app, connectivity, NetworkInfo.State.DISCONNECTED);
        byte[] bytes = "a jpeg from the camera".getBytes("UTF-8");
        UploadTest.takeCameraPicture(app, "IMG_0001.jpg", bytes);

        // The upload notification tells the picture waits for a connection.
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification waiting = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(notifications).getNotification(987450);
        });
        System.out.println("notification: " + waiting.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + waiting.extras.getCharSequence(Notification.EXTRA_SUB_TEXT) + " / "
                + waiting.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Backup waiting for a connection", waiting.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("1 file waiting", waiting.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The user swipes it away: the system sends its delete intent to the dismiss receiver.
        waiting.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(UploadNotificationDismissedReceiver.isNotificationDismissed());

        // Back online, the backup runs and the picture reaches the server.
        setNetwork(app, connectivity, NetworkInfo.State.CONNECTED);
        UploadEndpoints.Upload upload = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return UploadEndpoints.uploadsOf("ulla").isEmpty() ? null : UploadEndpoints.uploadsOf("ulla").get(0);
        });
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name + " " + upload.bytes.length + " bytes");
        assertArrayEquals(bytes, upload.bytes);
    }

    static void setNetwork(Application app, ConnectivityManager connectivity, NetworkInfo.State state) {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                state == NetworkInfo.State.CONNECTED ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }
}
