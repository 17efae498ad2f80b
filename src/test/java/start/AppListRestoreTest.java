/*
 * Backs up the app list for a user, deletes the backed-up package so "City Maps" can only come
 * from the backup, then taps restore and drives the picker activity that restore starts for a
 * result. The picker is built from its recorded intent, its thumbnail is tapped and "done" chosen,
 * and its result is handed back to the backup screen. The test then checks that the restore screen
 * lists the deleted app.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidAppListRestoreScreen;
import com.gallavio.android.activities.AndroidPickItemsFromSource;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** After the app list backup, the user uninstalls an app and restores: the restore screen lists it from the backup. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AppListRestoreTest {

    @Test
    public void theRestoreListsTheBackedUpApp() throws Exception {
        // backUpApps returns only after an upload for this user reached the server, so a backup
        // file exists for the picker to show.
        Activity backup = AppListBackupTest.backUpApps("rita");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage("com.example.maps");
        // The user taps restore and picks the backup in the picker the app opens.
        backup.findViewById(R.id.snapshot_restore).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Robolectric records started activities without launching them, so the picker is built
        // from the intent; peeking leaves that intent in place for the later receiveResult.
        Activity picker = Ui.await(() -> shadowOf(backup).peekNextStartedActivityForResult() != null
                ? org.robolectric.Robolectric.buildActivity(AndroidPickItemsFromSource.class,
                        shadowOf(backup).peekNextStartedActivityForResult().intent).setup().get() : null);
        // A thumbnail can be laid out before its click listener is set, so this waits for both.
        android.view.View backupFile = Ui.await(() -> {
            android.view.View thumb = Browse.find(picker.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            return thumb != null && thumb.hasOnClickListeners() ? thumb : null;
        });
        System.out.println("picker: " + StartRunner.visibleTexts(picker));
        backupFile.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        picker.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menuid_pick_items_from_source_done));
        System.out.println("picked: " + shadowOf(picker).getResultCode() + " " + shadowOf(picker).getResultIntent());
        // Passing the original request intent lets the result be delivered to the request that
        // started the picker.
        shadowOf(backup).receiveResult(shadowOf(backup).getNextStartedActivityForResult().intent,
                shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Activity restore = LabelsTest.follow(backup);
        System.out.println("restore: " + restore.getClass().getName() + " " + StartRunner.visibleTexts(restore));
        assertEquals(AndroidAppListRestoreScreen.class, restore.getClass());
        assertNotNull(Ui.await(() -> Ui.withText(restore.getWindow().getDecorView(), "City Maps")));
    }
}
