package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.fragments.GalleryAlbumsFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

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

        ActionMenuView menu = Ui.await(() -> Browse.find((View) album.getParent().getParent(), ActionMenuView.class));
        Ui.await(() -> menu.getMenu().findItem(R.id.menu_label_setcover));
        menu.getMenu().performIdentifierAction(R.id.menu_label_setcover, 0);
        ShadowActivity.IntentForResult toPicker = Ui.await(() -> shadowOf(main).getNextStartedActivityForResult());
        Activity picker = Robolectric.buildActivity(Class.forName(toPicker.intent.getComponent().getClassName())
                .asSubclass(Activity.class), toPicker.intent).setup().get();
        Ui.await(() -> {
            View found = Browse.find(picker.getWindow().getDecorView(), MediaBaseThumbnailView.class);
            return found != null && found.hasOnClickListeners() ? found : null;
        }).performClick();
        Ui.await(() -> shadowOf(picker).clickMenuItem(R.id.menuid_pick_items_from_source_done)
                && picker.isFinishing() ? Boolean.TRUE : null);
        shadowOf(main).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        String picture = ClientEndpoints.labelField(cora, "Trip", "items").getAsJsonArray().get(0).getAsString();
        Ui.await(() -> picture.equals(ClientEndpoints.labelField(cora, "Trip", "coverid").getAsString()) ? Boolean.TRUE : null);
        assertEquals(picture, ClientEndpoints.labelField(cora, "Trip", "coverid").getAsString());
    }
}
