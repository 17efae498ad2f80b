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

import app.factory.ServiceProvider;

/**
 * Issue 5, links: the user makes a secure link for two items and shares it; the link then shows on
 * the Share tab, whose "more" opens the list of the user's links, where the link opens its own screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LinksTest {

    @Test
    public void aSecureLinkIsMadeSharedAndListed() throws Exception {
        Activity main = SignedIn.mainScreen("erin", "secret");

        // As the gallery's share of two selected items does (FullSourceViewController).
        Bundle items = new Bundle();
        items.putLongArray("EXTRA_REMOTE_IDS", new long[] {11, 12});
        ServiceProvider.getDisplayManager().openScreen(Controller.ScreenID.MEDIA_ITEMS_SECURE_LINK_SCREEN, items);
        Activity secure = next(main);
        assertEquals(MediaItemsSecureLinkScreen.class, secure.getClass());
        System.out.println("secure link: " + StartRunner.visibleTexts(secure));
        shadowOf(secure).clickMenuItem(R.id.menuid_link_share);
        Intent chooser = Ui.await(() -> shadowOf(secure.getApplication()).getNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = String.valueOf((send == null ? chooser : send).getStringExtra(Intent.EXTRA_TEXT));
        System.out.println("shared: " + text);
        assertTrue(text, text.contains("/share/"));

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(bar.getMenu().size() - 1).getItemId());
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

        // The user taps the link: its own screen opens.
        View row = links.findViewById(R.id.link_items_count_text);
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        Activity link = next(links);
        System.out.println("link: " + StartRunner.visibleTexts(link));
        assertEquals(MediaSharedLinkScreen.class, link.getClass());
    }

    /** The activity the app started next, with the intent's extras. */
    @SuppressWarnings("unchecked")
    private static Activity next(Activity from) throws Exception {
        Intent next = Ui.await(() -> shadowOf(from.getApplication()).getNextStartedActivity());
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()),
                next).setup().get();
    }
}
