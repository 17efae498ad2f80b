/*
 * Drives the Folders tab with Robolectric. Once the auto upload has sent both screenshots, two
 * server posts create a folder named Trips and file both uploads in it. The test then opens that
 * folder, long-presses the first file's row and dispatches two move events onto the second. It
 * passes once the list's adapter reports both positions selected. row climbs from a text view up
 * to the list row that holds it.
 */
package start;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.folders.ui.SelectableFoldersAdapter;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.util.List;

import server.ProductServer;
import server.UploadEndpoints;

/** In a folder of the Folders tab, a long press on a file and a drag onto the next one select both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DragSelectFolderTest {

    @Test
    public void aDragFromALongPressedFileSelectsTheNextOne() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("dora", "secret", Color.RED, Color.BLUE);
        Activity main = Browse.activityOf(grid);
        // the auto upload sends the pictures; another client files both in a new folder "Trips"
        Ui.await(() -> UploadEndpoints.uploadsOf("dora").size() < 2 ? null : Boolean.TRUE);
        // The list is read again after the wait, so the ids posted and the names searched for
        // below come from the same two uploads.
        List<UploadEndpoints.Upload> uploads = UploadEndpoints.uploadsOf("dora");
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("dora", "secret"));
        Browse.post("/sapi/media/folder?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Trips\",\"parentid\":1}}");
        Browse.post("/sapi/media/folder?action=add-item&validationkey=" + key,
                "{\"data\":{\"folderid\":2,\"items\":[" + uploads.get(0).id + "," + uploads.get(1).id + "]}}");

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        // Index 3 picks the fourth bottom-navigation item, the Folders tab.
        bar.setSelectedItemId(bar.getMenu().getItem(3).getItemId());
        BrowseFoldersTest.clickItem(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Trips")));
        View first = row(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), uploads.get(0).name)));
        View second = row(Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), uploads.get(1).name)));
        // row stops at the child whose parent is a RecyclerView, so this parent is the folder list
        // whose adapter holds the selection.
        RecyclerView list = (RecyclerView) first.getParent();
        int a = list.getChildAdapterPosition(first);
        int b = list.getChildAdapterPosition(second);
        System.out.println("folder: " + StartRunner.visibleTexts(main));

        // the finger stays down after the long press and moves onto the second file
        first.performLongClick();
        long now = SystemClock.uptimeMillis();
        for (int step = 1; step <= 2; step++) {
            // Both moves land at the horizontal centre of the second row, at one and then two
            // thirds of its height, 50 and 100 ms after now. A 90-pixel row gives offsets 30 and
            // 60 below its top, in the list's coordinates, like the event itself.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 50, MotionEvent.ACTION_MOVE,
                    second.getX() + second.getWidth() / 2f, second.getY() + second.getHeight() * step / 3f, 0));
        }
        Ui.await(() -> {
            SelectableFoldersAdapter adapter = (SelectableFoldersAdapter) list.getAdapter();
            return adapter.isEntrySelected(a) && adapter.isEntrySelected(b) ? Boolean.TRUE : null;
        });
        System.out.println("selected: " + StartRunner.visibleTexts(main));
    }

    /** The list row that holds the view. */
    private static View row(View view) {
        // The loop climbs until the next parent is the RecyclerView, so the result is a whole row
        // that the list can give a position for.
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }
}
