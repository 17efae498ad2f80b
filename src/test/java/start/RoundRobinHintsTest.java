package start;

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
import org.robolectric.shadows.ShadowLooper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

/**
 * Feature hints in turn (issue 9, RoundRobinNotificationHandler): each run of the hints work notifies the next
 * feature that is ready (NotificationTriggerFactory's deferred actions): the TV panel, then the operator's service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class RoundRobinHintsTest {

    @Test
    public void theNextRunHintsAtAnotherFeature() throws Exception {
        // The phone's clock reads midday (day time, when the app may notify).
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        SignedIn.mainScreen("rita", "secret");

        String first = hintAfterTheNextRun(null);
        String second = hintAfterTheNextRun(first);
        System.out.println("hints: " + first + " | " + second);
        assertTrue(first, first.contains("Your pictures on your TV"));
        // The hint next in turn after the TV panel: the operator's service.
        assertTrue(second, second.startsWith("More from your operator"));
    }

    /** The hints work's period goes by and it runs: the hint it posts, once it differs from the one before. */
    private static String hintAfterTheNextRun(String before) throws Exception {
        WorkSpec hints = Work.await("JalriNixWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        Work.runAfter(hints, Math.max(hints.initialDelay, hints.intervalDuration) + 60_000);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                String shown = posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                        + posted.extras.getCharSequence(Notification.EXTRA_TEXT);
                if (posted.contentIntent != null && !shown.equals(before) && !shown.toLowerCase().contains("backup")) {
                    System.out.println("posted: " + shown);
                    return shown;
                }
            }
            return null;
        });
    }
}
