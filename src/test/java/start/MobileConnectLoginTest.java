package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static start.Ui.await;
import static start.Ui.withText;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.ethiotelecom.androidsync.R;
import com.gallavio.ui.mobileconnect.MobileConnectLoginScreen;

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

import app.network.SapiKeyStore;
import server.ProductServer;

/**
 * In the Mobile Connect build (values-mcc003) the onboarding's "Log in" opens the operator's sign-in page;
 * the user signs in there, the page's redirect reaches the WebView's client, the server validates its code into
 * tokens and the app logs in with them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class, qualifiers = "mcc003")
public class MobileConnectLoginTest {

    @Test
    public void signsInThroughMobileConnect() throws Exception {
        ProductServer.start().addAccount("carol", "secret");
        Activity onboarding = StartRunner.run(null, Collections.emptyMap(), 60_000);
        withText(onboarding.getWindow().getDecorView(), "Log in").performClick();
        Intent toLogin = await(() -> shadowOf(onboarding.getApplication()).getNextStartedActivity());
        assertEquals(MobileConnectLoginScreen.class.getName(), toLogin.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(MobileConnectLoginScreen.class, toLogin).setup().get();
        WebView webView = screen.findViewById(R.id.oauth2_webview);
        String loginUrl = await(() -> shadowOf(webView).getLastLoadedUrl());
        System.out.println("mobileconnect: sign-in page " + loginUrl);

        // The WebView loads nothing here: the user's sign-in on the stand-in's page, as its form posts it, and the
        // redirect's page start as the WebView reports it to its client.
        String redirect = signIn(loginUrl, "carol", "secret");
        System.out.println("mobileconnect: redirect " + redirect);
        shadowOf(webView).getWebViewClient().onPageStarted(webView, redirect, null);

        Intent next = await(() -> shadowOf(screen.getApplication()).getNextStartedActivity());
        System.out.println("mobileconnect: -> " + next.getComponent().getClassName());
        assertTrue(await(() -> screen.isFinishing() ? true : null));
        assertNotNull(SapiKeyStore.getInstance().getValidationKey());
    }

    /** Posts the sign-in form; returns where the page sends the browser. */
    private static String signIn(String pageUrl, String user, String password) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(pageUrl).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        String form = "username=" + URLEncoder.encode(user, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8");
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }
}
