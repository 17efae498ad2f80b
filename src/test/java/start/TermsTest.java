/*
 * Drives the app under Robolectric from onboarding, through login, to the terms screen and past
 * it, against an in-process ProductServer account. Robolectric records each started activity as an
 * intent instead of launching it, so every screen change is read from the application's
 * started-activity queue and the test builds the next activity from that intent itself. The await
 * helper advances the main looper and polls, because login and acceptance finish off the main
 * thread. The withText helper finds the onboarding button by its label.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidTermsOfServiceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Collections;
import java.util.function.Supplier;

import server.ProductServer;

/** A user who has not accepted the terms gets the terms screen after login; accepting them goes on. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class TermsTest {

    @Test
    public void acceptingTheTermsAfterLoginReachesTheServerAndGoesOn() throws Exception {
        // The account is kept so the server-side profile can be checked once the terms are
        // accepted.
        ProductServer.Account account = ProductServer.start().addAccount("bob", "secret");
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        // The button is found by its visible text, not by an id; withText returns the first match
        // in a depth-first walk of the window's views.
        withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        // getNextStartedActivity removes and returns the oldest recorded intent, or null while
        // none is queued, which makes await keep polling.
        Intent toLogin = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        // setup() takes the activity through create, start and resume, so its views exist before
        // text is typed into them.
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText("bob");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText("secret");
        // Login answers on another thread, so the next started activity is awaited rather than
        // read at once.
        login.findViewById(R.id.loginscreen_btnlogin).performClick();

        Intent toTerms = await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
        // The intent after login must name the terms screen, not some other screen.
        assertEquals(AndroidTermsOfServiceScreen.class.getName(), toTerms.getComponent().getClassName());
        Activity terms = Robolectric.buildActivity(AndroidTermsOfServiceScreen.class, toTerms).setup().get();
        String links = ((TextView) terms.findViewById(R.id.terms_and_conditions_show_more)).getText().toString();
        // The link text itself is the failure message, so a failing run shows what the text was;
        // both the terms and privacy labels must appear in it.
        assertTrue(links, links.contains(terms.getString(R.string.terms_of_service_terms_of_service))
                && links.contains(terms.getString(R.string.terms_of_service_privacy)));

        ((CheckBox) terms.findViewById(R.id.terms_and_conditions_intro_checkbox)).setChecked(true);
        // The checkbox is ticked first, so Continue is pressed with the terms accepted.
        terms.findViewById(R.id.terms_and_conditions_intro_continue).performClick();
        Intent next = await(() -> shadowOf(terms.getApplication()).getNextStartedActivity());
        System.out.println("terms: -> " + next.getComponent().getClassName());
        // Comparing with Boolean.TRUE also fails when the profile has no such key and get returns
        // null.
        assertEquals(Boolean.TRUE, account.profile.get("acceptedtermsandconditions"));
        assertNotEquals(AndroidTermsOfServiceScreen.class.getName(), next.getComponent().getClassName());
        // Leaving the terms screen must both start another activity and finish this one.
        assertTrue(terms.isFinishing());
    }

    /** Runs the main looper, the clock moving, until the value comes (login and acceptance run off the main thread). */
    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls on wall-clock time for up to 30 seconds.
        for (long deadline = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < deadline; ) {
            // Moves the paused main looper's clock on by 50 ms and runs every task that falls due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            T found = value.get();
            // A null value means the result has not come yet.
            if (found != null) {
                return found;
            }
            // The real sleep gives background threads time to post their work.
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing came within 30 s");
    }

    private static View withText(View view, String text) {
        // contentEquals compares characters, so styled or spanned text also matches a plain
        // string.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check in the loop condition makes views that are not groups skip the
        // loop, so a leaf that does not match falls through to null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
