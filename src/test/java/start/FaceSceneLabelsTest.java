package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLabelsScreen;
import com.gallavio.android.activities.FaceLabelsFragment;
import com.gallavio.android.activities.ScenesLabelsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.DataEndpoints;
import server.ProductServer;

/**
 * The gallery search shows the account's people (face labels) and things (scene labels); each section's
 * "More" opens the labels screen of that kind, listing them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FaceSceneLabelsTest {

    @Test
    public void peopleAndThingsOpenTheirLabelsScreens() throws Exception {
        ProductServer.Account ida = ProductServer.start().addAccount("ida", "secret");
        String key = ProductServer.start().openSession(ida);
        // The user turned face recognition and scene tagging on.
        DataEndpoints.addFeature(ida, "facerecognition", "active");
        DataEndpoints.addFeature(ida, "tagging", "active");
        String picture = MediaSyncTest.storeOnServer(key, "anna.jpg", "the bytes of anna.jpg".getBytes(StandardCharsets.UTF_8));
        LabelsTest.saveLabel(key, "Anna", "face", picture);
        // The server's scene tagging suggests "Beach" (the app lists suggested scenes alone).
        Browse.post("/sapi/label?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Beach\",\"origin\":\"tagged\","
                + "\"suggested\":true,\"items\":[" + picture + "]}}");
        Activity main = MediaSyncTest.syncedMainScreen("ida", "secret");
        Activity search = LabelsTest.openSearch(main);
        System.out.println("search: " + StartRunner.visibleTexts(search));

        assertEquals(FaceLabelsFragment.class, moreOf(search, R.id.faces_container, "Anna").getClass());
        assertEquals(ScenesLabelsFragment.class, moreOf(search, R.id.scenes_container, "Beach").getClass());
    }

    /** The section shows the label; its "More" opens the labels screen, which lists it: returns that screen's fragment. */
    private static Object moreOf(Activity search, int section, String label) throws Exception {
        View container = search.findViewById(section);
        Ui.await(() -> Ui.withText(container, label));
        container.findViewById(R.id.search_suggestion_more_button).performClick();
        FragmentActivity labels = (FragmentActivity) LabelsTest.follow(search);
        assertEquals(AndroidLabelsScreen.class, labels.getClass());
        Ui.await(() -> Ui.withText(labels.getWindow().getDecorView(), label));
        System.out.println("labels: " + labels.getTitle() + " " + StartRunner.visibleTexts(labels));
        return labels.getSupportFragmentManager().findFragmentById(R.id.labels_fragment_container);
    }
}
