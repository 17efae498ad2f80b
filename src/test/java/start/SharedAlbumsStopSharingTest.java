package start;

import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.source.CollaborativeLabelsManager;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ClientEndpoints;
import server.ProductServer;

/**
 * Background work: in the screen of all shared albums the user long-presses one album he shares, taps a second one,
 * picks "Remove share" and confirms; the app stops sharing both on the server (LabelsRemoveShareWorker.enqueue runs
 * the work at once; it would hand it to WorkManager only if the work asked for a retry, which it never does).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SharedAlbumsStopSharingTest {

    @Test
    public void twoSelectedAlbumsAreNoLongerSharedOnTheServer() throws Exception {
        ProductServer.Account lu = ProductServer.start().addAccount("lu", "secret");
        String key = ProductServer.start().openSession(lu);
        String picture = MediaSyncTest.storeOnServer(key, "reef.jpg", "the bytes of reef.jpg".getBytes(StandardCharsets.UTF_8));
        for (String[] album : new String[][]{{"Reef", "7"}, {"Dune", "8"}}) {
            Browse.post("/sapi/label?action=save&validationkey=" + key, "{\"data\":{\"name\":\"" + album[0]
                    + "\",\"origin\":\"omh\",\"setid\":" + album[1] + ",\"items\":[" + picture + "]}}");
        }
        Activity main = MediaSyncTest.syncedMainScreen("lu", "secret");

        Ui.await(() -> CollaborativeLabelsManager.create().exists("gallery") ? Boolean.TRUE : null);
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(4).getItemId());
        Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Reef"));
        FragmentActivity shared = (FragmentActivity) SharedAlbumsTest.more(main, R.id.shared_albums_section_more_button, "Reef");
        View reef = Ui.await(() -> Ui.withText(shared.getWindow().getDecorView(), "Reef"));
        View dune = Ui.await(() -> Ui.withText(shared.getWindow().getDecorView(), "Dune"));
        row(reef).performLongClick();
        row(dune).performClick();
        ActionBarContextView selection = Ui.await(() -> Browse.find(shared.getWindow().getDecorView(), ActionBarContextView.class));
        ActionMenuView menu = Ui.await(() -> Browse.find(selection, ActionMenuView.class));
        System.out.println("shared albums selection: " + selection.getTitle() + " " + StartRunner.visibleTexts(shared));
        Dialog earlier = Browse.latestDialog();
        menu.getMenu().performIdentifierAction(R.id.menuid_multiselect_remove_share, 0);
        Browse.positive(Browse.nextDialog(earlier)).performClick();

        Ui.await(() -> ClientEndpoints.labelField(lu, "Reef", "setid") == null
                && ClientEndpoints.labelField(lu, "Dune", "setid") == null ? Boolean.TRUE : null);
        assertNull(ClientEndpoints.labelField(lu, "Reef", "setid"));
        assertNull(ClientEndpoints.labelField(lu, "Dune", "setid"));
    }

    /** The list row that holds the view (the one with the long-click listener). */
    private static View row(View view) {
        while (!view.isLongClickable()) {
            view = (View) view.getParent();
        }
        return view;
    }
}
