/*
 * Checks that logging out of an OAuth2 session ends its token on the server and brings the user
 * back to the web sign-in. The test signs in through OAuthLoginTest's web login, then builds an
 * Authorization header from the stored sync token and shows the server accepts it before logout
 * (200) and refuses it afterwards (401). Logout runs through AndroidLogoutController from a live
 * login screen. The activities it starts are then followed one by one through Robolectric's
 * started-activity queue: onboarding, then the OAuth2 web view. The second server check runs only
 * after the web view has loaded a URL.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;
import static start.Ui.withText;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.android.activities.AndroidOAuth2WebViewScreen;
import com.gallavio.android.activities.onboarding.OnboardingActivity;
import com.gallavio.android.controller.AndroidLogoutController;
import com.gallavio.client.controller.Controller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import app.dialog.PlatformLocator;
import app.factory.ServiceProvider;

/**
 * In the OAuth2-branded build (values-mcc001), signed in through the web login, the user logs out (the logout
 * controller, as LogoutTest); the web login opened again logs the tokens out on the server (login/oauth, action logout)
 * and shows its sign-in page again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc001")
public class OAuthLogoutTest {

    @Test
    public void logoutEndsTheTokensAndTheWebLoginStartsAgain() throws Exception {
        OAuthLoginTest.signInThroughTheWebLogin("dave", "secret");
        // The header is "oauth " plus the Base64 of the token's JSON in UTF-8; the same string is
        // reused for both checks, so the later 401 can only come from the server dropping the
        // token, not from a different header.
        String oldToken = "oauth " + Base64.getEncoder().encodeToString(Controller.getInstance().getConfiguration()
                .buildSyncConfig().getToken().toJson().getBytes(StandardCharsets.UTF_8));
        // A baseline: without this 200, the 401 at the end would prove nothing.
        assertEquals(200, serverLogin(oldToken));

        // The controller is given a live activity; setup() takes the login screen through create,
        // start and resume.
        AndroidLoginScreen login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        new AndroidLogoutController(Controller.getInstance(), login, PlatformLocator.getFeatures(),
                ServiceProvider.getNetworkStack()).logout();
        // Polls until the application has started an activity; getNextStartedActivity also removes
        // that intent from the queue, so the later waits see only newer starts.
        Intent loggedOut = await(() -> shadowOf(login.getApplication()).getNextStartedActivity());
        assertEquals(OnboardingActivity.class.getName(), loggedOut.getComponent().getClassName());
        Activity onboarding = Robolectric.buildActivity(OnboardingActivity.class, loggedOut).setup().get();
        // In this build, clicking the onboarding's "Log in" has to lead to the OAuth2 web view,
        // which the next two lines check.
        withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toOAuth = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        assertEquals(AndroidOAuth2WebViewScreen.class.getName(), toOAuth.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AndroidOAuth2WebViewScreen.class, toOAuth).setup().get();
        // Waits until the WebView has been asked to load a URL; the shadow records the URL without
        // fetching it.
        String authUrl = await(() -> shadowOf((WebView) screen.findViewById(R.id.oauth2_webview)).getLastLoadedUrl());

        assertEquals(401, serverLogin(oldToken));
        // A fresh authorization request: the loaded URL must start with the configured auth
        // endpoint followed by "?". The URL itself is the failure message.
        assertTrue(authUrl, authUrl.startsWith(screen.getString(R.string.oauth2_auth_token_uri) + "?"));
    }

    /** The server's answer to a sign-in with the Authorization header. */
    private static int serverLogin(String authorization) throws Exception {
        // Posts to the sync URL's /sapi/login with action=login, sending no body and only this
        // Authorization header; getResponseCode sends the request and returns its status, e.g. 200
        // or 401.
        HttpURLConnection post = (HttpURLConnection) new URL(Controller.getInstance().getConfiguration().getEncodedSyncUrl()
                + "/sapi/login?action=login").openConnection();
        post.setRequestMethod("POST");
        post.setRequestProperty("Authorization", authorization);
        return post.getResponseCode();
    }
}
