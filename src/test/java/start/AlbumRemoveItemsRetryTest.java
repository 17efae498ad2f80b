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
        for (int attempt = 0; attempt <= 5; attempt++) {
            int tries = attempt;
            WorkSpec due = Work.await(tag, spec -> spec.state == WorkInfo.State.ENQUEUED && spec.runAttemptCount == tries);
            // The system starts the due work; while the last run still holds it, it starts it again a moment later.
            Ui.await(() -> {
                Work.runAfter(due, TimeUnit.HOURS.toMillis(6));
                return Work.find(tag, spec -> spec.runAttemptCount > tries);
            });
        }
        WorkSpec last = Work.queued(tag, spec -> spec.state.isFinished()
                || spec.state == WorkInfo.State.ENQUEUED && spec.runAttemptCount > 5);
        assertEquals(WorkInfo.State.FAILED, last.state);
    }
}
