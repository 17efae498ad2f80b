package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.android.activities.AndroidSplashScreen;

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
 * Background work: the app's start schedules the feature hints (JalriNixWorker, every few days); when it runs, in
 * day time, the app hints at a feature the user has not used (here the TV panel) with a notification that opens it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FeatureHintTest {

    @Test
    public void daysLaterTheAppHintsAtTheTvPanel() throws Exception {
        // The phone's clock reads midday (day time, when the app may notify).
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        SignedIn.mainScreen("hana", "secret");

        WorkSpec hints = Work.await("JalriNixWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        // Its first run is one period away: that time goes by and the work runs.
        Work.runAfter(hints, hints.initialDelay + 60_000);

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification hint = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(notifications).getNotification(12);
        });
        String shown = hint.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + hint.extras.getCharSequence(Notification.EXTRA_TEXT);
        assertTrue(shown, shown.contains("Your pictures on your TV"));
        Intent opens = shadowOf(hint.contentIntent).getSavedIntent();
        assertEquals(AndroidSplashScreen.class.getName(), opens.getComponent().getClassName());
        assertEquals("FROM_NOTIFICATION", opens.getStringExtra("OpenTvPanel"));
    }
}
