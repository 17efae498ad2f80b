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

import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.BackgroundEndpoints;
import server.DataEndpoints;
import server.ProductServer;
import server.StartEndpoints;
import server.UploadEndpoints;

/**
 * On-device tagging: a brand with client tagging on (res/values-mcc321), a server with it on and a user
 * with scene tagging on; the camera picture that UploadWorker uploads is handed to ClientSingleTaggingWorker,
 * which labels it on the device and saves its tags on the server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc321")
public class TaggingTest {

    @After
    public void serverDefault() {
        StartEndpoints.switches.clear();
    }

    @Test
    public void anUploadedPictureIsTagged() throws Exception {
        UploadEndpoints.Upload upload = uploadWithTaggingOn(ProductServer.start().addAccount("tom", "secret"), "IMG_0003.jpg");
        // The system's job scheduler starts the work queued for the picture (the network is there).
        Work.runAfter(Work.await("com.gallavio.android.tagging.single.ClientSingleTaggingWorker", spec -> true), 0);
        Map<Long, List<String>> tags = BackgroundEndpoints.tagsOf("tom");
        List<String> saved = Ui.await(() -> tags.get(Long.parseLong(upload.id)));
        System.out.println("tags of " + upload.name + ": " + saved);
        // The labeler's stand-in (no ML model) recognizes nothing in a picture.
        assertEquals(Collections.emptyList(), saved);
    }

    /**
     * Client tagging on at the server and for the user (scene tagging), who logs in and takes a camera picture;
     * returns the picture's upload, once UploadWorker has made it.
     */
    static UploadEndpoints.Upload uploadWithTaggingOn(ProductServer.Account user, String picture) throws Exception {
        StartEndpoints.switches.put("client-tagging.enabled", true);
        DataEndpoints.addFeature(user, "tagging", "active");
        return uploadCameraPicture(user, picture);
    }

    /** The user logs in and takes a camera picture; returns the picture's upload, once UploadWorker has made it. */
    static UploadEndpoints.Upload uploadCameraPicture(ProductServer.Account user, String picture) throws Exception {
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();

        SignedIn.logIn(user.userId, user.password);
        UploadTest.takeCameraPicture(app, picture, "a jpeg from the camera".getBytes("UTF-8"));
        return Ui.await(() -> UploadEndpoints.uploadsOf(user.userId).isEmpty() ? null
                : UploadEndpoints.uploadsOf(user.userId).get(0));
    }
}
