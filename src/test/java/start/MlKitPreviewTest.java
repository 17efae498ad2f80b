package start;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.util.List;

import server.UploadEndpoints;

/**
 * With the debug tool's "Enable ML Kit easter egg" on, eleven taps on the rows of an uploaded picture's
 * Info panel run MlKitTagger on the picture: its faces counted, its local and ML Kit tags, shown as rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MlKitPreviewTest {

    @Test
    public void elevenTapsOnThePreviewsInfoShowWhatMlKitFinds() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("mila", "secret", Color.RED);
        Ui.await(() -> UploadEndpoints.uploadsOf("mila").isEmpty() ? null : Boolean.TRUE);
        Activity debugTool = DebugToolTest.open(Browse.activityOf(grid));
        ListView options = debugTool.findViewById(R.id.actdebugtool_list);
        int easterEgg = DebugToolTest.position(options.getAdapter(), "Enable ML Kit easter egg");
        options.performItemClick(null, easterEgg, options.getAdapter().getItemId(easterEgg));
        debugTool.finish();

        FragmentActivity preview = Browse.preview(grid);
        ViewGroup details = DropboxRowsTest.openInfo(preview);
        for (int tap = 0; tap < 11; tap++) {
            details.performClick();
        }
        Ui.await(() -> Ui.withText(details, "ML Kit tags"));
        List<String> rows = DropboxRowsTest.texts(details);
        System.out.println("rows: " + rows);
        // The platform's face detector (the ML stand-in's) finds no face in a plain picture; the labeler, no label.
        assertEquals("0", rows.get(rows.indexOf("Faces count") + 1));
        assertEquals("", rows.get(rows.indexOf("ML Kit tags") + 1));
    }
}
