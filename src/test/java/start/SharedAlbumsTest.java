/*
 * Seeds the local product server with one account holding a picture and a PDF, each saved under
 * its own label of origin "shared_label", then starts the app signed in and checks that the Share
 * tab and both sections' "More" screens list those labels. The helpers must run in order: shareTab
 * waits for the synced labels before switching tabs, and more relies on the tab already being open
 * so that its section buttons exist. The other tests call both helpers with their own labels and
 * buttons.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.SharedAlbumsScreen;
import com.gallavio.android.activities.SharedSetsScreen;
import com.gallavio.client.controller.Controller;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * Albums and sets shared with the user show in the Share tab; each section's "More" opens the screen of
 * all shared albums (sets), listing them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class SharedAlbumsTest {

    @Test
    public void sharedAlbumsAndSetsShowInTheShareTab() throws Exception {
        ProductServer.Account jo = ProductServer.start().addAccount("jo", "secret");
        // The session key lets the test store media and labels directly on the server before the
        // app ever syncs.
        String key = ProductServer.start().openSession(jo);
        String picture = MediaSyncTest.storeOnServer(key, "lake.jpg", "the bytes of lake.jpg".getBytes(StandardCharsets.UTF_8));
        // The extra "file" argument stores the PDF as a different kind of item from the picture,
        // and its label is later expected in the sets section rather than the albums section.
        String file = MediaSyncTest.storeOnServer(key, "file", "plan.pdf", "the bytes of plan.pdf".getBytes(StandardCharsets.UTF_8));
        LabelsTest.saveLabel(key, "Lake trip", "shared_label", picture);
        LabelsTest.saveLabel(key, "Plans", "shared_label", file);
        Activity main = MediaSyncTest.syncedMainScreen("jo", "secret");

        shareTab(main, "Lake trip");
        // The album name was already found by shareTab, so only the set still has to appear, and
        // it is looked up inside the sets fragment alone.
        Ui.await(() -> Ui.withText(main.findViewById(R.id.fragment_shared_sets), "Plans"));
        System.out.println("share tab: " + StartRunner.visibleTexts(main));
        StartRunner.savePng(main, new File("target/shared-albums.png"));

        // more is called twice on the same main screen, and each call consumes the next started
        // intent, so the two checks cannot swap results.
        assertEquals(SharedAlbumsScreen.class, more(main, R.id.shared_albums_section_more_button, "Lake trip").getClass());
        assertEquals(SharedSetsScreen.class, more(main, R.id.shared_sets_section_more_button, "Plans").getClass());
    }

    /** Once the app has synced the account's labels, the user opens the Share tab: returns the shared album's (or set's) name. */
    static android.view.View shareTab(Activity main, String album) throws Exception {
        // The tab is only switched once the controller holds a label of that origin, so the
        // section has something to list when it is drawn.
        Ui.await(() -> Controller.getInstance().getLabels().hasLabelsWithOrigin("shared_label") ? Boolean.TRUE : null);
        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Index 4, the fifth item of the bar's menu, is the Share tab.
        bar.setSelectedItemId(bar.getMenu().getItem(4).getItemId());
        return Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), album));
    }

    /** The user taps the section's "More": returns the screen that opens once it lists the label. */
    static Activity more(Activity main, int button, String label) throws Exception {
        main.findViewById(button).performClick();
        // Robolectric only records the intent, so it is taken off the queue here and the activity
        // is built by hand below.
        Intent next = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        // setup() takes the activity through create, start and resume, so its views exist before
        // the label is searched for.
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        assertNotNull(Ui.await(() -> Ui.withText(screen.getWindow().getDecorView(), label)));
        System.out.println(screen.getClass().getSimpleName() + ": " + screen.getTitle() + " " + StartRunner.visibleTexts(screen));
        return screen;
    }
}
