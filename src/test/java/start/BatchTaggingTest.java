package start;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.BackgroundEndpoints;
import server.ProductServer;
import server.StartEndpoints;
import server.UploadEndpoints;

/**
 * On-device tagging in batches: the log-in schedules the daily batch (SyveBexService.init ->
 * ClientBatchTaggingWorker) in a brand with client tagging on (res/values-mcc321); when it runs, it tags the user's
 * uploaded pictures that no tagging has processed yet (those uploaded after the user's consent to tagging, as the
 * brand's tagging_after_opt_in_date_only asks) and saves their tags on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc321")
public class BatchTaggingTest {

    @After
    public void serverDefault() {
        StartEndpoints.switches.clear();
    }

    @Test
    public void theDailyBatchTagsTheUploadedPictures() throws Exception {
        ProductServer.Account tom = ProductServer.start().addAccount("tom", "secret");
        BackgroundEndpoints.consent(tom, "tagging", System.currentTimeMillis() - 3_600_000L);
        UploadEndpoints.Upload upload = TaggingTest.uploadWithTaggingOn(tom, "IMG_0004.jpg");

        // A day later the system's job scheduler starts the batch (the picture's own tagging work has not run).
        Work.runAfter(Work.await("com.gallavio.android.tagging.batch.ClientBatchTaggingWorker", spec -> true),
                86_400_000L);
        Map<Long, List<String>> tags = BackgroundEndpoints.tagsOf("tom");
        // The labeler's stand-in (no ML model) recognizes nothing in a picture.
        assertEquals(Collections.emptyList(), Ui.await(() -> tags.get(Long.parseLong(upload.id))));
    }
}
