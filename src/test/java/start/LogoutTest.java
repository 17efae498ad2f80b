/*
 * Drives the app through onboarding and a real login against a local ProductServer, then checks
 * two ways the session can end: the user logs out through AndroidLogoutController, and the server
 * answers 401 after the password was changed elsewhere. logIn fills in and submits the login
 * screen, and it returns only once that screen is finishing and a validation key is stored. await
 * runs the main looper and polls until a value appears, and withText finds a view by its exact
 * text. The Configuration taken after the first login is kept for the whole test, so its account
 * and forced-logout flags are read across both logouts.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
import com.gallavio.android.activities.onboarding.OnboardingActivity;
import com.gallavio.android.controller.AndroidLogoutController;
import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.Supplier;

import app.dialog.PlatformLocator;
import app.factory.ServiceProvider;
import app.network.AuthorizedHttpClients;
import app.network.SapiKeyStore;
import okhttp3.Request;
import okhttp3.Response;
import server.LogoutEndpoints;
import server.ProductServer;

/** Logging out ends the session and goes back to the logged-out start; so does a 401 the re-login can't mend. */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class LogoutTest {

    /**
     * Either activity counts as the logged-out start, so the test passes whichever one the logout
     * opens.
     */
    private static final java.util.List<String> LOGGED_OUT = Arrays.asList(
            AndroidLoginScreen.class.getName(), OnboardingActivity.class.getName());

    @Test
    public void logoutEndsTheSessionAndAServer401LogsOutWithTheAppsMessage() throws Exception {
        ProductServer server = ProductServer.start();
        server.addAccount("carol", "secret");
        // No activity is named and there are no extras, so this returns the app's own first
        // screen, here onboarding, waiting up to 60 000 ms.
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        // Robolectric records the started intent but does not launch it; logIn builds the login
        // screen from this intent.
        Intent toLogin = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        AndroidLoginScreen login = logIn(toLogin, "secret");
        // The same object is read after each logout, so its flags show the effect of each one on
        // the same configuration.
        Configuration configuration = Controller.getInstance().getConfiguration();

        // The user logs out (the login screen's controller, as the app does): session and account are gone.
        new AndroidLogoutController(Controller.getInstance(), login, PlatformLocator.getFeatures(),
                ServiceProvider.getNetworkStack()).logout();
        // getNextStartedActivity gives null until something is started, so await keeps polling
        // until the logout navigates.
        Intent loggedOut = await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
        System.out.println("logout -> " + loggedOut.getComponent().getClassName());
        assertTrue(LOGGED_OUT.contains(loggedOut.getComponent().getClassName()));
        // await stops on any non-null value, so a present key must map to null rather than false,
        // or the wait would end at once.
        await(() -> SapiKeyStore.getInstance().getValidationKey() == null ? true : null);
        assertFalse(configuration.isAccountCreated());

        // Logged in again, the server then refuses the session and the password (changed elsewhere).
        AndroidLoginScreen again = logIn(new Intent(login, AndroidLoginScreen.class), "secret");
        // After a normal login no forced logout is pending; this is the baseline that the check
        // after the 401 compares against.
        assertFalse(configuration.isForcedLogoutPending());
        // With the password changed on the server, neither the session nor the saved password
        // works any more, so the client's re-login cannot mend the 401.
        LogoutEndpoints.changePassword(server, "carol", "changed");
        // The request goes through the app's authorized client, so the app's own 401 handling
        // runs; whether it returns the 401 or throws, the outcome is judged by the navigation that
        // follows.
        try (Response response = AuthorizedHttpClients.getClient(configuration.buildSyncConfig(), configuration, again)
                .getClient().newCall(new Request.Builder()
                        .url(configuration.getEncodedSyncUrl() + "/sapi/profile?action=get").build()).execute()) {
            assertEquals(401, response.code());
        } catch (java.io.IOException refused) {
            System.out.println("401 -> " + refused);
        }
        Intent forced = await(() -> shadowOf(again.getApplication()).getNextStartedActivity());
        assertEquals(AndroidLoginScreen.class.getName(), forced.getComponent().getClassName());
        await(() -> SapiKeyStore.getInstance().getValidationKey() == null ? true : null);
        assertFalse(configuration.isAccountCreated());
        // Only this forced path sets the flag; the user's own logout left it false.
        assertTrue(configuration.isForcedLogoutPending());
        // The login screen it opens tells the user why, with the app's message.
        AndroidLoginScreen warned = Robolectric.buildActivity(AndroidLoginScreen.class, forced).setup().get();
        // Gives the screen 500 ms to post its warning bar before the text is looked up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The expected text comes from the app's storage strings, so the check holds for whatever
        // message the app defines.
        assertNotNull(withText(warned.getWindow().getDecorView(),
                Controller.getInstance().getStorage().getString("warning_bar_invalid_credentials")));
    }

    /**
     * The intent must target AndroidLoginScreen. The activity after login is printed but not
     * asserted, because only the stored key and the screen finishing matter here.
     */
    private static AndroidLoginScreen logIn(Intent toLogin, String password) throws InterruptedException {
        assertEquals(AndroidLoginScreen.class.getName(), toLogin.getComponent().getClassName());
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText("carol");
        ((EditText) login.findViewById(R.id.account_password_entry)).setText(password);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        Intent next = await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
        System.out.println("login -> " + next.getComponent().getClassName());
        // A successful login finishes the login screen, so this waits for the login to complete,
        // not only for its next screen.
        await(() -> login.isFinishing() ? true : null);
        assertNotNull(SapiKeyStore.getInstance().getValidationKey());
        return login;
    }

    /**
     * Each round runs 50 ms of main-looper time, checks the value, then sleeps 50 ms of real time
     * so that background threads can progress; each round takes at least 50 ms, so the 30 000 ms
     * wall-clock deadline allows at most 600 rounds.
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
     * Depth-first and pre-order, it returns the first TextView whose characters equal text
     * (contentEquals ignores spans), or null when none matches.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition makes leaf views skip the loop.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
