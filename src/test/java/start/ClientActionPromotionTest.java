package start;

import android.app.Activity;
import android.widget.ListView;

import app.clientaction.ClientActionFactory;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.ProductServer;

/**
 * Client actions of the highlights cards: a promotion card's action (promotion/open with its event name)
 * tracks the promotion event under the name from its address. The event debug, which the debug tool's "Toggle event
 * debug" turns on, shows the event; in the build that reports to Firebase and logs at trace level (res/values-mcc012),
 * the app's log tells the event sent with its name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc012")
public class ClientActionPromotionTest {

    @Test
    public void aPromotionActionTracksThePromotion() throws Exception {
        Activity main = SignedIn.mainScreen("pat", "secret");
        ListView options = DebugToolTest.open(main).findViewById(R.id.actdebugtool_list);
        int toggle = DebugToolTest.position(options.getAdapter(), "Toggle event debug");
        options.performItemClick(null, toggle, options.getAdapter().getItemId(toggle));

        ClientActionFactory.create(main).createClientAction("http://localhost:" + ProductServer.DEFAULT_PORT
                + "/client-action/promotion/open?eventname=winter_offer").execute();
        Ui.await(() -> ShadowToast.showedToast("Event: event_promotion") ? true : null);
        File logs = new File(main.getFilesDir(), "logs");
        String sent = "[FirebaseMonitor] Event: name=event_promotion extras=Bundle { extra_key_name=winter_offer; }";
        Ui.await(() -> log(logs).contains(sent) ? true : null);
    }

    /** The app's log files, as one text. */
    private static String log(File logs) {
        StringBuilder text = new StringBuilder();
        for (File file : logs.listFiles()) {
            try {
                text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return text.toString();
    }
}
