package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import androidx.test.core.app.ApplicationProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

import server.BackgroundEndpoints;
import server.ProductServer;
import server.StartEndpoints;
import server.UploadEndpoints;

/**
 * Issue 8, on-device face counting: a brand with client face detection on (res/values-mcc322: its remote
 * default and the server feature it uses) and a server
 * with face recognition on; the camera picture that UploadWorker uploads is handed to ClientFaceDetectionWorker,
 * which counts its faces on the device and marks the count on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc322")
public class FaceCountTest {

    @After
    public void serverDefault() {
        StartEndpoints.switches.clear();
    }

    @Test
    public void anUploadedPictureHasItsFacesCounted() throws Exception {
        ProductServer.start().addAccount("fay", "secret");
        StartEndpoints.switches.put("face-recognition.enable", true);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();

        SignedIn.logIn("fay", "secret");
        UploadTest.takeCameraPicture(app, "IMG_0002.jpg", "a jpeg from the camera".getBytes("UTF-8"));

        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("fay").isEmpty() ? null
                : UploadEndpoints.uploadsOf("fay").get(0));
        // The system's job scheduler starts the work queued for the picture (the network is there).
        Work.runAfter(Work.await("com.gallavio.android.facedetection.ClientFaceDetectionWorker", spec -> true), 0);
        Map<Long, Integer> faces = BackgroundEndpoints.facesOf("fay");
        Integer count = Ui.await(() -> faces.get(Long.parseLong(upload.id)));
        System.out.println("faces of " + upload.name + ": " + count);
        // The platform's detector (the ML stand-in's) finds no face in this picture.
        assertEquals(Integer.valueOf(0), count);
    }
}
