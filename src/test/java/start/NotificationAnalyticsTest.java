package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.gallavio.android.activities.puzzle.PuzzleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import analytics.AnalyticsManager;

/**
 * Background work: the puzzle notification's dismiss intent reaches NotificationAnalytics, and its tap opens the
 * puzzle, which counts the click: the app's analytics records both (seen through the event debug's toasts).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class NotificationAnalyticsTest {

    @Test
    public void dismissingAndTappingTheNotificationAreTracked() throws Exception {
        Notification posted = PuzzleNotificationTest.posted("nora");
        AnalyticsManager.preferences.setDebugMode(true);

        // The user swipes it away: the system sends its delete intent.
        posted.deleteIntent.send();
        Ui.await(() -> ShadowToast.showedToast("Event: notification_puzzle_dismiss") ? true : null);

        // The user taps it: the system starts the puzzle from its content intent.
        posted.contentIntent.send();
        Intent tapped = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Robolectric.buildActivity(PuzzleActivity.class, tapped).setup();
        Ui.await(() -> ShadowToast.showedToast("Event: notification_puzzle_click") ? true : null);
    }
}
