/*
 * Builds the path a picture takes when another app shares it: a server account, granted media read
 * permissions and an installed device media store with one camera picture, then a signed-in user.
 * An ACTION_SEND intent for that picture is resolved through the package manager, so the
 * manifest's filter must route it to AndroidReceiveShare, and that activity is launched with it.
 * The test waits for the activity to finish and then, separately, for the server to record an
 * upload, whose type and bytes must match.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.test.core.app.ApplicationProvider;

import com.gallavio.android.activities.AndroidReceiveShare;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.ProductServer;
import server.UploadEndpoints;

/** A picture another app shares (ACTION_SEND) reaches the share screen and is uploaded. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ReceiveShareTest {

    @Test
    public void aPictureSharedFromAnotherAppIsUploaded() throws Exception {
        ProductServer.start().addAccount("sara", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        // Granted before any screen starts, so the share screen finds the permissions already held
        // and shows no prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();

        SignedIn.logIn("sara", "secret");

        // Another app (a gallery) shares one of the device's pictures.
        byte[] bytes = "a shared jpeg".getBytes("UTF-8");
        DeviceMedia.addCameraPicture("IMG_0002.jpg", bytes);
        // The URI ends in row "1", which assumes the picture added just above is the first item of
        // the freshly installed device media.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"));
        // Resolving instead of naming the class checks the manifest's intent filter for image/jpeg
        // ACTION_SEND.
        ResolveInfo handler = app.getPackageManager().resolveActivity(send, 0);
        assertEquals(AndroidReceiveShare.class.getName(), handler.activityInfo.name);
        // The flag mirrors a launch that comes from outside the app's own task.
        send.setClassName(app, handler.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity share = Robolectric.buildActivity(AndroidReceiveShare.class, send).setup().get();

        // Finishing alone does not prove the upload landed, so the server is polled on its own
        // below.
        Ui.await(() -> share.isFinishing() ? Boolean.TRUE : null);
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("sara").isEmpty() ? null
                : UploadEndpoints.uploadsOf("sara").get(0));
        System.out.println("shared and uploaded: " + upload.mediaType + " " + upload.name + " " + upload.bytes.length + " bytes");
        assertEquals("picture", upload.mediaType);
        // Compares byte for byte, so any re-encoding or truncation of the shared picture fails
        // here.
        assertArrayEquals(bytes, upload.bytes);
    }
}
