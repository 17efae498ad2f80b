/*
 * Puts the account into a grace period ending 14 days and 12 hours from now, then opens the main
 * screen. It scans every posted notification until one's text mentions deletion and checks its
 * exact wording.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import server.PlanEndpoints;

/**
 * Grace period: the user canceled the paid plan, has no quota left and the files go in two weeks; on the
 * main screen the app tells so with a notification (GracePeriodHandler, every seventh day before the deletion).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class GracePeriodTest {

    @Test
    public void aCanceledPlanRunningOutIsToldByANotification() throws Exception {
        // The end time is written in compact UTC form (year, month and day, then T, hours, minutes
        // and seconds, then Z). The extra 12 hours keep the deletion more than 14 whole days away
        // while the test runs.
        String inTwoWeeks = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'").withZone(ZoneOffset.UTC)
                .format(Instant.now().plus(Duration.ofDays(14).plusHours(12)));
        // The callback changes the account on the server before the app signs in.
        SignedIn.mainScreen("gina", "secret", account -> PlanEndpoints.inGracePeriod(account.userId, inTwoWeeks));

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification told = Ui.await(() -> {
            // Runs pending main-thread work so that notifications posted from it are visible to
            // the scan.
            ShadowLooper.idleMainLooper();
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                CharSequence text = posted.extras.getCharSequence(Notification.EXTRA_TEXT);
                // Notifications are matched by their text rather than by id; a notification with
                // no text is skipped.
                if (text != null && text.toString().contains("will be deleted")) {
                    return posted;
                }
            }
            return null;
        });
        System.out.println("notification: " + told.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + told.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The full message must match exactly, not only the fragment used to find it.
        assertEquals("Your subscription has ended: your files will be deleted soon. Choose a plan to keep them.",
                told.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
