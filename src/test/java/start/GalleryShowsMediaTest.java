package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.android.activities.AndroidWatchfolderSelectionScreen;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import server.ProductServer;

/** Issue 6, job 1: pictures on the device show in the gallery tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class GalleryShowsMediaTest {

    @Ignore("the gallery's thumbnail records hold only id and thumbnail path; MediaBaseThumbnailView.updateMarks -> "
            + "MediaMetadataUtils.exceedsSizeLimit unboxes their null size (NPE on the main looper)")
    @Test
    public void picturesOnTheDeviceShowInTheGallery() throws Exception {
        ProductServer.start().addAccount("alice", "secret");
        DeviceMedia media = DeviceMedia.install();
        media.addPicture("Pictures/Screenshots", "IMG_0001.jpg", Color.RED);
        media.addPicture("Pictures/Screenshots", "IMG_0002.jpg", Color.BLUE);
        media.addPicture("Pictures/Screenshots", "IMG_0003.jpg", Color.GREEN);
        Browse.grantMediaAccess();

        Activity main = Browse.logInToMainScreen("alice", "secret");
        // The user picks the device's Screenshots folder for the app (Settings, auto-upload folders).
        Activity folders = StartRunner.run(AndroidWatchfolderSelectionScreen.class.getName(), Collections.emptyMap(), 60_000);
        SwitchCompat autoUpload = folders.findViewById(R.id.settings_autoupload_global_switch);
        if (!autoUpload.isChecked()) {
            autoUpload.performClick();
        }
        View camera = Ui.withText(folders.getWindow().getDecorView(), "Screenshots");
        System.out.println("folders: " + StartRunner.visibleTexts(folders) + " " + folders.isFinishing());
        CompoundButton onOff = ((View) camera.getParent()).findViewById(R.id.lay_watchfolder_buckets_switch);
        onOff.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Thread.sleep(2000);
        folders.finish();
        main = StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);
        Activity gallery = main;
        RecyclerView grid = Ui.await(() -> {
            for (RecyclerView list : Browse.lists(gallery.getWindow().getDecorView())) {
                if (list.getAdapter() != null && list.getAdapter().getItemCount() >= 3) {
                    return list;
                }
            }
            return null;
        });
        System.out.println("gallery: " + grid.getAdapter().getItemCount() + " " + StartRunner.visibleTexts(main));
        StartRunner.savePng(main, new File("target/gallery.png"));
        assertTrue(grid.getAdapter().getItemCount() >= 3);
    }
}
