/*
 * Logs a user in through onboarding and the login screen, then starts AndroidMainScreen by name
 * through StartRunner and checks what the logged-in main screen shows. It checks the gallery
 * label, the bottom navigation's titles in menu order, and that selecting each tab in turn leaves
 * the activity running. await polls after running the main looper, and withText searches the view
 * tree by exact text, as in the logout test.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import server.ProductServer;

/** After a real login the app opens the main screen, which shows its tabs. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class MainScreenTest {

    @Test
    public void aLoggedInUserReachesTheMainScreenWithItsTabs() throws Exception {
        // One account on a freshly started local server; the login below uses its credentials.
        ProductServer.start().addAccount("alice", "secret");
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toLogin = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        // The intent from onboarding is only recorded, so the login screen is built from it here.
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText("alice");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("secret");
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        // This waits until login navigates somewhere; the destination is only printed.
        Intent next = await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
        System.out.println("login -> " + next.getComponent().getClassName());

        // The main screen is started by name rather than from the login's intent, so it opens on
        // the session the login just stored.
        Activity main = StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);
        List<String> texts = StartRunner.visibleTexts(main);
        System.out.println("main screen: " + main.getClass().getName() + " " + texts);
        // The screenshot is saved to target for inspection; nothing compares it.
        StartRunner.savePng(main, new File("target/mainscreen.png"));
        assertEquals(AndroidMainScreen.class, main.getClass());
        assertFalse(main.isFinishing());
        // The first argument is the failure message, so a failure prints every visible text.
        assertTrue(texts.toString(), texts.contains(main.getString(R.string.main_bar_gallery)));

        BottomNavigationView bar = main.findViewById(R.id.bottom_navigation_view);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < bar.getMenu().size(); i++) {
            titles.add(bar.getMenu().getItem(i).getTitle().toString());
        }
        // The expected titles are English and in menu order, so a reordered or renamed tab fails
        // here.
        assertEquals(Arrays.asList("Gallery", "Highlights", "Albums", "Folders", "Share"), titles);
        for (int i = 0; i < bar.getMenu().size(); i++) {
            // Selecting by item id runs the same path as a tap, and 500 ms of looper time lets the
            // tab's content load; only the activity staying open is asserted.
            bar.setSelectedItemId(bar.getMenu().getItem(i).getItemId());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            System.out.println("tab " + titles.get(i) + ": " + StartRunner.visibleTexts(main));
            assertFalse(main.isFinishing());
        }
    }

    /**
     * Returns the first non-null value, running 50 ms of main-looper time and sleeping 50 ms
     * between tries, and throws after 30 s of wall-clock time.
     */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T found = value.get();
            if (found != null) {
                return found;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing came within 30 s");
    }

    /**
     * Depth-first search for the first TextView whose text matches exactly; null if none does.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
