/*
 * Drives the app's album screen through Robolectric to check that taking the one picture out of an
 * album empties that album's item list on the fake product server. The test signs in a gallery
 * with screenshots, creates and opens an album with one picture, and waits until the server knows
 * the album. It then calls removeThePicture and polls the server until the item list is empty. The
 * retry test reuses removeThePicture against a server that drops the call.
 */
package start;

import static org.junit.Assert.assertEquals;

import androidx.appcompat.view.ActionMode;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.controller.AndroidFullSourceViewController;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;

import server.ClientEndpoints;
import server.ProductServer;

/**
 * Background work: on an album's screen the user selects its picture and picks "Remove from album"; the app takes it
 * out of the album on the server (LabelRemoveItemsWorker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumRemoveItemsTest {

    @Test
    public void aPictureRemovedFromAnAlbumLeavesItOnTheServer() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("remy", "secret", Color.GREEN);
        ProductServer.Account remy = ProductServer.start().account("remy", "secret");
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        FragmentActivity albumView = Albums.open(main, Albums.create(main, Albums.tab(main), "Trip"));
        Ui.await(() -> ClientEndpoints.labelNames(remy).contains("Trip") ? Boolean.TRUE : null);
        // Albums.create puts exactly one picture in the album, so the server's array must hold one
        // id before the remove; otherwise the later emptiness check would prove nothing.
        assertEquals(1, ClientEndpoints.labelField(remy, "Trip", "items").getAsJsonArray().size());

        removeThePicture(albumView);

        // The removal runs as background work, so the server is polled; the lambda returns null
        // until the items array is empty.
        Ui.await(() -> ClientEndpoints.labelField(remy, "Trip", "items").getAsJsonArray().isEmpty() ? Boolean.TRUE : null);
    }

    /** The user long-presses the album's picture and picks "Remove from album" in the selection's menu. */
    static void removeThePicture(FragmentActivity albumView) throws Exception {
        // The long press starts multi-select on the album's thumbnail; Albums.items only returns a
        // list whose thumbnail already has a click listener, so the press lands.
        Browse.find(Albums.items(albumView), MediaBaseThumbnailView.class).performLongClick();
        // The controller, its action mode and the selection appear asynchronously, so each is
        // awaited in turn before the menu item is fired.
        AndroidFullSourceViewController album = Ui.await(() -> Collage.controllerOf(albumView.getSupportFragmentManager()));
        ActionMode mode = Ui.await(() -> album.getActionMode());
        Ui.await(() -> album.getSelectedIds().size() == 1 ? Boolean.TRUE : null);
        System.out.println("selection menu: " + mode.getMenu().findItem(R.id.menuid_multiselect_removefromlabel));
        // Firing the item by id through the action mode's menu needs no visible menu view; callers
        // check the outcome on the server afterwards.
        mode.getMenu().performIdentifierAction(R.id.menuid_multiselect_removefromlabel, 0);
    }
}
