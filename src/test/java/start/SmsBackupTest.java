/*
 * Backs up the phone's text messages for a user with the phonebackup feature, then checks the file
 * the server received. Before login the test switches on the telephony feature, grants the SMS
 * permissions and puts one known message on the device. It reaches the backup screen through
 * fromConfigurationMenu, taps backup, waits for the first upload and gunzips it to check the
 * message text and sender. fromConfigurationMenu and gunzip are static so that other tests can
 * open configuration entries and read gzipped uploads the same way.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidConfigurationScreen;
import com.gallavio.android.activities.AndroidSmsBackupScreen;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import server.DataEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * A user with phone backup opens "SMS" in the configuration menu and backs the phone's text messages
 * up: the gzipped backup file reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SmsBackupTest {

    @Test
    public void theSmsBackupUploadsThePhonesMessages() throws Exception {
        // The feature is set on the account before the app starts, so the login already sees phone
        // backup as active.
        DataEndpoints.addFeature(ProductServer.start().addAccount("sami", "secret"), "phonebackup", "active");
        // The device is made to report telephony, and the SMS permissions are granted up front so
        // that no permission prompt stops the flow.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS,
                Manifest.permission.RECEIVE_SMS);
        // The message goes to the first element that install returns; its sender and body are the
        // two strings the upload must contain.
        DevicePhone.addSms(DevicePhone.install()[0], "+251911000222", "See you at noon", 1_700_000_000_000L);
        Browse.grantMediaAccess();
        Activity main = Browse.logInToMainScreen("sami", "secret");

        Activity backup = fromConfigurationMenu(main, "SMS", AndroidSmsBackupScreen.class);
        System.out.println("sms backup: " + StartRunner.visibleTexts(backup));
        backup.findViewById(R.id.snapshot_backup).performClick();

        // The first upload of the user is the backup, because the test makes no other upload.
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("sami").isEmpty() ? null
                : UploadEndpoints.uploadsOf("sami").get(0));
        String json = gunzip(upload.bytes);
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name + " " + json);
        // The name must start with "SMS_" and end with ".smsbk"; the bytes are checked separately
        // after decompression.
        assertTrue(upload.name, upload.name.startsWith("SMS_") && upload.name.endsWith(".smsbk"));
        assertTrue(json, json.contains("See you at noon") && json.contains("+251911000222"));
    }

    /** Opens the configuration menu from the drawer and taps the entry with the text; returns the screen it opens. */
    static Activity fromConfigurationMenu(Activity main, String entry, Class<? extends Activity> expected)
            throws Exception {
        // Emptying the queue makes sure the intent read below is the one from the configuration
        // entry and not one left over from login.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        DrawerLayout drawerLayout = (DrawerLayout) drawer.getParent();
        drawerLayout.openDrawer(drawer);
        // Settling after opening the drawer and again after the menu action lets queued UI work
        // run before the intent is polled.
        Ui.settle(drawerLayout);
        drawer.getMenu().performIdentifierAction(R.id.menuid_drawer_configuration, 0);
        Ui.settle(drawerLayout);
        Intent toConfiguration = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        Activity configuration = Robolectric.buildActivity(AndroidConfigurationScreen.class, toConfiguration)
                .setup().get();
        View row = Ui.await(() -> Ui.withText(configuration.getWindow().getDecorView(), entry));
        System.out.println("configuration: " + StartRunner.visibleTexts(configuration));
        Ui.clickable(row).performClick();
        Intent next = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        // The class is checked before the activity is built, so a wrong entry fails here with both
        // class names shown.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /**
     * The whole input is decompressed and decoded as UTF-8; input that is not gzip, including an
     * empty array, makes GZIPInputStream throw an IOException.
     */
    static String gunzip(byte[] bytes) throws Exception {
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(bytes))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
