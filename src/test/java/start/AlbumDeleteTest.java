/*
 * Creates the album "Trip" from a gallery picture and waits until the server lists it as a label.
 * It then triggers the delete item in the album screen's menu and presses the confirmation
 * dialog's positive button. The test ends only when the server's label names no longer contain
 * "Trip", so it finishes only after the deletion has reached the server.
 */
package start;

import android.app.Dialog;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.GalleryAlbumsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import server.ClientEndpoints;
import server.ProductServer;

/**
 * Background work: the user deletes an album from its screen's menu and confirms; the app deletes it on the server
 * (LabelDeleteWorker), which no longer lists it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumDeleteTest {

    @Test
    public void anAlbumDeletedFromItsMenuLeavesTheServer() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("dora", "secret", Color.ORANGE);
        // The account handle is used to read the labels straight from the server, without going
        // through the app.
        ProductServer.Account dora = ProductServer.start().account("dora", "secret");
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        GalleryAlbumsFragment albums = Albums.tab(main);
        FragmentActivity albumView = Albums.open(main, Albums.create(main, albums, "Trip"));
        Ui.await(() -> ClientEndpoints.labelNames(dora).contains("Trip") ? Boolean.TRUE : null);

        Menu menu = ((Toolbar) albumView.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menu_label_delete));
        // The dialog shown before the menu action is kept, so nextDialog can tell the confirmation
        // apart from it.
        Dialog earlier = Browse.latestDialog();
        menu.performIdentifierAction(R.id.menu_label_delete, 0);
        Dialog confirm = Browse.nextDialog(earlier);
        System.out.println("delete dialog: " + StartRunner.visibleTexts(albumView) + " " + Browse.positive(confirm));
        Browse.positive(confirm).performClick();

        // The inverted condition waits for the name to disappear from the server's labels.
        Ui.await(() -> ClientEndpoints.labelNames(dora).contains("Trip") ? null : Boolean.TRUE);
    }
}
