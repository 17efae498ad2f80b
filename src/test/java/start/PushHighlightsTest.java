package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Notification;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import server.ClientEndpoints;
import server.ProductServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Push handlers: the server made a highlight (an "event" label with its cover) of the user's picture; the
 * "highlights" push waits for the refresh it queues to bring the label, then fetches the highlight and its cover's
 * thumbnail and shows the highlight's notification with that picture.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PushHighlightsTest {

    @Test
    public void aHighlightsPushNotifiesTheHighlight() throws Exception {
        ProductServer.Account ida = PushRefreshTest.signedIn("ida");
        String key = ProductServer.start().openSession(ida);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String picture = MediaSyncTest.storeOnServer(key, "feast.jpg", jpeg.toByteArray());
        Browse.post("/sapi/label?action=save&validationkey=" + key, "{\"data\":{\"name\":\"Timket\",\"origin\":\"event\","
                + "\"items\":[" + picture + "],\"cover\":{\"id\":" + picture + "}}}");
        String id = ClientEndpoints.labelField(ida, "Timket", "labelid").getAsString();
        PushRefreshTest.push(Map.of("type", "highlights", "labelid", id, "labelcounter", "1", "labelname", "Timket"));

        PushRefreshTest.runRefresh(new int[0]);
        Notification shown = PushRefreshTest.notification(19);
        assertEquals("New highlight: Timket", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shown.extras.get(Notification.EXTRA_LARGE_ICON));
    }
}
