package start;

import static org.junit.Assert.assertEquals;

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
 * On-device face counting: a brand with client face detection on (res/values-mcc322: its remote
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
        StartEndpoints.switches.put("face-recognition.enable", true);
        UploadEndpoints.Upload upload = TaggingTest.uploadCameraPicture(ProductServer.start().addAccount("fay", "secret"), "IMG_0002.jpg");
        // The system's job scheduler starts the work queued for the picture (the network is there).
        Work.runAfter(Work.await("com.gallavio.android.facedetection.ClientFaceDetectionWorker", spec -> true), 0);
        Map<Long, Integer> faces = BackgroundEndpoints.facesOf("fay");
        Integer count = Ui.await(() -> faces.get(Long.parseLong(upload.id)));
        System.out.println("faces of " + upload.name + ": " + count);
        // The platform's detector (the ML stand-in's) finds no face in this picture.
        assertEquals(Integer.valueOf(0), count);
    }
}
