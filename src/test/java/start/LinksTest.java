/*
 * Signs erin in with two pictures stored on the server and opens the secure-link screen directly
 * with their remote ids. Its share menu item starts a chooser, and the text of the wrapped send
 * intent, or of the chooser itself if nothing is wrapped, must contain /share/. The test then
 * selects the bottom navigation's last tab, waits for the shared links section's more button and
 * opens the links list. It climbs from a row's count text up to the row, clicks it and opens the
 * link screen, whose first filled list must hold both pictures. The next helper builds each
 * started activity from its intent.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.MediaItemsSecureLinkScreen;
import com.gallavio.client.controller.Controller;
import com.gallavio.dorlevan.ui.DorleVanScreen;
import com.gallavio.media.ui.MediaSharedLinkScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import app.factory.ServiceProvider;
import server.ProductServer;

/**
 * Links: the user makes a secure link for two items and shares it; the link then shows on
 * the Share tab, whose "more" opens the list of the user's links, where the link opens its own screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LinksTest {

    @Test
    public void aSecureLinkIsMadeSharedAndListed() throws Exception {
        // erin's account holds two pictures.
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("erin", "secret"));
        // storeOnServer returns the remote id as a string; it is parsed because the screen takes a
        // long array.
        long first = Long.parseLong(MediaSyncTest.storeOnServer(key, "one.jpg", "the bytes of one.jpg".getBytes(StandardCharsets.UTF_8)));
        long second = Long.parseLong(MediaSyncTest.storeOnServer(key, "two.jpg", "the bytes of two.jpg".getBytes(StandardCharsets.UTF_8)));
        SignedIn.logIn("erin", "secret");
        Activity main = StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);

        // As the gallery's share of two selected items does (FullSourceViewController).
        Bundle items = new Bundle();
        items.putLongArray("EXTRA_REMOTE_IDS", new long[] {first, second});
        // The screen is only requested here; next then picks up the started intent and builds the
        // activity.
        ServiceProvider.getDisplayManager().openScreen(Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN, items);
        Activity secure = next(main);
        assertEquals(MediaItemsSecureLinkScreen.class, secure.getClass());
        System.out.println("secure link: " + StartRunner.visibleTexts(secure));
        shadowOf(secure).clickMenuItem(R.id.menuid_link_share);
        Intent chooser = Ui.await(() -> shadowOf(secure.getApplication()).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // String.valueOf turns a missing extra into "null", so the assertion reports the text
        // instead of throwing on null.
        String text = String.valueOf((send == null ? chooser : send).getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("shared: " + text);
        assertTrue(text, text.contains("/share/"));

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // The Share tab is reached as the menu's last item, by index size() - 1 rather than by a
        // fixed id.
        bar.setSelectedItemId(bar.getMenu().getItem(bar.getMenu().size() - 1).getItemId());
        // The more button may exist before its fragment is shown, so both conditions are checked
        // before clicking.
        View more = Ui.await(() -> {
            View button = main.findViewById(R.id.shared_links_section_more_button);
            return button != null && main.findViewById(R.id.fragment_shared_links).isShown() ? button : null;
        });
        more.performClick();
        Activity links = next(main);
        assertEquals(DorleVanScreen.class, links.getClass());
        Ui.await(() -> links.findViewById(R.id.link_items_count_text));
        System.out.println("links: " + StartRunner.visibleTexts(links));
        StartRunner.savePng(links, new File("target/links.png"));

        // The user taps the link: its own screen opens with the link's two pictures.
        View row = links.findViewById(R.id.link_items_count_text);
        // Climbs from the count text to the RecyclerView's direct child, the whole row, which is
        // the view that gets clicked.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity link = next(links);
        System.out.println("link: " + StartRunner.visibleTexts(link));
        assertEquals(MediaSharedLinkScreen.class, link.getClass());
        // Waits for the first list that has items, since the link's pictures load after the screen
        // opens.
        RecyclerView linkItems = LabelsTest.filledList(link);
        System.out.println("link items: " + linkItems.getAdapter().getItemCount());
        assertEquals(2, linkItems.getAdapter().getItemCount());
    }

    /** The activity the app started next, with the intent's extras. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        // Works like LabelsTest.follow, but with an unchecked cast instead of asSubclass and
        // without logging.
        Intent next = Ui.await(() -> shadowOf(from.getApplication()).getNextStartedActivity());
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()),
                next).setup().get();
    }
}
