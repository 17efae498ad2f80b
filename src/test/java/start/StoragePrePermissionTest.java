/*
 * Drives the backup screen's hand-off to the pre-permission screen end to end. The account is made
 * on the test's product server before the login. The backup screen's started-for-result intent is
 * replayed as a real activity. The permission answer is fed back by hand. Each step reads state
 * the one before it left, so the order matters.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.SelectDeviceBackupScreen;
import com.gallavio.android.activities.StoragePrePermissionScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import server.ProductServer;

/**
 * After a real login the device backup screen (the startup flow's SELECT_DEVICE_BACKUP
 * phase) first shows the storage pre-permission screen; its button asks for the pictures and videos
 * permissions, and once they are granted it closes with RESULT_OK and the backup screen stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class StoragePrePermissionTest {

    @Test
    public void thePrePermissionScreenAsksForThePermissionsAndReportsThemGranted() throws Exception {
        ProductServer.start().addAccount("dave", "secret");
        SignedIn.logIn("dave", "secret");
        // Drops the activities the login started, so they are not mistaken for the one the backup
        // screen starts next.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        Activity backup = Robolectric.buildActivity(SelectDeviceBackupScreen.class).setup().get();
        // Waits, as the backup screen may start the pre-permission screen only after its setup has
        // run.
        ShadowActivity.IntentForResult toPrePermission = await(() -> shadowOf(backup).getNextStartedActivityForResult());
        assertEquals(StoragePrePermissionScreen.class.getName(), toPrePermission.intent.getComponent().getClassName());

        Activity prePermission = Robolectric.buildActivity(StoragePrePermissionScreen.class, toPrePermission.intent).setup().get();
        System.out.println("pre-permission: " + StartRunner.visibleTexts(prePermission));
        prePermission.findViewById(R.id.pre_permission_button).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(prePermission).getLastRequestedPermission();
        System.out.println("pre-permission asks: " + Arrays.toString(asked.requestedPermissions));
        assertTrue(asked.requestedPermissions.length > 0);

        // Granting on the application shadow does not call the activity back, so the result is
        // delivered directly with the request's own code. It comes with one PERMISSION_GRANTED per
        // requested permission, e.g. two permissions give an array of two grants.
        shadowOf(prePermission.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        prePermission.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertTrue(prePermission.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(prePermission).getResultCode());

        // Hands RESULT_OK back under the same intent; the empty await lets posted work run before
        // checking that the backup screen stayed open.
        shadowOf(backup).receiveResult(toPrePermission.intent, Activity.RESULT_OK, null);
        Ui.await(() -> Boolean.TRUE);
        assertFalse(backup.isFinishing());
    }
}
