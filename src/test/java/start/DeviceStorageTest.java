package start;

import android.app.Application;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * Background work: on a brand that warns about low space, the app schedules its daily device storage check
 * (DeviceStorageWorker) when it starts. Days later, with the phone's storage nearly full, the day's check posts the
 * "free up space" notification, which opens the screen that frees up space.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc040")
public class DeviceStorageTest {

    @Test
    public void aNearlyFullPhoneGetsTheFreeUpSpaceNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The app's storage has 1 MB left (256 free blocks of 4 kB).
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 256, 256);
        StartRunner.run(null, Collections.emptyMap(), 60_000);
        // The first check ran at once (the work's first period is done).
        WorkSpec check = Work.await("DeviceStorageWorker", spec -> spec.getPeriodCount() > 0 && spec.state == WorkInfo.State.ENQUEUED);

        // Four days go by (a fresh install gives no warning for three days); the day's check is due and runs.
        Controller.getInstance().getConfiguration().setLastFreeUpSpaceNotificationTimestamp(
                System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4));
        Work.runAfter(check, TimeUnit.DAYS.toMillis(1) + 60_000);

        Work.notified(14, "Your phone is running out of space. Free up ", Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
    }
}
