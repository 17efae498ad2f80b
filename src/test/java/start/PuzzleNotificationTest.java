package start;

import android.app.Application;
import android.app.Notification;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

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
        posted("pia");
    }

    /** The signed-in user's puzzle notification, once posted at its hour. */
    static Notification posted(String user) throws Exception {
        // The phone's clock reads midday (day time, when the app may notify).
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        Application app = RuntimeEnvironment.getApplication();
        SignedIn.mainScreen(user, "secret");

        WorkSpec puzzle = Work.await("PuzzleNotificationWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        // Its hour comes (it is less than a day away) and the work runs.
        Work.runAfter(puzzle, TimeUnit.DAYS.toMillis(1) + 60_000);

        return Work.notified(20, "A puzzle made from one of your pictures", Controller.ScreenID.PUZZLE_SCREEN_ID);
    }
}
