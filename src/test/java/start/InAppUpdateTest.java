/*
 * Replaces the Play Core factory with a shadow that hands out a FakeAppUpdateManager, set to
 * report a newer version (13) and 9 days of staleness. The test opens the settings screen, taps
 * the "Log level" header ten times to start the debug tool and runs that tool. It picks "Get
 * in-app update info" there and checks that the dialog shown repeats the fake's answers. The
 * static store must be set before the app first asks the factory for a manager.
 */
package start;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidDebugToolScreen;
import com.gallavio.client.controller.Controller;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The debug tool's "Get in-app update info" asks the store's update service (Play Core's own
 * FakeAppUpdateManager, set to a newer version available) and shows what it answered.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, shadows = InAppUpdateTest.ShadowAppUpdateManagerFactory.class)
public class InAppUpdateTest {

    /** Test only: the store's update service is Play Core's fake, which the test sets. */
    @Implements(AppUpdateManagerFactory.class)
    public static class ShadowAppUpdateManagerFactory {
        /**
         * Shared between the test and the shadow; it stays null until the test assigns it.
         */
        static FakeAppUpdateManager store;

        /**
         * Replaces the real factory method, so each call, whatever its context, gets the one fake.
         */
        @Implementation
        protected static AppUpdateManager create(Context context) {
            return store;
        }
    }

    @Test
    public void theDebugToolShowsThatAnUpdateIsAvailable() throws Exception {
        ShadowAppUpdateManagerFactory.store = new FakeAppUpdateManager(RuntimeEnvironment.getApplication());
        // 13 is the version code the fake reports as available.
        ShadowAppUpdateManagerFactory.store.setUpdateAvailable(13);
        // The dialog is expected to show these 9 days back as "Staleness days: 9".
        ShadowAppUpdateManagerFactory.store.setClientVersionStalenessDays(9);
        Activity main = SignedIn.mainScreen("dave", "secret");
        Activity settings = SignedIn.open(Controller.ScreenID.SETTINGS_SCREEN_ID);
        View logHeader = Ui.withText(settings.getWindow().getDecorView(), "Log level");
        // Each of the ten taps is an ACTION_DOWN and ACTION_UP pair sent at the same instant at
        // the view's origin.
        for (int tap = 0; tap < 10; tap++) {
            long now = SystemClock.uptimeMillis();
            logHeader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
            logHeader.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
        }
        // The taps have to start an activity; its intent is only awaited, and the tool itself is
        // launched on the next line.
        await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        Activity debugTool = StartRunner.run(AndroidDebugToolScreen.class.getName(), Collections.emptyMap(), 30_000);

        ListView options = debugTool.findViewById(R.id.actdebugtool_list);
        // The option is found by its title rather than by a fixed position.
        int updateInfo = position(options.getAdapter(), "Get in-app update info");
        // No row view is needed for the click.
        options.performItemClick(null, updateInfo, options.getAdapter().getItemId(updateInfo));
        // The cast expects an AppCompat AlertDialog; any other dialog type fails here with a
        // ClassCastException.
        AlertDialog dialog = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(shown, shown.contains("Update available: true"));
        assertTrue(shown, shown.contains("Staleness days: 9"));
    }

    /**
     * Returns the first adapter position whose item's string equals the title exactly.
     */
    private static int position(ListAdapter adapter, String title) {
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.equals(adapter.getItem(i).toString())) {
                return i;
            }
        }
        // Fails the test with the missing title rather than returning a sentinel position.
        throw new AssertionError("No option " + title);
    }
}
