/*
 * Checks that Remove share in an album's menu, once confirmed, clears the album's setid on the
 * fake server. Unlike the other album tests, the album is made on the server first: a picture is
 * stored and a label saved with a setid. The main screen is then synced so the album arrives from
 * the server rather than being created in the app.
 */
package start;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ClientEndpoints;
import server.ProductServer;

/**
 * Background work: in the Albums tab the user picks "Remove share" in the menu of an album he shares and confirms;
 * the app stops sharing it on the server (LabelRemoveShareWorker).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumStopSharingTest {

    @Test
    public void anAlbumNoLongerSharedIsInNoSetOnTheServer() throws Exception {
        ProductServer.Account sam = ProductServer.start().addAccount("sam", "secret");
        String key = ProductServer.start().openSession(sam);
        String picture = MediaSyncTest.storeOnServer(key, "bay.jpg", "the bytes of bay.jpg".getBytes(StandardCharsets.UTF_8));
        // The setid in this saved label is the field the test later expects the removal to clear.
        Browse.post("/sapi/label?action=save&validationkey=" + key,
                "{\"data\":{\"name\":\"Bay\",\"origin\":\"omh\",\"setid\":7,\"items\":[" + picture + "]}}");
        FragmentActivity main = (FragmentActivity) MediaSyncTest.syncedMainScreen("sam", "secret");

        View tab = Albums.tab(main).getView();
        // The album name shows only once sync has put the server's label in the tab, so it is
        // awaited.
        View album = Ui.await(() -> Ui.withText(tab, "Bay"));
        ActionMenuView menu = Ui.await(() -> Browse.find((View) album.getParent().getParent(), ActionMenuView.class));
        Ui.await(() -> menu.getMenu().findItem(R.id.menu_label_remove_share));
        // The latest dialog is captured before the menu action so that nextDialog returns the
        // confirmation, not an older dialog.
        Dialog earlier = Browse.latestDialog();
        menu.getMenu().performIdentifierAction(R.id.menu_label_remove_share, 0);
        Dialog confirm = Browse.nextDialog(earlier);
        System.out.println("remove share: " + StartRunner.visibleTexts((Activity) main) + " " + Browse.positive(confirm));
        Browse.positive(confirm).performClick();

        // The removal is background work, so the server is polled until setid reads null before
        // the assertion.
        Ui.await(() -> ClientEndpoints.labelField(sam, "Bay", "setid") == null ? Boolean.TRUE : null);
        assertNull(ClientEndpoints.labelField(sam, "Bay", "setid"));
    }
}
