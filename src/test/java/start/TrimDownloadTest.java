package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.media4.SegmentView;
import app.resources.ResourceIds;

import com.altarel.IMP.activity.gallery.GalleryViewController;
import com.altarel.IMP.ui.viewcontroller.MediaItemDownloadViewController;
import com.altarel.IMP.ui.viewcontroller.VideoTrimViewController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import server.DataEndpoints;
import server.ProductServer;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The way to a transfer between devices: a movie of a cloud picture and a cloud video in the story editor; its
 * "Edit scenes" opens the scene picker (RealTimesContentFilterViewController), whose video scene's "Edit video" asks
 * for the video's download to the device first (MediaItemDownloadViewController): a TransferManager transfer from the
 * generic remote device (the cloud, type 8) to the local device, and the trim view opens on the downloaded clip.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TrimDownloadTest {

    @Test
    public void editingACloudVideoAsksForItsDownload() throws Exception {
        ProductServer.Account tom = ProductServer.start().addAccount("tom", "secret");
        DataEndpoints.addFeature(tom, "montages", "active");
        String key = ProductServer.start().openSession(tom);
        MediaSyncTest.storeOnServer(key, "red.jpg", CloudPictureTest.jpeg(Color.RED));
        // a five-second video (its duration in its metadata, as the server keeps it)
        String id = com.google.gson.JsonParser.parseString(new String(MediaSyncTest.post(
                "/sapi/upload/video?action=save-metadata&validationkey=" + key, null,
                "{\"data\":{\"name\":\"clip.mp4\",\"metadata\":{\"duration\":5000}}}".getBytes(StandardCharsets.UTF_8)),
                StandardCharsets.UTF_8)).getAsJsonObject().get("id").getAsString();
        MediaSyncTest.post("/sapi/upload/video?action=save&validationkey=" + key, id, "the bytes of clip.mp4".getBytes(StandardCharsets.UTF_8));
        GalleryViewController player = StoryTest.openStoryEditor(MediaSyncTest.syncedGallery("tom", "secret"));
        StoryTest.scenesTitle(player);
        Ui.<View>await(() -> {
            View config = player.getView().findViewById(ResourceIds.storyEditorConfig);
            return config == null ? null : config.findViewById(ResourceIds.story_editor_config_option_edit_scenes);
        }).performClick();
        FragmentActivity editor = (FragmentActivity) player.getActivity();
        // the scene picker: the video scene's edit button (its bottom-right corner), then "Edit video" in its menu
        SegmentView video = Ui.await(() -> {
            for (View root : windows()) {
                SegmentView found = videoScene(root);
                if (found != null && found.getWidth() > 0) {
                    return found;
                }
            }
            return null;
        });
        long now = SystemClock.uptimeMillis();
        float x = video.getWidth() - 1, y = video.getHeight() - 1;
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        video.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        Ui.clickable(Ui.await(() -> inWindows("Edit video"))).performClick();

        // the video is not on the device: the app asks for its download first (the trim view opens once it is done)
        MediaItemDownloadViewController download = Ui.await(() -> shown(editor.getSupportFragmentManager()));
        assertEquals("Downloading…", ((TextView) download.getView().findViewById(ResourceIds.messageLabel)).getText().toString());
        assertTrue(video.getScene().getMediaItem().isVideo() && !video.getScene().getMediaItem().isOnLocalDevice());
        // the download runs from the cloud to the device, and the trim view opens on the downloaded clip
        VideoTrimViewController trim = Ui.await(() -> {
            for (Fragment fragment : editor.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof VideoTrimViewController && fragment.isResumed()) {
                    return (VideoTrimViewController) fragment;
                }
            }
            return null;
        });
        assertTrue(trim.getSegment().getMediaItem().isOnLocalDevice());
        assertEquals("the bytes of clip.mp4", new String(java.nio.file.Files.readAllBytes(
                trim.getSegment().getMediaItem().getAssetUrl().toFile().toPath()), StandardCharsets.UTF_8));
    }

    /** The app's windows (the scene picker and its menu show in windows of their own). */
    @SuppressWarnings("unchecked")
    static List<View> windows() {
        return (List<View>) ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
    }

    /** The view showing the text in the app's latest window that shows it. */
    static View inWindows(String text) {
        List<View> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = Ui.withText(windows.get(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static MediaItemDownloadViewController shown(FragmentManager manager) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof MediaItemDownloadViewController && fragment.isResumed() && fragment.getView() != null) {
                return (MediaItemDownloadViewController) fragment;
            }
        }
        return null;
    }

    static SegmentView videoScene(View view) {
        if (view instanceof SegmentView && ((SegmentView) view).getScene() != null && ((SegmentView) view).getScene().isVideoSegment()) {
            return (SegmentView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            SegmentView found = videoScene(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
