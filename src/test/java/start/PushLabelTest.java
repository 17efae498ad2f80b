package start;

import static org.junit.Assert.assertEquals;

import com.gallavio.client.controller.Controller;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import server.ClientEndpoints;
import server.ProductServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Push handlers: an album made on another device; a "label" push that is no highlight schedules a refresh
 * of no source, which still refreshes the labels: the album is then on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PushLabelTest {

    @Test
    public void aLabelPushRefreshesTheAlbums() throws Exception {
        ProductServer.Account lea = PushRefreshTest.signedIn("lea");
        String key = ProductServer.start().openSession(lea);
        LabelsTest.saveLabel(key, "Harar", "omh", MediaSyncTest.storeOnServer(key, "gate.jpg", "the bytes of gate.jpg".getBytes(StandardCharsets.UTF_8)));
        String id = ClientEndpoints.labelField(lea, "Harar", "labelid").getAsString();
        PushRefreshTest.push(Map.of("type", "label", "labelid", id));

        PushRefreshTest.runRefresh(new int[0]);
        assertEquals("Harar", Ui.await(() -> Controller.getInstance().getLabels().getLabelByGuid(id)).getName());
    }
}
