package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import server.UploadEndpoints;
import uk.co.markormesher.android_fab.FloatingActionButton;

import java.awt.Color;
import java.io.OutputStream;

/**
 * In the build whose gallery offers the camera (values-mcc050) the user taps the
 * gallery's "+", "Take photo"; the camera app takes the picture into the uri the app gave, and the app imports it,
 * tells so and backs it up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc050")
public class TakePhotoTest {

    @Test
    public void thePhotoTakenIsImportedAndUploaded() throws Exception {
        // As on a device (Robolectric keeps them apart): the public Pictures folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        RecyclerView grid = Browse.galleryWithScreenshots("tina", "secret", Color.RED);
        Activity main = Browse.activityOf(grid);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ui.await(() -> {
            FloatingActionButton fab = Browse.find(main.getWindow().getDecorView(), FloatingActionButton.class);
            return fab != null && fab.hasOnClickListeners() ? fab : null;
        }).performClick();
        Dialog sheet = Ui.await(() -> Browse.latestDialog() != null && Browse.latestDialog().isShowing() ? Browse.latestDialog() : null);
        sheet.findViewById(R.id.menu_take_photo_layout).performClick();

        // The camera app is asked to take a picture into the app's file.
        ShadowActivity.IntentForResult camera = Ui.await(() -> shadowOf(main).getNextStartedActivityForResult());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        System.out.println("camera: " + camera.intent + " " + output);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals("com.ethiotelecom.androidsync.fileprovider", output.getAuthority());
        byte[] photo = ScanDocumentTest.jpeg(ScanDocumentTest.page());
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // The app imports it and backs it up, and its note offers to show it.
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("tina").stream()
                .filter(u -> u.bytes.length == photo.length).findFirst().orElse(null));
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name);
        View note = Ui.await(() -> Ui.withText(main.getWindow().getDecorView(), "Photo added to your gallery"));
        assertEquals(View.VISIBLE, Ui.withText(note.getRootView(), "View").getVisibility());
        assertArrayEquals(photo, upload.bytes);
    }
}
