package start;

import static org.junit.Assert.assertNotNull;

import android.app.Notification;

import app.factory.ServiceProvider;

import com.gallavio.client.controller.Controller;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import server.ProductServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Push handlers: the user has seen the server's picture of the day (the preview stored it); the "potd" push
 * of a new day's picture finds that stored one out of date (a remote one always is), fetches the pushed picture's
 * thumbnail and shows the picture-of-the-day notification with it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PushPicOfTheDayTest {

    @Test
    public void aPotdPushNotifiesTheNewPicture() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String[] picture = new String[1];
        SignedIn.mainScreen("oda", "secret", account -> {
            try {
                picture[0] = MediaSyncTest.storeOnServer(ProductServer.start().openSession(account), "dawn.jpg", jpeg.toByteArray());
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        SignedIn.open(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID);
        Ui.await(() -> ServiceProvider.createPhotoMetadataLoader().getStoredAlveLin().blockingGet());

        PushRefreshTest.push(Map.of("type", "potd", "itemid", picture[0]));
        Notification shown = Work.notified(18, "picture of the day", Controller.ScreenID.PIC_OF_THE_DAY_PREVIEW_SCREEN_ID);
        assertNotNull(shown.extras.get(Notification.EXTRA_LARGE_ICON));
    }
}
