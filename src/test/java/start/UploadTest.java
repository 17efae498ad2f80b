package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ProductServer;
import server.UploadEndpoints;

/** After login the auto import finds the new camera picture and UploadWorker uploads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class UploadTest {

    @Test
    public void aNewCameraPictureIsUploadedAfterLogin() throws Exception {
        ProductServer.start().addAccount("ulla", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();

        SignedIn.logIn("ulla", "secret");

        byte[] bytes = "a jpeg from the camera".getBytes("UTF-8");
        takeCameraPicture(app, "IMG_0001.jpg", bytes);

        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("ulla").isEmpty() ? null
                : UploadEndpoints.uploadsOf("ulla").get(0));
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name + " " + upload.bytes.length + " bytes");
        assertEquals("picture", upload.mediaType);
        assertArrayEquals(bytes, upload.bytes);
    }

    /** After the import that followed login, the camera takes a picture and the content-triggered import finds it. */
    static void takeCameraPicture(Application app, String name, byte[] bytes) throws Exception {
        // The import after login stores the time it looked; a picture taken after it is new. The app's start and
        // the login each queue a look at both collections (AppInitializer.initAutoImport): all four have run.
        WorkManager work = WorkManager.getInstance(app);
        String trigger = "AutoImportWork:" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Ui.await(() -> finished(work, "AutoImportWork", 4) ? Boolean.TRUE : null);
        Thread.sleep(1100);
        // A brand with automatic import on (this brand's default, config_start.xml, is off).
        Controller.getInstance().getConfiguration().setAutomaticImportEnabled(true);
        DeviceMedia.addCameraPicture(name, bytes);
        // The system's job scheduler stand-in: the images collection changed, so the content-URI
        // triggered import work runs, as SystemJobService starts it (once the app has queued it).
        Ui.await(() -> {
            boolean started = false;
            try {
                for (WorkInfo info : work.getWorkInfosByTag(trigger).get()) {
                    if (info.getState() == WorkInfo.State.ENQUEUED) {
                        WorkManagerImpl.getInstance(app).startWork(
                                new StartStopToken(new WorkGenerationalId(info.getId().toString(), 0)));
                        started = true;
                    }
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return started ? Boolean.TRUE : null;
        });
    }

    /** Whether the import work that runs at once (no content trigger), at least that many, has all finished. */
    static boolean finished(WorkManager work, String tag, int atLeast) {
        try {
            int queued = 0;
            for (WorkInfo info : work.getWorkInfosByTag(tag).get()) {
                if (!info.getTags().contains("AutoImportWork:" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                        && !info.getTags().contains("AutoImportWork:" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI)) {
                    queued++;
                    if (!info.getState().isFinished()) {
                        return false;
                    }
                }
            }
            return queued >= atLeast;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
