package start;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import app.factory.ServiceProvider;
import server.DataEndpoints;
import server.ProductServer;

/**
 * Background work: the user's plan has collages. When the app starts with the user signed in, it watches the gallery
 * for new pictures (AppInitializer's start step, CollageNotifier.init); five new pictures come into the account
 * within two hours, so the app schedules the "make a collage" notification (CollageNotificationWorker) half an hour
 * later; when it runs, in day time, the notification invites the user to a collage and opens the app.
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
        // The app's next start with the user signed in (one process here: its start step runs again).
        ServiceProvider.createCollageFeature().init();

        // Five pictures come in from another device of the user's; the server wakes the app, which syncs them.
        String key = ProductServer.start().openSession(cora);
        for (int i = 1; i <= 5; i++) {
            MediaSyncTest.storeOnServer(key, "IMG_000" + i + ".jpg", ("picture " + i).getBytes(StandardCharsets.UTF_8));
        }
        MediaSyncTest.wakeUp();

        WorkSpec collage = Work.await("CollageNotificationWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        // Half an hour goes by and the work runs.
        Work.runAfter(collage, TimeUnit.MINUTES.toMillis(31));

        Work.notified(21, "collage", Controller.ScreenID.HOME_SCREEN_ID);
    }
}
