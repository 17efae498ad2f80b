package start;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;

/** Issue 6, job 1: pictures on the device show in the gallery tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class GalleryShowsMediaTest {

    @Test
    public void picturesOnTheDeviceShowInTheGallery() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("alice", "secret", Color.RED, Color.BLUE, Color.GREEN);
        Activity main = Browse.activityOf(grid);
        System.out.println("gallery: " + grid.getAdapter().getItemCount() + " " + StartRunner.visibleTexts(main));
        StartRunner.savePng(main, new File("target/gallery.png"));
        assertTrue(grid.getAdapter().getItemCount() >= 3);
    }
}
