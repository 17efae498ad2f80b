/*
 * Installs device media with two songs and opens the music manual backup list. It long-presses the
 * first row, which selects it, then sends a down, move and up sequence at the second row. The test
 * passes once the adapter reports both songs selected.
 */
package start;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.manualbackup.MediaStoreAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ProductServer;

/** In the music manual backup, a long press on one song and a drag onto the next select both. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MusicManualBackupDragTest {

    @Test
    public void aDragFromALongPressedSongSelectsTheNext() throws Exception {
        ProductServer.start().addAccount("ines", "secret");
        DeviceMedia media = DeviceMedia.install();
        MusicManualBackupTest.addSong(media, "one", "One");
        MusicManualBackupTest.addSong(media, "two", "Two");
        RecyclerView list = MusicManualBackupTest.openBackup("ines").findViewById(R.id.fragment_manual_backup_recyclerview);
        Ui.await(() -> list.getChildCount() == 2 ? Boolean.TRUE : null);
        list.getChildAt(0).performLongClick();
        MediaStoreAdapter<?> adapter = (MediaStoreAdapter<?>) list.getAdapter();
        Ui.await(() -> adapter.getSelected().size() == 1 ? Boolean.TRUE : null);
        // getX and getY are relative to the list, so adding 1 puts the touch just inside the
        // second row's top-left corner in the list's own coordinates.
        float x = list.getChildAt(1).getX() + 1, y = list.getChildAt(1).getY() + 1;
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down and event times are both 0 and meta state is 0; only the action and position
            // vary across the three events.
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        }
        Ui.await(() -> adapter.getSelected().size() == 2 ? Boolean.TRUE : null);
    }
}
