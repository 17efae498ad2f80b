/*
 * Checks that choosing Set cover in an album's menu on the Albums tab, then picking the album's
 * only picture, makes that picture's id the album's coverid on the fake server. The album is
 * created through Albums.create, and its menu is found beside the album's name view.
 * Albums.pickFirstItem carries the picker's result back to the main screen, after which the server
 * is polled for the new cover.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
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
 * Background work: in the Albums tab the user picks "Set cover" in an album's menu and the album's picture; the app
 * sets it as the album's cover on the server (LabelSetCoverWorker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumSetCoverTest {

    @Test
    public void aPictureSetAsCoverIsTheAlbumsCoverOnTheServer() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("cora", "secret", Color.PINK);
        ProductServer.Account cora = ProductServer.start().account("cora", "secret");
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        GalleryAlbumsFragment albums = Albums.tab(main);
        View album = Albums.create(main, albums, "Trip");
        Ui.await(() -> ClientEndpoints.labelNames(cora).contains("Trip") ? Boolean.TRUE : null);
        System.out.println("album on server: " + ClientEndpoints.labelField(cora, "Trip", "items")
                + " cover " + ClientEndpoints.labelField(cora, "Trip", "coverid"));

        // The album's menu is searched from two levels above the name view that create returned.
        ActionMenuView menu = Ui.await(() -> Browse.find((View) album.getParent().getParent(), ActionMenuView.class));
        Ui.await(() -> menu.getMenu().findItem(R.id.menu_label_setcover));
        menu.getMenu().performIdentifierAction(R.id.menu_label_setcover, 0);
        // pickFirstItem waits for the picker that Set cover started for a result, taps its first
        // thumbnail and done, and hands the result back to the main screen.
        Albums.pickFirstItem(main);

        // The album was created with one picture, so index 0 is the id the cover must take; it is
        // read once and the coverid is polled until it matches.
        String picture = ClientEndpoints.labelField(cora, "Trip", "items").getAsJsonArray().get(0).getAsString();
        Ui.await(() -> picture.equals(ClientEndpoints.labelField(cora, "Trip", "coverid").getAsString()) ? Boolean.TRUE : null);
        assertEquals(picture, ClientEndpoints.labelField(cora, "Trip", "coverid").getAsString());
    }
}
