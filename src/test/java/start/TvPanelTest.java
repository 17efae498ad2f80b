package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.android.activities.AndroidSplashScreen;
import com.gallavio.ui.webview.BaseWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import server.ProductServer;

/**
 * Feature hints: the app's start schedules the feature hints (JalriNixWorker, every few days);
 * when it runs, in day time, the app hints at the next feature that is ready (NotificationTriggerFactory's deferred
 * actions, in turn). In the build that offers the TV panel (values-mcc270) the first is the TV panel (MediaSyncAction):
 * its notification opens the main screen, which opens the panel's page, the msisdn request url on the app's server,
 * in a web view (TvPanelLauncher).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc270")
public class TvPanelTest {

    @Test
    public void daysLaterTheAppHintsAtTheTvPanelWhichOpensThePanelPage() throws Exception {
        dayTime();
        SignedIn.mainScreen("tina", "secret", null, true);
        Notification hint = hintAfterTheNextRun(null);
        assertTrue(title(hint), title(hint).contains("Your pictures on your TV"));
        Intent opens = shadowOf(hint.contentIntent).getSavedIntent();
        assertEquals(AndroidSplashScreen.class.getName(), opens.getComponent().getClassName());
        assertEquals("FROM_NOTIFICATION", opens.getStringExtra("OpenTvPanel"));
        assertEquals("http://localhost:" + ProductServer.DEFAULT_PORT + "/tv-panel", pageOpenedBy(hint));
    }

    /** The phone's clock reads midday (day time, when the app may notify). */
    static void dayTime() {
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
    }

    /** The hints work's period goes by and it runs: the hint it posts, once it differs from the one before. */
    static Notification hintAfterTheNextRun(Notification before) throws Exception {
        WorkSpec hints = Work.await("JalriNixWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        Work.runAfter(hints, Math.max(hints.initialDelay, hints.intervalDuration) + 60_000);
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            for (Notification posted : shadowOf(notifications).getAllNotifications()) {
                String shown = title(posted);
                if (posted.contentIntent != null && (before == null || !shown.equals(title(before)))
                        && !shown.toLowerCase().contains("backup")) {
                    System.out.println("posted: " + shown);
                    return posted;
                }
            }
            return null;
        });
    }

    static String title(Notification posted) {
        return posted.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    /** The user taps the notification: the app starts as its intent says and shows a page in a web view, whose url this is. */
    static String pageOpenedBy(Notification posted) throws Exception {
        Intent[] intents = shadowOf(posted.contentIntent).getSavedIntents();
        Intent tapped = intents[intents.length - 1];
        Map<String, String> extras = new HashMap<>();
        tapped.getExtras().keySet().stream().filter(key -> tapped.getExtras().get(key) instanceof String)
                .forEach(key -> extras.put(key, tapped.getStringExtra(key)));
        Activity panel = StartRunner.run(tapped.getComponent().getClassName(), extras, 30_000);
        assertEquals(BaseWebView.class, panel.getClass());
        WebView page = Ui.await(() -> Browse.find(panel.getWindow().getDecorView(), WebView.class));
        return Ui.await(() -> shadowOf(page).getLastLoadedUrl());
    }
}
