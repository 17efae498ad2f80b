package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.LabelSecureLinkScreen;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

import server.ProductServer;

/** Links: on an album's screen the user gets the album's secure link and shares it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumLinkTest {

    @Test
    public void anAlbumsSecureLinkIsMadeAndShared() throws Exception {
        Activity link = albumLinkScreen(account -> { });
        String text = share(link);
        assertTrue(text, text.contains("/share/"));

        // The server holds that link, made of the album with its one picture.
        JsonObject set = serverLink("dave");
        assertTrue(text, text.contains(set.get("url").getAsString()));
        assertTrue(set.has("labelid"));
        assertEquals(1, set.get("numberofmedia").getAsInt());
    }

    /**
     * dave (his profile carries his name, so the app need not ask him to introduce himself; setUp adds to his
     * account) makes the album "Trip" of a gallery picture, opens it and picks "Get link" in its menu: returns
     * the album's secure link screen.
     */
    static Activity albumLinkScreen(Consumer<ProductServer.Account> setUp) throws Exception {
        ProductServer.Account dave = ProductServer.start().addAccount("dave", "secret");
        dave.profile.put("firstname", "Dave");
        setUp.accept(dave);
        RecyclerView grid = Browse.galleryWithScreenshots("dave", "secret", Color.GREEN);
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        FragmentActivity album = Albums.open(main, Albums.create(main, Albums.tab(main), "Trip"));
        Menu menu = ((Toolbar) album.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(Ui.await(() -> menu.findItem(R.id.menu_label_get_link)));
        menu.performIdentifierAction(R.id.menu_label_get_link, 0);
        Intent toLink = Ui.await(() -> shadowOf(album.getApplication()).getNextStartedActivity());
        assertEquals(LabelSecureLinkScreen.class.getName(), toLink.getComponent().getClassName());
        Activity link = Robolectric.buildActivity(LabelSecureLinkScreen.class, toLink).setup().get();
        System.out.println("album link: " + StartRunner.visibleTexts(link));
        return link;
    }

    /** The user taps Share on the secure link screen: returns the text the app hands to the chooser. */
    static String share(Activity link) throws Exception {
        shadowOf(link).clickMenuItem(R.id.menuid_link_share);
        Intent chooser = Ui.await(() -> {
            Intent next = shadowOf(link.getApplication()).getNextStartedActivity();
            return next != null && Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf((send == null ? chooser : send).getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("shared: " + text);
        return text;
    }

    /** The user's first link as the server lists it. */
    static JsonObject serverLink(String user) throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().account(user, "secret"));
        try (InputStream in = new URL("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/sapi/media/set?action=list-media-sets&validationkey=" + key).openStream()) {
            JsonObject set = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonObject("data").getAsJsonArray("links").get(0).getAsJsonObject();
            System.out.println("server: " + set);
            return set;
        }
    }
}
