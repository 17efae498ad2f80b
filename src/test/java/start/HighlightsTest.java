package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidSingleHighlightView;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** The main screen's Highlights tab shows the account's highlights (flashback labels kept on the server). */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class HighlightsTest {

    @Test
    public void theHighlightsTabShowsTheAccountsHighlight() throws Exception {
        Activity main = highlightsTab("fay", "rome.jpg", "Summer in Rome");
        View card = Ui.clickable(main.findViewById(R.id.highlights_card_title));
        System.out.println("highlights: " + StartRunner.visibleTexts(main));
        StartRunner.savePng(main, new File("target/highlights.png"));
        card.performClick();
        Activity highlight = LabelsTest.follow(main);
        System.out.println("highlight: " + highlight.getClass().getName() + " " + StartRunner.visibleTexts(highlight));
        assertEquals(AndroidSingleHighlightView.class, highlight.getClass());
    }

    /** The user's synced main screen, once its Highlights tab shows the card of a flashback (of the picture) kept on the server. */
    static Activity highlightsTab(String user, String picture, String highlight) throws Exception {
        ProductServer.Account account = ProductServer.start().addAccount(user, "secret");
        String key = ProductServer.start().openSession(account);
        String item = MediaSyncTest.storeOnServer(key, picture, ("the bytes of " + picture).getBytes(StandardCharsets.UTF_8));
        LabelsTest.saveLabel(key, highlight, "flashback", item);
        Activity main = MediaSyncTest.syncedMainScreen(user, "secret");

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        // A flashback's card shows no title (the app leaves it empty): the card is there and opens the highlight.
        Ui.await(() -> {
            View title = main.findViewById(R.id.highlights_card_title);
            return title != null && title.isShown() ? title : null;
        });
        return main;
    }
}
