package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.TimeUnit;

import server.ProductServer;
import server.UploadEndpoints;

/**
 * The server refuses an upload (a server error); the engine keeps the picture as failed and
 * asks UploadRetryWorker to run in 10 minutes; when it does, the queue starts over and the picture reaches the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class UploadRetryTest {

    @Test
    public void aRefusedUploadIsRetriedLater() throws Exception {
        byte[] bytes = refusedCameraPicture("rita");

        WorkSpec retry = Work.await("UploadRetryWork", spec -> spec.initialDelay == TimeUnit.MINUTES.toMillis(10));
        Thread.sleep(2000);
        assertTrue(UploadEndpoints.uploadsOf("rita").isEmpty());
        Work.runAfter(retry, TimeUnit.MINUTES.toMillis(10));

        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("rita").isEmpty() ? null
                : UploadEndpoints.uploadsOf("rita").get(0));
        System.out.println("uploaded after retry: " + upload.name + " " + upload.bytes.length + " bytes");
        assertArrayEquals(bytes, upload.bytes);
    }

    /** The user logs in and takes a picture with the camera, whose upload the server refuses once; returns its bytes. */
    static byte[] refusedCameraPicture(String user) throws Exception {
        ProductServer.start().addAccount(user, "secret");
        UploadEndpoints.refuse(1);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();
        SignedIn.logIn(user, "secret");
        byte[] bytes = "a jpeg from the camera".getBytes("UTF-8");
        UploadTest.takeCameraPicture(app, "IMG_0001.jpg", bytes);
        return bytes;
    }
}
