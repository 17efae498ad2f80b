/*
 * Logs an account in and sends BOOT_COMPLETED, then queries the app's status provider and expects
 * is_logged to be 1. It then hands a notification message directly to the messaging service and
 * checks the text of the notification it posts. The main looper is idled after the broadcast so
 * the receiver has run before the query.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import androidx.test.core.app.ApplicationProvider;

import com.gallavio.android.GCMMessageListenerService;
import com.gallavio.android.StartupIntentReceiver;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ProductServer;

/**
 * After a login and a reboot (BOOT_COMPLETED to StartupIntentReceiver) the status
 * provider answers that the user is logged in; a push message (FCM's stand-in: the message handed
 * to the manifest's messaging service) posts its notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class StartupTest {

    @Test
    public void bootStatusAndPush() throws Exception {
        ProductServer.start().addAccount("bo", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        SignedIn.logIn("bo", "secret");

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        // Confirms the manifest routes the boot broadcast first to StartupIntentReceiver, so the
        // broadcast below reaches it.
        assertEquals(StartupIntentReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(boot, 0).get(0).activityInfo.name);
        app.sendBroadcast(boot);
        // Robolectric delivers sent broadcasts on the main looper; idling it runs the receiver
        // now.
        shadowOf(Looper.getMainLooper()).idle();

        // The provider's authority is the package name plus .status; try-with-resources closes the
        // cursor.
        try (Cursor status = app.getContentResolver().query(
                Uri.parse("content://" + app.getPackageName() + ".status"), null, null, null, null)) {
            // moveToFirst is false when the provider returns no row, so the failure shows here
            // rather than inside getLong.
            assertTrue(status.moveToFirst());
            System.out.println("status: is_logged=" + status.getLong(status.getColumnIndex("is_logged"))
                    + " sync_date=" + status.getLong(status.getColumnIndex("sync_date")));
            assertEquals(1L, status.getLong(status.getColumnIndex("is_logged")));
        }

        Bundle push = new Bundle();
        // These keys are how RemoteMessage carries a notification payload; gcm.n.e set to 1 marks
        // the bundle as holding one.
        push.putString("gcm.n.e", "1");
        push.putString("gcm.notification.title", "Your memories");
        push.putString("gcm.notification.body", "New highlights are waiting");
        GCMMessageListenerService service = Robolectric.buildService(GCMMessageListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage(push));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the notification posted with id 0 and no tag.
        Notification posted = shadowOf(notifications).getNotification(0);
        System.out.println("notification: " + shadowOf(posted).getContentTitle() + " / " + shadowOf(posted).getContentText());
        assertEquals("New highlights are waiting", shadowOf(posted).getContentText().toString());
    }
}
