package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;
import com.gallavio.transfer.upload.PendingUploadRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.ProductServer;
import server.UploadEndpoints;

/**
 * The user backs up over Wi-Fi only, so a new camera picture waits on mobile data; in the settings the user picks
 * Wi-Fi and mobile: the app says that items are uploading, "Continue" changes the setting (kept when the settings
 * close) and the waiting picture is uploaded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BandwidthSaverTest {

    @Test
    public void theUserAllowsMobileDataWhileAnItemWaits() throws Exception {
        ProductServer.start().addAccount("bea", "secret");
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        DeviceMedia.install();
        SignedIn.logIn("bea", "secret");
        WorkManager work = WorkManager.getInstance(app);
        await(() -> UploadTest.finished(work, "AutoImportWork", 1) ? Boolean.TRUE : null);

        Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        choose(settings, 0);
        settings.onBackPressed();
        System.out.println("bandwidth saver: " + Controller.getInstance().getConfiguration().getBandwidthSaverStatus());

        UploadTest.takeCameraPicture(app, "IMG_0002.jpg", "a jpeg from the camera".getBytes("UTF-8"));
        PendingUploadRepository pending = PendingUploadRepository.getInstance(app);
        await(() -> pending.getCount().blockingFirst() > 0 ? Boolean.TRUE : null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("pending: " + pending.getCount().blockingFirst() + " uploaded: " + UploadEndpoints.uploadsOf("bea").size());
        assertTrue(UploadEndpoints.uploadsOf("bea").isEmpty());

        Activity again = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        choose(again, 1);
        AlertDialog dialog = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        System.out.println("dialog: " + message);
        assertEquals("1 item is uploading. It will go on over mobile data too. Continue?", message);
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        again.onBackPressed();
        assertEquals(2, Controller.getInstance().getConfiguration().getBandwidthSaverStatus());
        await(() -> UploadEndpoints.uploadsOf("bea").isEmpty() ? null : Boolean.TRUE);
    }

    /** Picks the option at the given place of the settings' bandwidth saver list, once the list has been laid out. */
    static void choose(Activity settings, int position) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Spinner spinner = settings.findViewById(R.id.settings_spibandwidthsaver);
        spinner.setSelection(position);
        settle();
    }

    /** Lets the main thread and the app's background threads (the upload count the view waits for) run for a second. */
    private static void settle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
