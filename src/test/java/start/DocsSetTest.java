/*
 * Creates an account on the server and stores "return.pdf" there, saving it under a label "Tax
 * papers" with "omh" passed as given. The test then syncs the main screen, opens the documents
 * screen and switches its pager to the sets page. It taps the set, follows the screen it opens and
 * expects the file's name there.
 */
package start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** The documents screen's sets tab lists the account's set of files; opening the set shows its file. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DocsSetTest {

    @Test
    public void openingADocsSetShowsItsFiles() throws Exception {
        String key = ProductServer.start().openSession(ProductServer.start().addAccount("dora", "secret"));
        LabelsTest.saveLabel(key, "Tax papers", "omh", MediaSyncTest.storeOnServer(key, "file", "return.pdf",
                "the bytes of return.pdf".getBytes(StandardCharsets.UTF_8)));
        MediaSyncTest.syncedMainScreen("dora", "secret");

        Activity docs = SignedIn.open(Controller.ScreenID.DOCS_SCREEN);
        // Page index 1, the second page of the pager, is the sets tab.
        Browse.find(docs.getWindow().getDecorView(), ViewPager.class).setCurrentItem(1);
        View set = Ui.await(() -> Ui.withText(docs.getWindow().getDecorView(), "Tax papers"));
        System.out.println("sets tab: " + StartRunner.visibleTexts(docs));
        Ui.clickable(set).performClick();
        // The set opens in another activity, and the file is looked for in that activity.
        Activity opened = LabelsTest.follow(docs);
        assertNotNull(Ui.await(() -> Ui.withText(opened.getWindow().getDecorView(), "return.pdf")));
    }
}
