package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;
import static start.Ui.withText;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.android.activities.AndroidOAuth2WebViewScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import app.network.SapiKeyStore;
import server.ProductServer;

/**
 * In the OAuth2-branded build (values-mcc001) the onboarding's "Log in" opens the web login; the user signs in
 * on the stand-in's page, its redirect reaches the WebView's client, and the app trades the code for tokens and logs in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc001")
public class OAuthLoginTest {

    @Test
    public void signsInThroughTheWebLogin() throws Exception {
        signInThroughTheWebLogin("alice", "secret");
    }

    /** A new account's user, from the app's start: onboarding, "Log in", the web login signed in, the app logged in. */
    static void signInThroughTheWebLogin(String user, String password) throws Exception {
        ProductServer.start().addAccount(user, password);
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toOAuth = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        assertEquals(AndroidOAuth2WebViewScreen.class.getName(), toOAuth.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AndroidOAuth2WebViewScreen.class, toOAuth).setup().get();
        WebView webView = screen.findViewById(R.id.oauth2_webview);
        String authUrl = await(() -> shadowOf(webView).getLastLoadedUrl());

        // Offline, an image of the sign-in page that fails to load leaves the page as it is.
        ConnectivityManager connectivity = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(webView).getWebViewClient().onReceivedError(webView, request("http://localhost/logo.png", false), new WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertNull(shadowOf(webView).getLastLoadData());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        // The WebView loads nothing here: the user's sign-in on the stand-in's page, as its form posts it.
        Uri auth = Uri.parse(authUrl);
        String redirect = signIn(authUrl, user, password, auth.getQueryParameter("redirect_uri"), auth.getQueryParameter("state"));
        boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(redirect, true));
        assertTrue(handled);

        Intent next = await(() -> shadowOf(screen.getApplication()).getNextStartedActivity());
        System.out.println("oauth2: " + screen.getClass().getName() + " -> " + next.getComponent().getClassName());
        assertTrue(await(() -> screen.isFinishing() ? true : null));
        assertNotNull(SapiKeyStore.getInstance().getValidationKey());
    }

    /** Posts the sign-in form; returns where the page sends the browser. */
    private static String signIn(String authUrl, String user, String password, String redirectUri, String state) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(authUrl.substring(0, authUrl.indexOf('?'))).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8") + "&state=" + URLEncoder.encode(state, "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }

    /** A request of the page itself (main frame) or of what it loads, as the WebView reports it to its client. */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return true; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
