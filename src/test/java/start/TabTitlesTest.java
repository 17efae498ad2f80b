/*
 * Opens the files screen after sign-in and waits for its tab layout to hold at least two tabs. It
 * reads each tab's text and expects "All" then "Sets".
 */
package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The files screen opened from the main screen titles its tabs with texts, not with the keys it looks up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TabTitlesTest {

    @Test
    public void theDocsScreenTabsShowTheirTitles() throws Exception {
        SignedIn.mainScreen("tina", "secret");
        Activity docs = SignedIn.open(Controller.ScreenID.DOCS_SCREEN);
        // Waits because the tabs may be filled after the screen opens; fewer than two counts as
        // not ready yet.
        TabLayout tabs = Ui.await(() -> {
            TabLayout found = docs.findViewById(R.id.tablayout);
            return found != null && found.getTabCount() >= 2 ? found : null;
        });
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // String.valueOf turns a null tab text into "null", so a missing title fails the
            // comparison instead of throwing.
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        assertEquals(List.of("All", "Sets"), titles);
    }
}
