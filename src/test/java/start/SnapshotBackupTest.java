/*
 * Checks the periodic SMS backup. With one SMS seeded and phonebackup active, switching on
 * automatic backup must enqueue the work named SnapshotsBackupWork. Forcing that work to run past
 * its period must then upload a gzip file named SMS_*.smsbk whose JSON holds the seeded address
 * and body.
 */
package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.CompoundButton;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidSmsBackupScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import server.DataEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * Background work: the user turns on the automatic SMS backup; when the app's scheduled snapshot backup
 * (SnapshotBackupScheduler, SnapshotsBackupWorker) next runs, the phone's messages are backed up to the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SnapshotBackupTest {

    @Test
    public void theScheduledBackupUploadsThePhonesMessages() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("sven", "secret"), "phonebackup", "active");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS);
        DevicePhone.addSms(DevicePhone.install()[0], "+251911000333", "Dinner at eight", 1_700_000_000_000L);
        Browse.grantMediaAccess();
        Activity main = Browse.logInToMainScreen("sven", "secret");

        Activity backup = SmsBackupTest.fromConfigurationMenu(main, "SMS", AndroidSmsBackupScreen.class);
        // The switch may not be in the view tree yet; the lambda returns null until findViewById
        // finds it.
        CompoundButton automatic = Ui.await(() -> backup.findViewById(R.id.snapshot_page_autobackup_switch));
        automatic.performClick();
        // Asserting the toggle here reports a failed click directly, rather than as a timeout
        // while waiting for the work.
        assertTrue(automatic.isChecked());

        // The backup period goes by and the scheduled backup runs.
        WorkSpec scheduled = Work.await("SnapshotsBackupWork", spec -> spec.state == WorkInfo.State.ENQUEUED);
        // The period is in hours. Converting it to milliseconds and adding one minute puts the run
        // just past it: for example, a 24-hour period gives 86,400,000 + 60,000 = 86,460,000 ms.
        Work.runAfter(scheduled, TimeUnit.HOURS.toMillis(
                Controller.getInstance().getCustomization().getScheduledBackupPeriod()) + 60_000);

        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("sven").isEmpty() ? null
                : UploadEndpoints.uploadsOf("sven").get(0));
        // The upload body is gzip-compressed; gunzip turns it back into the JSON text checked
        // below.
        String json = SmsBackupTest.gunzip(upload.bytes);
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name + " " + json);
        // The name is passed as the message so that a failing name shows up in the report.
        assertTrue(upload.name, upload.name.startsWith("SMS_") && upload.name.endsWith(".smsbk"));
        assertTrue(json, json.contains("Dinner at eight") && json.contains("+251911000333"));
    }
}
