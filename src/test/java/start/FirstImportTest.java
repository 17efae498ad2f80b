package start;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import server.PlanEndpoints;
import server.ProductServer;
import server.UploadEndpoints;

/**
 * The user picks the standard backup mode; as the free plan is limited, BackupImporter's
 * first import is the smart one: the newest camera pictures that fit 80% of the quota (less what is used) go up.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class FirstImportTest {

    @Test
    public void theStandardModeBacksUpTheNewestPicturesThatFitTheBudget() throws Exception {
        ProductServer.start().addAccount("fred", "secret");
        DeviceMedia.install();
        DeviceMedia.addCameraPicture("IMG_0001.jpg", new byte[3000]);
        Thread.sleep(1100);
        DeviceMedia.addCameraPicture("IMG_0002.jpg", new byte[2000]);
        // Room left in the smart share: 2500 bytes, the newest picture fits, the older one not.
        PlanEndpoints.used.put("fred", (long) (5 * PlanEndpoints.GB * 0.8) - 2500);
        Browse.grantMediaAccess();
        Browse.logInToMainScreen("fred", "secret");
        FragmentActivity select = (FragmentActivity) SignedIn.open(Controller.ScreenID.SELECT_DEVICE_BACKUP_SCREEN_ID);
        TextView quota = select.findViewById(R.id.select_device_backup_quota);
        Ui.await(() -> quota.getText().toString().contains("GB") ? Boolean.TRUE : null);
        System.out.println("backup mode: " + StartRunner.visibleTexts(select));

        select.findViewById(R.id.select_device_backup_option_standard).performClick();
        select.findViewById(R.id.fragment_select_device_backup_continue_button).performClick();

        UploadEndpoints.Upload upload = Ui.await(() -> UploadEndpoints.uploadsOf("fred").isEmpty() ? null
                : UploadEndpoints.uploadsOf("fred").get(0));
        Thread.sleep(3000);
        System.out.println("uploaded: " + UploadEndpoints.uploadsOf("fred").size() + " " + upload.name);
        assertEquals("IMG_0002.jpg", upload.name);
        assertEquals(1, UploadEndpoints.uploadsOf("fred").size());
    }
}
