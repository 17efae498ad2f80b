package start;

import static org.junit.Assert.assertNotNull;

import com.gallavio.client.controller.Controller;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import server.FamilyEndpoints;
import server.ProductServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Push handlers: a family member posts a picture to the family; the "family" push (PushHandlerFactory
 * refreshes the family source, as for "familystatus") brings it to the family's wall on the device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PushFamilyTest {

    @Test
    public void aFamilyPushRefreshesTheFamilyWall() throws Exception {
        ProductServer server = ProductServer.start();
        ProductServer.Account ann = server.addAccount("ann", "secret");
        FamilyEndpoints.makeFamily(ann, server.addAccount("ben", "pw"));
        SignedIn.mainScreen("ben", "pw", "Ben", true);

        String annKey = server.openSession(ann);
        String picture = MediaSyncTest.storeOnServer(annKey, "lake.jpg", "the bytes of lake.jpg".getBytes(StandardCharsets.UTF_8));
        Browse.post("/sapi/family/media?action=share&validationkey=" + annKey, "{\"data\":{\"fdoids\":[" + picture + "]}}");
        PushRefreshTest.push(Map.of("type", "family"));

        PushRefreshTest.runRefresh(new int[] {1024});
        assertNotNull(Ui.await(() -> Controller.getInstance().getTaskQueue().getFamilySource().getMetadata().getItemByGuid(picture)));
    }
}
