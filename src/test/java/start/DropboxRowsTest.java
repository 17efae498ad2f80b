package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.source.media.MediaBaseThumbnailView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import server.ProductServer;
import server.TopLevelEndpoints;

/**
 * A picture and a video that the server imported from the user's Dropbox, tapped in the gallery; Info in
 * the item preview shows the rows of its Dropbox info factory (dropbox/DropboxPicturesInfoFactory, DropboxVideosInfoFactory),
 * the Dropbox path last.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DropboxRowsTest {

    @Test
    public void aPictureAndAVideoFromDropboxShowTheirRowsInTheirInfo() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("dora", "secret"));
        TopLevelEndpoints.importedFromDropbox(MediaSyncTest.storeOnServer(key, "picture", "lake.jpg",
                ScanDocumentTest.jpeg(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB))), "/Photos/lake.jpg", "https://www.dropbox.com/s/lake.jpg");
        TopLevelEndpoints.importedFromDropbox(MediaSyncTest.storeOnServer(key, "video", "clip.mp4",
                "the bytes of clip.mp4".getBytes(StandardCharsets.UTF_8)), "/Videos/clip.mp4", "https://www.dropbox.com/s/clip.mp4");
        RecyclerView grid = MediaSyncTest.syncedGallery("dora", "secret");
        Ui.await(() -> grid.getAdapter().getItemCount() >= 2 ? Boolean.TRUE : null);
        List<List<String>> rows = new ArrayList<>();
        for (int position = 0; position < 2; position++) {
            int at = position;
            Ui.await(() -> {
                RecyclerView.ViewHolder holder = grid.findViewHolderForAdapterPosition(at);
                View found = holder == null ? null : Browse.find(holder.itemView, MediaBaseThumbnailView.class);
                return found != null && found.hasOnClickListeners() ? found : null;
            }).performClick();
            rows.add(info(LabelsTest.follow(Browse.activityOf(grid))));
        }
        System.out.println("rows: " + rows);
        // The newest first: the video's rows (its modification date), then the picture's (the date it was taken).
        assertEquals(List.of("Size", "Modified", "Source", "Dropbox path", "/Videos/clip.mp4"), labelsAndPath(rows.get(0)));
        assertEquals(List.of("Size", "Date taken", "Source", "Dropbox path", "/Photos/lake.jpg"), labelsAndPath(rows.get(1)));
    }

    /** The user taps Info in the preview: the texts of its rows; the preview is closed. */
    private static List<String> info(Activity preview) throws Exception {
        List<String> texts = texts(openInfo(preview));
        System.out.println("info of " + preview.getClass().getSimpleName() + ": " + texts);
        preview.finish();
        shadowOf(preview.getApplication()).clearNextStartedActivities();
        return texts;
    }

    /** The user taps Info in the preview: its shown panel of rows. */
    static ViewGroup openInfo(Activity preview) throws Exception {
        Menu menu = ((Toolbar) Ui.await(() -> preview.findViewById(R.id.toolbar))).getMenu();
        Ui.await(() -> menu.findItem(R.id.menuid_fragment_info));
        menu.performIdentifierAction(R.id.menuid_fragment_info, 0);
        return Ui.await(() -> shownDetails(preview.getWindow().getDecorView()));
    }

    /** A row's label, then the Dropbox path. */
    private static List<String> labelsAndPath(List<String> texts) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < texts.size(); i += 2) {
            labels.add(texts.get(i));
        }
        labels.add(texts.get(texts.size() - 1));
        return labels;
    }

    /** The shown info panel's rows under the view, once it has some. */
    private static ViewGroup shownDetails(View view) {
        if (view.getId() == R.id.openitem_layitemdetails && view.isShown() && ((ViewGroup) view).getChildCount() > 0) {
            return (ViewGroup) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = shownDetails(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts under the view, depth first. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        texts(view, texts);
        return texts;
    }

    private static void texts(View view, List<String> texts) {
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
