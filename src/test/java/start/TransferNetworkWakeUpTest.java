/*
 * Takes a camera picture while offline, then waits until WorkManager holds a TransferNetworkWakeUp
 * spec that requires a connected network. After checking that nothing reached the server, it
 * restores the network and runs that work. The test then waits for the upload and compares its
 * bytes with the picture's. Finally it polls the work's info until it finishes and expects
 * SUCCEEDED. The spec found early is reused both to run the work and to look up its final state by
 * id.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.model.WorkSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.UUID;

import server.ProductServer;
import server.UploadEndpoints;

/**
 * Offline, a new picture can't be uploaded; the upload trigger asks the system to wake the
 * app once connected (TransferNetworkWakeUp, needing a network). The network comes back, the system runs it, and the
 * pending upload resumes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TransferNetworkWakeUpTest {

    @Test
    public void thePendingUploadResumesWhenTheNetworkComesBack() throws Exception {
        ProductServer.start().addAccount("nora", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        // Media read permissions let the app see the camera picture that DeviceMedia supplies.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();
        SignedIn.logIn("nora", "secret");
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The network goes down before the picture is taken, so its upload cannot start.
        UploadNotificationTest.setNetwork(app, connectivity, NetworkInfo.State.DISCONNECTED);
        byte[] bytes = "a jpeg from the camera".getBytes("UTF-8");
        UploadTest.takeCameraPicture(app, "IMG_0001.jpg", bytes);

        // The predicate takes only a spec that needs a connected network; a spec with the same
        // name but without that constraint is passed over.
        WorkSpec wakeUp = Work.await("TransferNetworkWakeUp",
                spec -> spec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED);
        // Nothing may reach the server while the device is offline.
        assertTrue(UploadEndpoints.uploadsOf("nora").isEmpty());
        // The network is restored before the work runs.
        UploadNotificationTest.setNetwork(app, connectivity, NetworkInfo.State.CONNECTED);
        Work.runAfter(wakeUp, 0);

        // Returns the first upload once the server lists any; null keeps await polling.
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("nora").isEmpty() ? null
                : UploadEndpoints.uploadsOf("nora").get(0));
        System.out.println("uploaded once online: " + upload.name + " " + upload.bytes.length + " bytes");
        // The uploaded bytes must equal the bytes of the picture taken.
        assertArrayEquals(bytes, upload.bytes);
        WorkInfo woken = Ui.await(() -> {
            try {
                // A WorkSpec keeps its id as the string form of the work's UUID; get() blocks
                // until the info is available.
                WorkInfo info = WorkManager.getInstance(app).getWorkInfoById(UUID.fromString(wakeUp.id)).get();
                // isFinished is true for SUCCEEDED, FAILED and CANCELLED, so the assertion below
                // tells those apart.
                return info.getState().isFinished() ? info : null;
            } catch (Exception e) {
                // get() throws checked exceptions that a Supplier cannot throw, so they are
                // wrapped in an AssertionError.
                throw new AssertionError(e);
            }
        });
        assertEquals(WorkInfo.State.SUCCEEDED, woken.getState());
    }
}
