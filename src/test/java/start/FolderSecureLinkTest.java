/*
 * Checks that with the securelinks feature active, a folder's share link with options opens
 * FolderSecureLinkScreen, and that sharing there makes the folder's link on the server. The
 * feature is added to the account before sign-in, the folder is created in the Folders tab, and
 * the row's own menu starts the screen. AlbumLinkTest.share returns the text that was shared,
 * which must contain the url the server lists for the folder.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.FolderSecureLinkScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.DataEndpoints;
import server.ProductServer;

/** Links: with secure links active, a cloud folder's "share link with options" opens its secure link screen; sharing makes the folder's link. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FolderSecureLinkTest {

    @Test
    public void aFoldersSecureLinkIsMadeAndShared() throws Exception {
        // The callback adds the feature to the new account before the main screen opens, so the
        // app sees it from the start.
        Activity main = SignedIn.mainScreen("alice", "secret", account -> DataEndpoints.addFeature(account, "securelinks", "active"));
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        Ui.await(() -> StartRunner.visibleTexts(main).contains("No folders yet") ? main : null);
        BrowseFoldersTest.answer(main, R.id.menuid_create_folder, "Trips");
        View entry = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips"));
        // Climbs from the title view to the row that is a direct child of the RecyclerView, so the
        // menu search below stays inside this row.
        while (!(entry.getParent() instanceof RecyclerView)) {
            entry = (View) entry.getParent();
        }
        Menu menu = Browse.find(entry, ActionMenuView.class).getMenu();
        // The option may join the row's menu only later, so it is waited on before being used.
        Ui.await(() -> menu.findItem(R.id.menuid_share_link_folder_with_options));
        menu.performIdentifierAction(R.id.menuid_share_link_folder_with_options, 0);
        // The screen is started through the application, so its intent is read there and the
        // screen is built by hand from it.
        Intent toLink = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(FolderSecureLinkScreen.class.getName(), toLink.getComponent().getClassName());
        Activity link = Robolectric.buildActivity(FolderSecureLinkScreen.class, toLink).setup().get();
        System.out.println("folder link: " + StartRunner.visibleTexts(link));
        String text = AlbumLinkTest.share(link);

        // The server holds Trips' link, and that is the link shared.
        String key = ProductServer.start().openSession(ProductServer.start().account("alice", "secret"));
        String links = Browse.post("/sapi/link?action=get&validationkey=" + key, "{\"data\":{}}");
        System.out.println("server: " + links);
        // Only one folder is shared here, so the first link is taken, and the next line checks
        // that it is Trips.
        JsonObject trips = JsonParser.parseString(links).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("links").get(0).getAsJsonObject();
        assertEquals("Trips", trips.get("name").getAsString());
        // The shared text is the failure message, so a mismatch shows what was shared.
        assertTrue(text, text.contains(trips.get("url").getAsString()));
    }
}
