package start;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.PowerManager;

import com.gallavio.android.AndroidLocalization;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The auto-import troubleshooting dialog: with automatic import on, the phone's battery saver turns on while
 * the main screen shows; the screen tells the user that the battery saver holds the import back (the battery saver
 * dialog of TroubleshootingDialogController).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class AutoImportTroubleTest {

    @Test
    public void theBatterySaverBringsTheTroubleshootingDialog() throws Exception {
        Activity main = SignedIn.mainScreen("tim", "secret");
        Controller.getInstance().getConfiguration().setAutomaticImportEnabled(true);

        PowerManager power = main.getSystemService(PowerManager.class);
        shadowOf(power).setIsPowerSaveMode(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));

        String title = new AndroidLocalization(main).getString("autoimport_troubleshooting_dialog_battery_saver_title");
        Dialog dialog = Ui.await(() -> {
            ShadowLooper.idleMainLooper();
            Dialog shown = Browse.latestDialog();
            return shown != null && shown.isShowing() ? shown : null;
        });
        assertNotNull(Ui.withText(dialog.getWindow().getDecorView(), title));
    }
}
