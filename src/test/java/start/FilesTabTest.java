package start;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import server.ProductServer;

/** The documents screen's files tab (FileFullView) lists the files the account keeps on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FilesTabTest {

    @Test
    public void theFilesTabListsTheAccountsFile() throws Exception {
        ProductServer.Account gus = ProductServer.start().addAccount("gus", "secret");
        MediaSyncTest.storeOnServer(ProductServer.start().openSession(gus), "file", "report.pdf",
                "the bytes of report.pdf".getBytes(StandardCharsets.UTF_8));
        MediaSyncTest.syncedMainScreen("gus", "secret");

        // The drawer's documents entry opens the screen by its id.
        Activity docs = SignedIn.open(Controller.ScreenID.DOCS_SCREEN);
        View file = Ui.await(() -> Ui.withText(docs.getWindow().getDecorView(), "report.pdf"));
        System.out.println("docs: " + docs.getClass().getName() + " " + StartRunner.visibleTexts(docs));
        assertNotNull(file);
    }
}
