/*
 * Checks that a picture filed in a server-side folder can be downloaded from the Folders tab onto
 * the device byte for byte. The server is filled through its HTTP API before the app signs in and
 * syncs. The UI then opens the folder, uses the picture row's own menu, and the copy saved on the
 * device is read back through the content resolver and compared with the stored bytes.
 */
package start;

import static org.junit.Assert.assertArrayEquals;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** A cloud picture in a folder of the Folders tab is downloaded from its row's menu onto the device. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FolderDownloadTest {

    @Test
    public void aFileDownloadedFromAFolderLandsOnTheDevice() throws Exception {
        // Another client stored the picture and filed it in a new folder "Trips".
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("hank", "secret"));
        // These bytes are kept to compare with what the device ends up storing.
        byte[] bytes = "the bytes of lake.jpg".getBytes(StandardCharsets.UTF_8);
        // The id returned here is what the add-item post below files into the folder.
        String id = MediaSyncTest.storeOnServer(key, "lake.jpg", bytes);
        // Both posts carry the session key, acting as another client would.
        Browse.post("/sapi/media/folder?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Trips\",\"parentid\":1}}");
        Browse.post("/sapi/media/folder?action=add-item&validationkey=" + key, "{\"data\":{\"folderid\":2,\"items\":[" + id + "]}}");
        // The sync runs only after the server holds the folder and its item, so the app finds them
        // when it loads.
        Activity main = Browse.activityOf(MediaSyncTest.syncedGallery("hank", "secret"));

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // The bar's fourth item is used as the Folders tab.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips")));
        View file = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "lake.jpg"));
        // The row's menu may not be there at once; the await retries until rowMenu finds it.
        ActionMenuView rowMenu = Ui.await(() -> DeleteFolderFileTest.rowMenu(file));
        rowMenu.getMenu().performIdentifierAction(R.id.menuid_download, 0);

        // The saved picture is looked up by its name without the extension.
        Uri saved = Ui.await(() -> MediaSyncTest.savedPicture(main, "lake"));
        System.out.println("downloaded from the folder: " + saved);
        // try-with-resources closes the stream even when the comparison fails.
        try (InputStream in = main.getContentResolver().openInputStream(saved)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
