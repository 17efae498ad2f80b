package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidMainScreen;
import com.gallavio.client.controller.Controller;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.function.Consumer;

import app.factory.ServiceProvider;
import server.ProductServer;

/** The plans part's tests: a real login from the app's start up to the main screen, then a screen opened by its id. */
final class SignedIn {

    private SignedIn() {
    }

    /** Logs the user in from the start (onboarding, login screen) and returns the main screen reached. */
    static Activity mainScreen(String user, String password) throws Exception {
        return mainScreen(user, password, null, false);
    }

    /** The same, for a user whose profile carries a first name (null: none) and who accepted the terms or not. */
    static Activity mainScreen(String user, String password, String firstName, boolean acceptedTerms) throws Exception {
        return mainScreen(user, password, account -> {
            if (firstName != null) {
                account.profile.put("firstname", firstName);
            }
            if (acceptedTerms) {
                account.profile.put("acceptedtermsandconditions", true);
            }
        });
    }

    /** The same, for an account that the given step sets up on the server before the app starts. */
    static Activity mainScreen(String user, String password, Consumer<ProductServer.Account> setUp) throws Exception {
        setUp.accept(ProductServer.start().addAccount(user, password));
        logIn(user, password);
        return StartRunner.run(AndroidMainScreen.class.getName(), Collections.emptyMap(), 60_000);
    }

    /** From the app's start: onboarding, "Log in", the login form sent; returns once the app starts its next screen. */
    static void logIn(String user, String password) throws Exception {
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        Ui.withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toLogin = Ui.await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.normal_loginscreen_lblusername)).setText(user);
        ((EditText) login.findViewById(R.id.account_password_entry)).setText(password);
        login.findViewById(R.id.loginscreen_btnlogin).performClick();
        Ui.await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
    }

    /** Opens a screen the way the app does (the display manager, by screen id) and returns the activity started. */
    static Activity open(Controller.ScreenID id) throws Exception {
        ServiceProvider.getDisplayManager().goToScreen(id);
        Intent next = Ui.await(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        return StartRunner.run(next.getComponent().getClassName(), Collections.emptyMap(), 30_000);
    }
}
