/*
 * Checks that the configuration menu opens the privacy page and that the app answers the page's
 * request for permission states. The click on "Privacy" is read back as the next started intent,
 * which then builds PrivacyWebViewScreen. The test waits for its WebView and checks the loaded
 * address. It then calls the bridge method itself, as the page's script would, and decodes the
 * script the app evaluates in reply.
 */
package start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.gallavio.client.controller.Controller;
import com.gallavio.ui.privacy.PrivacyWebViewScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Base64;

/**
 * Privacy: the signed-in user opens "Privacy" from the configuration menu; the privacy page loads
 * and, when the page asks (its script bridge), the app hands it the permission states.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = StartApplication.class)
public class PrivacyTest {

    @Test
    public void theConfigurationMenuOpensThePrivacyPage() throws Exception {
        Activity main = SignedIn.mainScreen("priya", "secret");
        Activity configuration = SignedIn.open(Controller.ScreenID.CONFIGURATION_SCREEN_ID);
        // Runs the main looper's tasks that fall due within one second, so the configuration
        // screen's views exist before the text search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Ui.clickable(Ui.withText(configuration.getWindow().getDecorView(), "Privacy")).performClick();
        Intent toPrivacy = Ui.await(() -> shadowOf(main.getApplication()).getNextStartedActivity());
        assertEquals(PrivacyWebViewScreen.class.getName(), toPrivacy.getComponent().getClassName());

        // The screen is built from the captured intent, so it gets the same extras the menu sent.
        Activity privacy = Robolectric.buildActivity(PrivacyWebViewScreen.class, toPrivacy).setup().get();
        WebView page = Ui.await(() -> Browse.find(privacy.getWindow().getDecorView(), WebView.class));
        String url = Ui.await(() -> shadowOf(page).getLastLoadedUrl());
        System.out.println("privacy page: " + url);
        assertTrue(url.endsWith("/privacy"));
        ((PrivacyWebViewScreen.JsBridge) shadowOf(page).getJavascriptInterface(PrivacyWebViewScreen.JAVASCRIPT_OBJECT_NAME))
                .readyForPermissions();
        String script = Ui.await(() -> shadowOf(page).getLastEvaluatedJavascript());
        System.out.println("to the page: " + script);
        assertTrue(script.startsWith("Privacy.showPermissions('"));
        // Index 25 is the length of the prefix Privacy.showPermissions(' (8 + 15 + 1 + 1). The
        // substring from there to the last quote is therefore the Base64 argument alone.
        String permissions = new String(Base64.getDecoder().decode(script.substring(25, script.lastIndexOf('\''))));
        assertTrue(permissions, permissions.startsWith("{\"data\":{\"permissions\":[{\"camera_android\":false}"));
    }
}
