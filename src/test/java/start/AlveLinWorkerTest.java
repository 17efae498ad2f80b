package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import analytics.AnalyticsManager;
import server.ProductServer;

/**
 * Background work: the app schedules the daily picture of the day (AlveLinWorker) when it starts; a day later the
 * work runs, fetches the day's picture from the server (the account's picture) and posts the notification that
 * shows it once (one show event); tapping it opens the picture of the day.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlveLinWorkerTest {

    @Test
    public void aDayLaterThePictureOfTheDayIsNotified() throws Exception {
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - utcHour)));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        SignedIn.mainScreen("alma", "secret", account -> {
            try {
                MediaSyncTest.storeOnServer(ProductServer.start().openSession(account), "sunset.jpg", jpeg.toByteArray());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        AnalyticsManager.preferences.setDebugMode(true);
        WorkSpec daily = Work.await("AlveLinWorker", spec -> spec.state == WorkInfo.State.ENQUEUED);
        Work.runAfter(daily, TimeUnit.DAYS.toMillis(1) + 60_000);

        Notification shown = Work.notified(18, "picture of the day", Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID);
        assertNotNull(shown.extras.get(Notification.EXTRA_LARGE_ICON));
        // Once the work is done (queued for the next day), the notification was shown once.
        Work.await("AlveLinWorker", spec -> spec.state == WorkInfo.State.ENQUEUED
                && spec.lastEnqueueTime > System.currentTimeMillis() - 60_000);
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().stream().filter(toast ->
                "Event: notification_new_pic_of_the_day_show".equals(ReflectionHelpers.getField(Shadow.extract(toast), "text")))
                .count());
    }
}
