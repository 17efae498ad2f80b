package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import server.ProductServer;

/**
 * Notifications: in the brand that imports automatically and tells auto-import troubles in a notification
 * (res/values-mcc341), the battery saver turns on while no main screen shows; TroubleshootingNotifier (started by
 * AppInitializer) posts the battery saver notification; the user swipes it away and
 * AutoImportTroubleshootingIntentReceiver records when, which holds that notification back for a day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc341")
public class TroubleshootingNotificationTest {

    @Test
    public void theBatterySaverNotificationSwipedAwayIsRecorded() throws Exception {
        ProductServer.start().addAccount("tess", "secret");
        SignedIn.logIn("tess", "secret");
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification trouble = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(notifications).getNotification(9998777);
        });
        System.out.println("notification: " + trouble.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + trouble.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertEquals("Battery saver is on", trouble.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        long swiped = System.currentTimeMillis();
        notifications.cancel(9998777);
        trouble.deleteIntent.send();
        ShadowLooper.idleMainLooper();
        long recorded = Controller.getInstance().getConfiguration()
                .getLongValue("AUTO_IMPORT_NOTIFICATION_LAST_DISMISSED_BATTERY_SAVER_TROUBLE", -1L);
        assertTrue("dismissal recorded at " + recorded, recorded >= swiped);
    }
}
