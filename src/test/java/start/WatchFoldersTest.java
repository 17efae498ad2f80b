/*
 * Checks that turning on one device folder in the watch-folder selection screen gets that folder's
 * picture backed up. It installs a picture under Pictures/Trips and logs in. It reports a
 * validated network so the backup's network-constrained work can run, then opens the selection
 * screen by its screen id. It switches auto-upload on only if it is off, finds the Trips row
 * through the list's adapter and turns its switch on. It then polls the server until the user's
 * first upload arrives.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidWatchfolderSelectionScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import server.ProductServer;
import server.UploadEndpoints;

/**
 * Auto-upload folders: the user opens the folder selection (as the manual backup's menu does, by screen id),
 * turns auto-upload on, sees the device's "Trips" folder and turns it on: the folder's picture is backed up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class WatchFoldersTest {

    @Test
    public void aFolderTurnedOnIsBackedUp() throws Exception {
        ProductServer.start().addAccount("wanda", "secret");
        DeviceMedia.install().addPicture("Pictures/Trips", "IMG_0007.jpg", Color.MAGENTA);
        Browse.grantMediaAccess();
        Browse.logInToMainScreen("wanda", "secret");
        // Without a validated internet network reported to listeners, WorkManager's network
        // constraint stays unmet and the backup never starts.
        Ui.connectNetwork();
        Activity folders = SignedIn.open(Controller.ScreenID.WATCHFOLDER_SELECTION_SCREEN_ID);
        assertEquals(AndroidWatchfolderSelectionScreen.class, folders.getClass());
        assertEquals("Back up from", folders.getTitle().toString());
        // Auto-upload is off: the user turns it on, and the device's folders show.
        CompoundButton autoUpload = folders.findViewById(R.id.settings_autoupload_global_switch);
        // performClick toggles, so clicking a switch that is already on would turn auto-upload off
        // and hide the folder list.
        if (!autoUpload.isChecked()) {
            autoUpload.performClick();
        }
        // Checked with no wait, so the switch's click must show the list container at once.
        assertEquals(View.VISIBLE, folders.findViewById(R.id.watchfolders_listview_container).getVisibility());
        ListView list = folders.findViewById(R.id.watchfolders_listview);
        View trips = Ui.await(() -> {
            // Each row is built from the adapter rather than taken from the ListView's children. A
            // null or empty adapter yields null, and await polls again until the folders are
            // loaded.
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (Ui.withText(row, "Trips") != null) {
                    return row;
                }
            }
            return null;
        });
        System.out.println("folders: " + StartRunner.visibleTexts(folders));
        ((CompoundButton) trips.findViewById(R.id.lay_watchfolder_buckets_switch)).setChecked(true);

        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("wanda").isEmpty() ? null
                : UploadEndpoints.uploadsOf("wanda").get(0));
        System.out.println("uploaded: " + upload.name);
        // Only the prefix is compared, so the stored name need not equal the device file name
        // exactly.
        assertTrue(upload.name.startsWith("IMG_0007"));
    }
}
