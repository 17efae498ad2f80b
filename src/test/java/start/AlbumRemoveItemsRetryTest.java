package start;

import static org.junit.Assert.assertEquals;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.gallavio.android.work.label.LabelRemoveItemsWorker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import server.ClientEndpoints;
import server.ProductServer;

/**
 * Background work: "Remove from album" while the server drops the call; LabelRemoveItemsWorker tries again until its
 * last try, then fails and tells the user (a class of its own: each test class logs in once).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AlbumRemoveItemsRetryTest {

    @Test
    public void aRemoveThatTheServerNeverAnswersEndsAfterItsLastTry() throws Exception {
        RecyclerView grid = Browse.galleryWithScreenshots("rosa", "secret", Color.GREEN);
        ProductServer.Account rosa = ProductServer.start().account("rosa", "secret");
        FragmentActivity main = (FragmentActivity) Browse.activityOf(grid);
        FragmentActivity albumView = Albums.open(main, Albums.create(main, Albums.tab(main), "Lost"));
        Ui.await(() -> ClientEndpoints.labelNames(rosa).contains("Lost") ? Boolean.TRUE : null);
        // The server drops every remove call: the background work tries again until its last try, then fails.
        ProductServer.start().route("POST", "/sapi/label", "remove-item", call -> {
            throw new IOException("dropped");
        });
        AlbumRemoveItemsTest.removeThePicture(albumView);
        String tag = LabelRemoveItemsWorker.class.getName();
        // Each time the work waits for its next try, the time goes by and the system starts it, until it stops asking.
        WorkSpec last = Ui.await(() -> {
            WorkSpec due = Work.find(tag, spec -> spec.state == WorkInfo.State.ENQUEUED && spec.runAttemptCount <= 6);
            if (due != null) {
                Work.runAfter(due, TimeUnit.HOURS.toMillis(6));
            }
            return Work.find(tag, spec -> spec.state.isFinished() || spec.runAttemptCount > 6);
        }, 90);
        assertEquals(WorkInfo.State.FAILED, last.state);
    }
}
