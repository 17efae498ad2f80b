package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.factory.ServiceProvider;

/**
 * Background work: the app schedules the puzzle notification (PuzzleNotificationWorker) for its hour of the day when
 * it starts; when that time comes, in day time, the notification that
 * invites the user to the puzzle is posted; it opens the puzzle.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PuzzleNotificationTest {

    @Test
    public void thePuzzleNotificationComesAtItsHour() throws Exception {
        // The phone's clock reads midday (day time, when the app may notify).
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.mainScreen("pia", "secret");

        WorkSpec puzzle = Work.await("PuzzleNotificationWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        // Its hour comes (it is less than a day away) and the work runs.
        Work.runAfter(puzzle, TimeUnit.DAYS.toMillis(1) + 60_000);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Notification invitation = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(notifications).getNotification(20);
        });
        System.out.println("notification: " + invitation.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
                + invitation.extras.getCharSequence(Notification.EXTRA_TEXT));
        assertTrue(("" + invitation.extras.getCharSequence(Notification.EXTRA_TITLE) + invitation.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("A puzzle made from one of your pictures"));
        Intent[] opens = shadowOf(invitation.contentIntent).getSavedIntents();
        assertEquals(ServiceProvider.getDisplayManager().getScreenClass(Controller.ScreenID.PUZZLE_SCREEN_ID).getName(),
                opens[opens.length - 1].getComponent().getClassName());
    }
}
