package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.LabelSecureLinkScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.Color;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** Issue 5, links: on an album's screen the user gets the album's secure link and shares it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumLinkTest {

    @Test
    public void anAlbumsSecureLinkIsMadeAndShared() throws Exception {
        // dave's profile carries his name, so the app need not ask him to introduce himself first.
        ProductServer.start().addAccount("dave", "secret").profile.put("firstname", "Dave");
        RecyclerView grid = Browse.galleryWithScreenshots("dave", "secret", Color.GREEN);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        FragmentActivity album = Albums.open(main, Albums.create(main, Albums.tab(main), "Trip"));

        // The album's menu offers its link; the user picks it and the album's secure link screen opens.
        Menu menu = ((Toolbar) album.findViewById(R.id.toolbar)).getMenu();
        Ui.await(() -> menu.findItem(R.id.menu_label_rename));
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("album menu: " + menu.getItem(i).getTitle() + " " + menu.getItem(i).getItemId());
        }
        MenuItem getLink = menu.findItem(R.id.menu_label_get_link);
        assertNotNull(getLink);
        menu.performIdentifierAction(R.id.menu_label_get_link, 0);
        Intent toLink = Ui.await(() -> shadowOf(album.getApplication()).getNextStartedActivity());
        assertEquals(LabelSecureLinkScreen.class.getName(), toLink.getComponent().getClassName());
        Activity link = Robolectric.buildActivity(LabelSecureLinkScreen.class, toLink).setup().get();
        System.out.println("album link: " + StartRunner.visibleTexts(link));

        shadowOf(link).clickMenuItem(R.id.menuid_link_share);
        Intent chooser = Ui.await(() -> {
            Intent next = shadowOf(link.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf((send == null ? chooser : send).getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("shared: " + text);
        assertTrue(text, text.contains("/share/"));

        // The server holds that link, made of the album with its one picture.
        String key = ProductServer.start().openSession(ProductServer.start().account("dave", "secret"));
        JsonObject set;
        try (InputStream in = new URL("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/sapi/media/set?action=list-media-sets&validationkey=" + key).openStream()) {
            set = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonArray("links").get(0).getAsJsonObject();
        }
        System.out.println("server: " + set);
        assertTrue(text, text.contains(set.get("url").getAsString()));
        assertTrue(set.has("labelid"));
        assertEquals(1, set.get("numberofmedia").getAsInt());
    }
}
