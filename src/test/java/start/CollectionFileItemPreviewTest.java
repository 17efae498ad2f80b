package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.gallavio.android.activities.AndroidCollectionFileItemPreview;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** The user opens a set of files shared with him and taps its file: the collection's file preview names it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class CollectionFileItemPreviewTest {

    @Test
    public void aFileTappedInASharedSetShowsInTheFilePreview() throws Exception {
        ProductServer.Account gil = ProductServer.start().addAccount("gil", "secret");
        String key = ProductServer.start().openSession(gil);
        LabelsTest.saveLabel(key, "Plans", "shared_label",
                MediaSyncTest.storeOnServer(key, "file", "plan.pdf", "the bytes of plan.pdf".getBytes(StandardCharsets.UTF_8)));
        Activity main = MediaSyncTest.syncedMainScreen("gil", "secret");
        Activity preview = CollectionItemPreviewTest.tapItem(main, SharedAlbumsTest.shareTab(main, "Plans"), 0);
        assertNotNull(Ui.await(() -> Ui.withText(preview.getWindow().getDecorView(), "plan.pdf")));
        StartRunner.savePng(preview, new File("target/collection-file-preview.png"));
        System.out.println("file preview: " + StartRunner.visibleTexts(preview));
        assertEquals(AndroidCollectionFileItemPreview.class, preview.getClass());
    }
}
