package start;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.Color;
import java.util.List;

/**
 * Feature hints in turn: in the build that warns when the phone runs low on space (values-mcc040, the
 * expand phone alert on), once a backed-up picture is still on the device, the hints work posts the free-up-space
 * hint (AutoStartController) in its turn.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc040")
public class FreeUpSpaceHintTest {

    @Test
    public void aBackedUpPictureOnTheDeviceBringsTheFreeUpSpaceHint() throws Exception {
        TvPanelTest.dayTime();
        // The phone has room (8 GB free, checked at the app's start); two backed-up screenshots (over the 1 kB that
        // the build's space saver counts) are still on it.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 4_000_000, 2_000_000, 2_000_000);
        ExpandPhoneTest.backedUpScreenshots("hana", Color.RED, Color.BLUE);
        List<String> hints = FeatureHintsTest.hints(3);
        System.out.println("hints: " + hints);
        // After the TV panel's and the operator's hints: the room the backed-up pictures take (their 1.3 kB).
        assertEquals("Android Sync / Free up 1.3 KB on this phone", hints.get(2));
    }
}
