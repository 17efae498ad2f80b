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
        ProductServer.Account fay = ProductServer.start().addAccount("fay", "secret");
        String key = ProductServer.start().openSession(fay);
        String picture = MediaSyncTest.storeOnServer(key, "rome.jpg", "the bytes of rome.jpg".getBytes(StandardCharsets.UTF_8));
        LabelsTest.saveLabel(key, "Summer in Rome", "flashback", picture);
        Activity main = MediaSyncTest.syncedMainScreen("fay", "secret");

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        // A flashback's card shows no title (the app leaves it empty): the card is there and opens the highlight.
        View card = Ui.await(() -> {
            View title = main.findViewById(R.id.highlights_card_title);
            return title != null && title.isShown() ? Ui.clickable(title) : null;
        });
        System.out.println("highlights: " + StartRunner.visibleTexts(main));
        StartRunner.savePng(main, new File("target/highlights.png"));
        card.performClick();
        Activity highlight = LabelsTest.follow(main);
        System.out.println("highlight: " + highlight.getClass().getName() + " " + StartRunner.visibleTexts(highlight));
        assertEquals(AndroidSingleHighlightView.class, highlight.getClass());
    }
}
