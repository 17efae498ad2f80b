package start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import server.DataEndpoints;
import server.ProductServer;

/**
 * Background work: the user's plan has collages. When the app starts with the user signed in (at an earlier run), it
 * watches the gallery for new pictures (AppInitializer's start step, CollageNotifier.init); five new pictures come into
 * the account within two hours, so the app schedules the "make a collage" notification (CollageNotificationWorker)
 * half an hour later; when it runs, in day time, the notification invites the user to a collage and opens the app.
 * Tooltips: the app opened from it shows the collage tooltip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CollageNotificationTest.SignedInBefore.class)
public class CollageNotificationTest {

    /** The phone as an earlier run left it: the user signed in, the settings keep the credentials. */
    public static class SignedInBefore extends StartApplication {
        @Override
        public void onCreate() {
            try {
                ProductServer.Account cora = ProductServer.start().addAccount("cora", "secret");
                cora.profile.put("acceptedtermsandconditions", true);
                DataEndpoints.addFeature(cora, "collage", "active");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            getSharedPreferences("fnblPref", MODE_PRIVATE).edit().putString("LOG_LEVEL", "1")
                    .putString("CRED_CHECK_PENDING", "FALSE").putString("CREDENTIALS_AESSIFIED_WITH_IV", "FALSE")
                    .putString("USERNAME", "cora").putString("PASSWORD", "secret").commit();
            super.onCreate();
        }
    }

    @Test
    public void fiveNewPicturesBringTheCollageNotification() throws Exception {
        // The phone's clock reads midday (day time, when the app may notify).
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        Ui.connectNetwork();
        Browse.grantMediaAccess();
        DeviceMedia.install();
        StartRunner.run(null, Collections.emptyMap(), 60_000);

        // Five pictures come in from another device of the user's; the server wakes the app, which syncs them.
        String key = ProductServer.start().openSession(ProductServer.start().account("cora", "secret"));
        for (int i = 1; i <= 5; i++) {
            MediaSyncTest.storeOnServer(key, "IMG_000" + i + ".jpg", ("picture " + i).getBytes(StandardCharsets.UTF_8));
        }
        MediaSyncTest.wakeUp();

        WorkSpec collage = Work.await("CollageNotificationWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        // Half an hour goes by and the work runs.
        Work.runAfter(collage, TimeUnit.MINUTES.toMillis(31));

        Notification notified = Work.notified(21, "collage", Controller.ScreenID.HOME_SCREEN_ID);

        // The user taps it: the main screen's gallery starts picking pictures for a collage and the collage tooltip
        // shows at its "Next" button (TooltipsFacade.collageTooltip).
        Intent[] opens = shadowOf(notified.contentIntent).getSavedIntents();
        AndroidMainScreen main = Robolectric.buildActivity(AndroidMainScreen.class, opens[opens.length - 1]).setup().get();
        String tooltipText = ((TextView) LayoutInflater.from(main).inflate(R.layout.layout_tooltip_collage_discovery, null)).getText().toString();
        View tooltip = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            List<View> windows = new ArrayList<>(ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews"));
            for (View window : windows) {
                View shown = window != main.getWindow().getDecorView() ? Ui.withText(window, tooltipText) : null;
                if (shown != null && shown.isShown()) {
                    return shown;
                }
            }
            return null;
        });
        assertNotNull(tooltip);
        assertNotNull(main.findViewById(R.id.menuid_fab_multiselect_next));
    }
}
