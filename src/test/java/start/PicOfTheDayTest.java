package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.alvelin.ui.POTDPreviewActivity;
import com.gallavio.android.activities.view.GallavioSubsamplingScaleImageView;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.io.File;

import app.mediametadata.MediaMetadataUtils;

/**
 * Issue 5, picture of the day: with a picture on the device, the signed-in user opens the picture
 * of the day (as its gallery card does, by screen id); it shows the day's picture, made from the
 * device picture, and saving it puts it in the gallery.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PicOfTheDayTest {

    @Test
    public void thePictureOfTheDayIsShownAndSaved() throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install().addPicture("DCIM/Camera", "IMG_0002.jpg", Color.BLUE);
        SignedIn.mainScreen("pol", "secret");
        WorkManager work = WorkManager.getInstance(app);
        Ui.await(() -> galleryPictures() > 0 ? Boolean.TRUE : null);
        int before = galleryPictures();

        Activity preview = SignedIn.open(Controller.ScreenID.POTD_PREVIEW_SCREEN_ID);
        assertEquals(POTDPreviewActivity.class, preview.getClass());
        GallavioSubsamplingScaleImageView image = preview.findViewById(R.id.openitem_image);
        Ui.await(() -> image.hasImage() ? image : null);
        System.out.println("pic of the day: " + StartRunner.visibleTexts(preview));
        StartRunner.savePng(preview, new File("target/potd.png"));

        assertTrue(shadowOf(preview).clickMenuItem(R.id.menuid_local_pic_of_the_day_import));
        Ui.await(() -> galleryPictures() > before ? Boolean.TRUE : null);
        System.out.println("gallery pictures: " + before + " -> " + galleryPictures());
    }

    private static int galleryPictures() {
        return MediaMetadataUtils.findItemsByColumn("media_type", "picture",
                Controller.getInstance().getTaskQueue().getPlugin(2048).getMetadataTable()).size();
    }
}
