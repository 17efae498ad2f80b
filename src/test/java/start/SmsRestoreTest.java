/*
 * Drives an SMS backup and then a restore end to end under Robolectric. It sets up an account with
 * phonebackup active, puts one SMS on the device provider, waits for the backup upload and then
 * empties the provider. It then answers the default-SMS request by becoming the default package,
 * picks the backup and polls the provider until a message is back. The order matters: there is
 * nothing to pick until the upload is recorded, and the wipe means any row found at the end came
 * from the restore.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidSmsBackupScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTelephony;

import java.time.Duration;

import server.DataEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * SMS restore (dal/SmsRepository): after the SMS backup the phone's messages are gone; the user taps
 * restore, lets the app be the default SMS app when the system asks (SmsRestoreFlow), picks the backup: the app
 * writes the message back into the phone's messages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SmsRestoreTest {

    @Test
    public void theRestoreWritesTheBackedUpMessageBack() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("sara", "secret"), "phonebackup", "active");
        // Robolectric reports no telephony feature by default; turning it on and granting READ_SMS
        // and RECEIVE_SMS makes package-manager and permission checks see a phone that can hold
        // messages.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS);
        DevicePhone messages = DevicePhone.install()[0];
        DevicePhone.addSms(messages, "+251911000555", "Dinner at eight", 1_700_000_000_000L);
        Browse.grantMediaAccess();
        Activity main = Browse.logInToMainScreen("sara", "secret");
        Activity backup = SmsBackupTest.fromConfigurationMenu(main, "SMS", AndroidSmsBackupScreen.class);
        backup.findViewById(R.id.snapshot_backup).performClick();
        // The lambda returns null until the server has recorded at least one upload for sara.
        Ui.await(() -> UploadEndpoints.uploadsOf("sara").isEmpty() ? null : Boolean.TRUE);
        // Advances the main looper two seconds so callbacks queued after the upload run before the
        // messages are deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A null selection deletes every row, so the provider is empty before the restore starts.
        messages.delete(Uri.parse("content://sms/"), null, null);

        // The system asks to make the app the default SMS app; the user agrees.
        backup.findViewById(R.id.snapshot_restore).performClick();
        // The restore first starts an activity for result; its intent is kept so the result below
        // answers that same request.
        Intent ask = Ui.await(() -> shadowOf(backup).getNextStartedActivityForResult()).intent;
        System.out.println("asks: " + ask);
        // Makes the app the default SMS package before returning RESULT_OK, matching what the
        // system does when the user agrees.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(backup.getPackageName());
        shadowOf(backup).receiveResult(ask, Activity.RESULT_OK, null);
        CallLogRestoreTest.pickTheBackup(backup);

        String restored = Ui.await(() -> {
            // Idling the main looper inside each poll lets restore work posted there progress
            // between checks.
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor sms = messages.query(Uri.parse("content://sms/"), null, null, null, null)) {
                // Returns null while the provider has no rows, so the wait goes on; otherwise it
                // returns the address and body joined by one space, which for the seeded message
                // is exactly the asserted string.
                return sms.moveToFirst() ? sms.getString(sms.getColumnIndexOrThrow("address")) + " "
                        + sms.getString(sms.getColumnIndexOrThrow("body")) : null;
            }
        });
        System.out.println("restored: " + restored + " / " + StartRunner.visibleTexts(backup));
        assertEquals("+251911000555 Dinner at eight", restored);
    }
}
