package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidAppListBackupScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import server.DataEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * A user with phone backup opens "Apps" in the configuration menu and backs the list of apps
 * installed on the phone up: the gzipped backup file reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AppListBackupTest {

    @Test
    public void theAppListBackupUploadsTheInstalledApps() throws Exception {
        backUpApps("appo");
        UploadEndpoints.Upload upload = UploadEndpoints.uploadsOf("appo").get(0);
        String json = SmsBackupTest.gunzip(upload.bytes);
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name + " " + json);
        assertTrue(upload.name, upload.name.startsWith("App_list_") && upload.name.endsWith(".appbk"));
        assertTrue(json, json.contains("com.example.maps") && json.contains("City Maps"));
    }

    /**
     * A user with phone backup and the maps app "City Maps" (com.example.maps) installed backs the app list up from
     * "Apps" in the configuration menu; returns the backup screen once the backup reached the server.
     */
    static Activity backUpApps(String user) throws Exception {
        DataEndpoints.addFeature(ProductServer.start().addAccount(user, "secret"), "phonebackup", "active");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // The user installed a maps app from the store.
        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.example.maps";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        maps.applicationInfo.nonLocalizedLabel = "City Maps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(maps);
        Browse.grantMediaAccess();
        Activity main = Browse.logInToMainScreen(user, "secret");

        Activity backup = SmsBackupTest.fromConfigurationMenu(main, "Apps", AndroidAppListBackupScreen.class);
        System.out.println("app list backup: " + StartRunner.visibleTexts(backup));
        backup.findViewById(R.id.snapshot_backup).performClick();
        Ui.await(() -> UploadEndpoints.uploadsOf(user).isEmpty() ? null : Boolean.TRUE);
        return backup;
    }
}
