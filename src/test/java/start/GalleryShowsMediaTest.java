/*
 * Checks that three screenshots on the device show in the main screen's gallery grid. It collects
 * the item names behind the grid's bound thumbnails, saves a picture of the screen and compares
 * the names with the expected file names.
 */
package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.io.File;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import app.mediametadata.MediaMetadataUtils;

/** Pictures on the device show in the gallery tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class GalleryShowsMediaTest {

    @Test
    public void picturesOnTheDeviceShowInTheGallery() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("alice", "secret", Color.RED, Color.BLUE, Color.GREEN);
        Activity main = Browse.activityOf(grid);
        // The pictures that the grid's thumbnails show, once each has its item.
        Set<String> shown = Ui.await(() -> {
            // Runs pending main-thread work so that the grid lays out and binds its thumbnails
            // before they are read.
            ShadowLooper.idleMainLooper();
            Set<String> names = new TreeSet<>();
            for (int i = 0; i < grid.getChildCount(); i++) {
                MediaBaseThumbnailView thumbnail = Browse.find(grid.getChildAt(i), MediaBaseThumbnailView.class);
                // A thumbnail whose item is still unbound is skipped and picked up on a later
                // poll.
                if (thumbnail != null && thumbnail.getItem() != null) {
                    names.add(MediaMetadataUtils.getItemName(thumbnail.getItem()));
                }
            }
            // The poll goes on until at least three distinct names are seen; the TreeSet sorts
            // them, so the final comparison does not depend on grid order.
            return names.size() >= 3 ? names : null;
        });
        System.out.println("gallery: " + shown + " " + StartRunner.visibleTexts(main));
        // The saved picture is written to the target folder for inspection only.
        StartRunner.savePng(main, new File("target/gallery.png"));
        assertEquals(new TreeSet<>(Arrays.asList("IMG_0001.jpg", "IMG_0002.jpg", "IMG_0003.jpg")), shown);
    }
}
