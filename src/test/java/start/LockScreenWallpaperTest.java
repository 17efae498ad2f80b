/*
 * Stores a solid-colour PNG for lena on the server and marks it favourite through the
 * save-metadata call. The test then signs in, turns on the lock screen picture in the settings and
 * leaves. The enqueued LockScreenWork spec is run as if 25 hours had passed. The test waits until
 * ShadowWallpaper records a lock screen bitmap whose centre pixel has that colour, and checks that
 * no home screen wallpaper was set.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.CompoundButton;

import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import server.ProductServer;

/**
 * Background work: the user has a favourite picture on the server and turns the lock screen picture on in the
 * settings; a day later the scheduled work (LockScreenWorker) puts that picture on the lock screen, and only there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = ShadowWallpaper.class)
public class LockScreenWallpaperTest {

    @Test
    public void aDayLaterTheFavouritePictureIsOnTheLockScreen() throws Exception {
        ProductServer.Account lena = ProductServer.start().addAccount("lena", "secret");
        String key = ProductServer.start().openSession(lena);
        // 0x1E90FF splits into red 0x1E, green 0x90 and blue 0xFF, the same components asserted at
        // the end.
        String id = MediaSyncTest.storeOnServer(key, "sea.png", png(0x1E90FF));
        MediaSyncTest.post("/sapi/upload/picture?action=save-metadata&validationkey=" + key, null,
                ("{\"data\":{\"id\":" + id + ",\"favorite\":true}}").getBytes(StandardCharsets.UTF_8));
        SignedIn.mainScreen("lena", "secret");
        Ui.connectNetwork();
        android.app.Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        ((CompoundButton) settings.findViewById(R.id.settingsadvanced_lockScreenBackgroundbt)).performClick();
        settings.onBackPressed();

        WorkSpec daily = Work.await("LockScreenWork", spec -> spec.state == WorkInfo.State.ENQUEUED);
        // 25 hours is more than a day, so a daily period has surely elapsed when the work runs.
        Work.runAfter(daily, TimeUnit.HOURS.toMillis(25));

        Bitmap shown = Ui.await(ShadowWallpaper::lockScreen);
        // Only the centre pixel is sampled, so scaling or cropping does not matter as long as the
        // picture covers the middle.
        assertEquals(Color.rgb(0x1E, 0x90, 0xFF), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
        // Null means the home screen was never set: the picture went to the lock screen only.
        assertNull(ShadowWallpaper.homeScreen());
    }

    /**
     * Fills a 64x48 RGB image with one colour and encodes it as PNG bytes; because every pixel is
     * equal, any sample point reads rgb.
     */
    private static byte[] png(int rgb) throws Exception {
        BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 48; y++) {
                picture.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", out);
        return out.toByteArray();
    }
}
