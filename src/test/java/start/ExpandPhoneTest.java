package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.work.media.SaveMetadataWorker;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.storage.Record;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.awt.Color;
import java.io.File;
import java.util.List;

import app.mediametadata.MediaMetadataUtils;
import server.UploadEndpoints;

/** Free device space: a screenshot backed up to the cloud is deleted from the device from the expand phone screen. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class ExpandPhoneTest {

    @Test
    public void theBackedUpScreenshotIsDeletedFromTheDevice() throws Exception {
        backedUpScreenshots("fern", Color.RED);

        Activity screen = SignedIn.open(Controller.ScreenID.EXPAND_PHONE_SCREEN_ID);
        TextView clearText = Ui.await(() -> {
            TextView text = screen.findViewById(R.id.expandphone_clear_txt);
            return text != null && text.isShown() ? text : null;
        });
        assertEquals("Space you can free up", clearText.getText().toString());

        screen.findViewById(R.id.expandphone_clear_button).performClick();
        ShadowActivity.IntentSenderRequest consent = Ui.await(() -> shadowOf(screen).getLastIntentSenderRequest());
        File picture = new File(Environment.getExternalStorageDirectory(), "Pictures/Screenshots/IMG_0001.jpg");
        assertTrue(picture.exists());
        // The app asks the user (the system's consent screen) to delete the backed-up picture.
        assertEquals(List.of(Uri.parse("content://media/external/images/media/1")), DeviceMedia.deleteRequest());
        DeviceMedia.consentToDelete();
        shadowOf(screen).callOnActivityResult(consent.requestCode, Activity.RESULT_OK, null);

        TextView performed = Ui.await(() -> {
            TextView text = screen.findViewById(R.id.expandphone_cleanup_performed_txt);
            return text != null && text.isShown() ? text : null;
        });
        assertEquals("Space freed up", performed.getText().toString());
        assertFalse(picture.exists());
        // The app's record of the picture no longer points at the device's copy.
        Record item = MediaMetadataUtils.findItemByKey(1L, Controller.getInstance().getTaskQueue().getSourceById(2048).getTable());
        assertEquals("", MediaMetadataUtils.getItemUri(item));
    }

    /** The user's screenshots are uploaded (auto upload of the Screenshots folder) and, once the server wakes the device, in sync. */
    static void backedUpScreenshots(String user, Color... colors) throws Exception {
        Ui.connectNetwork();
        Browse.galleryWithScreenshots(user, "secret", colors);
        Ui.await(() -> UploadEndpoints.uploadsOf(user).size() >= colors.length ? Boolean.TRUE : null);
        // The server wakes the device after the upload: the refresh saves the item's metadata (SaveMetadataWorker),
        // and the item is then in sync.
        MediaSyncTest.wakeUp();
        WorkManager work = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        Ui.await(() -> {
            try {
                List<WorkInfo> saves = work.getWorkInfosByTag(SaveMetadataWorker.class.getName()).get();
                return !saves.isEmpty() && saves.get(0).getState().isFinished() ? Boolean.TRUE : null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }
}
