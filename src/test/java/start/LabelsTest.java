package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLabelsScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/**
 * The user's place labels (kept on the server) show in the gallery search; "More" opens the labels screen, which lists
 * them, and a label opens its pictures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LabelsTest {

    @Test
    public void aPlaceLabelIsListedAndOpensItsPictures() throws Exception {
        ProductServer.Account erin = ProductServer.start().addAccount("erin", "secret");
        String key = ProductServer.start().openSession(erin);
        String picture = MediaSyncTest.storeOnServer(key, "paris.jpg", "the bytes of paris.jpg".getBytes(StandardCharsets.UTF_8));
        saveLabel(key, "Paris", "geolocalized", picture);
        // Another picture of the account, in no label.
        MediaSyncTest.storeOnServer(key, "home.jpg", "the bytes of home.jpg".getBytes(StandardCharsets.UTF_8));
        Activity main = MediaSyncTest.syncedMainScreen("erin", "secret");

        // The gallery search (as the app opens it, for the gallery source) suggests the places.
        Activity search = openSearch(main);
        View places = search.findViewById(R.id.places_container);
        Ui.await(() -> Ui.withText(places, "Paris"));
        System.out.println("search: " + StartRunner.visibleTexts(search));
        places.findViewById(R.id.search_suggestion_more_button).performClick();

        // The labels screen lists the place; the user opens it and sees its picture alone.
        Activity labels = follow(search);
        assertEquals(AndroidLabelsScreen.class, labels.getClass());
        View paris = Ui.await(() -> Ui.withText(labels.getWindow().getDecorView(), "Paris"));
        System.out.println("labels: " + StartRunner.visibleTexts(labels));
        StartRunner.savePng(labels, new File("target/labels.png"));
        Ui.clickable(paris).performClick();
        Activity label = follow(labels);
        System.out.println("label: " + label.getClass().getName() + " " + StartRunner.visibleTexts(label));
        assertEquals(1, filledList(label).getAdapter().getItemCount());
    }

    /** The first list of the screen that shows items, once one does. */
    static RecyclerView filledList(Activity screen) throws InterruptedException {
        return Ui.await(() -> {
            for (RecyclerView list : Browse.lists(screen.getWindow().getDecorView())) {
                if (list.getAdapter() != null && list.getAdapter().getItemCount() > 0) {
                    return list;
                }
            }
            return null;
        });
    }

    /** Saves a label of the origin holding the items, as the server's classification does. */
    static void saveLabel(String key, String name, String origin, String... items) {
        StringBuilder ids = new StringBuilder();
        for (String item : items) {
            ids.append(ids.length() == 0 ? "" : ",").append(item);
        }
        Browse.post("/sapi/label?action=save&validationkey=" + key,
                "{\"data\":{\"name\":\"" + name + "\",\"origin\":\"" + origin + "\",\"items\":[" + ids + "]}}");
    }

    /** Opens the gallery search the way the app's highlights cards do (the gallery source's id). */
    static Activity openSearch(Activity main) throws Exception {
        Bundle gallery = new Bundle();
        gallery.putInt("REFRESHABLE_PLUGIN_ID_PARAM", 2048);
        Controller.getInstance().getConnectionProvider().openScreen(Controller.ScreenID.SEARCH_SCREEN_GALLERY_ID, gallery);
        return follow(main);
    }

    /** The activity that the app starts next, set up. */
    static Activity follow(Activity from) throws Exception {
        Intent next = Ui.await(() -> shadowOf(from.getApplication()).getNextStartedActivity());
        System.out.println("opens: " + next);
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
    }
}
