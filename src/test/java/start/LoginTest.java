/*
 * Starts the app with no screen name, which brings up the onboarding, taps its Log in text and
 * builds the login screen from the started intent. A wrong password must raise an AndroidX alert
 * whose message is the invalid-credentials string, and the login screen must stay open. The right
 * password must start the next activity, finish the login screen and leave a validation key in
 * SapiKeyStore. The private await drives the main looper in 50 ms steps, and withText searches the
 * view tree depth first.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLoginScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Collections;
import java.util.function.Supplier;

import app.network.SapiKeyStore;
import server.ProductServer;

/** The onboarding's "Log in" opens the login screen; a wrong password is refused, the right one logs in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LoginTest {

    @Test
    public void logsInWithUserAndPasswordAndRefusesAWrongPassword() throws Exception {
        ProductServer.start().addAccount("alice", "secret");
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toLogin = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        assertEquals(AndroidLoginScreen.class.getName(), toLogin.getComponent().getClassName());
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();

        logIn(login, "alice", "wrong");
        // The refusal is taken from the latest dialog only when it is both an AndroidX AlertDialog
        // and showing.
        Dialog refused = await(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog
                && ShadowDialog.getLatestDialog().isShowing() ? ShadowDialog.getLatestDialog() : null);
        assertEquals(login.getString(R.string.status_invalid_credentials),
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        // Dismissed so that the second attempt runs on the login screen with no refusal left over
        // it.
        refused.dismiss();
        assertFalse(login.isFinishing());

        logIn(login, "alice", "secret");
        Intent next = await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
        System.out.println("login: " + login.getClass().getName() + " -> " + next.getComponent().getClassName());
        // true is boxed to a non-null Boolean, so the wait returns as soon as the screen is
        // finishing.
        assertTrue(await(() -> login.isFinishing() ? true : null));
        assertNotNull(SapiKeyStore.getInstance().getValidationKey());
    }

    /**
     * Fills the user and password fields and clicks login; the outcome arrives asynchronously,
     * which is why each call is followed by an await.
     */
    private static void logIn(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText(user);
        ((EditText) login.findViewById(R.id.account_password_entry)).setText(password);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
    }

    /** Runs the main looper, the clock moving, until the value comes (the login runs on its own thread). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Each round moves the looper's clock 50 ms, then sleeps 50 ms of real time for the login
        // thread; the 30 s deadline allows at most about 600 rounds.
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
     * Depth first: the view itself is tested before its children, in child order, and the first
     * match wins; null means no match. contentEquals compares the characters of any CharSequence,
     * so styled text still matches.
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
