/*
 * Signs in an account that has the phone backup feature, puts one call in the device's call log,
 * runs the call log backup from the configuration menu and checks the upload. It then turns
 * automatic backup on and waits for the configuration to report it.
 */
package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.android.activities.AndroidCallLogBackupScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.DataEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * A user with phone backup opens "Call log" in the configuration menu and backs the phone's call log
 * up: the gzipped backup file reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CallLogBackupTest {

    @Test
    public void theCallLogBackupUploadsThePhonesCalls() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("cali", "secret"), "phonebackup", "active");
        // Telephony and both call log permissions are set before the main screen opens.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);
        // One call, given as a number, a start time in milliseconds and a duration of 95.
        DevicePhone.addCall(DevicePhone.install()[1], "+251911000333", 1_700_000_000_000L, 95);
        Browse.grantMediaAccess();
        Activity main = Browse.logInToMainScreen("cali", "secret");

        Activity backup = SmsBackupTest.fromConfigurationMenu(main, "Call log", AndroidCallLogBackupScreen.class);
        System.out.println("call log backup: " + StartRunner.visibleTexts(backup));
        backup.findViewById(R.id.snapshot_backup).performClick();

        // The lambda yields null until the account has an upload, then returns its first one.
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("cali").isEmpty() ? null
                : UploadEndpoints.uploadsOf("cali").get(0));
        // The upload body is gzipped JSON, so it is unpacked before the text checks.
        String json = SmsBackupTest.gunzip(upload.bytes);
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name + " " + json);
        assertTrue(upload.name, upload.name.startsWith("Call_Log_") && upload.name.endsWith(".callbk"));
        // Both checks are substring matches, so "95" may be found anywhere in the JSON, not only
        // in the duration.
        assertTrue(json, json.contains("+251911000333") && json.contains("95"));

        // The user turns the call log's automatic backup on: the setting keeps it.
        backup.findViewById(R.id.snapshot_page_autobackup_switch).performClick();
        // Boolean.TRUE stands for done, since a null result keeps the wait going.
        Ui.await(() -> Controller.getInstance().getConfiguration().isCallLogAutobackupEnabled() ? Boolean.TRUE : null);
    }
}
