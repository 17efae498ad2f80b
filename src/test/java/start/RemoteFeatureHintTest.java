package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.ethiotelecom.androidsync.R;
import com.gallavio.ui.webview.BaseWebView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import server.FeatureHintEndpoints;
import server.ProductServer;

/**
 * Remote feature hints: in the build that fetches them (values-mcc042), the app's daily check
 * (RemoteJalriNixCheckWorker) fetches the hint that the server holds, a custom feature: its notification is posted with
 * the hint's title, the Highlights tab shows its card, and tapping the card runs its call to action (a page in the
 * app's web view, HighlightsFragment.openCustomCard through ClientActionFactory). The same hint fetched again posts
 * nothing; a new one is posted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc042")
public class RemoteFeatureHintTest {

    @Test
    public void theDailyCheckPostsTheServersHintWhoseCardOpensItsPage() throws Exception {
        TvPanelTest.dayTime();
        Activity main = SignedIn.mainScreen("rea", "secret");
        Instant today = Instant.now().truncatedTo(ChronoUnit.DAYS);
        String action = "http://localhost:" + ProductServer.DEFAULT_PORT + "/client-action/webview/open?url="
                + URLEncoder.encode("https://example.com/tips?page=2", StandardCharsets.UTF_8) + "&title=Tips";
        FeatureHintEndpoints.publish("custom", today.minus(1, ChronoUnit.DAYS), today.plus(7, ChronoUnit.DAYS), "en",
                "Winter tips", "Keep your pictures warm", action, "");
        runTheDailyCheck();
        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification posted = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            return shadowOf(notifications).getNotification(12);
        });
        assertEquals("Winter tips / Keep your pictures warm", TvPanelTest.title(posted));

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        View card = Ui.await(() -> {
            View title = Ui.withText(main.getWindow().getDecorView(), "Winter tips");
            return title != null && title.isShown() ? Ui.clickable(title) : null;
        });
        card.performClick();
        Intent next = Ui.started(intent -> BaseWebView.class.getName().equals(intent.getComponent().getClassName()));
        AppCompatActivity page = Robolectric.buildActivity(BaseWebView.class, next).setup().get();
        assertEquals("Tips", page.getSupportActionBar().getTitle().toString());
        WebView web = Browse.find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("https://example.com/tips?page=2", Ui.await(() -> shadowOf(web).getLastLoadedUrl()));

        // The next day's check fetches the same hint: nothing is posted. Once it is fetched, the server holds a new
        // hint, which the check after is the first to post.
        notifications.cancelAll();
        int served = FeatureHintEndpoints.served();
        runTheDailyCheck();
        Ui.await(() -> FeatureHintEndpoints.served() > served ? true : null);
        FeatureHintEndpoints.publish("custom", today, today.plus(7, ChronoUnit.DAYS), "en",
                "Spring tips", "Flowers in your gallery", action, "");
        runTheDailyCheck();
        String spring = "Spring tips / Flowers in your gallery";
        List<String> seen = new ArrayList<>();
        Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            Notification hint = shadowOf(notifications).getNotification(12);
            if (hint != null && !seen.contains(TvPanelTest.title(hint))) {
                seen.add(TvPanelTest.title(hint));
            }
            return seen.contains(spring) ? true : null;
        });
        assertEquals(List.of(spring), seen);
    }

    /** A day goes by and the app's daily check of the remote feature hint runs. */
    private static void runTheDailyCheck() throws Exception {
        WorkSpec check = Work.await("RemoteJalriNixCheckWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        Work.runAfter(check, check.intervalDuration + 60_000);
    }
}
