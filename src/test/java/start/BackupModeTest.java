package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import server.ProductServer;
import server.UploadEndpoints;

import java.awt.Color;

/**
 * The user picks the custom backup mode, backs up a device folder's pictures by hand in the manual
 * backup screen, and the app goes on to its home screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class BackupModeTest {

    @Test
    public void theCustomModeBacksUpThePicturesPickedByHand() throws Exception {
        ProductServer.start().addAccount("gina", "secret");
        DeviceMedia.install().addPicture("Pictures/Trips", "IMG_0001.jpg", Color.PINK);
        Browse.grantMediaAccess();
        Browse.logInToMainScreen("gina", "secret");
        FragmentActivity select = (FragmentActivity) SignedIn.open(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);
        System.out.println("backup mode: " + StartRunner.visibleTexts(select));

        // The user picks the custom mode and continues: the manual backup screen opens.
        select.findViewById(R.id.select_device_backup_option_custom).performClick();
        assertEquals(true, ((RadioButton) select.findViewById(R.id.select_device_backup_option_custom_radio_button)).isChecked());
        select.findViewById(R.id.fragment_select_device_backup_continue_button).performClick();
        ShadowActivity.IntentForResult toBackup = Ui.await(() -> shadowOf(select).getNextStartedActivityForResult());
        System.out.println("manual backup: " + toBackup.intent);
        FragmentActivity backup = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(toBackup.intent.getComponent().getClassName()).asSubclass(Activity.class),
                toBackup.intent).setup().get();

        // It lists the device's folders; the user opens "Trips", selects all its pictures and uploads them.
        View trips = Ui.await(() -> Ui.withText(backup.getWindow().getDecorView(), "Trips"));
        System.out.println("folders: " + StartRunner.visibleTexts(backup));
        Browse.find(backup.getWindow().getDecorView(), RecyclerView.class).findContainingItemView(trips).performClick();
        Ui.await(() -> shadowOf(backup).clickMenuItem(R.id.menu_manual_backup_select_all) ? Boolean.TRUE : null);
        System.out.println("selected: " + backup.getTitle());
        Ui.await(() -> shadowOf(backup).clickMenuItem(R.id.menu_manual_backup_upload) && backup.isFinishing()
                ? Boolean.TRUE : null);
        System.out.println("backed up: " + shadowOf(backup).getResultCode() + " " + shadowOf(backup).getResultIntent());
        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("gina").isEmpty() ? null
                : UploadEndpoints.uploadsOf("gina").get(0));
        System.out.println("uploaded: " + upload.mediaType + " " + upload.name);

        // Back on the backup mode screen the custom choice is taken and the app goes on to its home screen.
        shadowOf(select).receiveResult(toBackup.intent, shadowOf(backup).getResultCode(), shadowOf(backup).getResultIntent());
        Intent next = Ui.await(() -> shadowOf(select.getApplication()).getNextStartedActivity());
        System.out.println("next: " + next);
        assertEquals(AndroidMainScreen.class.getName(), next.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, shadowOf(backup).getResultCode());
        assertEquals("IMG_0001.jpg", upload.name);
    }
}
