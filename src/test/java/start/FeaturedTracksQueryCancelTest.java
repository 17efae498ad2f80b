package start;

import static org.junit.Assert.assertEquals;

import com.altarel.IMP.medialibrary.AbortedException;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaPropertyQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQuery;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryDescriptor;
import com.altarel.IMP.ui.viewcontroller.MediaContentQueryResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Featured tracks (FeaturedTracksTest's steps): the tracks screen's query run again while the
 * older run's library query is still due; once that reply has come, a cancel still stops the newer run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FeaturedTracksQueryCancelTest {

    @Test
    public void aTracksQueryCancelledAfterTheOlderRunsReplyEndsAborted() throws Exception {
        StoryTest.openStoryEditor();
        Exception[] ended = {null};
        MediaContentQuery query = new MediaContentQuery();
        query.setListener(new MediaContentQuery.MediaContentQueryListener() {
            public void mediaContentQueryWillBegin(MediaContentQuery q) {}
            public void mediaContentQueryDidEnd(MediaContentQuery q, MediaContentQueryResult r, Exception e) { ended[0] = e != null ? e : new Exception("not aborted"); }
        }, null);
        MediaContentQueryDescriptor tracks = new MediaContentQueryDescriptor();
        tracks.setFieldMask(16448);
        query.setQueryDescriptor(tracks);
        // the library's thread waits while the older run's reply comes in and the newer run is cancelled
        synchronized (MediaLibrary.getInstance()) {
            query.execute();
            query.onQueryComplete(MediaLibrary.getInstance(), new MediaPropertyQuery(1), null, null);
            query.cancel();
        }
        assertEquals(AbortedException.class, Ui.await(() -> ended[0]).getClass());
    }
}
