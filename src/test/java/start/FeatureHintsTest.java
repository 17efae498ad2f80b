package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.factory.ServiceProvider;
import server.ConnectionsEndpoints;
import server.DataEndpoints;

/**
 * The feature hints in turn (RoundRobinNotificationHandler) besides the TV panel, the operator's service
 * and the welcome: with a picture on the device that is not backed up, a service the server imports from (Dropbox)
 * not connected, the family hub's reminder asked for and the picture editing feature on the account, each run of the
 * hints work posts the next hint that is ready: the unprotected items', the connections', the create-family and the
 * frames ones among them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FeatureHintsTest {

    @Test
    public void eachRunOfTheHintsWorkPostsTheNextReadyHint() throws Exception {
        TvPanelTest.dayTime();
        Browse.grantMediaAccess();
        // A picture on the device that is not backed up.
        DeviceMedia.install().addPicture("DCIM/Camera", "IMG_0001.jpg", java.awt.Color.GREEN);
        // The account has the picture editing feature.
        SignedIn.mainScreen("hugo", "secret", account -> {
            account.profile.put("acceptedtermsandconditions", true);
            DataEndpoints.addFeature(account, "editpicture", "active");
        });
        // Outside a family, the family hub offers to create one; the user asks to be reminded.
        Activity hub = SignedIn.open(Controller.ScreenID.FAMILY_SCREEN);
        Ui.await(() -> hub.<CheckBox>findViewById(R.id.frafamilycreate_sidemenu_alert_checkbox)).performClick();
        hub.finish();
        // The user starts the app again later: its start refreshes the services the server offers (Dropbox, not
        // connected yet).
        ConnectionsEndpoints.offer("dropbox", "Dropbox", List.of("picture", "video"));
        StartRunner.run(null, Collections.emptyMap(), 60_000);
        List<String> hints = hints(7);
        System.out.println("hints: " + hints);
        // The device's picture is not backed up: the unprotected items' hint (UnprotectedItemsNotifier) comes first,
        // then the service not connected (UnconnectedServiceNotifier), the create-family reminder
        // (ServiceAvailabilityController), the TV panel's, the operator's, the new frames of the picture editing
        // feature (ResetDataController), and the unprotected items' again.
        String unprotected = "Android Sync / Some of your items are not backed up yet.";
        assertEquals(unprotected, hints.get(0));
        assertEquals("Android Sync / Connect your other accounts to Android Sync.", hints.get(1));
        assertEquals("Android Sync / Make a family and share pictures with the people you love.", hints.get(2));
        assertTrue(hints.get(3), hints.get(3).startsWith("Your pictures on your TV"));
        assertTrue(hints.get(4), hints.get(4).startsWith("More from your operator"));
        assertEquals("Android Sync / Try the new frames for your pictures.", hints.get(5));
        assertEquals(unprotected, hints.get(6));
    }

    /** The hints work's period goes by and it runs, that many times: the title of the hint each run posts. */
    static List<String> hints(int runs) throws Exception {
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        List<String> hints = new ArrayList<>();
        for (int run = 0; run < runs; run++) {
            notifications.cancelAll();
            WorkSpec work = Work.await("JalriNixWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
            Work.runAfter(work, Math.max(work.initialDelay, work.intervalDuration) + 60_000);
            List<String> posted = new ArrayList<>();
            Ui.await(() -> {
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    posted.add(TvPanelTest.title(n));
                }
                return posted.isEmpty() ? null : Boolean.TRUE;
            });
            System.out.println("run " + run + " posted: " + posted);
            hints.add(posted.get(0));
        }
        return hints;
    }

    /** The intent that tapping the hint starts last: the screen of the id. */
    static Intent opened(Notification hint, Controller.ScreenID screen) {
        Intent[] intents = shadowOf(hint.contentIntent).getSavedIntents();
        Intent last = intents[intents.length - 1];
        assertEquals(ServiceProvider.getDisplayManager().getScreenClass(screen).getName(), last.getComponent().getClassName());
        return last;
    }
}
