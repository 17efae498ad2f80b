/*
 * Signs lena in, opens the settings, checks that the lock screen picture toggle starts off, turns
 * it on and presses back. The test then polls WorkManager until the unique work named
 * LockScreenUniqueWorkName exists and checks that its first entry is enqueued. Finally it reopens
 * the settings to see that the toggle is still on.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static start.Ui.await;

import android.app.Activity;
import android.widget.CompoundButton;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ethiotelecom.androidsync.R;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * In the settings the user turns the lock screen picture on and leaves; the setting is kept (the settings
 * show it on when opened again) and the daily lock screen picture change is scheduled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LockScreenPictureTest {

    @Test
    public void theUserTurnsTheLockScreenPictureOn() throws Exception {
        Activity main = SignedIn.mainScreen("lena", "secret");
        Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        System.out.println("settings: " + StartRunner.visibleTexts(settings));
        assertNotNull(Ui.withText(settings.getWindow().getDecorView(), "Lock screen picture"));
        CompoundButton toggle = settings.findViewById(R.id.settingsadvanced_lockScreenBackgroundbt);
        // The toggle starts off, so its later checked state can only come from this test's click.
        assertFalse(toggle.isChecked());

        toggle.performClick();
        // Back is pressed before the work is looked up, so the check covers the state left after
        // leaving the screen.
        settings.onBackPressed();
        assertTrue(settings.isFinishing());

        // An empty list means nothing is scheduled yet, so null keeps the wait going; a failing
        // future is rethrown as an AssertionError, which fails the test.
        List<WorkInfo> work = await(() -> {
            try {
                List<WorkInfo> infos = WorkManager.getInstance(main).getWorkInfosForUniqueWork("LockScreenUniqueWorkName").get();
                return infos.isEmpty() ? null : infos;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        Activity again = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        // A fresh settings screen reads the stored value, so a checked toggle shows that the
        // setting was kept.
        assertTrue(((CompoundButton) again.findViewById(R.id.settingsadvanced_lockScreenBackgroundbt)).isChecked());
    }
}
