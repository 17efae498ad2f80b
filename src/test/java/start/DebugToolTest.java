/*
 * Signs in, opens the settings screen and sends ten down/up touch pairs to the "Log level" view,
 * then checks that the app asked to start the debug tool activity. The test launches that activity
 * itself, clicks the "Get device id" entry of its list and expects the latest toast to equal the
 * device id that the configuration loads. The helpers open and position are package-private and
 * static, so other tests in the package can call them.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

/**
 * Ten taps on the log header of the settings open the debug tool; its list shows the debug options, and
 * "Get device id" shows the device's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class DebugToolTest {

    @Test
    public void tenTapsInTheSettingsOpenTheDebugTool() throws Exception {
        Activity main = SignedIn.mainScreen("dave", "secret");
        Activity debugTool = open(main);

        ListView options = debugTool.findViewById(R.id.actdebugtool_list);
        int deviceId = position(options.getAdapter(), "Get device id");
        // With a null view the click still carries the position and the adapter's row id, which is
        // what the list's item click listener receives.
        options.performItemClick(null, deviceId, options.getAdapter().getItemId(deviceId));
        // The wait returns the text of the latest toast that has been shown, which must be the id
        // itself with nothing around it.
        String shown = await(() -> ShadowToast.getTextOfLatestToast());
        assertEquals(Controller.getInstance().getConfiguration().loadDeviceId(), shown);
    }

    /** Ten taps on the log header of the settings: the debug tool that opens. */
    static Activity open(Activity main) throws Exception {
        Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        // Clears the starts recorded so far, such as the settings screen's own start, so that the
        // next started activity read below is the one the taps cause.
        shadowOf(main.getApplication()).clearNextStartedActivities();
        View logHeader = Ui.withText(settings.getWindow().getDecorView(), "Log level");
        // Each pass sends a down and an up at the same instant at (0, 0), so the view sees ten
        // quick taps in a row.
        for (int tap = 0; tap < 10; tap++) {
            long now = SystemClock.uptimeMillis();
            logHeader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            logHeader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // Waits until the application records a newly started activity.
        Intent toDebugTool = await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(AndroidDebugToolScreen.class.getName(), toDebugTool.getComponent().getClassName());
        // The intent is only checked; the debug tool activity is created here by StartRunner with
        // no extras.
        return StartRunner.run(AndroidDebugToolScreen.class.getName(), Collections.emptyMap(), 30_000);
    }

    /**
     * Matches on the item's toString and returns the first position whose text equals the title.
     */
    static int position(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i).toString())) {
                return i;
            }
        }
        // A missing title fails the test with the title in its message, rather than letting a
        // position of -1 reach the click.
        throw new AssertionError("No option " + title);
    }
}
