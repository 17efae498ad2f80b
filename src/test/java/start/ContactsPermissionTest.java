package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidContactsScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

/**
 * The user turns contacts backup on and denies the contacts permission for good: the app says it needs the access,
 * and the message's "Settings" opens the app's page in the system settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ContactsPermissionTest {

    @Test
    public void aDeniedContactsPermissionLeadsToTheAppSettings() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        SignedIn.mainScreen("dina", "secret");
        Activity contacts = StartRunner.run(AndroidContactsScreen.class.getName(), Collections.emptyMap(), 60_000);
        contacts.findViewById(R.id.sourcebasicsettings_btnOnOff).performClick();
        ShadowActivity.PermissionsRequest request = await(() -> shadowOf(contacts).getLastRequestedPermission());
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        contacts.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        View decor = contacts.getWindow().getDecorView();
        assertNotNull(await(() -> Ui.withText(decor, "Android Sync needs access to your contacts to back them up. Allow it in the app's settings.")));
        shadowOf(app).clearNextStartedActivities();
        Ui.withText(decor, "Settings").performClick();
        Intent toSettings = await(() -> shadowOf(app).getNextStartedActivity());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, toSettings.getAction());
        assertEquals("package:" + app.getPackageName(), toSettings.getDataString());
    }
}
