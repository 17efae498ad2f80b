/*
 * Takes a backed-up picture out of a folder through the app's item preview. After the gallery's
 * automatic upload reaches the server, the test acts as a second client over the server's folder
 * API: it opens a session, creates "Trips" under parent 1 and adds the uploaded item to folder 2.
 * It then browses the fourth bottom-navigation tab into Trips and onto the picture, builds
 * whichever preview activity the app started, and runs its toolbar's remove-from-folder item. Once
 * the preview finishes, the server's listing of folder 2 must hold no item.
 */
package start;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import server.ProductServer;
import server.UploadEndpoints;

/** A picture opened from its folder in the Folders tab is taken out of the folder from the item preview. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class RemoveFromFolderTest {

    @Test
    public void aPictureOpenedFromItsFolderIsRemovedFromIt() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("fred", "secret", Color.RED);
        Activity main = Browse.activityOf(grid);
        // the auto upload sends the picture; another client files it in a new folder "Trips"
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("fred").isEmpty() ? null
                : UploadEndpoints.uploadsOf("fred").get(0));
        // The session's validation key lets the posts below act as another client of the same
        // account, outside the app.
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("fred", "secret"));
        Browse.post("/sapi/media/folder?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Trips\",\"parentid\":1}}");
        // Folder id 2 assumes the new "Trips" folder is the next one created after the root folder
        // 1.
        Browse.post("/sapi/media/folder?action=add-item&validationkey=" + key,
                "{\"data\":{\"folderid\":2,\"items\":[" + upload.id + "]}}");

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Index 3 selects the fourth tab of the bottom bar.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips")));
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), upload.name)));
        System.out.println("folder: " + StartRunner.visibleTexts(main));
        Intent toPreview = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        System.out.println("preview: " + toPreview);
        // The preview class is read from the started intent's component, so the test follows
        // whichever activity the app chose.
        FragmentActivity preview = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toPreview.getComponent().getClassName()).asSubclass(Activity.class), toPreview).setup().get();
        Menu menu = ((Toolbar) preview.findViewById(R.id.toolbar)).getMenu();
        // Polled because the remove item may be added or made visible only after the preview has
        // loaded the item.
        MenuItem remove = Ui.await(() -> menu.findItem(R.id.menuid_fragment_remove_from_folder) != null
                && menu.findItem(R.id.menuid_fragment_remove_from_folder).isVisible()
                ? menu.findItem(R.id.menuid_fragment_remove_from_folder) : null);
        menu.performIdentifierAction(remove.getItemId(), 0);

        Ui.await(() -> preview.isFinishing() ? preview : null);
        String trips = Browse.post("/sapi/media?action=get&folderid=2&validationkey=" + key, "{\"data\":{}}");
        System.out.println("Trips on the server: " + trips);
        // A plain text check: a folder listing without any "id": key is taken to mean the folder
        // is empty.
        assertFalse(trips.contains("\"id\":"));
    }
}
