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
import com.gallavio.android.AppInitializer;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import server.DataEndpoints;
import server.ProductServer;

/**
 * Background work: the user's plan has collages. When the app starts with the user signed in, it watches the gallery
 * for new pictures (AppInitializer's start step, CollageNotifier.init); five new pictures come into the account
 * within two hours, so the app schedules the "make a collage" notification (CollageNotificationWorker) half an hour
 * later; when it runs, in day time, the notification invites the user to a collage and opens the app.
 * Tooltips (issue 12): the app opened from it shows the collage tooltip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CollageNotificationTest {

    @Test
    public void fiveNewPicturesBringTheCollageNotification() throws Exception {
        // The phone's clock reads midday (day time, when the app may notify).
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        ProductServer.Account cora = ProductServer.start().addAccount("cora", "secret");
        DataEndpoints.addFeature(cora, "collage", "active");
        MediaSyncTest.syncedMainScreen("cora", "secret");
        // The app's next start with the user signed in: the start step that starts the collage feature runs again
        // (AppInitializer.initSyncQueue; one process here, whose other start steps have run).
        ReflectionHelpers.callInstanceMethod(AppInitializer.getInstance(), "initSyncQueue");

        // Five pictures come in from another device of the user's; the server wakes the app, which syncs them.
        String key = ProductServer.start().openSession(cora);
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
