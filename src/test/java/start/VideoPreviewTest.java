package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.VideoSourceHolderFragment;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.DownloadEndpoints;
import server.ProductServer;

/**
 * A cloud video tapped in the gallery opens in the item preview (VideoSourceHolderFragment); on mobile data, with
 * backups over Wi-Fi only, its play button asks before it streams the video, then plays it in a video player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class VideoPreviewTest {

    @Test
    public void onMobileDataThePlayButtonAsksThenPlaysTheVideoInAPlayer() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("vera", "secret"));
        String id = MediaSyncTest.storeOnServer(key, "video", "clip.mp4", "the bytes of clip.mp4".getBytes(StandardCharsets.UTF_8));
        RecyclerView grid = MediaSyncTest.syncedGallery("vera", "secret");
        Activity main = Browse.activityOf(grid);
        // The user backs up over Wi-Fi only (Settings); the device is on mobile data.
        Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        BandwidthSaverTest.choose(settings, 0);
        settings.onBackPressed();
        while (shadowOf(main.getApplication()).getNextStartedActivity() != null) {
            Thread.onSpinWait(); // passes the screens started so far
        }
        Browse.find(grid, MediaBaseThumbnailView.class).performClick();
        Intent toPreview = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        FragmentActivity preview = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toPreview.getComponent().getClassName()).asSubclass(Activity.class), toPreview).setup().get();
        Fragment page = Ui.await(() -> preview.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof VideoSourceHolderFragment && f.isResumed()).findFirst().orElse(null));

        Dialog earlier = Browse.latestDialog();
        page.getView().findViewById(R.id.openitem_btnplay).performClick();
        // The app asks before it streams the video over mobile data; the user goes on.
        Dialog question = Browse.nextDialog(earlier);
        assertEquals("You are not on Wi-Fi. Go on over mobile data?",
                ((TextView) question.findViewById(android.R.id.message)).getText().toString());
        Browse.positive(question).performClick();
        Intent player = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(Intent.ACTION_VIEW, player.getAction());
        assertEquals("video/mp4", player.getType());
        assertEquals(DownloadEndpoints.url(id), player.getDataString());
    }
}
