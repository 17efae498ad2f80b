/*
 * Simulates multi-select in the gallery. Once two screenshots are in the grid, a long press on the
 * first thumbnail starts the selection and a click on the second adds it. The expected title is
 * built with the same localization lookup, the plural "actionbar_items_selected" for quantity 2,
 * and the test waits until a view with that text is shown.
 */
package start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.util.List;

/**
 * Action bar titles: in the gallery the user long-presses a picture and taps another; the action bar's
 * title counts the two selected items (the title provider's multi-select title).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ActionBarTitleTest {

    @Test
    public void selectingTwoPicturesTitlesTheActionBar() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("abe", "secret", Color.RED, Color.BLUE);
        Activity main = Browse.activityOf(grid);
        // Waits until both thumbnails have their long-click and click handlers, because clicking a
        // view with no handler does nothing.
        List<MediaBaseThumbnailView> thumbnails = Ui.await(() -> {
            List<MediaBaseThumbnailView> found = Collage.thumbnails(grid);
            return found.size() >= 2 && found.get(0).isLongClickable() && found.get(1).hasOnClickListeners() ? found : null;
        });
        thumbnails.get(0).performLongClick();
        // Runs the work posted by the long press, so selection mode is on before the second tap.
        ShadowLooper.idleMainLooper();
        thumbnails.get(1).performClick();

        String title = new AndroidLocalization(main).getQuantityString("actionbar_items_selected", 2);
        View shown = Ui.await(() -> {
            // Each poll drains the main looper, so title updates posted after the click get to
            // run.
            ShadowLooper.idleMainLooper();
            return Ui.withText(main.getWindow().getDecorView(), title);
        });
        assertNotNull(shown);
    }
}
