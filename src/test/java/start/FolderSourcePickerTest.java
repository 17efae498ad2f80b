/*
 * Walks the add-to-folder flow against the local product server: it stores one picture, creates
 * the folder "Trips" and opens it in the app. It then taps the floating "+" button, the sheet's
 * add-to-folder entry and the first source in the list, and picks the first gallery item. Finally
 * it polls the server's media list of folder 2 until that list carries the stored picture's id.
 * Each dialog is found only by comparing it with the dialog shown just before it.
 */
package start;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;

import server.ProductServer;

/**
 * In a cloud folder the user taps "+", then "add to folder": the source picker (app/folder2/SourcePicker)
 * asks for the source; the gallery's picture the user picks reaches the folder on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FolderSourcePickerTest {

    @Test
    public void aPictureFromThePickedSourceReachesTheFolder() throws Exception {
        // The session's validation key is appended to every server call below.
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("pia", "secret"));
        String picture = MediaSyncTest.storeOnServer(key, "beach.jpg",
                ScanDocumentTest.jpeg(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)));
        // The new folder's parent is 1; the test later reads folder 2 as this folder.
        Browse.post("/sapi/media/folder?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Trips\",\"parentid\":1}}");
        FragmentActivity main = (FragmentActivity) Browse.activityOf(MediaSyncTest.syncedGallery("pia", "secret"));
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // The fourth menu item (index 3) is the tab that lists the cloud folders, where "Trips" is
        // looked up next.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips")));
        // The breadcrumb text " > Trips" shows that the folder is open; main is returned only as a
        // non-null marker.
        Ui.await(() -> StartRunner.visibleTexts(main).contains(" > Trips") ? main : null);

        // The user taps "+" and "add to folder"; the app asks which source: the gallery.
        View fab = Ui.await(() -> {
            View found = Browse.find(main.getWindow().getDecorView(), uk.co.markormesher.android_fab.FloatingActionButton.class);
            // A button that is hidden or has no click listener yet yields null, so the click waits
            // until the button is wired.
            return found != null && found.isShown() && found.hasOnClickListeners() ? found : null;
        });
        // Remembered so that nextDialog can tell the newly opened sheet from any earlier dialog.
        Dialog earlier = Browse.latestDialog();
        fab.performClick();
        Dialog sheet = Browse.nextDialog(earlier);
        sheet.findViewById(R.id.menu_add_to_folder_layout).performClick();
        Dialog sources = Browse.nextDialog(sheet);
        // The source list may come in an AppCompat or a framework AlertDialog; both expose their
        // list the same way.
        ListView list = sources instanceof androidx.appcompat.app.AlertDialog
                ? ((androidx.appcompat.app.AlertDialog) sources).getListView() : ((android.app.AlertDialog) sources).getListView();
        // Reads three entries, so the source list must hold at least three.
        System.out.println("sources: " + list.getAdapter().getItem(0) + ", " + list.getAdapter().getItem(1) + ", " + list.getAdapter().getItem(2));
        // Position 0 is the gallery source; no row view is needed for the click.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        // The item picker opens on the gallery: the user picks the picture and taps done.
        Albums.pickFirstItem(main);

        String trips = Ui.await(() -> {
            // Folder 2's media is fetched again on each poll until an item with an id shows up.
            String media = Browse.post("/sapi/media?action=get&folderid=2&validationkey=" + key, "{\"data\":{}}");
            return media.contains("\"id\":") ? media : null;
        });
        System.out.println("Trips on the server: " + trips);
        // The id may be serialized as a number or as a string, so both forms are accepted.
        assertTrue(trips, trips.contains("\"id\":" + picture) || trips.contains("\"id\":\"" + picture + "\""));
    }
}
