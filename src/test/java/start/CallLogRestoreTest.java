/*
 * Backs up one call, empties the device's call log, then restores from the backup and waits until
 * the call log holds the call again. The restore goes through a picker activity that the backup
 * screen starts for a result. pickTheBackup builds that activity from the started intent, picks
 * the one backup and hands the picker's result back to the backup screen.
 */
package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidCallLogBackupScreen;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;

import server.DataEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * Call log restore (dal/CallLogRepository): after the call log backup the phone's calls are gone; the user
 * taps restore on the call log screen and picks the backup: the app writes its calls back into the phone's call log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CallLogRestoreTest {

    @Test
    public void theRestoreWritesTheBackedUpCallsBack() throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount("carl", "secret"), "phonebackup", "active");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_CALL_LOG);
        // Kept so that the test can delete from and query the same call log provider later.
        DevicePhone calls = DevicePhone.install()[1];
        DevicePhone.addCall(calls, "+251911000444", 1_700_000_000_000L, 42);
        Browse.grantMediaAccess();
        Activity main = Browse.logInToMainScreen("carl", "secret");
        Activity backup = SmsBackupTest.fromConfigurationMenu(main, "Call log", AndroidCallLogBackupScreen.class);
        backup.findViewById(R.id.snapshot_backup).performClick();
        Ui.await(() -> UploadEndpoints.uploadsOf("carl").isEmpty() ? null : Boolean.TRUE);
        // Advances the main looper by two seconds, so work posted after the upload runs before the
        // calls are deleted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A null selection deletes every row, so any row found later was written by the restore.
        calls.delete(CallLog.Calls.CONTENT_URI, null, null);

        backup.findViewById(R.id.snapshot_restore).performClick();
        pickTheBackup(backup);

        String restored = Ui.await(() -> {
            // Runs pending main looper work on each poll, so the restore's posted steps can make
            // progress.
            shadowOf(Looper.getMainLooper()).idle();
            try (Cursor call = calls.query(CallLog.Calls.CONTENT_URI, null, null, null, null)) {
                // Joins the first row's number and duration with a space, e.g. the number, a space
                // and 42. An empty log yields null, and the wait goes on.
                return call.moveToFirst() ? call.getString(call.getColumnIndexOrThrow(CallLog.Calls.NUMBER)) + " "
                        + call.getLong(call.getColumnIndexOrThrow(CallLog.Calls.DURATION)) : null;
            }
        });
        System.out.println("restored: " + restored + " / " + StartRunner.visibleTexts(backup));
        assertTrue(restored, restored.equals("+251911000444 42"));
    }

    /** In the picker that the backup screen opens, the user picks the one backup file; the screen gets the choice. */
    static void pickTheBackup(Activity backup) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Peeks without consuming the started intent; it is consumed later, when the result is
        // delivered.
        Activity picker = Ui.await(() -> shadowOf(backup).peekNextStartedActivityForResult() != null
                ? Robolectric.buildActivity(AndroidPickItemsFromSource.class,
                        shadowOf(backup).peekNextStartedActivityForResult().intent).setup().get() : null);
        View backupFile = Ui.await(() -> {
            View thumb = Browse.find(picker.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            // Waits for a thumbnail that can be clicked, not only for one that exists.
            return thumb != null && thumb.hasOnClickListeners() ? thumb : null;
        });
        System.out.println("picker: " + StartRunner.visibleTexts(picker));
        backupFile.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Confirms the choice through the done menu item; after that, the picker's result code and
        // intent are read.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.menuid_pick_items_from_source_done));
        // Delivers the picker's result code and intent to the backup screen as the answer to the
        // request it started, and takes that request off the queue.
        shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }
}
