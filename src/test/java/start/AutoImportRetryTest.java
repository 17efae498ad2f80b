package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ProductServer;

/**
 * UploadTest's way in: the camera's new picture is still being written (empty) when the import looks;
 * the image import skips it for now and asks for the import work to run again (AutoImportWorker's retry).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AutoImportRetryTest {

    @Test
    public void aPictureStillBeingWrittenBringsTheImportBack() throws Exception {
        ProductServer.start().addAccount("uwe", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();
        SignedIn.logIn("uwe", "secret");

        UploadTest.takeCameraPicture(app, "IMG_0001.jpg", new byte[0]);

        WorkManager work = WorkManager.getInstance(app);
        WorkInfo ran = Ui.await(() -> {
            try {
                for (WorkInfo info : work.getWorkInfosByTag("AutoImportWork:" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI).get()) {
                    // after its run: done (SUCCEEDED), or asked to run again (back to ENQUEUED)
                    if (info.getRunAttemptCount() > 0 && info.getState() != WorkInfo.State.RUNNING) {
                        return info;
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });
        System.out.println("import work: " + ran.getState() + ", attempts " + ran.getRunAttemptCount());
        assertEquals(WorkInfo.State.ENQUEUED, ran.getState());
    }
}
