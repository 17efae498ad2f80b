package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.dorlevan.ui.DorleVanScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import server.ProductServer;

/** Issue 5, links: the user's shared link shows on the Share tab; "more" opens the list of the user's links. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LinksTest {

    @Test
    public void theSharedLinkShowsOnTheShareTabAndInTheLinksList() throws Exception {
        Activity main = SignedIn.mainScreen("erin", "secret");
        shareTwoItemsFromAnotherDevice("erin", "secret");
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(bar.getMenu().size() - 1).getItemId());
        View more = Ui.await(() -> {
            View button = main.findViewById(R.id.shared_links_section_more_button);
            return button != null && main.findViewById(R.id.fragment_shared_links).isShown() ? button : null;
        });
        System.out.println("share tab: " + StartRunner.visibleTexts(main));
        more.performClick();
        Intent next = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        Activity links = StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
        assertEquals(DorleVanScreen.class, links.getClass());
        View row = Ui.await(() -> links.findViewById(R.id.link_items_count_text));
        System.out.println("links: " + StartRunner.visibleTexts(links));
        StartRunner.savePng(links, new File("target/links.png"));
        assertNotNull(row);
    }

    /** A link made on another of the user's devices: POST /sapi/media/set?action=save with two item ids. */
    private static void shareTwoItemsFromAnotherDevice(String user, String password) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/sapi/media/set?action=save").openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = http.getOutputStream()) {
            out.write("{\"data\":{\"set\":{\"items\":[11,12]}}}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, http.getResponseCode());
    }
}
