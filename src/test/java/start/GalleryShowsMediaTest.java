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
        List<RecyclerView> lists = Ui.await(() -> {
            List<RecyclerView> shown = Browse.lists(gallery.getWindow().getDecorView());
            for (RecyclerView list : shown) {
                System.out.println("list " + list.getId() + " " + list.getAdapter() + " " + (list.getAdapter() == null ? -1 : list.getAdapter().getItemCount()));
            }
            return shown.isEmpty() ? null : shown;
        });
        System.out.println("gallery: " + StartRunner.visibleTexts(main));
        StartRunner.savePng(main, new File("target/gallery.png"));
    }
}
