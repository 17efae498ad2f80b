package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Issue 35: the feature hints in turn (RoundRobinNotificationHandler) besides the TV panel, the operator's service
 * and the welcome: with a picture on the device that is not backed up, each run of the hints work posts the next
 * hint that is ready, the unprotected items' among them.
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
        SignedIn.mainScreen("hugo", "secret", null, true);
        List<String> hints = hints(4);
        System.out.println("hints: " + hints);
        // The device's picture is not backed up: the unprotected items' hint (UnprotectedItemsNotifier) comes in its
        // turn, before the TV panel and the operator's service, and again after them.
        String unprotected = "Android Sync / Some of your items are not backed up yet.";
        assertEquals(unprotected, hints.get(0));
        assertTrue(hints.get(1), hints.get(1).startsWith("Your pictures on your TV"));
        assertTrue(hints.get(2), hints.get(2).startsWith("More from your operator"));
        assertEquals(unprotected, hints.get(3));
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
}
