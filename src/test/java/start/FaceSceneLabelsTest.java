package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLabelsScreen;
import com.gallavio.android.activities.FaceLabelsFragment;
import com.gallavio.android.activities.ScenesLabelsFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.lang.reflect.Field;

import app.mediametadata.MediaMetadataUtils;

import server.DataEndpoints;
import server.ProductServer;

/**
 * The gallery search shows the account's people (face labels) and things (scene labels); each section's
 * "More" opens the labels screen of that kind, listing them. A person's suggestion shows the small thumbnail of
 * their cover.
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
        String picture = MediaSyncTest.storeOnServer(key, "anna.jpg", CloudPictureTest.jpeg(Color.RED));
        // Anna's picture is her cover.
        Browse.post("/sapi/label?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Anna\",\"origin\":\"face\","
                + "\"coverid\":" + picture + ",\"items\":[" + picture + "]}}");
        // The server's scene tagging suggests "Beach" (the app lists suggested scenes alone).
        Browse.post("/sapi/label?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Beach\",\"origin\":\"tagged\","
                + "\"suggested\":true,\"items\":[" + picture + "]}}");
        Activity main = MediaSyncTest.syncedMainScreen("ida", "secret");
        Activity search = LabelsTest.openSearch(main);
        System.out.println("search: " + StartRunner.visibleTexts(search));
        // Anna's suggestion shows her cover's small thumbnail, not its preview.
        Field shown = MediaBaseThumbnailView.class.getDeclaredField("imagePath");
        shown.setAccessible(true);
        MediaBaseThumbnailView cover = Ui.await(() -> Browse.find(search.findViewById(R.id.faces_container),
                MediaBaseThumbnailView.class, view -> view.getItem() != null && pathOf(shown, view) != null));
        Thread.sleep(2000); // a load that followed would have come by now
        ShadowLooper.idleMainLooper();
        assertEquals(MediaMetadataUtils.getThumbnailPath(cover.getItem()), pathOf(shown, cover));

        assertEquals(FaceLabelsFragment.class, moreOf(search, R.id.faces_container, "Anna").getClass());
        assertEquals(ScenesLabelsFragment.class, moreOf(search, R.id.scenes_container, "Beach").getClass());
    }

    private static Object pathOf(Field shown, MediaBaseThumbnailView view) {
        try {
            return shown.get(view);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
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
